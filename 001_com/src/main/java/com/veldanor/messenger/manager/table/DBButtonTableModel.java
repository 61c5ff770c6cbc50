/*
 * Table model whose rows are whole DBButton objects held in the data vector. getValueAt turns each
 * object into four cells: the name, a type label, a position label and the url. Header names and
 * the type and position labels come from the shared SoftPhoneManagerFrame.rc_map properties when
 * that map exists. Otherwise the English headers from the constructor remain and the labels stay
 * null. No cell is editable.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.database.DBButton;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import javax.swing.table.DefaultTableModel;

class DBButtonTableModel extends DefaultTableModel
{
    /**
     * Labels shown in place of the raw type and position values. Only OnTableInit assigns them, so
     * they are null until rc_map has been loaded.
     */
    private String button_type_link, button_type_event;
	private String button_position_left, button_position_bottom;
	
	public DBButtonTableModel()
    {
		addColumn( "NAME" );
		addColumn( "TYPE" );
		addColumn( "POSITION" );
    	addColumn( "URL" );
    	// Runs after addColumn, so the four default headers already exist when OnTableInit
    	// replaces them.
    	OnTableInit();
    }
    
    public void OnTableInit()
    {
    	try
    	{
    		HashProperties hp = SoftPhoneManagerFrame.rc_map;
    		if( hp == null )return;
    		
    		// Editing columnIdentifiers directly renames the headers but fires no structure event.
    		// The column count stays four.
    		columnIdentifiers.clear();
    		columnIdentifiers.addElement( hp.getProperty( "static.button.name" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.button.type" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.button.position" ) );
    		columnIdentifiers.addElement( hp.getProperty( "static.button.url" ) );
    		
    		button_type_link = hp.getProperty( "static.button.type.link" );
    		button_type_event = hp.getProperty( "static.button.type.event" );
    		button_position_left = hp.getProperty( "static.button.position.left" );
    		button_position_bottom = hp.getProperty( "static.button.position.bottom" );
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    }
    
    public Object getValueAt( int row, int col )
    {
        // Every row object must be a DBButton, or this cast throws ClassCastException.
        DBButton btn = (DBButton)getDataVector().elementAt(row);
        switch( col )
        {
        	case 0 : return btn.name;
        	// Any type other than DBButton.type_link shows the event label.
        	case 1 : if( btn.type.equals(DBButton.type_link) )
        		     {
        				return button_type_link;
        			 }
        			 else
        			 {
        				return button_type_event; 
        			 }
        	// Any position other than DBButton.position_left shows the bottom label.
        	case 2 : if( btn.position.equals(DBButton.position_left) )
	   		         {
        				return button_position_left;
        			 }
	   		         else
	   		         {
	   		        	return button_position_bottom;     
	   		         }
        	case 3 : return btn.url;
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
        // The column class is read from row 0, so this needs at least one row and a non-null value
        // in that column.
        return getValueAt( 0, c ).getClass();
    }
}
