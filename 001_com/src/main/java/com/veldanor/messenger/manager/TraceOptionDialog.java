/*
 * Dialog that collects an optional phone filter and an optional IP filter for a trace, then
 * closes. The caller reads traceFlag, phone and ip after it is disposed. Start sets traceFlag and
 * copies each filter only when its box is checked and its trimmed text is not empty. Close, or
 * closing the window, leaves traceFlag false.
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TraceOptionDialog extends JDialog {
	/**
	 * Stays false unless Start was pressed, so the caller can tell Start from Close.
	 */
	public boolean traceFlag = false;
	/**
	 * Each stays null unless its checkbox was checked and its trimmed text was non-empty when
	 * Start was pressed.
	 */
	public String phone, ip;
	JPanel panel1 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JTextField jTextField_phone = new JTextField();
	JPanel jPanel1 = new JPanel();
	JButton jButton_close = new JButton();
	JButton jButton_start = new JButton();
	JCheckBox jCheckBox_phone = new JCheckBox();
	JCheckBox jCheckBox_IP = new JCheckBox();
	JTextField jTextField_IP = new JTextField();
	public TraceOptionDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		try {
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			jbInit();
			OnInitDialog();
			// pack() sizes the window from preferred sizes, which include the 200 px ipadx given
			// to both text fields.
			pack();
			HashProperties.setFont(this, SoftPhoneManagerFrame.font);
			SoftPhoneManagerFrame.setCenterLocation(this);
			this.setResizable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs after jbInit so these property texts replace the English button defaults.
	 */
	private void OnInitDialog() {
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
		jButton_start.setPreferredSize(dimension);
		jButton_close.setPreferredSize(dimension);
		jButton_start.setText(SoftPhoneManagerFrame.getPropertyString("static.start", "start"));
		jButton_close.setText(SoftPhoneManagerFrame.getPropertyString("static.close", "close"));
	}
	private void jbInit() throws Exception {
		panel1.setLayout(gridBagLayout1);
		jButton_close.setText("Close");
		jButton_close.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				jButton_close_actionPerformed(actionEvent);
			}
		});
		jButton_start.setText("Start");
		jButton_start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_start_actionPerformed(e);
			}
		});
		jCheckBox_phone.setText("phone");
		jCheckBox_IP.setText("IP");
		getContentPane().add(panel1);
		jPanel1.add(jButton_start, null);
		jPanel1.add(jButton_close, null);
		// Column 1 holds the text fields with weightx 1, so they take any extra width; column 0
		// holds the checkboxes.
		panel1.add(
			jTextField_phone,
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
			jCheckBox_phone,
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
			jTextField_IP,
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
				200,
				5));
		// The button panel spans both columns in row 2 and has no top inset.
		panel1.add(
			jPanel1,
			new GridBagConstraints(
				0,
				2,
				2,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 0, 5),
				0,
				0));
		panel1.add(
			jCheckBox_IP,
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
	}
	public void jButton_close_actionPerformed(ActionEvent actionEvent) {
		dispose();
	}
	/**
	 * traceFlag is set even when no filter is given. For example, phone checked with "  1234 "
	 * gives phone "1234"; phone checked but blank leaves phone unchanged; IP unchecked leaves ip
	 * unchanged.
	 */
	public void jButton_start_actionPerformed(ActionEvent e) {
		traceFlag = true;
		if (jCheckBox_phone.isSelected()) {
			if (jTextField_phone.getText().trim().length() > 0) {
				phone = jTextField_phone.getText().trim();
			}
		}
		if (jCheckBox_IP.isSelected()) {
			if (jTextField_IP.getText().trim().length() > 0) {
				ip = jTextField_IP.getText().trim();
			}
		}
		dispose();
	}
}
