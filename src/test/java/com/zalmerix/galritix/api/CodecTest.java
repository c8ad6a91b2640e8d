/*
 * Checks generated message codecs that write their fields as prefixed key-value tokens to a
 * TextStream and rebuild themselves from one. Each codec is encoded, decoded into a new object and
 * compared with compareTo, where 0 means equal. A broken stream must make decode return -1 or the
 * stream constructors throw InstantiationException. The same message is also reached through the
 * generic Element interface, by element name or index. It is also placed under an
 * AccessControlList, which gates the named getters and setters and tracks whether the message has
 * changed.
 */
package com.zalmerix.galritix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalmerix.slingshot.ntl.AccessControlList;
import com.zalmerix.slingshot.ntl.Element;
import com.zalmerix.slingshot.ntl.ElementException;
import com.zalmerix.slingshot.ntl.NoAclException;
import com.zalmerix.slingshot.ntl.TextStream;

import org.junit.Test;

import java.util.Arrays;

/** The five codec classes, the generic Element access and access control on a message. */
public class CodecTest {
    static galritix_option option(String key, String value) {
        galritix_option o = new galritix_option();
        o.key = key;
        o.value = value;
        return o;
    }

    /**
     * A full message whose api_key holds a quote, a backslash and a newline, and whose second
     * option value spans two lines, so the round trip exercises quoting.
     */
    static galritix_message message() {
        galritix_message m = new galritix_message();
        m.dev_key = "dev";
        m.api_key = "say \"hi\"\\\nbye";
        m.oa_app_user_id = "alice";
        m.da_app_user_id = "bob";
        m.message_id = "1.2";
        m.msg_type = galritix_message.MSGTYPE_RSP;
        m.method = "ping";
        m.err_type = 3;
        m.err_txt = "none";
        m.payload = "1: \"x\"\n";
        m.options = new galritix_option[] { option("A", "1"), option("B", "two\nlines") };
        return m;
    }

    /**
     * Each argument becomes one token, as if it were a line of encoded text.
     */
    static TextStream stream(String... lines) {
        TextStream ts = new TextStream();
        for (String line : lines) {
            ts.addToken(line);
        }
        return ts;
    }

    @Test
    public void eachCodecEncodesAndDecodesBackWithOptionsInOrderAndQuoting() throws Exception {
        TextStream ts = new TextStream();
        galritix_message m = message();
        m.encode(ts);
        galritix_message back = new galritix_message(ts);
        assertEquals(0, m.compareTo(back));
        assertEquals("say \"hi\"\\\nbye", back.api_key);
        assertEquals("two\nlines", back.options[1].value);
        // Options are written in array order under a zero-padded three-digit index, so the second
        // one is options.001.
        assertTrue(ts.toString().contains("options.001.key: \"B\""));

        galritix_register_req reg = new galritix_register_req();
        reg.dev_key = "d";
        reg.api_key = "a";
        reg.app_user_id = "u";
        reg.push_id = "p";
        reg.device_type = galritix_register_req.GALRITIX_DEVICE_ANDROID;
        reg.options = new galritix_option[] { option("K", "V") };
        ts = new TextStream();
        reg.encode(ts);
        assertEquals(0, reg.compareTo(new galritix_register_req(ts)));

        galritix_unregister_req unreg = new galritix_unregister_req();
        unreg.dev_key = "d";
        unreg.api_key = "a";
        unreg.app_user_id = "u";
        ts = new TextStream();
        unreg.encode(ts);
        assertEquals(0, unreg.compareTo(new galritix_unregister_req(ts)));

        galritix_get_project_id_req pid = new galritix_get_project_id_req();
        pid.dev_key = "d";
        pid.api_key = "a\"";
        ts = new TextStream();
        pid.encode(ts);
        assertEquals(0, pid.compareTo(new galritix_get_project_id_req(ts)));

        ts = new TextStream();
        // A key ending in a backslash is read back intact.
        option("k\\", "v").encode(ts);
        assertEquals("k\\", new galritix_option(ts).key);
    }

    @Test
    public void aBrokenStreamFailsToDecode() {
        galritix_message m = new galritix_message();
        // decode returns -1 when the token after dev_key has an unexpected key, and again when the
        // stream ends after dev_key.
        assertEquals(-1, m.decode(stream("dev_key: \"d\"", "wrong: \"a\""), true, false));
        assertEquals(-1, new galritix_message().decode(stream("dev_key: \"d\""), true, false));
        TextStream ts = new TextStream();
        message().encode(ts);
        // Relies on the encoded text containing msg_type: 1 for MSGTYPE_RSP; swapping the number
        // for x makes decode fail.
        String bad = ts.toString().replace("msg_type: 1", "msg_type: x");
        TextStream badStream = new TextStream();
        badStream.addLines(bad);
        assertEquals(-1, new galritix_message().decode(badStream, true, false));
        try {
            // The stream constructors throw InstantiationException instead of returning -1, here
            // for a device_type that is not an integer and next for a stream that starts without
            // dev_key.
            new galritix_register_req(stream("dev_key: \"d\"", "api_key: \"a\"", "app_user_id: \"u\"",
                    "push_id: \"p\"", "device_type: one"));
            fail();
        } catch (InstantiationException expected) {
        }
        try {
            new galritix_get_project_id_req(stream("api_key: \"a\""));
            fail();
        } catch (InstantiationException expected) {
        }
    }

    @Test
    public void decodeSubsetStopsAtATokenWithoutThePrefix() throws Exception {
        galritix_register_req reg = new galritix_register_req();
        // With prefix x. every token read must start with it. Reading stops at the first token
        // that does not, which stays in the stream as the next token, and the call returns 1 here.
        reg.setEncPrefix("x.");
        TextStream ts = stream("x.dev_key: \"d\"", "x.api_key: \"a\"", "other: 1");
        assertEquals(1, reg.decodeSubset(ts));
        assertEquals("a", reg.api_key);
        assertEquals("other: 1", ts.nextToken());
    }

