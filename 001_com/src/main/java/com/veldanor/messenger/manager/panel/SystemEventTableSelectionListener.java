/*
 * Keeps a SystemEventPanel's message area in step with its table selection: an empty selection
 * clears the text, and otherwise the message of the selected row's event is shown after the view
 * row is converted to a model row.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.database.DBSystemEvent;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//Listen for table row selection changes.
class SystemEventTableSelectionListener implements ListSelectionListener {
    SystemEventPanel panel = null;

    public SystemEventTableSelectionListener(SystemEventPanel panel) {
        this.panel = panel;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Ignores events while the selection is still changing, such as during a drag, so the text
        // is set once for the final selection.
        if (e.getValueIsAdjusting()) {
            return;
        }

        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty()) {
            panel.jTextArea_message.setText("");
        } else {
            int row = lsm.getMinSelectionIndex();
            row = panel.table.convertRowIndexToModel(row);
            DBSystemEvent event = (DBSystemEvent) panel.table.getDataVector().
                elementAt(row);
            panel.jTextArea_message.setText(event.message);
        }
    }
}
