/*
 * Serves one messenger client connection on the server. HandlePacket dispatches each decoded
 * request by command code to a handle_ method, which reads the request strings from the shared
 * packet_handler in order and then either rewrites that same handler as the reply or forwards it
 * unchanged. The login handler puts the session into MessengerServer.userTable under the user key,
 * which makes it reachable for messages and presence; close removes it, broadcasts an offline
 * presence and records any open call log. Clients are reached either over a direct encrypted
 * socket or through a ProxyAcceptor relay, and the broadcast and forwarding loops send to relays
 * once each rather than once per relayed user.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.MailManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.common.SocketChannelHandler;
import com.veldanor.messenger.common.TraceManager;
import com.veldanor.messenger.common.XMLBuilder;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.database.DBButton;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBNote;
import com.veldanor.messenger.database.DBOrganization;
import com.veldanor.messenger.database.DBPresence;
import com.veldanor.messenger.database.DBUser;
import com.veldanor.messenger.database.DBUserLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handlers that act on a user's own data compare the key sent in the request with this session's
 * key, and return silently on a mismatch or when no key is set yet.
 */
public class SessionManager extends SocketChannelHandler {

    /**
     * Account record set by the login handler; for an account-less login through the shared
     * messenger password it is a transient record holding only the key as user, name and SIP
     * number.
     */
    public DBUser db_user;

    public DBManager db_manager;

    /**
     * Challenge value mixed into the MD5 login hash as user:password:nounce; it must be set on the
     * session before the login request arrives, since the login handler only reads it.
     */
    public String nounce = null;

    /**
     * Repeating ping task; while it is non-null, further SetPingTimer requests are ignored, and
     * close cancels and clears it.
     */
    public PingTimerTask pingTask = null;

    /**
     * Used as the initial status and written on logout, so close can tell whether the client ever
     * published another status.
     */
    public static String OffLine = "offline";

    /**
     * Last status published by the client; close skips the offline broadcast when it still equals
     * OffLine.
     */
    private String user_status = OffLine;

    /**
     * Set only when a newer login for the same key pushes this session out, so close does not
     * announce the user as offline while the new session is live.
     */
    protected boolean duplicateFlag = false;

    /**
     * Remote address taken at construction and copied into call log records.
     */
    public String user_ip;

    /**
     * Taken when the object is created, not when login succeeds.
     */
    public String login_time = LogManager.getCurrentDateString();

    /**
     * Record of the call in progress, opened by PhoneStartIndication and written out by
     * PhoneStopIndication, by a new call with other numbers, or by close.
     */
    DBUserLog user_log = null;

    /**
     * Protocol value in a UserMessageIndication that makes the server build a new packet with the
     * VNC address and a session key appended, instead of forwarding the original.
     */
    public final static String DOC_SHARE_REQUEST = "3400";

    /**
     * Top organization group returned when the client subscribes to presence; PUBLISH forwards
     * status only to local sessions with an equal value, and forwards nothing while it is null.
     */
    String top_group;

    /**
     * Non-null when the client is reached through a relay rather than a direct socket; the
     * broadcast loops use it to skip per-user sends and to send through the relay instead.
     */
    ProxyAcceptor proxyChannel;

    //////////////////////////////////////////////////////////////////
    //
    //  Constructor

    public SessionManager(SelectorThread selectorThread, SecureSocketChannel safeChannel) {
        // Direct connection: the secure channel has already negotiated the ciphers, which this
        // session takes over for reading and writing.
        super(selectorThread.selector, safeChannel.channel);
        this.readCipher = safeChannel.readCipher;
        this.writeCipher = safeChannel.writeCipher;
        this.db_manager = selectorThread.db_manager;
        this.user_ip = this.channel.socket().getInetAddress().getHostAddress();
    }

    //////////////////////////////////////////////////////////////////
    //
    //  Constructor

    public SessionManager(String user_key, ProxyAcceptor proxyChannel) {
        // Relayed connection: the key comes from the caller, and the database manager and client
        // address come from the relay's own channel, so user_ip holds the relay's address.
        super(user_key, proxyChannel);
        this.proxyChannel = proxyChannel;
        this.db_manager = proxyChannel.db_manager;
        this.user_ip = proxyChannel.channel.socket().getInetAddress().getHostAddress();
    }

    //////////////////////////////////////////////////////////////////
    //
    //  toString

    public String toString() {
        // Formats as SessionManager[key] or, for relayed sessions, SessionManager[key@host:port];
        // for example key u1 on relay r1 port 7000 gives SessionManager[u1@r1:7000].
        return "SessionManager["
            + this.key
            + (this.proxyChannel == null ? "" : "@" + this.proxyChannel.host + ":" + String.valueOf(this.proxyChannel.port))
            + "]";
    } //toString

    //////////////////////////////////////////////////////////////////
    //
    //  Close this channel.

    public synchronized void close() {
        // Both channel references are cleared at the end, so a second close returns here;
        // synchronized keeps two threads from running the teardown at the same time.
        if(this.proxyChannel == null && this.channel == null) return;

        // Relayed sessions have no socket of their own to close.
        if(this.channel != null) super.close();

        if(this.pingTask != null) {
            this.pingTask.cancel();
            this.pingTask = null;
        }

        // Only a session whose key was still in the user table gets the logout notices and the
        // call log write; a replaced session still finds its own entry, because the new session
        // registers only after this close.
        SessionManager manager = (SessionManager) MessengerServer.userTable.remove(this.key);

        if(manager != null) {
            String log = this.toString() + " Logout Messenger Server";
            LogManager.println(LogManager.logDebug, log);
            TraceManager.putEvent(log);

            // Offline is announced only when the user had published a status and was not replaced
            // by a duplicate login.
            if(!this.duplicateFlag && !this.user_status.equals(OffLine)) {

                // Setting the status first puts offline into both the organization XML and the
                // status attribute built below.
                this.setStatus(OffLine);
            
                XMLBuilder xmlBuilder = new XMLBuilder();
                xmlBuilder.startElement("presence").closeElement();
                xmlBuilder.startElement("resource");
                xmlBuilder.putAttribute("key", this.key);
                xmlBuilder.putAttribute("status", this.user_status);
                xmlBuilder.endElement(null);
                xmlBuilder.endElement("presence");
                String notify_xml = xmlBuilder.toString();
            
                // close can run before any packet was received, so a handler is created if none
                // exists yet.
                if(this.packet_handler == null) this.packet_handler = new PacketHandler();
                // Logging is switched off for the per-user loop, which sends one packet per
                // logged-in local user, and is switched back on before the relay loop.
                this.packet_handler.logPacket = false;
                // This session has already been removed from the table, so it does not notify
                // itself.
                Enumeration e = MessengerServer.userTable.elements();
                while(e.hasMoreElements()) {
                    SessionManager sessionManager = (SessionManager) e.nextElement();
                    if(sessionManager == null) continue;
                    // Relayed users are skipped here; their relays get one notice each in the next
                    // loop.
                    if(sessionManager.proxyChannel != null) continue;

                    this.packet_handler.setCommand(NFProtocol.NOTIFY);
                    this.packet_handler.putString("presence");
                    this.packet_handler.putString(sessionManager.key);
                    this.packet_handler.putString(this.key);
                    this.packet_handler.putString(notify_xml);
                    sessionManager.sendPacket(this.packet_handler);
                } //while
                this.packet_handler.logPacket = true;

                e = MessengerServer.proxyTable.elements();
                while(e.hasMoreElements()) {
                    ProxyAcceptor proxyChannel = (ProxyAcceptor) e.nextElement();
                    if(proxyChannel == null) continue;
                    // The relay that this session came through is skipped.
                    if(proxyChannel == this.proxyChannel) continue;

                    this.packet_handler.setCommand(NFProtocol.NOTIFY);
                    this.packet_handler.putString("presence");
                    this.packet_handler.putString(proxyChannel.key);
                    this.packet_handler.putString(this.key);
                    this.packet_handler.putString(notify_xml);
                    proxyChannel.sendPacket(this.packet_handler);
                } //while
            } //if

            // A call still open at logout is recorded as finished by the system, with the end time
            // taken now and the duration computed from the start.
            if(this.user_log != null) {
                this.user_log.cfr_code = DBUserLog.FINISHED_BY_SYSTEM;
                this.user_log.cfr_detail = DBUserLog.NO_SPECIAL_REASON;
                this.user_log.end_time = LogManager.getLogDateString();
                this.user_log.duration = LogManager.getLogDuration(this.user_log.start_time, this.user_log.end_time);
                this.db_manager.recordDBUserLog(this.user_log);
            } //if
        } //if

        this.channel = null;
        this.proxyChannel = null;

    } //close

    //////////////////////////////////////////////////////////////////
    //
    //  Handle Packet From Client
    
