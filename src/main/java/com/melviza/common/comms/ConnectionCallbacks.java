/*
 * Owner hooks for SocketConnection: supplies the wake-lock Context and receives connection, idle,
 * first-reply, command and close events.
 */
package com.melviza.common.comms;

import android.content.Context;

public interface ConnectionCallbacks
{
    Context getContext();

    void onConnected(SocketConnection connection);

    void onIdle(String reason);

    void onFirstReply(int responseCode, String text);

    void onCommand(String tag, String command, ArgList args);

    void onConnectFailed();

    void onClosed();
}
