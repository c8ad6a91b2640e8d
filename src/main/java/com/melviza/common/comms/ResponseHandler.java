/*
 * Callback receiving one sent command's result code, the token after the code, and the remaining
 * arguments.
 */
package com.melviza.common.comms;

public interface ResponseHandler {
    void onResponse(int resultCode, String tag, ArgList parameters);
}
