/*
 * Parses line-oriented "key: value" text into a tree of payloads. create splits the text on '\r'
 * and '\n' and passes each line to parseLine. A dotted key such as "err.1: x" descends into, and
 * creates if needed, the nested payload "err". The last segment is stored with its trailing colon,
 * so lookups use keys like "1:".
 */
package com.zalmerix.galritix;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class GalritixPayload {
	private Hashtable fields = new Hashtable();
	private Hashtable nested = new Hashtable();

	private GalritixPayload() {
	}
	
	private void parseLine(String line) {
		GalritixPayload payload = this;
		int colon;
		
		// Only lines with a colon after position 0 are stored. A dot counts only if it comes
		// before the first colon, so dots inside values never cause nesting. A repeated key
		// overwrites the earlier value.
		while ((colon = line.indexOf(':')) > 0) {
			String key = line.substring(0, colon+1);
			int dot = key.indexOf('.');
			if (dot < 0) {
				String value = line.substring(colon+1).trim();
				payload.fields.put(key, value);
				break;
			} else {
				key = line.substring(0, dot);
				line = line.substring(dot+1);
				if (!payload.nested.containsKey(key)) {
					payload.nested.put(key, new GalritixPayload());
				}
				payload = (GalritixPayload) payload.nested.get(key);
			}
		}
	}

	public static GalritixPayload create(String payload) {
		GalritixPayload result = new GalritixPayload();
		StringTokenizer tokenizer = new StringTokenizer(payload, "\r\n");
		while (tokenizer.hasMoreTokens()) {
			result.parseLine(tokenizer.nextToken());
		}
		return result;
	}
	
	public boolean containsFieldKey(String key) {
		return fields.containsKey(key);
	}
	
	public boolean containsNestedKey(String key) {
		return nested.containsKey(key);
	}
	
	public String getField(String key) {
		return (String) fields.get(key);
	}
	
	public GalritixPayload getNested(String key) {
		return (GalritixPayload) nested.get(key);
	}
}
