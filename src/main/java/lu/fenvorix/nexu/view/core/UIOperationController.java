package lu.fenvorix.nexu.view.core;

/**
 * The controller driving a {@link UIOperation}.
 *
 */
public interface UIOperationController<R> {

    /**
     * The associated {@link UIOperation}.
     *
     * @param uiOperation the associated {@link UIOperation}.
     */
    void setUIOperation(UIOperation<R> uiOperation);

    /**
     * Initialize the object through a dependency injection mechanism.
     *
     * @param parameters the objects to inject
     */
    void init(Object... parameters);

    /**
     * Provides a {@link UIDisplay}.
     *
     * @param display the {@link UIDisplay} to be used to interact with the user.
     */
    void setDisplay(UIDisplay display);

    /**
     * Provides the CSS file path to configure the UI with the proper style.
     *
     * @return the CSS file path.
     */
    String getStyle();
}
