/*
 * Optional observer told by SocketConnection as each incoming command or response is dispatched.
 */
package com.melviza.common.comms;

public interface ConnectionListener {
    void onCommand();

    void onResponse();
}
