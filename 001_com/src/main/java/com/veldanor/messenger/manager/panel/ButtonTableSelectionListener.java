/*
 * Fills ButtonPanel's read-only SQL area and interval field from the selected DBButton, or clears
 * both when the selection is empty. It skips events while the selection is still adjusting. It
 * converts the view row to a model row before indexing the data vector, so the details match in a
 * sorted view.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.database.DBButton;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;


class ButtonTableSelectionListener implements ListSelectionListener {

	ButtonPanel panel = null;
    public ButtonTableSelectionListener(ButtonPanel panel) {
        super();
        this.panel = panel;
    }

    public void valueChanged(ListSelectionEvent e) {
		//Ignore extra messages.
		if (e.getValueIsAdjusting()) return;
		ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		if (lsm.isSelectionEmpty()) {
			panel.jTextArea_sql.setText("");
			panel.jTextField_intervals.setText("");
		}
		else {
			int row = lsm.getMinSelectionIndex();
			row = panel.table.convertRowIndexToModel(row);
			DBButton button = (DBButton)panel.table.getDataVector().elementAt(row);
			panel.jTextArea_sql.setText(button.sql);
			panel.jTextField_intervals.setText(button.intervals);
		}
    }
}
