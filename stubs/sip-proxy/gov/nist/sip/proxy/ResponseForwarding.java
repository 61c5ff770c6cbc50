// Stand-in for gov.nist.sip.proxy.ResponseForwarding of the NIST JAIN-SIP example proxy as modified
// by the product (not in any published jar), written from its callers. It is compiled with
// 001_com (stubs/sip-proxy), because it calls the NAT relay (NatManager) on each response it forwards.
// RFC 3261 16.7: the proxy's Via is removed and the response goes back on the server transaction
// mapped to the client transaction (or kept for a request forwarded statelessly, see
// RequestForwarding), or statelessly by the next Via.
package gov.nist.sip.proxy;

import com.veldanor.messenger.nat.NatManager;

import javax.sip.ClientTransaction;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class ResponseForwarding {

	protected Proxy proxy;

	public ResponseForwarding(Proxy proxy) {
		this.proxy = proxy;
	}

	public void processResponse(SipProvider sipProvider, Response response, ClientTransaction clientTransaction)
			throws Exception {
		ViaHeader via = (ViaHeader) response.getHeader(ViaHeader.NAME);
		if (via == null || !ProxyUtilities.IsSameAddress(via.getHost(), Proxy.getSipStack().getIPAddress()))
			return;

		String branch = via.getBranch();
		Response forwarded = (Response) response.clone();
		forwarded.removeFirst(ViaHeader.NAME);
		via = (ViaHeader) forwarded.getHeader(ViaHeader.NAME);
		if (via == null)			// answer to a request of the proxy itself
			return;
		if (forwarded.getStatusCode() == Response.TRYING)	// 100 is hop by hop
			return;

		NatManager.updateContactHeader(forwarded, clientTransaction);
		NatManager.handleMapping(forwarded);

		TransactionsMapping transactionsMapping = clientTransaction == null ? null : TransactionsMapping.getMapping(clientTransaction);
		ServerTransaction serverTransaction = transactionsMapping == null ? null : transactionsMapping.getServerTransaction(clientTransaction);
		if (serverTransaction != null) {
			if (forwarded.getStatusCode() >= 200)
				transactionsMapping.removeMapping(clientTransaction);
			serverTransaction.sendResponse(forwarded);
			return;
		}
		if (clientTransaction != null && clientTransaction.getRequest().getMethod().equals(Request.CANCEL))
			return;			// answer to a CANCEL the proxy made; the CANCEL was answered already
		serverTransaction = RequestForwarding.getServerTransaction(branch, forwarded.getStatusCode() >= 200);
		if (serverTransaction != null) {	// a request sent statelessly that has a server transaction
			serverTransaction.sendResponse(forwarded);
			return;
		}
		ProxyUtilities.getProvider(sipProvider, via.getTransport()).sendResponse(forwarded);
	}
}
