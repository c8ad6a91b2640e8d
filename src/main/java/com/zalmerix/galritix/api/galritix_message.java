/*
 * Represents one message record: ten scalar fields plus an array of nested galritix_option
 * records, converted to and from a TextStream as a sequence of tokens shaped "prefix + name:
 * value". encode writes the fields in a fixed order, and decode reads them back in that same
 * order. Options are numbered with zero-padded indexes such as "options.000.". When an
 * AccessControlList is attached through setACL, the typed getters and setters check read or write
 * permission and the setters raise the list's dirty flag. The generic Element accessors skip the
 * permission checks but still raise the flag on writes.
 */
package com.zalmerix.galritix.api;

import com.zalmerix.galritix.api.pub.Handler2;
import com.zalmerix.galritix.api.pub.Notifier;
import com.zalmerix.slingshot.ntl.AccessControlList;
import com.zalmerix.slingshot.ntl.Element;
import com.zalmerix.slingshot.ntl.ElementException;
import com.zalmerix.slingshot.ntl.ElementDescriptor;
import com.zalmerix.slingshot.ntl.NoAclException;
import com.zalmerix.slingshot.ntl.TextStream;

import java.util.Vector;

/**
 * Implements both Handler2 and Element, so the same object can be handled as a typed message or
 * walked generically by field name or index through the Element methods.
 */
public class galritix_message implements Handler2, Element
{
    /**
     * Null until setACL is called. While it is null every permission check and dirty-flag update
     * is skipped, and isDirty, setDirty and clearDirty throw NoAclException.
     */
    AccessControlList acl;
    /**
     * Prepended to the field key passed to checkRead and checkWrite. For example, with a key
     * prefix "hdr." the api_key check asks about "hdr.api_key". It is set only through setACL.
     */
    String            aclKeyPrefix  = "";
    /**
     * Prepended to the display name passed to the ACL checks, such as "ApiKey". It is set together
     * with aclKeyPrefix in setACL.
     */
    String            aclNamePrefix = "";
    /**
     * Put in front of every encoded token and expected in front of every decoded one, so that a
     * message nested inside another record keeps its tokens distinct.
     */
    String            encPrefix     = "";
    /**
     * decode strips this many characters before the field name, so it must always equal
     * encPrefix.length(). setEncPrefix is the only method that keeps the two fields in step.
     */
    int               encPrefixLength     = 0;

    /**
     * Kept apart from the message fields: encode, decode, compareTo and copyTo never touch it, and
     * no ACL check guards it.
     */
    private String userKey;

    public String       dev_key;
    public String       api_key;
    public String       oa_app_user_id;
    public String       da_app_user_id;
    public String       message_id;
    /**
     * The default constructor sets this to MSGTYPE_REQ, but decode and the setters accept any int,
     * so values outside the three MSGTYPE constants can appear.
     */
    public int          msg_type      = 0;
    public String       method;
    public int          err_type      = 0;
    public String       err_txt;
    public String       payload;
    /**
     * Starts as an empty array rather than null, so encode, compareTo and copyTo can loop over it
     * even on a freshly built object.
     */
    public galritix_option options[]     = new galritix_option[0];

    public static final int MSGTYPE_REQ = 0;
    public static final int MSGTYPE_RSP = 1;
    public static final int MSGTYPE_ERR = 2;
    public static final int ERRTYPE_EXPIRED = 1001;
    public static final int ERRTYPE_PAYLOAD_MISMATCH = 1002;


    /**
     * Fills every String field with an empty string so that compareTo, encode and copyTo can run
     * without a null check. The constructors that take a TextStream do not do this, so any field
     * their decode never reaches stays null.
     */
    public galritix_message()
    {
        dev_key        = new String();
        api_key        = new String();
        oa_app_user_id = new String();
        da_app_user_id = new String();
        message_id     = new String();
        msg_type       = MSGTYPE_REQ;
        method         = new String();
        err_type       = 0;
        err_txt        = new String();
        payload        = new String();
    }

    /**
     * Requires every field to be present with an empty encoding prefix. decode(ts) throws
     * InstantiationException unless the stream yields all fields in order.
     */
    public galritix_message(TextStream ts) throws InstantiationException
    {
        decode(ts);
    }

    /**
     * Sets the prefix before decoding, because decode matches tokens against encPrefix and strips
     * encPrefixLength characters. The decode result is not checked, so decoding can stop at the
     * first unmatched token and leave the later fields null.
     */
    public galritix_message(TextStream ts, String prefix)
    {
        setEncPrefix(prefix);
        decode(ts, false, false);
    }

    /**
     * Passes end=true, so skipField runs after a complete read. With subset true a missing
     * trailing field ends the read early; the return code is dropped here as well.
     */
    public galritix_message(TextStream ts, boolean subset)
    {
        decode(ts, true, subset);
    }

    /**
     * Resets the flag on the shared AccessControlList, which also affects any other object
     * attached to that same list.
     */
    public void clearDirty() throws NoAclException
    {
        if (acl == null)
        {
            throw new NoAclException("Call to clearDirty(), with no ACL set");
        }

        acl.dirty = false;
    }

