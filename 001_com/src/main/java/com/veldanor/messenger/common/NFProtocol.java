/*
 * Holds the numeric packet-type codes of the messenger protocol, a few shared string constants,
 * and getHeader, which turns a code back into the name of its constant. Codes come in numeric
 * blocks: each block fixes one literal base, such as 1000 or 3000, and derives its other codes as
 * base plus an offset. Every derived value is therefore a compile-time constant that getHeader can
 * use as a switch case label. All members are static and nothing holds state, so reading any
 * constant or calling getHeader needs no setup and no order of calls.
 */
package com.veldanor.messenger.common;

/**
 * Only static members, so the class works as a namespace; the implicit public constructor still
 * allows instances, but they carry no data of their own.
 */
public class NFProtocol {
	/**
	 * A one-character separator kept as a String. If it is ever used as a regular expression, for
	 * example with String.split, "|" is the alternation operator and matches the empty string, so
	 * it must be quoted, e.g. with Pattern.quote, to split on the literal bar.
	 */
	public static final String deliminator 			= "|";
	/**
	 * 4 equals Integer.BYTES, the number of bytes a Java int takes when written with
	 * DataOutputStream.writeInt or ByteBuffer.putInt.
	 */
	public static final int	   size_of_int			= 4;
	/**
	 * An XML declaration with only a version and no encoding attribute, ending in a newline so
	 * that whatever is appended after it starts on its own line; without an encoding attribute,
	 * XML parsers fall back to UTF-8 or UTF-16 detection.
	 */
	public static final String xml_header 			= "<?xml version=\"1.0\"?>\n";
	
	/**
	 * Four lowercase tag strings. Keeping them as constants gives one spelling wherever a tag is
	 * written or compared, which matters because String.equals is case-sensitive.
	 */
	public static final String PRESENCE				= "presence";
	public static final String CONFERENCE			= "conference";
	public static final String ORGANIZATION			= "organization";
	public static final String MESSENGER			= "messenger";
	
	/** Invalid Packet*/
	public static final int INVALID_PACKET						= -1;
	
	/** Messenger Packet*/
	public static final int SecureKeyRequest					= 2;
	/**
	 * The secure-key pair takes 2 and 3, just above the allocate pair 0 and 1 declared next, so
	 * together the four codes fill 0 to 3 without overlap; renumbering either pair must keep them
	 * apart.
	 */
	public static final int SecureKeyResponse					= 3;
	
	/**
	 * Base 0, so the allocate response derives as 0 + 1 = 1. Since INVALID_PACKET is -1, 0 is a
	 * real code here and not a "no packet" marker.
	 */
	public static final int MessengerAllocateRequest			= 0;
	public static final int MessengerAllocateResponse			= (MessengerAllocateRequest+1);
	
	/**
	 * TURN block with base 5000: response 5001, and the port allocation codes share the same block
	 * as 5002 (request), 5003 (response) and 5004 (error).
	 */
	public static final int TurnServerRequest					= 5000;
	public static final int TurnServerResponse					= (TurnServerRequest+1);
	public static final int PortAllocateRequest					= (TurnServerRequest+2);
	public static final int PortAllocateResponse				= (TurnServerRequest+3);
	public static final int PortAllocateError					= (TurnServerRequest+4);

	/**
	 * The nonce pair uses literals 998 and 999, ending right below the login base of 1000, so any
	 * renumbering of either side must keep these two values below 1000 to avoid a clash.
	 */
	public static final int MessengerNounceRequest				= 998;
	public static final int MessengerNounceResponse				= 999;
	/**
	 * Login block base 1000. Offsets +1 through +21 run up to ButtonImageError at 1021, and the
	 * next block starts at 1100, leaving 1022 to 1099 free. Changing this literal shifts all 21
	 * derived codes with it.
	 */
	public static final int MessengerLoginRequest				= 1000;
	public static final int MessengerLoginResponse				= (MessengerLoginRequest+1);
	public static final int MessengerLoginError					= (MessengerLoginRequest+2);
	public static final int MessengerLogoutIndication			= (MessengerLoginRequest+3);
	
	/**
	 * Ping and download codes continue the login block: SetPingTimer 1004, PingTimer 1005,
	 * DownloadURLRequest 1006, DownloadURLResponse 1007.
	 */
	public static final int SetPingTimer						= (MessengerLoginRequest+4);
	public static final int PingTimer							= (MessengerLoginRequest+5);
	public static final int DownloadURLRequest					= (MessengerLoginRequest+6);
	public static final int DownloadURLResponse					= (MessengerLoginRequest+7);

	/**
	 * Upper-case names at 1008, 1009 and 1010, still derived from the login base; getHeader
	 * returns them in the same upper case.
	 */
	public static final int SUBSCRIBE							= (MessengerLoginRequest+8);
	public static final int NOTIFY								= (MessengerLoginRequest+9);
	public static final int PUBLISH								= (MessengerLoginRequest+10);

	/**
	 * User indications take 1011 to 1014 in declaration order.
	 */
	public static final int UserInfoIndication					= (MessengerLoginRequest+11);
	public static final int SipUriIndication					= (MessengerLoginRequest+12);
	public static final int UserMessageIndication				= (MessengerLoginRequest+13);
	public static final int UserMessageErrorIndication			= (MessengerLoginRequest+14);
	
