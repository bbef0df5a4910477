/*
 * Signs a request's data with a key on a token connection that an earlier request opened. The flow
 * looks up the connection by token id, lists its keys, and picks the key whose certificate DSS id
 * equals the requested key id. It then signs the Base64-decoded data with that key. Each failed
 * step returns that step's status as the execution, so a step runs only after the one before it
 * succeeded. The response carries the Base64 signature, the key's certificate and its chain.
 */
package lu.fenvorix.nexu.flow;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.Base64;
import java.util.List;
import java.util.Optional;

import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.SignatureRequest;
import lu.fenvorix.nexu.api.SignatureResponse;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.operation.CoreOperationStatus;
import lu.fenvorix.nexu.flow.operation.GetTokenConnectionOperation;
import lu.fenvorix.nexu.flow.operation.ListPrivateKeyOperation;
import lu.fenvorix.nexu.generic.Pkcs11SignatureTokenAdapter;
import lu.fenvorix.nexu.view.core.UIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /rest/sign: signs toBeSigned with the key keyId of the token that /rest/certificates left open
 * under tokenId (the token asks the PIN on its first signature; USER_CANCEL when none is given).
 * The token stays open.
 */
class SignatureFlow extends AbstractCoreFlow<SignatureRequest, SignatureResponse> {

	private static final Logger logger = LoggerFactory.getLogger(SignatureFlow.class);

	public SignatureFlow(UIDisplay display, NexuAPI api) {
		super(display, api);
	}

	@Override
	protected Execution<SignatureResponse> process(NexuAPI api, SignatureRequest req) throws Exception {
		try {
			// The parameters are passed as (api, tokenId), the order GetTokenConnectionOperation
			// reads them by index.
			OperationResult<SignatureTokenConnection> connection = getOperationFactory().getOperation(
					GetTokenConnectionOperation.class, api, req.getTokenId()).perform();
			if (!connection.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(connection);
			}
			SignatureTokenConnection token = connection.getResult();
			// The three nulls fill the product, adapter and filter slots; a null filter makes the
			// operation return every key of the token.
			OperationResult<List<DSSPrivateKeyEntry>> keys = getOperationFactory().getOperation(
					ListPrivateKeyOperation.class, token, api, null, null, null).perform();
			if (!keys.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(keys);
			}
			Optional<DSSPrivateKeyEntry> key = keys.getResult().stream()
					.filter(k -> k.getCertificate().getDSSIdAsString().equals(req.getKeyId())).findFirst();
			if (key.isEmpty()) {
				return new Execution<>(CoreOperationStatus.NO_KEY);
			}
			// A missing digest algorithm defaults to SHA256; a name the adapter does not know
			// makes sign throw.
			String digest = req.getDigestAlgorithm() != null ? req.getDigestAlgorithm() : "SHA256";
			// The cast holds because ListPrivateKeyOperation already returned NO_TOKEN for any
			// other connection type; invalid Base64 in toBeSigned throws IllegalArgumentException
			// here, which the catch below handles.
			byte[] signature = ((Pkcs11SignatureTokenAdapter) token).sign(Base64.getDecoder().decode(req.getToBeSigned()), digest, key.get());
			// A null signature means the login got no PIN from the callback.
			if (signature == null) {
				return new Execution<>(BasicOperationStatus.USER_CANCEL);
			}
			return new Execution<>(new SignatureResponse(Base64.getEncoder().encodeToString(signature),
					key.get().getCertificate(), key.get().getCertificateChain()));
		} catch (Exception e) {
			// Every exception, including bad Base64 and token errors, is logged and then rethrown
			// as whatever handleException builds from it.
			logger.error("Flow error", e);
			throw handleException(e);
		}
	}
}