    public void HandlePacket(PacketHandler packet_handler) {
        try {
        // The base class is called first; the handlers below read request fields from
        // this.packet_handler, not from the parameter.
        super.HandlePacket(packet_handler);

        //
        //  Handling Login Related Request.
        //

        int command = packet_handler.getCommand();

        // Command codes are NFProtocol constants, and each case hands the rest of the packet to
        // one method.
        switch(command) {
            case NFProtocol.MessengerLoginRequest :
                this.handle_MessengerLoginRequest();
                break;

            case NFProtocol.MessengerLogoutIndication :
                // A client logout goes straight to close, which broadcasts offline and records any
                // open call.
                this.close();
                break;

            // Requests that need no handling here.
            case NFProtocol.PingTimer :
            case NFProtocol.SMSListRequest :
            case NFProtocol.SMSSendIndication :
            case NFProtocol.SMSDeleteIndication :
            case NFProtocol.TextMessageIndication :
                break;

            case NFProtocol.SetPingTimer :
                this.handle_SetPingTimer();
                break;

            case NFProtocol.DownloadURLRequest :
                this.handle_DownloadURLRequest();
                break;

            ////////////////////////////////////////////////
            //
            //  Buddy Related Request.
            //

            case NFProtocol.BuddyFindRequest :
                this.handle_BuddyFindRequest();
                break;

            ////////////////////////////////////////////////
            //
            //  Presence Indication.
            //

            case NFProtocol.SUBSCRIBE :
                this.handle_SUBSCRIBE();
                break;

            case NFProtocol.PUBLISH :
                this.handle_PUBLISH();
                break;

            ////////////////////////////////////////////////
            //
            //  Group Related Request.
            //

            case NFProtocol.GroupInsertIndication :
                this.handle_GroupInsertIndication();
                break;

            case NFProtocol.GroupUpdateIndication :
                this.handle_GroupUpdateIndication();
                break;

            case NFProtocol.GroupDeleteIndication :
                this.handle_GroupDeleteIndication();
                break;

            ////////////////////////////////////////////////
            //
            //  Resource Related Request.
            //

            case NFProtocol.ResourceGroupUpdateIndication :
                this.handle_ResourceGroupUpdateIndication();
                break;

            case NFProtocol.ResourceDeleteIndication :
                this.handle_ResourceDeleteIndication();
                break;

            ////////////////////////////////////////////////
            //
            //  Buddy Related Request.
            //

            case NFProtocol.BuddyInsertIndication :
                this.handle_BuddyInsertIndication();
                break;

            case NFProtocol.BuddyUpdateIndication :
                this.handle_BuddyUpdateIndication();
                break;

            case NFProtocol.BuddyDeleteIndication :
                this.handle_BuddyDeleteIndication();
                break;

            case NFProtocol.BuddyAcceptIndication :
                this.handle_BuddyAcceptIndication();
                break;

            case NFProtocol.BuddyRejectIndication :
                this.handle_BuddyRejectIndication();
                break;

            case NFProtocol.UserUpdateIndication :
                this.handle_UserUpdateIndication();
                break;

            ////////////////////////////////////////////////
            //
            //  Phone Book Related Request.
            //

            case NFProtocol.PhoneBookInsertIndication :
                this.handle_PhoneBookInsertIndication();
                break;

            case NFProtocol.PhoneBookUpdateIndication :
                this.handle_PhoneBookUpdateIndication();
                break;

            case NFProtocol.PhoneBookDeleteIndication :
                this.handle_PhoneBookDeleteIndication();
                break;

            case NFProtocol.PhoneBookQueryRequest :
                this.handle_PhoneBookQueryRequest();
                break;

            ////////////////////////////////////////////////
            //
            //  Phone Service Related Request.
            //

            case NFProtocol.PhoneStartIndication :
                this.handle_PhoneStartIndication();
                break;

            case NFProtocol.PhoneStopIndication :
                this.handle_PhoneStopIndication();
                break;

            case NFProtocol.PhoneLogIndication :
                this.handle_PhoneLogIndication();
                break;

            ////////////////////////////////////////////////
            //
            //  User Message Related Request.
            //

            case NFProtocol.UserMessageIndication :
                this.handle_UserMessageIndication();
                break;

            ////////////////////////////////////////////////
            //
            //  Log Related Request.
            //

            case NFProtocol.LogListRequest :
                this.handle_LogListRequest();
                break;

            case NFProtocol.LogDeleteIndication :
                this.handle_LogDeleteIndication();
                break;

            ////////////////////////////////////////////////
            //
            //  Notes Related Request.
            //

            case NFProtocol.NotesListRequest :
                this.handle_NotesListRequest();
                break;

            case NFProtocol.NoteSendIndication :
                this.handle_NoteSendIndication();
                break;

            case NFProtocol.NoteRecvIndication :
                this.handle_NoteRecvIndication();
                break;

            case NFProtocol.NoteReadIndication :
                this.handle_NoteReadIndication();
                break;

            case NFProtocol.NoteReadConfirmIndication :
                this.handle_NoteReadConfirmIndication();
                break;

            ////////////////////////////////////////////////
            //
            //  Conference Related Request.
            //

            case NFProtocol.ConferenceCreateRequest :
                this.handle_ConferenceCreateRequest();
                break;

            case NFProtocol.ConferenceDeleteRequest :
                this.handle_ConferenceDeleteRequest();
                break;

            case NFProtocol.ConferenceUpdateRequest :
                this.handle_ConferenceUpdateRequest();
                break;

            case NFProtocol.ConferenceInfoRequest :
                this.handle_ConferenceInfoRequest();
                break;

            case NFProtocol.ConferenceServerRequest :
                this.handle_ConferenceServerRequest();
                break;

            case NFProtocol.ConferenceUserQueryRequest :
                this.handle_ConferenceUserQueryRequest();
                break;

            ////////////////////////////////////////////////
            //
            //  TURN Server Related Request.
            //

            case NFProtocol.TurnServerRequest :
                this.handle_TurnServerRequest();
                break;
    
            ////////////////////////////////////////////////
            //
            //  Button Related Request.
            //

            case NFProtocol.ButtonListRequest :
                this.handle_ButtonListRequest();
                break;

            case NFProtocol.ButtonImageRequest :
                this.handle_ButtonImageRequest();
                break;

            ////////////////////////////////////////////////
            //
            //  Default Error Handler
            //

            default :
                // Unknown commands are only logged, and the session is left as it is.
                LogManager.println(
                    LogManager.logMessage,
                    "[Packet Header Parse Error]"
                    + packet_handler.returnString()
                );
                break;

        } //switch

        } catch(Exception e) {
            // An exception from any handler, such as an unparsable number or a missing XML
            // element, is logged here and not rethrown.
            LogManager.printStackTrace(e);
        } //try

    } //HandlePacket

    //////////////////////////////////////////////////////////////////
    //
    //  handle_MessengerLoginRequest

    public void handle_MessengerLoginRequest() {

        // Login request fields in order: user key, MD5 response, client version.
        String user_key = this.packet_handler.getString();
        String password_key = this.packet_handler.getString();
        String client_version = this.packet_handler.getString();

        // A limit of -1 skips the check; otherwise a login is refused once the table holds that
        // many sessions, so with a limit of 100 and 100 entries the next login gets MAX_USER_ERROR
        // and is closed. Relayed sessions in the table count toward the size too.
        int MAX_SERVER_USER = HashProperties.getSystemKey(MessengerServer.SERVER_PORT, 1);

        if(MAX_SERVER_USER != -1 && MAX_SERVER_USER <= MessengerServer.userTable.size()) {
            this.packet_handler.setCommand(NFProtocol.MessengerLoginError);
            this.packet_handler.putString(user_key);
            this.packet_handler.putString(ErrorMsg.MAX_USER_ERROR + " : " + MAX_SERVER_USER + ", " + MessengerServer.userTable.size());
            this.sendPacket(this.packet_handler);
            this.close();
            return;
        } //if

        //
        //  Find User From Database.
        //

        DBUser db_user = this.db_manager.getActiveDBUser(user_key);

        // A missing user, or one with a non-empty deletion date, is treated as unknown; such a
        // login can pass only with the server-wide messenger password.
        if(db_user == null || (db_user.del_date != null && db_user.del_date.length() > 0)) {

            if(MessengerServer.messengerPassword == null) {
                this.packet_handler.setCommand(NFProtocol.MessengerLoginError);
                this.packet_handler.putString(user_key);
                this.packet_handler.putString(ErrorMsg.USER_FIND_ERROR);
                this.sendPacket(this.packet_handler);
                this.close();
                return;
            } //if

            // The expected response is MD5 of key:messengerPassword:nounce; a mismatch ends the
            // connection with PASSWD_ERROR.
            String md5_password = MD5Hash.hash(user_key + ":" + MessengerServer.messengerPassword + ":" + this.nounce);
            if(!password_key.equals(md5_password)) {
                this.packet_handler.setCommand(NFProtocol.MessengerLoginError);
                this.packet_handler.putString(user_key);
                this.packet_handler.putString(ErrorMsg.PASSWD_ERROR);
                this.sendPacket(this.packet_handler);
                this.close();
                return;
            } //if

            // An accepted account-less user gets a record built from the key alone, with no
            // contact fields.
            db_user = new DBUser();
            db_user.user = user_key;
            db_user.name = user_key;
            db_user.sip_tel = user_key;

        } else {
            //
            //  Check Password Standard.
            //

            String md5_password = MD5Hash.hash(user_key + ":" + db_user.password + ":" + this.nounce);
            // The response is first checked against MD5 of key:stored password:nounce, and the
            // messenger password is tried only when that fails.
            if(!password_key.equals(md5_password)) {
                // Fall back to the messenger password, if one is configured.
                md5_password = MD5Hash.hash(user_key + ":" + MessengerServer.messengerPassword + ":" + this.nounce);
                // When no messenger password is configured, the hash computed above is not used
                // and the login fails.
                if(MessengerServer.messengerPassword == null || !password_key.equals(md5_password)) {
                    this.packet_handler.setCommand(NFProtocol.MessengerLoginError);
                    this.packet_handler.putString(user_key);
                    this.packet_handler.putString(ErrorMsg.PASSWD_ERROR);
                    this.sendPacket(this.packet_handler);
                    this.close();
                    return;
                } //if
            } //if

        } //if

        // Stored before the duplicate check and reply, so later handlers such as the button list
        // can read the user's password.
        this.db_user = db_user;

        //
        //  Check Duplicated User.
        //

        SessionManager duplicateManager = (SessionManager) MessengerServer.userTable.get(user_key);
        // The earlier session for this key is logged out and closed before this one is put into
        // the table; its close removes the entry by the same key, so doing it later would drop the
        // new entry. Its duplicateFlag stops it from broadcasting offline.
        if(duplicateManager != null) duplicateManager.send_MessengerLogoutIndication();

        //
        //  Return Login Success Message To Client.
        //

        this.packet_handler.setCommand(NFProtocol.MessengerLoginResponse);
        this.packet_handler.putString(user_key);

        // The display name comes from the organization tree when the user is in it, otherwise from
        // the user record.
        Element node = DBOrganization.getElement(user_key);

        if(node != null) {
            this.packet_handler.putString(node.getAttribute(DBUser.ORG_NAME));
        } else {
            this.packet_handler.putString(db_user.name);
        } //if

        // The reply continues with the server version for this client version, server key, proxy
        // URI, SIP number and the client's address and port as the server sees them, then contact
        // fields and two configured limits.
        this.packet_handler.putString(MessengerServer.getVersion(client_version));
        this.packet_handler.putString(MessengerServer.SERVER_KEY);
        this.packet_handler.putString(MessengerServer.PROXY_URI);
        this.packet_handler.putString(db_user.sip_tel);
        this.packet_handler.putString(this.channel.socket().getInetAddress().getHostAddress());
        this.packet_handler.putString(String.valueOf(this.channel.socket().getPort()));

        this.packet_handler.putString(db_user.home);
        this.packet_handler.putString(db_user.office);
        this.packet_handler.putString(db_user.handphone);
        this.packet_handler.putString(db_user.mail);

        this.packet_handler.putString(String.valueOf(MessengerServer.DB_FILE_LIMIT));
        this.packet_handler.putString(String.valueOf(HashProperties.getSystemKey(MessengerServer.SERVER_PORT, 2)));

        this.sendPacket(this.packet_handler);

        //
        //  Put User Key into User Table.
        //

        this.key = user_key;
        // Registration happens only after the success reply is sent, and it makes the session
        // reachable for messages and presence broadcasts.
        MessengerServer.userTable.put(this.key, this);
        String log = this.toString() + " Login Messenger Server";
        LogManager.println(LogManager.logDebug, log);
        TraceManager.putEvent(log);

    } //handle_MessengerLoginRequest

