/*
 * Record of one tap event (game ID, screen offset, player y, delta y, index and score) carried to
 * and from the library's numbered key-line payload text. It follows PlayerInfo's pattern: IsSet
 * flags chosen at construction and raised by setters, serialise emitting flagged fields in key
 * order, and deserialise reading keys in order and latching a corrupt flag. Unlike PlayerInfo, all
 * six keys are required.
 */
package io.galritix.example.gen;

import com.zalmerix.galritix.GalritixPayload;
import com.zalmerix.galritix.JavaType;

public class TapData
{
    // Key: "1" (Java type String)
    private String gameId;
    private boolean gameIdIsSet;
    // Key: "2" (Java type Integer)
    private int screenOffset;
    private boolean screenOffsetIsSet;
    // Key: "3" (Java type Integer)
    private int playerY;
    private boolean playerYIsSet;
    // Key: "4" (Java type Integer)
    private int deltaY;
    private boolean deltaYIsSet;
    // Key: "5" (Java type Integer)
    private int index;
    private boolean indexIsSet;
    // Key: "6" (Java type Integer)
    private int score;
    private boolean scoreIsSet;

    /**
     * Sticky: once set by a failed field, later fields are not read and keep their unset defaults.
     */
    private boolean corrupt = false;

    /**
     * Marks all six fields as set, so a fresh record serialises every key with empty or zero
     * values.
     */
    public TapData() {
        this(true);
    }

    /**
     * Flags start false so a field counts as set only if deserialise reads it successfully.
     */
    public TapData(GalritixPayload payload) {
        this(false);
        deserialise(payload);
    }

    public TapData(String payload) {
        this(JavaType.createPayload(payload));
    }

    /**
     * Only the flags vary with setDefault; values always start as an empty string and zeros.
     */
    public TapData(boolean setDefault) {
        gameIdIsSet = setDefault;
        gameId = new String();
        screenOffsetIsSet = setDefault;
        screenOffset = 0;
        playerYIsSet = setDefault;
        playerY = 0;
        deltaYIsSet = setDefault;
        deltaY = 0;
        indexIsSet = setDefault;
        index = 0;
        scoreIsSet = setDefault;
        score = 0;
    }

    public boolean isCorrupt() {
        return corrupt;
    }

    public void setCorrupt() {
        this.corrupt = true;
    }


    /**
     * Returns the stored value even when unset; check gameIdIsSet to tell a default from a
     * received value.
     */
    public String getGameId() {
        return gameId;
    }

    public boolean gameIdIsSet() {
        return gameIdIsSet;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
        gameIdIsSet = true;
    }


    public int getScreenOffset() {
        return screenOffset;
    }

    public boolean screenOffsetIsSet() {
        return screenOffsetIsSet;
    }

    public void setScreenOffset(int screenOffset) {
        this.screenOffset = screenOffset;
        screenOffsetIsSet = true;
    }


    public int getPlayerY() {
        return playerY;
    }

    public boolean playerYIsSet() {
        return playerYIsSet;
    }

    public void setPlayerY(int playerY) {
        this.playerY = playerY;
        playerYIsSet = true;
    }


    public int getDeltaY() {
        return deltaY;
    }

    public boolean deltaYIsSet() {
        return deltaYIsSet;
    }

    public void setDeltaY(int deltaY) {
        this.deltaY = deltaY;
        deltaYIsSet = true;
    }


    public int getIndex() {
        return index;
    }

    public boolean indexIsSet() {
        return indexIsSet;
    }

    public void setIndex(int index) {
        this.index = index;
        indexIsSet = true;
    }


    public int getScore() {
        return score;
    }

    public boolean scoreIsSet() {
        return scoreIsSet;
    }

    public void setScore(int score) {
        this.score = score;
        scoreIsSet = true;
    }


    public StringBuffer serialise() {
        return serialise((StringBuffer)null);
    }

    public StringBuffer serialise(StringBuffer data) {
        return serialise("", data);
    }

    // The prefix lets this type be serialised nested under a parent's key
    public StringBuffer serialise(String prefix, StringBuffer data) {
        // A null buffer starts a new one; otherwise lines are appended after whatever the caller
        // already wrote.
        data = (data == null ? new StringBuffer() : data);

        // With all fields at defaults and an empty prefix this writes six lines, key 1 holding the
        // encoded empty string and keys 2 to 6 holding "0".
        if (gameIdIsSet) data.append(prefix + "1: " + JavaType.encodeString(gameId) + "\n");
        if (screenOffsetIsSet) data.append(prefix + "2: " + screenOffset + "\n");
        if (playerYIsSet) data.append(prefix + "3: " + playerY + "\n");
        if (deltaYIsSet) data.append(prefix + "4: " + deltaY + "\n");
        if (indexIsSet) data.append(prefix + "5: " + index + "\n");
        if (scoreIsSet) data.append(prefix + "6: " + score + "\n");
        return data;
    }

    private void deserialise(GalritixPayload payload) {
        // Checks run in key order and each first tests isCorrupt, so a missing key 1 skips keys 2
        // to 6 entirely and they stay unset.
        if (!isCorrupt() && payload.containsFieldKey("1:")) {
            String str = payload.getField("1:");
            String jstr = JavaType.decodeString(str);
            if (jstr != null)
                setGameId(jstr);
            else
                setCorrupt();
        } else {
            setCorrupt();
        }

        // Negative text such as "-12" parses fine; only non-numeric or out-of-int-range text
        // raises NumberFormatException.
        if (!isCorrupt() && payload.containsFieldKey("2:")) {
            String str = payload.getField("2:");
            try {
                setScreenOffset(Integer.valueOf(str));
            }
            catch (NumberFormatException e)
            {
                setCorrupt();
            }
        } else {
            setCorrupt();
        }

        if (!isCorrupt() && payload.containsFieldKey("3:")) {
            String str = payload.getField("3:");
            try {
                setPlayerY(Integer.valueOf(str));
            }
            catch (NumberFormatException e)
            {
                setCorrupt();
            }
        } else {
            setCorrupt();
        }

        if (!isCorrupt() && payload.containsFieldKey("4:")) {
            String str = payload.getField("4:");
            try {
                setDeltaY(Integer.valueOf(str));
            }
            catch (NumberFormatException e)
            {
                setCorrupt();
            }
        } else {
            setCorrupt();
        }

        if (!isCorrupt() && payload.containsFieldKey("5:")) {
            String str = payload.getField("5:");
            try {
                setIndex(Integer.valueOf(str));
            }
            catch (NumberFormatException e)
            {
                setCorrupt();
            }
        } else {
            setCorrupt();
        }

        // Score is required too, so a payload lacking key 6 is corrupt even when keys 1 to 5 all
        // decoded.
        if (!isCorrupt() && payload.containsFieldKey("6:")) {
            String str = payload.getField("6:");
            try {
                setScore(Integer.valueOf(str));
            }
            catch (NumberFormatException e)
            {
                setCorrupt();
            }
        } else {
            setCorrupt();
        }
    }
}
