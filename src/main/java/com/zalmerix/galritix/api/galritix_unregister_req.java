/*
 * Holds the three string fields of an unregister request and converts them to and from a
 * TextStream, where each field is one token made of the prefix, the field name, a colon, a space
 * and a quoted value. encode writes dev_key, api_key and app_user_id in that order, and decode
 * expects exactly that order. An optional AccessControlList, attached once through setACL, gates
 * the named getters and setters and carries the dirty flag that those setters raise. The Element
 * methods expose the same fields by name or by index 0 to 2 for generic code.
 */
package com.zalmerix.galritix.api;

import com.zalmerix.galritix.api.pub.Request;
import com.zalmerix.slingshot.ntl.AccessControlList;
import com.zalmerix.slingshot.ntl.Element;
import com.zalmerix.slingshot.ntl.ElementException;
import com.zalmerix.slingshot.ntl.ElementDescriptor;
import com.zalmerix.slingshot.ntl.NoAclException;
import com.zalmerix.slingshot.ntl.TextStream;

import java.util.Vector;

public class galritix_unregister_req implements Request, Element {
	/**
	 * Starts every field as an empty string, so encode and compareTo work before any setter has
	 * run.
	 */
	public galritix_unregister_req() {
		dev_key = new String("");
		api_key = new String("");
		app_user_id = new String("");
	}

	public galritix_unregister_req(TextStream ops) throws InstantiationException {
		decode(ops);
	}

	/**
	 * The prefix must be set before decoding, because decode matches and strips tokens using
	 * encPrefix and encPrefixLength.
	 */
	public galritix_unregister_req(TextStream ops, String prfx) {
		setEncPrefix(prfx);
		decode(ops, false, false);
	}

	public galritix_unregister_req(TextStream ops, boolean hd) {
		decode(ops, true, hd);
	}

	public void clearDirty() throws NoAclException {
		if (acl == null)
			throw new NoAclException("Call to clearDirty(), with no ACL set");

		acl.dirty = false;
	}

	/**
	 * Gives 0 only when all three fields match by String.compareTo; any difference gives -1 and
	 * never a positive value, so it tests equality but defines no ordering.
	 */
	public int compareTo(galritix_unregister_req m) {
		if (dev_key.compareTo(m.dev_key) == 0 && api_key.compareTo(m.api_key) == 0 && app_user_id.compareTo(m.app_user_id) == 0)
			return 0;
		else
			return -1;
	}

	/**
	 * Copies only the three field references; the ACL, both ACL prefixes, encPrefix and userKey
	 * stay with the target.
	 */
	public void copyTo(galritix_unregister_req rv) {
		rv.dev_key = dev_key;
		rv.api_key = api_key;
		rv.app_user_id = app_user_id;
	}

	// Returns 0 on success, 1 if the stream holds no field with this prefix (subset mode), -1 on failure
	public int decode(TextStream ops, boolean fl, boolean hd) {
		String pl;

		// Before each field, subset mode checks that the next token carries this prefix; if it
		// does not, the token is pushed back and 1 is returned. With an empty encPrefix every
		// token passes this check, so only the end of the stream returns 1.
		pl = ops.nextToken();
		if ((pl == null || !pl.startsWith(encPrefix)) && hd) {
			if (pl != null)
				ops.unread();

			return 1;
		}

		if (pl != null && pl.startsWith(encPrefix + "dev_key: ")) {
			// Skips the prefix, the 7-letter name, the colon and the space: with an empty prefix,
			// the token dev_key: "abc" is cut at index 9 to "abc", which unquote turns into abc.
			this.dev_key = TextStream.unquote((pl.substring(encPrefixLength + 7 + 2)));
			pl = ops.nextToken();
			if ((pl == null || !pl.startsWith(encPrefix)) && hd) {
				if (pl != null)
					ops.unread();

				return 1;
			}

			if (pl != null && pl.startsWith(encPrefix + "api_key: ")) {
				this.api_key = TextStream.unquote((pl.substring(encPrefixLength + 7 + 2)));
				pl = ops.nextToken();
				if ((pl == null || !pl.startsWith(encPrefix)) && hd) {
					if (pl != null)
						ops.unread();

					return 1;
				}

				if (pl != null && pl.startsWith(encPrefix + "app_user_id: ")) {
					// app_user_id has 11 letters, so its value starts at encPrefixLength + 13.
					this.app_user_id = TextStream.unquote((pl.substring(encPrefixLength + 11 + 2)));
					// In full mode, skipField also consumes the following comma, so the stream is
					// left at the next field; if no comma follows, it reads to the end.
					if (fl)
						ops.skipField();

					return 0;
				}
			}
		}

		// Reached when a token is missing outside subset mode or lacks the expected field name;
		// fields read before that point keep their new values.
		return -1;
	}

	public void decode(TextStream ops) throws InstantiationException {
		// Full mode without the subset check, so any result other than 0 becomes an exception.
		if (decode(ops, true, false) != 0)
			throw new InstantiationException("Failed to decode payload");
	}

