/*
 * Covers the start and login screen. Without a stored session the login screen shows with the
 * default server URL. Enter on empty fields, a wrong password and a server URL of another host
 * each leave the login screen in place. A good login lists the syncpoints and is kept across a
 * restart without logging in again.
 */
package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;

import jp.veltaria.contentmanager.controller.ContentListController;
import jp.veltaria.contentmanager.controller.LoginController;

import org.junit.jupiter.api.Test;

/** Start, login. */
public class StartLoginTest extends AppTestBase {

    @Test
    public void startWithoutSessionShowsLoginScreen() throws Exception {
        // With no session stored, the first screen is the login screen.
        waitUntil(() -> app.getCurrentController() instanceof LoginController);
        assertTrue(lookup("#displayNameField").tryQuery().isPresent());
        assertTrue(lookup("#passwordField").tryQuery().isPresent());
        assertEquals("https://32b.veltaria.biz", lookup("#serverURLField").queryTextInputControl().getText());

        // Enter on empty fields does nothing
        clickOn("#userNameField").type(KeyCode.ENTER);
        assertTrue(app.getCurrentController() instanceof LoginController);
        assertEquals("", lookup("#actiontarget").queryAs(Text.class).getText());
    }

    @Test
    public void loginShowsSyncpointsAndRestartKeepsSession() throws Exception {
        loginAsTaro();
        assertListed("Taro Personal");
        assertListed("Team Shared");

        // After the restart the list appears without a login, because the session was kept.
        quit();
        launch();
        waitForList();
        assertTrue(app.getCurrentController() instanceof ContentListController);
        assertEquals(TARO, app.session.user_name);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        login("太郎", TARO, "wrong");
        // Waits for any message before comparing it with the expected one.
        waitUntil(() -> !lookup("#actiontarget").queryAs(Text.class).getText().isEmpty());
        assertEquals("ログイン失敗 (認証に失敗しました)", lookup("#actiontarget").queryAs(Text.class).getText());
        // A refused login leaves no session.
        assertNull(app.session);
    }

    @Test
    public void invalidServerUrlDoesNothing() throws Exception {
        // Set directly on the control, without typing.
        lookup("#serverURLField").queryTextInputControl().setText("https://example.com");
        login("太郎", TARO, TARO_PASSWORD);
        // Nothing is expected to change, so there is no state to wait on and a fixed pause is used
        // instead.
        Thread.sleep(1000);
        assertTrue(app.getCurrentController() instanceof LoginController);
        assertEquals("", lookup("#actiontarget").queryAs(Text.class).getText());
    }
}
