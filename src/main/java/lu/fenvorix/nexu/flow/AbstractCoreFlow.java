package lu.fenvorix.nexu.flow;

import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * Base of the core flows (certificates, signature, card requests).
 */
public abstract class AbstractCoreFlow<I, O> extends Flow<I, O> {

    public AbstractCoreFlow(UIDisplay display, NexuAPI api) {
        super(display, api);
    }
}
