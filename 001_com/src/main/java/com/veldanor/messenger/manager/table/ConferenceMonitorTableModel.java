/*
 * Holds conference monitor rows as Vectors and returns each cell as the Vector element at that
 * column's position; there are five columns and none can be edited.
 */
package com.veldanor.messenger.manager.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class ConferenceMonitorTableModel extends DefaultTableModel
{
	public ConferenceMonitorTableModel() 
	{
		super();
        
		addColumn("USER");
    	addColumn("AUDIO_RECV");
    	addColumn("AUDIO_SEND");
    	addColumn("VIDEO_RECV");
    	addColumn("VIDEO_SEND");
        
        OnTableInit();
	}

	public void OnTableInit()
	{
	}
	
	public Object getValueAt( int row, int col)
	{
		Vector v = (Vector)getDataVector().elementAt(row);
		
		return v.elementAt(col);
	}
	
	public String getString( int row)
	{
		return null;
	}
	
	public boolean isCellEditable(int row, int column) 
	{
		return false;
	}
	
	public Class getColumnClass( int c)
	{
		// Each column is typed by the value found in row 0.
		return getValueAt(0, c).getClass();
	}
	
}
