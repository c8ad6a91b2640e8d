/*
 * Stands in as the ConnectionCallbacks for a RelayConfig, forwarding every callback to the
 * config's listener as it is at the time of each call.
 */
package com.melviza.common.comms;

import android.content.Context;

final class ListenerAdapter
    implements ConnectionCallbacks
{
    final RelayConfig owner;
	/**
	 * Holds the owning config rather than its listener, so a listener assigned later still
	 * receives callbacks.
	 */
	ListenerAdapter(RelayConfig owner)
	{
		this.owner = owner;
	}

	@Override
	public final Context getContext() {
        return this.owner.listener.getContext();
    }

    @Override
    public final void onFirstReply(int code, String text) {
        this.owner.listener.onFirstReply(code, text);
    }

    @Override
    public final void onConnected(SocketConnection connection) {
        this.owner.listener.onConnected(connection);
    }

    @Override
    public final void onIdle(String reason) {
        this.owner.listener.onIdle(reason);
    }

    @Override
    public final void onCommand(String tag, String command, ArgList args) {
        this.owner.listener.onCommand(tag, command, args);
    }

    @Override
    public final void onConnectFailed() {
        this.owner.listener.onConnectFailed();
    }

    @Override
    public final void onClosed() {
        // Callback the owner's listener
        if (this.owner.statusCallback != null) {
            this.owner.statusCallback.onLocalClosed();
        }
        this.owner.listener.onClosed();
	}
}
