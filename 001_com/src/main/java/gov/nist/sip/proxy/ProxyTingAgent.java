/*
 * Runs a SIP user agent that registers a range of numbered users with a registrar and answers
 * calls to them, joining the users two by two. `main` builds the agent, `open` reads ting.ini and
 * creates the stack and its providers, and `run` creates the `TingAgent` pairs and schedules each
 * first REGISTER on the shared timer. Incoming requests are routed to an agent by the To user.
 * Responses and client-transaction timeouts are routed by the From user, through the static
 * `tingTable`. When both agents of a pair hold an INVITE, each caller receives a 200 OK carrying
 * the other caller's SDP. Registrations refresh at 80% of the granted expiry and retry after 60 s
 * on failure or timeout.
 */
package gov.nist.sip.proxy;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;

import gov.nist.javax.sip.stack.SIPDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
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
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Registered as the listener on every provider that `open` creates, and dispatches stack events to
 * per-number `TingAgent` objects. `open` must run before `run`, because agents read
 * `REGISTRAR_URI`, `sipStack` and `defaultProvider` when they are built.
 */
public class ProxyTingAgent implements SipListener {
	/** Java SIP API stack */
	SipStack sipStack;
	/** Java SIP API provider */
	SipProvider defaultProvider;
	/** Java SIP API factory */
	SipFactory sipFactory;
	/** Java SIP API header factory */
	HeaderFactory headerFactory;
	/** Java SIP API messasge factory */
	MessageFactory messageFactory;
	/** Java SIP API address factory */
	AddressFactory addressFactory;
	/** Ting timer */
	protected Timer tingTimer;

	/**
	 * Maps a number string such as "800" to its `TingAgent`. It is static and replaced by each
	 * constructor call, filled by `run`, and read from the stack's event threads.
	 */
	protected static Hashtable tingTable;
	/**
	 * The static settings below are set by `loadParameter`; the two URIs stay null when their keys
	 * are absent from the file.
	 */
	public static String stackName;
	public static String stackIPAddress;
	public static String maxConnections;
	public static String maxServerTransactions;
	public static String threadPoolSize;
	public static String listeningPoints;	
	public static SipURI SSW_URI;
	public static SipURI REGISTRAR_URI;
	
	/**
	 * Agents are created from `start_number` in steps of two, while i < `end_number`. With the
	 * default "800, 900", the last i is 898, so agents 800 to 899 form 50 pairs; `end_number`
	 * itself is only created when the difference is odd.
	 */
	private int start_number;
	private int end_number;

	/**
	 * Resolved against the process working directory.
	 */
	public static String propertiesPath = "ini" + File.separator + "ting.ini";

	/**
	 * The factories must exist before `loadParameter`, which uses `addressFactory` to parse the
	 * registrar and softswitch URIs. The timer runs all `RegisterTask`s one after another on its
	 * single thread.
	 */
	public ProxyTingAgent() throws Exception {
		sipFactory = SipFactory.getInstance();
		sipFactory.setPathName("gov.nist");
		headerFactory = sipFactory.createHeaderFactory();
		addressFactory = sipFactory.createAddressFactory();
		messageFactory = sipFactory.createMessageFactory();
		tingTimer = new Timer("Proxy Ting Timer");
		tingTable = new Hashtable();
	}

