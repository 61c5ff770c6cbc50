/*
 * Holds conference user rows as Vectors of four values and returns them as stored, except the join
 * mode, which becomes a localized or English label. OnTableInit runs from the constructor and
 * loads header and label text from rc_map when that map is present.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.conference.UserChannelInfo;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class ConferenceUserTableModel extends DefaultTableModel
{
	/**
	 * Join-mode labels returned by getValueAt for column 1.
	 */
	String join_mode_manager = "manager";
	String join_mode_member = "member";
	String join_mode_visitor = "visitor";
	
	public ConferenceUserTableModel() 
	{
		super();
        
		addColumn("USER ID");
    	addColumn("JOIN MODE");
        addColumn("START TIME");
    	addColumn("USER IP");
        
        OnTableInit();
	}

	/**
	 * Replaces the four English headers with rc_map labels in the same order, and loads the
	 * join-mode labels. If rc_map is null, the headers and the labels stay English.
	 */
	public void OnTableInit()
	{
		try
		{
			HashProperties hp = SoftPhoneManagerFrame.rc_map;
			
			if( hp == null)
				return;
			
			// The new headers must keep the addColumn order, because getValueAt picks values by
			// position.
			columnIdentifiers.clear();
        	columnIdentifiers.addElement( hp.getProperty( "static.user_id"));
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.join_mode"));
        	columnIdentifiers.addElement( hp.getProperty( "static.start_time"));
        	columnIdentifiers.addElement( hp.getProperty( "static.user_ip"));
        	        	
        	join_mode_manager = hp.getProperty( "static.conference.join_mode.manager");
        	join_mode_member = hp.getProperty( "static.conference.join_mode.member");
        	join_mode_visitor = hp.getProperty( "static.conference.join_mode.visitor");
		}
		catch( Exception e)
		{
			// A failure is printed and stops loading, leaving later labels unchanged.
			e.printStackTrace();
		}
	}
	
	public Object getValueAt( int row, int col)
	{
		// Each row entry must be a Vector with at least four elements, in column order.
		Vector v = (Vector)getDataVector().elementAt(row);
		
		switch( col)
		{
			case 1:
				String join_mode = (String)v.elementAt(col);
				// Manager and visitor have their own labels. Any other mode shows the member label.
				if( join_mode.equals(UserChannelInfo.managerMode))
					return join_mode_manager;
				else if( join_mode.equals(UserChannelInfo.visitorMode))
					return join_mode_visitor;
				else
					return join_mode_member;
			
			default:
				// User ID, start time and user IP are shown exactly as stored.
				return v.elementAt(col);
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
		// Column classes come from the first row.
		return getValueAt(0, c).getClass();
	}
	
}
