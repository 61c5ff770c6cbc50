package com.veldanor.messenger.nat;

public class SIPTraceMsg {
	  public String ioFlag;              
	  public String time;                
	  public String address;              
	  public Object msg;               
}
