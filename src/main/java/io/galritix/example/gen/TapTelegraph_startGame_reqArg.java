/*
 * Holds the one PlayerInfo argument of a startGame request, with flags for whether it is set and
 * whether decoding failed. Serialising hands PlayerInfo the buffer and a prefix ending in "1.";
 * decoding reads nested key 1 from a payload, which is passed in directly or built from a string.
 */
package io.galritix.example.gen;

import com.zalmerix.galritix.GalritixPayload;
import com.zalmerix.galritix.JavaType;

public class TapTelegraph_startGame_reqArg {
    private boolean corrupt = false;


    private boolean playerInfoIsSet = false;

    private PlayerInfo playerInfo;


    /**
     * The flag also becomes PlayerInfo's own default; the no-argument constructor passes true,
     * while payload decoding starts from false before replacing the value.
     */
    public TapTelegraph_startGame_reqArg (boolean isSetDefault) {
        playerInfoIsSet = isSetDefault;
        this.playerInfo = new PlayerInfo(isSetDefault);

    }

    public boolean isCorrupt () {
        return corrupt;
    }

    public void setCorrupt () {
        this.corrupt = true;
    }


    public PlayerInfo getPlayerInfo () {
        return playerInfo;
    }

    public boolean playerInfoIsSet () {
        return playerInfoIsSet;
    }

    public void setPlayerInfo (PlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
        this.playerInfoIsSet = true;
    }

    public StringBuffer serialise () {
        return serialise(null);
    }

    public StringBuffer serialise (StringBuffer stringBuffy) {
        return serialise("", stringBuffy);
    }

    public StringBuffer serialise (String prefix, StringBuffer stringBuffy) {
        if (stringBuffy == null) {
            stringBuffy = new StringBuffer();
        }

        if (playerInfoIsSet) { this.playerInfo.serialise(prefix + "1.", stringBuffy); }

        return stringBuffy;
    }

    private void deserialise (GalritixPayload payload) {

        // If this object is already corrupt or key 1 is absent, it is marked corrupt; otherwise
        // the decoded PlayerInfo is stored and flagged set even if it reports corruption, which
        // then carries over to this object.
        if ( ! this.isCorrupt() &&
            payload.containsNestedKey("1")) {
            PlayerInfo temp = new PlayerInfo(payload.getNested("1"));
            setPlayerInfo(temp);
            if (temp == null || temp.isCorrupt()) { this.setCorrupt(); }
        } else {
            this.setCorrupt();
        }

    }

    public TapTelegraph_startGame_reqArg() { this(true); }
    public TapTelegraph_startGame_reqArg (GalritixPayload payload) { this(false); this.deserialise(payload); }
    public TapTelegraph_startGame_reqArg (String string) { this(JavaType.createPayload(string)); }
}
