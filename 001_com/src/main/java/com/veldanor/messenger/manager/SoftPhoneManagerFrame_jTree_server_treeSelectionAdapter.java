/*
 * Passes each TreeSelectionEvent unchanged to the frame's jTree_server_valueChanged, so that frame
 * method can serve as a tree selection listener.
 */
package com.veldanor.messenger.manager;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class SoftPhoneManagerFrame_jTree_server_treeSelectionAdapter implements TreeSelectionListener {
	private SoftPhoneManagerFrame adaptee;

	SoftPhoneManagerFrame_jTree_server_treeSelectionAdapter(SoftPhoneManagerFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void valueChanged(TreeSelectionEvent e) {
		adaptee.jTree_server_valueChanged(e);
	}
}
