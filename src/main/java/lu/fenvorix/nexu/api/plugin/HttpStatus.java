/*
 * Maps the four HTTP codes the plugin API handles to enum constants and back.
 */
package lu.fenvorix.nexu.api.plugin;

public enum HttpStatus {
	OK(200), UNAUTHORIZED(401), FORBIDDEN(403), ERROR(500);

	private final int httpCode;

	HttpStatus(int httpCode) {
		this.httpCode = httpCode;
	}

	/**
	 * Any other code, such as 404, falls back to ERROR, so converting back gives 500.
	 */
	public static HttpStatus getHttpStatusFromCode(int httpCode) {
		switch (httpCode) {
		case 200:
			return OK;
		case 401:
			return UNAUTHORIZED;
		case 403:
			return FORBIDDEN;
		default:
			return ERROR;
		}
	}
	
	public int getHttpCode() {
		return this.httpCode;
	}

}
