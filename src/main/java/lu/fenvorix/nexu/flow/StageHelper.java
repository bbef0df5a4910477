package lu.fenvorix.nexu.flow;

import java.util.ResourceBundle;

import lu.fenvorix.nexu.ApplicationConstants;

/**
 * Holds the title of the next window to show. A controller sets it in init(), before the display
 * shows its stage; the display takes it when it builds the stage.
 */
public class StageHelper {

    private static final StageHelper INSTANCE = new StageHelper();

    private String title;

    private StageHelper() {
    }

    public static StageHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The title becomes "text - bundle text of resourceKey", e.g. "NFQES Desktop toolkit - Enter PIN".
     */
    public synchronized void setTitle(String text, String resourceKey) {
        String label = ResourceBundle.getBundle("bundles/nexu").getString(resourceKey);
        title = (text == null || text.isEmpty()) ? label : text + " - " + label;
    }

    /** Returns the title set last (the application name if none) and forgets it. */
    public synchronized String takeTitle() {
        String result = title != null ? title : ApplicationConstants.APPLICATION_NAME;
        title = null;
        return result;
    }
}
