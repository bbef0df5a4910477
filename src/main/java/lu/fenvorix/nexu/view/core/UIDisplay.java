package lu.fenvorix.nexu.view.core;

import eu.europa.esig.dss.token.PasswordInputCallback;

import java.io.File;

import lu.fenvorix.nexu.api.MessageDisplayCallback;

/**
 * A {@link UIDisplay} is used by a {@link UIOperation} to interact with the user.
 */
public interface UIDisplay {
    /**
     * Displays a {@link UIOperation} that requires feedback from the final user.
     * This call is blocking until the {@link UIOperation} succeeded or is cancelled by the user.
     *
     * @param operation the operation to be displayed
     */
    public <T> void displayAndWaitUIOperation(final UIOperation<T> operation);

    /**
     * Provided {@link PasswordInputCallback}.
     *
     * @return a non null {@link PasswordInputCallback}.
     */
    public PasswordInputCallback getPasswordInputCallback();

    /**
     * Provided {@link MessageDisplayCallback}.
     *
     * @return a non null {@link MessageDisplayCallback}.
     */
    public MessageDisplayCallback getMessageDisplayCallback();

    /**
     * Display a file chooser allowing to select only file with specified extension.
     *
     * @param extensionFilters the selectable extensions.
     * @return the selected {@link File}.
     */
    public File displayFileChooser(final ExtensionFilter... extensionFilters);

    /**
     * Display a requirement of type {@link NonBlockingUIOperation}.
     *
     * @param operation        the {@link NonBlockingUIOperation} to display
     * @param style            the stage style for opening the operation modal window
     * @param alwaysOnTop whether the stage is kept always on top
     */
    void display(final NonBlockingUIOperation operation, final String style, final boolean alwaysOnTop);

    /**
     * Closes the window of the currently displayed operation. releaseCurrentBuilder chooses
     * whether the current builder is released as well. NonBlockingUIOperation always passes false
     * here when hiding, so its builder is kept.
     */
    void close(final boolean releaseCurrentBuilder);
}