    //////////////////////////////////////////////////////////////////
    //
    //  send_MessengerLogoutIndication

    public void send_MessengerLogoutIndication() {
        // Sent to the older session when the same key logs in again; the flag must be set before
        // close so that close skips the offline broadcast.
        this.packet_handler.setCommand(NFProtocol.MessengerLogoutIndication);
        this.packet_handler.putString(this.key);
        this.packet_handler.putString(ErrorMsg.DUPLICATE_USER_LOGIN_ERROR);
        this.sendPacket(this.packet_handler);
        this.duplicateFlag = true;
        this.close();
    } //send_MessengerLogoutIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_SetPingTimer
    //

    public void handle_SetPingTimer() {
        // Only the first SetPingTimer takes effect. The interval is in seconds, so 30 runs the
        // task every 30000 ms after a first delay of the same length; a non-numeric value throws
        // and is logged by HandlePacket.
        if(this.pingTask != null) return;
        long interval = Long.parseLong(this.packet_handler.getString());
        this.pingTask = new PingTimerTask();
        MessengerServer.pingTimer.schedule(this.pingTask, interval * 1000, interval * 1000);
    } //handle_SetPingTimer

    //////////////////////////////////////////////////////////////////
    //
    //  handle_DownloadURLRequest.
    //

    public void handle_DownloadURLRequest() {
        // Replies with the configured download and home URLs and reads no request fields.
        this.packet_handler.setCommand(NFProtocol.DownloadURLResponse);
        this.packet_handler.putString(MessengerServer.DOWNLOAD_URL);
        this.packet_handler.putString(MessengerServer.HOME_URL);
        this.sendPacket(this.packet_handler);
    } //handle_DownloadURLRequest

    //////////////////////////////////////////////////////////////////
    //
    //  handle_SUBSCRIBE
    //  SUBSCRIBE Server Request

    public void handle_SUBSCRIBE() {

        //
        //  Get Buddy List XML.
        //

        String event = this.packet_handler.getString();
        // Each SUBSCRIBE carries event, watcher and resource; events other than presence and
        // conference get no reply.
        String watcher = this.packet_handler.getString();
        String resource = this.packet_handler.getString();

        if(event.equals("presence")) {
            // Presence can be subscribed only for the session's own key.
            if(this.key == null || !this.key.equals(watcher)) return;

            XMLBuilder xmlBuilder = new XMLBuilder();
            xmlBuilder.startElement("messenger").closeElement();

        // On a single host the whole organization is built; otherwise the tree for this user. The
        // returned top group is kept for PUBLISH filtering.
        if(MessengerServer.single_host) {
            this.top_group = DBOrganization.getXML(null, xmlBuilder);
        } else {
            this.top_group = DBOrganization.getXML(this.key, xmlBuilder);
        } //if

        // The watcher's own buddy and phone book entries follow the organization tree inside the
        // same messenger element.
        DBPresence presence = this.db_manager.getPresence(watcher);
        presence.getXML(xmlBuilder);

        xmlBuilder.endElement("messenger");

        //
        //  Send Buddy List To Client.
        //

        this.packet_handler.setCommand(NFProtocol.NOTIFY);
        // One NOTIFY carries the whole list as XML, echoing the event, watcher and resource of the
        // request.
        this.packet_handler.putString(event);
        this.packet_handler.putString(watcher);
        this.packet_handler.putString(resource);
        this.packet_handler.putString(xmlBuilder.toString());
        this.sendPacket(this.packet_handler);

        } else if(event.equals("conference")) {

            // Each conference in the handler's table is tested and, if it passes, sent as its own
            // NOTIFY.
            Enumeration e = ConferenceHandler.getConferenceTable().elements();
            while(e.hasMoreElements()) {
                ConferenceDefinition conferenceDefinition = (ConferenceDefinition) e.nextElement();

                //
                //  Conference Filtering.
                //

                if(ConferenceDefinition.openListFlag ||
                   conferenceDefinition.conference_type.equals(ConferenceDefinition.type_streaming) ||
                   conferenceDefinition.hasMember(this.key) ||
                   conferenceDefinition.creator_key.equals(this.key)) {
                } else {
                    // A conference is listed if lists are open to all, it is a streaming
                    // conference, or this user is a member or its creator; any other conference is
                    // skipped.
                    continue;
                } //if

                //
                //  Send Conference List To Client.
                //

                XMLBuilder xmlBuilder = new XMLBuilder();
                xmlBuilder.startElement(ConferenceDefinition.listXML).closeElement();
                conferenceDefinition.appendListXML(xmlBuilder);
                xmlBuilder.endElement(ConferenceDefinition.listXML);
                this.packet_handler.setCommand(NFProtocol.NOTIFY);
                this.packet_handler.putString(event);
                this.packet_handler.putString(watcher);
                this.packet_handler.putString(resource);
                this.packet_handler.putString(xmlBuilder.toString());
                // The last field tells the client whether it is a member, as true or false.
                this.packet_handler.putString(String.valueOf(conferenceDefinition.hasMember(this.key)));
                this.sendPacket(this.packet_handler);

            } //while

            return;
        } //if

    } //handle_SUBSCRIBE

    //////////////////////////////////////////////////////////////////
    //
    //  handle_PUBLISH

    public void handle_PUBLISH() {

        //
        //  Parse XML.
        //

        String resource = this.packet_handler.getString();
        // PUBLISH carries the resource key and a presence XML whose first resource element gives
        // the new status; without such an element item(0) is null and the exception is caught in
        // HandlePacket.
        String publish_xml = this.packet_handler.getString();

        Document document = XMLBuilder.parseXML(publish_xml);
        NodeList nodes = document.getElementsByTagName("resource");

        Element element = (Element) nodes.item(0);
        // The status is stored even when no presence subscription has been made yet.
        this.setStatus(element.getAttribute("status"));

        // Forwarding needs the top group set by a presence SUBSCRIBE.
        if(this.top_group == null) return;

        Enumeration e = MessengerServer.userTable.elements();
        this.packet_handler.logPacket = false;
        while(e.hasMoreElements()) {

            SessionManager sessionManager = (SessionManager) e.nextElement();
            if(sessionManager == this) continue;
            if(sessionManager.proxyChannel != null) continue;
            // Local sessions get the update only when they share this session's top group, and the
            // XML is forwarded as received.
            if(!this.top_group.equals(sessionManager.top_group)) continue;

            this.packet_handler.setCommand(NFProtocol.NOTIFY);
            this.packet_handler.putString("presence");
            this.packet_handler.putString(sessionManager.key);
            this.packet_handler.putString(resource);
            this.packet_handler.putString(publish_xml);
            sessionManager.sendPacket(this.packet_handler);

        } //while

        this.packet_handler.logPacket = true;
        // Each relay in the table gets the update, without the top-group test applied to local
        // sessions.
        e = MessengerServer.proxyTable.elements();
        while(e.hasMoreElements()) {
            ProxyAcceptor proxyChannel = (ProxyAcceptor) e.nextElement();
            if(proxyChannel == null) continue;

            this.packet_handler.setCommand(NFProtocol.NOTIFY);
            this.packet_handler.putString("presence");
            this.packet_handler.putString(proxyChannel.key);
            this.packet_handler.putString(resource);
            this.packet_handler.putString(publish_xml);
            proxyChannel.sendPacket(this.packet_handler);
        } //while

    } //handle_PUBLISH

