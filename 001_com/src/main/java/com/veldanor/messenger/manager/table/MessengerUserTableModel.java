/*
 * Read-only model of six columns. Each row is a Vector of cell values in column order: id, name,
 * SIP tel, login time, IP and status. The header names are replaced from
 * SoftPhoneManagerFrame.rc_map when that map is loaded; otherwise the English names stay.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class MessengerUserTableModel extends DefaultTableModel
{
    public MessengerUserTableModel()
    {
    	addColumn( "USER ID" );
    	addColumn( "USER NAME" );
    	addColumn( "SIP TEL" );
    	addColumn( "LOGIN TIME" );
    	addColumn( "USER IP" );
    	addColumn( "USER STATUS" );
    	OnTableInit();
    }
    
    public void OnTableInit()
    {
    	try
    	{
    		HashProperties hp = SoftPhoneManagerFrame.rc_map;
    		// Without the resource map, the constructor's English headers are kept.
    		if( hp == null )return;
    		
    		// The six keys must match the element order of the row vectors, since getValueAt
    		// indexes those vectors by column.
    		columnIdentifiers.clear();
    		columnIdentifiers.addElement( hp.getProperty( "static.user_id" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.user_name" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.sip_tel" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.login_time" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.user_ip" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.user_status" ) );
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    }
    
    public Object getValueAt( int row, int col )
    {
        Vector vector        = (Vector)getDataVector().elementAt(row);
        
        // Each row vector needs at least six elements, or elementAt throws
        // ArrayIndexOutOfBoundsException.
        return vector.elementAt(col);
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
        // Depends on a first row existing, with a non-null value in that column.
        return getValueAt( 0, c ).getClass();
    }
}