	/**
	 * Button list and event codes 1015 to 1018 follow, and the button image trio at 1019 to 1021
	 * closes the login block.
	 */
	public static final int ButtonListRequest					= (MessengerLoginRequest+15);
	public static final int ButtonListResponse					= (MessengerLoginRequest+16);
	public static final int ButtonEventIndication				= (MessengerLoginRequest+17);
	public static final int SystemEventIndication				= (MessengerLoginRequest+18);	
	/**
	 * getHeader has no case for 1019, 1020 or 1021, so it returns "unknown header" for these three
	 * codes.
	 */
	public static final int ButtonImageRequest					= (MessengerLoginRequest+19);
	public static final int ButtonImageResponse					= (MessengerLoginRequest+20);
	public static final int ButtonImageError					= (MessengerLoginRequest+21);
	
	/** Buddy/Group Management Packet*/
	public static final int GroupInsertIndication				= 1100;
	/**
	 * Group block base 1100: delete is 1101 and update is 1102.
	 */
	public static final int GroupDeleteIndication				= (GroupInsertIndication+1);
	public static final int GroupUpdateIndication				= (GroupInsertIndication+2);
	
	/**
	 * Buddy codes use large offsets from the group base. The find trio takes 1197, 1198 and 1199,
	 * ending just below BuddyInsertIndication at 1100 + 100 = 1200. The remaining buddy and
	 * resource codes then run from 1200 to 1209.
	 */
	public static final int BuddyFindErrorIndication			= (GroupInsertIndication+97);
	public static final int BuddyFindRequest					= (GroupInsertIndication+98);
	public static final int BuddyFindResponse					= (GroupInsertIndication+99);
	public static final int BuddyInsertIndication				= (GroupInsertIndication+100);
	public static final int BuddyDeleteIndication				= (GroupInsertIndication+101);
	public static final int BuddyUpdateIndication				= (GroupInsertIndication+102);
	public static final int BuddyAcceptIndication				= (GroupInsertIndication+103);
	public static final int BuddyRejectIndication				= (GroupInsertIndication+104);
	/**
	 * The insert and update errors are 1205 and 1206. getHeader has no case for either, so both
	 * map to "unknown header"; the neighbouring 1207 to 1209 do have cases.
	 */
	public static final int BuddyInsertError					= (GroupInsertIndication+105);
	public static final int BuddyUpdateError					= (GroupInsertIndication+106);
	public static final int ResourceGroupUpdateIndication		= (GroupInsertIndication+107);
	public static final int ResourceDeleteIndication			= (GroupInsertIndication+108);
	public static final int UserUpdateIndication				= (GroupInsertIndication+109);
	
	/** Phone Book Management Packet*/
	public static final int PhoneBookInsertIndication			= 1300;
	/**
	 * Phone book block base 1300, with codes 1301 to 1306. Only the insert, delete and update
	 * indications (1300 to 1302) have cases in getHeader; the errors and the query pair at 1303 to
	 * 1306 fall to its default.
	 */
	public static final int PhoneBookDeleteIndication			= (PhoneBookInsertIndication+1);
	public static final int PhoneBookUpdateIndication			= (PhoneBookInsertIndication+2);
	public static final int PhoneBookInsertError				= (PhoneBookInsertIndication+3);
	public static final int PhoneBookUpdateError				= (PhoneBookInsertIndication+4);
	public static final int PhoneBookQueryRequest				= (PhoneBookInsertIndication+5);
	public static final int PhoneBookQueryResponse				= (PhoneBookInsertIndication+6);
	
	/** Phone Log Management Packet*/
	public static final int PhoneStartIndication				= 1400;
	/**
	 * Phone call indications use base 1400: stop is 1401 and log is 1402.
	 */
	public static final int PhoneStopIndication					= (PhoneStartIndication+1);
	public static final int PhoneLogIndication					= (PhoneStartIndication+2);
	
	/**
	 * Log list block base 1500: response 1501, delete 1502, list indication 1503.
	 */
	public static final int LogListRequest						= 1500;
	public static final int LogListResponse						= (LogListRequest+1);
	public static final int LogDeleteIndication					= (LogListRequest+2);
	public static final int LogListIndication					= (LogListRequest+3);

	/** SMS/Note Management Packet */
	public static final int SMSListRequest						= 1600;
	/**
	 * SMS block base 1600, giving 1601 to 1604 for response, send, delete and log.
	 */
	public static final int SMSListResponse						= (SMSListRequest+1);
	public static final int SMSSendIndication					= (SMSListRequest+2);
	public static final int SMSDeleteIndication					= (SMSListRequest+3);
	public static final int SMSLogIndication					= (SMSListRequest+4);

	/**
	 * Notes block base 1700, with codes up to ProxyNoteReadIndication at 1707. getHeader covers
	 * 1700 to 1706; 1707 has no case there.
	 */
	public static final int NotesListRequest					= 1700;
	public static final int NotesListResponse					= (NotesListRequest+1);
	public static final int NoteSendIndication					= (NotesListRequest+2);
	public static final int NoteErrorIndication					= (NotesListRequest+3);
	public static final int NoteRecvIndication					= (NotesListRequest+4);
	public static final int NoteReadIndication					= (NotesListRequest+5);
	public static final int NoteReadConfirmIndication			= (NotesListRequest+6);
	public static final int ProxyNoteReadIndication				= (NotesListRequest+7);
	
	/** Conference Management Packet*/
	public static final int ConferenceCreateRequest				= 2000;
	/**
	 * Conference management blocks start every 10 codes (2000, 2010, 2020, 2030, 2040, 2050), each
	 * with request at +0, response at +1 and error at +2. For example, ConferenceUpdateError =
	 * 2020 + 2 = 2022.
	 */
	public static final int ConferenceCreateResponse			= (ConferenceCreateRequest+1);
	public static final int ConferenceCreateError				= (ConferenceCreateRequest+2);
	