    //////////////////////////////////////////////////////////////////
    //
    //  handle_BuddyFindRequest
    //

    public void handle_BuddyFindRequest() {
        // Search type is key, tel or name; each has its own query but the same reply, a triple of
        // resource, name and state per match, or an error echoing type and keyword when nothing
        // matches.
        String type = this.packet_handler.getString();
        String keyword = this.packet_handler.getString();
        DBPresence[] presences;

        if(type.equals("key")) {
            presences = this.db_manager.selectActiveUsersByID(keyword);
            if(presences.length == 0) {
                this.packet_handler.setCommand(NFProtocol.BuddyFindErrorIndication);
                this.packet_handler.putString(type);
                this.packet_handler.putString(keyword);
                this.packet_handler.putString(ErrorMsg.BUDDY_FIND_ERROR);
            } else {
                this.packet_handler.setCommand(NFProtocol.BuddyFindResponse);
                for(int i = 0 ; i < presences.length ; i++) {
                    this.packet_handler.putString(presences[i].resource);
                    this.packet_handler.putString(presences[i].resource_name);
                    this.packet_handler.putString(presences[i].state);
                } //for
            } //if
        } else if(type.equals("tel")) {
            presences = this.db_manager.selectActiveUsersByTel(keyword);
            if(presences.length == 0) {
                this.packet_handler.setCommand(NFProtocol.BuddyFindErrorIndication);
                this.packet_handler.putString(type);
                this.packet_handler.putString(keyword);
                this.packet_handler.putString(ErrorMsg.BUDDY_FIND_ERROR);
            } else {
                this.packet_handler.setCommand(NFProtocol.BuddyFindResponse);
                for(int i = 0 ; i < presences.length ; i++) {
                    this.packet_handler.putString(presences[i].resource);
                    this.packet_handler.putString(presences[i].resource_name);
                    this.packet_handler.putString(presences[i].state);
                } //for
            } //if
        } else if(type.equals("name")) {
            presences = this.db_manager.selectActiveUsersByName(keyword);
            if(presences.length == 0) {
                this.packet_handler.setCommand(NFProtocol.BuddyFindErrorIndication);
                this.packet_handler.putString(type);
                this.packet_handler.putString(keyword);
                this.packet_handler.putString(ErrorMsg.BUDDY_FIND_ERROR);
            } else {
                this.packet_handler.setCommand(NFProtocol.BuddyFindResponse);
                for(int i = 0 ; i < presences.length ; i++) {
                    this.packet_handler.putString(presences[i].resource);
                    this.packet_handler.putString(presences[i].resource_name);
                    this.packet_handler.putString(presences[i].state);
                } //for
            } //if
        } //if

        this.sendPacket(this.packet_handler);
    } //handle_BuddyFindRequest

    //////////////////////////////////////////////////////////////////
    //
    //  handle_GroupInsertIndication
    //

    public void handle_GroupInsertIndication() {
        String group = this.packet_handler.getString();
        // Default groups can't be created, renamed or deleted by the client; requests naming one
        // are dropped without a reply.
        if(DBPresence.isDefaultGroup(group)) return;

        this.db_manager.insertGroup(this.key, group);
    } //handle_GroupInsertIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_GroupUpdateIndication
    //

    public void handle_GroupUpdateIndication() {
        String old_group = this.packet_handler.getString();
        String new_group = this.packet_handler.getString();
        // A rename from or to a default group is dropped.
        if(DBPresence.isDefaultGroup(old_group)) return;
        if(DBPresence.isDefaultGroup(new_group)) return;

        this.db_manager.updateGroup(this.key, old_group, new_group);
    } //handle_GroupUpdateIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_GroupDeleteIndication
    //

    public void handle_GroupDeleteIndication() {
        String group = this.packet_handler.getString();
        if(DBPresence.isDefaultGroup(group)) return;

        this.db_manager.deleteGroup(this.key, group);
    } //handle_GroupDeleteIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_BuddyInsertIndication
    //

    public void handle_BuddyInsertIndication() {
        String watcher = this.packet_handler.getString();
        String resource = this.packet_handler.getString();
        String group = this.packet_handler.getString();
        // Buddies can be added only to the session's own list, and only when the resource is an
        // active user.
        if(this.key == null || !this.key.equals(watcher)) return;

        DBUser db_user = this.db_manager.getActiveDBUser(resource);
        if(db_user == null) return;

        DBPresence db_presence = new DBPresence();
        db_presence.watcher = watcher;
        db_presence.resource = resource;
        db_presence.resource_name = db_user.name;
        db_presence.group = group;
        // New buddies are stored as accepted at once, with contact fields copied from the user
        // record.
        db_presence.state = "accepted";
        db_presence.sip_tel = db_user.sip_tel;

        db_presence.mail = db_user.mail;
        db_presence.home = db_user.home;
        db_presence.office = db_user.office;
        db_presence.handphone = db_user.handphone;

        this.db_manager.insertDBPresence(db_presence);

        // The echo to the client names the new buddy by key only.
        XMLBuilder xmlBuilder = new XMLBuilder();
        xmlBuilder.startElement("presence").closeElement();
        xmlBuilder.startElement("resource");
        xmlBuilder.putAttribute("key", db_presence.resource);
        xmlBuilder.endElement(null);
        xmlBuilder.endElement("presence");

        //
        //  Send New Buddy To Client.
        //

        this.packet_handler.setCommand(NFProtocol.NOTIFY);
        this.packet_handler.putString("presence");
        this.packet_handler.putString(watcher);
        this.packet_handler.putString(resource);
        this.packet_handler.putString(xmlBuilder.toString());
        this.sendPacket(this.packet_handler);
    } //handle_BuddyInsertIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_BuddyDeleteIndication
    //

    public void handle_BuddyDeleteIndication() {
        String watcher = this.packet_handler.getString();
        String resource = this.packet_handler.getString();
        // The key check limits deletion to the session's own entries.
        if(this.key == null || !this.key.equals(watcher)) return;

        this.db_manager.deleteDBPresence(watcher, resource);
    } //handle_BuddyDeleteIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_BuddyUpdateIndication
    //

    public void handle_BuddyUpdateIndication() {
        String watcher = this.packet_handler.getString();
        String resource = this.packet_handler.getString();
        String presence_xml = this.packet_handler.getString();
        if(this.key == null || !this.key.equals(watcher)) return;

        Document document = XMLBuilder.parseXML(presence_xml);
        NodeList nodes = document.getElementsByTagName("resource");

        // Each resource element in the XML yields one update for the same watcher and resource;
        // only attributes present in the element are copied, and the rest stay as a new DBPresence
        // leaves them.
        for(int i = 0 ; i < nodes.getLength() ; i++) {
            Element element = (Element) nodes.item(i);

            DBPresence db_presence = new DBPresence();
            db_presence.watcher = watcher;
            db_presence.resource = resource;
            if(element.hasAttribute("group")) db_presence.group = element.getAttribute("group");

            if(element.hasAttribute(DBUser.MAIL)) db_presence.mail = element.getAttribute(DBUser.MAIL);
            if(element.hasAttribute(DBUser.HOME)) db_presence.home = element.getAttribute(DBUser.HOME);
            if(element.hasAttribute(DBUser.OFFICE)) db_presence.office = element.getAttribute(DBUser.OFFICE);
            if(element.hasAttribute(DBUser.HANDPHONE)) db_presence.handphone = element.getAttribute(DBUser.HANDPHONE);
            if(element.hasAttribute("mapping")) db_presence.mapping = element.getAttribute("mapping");

            this.db_manager.updateDBPresence(db_presence);
        } //for

    } //handle_BuddyUpdateIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_BuddyAcceptIndication
    //

    public void handle_BuddyAcceptIndication() {
    } //handle_BuddyAcceptIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_BuddyRejectIndication
    //

    public void handle_BuddyRejectIndication() {
    } //handle_BuddyRejectIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_PhoneBookInsertIndication
    //

    public void handle_PhoneBookInsertIndication() {
        String watcher = this.packet_handler.getString();
        String phonebook_xml = this.packet_handler.getString();
        if(this.key == null || !this.key.equals(watcher)) return;

        // Phone book entries share the presence table with buddies and are told apart by the state
        // phonebook.
        DBPresence phonebook = new DBPresence();
        phonebook.watcher = watcher;
        // The entry key is the server clock in milliseconds at insert time, and it is sent back to
        // the client in the echo below.
        phonebook.resource = String.valueOf(System.currentTimeMillis());
        Document document = XMLBuilder.parseXML(phonebook_xml);
        NodeList nodes = document.getElementsByTagName("phonebook");
        // The first phonebook element is used; getAttribute returns an empty string for a missing
        // attribute, so absent fields are stored empty.
        Element element = (Element) nodes.item(0);
        phonebook.resource_name = element.getAttribute("name");
        phonebook.state = "phonebook";
        phonebook.group = element.getAttribute("group");
        phonebook.mail = element.getAttribute(DBUser.MAIL);
        phonebook.home = element.getAttribute(DBUser.HOME);
        phonebook.office = element.getAttribute(DBUser.OFFICE);
        phonebook.handphone = element.getAttribute(DBUser.HANDPHONE);
        phonebook.mapping = element.getAttribute("mapping");

        this.db_manager.insertDBPresence(phonebook);

        // The echo repeats each stored field so the client can show the entry under its new key.
        XMLBuilder xmlBuilder = new XMLBuilder();
        xmlBuilder.startElement("presence").closeElement();

        xmlBuilder.startElement("phonebook");
        xmlBuilder.putAttribute("key", phonebook.resource);
        xmlBuilder.putAttribute("name", phonebook.resource_name);
        xmlBuilder.putAttribute("group", phonebook.group);
        xmlBuilder.putAttribute(DBUser.MAIL, phonebook.mail);
        xmlBuilder.putAttribute(DBUser.HOME, phonebook.home);
        xmlBuilder.putAttribute(DBUser.OFFICE, phonebook.office);
        xmlBuilder.putAttribute(DBUser.HANDPHONE, phonebook.handphone);
        xmlBuilder.putAttribute("mapping", phonebook.mapping);
        xmlBuilder.endElement(null);

        xmlBuilder.endElement("presence");

        //
        //  Send Phone Book Entry To Client.
        //

        this.packet_handler.setCommand(NFProtocol.NOTIFY);
        this.packet_handler.putString("presence");
        this.packet_handler.putString(watcher);
        this.packet_handler.putString(phonebook.resource);
        this.packet_handler.putString(xmlBuilder.toString());
        this.sendPacket(this.packet_handler);
    } //handle_PhoneBookInsertIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_PhoneBookDeleteIndication
    //