	public int decodeSubset(TextStream ops) throws InstantiationException {
		int rv;
		// Gives 0 when all three fields were read and 1 when the stream stopped holding this
		// prefix first; only -1 throws.
		rv = decode(ops, false, true);
		if (rv < 0)
			throw new InstantiationException("Failed to decode payload");
		else
			return rv;
	}

	/**
	 * The copy has no ACL, so its accessors skip access checks until setACL is called on it.
	 */
	public galritix_unregister_req dupe() {
		galritix_unregister_req m = new galritix_unregister_req();
		copyTo(m);
		return m;
	}

	// Encode the message into the TextStream
	public void encode(TextStream ops) {
		encode(ops, true);
	}

	public void encode(TextStream ops, boolean cm) {
		StringBuilder sb = new StringBuilder();
		// A leading comma is written only when cm is set and the stream still has unread tokens,
		// so an empty stream gets no separator.
		if (cm) {
			if (ops.available() > 0)
				ops.addComma();

		}

		ops.addToken(encPrefix + "dev_key: " + TextStream.quote(dev_key));
		ops.addToken(encPrefix + "api_key: " + TextStream.quote(api_key));
		ops.addToken(encPrefix + "app_user_id: " + TextStream.quote(app_user_id));
	}

	// Generic version of dupe() method
	public Element genericDupe() {
		return dupe();
	}

	public String getApiKey() throws IllegalAccessException {
		// The check uses aclKeyPrefix plus the field name as its key; the CamelCase name appears
		// only in the error message.
		if (this.acl != null)
			this.acl.checkRead(this.aclKeyPrefix + "api_key", this.aclNamePrefix + "ApiKey");

		return this.api_key;
	}

	public String getAppUserId() throws IllegalAccessException {
		if (this.acl != null)
			this.acl.checkRead(this.aclKeyPrefix + "app_user_id", this.aclNamePrefix + "AppUserId");

		return this.app_user_id;
	}

	public String getDevKey() throws IllegalAccessException {
		if (this.acl != null)
			this.acl.checkRead(this.aclKeyPrefix + "dev_key", this.aclNamePrefix + "DevKey");

		return this.dev_key;
	}

	public String[] getElementNames() {
		String[] rv;
		Vector<String> v = new Vector<String>();
		v.add(new String("dev_key"));
		v.add(new String("api_key"));
		v.add(new String("app_user_id"));
		rv = new String[v.size()];
		for (int i = 0; i < v.size(); i++)
			rv[i] = v.elementAt(i);

		return rv;
	}

	public String getElementValue(int i) {
		String rv;
		// Indexes follow the order of getElementNames; any other index returns the fixed
		// placeholder instead of throwing.
		switch (i) {
		default:
			rv = "XXXXXXXX";
			break;

		case 0:
			rv = this.dev_key;
			break;

		case 1:
			rv = this.api_key;
			break;

		case 2:
			rv = this.app_user_id;
			break;
		}
		return rv;
	}

	public String getElementValue(String n) {
		String rv;
		if (n.compareTo("dev_key") == 0)
			rv = this.dev_key;
		else if (n.compareTo("api_key") == 0)
			rv = this.api_key;
		else if (n.compareTo("app_user_id") == 0)
			rv = this.app_user_id;
		else
			rv = "XXXXXXXX";
		// An unknown name gives the same placeholder as an out-of-range index.
		return rv;
	}

	public ElementDescriptor[] getElements() {
		ElementDescriptor[] rv;
		Vector<ElementDescriptor> v = new Vector<ElementDescriptor>();
		v.add(new ElementDescriptor(this, "dev_key", 3));
		v.add(new ElementDescriptor(this, "api_key", 3));
		v.add(new ElementDescriptor(this, "app_user_id", 3));
		rv = new ElementDescriptor[v.size()];
		for (int i = 0; i < v.size(); i++)
			rv[i] = v.elementAt(i);

		return rv;
	}

	public Element getLListDefaultInstance(int i) {
		// The index is mapped through getElementNames, so an index outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		return getLListDefaultInstance(getElementNames()[i]);
	}

	public Element getLListDefaultInstance(String n) {
		String idx = null;
		String name;
		Element rv = null;
		int posn;
		posn = n.indexOf('.');
		if (posn >= 0) {
			idx = n.substring(0, posn);
			name = n.substring(posn + 1);
		} else {
			idx = null;
			name = n;
		}
		return rv;
	}

	public Element[] getLListElementValue(int i) {
		return getLListElementValue(getElementNames()[i]);
	}

	public Element[] getLListElementValue(String n) {
		String idx = null;
		String name;
		Element[] rv = null;
		int posn;
		posn = n.indexOf('.');
		if (posn >= 0) {
			idx = n.substring(0, posn);
			name = n.substring(posn + 1);
		} else {
			idx = null;
			name = n;
		}
		// Always returns null; none of the three fields is a list.
		return rv;
	}

	public String getUserKey() {
		return userKey;
	}

