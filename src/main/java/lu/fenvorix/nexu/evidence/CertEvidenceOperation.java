/*
 * Provides static helpers that call the backend certificate-evidence endpoints using the logged-in
 * user's bearer token from UserData. getUserCertificateEvidences sends a GET with fixed query
 * parameters and parses the body into a CertEvidenceResponse. retrieveUserSubject takes the id and
 * DN of the first record returned. The two post methods send CSR data for an evidence id and
 * return the response body. Endpoint URLs come from NexuLauncher's config with the {evidenceId} or
 * {id} placeholder replaced, and every call needs token data to already exist in UserData.
 */
package lu.fenvorix.nexu.evidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertEvidenceOperation {

    public static final Logger logger = LoggerFactory.getLogger(CertEvidenceOperation.class.getName());

    /**
     * Returns a single-entry map from evidence id to subject DN. When there are no records, the
     * response is not OK, or any exception is thrown, both values stay as initialized. Map.of
     * rejects null, so a record with a null DN throws NullPointerException outside the try and
     * reaches the caller.
     */
    public static Map<String, String> retrieveUserSubject() {
        String evidenceId = "";
        String userSubject = "";
        try {
            UserData userData = UserData.getInstance();
            logger.info("user is {}", userData);
            CertEvidenceResponse evidence = getUserCertificateEvidences();
            // Only the first record of the returned page is used, in the order the response lists
            // them.
            if (evidence != null && !evidence.getContent().isEmpty()) {
                CertEvidence ev = evidence.getContent().get(0);
                // A null id becomes the string "null" here.
                evidenceId = String.valueOf(ev.getId());
                userSubject = ev.getDn();
            }
            logger.info("evidenceId is {}", evidenceId);
        } catch (Exception e) {
            logger.error("Error retrieving user subject", e);
        }
        return Map.of(evidenceId, userSubject);
    }

    /**
     * Fetches the response body for one evidence id, returning it whatever the HTTP status.
     */
    private static String getUserSubjectString(String evidenceId) {
        HttpResponse responseUserSubject = new HttpSender().sendRequestWithTokenAuthentication(
                NexuLauncher.getConfig().getUserSubjectEnpoint().replace("{evidenceId}", evidenceId),
                RequestMethod.GET,
                "",
                UserData.getInstance().getTokenData().getAccess_token(),
                null
        );
        return responseUserSubject.getContent();
    }

    public static CertEvidenceResponse getUserCertificateEvidences() {
        // The query string is passed separately from the endpoint URL rather than appended to it
        // here.
        String queryParams = getQueryParamsSearchEvidence();
        HttpResponse responseUserEvidence = new HttpSender().sendRequestWithTokenAuthentication(
                NexuLauncher.getConfig().getCertEvidenceEnpoint(),
                RequestMethod.GET,
                "",
                UserData.getInstance().getTokenData().getAccess_token(),
                queryParams
        );
        // Any status other than OK yields null instead of an exception, and retrieveUserSubject
        // checks for that null.
        if (responseUserEvidence.getHttpStatus().equals(HttpStatus.OK)) {
            return GsonHelper.fromJson(responseUserEvidence.getContent(), CertEvidenceResponse.class);
        }
        return null;
    }

    /**
     * Produces "page=0&size=16&sort=ASC&evidenceType=1&evidenceStatus=8&", including the trailing
     * "&". Values are concatenated without URL encoding, so any new parameter must already be
     * URL-safe.
     */
    private static String getQueryParamsSearchEvidence() {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("page", "0"));
        params.add(new Pair<>("size", "16"));
        params.add(new Pair<>("sort", "ASC"));
        params.add(new Pair<>("evidenceType", "1"));
        params.add(new Pair<>("evidenceStatus", "8"));
        String queryParams = "";
        for (Pair<String, String> param: params) {
            queryParams += param.getKey() + "=" + param.getValue() + "&";
        }
        return queryParams;
    }

    /**
     * csrdata is sent as the POST body. A non-OK status throws NexuException, so callers get
     * either the response body or an exception.
     */
    public static String postCertificateSigningDerRequest(String evidenceId, String csrdata) {
        HttpResponse responseCSR = new HttpSender().sendRequestWithTokenAuthentication(
                NexuLauncher.getConfig().getCertGenerateDerEnpoint().replace("{id}", evidenceId),
                RequestMethod.POST,
                csrdata,
                UserData.getInstance().getTokenData().getAccess_token(),
                null,
                true
        );
        if (responseCSR.getHttpStatus().equals(HttpStatus.OK)) {
            return responseCSR.getContent();
        }
        throw new NexuException("Error while sending certification signing request to backend ");
    }

    /**
     * Same request as the DER variant but to the PEM endpoint. A non-OK status returns an empty
     * string instead of throwing, so callers must test the result before using it.
     */
    public static String postCertificateSigningPemRequest(String evidenceId, String csrdata) {
        HttpResponse responseCSR = new HttpSender().sendRequestWithTokenAuthentication(
                NexuLauncher.getConfig().getCertGeneratePemEnpoint().replace("{id}", evidenceId),
                RequestMethod.POST,
                csrdata,
                UserData.getInstance().getTokenData().getAccess_token(),
                null,
                true
        );
        if (responseCSR.getHttpStatus().equals(HttpStatus.OK)) {
            return responseCSR.getContent();
        }
        return "";
    }

}
