/*
 * Helpers for a text form of values: strings as double-quoted literals with backslash escapes, and
 * byte arrays as lowercase hex inside square brackets. encodeString and decodeString form one
 * pair, and hexifyData and dehexifyData another. createPayload forwards to GalritixPayload.create.
 */
package com.zalmerix.galritix;

public class JavaType {
	private static char[] hexDigits = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	public static GalritixPayload createPayload(String payload) {
		return GalritixPayload.create(payload);
	}
	
	public static String decodeString(String s) {
		StringBuilder sb = new StringBuilder();
		char[] chars = s.toCharArray();
		int i = 0;
		// Skips to the first quote; with no quote, i runs past the end and the result is empty.
		// Text after the closing quote is ignored.
		while (i<chars.length && chars[i] != '"')
			i++;
		i += 1;
		while (i<chars.length) {
			char c = chars[i];
			if (c == '\\') {
				i += 1;
				// A backslash at the very end has nothing to escape.
				if (i == chars.length) break;
				// Only \" \n \r and \\ are recognised. Any other escaped character is dropped
				// along with its backslash, so \t yields nothing.
				switch (chars[i]) {
				case '"': sb.append("\""); break;
				case 'n': sb.append("\n"); break;
				case 'r': sb.append("\r"); break;
				case '\\': sb.append("\\"); break;
				}
			} else if (c == '"') {
				return sb.toString();
			} else {
				sb.append(c);
			}
			i++;
		}
		return sb.toString();
	}
	
	public static byte[] dehexifyData(String data) {
		char c;
		byte[] result = null;
		char[] chars = data.toCharArray();
		// Input without brackets gives null. Each pair of inner characters becomes one byte:
		// "[a5]" has length 4, so 1 byte, and the pair at i=1 becomes 0xa5 stored at index 1/2=0.
		// A non-hex character adds 0 to its nibble.
		if (chars.length >= 2 && chars[0] == '[' && chars[chars.length-1] == ']') {
			result = new byte[chars.length / 2 - 1];
			for (int i = 1; i < chars.length-1; i+=2) {
				int j = i;
				byte b = 0;
				while (j < i+2) {
					b = (byte)(b << 4);
					c = chars[j];
					if ((c >= '0') && (c <= '9')) { c -= '0'; b |= c; }
					else if ((c >= 'a') && (c <= 'f')) { c -= 'a'; b |= (c+10); }
					else if ((c >= 'A') && (c <= 'F')) { c -= 'A'; b |= (c+10); }
					j++;
				}
				result[i/2] = b;
			}
		}
		return result;
	}

	public static String encodeString(String s) {
		StringBuilder sb = new StringBuilder();
		char[] chars = s.toCharArray();
		sb.append("\"");
		for (int i = 0; i<chars.length; i++) {
			char c = chars[i];
			switch (c) {
			// These escapes are the ones decodeString undoes, so a"b becomes "a\"b" and reads back
			// unchanged.
			case '"':  sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\\': sb.append("\\\\"); break;
			default: sb.append(c);
			}
		}
        sb.append("\"");
        
		return sb.toString();
	}
	
	public static String hexifyData(byte[] data) {
	    StringBuilder sb = new StringBuilder();
	    
	    sb.append('[');
		for (int i = 0; i < data.length; i++) {
			// The & 0x0F masks remove sign extension, so (byte)-1 becomes "ff".
			int hi = (data[i] >> 4) & 0x0F;
			int lo = (data[i] >> 0) & 0x0F;
			sb.append(hexDigits[hi]);
			sb.append(hexDigits[lo]);
		}
		sb.append(']');
		return sb.toString();
	}
}
