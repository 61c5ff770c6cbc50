/*
 * Read-only model of nine columns. Each row is a DBUser whose fields fill, in order, the id, name,
 * SIP tel, home, office, handphone, mail, registration date and deletion date. The headers start
 * as English names and are replaced with values from SoftPhoneManagerFrame.rc_map when that map is
 * loaded.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.database.DBUser;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import javax.swing.table.DefaultTableModel;

class DatabaseUserTableModel extends DefaultTableModel
{
    public DatabaseUserTableModel()
    {
    	addColumn( "USER ID" );
    	addColumn( "USER Name" );
    	addColumn( "SIP TEL" );
    	addColumn( "HOME" );
    	addColumn( "OFFICE" );
    	addColumn( "HANDPHONE" );
    	addColumn( "MAIL" );
    	addColumn( "Reg Date" );
    	addColumn( "Del Date" );
    	OnTableInit();
    }
    
    public void OnTableInit()
    {
    	try
    	{
    		HashProperties hp = SoftPhoneManagerFrame.rc_map;
    		// If the resource map is not loaded yet, the English headers from the constructor are
    		// kept.
    		if( hp == null )return;
    		
    		// The nine keys must stay in the same order as the getValueAt cases, because header n
    		// labels case n.
    		columnIdentifiers.clear();
    		columnIdentifiers.addElement( hp.getProperty( "static.user_id" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.user_name" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.sip_tel" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.home" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.office" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.handphone" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.mail" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.reg_date" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.del_date" ) );
    	}
    	catch( Exception e )
    	{
    		// A failure is only printed. If it happens after the clear, fewer than nine headers
    		// may remain.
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
        	case 2 : return db_user.sip_tel;
        	case 3 : return db_user.home;
        	case 4 : return db_user.office;
        	case 5 : return db_user.handphone;
        	case 6 : return db_user.mail;
        	case 7 : return db_user.reg_date;
        	case 8 : return db_user.del_date;
        	// Column indexes outside 0 to 8 return null.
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
        // The class is taken from row 0's value, so this needs a row and a non-null value in that
        // column.
        return getValueAt( 0, c ).getClass();
    }
}
