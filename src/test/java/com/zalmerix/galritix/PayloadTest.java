/*
 * Checks the text payload format used by the example's records. It covers key-value lines nested
 * by dotted key prefixes, quoting of strings, bracketed hex for byte data, an exception written
 * under a namespace and read back, and the request records that wrap player, tap and game-over
 * data. Records are serialised to text and rebuilt from that text. A record whose fields are
 * missing or unreadable reports isCorrupt rather than throwing from its constructor.
 */
package com.zalmerix.galritix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalmerix.galritix.api.GalritixException;

import io.galritix.example.gen.GameOverData;
import io.galritix.example.gen.PlayerInfo;
import io.galritix.example.gen.TapData;
import io.galritix.example.gen.TapTelegraph_gameOver_reqArg;
import io.galritix.example.gen.TapTelegraph_sendTap_reqArg;
import io.galritix.example.gen.TapTelegraph_startGame_reqArg;

import org.junit.Test;

/** GalritixPayload, JavaType, GalritixException and the example's request records. */
public class PayloadTest {
    @Test
    public void aPayloadNestsFieldsByDottedPrefix() {
        // Dots in a key nest it, so a.b.3 is reached through a, then b, and the stored field key
        // keeps its trailing colon. The CRLF ending is stripped from x, and a dot inside a value
        // nests nothing. The blank line, the line with no colon and the line with an empty key
        // make no field.
        GalritixPayload p = GalritixPayload.create("a.b.3: x\r\nk: v.w\n\nnocolon\n:first\n");
        assertEquals("x", p.getNested("a").getNested("b").getField("3:"));
        assertEquals("v.w", p.getField("k:"));
        assertTrue(p.containsNestedKey("a"));
        assertFalse(p.containsFieldKey("nocolon"));
        assertFalse(p.containsFieldKey(":"));
    }

    @Test
    public void javaTypeQuotesStringsAndHexifiesData() {
        String s = "a\"b\\c\nd\re";
        // Quote, backslash, newline and carriage return all survive an encode and decode.
        assertEquals(s, JavaType.decodeString(JavaType.encodeString(s)));
        // Text with no opening quote decodes to the empty string.
        assertEquals("", JavaType.decodeString("no quote"));
        byte[] data = { 0x1f, (byte) 0xa0, 0 };
        // Each byte is two lower-case digits inside square brackets, including the trailing 00.
        // Reading back accepts upper case but gives null without the brackets.
        assertEquals("[1fa000]", JavaType.hexifyData(data));
        assertArrayEquals(data, JavaType.dehexifyData("[1FA000]"));
        assertNull(JavaType.dehexifyData("1fa0"));
    }

    @Test
    public void anExceptionSerialisesUnderANamespaceAndReadsBack() {
        GalritixException e = new GalritixException(false);
        e.setErrText("bad \"thing\"");
        e.setErrType(42);
        // serialise writes the fields under the err. prefix, so after parsing they sit in the
        // payload's nested err entry, which the constructor reads back.
        GalritixPayload p = GalritixPayload.create(e.serialise("err.", null).toString());
        GalritixException back = new GalritixException(p.getNested("err"));
        assertEquals("bad \"thing\"", back.getErrText());
        assertEquals(42, back.getErrType());
        assertFalse(back.isCorrupt());
        // Field 2 holding the bare word many marks the exception as corrupt.
        assertTrue(new GalritixException("1: \"t\"\n2: many\n").isCorrupt());
        // From empty text no error text is set.
        assertFalse(new GalritixException("").errTextIsSet());
    }

    @Test
    public void requestRecordsSerialiseAndReadBack() {
        PlayerInfo info = new PlayerInfo();
        // The id carries a quote, the seed is negative and the OS string has a space, so quoting
        // and signs are tested through the text form.
        info.setGalritixId("id\"1");
        info.setName("Ann");
        info.setHiScore(12);
        info.setGameId("g");
        info.setGameSeed(-5);
        info.setAppVer(3);
        info.setOs("Android 15");
        TapTelegraph_startGame_reqArg start = new TapTelegraph_startGame_reqArg();
        start.setPlayerInfo(info);
        PlayerInfo back = new TapTelegraph_startGame_reqArg(start.serialise().toString()).getPlayerInfo();
        assertEquals("id\"1", back.getGalritixId());
        assertEquals(-5, back.getGameSeed());
        assertEquals("Android 15", back.getOs());

        TapData tap = new TapData();
        tap.setGameId("g");
        tap.setDeltaY(-12);
        tap.setScore(4);
        TapTelegraph_sendTap_reqArg sent = new TapTelegraph_sendTap_reqArg();
        sent.setTapData(tap);
        TapTelegraph_sendTap_reqArg got = new TapTelegraph_sendTap_reqArg(sent.serialise().toString());
        assertFalse(got.isCorrupt());
        assertEquals(-12, got.getTapData().getDeltaY());

        GameOverData over = new GameOverData();
        over.setGameId("g");
        over.setScore(9);
        TapTelegraph_gameOver_reqArg end = new TapTelegraph_gameOver_reqArg();
        end.setGameOverData(over);
        assertEquals(9, new TapTelegraph_gameOver_reqArg(end.serialise().toString()).getGameOverData().getScore());
    }

    @Test
    public void aRecordIsCorruptWhenARequiredFieldIsMissingOrBad() {
        // Fields 1 to 5 make a sound PlayerInfo; without field 5 it is corrupt, and adding field 6
        // holding x also makes it corrupt.
        assertFalse(new PlayerInfo("1: \"id\"\n2: \"n\"\n3: 1\n4: \"g\"\n5: 2\n").isCorrupt());
        assertTrue(new PlayerInfo("1: \"id\"\n2: \"n\"\n3: 1\n4: \"g\"\n").isCorrupt());
        assertTrue(new PlayerInfo("1: \"id\"\n2: \"n\"\n3: 1\n4: \"g\"\n5: 2\n6: x\n").isCorrupt());
        // Field 6 of TapData holding the word four marks it corrupt.
        assertTrue(new TapData("1: \"g\"\n2: 1\n3: 2\n4: 3\n5: 4\n6: four\n").isCorrupt());
        // GameOverData holding only field 2 is corrupt.
        assertTrue(new GameOverData("2: 1\n").isCorrupt());
        // A plain string where the request expects a nested record is corrupt, and so is a nested
        // record holding only its first field.
        assertTrue(new TapTelegraph_gameOver_reqArg("1: \"g\"\n").isCorrupt());
        assertTrue(new TapTelegraph_sendTap_reqArg("1.1: \"g\"\n").isCorrupt());
        // An empty request has no record at all and is corrupt.
        assertTrue(new TapTelegraph_startGame_reqArg("").isCorrupt());
    }
}