	public static final int ConferenceDeleteRequest				= 2010;
	public static final int ConferenceDeleteResponse			= (ConferenceDeleteRequest+1);
	public static final int ConferenceDeleteError				= (ConferenceDeleteRequest+2);

	public static final int ConferenceUpdateRequest				= 2020;
	public static final int ConferenceUpdateResponse			= (ConferenceUpdateRequest+1);
	public static final int ConferenceUpdateError				= (ConferenceUpdateRequest+2);	

	public static final int ConferenceInfoRequest				= 2030;
	public static final int ConferenceInfoResponse				= (ConferenceInfoRequest+1);
	public static final int ConferenceInfoError					= (ConferenceInfoRequest+2);	

	public static final int ConferenceServerRequest				= 2040;
	public static final int ConferenceServerResponse			= (ConferenceServerRequest+1);
	public static final int ConferenceServerError				= (ConferenceServerRequest+2);
	
	/**
	 * The charge pair is 2050 and 2051, with no error code. getHeader has no case for either.
	 */
	public static final int ConferenceManagerChargeRequest		= 2050;
	public static final int ConferenceManagerChargeResponse		= (ConferenceManagerChargeRequest+1);	
	
	/**
	 * A standalone literal 2305 outside any base-plus-offset group; getHeader has no case for it.
	 */
	public static final int MarkupIndication					= 2305;

	
	/**
	 * The proxy join codes count downward, 2999, 2998 and 2997, so they sit just below
	 * ConferenceJoinRequest at 3000. Unlike the other blocks, the response is request − 1, not
	 * request + 1.
	 */
	public static final int ProxyJoinRequest					= 2999;
	public static final int ProxyJoinResponse					= 2998;
	public static final int ProxyJoinError						= 2997;
	
	/** In Conference Packet*/
	public static final int ConferenceJoinRequest				= 3000;
	/**
	 * In-conference block base 3000. Offsets +1 to +14 give 3001 to 3014. getHeader has a case for
	 * every code in this block, up to SidebarStopIndication at 3503.
	 */
	public static final int ConferenceJoinResponse				= (ConferenceJoinRequest+1);
	public static final int ConferenceJoinError					= (ConferenceJoinRequest+2);
	public static final int ConferenceJoinIndication			= (ConferenceJoinRequest+3);
	public static final int ConferenceLeaveIndication			= (ConferenceJoinRequest+4);	
	
	/**
	 * 3005; the join, leave and additional codes fill 3001 to 3005.
	 */
	public static final int ConferenceJoinAdditional			= (ConferenceJoinRequest+5);

	public static final int ConferenceInviteIndication			= (ConferenceJoinRequest+6);
	
	/**
	 * Eject and stop take 3007 and 3008, extend takes 3009, and the mode change pair takes 3010
	 * and 3011.
	 */
	public static final int ConferenceEjectUserIndication		= (ConferenceJoinRequest+7);
	public static final int ConferenceStopIndication			= (ConferenceJoinRequest+8);
	
	public static final int ConferenceExtendIndication			= (ConferenceJoinRequest+9);
	
	public static final int UserModeChangeRequest				= (ConferenceJoinRequest+10);
	public static final int UserModeChangeIndication			= (ConferenceJoinRequest+11);

	/**
	 * Balance, video option and mic off continue at 3012, 3013 and 3014.
	 */
	public static final int UserBalanceIndication				= (ConferenceJoinRequest+12); 
	public static final int VideoOptionIndication				= (ConferenceJoinRequest+13);	

	public static final int MicOffIndication					= (ConferenceJoinRequest+14);
	
	/**
	 * Offsets jump from 14 to 20, leaving 3015 to 3019 unused. Conductor, polling and window mode
	 * codes then fill 3020 to 3027.
	 */
	public static final int ConductorGiveRequest				= (ConferenceJoinRequest+20);
	public static final int ConductorGiveIndication				= (ConferenceJoinRequest+21);	
	public static final int ConductorCheckRequest				= (ConferenceJoinRequest+22);
	public static final int ConductorCheckResponse				= (ConferenceJoinRequest+23);	
	public static final int PollingIndication					= (ConferenceJoinRequest+24);	
	
	public static final int WindowModeRequest					= (ConferenceJoinRequest+25);
	public static final int WindowModeResponse					= (ConferenceJoinRequest+26);
	public static final int WindowModeIndication				= (ConferenceJoinRequest+27);
	
	/**
	 * Text codes move to the 3200 range: 3200 for messages and 3201 for fonts.
	 */
	public static final int TextMessageIndication				= (ConferenceJoinRequest+200); 
	public static final int TextFontIndication					= (ConferenceJoinRequest+201);
	
	/**
	 * Document sharing is 3300. The current page pair is 3400 and 3401, each hundred starting a
	 * separate sub-range under the same base.
	 */
	public static final int DocShareIndication					= (ConferenceJoinRequest+300); 
	public static final int CurrentPageRequest					= (ConferenceJoinRequest+400); 
	public static final int CurrentPageResponse					= (ConferenceJoinRequest+401); 

	/**
	 * Sidebar codes take 3500 to 3503: request, response, start and stop.
	 */
	public static final int SidebarRequest						= (ConferenceJoinRequest+500);
	public static final int SidebarResponse						= (ConferenceJoinRequest+501);
	public static final int SidebarStartIndication				= (ConferenceJoinRequest+502);
	public static final int SidebarStopIndication				= (ConferenceJoinRequest+503);
	
