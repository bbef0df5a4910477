package lu.fenvorix.nexu.view.core;

import java.util.Arrays;
import java.util.List;

/**
 * A file-chooser filter: a description and its patterns, e.g. ("Certificates", "*.cer", "*.crt").
 */
public class ExtensionFilter {

    private final String description;

    private final List<String> extensions;

    public ExtensionFilter(String description, String... extensions) {
        this.description = description;
        this.extensions = Arrays.asList(extensions);
    }

    public String getDescription() {
        return description;
    }

    public List<String> getExtensions() {
        return extensions;
    }
}
