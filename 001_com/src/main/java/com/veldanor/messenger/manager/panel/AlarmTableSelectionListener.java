/*
 * Keeps an AlarmPanel's description area in step with its table. Adjusting events are skipped, and
 * the area is cleared first so that an empty selection leaves it blank.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.Alarm;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AlarmTableSelectionListener implements ListSelectionListener {

    AlarmPanel panel = null;
    public AlarmTableSelectionListener(AlarmPanel panel) {
        this.panel = panel;
    }

    public void valueChanged(ListSelectionEvent e) {
        if(e.getValueIsAdjusting()) {
            return;
        }
        panel.jTextArea_description.setText("");
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        if(lsm.isSelectionEmpty()) {
            return;
        }

        // The topmost selected view row is converted to its model index before the data vector is
        // read, because sorting can reorder the view.
        int row = lsm.getMinSelectionIndex();
        row = panel.alarmTable.convertRowIndexToModel(row);
        Alarm alarm = (Alarm)panel.alarmTable.getDataVector().elementAt(row);
        panel.jTextArea_description.setText(alarm.description);
    }
}
