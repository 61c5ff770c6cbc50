/*
 * Handles packets from the proxy's management connection and feeds the manager window's proxy
 * panels. HandlePacket lets the base class process each packet first, then switches on its command
 * to one handler. Each handler reads fields from the inherited packet_handler in wire order and
 * writes them into static panels on SoftPhoneManagerFrame. Query responses arrive as repeated rows
 * ended by a null string, while trace and alarm indications carry fixed field sets. The nonce
 * request is the only case that sends a reply.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;

import java.nio.channels.SocketChannel;
import java.util.Vector;

public class ProxyHandler extends ManagerChannelHandler {
    public ProxyHandler(SocketChannel socketChannel) {
        super(socketChannel);
    }
      
    
    /**
     * Runs the base close first, then switches tracing off in the trace panel.
     */
    public void close() {
    	super.close();
    	SoftPhoneManagerFrame.proxyTracePanel.setTrace( false, null, null );
    }    
    
    
    /**
     * The handlers below read from the inherited packet_handler field, not from this argument. Any
     * exception from a handler is caught and dropped, so that packet has no further effect.
     */
    public void HandlePacket(PacketHandler packet_handler) {
        try {
            super.HandlePacket( packet_handler );

            int command = packet_handler.getCommand();
            switch (command) {
                case NFProtocol.MessengerNounceRequest:
                    handle_MessengerNounceRequest();
                    break;
                // Ping packets need nothing beyond the base class processing.
                case NFProtocol.PingTimer:
                    break;
                     
                case NFProtocol.PropertiesQueryResponse:
                    handle_PropertiesQueryResponse();
                    break;
                    
                case NFProtocol.MonitorOpenResponse:
                    handle_MonitorOpenResponse();
                    break;
                    
                case NFProtocol.ProxyRegistrationQueryResponse:
                    handle_ProxyRegistrationQueryResponse();
                    break;
                case NFProtocol.ProxyDialogQueryResponse:
                    handle_ProxyDialogQueryResponse();
                    break;
                case NFProtocol.ProxyClientTransactionQueryResponse:
                    handle_ProxyClientTransactionQueryResponse();
                    break;
                case NFProtocol.ProxyServerTransactionQueryResponse:
                    handle_ProxyServerTransactionQueryResponse();
                    break;
                case NFProtocol.ProxyNatMappingQueryResponse:
                    handle_ProxyNatMappingQueryResponse();
                    break;
                case NFProtocol.TraceSIPMessageIndication:
                    handle_TraceSIPMessageIndication();
                    break;

                case NFProtocol.AlarmIndication:
                    handle_AlarmIndication();
                    break;                    
                // Unknown commands are only logged, with the packet's own text form.
                default:
                    LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]" + packet_handler.returnString());
                    break;
            }
        } catch (Exception e) {
        }
    }


    /**
     * Answers the login challenge with the user name and an MD5 hash of user:password:nonce; for
     * user a, password b and nonce n the hashed text is a:b:n. The nonce must be read before the
     * field is replaced, after which packet_handler holds the reply.
     */
    public void handle_MessengerNounceRequest() {
        String nounce = packet_handler.getString();
        packet_handler = new PacketHandler();
        packet_handler.setCommand( NFProtocol.MessengerNounceResponse );
        packet_handler.putString( SoftPhoneManagerFrame.loginInfo.user );
        packet_handler.putString( MD5Hash.hash( SoftPhoneManagerFrame.loginInfo.user + ":" + SoftPhoneManagerFrame.loginInfo.password + ":" + nounce ) );
        sendPacket( packet_handler );
    }

    
    /**
     * Stores this handler in the properties panel's managerHandler field.
     */
    public void handle_MonitorOpenResponse() {
    	SoftPhoneManagerFrame.proxyPropertiesPanel.managerHandler = this;
    }
    
    
    /**
     * Reads (address-of-record, value) pairs until getString returns null, appending each as a
     * two-column row directly to the table's data vector. It refreshes once at the end, even when
     * the response held no rows.
     */
    public void handle_ProxyRegistrationQueryResponse() {
    	for( String aor = packet_handler.getString() ; aor != null ; aor = packet_handler.getString() )
    	{
    		Vector v = new Vector();
    		v.addElement( aor );
    		v.addElement( packet_handler.getString() );
    		SoftPhoneManagerFrame.proxyRegistrationPanel.table.getDataVector().addElement( v );    		
    	}
    	SoftPhoneManagerFrame.proxyRegistrationPanel.table.refresh();
    }
    

    /**
     * Each row is a key followed by five more strings, six columns in all, and reading stops when
     * the next key is null. This method only appends and never clears existing rows.
     */
    public void handle_ProxyDialogQueryResponse() {
    	for( String key = packet_handler.getString() ; key != null ; key = packet_handler.getString() )
    	{
    		Vector v = new Vector();
    		v.addElement( key );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		
            SoftPhoneManagerFrame.proxyDialogPanel.table.addElement(v);
        }
        SoftPhoneManagerFrame.proxyDialogPanel.table.refresh();
    }

    
    /**
     * Uses the same six-column rows and null terminator as the dialog response.
     */
    public void handle_ProxyClientTransactionQueryResponse() {
    	for( String key = packet_handler.getString() ; key != null ; key = packet_handler.getString() )
    	{
    		Vector v = new Vector();
    		v.addElement( key );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		
            SoftPhoneManagerFrame.proxyClientTransactionPanel.table.addElement(v);
        }
        SoftPhoneManagerFrame.proxyClientTransactionPanel.table.refresh();
    }
    
    
    /**
     * Uses the same six-column rows and null terminator, filling the server transaction table.
     */
    public void handle_ProxyServerTransactionQueryResponse() {
    	for( String key = packet_handler.getString() ; key != null ; key = packet_handler.getString() )
    	{
    		Vector v = new Vector();
    		v.addElement( key );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		
    		SoftPhoneManagerFrame.proxyServerTransactionPanel.table.addElement(v);
    	} 
     	SoftPhoneManagerFrame.proxyServerTransactionPanel.table.refresh();
    }
    
    
    /**
     * Rows here have four columns: the dialog key and three more strings.
     */
    public void handle_ProxyNatMappingQueryResponse() {
    	for( String dialogKey = packet_handler.getString() ; dialogKey != null ; dialogKey = packet_handler.getString() )
    	{
    		Vector v = new Vector();
    		v.addElement( dialogKey );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );
    		v.addElement( packet_handler.getString() );

    		SoftPhoneManagerFrame.proxyNatMappingPanel.table.addElement(v);
    	}
     	SoftPhoneManagerFrame.proxyNatMappingPanel.table.refresh();
    }    

    
    
    /**
     * Reads four strings in fixed order and passes them unchanged to the trace panel.
     */
    public void handle_TraceSIPMessageIndication() {
        String ioFlag = packet_handler.getString();        
        String time = packet_handler.getString();
        String address = packet_handler.getString();
        String msg = packet_handler.getString();
        
        SoftPhoneManagerFrame.proxyTracePanel.putSIPMessage( ioFlag, time, address, msg );
    }
    
   
    /**
     * Fills the object from Alarm.getInstance with six fields in wire order, then hands it to the
     * alarm panel.
     */
    public void handle_AlarmIndication() {
        Alarm alarm = Alarm.getInstance();
        alarm.time = packet_handler.getString();        
        // A non-numeric level throws here, which ends the method before putAlarm is reached.
        alarm.level = Integer.parseInt( packet_handler.getString() );
        alarm.source = packet_handler.getString();
        alarm.source_ip = packet_handler.getString();
        alarm.msg = packet_handler.getString();
        alarm.description = packet_handler.getString();
        
        SoftPhoneManagerFrame.alarmPanel.putAlarm( alarm );
    }    
        

    /**
     * The whole properties text arrives as one string and replaces the text area contents.
     */
    public void handle_PropertiesQueryResponse() {
        String properties = packet_handler.getString();        
    	SoftPhoneManagerFrame.proxyPropertiesPanel.jTextArea_description.setText( properties );
    }
    
   
    
    
    
}
