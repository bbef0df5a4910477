/*
 * Shows and edits the proxy, language and signing-API preferences, writing each change straight
 * into the shared UserPreferences and pushing it to the launcher's ProxyConfigurer. initialize
 * first binds the enabled state of the proxy controls to one another. It then fills them through
 * init from a ProxyConfigurer built over the stored preferences, and only afterwards registers the
 * change handlers, so loading values does not save them back. Every proxy edit runs
 * savePreferences, which stores null for any disabled control. Language and API changes store
 * their choice and then open a yes/no dialog that can close the application.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.ProxyConfigurer;
import lu.fenvorix.nexu.UserPreferences;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.Arch;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.OS;
import lu.fenvorix.nexu.common.GeneralDialog;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * The controller of the preferences page.
 * This controller manages the dials and textboxes.
 */
public class PreferencesController extends AbstractUIOperationController<Void> implements Initializable {

    /**
     * NONE hides the API radio buttons and their box. RADIOBUTTON lets initialize preselect them
     * from the stored preferences and attach their handlers.
     */
    enum ApiSelectionType {NONE, RADIOBUTTON}

    @FXML
    private ComboBox<String> languageChoiceBox;
    @FXML
    private Label useSystemProxyLabel;

    @FXML
    private CheckBox useSystemProxy;
    @FXML
    private TextField proxyServer;
    @FXML
    private TextField proxyPort;
    @FXML
    private CheckBox proxyAuthentication;
    @FXML
    private TextField proxyUsername;
    @FXML
    private CheckBox useHttps;
    @FXML
    private PasswordField proxyPassword;
    @FXML
    private Header header;
    @FXML
    private UserIdentity userIdentity;
    @FXML
    private RadioButton mscapiRadio;
    @FXML
    private RadioButton pkcs11Radio;
    @FXML
    private RadioButton opensc11Radio;
    @FXML
    private ToggleGroup api;
    @FXML
    private VBox apiPreferencesBox;
    @FXML
    private Label apiPreferencesLabel;

    /**
     * Preference set for the application name, assigned in initialize and written by every
     * handler.
     */
    private UserPreferences userPreferences;

    private ApiSelectionType apiSelectionType =  ApiSelectionType.RADIOBUTTON;
    /**
     * Evaluated once when the class loads, from the JVM system properties; init uses it to decide
     * whether the system-proxy option and the API choice are shown at all.
     */
    private static final boolean isWindows = EnvironmentInfo.buildFromSystemProperties(System.getProperties()).getOs().equals(OS.WINDOWS);
    /**
     * Also evaluated once at class load; the opensc11Radio button stays visible only when this and
     * isWindows both hold.
     */
    private final static boolean isAMD64 = EnvironmentInfo.buildFromSystemProperties(System.getProperties()).getArch().equals(Arch.AMD64);

