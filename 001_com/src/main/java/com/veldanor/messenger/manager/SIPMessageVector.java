/*
 * Holds five public string fields and an initially empty untyped list.
 */
package com.veldanor.messenger.manager;

import java.util.Vector;

public class SIPMessageVector
{
	public String Time;
	public String Method;
	public String CallId;
	public String From;
	public String To;
	
	public Vector list = new Vector();

}
