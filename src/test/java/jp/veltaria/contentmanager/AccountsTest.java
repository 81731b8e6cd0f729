/*
 * Drives the whole account life cycle through the screens: log in with one account, add a second
 * from the account menu, create a folder under it and turn on load-all mode, then switch back and
 * log out. After a restart the second account is chosen from the login screen and deleted.
 * Database counts check that switching left the second account's contents cached, and that
 * deleting removes its session, history, syncpoints and contents while the first account's cached
 * contents remain.
 */
package jp.veltaria.contentmanager;

import static jp.veltaria.contentmanager.SettingsTest.db;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;

import jp.veltaria.contentmanager.controller.LoginController;

import org.junit.jupiter.api.Test;

/** Accounts: add, switch, logout, delete. */
public class AccountsTest extends AppTestBase {

    /** The account menu's title and the items it shows. */
    private String accountMenu() {
        // The account menu is the first menu of its own menu bar; the result is its title, a
        // colon, and its visible item texts joined by commas.
        Menu menu = lookup(".account-menu").queryAs(MenuBar.class).getMenus().get(0);
        return menu.getText() + ":" + menu.getItems().stream().filter(MenuItem::isVisible).map(MenuItem::getText)
                .collect(Collectors.joining(","));
    }

    private void waitForLogin() throws Exception {
        // The login screen with no progress shown, as reached after adding, logging out,
        // restarting or deleting.
        waitUntil(() -> app.getCurrentController() instanceof LoginController && !app.isProgressVisible());
    }

    private void waitForListOf(String user) throws Exception {
        // Waits for this user's session and content list, since the screen may still show the
        // earlier account.
        waitUntil(() -> app.session != null && user.equals(app.session.user_name) && contentList() != null);
        waitForList();
    }

    @Test
    public void addSwitchLogoutAndDeleteAccounts() throws Exception {
        loginAsTaro();
        String taro = app.session.id.toString();
        // One account: its menu offers add, delete and logout, with no other account to switch to.
        assertEquals("太郎:アカウント追加,アカウント削除,ログアウト", accountMenu());

        // add: the login screen, the saved account to choose
        chooseMenu("太郎", "アカウント追加");
        waitForLogin();
        assertEquals("アカウント選択:太郎", accountMenu());
        login("花子", HANAKO, HANAKO_PASSWORD);
        waitForListOf(HANAKO);
        String hanako = app.session.id.toString();
        // With two saved accounts, the menu now also lists the first account for switching.
        assertEquals("花子:太郎,アカウント追加,アカウント削除,ログアウト", accountMenu());
        // hanako's history and, in load-all mode, her contents cached when she switches away
        openRow("Hanako Personal");
        chooseMenu("ファイル", "フォルダ作成");
        clickOn(from(dialogPane("フォルダ名を入力して下さい。")).lookup(".text-field").queryTextInputControl())
                .eraseText(20).write("旅行").type(KeyCode.ENTER);
        waitUntil(() -> stub.find("Hanako Personal", "旅行") != null && !app.isProgressVisible());
        // Turned on before the switch, since the count below expects the second account's folder
        // stored in the database once the list changes account.
        SettingsTest.turnOnLoadAll(this);

        // switch: the other account's content list
        chooseMenu("花子", "太郎");
        waitForListOf(TARO);
        assertListed("Taro Personal");
        assertFalse(shownTitles().contains("Hanako Personal"));
        // Exactly one cached row, the folder just created under the second account.
        assertTrue(db("select count(*) from contents where session_id = ? and title = '旅行'", hanako) == 1);

        // logout: tokens cleared, the next start shows the login screen
        chooseMenu("太郎", "ログアウト");
        waitForLogin();
        // Logout keeps the saved session row, found again by server URL and user name, but clears
        // both tokens.
        assertNull(app.loadSession("https://32b.veltaria.biz", TARO).access_token);
        assertNull(app.loadSession("https://32b.veltaria.biz", TARO).secret_token);
        // With no saved session id, the restart below opens the login screen instead of a content
        // list.
        assertNull(app.settings.session_id);
        quit();
        launch();
        waitForLogin();
        // Both saved accounts are offered on the login screen after the restart.
        assertEquals("アカウント選択:太郎,花子", accountMenu());

        // delete: chosen from the login screen, then its session, history and cached contents gone
        chooseMenu("アカウント選択", "花子");
        waitForListOf(HANAKO);
        // One history row, from the folder creation earlier in the test.
        assertEquals(1, db("select count(*) from operation_histories where session_id = ?", hanako));
        chooseMenu("花子", "アカウント削除");
        waitForLogin();
        assertEquals(List.of(TARO), app.loadSessions().stream().map(s -> s.user_name).collect(Collectors.toList()));
        assertEquals("アカウント選択:太郎", accountMenu());
        assertEquals(0, db("select count(*) from operation_histories where session_id = ?", hanako));
        assertEquals(0, db("select count(*) from contents where session_id = ?", hanako));
        assertEquals(0, db("select count(*) from syncpoints where session_id = ?", hanako));
        // Deleting one account leaves the other account's cached contents in place.
        assertTrue(db("select count(*) from contents where session_id = ?", taro) > 0);
    }
}
