package lu.fenvorix.nexu.flow.operation;

import java.util.List;
import java.util.stream.Collectors;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.Match;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.card.CardOperations;

/**
 * Params (List&lt;Match&gt;, NexuAPI): loads the card drivers (PKCS#11 modules) and keeps the
 * matches whose adapter is then configured for its product; NO_TOKEN when none is.
 */
public class ConfigureProductOperation extends AbstractCompositeOperation<List<Match>> {

	@Override
	@SuppressWarnings("unchecked")
	public OperationResult<List<Match>> perform() {
		List<Match> matches = (List<Match>) params[0];
		NexuAPI api = (NexuAPI) params[1];
		try {
			CardOperations.initializeCardDriver(api.getAppConfig());
		} catch (Exception e) {
			throw new NexuException(e);
		}
		List<Match> configured = matches.stream().filter(m -> m.getAdapter().isConfigured(m.getProduct())).collect(Collectors.toList());
		return configured.isEmpty() ? new OperationResult<>(CoreOperationStatus.NO_TOKEN) : new OperationResult<>(configured);
	}
}