    @Test
    public void dupeCopiesOptionsAndCompareToTellsEquality() {
        galritix_message m = message();
        // dupe copies each option object, so editing the copy's option leaves the original's at 1,
        // and compareTo then reports -1.
        galritix_message copy = m.dupe();
        assertEquals(0, m.compareTo(copy));
        copy.options[0].value = "changed";
        assertEquals("1", m.options[0].value);
        assertEquals(-1, m.compareTo(copy));
        galritix_register_req reg = new galritix_register_req();
        reg.options = new galritix_option[] { option("K", "V") };
        galritix_register_req target = new galritix_register_req();
        // copyTo gives the target its own option objects rather than sharing the source's.
        reg.copyTo(target);
        assertEquals(0, reg.compareTo(target));
        assertTrue(reg.options[0] != target.options[0]);
    }

    @Test
    public void optionsExpandAndContractAroundAnOrigin() throws Exception {
        galritix_message m = new galritix_message();
        m.options = new galritix_option[] { option("a", ""), option("b", ""), option("c", "") };
        // Inserts two empty options at index 1, giving a, blank, blank, b, c.
        m.expandOptions(1, 2);
        assertEquals(5, m.options.length);
        assertEquals("a", m.options[0].key);
        assertEquals("", m.options[1].key);
        assertEquals("b", m.options[3].key);
        // Removes the two at index 1 again, leaving a, b, c.
        m.contractOptions(1, 2);
        assertEquals(3, m.options.length);
        assertEquals("b", m.options[1].key);
        // An origin of 7, past the end of three options, with a count of 3 still shortens the
        // array by one, to 2.
        m.contractOptions(7, 3);
        assertEquals(2, m.options.length);
        // Origin -1 appends, so the new blank option lands at index 2.
        m.expandOptions(-1, 1);
        assertEquals("", m.options[2].key);
    }

    @Test
    public void elementsAreReachedByNameAndIndexAndAWrongTypeIsRefused() throws Exception {
        Element e = message();
        String[] names = e.getElementNames();
        // Indexes follow the field order in message(): 5 is msg_type, 6 method, 7 err_type, 10
        // options, and MSGTYPE_RSP reads back as 1.
        assertEquals(11, names.length);
        assertEquals("msg_type", names[5]);
        assertEquals("1", e.getElementValue(5));
        assertEquals("bob", e.getElementValue("da_app_user_id"));
        // An unknown name gives a row of X characters rather than null or an exception.
        assertEquals("XXXXXXXX", e.getElementValue("nothing"));
        assertEquals(11, e.getElements().length);
        e.setStringPtrElement(6, "pong");
        assertEquals("pong", e.getElementValue("method"));
        e.setIntegerElement("err_type", 9);
        assertEquals("9", e.getElementValue(7));
        Element[] opts = e.getLListElementValue("options");
        assertEquals(2, opts.length);
        // setLListElement stores the given element object itself, which assertSame checks.
        e.setLListElement(10, new Element[] { opts[1] });
        assertSame(opts[1], e.getLListElementValue(10)[0]);
        assertTrue(e.getLListDefaultInstance("options") instanceof galritix_option);
        // A field that is not a list has no default list instance.
        assertNull(e.getLListDefaultInstance("method"));
        // Every case run through set must fail with a type mismatch.
        for (Runnable wrong : Arrays.<Runnable>asList(
                () -> set(e, "string"), () -> set(e, "int"), () -> set(e, "data"))) {
            wrong.run();
        }
    }

    /**
     * Writing dev_key as a plain string or an integer, or byte data to element 0, must raise
     * ElementException with the message Type mismatch; fail(kind) names any case that wrongly
     * succeeds.
     */
    static void set(Element e, String kind) {
        try {
            if (kind.equals("string")) {
                e.setStringElement("dev_key", "x");
            } else if (kind.equals("int")) {
                e.setIntegerElement("dev_key", 1);
            } else {
                e.setDataElement(0, new byte[0]);
            }
            fail(kind);
        } catch (ElementException expected) {
            assertEquals("Type mismatch", expected.getMessage());
        }
    }

    @Test
    public void anAccessControlListChecksReadsAndWritesAndTracksDirty() throws Exception {
        galritix_message m = new galritix_message();
        // Dirty tracking needs an ACL: without one, isDirty throws NoAclException.
        try {
            m.isDirty();
            fail();
        } catch (NoAclException expected) {
        }
        m.setACL(new AccessControlList());
        // A new AccessControlList grants neither read nor write of ApiKey. Both named accessors
        // throw IllegalAccessException, and the field and dirty flag stay unchanged.
        try {
            m.getApiKey();
            fail();
        } catch (IllegalAccessException expected) {
            assertEquals("No Read access to 'ApiKey'", expected.getMessage());
        }
        try {
            m.setApiKey("k");
            fail();
        } catch (IllegalAccessException expected) {
        }
        assertFalse(m.isDirty());
        assertEquals("", m.api_key);
        // The generic element setter succeeds here despite the ACL and marks the message dirty.
        m.setStringPtrElement("api_key", "k");
        assertTrue(m.isDirty());
        m.clearDirty();
        assertFalse(m.isDirty());
        m.setDirty();
        assertTrue(m.isDirty());
        try {
            // An ACL can be assigned only once.
            m.setACL(new AccessControlList());
            fail();
        } catch (IllegalAccessException expected) {
            assertEquals("ACL already assigned", expected.getMessage());
        }
    }
}
