/*
 * Runs a SIP proxy on the JAIN SIP stack and acts as the listener for every provider it opens.
 * start reads the ini file into static fields, builds the stack, optional digest authentication,
 * one provider per configured listening point and an optional database. processRequest validates
 * each request, then handles REGISTER, Route headers and registrar or database lookups, and either
 * forwards through RequestForwarding or replies itself. Responses go to ResponseForwarding, and
 * transaction timeouts raise alarms and clean up the TransactionsMapping kept on each dialog. The
 * static factories are set before loadParameter, and start must finish before requests arrive.
 */
package gov.nist.sip.proxy;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBUser;
import com.veldanor.messenger.nat.NatManager;

import gov.nist.javax.sip.stack.SIPClientTransaction;
import gov.nist.sip.proxy.authentication.Authentication;
import gov.nist.sip.proxy.authentication.AuthenticationMethod;
import gov.nist.sip.proxy.registrar.Registrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionState;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 *
 * RFC3261 compliant SIP Proxy Server
 *
 */

public class Proxy implements SipListener {

		/* JAIN SIP OBJECTS */
		protected static SipFactory sipFactory;
		/**
		 * Created once by start from the loaded parameters and null until then; the Route check in
		 * processRequest and IsResponsible both read its IP address.
		 */
		protected static SipStack sipStack;
		/**
		 * The first provider that start creates successfully; processTimeout sends its BYE
		 * requests through it whichever provider the timed-out transaction used.
		 */
		protected static SipProvider defaultProvider;
		/**
		 * The three factories are set by the static initializer; if SipFactory setup fails they
		 * stay null.
		 */
		protected static MessageFactory messageFactory;
		protected static HeaderFactory headerFactory;
		protected static AddressFactory addressFactory;

		/* PROXY OBJECTS */
		public Registrar registrar = new Registrar(this);
		/**
		 * Stays null unless enableAuthentication is true when start runs, so getAuthentication can
		 * return null.
		 */
		protected Authentication authentication;
		/**
		 * Every forwarded request passes through requestForwarding and every received response
		 * through responseForwarding, both bound to this proxy.
		 */
		protected RequestForwarding requestForwarding = new RequestForwarding(this);
		protected ResponseForwarding responseForwarding = new ResponseForwarding(this);
		/**
		 * Stays null unless both db.driver and db.url are configured; processRequest and
		 * getPassword then treat every user as unknown.
		 */
		public static DBManager db_manager;

		/* PROXY PARAMETERS */
		public static String  stackName;
    	/**
    	 * Defaults to the local host address and becomes the stack's IP, which the topmost Route
    	 * host is compared against.
    	 */
    	public static String  stackIPAddress;
    	public static String  outboundProxy;
    	public static String  routerPath;
    	public static String  extensionMethods;
    	/**
    	 * These tuning strings reach the stack properties unchanged, and only when they are not
    	 * null.
    	 */
    	public static String  maxConnections;
    	public static String  maxServerTransactions;
    	public static String  threadPoolSize;
    	/**
    	 * Comma-separated "port/transport" entries; the default "5060/udp, 5060/tcp" yields two
    	 * providers on port 5060.
    	 */
    	public static String  listeningPoints;

    	/**
    	 * When true, processRequest creates a server transaction before forwarding to a local or
    	 * SSW target, and start turns automatic dialog support on.
    	 */
    	public static boolean statefullForwarding = false;
    	public static boolean recordRoute = false;
    	public static boolean enableAuthentication;
    	public static final String authenticationClass = "gov.nist.sip.proxy.authentication.DigestServerAuthenticationMethod";
   		/**
   		 * Registration lifetime handed to the registrar in start; loadParameter uses the same 3600
   		 * default.
   		 */
   		public static int expiresTime = 3600;

   		public static boolean supportMultiContact = false;   //enable feature "Registering Multiple Bindings"
   		/**
   		 * The database is opened only when both DB_DRIVER and DB_URL are set; DB_PING and
   		 * DB_PING_SQL go to DBManager.open.
   		 */
   		public static String   DB_DRIVER;
    	public static String   DB_URL;
    	public static String   DB_PING;
    	public static String   DB_PING_SQL;
    	public static boolean  rfc2543Compatible;   //enable RFC2543 compatibility

    	/**
    	 * When set, requests for users missing from the database are sent here with the user part
    	 * kept, and INVITE timeouts toward its host raise Major alarms.
    	 */
    	public static SipURI SSW_URI;
    	/**
    	 * When set, every REGISTER is forwarded here instead of being processed by the local
    	 * registrar.
    	 */
    	public static SipURI REGISTRAR_URI;
    	public static boolean sip_ping;

