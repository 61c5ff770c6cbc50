/*
 * Does the same job for ConferenceListPanel. Each row there is a Vector whose element 0 is the
 * conference key and whose last element is status text. On a settled selection it requests that
 * conference's users and shows the status, and on an empty selection it clears the user table.
 */
package com.veldanor.messenger.manager.panel;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//Conference table selection listener class
class ConferenceTableSelectionListener implements ListSelectionListener 
{
	ConferenceListPanel panel = null;
	public ConferenceTableSelectionListener(ConferenceListPanel panel)
	{
		this.panel = panel;
	}
	public void valueChanged(ListSelectionEvent e)
	{
		if(e.getValueIsAdjusting())
			return;

		ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		if(lsm.isSelectionEmpty() == true)
		{
			panel.conferenceUserTable.clear();
			panel.conferenceUserTable.refresh();
			return;
		}
		int row = lsm.getMinSelectionIndex();
		
		// The view index is converted to a model index, because a sorted view's order can differ
		// from the data vector's order.
		row = panel.conferenceListTable.convertRowIndexToModel(row);
		Vector v = (Vector)panel.conferenceListTable.getDataVector().elementAt(row);
		// In a three-element row, the key is read from index 0 and the status shown below comes
		// from index 2. Both are cast to String.
		String conference_key = (String)v.elementAt(0);
		panel.getConferenceUser(conference_key);

		panel.jTextArea1_status.setText((String)v.lastElement());
	}
}