    /**
     * Copies the stored proxy values into the controls and hides the parts that do not apply to
     * the platform. The disable bindings already exist when this runs, so setting the server text
     * here immediately enables or disables the dependent port, HTTPS and authentication controls.
     */
    private void init(ProxyConfigurer proxyConfigurer) {
        if (isWindows) {
            useSystemProxy.setSelected(proxyConfigurer.isUseSystemProxy());

            if(apiSelectionType.equals(ApiSelectionType.NONE)) {
                // Calling setManaged(false) as well as setVisible(false) takes the nodes out of
                // layout, so hidden controls leave no empty gap.
                apiPreferencesBox.setVisible(false);
                apiPreferencesBox.setManaged(false);
                apiPreferencesLabel.setVisible(false);
                mscapiRadio.setVisible(false);
                mscapiRadio.setManaged(false);
                pkcs11Radio.setVisible(false);
                pkcs11Radio.setManaged(false);
                opensc11Radio.setVisible(false);
                opensc11Radio.setManaged(false);
            }

        } else {
            // Outside Windows, both the system-proxy option and the API choice are hidden, leaving
            // only the manual proxy fields.
            apiPreferencesBox.setVisible(false);
            apiPreferencesBox.setManaged(false);
            apiPreferencesLabel.setVisible(false);
            mscapiRadio.setVisible(false);
            mscapiRadio.setManaged(false);
            pkcs11Radio.setVisible(false);
            pkcs11Radio.setManaged(false);
            opensc11Radio.setVisible(false);
            opensc11Radio.setManaged(false);
            useSystemProxy.setVisible(false);
            useSystemProxy.setManaged(false);
            useSystemProxyLabel.setVisible(false);
            useSystemProxyLabel.setManaged(false);
        }
        useHttps.setSelected(proxyConfigurer.isProxyUseHttps());
        proxyServer.setText(proxyConfigurer.getProxyServer());
        Integer proxyPortInt = proxyConfigurer.getProxyPort();
        // A missing port shows as empty text. If the server field is filled, savePreferences then
        // marks the port invalid, because parsing "" fails, until a number is typed.
        proxyPort.setText(proxyPortInt != null ? proxyPortInt.toString() : "");
        proxyAuthentication.setSelected(proxyConfigurer.isProxyAuthentication());
        proxyUsername.setText(proxyConfigurer.getProxyUsername());
        proxyPassword.setText(proxyConfigurer.getProxyPassword());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Without an authenticated user, the identity area is blanked and hidden, and no logout
        // timer is started.
        if(! UserData.getInstance().isAuthenticated()) {
            userIdentity.setUserName("");
            userIdentity.setVisible(false);
        } else {
            userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
            userIdentity.startLogoutTimer(resources);
        }

        // Starts as false, so every control stays editable while init fills them. It is set from
        // the configuration only near the end of initialize, which then disables the controls
        // bound to it.
        BooleanProperty readOnly = new SimpleBooleanProperty(false);

        useSystemProxy.disableProperty().bind(readOnly);
        // The manual server is locked while the system proxy is selected. The port follows it: the
        // port is enabled only when the server field is enabled and not empty.
        proxyServer.disableProperty().bind(readOnly.or(useSystemProxy.selectedProperty()));
        proxyPort.disableProperty().bind(proxyServer.textProperty().length().lessThanOrEqualTo(0).or(proxyServer.disabledProperty()));
        // With the system proxy selected, authentication and HTTPS stay enabled even if the server
        // is empty; with a manual proxy they need server text. For example, system proxy off and
        // server "" disables both, and typing one character enables them.
        proxyAuthentication.disableProperty().bind(readOnly.or(proxyServer.textProperty().length().lessThanOrEqualTo(0).and(useSystemProxy.selectedProperty().not())));
        useHttps.disableProperty().bind(readOnly.or(proxyServer.textProperty().length().lessThanOrEqualTo(0).and(useSystemProxy.selectedProperty().not())));
        // Username and password are usable only while authentication is both enabled and checked,
        // so unchecking it makes savePreferences store null for both.
        proxyUsername.disableProperty().bind(proxyAuthentication.disabledProperty().or(proxyAuthentication.selectedProperty().not()));
        proxyPassword.disableProperty().bind(proxyAuthentication.disabledProperty().or(proxyAuthentication.selectedProperty().not()));

        // Locale.toString gives forms like "sk_SK". Any other value, including other Slovak
        // variants, falls back to "EN".
        if(Locale.getDefault().toString().equalsIgnoreCase("sk_sk")) {
            languageChoiceBox.setValue("SK");
        }
        else {
            languageChoiceBox.setValue("EN");
        }

        final AppConfig appConfig = NexuLauncher.getConfig();

        // The same instance is kept in userPreferences and handed to this ProxyConfigurer, so the
        // handlers write into the object the configurer was built from.
        UserPreferences proxyUserPreferences = UserPreferences.getInstance(appConfig.getApplicationName());
        userPreferences = proxyUserPreferences;
        ProxyConfigurer proxyConfigurer = new ProxyConfigurer(appConfig, proxyUserPreferences);

        init(proxyConfigurer);

        if(isWindows) {
        	if(apiSelectionType.equals(ApiSelectionType.RADIOBUTTON)) {
	            // A null stored flag leaves both pkcs11Radio and mscapiRadio unselected. true
	            // selects mscapiRadio, and false selects pkcs11Radio.
	            pkcs11Radio.setSelected(userPreferences.isUseMscapi()!=null && !userPreferences.isUseMscapi());
	            mscapiRadio.setSelected(userPreferences.isUseMscapi()!=null && userPreferences.isUseMscapi());
	
	            if(isAMD64) {
	            	opensc11Radio.setSelected(userPreferences.isUseOpenSc()!=null && userPreferences.isUseOpenSc());
	            } else {
	            	opensc11Radio.setVisible(false);
	            	opensc11Radio.setManaged(false);
	            }
	            
	            // The handlers are attached after the preselection above, so preselecting does not
	            // fire handleApiChoiceRb or its dialog.
	            pkcs11Radio.setOnAction((e) -> handleApiChoiceRb(resources));
	            mscapiRadio.setOnAction((e) -> handleApiChoiceRb(resources));
	            opensc11Radio.setOnAction((e) -> handleApiChoiceRb(resources));
        	}
        }

        // Applied after init so the controls are filled before readOnly can disable them. When
        // preferences are not editable, every proxy control bound to it becomes disabled.
        readOnly.set(!appConfig.isUserPreferencesEditable());
        // Registered after the initial setValue, so only a choice made by the user opens the
        // dialog.
        languageChoiceBox.setOnAction((e) -> handleLangChoice(resources));

        header.removeLeadingIcon();

        // Runs last, after every field has been filled, so the values loaded by init are not saved
        // straight back.
        savePreferencesOnChangeForComponents(resources);
    }

