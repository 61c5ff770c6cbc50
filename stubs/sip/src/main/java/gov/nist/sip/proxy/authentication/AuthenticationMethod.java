// Stand-in for gov.nist.sip.proxy.authentication.AuthenticationMethod of the NIST JAIN-SIP example
// proxy as modified by the product (not in any published jar), written from its callers: a scheme
// that Authentication uses to challenge a request and to check its credentials.
package gov.nist.sip.proxy.authentication;

import java.text.ParseException;

import javax.sip.header.AuthorizationHeader;
import javax.sip.header.WWWAuthenticateHeader;

public interface AuthenticationMethod {

	/** The scheme name, e.g. "Digest". */
	String getScheme();

	/** Fills a new WWW-Authenticate or Proxy-Authenticate header with a fresh challenge. */
	void initialize(WWWAuthenticateHeader challenge, String realm) throws ParseException;

	/**
	 * True if the credentials (Authorization or Proxy-Authorization) were made with this password
	 * for a request of this method, in answer to a challenge of ours. stale[0] is set when the
	 * answer was right but for a nonce that is too old.
	 */
	boolean doAuthenticate(AuthorizationHeader credentials, String method, String password, boolean[] stale);
}
