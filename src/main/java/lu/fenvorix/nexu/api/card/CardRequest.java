/*
 * Carries the parameters of one card request: the operation to run, plus the filters, key spec,
 * user data, subject and certificate bytes that the operation may need. Every field is set and
 * read through plain accessors, and no field is checked here.
 */
package lu.fenvorix.nexu.api.card;

import lu.fenvorix.nexu.api.NexuRequest;

public class CardRequest extends NexuRequest {
	
	/**
	 * Starts as true; only setCloseToken changes it.
	 */
	private boolean closeToken = true;
	
	private CardOperation operation;
	
	private String details;
	
	private KeyPairFilter filter;
	
	private CertFilter cert;
	
	private KeyPairSpec keyspec;
	
	private UserData userData;

	private String userSubject;

	/**
	 * Raw certificate bytes. The setter stores the caller's array and the getter returns that same
	 * reference, so no copy is made.
	 */
	private byte[] certificate;
	
	public String getUserSubject() {
		return userSubject;
	}

	public void setUserSubject(String userSubject) {
		this.userSubject = userSubject;
	}
	
	public boolean isCloseToken() {
		return closeToken;
	}

	public void setCloseToken(boolean closeToken) {
		this.closeToken = closeToken;
	}

	public CardOperation getOperation() {
		return operation;
	}

	public void setOperation(CardOperation operation) {
		this.operation = operation;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public KeyPairFilter getFilter() {
		return filter;
	}

	public void setFilter(KeyPairFilter filter) {
		this.filter = filter;
	}

	public KeyPairSpec getKeyspec() {
		return keyspec;
	}

	public void setKeyspec(KeyPairSpec keyspec) {
		this.keyspec = keyspec;
	}

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	/**
	 * These accessors serve the cert field, which holds a CertFilter; the certificate bytes live
	 * in the certificate field instead.
	 */
	public CertFilter getCert() {
		return cert;
	}

	public void setCert(CertFilter cert) {
		this.cert = cert;
	}
}