    	/**
    	 * Relative to the working directory and shared by loadParameter, readParameterFile and
    	 * writeParameterFile.
    	 */
    	public static String propertiesPath = "ini" + File.separator + "proxy.ini";

		static {
			// Any failure is only logged, leaving the factories null for every later caller.
			try {

				sipFactory = SipFactory.getInstance();
			    // The "gov.nist" path name makes the factory create the NIST implementation of the
			    // stack and factories.
			    sipFactory.setPathName("gov.nist");
			    headerFactory = sipFactory.createHeaderFactory();
			    addressFactory = sipFactory.createAddressFactory();
			    messageFactory = sipFactory.createMessageFactory();

			} catch (Exception exc) {
				com.veldanor.messenger.common.LogManager.printStackTrace(exc);
			}
		}


		/**
		 * Return the SIP stack address factory.
		 */
		public AddressFactory getAddressFactory() {
			return addressFactory;
		}

		/**
		 * Return the SIP stack message factory.
		 */
		public MessageFactory getMessageFactory() {
			return messageFactory;
		}

		/**
		 * return th headerFactory.
		 * @return
		 */
		public HeaderFactory getHeaderFactory() {
			return headerFactory;
		}

		/**
		 * Return the default SIP stack object associated to the proxy
		 */
		public static SipStack getSipStack() {
			return sipStack;
		}

		/**
		 * Return the default Provider objectw associated to the proxy
		 */
		public static SipProvider getSipProvider() {
			return defaultProvider;
		}


		/**
		 * Return the authentication object associated to the proxy
		 */
		public Authentication getAuthentication() {
			return authentication;
		}

		/**
		 * Constructor, initialize attributes to default values
		 * @throws Exception
		 */
		public Proxy() throws Exception {
		}

