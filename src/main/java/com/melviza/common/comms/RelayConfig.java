/*
 * Public, mutable settings for one relayed connection, plus an adapter that routes callbacks to
 * whichever listener is currently set.
 */
package com.melviza.common.comms;

import android.bluetooth.BluetoothDevice;

public final class RelayConfig
{
    public SelectorThread selectorThread;
	public String host;
	public String alternateHost;
	public int localPort;
	public int remotePort;
	public CloudProxy statusCallback;
	public String deviceAddress;
	public boolean useSsl;
	public BluetoothDevice device;
    public ConnectionCallbacks listener;
    /**
     * Built during field initialisation with this, so the adapter reads listener on each call
     * rather than keeping a copy.
     */
    public ListenerAdapter listenerAdapter = new ListenerAdapter(this);

    /**
     * Defaults are SSL on, remote port 443, local port 0 and no alternate host; every public
     * construction ends up here.
     */
    private RelayConfig(SelectorThread owner, String remoteHost, ConnectionCallbacks receiver) {
        this.selectorThread = owner;
        this.alternateHost = null;
        this.host = remoteHost;
        this.localPort = 0;
        this.remotePort = 443;
        this.listener = receiver;
        this.useSsl = true;
    }

    private RelayConfig(SelectorThread owner, String remoteHost, ConnectionCallbacks receiver, byte variant) {
        this(owner, remoteHost, receiver);
    }

    public RelayConfig(SelectorThread owner, String remoteHost, ConnectionCallbacks receiver, char variant) {
        this(owner, remoteHost, receiver, (byte) 0);
    }
}
