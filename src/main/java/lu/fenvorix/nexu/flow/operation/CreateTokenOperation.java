package lu.fenvorix.nexu.flow.operation;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lu.fenvorix.nexu.api.Match;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.generic.Pkcs11SignatureTokenAdapter;

/**
 * Params (NexuAPI, List&lt;Match&gt;): opens the token of the first match (PIN asked from the display
 * when a signature needs it), registers it in the API and returns its id with the product and adapter.
 */
public class CreateTokenOperation extends AbstractCompositeOperation<Map<TokenOperationResultKey, Object>> {

	@Override
	@SuppressWarnings("unchecked")
	public OperationResult<Map<TokenOperationResultKey, Object>> perform() {
		NexuAPI api = (NexuAPI) params[0];
		Match match = ((List<Match>) params[1]).get(0);
		Pkcs11SignatureTokenAdapter connection = match.getAdapter().connect(match.getProduct(), display.getPasswordInputCallback());
		api.registerTokenConnection(connection.getTokenId(), connection);
		Map<TokenOperationResultKey, Object> result = new EnumMap<>(TokenOperationResultKey.class);
		result.put(TokenOperationResultKey.TOKEN_ID, connection.getTokenId());
		result.put(TokenOperationResultKey.SELECTED_PRODUCT, match.getProduct());
		result.put(TokenOperationResultKey.SELECTED_PRODUCT_ADAPTER, match.getAdapter());
		return new OperationResult<>(result);
	}
}