    /**
     * Check boxes save on action and text fields on every text change, so each keystroke in a
     * field triggers a full save and configurer update.
     */
    private void savePreferencesOnChangeForComponents(ResourceBundle resources) {
        useSystemProxy.setOnAction((e) -> savePreferences(resources));
        useHttps.setOnAction((e) -> savePreferences(resources));
        proxyAuthentication.setOnAction((e) -> savePreferences(resources));

        proxyServer.textProperty().addListener((observable, oldValue, newValue) -> savePreferences(resources));
        proxyPort.textProperty().addListener((observable, oldValue, newValue) -> savePreferences(resources));
        proxyUsername.textProperty().addListener((observable, oldValue, newValue) -> savePreferences(resources));
        proxyPassword.textProperty().addListener((observable, oldValue, newValue) -> savePreferences(resources));
    }

    /**
     * Validates the port, then writes every proxy field to userPreferences and calls updateValues
     * on the launcher's configurer. A disabled control is stored as null instead of its content.
     * For example, with the system proxy checked, server and port are disabled and stored as null,
     * while the checkbox value true is kept.
     */
    private void savePreferences(ResourceBundle resources) {
        Integer port;
        try {
            // A disabled port is stored as null without parsing, so leftover text in it cannot
            // fail validation.
            if (this.proxyPort.isDisabled()) {
                port = null;
            } else {
                // parseInt rejects empty text, spaces and values above 2147483647. An input of
                // "8080" parses, and the border is reset to its normal colour.
                port = Integer.parseInt(this.proxyPort.getText());
                this.proxyPort.setStyle("-fx-border-radius: 3; -fx-border-color: rgb(0, 0, 0, 0.15); -fx-font-family: \"Montserrat Regular\"; -fx-font-size: 10; -fx-background-color: transparent;");
            }
        } catch (NumberFormatException e) {
            // On a bad port nothing is saved: the field gets a red border and a tooltip from the
            // resource bundle, and the method returns before any preference is written.
            this.proxyPort.setTooltip(new Tooltip(resources.getString("preferences.controller.invalid.port")));
            this.proxyPort.setStyle("-fx-border-radius: 3; -fx-border-color: red; -fx-font-family: \"Montserrat Regular\"; -fx-font-size: 10; -fx-background-color: transparent;");
            return;
        }

        userPreferences.setUseSystemProxy(useSystemProxy.isDisabled() ? null : useSystemProxy.isSelected());
        userPreferences.setProxyServer(proxyServer.isDisabled() ? null : proxyServer.getText());
        userPreferences.setProxyPort(port);
        userPreferences.setProxyAuthentication(proxyAuthentication.isDisabled() ? null : proxyAuthentication.isSelected());
        userPreferences.setProxyUsername(proxyUsername.isDisabled() ? null : proxyUsername.getText());
        userPreferences.setProxyPassword(proxyPassword.isDisabled() ? null : proxyPassword.getText());
        userPreferences.setProxyUseHttps(useHttps.isDisabled() ? null : useHttps.isSelected());

        NexuLauncher.getProxyConfigurer().updateValues(NexuLauncher.getConfig(), this.userPreferences);
    }

    /**
     * Stores "sk-SK" when the choice is "SK" (ignoring case) and "en-US" for anything else, then
     * opens the yes/no dialog that can close the application.
     */
    private void handleLangChoice(ResourceBundle resourceBundle) {
        String selected = languageChoiceBox.getValue();

        if(selected.equalsIgnoreCase("SK")) {
            userPreferences.setLocaleCode("sk-SK");
        }
        else {
            userPreferences.setLocaleCode("en-US");
        }

        new GeneralDialog().openYesNoDialogToCloseApplication
                (resourceBundle.getString("preferences.controller.restart.dialog.title"),
                        resourceBundle.getString("preferences.controller.restart.dialog.content"));
    }

    /**
     * Writes all three API flags from the radio states, forcing false for any disabled button,
     * then updates the configurer and opens the close-application dialog.
     */
    private void handleApiChoiceRb(ResourceBundle resourceBundle) {
        boolean mscapiSelected = this.mscapiRadio.isSelected();
        boolean pkcs11Selected = this.pkcs11Radio.isSelected();
        boolean opensc11Selected = this.opensc11Radio.isSelected();

        userPreferences.setUseMscapi(mscapiRadio.isDisabled() ? false : mscapiSelected);
        userPreferences.setUsePkcs11(pkcs11Radio.isDisabled() ? false : pkcs11Selected);
        userPreferences.setUseOpensc(opensc11Radio.isDisabled() ? false : opensc11Selected);
        NexuLauncher.getProxyConfigurer().updateValues(NexuLauncher.getConfig(), this.userPreferences);

        new GeneralDialog().openYesNoDialogToCloseApplication
                (resourceBundle.getString("preferences.controller.restart.api.change.dialog.title"),
                        resourceBundle.getString("preferences.controller.restart.api.change.dialog.content"));
    }
}
