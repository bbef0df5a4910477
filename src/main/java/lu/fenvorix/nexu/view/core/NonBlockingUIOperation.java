/*
 * A UIOperation with no result whose display and hide both delegate to its UIDisplay, closing
 * without releasing the current builder.
 */
package lu.fenvorix.nexu.view.core;

public class NonBlockingUIOperation extends UIOperation<Void> {
    @Override
    protected void display(final String style, final boolean alwaysOnTop) {
        this.getDisplay().display(this, style, alwaysOnTop);
    }

    @Override
    protected void hide() {
        this.getDisplay().close(false);
    }
}
