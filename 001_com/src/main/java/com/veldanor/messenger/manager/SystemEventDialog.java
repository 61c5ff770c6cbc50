/*
 * Dialog for creating or editing a system event with a title, sender and message. With no event
 * set, Record builds a new DBSystemEvent and sends an EventInsertRequest. After setEvent, Record
 * edits that event and sends an EventUpdateRequest. Both packets go through
 * SoftPhoneManagerFrame.gatekeeperHandler, and the dialog then closes. jbInit gives labels and
 * buttons English defaults, and OnInitDialog then replaces them with property strings, so jbInit
 * must run first.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.database.DBSystemEvent;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SystemEventDialog extends JDialog {
	/**
	 * Null selects insert mode in jbutton_record_actionPerformed; a non-null value selects update
	 * mode.
	 */
	public DBSystemEvent event;
	JPanel panel1 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabel_title = new JLabel();
	JTextField jTextField_title = new JTextField();
	JLabel jLabel_message = new JLabel();
	JPanel jPanel1 = new JPanel();
	JButton jButton_close = new JButton();
	JButton jButton_record = new JButton();
	JLabel jLabel_sender = new JLabel();
	JScrollPane jScrollPane1 = new JScrollPane();
	JTextArea jTextArea_message = new JTextArea();
	JTextField jTextField_sender = new JTextField();

	/**
	 * Opens the dialog standalone with no owner frame, for viewing the layout.
	 */
	public static void main(String[] args) {
		SystemEventDialog dlg = new SystemEventDialog(null, "test", true);
		dlg.setVisible(true);
	}

	public SystemEventDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		try {
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			// jbInit must come before OnInitDialog so the property texts overwrite the hard-coded
			// defaults, and before setFont so the font reaches every component.
			jbInit();
			OnInitDialog();
			HashProperties.setFont(this, SoftPhoneManagerFrame.font);
			SoftPhoneManagerFrame.setCenterLocation(this);
			this.setResizable(true);
			// Pressing Enter in the dialog triggers Record.
			getRootPane().setDefaultButton(jButton_record);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void OnInitDialog() {
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
		jButton_record.setPreferredSize(dimension);
		jButton_close.setPreferredSize(dimension);
		jButton_record.setText(SoftPhoneManagerFrame.getPropertyString("static.record", "record"));
		jButton_close.setText(SoftPhoneManagerFrame.getPropertyString("static.close", "close"));
		jLabel_title.setText(SoftPhoneManagerFrame.getPropertyString("static.event.title", "title"));
		jLabel_sender.setText(SoftPhoneManagerFrame.getPropertyString("static.event.sender", "sender"));
		jLabel_message.setText(SoftPhoneManagerFrame.getPropertyString("static.event.message", "message"));

	}

	private void jbInit() throws Exception {
		// Fixed 400 by 300 size, with no pack(), so the message area gets the leftover space.
		this.setSize(new java.awt.Dimension(400, 300));
		panel1.setLayout(gridBagLayout1);
		jLabel_title.setText("Title");
		jLabel_message.setText("Message");
		jButton_close.setText("Close");
		jButton_close.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {
				jButton_close_actionPerformed(actionEvent);
			}
		});
		jButton_record.setText("Record");
		jButton_record.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {
				jButton_record_actionPerformed(actionEvent);
			}
		});
		jLabel_sender.setText("Sender");
		// Long messages wrap at word boundaries and scroll only vertically.
		jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jTextArea_message.setLineWrap(true);
		jTextArea_message.setWrapStyleWord(true);
		getContentPane().add(panel1);
		jPanel1.add(jButton_record, null);
		jPanel1.add(jButton_close, null);
		jScrollPane1.getViewport().add(jTextArea_message, null);
		// Two-column grid: labels sit in column 0 without stretching, and fields sit in column 1
		// with weightx 1, so only the fields widen.
		panel1.add(
			jTextField_sender,
			new GridBagConstraints(
				1,
				1,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				0,
				5));
		panel1.add(
			jTextField_title,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				0,
				5));
		panel1.add(
			jLabel_title,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5),
				0,
				0));
		panel1.add(
			jLabel_sender,
			new GridBagConstraints(
				0,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5),
				0,
				0));
		// The message area spans rows 2 and 3 and is the only cell with weighty 1, so it takes all
		// extra height.
		panel1.add(
			jScrollPane1,
			new GridBagConstraints(
				1,
				2,
				1,
				2,
				1.0,
				1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(5, 5, 0, 5),
				0,
				0));
		panel1.add(
			jPanel1,
			new GridBagConstraints(
				0,
				4,
				2,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				0,
				0));
		panel1.add(
			jLabel_message,
			new GridBagConstraints(
				0,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5),
				0,
				5));

	}

	/**
	 * Puts the dialog into update mode; event must be non-null because its fields are read at
	 * once.
	 */
	public void setEvent(DBSystemEvent event) {
		this.event = event;
		jTextField_title.setText(event.title);
		jTextField_sender.setText(event.sender);
		jTextArea_message.setText(event.message);
	}

	/**
	 * Field texts are trimmed, so " Alert " is stored and sent as "Alert".
	 */
	public void jButton_record_actionPerformed(ActionEvent actionEvent) {
		PacketHandler p_handler = new PacketHandler();
		if (event == null) {
			event = new DBSystemEvent();
			event.title = jTextField_title.getText().trim();
			event.sender = jTextField_sender.getText().trim();
			event.message = jTextArea_message.getText().trim();
			p_handler.setCommand(NFProtocol.EventInsertRequest);
			p_handler.putString(event.title);
			p_handler.putString(event.sender);
			p_handler.putString(event.message);
		} else {
			event.sender = jTextField_sender.getText().trim();
			event.title = jTextField_title.getText().trim();
			event.message = jTextArea_message.getText().trim();
			p_handler.setCommand(NFProtocol.EventUpdateRequest);
			// The key goes first so the receiver can find the record. Update packets send sender
			// before title, while insert packets send title before sender.
			p_handler.putString(event.key);
			p_handler.putString(event.sender);
			p_handler.putString(event.title);
			p_handler.putString(event.message);
		}
		SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
		// Closes as soon as sendPacket returns; this method waits for no reply.
		dispose();

	}

	public void jButton_close_actionPerformed(ActionEvent actionEvent) {
		dispose();
	}
}
