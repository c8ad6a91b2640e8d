/*
 * Wrapper for the gameOver request argument holding a single GameOverData under key 1.
 * Serialisation is handed to GameOverData with the prefix extended by "1.", nesting its lines
 * under key 1. Deserialisation reads them back through the payload's nested lookup, so corruption
 * in the child makes the wrapper corrupt.
 */
package io.galritix.example.gen;

import com.zalmerix.galritix.GalritixPayload;
import com.zalmerix.galritix.JavaType;

public class TapTelegraph_gameOver_reqArg {
    // Key: "1" (Java type GameOverData)
    private GameOverData gameOverData;
    private boolean gameOverDataIsSet;

    private boolean corrupt = false;

    public TapTelegraph_gameOver_reqArg() {
        this(true);
    }

    public TapTelegraph_gameOver_reqArg(GalritixPayload payload) {
        this(false);
        deserialise(payload);
    }

    public TapTelegraph_gameOver_reqArg(String payload) {
        this(JavaType.createPayload(payload));
    }

    public TapTelegraph_gameOver_reqArg(boolean setDefault) {
        gameOverDataIsSet = setDefault;
        // The nested record gets the same setDefault flag and is always an object here, never
        // null.
        gameOverData = new GameOverData(setDefault);
    }

    public boolean isCorrupt() {
        return corrupt;
    }

    public void setCorrupt() {
        this.corrupt = true;
    }


    public GameOverData getGameOverData() {
        return gameOverData;
    }

    public boolean gameOverDataIsSet() {
        return gameOverDataIsSet;
    }

    public void setGameOverData(GameOverData gameOverData) {
        this.gameOverData = gameOverData;
        gameOverDataIsSet = true;
    }


    public StringBuffer serialise() {
        return serialise((StringBuffer)null);
    }

    public StringBuffer serialise(StringBuffer data) {
        return serialise("", data);
    }

    // The prefix lets this type be serialised nested under a parent's key
    public StringBuffer serialise(String prefix, StringBuffer data) {
        data = (data == null ? new StringBuffer() : data);

        // An unset child writes nothing, leaving the buffer unchanged.
        if (gameOverDataIsSet) gameOverData.serialise(prefix + "1.", data);
        return data;
    }

    private void deserialise(GalritixPayload payload) {
        // Nested lookup uses the bare key without a colon, matching the "1." prefix under which
        // serialise writes the child's lines.
        if (!isCorrupt() && payload.containsNestedKey("1")) {
            GalritixPayload np = payload.getNested("1");
            GameOverData t = new GameOverData(np);
            // The child is stored and flagged as set before its corruption is checked, so
            // getGameOverData returns it even when the wrapper ends up corrupt.
            setGameOverData(t);
            if (t == null || t.isCorrupt())
                setCorrupt();
        } else {
            setCorrupt();
        }
    }
}
