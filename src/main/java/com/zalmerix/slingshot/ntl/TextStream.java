/*
 * Holds a growing list of string tokens plus a read cursor, used to encode and decode messages one
 * field at a time. Writers append value tokens and "," separators. Readers take tokens back with
 * nextToken, which steps over separators, and can step back with unread or jump past the next
 * separator with skipField. quote escapes line breaks, so a value never spans lines, which lets
 * toString and addLines round-trip a stream as text.
 */
package com.zalmerix.slingshot.ntl;

import java.util.StringTokenizer;

final public class TextStream {
    static Object lock = new Object();
    static byte buffer[] = new byte[1024];

    /**
     * Escapes newline, carriage return, backslash and double quote, then adds surrounding quotes:
     * the value a"b becomes "a\"b", quotes included.
     */
    final static public String quote(String s) {
        StringBuilder sb = new StringBuilder();
        char[] t = s.toCharArray();

        sb.append("\"");

        for (int i = 0; i < t.length; i++) {
            switch (t[i]) {
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                default:
                    sb.append(t[i]);
                    break;
            }
        }

        sb.append("\"");
        return sb.toString();
    }

    /**
     * Reads from the first double quote to the next unescaped one and ignores text outside them;
     * with no quote at all the result is empty. Escapes other than n, r, backslash and quote
     * vanish, so a backslash followed by t yields nothing.
     */
    final static public String unquote(String s) {

        StringBuilder sb = new StringBuilder();
        char[] t = s.toCharArray();
        int i;

        for (i = 0; i < t.length; i++)
            if (t[i] == '"') break;

        for (i++; i < t.length; i++) {
            if (t[i] == '\\') {
                i++;
                // A backslash at the very end has nothing to escape.
                if (i == t.length)
                    break;
                switch (t[i]) {
                    case 'n':
                        sb.append("\n");
                        break;
                    case 'r':
                        sb.append("\r");
                        break;
                    case '\\':
                        sb.append("\\");
                        break;
                    case '"':
                        sb.append("\"");
                        break;
                }
            } else if (t[i] == '"')
                break;
            else
                sb.append(t[i]);
        }

        return sb.toString();
    }

    final public int available() {
        return writePos - readPos;
    }

    /**
     * Commas are consumed and uncounted here, so callers never see separators; null means no
     * tokens remain.
     */
    final public String nextToken() {
        do {
            if (readPos >= writePos)
                return null;
            else if (tokens[readPos].equals(",")) {
                readPos++;
                commaCount--;
            } else
                return tokens[readPos++];
        } while (true);
    }

    /**
     * Unlike nextToken, this returns a comma token unchanged.
     */
    final public String peekToken() {
        if (readPos < writePos)
            return tokens[readPos];
        else
            return null;
    }

    /**
     * The array grows when only one slot is left: after 19 tokens fill slots of a 20-slot array,
     * the next call replaces it with one of 38.
     */
    final public void addToken(String s) {
        if (tokens == null)
            tokens = new String[20];
        else if (tokens.length == writePos + 1) {
            String[] t = new String[writePos * 2];
            System.arraycopy(tokens, 0, t, 0, writePos);
            tokens = t;
        }

        if (s.equals(","))
            commaCount++;

        tokens[writePos++] = s;
    }

    final public void unread() {
        // After nextToken, this lands on the token just returned, because any commas it skipped
        // came before that token.
        readPos--;
    }

    final public void addLines(String lines) {
        StringTokenizer st;

        // StringTokenizer treats runs of CR and LF as one break, so blank lines add no tokens.
        st = new StringTokenizer(lines, "\r\n");
        while (st.hasMoreTokens())
            addToken(st.nextToken());
    }

    final public void addComma() {
        addToken(",");
    }

    /**
     * Consumes tokens up to and including the next comma, or everything left if no comma remains.
     */
    final public void skipField() {
        while (readPos < writePos) {
            if (tokens[readPos++].equals(",")) {
                commaCount--;
                break;
            }
        }
    }

    @Override
    final public String toString() {
        StringBuilder sb = new StringBuilder();
        int i;

        for (i = 0; i < writePos; i++) {
            sb.append(tokens[i]);
            sb.append("\n");
        }
        return sb.toString();
    }

    private static char[] hexDigits =
            {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private String[] tokens;
    /**
     * Counts separators that have been added but not yet read past or skipped.
     */
    private int commaCount = 0;
    private int readPos = 0;
    private int writePos = 0;
}
