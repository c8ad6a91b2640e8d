/*
 * Holds one registration request (two keys, an app user id, a push id, a device type and a list of
 * option entries) and moves it between objects and a TextStream of prefixed "name: value" tokens.
 * encode writes the fields in a fixed order, and decode reads them back in that same order, so the
 * two must change together. Options are nested under "options.NNN." prefixes, with the index
 * zero-padded to three digits. The typed getters and setters check an optional AccessControlList
 * and mark it dirty. The generic Element accessors work by field name or by index into
 * getElementNames, and most of them skip the permission checks.
 */
package com.zalmerix.galritix.api;

import com.zalmerix.galritix.api.pub.Notifier;
import com.zalmerix.galritix.api.pub.Observer;
import com.zalmerix.slingshot.ntl.AccessControlList;
import com.zalmerix.slingshot.ntl.Element;
import com.zalmerix.slingshot.ntl.ElementDescriptor;
import com.zalmerix.slingshot.ntl.ElementException;
import com.zalmerix.slingshot.ntl.NoAclException;
import com.zalmerix.slingshot.ntl.TextStream;

import java.util.Vector;

public class galritix_register_req implements Observer, Element
{
    /**
     * Possible device_type values. Neither the setters nor decode restrict device_type to these
     * four; any int passed or parsed is stored.
     */
    public static final int GALRITIX_DEVICE_3RD_PARTY_SERVER = 0;
    public static final int GALRITIX_DEVICE_ANDROID = 1;
    public static final int GALRITIX_DEVICE_IOS_PRODUCTION = 2;
    public static final int GALRITIX_DEVICE_IOS_DEVELOPMENT = 3;
    