    /**
     * Acts as an equality test rather than an ordering: it returns 0 only when every field and
     * every option matches, otherwise -1, and never 1. Fields are compared in declaration order,
     * and options are compared pairwise through galritix_option.compareTo once the lengths agree.
     * A null String field throws NullPointerException, and userKey is ignored.
     */
    public int compareTo(galritix_message other)
    {
        int ret = 0;
        int i;

        if (dev_key.compareTo(other.dev_key) != 0)
        {
            ret = -1;
        }
        else if (api_key.compareTo(other.api_key) != 0)
        {
            ret = -1;
        }
        else if (oa_app_user_id.compareTo(other.oa_app_user_id) != 0)
        {
            ret = -1;
        }
        else if (da_app_user_id.compareTo(other.da_app_user_id) != 0)
        {
            ret = -1;
        }
        else if (message_id.compareTo(other.message_id) != 0)
        {
            ret = -1;
        }
        else if (msg_type != other.msg_type)
        {
            ret = -1;
        }
        else if (method.compareTo(other.method) != 0)
        {
            ret = -1;
        }
        else if (err_type != other.err_type)
        {
            ret = -1;
        }
        else if (err_txt.compareTo(other.err_txt) != 0)
        {
            ret = -1;
        }
        else if (payload.compareTo(other.payload) != 0)
        {
            ret = -1;
        }
        else if (options.length != other.options.length)
        {
            ret = -1;
        }
        else
        {
            for (i = 0; i < options.length; i++)
            {
                if (options[i].compareTo(other.options[i]) != 0)
                {
                    ret = -1;
                    break;
                }
            }
        }

        return (ret);
    }


    /**
     * Removes len options starting at origin, after an ACL write check that leaves the array
     * untouched if it throws. An out-of-range origin is clamped to the last index, or to 0 when
     * the array is empty. len is then clamped to what remains. Example: with 5 options, origin 7
     * and len 3 become origin 4 and len 1, leaving 4 options.
     */
    public Notifier[] contractOptions(int origin, int len) throws IllegalAccessException
    {
        if (acl != null)
        {
            acl.checkWrite(aclKeyPrefix + "options", aclNamePrefix + "Options");
        }

        if ((origin < 0 ) || (origin >= options.length))
        {
            origin = Math.max(options.length - 1, 0);
        }
        if ((len < 0 ) || (len > (options.length - origin)))
        {
            len = options.length - origin;
        }

        // The new length is the old length minus the clamped len. An empty array gives origin 0
        // and len 0, so the result is again empty.
        galritix_option[] contractElement = new galritix_option[options.length - len];

        // The entries before origin are copied first, then the entries after the removed range are
        // shifted down to start at origin.
        System.arraycopy(options, 0, contractElement, 0, origin);
        System.arraycopy(options, origin + len, contractElement, origin, options.length - (origin + len));

        // The flag is raised before the field is replaced. Both steps follow the copies, which
        // cannot fail once origin and len have been clamped.
        if (acl != null)
        {
            acl.dirty = true;
        }

        options = contractElement;

        // Returns the live array now stored in the object, not a copy. Edits to its elements
        // change this message directly, unlike the array returned by getOptions.
        return this.options;
    }

    /**
     * Strings and ints are assigned directly; the Strings are shared, which is harmless because
     * they are immutable. Each option gets its own copy through dupe(), so the destination can
     * edit its options independently. The acl, ACL prefixes, encPrefix and userKey of dst are left
     * as they were.
     */
    public void copyTo(galritix_message dst)
    {
        dst.dev_key        = dev_key;
        dst.api_key        = api_key;
        dst.oa_app_user_id = oa_app_user_id;
        dst.da_app_user_id = da_app_user_id;
        dst.message_id     = message_id;
        dst.msg_type       = msg_type;
        dst.method         = method;
        dst.err_type       = err_type;
        dst.err_txt        = err_txt;
        dst.payload        = payload;
        dst.options        = new galritix_option[options.length];


        for (int i = 0; i < options.length; i++)
        {
            dst.options[i] = options[i].dupe();
        }
    }

