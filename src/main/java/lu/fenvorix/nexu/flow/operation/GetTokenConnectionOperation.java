package lu.fenvorix.nexu.flow.operation;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.TokenId;
import lu.fenvorix.nexu.api.flow.OperationResult;

/**
 * Params (NexuAPI, TokenId): the open connection registered under the id; NO_TOKEN_ID without an
 * id, NO_TOKEN when none is registered.
 */
public class GetTokenConnectionOperation extends AbstractCompositeOperation<SignatureTokenConnection> {

	@Override
	public OperationResult<SignatureTokenConnection> perform() {
		NexuAPI api = (NexuAPI) params[0];
		TokenId tokenId = (TokenId) params[1];
		if (tokenId == null) {
			return new OperationResult<>(CoreOperationStatus.NO_TOKEN_ID);
		}
		SignatureTokenConnection connection = api.getTokenConnection(tokenId);
		return connection == null ? new OperationResult<>(CoreOperationStatus.NO_TOKEN) : new OperationResult<>(connection);
	}
}
