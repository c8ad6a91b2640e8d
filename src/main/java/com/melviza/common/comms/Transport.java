/*
 * Marker type with no methods; UdpBroadcaster holds one.
 */
package com.melviza.common.comms;

public interface Transport {
}
