/*
 * Carries a SelectorManager to a SelectorThread for registration on its selector.
 */
package com.veldanor.messenger;

class SelectorEvent
{
	public int  flag;
	public static int SELECT_EVENT = 0;
	public Object source;
	
	public SelectorEvent(int flag, Object source)
	{
		this.flag = flag;
		this.source = source;
	}
}
