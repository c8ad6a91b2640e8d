/*
 * Holds one game's result, its gameId and score, and writes or reads it as a keyed text payload.
 * When built with setters, it serialises each set field as a line keyed '1: ' or '2: '. When built
 * from a payload, it reads both keys and marks itself corrupt if either is missing or unreadable;
 * receivers check this with isCorrupt.
 */
package io.galritix.example.gen;

import com.zalmerix.galritix.GalritixPayload;
import com.zalmerix.galritix.JavaType;

/**
 * Same layout as the other records: per-field IsSet flags, and both fields required when
 * decoding.
 */
public class GameOverData
{
    // Key: "1" (Java type String)
    private String gameId;
    private boolean gameIdIsSet;
    // Key: "2" (Java type Integer)
    private int score;
    private boolean scoreIsSet;

    private boolean corrupt = false;

    public GameOverData() {
        this(true);
    }

    public GameOverData(GalritixPayload payload) {
        this(false);
        deserialise(payload);
    }

    public GameOverData(String payload) {
        this(JavaType.createPayload(payload));
    }

    /**
     * true marks both fields as set, so new GameOverData() serialises an empty gameId and a score
     * of 0. false, used when decoding, leaves them unset until read.
     */
    public GameOverData(boolean setDefault) {
        gameIdIsSet = setDefault;
        gameId = new String();
        scoreIsSet = setDefault;
        score = 0;
    }

    public boolean isCorrupt() {
        return corrupt;
    }

    public void setCorrupt() {
        this.corrupt = true;
    }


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
        // A null buffer starts a new one; otherwise the lines are appended to the caller's buffer.
        data = (data == null ? new StringBuffer() : data);

        if (gameIdIsSet) data.append(prefix + "1: " + JavaType.encodeString(gameId) + "\n");
        if (scoreIsSet) data.append(prefix + "2: " + score + "\n");
        return data;
    }

    private void deserialise(GalritixPayload payload) {
        // Once the data is corrupt, later fields are skipped and the else branches keep the flag
        // set. A payload with '1:' but no '2:' keeps its gameId but is corrupt.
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

        if (!isCorrupt() && payload.containsFieldKey("2:")) {
            String str = payload.getField("2:");
            try {
                // A score that is not a number, such as 'abc', throws NumberFormatException and
                // marks the data corrupt.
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
