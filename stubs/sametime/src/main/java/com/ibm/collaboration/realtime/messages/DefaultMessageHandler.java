/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.collaboration.realtime.messages;

import java.lang.reflect.InvocationTargetException;

/** Dispatches a message to the public handleMessage(<its class or a superclass>), else handleDefaultMessage. */
public class DefaultMessageHandler implements MessageHandler {

	public void handleMessage(Message msg) {
		for (Class<?> c = msg.getClass(); c != Message.class; c = c.getSuperclass()) {
			try {
				getClass().getMethod("handleMessage", c).invoke(this, msg);
				return;
			} catch (NoSuchMethodException e) {
				// try the superclass
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		handleDefaultMessage(msg);
	}

	public void handleDefaultMessage(Message msg) {
	}
}
