/*
 * A Swing dialog that creates a new manager account or edits an existing one. The constructor
 * builds the grid in jbInit, then OnInitDialog fills the two combo boxes and sets the button
 * texts, and then the dialog is packed, given its font and centred. Calling setManager before the
 * dialog is shown switches it to edit mode. The Record button checks the fields and then either
 * builds a new DBManagerInfo and passes it to managerPanel.insertManager, or changes the stored
 * record and passes it to updateManager. Whether managerInfo is null decides between these two
 * paths.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.database.DBManagerInfo;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class ManagerDialog extends JDialog {
	/**
	 * Null means the dialog is creating a new manager. It is set by setManager for an edit, or by
	 * the Record handler just before an insert.
	 */
	public DBManagerInfo managerInfo;

	JPanel panel1 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabel_id = new JLabel();
	JTextField jTextField_id = new JTextField();
	JLabel jLabel2_name = new JLabel();
	JLabel jLabel4_level = new JLabel();
	JLabel jLabel_tel = new JLabel();
	JLabel jLabel_mail = new JLabel();
	JLabel jLabel_alarm = new JLabel();
	JTextField jTextField_name = new JTextField();
	JComboBox jComboBox_level = new JComboBox();
	JTextField jTextField_tel = new JTextField();
	JTextField jTextField_mail = new JTextField();
	JComboBox jComboBox_alarm = new JComboBox();
	JPanel jPanel1 = new JPanel();
	JButton jButton_close = new JButton();
	JButton jButton_record = new JButton();

	JLabel jLabel_password1 = new JLabel();
	JPasswordField jPasswordField1 = new JPasswordField();
	JLabel jLabel_password2 = new JLabel();
	JPasswordField jPasswordField2 = new JPasswordField();

	/**
	 * The order of steps matters. jbInit sets fallback button texts, OnInitDialog then replaces
	 * them with property strings, and pack must run before setCenterLocation so that centring uses
	 * the packed size. An exception is only printed, so the dialog can still be shown half built.
	 */
	public ManagerDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);

		try {
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			jbInit();

			OnInitDialog();
			pack();
			HashProperties.setFont(this, SoftPhoneManagerFrame.font);		
			SoftPhoneManagerFrame.setCenterLocation(this);
			this.setResizable(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The combo items are the DBManagerInfo constants. setManager later selects by
	 * setSelectedItem, which on a non-editable JComboBox leaves the selection unchanged when the
	 * stored value equals none of these items.
	 */
	public void OnInitDialog() {
		jComboBox_level.addItem( DBManagerInfo.MANAGER );
		jComboBox_level.addItem( DBManagerInfo.MONITOR );
				
		jComboBox_alarm.addItem( DBManagerInfo.NO_ALARM );
		jComboBox_alarm.addItem( DBManagerInfo.SMS );
		jComboBox_alarm.addItem( DBManagerInfo.MAIL );
		jComboBox_alarm.addItem( DBManagerInfo.SMS_MAIL );
		
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();		
		jButton_record.setPreferredSize(dimension);
		jButton_close.setPreferredSize(dimension);
		// These property strings override the "Record" and "Close" texts set in jbInit, because
		// this method runs after it.
		jButton_record.setText(SoftPhoneManagerFrame.getPropertyString( "static.record", "record" ));
		jButton_close.setText(SoftPhoneManagerFrame.getPropertyString( "static.close", "close" ));
	}

	/**
	 * The grid rows come from gridy, not from the order of the add calls. Row 0 is the ID, 1 is
	 * the password, 2 is the confirmation, 3 is the name, 4 is the level, 5 is the phone, 6 is the
	 * mail, 7 is the alarm, and 8 is the button panel.
	 */
	private void jbInit() throws Exception {
		panel1.setLayout(gridBagLayout1);
		jLabel_id.setText("ID");
		jLabel2_name.setText("Name");
		jLabel4_level.setText("Level");
		jLabel_tel.setText("Tel");
		jLabel_mail.setText("Mail");
		jLabel_alarm.setText("Alarm");
		jButton_close.setText("Close");
		jButton_close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_close_actionPerformed(e);
			}
		});

		jButton_record.setText("Record");
		jButton_record.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_record_actionPerformed(e);
			}
		});

		jLabel_password1.setText("Password");
		jLabel_password2.setText("Password Confirm");
		
		getContentPane().add(panel1);
		jPanel1.add(jButton_record);
		jPanel1.add(jButton_close);
		
		panel1.add(jLabel_id, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		// An ipadx of 200 widens the field by 200 pixels over its preferred width, and ipady 5
		// adds height. A weightx of 1.0 gives column 1 any extra width.
		panel1.add(jTextField_id, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 200, 5));
		panel1.add(jLabel_password2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		
		panel1.add(jPasswordField1, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 200, 5));
		panel1.add(jLabel2_name, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel1.add(jLabel4_level, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel1.add(jLabel_tel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel1.add(jLabel_mail, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel1.add(jLabel_alarm, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		
		panel1.add(jPasswordField2, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 200, 5));
		panel1.add(jComboBox_level, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 200,0));
		panel1.add(jTextField_tel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 200,5));
		panel1.add(jTextField_mail, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 200,5));
		panel1.add(jComboBox_alarm, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 200, 0));

		panel1.add(jTextField_name, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5, 0, 5), 200, 5));
		// A gridwidth of 2 lets the button panel span both columns under the form.
		panel1.add(jPanel1, new GridBagConstraints(0, 8, 2, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5, 0, 5), 0, 0));
		panel1.add(jLabel_password1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
	}

	/**
	 * Edit mode locks the ID field, so an update keeps the same user key. Both password fields are
	 * filled with the stored password, so the match check passes when the user leaves them
	 * untouched.
	 */
	public void setManager(DBManagerInfo manager) {
		managerInfo = manager;

		jTextField_id.setText(managerInfo.user);
		jTextField_id.setEditable(false);

		jPasswordField1.setText(managerInfo.password);
		jPasswordField2.setText(managerInfo.password);
		jTextField_name.setText(managerInfo.name);
		jComboBox_level.setSelectedItem(managerInfo.level);
		jTextField_tel.setText(managerInfo.tel);
		jTextField_mail.setText(managerInfo.mail);
		jComboBox_alarm.setSelectedItem(managerInfo.alarm);
	}

	/**
	 * Checks run in this order: the ID is not blank, the name is not blank, the two passwords are
	 * equal, and for a new manager only, the password is not empty. Any failure shows an error and
	 * returns, so the dialog stays open for correction.
	 */
	public void jButton_record_actionPerformed(ActionEvent e) {
		String id = jTextField_id.getText().trim();
		if (id.length() == 0) {
			JOptionPane.showMessageDialog( this, "User ID Insert Error...", "Manager Dialog", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String name = jTextField_name.getText().trim();
		if (name.length() == 0) {
			JOptionPane.showMessageDialog( this, "User Name Insert Error...", "Manager Dialog", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// getPassword returns a char array, which String.valueOf turns into a String so it can be
		// compared with equals.
		String password1 = String.valueOf(jPasswordField1.getPassword());
		String password2 = String.valueOf(jPasswordField2.getPassword());
		if (password1.equals(password2) == false) {
			JOptionPane.showMessageDialog( this, "Password Match Error...", "Manager Dialog", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// With no stored record this is an insert, so every field, including the ID, is copied
		// from the form.
		if (managerInfo == null) {
			if (password1.length() == 0) {
				JOptionPane.showMessageDialog( this, "Password Insert Error...", "Manager Dialog", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			managerInfo = new DBManagerInfo();
			managerInfo.user = id;
			managerInfo.password = password1;
			managerInfo.name = name;
			managerInfo.level = (String) jComboBox_level.getSelectedItem();
			managerInfo.tel = jTextField_tel.getText().trim();
			managerInfo.mail = jTextField_mail.getText().trim();
			managerInfo.alarm = (String) jComboBox_alarm.getSelectedItem();
			SoftPhoneManagerFrame.managerPanel.insertManager(managerInfo);
		} else {
			// In edit mode, clearing both password fields gives "" equal to "", which passes the
			// match check and keeps the old password instead of storing an empty one.
			if (password1.length() != 0) {
				managerInfo.password = password1;
			}
			
			managerInfo.name = name;
			managerInfo.level = (String) jComboBox_level.getSelectedItem();
			managerInfo.tel = jTextField_tel.getText().trim();
			managerInfo.mail = jTextField_mail.getText().trim();
			managerInfo.alarm = (String) jComboBox_alarm.getSelectedItem();
			// This mutates the same object given to setManager, so the caller's reference sees the
			// new values even before the update is handled.
			SoftPhoneManagerFrame.managerPanel.updateManager(managerInfo);
		}

		// The dialog is only disposed after insertManager or updateManager has been called. Every
		// validation failure returns before this point.
		dispose();
	}

	public void jButton_close_actionPerformed(ActionEvent e) {
		dispose();
	}
}