    /**
     * Reads the fields in declaration order and returns 0 when all are read, 1 when an optional
     * read stopped at a missing field, and -1 when a token has the wrong name or a number fails to
     * parse. Each field reads one token. If that token starts with encPrefix, or optional is
     * false, it must carry the expected "name: " label; otherwise the token is pushed back and the
     * read ends with 1. Fields read before a failure keep their new values.
     */
    public int decode(TextStream ts, boolean end, boolean optional)
    {
        String fromStream;  // What we read from TextStream
        int ret;
        String trailingNum; // Text of a numeric field
        int loop;         // Counter used at lowest level

        //
        // dev_key
        //

        fromStream = ts.nextToken();
        // With an empty encPrefix every non-null token passes startsWith(""). In that case
        // optional reading can only end early at the end of the stream, and any other mismatched
        // token yields -1 rather than 1.
        if ( ((fromStream != null) && (fromStream.startsWith(encPrefix))) || !optional)
        {
            if ((fromStream != null) && fromStream.startsWith(encPrefix + "dev_key: "))
            {
                // Drops the prefix and the label, then unquotes the rest. For example, with prefix
                // "m." the token "m.dev_key: …" yields the quoted text after "m.dev_key: ".
                dev_key = TextStream.unquote(fromStream.substring(encPrefixLength + "dev_key: ".length()));

                //
                // api_key
                //

                fromStream = ts.nextToken();
                if ( ((fromStream != null) && (fromStream.startsWith(encPrefix))) || !optional)
                {
                    if ((fromStream != null) && fromStream.startsWith(encPrefix + "api_key: "))
                    {
                        api_key = TextStream.unquote(fromStream.substring(encPrefixLength + "api_key: ".length()));

                        //
                        // oa_app_user_id
                        //

                        fromStream = ts.nextToken();
                        if ( ((fromStream != null) && (fromStream.startsWith(encPrefix))) || !optional)
                        {
                            if ((fromStream != null) && fromStream.startsWith(encPrefix + "oa_app_user_id: "))
                            {
                                oa_app_user_id = TextStream.unquote(fromStream.substring(encPrefixLength + "oa_app_user_id: ".length()));

                                //
                                // da_app_user_id
                                //

                                fromStream = ts.nextToken();
                                if ( ((fromStream != null) && (fromStream.startsWith(encPrefix))) || !optional)
                                {
                                    if ((fromStream != null) && fromStream.startsWith(encPrefix + "da_app_user_id: "))
                                    {
                                        da_app_user_id = TextStream.unquote(fromStream.substring(encPrefixLength + "da_app_user_id: ".length()));

                                        //
                                        // message_id
                                        //

                                        fromStream = ts.nextToken();
                                        if ( ((fromStream != null) && (fromStream.startsWith(encPrefix))) || !optional)
                                        {
                                            if ((fromStream != null) && fromStream.startsWith(encPrefix + "message_id: "))
                                            {
                                                message_id = TextStream.unquote(fromStream.substring(encPrefixLength + "message_id: ".length()));

                                                //
                                                // msg_type
                                                //

                                                fromStream = ts.nextToken();
                                                if ( ((fromStream != null) && (fromStream.startsWith(encPrefix))) || !optional)
                                                {
                                                    if ((fromStream != null) && fromStream.startsWith(encPrefix + "msg_type: "))
                                                    {
                                                        // Numeric fields are written without quotes by
                                                        // encode, so the text after the label is parsed as
                                                        // it stands and is not unquoted.
                                                        trailingNum = fromStream.substring(encPrefixLength + "msg_type: ".length());

                                                        try
                                                        {
                                                            msg_type = Integer.parseInt(trailingNum);
                                                        }
                                                        catch (NumberFormatException e)
                                                        {
                                                            // Returns at once without unread, so the bad token
                                                            // stays consumed and the fields read before it keep
                                                            // their new values.
                                                            return(-1);
                                                        }

                                                        //
                                                        // method
                                                        //

                                                        fromStream = ts.nextToken();
                                                        if ( ((fromStream != null) && (fromStream.startsWith(encPrefix))) || !optional)
                                                        {
                                                            if ((fromStream != null) && fromStream.startsWith(encPrefix + "method: "))
                                                            {
                                                                method = TextStream.unquote(fromStream.substring(encPrefixLength + "method: ".length()));

                                                                //
                                                                // err_type
                                                                //

                                                                fromStream = ts.nextToken();
                                                                if ( ((fromStream != null) && (fromStream.startsWith(encPrefix))) || !optional)
                                                                {
                                                                    if ((fromStream != null) && fromStream.startsWith(encPrefix + "err_type: "))
                                                                    {
                                                                        trailingNum = fromStream.substring(encPrefixLength + "err_type: ".length());

                                                                        try
                                                                        {
                                                                            // Parsed the same way as msg_type. A non-numeric
                                                                            // value ends the whole decode with -1 at this point.
                                                                            err_type = Integer.parseInt(trailingNum);
                                                                        }
                                                                        catch (NumberFormatException e)
                                                                        {
                                                                            return(-1);
                                                                        }

                                                                        //
                                                                        // err_txt
                                                                        //

                                                                        fromStream = ts.nextToken();
                                                                        if ( ((fromStream != null) && (fromStream.startsWith(encPrefix))) || !optional)
                                                                        {
                                                                            if ((fromStream != null) && fromStream.startsWith(encPrefix + "err_txt: "))
                                                                            {
                                                                                err_txt = TextStream.unquote(fromStream.substring(encPrefixLength + "err_txt: ".length()));

                                                                                //
                                                                                // payload
                                                                                //

                                                                                fromStream = ts.nextToken();
                                                                                if ( ((fromStream != null) && (fromStream.startsWith(encPrefix))) || !optional)
                                                                                {
                                                                                    if ((fromStream != null) && fromStream.startsWith(encPrefix + "payload: "))
                                                                                    {
                                                                                        payload = TextStream.unquote(fromStream.substring(encPrefixLength + "payload: ".length()));
                                                                                        {
                                                                                            //
                                                                                            // options
                                                                                            //

                                                                                            {
                                                                                                // Options have no count token. Their number is found
                                                                                                // by peeking for consecutive index prefixes,
                                                                                                // collecting the decoded entries here and sizing the
                                                                                                // array afterwards.
                                                                                                Vector options_vector;       // Array of dynamic types, before we know the size
                                                                                                String peeked;

                                                                                                options_vector = new Vector();
                                                                                                loop = 0;
                                                                                                // Builds the prefix expected for the option at index
                                                                                                // loop. Indexes below 10 get "00", indexes below 100
                                                                                                // get "0", and larger ones get none. For example, 0
                                                                                                // gives "options.000.", 12 gives "options.012." and
                                                                                                // 345 gives "options.345.". This matches the padding
                                                                                                // used by encode.
                                                                                                fromStream = encPrefix + "options.";
                                                                                                if (loop < 10)
                                                                                                {
                                                                                                    fromStream = fromStream + "00";
                                                                                                }
                                                                                                else if (loop < 100)
                                                                                                {
                                                                                                    fromStream = fromStream + "0";
                                                                                                }
                                                                                                fromStream = fromStream + loop + ".";
                                                                                                // Uses peekToken, so the first token that does not
                                                                                                // belong to the next index stays in the stream.
                                                                                                // Options must therefore be numbered without gaps
                                                                                                // from 000; the loop stops at the first missing
                                                                                                // index.
                                                                                                while ((((peeked = ts.peekToken()) != null) && peeked.startsWith(fromStream)))
                                                                                                {
                                                                                                    // Each nested option is built with its full prefix
                                                                                                    // and consumes its own tokens from the stream before
                                                                                                    // the next index is checked.
                                                                                                    galritix_option dup = new galritix_option(ts, fromStream);

                                                                                                    options_vector.add(dup);

                                                                                                    loop++;
                                                                                                    fromStream = encPrefix + "options.";
                                                                                                    if (loop < 10)
                                                                                                    {
                                                                                                        fromStream = fromStream + "00";
                                                                                                    }
                                                                                                    else if (loop < 100)
                                                                                                    {
                                                                                                        fromStream = fromStream + "0";
                                                                                                    }
                                                                                                    fromStream = fromStream + loop + ".";
                                                                                                }
                                                                                                // The options array is replaced only after the loop
                                                                                                // ends. When no option token follows, it becomes an
                                                                                                // empty array.
                                                                                                this.options = new galritix_option[options_vector.size()];
                                                                                                for (loop = 0; loop < options_vector.size(); loop++)
                                                                                                {
                                                                                                    this.options[loop] = (galritix_option) options_vector.elementAt(loop);
                                                                                                }
                                                                                            }

                                                                                            // Only decode(ts) and the constructor with a subset
                                                                                            // flag pass end=true, so skipField is called on the
                                                                                            // stream only on those paths.
                                                                                            if (end)
                                                                                            {
                                                                                                ts.skipField();
                                                                                            }
                                                                                        }

                                                                                        ret = 0;
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        ret = -1;
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    // The token did not start with encPrefix and
                                                                                    // optional is set, so it is pushed back for the
                                                                                    // caller to read. At the end of the stream there is
                                                                                    // nothing to push back.
                                                                                    if (fromStream != null)
                                                                                    {
                                                                                        ts.unread();
                                                                                    }

                                                                                    ret = 1;
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                ret = -1;
                                                                            }
                                                                        }
                                                                        else
                                                                        {
                                                                            if (fromStream != null)
                                                                            {
                                                                                ts.unread();
                                                                            }

                                                                            ret = 1;
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        ret = -1;
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    if (fromStream != null)
                                                                    {
                                                                        ts.unread();
                                                                    }

                                                                    ret = 1;
                                                                }
                                                            }
                                                            else
                                                            {
                                                                ret = -1;
                                                            }
                                                        }
                                                        else
                                                        {
                                                            if (fromStream != null)
                                                            {
                                                                ts.unread();
                                                            }

                                                            ret = 1;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        ret = -1;
                                                    }
                                                }
                                                else
                                                {
                                                    if (fromStream != null)
                                                    {
                                                        ts.unread();
                                                    }

                                                    ret = 1;
                                                }
                                            }
                                            else
                                            {
                                                ret = -1;
                                            }
                                        }
                                        else
                                        {
                                            if (fromStream != null)
                                            {
                                                ts.unread();
                                            }

                                            ret = 1;
                                        }
                                    }
                                    else
                                    {
                                        ret = -1;
                                    }
                                }
                                else
                                {
                                    if (fromStream != null)
                                    {
                                        ts.unread();
                                    }

                                    ret = 1;
                                }
                            }
                            else
                            {
                                ret = -1;
                            }
                        }
                        else
                        {
                            if (fromStream != null)
                            {
                                ts.unread();
                            }

                            ret = 1;
                        }
                    }
                    else
                    {
                        ret = -1;
                    }
                }
                else
                {
                    if (fromStream != null)
                    {
                        ts.unread();
                    }

                    ret = 1;
                }
            }
            else
            {
                ret = -1;
            }
        }
        else
        {
            if (fromStream != null)
            {
                ts.unread();
            }

            ret = 1;
        }


        return (ret);
    }

    /**
     * Calls decode with optional false. On that path the unread branches cannot be reached, so
     * decode returns only 0 or -1, and anything other than a full read becomes an exception.
     */
    public void decode(TextStream ts) throws InstantiationException
    {
        int ret = decode(ts, true, false);

        if (ret != 0)
        {
            throw new InstantiationException("Failed to decode payload");
        }
    }

    /**
     * Reads without end handling and treats missing trailing fields as allowed. It returns 1 when
     * the record stopped early and 0 when it was complete, and throws only when decode reports -1.
     */
    public int decodeSubset(TextStream ts) throws InstantiationException
    {
        int ret = decode(ts, false, true);

        if (ret < 0)
        {
            throw new InstantiationException("Failed to decode payload");
        }

        return (ret);
    }

    /**
     * Builds a message through the default constructor and fills it with copyTo, so the options
     * are deep-copied while the ACL and encPrefix start fresh.
     */
    public galritix_message dupe()
    {
        galritix_message ret = new galritix_message();
        copyTo(ret);
        return (ret);
    }

    /**
     * Defaults to adding a separating comma whenever the stream already holds data.
     */
    public void encode(TextStream ts)
    {
        encode(ts, true);
    }

    /**
     * Each field becomes one token in the same order decode expects. String fields are passed
     * through TextStream.quote and ints are written as decimal text. The comma is added only when
     * sep is set and the stream already has content, so the first record written gets no leading
     * comma.
     */
    public void encode(TextStream ts, boolean sep)
    {
        StringBuilder result = new StringBuilder();

        if (sep && (ts.available() > 0))
        {
            // Comma separate from previous field
            ts.addComma();
        }

        //
        // dev_key
        //

        ts.addToken(encPrefix + "dev_key" + ": " + TextStream.quote(dev_key));

        //
        // api_key
        //

        ts.addToken(encPrefix + "api_key" + ": " + TextStream.quote(api_key));

        //
        // oa_app_user_id
        //

        ts.addToken(encPrefix + "oa_app_user_id" + ": " + TextStream.quote(oa_app_user_id));

        //
        // da_app_user_id
        //

        ts.addToken(encPrefix + "da_app_user_id" + ": " + TextStream.quote(da_app_user_id));

        //
        // message_id
        //

        ts.addToken(encPrefix + "message_id" + ": " + TextStream.quote(message_id));

        //
        // msg_type
        //

        ts.addToken(encPrefix + "msg_type" + ": " + msg_type);

        //
        // method
        //

        ts.addToken(encPrefix + "method" + ": " + TextStream.quote(method));

        //
        // err_type
        //

        ts.addToken(encPrefix + "err_type" + ": " + err_type);

        //
        // err_txt
        //

        ts.addToken(encPrefix + "err_txt" + ": " + TextStream.quote(err_txt));

        //
        // payload
        //

        ts.addToken(encPrefix + "payload" + ": " + TextStream.quote(payload));

        //
        // options
        //

        for (int loop = 0; loop < options.length; loop++)
        {
            // Pads the index to three digits below 100 to match decode. For example, index 7 gets
            // "00" to form "007", index 42 gets "0" to form "042", and index 123 gets no padding.
            String prefixNumber = "";
            if (loop < 10)
            {
                prefixNumber = "00";
            }
            else if (loop < 100)
            {
                prefixNumber = "0";
            }
            // Overwrites each option's own prefix as a side effect, which nests the names. For
            // example, with encPrefix "m." the option at index 3 writes tokens starting
            // "m.options.003.".
            options[loop].setEncPrefix(encPrefix + "options." + prefixNumber + loop + ".");
            // sep is false, so the options' tokens follow the parent's tokens without an added
            // comma.
            options[loop].encode(ts, false);
        }
    }

    /**
     * Inserts len new default options at origin, after an ACL write check. An origin outside
     * 0..length is changed to length, so the new entries go at the end. len is used as given.
     * Example: 3 options, origin 1 and len 2 give 5 entries; the new ones are at 1 and 2, and the
     * old entries 1 and 2 move to 3 and 4.
     */
    public Notifier[] expandOptions(int origin, int len) throws IllegalAccessException
    {
        int i;
        if (acl != null) acl.checkWrite(aclKeyPrefix + "options", aclNamePrefix + "Options");
        if ((origin < 0 ) || (origin > options.length)) origin = options.length;
        galritix_option[] expandElement = new galritix_option[options.length + len];
        System.arraycopy(options, 0, expandElement, 0, origin);
        System.arraycopy(options, origin, expandElement, origin + len, options.length - origin);
        for (i = origin; i < origin + len; i++) expandElement[i] = new galritix_option();
        if (acl != null) acl.dirty = true;
        options = expandElement;
        return this.options;
    }


    /**
     * Lets generic Element code copy the message with the same deep option copy that dupe
     * performs.
     */
    @Override
    public Element genericDupe()
    {
        return (dupe());
    }

    /**
     * Each typed getter checks read permission for its field only when an ACL is attached; a
     * denied check throws IllegalAccessException before any value is returned.
     */
    public String getApiKey() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "api_key", aclNamePrefix + "ApiKey");
        return api_key;
    }

    public String getDaAppUserId() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "da_app_user_id", aclNamePrefix + "DaAppUserId");
        return da_app_user_id;
    }

    public String getDevKey() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "dev_key", aclNamePrefix + "DevKey");
        return dev_key;
    }

    /**
     * The index order here defines the numbering used by getElementValue(int) and every int-based
     * setter, which look names up in this array. The order must stay aligned with the switch in
     * getElementValue(int) and with getElements.
     */
    @Override
    public String[] getElementNames()
    {
        Vector ret = new Vector();
        String[] retA;

        ret.add("dev_key");
        ret.add("api_key");
        ret.add("oa_app_user_id");
        ret.add("da_app_user_id");
        ret.add("message_id");
        ret.add("msg_type");
        ret.add("method");
        ret.add("err_type");
        ret.add("err_txt");
        ret.add("payload");
        ret.add("options");

        int indx;

        retA = new String[ret.size()];

        for (indx = 0; indx < ret.size(); indx++)
        {
            retA[indx] = (String) ret.elementAt(indx);
        }

        return (retA);
    }

    /**
     * Returns field values as strings without any ACL check. Int fields are converted to decimal
     * text. Index 10 gives the class name of galritix_option rather than the options' contents.
     * Any other index gives the fixed placeholder text.
     */
    @Override
    public String getElementValue(int indx)
    {
        String ret;

        switch (indx)
        {
            case 0:
            {
                ret=dev_key;
                break;
            }

            case 1:
            {
                ret=api_key;
                break;
            }

            case 2:
            {
                ret=oa_app_user_id;
                break;
            }

            case 3:
            {
                ret=da_app_user_id;
                break;
            }

            case 4:
            {
                ret=message_id;
                break;
            }

            case 5:
            {
                ret=msg_type+ "";
                break;
            }

            case 6:
            {
                ret=method;
                break;
            }

            case 7:
            {
                ret=err_type+ "";
                break;
            }

            case 8:
            {
                ret=err_txt;
                break;
            }

            case 9:
            {
                ret=payload;
                break;
            }

            case 10:
            {
                ret=new galritix_option().getClass().getName();
                break;
            }

            default:
            {
                ret="XXXXXXXX";
                break;
            }
        }

        return (ret);
    }

    /**
     * The name-based version of getElementValue(int): it follows the same rules, including the
     * class name for "options" and the placeholder for unknown names.
     */
    @Override
    public String getElementValue(String name)
    {
        String ret;

        if (name.compareTo("dev_key") == 0)
        {
            ret=dev_key;
        }
        else if (name.compareTo("api_key") == 0)
        {
            ret=api_key;
        }
        else if (name.compareTo("oa_app_user_id") == 0)
        {
            ret=oa_app_user_id;
        }
        else if (name.compareTo("da_app_user_id") == 0)
        {
            ret=da_app_user_id;
        }
        else if (name.compareTo("message_id") == 0)
        {
            ret=message_id;
        }
        else if (name.compareTo("msg_type") == 0)
        {
            ret=msg_type+ "";
        }
        else if (name.compareTo("method") == 0)
        {
            ret=method;
        }
        else if (name.compareTo("err_type") == 0)
        {
            ret=err_type+ "";
        }
        else if (name.compareTo("err_txt") == 0)
        {
            ret=err_txt;
        }
        else if (name.compareTo("payload") == 0)
        {
            ret=payload;
        }
        else if (name.compareTo("options") == 0)
        {
            ret=new galritix_option().getClass().getName();
        }
        else
        {
            ret="XXXXXXXX";
        }

        return (ret);
    }

    /**
     * Describes each field in the same order as getElementNames. The options descriptor also
     * carries a fresh galritix_option as a prototype for the list type.
     */
    @Override
    public ElementDescriptor[] getElements()
    {
        Vector      ret = new Vector();
        ElementDescriptor[] retA;

        // Type codes: 3 = string, 1 = integer, 6 = linked list
        ret.add(new ElementDescriptor(this, "dev_key", 3));
        ret.add(new ElementDescriptor(this, "api_key", 3));
        ret.add(new ElementDescriptor(this, "oa_app_user_id", 3));
        ret.add(new ElementDescriptor(this, "da_app_user_id", 3));
        ret.add(new ElementDescriptor(this, "message_id", 3));
        ret.add(new ElementDescriptor(this, "msg_type", 1));
        ret.add(new ElementDescriptor(this, "method", 3));
        ret.add(new ElementDescriptor(this, "err_type", 1));
        ret.add(new ElementDescriptor(this, "err_txt", 3));
        ret.add(new ElementDescriptor(this, "payload", 3));
        ret.add(new ElementDescriptor(this, "options", 6, new galritix_option()));

        int indx;

        retA = new ElementDescriptor[ret.size()];

        for (indx = 0; indx < ret.size(); indx++)
        {
            retA[indx] = (ElementDescriptor) ret.elementAt(indx);
        }

        return (retA);
    }

    public String getErrTxt() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "err_txt", aclNamePrefix + "ErrTxt");
        return err_txt;
    }

    public int getErrType() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "err_type", aclNamePrefix + "ErrType");
        return err_type;
    }

    /**
     * Turns the index into a name through getElementNames, so an index outside 0 to 10 throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public Element getLListDefaultInstance(int i)
    {
        return (getLListDefaultInstance(getElementNames()[i]));
    }

    /**
     * Only the exact name "options" yields a new default option. Every other name, dotted names
     * included, returns null because the comparison is made on the whole string.
     */
    @Override
    public Element getLListDefaultInstance(String name)
    {
        Element ret = null;
        int innerIndx;

        if ((innerIndx = name.indexOf('.')) >= 0)
        {
            name.substring(0, innerIndx);
            name.substring(innerIndx + 1);
        }

        if (name.compareTo("options") == 0)
        {
            ret = new galritix_option();
        }

        return (ret);
    }

    @Override
    public Element[] getLListElementValue(int i)
    {
        return getLListElementValue(getElementNames()[i]);
    }

    /**
     * For "options" this returns the live array, so changes to its elements act on this message.
     * Any other name, dotted names included, gives null.
     */
    @Override
    public Element[] getLListElementValue(String name)
    {
        Element[] ret = null;
        int innerIndx;

        if ((innerIndx = name.indexOf('.')) >= 0)
        {
            name.substring(0, innerIndx);
            name.substring(innerIndx + 1);
        }

        if (name.compareTo("options") == 0)
        {
            ret = this.options;
        }

        return (ret);
    }

    public String getMessageId() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "message_id", aclNamePrefix + "MessageId");
        return message_id;
    }

    public String getMethod() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "method", aclNamePrefix + "Method");
        return method;
    }

    public int getMsgType() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "msg_type", aclNamePrefix + "MsgType");
        return msg_type;
    }

    public String getOaAppUserId() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "oa_app_user_id", aclNamePrefix + "OaAppUserId");
        return oa_app_user_id;
    }

    /**
     * The array is copied, so resizing or reassigning the result does not affect this message, but
     * the option objects inside it are shared with it.
     */
    public Notifier[] getOptions() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "options", aclNamePrefix + "Options");
        galritix_option[] dupe = new galritix_option[options.length];
        System.arraycopy(options, 0, dupe, 0, dupe.length);
        return dupe;
    }

    public String getPayload() throws IllegalAccessException
    {
        if (acl != null) acl.checkRead(aclKeyPrefix + "payload", aclNamePrefix + "Payload");
        return payload;
    }


    /**
     * Not covered by the ACL and not part of the encoded message.
     */
    public String getUserKey()
    {
        return userKey;
    }

    /**
     * The flag lives on the shared AccessControlList, so it reports changes made through any
     * object attached to that list.
     */
    public boolean isDirty() throws NoAclException
    {
        if (acl == null)
        {
            throw new NoAclException("Call to isDirty(), with no ACL set");
        }

        return (acl.dirty);
    }

    /**
     * Returns a new message with empty strings and no ACL, without copying anything from this one.
     */
    public Handler2 newInstance()
    {
        return (new galritix_message());
    }

    public void setACL(AccessControlList newAcl) throws IllegalAccessException
    {
        setACL(newAcl, "", "");
    }

    /**
     * An ACL can be attached only once; a second call throws before anything changes. The new list
     * is marked attached, and its prefixes qualify every later key and name passed to checkRead
     * and checkWrite. A null newAcl throws NullPointerException.
     */
    @Override
    public void setACL(AccessControlList newAcl, String prefixKey, String prefixName) throws IllegalAccessException
    {
        if (acl != null) throw new IllegalAccessException("ACL already assigned");
        newAcl.attached = true;
        acl = newAcl;
        aclKeyPrefix = prefixKey;
        aclNamePrefix = prefixName;
    }

    /**
     * Each typed setter follows the same order: write check, then dirty flag, then assignment. A
     * denied write throws before either the flag or the field changes.
     */
    public void setApiKey(String value) throws IllegalAccessException
    {
        if (acl != null) acl.checkWrite(aclKeyPrefix + "api_key", aclNamePrefix + "ApiKey");
        if (acl != null) acl.dirty = true;
        api_key = value;
    }

    public void setDaAppUserId(String value) throws IllegalAccessException
    {
        if (acl != null) acl.checkWrite(aclKeyPrefix + "da_app_user_id", aclNamePrefix + "DaAppUserId");
        if (acl != null) acl.dirty = true;
        da_app_user_id = value;
    }

    /**
     * Follows the same index-to-name lookup as the other int overloads and always reaches the
     * throwing name-based version.
     */
    @Override
    public void setDataElement(int i, byte[] data) throws ElementException
    {
        setDataElement(getElementNames()[i], data);
    }

    /**
     * The message has no byte-array fields, so every name is rejected.
     */
    @Override
    public void setDataElement(String name, byte[] data) throws ElementException
    {
        throw (new ElementException("Type mismatch"));
    }

    @Override
    public void setDataPtrElement(int i, byte[] data) throws ElementException
    {
        setDataPtrElement(getElementNames()[i], data);
    }

    /**
     * No field accepts byte data by pointer either, so this also rejects every name.
     */
    @Override
    public void setDataPtrElement(String name, byte[] data) throws ElementException
    {
        throw (new ElementException("Type mismatch"));
    }

    public void setDevKey(String value) throws IllegalAccessException
    {
        if (acl != null) acl.checkWrite(aclKeyPrefix + "dev_key", aclNamePrefix + "DevKey");
        if (acl != null) acl.dirty = true;
        dev_key = value;
    }

    /**
     * Raises the flag on the shared list, marking every object attached to it as changed.
     */
    public void setDirty() throws NoAclException
    {
        if (acl == null)
        {
            throw new NoAclException("Call to setDirty(), with no ACL set");
        }

        acl.dirty = true;
    }

    /**
     * Keeps encPrefixLength in step with the prefix that decode strips. A null prefix throws
     * NullPointerException at the length call.
     */
    public void setEncPrefix(String p)
    {
        encPrefix = p;
        encPrefixLength = p.length();
    }

    public void setErrTxt(String value) throws IllegalAccessException
    {
        if (acl != null) acl.checkWrite(aclKeyPrefix + "err_txt", aclNamePrefix + "ErrTxt");
        if (acl != null) acl.dirty = true;
        err_txt = value;
    }

    public void setErrType(int value) throws IllegalAccessException
    {
        if (acl != null) acl.checkWrite(aclKeyPrefix + "err_type", aclNamePrefix + "ErrType");
        if (acl != null) acl.dirty = true;
        err_type = value;
    }

    @Override
    public void setIntegerElement(int i, int value) throws ElementException
    {
        setIntegerElement(getElementNames()[i], value);
    }

    /**
     * Only msg_type and err_type accept an int. No ACL check is made, but the dirty flag is raised
     * when an ACL is attached.
     */
    @Override
    public void setIntegerElement(String name, int value) throws ElementException
    {
        if (name.compareTo("msg_type") == 0)
        {
            if (acl != null) acl.dirty = true;
            msg_type = value;
        }
        else if (name.compareTo("err_type") == 0)
        {
            if (acl != null) acl.dirty = true;
            err_type = value;
        }
        else
        { throw (new ElementException("Type mismatch")); }
    }

    /**
     * Turns the index into a name first, so only index 10 ("options") avoids the exception thrown
     * for other names.
     */
    @Override
    public void setLListElement(int i, Element[] elements) throws ElementException
    {
        setLListElement(getElementNames()[i], elements);
    }

    /**
     * The array is copied, but each element is stored as given. An element that is not a
     * galritix_option throws ClassCastException partway through, after the dirty flag is raised and
     * the array replaced.
     */
    @Override
    public void setLListElement(String name, Element[] elements) throws ElementException
    {
        if (name.compareTo("options") == 0)
        {
            if (acl != null) acl.dirty = true;
            this.options = new galritix_option[elements.length];
            for (int i = 0; i < this.options.length; i++)
            {
                this.options[i] = (galritix_option) elements[i];
            }
        }
        else
        { throw (new ElementException("Asked to set LListElement of thing that isn't an LList: num")); }
    }

    /**
     * Same check, flag and assign order as the other typed setters. The value is stored as given,
     * and encode passes it through TextStream.quote.
     */
    public void setMessageId(String value) throws IllegalAccessException
    {
        if (acl != null) acl.checkWrite(aclKeyPrefix + "message_id", aclNamePrefix + "MessageId");
        if (acl != null) acl.dirty = true;
        message_id = value;
    }

    public void setMethod(String value) throws IllegalAccessException
    {
        if (acl != null) acl.checkWrite(aclKeyPrefix + "method", aclNamePrefix + "Method");
        if (acl != null) acl.dirty = true;
        method = value;
    }

    public void setMsgType(int value) throws IllegalAccessException
    {
        if (acl != null) acl.checkWrite(aclKeyPrefix + "msg_type", aclNamePrefix + "MsgType");
        if (acl != null) acl.dirty = true;
        msg_type = value;
    }

    public void setOaAppUserId(String value) throws IllegalAccessException
    {
        if (acl != null) acl.checkWrite(aclKeyPrefix + "oa_app_user_id", aclNamePrefix + "OaAppUserId");
        if (acl != null) acl.dirty = true;
        oa_app_user_id = value;
    }

    public void setPayload(String value) throws IllegalAccessException
    {
        if (acl != null) acl.checkWrite(aclKeyPrefix + "payload", aclNamePrefix + "Payload");
        if (acl != null) acl.dirty = true;
        payload = value;
    }

    /**
     * Every String field here is set through setStringPtrElement, so this method rejects all
     * names.
     */
    @Override
    public void setStringElement(int i, String value) throws ElementException
    {
        setStringElement(getElementNames()[i], value);
    }

    @Override
    public void setStringElement(String name, String value) throws ElementException
    {
        throw (new ElementException("Type mismatch"));
    }

    @Override
    public void setStringPtrElement(int i, String value) throws ElementException
    {
        setStringPtrElement(getElementNames()[i], value);
    }

    /**
     * Sets any of the eight String fields by name without an ACL check, raising the dirty flag
     * when an ACL is attached. The int fields and options are rejected here.
     */
    @Override
    public void setStringPtrElement(String name, String value) throws ElementException
    {
        if (name.compareTo("dev_key") == 0)
        {
            if (acl != null) acl.dirty = true;
            dev_key = value;
        }
        else if (name.compareTo("api_key") == 0)
        {
            if (acl != null) acl.dirty = true;
            api_key = value;
        }
        else if (name.compareTo("oa_app_user_id") == 0)
        {
            if (acl != null) acl.dirty = true;
            oa_app_user_id = value;
        }
        else if (name.compareTo("da_app_user_id") == 0)
        {
            if (acl != null) acl.dirty = true;
            da_app_user_id = value;
        }
        else if (name.compareTo("message_id") == 0)
        {
            if (acl != null) acl.dirty = true;
            message_id = value;
        }
        else if (name.compareTo("method") == 0)
        {
            if (acl != null) acl.dirty = true;
            method = value;
        }
        else if (name.compareTo("err_txt") == 0)
        {
            if (acl != null) acl.dirty = true;
            err_txt = value;
        }
        else if (name.compareTo("payload") == 0)
        {
            if (acl != null) acl.dirty = true;
            payload = value;
        }
        else
        { throw (new ElementException("Type mismatch")); }
    }

    /**
     * Stored without an ACL check or a dirty-flag change.
     */
    public void setUserKey(String userKey)
    {
        this.userKey = userKey;
    }

    /**
     * Copies the array but not the options in it. Unlike expandOptions and contractOptions it
     * makes no ACL write check, though it still raises the dirty flag. A null argument throws
     * NullPointerException after the flag is set.
     */
    public void set_options(galritix_option[] newOptions)
    {
        if (acl != null) acl.dirty = true;
        options = new galritix_option[newOptions.length];
        System.arraycopy(newOptions, 0, options, 0, newOptions.length);
    }
}
