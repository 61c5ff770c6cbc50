/*
 * Small non-modal dialog owned by the given frame. It shows two fixed labels above an OK button
 * and listens to that button itself, disposing the dialog when the button is pressed.
 */
package com.veldanor.messenger.manager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Help > About: product name and version, closed with OK.
 */
public class SoftPhoneManagerFrame_AboutBox extends JDialog implements ActionListener
{
	JButton button1 = new JButton("OK");

	public SoftPhoneManagerFrame_AboutBox(Frame parent)
	{
		super(parent, "About");
		JPanel labels = new JPanel(new GridLayout(0, 1));
		labels.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		labels.add(new JLabel("Soft Phone Manager"));
		labels.add(new JLabel("Version 1.0"));
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(button1);
		button1.addActionListener(this);
		getContentPane().add(labels, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setResizable(false);
		// pack sizes the dialog to fit its labels and button, and setResizable(false) keeps that
		// size; the caller still positions the dialog and makes it visible.
		pack();
	}

	public void actionPerformed(ActionEvent e)
	{
		dispose();
	}
}
