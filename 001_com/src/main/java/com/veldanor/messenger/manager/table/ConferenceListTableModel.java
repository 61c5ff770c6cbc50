/*
 * Holds conference rows as Vectors of eight values and turns some of them into display text. The
 * charge mode becomes a label, and the start and end times, stored as millisecond strings, become
 * formatted dates. Headers and charge-mode labels start in English, and OnTableInit swaps in
 * rc_map text when that map is loaded.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import java.util.Calendar;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class ConferenceListTableModel extends DefaultTableModel
{
	/**
	 * Display labels for the two charge modes; OnTableInit may replace them with localized text.
	 */
	String charge_mode_manager = "manager";
	String charge_mode_member = "member";
	
	public ConferenceListTableModel() 
	{
		super();
        
    	addColumn("CONFERENCE KEY");
    	addColumn("CONFERENCE TYPE");
    	addColumn("CONFERENCE NAME");
    	addColumn("CREATOR");
    	addColumn("CHARGE MODE");
    	addColumn("CREATE TIME");
    	addColumn("START TIME");
    	addColumn("END TIME");
        
        OnTableInit();
	}

	public void OnTableInit()
	{
		try
		{
			HashProperties hp = SoftPhoneManagerFrame.rc_map;
			
			if( hp == null)
				return;
			
			// The new headers must follow the addColumn order, since getValueAt switches on column
			// position.
			columnIdentifiers.clear();
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.key"));
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.type"));
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.name"));
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.creator"));
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.charge_mode"));
        	columnIdentifiers.addElement( hp.getProperty( "static.create_time"));
        	columnIdentifiers.addElement( hp.getProperty( "static.start_time"));
        	columnIdentifiers.addElement( hp.getProperty( "static.end_time"));
        	
        	charge_mode_manager = hp.getProperty( "static.conference.charge_mode.manager");
        	charge_mode_member = hp.getProperty( "static.conference.charge_mode.member");
		}
		catch( Exception e)
		{
			// An exception is printed and leaves the headers and labels as they were set up to
			// that point.
			e.printStackTrace();
		}
	}
	
	public Object getValueAt( int row, int col)
	{
		Vector v = (Vector)getDataVector().elementAt(row);
		
		switch( col)
		{
			case 4:
				String charge_mode = (String)v.elementAt(col);
				// Only the manager constant gets the manager label; every other stored value shows
				// as member.
				if( charge_mode.equals(ConferenceDefinition.charge_manager))
					return charge_mode_manager;
				else 
					return charge_mode_member;
			
			case 6:
				String start_time = (String)v.elementAt(col);
				Calendar cal = Calendar.getInstance();
				// For example "1000" is one second after the epoch; a non-numeric string makes
				// parseLong throw NumberFormatException.
				cal.setTimeInMillis(Long.parseLong(start_time));
				return LogManager.getMsDateString(cal.getTime());
			
			case 7:
				String end_time = (String)v.elementAt(col);
				cal = Calendar.getInstance();
				cal.setTimeInMillis(Long.parseLong(end_time));
				return LogManager.getMsDateString(cal.getTime());
				
			default:
				// Columns 0 to 3 and 5, including the creation time, are returned unchanged.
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
		return getValueAt(0, c).getClass();
	}
	
}
