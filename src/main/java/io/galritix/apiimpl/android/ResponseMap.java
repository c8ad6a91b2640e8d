/*
 * Reads consecutive go_llist lines from a reply into a table. Each value: line is paired with the
 * latest key: line, and reading stops at the first line without the prefix.
 */
package io.galritix.apiimpl.android;

import com.melviza.common.comms.ArgList;

import java.util.Hashtable;
import java.util.StringTokenizer;

final class ResponseMap extends Hashtable {
    ResponseMap(CloudConn cloudConn, ArgList args) {
        this.conn = cloudConn;

        String key = "";

        while (true) {
            String line = args.peek();
            // peek leaves the first non-matching line unconsumed for whoever reads the list next.
            if (line == null || !line.startsWith("go_llist."))
                return;

            line = args.next();

            // Splits on dots and spaces, so the line go_llist.0.key: "x" yields go_llist, 0, key:
            // and "x".
            StringTokenizer tokens = new StringTokenizer(line, ". ");
            // A line with fewer than three tokens has no key or value marker and is skipped.
            if (tokens.countTokens() < 3) {
                continue;
            }

            tokens.nextToken();     // Skip go_llist. prefix
            String num = tokens.nextToken();

            String keyType = tokens.nextToken();
            if (keyType.compareTo("key:") != 0 && keyType.compareTo("value:") != 0) {
                continue;
            }

            String cmpPart = line.substring(line.indexOf(keyType));
            int start = cmpPart.indexOf('"');
            // cmpPart starts with the marker, so index 0 is never a quote; only a missing quote
            // resets the key.
            if (start <= 0) {
                key = "";
                continue;
            }

            // The text runs from the first quote to the last, so value: "a"b" gives a"b.
            int end = cmpPart.lastIndexOf('"');
            if (end <= 0) {
                key = "";
                continue;
            }

            start += 1;
            String text = cmpPart.substring(start, end);
            if (keyType.compareTo("key:") == 0) {
                conn.log("  KEY[" + num + "]: '" + text + "'");
                key = text;
            } else if (keyType.compareTo("value:") == 0) {
                conn.log("VALUE[" + num + "]: '" + text + "'");
                // A value with no preceding key is dropped. Further values under the same key
                // overwrite it, so the last one wins.
                if (key != null && key.length() > 0) {
                    put(key, text);
                }
            }
        }
    }

    final CloudConn conn;
}
