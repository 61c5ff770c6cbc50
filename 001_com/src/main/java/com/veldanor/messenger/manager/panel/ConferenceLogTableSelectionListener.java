/*
 * Links selection in the conference log table to the user log table. After each settled change it
 * reads the selected DBConferenceLog row and asks the panel to fetch that conference's users, or
 * it clears the user table when nothing is selected.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.database.DBConferenceLog;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//ConferenceLog table selection listener class
class ConferenceLogTableSelectionListener implements ListSelectionListener 
{
	ConferenceLogPanel panel = null;
	public ConferenceLogTableSelectionListener(ConferenceLogPanel panel)
	{
		this.panel = panel;
	}
	public void valueChanged(ListSelectionEvent e)
	{
		// Intermediate events during a drag are skipped, so only one request goes out per final
		// selection.
		if(e.getValueIsAdjusting())
			return;

		ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		if(lsm.isSelectionEmpty() == true)
		{
			panel.conferenceUserLogTable.getDataVector().clear();
			panel.conferenceUserLogTable.refresh();
			return;
		}
		int row = lsm.getMinSelectionIndex();
		// Sorting can reorder rows, so the view index is mapped to the model index before the data
		// vector is read. For example, view row 0 may be model row 5.
		row = panel.conferenceLogTable.convertRowIndexToModel(row);
		DBConferenceLog conferenceLog = (DBConferenceLog)panel.conferenceLogTable.getDataVector().elementAt(row);

		panel.getConferenceUserLog(conferenceLog.key);
	}
}
