/*
 * A timer task that carries an event code and a conference. Ready sets the status and notifies the
 * socketHandler. Close, alarm and polling are forwarded as ChannelEvents to the conference's
 * selector, and close removes the conference directly when there is no selector.
 */
package com.veldanor.messenger.conference;

import java.util.TimerTask;

class ConferenceTimerTask extends TimerTask {
	
	private int event;
	private ConferenceDefinition conferenceDefinition;
	
	public ConferenceTimerTask(int event, ConferenceDefinition conferenceDefinition) {
		this.event = event;
		this.conferenceDefinition = conferenceDefinition;
	}

	public void run() {
		switch(event) {
		case ChannelSelector.ReadyEvent:
			conferenceDefinition.status = ConferenceDefinition.status_ready;
			if(ConferenceServer.socketHandler != null)
				ConferenceServer.socketHandler.sendConferenceStatusIndication(conferenceDefinition.conference_key, conferenceDefinition.status);
			break;
		case ChannelSelector.CloseEvent:
			if(conferenceDefinition.channelSelector != null) {
				ChannelSelector.ChannelEvent event = new ChannelSelector.ChannelEvent(ChannelSelector.CloseEvent, null);
				conferenceDefinition.channelSelector.putEvent(event);
			} else
				ConferenceServer.removeConference(conferenceDefinition.conference_key);
			break;
		case ChannelSelector.AlarmEvent:
			if(conferenceDefinition.channelSelector != null) {
				ChannelSelector.ChannelEvent event = new ChannelSelector.ChannelEvent(ChannelSelector.AlarmEvent, null);
				conferenceDefinition.channelSelector.putEvent(event);
			}
			// Alarm and polling events are dropped when the conference has no selector.
			break;
		case ChannelSelector.pollingEvent:
			if(conferenceDefinition.channelSelector != null) {
				ChannelSelector.ChannelEvent event = new ChannelSelector.ChannelEvent(ChannelSelector.pollingEvent, null);
				conferenceDefinition.channelSelector.putEvent(event);
			}
			break;
		}
	}
	
}
