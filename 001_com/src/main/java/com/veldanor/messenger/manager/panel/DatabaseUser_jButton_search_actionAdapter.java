/*
 * Passes the search button's action event on to DatabaseUserPanel.jButton_search_actionPerformed.
 * DatabaseUserPanel.jbInit registers it on that button.
 */
package com.veldanor.messenger.manager.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DatabaseUser_jButton_search_actionAdapter implements ActionListener 
{
	private DatabaseUserPanel adaptee;
	DatabaseUser_jButton_search_actionAdapter(DatabaseUserPanel adaptee) 
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent actionEvent) 
	{
		adaptee.jButton_search_actionPerformed(actionEvent);
	}
}
