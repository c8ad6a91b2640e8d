/*
 * Checked exception carrying an optional error text under field key "1:" and an error type under
 * "2:", each with a flag that tells whether it was set. When built from a payload or its text,
 * missing fields stay unset and a type that fails to parse marks it corrupt. serialise writes the
 * set fields back in the same "key: value" line form.
 */
package com.zalmerix.galritix.api;

import com.zalmerix.galritix.GalritixPayload;
import com.zalmerix.galritix.JavaType;

public class GalritixException extends Exception {
	private boolean corrupt = false;
	private boolean errTextSet = false;
	private boolean errTypeSet = false;
	private String errText;
	private int errType;
	
	public GalritixException() {
		// The no-argument form marks both fields as set, so serialise writes an empty text and
		// type 0.
		this(true);
	}
	
	public GalritixException(GalritixPayload payload) {
		this(false);
		if (!isCorrupt() && payload.containsFieldKey("1:")) {
			String value = JavaType.decodeString(payload.getField("1:"));
			if (value != null) {
				setErrText(value);
			} else {
				setCorrupt();
			}
		}
		if (!isCorrupt() && payload.containsFieldKey("2:")) {
			String value = payload.getField("2:");
			try {
				// Needs a plain decimal number: "2: 42" gives 42, while "2: x" marks the exception
				// corrupt and leaves the type unset.
				setErrType(Integer.valueOf(value).intValue());
			} catch (NumberFormatException e) {
				setCorrupt();
			}
		}
	}

	public GalritixException(String value) {
		this(JavaType.createPayload(value));
	}

	public GalritixException(boolean flag) {
		// The flag sets both "is set" markers; errText starts as "" rather than null.
		errTextSet = flag;
		errText = new String();
		errTypeSet = flag;
		errType = 0;
	}

	public boolean errTextIsSet() {
		return errTextSet;
	}

	public boolean errTypeIsSet() {
		return errTypeSet;
	}

	public String getErrText() {
		return errText;
	}

	public int getErrType() {
		return errType;
	}

	public boolean isCorrupt() {
		return corrupt;
	}

	public StringBuffer serialise() {
		// Writes into a fresh buffer with no namespace.
		return serialise(null);
	}

	/**
	 * The namespace is prepended as is. For example, "err." gives lines like err.1: "text", which
	 * GalritixPayload reads back as a nested payload. A null buffer gets a fresh one.
	 */
	public StringBuffer serialise(String namespace, StringBuffer buffer) {
		if (buffer == null) {
			buffer = new StringBuffer();
		}
		if (errTextSet) {
			// encodeString quotes and escapes the text, and the payload constructor's decodeString
			// reverses it.
			buffer.append(namespace + "1: " + JavaType.encodeString(errText) + "\n");
		}
		if (errTypeSet) {
			buffer.append(namespace + "2: " + errType + "\n");
		}
		return buffer;
	}

	public StringBuffer serialise(StringBuffer buffer) {
		return serialise("", buffer);
	}

	public void setCorrupt() {
		corrupt = true;
	}

	public void setErrText(String value) {
		errText = value;
		errTextSet = true;
	}

	public void setErrType(int value) {
		errType = value;
		errTypeSet = true;
	}
}
