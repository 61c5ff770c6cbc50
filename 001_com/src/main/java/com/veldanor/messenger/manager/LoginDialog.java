/*
 * Collects a login ID and password. Connect stores both trimmed values in the public user and
 * password fields and closes the dialog only when both are non-empty, while close just disposes
 * it. Button captions come from property strings with English defaults, and connect is the root
 * pane's default button, so Enter submits.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.HashProperties;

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
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {
	/**
	 * Null until connect is first pressed. After a rejected attempt it can hold an empty string
	 * even if the dialog is then closed, so empty text does not mean a successful login.
	 */
	public  String user;
	public  String password;

	JPanel panel1 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabel_id = new JLabel();
	JTextField jTextField_id = new JTextField();
	JLabel jLabel_password = new JLabel();
	JPasswordField jPasswordField = new JPasswordField();
	JPanel jPanel1 = new JPanel();
	JButton jButton_close = new JButton();
	JButton jButton_connect = new JButton();

	public LoginDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		try {
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			jbInit();
			// Runs after jbInit so its property-based captions replace the fixed ones set there.
			// pack then sizes the dialog to its contents, replacing the 500x250 set in jbInit.
			OnInitDialog();
			pack();

			HashProperties.setFont(this, SoftPhoneManagerFrame.font);

			SoftPhoneManagerFrame.setCenterLocation(this);
			this.setResizable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void OnInitDialog() {
		// Both buttons get the same shared size so they line up in the button row.
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
		jButton_connect.setPreferredSize(dimension);
		jButton_close.setPreferredSize(dimension);

		jButton_connect.setText (SoftPhoneManagerFrame.getPropertyString("static.connect", "connect"));
		jButton_close.setText   (SoftPhoneManagerFrame.getPropertyString("static.close", "close"));
		this.getRootPane().setDefaultButton(jButton_connect);
	}

	private void jbInit() throws Exception {
		this.setSize(500, 250);
		panel1.setLayout(gridBagLayout1);
		jLabel_id.setText("ID");
		jLabel_password.setText("Password");
		jButton_close.setText("close");
		jButton_close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				jButton_cancel_actionPerformed(actionEvent);
			}
		});
		jButton_connect.setText("connect");
		jButton_connect.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {
				jButton_connect_actionPerformed(actionEvent);
			}
		});
		this.getContentPane().add(panel1);
		jPanel1.add(jButton_connect);
		jPanel1.add(jButton_close);
		panel1.add(jLabel_password, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel1.add(jLabel_id, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel1.add(jPanel1, new GridBagConstraints(0, 3, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel1.add(jPasswordField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 100, 5));
		panel1.add(jTextField_id, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 100, 5));
	}

	public void jButton_connect_actionPerformed(ActionEvent actionEvent) {
		user = jTextField_id.getText().trim();
		// trim also strips leading and trailing spaces from the password, so " abc " is stored as
		// "abc".
		password = String.valueOf(jPasswordField.getPassword()).trim();
		// Empty input leaves the dialog open with no message, and the fields keep the values just
		// assigned.
		if (user.equals("")) return;
		if (password.equals("")) return;

		dispose();
	}

	public void jButton_cancel_actionPerformed(ActionEvent actionEvent) {
		dispose();
	}
}
