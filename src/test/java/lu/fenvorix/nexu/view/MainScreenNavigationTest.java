/*
 * Loads the main screen through the screen manager's operation factory and walks from home to
 * preferences and back. All steps run inside one fx call, because they read and change JavaFX
 * nodes and perform() shows a window. After each click the test checks which children the
 * navigation box, the footer and the right pane hold. The window is hidden in finally whatever the
 * outcome.
 */
package lu.fenvorix.nexu.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lu.fenvorix.nexu.FxTestSupport.fx;
import static lu.fenvorix.nexu.FxTestSupport.startFx;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.ScreenManager;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.view.core.NonBlockingUIOperation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Opens the main screen as the program does and walks its navigation. */
class MainScreenNavigationTest {

    @BeforeAll
    static void start() throws Exception {
        startFx();
    }

    @Test
    void homePreferencesAndBack() throws Exception {
        fx(() -> {
            // The operation is obtained the way the program opens its screens, then performed; its
            // root is used only after SUCCESS.
            NonBlockingUIOperation operation = ScreenManager.getInstance().getOperationFactory()
                    .getOperation(NonBlockingUIOperation.class, "/fxml/main-screen.fxml");
            assertEquals(BasicOperationStatus.SUCCESS, operation.perform().getStatus());
            Parent root = operation.getRoot();
            try {
                Pane navigation = (Pane) root.lookup("#navigationVBox");
                Pane footer = (Pane) root.lookup("#preferencesFooterHBox");
                Pane rightPane = (Pane) root.lookup("#rightPane");
                Node home = root.lookup("#homeHBox");
                Button preferencesButton = (Button) root.lookup("#preferencesIconButton");

                // Starting state: only the home page, with no preferences, cards or back entries
                // in the tree.
                assertHome(rightPane);
                assertNull(root.lookup("#preferencesHBox"));
                assertNull(root.lookup("#cardsHBox"));
                assertNull(root.lookup("#backHBox"));

                preferencesButton.fire();
                Node preferences = root.lookup("#preferencesHBox");
                Node cards = root.lookup("#cardsHBox");
                Node back = root.lookup("#backHBox");
                // Preferences and cards sit at indexes 1 and 2 of the navigation box, and the home
                // entry is taken out.
                assertSame(preferences, navigation.getChildren().get(1));
                assertSame(cards, navigation.getChildren().get(2));
                assertFalse(navigation.getChildren().contains(home));
                // The back entry takes the preferences button's place at index 0 of the footer.
                assertSame(back, footer.getChildren().get(0));
                assertFalse(footer.getChildren().contains(preferencesButton));
                // The right pane's first child holds the proxy-server field.
                assertNotNull(rightPane.getChildren().get(0).lookup("#proxyServer"), "preferences page shown");

                // The back entry is not a Button, so a synthesized primary-button click with
                // clickCount 1 and stillSincePress true is fired on it directly.
                Event.fireEvent(back, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, true, null));
                // Each swap is undone: home returns to index 1, the preferences button returns to
                // the footer, and the home page is back in the right pane.
                assertSame(home, navigation.getChildren().get(1));
                assertFalse(navigation.getChildren().contains(preferences));
                assertFalse(navigation.getChildren().contains(cards));
                assertSame(preferencesButton, footer.getChildren().get(0));
                assertFalse(footer.getChildren().contains(back));
                assertHome(rightPane);
            } finally {
                // Hiding the window stops it from being found by window searches in other tests.
                root.getScene().getWindow().hide();
            }
            return null;
        });
    }

    /**
     * Home is shown when the right pane has exactly one child whose version label equals the
     * configured version and starts like "1.2", for example "1.2.0".
     */
    private static void assertHome(Pane rightPane) {
        assertEquals(1, rightPane.getChildren().size());
        Label version = (Label) rightPane.getChildren().get(0).lookup("#applicationVersion");
        assertNotNull(version, "home page shown");
        assertEquals(NexuLauncher.getConfig().getApplicationVersion(), version.getText());
        assertTrue(version.getText().matches("\\d+\\.\\d+.*"), version.getText());
    }
}
