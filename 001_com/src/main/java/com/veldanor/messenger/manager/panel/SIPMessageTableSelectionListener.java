/*
 * Fills the trace panel's text area with every message of the call whose row is selected in the
 * panel's SIP message table. It reads the panel's table and text area fields directly, so it only
 * works registered on that table's selection model, as the trace panel's constructor does.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.manager.SIPMessage;
import com.veldanor.messenger.manager.SIPMessageVector;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SIPMessageTableSelectionListener implements ListSelectionListener {
	
	SIPMessageTracePanel panel = null;
	
	public SIPMessageTableSelectionListener(SIPMessageTracePanel panel){
		this.panel = panel;
	}
	
	public void valueChanged(ListSelectionEvent e) {
		
		// Skips events while the selection is still changing, so the text is built once for the
		// final selection.
		if (e.getValueIsAdjusting())
			return;
		
		this.panel.jTextArea_trace.setText("");
	
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		if (lsm.isSelectionEmpty()) {
		
			return;
		} 
		else {
			// The panel uses single selection, so the minimum index is the selected row; it is a
			// view index and is converted because sorting can reorder rows.
			int row = lsm.getMinSelectionIndex();
			row = this.panel.sipMessageTable.convertRowIndexToModel(row);
			SIPMessageVector vector = (SIPMessageVector)this.panel.sipMessageTable.getDataVector().elementAt(row);
			Vector list = vector.list;
			String text = "";
			
			Enumeration en = list.elements();
			while (en.hasMoreElements()) {
				SIPMessage message = (SIPMessage) en.nextElement();
				
				// With flag "R", time 10:00:01 and address A, the line reads "[READ]
				// 10:00:01<tab>A", followed by the raw message text. Any other flag shows as
				// [SEND].
				text += message.ioFlag.equals("R") ? "[READ] " : "[SEND] ";
				text += message.time + "\t";
				text += message.address + "\r\n";
				text += message.msg + "\r\n";
			}
			this.panel.jTextArea_trace.setText(text);
	
		}
		}

}
