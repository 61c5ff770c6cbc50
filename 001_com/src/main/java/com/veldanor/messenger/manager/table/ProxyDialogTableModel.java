/*
 * Read-only model of six columns over Vector rows. Column 0 holds a time in milliseconds stored as
 * a decimal String. It is formatted by LogManager.getMsDateString each time it is read. The other
 * columns are returned as stored.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.LogManager;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class ProxyDialogTableModel extends DefaultTableModel
{
    public ProxyDialogTableModel()
    {
    	addColumn( "TIME" );
    	addColumn( "METHOD" );
    	addColumn( "FROM HEADER" );
    	addColumn( "TO HEADER" );
    	addColumn( "REQUEST URI" );
    	addColumn( "STATE" );
    	OnTableInit();
    }
    
    /**
     * Empty, so the headers stay the fixed English names.
     */
    public void OnTableInit()
    {
    	
    }
    
    public Object getValueAt( int row, int col )
    {
        Vector v = (Vector)getDataVector().elementAt(row);
        
        switch( col )
        {
        	case 0 :
        	{  
        		// Column 0 must hold a String of digits. A non-numeric String throws
        		// NumberFormatException from Long.parseLong, and a non-String value throws
        		// ClassCastException.
        		String create_time = (String)v.elementAt(col);
        		return LogManager.getMsDateString( Long.parseLong(create_time) );
        	}
        	default:
        		return v.elementAt(col);
        }
    }
    
    public String getString( int row )
    {
        return null;
    }
    
    public boolean isCellEditable( int row, int col )
    {
        return false;
    }
    
    public Class getColumnClass( int c )
    {
        // Reads row 0 through getValueAt, so at least one row is required, and column 0 goes
        // through the same time formatting.
        return getValueAt( 0, c ).getClass();
    }
}
