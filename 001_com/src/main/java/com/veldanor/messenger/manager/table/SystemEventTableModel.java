/*
 * Table model whose rows are DBSystemEvent objects instead of Vectors. Headers come from
 * properties with English fallbacks, column 0 shows the sender and column 1 the title, and no cell
 * is editable.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.database.DBSystemEvent;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only model of DBSystemEvent objects: sender and title. The message shows below the table.
 */
class SystemEventTableModel extends DefaultTableModel
{
    public SystemEventTableModel()
    {
    	addColumn( SoftPhoneManagerFrame.getPropertyString( "static.event.sender", "Sender" ) );
    	addColumn( SoftPhoneManagerFrame.getPropertyString( "static.event.title", "Title" ) );
    }
    
    public Object getValueAt( int row, int col )
    {
        // Rows must be placed in the data vector as DBSystemEvent objects; any other element fails
        // this cast.
        DBSystemEvent event = (DBSystemEvent)getDataVector().elementAt(row);
        switch( col )
        {
        	case 0 : return event.sender;
        	case 1 : return event.title;
        	default: return null;
        }
    }
    
    public boolean isCellEditable( int row, int col )
    {
        return false;
    }
}
