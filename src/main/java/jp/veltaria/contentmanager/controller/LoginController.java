/*
 * Drives the login screen: it fills the fields from a saved session, validates input, and runs a
 * two-step sign-in. First a session request gets the tokens, then a login request confirms access.
 * On success the tokens are saved into a new or existing Session, which becomes the current
 * session, and the scene switches to the content list. Failures show a message in actiontarget and
 * hide the progress indicator.
 */
package jp.veltaria.contentmanager.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Session;
import jp.veltaria.api.model.Tokens;
import jp.veltaria.contentmanager.def.AppScene;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginController extends BaseAppController {
    private static final Log sLog = LogFactory.getLog(LoginController.class);

    // ------------------------------------------------------------------
    // Initializable
    // ------------------------------------------------------------------

    @FXML
    private TextField displayNameField;
    @FXML
    private TextField userNameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private TextField serverURLField;
    /**
     * Shows the login failure message.
     */
    @FXML
    private Text actiontarget;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Default server URL; it is replaced below when a saved session exists.
        serverURLField.setText("https://32b.veltaria.biz");

        // The fields are prefilled only when the settings hold a session id and that session can
        // be loaded; the password is never restored.
        if (mApp.settings != null && mApp.settings.session_id != null) {
            Session session = mApp.loadSession(mApp.settings.session_id);
            if (session != null) {
                displayNameField.setText(session.display_name);
                userNameField.setText(session.user_name);
                serverURLField.setText(session.server_url);
            }
        }

        // pressed enter key
        EventHandler<KeyEvent> enterHandler = event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (isValid()) {
                    login();
                }
            }
        };
        displayNameField.setOnKeyPressed(enterHandler);
        userNameField.setOnKeyPressed(enterHandler);
        passwordField.setOnKeyPressed(enterHandler);
        serverURLField.setOnKeyPressed(enterHandler);
    }

    // ------------------------------------------------------------------
    //  handleClick
    // ------------------------------------------------------------------

    // login
    @FXML
    protected void login() {
        sLog.trace("login");

        // The fields are read before validation; the server URL is normalized, while isValid
        // checks the raw field text.
        final String displayName = displayNameField.getText();
        final String userName = userNameField.getText();
        final String password = passwordField.getText();
        final String serverURL = normalizeServerURL(serverURLField.getText());

        if (!isValid()) {
            return;
        }

        sLog.info(String.format("login: %s : %s : %s", displayName, userName, serverURL));
        // The progress indicator is hidden by showErrorMsg on failure.
        mApp.showProgressInUiThread();

        // clear tokens
        Veltaria.client().session(null)
                .post_users_session(serverURL, userName, password)
                .subscribe(sessionResponse -> {

                            sLog.info("Session: " + sessionResponse.code() + " : " + userName + " @ " + serverURL);

                            // セッションがない場合
                            if (!sessionResponse.isSuccessful() || sessionResponse.entity == null) {
                                String msg = null;
                                switch (sessionResponse.code()) {
                                    case 400:
                                        msg = "パラメータが不正です"; break;
                                    case 403:
                                        msg = "端末コードが不正です"; break;
                                    case 401:
                                    case 404:
                                        msg = "認証に失敗しました"; break;
                                    default:
                                        msg = String.valueOf(sessionResponse.code());
                                }
                                showErrorMsg(msg);
                                return;
                            }

                            // These tokens from the session step are the ones stored in the
                            // Session after the login step succeeds.
                            final Tokens tokens = sessionResponse.entity().body.tokens;

                            // restore session
                            Veltaria.client()
                                    .post_users_login(serverURL, userName, password)
                                    .subscribe(loginResponse -> {

                                                sLog.info("Login: " + loginResponse.code() + " : " + userName + " @ " + serverURL);

                                                // ログイン成功
                                                if (loginResponse.isSuccessful() && loginResponse.entity != null) {

                                                    // get or create session
                                                    Session session = mApp.loadSession(serverURL, userName);
                                                    if (session != null) {
                                                        session.display_name = displayName;
                                                        session.access_token = tokens.access_token;
                                                        session.secret_token = tokens.secret_token;
                                                        mApp.saveSession(session);
                                                    } else {
                                                        session = new Session();

                                                        session.server_url = serverURL;
                                                        session.user_name = userName;
                                                        session.display_name = displayName;
                                                        session.access_token = tokens.access_token;
                                                        session.secret_token = tokens.secret_token;
                                                        mApp.saveSession(session);
                                                    }

                                                    // settings
                                                    mApp.saveSettings(session.id);
                                                    mApp.session = session;

                                                    // change scene
                                                    Veltaria.client().session(session);
                                                    // The scene change is posted to the FX thread
                                                    // because it touches the UI from the response
                                                    // callback.
                                                    Platform.runLater(() -> {
                                                        mApp.changeScene(AppScene.CONTENT_LIST);
                                                    });
                                                    return;
                                                }

                                                showErrorMsg("アクセス権限がありません");

                                            },
                                            new ThrowableCallback(sLog,
                                                    String.format("Error: post_users_login: %s @ %s", userName, serverURL)));
                        }
                        ,
                        new ThrowableCallback(sLog,
                                String.format("Error: post_users_session: %s @ %s", userName, serverURL)));
    }

    /**
     * It posts to the FX thread because it updates UI nodes, and it hides the progress shown by
     * login.
     */
    private void showErrorMsg(String msg) {
        Platform.runLater(() -> {
            actiontarget.setFill(Color.FIREBRICK);
            actiontarget.setText("ログイン失敗 ("+msg+")");
            mApp.hideProgress();
        });
    }

    private boolean isValid() {
        return StringUtils.isNotBlank(displayNameField.getText())
                && StringUtils.isNotBlank(userNameField.getText())
                && userNameField.getText().matches("[^@]+@[^@.]+(\\.[^@.]+)*")
                && StringUtils.isNotBlank(passwordField.getText())
                && StringUtils.isNotBlank(serverURLField.getText())
                && serverURLField.getText().toLowerCase().matches("https?://[^/]+\\.veltaria\\.biz/?")
                ;
    }

    private String normalizeServerURL(String serverURL) {
        if (StringUtils.isBlank(serverURL)) return null;

        if (StringUtils.startsWithIgnoreCase(serverURL, "http:")) {
            serverURL = "https:" + StringUtils.substring(serverURL, 5);
        }
        if (!StringUtils.startsWithIgnoreCase(serverURL, "https://")) {
            serverURL = "https://" + serverURL;
        }
        if (StringUtils.endsWith(serverURL, "/")) {
            serverURL = StringUtils.substring(serverURL, 0, serverURL.length()-1);
        }
        return serverURL;
    }

}
