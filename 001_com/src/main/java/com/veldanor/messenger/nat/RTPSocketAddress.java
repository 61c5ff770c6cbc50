/*
 * Pairs a peer address with a flag; RTPMapping.read keeps addresses whose flag is true when it
 * resets.
 */
package com.veldanor.messenger.nat;

import java.net.InetSocketAddress;

class RTPSocketAddress {
	
	boolean externalMapping = false;
	InetSocketAddress socketAddress;
	
	public RTPSocketAddress(boolean externalMapping, InetSocketAddress socketAddress) {
		this.externalMapping = externalMapping;
		this.socketAddress = socketAddress;
	}
}
