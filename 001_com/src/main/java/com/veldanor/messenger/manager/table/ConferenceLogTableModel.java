/*
 * Presents DBConferenceLog records as nine read-only columns, taking most values straight from the
 * record and converting the duration and charge mode to display text. The type column shows one
 * fixed label for every row. OnTableInit replaces the English headers and labels with rc_map text
 * when that map is loaded, and keeps the column order that getValueAt relies on.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.database.DBConferenceLog;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import javax.swing.table.DefaultTableModel;

class ConferenceLogTableModel extends DefaultTableModel
{
	/**
	 * Label shown in the type column for each row, whatever the record holds.
	 */
	String type_conference = "Conference";
	String charge_mode_manager = "manager";
	String charge_mode_member = "member";
	
	public ConferenceLogTableModel() 
	{
		super();
        
    	addColumn("CONFERENCE KEY");
    	addColumn("CONFERENCE TYPE");
    	addColumn("CONFERENCE NAME");
    	addColumn("CREATOR");
    	addColumn("CREATE TIME");
    	addColumn("START TIME");
    	addColumn("END TIME");
    	addColumn("DURATION");
    	addColumn("CHARGE MODE");
        
        OnTableInit();
	}

	public void OnTableInit()
	{
		try
		{
			HashProperties hp = SoftPhoneManagerFrame.rc_map;
			
			if( hp == null)
				return;
			
			// Headers are rebuilt in the same nine-position order as the addColumn calls; a
			// mismatch would put labels over the wrong values.
			columnIdentifiers.clear();
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.key"));
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.type"));
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.name"));
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.creator"));
        	columnIdentifiers.addElement( hp.getProperty( "static.create_time"));
        	columnIdentifiers.addElement( hp.getProperty( "static.start_time"));
        	columnIdentifiers.addElement( hp.getProperty( "static.end_time"));
        	columnIdentifiers.addElement( hp.getProperty( "static.duration"));
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.charge_mode"));
        	
        	type_conference = hp.getProperty( "static.conference.type.conference");
        	charge_mode_manager = hp.getProperty( "static.conference.charge_mode.manager");
        	charge_mode_member = hp.getProperty( "static.conference.charge_mode.member");
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public Object getValueAt( int row, int col)
	{
		// Each entry in the data vector must be a DBConferenceLog.
		DBConferenceLog conferenceLog = (DBConferenceLog)getDataVector().elementAt(row);
		
		switch( col)
		{
			case 0:
				return conferenceLog.key;
			
			case 1:
				// No record field is read here; the type label is the same for every row.
				return type_conference;
			
			case 2:
				return conferenceLog.name;
			
			case 3:
				return conferenceLog.creator_name;
			
			case 4:
				return conferenceLog.create_time;
                
            case 5:
                return conferenceLog.start_time;
                
            case 6:
                return conferenceLog.end_time;
			
			case 7:
				return LogManager.getDurationString(conferenceLog.duration);
			
			case 8:
				// Only a value equal to ConferenceDefinition.charge_manager shows the manager
				// label; any other value shows the member label.
				if( conferenceLog.charge_mode.equals(ConferenceDefinition.charge_manager))
					return charge_mode_manager;
				else
					return charge_mode_member;
				
			default:
				return null;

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
		// The column class is read from the first row's value for that column.
		return getValueAt(0, c).getClass();
	}
	
}
