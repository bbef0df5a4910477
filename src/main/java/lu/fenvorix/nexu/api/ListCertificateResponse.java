/*
 * Mutable bean for the /rest/listcertificates answer: it starts empty and is filled through the
 * setters. Nothing is checked, so any field left unset stays null.
 */
package lu.fenvorix.nexu.api;

import java.util.List;

/**
 * Answer of /rest/listcertificates: the token, the card's ATR and its keys.
 */
public class ListCertificateResponse {

	private TokenId tokenId;
	private String atr;
	private List<CertificateInfo> certificateInfo;

	public TokenId getTokenId() {
		return tokenId;
	}

	public void setTokenId(TokenId tokenId) {
		this.tokenId = tokenId;
	}

	public String getAtr() {
		return atr;
	}

	public void setAtr(String atr) {
		this.atr = atr;
	}

	public List<CertificateInfo> getCertificateInfo() {
		return certificateInfo;
	}

	public void setCertificateInfo(List<CertificateInfo> certificateInfo) {
		this.certificateInfo = certificateInfo;
	}
}
