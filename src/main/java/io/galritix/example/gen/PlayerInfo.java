/*
 * Player record (Galritix ID, name, high score, game ID, seed, app version, OS) that converts to
 * and from the library's numbered key-line payload text. Each value is paired with an IsSet flag
 * that setters raise. serialise writes only flagged fields, and deserialise fills fields from a
 * parsed payload, latching a corrupt flag on the first missing or undecodable required field.
 * Callers must check isCorrupt after building from a payload, since failures are not thrown.
 */
package io.galritix.example.gen;

import com.zalmerix.galritix.GalritixPayload;
import com.zalmerix.galritix.JavaType;

public class PlayerInfo
{
    // Key: "1" (Java type String)
    private String galritixId; // Galritix ID of the player
    private boolean galritixIdIsSet;
    // Key: "2" (Java type String)
    private String name; // Name of the player
    private boolean nameIsSet;
    // Key: "3" (Java type Integer)
    private int hiScore; // Hi-score of the player
    private boolean hiScoreIsSet;
    // Key: "4" (Java type String)
    private String gameId; // ID of the game
    private boolean gameIdIsSet;
    // Key: "5" (Java type Integer)
    private int gameSeed; // Seed of the game
    private boolean gameSeedIsSet;
    // Key: "6" (Java type Integer)
    private int appVer; // App version
    private boolean appVerIsSet;
    // Key: "7" (Java type String)
    private String os; // OS of the device
    private boolean osIsSet;

    /**
     * Once true it stays true, and every later deserialise step is skipped, leaving those fields
     * unset.
     */
    private boolean corrupt = false;

    /**
     * A default-built object has every field flagged as set, so serialise emits all seven keys
     * with empty or zero values.
     */
    public PlayerInfo() {
        this(true);
    }

    /**
     * Starts with no field flagged, so only keys actually read from the payload count as set.
     */
    public PlayerInfo(GalritixPayload payload) {
        this(false);
        deserialise(payload);
    }

    /**
     * Parsing the raw text is left to JavaType.createPayload, and the result goes through the
     * payload constructor.
     */
    public PlayerInfo(String payload) {
        this(JavaType.createPayload(payload));
    }

    /**
     * Values are always initialised to empty strings and zeros; only the flags depend on
     * setDefault.
     */
    public PlayerInfo(boolean setDefault) {
        galritixIdIsSet = setDefault;
        galritixId = new String();
        nameIsSet = setDefault;
        name = new String();
        hiScoreIsSet = setDefault;
        hiScore = 0;
        gameIdIsSet = setDefault;
        gameId = new String();
        gameSeedIsSet = setDefault;
        gameSeed = 0;
        appVerIsSet = setDefault;
        appVer = 0;
        osIsSet = setDefault;
        os = new String();
    }

    public boolean isCorrupt() {
        return corrupt;
    }

    public void setCorrupt() {
        this.corrupt = true;
    }


    /**
     * Returns the stored value whether or not it was set; use galritixIdIsSet to tell an empty
     * default from a real value.
     */
    public String getGalritixId() {
        return galritixId;
    }

    public boolean galritixIdIsSet() {
        return galritixIdIsSet;
    }

    public void setGalritixId(String galritixId) {
        this.galritixId = galritixId;
        galritixIdIsSet = true;
    }


    public String getName() {
        return name;
    }

    public boolean nameIsSet() {
        return nameIsSet;
    }

    public void setName(String name) {
        this.name = name;
        nameIsSet = true;
    }


    public int getHiScore() {
        return hiScore;
    }

    public boolean hiScoreIsSet() {
        return hiScoreIsSet;
    }

