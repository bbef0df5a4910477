package lu.fenvorix.nexu.api;

/**
 * Request of /rest/certificates and /rest/listcertificates.
 */
public class GetCertificateRequest extends NexuRequest {

	private CertificateFilter certificateFilter;

	// as CardRequest: the token is closed after the request unless the caller asks otherwise
	private boolean closeToken = true;

	public CertificateFilter getCertificateFilter() {
		return certificateFilter;
	}

	public boolean isCloseToken() {
		return closeToken;
	}
}
