/*
 * Passes each ActionEvent unchanged to the frame's jMenuFileConnect_actionPerformed, so that frame
 * method can serve as an ActionListener.
 */
package com.veldanor.messenger.manager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SoftPhoneManagerFrame_jMenuFileConnect_actionAdapter implements ActionListener {
	private SoftPhoneManagerFrame adaptee;

	SoftPhoneManagerFrame_jMenuFileConnect_actionAdapter(SoftPhoneManagerFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		adaptee.jMenuFileConnect_actionPerformed(actionEvent);
	}
}