    public void handle_PhoneBookDeleteIndication() {
        String watcher = this.packet_handler.getString();
        String phonebook_key = this.packet_handler.getString();
        if(this.key == null || !this.key.equals(watcher)) return;

        this.db_manager.deleteDBPresence(watcher, phonebook_key);
    } //handle_PhoneBookDeleteIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_PhoneBookUpdateIndication
    //

    public void handle_PhoneBookUpdateIndication() {
        String watcher = this.packet_handler.getString();
        String phonebook_key = this.packet_handler.getString();
        String phonebook_xml = this.packet_handler.getString();
        if(this.key == null || !this.key.equals(watcher)) return;

        // Unknown entries are ignored; a found entry has all its fields overwritten, so attributes
        // missing from the XML become empty strings.
        DBPresence phonebook_presence = this.db_manager.getDBPresence(watcher, phonebook_key);
        if(phonebook_presence == null) return;

        Document document = XMLBuilder.parseXML(phonebook_xml);
        NodeList nodes = document.getElementsByTagName("phonebook");

        Element element = (Element) nodes.item(0);
        phonebook_presence.resource_name = element.getAttribute("name");
        phonebook_presence.group = element.getAttribute("group");
        phonebook_presence.mail = element.getAttribute(DBUser.MAIL);
        phonebook_presence.home = element.getAttribute(DBUser.HOME);
        phonebook_presence.office = element.getAttribute(DBUser.OFFICE);
        phonebook_presence.handphone = element.getAttribute(DBUser.HANDPHONE);
        phonebook_presence.mapping = element.getAttribute("mapping");

        this.db_manager.updateDBPresence(phonebook_presence);
    } //handle_PhoneBookUpdateIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_PhoneStartIndication
    //

    public void handle_PhoneStartIndication() {
        // Fields in order: user, CDR type, call type, service type, calling and called number,
        // peer name; the start time is the server's clock.
        DBUserLog newLog = new DBUserLog();
        newLog.user = this.packet_handler.getString();
        newLog.cdr_type = this.packet_handler.getString();
        newLog.call_type = this.packet_handler.getString();
        newLog.service_type = this.packet_handler.getString();
        newLog.calling_number = this.packet_handler.getString();
        newLog.called_number = this.packet_handler.getString();
        newLog.peer_name = this.packet_handler.getString();
        newLog.start_time = LogManager.getLogDateString();

        newLog.user_ip = this.user_ip;

        // A call still open when a new one starts with other calling or called numbers is closed
        // as an error with NEW_CALL_ACCEPTED, stored and reported to the client. If both numbers
        // match, the old record is replaced without being stored.
        if(this.user_log != null) {
            if(!this.user_log.calling_number.equals(newLog.calling_number) || !this.user_log.called_number.equals(newLog.called_number)) {
                this.user_log.cfr_code = DBUserLog.FINISHED_BY_ERROR;
                this.user_log.cfr_detail = DBUserLog.NEW_CALL_ACCEPTED;
                this.user_log.end_time = LogManager.getLogDateString();
                this.user_log.duration = LogManager.getLogDuration(this.user_log.start_time, this.user_log.end_time);
                this.db_manager.recordDBUserLog(this.user_log);
                this.packet_handler.setCommand(NFProtocol.LogListIndication);
                this.packet_handler.putString(this.user_log.user);
                this.packet_handler.putString(this.user_log.cdr_type);
                this.packet_handler.putString(this.user_log.call_type);
                this.packet_handler.putString(this.user_log.service_type);
                this.packet_handler.putString(this.user_log.calling_number);
                this.packet_handler.putString(this.user_log.called_number);
                this.packet_handler.putString(this.user_log.start_time);
                this.packet_handler.putString(this.user_log.end_time);
                this.packet_handler.putString(this.user_log.duration);
                this.packet_handler.putString(this.user_log.cfr_code);
                this.packet_handler.putString(this.user_log.cfr_detail);
                this.packet_handler.putString(this.user_log.peer_name);
                this.sendPacket(this.packet_handler);
            } //if
        } //if
        // The new call stays the open one until a stop, a logout or another start.
        this.user_log = newLog;

    } //handle_PhoneStartIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_PhoneStopIndication
    //

    public void handle_PhoneStopIndication() {

        // A stop with no open call is ignored.
        if(this.user_log == null) return;

        try {
            // The first field is read and discarded; the finish code and detail follow it.
            this.packet_handler.getString();
            this.user_log.cfr_code = this.packet_handler.getString();
            this.user_log.cfr_detail = this.packet_handler.getString();
            this.user_log.end_time = LogManager.getLogDateString();
            // The timestamps compare as numbers; if the end is earlier than the start, the start
            // is moved to the end so the duration covers no time, for example start 120 and end
            // 100 both become 100.
            if(Long.parseLong(this.user_log.end_time) < Long.parseLong(this.user_log.start_time)) {
                // Time Checking For PC Time.
                this.user_log.start_time = this.user_log.end_time;
            } //if
            this.user_log.duration = LogManager.getLogDuration(this.user_log.start_time, this.user_log.end_time);
            this.db_manager.recordDBUserLog(this.user_log);
            this.packet_handler.setCommand(NFProtocol.LogListIndication);
            this.packet_handler.putString(this.user_log.user);
            this.packet_handler.putString(this.user_log.cdr_type);
            this.packet_handler.putString(this.user_log.call_type);
            this.packet_handler.putString(this.user_log.service_type);
            this.packet_handler.putString(this.user_log.calling_number);
            this.packet_handler.putString(this.user_log.called_number);
            this.packet_handler.putString(this.user_log.start_time);
            this.packet_handler.putString(this.user_log.end_time);
            this.packet_handler.putString(this.user_log.duration);
            this.packet_handler.putString(this.user_log.cfr_code);
            this.packet_handler.putString(this.user_log.cfr_detail);
            this.packet_handler.putString(this.user_log.peer_name);
            this.sendPacket(this.packet_handler);
        } catch(Exception e) {
            LogManager.printStackTrace(e);
        }

        // The open call is cleared even when recording threw, so the next start begins fresh.
        this.user_log = null;
    } //handle_PhoneStopIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_PhoneLogIndication
    //

    public void handle_PhoneLogIndication() {
        // Records a call in one step: start and end are the same server time, the duration is 0,
        // and the finish code and detail come from the request.
        String current_time = LogManager.getLogDateString();
        this.user_log = new DBUserLog();
        this.user_log.user = this.packet_handler.getString();
        this.user_log.cdr_type = this.packet_handler.getString();
        this.user_log.call_type = this.packet_handler.getString();
        this.user_log.service_type = this.packet_handler.getString();
        this.user_log.calling_number = this.packet_handler.getString();
        this.user_log.called_number = this.packet_handler.getString();
        this.user_log.peer_name = this.packet_handler.getString();
        this.user_log.cfr_code = this.packet_handler.getString();
        this.user_log.cfr_detail = this.packet_handler.getString();
        this.user_log.start_time = current_time;
        this.user_log.end_time = current_time;
        this.user_log.duration = "0";
        this.user_log.user_ip = this.user_ip;
        this.db_manager.recordDBUserLog(this.user_log);
        this.packet_handler.setCommand(NFProtocol.LogListIndication);
        this.packet_handler.putString(this.user_log.user);
        this.packet_handler.putString(this.user_log.cdr_type);
        this.packet_handler.putString(this.user_log.call_type);
        this.packet_handler.putString(this.user_log.service_type);
        this.packet_handler.putString(this.user_log.calling_number);
        this.packet_handler.putString(this.user_log.called_number);
        this.packet_handler.putString(this.user_log.start_time);
        this.packet_handler.putString(this.user_log.end_time);
        this.packet_handler.putString(this.user_log.duration);
        this.packet_handler.putString(this.user_log.cfr_code);
        this.packet_handler.putString(this.user_log.cfr_detail);
        this.packet_handler.putString(this.user_log.peer_name);
        this.sendPacket(this.packet_handler);
        this.user_log = null;
    } //handle_PhoneLogIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_LogListRequest
    //