	/**
	 * The flag lives on the ACL object, so elements that share one ACL also share one dirty flag.
	 */
	public boolean isDirty() throws NoAclException {
		if (acl == null) {
			throw new NoAclException("Call to isDirty(), with no ACL set");
		} else {
			return acl.dirty;
		}
	}

	public Request newInstance() {
		return new galritix_unregister_req();
	}

	public void setACL(AccessControlList nacl) throws IllegalAccessException {
		setACL(nacl, "", "");
	}

	/**
	 * Attaches only once, and a second call throws even with the same list; a null nacl fails at
	 * the attached assignment.
	 */
	public void setACL(AccessControlList nacl, String pfx, String npfx) throws IllegalAccessException {
		if (acl != null) {
			throw new IllegalAccessException("ACL already assigned");
		} else {
			nacl.attached = true;
			acl = nacl;
			aclKeyPrefix = pfx;
			aclNamePrefix = npfx;
			return;
		}
	}

	public void setApiKey(String api_key) throws IllegalAccessException {
		// checkWrite runs before the flag is raised, so a denied write changes neither the field
		// nor dirty.
		if (acl != null)
			acl.checkWrite(aclKeyPrefix + "api_key", aclNamePrefix + "ApiKey");

		if (acl != null)
			acl.dirty = true;
		this.api_key = api_key;
	}

	public void setAppUserId(String app_user_id) throws IllegalAccessException {
		if (acl != null)
			acl.checkWrite(aclKeyPrefix + "app_user_id", aclNamePrefix + "AppUserId");

		if (acl != null)
			acl.dirty = true;
		this.app_user_id = app_user_id;
	}

	public void setDataElement(int i, byte[] d) throws ElementException {
		setDataElement(getElementNames()[i], d);
	}

	/**
	 * No field holds bytes, so both byte setters fail for every name.
	 */
	public void setDataElement(String n, byte[] d) throws ElementException {
		throw new ElementException("Type mismatch");
	}

	public void setDataPtrElement(int i, byte[] d) throws ElementException {
		setDataPtrElement(getElementNames()[i], d);
	}

	public void setDataPtrElement(String n, byte[] d) throws ElementException {
		throw new ElementException("Type mismatch");
	}

	public void setDevKey(String dev_key) throws IllegalAccessException {
		if (acl != null)
			acl.checkWrite(aclKeyPrefix + "dev_key", aclNamePrefix + "DevKey");

		if (acl != null)
			acl.dirty = true;
		this.dev_key = dev_key;
	}

	public void setDirty() throws NoAclException {
		if (acl == null) {
			throw new NoAclException("Call to setDirty(), with no ACL set");
		} else {
			acl.dirty = true;
			return;
		}
	}

	/**
	 * Keeps encPrefixLength equal to encPrefix.length(), which the substring offsets in decode
	 * depend on.
	 */
	public void setEncPrefix(String np) {
		encPrefix = np;
		encPrefixLength = encPrefix.length();
	}

	public void setIntegerElement(int i, int d) throws ElementException {
		setIntegerElement(getElementNames()[i], d);
	}

	public void setIntegerElement(String n, int d) throws ElementException {
		throw new ElementException("Type mismatch");
	}

	public void setLListElement(int i, Element[] d) throws ElementException {
		setLListElement(getElementNames()[i], d);
	}

	public void setLListElement(String n, Element[] d) throws ElementException {
		throw new ElementException("Asked to set LListElement of thing that isn't an LList: num");
	}

	public void setStringElement(int i, String d) throws ElementException {
		setStringElement(getElementNames()[i], d);
	}

	public void setStringElement(String n, String d) throws ElementException {
		throw new ElementException("Type mismatch");
	}

	public void setStringPtrElement(int i, String d) throws ElementException {
		setStringPtrElement(getElementNames()[i], d);
	}

	/**
	 * Raises dirty but runs no checkWrite, unlike the named setters; a name that is not one of the
	 * three fields throws.
	 */
	public void setStringPtrElement(String n, String d) throws ElementException {
		if (n.compareTo("dev_key") == 0) {
			if (acl != null)
				acl.dirty = true;
			this.dev_key = d;
		} else if (n.compareTo("api_key") == 0) {
			if (acl != null)
				acl.dirty = true;
			this.api_key = d;
		} else if (n.compareTo("app_user_id") == 0) {
			if (acl != null)
				acl.dirty = true;
			this.app_user_id = d;
		} else {
			throw new ElementException("Type mismatch");
		}
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	/**
	 * Null until setACL is called; while it is null, accessors skip checks and the dirty methods
	 * throw NoAclException.
	 */
	AccessControlList acl;
	/**
	 * Stored and returned unchanged; nothing else in this class reads it.
	 */
	private String userKey;
	String aclKeyPrefix = "";
	String aclNamePrefix = "";
	String encPrefix = "";
	int encPrefixLength = 0;
	/**
	 * Public, so direct assignment goes around both the ACL and the dirty flag.
	 */
	public String dev_key;
	public String api_key;
	public String app_user_id;
}
