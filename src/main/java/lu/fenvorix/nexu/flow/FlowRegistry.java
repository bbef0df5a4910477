package lu.fenvorix.nexu.flow;

import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * The FlowRegistry interface decouples the process flow from its implementation.
 * <p>
 * It looks the process flow up by its code and returns it.
 */
public interface FlowRegistry {

	/**
	 * getFlow matches these codes by exact, case-sensitive string equality. BasicFlowRegistry
	 * handles only some of them.
	 */
	public static final String SIGNATURE_FLOW = "signature";
	public static final String CERTIFICATE_FLOW = "certificate";
	public static final String GET_IDENTITY_INFO_FLOW = "getIdentityInfo";
	public static final String AUTHENTICATE_FLOW = "authenticate";
	public static final String CARD_REQUEST_FLOW = "cardrequest";
	public static final String LIST_REQUEST_FLOW = "listrequest";


	<I, O> Flow<I, O> getFlow(final String code, final UIDisplay display, final NexuAPI api);
}