    public void handle_LogListRequest() {
        String user_key = this.packet_handler.getString();
        // Only the session's own log can be listed.
        if(this.key == null || !this.key.equals(user_key)) return;
        this.packet_handler.setCommand(NFProtocol.LogListResponse);
        this.packet_handler.putString(user_key);
        DBUserLog[] log_list = this.db_manager.selectDBUserLogByUser(user_key);
        // Each record adds eleven fields, and the user key is sent once before them.
        for(int i = 0 ; i < log_list.length ; i++) {
            this.packet_handler.putString(log_list[i].cdr_type);
            this.packet_handler.putString(log_list[i].call_type);
            this.packet_handler.putString(log_list[i].service_type);
            this.packet_handler.putString(log_list[i].calling_number);
            this.packet_handler.putString(log_list[i].called_number);
            this.packet_handler.putString(log_list[i].start_time);
            this.packet_handler.putString(log_list[i].end_time);
            this.packet_handler.putString(log_list[i].duration);
            this.packet_handler.putString(log_list[i].cfr_code);
            this.packet_handler.putString(log_list[i].cfr_detail);
            this.packet_handler.putString(log_list[i].peer_name);
        } //for
        this.sendPacket(this.packet_handler);
    } //handle_LogListRequest

    //////////////////////////////////////////////////////////////////
    //
    //  handle_LogDeleteIndication
    //

    public void handle_LogDeleteIndication() {
        String user_key = this.packet_handler.getString();
        if(this.key == null || !this.key.equals(user_key)) return;
        // Start and end times come in pairs until the packet runs out, which getString signals
        // with null; each pair deletes the matching records of this user.
        while(true) {
            String startTime = this.packet_handler.getString();
            if(startTime == null) break;
            String endTime = this.packet_handler.getString();
            this.db_manager.deleteDBUserLog(user_key, startTime, endTime);
        } //while
    } //handle_LogDeleteIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_NotesListRequest
    //

    public void handle_NotesListRequest() {
        String user_key = this.packet_handler.getString();
        if(this.key == null || !this.key.equals(user_key)) return;
        // Up to two packets go out: the notes this user has received, then read receipts for notes
        // this user sent, the second only if there are any.
        this.packet_handler.setCommand(NFProtocol.NotesListResponse);
        this.packet_handler.putString(user_key);

        DBNote[] notes_list = this.db_manager.getDBNotesList(user_key);
        for(int i = 0 ; i < notes_list.length ; i++) {
            this.packet_handler.putString(notes_list[i].sender);
            this.packet_handler.putString(notes_list[i].send_time);
            this.packet_handler.putString(notes_list[i].reader_list);
            this.packet_handler.putString(notes_list[i].read_flag);
            this.packet_handler.putString(notes_list[i].title);
            this.packet_handler.putString(notes_list[i].msg);
            this.packet_handler.putString(notes_list[i].files);
        } //for
        this.sendPacket(this.packet_handler);

        notes_list = this.db_manager.getSenderDBNotesList(user_key);
        if(notes_list.length == 0) return;

        this.packet_handler.setCommand(NFProtocol.NoteReadIndication);
        for(int i = 0 ; i < notes_list.length ; i++) {
            this.packet_handler.putString(notes_list[i].sender);
            this.packet_handler.putString(notes_list[i].reader);
            this.packet_handler.putString(notes_list[i].send_time);
            this.packet_handler.putString(notes_list[i].read_time);
        } //for
        this.sendPacket(this.packet_handler);
    } //handle_NotesListRequest

    //////////////////////////////////////////////////////////////////
    //
    //  handle_NoteSendIndication
    //

    public void handle_NoteSendIndication() {
        String sender = this.packet_handler.getString();
        String send_time = this.packet_handler.getString();
        String reader_list = this.packet_handler.getString();
        String read_flag = this.packet_handler.getString();
        String title = this.packet_handler.getString();
        String msg = this.packet_handler.getString();
        String file_list = this.packet_handler.getString();
        DBNote note;
        String reader = null;

        Hashtable proxyTable = new Hashtable();

        // The reader list is comma separated; each reader, trimmed, gets a stored note and a mail
        // notice whether online or not.
        StringTokenizer tokenizer = new StringTokenizer(reader_list, ",");
        while(tokenizer.hasMoreElements()) {
            reader = tokenizer.nextToken().trim();

            note = new DBNote();
            note.sender = sender;
            note.reader = reader;
            note.reader_list = reader_list;
            note.send_time = send_time;
            note.read_flag = read_flag;
            note.title = title;
            note.msg = msg;
            note.files = file_list;

            this.db_manager.insertDBNote(note);
            MailManager.notifyNote(note);

            // Online readers on a direct socket get the original packet at once; relayed readers
            // are gathered by relay key so that each relay gets it once even for several readers.
            SessionManager readerManager = (SessionManager) MessengerServer.userTable.get(reader);
            if(readerManager == null) continue;

            if (readerManager.proxyChannel != null) {
                proxyTable.put(readerManager.proxyChannel.key, readerManager.proxyChannel);
            } else {
                readerManager.sendPacket(this.packet_handler);
            } //if
        } //while

        Enumeration e = proxyTable.elements();
        while(e.hasMoreElements()) {
            ProxyAcceptor proxyChannel = (ProxyAcceptor) e.nextElement();
            if(proxyChannel == null) continue;
            proxyChannel.sendPacket(this.packet_handler);
        } //while
        proxyTable.clear();
        proxyTable = null;

    } //handle_NoteSendIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_NoteRecvIndication
    //

    public void handle_NoteRecvIndication() {
        // After the reader come triples of sender, send time and read flag, until getString
        // returns null.
        String reader = this.packet_handler.getString();
        while(true) {
            String sender = this.packet_handler.getString();
            if(sender == null) break;
            String send_time = this.packet_handler.getString();
            String read_flag = this.packet_handler.getString();

            // Y marks the note received with the current time in milliseconds; any other flag
            // deletes it.
            if(read_flag.equals("Y")) {
                this.db_manager.recvDBNote(sender, reader, send_time, String.valueOf(System.currentTimeMillis()));
            } else {
                this.db_manager.deleteDBNote(sender, reader, send_time);
            } //if
        } //while
    } //handle_NoteRecvIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_NoteReadIndication
    //

    public void handle_NoteReadIndication() {
        String sender = this.packet_handler.getString();
        String reader = this.packet_handler.getString();
        String send_time = this.packet_handler.getString();
        String read_time = this.packet_handler.getString();

        // The sender, if logged in, gets the read notice as received, before the read time is
        // stored.
        SessionManager senderManager = (SessionManager) MessengerServer.userTable.get(sender);
        if(senderManager != null) senderManager.sendPacket(this.packet_handler);

        this.db_manager.readDBNote(sender, reader, send_time, read_time);
    } //handle_NoteReadIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_NoteReadConfirmIndication
    //

    public void handle_NoteReadConfirmIndication() {
        // Once the sender confirms the read notice, the note row for that reader is deleted.
        String sender = this.packet_handler.getString();
        String reader = this.packet_handler.getString();
        String send_time = this.packet_handler.getString();
        this.db_manager.deleteDBNote(sender, reader, send_time);
    } //handle_NoteReadConfirmIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_ConferenceCreateRequest
    //

    public void handle_ConferenceCreateRequest() {
        // The two keys are read only for the error reply; when a conference handler is connected
        // the whole packet goes to it unchanged.
        String user_key = this.packet_handler.getString();
        String conference_key = this.packet_handler.getString();
        if(MessengerServer.conferenceHandler == null) {
            this.packet_handler.setCommand(NFProtocol.ConferenceCreateError);
            this.packet_handler.putString(user_key);
            this.packet_handler.putString(conference_key);
            this.packet_handler.putString(ErrorMsg.CONFERENCE_SESSION_ERROR);
            this.sendPacket(this.packet_handler);
            return;
        } //if
        MessengerServer.conferenceHandler.sendPacket(this.packet_handler);
    } //handle_ConferenceCreateRequest

    //////////////////////////////////////////////////////////////////
    //
    //  handle_ConferenceDeleteRequest
    //

    public void handle_ConferenceDeleteRequest() {
        // As with create, the keys serve only the error reply and the packet is forwarded
        // unchanged.
        String user_key = this.packet_handler.getString();
        String conference_key = this.packet_handler.getString();
        if(MessengerServer.conferenceHandler == null) {
            this.packet_handler.setCommand(NFProtocol.ConferenceDeleteError);
            this.packet_handler.putString(user_key);
            this.packet_handler.putString(conference_key);
            this.packet_handler.putString(ErrorMsg.CONFERENCE_SESSION_ERROR);
            this.sendPacket(this.packet_handler);
            return;
        } //if
        MessengerServer.conferenceHandler.sendPacket(this.packet_handler);
    } //handle_ConferenceDeleteRequest

    //////////////////////////////////////////////////////////////////
    //
    //  handle_ConferenceUpdateRequest
    //

    public void handle_ConferenceUpdateRequest() {
        // As with create, the keys serve only the error reply and the packet is forwarded
        // unchanged.
        String user_key = this.packet_handler.getString();
        String conference_key = this.packet_handler.getString();
        if(MessengerServer.conferenceHandler == null) {
            this.packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
            this.packet_handler.putString(user_key);
            this.packet_handler.putString(conference_key);
            this.packet_handler.putString(ErrorMsg.CONFERENCE_SESSION_ERROR);
            this.sendPacket(this.packet_handler);
            return;
        } //if
        MessengerServer.conferenceHandler.sendPacket(this.packet_handler);
    } //handle_ConferenceUpdateRequest

    //////////////////////////////////////////////////////////////////
    //
    //  handle_ConferenceInfoRequest.
    //

