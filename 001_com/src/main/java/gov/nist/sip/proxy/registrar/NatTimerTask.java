/*
 * Timer task that sends a CRLF CRLF datagram to each registered contact that has "source" and
 * "lport" parameters and lacks "sip_ping" and "turn_tcp". run walks the registrations table it
 * shares with RegistrationsTable. For each matching contact, pingContact finds the listening point
 * that is not TCP and whose port equals lport. It then sends the one shared packet from that
 * listening point's UDP socket to source:sport.
 */
package gov.nist.sip.proxy.registrar;

import com.veldanor.messenger.common.LogManager;

import gov.nist.javax.sip.ListeningPointImpl;
import gov.nist.javax.sip.stack.UDPMessageProcessor;
import gov.nist.sip.proxy.Proxy;
import gov.nist.sip.proxy.ProxyUtilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimerTask;

import javax.sip.ListeningPoint;
import javax.sip.SipStack;
import javax.sip.header.ContactHeader;

class NatTimerTask extends TimerTask
{
	private Hashtable registrations;
	private DatagramPacket pingMsg;
	
	
	protected NatTimerTask(RegistrationsTable registrationsTable)
	{
		this.registrations = registrationsTable.registrations;
		byte[] buffer = new String("\r\n\r\n").getBytes();
		this.pingMsg = new DatagramPacket(buffer, buffer.length);
	}
	

	/**
     * @see java.lang.Runnable#run()
     */
    public void run() 
	{
		Enumeration e = registrations.elements();
		while (e.hasMoreElements())
		{
			Registration reg = (Registration) e.nextElement();
			ContactHeader contactHeader = reg.getContactHeader();
			// A registration with no contact header ends the whole scan, so registrations after it
			// are not pinged on this run.
			if (contactHeader == null) return;
			if (contactHeader.getParameter("source") != null
				&& contactHeader.getParameter("lport") != null
				&& contactHeader.getParameter("sip_ping") == null
				&& contactHeader.getParameter("turn_tcp") == null)
			{
				pingContact(contactHeader);			
			}
		}		
	}
	
	private void pingContact(ContactHeader contactHeader)
	{
		SipStack sipStack = Proxy.getSipStack();
		Iterator iterator = sipStack.getListeningPoints();
		while (iterator.hasNext())
		{
			ListeningPoint lp = (ListeningPoint) iterator.next();
			// The transport check is case-sensitive, so only a transport named exactly "tcp" is
			// skipped.
			if (lp.getTransport().equals("tcp")) continue;
			if (lp.getPort() == Integer.parseInt(contactHeader.getParameter("lport")))
			{
				ListeningPointImpl lpImpl = (ListeningPointImpl) lp;
				UDPMessageProcessor processor = (UDPMessageProcessor) lpImpl.getMessageProcessor();
				DatagramSocket sock = ProxyUtilities.getSocket(processor);
				String source = contactHeader.getParameter("source");
				int sport = Integer.parseInt(contactHeader.getParameter("sport"));
				// The same packet is reused for every contact; its destination is reset before
				// each send.
				pingMsg.setSocketAddress(new InetSocketAddress(source, sport));
				try
				{
					sock.send(pingMsg);
				}
				catch( Exception ex ) { LogManager.printStackTrace(ex); };
			}
		}
	}
}