	/** FILE TRANSFER*/
	public static final int FileUploadRequest					= 4000;
	/**
	 * File upload block base 4000: response 4001, error 4002, indication 4003.
	 */
	public static final int FileUploadResponse					= (FileUploadRequest+1);
	public static final int FileUploadError						= (FileUploadRequest+2);
	public static final int FileUploadIndication				= (FileUploadRequest+3);

	/**
	 * Download block base 4100, giving 4101 and 4102.
	 */
	public static final int FileDownloadRequest					= 4100;
	public static final int FileDownloadResponse				= (FileDownloadRequest+1);
	public static final int FileDownloadError					= (FileDownloadRequest+2);

	/**
	 * Send block base 4200, giving 4201 to 4203. None of the four send codes has a case in
	 * getHeader.
	 */
	public static final int FileSendRequest						= 4200;
	public static final int FileSendResponse					= (FileSendRequest+1);
	public static final int FileSendError						= (FileSendRequest+2);
	public static final int FileSendIndication					= (FileSendRequest+3);
	
	/**
	 * List block base 4300; response 4301 and error 4302 all have cases in getHeader.
	 */
	public static final int FileListRequest						= 4300;
	public static final int FileListResponse					= (FileListRequest+1);
	public static final int FileListError						= (FileListRequest+2);
	
	/**
	 * A lone literal with no derived partners, in the next free hundred after the list block.
	 */
	public static final int FileDeleteIndication				= 4400;

	/**
	 * VNC pair at 6000 and 6001, after the TURN block at 5000.
	 */
	public static final int VNCStartIndication					= 6000;
	public static final int VNCStopIndication					= (VNCStartIndication+1);

	/** SERVER CONNECTIVITY*/
	public static final int ConnectionInfoRequest				= 7000;
	/**
	 * Connection info pair at 7000 and 7001.
	 */
	public static final int ConnectionInfoResponse				= (ConnectionInfoRequest+1);
	
	/**
	 * Server block base 8000: connect response 8001. The HTTP pair is declared last but derives to
	 * 8002 and 8003, numerically between the connect pair and the status code at 8100. The
	 * conference list pair is at 8200 and 8201.
	 */
	public static final int ServerConnectRequest				= 8000;
	public static final int ServerConnectResponse				= (ServerConnectRequest+1);
	public static final int ConferenceStatusIndication			= (ServerConnectRequest+100);
	public static final int ConferenceListRequest				= (ServerConnectRequest+200);
	public static final int ConferenceListResponse				= (ServerConnectRequest+201);
	public static final int HttpConnectRequest					= (ServerConnectRequest+2);
	public static final int HttpConnectResponse					= (ServerConnectRequest+3);

	/** MONITOR / SETTING */
	public static final int MonitorOpenRequest					= 9000;
	/**
	 * Monitor block 9000 to 9002. The properties block starts at literal 9003, so the two blocks
	 * touch; moving 9000 up without moving 9003 would make them collide. getHeader has no case for
	 * MonitorOpenError at 9002.
	 */
	public static final int MonitorOpenResponse					= (MonitorOpenRequest+1);
	public static final int MonitorOpenError					= (MonitorOpenRequest+2);

	public static final int PropertiesQueryRequest				= 9003;
	/**
	 * Properties codes are 9003 to 9006. getHeader has cases for 9003, 9004 and 9006, but not for
	 * PropertiesQueryError at 9005.
	 */
	public static final int PropertiesQueryResponse				= (PropertiesQueryRequest+1);
	public static final int PropertiesQueryError				= (PropertiesQueryRequest+2);
	public static final int PropertiesUpdateIndication			= (PropertiesQueryRequest+3);
	
	public static final int DatabaseUserQueryRequest			= 9100;
	/**
	 * Database user block base 9100: query, insert, update and delete sit at 9100 to 9110.
	 * getHeader covers these except the update and delete errors at 9107 and 9110.
	 */
	public static final int DatabaseUserQueryResponse			= (DatabaseUserQueryRequest+1); 
	public static final int DatabaseUserInsertRequest			= (DatabaseUserQueryRequest+2);
	public static final int DatabaseUserInsertResponse			= (DatabaseUserQueryRequest+3);
	public static final int DatabaseUserInsertError				= (DatabaseUserQueryRequest+4);
	public static final int DatabaseUserUpdateRequest			= (DatabaseUserQueryRequest+5);
	public static final int DatabaseUserUpdateResponse			= (DatabaseUserQueryRequest+6);
	public static final int DatabaseUserUpdateError				= (DatabaseUserQueryRequest+7);
	public static final int DatabaseUserDeleteRequest			= (DatabaseUserQueryRequest+8);
	public static final int DatabaseUserDeleteResponse			= (DatabaseUserQueryRequest+9);
	public static final int DatabaseUserDeleteError				= (DatabaseUserQueryRequest+10);
	
	/**
	 * Log query pairs at 9111/9112, 9113/9114 and 9115/9116; getHeader has no case for any of
	 * them.
	 */
	public static final int ConferenceLogQueryRequest			= (DatabaseUserQueryRequest+11);
	public static final int ConferenceLogQueryResponse			= (DatabaseUserQueryRequest+12);

	public static final int ConferenceUserLogQueryRequest		= (DatabaseUserQueryRequest+13);
	public static final int ConferenceUserLogQueryResponse		= (DatabaseUserQueryRequest+14);

	public static final int UserLogQueryRequest					= (DatabaseUserQueryRequest+15);
	public static final int UserLogQueryResponse				= (DatabaseUserQueryRequest+16);	

