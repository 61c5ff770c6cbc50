package com.veldanor.messenger.database;

/**
 * Record for one call detail log row, with string constants giving the accepted codes for its
 * type, charge, service, finish and reason fields.
 */
public class DBUserLog
{
    /**
     * Whether the row was written for the caller or the callee side.
     */
    public static String cdr_type_caller = "0";
    public static String cdr_type_callee = "1";
    
    public static String call_type_messenger = "M";
    public static String call_type_pstn = "N";
    
    /**
     * Which party the call is charged to, or none.
     */
    public static String charge_caller = "0";
    public static String charge_callee = "1";
    public static String charge_none = "2";
    
    public static String service_type_voice = "0";
    public static String service_type_video = "4";
    public static String service_type_conference = "C";
    public static String service_type_helloplus = "H";
    
    /**
     * One-character codes for who or what ended the call.
     */
    public static String FINISHED_BY_CALLER = "1";
    public static String FINISHED_BY_CALLEE = "2";
    public static String FINISHED_BY_ERROR = "3";
    public static String FINISHED_BY_MANAGER = "4";
    public static String FINISHED_BY_SYSTEM = "5";
    
    /**
     * Three spaces, the same width as the three-digit reason codes below.
     */
    public static String NO_SPECIAL_REASON = "   ";
    public static String BALNCE_EXPIRED = "001";
    public static String NO_BALANCE = "002";
    public static String NO_ANSWER = "003";
    public static String BUSY = "004";
    public static String ERROR_RESPONSE = "005";
    public static String NEW_CALL_ACCEPTED = "006";
    public static String CALL_SETUP_ERROR = "007";
    
    /**
     * Codes for room_user_type.
     */
    public static String manager = "00";
    public static String member = "01";
    
    public String user;
    public String cdr_type;
    public String call_type;
    public String service_type;
    public String calling_number;
    public String called_number;
    public String start_time;
    public String end_time;
    public String duration;
    public String cfr_code;
    public String cfr_detail;
    /**
     * These fields start with values instead of null: empty strings for the room and peer fields,
     * and "N" for both flags.
     */
    public String room_number = "";
    public String room_user_type = "";
    public String peer_name = "";
    public String user_ip;
    public String cdr_generated = "N";
    public String deleted = "N";
}