    public void setHiScore(int hiScore) {
        this.hiScore = hiScore;
        hiScoreIsSet = true;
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


    public int getGameSeed() {
        return gameSeed;
    }

    public boolean gameSeedIsSet() {
        return gameSeedIsSet;
    }

    public void setGameSeed(int gameSeed) {
        this.gameSeed = gameSeed;
        gameSeedIsSet = true;
    }


    public int getAppVer() {
        return appVer;
    }

    public boolean appVerIsSet() {
        return appVerIsSet;
    }

    public void setAppVer(int appVer) {
        this.appVer = appVer;
        appVerIsSet = true;
    }


    public String getOs() {
        return os;
    }

    public boolean osIsSet() {
        return osIsSet;
    }

    public void setOs(String os) {
        this.os = os;
        osIsSet = true;
    }


    public StringBuffer serialise() {
        return serialise((StringBuffer)null);
    }

    public StringBuffer serialise(StringBuffer data) {
        return serialise("", data);
    }

    // The prefix lets this type be serialised nested under a parent's key
    public StringBuffer serialise(String prefix, StringBuffer data) {
        // Appending to a caller-supplied buffer lets several records share one output, and null
        // starts a fresh buffer.
        data = (data == null ? new StringBuffer() : data);

        // Each line is prefix, key number, colon, space, value and newline. Strings pass through
        // JavaType.encodeString and ints are written in decimal, so hiScore 42 with an empty
        // prefix gives "3: 42".
        if (galritixIdIsSet) data.append(prefix + "1: " + JavaType.encodeString(galritixId) + "\n");
        if (nameIsSet) data.append(prefix + "2: " + JavaType.encodeString(name) + "\n");
        if (hiScoreIsSet) data.append(prefix + "3: " + hiScore + "\n");
        if (gameIdIsSet) data.append(prefix + "4: " + JavaType.encodeString(gameId) + "\n");
        if (gameSeedIsSet) data.append(prefix + "5: " + gameSeed + "\n");
        if (appVerIsSet) data.append(prefix + "6: " + appVer + "\n");
        if (osIsSet) data.append(prefix + "7: " + JavaType.encodeString(os) + "\n");
        return data;
    }

    // Fields 6 and 7 are optional; all others are required
    private void deserialise(GalritixPayload payload) {
        // The lookup key includes the colon, matching how serialise writes it. A missing key marks
        // the record corrupt just as a failed decode does.
        if (!isCorrupt() && payload.containsFieldKey("1:")) {
            String str = payload.getField("1:");
            String jstr = JavaType.decodeString(str);
            if (jstr != null)
                setGalritixId(jstr);
            else
                setCorrupt();
        } else {
            setCorrupt();
        }

        if (!isCorrupt() && payload.containsFieldKey("2:")) {
            String str = payload.getField("2:");
            String jstr = JavaType.decodeString(str);
            if (jstr != null)
                setName(jstr);
            else
                setCorrupt();
        } else {
            setCorrupt();
        }

        // Integer.valueOf rejects text such as "abc" or "3000000000" with NumberFormatException,
        // which is caught and recorded as corruption rather than propagated.
        if (!isCorrupt() && payload.containsFieldKey("3:")) {
            String str = payload.getField("3:");
            try {
                setHiScore(Integer.valueOf(str));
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
            String jstr = JavaType.decodeString(str);
            if (jstr != null)
                setGameId(jstr);
            else
                setCorrupt();
        } else {
            setCorrupt();
        }

        if (!isCorrupt() && payload.containsFieldKey("5:")) {
            String str = payload.getField("5:");
            try {
                setGameSeed(Integer.valueOf(str));
            }
            catch (NumberFormatException e)
            {
                setCorrupt();
            }
        } else {
            setCorrupt();
        }

        // An absent key leaves appVer unset at 0, but a present, unparseable value still marks the
        // record corrupt.
        if (!isCorrupt() && payload.containsFieldKey("6:")) {
            String str = payload.getField("6:");
            try {
                setAppVer(Integer.valueOf(str));
            }
            catch (NumberFormatException e)
            {
                setCorrupt();
            }
        }

        if (!isCorrupt() && payload.containsFieldKey("7:")) {
            String str = payload.getField("7:");
            String jstr = JavaType.decodeString(str);
            if (jstr != null)
                setOs(jstr);
            else
                setCorrupt();
        }
    }
}
