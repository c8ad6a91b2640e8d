/*
 * Runs the package's command-line Test program with standard output captured. It checks the first
 * line, and that the encoded api_key, which spans several lines, is written as one quoted line
 * with escaped newlines.
 */
package com.zalmerix.galritix.api;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestProgramTest {
    @Test
    public void mainPrintsHelloAndTheEncodedMessageWithTheMultiLineKeyOnOneLine() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is collected in memory, and System.out is restored in finally even if main
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            com.zalmerix.galritix.api.Test.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String[] lines = out.toString().split("\n");
        assertEquals("Hello", lines[0]);
        assertEquals("api_key: \"Mary\\nHad\\nA\\nLittle\\nLamb\"", lines[2]);
    }
}