	/**
	 * The order is fixed: `open` builds the stack and loads the URIs that `run` needs.
	 */
	public static void main(String[] args) {
		try {
			ProxyTingAgent agent = new ProxyTingAgent();
			agent.open();
			agent.run();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A missing file throws `FileNotFoundException` to the caller. Absent log flags read as false,
	 * since `Boolean.valueOf(null)` is false.
	 */
	public void loadParameter() throws FileNotFoundException, IOException, ParseException {
		Properties p = new Properties();
		FileInputStream fis = new FileInputStream(propertiesPath);
		p.load(fis);
		fis.close();
		
		LogManager.logMessage = Boolean.valueOf(p.getProperty("log.message")).booleanValue();
		LogManager.logDebug = Boolean.valueOf(p.getProperty("log.debug")).booleanValue();		
		LogManager.Open();
		
		stackName = p.getProperty("stack.name", "VeldaNorSIPStack");
		// With no configured address, it falls back to the local host's address.
		stackIPAddress = p.getProperty("stack.IPAddress", InetAddress.getLocalHost().getHostAddress());
		
		maxConnections = p.getProperty("stack.maxConnections");
		maxServerTransactions = p.getProperty("stack.maxServerTransactions");
		threadPoolSize = p.getProperty("stack.threadPoolSize");

		listeningPoints = p.getProperty("stack.listeningPoints", "5060/udp, 5060/tcp");
		// "ting.number" must hold two comma-separated integers; a single token makes `nextToken`
		// throw `NoSuchElementException`, and a non-number throws `NumberFormatException`.
		String number = p.getProperty("ting.number", "800, 900");
		StringTokenizer tokenizer = new StringTokenizer(number, ",");
		start_number = Integer.parseInt(tokenizer.nextToken().trim());
		end_number = Integer.parseInt(tokenizer.nextToken().trim());

		
		if (p.getProperty("ssw.sip") != null) {
			// A URI that parses but is not a sip/sips URI fails the cast with
			// `ClassCastException`.
			SSW_URI = (SipURI)addressFactory.createURI(p.getProperty("ssw.sip"));
		}
		
		if (p.getProperty("registrar.sip") != null) {
			REGISTRAR_URI = (SipURI)addressFactory.createURI(p.getProperty("registrar.sip"));
		}

		LogManager.println(LogManager.logDebug, "stack.name : " + stackName);
		LogManager.println(LogManager.logDebug, "stack.IPAddress : " + stackIPAddress);
		LogManager.println(LogManager.logDebug, "stack.maxConnections : " + maxConnections);
		LogManager.println(LogManager.logDebug, "stack.maxServerTransactions : " + maxServerTransactions);
		LogManager.println(LogManager.logDebug, "stack.threadPoolSize : " + threadPoolSize);
		LogManager.println(LogManager.logDebug, "stack.listeningPoints : " + listeningPoints);
		LogManager.println(LogManager.logDebug, "REGISTRAR SIP URI : " + REGISTRAR_URI);
		LogManager.println(LogManager.logDebug, "SSW SIP URI : " + SSW_URI);
		LogManager.println(LogManager.logDebug, "Ting start number : " + start_number);
		LogManager.println(LogManager.logDebug, "Ting end number : " + end_number);
	}

	/**
	 * Loads error messages, then the parameters, then builds the stack properties. Optional limits
	 * are only set when configured, so the stack's own defaults apply otherwise.
	 */
	public void open() throws Exception {
		ErrorMsg.LoadErrorMsg();
		loadParameter();

		Properties properties = new Properties();
		// SIP STACK Address.
		properties.setProperty("javax.sip.IP_ADDRESS", stackIPAddress);
		properties.setProperty("javax.sip.STACK_NAME", stackName);
		properties.setProperty("javax.sip.RETRANSMISSION_FILTER", "on");
		if (maxConnections != null) properties.setProperty("gov.nist.javax.sip.MAX_CONNECTIONS", maxConnections);
		if (maxServerTransactions != null) properties.setProperty("gov.nist.javax.sip.MAX_SERVER_TRANSACTIONS",	maxServerTransactions);
		if (threadPoolSize != null) properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", threadPoolSize);
		// A reentrant listener lets the stack call this object from several threads at once, so
		// agents can be entered concurrently.
		properties.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "true");
		properties.setProperty("gov.nist.javax.sip.STRIP_ROUTE_HEADER", "false");
		sipStack = sipFactory.createSipStack(properties);

		// Each token is "port/transport"; for example, "5060/udp" gives port "5060" and transport
		// "udp". A token without '/' makes `substring(0, -1)` throw before the try, and the
		// exception leaves `open`.
		StringTokenizer st = new StringTokenizer(listeningPoints, ",");
		while (st.hasMoreTokens()) {
			String value =st.nextToken().trim();
			String port = value.substring(0, value.indexOf('/'));
			String transport = value.substring(value.indexOf('/') + 1);
			
			try {
				LogManager.println(LogManager.logDebug, "Listening Point : " + port + "/" + transport);
				ListeningPoint lp = sipStack.createListeningPoint(Integer.valueOf(port).intValue(), transport);
				SipProvider sipProvider = sipStack.createSipProvider(lp);
				// The first listening point becomes the default provider, whose IP, port and
				// transport go into every REGISTER Via and every agent Contact.
				if (defaultProvider == null) defaultProvider = sipProvider;
				sipProvider.addSipListener(this);
			} catch (Exception e) {
				e.printStackTrace();
				// Failing to bind any listening point ends the process.
				System.exit(0);
			}
		}
	}

	/**
	 * Returns without doing anything unless both the registrar and the softswitch URIs were
	 * configured. Each pass creates agents i and i+1, schedules their REGISTERs with no delay,
	 * stores both agents in the table, and links them to each other as partners.
	 */
	public void run() {
		if(REGISTRAR_URI == null  || SSW_URI == null) return;
		
		try {
			for (int i = start_number; i < end_number; i+=2) {
				TingAgent firstAgent = new TingAgent(String.valueOf(i));
				RegisterTask task = new RegisterTask(firstAgent);

				tingTimer.schedule(task, 0);
				tingTable.put(firstAgent.number, firstAgent);
				
				TingAgent secondAgent = new TingAgent(String.valueOf(i+1));
				task = new RegisterTask(secondAgent);
				tingTimer.schedule(task, 0);
				tingTable.put(secondAgent.number, secondAgent);

				firstAgent.pairAgent  = secondAgent;
				secondAgent.pairAgent = firstAgent;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only requests whose To user is a known number reach an agent, and requests for other users
	 * get no response here. An exception raised here, such as a To URI that is not a SipURI, is
	 * answered with 500; the agent catches its own errors.
	 */
	public void processRequest(RequestEvent requestEvent) {
		Request request = requestEvent.getRequest();
		SipProvider sipProvider = (SipProvider)requestEvent.getSource();
		ServerTransaction serverTransaction = requestEvent.getServerTransaction();

		LogManager.println(LogManager.logDebug, "[READ REQUEST]" + request.getMethod() + " " + request.getRequestURI());		
		try {
			ToHeader toHeader = (ToHeader)request.getHeader(ToHeader.NAME);
			SipURI toURI = (SipURI)toHeader.getAddress().getURI();
			TingAgent tingAgent = (TingAgent)tingTable.get(toURI.getUser());
			
			if (tingAgent != null) tingAgent.processRequest(requestEvent);
		} catch (Exception ex) {
			try {
				LogManager.printStackTrace(ex);
	
				// The 500 goes on the existing server transaction when there is one; otherwise it
				// is sent statelessly through the provider.
				Response response = messageFactory.createResponse(Response.SERVER_INTERNAL_ERROR, request);
				if (serverTransaction != null) {
					serverTransaction.sendResponse(response);
				} else {
					sipProvider.sendResponse(response);
				}			
			} catch (Exception e) {
				LogManager.printStackTrace(e);
			}
		}
	}

	/**
	 * Matched by the From user, because every REGISTER this agent sends has From and To set to the
	 * agent's own address.
	 */
	public void processResponse(ResponseEvent responseEvent) {
		try {
			Response response = responseEvent.getResponse();
			CSeqHeader seqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);

			LogManager.println(LogManager.logDebug, "[READ RESPONSE]" +  seqHeader.getMethod() + " " + response.getStatusCode());	
			FromHeader fromHeader = (FromHeader)response.getHeader(FromHeader.NAME);
			SipURI fromURI = (SipURI)fromHeader.getAddress().getURI();
			TingAgent tingAgent = (TingAgent)tingTable.get(fromURI.getUser());
		
			if (tingAgent != null) tingAgent.processResponse(responseEvent);
		} catch (Exception ex) {
			LogManager.printStackTrace(ex);
		}
	}

	/**
	 * A server-transaction timeout always raises an alarm. A client-transaction timeout is handed
	 * to the agent named in From, and raises an alarm only when no agent matches.
	 */
	public void processTimeout(TimeoutEvent timeOutEvent) {
		Alarm alarm = null;
		String alarmDescription = null;
		try {
			ServerTransaction serverTransaction = null;
			if (timeOutEvent.isServerTransaction()) {
				serverTransaction = timeOutEvent.getServerTransaction();
				Request request = serverTransaction.getRequest();
				LogManager.println(LogManager.logDebug, "Timeout " + serverTransaction);
				SipURI requestURI = (SipURI)request.getRequestURI();

				alarmDescription = "ServerTransaction Timeout\r\n\r\n" + request.toString();
				// A timed-out INVITE toward the softswitch host raises a major interface alarm.
				// Every other server timeout is raised as info.
				if (SSW_URI != null && requestURI.getHost().equals(SSW_URI.getHost()) && request.getMethod().equals(Request.INVITE)) {
					alarm = Alarm.getInstance(Alarm.Major, Alarm.PROXY, ErrorMsg.SSW_INTERFACE_ALARM, alarmDescription);
				} else {
					alarm = Alarm.getInstance(Alarm.Info, Alarm.PROXY, ErrorMsg.SERVER_PROCESS_ALARM, alarmDescription);
				}
				AlarmManager.putEvent(alarm);
			} else {
				ClientTransaction clientTransaction = timeOutEvent.getClientTransaction();
				Request request = clientTransaction.getRequest();
				LogManager.println(LogManager.logDebug, "Timeout : " + clientTransaction);

				FromHeader fromHeader = (FromHeader)request.getHeader(FromHeader.NAME);
				SipURI fromURI = (SipURI)fromHeader.getAddress().getURI();
				TingAgent tingAgent = (TingAgent)tingTable.get(fromURI.getUser());

				if (tingAgent == null) {
					SipURI requestURI = (SipURI)request.getRequestURI();
					alarmDescription = "ClientTransaction Timeout\r\n\r\n" + request.toString();
					if (SSW_URI != null && requestURI.getHost().equals(SSW_URI.getHost()) && request.getMethod().equals(Request.INVITE)) {
						alarm = Alarm.getInstance(Alarm.Major, Alarm.PROXY, ErrorMsg.SSW_INTERFACE_ALARM, alarmDescription);
					} else {
						alarm = Alarm.getInstance(Alarm.Info, Alarm.PROXY, ErrorMsg.SERVER_PROCESS_ALARM, alarmDescription);
					}
					AlarmManager.putEvent(alarm);
				} else {
					tingAgent.processTimeout(timeOutEvent);
				}
			}
		} catch (Exception ex) {
			LogManager.printStackTrace(ex);
		}
	}

	public void processIOException(IOExceptionEvent exceptionEvent) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
	}

	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
	}

	/**
	 * Builds a fresh REGISTER on each run, with a new Call-ID, a random From tag, a new branch and
	 * the agent's next CSeq, and sends it to `REGISTRAR_URI` through the default provider. Errors
	 * are printed and no retry is scheduled from here.
	 */
	class RegisterTask extends TimerTask {
		private TingAgent tingAgent;

		public RegisterTask(TingAgent tingAgent) {
			this.tingAgent = tingAgent;
		}

		public void run() {
			try {
				FromHeader fromHeader = headerFactory.createFromHeader(tingAgent.userAddress, SIPHelper.generateTag());
				ToHeader toHeader = headerFactory.createToHeader(tingAgent.userAddress, null);
				ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), defaultProvider.getListeningPoint().getPort(), defaultProvider.getListeningPoint().getTransport(), SIPHelper.generateBranchId());
				CallIdHeader callIdHeader = defaultProvider.getNewCallId();
				// The post-increment makes successive REGISTERs from one agent carry CSeq 1, 2, 3
				// and so on.
				CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(tingAgent.REGISTER_SEQ_NO++, Request.REGISTER);
				ArrayList viaHeaders = new ArrayList();
				viaHeaders.add(viaHeader);
				MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
				
				Request request = messageFactory.createRequest(REGISTRAR_URI, Request.REGISTER, callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwards);
				ContactHeader contactHeader = headerFactory.createContactHeader(tingAgent.contactAddress);
				// Asks for a one-hour binding; the registrar's granted value drives the next
				// refresh in `processResponse`.
				contactHeader.setExpires(3600);
				request.setHeader(contactHeader);
				ClientTransaction transaction = defaultProvider.getNewClientTransaction(request);
				transaction.sendRequest();				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	static class SIPHelper {
		private final static String BRANCH_MAGIC_COOKIE = "z9hG4bK";

		/**
		 * `Math.random()*10000` gives 0 to 9999, and values below 1000 are lifted by 1000, so a
		 * tag is always four digits; for example, 37 becomes 1037. Tags can repeat.
		 */
		public static String generateTag() {
			int tag = (int) (Math.random() * 10000.0D);
			if (tag < 1000) tag += 1000;

			return String.valueOf(tag);
		}

		/**
		 * Shared by all threads and only changed inside the synchronized method below.
		 */
		private static long branchCount;

		public static synchronized String generateBranchId() {
			// The RFC 3261 magic cookie prefix marks the branch as unique per transaction; the
			// counter keeps calls in the same millisecond apart.
			return BRANCH_MAGIC_COOKIE + System.currentTimeMillis() + "." + (++branchCount);
		}
	}
	
	/**
	 * Holds one number's addresses, its REGISTER sequence and at most one active incoming dialog.
	 * A non-null `tingDialog` means the number is busy.
	 */
	public class TingAgent {
		public String number; 
		public Address userAddress;
		public Address contactAddress;
		public int REGISTER_SEQ_NO = 1;		
		public TingAgent pairAgent;

		private Dialog tingDialog;
		private String toTag;

		/**
		 * Clones the registrar URI, so the address-of-record uses the registrar host with the
		 * number as user. The Contact swaps in the stack IP, adds the port only when it is not
		 * 5060, and adds a transport parameter only when the transport is not udp.
		 */
		public TingAgent(String number) throws ParseException {
			this.number = number;
			SipURI uri = (SipURI)REGISTRAR_URI.clone();
			uri.setUser(number);
			userAddress = addressFactory.createAddress(uri);
			SipURI contactURI = (SipURI)uri.clone();
			contactURI.setHost(sipStack.getIPAddress());
			if (defaultProvider.getListeningPoint().getPort() != ListeningPoint.PORT_5060) {
				contactURI.setPort(defaultProvider.getListeningPoint().getPort());
			}
			if (!defaultProvider.getListeningPoint().getTransport().equals("udp")) {
				contactURI.setTransportParam(defaultProvider.getListeningPoint().getTransport());
			}
			contactAddress = addressFactory.createAddress(contactURI);
		}

		public String toString() {
			return "Ting Agent : " + number;
		}

		public void processRequest(RequestEvent requestEvent)  {
			Request request = requestEvent.getRequest();
			SipProvider sipProvider = (SipProvider)requestEvent.getSource();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			try {
				// ACKs need no answer, because the stack's dialog layer handles them.
				if (request.getMethod().equals(Request.ACK)) {
					return;
				} else if (request.getMethod().equals(Request.INVITE)) {		
					// A number that already has a dialog rejects any INVITE outside that dialog
					// with 486 Busy Here, creating a server transaction first if the stack gave
					// none.
					if (tingDialog != null && (serverTransaction == null || (serverTransaction != null && serverTransaction.getDialog() != tingDialog))) {
						Response response = messageFactory.createResponse(Response.BUSY_HERE, request);
						if (serverTransaction == null) {
							serverTransaction = sipProvider.getNewServerTransaction(request);
						}
						serverTransaction.sendResponse(response);
					} else {
						Response response = messageFactory.createResponse(Response.RINGING, request);
						// The To tag is kept, so that the 200 sent later, by this agent or by its
						// partner, reuses the tag given in the 180 and stays in the same dialog.
						toTag = SIPHelper.generateTag();
						ToHeader toHeader = (ToHeader)response.getHeader(ToHeader.NAME);
						toHeader.setTag(toTag);
						if (serverTransaction == null) {
							serverTransaction = sipProvider.getNewServerTransaction(request);
						}
						serverTransaction.sendResponse(response);

						tingDialog = serverTransaction.getDialog();
						// When the partner already holds an INVITE, that INVITE is the partner
						// dialog's first transaction. This caller gets 200 with the partner's SDP;
						// for example, with 800 ringing, an INVITE to 801 answers 801 with 800's
						// offer and 800 with 801's offer.
						if (pairAgent.tingDialog != null) {
							byte[] localSDP = request.getRawContent();
							Request pairInvite = pairAgent.tingDialog.getFirstTransaction().getRequest();
							byte[] pairSDP = pairInvite.getRawContent();

							response = messageFactory.createResponse(Response.OK, request);
							toHeader = (ToHeader)response.getHeader(ToHeader.NAME);
							toHeader.setTag(toTag);
							ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
							response.setHeader(contactHeader);
							ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");		
							response.setContent(pairSDP, contentTypeHeader);
							serverTransaction.sendResponse(response);

							// A null or EARLY state means the partner's INVITE has not been
							// answered yet. If it has, only this side receives a 200.
							if (pairAgent.tingDialog.getState() == null || pairAgent.tingDialog.getState().equals(DialogState.EARLY)) {
								Response pairResponse = messageFactory.createResponse(Response.OK, pairInvite);
								toHeader = (ToHeader)pairResponse.getHeader(ToHeader.NAME);
								toHeader.setTag(pairAgent.toTag);
								contactHeader = headerFactory.createContactHeader(pairAgent.contactAddress);
								pairResponse.setHeader(contactHeader);
								contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");		
								pairResponse.setContent(localSDP, contentTypeHeader);
								// The partner's first transaction is its INVITE server
								// transaction, so the 200 completes the partner's original INVITE.
								ServerTransaction pairTransaction = (ServerTransaction)pairAgent.tingDialog.getFirstTransaction();
								pairTransaction.sendResponse(pairResponse);
							}
						}
					}					
				} else if (request.getMethod().equals(Request.CANCEL)) {					
					// Only a CANCEL matching the current dialog is honoured; any other CANCEL gets
					// 481.
					if (serverTransaction != null && serverTransaction.getDialog() == tingDialog) {
						// Before the call is answered, CANCEL gets 200 and the pending INVITE gets
						// 487 Request Terminated, and clearing `tingDialog` frees the number for
						// the next call. After the call is answered, the CANCEL receives 183 and
						// the dialog is kept.
						if (tingDialog.getState() == null || tingDialog.getState().equals(DialogState.EARLY)) {
							Response response = messageFactory.createResponse(Response.OK, request);
							if (serverTransaction == null) {
								serverTransaction = sipProvider.getNewServerTransaction(request);
							}
							serverTransaction.sendResponse(response);

							ServerTransaction inviteTransaction = (ServerTransaction)tingDialog.getFirstTransaction();
							response = messageFactory.createResponse(Response.REQUEST_TERMINATED, inviteTransaction.getRequest());
							inviteTransaction.sendResponse(response);
							tingDialog	= null;
						} else {
							Response response = messageFactory.createResponse(Response.SESSION_PROGRESS, request);
							if (serverTransaction == null) {
								serverTransaction = sipProvider.getNewServerTransaction(request);
							}
							serverTransaction.sendResponse(response);
						}						
					} else {
						Response response = messageFactory.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request);
						if (serverTransaction == null) {
							serverTransaction = sipProvider.getNewServerTransaction(request);
						}
						serverTransaction.sendResponse(response);
					}
				} else if (request.getMethod().equals(Request.BYE)) {					
					// BYE is always accepted; when there is no server transaction, the 200 is sent
					// statelessly.
					Response response = messageFactory.createResponse(Response.OK, request);
					if (serverTransaction == null) {
						sipProvider.sendResponse(response);
					} else {
						serverTransaction.sendResponse(response);
					}					
					// The cast relies on the stack's own dialog class to force the dialog into its
					// terminated state. Clearing the field lets the next INVITE be accepted.
					SIPDialog sipDialog = (SIPDialog)tingDialog;
					sipDialog.setState(SIPDialog.TERMINATED_STATE);
					tingDialog = null;
				}				
			} catch(Exception ex) {
				// Any failure while handling the request is answered with 500, on the transaction
				// when one exists.
				try {
					ex.printStackTrace();
					Response response = messageFactory.createResponse(Response.SERVER_INTERNAL_ERROR, request);
					if (serverTransaction != null) {
						serverTransaction.sendResponse(response);
					} else {
						sipProvider.sendResponse(response);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		public void processResponse(ResponseEvent responseEvent)  {
			try {
				Response response = responseEvent.getResponse();
				CSeqHeader seqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
				
				// Only a 200 to REGISTER schedules a refresh. A failure response is retried after
				// 60 s, as a transaction timeout is.
				if (!seqHeader.getMethod().equals(Request.REGISTER)) {
					return;
				}
					
				// Provisional responses return without scheduling anything, so the next refresh
				// waits for a final response.
				if (response.getStatusCode() != Response.OK) {
					if (response.getStatusCode() >= 300) {
						tingTimer.schedule(new RegisterTask(this), 60000);
					}
					return;
				}
					
				ContactHeader contactHeader = (ContactHeader)response.getHeader(ContactHeader.NAME);										
				// Without a Contact in the 200, no refresh is scheduled, and the agent stops
				// re-registering.
				if (contactHeader == null) {
					System.out.println(this + " REGISTER NOT OK");
					return;
				}
				
				// `getExpires` returns -1 when the Contact carries no expires parameter, and the
				// code then falls back to the Expires header. If that header is also absent, the
				// exception is caught and no refresh is scheduled.
				int expires = contactHeader.getExpires();
				if (expires < 0) {
					ExpiresHeader expiresHeader = (ExpiresHeader)response.getHeader(ExpiresHeader.NAME);
					expires = expiresHeader.getExpires();
				}

				// re-register at 80% of the granted expiry
				int expiresTime = (int)(expires * 1000 * 0.8);
				RegisterTask registerTask = new RegisterTask(this);
				tingTimer.schedule(registerTask, expiresTime);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Only a timed-out client REGISTER is retried, after 60 s; other timeouts reaching an
		 * agent are ignored.
		 */
		public void processTimeout(TimeoutEvent timeOutEvent)  {
			try {
				if (!timeOutEvent.isServerTransaction()) {
					ClientTransaction clientTransaction = timeOutEvent.getClientTransaction();
					Request request = clientTransaction.getRequest();
	
					if (request.getMethod().equals(Request.REGISTER)) {
						RegisterTask registerTask = new RegisterTask(this);
						tingTimer.schedule(registerTask, 60000);
					}
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
