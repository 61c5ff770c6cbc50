// Stand-in for gov.nist.sip.proxy.authentication.Authentication of the NIST JAIN-SIP example proxy
// as modified by the product (not in any published jar), written from its callers. It is compiled
// with 001_com (stubs/sip-proxy), because it needs Proxy (the passwords come from the database through
// Proxy.getPassword). Credentials are checked with the AuthenticationMethod that Proxy.start sets.
package gov.nist.sip.proxy.authentication;

import gov.nist.sip.proxy.Proxy;

import java.text.ParseException;
import java.util.ListIterator;

import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Authentication {

	protected Proxy proxy;
	protected AuthenticationMethod authenticationMethod;

	public Authentication(Proxy proxy) {
		this.proxy = proxy;
	}

	public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	/** The realm of the challenges: the proxy's address. */
	public String getRealm() {
		return Proxy.getSipStack() != null ? Proxy.getSipStack().getIPAddress() : Proxy.stackIPAddress;
	}

	/**
	 * True if the request carries credentials for our realm (Authorization for REGISTER,
	 * Proxy-Authorization otherwise) made with the password of the user the request is for (To
	 * user of a REGISTER, From user otherwise). True when no method is set.
	 */
	public boolean isAuthorized(Request request) {
		return check(request, null);
	}

	/** 401 (REGISTER) or 407 with a fresh challenge. */
	public Response getChallengeResponse(Request request) throws ParseException {
		boolean[] stale = new boolean[1];
		check(request, stale);
		boolean register = request.getMethod().equals(Request.REGISTER);
		Response response = proxy.getMessageFactory().createResponse(
				register ? Response.UNAUTHORIZED : Response.PROXY_AUTHENTICATION_REQUIRED, request);
		WWWAuthenticateHeader challenge = register
				? proxy.getHeaderFactory().createWWWAuthenticateHeader(authenticationMethod.getScheme())
				: proxy.getHeaderFactory().createProxyAuthenticateHeader(authenticationMethod.getScheme());
		authenticationMethod.initialize(challenge, getRealm());
		if (stale[0])
			challenge.setStale(true);
		response.setHeader(challenge);
		return response;
	}

	private boolean check(Request request, boolean[] stale) {
		if (authenticationMethod == null)
			return true;
		boolean register = request.getMethod().equals(Request.REGISTER);
		URI uri = register ? ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()
				: ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI();
		String user = uri instanceof SipURI ? ((SipURI) uri).getUser() : null;

		ListIterator it = request.getHeaders(register ? AuthorizationHeader.NAME : ProxyAuthorizationHeader.NAME);
		while (it != null && it.hasNext()) {
			AuthorizationHeader credentials = (AuthorizationHeader) it.next();
			if (!getRealm().equals(credentials.getRealm()) || credentials.getUsername() == null
					|| !credentials.getUsername().equals(user))
				continue;
			String password = Proxy.getPassword(credentials.getUsername());
			if (authenticationMethod.doAuthenticate(credentials, request.getMethod(), password, stale))
				return true;
		}
		return false;
	}
}
