/*
 * Stand-in for an analytics client that no registry here serves: only the member this project
 * calls. It sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class EasyTracker {
    public void send(Map<String, String> params) {
    }
}
