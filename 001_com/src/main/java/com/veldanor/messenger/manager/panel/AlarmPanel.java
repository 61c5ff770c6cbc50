/*
 * Shows incoming alarms in a table above a description area and raises alerts for serious ones.
 * putAlarm appends an alarm, and for the Critical, Major or Minor levels it starts a BeepThread
 * together with an OptionThread that is given the same beeper. Delete removes the selected alarms
 * from the local table only; no packet is sent. Excel exports the table model to a spreadsheet and
 * opens it. A selection listener shows the selected alarm's description.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.manager.SoftPhoneManager;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.table.AlarmTable;
import com.veldanor.messenger.manager.table.TableSorter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class AlarmPanel extends JPanel {

	public String name;
	public AlarmTable alarmTable = new AlarmTable();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JSplitPane jSplitPane1 = new JSplitPane();
	JScrollPane jScrollPane1 = new JScrollPane();
	JScrollPane jScrollPane2 = new JScrollPane();
	JTextArea jTextArea_description = new JTextArea();
	JButton jButton_delete = new JButton();
	JButton jButton_excel = new JButton();

	/**
	 * The layout is built before OnInitDialog relabels the buttons, and the selection listener is
	 * attached last; exceptions are only printed.
	 */
	public AlarmPanel() {
		try {
			jbInit();
			OnInitDialog();
			ListSelectionModel rowSM = alarmTable.getSelectionModel();
			AlarmTableSelectionListener listener = new AlarmTableSelectionListener(this);
			rowSM.addListSelectionListener(listener);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void OnInitDialog() {
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();

		jButton_delete.setPreferredSize(dimension);
		jButton_excel.setPreferredSize(dimension);

		jButton_delete.setText(SoftPhoneManagerFrame.getPropertyString("static.delete", "delete"));
		jButton_excel.setText(SoftPhoneManagerFrame.getPropertyString("static.excel", "excel"));
	}

	private void jbInit() throws Exception {
		this.setLayout(borderLayout1);
		jPanel1.setLayout(gridBagLayout1);
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane1.setBorder(null);
		jSplitPane1.setDividerSize(5);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				this_componentResized(e);
			}
		});
		jButton_delete.setBounds(new Rectangle(0, 0, 82, 25));
		jButton_delete.setText("Delete");
		jButton_delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_delete_actionPerformed(e);
			}
		});
		jButton_excel.setText("Excel");
		jButton_excel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				jButton_excel_actionPerformed(actionEvent);
			}
		});
		jScrollPane1.getViewport().add(alarmTable);
		this.add(jSplitPane1, BorderLayout.CENTER);
		this.add(jPanel1, BorderLayout.NORTH);
		jSplitPane1.add(jScrollPane1,  JSplitPane.TOP);
		jSplitPane1.add(jScrollPane2,  JSplitPane.BOTTOM);
		jScrollPane2.getViewport().add(jTextArea_description);
		// Delete spans two grid rows in column 0. Excel, in column 1, has weight 1.0 and a WEST
		// anchor, so it takes the spare width and keeps both buttons at the left.
		jPanel1.add(jButton_delete,  new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel1.add(jButton_excel,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jSplitPane1.setDividerLocation(150);
	}

	/**
	 * Overrides the initial 150-pixel divider with half the split pane's height on each resize.
	 */
	public void this_componentResized(ComponentEvent componentEvent) {
		jSplitPane1.setDividerLocation(jSplitPane1.getHeight()/2);
	}

	public void setString(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}

	/**
	 * Unlike the log panel's delete, nothing is sent here. View rows are mapped to model rows, and
	 * the alarms are collected first and then removed by object. If an exception stops the loop,
	 * the alarms already collected are still removed.
	 */
	public void jButton_delete_actionPerformed(ActionEvent e) {
		int[] rows = alarmTable.getSelectedRows();
		if(rows.length==0)
			return;
		if(JOptionPane.showConfirmDialog(this, "Delete Selected Rows...", "Alarm Manager", JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
			return;

		Vector del_rows = new Vector();
		try {
			for(int i = 0; i < rows.length; i++) {
				rows[i] = alarmTable.convertRowIndexToModel(rows[i]);
				Alarm alarm = (Alarm)alarmTable.getDataVector().elementAt(rows[i]);
				del_rows.addElement(alarm);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		alarmTable.getDataVector().removeAll(del_rows);
		alarmTable.refresh();
	}

	/**
	 * Every alarm is added and the table refreshed whatever its level. Levels other than the three
	 * checked below get no sound and no popup.
	 */
	public void putAlarm(Alarm alarm) {
		alarmTable.addElement(alarm);
		alarmTable.refresh();
		// critical, major and minor alarms raise an audible alert and a popup
		if(alarm.level==Alarm.Critical || alarm.level==Alarm.Major || alarm.level==Alarm.Minor) {
			// BeepThread beeps once a second for at most 30 seconds while its public volatile beep
			// flag stays true. Passing the same instance to OptionThread gives that thread access
			// to the flag.
			BeepThread beepThread = new BeepThread(true);
			beepThread.start();
			OptionThread optionThread = new OptionThread(this, alarm, beepThread);
			optionThread.start();
		}
	}

	/**
	 * Assumes the model is a TableSorter; a cast, write or launch failure is only printed.
	 */
	public void jButton_excel_actionPerformed(ActionEvent actionEvent) {
		try {
			TableSorter model = (TableSorter)alarmTable.getModel();
			File xlsFile = model.writeXLS();
			SoftPhoneManager.runExcel(xlsFile.getAbsolutePath());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
