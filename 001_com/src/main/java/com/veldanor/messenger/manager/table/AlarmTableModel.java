/*
 * Supplies the five alarm columns for AlarmTable, reading each row as an Alarm object and
 * returning one of its fields per column; every cell is read-only.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.Alarm;

import javax.swing.table.DefaultTableModel;

class AlarmTableModel extends DefaultTableModel
{
	String charge_mode_manager;
	String charge_mode_member;
	
	public AlarmTableModel() 
	{
		super();
        
		addColumn("TIME");
    	addColumn("CLASS");
    	addColumn("SOURCE");
    	addColumn("SOURCE IP");
        addColumn("MSG");
        
        OnTableInit();
	}

	public void OnTableInit()
	{
	}
	
	public Object getValueAt( int row, int col)
	{
		// Each row entry must be an Alarm; any other object type fails this cast.
		Alarm alarm = (Alarm)getDataVector().elementAt(row);
		
		switch( col)
		{
			case 0:
				return alarm.time;
				
			case 1:
				return alarm.getLevel();
				
			case 2:
				return alarm.source;
				
			case 3:
				return alarm.source_ip;
                
            case 4:
                return alarm.msg;
                
			default:
				return null;

		}
		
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
		// The class comes from the value in row 0, so each column is typed by the first alarm's
		// field.
		return getValueAt(0, c).getClass();
	}
	
}
