/*
 * Plain holder for one datagram: destination host and port, plus its text payload.
 */
package com.melviza.common.comms;

final class UdpPacket {
	String host;
	int port;
	String payload;
}
