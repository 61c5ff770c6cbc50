// Stand-in for gov.nist.sip.proxy.authentication.DigestServerAuthenticationMethod of the NIST
// JAIN-SIP example proxy as modified by the product (not in any published jar), loaded by name
// from Proxy.start: HTTP digest (RFC 2617, MD5, qop "auth" or none) on the server side.
// Nonces carry their creation time and a keyed hash, so any nonce of this process is recognised
// without keeping a list; they are good for NONCE_LIFETIME ms.
package gov.nist.sip.proxy.authentication;

import gov.nist.sip.proxy.ProxyUtilities;

import java.security.SecureRandom;
import java.text.ParseException;

import javax.sip.header.AuthorizationHeader;
import javax.sip.header.WWWAuthenticateHeader;

public class DigestServerAuthenticationMethod implements AuthenticationMethod {

	public static final long NONCE_LIFETIME = 3600 * 1000L;

	private final String secret = Long.toHexString(new SecureRandom().nextLong());

	public DigestServerAuthenticationMethod() {
	}

	public String getScheme() {
		return "Digest";
	}

	public void initialize(WWWAuthenticateHeader challenge, String realm) throws ParseException {
		challenge.setScheme(getScheme());
		challenge.setRealm(realm);
		challenge.setNonce(generateNonce(System.currentTimeMillis()));
		challenge.setAlgorithm("MD5");
		challenge.setQop("auth");
	}

	public boolean doAuthenticate(AuthorizationHeader credentials, String method, String password, boolean[] stale) {
		String nonce = credentials.getNonce();
		String username = credentials.getUsername();
		String response = credentials.getResponse();
		String uri = credentials.getParameter("uri");
		if (uri == null && credentials.getURI() != null)
			uri = credentials.getURI().toString();
		if (password == null || nonce == null || username == null || response == null || uri == null)
			return false;
		if (!getScheme().equalsIgnoreCase(credentials.getScheme()))
			return false;
		String algorithm = credentials.getAlgorithm();
		if (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))
			return false;

		// the nonce must be ours: "<time in hex>.<hash of time and secret>"
		int dot = nonce.indexOf('.');
		long time;
		try {
			time = Long.parseLong(nonce.substring(0, Math.max(dot, 0)), 16);
		} catch (NumberFormatException e) {
			return false;
		}
		if (!nonce.equals(generateNonce(time)))
			return false;

		String ha1 = ProxyUtilities.md5(username + ":" + credentials.getRealm() + ":" + password);
		String ha2 = ProxyUtilities.md5(method + ":" + uri);
		String qop = credentials.getQop();
		String expected;
		if (qop == null) {
			expected = ProxyUtilities.md5(ha1 + ":" + nonce + ":" + ha2);
		} else {
			String nc = credentials.getParameter("nc");
			if (nc == null)
				nc = toHex8(credentials.getNonceCount());
			expected = ProxyUtilities.md5(ha1 + ":" + nonce + ":" + nc + ":" + credentials.getCNonce() + ":" + qop + ":" + ha2);
		}
		if (!expected.equalsIgnoreCase(response))
			return false;

		if (System.currentTimeMillis() - time > NONCE_LIFETIME) {
			if (stale != null && stale.length > 0)
				stale[0] = true;
			return false;
		}
		return true;
	}

	private String generateNonce(long time) {
		String t = Long.toHexString(time);
		return t + "." + ProxyUtilities.md5(t + ":" + secret);
	}

	private static String toHex8(int n) {
		String s = Integer.toHexString(n);
		return "00000000".substring(s.length()) + s;
	}
}