    public void handle_ConferenceInfoRequest() {
        String user_key = this.packet_handler.getString();
        String conference_key = this.packet_handler.getString();
        // Looks the key up in ConferenceHandler's table and returns the stored definition XML, or
        // ROOM_FIND_ERROR when it is not there.
        ConferenceDefinition conferenceDefinition = ConferenceHandler.getConference(conference_key);
        if(conferenceDefinition == null) {
            this.packet_handler.setCommand(NFProtocol.ConferenceInfoError);
            this.packet_handler.putString(user_key);
            this.packet_handler.putString(conference_key);
            this.packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
            this.sendPacket(this.packet_handler);
            return;
        } //if
        this.packet_handler.setCommand(NFProtocol.ConferenceInfoResponse);
        this.packet_handler.putString(user_key);
        this.packet_handler.putString(conference_key);
        this.packet_handler.putString(conferenceDefinition.conference_definition_xml);
        this.sendPacket(this.packet_handler);
    } //handle_ConferenceInfoRequest

    //////////////////////////////////////////////////////////////////
    //
    //  handle_ConferenceServerRequest.
    //

    public void handle_ConferenceServerRequest() {
        String user_key = this.packet_handler.getString();
        String conference_key = this.packet_handler.getString();
        ConferenceDefinition conferenceDefinition = ConferenceHandler.getConference(conference_key);
        if(conferenceDefinition == null) {
        
            // An unknown key equal to the polling type constant is answered with the configured
            // conference address, with the type constant in the name field; any other unknown key
            // gets ROOM_FIND_ERROR.
            if(conference_key.equals(ConferenceDefinition.type_polling)) {
                this.packet_handler.setCommand(NFProtocol.ConferenceServerResponse);
                this.packet_handler.putString(user_key);
                this.packet_handler.putString(conference_key);
                this.packet_handler.putString(ConferenceDefinition.type_polling);
                this.packet_handler.putString(MessengerServer.CONFERENCE_IP);
                this.packet_handler.putString(String.valueOf(MessengerServer.CONFERENCE_PORT));
                this.sendPacket(this.packet_handler);
                return;
            } //if

            this.packet_handler.setCommand(NFProtocol.ConferenceServerError);
            this.packet_handler.putString(user_key);
            this.packet_handler.putString(conference_key);
            this.packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
            this.sendPacket(this.packet_handler);
            return;
        } //if

        this.packet_handler.setCommand(NFProtocol.ConferenceServerResponse);
        this.packet_handler.putString(user_key);
        this.packet_handler.putString(conference_key);
        // A known conference returns its name and server address.
        this.packet_handler.putString(conferenceDefinition.conference_name);
        this.packet_handler.putString(conferenceDefinition.server_ip);
        this.packet_handler.putString(conferenceDefinition.server_port);
        this.sendPacket(this.packet_handler);
    } //handle_ConferenceServerRequest

    //////////////////////////////////////////////////////////////////
    //
    //  quoteSql
    //  Escapes single quotes for use inside an SQL string literal.
    //

    private static String quoteSql(String value) {
        // Each single quote is doubled, so O'Neil becomes O''Neil; null passes through as null.
        return value == null ? null : value.replace("'", "''");
    } //quoteSql

    //////////////////////////////////////////////////////////////////
    //
    //  handle_ResourceGroupUpdateIndication
    //

    public void handle_ResourceGroupUpdateIndication() {
        try {
            String watcher = this.packet_handler.getString();
            // Only the session's own presence rows can be moved.
            if(this.key == null || !this.key.equals(watcher)) return;
            String new_group = this.packet_handler.getString();
            String sql;
            StringBuilder stringBuilder = new StringBuilder();

            // Resource keys follow until getString returns null; each is quoted and comma-joined,
            // so a and b'c become 'a','b''c', before the trailing comma is removed.
            while(true) {
                String resource = this.packet_handler.getString();
                if(resource == null) break;

                stringBuilder.append("'").append(quoteSql(resource)).append("'").append(",");
            } //while

            // An empty list would give IN (), so no update is issued.
            if(stringBuilder.length() == 0) return;

            // Drop the trailing comma.
            String inList = stringBuilder.toString();
            inList = inList.substring(0, inList.length() - 1);

            // One statement moves all listed resources of this watcher into the new group.
            sql = "UPDATE SP_PRESENCE SET PRESENCE_GROUP = '" + quoteSql(new_group) + "' WHERE WATCHER = '" + quoteSql(watcher) + "' AND RESOURCE_USER IN (" + inList + ")";
            this.db_manager.executeUpdate(sql);

        } catch(Exception ex) {
            LogManager.printStackTrace(ex);
        }
    } //handle_ResourceGroupUpdateIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_ResourceDeleteIndication
    //

    public void handle_ResourceDeleteIndication() {
        try {
            String watcher = this.packet_handler.getString();
            if(this.key == null || !this.key.equals(watcher)) return;
            String sql;
            Vector resourceVector = new Vector();
            StringBuilder stringBuilder = new StringBuilder();

            // Entries are type and resource pairs; each listed resource is deleted whatever its
            // type.
            while(true) {
                String resource_type = this.packet_handler.getString();
                if(resource_type == null) break;

                String resource = this.packet_handler.getString();
                stringBuilder.append("'").append(quoteSql(resource)).append("'").append(",");

                if(resource_type.equals("buddy")) {
                    resourceVector.addElement(resource);
                } //if
            } //while

            // No pairs means no statement.
            if(stringBuilder.length() == 0) return;

            // Drop the trailing comma.
            String inList = stringBuilder.toString();
            inList = inList.substring(0, inList.length() - 1);

            sql = "DELETE FROM SP_PRESENCE WHERE WATCHER = '" + quoteSql(watcher) + "' AND RESOURCE_USER IN (" + inList + ")";
            this.db_manager.executeUpdate(sql);

        } catch(Exception ex) {
            LogManager.printStackTrace(ex);
        } //try
    } //handle_ResourceDeleteIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_ConferenceUserQueryRequest.
    //

    public void handle_ConferenceUserQueryRequest() {
        String user_key = this.packet_handler.getString();
        String conference_key = this.packet_handler.getString();
        // A known conference has the packet forwarded to the conference handler; an unknown one
        // gets ROOM_FIND_ERROR.
        ConferenceDefinition conferenceDefinition = ConferenceHandler.getConference(conference_key);
        if(conferenceDefinition == null) {
            this.packet_handler.setCommand(NFProtocol.ConferenceUserQueryError);
            this.packet_handler.putString(user_key);
            this.packet_handler.putString(conference_key);
            this.packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
            this.sendPacket(this.packet_handler);
            return;
        } //if
        MessengerServer.conferenceHandler.sendPacket(this.packet_handler);
    } //handle_ConferenceUserQueryRequest

    //////////////////////////////////////////////////////////////////
    //
    //  handle_UserUpdateIndication
    //

    public void handle_UserUpdateIndication() {
        // Profile fields in order: key, name, password, home, office, mobile, mail; only the
        // session's own profile can be changed.
        String user_key = this.packet_handler.getString();
        String user_name = this.packet_handler.getString();
        String user_password = this.packet_handler.getString();
        String home = this.packet_handler.getString();
        String office = this.packet_handler.getString();
        String handphone = this.packet_handler.getString();
        String mail = this.packet_handler.getString();
        if(this.key == null || !this.key.equals(user_key)) return;

        DBUser db_user = new DBUser();
        db_user.user = user_key;
        db_user.name = user_name;
        db_user.password = user_password;
        db_user.home = home;
        db_user.office = office;
        db_user.handphone = handphone;
        db_user.mail = mail;

        try {
            // If the update throws, the catch logs it and no notices go out.
            this.db_manager.updateDBUser(db_user);

            XMLBuilder xmlBuilder = new XMLBuilder();
            xmlBuilder.startElement("presence").closeElement();
            xmlBuilder.startElement("resource");
            xmlBuilder.putAttribute("key", user_key);
            xmlBuilder.putAttribute("name", user_name);
            xmlBuilder.putAttribute(DBUser.MAIL, mail);
            xmlBuilder.putAttribute(DBUser.HOME, home);
            xmlBuilder.putAttribute(DBUser.OFFICE, office);
            xmlBuilder.putAttribute(DBUser.HANDPHONE, handphone);
            xmlBuilder.endElement(null);
            xmlBuilder.endElement("presence");
            String notify_xml = xmlBuilder.toString();

            // Each local session, this one included, gets a presence notice with the new profile;
            // relayed users are left to their relays.
            this.packet_handler.logPacket = false;
            Enumeration e = MessengerServer.userTable.elements();
            while(e.hasMoreElements()) {
                SessionManager watcherManager = (SessionManager) e.nextElement();
                if(watcherManager == null) continue;
                if(watcherManager.proxyChannel != null) continue;

                this.packet_handler.setCommand(NFProtocol.NOTIFY);
                this.packet_handler.putString("presence");
                this.packet_handler.putString(watcherManager.key);
                this.packet_handler.putString(user_key);
                this.packet_handler.putString(notify_xml);
                watcherManager.sendPacket(this.packet_handler);
            } //while
            this.packet_handler.logPacket = true;

            //  The relays get the profile as one resource element, as their UserUpdateIndication handler reads it.
            xmlBuilder = new XMLBuilder(false);
            xmlBuilder.startElement("resource");
            xmlBuilder.putAttribute("key", user_key);
            xmlBuilder.putAttribute("name", user_name);
            xmlBuilder.putAttribute(DBUser.HOME, home);
            xmlBuilder.putAttribute(DBUser.OFFICE, office);
            xmlBuilder.putAttribute(DBUser.HANDPHONE, handphone);
            xmlBuilder.putAttribute(DBUser.MAIL, mail);
            xmlBuilder.endElement(null);
            // Relays get a UserUpdateIndication rather than a NOTIFY, once per relay.
            this.packet_handler.setCommand(NFProtocol.UserUpdateIndication);
            this.packet_handler.putString(xmlBuilder.toString());

            e = MessengerServer.proxyTable.elements();
            while(e.hasMoreElements()) {
                ProxyAcceptor proxyChannel = (ProxyAcceptor) e.nextElement();
                if(proxyChannel == null) continue;

                proxyChannel.sendPacket(this.packet_handler);
            } //while
         
        } catch(Exception e) {
            LogManager.printStackTrace(e);
        } //try
    } //handle_UserUpdateIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_UserMessageIndication.
    //

