/*
 * Read-only model of four fixed English columns. Each row is a Vector whose element at the column
 * index is returned unchanged.
 */
package com.veldanor.messenger.manager.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class ManagerStatusTableModel extends DefaultTableModel
{
    public ManagerStatusTableModel()
    {
    	addColumn( "User ID" );
    	addColumn( "User Level" );
    	addColumn( "Time" );
    	addColumn( "IP" );
    	OnTableInit();
    }
    
    /**
     * Has no body, so the headers stay as the names added in the constructor.
     */
    public void OnTableInit()
    {
    	
    }
    
    public Object getValueAt( int row, int col )
    {
        Vector v = (Vector)getDataVector().elementAt(row);
        // Uses the column index directly on the row vector, so each row needs at least four
        // elements.
        return v.elementAt(col);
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
        // Class comes from row 0, so at least one row is required.
        return getValueAt( 0, c ).getClass();
    }
}
