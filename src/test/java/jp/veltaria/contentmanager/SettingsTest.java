/*
 * Drives the settings window and checks three things. First, every section is written to
 * settings.json when the window closes and is shown again after a restart. Second, the proxy
 * choices take effect on the JVM-wide ProxySelector and Authenticator, and the connection test
 * button reports on them, while a bad port is refused. Third, load-all mode loads the whole tree,
 * serves search from memory, is stored in the SQLite database on logout and is read back on the
 * next start. The static helpers db, loaded and turnOnLoadAll are shared with other test classes.
 * Every window step waits on the SETTINGS stage so the next lookup finds it open or gone.
 */
package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import jfxtras.scene.control.LocalTimeTextField;

import jp.veltaria.api.model.Content;
import jp.veltaria.app.def.URLLinkFormat;
import jp.veltaria.contentmanager.def.AdhocURLTime;

import org.junit.jupiter.api.Test;

/** Settings and the proxy settings, load-all mode. */
public class SettingsTest extends AppTestBase {

    /**
     * Read back as raw JSON, so the stored keys and value types are checked apart from what the
     * window shows.
     */
    private static final File SETTINGS = new File(MainApplication.APPLICATION_HOME, "settings.json");

    /** Runs an update or counts the rows of a query on the program's local database. */
    static long db(String sql, Object... args) throws Exception {
        // Opens a new connection on each call and closes the connection and the statement when
        // done.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + MainApplication.APPLICATION_HOME + "/contentmanager.db");
                PreparedStatement st = c.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so args[0] binds the first "?".
            for (int i = 0; i < args.length; i++) {
                st.setObject(i + 1, args[i]);
            }
            // execute is false for an update, so the affected row count is returned, e.g. 1 for
            // the memo rename below. For a query the first column of the first row is returned, or
            // 0 when no row comes back.
            if (!st.execute()) {
                return st.getUpdateCount();
            }
            try (ResultSet rs = st.getResultSet()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    private void openSettings() throws Exception {
        chooseMenu("ファイル", "設定...");
        // Waits until the stage exists and is showing, so field lookups do not run before the
        // window is up.
        waitUntil(() -> app.getStage("SETTINGS") != null && app.getStage("SETTINGS").isShowing());
    }

    private void closeSettings() throws Exception {
        clickOn("閉じる");
        // Closing can start work shown by the progress indicator (a reload in load-all mode), so
        // the test waits for that to end as well.
        waitUntil(() -> app.getStage("SETTINGS") == null && !app.isProgressVisible());
    }

    private void fill(String id, String text) {
        // Select-all and delete empty the field first, so the written text replaces the old value
        // instead of being appended to it.
        clickOn(id).push(KeyCode.CONTROL, KeyCode.A).type(KeyCode.DELETE).write(text);
    }

    private <T extends javafx.scene.Node> T field(String id, Class<T> type) {
        // The lookup starts at the settings scene root, so an id is not matched in another window.
        return from(app.getStage("SETTINGS").getScene().getRoot()).lookup(id).queryAs(type);
    }

    private String text(String id) {
        return from(app.getStage("SETTINGS").getScene().getRoot()).lookup(id).queryTextInputControl().getText();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> settingsFile() throws Exception {
        // An untyped Map keeps JSON numbers as Integer and booleans as Boolean, which is why the
        // checks compare with 0 and true.
        return new ObjectMapper().readValue(SETTINGS, Map.class);
    }

    @Test
    public void everySectionSavedOnCloseAndShownAfterRestart() throws Exception {
        loginAsTaro();
        openSettings();
        clickOn("#noProxy");
        clickOn("#loadAllContents");
        fill("#operationLogFilename", "oplog");
        clickOn("#operationLogCharset");
        chooseItem("Shift_JIS");
        fill("#contentListFilename", "clist");
        clickOn("#contentListCharset");
        chooseItem("Shift_JIS");
        fill("#contentListCallback", "https://cb.example/x");
        // Extra spaces and blank lines check how the patterns are normalised.
        fill("#excludePatterns", "  *.tmp  \n\n~$*\n");
        clickOn("#urlLinkConvert");
        String dl = new File(System.getProperty("user.home"), "dl").getAbsolutePath();
        fill("#downloadDirectory", dl);
        clickOn("#askDownloadDir");
        clickOn("#urlLinkFormat");
        chooseItem(URLLinkFormat.WEBLOC.text);
        // A non-digit is typed to check that only the digits are kept.
        fill("#adhocUrlBrowse", "5x");
        fill("#adhocUrlDateAdd", "3");
        clickOn("#adhocUrlTime");
        chooseItem(AdhocURLTime.SPECIFIC.text);
        // The time goes into the text field inside the LocalTimeTextField; TAB leaves it before
        // the checks below.
        clickOn(from(field("#adhocUrlTimeSpecific", LocalTimeTextField.class)).lookup(".text-field").queryTextInputControl())
                .write("9:30").type(KeyCode.TAB);
        // Choosing a specific time disables the relative time field.
        assertTrue(field("#adhocUrlTimeAdd", javafx.scene.Node.class).isDisabled());
        assertFalse(field("#officeSettings", javafx.scene.Node.class).isVisible());   // Windows only
        closeSettings();

        Map<String, Object> json = settingsFile();
        // With no proxy chosen the stored value is the number 0.
        assertEquals(0, json.get("use_proxy"));
        assertEquals(true, json.get("loadAllContents"));
        assertEquals("oplog", json.get("operationLogFilename"));
        assertEquals("Shift_JIS", json.get("operationLogCharset"));
        assertEquals("clist", json.get("contentListFilename"));
        assertEquals("Shift_JIS", json.get("contentListCharset"));
        assertEquals("https://cb.example/x", json.get("contentListCallback"));
        assertEquals("*.tmp\n~$*\n", json.get("excludePatterns"));   // lines stripped, blank lines dropped
        assertEquals(false, json.get("urlLinkConvert"));
        assertEquals(dl, json.get("downloadDirectory"));
        assertEquals(true, json.get("askDownloadDir"));
        assertEquals("WEBLOC", json.get("urlLinkFormat"));
        assertEquals("5", json.get("adhocUrlBrowse"));   // digits only
        assertEquals("3", json.get("adhocUrlDateAdd"));
        assertEquals("SPECIFIC", json.get("adhocUrlTime"));
        assertEquals("09:30", json.get("adhocUrlTimeSpecific"));
        assertEquals(false, json.get("excelToPDF"));

        // Quit and launch restart the program in the same JVM; waitForList without a login relies
        // on the stored session.
        quit();
        launch();
        waitForList();
        openSettings();
        assertTrue(field("#noProxy", RadioButton.class).isSelected());
        assertTrue(field("#loadAllContents", CheckBox.class).isSelected());
        assertEquals("oplog", text("#operationLogFilename"));
        assertEquals("Shift_JIS", field("#operationLogCharset", ChoiceBox.class).getValue());
        assertEquals("clist", text("#contentListFilename"));
        assertEquals("Shift_JIS", field("#contentListCharset", ChoiceBox.class).getValue());
        assertEquals("https://cb.example/x", text("#contentListCallback"));
        assertEquals("*.tmp\n~$*\n", text("#excludePatterns"));
        assertFalse(field("#urlLinkConvert", CheckBox.class).isSelected());
        assertEquals(dl, text("#downloadDirectory"));
        assertTrue(field("#askDownloadDir", CheckBox.class).isSelected());
        assertEquals(URLLinkFormat.WEBLOC, field("#urlLinkFormat", ChoiceBox.class).getValue());
        assertEquals("5", text("#adhocUrlBrowse"));
        assertEquals("3", text("#adhocUrlDateAdd"));
        assertEquals(AdhocURLTime.SPECIFIC, field("#adhocUrlTime", ChoiceBox.class).getValue());
        assertEquals(LocalTime.of(9, 30), field("#adhocUrlTimeSpecific", LocalTimeTextField.class).getLocalTime());
        closeSettings();
    }

    /**
     * Seeds the result text with a known value, presses the test button and waits until the text
     * changes. The caller must therefore pass a value that differs from the expected outcome, e.g.
     * "接続成功" before a test that should fail; otherwise the wait never ends.
     */
    private String proxyTest(String before) throws Exception {
        Text result = field("#proxyTestResult", Text.class);
        // interact runs the change on the JavaFX thread.
        interact(() -> result.setText(before));
        clickOn("接続テスト");
        waitUntil(() -> !before.equals(result.getText()));
        return result.getText();
    }

    /**
     * Expects the error dialog for proxy settings that cannot be applied, then closes it with OK.
     */
    private void assertRefused() throws Exception {
        DialogPane refused = dialogPane("エラー");
        assertEquals("プロキシ設定の適用に失敗しました。", ((Label) refused.getContent()).getText());
        pressButton(refused, "OK");
    }

    @Test
    public void proxySettingsAppliedTestedAndBadPortRefused() throws Exception {
        // Used only to ask the selector which proxy it would pick for that server.
        URI server = URI.create("https://32b.veltaria.biz/");
        loginAsTaro();
        openSettings();
        assertTrue(field("#defaultProxy", RadioButton.class).isSelected());
        assertEquals("接続成功", proxyTest(""));
        // The default choice leaves the JVM's own selector installed.
        assertEquals("sun.net.spi.DefaultProxySelector", ProxySelector.getDefault().getClass().getName());

        // a proxy nobody listens on, with a user
        clickOn("#specificProxy");
        // Port 9 on the loopback address, where nothing is expected to listen, so the connection
        // test fails.
        fill("#proxyHost", "127.0.0.1");
        fill("#proxyPort", "9");
        fill("#proxyUser", "pu");
        fill("#proxyPassword", "pp");
        assertEquals("接続失敗", proxyTest("接続成功"));
        // The selector now returns exactly one HTTP proxy with the entered address.
        List<Proxy> proxies = ProxySelector.getDefault().select(server);
        assertEquals(List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9))), proxies);
        // The installed authenticator answers proxy requests with the entered user and password,
        // and answers server requests with null.
        PasswordAuthentication auth = Authenticator.getDefault().requestPasswordAuthenticationInstance(
                "127.0.0.1", null, 9, "https", "", "basic", null, RequestorType.PROXY);
        assertEquals("pu", auth.getUserName());
        assertEquals("pp", new String(auth.getPassword()));
        assertNull(Authenticator.getDefault().requestPasswordAuthenticationInstance(
                "32b.veltaria.biz", null, 443, "https", "", "basic", null, RequestorType.SERVER));
        // With the user emptied and the settings applied again, no default Authenticator is left.
        // The result is not checked; it only has to move away from the empty seed.
        fill("#proxyUser", "");
        proxyTest("");
        assertNull(Authenticator.getDefault());

        clickOn("#noProxy");
        // The seed is the previous failure, since a success is expected now.
        assertEquals("接続成功", proxyTest("接続失敗"));
        assertEquals(List.of(Proxy.NO_PROXY), ProxySelector.getDefault().select(server));

        // a port that is no number, or out of range: refused, nothing applied or written
        clickOn("#specificProxy");
        // "x" is not a number and 70000 is above 65535. Each is refused with the dialog, and the
        // selector keeps the previous NO_PROXY choice.
        for (String port : new String[] { "x", "70000" }) {
            fill("#proxyPort", port);
            clickOn("接続テスト");
            assertRefused();
            assertEquals(List.of(Proxy.NO_PROXY), ProxySelector.getDefault().select(server));
        }
        // An edit made while the port is bad. The close is refused, yet the window still goes
        // away.
        fill("#operationLogFilename", "not-saved");
        clickOn("閉じる");
        assertRefused();
        waitUntil(() -> app.getStage("SETTINGS") == null);
        // The file still holds the earlier no-proxy choice, port "9" as a string, and the log
        // filename from before the refused close.
        assertEquals(0, settingsFile().get("use_proxy"));
        assertEquals("9", settingsFile().get("proxy_port"));
        assertEquals("operation_log", settingsFile().get("operationLogFilename"));
    }

