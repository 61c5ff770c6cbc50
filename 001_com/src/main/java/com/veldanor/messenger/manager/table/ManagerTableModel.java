/*
 * Read-only model of six columns over DBManagerInfo rows. The columns map, in order, to the user,
 * name, level, tel, mail and alarm fields. The headers remain the English names, since OnTableInit
 * does nothing.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.database.DBManagerInfo;

import javax.swing.table.DefaultTableModel;

class ManagerTableModel extends DefaultTableModel
{
    public ManagerTableModel()
    {
    	addColumn( "ID" );
    	addColumn( "Name" );
    	addColumn( "Level" );
    	addColumn( "Tel" );
    	addColumn( "Mail" );
    	addColumn( "Alarm" );
    	OnTableInit();
    }
    
    public void OnTableInit()
    {
    	
    }
    
    public Object getValueAt( int row, int col )
    {
        // Every row must be a DBManagerInfo, or this cast throws ClassCastException.
        DBManagerInfo db_manager = (DBManagerInfo)getDataVector().elementAt(row);
        switch( col )
        {
        	case 0 : return db_manager.user;
        	case 1 : return db_manager.name;
        	case 2 : return db_manager.level;
        	case 3 : return db_manager.tel;
        	case 4 : return db_manager.mail;
        	case 5 : return db_manager.alarm;
        	// Columns beyond 5 return null.
        	default: return null;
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
        // Needs at least one row and a non-null value in row 0.
        return getValueAt( 0, c ).getClass();
    }
}
