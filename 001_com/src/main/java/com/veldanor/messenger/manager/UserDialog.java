/*
 * Dialog for adding a user or editing one: ID, password, name, SIP tel, home, office, handphone
 * and mail. With no user loaded, Record validates the input, builds a new DBUser and passes it to
 * databaseUserPanel.insertUser. After setUser, Record updates the loaded object and calls
 * updateUser instead. Either way the fields are then cleared and the dialog returns to add mode
 * without closing, so several users can be entered in a row. Only Close or the window's close
 * button disposes it.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.database.DBUser;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class UserDialog extends JDialog {
	/**
	 * Null means add mode; setUser sets it, and each successful Record resets it to null.
	 */
	public DBUser db_user;
	JPanel panel1 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabel_id = new JLabel();
	JTextField jTextField_id = new JTextField();
	JLabel jLabel2_name = new JLabel();
	JLabel jLabel4_home = new JLabel();
	JLabel jLabel_office = new JLabel();
	JLabel jLabel_handphone = new JLabel();
	JLabel jLabel_mail = new JLabel();
	JTextField jTextField_name = new JTextField();
	JTextField jTextField_office = new JTextField();
	JTextField jTextField_handphone = new JTextField();
	JPanel jPanel1 = new JPanel();
	JButton jButton_close = new JButton();
	JButton jButton_record = new JButton();
	JLabel jLabel_password = new JLabel();
	JPasswordField jPasswordField = new JPasswordField();

	JTextField jTextField_home = new JTextField();
	JTextField jTextField_mail = new JTextField();
	JLabel jLabel_siptel = new JLabel();
	JTextField jTextField_siptel = new JTextField();
	public UserDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		try {
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			// jbInit must come before OnInitDialog so the property texts replace the default
			// button labels, and before setFont so the font reaches every component.
			jbInit();
			OnInitDialog();
			pack();
			HashProperties.setFont(this, SoftPhoneManagerFrame.font);
			SoftPhoneManagerFrame.setCenterLocation(this);
			this.setResizable(true);
			// Pressing Enter triggers Record.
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

	}
	/**
	 * Rows run 0 ID, 1 password, 2 name, 3 SIP tel, 4 home, 5 office, 6 handphone, 7 mail and 8
	 * buttons. Labels sit in column 0; fields sit in column 1 with weightx 1 and 200 px ipadx.
	 */
	private void jbInit() throws Exception {
		panel1.setLayout(gridBagLayout1);
		jLabel_id.setText("ID");
		jLabel2_name.setText("Name");
		jLabel4_home.setText("Home");
		jLabel_office.setText("Office");
		jLabel_handphone.setText("Handphone");
		jLabel_mail.setText("Mail");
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
		jLabel_password.setText("Password");
		jLabel_siptel.setText("SIP Tel");
		getContentPane().add(panel1);
		jPanel1.add(jButton_record, null);
		jPanel1.add(jButton_close, null);
		panel1.add(
			jLabel_id,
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
			jLabel2_name,
			new GridBagConstraints(
				0,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 5, 0, 5),
				0,
				0));
		panel1.add(
			jLabel4_home,
			new GridBagConstraints(
				0,
				4,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 5, 0, 5),
				0,
				0));
		panel1.add(
			jLabel_office,
			new GridBagConstraints(
				0,
				5,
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
			jLabel_handphone,
			new GridBagConstraints(
				0,
				6,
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
			jLabel_mail,
			new GridBagConstraints(
				0,
				7,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5),
				0,
				0));
		// The button panel spans both columns below the last field row.
		panel1.add(
			jPanel1,
			new GridBagConstraints(
				0,
				8,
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
			jLabel_password,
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
		panel1.add(
			jLabel_siptel,
			new GridBagConstraints(
				0,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 5, 0, 5),
				0,
				0));
		panel1.add(
			jTextField_id,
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
				200,
				5));
		panel1.add(
			jPasswordField,
			new GridBagConstraints(
				1,
				1,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				200,
				5));
		panel1.add(
			jTextField_name,
			new GridBagConstraints(
				1,
				2,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				200,
				5));
		panel1.add(
			jTextField_siptel,
			new GridBagConstraints(
				1,
				3,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				200,
				5));
		panel1.add(
			jTextField_home,
			new GridBagConstraints(
				1,
				4,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				200,
				5));
		panel1.add(
			jTextField_office,
			new GridBagConstraints(
				1,
				5,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				200,
				5));
		panel1.add(
			jTextField_handphone,
			new GridBagConstraints(
				1,
				6,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				200,
				5));
		panel1.add(
			jTextField_mail,
			new GridBagConstraints(
				1,
				7,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				200,
				5));
	}
	/**
	 * db_user must be non-null. The ID field is locked because the update branch never writes
	 * db_user.user, so the ID shown always matches the object being edited.
	 */
	public void setUser(DBUser db_user) {
		this.db_user = db_user;
		jTextField_id.setText(db_user.user);
		jTextField_id.setEditable(false);
		// The stored password is loaded into the field, so leaving it unchanged resubmits the same
		// value.
		jPasswordField.setText(db_user.password);
		jTextField_name.setText(db_user.name);
		jTextField_siptel.setText(db_user.sip_tel);
		jTextField_home.setText(db_user.home);
		jTextField_office.setText(db_user.office);
		jTextField_handphone.setText(db_user.handphone);
		jTextField_mail.setText(db_user.mail);

	}
	/**
	 * Checks run in order ID, name, then password (add mode only). Each failure shows an error and
	 * returns, leaving the fields and the mode as they were. For example, an ID of "  bob " is
	 * trimmed and stored as "bob".
	 */
	public void jButton_record_actionPerformed(ActionEvent actionEvent) {
		String user = jTextField_id.getText().trim();
		if (user.length() == 0) {
			JOptionPane.showMessageDialog(this, "User ID Insert Error...", "User Dialog", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String name = jTextField_name.getText().trim();
		if (name.length() == 0) {
			JOptionPane.showMessageDialog(
				this,
				"User Name Insert Error...",
				"User Dialog",
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		// getPassword returns a char array; String.valueOf turns it into a String, and an empty
		// field gives a zero-length string.
		String password = String.valueOf(jPasswordField.getPassword());
		if (db_user == null) {
			// A new user needs a password; an edited user does not.
			if (password.length() == 0) {
				JOptionPane.showMessageDialog(
					this,
					"Password Insert Error...",
					"User Dialog",
					JOptionPane.ERROR_MESSAGE);
				return;
			}

			// A fresh object is built, so nothing typed earlier in add mode carries over.
			db_user = new DBUser();
			db_user.user = user;
			db_user.password = password;
			db_user.name = name;
			db_user.sip_tel = jTextField_siptel.getText().trim();
			db_user.home = jTextField_home.getText().trim();
			db_user.office = jTextField_office.getText().trim();
			db_user.handphone = jTextField_handphone.getText().trim();
			db_user.mail = jTextField_mail.getText().trim();
			SoftPhoneManagerFrame.databaseUserPanel.insertUser(db_user);

		} else {
			// An empty password field keeps the existing one. For example, setUser loads "abc",
			// the field is cleared, and db_user.password stays "abc".
			if (password.length() != 0) {
				db_user.password = password;
			}
			db_user.name = name;
			db_user.sip_tel = jTextField_siptel.getText().trim();
			db_user.home = jTextField_home.getText().trim();
			db_user.office = jTextField_office.getText().trim();
			db_user.handphone = jTextField_handphone.getText().trim();
			db_user.mail = jTextField_mail.getText().trim();
			SoftPhoneManagerFrame.databaseUserPanel.updateUser(db_user);
		}
		// Clearing db_user and unlocking the ID puts the dialog back in add mode. The next Record
		// therefore inserts a new user unless setUser is called again.
		db_user = null;
		jTextField_id.setEditable(true);
		jTextField_id.setText("");
		jPasswordField.setText("");
		jTextField_name.setText("");
		jTextField_siptel.setText("");
		jTextField_home.setText("");
		jTextField_office.setText("");
		jTextField_handphone.setText("");
		jTextField_mail.setText("");
	}
	public void jButton_close_actionPerformed(ActionEvent actionEvent) {
		// The only path that closes the dialog, apart from the window's close button.
		dispose();
	}
}
