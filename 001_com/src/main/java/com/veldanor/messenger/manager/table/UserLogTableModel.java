/*
 * Displays call detail records, one DBUserLog per row, in thirteen read-only columns. The
 * constructor adds English headers, and then OnTableInit, when SoftPhoneManagerFrame.rc_map is
 * non-null, replaces the headers and the display labels with property values. getValueAt maps each
 * coded DBUserLog field to one of these labels, trims the last character off the time and duration
 * strings, and returns other fields as stored.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.database.DBUserLog;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
class UserLogTableModel extends DefaultTableModel
{
	/**
	 * These English labels stay in use when rc_map is null; the cfr_detail labels have no default
	 * and remain null then.
	 */
	String cdr_type_caller = "caller";
	String cdr_type_callee = "callee";
	String call_type_messenger = "messenger";
	String call_type_pstn = "pstn";
	
	String service_type_voice = "voice";
	String service_type_video = "video";
	String service_type_conference = "conference";
	
	String join_mode_manager = "manager";
	String join_mode_member = "member";
	String join_mode_visitor = "visitor";
	
	String cfr_code_caller = "caller";
	String cfr_code_callee = "callee";
	String cfr_code_error = "error";
	String cfr_code_manager = "manager";
	String cfr_code_system = "system";
	
	/**
	 * The seven cfr_detail labels are appended after the error label when a record ended in error.
	 */
	String cfr_detail_balance_expired;
	String cfr_detail_no_balance;
	String cfr_detail_no_answer;
	String cfr_detail_busy;
	String cfr_detail_error_response;
	String cfr_detail_new_call_accepted;
	String cfr_detail_call_setup_error;
	
	public UserLogTableModel()
	{
		addColumn("USER ID");
		addColumn("CDR TYPE");
		addColumn("CALL TYPE");
		addColumn("SERVICE TYPE");
		addColumn("CALLING NUMBER");
		addColumn("CALLED NUMBER");
		addColumn("START TIME");
		addColumn("END TIME");
		addColumn("DURATION");
		addColumn("CFR CODE");
		addColumn("CONFERENCE KEY");
		addColumn("JOIN MODE");
		addColumn("USER IP");
		
		// Runs after the columns exist because OnTableInit clears and refills columnIdentifiers;
		// no table is attached during construction, so no structure-changed event is needed.
		OnTableInit();
		
	}
	
	public void OnTableInit()
	{
		try
		{
			HashProperties hp = SoftPhoneManagerFrame.rc_map;
			
			if(hp == null)
				return;
			
			// The thirteen replacement headers are added in the same order as the case numbers in
			// getValueAt, so a header added out of order would label the wrong data.
			this.columnIdentifiers.clear();
			
			this.columnIdentifiers.addElement(hp.getProperty("static.user_id"));
			this.columnIdentifiers.addElement(hp.getProperty("static.cdr_type"));
			this.columnIdentifiers.addElement(hp.getProperty("static.call_type"));
			this.columnIdentifiers.addElement(hp.getProperty("static.service_type"));
			this.columnIdentifiers.addElement(hp.getProperty("static.calling_number"));
			this.columnIdentifiers.addElement(hp.getProperty("static.called_number"));
			this.columnIdentifiers.addElement(hp.getProperty("static.start_time"));
			this.columnIdentifiers.addElement(hp.getProperty("static.end_time"));
			this.columnIdentifiers.addElement(hp.getProperty("static.duration"));
			this.columnIdentifiers.addElement(hp.getProperty("static.cfr_code"));
			this.columnIdentifiers.addElement(hp.getProperty("static.conference.key"));
			this.columnIdentifiers.addElement(hp.getProperty("static.conference.join_mode"));
			this.columnIdentifiers.addElement(hp.getProperty("static.user_ip"));
			
			cdr_type_caller = hp.getProperty("static.cdr_type.caller");
			cdr_type_callee = hp.getProperty("static.cdr_type.callee");
			call_type_messenger = hp.getProperty("static.call_type.messenger");
			call_type_pstn = hp.getProperty("static.call_type.pstn");
			
			service_type_voice = hp.getProperty("static.service_type.voice");
			service_type_video = hp.getProperty("static.service_type.video");
			service_type_conference = hp.getProperty("static.service_type.conference");
			
			join_mode_manager = hp.getProperty("static.conference.join_mode.manager");
			join_mode_member = hp.getProperty("static.conference.join_mode.member");
			join_mode_visitor = hp.getProperty("static.conference.join_mode.visitor");
			
			cfr_code_caller = hp.getProperty("static.cfr_code.caller");
			cfr_code_callee = hp.getProperty("static.cfr_code.callee");
			cfr_code_error = hp.getProperty("static.cfr_code.error");
			cfr_code_manager = hp.getProperty("static.cfr_code.manager");
			cfr_code_system = hp.getProperty("static.cfr_code.system");
			
			cfr_detail_balance_expired = hp.getProperty("static.cfr_detail.balance_expired");
			cfr_detail_no_balance = hp.getProperty("static.cfr_detail.no_balnce");
			cfr_detail_no_answer = hp.getProperty("static.cfr_detail.no_answer");
			cfr_detail_busy = hp.getProperty("static.cfr_detail.busy");
			cfr_detail_error_response = hp.getProperty("static.cfr_detail.error_response");
			cfr_detail_new_call_accepted = hp.getProperty("static.cfr_detail.new_call_accepted");
			cfr_detail_call_setup_error = hp.getProperty("static.cfr_detail.call_setup_error");
			
		}catch(Exception e)
		{
			// Exceptions are printed and swallowed, so the model still builds; anything assigned
			// before the failure keeps its new value and the rest stay at their defaults.
			e.printStackTrace();
		}
	}
	
	public Object getValueAt(int row, int col)
	{
		// Each row must be a DBUserLog, and the equals calls below also need its coded fields to
		// be non-null.
		DBUserLog userLog=(DBUserLog)getDataVector().elementAt(row);
		switch (col) 
		{
		case 0:
			return userLog.user;
		case 1:
			// Only the caller code is tested, so every other cdr_type value, not just callee,
			// shows the callee label.
			if(userLog.cdr_type.equals(DBUserLog.cdr_type_caller))
			{
				return cdr_type_caller;
			}
			else
			{
				return cdr_type_callee;
			}
		case 2:
			// Likewise, any call_type other than messenger shows as pstn.
			if(userLog.call_type.equals(DBUserLog.call_type_messenger))
			{
				return call_type_messenger;
			}
			else
			{
				return call_type_pstn;
			}
		case 3:
			// Voice and video are matched; anything else falls through to the conference label.
			if(userLog.service_type.equals(DBUserLog.service_type_voice))
			{
				return service_type_voice;
			}
			else if(userLog.service_type.equals(DBUserLog.service_type_video))
			{
				return service_type_video;
			}
			else
			{
				return service_type_conference;
			}
		case 4:
			return userLog.calling_number;
		case 5:
			return userLog.called_number;
		case 6:
			// The last character is dropped, so a 10-character value shows its first 9; an empty
			// string throws StringIndexOutOfBoundsException because the end index becomes -1.
			return userLog.start_time.substring(0,userLog.start_time.length()-1);
		case 7:
			return userLog.end_time.substring(0,userLog.end_time.length()-1);
		case 8:
			// The duration string loses its last character before LogManager.getDurationString
			// formats it.
			return LogManager.getDurationString(userLog.duration.substring(0,userLog.duration.length()-1));
		case 9:
			// The four finish codes map straight to their labels. An error finish combines the
			// error label with a detail label as "error/detail", and an unknown code or detail
			// gives the literal "CFR CODE ERROR".
			if(userLog.cfr_code.equals(DBUserLog.FINISHED_BY_CALLER))
			{
				return cfr_code_caller;
			}
			else if(userLog.cfr_code.equals(DBUserLog.FINISHED_BY_CALLEE))
			{
				return cfr_code_callee;
			}
			else if(userLog.cfr_code.equals(DBUserLog.FINISHED_BY_MANAGER))
			{
				return cfr_code_manager;
			}
			else if(userLog.cfr_code.equals(DBUserLog.FINISHED_BY_SYSTEM))
			{
				return cfr_code_system;
			}
			else if(userLog.cfr_code.equals(DBUserLog.FINISHED_BY_ERROR))
			{
				if(userLog.cfr_detail.equals(DBUserLog.BALNCE_EXPIRED))
				{
					// Concatenation writes a null label as the text "null", so without rc_map this
					// cell reads "error/null".
					return cfr_code_error + "/" + cfr_detail_balance_expired;
				}
				else if(userLog.cfr_detail.equals(DBUserLog.NO_BALANCE))
				{
					return cfr_code_error + "/" + cfr_detail_no_balance;
				}
				else if(userLog.cfr_detail.equals(DBUserLog.NO_ANSWER))
				{
					return cfr_code_error + "/" + cfr_detail_no_answer;
				}
				else if(userLog.cfr_detail.equals(DBUserLog.BUSY))
				{
					return cfr_code_error + "/" + cfr_detail_busy;
				}
				else if(userLog.cfr_detail.equals(DBUserLog.ERROR_RESPONSE))
				{
					return cfr_code_error + "/" + cfr_detail_error_response;
				}
				else if(userLog.cfr_detail.equals(DBUserLog.NEW_CALL_ACCEPTED))
				{
					return cfr_code_error + "/" + cfr_detail_new_call_accepted;
				}
				else if(userLog.cfr_detail.equals(DBUserLog.CALL_SETUP_ERROR))
				{
					return cfr_code_error + "/" + cfr_detail_call_setup_error;
				}
				else
				{
					return "CFR CODE ERROR";
				}
			}
			else
			{
				return "CFR CODE ERROR";
			}
		case 10:
			return userLog.room_number;
		case 11:
			// Only manager and member are translated; any other room_user_type is shown exactly as
			// stored.
			if(userLog.room_user_type.equals(DBUserLog.manager))
			{
				return join_mode_manager;
			}
			else if(userLog.room_user_type.equals(DBUserLog.member))
			{
				return join_mode_member;
			}
			else
			{
				return userLog.room_user_type;
			}
			
		case 12:
			// A null address shows as an empty cell rather than null.
			return userLog.user_ip == null ? "" : userLog.user_ip;
			
		default:
			
		}
		// Columns outside 0 to 12 return null.
		return null;
	}
	
	public String getString(int row)
	{
		return null;
	}
	
	public boolean isCellEditable(int row, int col) 
	{
		return false;
	}

	public Class getColumnClass(int c)
	{
		// Reads row 0, so this relies on at least one row whose value in column c is non-null.
		return getValueAt(0, c).getClass();
	}
}
