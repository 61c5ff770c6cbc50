/*
 * Passes each ActionEvent unchanged to the frame's jMenuFileExit_actionPerformed, so that frame
 * method can serve as an ActionListener.
 */
package com.veldanor.messenger.manager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SoftPhoneManagerFrame_jMenuFileExit_ActionAdapter implements ActionListener {
	SoftPhoneManagerFrame adaptee;

	SoftPhoneManagerFrame_jMenuFileExit_ActionAdapter(SoftPhoneManagerFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		adaptee.jMenuFileExit_actionPerformed(actionEvent);
	}
}