	/**
	 * Event codes skip 9117 to 9120 and take 9121 to 9132, in groups of three (request, response,
	 * error) for query, insert, update and delete. None has a case in getHeader.
	 */
	public static final int EventQueryRequest					= (DatabaseUserQueryRequest+21);
	public static final int EventQueryResponse					= (DatabaseUserQueryRequest+22);
	public static final int EventQueryError						= (DatabaseUserQueryRequest+23);
	public static final int EventInsertRequest					= (DatabaseUserQueryRequest+24);
	public static final int EventInsertResponse					= (DatabaseUserQueryRequest+25);
	public static final int EventInsertError					= (DatabaseUserQueryRequest+26);
	public static final int EventUpdateRequest					= (DatabaseUserQueryRequest+27);
	public static final int EventUpdateResponse					= (DatabaseUserQueryRequest+28);
	public static final int EventUpdateError					= (DatabaseUserQueryRequest+29);
	public static final int EventDeleteRequest					= (DatabaseUserQueryRequest+30);
	public static final int EventDeleteResponse					= (DatabaseUserQueryRequest+31);
	public static final int EventDeleteError					= (DatabaseUserQueryRequest+32);	
	/**
	 * Button update codes take 9139 to 9141 and have no cases. The file folder codes at 9142 to
	 * 9144 do have cases in getHeader.
	 */
	public static final int ButtonUpdateRequest					= (DatabaseUserQueryRequest+39);
	public static final int ButtonUpdateResponse				= (DatabaseUserQueryRequest+40);
	public static final int ButtonUpdateError					= (DatabaseUserQueryRequest+41);
	public static final int FileFolderRequest					= (DatabaseUserQueryRequest+42);
	public static final int FileFolderResponse					= (DatabaseUserQueryRequest+43);
	public static final int FileFolderIndication				= (DatabaseUserQueryRequest+44);
	
	/**
	 * Organization block base 9200. The user query pair 9200/9201 has no case in getHeader; the
	 * organization codes 9202 to 9206 do.
	 */
	public static final int MessengerUserQueryRequest			= 9200;
	public static final int MessengerUserQueryResponse			= (MessengerUserQueryRequest+1);
	public static final int OrganizationUserRequest				= (MessengerUserQueryRequest+2);
	public static final int OrganizationUserResponse			= (MessengerUserQueryRequest+3);
	public static final int OrganizationTreeRequest				= (MessengerUserQueryRequest+4);
	public static final int OrganizationTreeResponse			= (MessengerUserQueryRequest+5);
	public static final int OrganizationTreeUpdate				= (MessengerUserQueryRequest+6);
	
	/**
	 * Proxy query pairs step by 10 from 9300: 9300/9301, 9310/9311, 9320/9321, 9330/9331 and
	 * 9340/9341. getHeader has no case for any of them.
	 */
	public static final int ProxyRegistrationQueryRequest		= 9300;
	public static final int ProxyRegistrationQueryResponse		= (ProxyRegistrationQueryRequest+1);

	public static final int ProxyDialogQueryRequest				= (ProxyRegistrationQueryRequest+10);
	public static final int ProxyDialogQueryResponse			= (ProxyRegistrationQueryRequest+11);

	public static final int ProxyClientTransactionQueryRequest	= (ProxyRegistrationQueryRequest+20);
	public static final int ProxyClientTransactionQueryResponse	= (ProxyRegistrationQueryRequest+21);

	public static final int ProxyServerTransactionQueryRequest	= (ProxyRegistrationQueryRequest+30);
	public static final int ProxyServerTransactionQueryResponse	= (ProxyRegistrationQueryRequest+31);

	public static final int ProxyNatMappingQueryRequest			= (ProxyRegistrationQueryRequest+40);
	public static final int ProxyNatMappingQueryResponse		= (ProxyRegistrationQueryRequest+41);
	
	/**
	 * Conference query base 9400, with response 9401, and user query codes starting at 9410.
	 */
	public static final int ConferenceQueryRequest				= 9400;
	public static final int ConferenceQueryResponse				= (ConferenceQueryRequest+1);
	public static final int ConferenceUserQueryRequest			= (ConferenceQueryRequest+10);
	public static final int ConferenceUserQueryResponse			= (ConferenceQueryRequest+11);
	/**
	 * 9412; among the codes 9410 to 9416, this error is the only one without a case in getHeader.
	 */
	public static final int ConferenceUserQueryError			= (ConferenceQueryRequest+12);

	/**
	 * The monitor start, stop and indication codes take 9413 to 9415, and
	 * SetMonitorIntervalIndication takes 9416.
	 */
	public static final int ConferenceMonitorStartIndication	= (ConferenceQueryRequest+13);
	public static final int ConferenceMonitorStopIndication		= (ConferenceQueryRequest+14);
	public static final int ConferenceMonitorIndication			= (ConferenceQueryRequest+15);
	public static final int SetMonitorIntervalIndication		= (ConferenceQueryRequest+16);
	
	/**
	 * Trace block base 9500, with codes up to 9504.
	 */
	public static final int TraceStartIndication				= 9500;
	public static final int TraceStopIndication					= (TraceStartIndication+1);
	public static final int TraceMessageIndication				= (TraceStartIndication+2);
	public static final int TraceSIPMessageIndication			= (TraceStartIndication+3);
	public static final int TraceExceptionMessageIndication		= (TraceStartIndication+4);
	