		 /**
		   * This method is called by the SIP stack when a new request arrives.
		   *
		   * @param requestEvent Request event received from the SIP stack
		   */
		public void processRequest(RequestEvent requestEvent) {

			// The checks run in a fixed order: validation, REGISTER, ACK aimed at the proxy, PING,
			// Route handling, then lookup by Request-URI; each branch returns once it has replied
			// or forwarded.
			Request request = requestEvent.getRequest();

		    SipProvider sipProvider = (SipProvider) requestEvent.getSource();
		    ServerTransaction serverTransaction = requestEvent.getServerTransaction();

    		LogManager.println(LogManager.logDebug,"[READ REQUEST]" + request.getMethod() + ", " + request.getHeader("From"));
		    try {
		    	// A new validator per request; a false result ends processing here with nothing
		    	// more sent by this method.
		    	RequestValidation requestValidation = new RequestValidation(this);
		    	if(!requestValidation.validateRequest(sipProvider, request, serverTransaction))
		    		return;

		    	if(request.getMethod().equals("REGISTER")){
    				if(REGISTRAR_URI == null){	//no external registrar configured, the REGISTER is handled locally
		    	  		// The local registrar builds the reply and then sends it on the same
		    	  		// provider and transaction.
		    	  		Response response = this.registrar.processRegister(request, sipProvider, serverTransaction);
		    	  		registrar.sendResponse(response, sipProvider, serverTransaction);
		    	  		return;
    				}else{
    					// REGISTER sent on to the external registrar always gets a server
    					// transaction, created here when the stack supplied none, whatever
    					// statefullForwarding says.
    					serverTransaction = getNewServerTransaction(request, sipProvider, serverTransaction);
    					requestForwarding.forwardRequest(REGISTRAR_URI, sipProvider, request, serverTransaction);
    					return;
    				}
		    	}
		    	else if(request.getMethod().equals("ACK") && serverTransaction != null){
		    		//the request is an ACK for an response by proxy, MAY try to undelete mapping messages if in a dialog
		    		ListIterator routes = request.getHeaders(RouteHeader.NAME);
		    		// An ACK with a server transaction and no Route belongs to a response the
		    		// proxy sent; with a Route it falls through and is routed like any other
		    		// request.
		    		if(routes == null || !routes.hasNext()){
		    			LogManager.println(LogManager.logDebug,"This request is an ACK targeted for the Proxy");
		    			return;
		    		}
		    	}
		    	else if(request.getMethod().equals("PING")){
		    		//keep-alive PING is answered directly with 200
		    		Response response = messageFactory.createResponse(Response.OK, request);
		    		// Sent statelessly through the provider, with no server transaction.
		    		sipProvider.sendResponse(response);
		    		return;
		    	}

		    	// Only the topmost Route is inspected.
		    	ListIterator routes = request.getHeaders(RouteHeader.NAME);
		    	/*
		    		The Behavior defined in the following lines are in 16.4 of RFC3261
		    		"Determining Request Targets"
		    	*/
		    	if(routes != null && routes.hasNext()){
		    		RouteHeader routeHeader = (RouteHeader)routes.next();
		    		Address routeAddress = routeHeader.getAddress();

		    		// The cast assumes a sip or sips URI; any other scheme throws, and the outer
		    		// catch answers 500.
		    		SipURI routeSipURI = (SipURI)routeAddress.getURI();
		    		String host = routeSipURI.getHost();
		    		int port = routeSipURI.getPort();
		    		if(port == -1)
		    			port = ListeningPoint.PORT_5060;	//a Route without a port names the default SIP port

		    		/*
		    			Behavior 1 : proxy compares the packet's route header with its host and port
		    					- If the host and the port matches, REMOVE the route header,
		    					else the header remains unchanged.
		    		 */
		    		if(sipStack.getIPAddress().equals(host) &&
		    			sipProvider.getListeningPoint().getPort() == port){
		    			// Removed only when both host and port match, e.g. a Route with no port
		    			// counts as 5060, so it matches only when this provider listens on 5060.
		    			routes.remove();
		    		  }

		    		  /*
		    		   Behavior 2 : proxy recognizes itself in the "topmost" route headers of
		    		   				the original packet(after removing the route header)
		    		   				- If there are still routes header, the packet is forward to
		    		   				  next proxy without changing anything.
		    		*/
		    		if(routes.hasNext()){
		    			// A null target leaves the next hop to RequestForwarding, which has the
		    			// remaining Route headers to go by.
		    			this.requestForwarding.forwardRequest(null,sipProvider,request, serverTransaction);
		    			return;
		    		}else{
		    			// With no Route left, all Route headers are dropped and the Request-URI
		    			// below decides the target.
		    			request.removeHeader(RouteHeader.NAME);
		    		}
		    	}

		    	/* if the request is not for an address of a registered user, the Request-URI remains unchanged
		    	 * and the packet is forwarded to the next hop
		    	 */
		    	SipURI requestURI = (SipURI)request.getRequestURI();

		    	// A Request-URI without a user takes the user from the To URI, so sip:host with To
		    	// sip:alice@host becomes sip:alice@host before the lookup.
		    	if(requestURI.getUser() == null){
		    		ToHeader toHeader = (ToHeader)request.getHeader(ToHeader.NAME);
		    		SipURI toURI = (SipURI)toHeader.getAddress().getURI();
		    		requestURI.setUser(toURI.getUser());
		    	}


		    	// targetURI is null when the registrar holds no binding for this key.
		    	String key = Registrar.getKey(requestURI);
		    	SipURI targetURI = (SipURI) Registrar.getContactURI(key);

		    	/*
		    	 * 上一个路由返回错误时,不在进行路由查找原则
		    	 */
		    	if(serverTransaction != null){		//is a response before.
		    		// With an existing server transaction the request goes to the looked-up
		    		// contact, even a null one, skipping the responsibility, SSW and database
		    		// checks below.
		    		this.requestForwarding.forwardRequest(targetURI, sipProvider, request, serverTransaction);
		    		return;
		    	}else if(targetURI == null && !this.IsResponsible(requestURI)){
		    		this.requestForwarding.forwardRequest(null, sipProvider, request, serverTransaction);
		    		return;
		    	}

		    	// Past the previous branches, a null targetURI means the host belongs to this
		    	// proxy or to the SSW.
		    	if(targetURI != null){
		    		//the request can be forwarded for processing according to local URI
		    		if(Proxy.statefullForwarding)
		    			serverTransaction = this.getNewServerTransaction(request, sipProvider, serverTransaction);
		    		this.requestForwarding.forwardRequest(targetURI, sipProvider, request, serverTransaction);
		    		return;
		    	}else{

		    		// An ACK for a user with no binding is dropped, since an ACK is never
		    		// answered.
		    		String method = request.getMethod();
		    		//ACK
		    		if(method.equals("ACK"))
		    			return;

		    		//16.6 request forwarding by statefull proxy
		    		String user = requestURI.getUser();

		    		// With no database every user counts as unknown.
		    		DBUser db_user = null;
	        		if(db_manager != null)
		        		db_user = db_manager.getDBUserTel(user);

		        	if(db_user == null){
		        		// Unknown users go to the SSW unless the topmost Via shows the request
		        		// came from the SSW, so SSW traffic is not sent straight back to it.
		        		if(SSW_URI != null && !IsMessageFromSSW(request)){
		        			if(Proxy.statefullForwarding)
	    						serverTransaction = this.getNewServerTransaction(request, sipProvider, serverTransaction);

	    					// Cloned so that setting the user does not change the shared static
	    					// SSW_URI.
	    					targetURI = (SipURI)SSW_URI.clone();
	    					targetURI.setUser(user);
	    					this.requestForwarding.forwardRequest(targetURI, sipProvider, request, serverTransaction);
	    					return;
		        		}

			    		// Unknown user with no SSW route gets 404; if creating or using a server
			    		// transaction throws, the response is sent statelessly instead.
			    		Response response = this.messageFactory.createResponse(Response.NOT_FOUND, request);
			    		try{
			    			if(serverTransaction == null)
			    				serverTransaction = sipProvider.getNewServerTransaction(request);
		    				serverTransaction.sendResponse(response);
			    		}catch(Exception e){
			    			sipProvider.sendResponse(response);
			    		}
			    		return;

		        	}else{//the user is found, but is not logged in
		        		// The user exists in the database but has no registered contact, so the
		        		// reply is 480 Temporarily Unavailable.
		        		Response response = this.messageFactory.createResponse(Response.TEMPORARILY_UNAVAILABLE, request);
		        		if(serverTransaction == null)
		        			serverTransaction = sipProvider.getNewServerTransaction(request);
		        		serverTransaction.sendResponse(response);
		        		return;
		        	}
		    	}
		    } catch (Exception exc) {
		    	// Any exception in the steps above ends in a 500 reply; a failure while sending
		    	// that reply is only logged.
		    	try{
		    		com.veldanor.messenger.common.LogManager.printStackTrace(exc);
			        Response response = messageFactory.createResponse(Response.SERVER_INTERNAL_ERROR, request);
			        if(serverTransaction == null)
			        	serverTransaction = sipProvider.getNewServerTransaction(request);
			        serverTransaction.sendResponse(response);
		    	}catch(Exception e){
		    		com.veldanor.messenger.common.LogManager.printStackTrace(e);
		    	}
		    }
		}


