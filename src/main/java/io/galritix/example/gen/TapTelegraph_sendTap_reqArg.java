/*
 * Holds the one TapData argument of a sendTap request, with flags for whether it is set and
 * whether decoding failed. Serialising hands TapData the buffer and a prefix ending in "1.";
 * decoding reads nested key 1 from a payload, which is passed in directly or built from a string.
 */
package io.galritix.example.gen;

import com.zalmerix.galritix.GalritixPayload;
import com.zalmerix.galritix.JavaType;

public class TapTelegraph_sendTap_reqArg {
    private boolean corrupt = false;


    private boolean tapDataIsSet = false;

    private TapData tapData;


    public TapTelegraph_sendTap_reqArg (boolean isSetDefault) {
        tapDataIsSet = isSetDefault;
        this.tapData = new TapData(isSetDefault);

    }

    public boolean isCorrupt () {
        return corrupt;
    }

    public void setCorrupt () {
        this.corrupt = true;
    }


    public TapData getTapData () {
        return tapData;
    }

    public boolean tapDataIsSet () {
        return tapDataIsSet;
    }

    public void setTapData (TapData tapData) {
        this.tapData = tapData;
        this.tapDataIsSet = true;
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

        // An unset argument writes nothing, so with a null buffer the result is a new empty
        // buffer; with prefix "" the nested path starts at "1.".
        if (tapDataIsSet) { this.tapData.serialise(prefix + "1.", stringBuffy); }

        return stringBuffy;
    }

    private void deserialise (GalritixPayload payload) {

        // A missing key 1 marks the whole argument corrupt; a decoded value is stored and flagged
        // set even when it is corrupt, so callers must check isCorrupt.
        if ( ! this.isCorrupt() &&
            payload.containsNestedKey("1")) {
            TapData temp = new TapData(payload.getNested("1"));
            setTapData(temp);
            if (temp == null || temp.isCorrupt()) { this.setCorrupt(); }
        } else {
            this.setCorrupt();
        }

    }

    public TapTelegraph_sendTap_reqArg() { this(true); }
    public TapTelegraph_sendTap_reqArg (GalritixPayload payload) { this(false); this.deserialise(payload); }
    public TapTelegraph_sendTap_reqArg (String string) { this(JavaType.createPayload(string)); }
}