	/**
	 * Alarm codes continue the trace block at 9505 to 9509. None of 9500 to 9509 has a case in
	 * getHeader.
	 */
	public static final int AlarmIndication						= (TraceStartIndication+5);
	public static final int AlarmQueryRequest					= (TraceStartIndication+6);
	public static final int AlarmQueryResponse					= (TraceStartIndication+7);
	public static final int AlarmQueryError						= (TraceStartIndication+8);
	public static final int AlarmDeleteIndication				= (TraceStartIndication+9);
	
	/**
	 * Manager block base 9600, in groups of three (request, response, error) for query, insert,
	 * delete and update, then a status pair at 9612 and 9613. None of 9600 to 9613 has a case in
	 * getHeader.
	 */
	public static final int ManagerQueryRequest					= 9600;
	public static final int ManagerQueryResponse				= (ManagerQueryRequest+1);
	public static final int ManagerQueryError					= (ManagerQueryRequest+2);
	public static final int ManagerInsertRequest				= (ManagerQueryRequest+3);
	public static final int ManagerInsertResponse				= (ManagerQueryRequest+4);
	public static final int ManagerInsertError					= (ManagerQueryRequest+5);
	public static final int ManagerDeleteRequest				= (ManagerQueryRequest+6);
	public static final int ManagerDeleteResponse				= (ManagerQueryRequest+7);
	public static final int ManagerDeleteError					= (ManagerQueryRequest+8);	
	public static final int ManagerUpdateRequest				= (ManagerQueryRequest+9);
	public static final int ManagerUpdateResponse				= (ManagerQueryRequest+10);
	public static final int ManagerUpdateError					= (ManagerQueryRequest+11); 
	public static final int ManagerStatusRequest				= (ManagerQueryRequest+12);
	public static final int ManagerStatusResponse				= (ManagerQueryRequest+13);
	