    public void handle_UserMessageIndication() {
        // Header fields are sender, comma-separated recipient list, top protocol and protocol; the
        // rest of the packet is payload.
        String from = this.packet_handler.getString();
        String to = this.packet_handler.getString();
        String top_protocol = this.packet_handler.getString();
        String protocol = this.packet_handler.getString();

        PacketHandler handler;
        SessionManager toManager;
        ProxyAcceptor proxyChannel;
        Vector stringVector = null;

        // Relays collect in a table keyed by relay key, so each relay gets the message once.
        Hashtable proxyTable = new Hashtable();

        StringTokenizer st = new StringTokenizer(to, ",");

        while(st.hasMoreTokens()) {
            String user = st.nextToken();

            toManager = (SessionManager) MessengerServer.userTable.get(user);

            // An offline recipient produces an error back to the sender carrying the same header
            // and payload.
            if(toManager == null) {
                //
                //  Send Unavailable
                //
                handler = new PacketHandler();
                handler.setCommand(NFProtocol.UserMessageErrorIndication);
                handler.putString(from);
                handler.putString(user);
                handler.putString(top_protocol);
                handler.putString(protocol);
                // The payload is read once into a vector, since getString consumes it, and the
                // vector is reused for later error or share packets.
                if(stringVector == null) stringVector = this.getStringVector(this.packet_handler);
                this.putStringVector(handler, stringVector);
                this.sendPacket(handler);

                continue;
            } //if

            // For DOC_SHARE_REQUEST a new packet adds the VNC address and a fresh session key
            // after the payload, and it goes to the recipient even when relayed.
            if(DOC_SHARE_REQUEST.equals(protocol)) {
                //
                //  Add VNC Server Information.
                //

                handler = new PacketHandler();
                handler.setCommand(NFProtocol.UserMessageIndication);
                handler.putString(from);
                // The full recipient list is kept in the rebuilt packet.
                handler.putString(to);
                handler.putString(top_protocol);
                handler.putString(protocol);
                if(stringVector == null) stringVector = this.getStringVector(this.packet_handler);
                this.putStringVector(handler, stringVector);

                handler.putString(MessengerServer.VNC_IP);
                handler.putString(String.valueOf(MessengerServer.VNC_PORT));
                handler.putString(String.valueOf(MessengerServer.getSessionKey()));

                toManager.sendPacket(handler);

            } else if(toManager.proxyChannel == null) {
                //
                //  Send To Local Channel.
                //
                toManager.sendPacket(this.packet_handler);
            } else {
                //
                //  Send To Proxy Channel.
                //
                proxyTable.put(toManager.proxyChannel.key, toManager.proxyChannel);
            } //if
        } //while

        Enumeration e = proxyTable.elements();
        while(e.hasMoreElements()) {
            proxyChannel = (ProxyAcceptor) e.nextElement();
            // Relays get the original packet with the full recipient list.
            proxyChannel.sendPacket(this.packet_handler);
        } //while
        proxyTable.clear();
        proxyTable = null;

    } //handle_UserMessageIndication

    //////////////////////////////////////////////////////////////////
    //
    //  getStringVector.
    //

    private Vector getStringVector(PacketHandler handler) {
        String value;
        Vector v = new Vector();

        // Collects each remaining string until getString returns null, which leaves the handler's
        // read position at the end.
        while(true) {
            value = handler.getString();
            if(value == null) break;

            v.addElement(value);
        } //while

        return v;
    } //getStringVector

    //////////////////////////////////////////////////////////////////
    //
    //  putStringVector.
    //

    private void putStringVector(PacketHandler handler, Vector v) {
    
        // Appends the strings in the order they were read, restoring the payload in a new packet.
        for(int i = 0 ; i < v.size() ; i++) {
            handler.putString((String) v.elementAt(i));
        } //for
    
    } //putStringVector

    ///////////////////////////////////////////////////////
    //
    //  handle_TurnServerRequest
    //

    public void handle_TurnServerRequest() {

        // Replies with the configured TURN address for the key given.
        String user_key = this.packet_handler.getString();
        this.packet_handler.setCommand(NFProtocol.TurnServerResponse);
        this.packet_handler.putString(user_key);
        this.packet_handler.putString(MessengerServer.TURN_IP);
        this.packet_handler.putString(String.valueOf(MessengerServer.TURN_PORT));
        this.sendPacket(this.packet_handler);

    } //handle_TurnServerRequest

    ////////////////////////////////////////////////////////////
    //
    //  handle_ButtonListRequest
    //

    public void handle_ButtonListRequest() {

        DBButton[] buttons;

        String user_key = this.packet_handler.getString();
        // Only the session's own key gets the list; a null password is put into the URLs as an
        // empty string.
        if(this.key == null || !this.key.equals(user_key)) return;
        String password = this.db_user.password == null ? "" : this.db_user.password;
        this.packet_handler.setCommand(NFProtocol.ButtonListResponse);
        this.packet_handler.putString(user_key);

        buttons = this.db_manager.getDBButtonList(false);
        for(int i = 0 ; i < buttons.length ; i++) {
            // replaceFirst swaps only the first placeholder of each kind, and quoteReplacement
            // makes $ and backslash in the key or password literal instead of group references.
            buttons[i].url = buttons[i].url.replaceFirst("<%userid%>", Matcher.quoteReplacement(user_key));
            buttons[i].url = buttons[i].url.replaceFirst("<%pass%>", Matcher.quoteReplacement(password));

            this.packet_handler.putString(buttons[i].name);
            this.packet_handler.putString(buttons[i].type);
            this.packet_handler.putString(buttons[i].position);
            this.packet_handler.putString(buttons[i].url);
            this.packet_handler.putString(buttons[i].image_key);

            // Event buttons with an interval start a repeating task for this session, first run
            // after 3000 ms and then every interval seconds, so 60 gives 60000 ms. Each
            // ButtonListRequest schedules its own tasks.
            if(buttons[i].type.equals(DBButton.type_event) && buttons[i].intervals != null) {
                DBButton button = new DBButton();
                button.name = buttons[i].name;
                // The SQL is prepared with this user's key and password on a separate button
                // object, leaving the listed one as it is.
                button.setSQL(buttons[i].sql, user_key, password);

                MessengerServer.DBButtonTask buttonTask = new MessengerServer.DBButtonTask(button, this);
                int intervals = Integer.parseInt(buttons[i].intervals);
                MessengerServer.buttonTimer.schedule(buttonTask, 3000, 1000 * intervals);
            } //if
        } //for

        this.sendPacket(this.packet_handler);

    } //handle_ButtonListRequest

    ////////////////////////////////////////////////////////////
    //
    //  handle_ButtonImageRequest
    //

    public void handle_ButtonImageRequest() {
        byte[] image;

        String user_key = this.packet_handler.getString();
        String name = this.packet_handler.getString();
        try {
            image = this.db_manager.getDBButtonImage(name);
            // A missing image is thrown so that the catch below sends ButtonImageError with the
            // exception text.
            if(image == null) throw new Exception(ErrorMsg.FILE_FIND_ERROR);

            this.packet_handler.setCommand(NFProtocol.ButtonImageResponse);
            this.packet_handler.putString(user_key);
            this.packet_handler.putString(name);

            // The image length goes as a string field before the raw bytes.
            this.packet_handler.putString(String.valueOf(image.length));
            this.sendPacketWithBytes(this.packet_handler, image);
        } catch(Exception ex) {
            this.packet_handler.setCommand(NFProtocol.ButtonImageError);
            this.packet_handler.putString(user_key);
            this.packet_handler.putString(name);
            this.packet_handler.putString(ex.toString());
            this.sendPacket(this.packet_handler);
        }
    } //handle_ButtonImageRequest

    ////////////////////////////////////////////////////////////
    //
    //  send_ButtonEventIndication
    //

    public void send_ButtonEventIndication(final DBButton button) {
        // Builds its own handler instead of using the shared request handler, so a request being
        // read or answered is not overwritten; it sends the key, button name and event value.
        PacketHandler handler = new PacketHandler();
        handler.setCommand(NFProtocol.ButtonEventIndication);
        handler.putString(this.key);
        handler.putString(button.name);
        handler.putString(String.valueOf(button.getEvent()));
        this.sendPacket(handler);
    } //send_ButtonEventIndication

    //////////////////////////////////////////////////////////////////
    //
    //  handle_PhoneBookQueryRequest.
    //

    public void handle_PhoneBookQueryRequest() {
        // Echoes the request back under the response command without adding fields.
        this.packet_handler.setCommand(NFProtocol.PhoneBookQueryResponse);
        this.sendPacket(this.packet_handler);
    } //handle_PhoneBookQueryRequest

    //////////////////////////////////////////////////////////////////
    //
    //  setStatus
    //

    void setStatus(String user_status) {
        // The status is also written into the organization XML under this session's key, which
        // close and PUBLISH depend on.
        this.user_status = user_status;
        DBOrganization.updateXML(this.key, this.user_status);
    } //setStatus

    //////////////////////////////////////////////////////////////////
    //
    //  getStatus
    //

    public String getStatus() {
        return this.user_status;
    } //getStatus

} //SessionManager
