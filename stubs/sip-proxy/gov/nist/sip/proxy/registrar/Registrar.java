// Stand-in for gov.nist.sip.proxy.registrar.Registrar of the NIST JAIN-SIP example proxy as modified
// by the product (not in any published jar), written from its callers. It is compiled with
// 001_com (stubs/sip-proxy), because it needs Proxy and RegistrationsTable (which starts ExpiresTask/NatTimerTask).
// RFC 3261 10.3 registrar. The key of an address-of-record is its user part (the phone number;
// the host when there is no user). A binding whose REGISTER came from another address than its
// Contact (a NAT) is stored with the Contact parameters source, sport (where it came from) and
// lport (the proxy's port it came in on); it is then reached at sip:user@source:sport.
package gov.nist.sip.proxy.registrar;

import gov.nist.sip.proxy.Proxy;
import gov.nist.sip.proxy.authentication.Authentication;

import java.util.ListIterator;
import java.util.Vector;

import javax.sip.ListeningPoint;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.address.SipURI;
import javax.sip.address.TelURL;
import javax.sip.address.URI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Registrar {

	private static RegistrationsTable registrationsTable;

	protected Proxy proxy;
	protected int expiresTime = 3600;

	public Registrar(Proxy proxy) {
		this.proxy = proxy;
		registrationsTable = new RegistrationsTable();
	}

	/** Longest (and default) binding time in seconds. */
	public void setExpiresTime(int expiresTime) {
		this.expiresTime = expiresTime;
	}

	public RegistrationsTable getRegistrationsTable() {
		return registrationsTable;
	}

	/** The address-of-record key: user part of a SIP URI (host if none), number of a tel URL. */
	public static String getKey(URI uri) {
		if (uri instanceof SipURI) {
			SipURI sipURI = (SipURI) uri;
			return sipURI.getUser() != null ? sipURI.getUser() : sipURI.getHost();
		}
		if (uri instanceof TelURL)
			return ((TelURL) uri).getPhoneNumber();
		return uri == null ? null : uri.toString();
	}

	/** The first binding of the key, or null. */
	public static ContactHeader getContactHeader(String key) {
		Registration registration = key == null || registrationsTable == null ? null : registrationsTable.getRegistration(key);
		return registration == null ? null : registration.getContactHeader();
	}

	/** A copy of the URI to reach the key at (source:sport for a binding behind a NAT), or null. */
	public static URI getContactURI(String key) {
		ContactHeader contactHeader = getContactHeader(key);
		if (contactHeader == null)
			return null;
		URI uri = (URI) contactHeader.getAddress().getURI().clone();
		String source = contactHeader.getParameter("source");
		if (source != null && uri instanceof SipURI) {
			try {
				((SipURI) uri).setHost(source);
				((SipURI) uri).setPort(Integer.parseInt(contactHeader.getParameter("sport")));
			} catch (Exception e) {
				com.veldanor.messenger.common.LogManager.printStackTrace(e);
			}
		}
		return uri;
	}

	/** Handles a REGISTER and returns the response to send (200, 401 or 400). */
	public Response processRegister(Request request, SipProvider sipProvider, ServerTransaction serverTransaction)
			throws Exception {
		Authentication authentication = proxy.getAuthentication();
		if (authentication != null && !authentication.isAuthorized(request))
			return authentication.getChallengeResponse(request);

		String key = getKey(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI());
		ExpiresHeader expiresHeader = request.getExpires();

		Vector contacts = new Vector();
		boolean wildcard = false;
		ListIterator it = request.getHeaders(ContactHeader.NAME);
		while (it != null && it.hasNext()) {
			ContactHeader contactHeader = (ContactHeader) it.next();
			wildcard |= contactHeader.getAddress().isWildcard();
			contacts.addElement(contactHeader);
		}

		if (wildcard) {
			// "Contact: *" is only allowed alone and with Expires: 0
			if (contacts.size() > 1 || expiresHeader == null || expiresHeader.getExpires() != 0)
				return proxy.getMessageFactory().createResponse(Response.BAD_REQUEST, request);
			registrationsTable.removeRegistration(key);
		}

		for (int i = 0; !wildcard && i < contacts.size(); i++) {
			ContactHeader contactHeader = (ContactHeader) contacts.elementAt(i);
			int expires = contactHeader.getExpires();
			if (expires < 0)
				expires = expiresHeader != null ? expiresHeader.getExpires() : expiresTime;
			expires = Math.min(expires, expiresTime);

			if (expires <= 0) {
				ContactHeader old = registrationsTable.findContactHeader(key, contactHeader.getAddress().getURI());
				if (old != null)
					registrationsTable.removeContact(key, old);
				continue;
			}

			ContactHeader binding = (ContactHeader) contactHeader.clone();
			binding.removeParameter("expires");
			binding.removeParameter("source");
			binding.removeParameter("sport");
			binding.removeParameter("lport");
			setNatParameters(binding, request, sipProvider);
			registrationsTable.addContact(key, binding, expires, !Proxy.supportMultiContact);
		}

		Response response = proxy.getMessageFactory().createResponse(Response.OK, request);
		Vector bindings = registrationsTable.getContactHeaders(key);
		for (int i = 0; i < bindings.size(); i++) {
			ContactHeader binding = (ContactHeader) bindings.elementAt(i);
			ContactHeader contactHeader = (ContactHeader) binding.clone();
			contactHeader.removeParameter("source");
			contactHeader.removeParameter("sport");
			contactHeader.removeParameter("lport");
			contactHeader.setExpires(registrationsTable.getExpires(key, binding));
			response.addHeader(contactHeader);
		}
		return response;
	}

	/** Sends on the server transaction if there is one, else statelessly. */
	public void sendResponse(Response response, SipProvider sipProvider, ServerTransaction serverTransaction)
			throws Exception {
		if (serverTransaction != null)
			serverTransaction.sendResponse(response);
		else
			sipProvider.sendResponse(response);
	}

	/**
	 * The packet's source is the top Via's received (set by the stack when it differs from the Via
	 * host) and rport (when the client asked for it); when it is not the Contact's host:port, the
	 * binding gets source, sport and lport.
	 */
	private void setNatParameters(ContactHeader binding, Request request, SipProvider sipProvider) throws Exception {
		if (!(binding.getAddress().getURI() instanceof SipURI))
			return;
		ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
		String source = via.getReceived() != null ? via.getReceived() : via.getHost();
		int sport = via.getRPort() > 0 ? via.getRPort() : (via.getPort() > 0 ? via.getPort() : ListeningPoint.PORT_5060);

		SipURI contactURI = (SipURI) binding.getAddress().getURI();
		int cport = contactURI.getPort() > 0 ? contactURI.getPort() : ListeningPoint.PORT_5060;
		if (source.equals(contactURI.getHost()) && sport == cport)
			return;

		ListeningPoint lp = sipProvider.getListeningPoint(via.getTransport());
		if (lp == null)
			lp = sipProvider.getListeningPoints()[0];
		binding.setParameter("source", source);
		binding.setParameter("sport", String.valueOf(sport));
		binding.setParameter("lport", String.valueOf(lp.getPort()));
	}
}