	/**
	 * Returns the exact name of the constant whose value equals the argument, through a switch
	 * whose labels are the constants above. Java accepts them as case labels because
	 * base-plus-offset expressions of static final ints are compile-time constants, and it rejects
	 * two labels with equal values. Any value without a case returns "unknown header", so the
	 * result is never null and nothing is thrown. Example: 1001 matches MessengerLoginResponse and
	 * returns "MessengerLoginResponse", while 1019 returns "unknown header".
	 */
	public static String getHeader(int Header)
	{
		// Every case and the default assign this before their break, so it is definitely assigned
		// at the return. Without the default branch the compiler would reject the return
		// statement.
		String header;
		// The order of cases does not affect the result. Some labels, such as the window mode
		// codes (3025 to 3027), are listed far from their numeric neighbours.
		switch(Header)
		{
			// -1 is matched like any other code and returns "INVALID_PACKET". A caller cannot tell
			// this case apart from valid codes by return type alone.
			case INVALID_PACKET:							header = "INVALID_PACKET";	break;
			case SecureKeyRequest:							header = "SecureKeyRequest";	break;
			case SecureKeyResponse:						header = "SecureKeyResponse";	break;
			case MessengerAllocateRequest:					header = "MessengerAllocateRequest";	break;
			case MessengerAllocateResponse:				header = "MessengerAllocateResponse";	break;
			case TurnServerRequest:					header = "TurnServerRequest";				break;
			case TurnServerResponse:				header = "TurnServerResponse";				break;
			case PortAllocateRequest:				header = "PortAllocateRequest";				break;
			case PortAllocateResponse:				header = "PortAllocateResponse";				break;
			case PortAllocateError:				header = "PortAllocateError";				break;
			case MessengerNounceRequest:				header = "MessengerNounceRequest";					break;
			case MessengerNounceResponse:				header = "MessengerNounceResponse";					break;			
			case MessengerLoginRequest:				header = "MessengerLoginRequest";					break;
			case MessengerLoginResponse:			header = "MessengerLoginResponse";						break;
			case MessengerLoginError:				header = "MessengerLoginError";						break;
			case MessengerLogoutIndication:			header = "MessengerLogoutIndication";						break;
			case SetPingTimer:						header = "SetPingTimer";			break;
			case PingTimer:							header = "PingTimer";				break;
			case DownloadURLRequest:				header = "DownloadURLRequest";						break;
			case DownloadURLResponse:				header = "DownloadURLResponse";						break;			
			// These three codes return upper-case names, matching their constant names.
			case SUBSCRIBE:							header = "SUBSCRIBE";			break;
			case NOTIFY:							header = "NOTIFY";				break;
			case PUBLISH:							header = "PUBLISH";				break;
			case UserInfoIndication:				header = "UserInfoIndication";						break;
			case SipUriIndication:					header = "SipUriIndication";						break;
			case UserMessageIndication:				header = "UserMessageIndication";					break;
			case UserMessageErrorIndication:		header = "UserMessageErrorIndication";				break;
			case ButtonListRequest:					header = "ButtonListRequest";						break;
			case ButtonListResponse:				header = "ButtonListResponse";						break;
			case ButtonEventIndication:				header = "ButtonEventIndication";					break;
			case SystemEventIndication:					header = "SystemEventIndication";					break;
			case GroupInsertIndication:					header = "GroupInsertIndication";				break;
			case GroupDeleteIndication:					header = "GroupDeleteIndication";				break;
			case GroupUpdateIndication:					header = "GroupUpdateIndication";				break;
			case BuddyFindErrorIndication:				header = "BuddyFindErrorIndication";				break;
			case BuddyFindRequest:					header = "BuddyFindRequest";					break;
			case BuddyFindResponse:					header = "BuddyFindResponse";					break;
			case BuddyInsertIndication:				header = "BuddyInsertIndication";					break;
			case BuddyDeleteIndication:				header = "BuddyDeleteIndication";					break;
			case BuddyUpdateIndication:				header = "BuddyUpdateIndication";					break;
			case BuddyAcceptIndication:				header = "BuddyAcceptIndication";					break;
			case BuddyRejectIndication:				header = "BuddyRejectIndication";					break;
			case ResourceGroupUpdateIndication:		header = "ResourceGroupUpdateIndication";			break;
			case ResourceDeleteIndication:			header = "ResourceDeleteIndication";				break;
			case UserUpdateIndication:				header = "UserUpdateIndication";					break;
			case PhoneBookInsertIndication:				header = "PhoneBookInsertIndication";		break;
			case PhoneBookDeleteIndication:				header = "PhoneBookDeleteIndication";		break;
			case PhoneBookUpdateIndication:				header = "PhoneBookUpdateIndication";		break;
			case PhoneStartIndication:					header = "PhoneStartIndication";			break;
			case PhoneStopIndication:					header = "PhoneStopIndication";				break;
			case PhoneLogIndication:					header = "PhoneLogIndication";				break;
			case LogListRequest:						header = "LogListRequest";					break;
			case LogListResponse:						header = "LogListResponse";					break;
			case LogDeleteIndication:					header = "LogDeleteIndication";				break;
			case LogListIndication:						header = "LogListIndication";				break;
			case SMSListRequest:						header = "SMSListRequest";					break;
			case SMSListResponse:						header = "SMSListResponse";					break;
			case SMSSendIndication:						header = "SMSSendIndication";				break;
			case SMSDeleteIndication:					header = "SMSDeleteIndication";				break;
			case SMSLogIndication:						header = "SMSLogIndication";				break;
			case NotesListRequest:						header = "NotesListRequest";				break;
			case NotesListResponse:						header = "NotesListResponse";				break;
			case NoteSendIndication:					header = "NoteSendIndication";				break;
			case NoteErrorIndication:					header = "NoteErrorIndication";				break;			
			case NoteRecvIndication:					header = "NoteRecvIndication";				break;
			case NoteReadIndication:					header = "NoteReadIndication";				break;
			case NoteReadConfirmIndication:				header = "NoteReadConfirmIndication";		break;
			case ConferenceCreateRequest:				header = "ConferenceCreateRequest";					break;
			case ConferenceCreateResponse:				header = "ConferenceCreateResponse";				break;
			case ConferenceCreateError:					header = "ConferenceCreateError";					break;
			case ConferenceDeleteRequest:				header = "ConferenceDeleteRequest";					break;
			case ConferenceDeleteResponse:				header = "ConferenceDeleteResponse";				break;
			case ConferenceDeleteError:					header = "ConferenceDeleteError";					break;
			case ConferenceUpdateRequest:				header = "ConferenceUpdateRequest";					break;
			case ConferenceUpdateResponse:				header = "ConferenceUpdateResponse";				break;
			case ConferenceUpdateError:					header = "ConferenceUpdateError";					break;
			case ConferenceInfoRequest:					header = "ConferenceInfoRequest";					break;
			case ConferenceInfoResponse:				header = "ConferenceInfoResponse";					break;
			case ConferenceInfoError:					header = "ConferenceInfoError";						break;
			case ConferenceServerRequest:				header = "ConferenceServerRequest";					break;
			case ConferenceServerResponse:				header = "ConferenceServerResponse";				break;
			case ConferenceServerError:					header = "ConferenceServerError";					break;
			// For example, 2999 returns "ProxyJoinRequest" even though its response code is lower,
			// at 2998.
			case ProxyJoinRequest:						header = "ProxyJoinRequest";						break;
			case ProxyJoinResponse:						header = "ProxyJoinResponse";						break;
			case ProxyJoinError:						header = "ProxyJoinError";							break;			
			case ConferenceJoinRequest:					header = "ConferenceJoinRequest";				break;
			case ConferenceJoinResponse:				header = "ConferenceJoinResponse";				break;
			case ConferenceJoinError:					header = "ConferenceJoinError";					break;
			case ConferenceJoinIndication:				header = "ConferenceJoinIndication";			break;
			case ConferenceLeaveIndication:				header = "ConferenceLeaveIndication";			break;
			case ConferenceJoinAdditional:				header = "ConferenceJoinAdditional";			break;
			case ConferenceInviteIndication:			header = "ConferenceInviteIndication";			break;
			case ConferenceEjectUserIndication:			header = "ConferenceEjectUserIndication";		break;
			case ConferenceStopIndication:				header = "ConferenceStopIndication";			break;
			case ConferenceExtendIndication:			header = "ConferenceExtendIndication";			break;
			case UserModeChangeRequest:					header = "UserModeChangeRequest";				break;
			case UserModeChangeIndication:				header = "UserModeChangeIndication";			break;
			case ConductorGiveRequest:					header = "ConductorGiveRequest";				break;
			case ConductorGiveIndication:				header = "ConductorGiveIndication";				break;
			case UserBalanceIndication:					header = "UserBalanceIndication";				break;
			case VideoOptionIndication:					header = "VideoOptionIndication";				break;			
			case MicOffIndication:						header = "MicOffIndication";					break;
			case TextMessageIndication:					header = "TextMessageIndication";				break;
			case TextFontIndication:					header = "TextFontIndication";					break;
			case DocShareIndication:					header = "DocShareIndication";					break;
			case PollingIndication:						header = "PollingIndication";					break;			
			case CurrentPageRequest:					header = "CurrentPageRequest";					break;
			case CurrentPageResponse:					header = "CurrentPageResponse";					break;
			case SidebarRequest:						header = "SidebarRequest";						break;
			case SidebarResponse:						header = "SidebarResponse";						break;
			case SidebarStartIndication:				header = "SidebarStartIndication";				break;
			case SidebarStopIndication:					header = "SidebarStopIndication";				break;
			case FileUploadRequest:						header = "FileUploadRequest";					break;
			case FileUploadResponse:					header = "FileUploadResponse";					break;
			case FileUploadError:						header = "FileUploadError";						break;
			case FileUploadIndication:					header = "FileUploadIndication";				break;
			case FileDownloadRequest:					header = "FileDownloadRequest";					break;
			case FileDownloadResponse:					header = "FileDownloadResponse";				break;
			case FileDownloadError:						header = "FileDownloadError";					break;			
			case FileListRequest:						header = "FileListRequest";						break;
			case FileListResponse:						header = "FileListResponse";					break;
			case FileListError:							header = "FileListError";						break;
			case FileDeleteIndication:					header = "FileDeleteIndication";				break;
			case VNCStartIndication:					header = "VNCStartIndication";					break;
			case VNCStopIndication:						header = "VNCStopIndication";					break;			
			case ConnectionInfoRequest:					header = "ConnectionInfoRequest";				break;
			case ConnectionInfoResponse:				header = "ConnectionInfoResponse";				break;
			case ServerConnectRequest:					header = "ServerConnectRequest";				break;
			case ServerConnectResponse:					header = "ServerConnectResponse";				break;
			case ConferenceStatusIndication:			header = "ConferenceStatusIndication";			break;
			case ConferenceListRequest:					header = "ConferenceListRequest";				break;
			case ConferenceListResponse:				header = "ConferenceListResponse";				break;
			case HttpConnectRequest:					header = "HttpConnectRequest";					break;
			case HttpConnectResponse:					header = "HttpConnectResponse";					break;			
			case MonitorOpenRequest:					header = "MonitorOpenRequest";					break;
			case MonitorOpenResponse:					header = "MonitorOpenResponse";					break;
			// Window mode (3025 to 3027) and conductor check (3022, 3023) cases sit among the
			// monitor and properties cases; placement does not matter to the switch.
			case WindowModeRequest:						header = "WindowModeRequest";					break;
			case WindowModeResponse:					header = "WindowModeResponse";					break;
			case WindowModeIndication:					header = "WindowModeIndication";				break;
			case ConductorCheckRequest:					header = "ConductorCheckRequest";				break;
			case ConductorCheckResponse:				header = "ConductorCheckResponse";				break;
			// 9003, 9004 and 9006 are matched here. 9005 has no label and reaches the default.
			case PropertiesQueryRequest:				header = "PropertiesQueryRequest";				break;
			case PropertiesQueryResponse:				header = "PropertiesQueryResponse";				break;
			case PropertiesUpdateIndication:			header = "PropertiesUpdateIndication";			break;			
			case DatabaseUserQueryRequest:				header = "DatabaseUserQueryRequest";			break;
			case DatabaseUserQueryResponse:				header = "DatabaseUserQueryResponse";			break;
			case DatabaseUserInsertRequest:				header = "DatabaseUserInsertRequest";			break;
			case DatabaseUserInsertResponse:			header = "DatabaseUserInsertResponse";			break;
			case DatabaseUserInsertError:				header = "DatabaseUserInsertError";				break;		
			case DatabaseUserUpdateRequest:				header = "DatabaseUserUpdateRequest";			break;
			case DatabaseUserUpdateResponse:			header = "DatabaseUserUpdateResponse";			break;
			case DatabaseUserDeleteRequest:				header = "DatabaseUserDeleteRequest";			break;
			case DatabaseUserDeleteResponse:			header = "DatabaseUserDeleteResponse";			break;
			case FileFolderRequest:						header = "FileFolderRequest";					break;
			case FileFolderResponse:					header = "FileFolderResponse";					break;
			case FileFolderIndication:					header = "FileFolderIndication";				break;
			case OrganizationUserRequest:				header = "OrganizationUserRequest";				break;
			case OrganizationUserResponse:				header = "OrganizationUserResponse";			break;
			case OrganizationTreeRequest:				header = "OrganizationTreeRequest";				break;
			case OrganizationTreeResponse:				header = "OrganizationTreeResponse";			break;
			case OrganizationTreeUpdate:				header = "OrganizationTreeUpdate";				break;	
			case ConferenceQueryRequest:				header = "ConferenceQueryRequest";				break;
			case ConferenceQueryResponse:				header = "ConferenceQueryResponse";				break;
			case ConferenceUserQueryRequest:			header = "ConferenceUserQueryRequest";			break;
			case ConferenceUserQueryResponse:			header = "ConferenceUserQueryResponse";			break;
			// The monitor start and stop cases (9413, 9414) follow the user query cases. 9412 has
			// no label in this run.
			case ConferenceMonitorStartIndication:		header = "ConferenceMonitorStartIndication";			break;
			case ConferenceMonitorStopIndication:	    header = "ConferenceMonitorStopIndication";			break;
			case ConferenceMonitorIndication:			header = "ConferenceMonitorIndication";		break;
			case SetMonitorIntervalIndication:			header = "SetMonitorIntervalIndication";		break;
			// Catches every value not listed, including whole blocks such as 9500 to 9509 and 9600
			// to 9613. Adding a new constant above needs a matching case here, or its code will
			// read as "unknown header".
			default: 									header = "unknown header";
														break;
		}		
		// Always a non-null String, either a constant's name or the fixed "unknown header" text.
		return header;
	}			
}
