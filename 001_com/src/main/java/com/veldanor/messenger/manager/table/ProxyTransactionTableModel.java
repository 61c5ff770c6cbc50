/*
 * Presents six fixed columns of proxy transaction rows, each row a Vector whose first element is a
 * millisecond timestamp string. getValueAt formats that timestamp through LogManager, returns
 * every other cell as stored, and no cell is editable.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.LogManager;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
class ProxyTransactionTableModel extends DefaultTableModel 
{
	public ProxyTransactionTableModel() 
	{
		addColumn("TIME");
		addColumn("METHOD");
		addColumn("FROM HEADER");
		addColumn("TO HEADER");
		addColumn("REQUEST URI");
		addColumn("STATE");
		OnTableInit();
	}
	
	public void OnTableInit()
	{
	}
	
	@SuppressWarnings("unchecked")
	public Object getValueAt(int row, int col) 
	{
		switch (col) 
		{
		
		case 0:
			// Column 0 is parsed with Long.parseLong, so a non-numeric string such as "abc" throws
			// NumberFormatException instead of returning a value.
			Vector v=(Vector)getDataVector().elementAt(row);
			String create_time = (String)v.elementAt(col);
			return LogManager.getMsDateString(Long.parseLong(create_time));
		default:
			v=(Vector)getDataVector().elementAt(row);
			return v.elementAt(col);
		}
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
		// The class is taken from row 0, so column 0 reports the type that getMsDateString
		// returns.
		return getValueAt(0, c).getClass();
	}
}
