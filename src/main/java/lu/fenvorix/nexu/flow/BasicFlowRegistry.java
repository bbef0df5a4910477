/*
 * Maps a flow code from FlowRegistry to a new flow built with the given display and API, so each
 * call creates a fresh instance. Any other code is logged as a warning and rejected.
 */
package lu.fenvorix.nexu.flow;

import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.view.core.UIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default Flow Registry.
 */
public class BasicFlowRegistry implements FlowRegistry {

	private static Logger logger = LoggerFactory.getLogger(BasicFlowRegistry.class.getName());


	@Override
	public Flow<?, ?> getFlow(final String code, final UIDisplay display, final NexuAPI api) {
		Flow<?, ?> flow;
		switch (code) {
		case FlowRegistry.CERTIFICATE_FLOW:
			flow = new GetCertificateFlow(display, api);
			break;
		case FlowRegistry.SIGNATURE_FLOW:
			flow = new SignatureFlow(display, api);
			break;
		case FlowRegistry.CARD_REQUEST_FLOW:
			flow = new CardOperationFlow(display, api);
			break;
		case FlowRegistry.LIST_REQUEST_FLOW:
			flow = new ListCertificateFlow(display, api);
			break;
		default:
			logger.warn("Unknown flow code {}", code);
			// Unknown codes end here with an exception, so callers never receive a null flow.
			throw new NullPointerException("Flow not recognized/not implemented in this version.");
		}
		return flow;
	}

}
