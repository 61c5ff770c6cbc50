/*
 * Table model with two fixed columns, key and contact; each cell is read by column position from
 * its row Vector, and no cell is editable.
 */
package com.veldanor.messenger.manager.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only model whose rows are Vectors of registration key and contact.
 */
class ProxyRegistrationTableModel extends DefaultTableModel
{
    public ProxyRegistrationTableModel()
    {
    	addColumn( "Key" );
    	addColumn( "Contact" );
    }
    
    public Object getValueAt( int row, int col )
    {
        Vector v = (Vector)getDataVector().elementAt(row);
        return v.elementAt(col);
    }
    
    public boolean isCellEditable( int row, int col )
    {
        return false;
    }
}
