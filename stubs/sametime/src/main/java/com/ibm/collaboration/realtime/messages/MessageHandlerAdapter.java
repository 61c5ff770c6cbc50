/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.collaboration.realtime.messages;

/** What the host's message bus calls: forwards every message to the wrapped handler. */
public class MessageHandlerAdapter implements MessageHandler {
	private final MessageHandler handler;

	public MessageHandlerAdapter(MessageHandler handler) {
		this.handler = handler;
	}

	public void handleMessage(Message msg) {
		handler.handleMessage(msg);
	}
}
