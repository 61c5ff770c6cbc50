/*
 * Turns DBUserLog records into seven read-only display columns. Time and duration values lose
 * their last character before display. The join mode and finish code become labels, and an error
 * finish code is shown with a detail label after a slash. The labels start in English or as null,
 * OnTableInit replaces them with rc_map text when that map is loaded, and getValueAt reads them on
 * every call.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.database.DBUserLog;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import javax.swing.table.DefaultTableModel;

class ConferenceUserLogTableModel extends DefaultTableModel
{
	/**
	 * Join-mode labels; getValueAt shows the manager label for manager rows and the member label
	 * for all others.
	 */
	String join_mode_manager = "manager";
	String join_mode_member = "member";
	String join_mode_visitor = "visitor";
	
	/**
	 * Labels for who or what finished the call, chosen by cfr_code in column 5.
	 */
	String cfr_code_caller = "caller";
	String cfr_code_callee = "callee";
	String cfr_code_error = "error";
	String cfr_code_manager = "manager";
	String cfr_code_system = "system";
	
	/**
	 * Detail labels appended after the error label; they have no English default.
	 */
	String cfr_detail_balance_expired;
	String cfr_detail_no_balance;
	String cfr_detail_no_answer;
	String cfr_detail_busy;
	String cfr_detail_error_response;
	String cfr_detail_new_call_accepted;
	String cfr_detail_call_setup_error;
	
	/**
	 * Registers the seven English headers, which OnTableInit may then overwrite along with the
	 * labels.
	 */
	public ConferenceUserLogTableModel() 
	{
		super();
        
		addColumn("USER ID");
    	addColumn("JOIN MODE");
        addColumn("START TIME");
        addColumn("END TIME");
        addColumn("DURATION");
        addColumn("CFR CODE");
    	addColumn("USER IP");
        
        OnTableInit();
	}

	/**
	 * Loads localized headers from rc_map, along with the labels for join modes, finish codes and
	 * error details. When rc_map is null the English headers and labels stay, and the error
	 * detail labels stay null.
	 */
	public void OnTableInit()
	{
		try
		{
			HashProperties hp = SoftPhoneManagerFrame.rc_map;
			
			if( hp == null)
				return;
			
			// Rebuilt in the same order as the addColumn calls above, since getValueAt switches on
			// column position.
			columnIdentifiers.clear();
        	columnIdentifiers.addElement( hp.getProperty( "static.user_id"));
        	columnIdentifiers.addElement( hp.getProperty( "static.conference.join_mode"));
        	columnIdentifiers.addElement( hp.getProperty( "static.start_time"));
        	columnIdentifiers.addElement( hp.getProperty( "static.end_time"));
        	columnIdentifiers.addElement( hp.getProperty( "static.duration"));
        	columnIdentifiers.addElement( hp.getProperty( "static.cfr_code"));
        	columnIdentifiers.addElement( hp.getProperty( "static.user_ip"));
        	        	
        	join_mode_manager = hp.getProperty( "static.conference.join_mode.manager");
        	join_mode_member = hp.getProperty( "static.conference.join_mode.member");
        	join_mode_visitor = hp.getProperty( "static.conference.join_mode.visitor");
        	
        	cfr_code_caller = hp.getProperty( "static.cfr_code.caller");
        	cfr_code_callee = hp.getProperty( "static.cfr_code.callee");
        	cfr_code_error = hp.getProperty( "static.cfr_code.error");
        	cfr_code_manager = hp.getProperty( "static.cfr_code.manager");
        	cfr_code_system = hp.getProperty( "static.cfr_code.system"); 
        	
        	cfr_detail_balance_expired = hp.getProperty( "static.cfr_detail.balance_expired");
        	cfr_detail_no_balance = hp.getProperty( "static.cfr_detail.no_balnce");
        	cfr_detail_no_answer = hp.getProperty( "static.cfr_detail.no_answer");
        	cfr_detail_busy = hp.getProperty( "static.cfr_detail.busy");
        	cfr_detail_error_response = hp.getProperty( "static.cfr_detail.error_response");
        	cfr_detail_new_call_accepted = hp.getProperty( "static.cfr_detail.new_call_accepted");
        	cfr_detail_call_setup_error = hp.getProperty( "static.cfr_detail.call_setup_error");
		}
		catch( Exception e)
		{
			// An exception is printed, and any labels not yet reached keep their previous values.
			e.printStackTrace();
		}
	}
	
	public Object getValueAt( int row, int col)
	{
		// Each data entry must be a DBUserLog.
		DBUserLog userLog = (DBUserLog)getDataVector().elementAt(row);
		
		switch( col)
		{
			case 0:
				return userLog.user;
				
			case 1:
				// Any room user type other than DBUserLog.manager shows the member label, whatever
				// its value.
				if( userLog.room_user_type.equals(DBUserLog.manager))
					return join_mode_manager;
				else
					return join_mode_member;
                
            case 2:
                // stored values carry one trailing character that is cut off for display
                return userLog.start_time.substring(0, userLog.start_time.length()-1);
            
            case 3:
                return userLog.end_time.substring(0, userLog.end_time.length()-1);
            
            case 4:
				// The duration is trimmed the same way before formatting, so a stored value of
				// length 4 is passed on as its first 3 characters.
				return LogManager.getDurationString(userLog.duration.substring(0, userLog.duration.length()-1));
				
				
			case 5:
				// The finish code is checked against each DBUserLog constant in turn; a code
				// matching none of them shows the literal CFR CODE ERROR.
				if( userLog.cfr_code.equals(DBUserLog.FINISHED_BY_CALLER))
                    return cfr_code_caller;
                else if( userLog.cfr_code.equals(DBUserLog.FINISHED_BY_CALLEE))
                    return cfr_code_callee;
                else if( userLog.cfr_code.equals(DBUserLog.FINISHED_BY_MANAGER))
                    return cfr_code_manager;
                else if( userLog.cfr_code.equals(DBUserLog.FINISHED_BY_SYSTEM))
                    return cfr_code_system;
                else if( userLog.cfr_code.equals(DBUserLog.FINISHED_BY_ERROR))
                {
                	// For error finishes the detail picks the second part, so a BUSY detail gives
                	// the error label, a slash, then the busy label; while rc_map is null that
                	// second part is the text null.
                	if( userLog.cfr_detail.equals(DBUserLog.BALNCE_EXPIRED))
                		return cfr_code_error + "/" + cfr_detail_balance_expired;
                	else if( userLog.cfr_detail.equals(DBUserLog.NO_BALANCE))
                		return cfr_code_error + "/" + cfr_detail_no_balance;
                	else if( userLog.cfr_detail.equals(DBUserLog.NO_ANSWER))
                		return cfr_code_error + "/" + cfr_detail_no_answer;
                	else if( userLog.cfr_detail.equals(DBUserLog.BUSY))
                		return cfr_code_error + "/" + cfr_detail_busy;
                	else if( userLog.cfr_detail.equals(DBUserLog.ERROR_RESPONSE))
                		return cfr_code_error + "/" + cfr_detail_error_response;
                	else if( userLog.cfr_detail.equals(DBUserLog.NEW_CALL_ACCEPTED))
                		return cfr_code_error + "/" + cfr_detail_new_call_accepted;
                	else if( userLog.cfr_detail.equals(DBUserLog.CALL_SETUP_ERROR))
                		return cfr_code_error + "/" + cfr_detail_call_setup_error;
                }
                else
                	return "CFR CODE ERROR";
				
			case 6:
				return userLog.user_ip;
				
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
		// Each column's class is that of row 0's value.
		return getValueAt(0, c).getClass();
	}
	
}
