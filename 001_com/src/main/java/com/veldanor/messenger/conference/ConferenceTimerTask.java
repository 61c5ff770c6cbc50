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
		case 0:
			conferenceDefinition.status = ConferenceDefinition.status_ready;
			if(ConferenceServer.socketHandler != null)
				ConferenceServer.socketHandler.sendConferenceStatusIndication(conferenceDefinition.conference_key, conferenceDefinition.status);
			break;
		case 1:
			if(conferenceDefinition.channelSelector != null) {
				ChannelSelector.ChannelEvent event = new ChannelSelector.ChannelEvent(1, null);
				conferenceDefinition.channelSelector.putEvent(event);
			} else
				ConferenceServer.removeConference(conferenceDefinition.conference_key);
			break;
		case 2:
			if(conferenceDefinition.channelSelector != null) {
				ChannelSelector.ChannelEvent event = new ChannelSelector.ChannelEvent(2, null);
				conferenceDefinition.channelSelector.putEvent(event);
			}
			break;
		case 6:
			if(conferenceDefinition.channelSelector != null) {
				ChannelSelector.ChannelEvent event = new ChannelSelector.ChannelEvent(6, null);
				conferenceDefinition.channelSelector.putEvent(event);
			}
			break;
		}
	}
	
}
