/*
 * Converts between byte arrays and standard Base64 text, using the letters, digits, '+', '/' and
 * '=' padding, and also renders bytes as space-separated hex for display. The two lookup tables
 * are shared static state, filled lazily by initTables under double-checked locking. decode and
 * the three-argument encode call initTables before reading the tables, and the other encode and
 * decode helpers reach the tables only through those two. decode drops '\n' characters first and
 * returns null on any character outside the alphabet. decodeToString and encode(String) wrap the
 * byte methods with UTF-8.
 */
package com.zalmerix.galritix;

import java.io.UnsupportedEncodingException;

public class B64 {
	private static Object LOCK = new Object();
	private static volatile boolean initialized = false;
	private static char[] encodeTable = new char[64];
	/**
	 * Indexed by character code 0-255; -1 marks every character outside the alphabet, '='
	 * included.
	 */
	private static byte[] decodeTable = new byte[256];

	private static char[] hexDigits = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
	
	private static void initTables() {
		if (!initialized) {
			synchronized(LOCK) {
				if (!initialized) {
			    	// Indices 0-25 map to 'A'-'Z', 26-51 to 'a'-'z' and 52-61 to '0'-'9', so 27
			    	// gives 'b'; the last branch writes both 62 and 63.
			    	for (int i=0; i<64; i++) {
			    		if (i<26) {
			    			encodeTable[i] = (char)(i+'A');
			    		} else if (i<52) {
			    			encodeTable[i] = (char)(i-26+'a');
			    		} else if (i<62) {
			    			encodeTable[i] = (char)(i-52+'0');
			    		} else {
			    			encodeTable[62] = '+';
			    			encodeTable[63] = '/';
			    		}
			    	}

					// Filling with -1 first means any code not assigned below is rejected by
					// decode.
					for (int i=0; i<decodeTable.length; i++) decodeTable[i]=(byte)-1;					
					int index=0;
					for (int i='A'; i<='Z'; i++) decodeTable[i]=(byte)(index++);
					for (int i='a'; i<='z'; i++) decodeTable[i]=(byte)(index++);
					for (int i='0'; i<='9'; i++) decodeTable[i]=(byte)(index++);
					decodeTable['+']=(byte)(index++);
					decodeTable['/']=(byte)(index++);
					// Set only once both tables are full, so a thread that sees it uses them.
					initialized = true;
				}
			}
		}
	}
	
	/** Representation of a byte array as a string of hex characters.
     *
     * @param data byte array
     * @return String representation
     */
    static public String byteArrayToString (byte[] data) {
        StringBuffer buffer = new StringBuffer();
        
        initTables();
        
        for (int i = 0; i < data.length; ++i) {
            // The high nibble is printed before the low nibble, and & 0x0F drops the sign
            // extension of negative bytes, so (byte)0xA5 gives "A5 ". Every byte, including the
            // last, is followed by a space.
            buffer.append (hexDigits[(data[i] >> 4) & 0x0F]);
            buffer.append (hexDigits[(data[i] >> 0) & 0x0F]);
            buffer.append (' ');
        }
        
        return buffer.toString();
    }
	
	static public byte[] decode(String in) {
		byte [] data;
		// Only '\n' is removed; a '\r' or a space stays and later maps to -1, so decode returns
		// null.
		if (in.indexOf('\n')>=0) {
			StringBuffer newIn = new StringBuffer();
			int last=0;
			while (true) {
				int next = in.indexOf('\n', last);
				if (next<0) break;
				newIn.append(in.substring(last, next));
				last = next+1;
			}
			if (last<in.length()) newIn.append(in.substring(last));
			in = newIn.toString();
		} 
		int sz = in.length();
		// Three bytes for every four characters, minus one for each trailing '='; "TWE=" has 4
		// characters, which gives 3 bytes, minus 1, so 2. Padding characters are never read,
		// because the loop stops once dsize bytes are out.
		int dsize = (sz/4)*3;
		int len = sz;
		initTables();
		if (len==0) {
			dsize=0;
		} else {
			if (in.charAt(sz-1)=='=')
				dsize--;
			if (in.charAt(sz-2)=='=')
				dsize--;
		}
		data = new byte[dsize];
		int bits=0;
		int input=0;
		int shiftIn=0;
		int output=0;
		// accumulate 6 bits per input char, emit a byte whenever 8 bits are available
		while (output<dsize) {
			int inByte = (in.charAt(input)&0xff);
			byte v = decodeTable[inByte];
			// The caller gets null, never a partly filled array.
			if (v<0) {
				data = null;
				break;
			}
			shiftIn = v + (shiftIn << 6);
			bits += 6;
			if (bits>=8) {
				bits -= 8;
				data[output++] = (byte)((shiftIn>>bits)&0xff);
			}
			input++;
		}
		return data;
	}

	/**
	 * Null when decode rejects the input. The UTF-8 charset is always present on the Java
	 * platform, so the catch does not fire for that reason.
	 */
	static public String decodeToString(String in) {
		byte[] str = decode(in);
		String ret = null;
	
		try {
			if (str != null)
				ret = new String(str, "UTF-8");
		} catch(UnsupportedEncodingException e) {
		}
		
		return ret;
	}

	static public String encode(String str) {
		String ret = null;
		try {
			ret = encode(str.getBytes("UTF-8"));
		} catch(UnsupportedEncodingException e) {
		}
		return ret;
	}
	
	static public String encode(byte[] data) {
         return encode(data, 0, data.length);
    }
    
	static public String encode (byte[] data, int start, int length) {
		StringBuffer buf = new StringBuffer();
		initTables();
		// For start 0 and length 5, leftOver is 2 and donePart is 3, so the loop encodes
		// data[0..2] and the tail handles data[3] and data[4].
		int leftOver = length % 3;
		int donePart = length - leftOver;
		donePart += start;   /* now this is a counter of the last char of input data +1 */
		start -= 3; /* initial value */
		
		for (int i = (start + 3); i < donePart; i += 3) {
			int oneThird = 0;
			// Packs three bytes into 24 bits, masking each one so that negative bytes don't
			// sign-extend, then emits four 6-bit slices from the top. "Man" is 0x4D616E, which
			// gives 19, 22, 5, 46 and so "TWFu".
			oneThird += (((int)data[i+0]) & 0x000000ff) << 16; 
  			oneThird += (((int)data[i+1]) & 0x000000ff) << 8;
  			oneThird += (((int)data[i+2]) & 0x000000ff) << 0;
			
  			buf.append(encodeTable[(oneThird >> 18) & 0x3f]);
  			buf.append(encodeTable[(oneThird >> 12) & 0x3f]);
			buf.append(encodeTable[(oneThird >>  6) & 0x3f]);
			buf.append(encodeTable[(oneThird >>  0) & 0x3f]);
		}
		// One leftover byte gives two characters plus "==", and two give three characters plus
		// "="; "Ma" encodes to "TWE=".
		if (leftOver != 0) {
			int oneThird = 0;
			
			oneThird += (((int)data[donePart+0]) & 0x000000ff) << 16; 
			if (leftOver == 2)
				oneThird += (((int)data[donePart+1]) & 0x000000ff) << 8;
			
  			buf.append(encodeTable[(oneThird >> 18) & 0x3f]);
  			buf.append(encodeTable[(oneThird >> 12) & 0x3f]);
			  			
  			if (leftOver == 2) {
				buf.append(encodeTable[(oneThird >>  6) & 0x3f]);
				buf.append('=');
			} else {
				buf.append("==");
			}
		}
		return buf.toString();
	}
}
