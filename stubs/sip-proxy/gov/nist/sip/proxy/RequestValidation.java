// Stand-in for gov.nist.sip.proxy.RequestValidation of the NIST JAIN-SIP example proxy as modified
// by the product (not in any published jar), written from its callers. It is compiled with
// 001_com (stubs/sip-proxy), because it needs Proxy (authentication, the softswitch address).
// RFC 3261 16.3 request validation; a request that fails is answered here.
package gov.nist.sip.proxy;

import gov.nist.sip.proxy.authentication.Authentication;

import java.util.ListIterator;

import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.address.SipURI;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ProxyRequireHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class RequestValidation {

	protected Proxy proxy;

	public RequestValidation(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * False (after answering) for: a non-sip Request-URI (416), Max-Forwards 0 (483), a loop (482),
	 * a Proxy-Require (420), missing or wrong proxy credentials (407; only for requests that start
	 * a dialog or stand alone, not from the softswitch, not REGISTER/ACK/CANCEL/PING).
	 */
	public boolean validateRequest(SipProvider sipProvider, Request request, ServerTransaction serverTransaction)
			throws Exception {
		String method = request.getMethod();

		if (!(request.getRequestURI() instanceof SipURI))
			return reject(Response.UNSUPPORTED_URI_SCHEME, sipProvider, request, serverTransaction);

		MaxForwardsHeader maxForwards = (MaxForwardsHeader) request.getHeader(MaxForwardsHeader.NAME);
		if (maxForwards != null && maxForwards.getMaxForwards() <= 0)
			return reject(Response.TOO_MANY_HOPS, sipProvider, request, serverTransaction);

		String loop = "z9hG4bK" + ProxyUtilities.getLoopHash(request);
		String address = Proxy.getSipStack().getIPAddress();
		ListIterator vias = request.getHeaders(ViaHeader.NAME);
		while (vias != null && vias.hasNext()) {
			ViaHeader via = (ViaHeader) vias.next();
			if (via.getBranch() != null && via.getBranch().startsWith(loop) && address.equals(via.getHost()))
				return reject(Response.LOOP_DETECTED, sipProvider, request, serverTransaction);
		}

		ListIterator proxyRequire = request.getHeaders(ProxyRequireHeader.NAME);
		if (proxyRequire != null && proxyRequire.hasNext() && !method.equals(Request.ACK) && !method.equals(Request.CANCEL)) {
			Response response = proxy.getMessageFactory().createResponse(Response.BAD_EXTENSION, request);
			while (proxyRequire.hasNext())
				response.addHeader(proxy.getHeaderFactory().createUnsupportedHeader(
						((ProxyRequireHeader) proxyRequire.next()).getOptionTag()));
			return reject(response, sipProvider, request, serverTransaction);
		}

		Authentication authentication = proxy.getAuthentication();
		if (authentication != null && !method.equals(Request.REGISTER) && !method.equals(Request.ACK)
				&& !method.equals(Request.CANCEL) && !method.equals("PING")
				&& ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() == null
				&& !(Proxy.SSW_URI != null && proxy.IsMessageFromSSW(request))
				&& !authentication.isAuthorized(request))
			return reject(authentication.getChallengeResponse(request), sipProvider, request, serverTransaction);

		return true;
	}

	private boolean reject(int statusCode, SipProvider sipProvider, Request request, ServerTransaction serverTransaction)
			throws Exception {
		return reject(proxy.getMessageFactory().createResponse(statusCode, request), sipProvider, request, serverTransaction);
	}

	/** Never answers an ACK. */
	private boolean reject(Response response, SipProvider sipProvider, Request request, ServerTransaction serverTransaction)
			throws Exception {
		if (!request.getMethod().equals(Request.ACK))
			answer(response, sipProvider, request, serverTransaction);
		return false;
	}

	/** Answers on a server transaction (so that the stack absorbs the ACK), else statelessly. */
	static void answer(Response response, SipProvider sipProvider, Request request, ServerTransaction serverTransaction)
			throws Exception {
		try {
			if (serverTransaction == null)
				serverTransaction = sipProvider.getNewServerTransaction(request);
			serverTransaction.sendResponse(response);
		} catch (Exception e) {
			sipProvider.sendResponse(response);
		}
	}
}
