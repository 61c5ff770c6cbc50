/*
 * Holds the four strings of one traced SIP message, in trace-indication order.
 */
package com.veldanor.messenger.manager;

public class SIPMessage
{
	public String ioFlag;
	public String time;
	public String address;
	public String msg;

	
	public SIPMessage( String ioFlag, String time, String address, String msg )
	{
		this.ioFlag = ioFlag;
		this.time = time;
		this.address = address;
		this.msg = msg;
	}
	
}
