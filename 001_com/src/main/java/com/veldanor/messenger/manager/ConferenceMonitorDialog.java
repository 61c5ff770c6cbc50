/*
 * Shows a live table of one conference's participants and keeps the server informed about it. The
 * constructor sends a start request with the conference key and a refresh interval in seconds,
 * then registers the dialog with the handler. handle_ConferenceMonitorIndication rebuilds the
 * table from an update packet and shows the update time. Changing the combo box sends a new
 * interval, and dispose sends a stop request and unregisters the dialog. All three requests go
 * through the same managerHandler, which the dialog casts to ConferenceHandler to register and
 * unregister itself.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.manager.table.ConferenceMonitorTable;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class ConferenceMonitorDialog extends JDialog {
	/**
	 * Shared by every dialog of this class; formats update times to the second in the default time
	 * zone.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Refresh period in seconds, kept as the text that goes into packets; it is always one of the
	 * combo box entries and starts at 5.
	 */
	private String interval;

	public  String conferenceKey;
	public  String conferenceName;

	public  ManagerChannelHandler managerHandler;

	JLabel jLabel_conference = new JLabel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabel_interval = new JLabel();
	JComboBox jComboBox_interval = new JComboBox();
	JScrollPane jScrollPane1 = new JScrollPane();
	ConferenceMonitorTable monitorTable = new ConferenceMonitorTable();
	JTextField jTextField_conference = new JTextField();
	JLabel jLabel_updateTime = new JLabel();

	public ConferenceMonitorDialog(ManagerChannelHandler managerHandler, String conferenceKey, String conferenceName) {
		super(SoftPhoneManagerFrame.frame);

		this.managerHandler = managerHandler;
		this.conferenceKey = conferenceKey;
		this.conferenceName = conferenceName;

		try {
			jComboBox_interval.addItem("1");
			jComboBox_interval.addItem("2");
			jComboBox_interval.addItem("3");
			jComboBox_interval.addItem("5");
			jComboBox_interval.addItem("10");
			jComboBox_interval.addItem("15");
			jComboBox_interval.addItem("30");
			jComboBox_interval.addItem("60");
			
			// This is selected before jbInit attaches the combo box listener, so it sends no
			// interval change; the start packet below carries the value instead.
			interval = "5";
			jComboBox_interval.setSelectedItem(interval);
			
			jbInit();
			jTextField_conference.setText(conferenceName);

			HashProperties.setFont(this, SoftPhoneManagerFrame.font);

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setSize(640, 480);
			SoftPhoneManagerFrame.setCenterLocation(this);

			// request monitoring of the conference at the selected interval
			PacketHandler p_handler = new PacketHandler();
			// The packet body is the conference key followed by the interval text.
			p_handler.setCommand(NFProtocol.ConferenceMonitorStartIndication);
			p_handler.putString(conferenceKey);
			p_handler.putString(interval);
			managerHandler.sendPacket(p_handler);

			((ConferenceHandler)managerHandler).putMonitor(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception{
		jLabel_conference.setText("Conference");
		this.getContentPane().setLayout(gridBagLayout1);
		jLabel_interval.setText("Interval(sec)");
		jLabel_updateTime.setText("Update Time : ");
		jTextField_conference.setEditable(false);
		jTextField_conference.setBackground(Color.WHITE);
		jComboBox_interval.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jComboBox_interval_actionPerformed(e);
			}
		});
		jScrollPane1.getViewport().add(monitorTable);
		// Row 0 holds the label and the read-only name field spanning columns 1 and 2. Row 1 holds
		// the interval label, the combo box and the update-time label. Row 2 holds the table, the
		// only component that takes extra height.
		this.getContentPane().add(jLabel_conference, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		this.getContentPane().add(jLabel_interval, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		this.getContentPane().add(jComboBox_interval, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 30, 0));
		this.getContentPane().add(jScrollPane1, new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		this.getContentPane().add(jTextField_conference, new GridBagConstraints(1, 0, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 5));
		this.getContentPane().add(jLabel_updateTime, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
	}

	/**
	 * The stop packet carries only the conference key; it is sent and the dialog unregistered
	 * before the Swing teardown in super.dispose.
	 */
	public void dispose() {
		// stop monitoring before closing
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.ConferenceMonitorStopIndication);
		p_handler.putString(conferenceKey);
		managerHandler.sendPacket(p_handler);

		((ConferenceHandler)managerHandler).removeMonitor(this);
		super.dispose();
	}

	public void handle_ConferenceMonitorIndication(PacketHandler p_handler) {
		// The packet starts with the update time as decimal milliseconds since the epoch. Then
		// come five strings per participant, starting with the user, until getString returns null.
		// A non-numeric time throws before the table is touched.
		long updateTime = Long.parseLong(p_handler.getString());
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(updateTime);
		String dateString = dateFormat.format(cal.getTime());
		jLabel_updateTime.setText("Update Time : " + dateString);

		// Each update replaces the whole table rather than merging rows into it.
		monitorTable.clear();
		for (;;) {
			String user = p_handler.getString();
			if (user == null) break;

			Vector row = new Vector();
			row.addElement(user);
			row.addElement(p_handler.getString());
			row.addElement(p_handler.getString());
			row.addElement(p_handler.getString());
			row.addElement(p_handler.getString());
			monitorTable.getDataVector().addElement (row);
		}
		monitorTable.refresh();
	}

	public void handle_ConferenceMonitorStopIndication(PacketHandler p_handler) {
		jLabel_updateTime.setText("Montor Update Stopped");
	}

	public void jComboBox_interval_actionPerformed(ActionEvent e) {
		// Reads the new selection and sends it with the conference key as a
		// SetMonitorIntervalIndication.
		interval = (String)jComboBox_interval.getSelectedItem();
		// change the monitoring interval
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.SetMonitorIntervalIndication);
		p_handler.putString(conferenceKey);
		p_handler.putString(interval);
		managerHandler.sendPacket(p_handler);
	}
}