    public String dev_key;
    public String api_key;
    public String app_user_id;
    public String push_id;
    public int device_type;
    /**
     * Starts as an empty array, so the length-based loops in encode, copyTo and compareTo work
     * before any option is added.
     */
    public galritix_option[] options = new galritix_option[0];
    /**
     * Null means no permission checks at all; once set through setACL it cannot be replaced.
     */
    AccessControlList acl;
    /**
     * Concatenated with the snake_case field name; aclPathSuffix is concatenated with the
     * capitalized name. With both empty, the api_key check uses the paths "api_key" and "ApiKey".
     */
    String aclPathPrefix;
    String aclPathSuffix;
    /**
     * Only stored and returned; it is not encoded, decoded, copied or checked against the ACL.
     */
    private String userKey;
    /**
     * Empty strings, device type 0 and no options, with no ACL and an empty encoding prefix.
     */
    public galritix_register_req()
    {
        aclPathPrefix="";
        aclPathSuffix="";
        dev_key = new String("");
        api_key = new String("");
        app_user_id = new String("");
        push_id = new String("");
        device_type = GALRITIX_DEVICE_3RD_PARTY_SERVER;
        options = new galritix_option[0]; // Empty list
    }
    /**
     * Strict decode: field order is enforced and partial input is refused, so any nonzero result
     * from decode becomes an InstantiationException.
     */
    public galritix_register_req(TextStream s) throws InstantiationException
    {
        aclPathPrefix="";
        aclPathSuffix="";
        decode(s);
    }
    /**
     * The prefix is set before decoding, so every expected token must start with it. With prefix
     * "req.", for example, the first token must begin "req.dev_key: ".
     */
    public galritix_register_req(TextStream s, String prefix)
    {
        aclPathPrefix="";
        aclPathSuffix="";
        encPrefix = "";
        encPrefixLength = 0;
        setEncPrefix(prefix);
        decode(s, false, false);
    }
    /**
     * encPrefix keeps its default of "", so with acceptPartial true a null first token stops
     * decoding with result 1 and leaves the fields unset.
     */
    public galritix_register_req(TextStream s, boolean acceptPartial)
    {
        aclPathPrefix="";
        aclPathSuffix="";
        decode(s, true, acceptPartial);
    }
    /**
     * An ACL must be attached; otherwise NoAclException is thrown rather than the call being
     * ignored.
     */
    public void clearDirty() throws NoAclException
    {
        if (acl != null) {
            acl.dirty = false;
        } else {
            throw new NoAclException("Call to clearDirty(), with no ACL set");
        }
    }
    /**
     * Compares dev_key, api_key, app_user_id, push_id, device_type and then the options in that
     * order. The first difference returns -1 whichever side is greater, so only the 0 result tells
     * anything. cmp is still 0 at the final return, because every earlier comparison had to be 0
     * to get there.
     */
    public int compareTo(galritix_register_req r)
    {
        int cmp = 0;
        if ((cmp=dev_key.compareTo(r.dev_key)) != 0) {
            return -1;}
        if ((cmp=api_key.compareTo(r.api_key)) != 0) {
            return -1;}
        if ((cmp=app_user_id.compareTo(r.app_user_id)) != 0) {
            return -1;}
        if ((cmp=push_id.compareTo(r.push_id)) != 0) {
            return -1;}
        if (device_type != r.device_type) {
            return -1;}
        // Lists of different lengths differ; equal-length lists must match pairwise by index.
        if (options.length == r.options.length) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].compareTo(r.options[i]) != 0) {
                    return -1; // Any difference, just return -1
                }}} else {
                    return -1; // Not the same length lists
                }
        return cmp;
    }
    /**
     * Removes len entries starting at from. The write check runs first, so a denied write throws
     * before the array changes. Out-of-range values are clamped: with 5 options, from 7 becomes 4,
     * and len 3 exceeds 5-4=1 so it becomes 1, leaving the first 4 entries. A negative len removes
     * everything from from to the end. On an empty list both values clamp to 0. The new array
     * itself is returned, not a copy.
     */
    public Notifier[] contractOptions(int from, int len) throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkWrite(aclPathPrefix+"options", aclPathSuffix+"Options");
        }
        // Sanitize range
        if (from < 0 || from >= options.length) {
            from = Math.max(options.length - 1, 0);
        }
        if (len < 0 || len > options.length - from) {
            len = options.length - from;
        }
        // The entries before from are copied first, then the tail after the removed block is
        // shifted down to index from.
        galritix_option[] new_options = new galritix_option[options
                .length - len];
        System.arraycopy(options, 0, new_options, 0, from);
        System.arraycopy(options, from + len, new_options, from,
                options.length - (from + len));
        // Marked dirty only after the new array is built.
        if (acl != null) {
            acl.dirty = true;
        }
        options = new_options;
        return options;
    }
    /**
     * Strings are shared, which is harmless because Java strings are immutable. Options are
     * duplicated one by one, so the target's list can be changed without touching this one. The
     * ACL, the path prefixes, encPrefix and userKey are not copied.
     */
    public void copyTo(galritix_register_req r)
    {
        r.dev_key = dev_key;
        r.api_key = api_key;
        r.app_user_id = app_user_id;
        r.push_id = push_id;
        r.device_type = device_type;
        r.options = new galritix_option[options.length];
        for (int i = 0; i < options.length; i++) {
            r.options[i] = options[i].dupe();
        }
    }
    /**
     * Reads dev_key, api_key, app_user_id, push_id and device_type in that order, then any
     * options. Returns 0 on success. Returns -1 when a token lacks the expected field name or
     * device_type is not an integer. Returns 1 when acceptPartial is set and a token is null or
     * lacks encPrefix. Fields read before a stop keep their new values.
     */
    public int decode(TextStream s, boolean enforceOrder, boolean acceptPartial)
    {
        int r = 0;
        String token;
        token = s.nextToken();
        // && binds tighter than ||, so with acceptPartial false the branch is always entered and a
        // null or foreign token ends in -1. With acceptPartial true it ends in 1 instead.
        if (token != null && token.startsWith(encPrefix) || !acceptPartial) {
            if (token != null && token.startsWith(encPrefix + "dev_key: ")) {
                // Skips the prefix, the field name and the two characters of ": ". With an empty
                // prefix and the token dev_key: "abc", the substring starts at index 9, giving
                // "abc" in quotes for unquote.
                dev_key = TextStream
                        .unquote(token.substring(encPrefixLength + "dev_key".length()
                        + 2));
                token = s.nextToken();
                if (token != null && token.startsWith(encPrefix) || !acceptPartial) {
                    if (token != null && token.startsWith(encPrefix + "api_key: ")) {
                        api_key = TextStream
                                .unquote(token.substring(encPrefixLength + "api_key".length()
                                + 2));
                        token = s.nextToken();
                        if (token != null && token.startsWith(encPrefix) || !acceptPartial) {
                            if (token != null && token.startsWith(encPrefix + "app_user_id: ")) {
                                app_user_id = TextStream
                                        .unquote(token.substring(encPrefixLength + "app_user_id".length()
                                        + 2));
                                token = s.nextToken();
                                if (token != null && token.startsWith(encPrefix) || !acceptPartial) {
                                    if (token != null && token.startsWith(encPrefix + "push_id: ")) {
                                        push_id = TextStream
                                                .unquote(token.substring(encPrefixLength + "push_id".length()
                                                + 2));
                                        token = s.nextToken();
                                        if (token != null && token.startsWith(encPrefix) || !acceptPartial) {
                                            if (token != null && token.startsWith(encPrefix + "device_type: ")) {
                                                String val = token.substring(encPrefixLength + "device_type".length()
                                                        + 2);
                                                try {
                                                    // A bad number returns -1 at once; the four string
                                                    // fields have already been overwritten.
                                                    device_type = Integer.parseInt(val);
                                                } catch (NumberFormatException e) {
                                                    return -1;
                                                }
                                                String prefix = "";
                                                Vector<galritix_option> decodedOptions = new Vector<galritix_option>();
                                                // Tries options.000., options.001. and so on until
                                                // the next token does not carry the expected prefix,
                                                // so a gap in the numbering ends the list. Indexes
                                                // of 1000 or more get no padding, for example
                                                // options.1000.
                                                for (int i = 0; true; i++) {
                                                    String idx_prefix = "";
                                                    prefix = encPrefix + "options.";
                                                    if (i < 10) idx_prefix = "00";
                                                    else if (i < 100) idx_prefix = "0";
                                                    else idx_prefix = "";
                                                    prefix += idx_prefix + i + ".";
                                                    // The token is only peeked here; reading the entry
                                                    // is left to the galritix_option constructor, given
                                                    // the same stream and prefix.
                                                    token = s.peekToken();
                                                    if (token == null || ! token.startsWith(prefix)) {
                                                        break;
                                                    }
                                                    decodedOptions.add(new galritix_option(s, prefix));
                                                }
                                                // Replaces the previous list entirely, even when no
                                                // option tokens were found.
                                                options = new galritix_option[decodedOptions.size()];
                                                for (int i = 0; i < decodedOptions.size(); i++) {
                                                    options[i] = decodedOptions.elementAt(i);
                                                }
                                                // Pairs with the comma that encode adds when order
                                                // is enforced.
                                                if (enforceOrder) {
                                                    s.skipField();
                                                }
                                            } else {
                                                r = -1;
                                            }
                                        } else {
                                            // Pushes the foreign token back so the caller can read
                                            // it as the start of whatever follows this record.
                                            if (token != null) {
                                                s.unread();
                                            }
                                            r = 1;
                                        }
                                    } else {
                                        r = -1;
                                    }
                                } else {
                                    if (token != null) {
                                        s.unread();
                                    }
                                    r = 1;
                                }
                            } else {
                                r = -1;
                            }
                        } else {
                            if (token != null) {
                                s.unread();
                            }
                            r = 1;
                        }
                    } else {
                        r = -1;
                    }
                } else {
                    if (token != null) {
                        s.unread();
                    }
                    r = 1;
                }
            } else {
                r = -1;
            }
        } else {
            if (token != null) {
                s.unread();
            }
            r = 1;
        }
        return r;
    }
    /**
     * Throws on both -1 and 1, so a record cut short by a foreign token counts as a failure.
     */
    public void decode(TextStream s) throws InstantiationException
    {
        if (decode(s, true, false) != 0) {
            throw new InstantiationException("Failed to decode payload");
        }
    }
    /**
     * Order is not enforced and partial input is accepted. A result of 1, meaning decoding stopped
     * at a token without encPrefix, is returned rather than thrown.
     */
    public int decodeSubset(TextStream s) throws InstantiationException
    {
        int r = 0;
        if ((r =decode(s, false, true)) < 0) {
            throw new InstantiationException("Failed to decode payload");
        }
        return r;
    }
    /**
     * The copy comes from the default constructor, so it has no ACL, an empty encoding prefix and
     * no userKey.
     */
    public galritix_register_req dupe()
    {
        galritix_register_req r = new galritix_register_req();
        copyTo(r);
        return r;
    }
    public void encode(TextStream s)
    {
        encode(s, true);
    }
    /**
     * When order is enforced and the stream already holds content, a comma separates this record
     * from the previous one. No ACL read checks are made while encoding.
     */
    public void encode(TextStream s, boolean enforceOrder)
    {
        StringBuilder sb = new StringBuilder();
        if (enforceOrder && s.available() > 0) {
            s.addComma();
        }
        s.addToken(encPrefix + "dev_key: "
                + TextStream.quote(dev_key));
        s.addToken(encPrefix + "api_key: "
                + TextStream.quote(api_key));
        s.addToken(encPrefix + "app_user_id: "
                + TextStream.quote(app_user_id));
        s.addToken(encPrefix + "push_id: "
                + TextStream.quote(push_id));
        s.addToken(encPrefix + "device_type: "
                + device_type);
        for (int i = 0; i < options.length; i++) {
            String idx_prefix = "";
            if (i < 10) idx_prefix = "00";
            else if (i < 100) idx_prefix = "0";
            else idx_prefix = "";
            // Rewrites each option's own encoding prefix to the nested form. With an empty
            // encPrefix, index 7 gives "options.007." and index 42 gives "options.042.". Entries
            // are encoded without order enforcement, so no commas appear between them.
            options[i].setEncPrefix(encPrefix + "options." + idx_prefix + i + ".");
            options[i].encode(s, false);
        }
    }
    /**
     * Inserts len new default options at from. A from outside 0..length becomes length, so the new
     * entries are appended. Example: with 3 options, from 1 and len 2 give 5 entries; old [0]
     * stays, new entries sit at 1 and 2, and old [1] and [2] move to 3 and 4. len is used exactly
     * as given.
     */
    public Notifier[] expandOptions(int from, int len) throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkWrite(aclPathPrefix+"options", aclPathSuffix+"Options");
        }
        if (from < 0 || from > options.length) {
            from = options.length;
        }
        galritix_option[] new_options = new galritix_option[options
                .length + len];
        System.arraycopy(options, 0, new_options, 0, from);
        System.arraycopy(options, from, new_options, from + len,
                options.length - from);
        for (int i = from; i < (from + len); i++) {
            new_options[i] = new galritix_option();
        }
        if (acl != null) {
            acl.dirty = true;
        }
        options = new_options;
        return options;
    }
    public Element genericDupe()
    {
        return (Element) dupe();
    }
    /**
     * When an ACL is attached, checkRead can throw IllegalAccessException before the value is
     * returned; the other typed getters work the same way.
     */
    public String getApiKey() throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkRead(aclPathPrefix+"api_key", aclPathSuffix+"ApiKey");
        }
        return api_key;
    }
    public String getAppUserId() throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkRead(aclPathPrefix+"app_user_id", aclPathSuffix+"AppUserId");
        }
        return app_user_id;
    }
    public String getDevKey() throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkRead(aclPathPrefix+"dev_key", aclPathSuffix+"DevKey");
        }
        return dev_key;
    }
    public int getDeviceType() throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkRead(aclPathPrefix+"device_type", aclPathSuffix+"DeviceType");
        }
        return device_type;
    }
    /**
     * This order defines the indexes used by every index-based accessor: 0 is dev_key and 5 is
     * options. Index overloads given anything outside 0..5 throw ArrayIndexOutOfBoundsException
     * from the array lookup.
     */
    public String[] getElementNames()
    {
        Vector<String> v = new Vector<String>();
        v.add("dev_key");
        v.add("api_key");
        v.add("app_user_id");
        v.add("push_id");
        v.add("device_type");
        v.add("options");
        String[] o = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            o[i] = v.elementAt(i);
        }
        return o;
    }
    /**
     * No ACL check is made. device_type is returned as decimal text, options yields the option
     * class name rather than its contents, and an unknown index gives the fixed text "XXXXXXXX".
     */
    public String getElementValue(int idx)
    {
        String r;
        switch (idx) {
            case 0:
                r = dev_key;
                break;
            case 1:
                r = api_key;
                break;
            case 2:
                r = app_user_id;
                break;
            case 3:
                r = push_id;
                break;
            case 4:
                r = device_type+"";
                break;
            case 5:
                r = new galritix_option().getClass().getName();
                break;
            default:
                r = "XXXXXXXX";
                break;
        }
        return r;
    }
    /**
     * Same mapping as the index form, matched on exact, case-sensitive names.
     */
    public String getElementValue(String s)
    {
        String r;
        if (s.compareTo("dev_key") == 0) {
            r = dev_key;} else if (s.compareTo("api_key") == 0) {
                r = api_key;} else if (s.compareTo("app_user_id") == 0) {
                    r = app_user_id;} else if (s.compareTo("push_id") == 0) {
                        r = push_id;} else if (s.compareTo("device_type") == 0) {
                            r = device_type+"";
                        } else if (s.compareTo("options") == 0) {
                            r = new galritix_option().getClass().getName();
                        } else {
                            r = "XXXXXXXX";
                        }
        return r;
    }
    /**
     * Descriptors follow the same order as getElementNames; only options carries a default
     * galritix_option instance.
     */
    public ElementDescriptor[] getElements()
    {
        Vector<ElementDescriptor> v = new Vector<ElementDescriptor>();
        v.add(new ElementDescriptor(this, "dev_key", 3));
        v.add(new ElementDescriptor(this, "api_key", 3));
        v.add(new ElementDescriptor(this, "app_user_id", 3));
        v.add(new ElementDescriptor(this, "push_id", 3));
        v.add(new ElementDescriptor(this, "device_type", 1));
        v.add(new ElementDescriptor(this, "options", 6, new galritix_option()));
        ElementDescriptor[] t;
        t = new ElementDescriptor[v.size()];
        for (int i = 0; i < v.size(); i++) {
            t[i] = v
                    .elementAt(i);
        }
        return t;
    }
    public Element getLListDefaultInstance(int idx)
    {
        String[] elements = getElementNames();
        String name = elements[idx];
        return getLListDefaultInstance(name);
    }
    /**
     * Only the exact name "options" yields a fresh default option; any other name, including
     * dotted paths, returns null.
     */
    public Element getLListDefaultInstance(String s)
    {
        Element r = null;
        String base = s;
        String child = "";
        int x=0;
        if ((x=s.indexOf('.')) >= 0) {
            base = s.substring(0, x);
            child = s.substring(x+1);
        }
        if (s.compareTo("options") == 0) {
            r = new galritix_option();
        }
        return r;
    }
    public Element[] getLListElementValue(int idx)
    {
        String[] elements = getElementNames();
        String name = elements[idx];
        return getLListElementValue(name);
    }
    /**
     * Returns the live options array without an ACL check, so changes to it alter this record.
     * getOptions, by contrast, hands out a copy.
     */
    public Element[] getLListElementValue(String s)
    {
        Element[] r = null;
        String base = s;
        String child = "";
        int x=0;
        if ((x=s.indexOf('.')) >= 0) {
            base = s.substring(0, x);
            child = s.substring(x+1);
        }
        if (s.compareTo("options") == 0) {
            r = options;
        }
        return r;
    }
    /**
     * The array is copied but its entries are the same objects, so changing an entry affects this
     * record.
     */
    public Notifier[] getOptions() throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkRead(aclPathPrefix+"options", aclPathSuffix+"Options");
        }
        galritix_option[] copy = new galritix_option[options.length];
        System.arraycopy(options, 0, copy, 0, copy.length);
        return copy;
    }
    public String getPushId() throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkRead(aclPathPrefix+"push_id", aclPathSuffix+"PushId");
        }
        return push_id;
    }
    public String getUserKey()
    {
        return userKey;
    }
    /**
     * Unlike the setters, this throws NoAclException when no ACL is attached.
     */
    public boolean isDirty() throws NoAclException
    {
        if (acl != null) {
            return acl.dirty;
        } else {
            throw new NoAclException("Call to isDirty(), with no ACL set");
        }
    }
    public Observer newInstance()
    {
        return new galritix_register_req();
    }
    public void setACL(AccessControlList a) throws IllegalAccessException
    {
        setACL(a, "", "");
    }
    /**
     * Can be called only once per object; a second call throws even with the same list. a must not
     * be null, because its attached flag is set before it is stored.
     */
    public void setACL(AccessControlList a, String pathPrefix, String pathSuffix) throws IllegalAccessException
    {
        if (acl != null) {
            throw new IllegalAccessException("ACL already assigned");
        }
        a.attached = true;
        acl = a;
        aclPathPrefix = pathPrefix;
        aclPathSuffix = pathSuffix;
    }
    /**
     * The write check comes before the dirty flag, so a denied write leaves both the value and the
     * flag unchanged. The other typed setters follow the same order.
     */
    public void setApiKey(String arg) throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkWrite(aclPathPrefix+"api_key", aclPathSuffix+"ApiKey");
        }
        if (acl != null) {
            acl.dirty = true;
        }
        api_key = arg;
    }
    public void setAppUserId(String arg) throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkWrite(aclPathPrefix+"app_user_id", aclPathSuffix+"AppUserId");
        }
        if (acl != null) {
            acl.dirty = true;
        }
        app_user_id = arg;
    }
    public void setDataElement(int idx, byte[] data) throws ElementException
    {
        String[] elements = getElementNames();
        String name = elements[idx];
        setDataElement(name, data);
    }
    /**
     * No field of this record holds bytes, so every name is refused, including valid ones.
     */
    public void setDataElement(String s, byte[] data) throws ElementException
    {
        throw new ElementException("Type mismatch");
    }
    public void setDataPtrElement(int idx, byte[] data) throws ElementException
    {
        String[] elements = getElementNames();
        String name = elements[idx];
        setDataPtrElement(name, data);
    }
    /**
     * Refused for every name, like setDataElement.
     */
    public void setDataPtrElement(String s, byte[] data) throws ElementException
    {
        throw new ElementException("Type mismatch");
    }
    public void setDevKey(String arg) throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkWrite(aclPathPrefix+"dev_key", aclPathSuffix+"DevKey");
        }
        if (acl != null) {
            acl.dirty = true;
        }
        dev_key = arg;
    }
    public void setDeviceType(int arg) throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkWrite(aclPathPrefix+"device_type", aclPathSuffix+"DeviceType");
        }
        if (acl != null) {
            acl.dirty = true;
        }
        device_type = arg;
    }
    public void setDirty() throws NoAclException
    {
        if (acl != null) {
            acl.dirty = true;
        } else {
            throw new NoAclException("Call to setDirty(), with no ACL set");
        }
    }
    /**
     * Kept in step with encPrefix by setEncPrefix; decode uses it as the substring offset past the
     * prefix.
     */
    String encPrefix = "";
    int encPrefixLength = 0;
    public void setEncPrefix(String prefix)
    {
        encPrefix = prefix;
        encPrefixLength = prefix.length();
    }
    public void setIntegerElement(int idx, int data) throws ElementException
    {
        String[] elements = getElementNames();
        String name = elements[idx];
        setIntegerElement(name, data);
    }
    /**
     * Only device_type is accepted. No ACL write check is made, but the dirty flag is still set.
     */
    public void setIntegerElement(String s, int data) throws ElementException
    {
        if (s.compareTo("device_type") == 0) {
            if (acl != null) {
                acl.dirty = true;
            }
            device_type = data;} else {
                throw new ElementException("Type mismatch");
            }
    }
    public void setLListElement(int idx, Element[] data) throws ElementException
    {
        String[] elements = getElementNames();
        String name = elements[idx];
        setLListElement(name, data);
    }
    /**
     * Each element is cast to galritix_option, so passing a different Element type throws
     * ClassCastException. The array is copied but its elements are shared. No ACL check is made.
     */
    public void setLListElement(String s, Element[] data) throws ElementException
    {
        if (s.compareTo("options") == 0) {
            if (acl != null) {
                acl.dirty = true;
            }
            options = new galritix_option[data.length];
            for (int i = 0; i < options.length; i++) {
                options[i] = (galritix_option) data[i];
            }} else {
                throw new ElementException(
                        "Asked to set LListElement of thing that isn't an LList: num");
            }
    }
    public void setPushId(String arg) throws IllegalAccessException
    {
        if (acl != null) {
            acl.checkWrite(aclPathPrefix+"push_id", aclPathSuffix+"PushId");
        }
        if (acl != null) {
            acl.dirty = true;
        }
        push_id = arg;
    }
    public void setStringElement(int idx, String data) throws ElementException
    {
        String[] elements = getElementNames();
        String name = elements[idx];
        setStringElement(name, data);
    }
    /**
     * Refused for every name; the four string fields are set through setStringPtrElement instead.
     */
    public void setStringElement(String s, String data) throws ElementException
    {
        throw new ElementException("Type mismatch");
    }
    public void setStringPtrElement(int idx, String data) throws ElementException
    {
        String[] elements = getElementNames();
        String name = elements[idx];
        setStringPtrElement(name, data);
    }
    /**
     * Sets one of the four string fields by exact name, marking the ACL dirty without a write
     * check; any other name, including device_type, is refused.
     */
    public void setStringPtrElement(String s, String data) throws ElementException
    {
        if (s.compareTo("dev_key") == 0) {
            if (acl != null) {
                acl.dirty = true;
            }
            dev_key = data;} else if (s.compareTo("api_key") == 0) {
                if (acl != null) {
                    acl.dirty = true;
                }
                api_key = data;} else if (s.compareTo("app_user_id") == 0) {
                    if (acl != null) {
                        acl.dirty = true;
                    }
                    app_user_id = data;} else if (s.compareTo("push_id") == 0) {
                        if (acl != null) {
                            acl.dirty = true;
                        }
                        push_id = data;} else {
                            throw new ElementException("Type mismatch");
                        }
    }
    public void setUserKey(String aKey)
    {
        userKey = aKey;
    }
    /**
     * Copies the array but shares its entries, and marks the record dirty without an ACL write
     * check; a null opt throws NullPointerException at opt.length.
     */
    public void set_options(galritix_option[] opt)
    {
        if (acl != null) {
            acl.dirty = true;
        }
        options = new galritix_option[opt.length];
        System.arraycopy(opt, 0, options, 0, opt.length);
    }
}