    /** Whether the content list holds these titles in memory. */
    static boolean loaded(AppTestBase t, String... titles) {
        // Flattens the per-syncpoint maps into one title list. Every given title must appear in
        // it, and with no titles the result is true.
        List<String> all = t.contentList().mSyncpointContentsMap.values().stream().flatMap(m -> m.values().stream())
                .map(c -> c.title).collect(Collectors.toList());
        return List.of(titles).stream().allMatch(all::contains);
    }

    /** Settings: turns load-all mode on, then waits for the whole tree. */
    static void turnOnLoadAll(AppTestBase t) throws Exception {
        // Clicking toggles the checkbox, so load-all must be off beforehand.
        t.chooseMenu("ファイル", "設定...");
        t.waitUntil(() -> t.app.getStage("SETTINGS") != null);
        t.clickOn("#loadAllContents").clickOn("閉じる");
        // Two deep files being in memory marks the tree as loaded; the hidden progress indicator
        // marks the reload as finished.
        t.waitUntil(() -> t.app.getStage("SETTINGS") == null && loaded(t, "logo.txt", "report.txt") && !t.app.isProgressVisible());
    }

    @Test
    public void loadAllModeLoadsTreeStoresItAndReadsItBack() throws Exception {
        loginAsTaro();
        // Before load-all, a deep file is not yet in memory.
        assertFalse(loaded(this, "logo.txt"));
        // turning it on reloads the whole tree
        turnOnLoadAll(this);
        assertTrue(loaded(this, "agenda.txt", "old", "Design", "社内ポータル", "policy.txt"));

        // the search window looks in memory: a folder made elsewhere since is not found
        createFolderElsewhere("Team Shared", "Projects", "logo-new");
        chooseMenu("検索", "検索...");
        waitUntil(() -> app.getStage("SEARCH") != null);
        Stage search = app.getStage("SEARCH");
        TableView<Content> results = from(search.getScene().getRoot()).lookup("#mSearchListView").queryTableView();
        // Records for each change of the results list whether it ran on the JavaFX thread; all
        // must have.
        List<Boolean> onUiThread = changesOnUiThread(results);
        // The upper-case query "LOGO" still matches logo.txt, so matching ignores case. logo-new
        // is not found because it is not in memory.
        clickOn(from(search.getScene().getRoot()).lookup(".text-field").queryTextInputControl()).write("LOGO").type(KeyCode.ENTER);
        waitUntil(() -> !results.getItems().isEmpty());
        // Gives late results time to arrive before the exact list is compared.
        Thread.sleep(500);
        assertEquals(List.of("logo.txt"), results.getItems().stream().map(c -> c.title).collect(Collectors.toList()));
        assertFalse(onUiThread.contains(false));
        interact(search::close);

        // logging out stores the tree in the local database
        String session = app.session.id.toString();
        chooseMenu("太郎", "ログアウト");
        waitUntil(() -> app.getCurrentController() instanceof jp.veltaria.contentmanager.controller.LoginController);
        // Logging out stored 18 content rows and 3 syncpoint rows under the session id.
        assertEquals(18, db("select count(*) from contents where session_id = ?", session));
        assertEquals(3, db("select count(*) from syncpoints where session_id = ?", session));
        // Renames a row only in the cache, so its title on the next start shows the data came from
        // the database.
        assertEquals(1, db("update contents set title = 'memo (cached).txt' where title = 'memo.txt'"));

        // the next start reads it back; a syncpoint changed on the server since is loaded again
        quit();
        launch();
        login("太郎", TARO, TARO_PASSWORD);
        waitForList();
        // The new login gets the same session id, and the stored rows belong to that id.
        assertEquals(session, app.session.id.toString());
        // The cached title proves the database was read; logo-new proves the changed syncpoint was
        // fetched again.
        waitUntil(() -> loaded(this, "memo (cached).txt", "logo-new") && !app.isProgressVisible());
        openRow("Taro Personal");
        assertListed("memo (cached).txt");
    }
}
