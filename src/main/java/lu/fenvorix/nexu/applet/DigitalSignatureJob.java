/*
 * Posts a signing request to the configured endpoint with the current user's access token. On a
 * 401 it refreshes the token once and repeats the post. The refreshed token is stored in the
 * shared UserData instance, so later calls reuse it. The HTTP calls run on the caller's thread,
 * and the last response obtained is returned.
 */
package lu.fenvorix.nexu.applet;

import java.io.IOException;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;
import lu.fenvorix.nexu.login.OAuthClient;
import lu.fenvorix.nexu.login.TokenData;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigitalSignatureJob extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(DigitalSignatureJob.class.getName());

	public HttpResponse signData(String jsonRequestBody) {
		logger.info("Signing data...");
		start();
		
		HttpSender httpSender = new HttpSender();
		HttpResponse httpResponse = httpSender.sendRequestWithTokenAuthentication(NexuLauncher.getConfig().getDigitalSignatureEndpoint(),
				RequestMethod.POST, jsonRequestBody, UserData.getInstance().getTokenData().getAccess_token(), null);

		// Only a 401 leads to a retry; 403, 500 and any other status go straight back to the
		// caller.
		if (httpResponse.getHttpStatus().equals(HttpStatus.UNAUTHORIZED)) {
			// try to refresh token
			logger.info("Refreshing token...");
			try {
				TokenData newTokenData = OAuthClient.refreshToken(UserData.getInstance().getTokenData().getRefresh_token());
				// An access token equal to the marker string access_token_invalid means the
				// refresh failed. The first 401 response is then returned, and the stored token is
				// left unchanged.
				if (newTokenData.getAccess_token().equals("access_token_invalid")) {
					return httpResponse;
				}

				logger.info("Token has been refreshed");
				UserData.getInstance().setTokenData(newTokenData);

				// call digital signature service again
				httpSender = new HttpSender();
				// The second response is returned as it is, even if it is another 401, so there is
				// at most one retry.
				return httpSender.sendRequestWithTokenAuthentication(NexuLauncher.getConfig().getDigitalSignatureEndpoint(),
						RequestMethod.POST, jsonRequestBody, UserData.getInstance().getTokenData().getAccess_token(), null);
			} catch (IOException e) {
				// On an IO failure during refresh, the original 401 response falls through to the
				// final return.
				logger.error("Unable to refresh token!");
			}
		}

		return httpResponse;
	}
}
