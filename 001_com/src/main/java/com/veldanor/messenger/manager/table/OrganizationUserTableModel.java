/*
 * Read-only model over DBUser rows with two declared columns, the user id and the name. The header
 * names are replaced from SoftPhoneManagerFrame.rc_map when that map is loaded. Otherwise the
 * English names stay.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.database.DBUser;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import javax.swing.table.DefaultTableModel;

class OrganizationUserTableModel extends DefaultTableModel
{
    public OrganizationUserTableModel()
    {
    	addColumn( "USER ID" );
    	addColumn( "USER Name" );
    	OnTableInit();
    }
    
    public void OnTableInit()
    {
    	try
    	{
    		HashProperties hp = SoftPhoneManagerFrame.rc_map;
    		// Without the resource map, the constructor's English headers are kept.
    		if( hp == null )return;
    		
    		// Two keys fill two headers, in the same order as getValueAt cases 0 and 1.
    		columnIdentifiers.clear();
    		columnIdentifiers.addElement( hp.getProperty( "static.user_id" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.user_name" ) );
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    }
    
    public Object getValueAt( int row, int col )
    {
        // Every row must be a DBUser, or this cast throws ClassCastException.
        DBUser db_user = (DBUser)getDataVector().elementAt(row);
        switch( col )
        {
        	case 0 : return db_user.user;
        	case 1 : return db_user.name;
        	// Only two columns are declared, so the table asks for column 2 only if a third column
        	// is added.
        	case 2 : return db_user.org_name;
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
        // Needs at least one row, with a non-null value in row 0.
        return getValueAt( 0, c ).getClass();
    }
}
