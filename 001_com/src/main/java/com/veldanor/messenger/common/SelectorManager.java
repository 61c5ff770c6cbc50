package com.veldanor.messenger.common;

import java.nio.channels.Selector;

/**
 * What a selector thread drives: registration, then a read or a send for each ready key.
 */
public interface SelectorManager
{
	public void register(Selector selector);

	public int read();

	public int send();
}
