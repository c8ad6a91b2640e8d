package com.zalmerix.galritix.api;

import com.zalmerix.slingshot.ntl.TextStream;

/**
 * Encodes a galritix_message whose api_key contains newlines and prints the resulting stream text.
 */
public class Test {
    public static void main(String[] args) {
        TextStream stream = new TextStream();
        galritix_message gm = new galritix_message();
        gm.api_key = "Mary\nHad\nA\nLittle\nLamb";
        gm.encode(stream);
        System.out.println("Hello");
        System.out.println(stream.toString());
    }
}