		 /**
		 * This method is called by the SIP stack when a response arrives.
		 *
		 * @param responseEvent Response event received from the SIP stack
		 *
		 */
		public void processResponse(ResponseEvent responseEvent) {
			try {

				Response response = responseEvent.getResponse();
				SipProvider sipProvider = (SipProvider)responseEvent.getSource();
				ClientTransaction clientTransaction = responseEvent.getClientTransaction();
				// The CSeq method is used only in the log line.
				CSeqHeader cseqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);

				LogManager.println(LogManager.logDebug,"[READ RESPONSE]" + cseqHeader.getMethod() + " " + response.getStatusCode() + ", " + response.getHeader("To"));
				// Client transaction matching and relaying upstream happen in ResponseForwarding.
				this.responseForwarding.processResponse(sipProvider, response, clientTransaction);
			}catch(Exception exc) {
				com.veldanor.messenger.common.LogManager.printStackTrace(exc);
			}
		}



		/**
		 * This method is called by the SIP stack when a timeout event occurs.
		 *
		 * @param timeOutEvent Timeout event received from the SIP stack
		 *
		 * In a proxy, we MAY receive several times the timeout event, for instance
		 * when the proxy sends the CANCEL request to clean a failed call.
		 */
		public void processTimeout(TimeoutEvent timeOutEvent) {
			// Server-side timeouts raise an alarm, send BYE on each mapped client dialog, then
			// drop the mapping and the dialog; client-side timeouts raise an alarm and answer the
			// mapped server transaction with 408.
			try{
				TransactionsMapping transactionsMapping = null;
				ServerTransaction serverTransaction = null;
				ClientTransaction clientTransaction = null;

				if(timeOutEvent.isServerTransaction()){
					serverTransaction = timeOutEvent.getServerTransaction();
					Request request = serverTransaction.getRequest();
					LogManager.println(LogManager.logDebug,"Timeout " + serverTransaction);

					SipURI requestURI = (SipURI) request.getRequestURI();
					Alarm alarm = null;
					String alarmDescription = "ServerTransaction Timeout\r\n\r\n" + request.toString();

					// Major only for an INVITE whose Request-URI host equals the SSW host as a
					// string; every other timeout is logged as Info.
					if(this.SSW_URI != null && requestURI.getHost().equals(this.SSW_URI.getHost()) && request.getMethod().equals("INVITE")){
						alarm = Alarm.getInstance(Alarm.Major, Alarm.PROXY, ErrorMsg.SSW_INTERFACE_ALARM, alarmDescription);
					}else
						alarm = Alarm.getInstance(Alarm.Info, Alarm.PROXY, ErrorMsg.SERVER_PROCESS_ALARM, alarmDescription);
					AlarmManager.putEvent(alarm);

					// Without a dialog carrying a TransactionsMapping, raising the alarm is the
					// only action.
					if(serverTransaction.getDialog() == null || serverTransaction.getDialog().getApplicationData() == null)
						return;

					transactionsMapping = (TransactionsMapping)serverTransaction.getDialog().getApplicationData();
					if(transactionsMapping == null)
						return;

					// Each client transaction mapped to this server transaction gets a BYE created
					// in its own dialog.
					Vector clientTransactions = transactionsMapping.getClientTransactions(serverTransaction);
					for(int i=0;i<clientTransactions.size();i++){
						clientTransaction = (ClientTransaction)clientTransactions.elementAt(i);
						request = clientTransaction.getDialog().createRequest("BYE");
						clientTransaction = Proxy.getSipProvider().getNewClientTransaction(request);
						clientTransaction.sendRequest();
					}

					// The mapping is removed before the dialog is deleted, while the dialog still
					// holds it.
					transactionsMapping.removeMapping(serverTransaction);
			    	serverTransaction.getDialog().delete();
				}else{
					clientTransaction = timeOutEvent.getClientTransaction();
					Request request = clientTransaction.getRequest();
					LogManager.println(LogManager.logDebug,"Timeout : " + clientTransaction);
					SipURI requestURI = (SipURI) request.getRequestURI();
					Alarm alarm = null;
					String alarmDescription = "ClientTransaction Timeout\r\n\r\n" + request.toString();

					if(this.SSW_URI != null && requestURI.getHost().equals(this.SSW_URI.getHost()) && request.getMethod().equals("INVITE")){
						alarm = Alarm.getInstance(Alarm.Major, Alarm.PROXY, ErrorMsg.SSW_INTERFACE_ALARM, alarmDescription);
					}else
						alarm = Alarm.getInstance(Alarm.Info, Alarm.PROXY, ErrorMsg.SERVER_PROCESS_ALARM, alarmDescription);
					AlarmManager.putEvent(alarm);

					if(clientTransaction.getDialog() == null || clientTransaction.getDialog().getApplicationData() == null)
						return;

					transactionsMapping = (TransactionsMapping)clientTransaction.getDialog().getApplicationData();
					if(transactionsMapping == null)
						return;

					// Looked up before removeMapping, which discards the link between the two
					// transactions.
					serverTransaction = transactionsMapping.getServerTransaction(clientTransaction);
					transactionsMapping.removeMapping(clientTransaction);

					if(serverTransaction != null){
						request = serverTransaction.getRequest();
						// The caller upstream learns of the timeout through 408 Request Timeout.
						Response response = messageFactory.createResponse(Response.REQUEST_TIMEOUT, request);
						serverTransaction.sendResponse(response);
					}

					// A timed-out CANCEL also ends the dialog's first transaction, drops its
					// mapping and answers its server transaction with 487 Request Terminated.
					if(clientTransaction.getRequest().getMethod().equals("CANCEL")){
								  clientTransaction.getDialog().delete();
								  clientTransaction = (ClientTransaction)clientTransaction.getDialog().getFirstTransaction();
								  ((SIPClientTransaction)clientTransaction).setState(TransactionState.TERMINATED);
								  serverTransaction = transactionsMapping.getServerTransaction(clientTransaction);
								  transactionsMapping.removeMapping(clientTransaction);
								  if(serverTransaction == null)
									  return;

								  request = serverTransaction.getRequest();
				    			  Response response = messageFactory.createResponse(Response.REQUEST_TERMINATED, request);
				    			  serverTransaction.sendResponse(response);
						  return;
					}

				}
			}catch(Exception e){
				com.veldanor.messenger.common.LogManager.printStackTrace(e);
			}
		}

		/**
		 * These three callbacks are required by SipListener and do nothing here.
		 */
		public void processIOException(IOExceptionEvent exceptionEvent) {
		}

		public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
		}

		public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
		}

		 /**
		   *
		   * load proxy parameters from properties file.
		   *
		   */
  		public static void loadParameter() throws FileNotFoundException, IOException, ParseException{

  			// Missing keys take the defaults shown; Boolean.valueOf gives false for an absent key
  			// or any text other than "true" in any case.
  			Properties p = new Properties();
  			FileInputStream fis = new FileInputStream(propertiesPath);
  			p.load(fis);
  			fis.close();

  			// Both log flags are set before LogManager.Open so the log opens with the configured
  			// levels.
  			LogManager.logMessage = Boolean.valueOf(p.getProperty("log.message"));
  			LogManager.logDebug = Boolean.valueOf(p.getProperty("log.debug"));
  			String skipMethod = p.getProperty("log.message.skip");

  			//load nist log params
  			gov.nist.core.veldanor.LogManager.logMessage = LogManager.logMessage;
  			// The stack-side log manager gets the same flags and the list of methods to skip.
  			gov.nist.core.veldanor.LogManager.logDebug = LogManager.logDebug;
  			gov.nist.core.veldanor.LogManager.skipMethod = skipMethod;
  			LogManager.Open();

  			DB_DRIVER = p.getProperty("db.driver");
  			DB_URL = p.getProperty("db.url");

  			DB_PING = p.getProperty("db.ping");
  			DB_PING_SQL = p.getProperty("db.ping.sql");

  			stackName=p.getProperty("stack.name","VeldaNorSIPStack");
  			// getLocalHost runs even when stack.IPAddress is set, because Java evaluates the
  			// default argument first, and it can throw.
  			stackIPAddress = p.getProperty("stack.IPAddress",InetAddress.getLocalHost().getHostAddress());
  			outboundProxy = p.getProperty("stack.outboundProxy");
  			routerPath = p.getProperty("stack.routerPath");
  			extensionMethods = p.getProperty("stack.extensionMethods");
  			maxConnections = p.getProperty("stack.maxConnections");
  			maxServerTransactions = p.getProperty("stack.maxServerTransactions");
  			threadPoolSize = p.getProperty("stack.threadPoolSize");
  			listeningPoints  = p.getProperty("stack.listeningPoints", "5060/udp, 5060/tcp");

  			// recordRoute and enableAuthentication default to true here, while the field
  			// initializers say false.
  			statefullForwarding = Boolean.valueOf(p.getProperty("proxy.statefullForwarding","false"));
  			recordRoute = Boolean.valueOf(p.getProperty("proxy.recordRoute","true"));
  			enableAuthentication = Boolean.valueOf(p.getProperty("proxy.enableAuthentication","true"));
  			// A non-numeric value throws NumberFormatException, which is unchecked and leaves
  			// start.
  			expiresTime = Integer.parseInt(p.getProperty("registrar.expiresTime","3600"));
  			supportMultiContact = Boolean.valueOf(p.getProperty("registrar.supportMultiContact"));

  			// createURI throws ParseException on bad syntax; the SipURI cast assumes a sip or sips
  			// scheme; a key absent on a later call leaves the old URI in place.
  			if(p.getProperty("ssw.sip") != null)
  				SSW_URI = (SipURI)addressFactory.createURI(p.getProperty("ssw.sip"));

  			if(p.getProperty("registrar.sip") != null)
  				REGISTRAR_URI = (SipURI)addressFactory.createURI(p.getProperty("registrar.sip"));

  			sip_ping = Boolean.valueOf(p.getProperty("sip.ping"));

  			// All values are logged only when debug logging is on.
  			LogManager.println(LogManager.logDebug,"stack.name : " + stackName);
  			LogManager.println(LogManager.logDebug,"stack.IPAddress : " + stackIPAddress);
  			LogManager.println(LogManager.logDebug,"stack.outboundProxy : " + outboundProxy);
  			LogManager.println(LogManager.logDebug,"stack.routerPath : " + routerPath);
  			LogManager.println(LogManager.logDebug,"stack.extensionMethods : " + extensionMethods);
  			LogManager.println(LogManager.logDebug,"stack.maxConnections : " + maxConnections);
  			LogManager.println(LogManager.logDebug,"stack.maxServerTransactions : " + maxServerTransactions);
  			LogManager.println(LogManager.logDebug,"stack.threadPoolSize : " + threadPoolSize);
  			LogManager.println(LogManager.logDebug,"stack.listeningPoints : " + listeningPoints);

  			LogManager.println(LogManager.logDebug,"proxy.statefullForwarding : " + statefullForwarding);
  			LogManager.println(LogManager.logDebug,"proxy.recordRoute : " + recordRoute);
  			LogManager.println(LogManager.logDebug,"proxy.enableAuthentication : " + enableAuthentication);
  			LogManager.println(LogManager.logDebug,"REGISTRAR SIP URI : "+ REGISTRAR_URI);
  			LogManager.println(LogManager.logDebug,"registrar.expiresTime : " + expiresTime);
  			LogManager.println(LogManager.logDebug,"registrar.supportMultiContact : " + supportMultiContact);
  			LogManager.println(LogManager.logDebug,"SSW SIP URI : "+ SSW_URI);

    		LogManager.println(LogManager.logDebug,"DB DRIVER : " + DB_DRIVER);
    		LogManager.println(LogManager.logDebug,"DB URL : " + DB_URL);
    		LogManager.println(LogManager.logDebug,"DB PING : " + DB_PING);
    		LogManager.println(LogManager.logDebug,"DB PING SQL : " + DB_PING_SQL);

    		LogManager.println(LogManager.logDebug,"log.debug : " + LogManager.logDebug);
    		LogManager.println(LogManager.logDebug,"log.message : " + LogManager.logMessage);
    		LogManager.println(LogManager.logDebug,"log.message.skip : " + skipMethod);

    		LogManager.println(LogManager.logDebug,"sip.ping : " + sip_ping);
  		}

		/**
		   * read parameter file
		   *
		   */
  		public static String readParameterFile() throws FileNotFoundException, IOException{

  				// The buffer is sized from available(), and the bytes are decoded with the
  				// platform default charset.
  				FileInputStream fis = new FileInputStream(propertiesPath);
  				byte[] buf = new byte[fis.available()];
  				fis.read(buf);
  				fis.close();

  				return new String(buf);
  		}

  		/**
		   * write parameter file
		   *
		   */
	  		public static void writeParameterFile(String properties) throws FileNotFoundException, IOException{
  			// Replaces the whole file with the given text in the platform default charset; nothing
  			// applies it until loadParameter runs again.
  			FileOutputStream fos = new FileOutputStream(propertiesPath);
  			byte[] buf = properties.getBytes();
  			fos.write(buf);

  			fos.close();
  			return ;
  		}


		/*
		 * Create a JAIN-SIP stack with configuration data, create a listening point of an URI, create a provider using the stack an the listening point
		 */

		public void start() throws Exception {

			// Error messages and parameters load first because everything below reads the static
			// fields.
			ErrorMsg.LoadErrorMsg();
			loadParameter();

			Properties properties = new Properties();
			properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "16");
			properties.setProperty("gov.nist.javax.sip.LOG_FACTORY", "gov.nist.core.netcodec.SIPTraceManager");	//message log -> SIP trace
			// Message content is included in the SIP trace.
			properties.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT", "true");

			// The registrar gets its expiry time before any provider can deliver a REGISTER.
			registrar.setExpiresTime(expiresTime);

			/* create jain-sip stack */
			properties.setProperty("javax.sip.IP_ADDRESS",stackIPAddress);
			properties.setProperty("javax.sip.STACK_NAME", stackName);

			if(outboundProxy != null)
				properties.setProperty("javax.sip.OUTBOUND_PROXY", outboundProxy);
			if(routerPath != null)
				properties.setProperty("javax.sip.ROUTER_PATH", routerPath);
			if(extensionMethods != null)
				properties.setProperty("javax.sip.EXTENSION_METHODS", extensionMethods);

			// The stack filters retransmitted requests.
			properties.setProperty("javax.sip.RETRANSMISSION_FILTER", "on");

			if(maxConnections != null)
				properties.setProperty("gov.nist.javax.sip.MAX_CONNECTIONS", maxConnections);
			if(maxServerTransactions != null)
				properties.setProperty("gov.nist.javax.sip.MAX_SERVER_TRANSACTIONS", maxServerTransactions);
			if(threadPoolSize != null)
				properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", threadPoolSize);

			//work in a proxy application.
			properties.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "true");
			// Route headers are kept so processRequest can apply its own topmost-Route rules.
			properties.setProperty("gov.nist.javax.sip.STRIP_ROUTE_HEADER", "false");
			// Dialog support is on only when forwarding statefully.
			properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", statefullForwarding ? "on" : "off");	//1.2.1 answers 481 to a BYE outside its dialogs
			// Invalid stack properties make this throw, and the exception leaves start.
			sipStack = sipFactory.createSipStack(properties);

			/* create an authentication object to check client's credentials */
			if(enableAuthentication){
				authentication = new Authentication(this);
				try {
					// The authentication method is loaded by class name; if that fails it is
					// logged and the Authentication object keeps no method.
					Class authMethodClass = Class.forName(authenticationClass);
					AuthenticationMethod authMethod = (AuthenticationMethod) authMethodClass.newInstance();
					authentication.setAuthenticationMethod(authMethod);
				}catch(Exception e) {
					com.veldanor.messenger.common.LogManager.println(LogManager.logDebug, "ERROR, authentication process stopped, exception raised:");
					com.veldanor.messenger.common.LogManager.printStackTrace(e);
				}
			}

			/* create several provider listening to a given port and ip address */
			StringTokenizer st = new StringTokenizer(listeningPoints,",");
			String value;

			// Each trimmed token splits at its first '/'; a token without '/' throws here, outside
			// the inner try.
			while(st.hasMoreTokens()){

				value = st.nextToken().trim();

				String port = value.substring(0,value.indexOf('/'));
				String transport = value.substring(value.indexOf('/')+1);

				try {
					LogManager.println(LogManager.logDebug,"Listening Point : " + port +"/"+transport);
					// Failing to create any listening point or provider stops the JVM with status
					// 0.
					ListeningPoint lp = sipStack.createListeningPoint(Integer.valueOf(port).intValue(), transport);
					SipProvider sipProvider = sipStack.createSipProvider(lp);

					// The first provider created becomes the default one.
					if(defaultProvider == null)
						defaultProvider = sipProvider;

					// The same proxy instance listens on every provider.
					sipProvider.addSipListener(this);
				} catch(Exception e) {
					System.out.println("System exit : " + e.toString());
					System.exit(0);
				}
			}

			/**
			 * Open Database access
			 */
			if(DB_DRIVER != null && DB_URL != null){
				// The alarm manager is initialized with the same database connection.
				db_manager = new DBManager(DB_DRIVER, DB_URL);
			  	db_manager.open(DB_PING, DB_PING_SQL);

			  	//Alarm database for alarm process.
			  	AlarmManager.Init(db_manager);
			}



		}



		/*
		 * Start the proxy
		 */
		public static void main(String args[]) {
			// start must succeed before the NAT manager starts; an exception is logged and main
			// returns.
			try{
				Proxy proxy = new Proxy();
				proxy.start();
				NatManager natManager = new NatManager(proxy);
				natManager.start();
			}catch (Exception exc) {
				com.veldanor.messenger.common.LogManager.printStackTrace(exc);
			}
		}


		/**
		 * Return the password of a local SIP client, or null if the user is unknown.
		*/
		public static String getPassword(String username) {
			// Returns null both for an unknown user and when no database is configured.
			DBUser db_user = null;
			if(db_manager != null)
				db_user = db_manager.getDBUserTel(username);

			if(db_user == null)
				return null;

			return db_user.password;

		}

		/**
		 * RETURN THE CURRENT SERVER TRANSACTION IF carrying INCOMMING request, OTHERWISE CREATE A NEW SERVERTRANSACTION.
		 * @param request
		 * @param sipProvider
		 * @param serverTransaction
		 * @return
		 * @throws Exception
		 */
		public ServerTransaction getNewServerTransaction(Request request, SipProvider sipProvider, ServerTransaction serverTransaction)
		throws Exception {
			// Reuses the given transaction; otherwise creates one, and any failure there is
			// swallowed, so null can be returned.
			if(serverTransaction != null)
				return	serverTransaction;
			else{
				/* create server transaction */
				try{
					serverTransaction = sipProvider.getNewServerTransaction(request);

					// When the new transaction has a dialog without a TransactionsMapping, one is
					// constructed for this transaction.
					if(serverTransaction.getDialog() != null){
						TransactionsMapping transactionsMapping = (TransactionsMapping)serverTransaction.getDialog().getApplicationData();
						if(transactionsMapping == null)
							transactionsMapping = new TransactionsMapping(serverTransaction);
					}
				}catch(Exception e){
				}
			}

			return serverTransaction;
		}

		/**
		 * CHECK IF THE MESSAGES IS FROM SSW BY COMPARING THE RECEIVED ADRESS AND SSW SIP ADRESS
		 * @param request
		 * @return
		 */
		public boolean IsMessageFromSSW(Request request){
			// Only the topmost Via host is compared; SSW_URI must be non-null, which
			// processRequest checks before calling.
			ViaHeader viaHeader = (ViaHeader)request.getHeader(ViaHeader.NAME);
			return ProxyUtilities.IsSameAddress(viaHeader.getHost(), SSW_URI.getHost());
		}

	   /**
		 * CHECK IF PROXY IS A AGENT RESPONSIBLE OF THE REQUEST BY COMPARING THE HOST OF REQUEST_URI AND LOCAL ADDRESS
		 * @param requestURI
		 * @return
		 */
		public boolean IsResponsible(SipURI requestURI){
			// True when the host matches this stack's IP or the SSW host, both compared through
			// ProxyUtilities.IsSameAddress.
			String host = requestURI.getHost();

			if(ProxyUtilities.IsSameAddress(host, sipStack.getIPAddress()))
				return true;

			//check if this message is targeted to ssw
			if(SSW_URI != null && ProxyUtilities.IsSameAddress(host, SSW_URI.getHost()))
					return true;

			return false;
		}


	}
