/*
 * Shows SIP messages in five read-only columns, reading each cell from a field of the
 * SIPMessageVector stored as the row element.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.manager.SIPMessageVector;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
class SIPMessageTableModel extends DefaultTableModel 
{
	public SIPMessageTableModel() 
	{
		addColumn("Time");
		addColumn("METHOD");
		addColumn("Call-ID");
		addColumn("From");
		addColumn("To");
		OnTableInit();
	}
	
	public void OnTableInit()
	{
	}
	
	public Object getValueAt(int row, int col) 
	{
		// Rows must be SIPMessageVector instances, not the Vectors that DefaultTableModel.addRow
		// builds, or this cast throws ClassCastException.
		SIPMessageVector list=(SIPMessageVector)getDataVector().elementAt(row);
		
		switch (col) 
		{
		case 0:
			return list.Time;
		case 1:
			return list.Method;
		case 2:
			return list.CallId;
		case 3:
			return list.From;
		case 4:
			return list.To;
		}
		// Any column outside 0 to 4 yields null.
		return null;
	}
	
	public String getString(int row)
	{
		return null;
	}
	
	public boolean isCellEditable(int row, int col) 
	{
		return false;
	}

	public Class getColumnClass(int c)
	{
		return getValueAt(0, c).getClass();
	}
}
