/*
 * Exercises menu jobs that open their own windows or dialogs: server search and opening a result
 * in the main list, the operation history and its CSV export in a chosen charset, the CSV of all
 * contents with open links, the about dialog with its licence page, the update check against
 * version info set on the stub, and debug mode raising the root log level. Windows other than the
 * main one are fetched with app.getStage by key and searched from their scene root. Native save
 * dialogs get the file name from an external xdotool process rather than through TestFX, and the
 * tests then wait for the file to appear.
 */
package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import jp.veltaria.api.model.Content;
import jp.veltaria.contentmanager.db.OperationHistory;

import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

/** Search window, operation history, content list export, about, update check, debug mode. */
public class MenuJobsTest extends AppTestBase {

    private Node root(Stage window) {
        return window.getScene().getRoot();
    }

    private String search(Stage window, String query) throws Exception {
        // Erases up to 20 characters of the previous query, then types the new one and presses
        // Enter.
        clickOn(from(root(window)).lookup(".text-field").queryTextInputControl()).eraseText(20).write(query).type(KeyCode.ENTER);
        // The pause lets the search show its progress pane, so the wait below does not pass before
        // the search has begun.
        Thread.sleep(500);
        waitUntil(() -> !from(root(window)).lookup("#mProgresPane").query().isVisible());
        TableView<Content> results = from(root(window)).lookup("#mSearchListView").queryTableView();
        // Titles sorted and joined with commas, e.g. "agenda.txt,資料"; "" when nothing is found.
        return results.getItems().stream().map(c -> c.title).sorted().collect(Collectors.joining(","));
    }

    @SuppressWarnings("unchecked")
    private void doubleClickResult(Stage window, String title) {
        // Empty table rows have a null item, so that case is skipped before the title is compared.
        doubleClickOn(from(root(window)).lookup(".table-row-cell").match(n -> ((TableRow<Content>) n).getItem() != null
                && title.equals(((TableRow<Content>) n).getItem().title)).queryAs(Node.class));
    }

    /**
     * Types the path into the native save dialog's name field, then Enter (xdotool gives the dialog the keyboard:
     * with no window manager it stays with the main window once the history dialog closes).
     */
    private void typeIntoSaveDialog(File file) throws Exception {
        // The shell waits up to 20 seconds for the window titled 保存先を選択 and focuses it, selects
        // the name field's text, types the absolute path with a delay per key and presses Return;
        // waitFor returns once the keys are sent, before the file is written.
        new ProcessBuilder("bash", "-c", "timeout 20 xdotool search --sync --name 保存先を選択 windowfocus --sync && sleep 0.5"
                + " && xdotool key ctrl+a && xdotool type --delay 20 '" + file.getAbsolutePath() + "' && sleep 0.3 && xdotool key Return")
                .inheritIO().start().waitFor();
    }

    private void chooseInSettings(String id, String value) throws Exception {
        chooseMenu("ファイル", "設定...");
        waitUntil(() -> app.getStage("SETTINGS") != null);
        // Values starting with "http" are typed into a text field; any other value is chosen from
        // a list.
        if (value.startsWith("http")) {
            clickOn("#" + id).write(value);
        } else {
            clickOn("#" + id);
            chooseItem(value);
        }
        clickOn("閉じる");
        // Closing the settings window saves nothing the tests see until the stage is gone and the
        // program is idle.
        waitUntil(() -> app.getStage("SETTINGS") == null && !app.isProgressVisible());
    }

    private static String text(DialogPane pane) {
        // A message dialog puts its text in a Label content; other dialogs are read by their
        // header.
        return pane.getContent() instanceof Label ? ((Label) pane.getContent()).getText() : pane.getHeaderText();
    }

    @Test
    public void searchWindowFindsOnServerAndOpensResult() throws Exception {
        loginAsTaro();
        openRow("Taro Personal");
        chooseMenu("検索", "検索...");
        waitUntil(() -> app.getStage("SEARCH") != null && app.getStage("SEARCH").isShowing());
        Stage window = app.getStage("SEARCH");
        CheckBox all = from(root(window)).lookup("#mAllSyncpointCheckBox").queryAs(CheckBox.class);
        // Searching every syncpoint starts off and can be switched on.
        assertFalse(all.isSelected() || all.isDisabled());
        // Records for each change of the result table whether it ran on the UI thread; checked
        // after the searches.
        List<Boolean> onUiThread = changesOnUiThread(from(root(window)).lookup("#mSearchListView").queryTableView());
        // the current syncpoint only: by title, description and tag
        assertEquals("agenda.txt", search(window, "AGENDA"));
        assertEquals("minutes.txt", search(window, "議事録"));
        // "meeting" matches a file and a folder, the folder by its tag.
        assertEquals("agenda.txt,資料", search(window, "meeting"));
        assertEquals("", search(window, "readme"));
        // every syncpoint
        clickOn(all);
        assertEquals("readme.txt", search(window, "readme"));
        assertEquals("plan.txt", search(window, "plan"));
        assertFalse(onUiThread.contains(false));

        // a file: its folder opens in the main list with the file selected
        doubleClickResult(window, "plan.txt");
        waitUntil(() -> listView().getSelectionModel().getSelectedItem() != null);
        assertEquals("Projects", contentList().getCurrentContent().title);
        assertEquals("plan.txt", listView().getSelectionModel().getSelectedItem().title);
        // a folder: it opens
        search(window, "design");
        doubleClickResult(window, "Design");
        waitUntil(() -> "Design".equals(contentList().getCurrentContent().title) && !app.isProgressVisible());
        assertListed("logo.txt");
    }

    @Test
    public void historyListsOperationsAndExportsInChosenCharset() throws Exception {
        loginAsTaro();
        // Shift_JIS is chosen while the folder name below holds ① and ～.
        chooseInSettings("operationLogCharset", "Shift_JIS");
        openRow("Taro Personal");
        chooseMenu("ファイル", "フォルダ作成");
        DialogPane name = dialogPane("フォルダ名を入力して下さい。");
        clickOn(from(name).lookup(".text-field").queryTextInputControl()).eraseText(20).write("①議事～").type(KeyCode.ENTER);
        waitUntil(() -> stub.find("Taro Personal", "①議事～") != null && !app.isProgressVisible());

        chooseMenu("ファイル", "操作ログ...");
        DialogPane history = dialogPane("操作ログ");
        List<?> rows = from(history).lookup(".table-view").queryTableView().getItems();
        // The folder creation is the only recorded row.
        assertEquals(1, rows.size());
        assertEquals("①議事～", ((OperationHistory) rows.get(0)).title);

        // Shift_JIS is written as Windows-31J: ① and ～ have no Shift_JIS code
        File csv = new File(System.getProperty("user.home"), "history.csv");
        csv.delete();
        pressButton(history, "エクスポート");
        typeIntoSaveDialog(csv);
        waitUntil(() -> csv.length() > 0 && !app.isProgressVisible());
        // Read as Windows-31J, which decodes ① and ～ where strict Shift_JIS could not.
        List<String> lines = Files.readAllLines(csv.toPath(), Charset.forName("Windows-31J"));
        assertEquals("日時,操作,結果,結果コード,同期ポイントID,コンテンツID,コンテンツ名,コンテンツパス,ファイル", lines.get(0));
        // Timestamp, operation, result 0, code 200, syncpoint 1, content id, title and path, then
        // an empty file column.
        assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,フォルダ作成,0,200,1,\\d+,①議事～,/Taro Personal/①議事～,"), lines.get(1));
        // Header plus the one row.
        assertEquals(2, lines.size());
    }

    @Test
    public void contentListExportHasEveryContentWithLinks() throws Exception {
        loginAsTaro();
        chooseInSettings("contentListCallback", "https://cb.example/done?a=1");
        File csv = new File(System.getProperty("user.home"), "contents.csv");
        csv.delete();
        chooseMenu("ファイル", "コンテンツリスト出力...");
        typeIntoSaveDialog(csv);
        waitUntil(() -> csv.exists() && !app.isProgressVisible() && lookup(".progress-bar").tryQuery().isEmpty());

        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals("パス,名前,種別,サイズ,同期ポイントID,コンテンツID,VELTARIA URL", lines.get(0));
        String plan = stub.find("Team Shared", "Projects/plan.txt").id();
        assertTrue(lines.contains("/Team Shared/Projects/plan.txt,plan.txt,FILE,20,3," + plan
                + ",veltaria://open_content?host=32b.veltaria.biz&syncpoint_id=3&content_id=" + plan
                + "&callback_url=https%3A%2F%2Fcb.example%2Fdone%3Fa%3D1"), String.join("\n", lines));
        // every content of the three syncpoints taro sees, none of hanako's
        for (String path : new String[] { "/Taro Personal/資料/old", "/Taro Personal/Example Site", "/Team Shared/Projects/Design/logo.txt",
                "/Archive/2024/report.txt", "/Archive/policy.txt" }) {
            assertTrue(lines.stream().anyMatch(l -> l.startsWith(path + ",")), path);
        }
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("/Hanako Personal")));
        // Header plus 18 content lines.
        assertEquals(19, lines.size());
    }

    @Test
    public void aboutShowsVersionAndLicence() throws Exception {
        // No login is needed; the login form showing means the program is up.
        waitUntil(() -> lookup("#userNameField").tryQuery().isPresent());
        clickText("ヘルプ", "VELTARIA Content Manager について");
        DialogPane about = dialogPane("VELTARIA Content Manager (v1.0.0)");
        assertTrue(from(about).lookup("© 2015 Example Corp.").tryQuery().isPresent());
        clickOn("オープンソースライセンス");
        waitUntil(() -> app.getStage("LICENSE") != null && app.getStage("LICENSE").isShowing());
        WebView web = from(root(app.getStage("LICENSE"))).lookup(".web-view").queryAs(WebView.class);
        // Waits until the licence page has loaded and set its title.
        waitUntil(() -> "オープンソースライセンス".equals(web.getEngine().getTitle()));
        assertTrue(web.getEngine().getLocation().endsWith("/License.html"));
        // The window is closed on the FX application thread.
        interact(() -> app.getStage("LICENSE").close());
        pressButton(about, "OK");
        waitUntil(() -> !app.isProgressVisible());
    }

    @Test
    public void updateCheckSaysCurrentOrDownloadsNewer() throws Exception {
        loginAsTaro();
        clickText("ヘルプ", "アップデートを確認");
        DialogPane current = dialogPane("null");
        assertEquals("最新版を使用しています！", text(current));
        pressButton(current, "OK");

        File file = new File(System.getProperty("user.home"), "Downloads/VeltariaContentManager-setup.txt");
        file.delete();
        // With a newer version, the download server and both paths, the offer carries a download
        // button.
        stub.setUpdateInfo("{\"version\":\"1.2.0\",\"download_server\":\"https://service.example\","
                + "\"windows_path\":\"/contentmanager/download/VeltariaContentManager-setup.txt\","
                + "\"macosx_path\":\"/contentmanager/download/VeltariaContentManager-setup.txt\"}");
        clickText("ヘルプ", "アップデートを確認");
        DialogPane offer = dialogPane("アップデートを確認");
        assertEquals("VELTARIA Content Manager v1.2.0 が入手できます。\n", ((Label) offer.getContent()).getText());
        pressButton(offer, "ダウンロード");
        DialogPane saved = dialogPane("null");
        assertEquals(file.getAbsolutePath() + " を保存しました。", text(saved));
        // The saved file holds the stub's setup file body.
        assertEquals(Files.readString(Paths.get("stubs/www/contentmanager/download/VeltariaContentManager-setup.txt")), Files.readString(file.toPath()));
        pressButton(saved, "OK");
        waitUntil(() -> !app.isProgressVisible());
    }

    /** What the update check answers when the service offers this version (the current one is 1.0.0). */
    private String updateAnswer(String version) throws Exception {
        // A null version sends info with no version key at all.
        stub.setUpdateInfo(version == null ? "{\"download_server\":\"https://service.example\"}"
                : "{\"version\":\"" + version + "\",\"download_server\":\"https://service.example\"}");
        interact(() -> app.checkForUpdate(false));
        waitUntil(() -> app.getDialog() != null && app.getDialog().isShowing());
        DialogPane pane = app.getDialog().getDialogPane();
        String answer = pane.getHeaderText() != null ? pane.getHeaderText() : text(pane);
        // Fires the first button of whatever dialog shows, so any answer closes it.
        interact(() -> pane.getButtonTypes().stream().findFirst().ifPresent(b -> ((javafx.scene.control.Button) pane.lookupButton(b)).fire()));
        waitUntil(() -> app.getDialog() == null || !app.getDialog().isShowing());
        // Maps headers starting with 最新版 to "current" and with アップデートを確認 to "newer"; any other
        // text, such as a failure message, is returned as it is.
        return answer.startsWith("最新版") ? "current" : answer.startsWith("アップデートを確認") ? "newer" : answer;
    }

    @Test
    public void updateRuleComparesEachNumberInTurn() throws Exception {
        waitUntil(() -> lookup("#userNameField").tryQuery().isPresent());
        assertEquals("current", updateAnswer("1.0.0"));
        assertEquals("current", updateAnswer("0.9.9"));
        // Numbers are compared part by part, not as text: 0 is less than 1 in the first part, so
        // 0.10.10 is not newer.
        assertEquals("current", updateAnswer("0.10.10"));
        assertEquals("newer", updateAnswer("1.0.1"));
        assertEquals("newer", updateAnswer("1.1.0"));
        assertEquals("newer", updateAnswer("2.0.0"));
        // 10 is greater than 0 in the last part, so 1.0.10 is newer.
        assertEquals("newer", updateAnswer("1.0.10"));
        // another number of parts is always offered; no version is current
        assertEquals("newer", updateAnswer("1.0"));
        assertEquals("newer", updateAnswer("0.9.9.9"));
        assertEquals("current", updateAnswer(null));
        // A part that is not a number makes the check fail.
        assertEquals("アップデートの確認に失敗しました。", updateAnswer("1.0.x"));
        // the download offered only when the update info names the server and both paths
        stub.setUpdateInfo("{\"version\":\"1.2.0\",\"download_server\":\"https://service.example\"}");
        interact(() -> app.checkForUpdate(false));
        DialogPane offer = dialogPane("アップデートを確認");
        // Without the paths the offer has only its dismiss button.
        assertEquals(1, offer.getButtonTypes().size());
        pressButton(offer, "後で通知");
        // an update found while another dialog shows: that dialog stays, nothing fails on the UI thread
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        interact(() -> {
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e));
            app.createDialog("表示中", "別のダイアログ").show();
            app.checkForUpdate(true);
        });
        // Gives the check time to finish before the handler is removed.
        Thread.sleep(2000);
        interact(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
        assertEquals(List.of(), errors);
        pressButton(dialogPane("表示中"), "OK");
    }

    @Test
    public void debugModeSetsRootLoggerToTrace() throws Exception {
        loginAsTaro();
        // Trace logging is off before debug mode is switched on.
        assertFalse(LogFactory.getLog(MainApplication.class).isTraceEnabled());
        clickText("ヘルプ", "デバッグモード");
        DialogPane on = dialogPane("null");
        assertEquals("デバッグモード ON", text(on));
        pressButton(on, "OK");
        waitUntil(() -> LogManager.getRootLogger().getLevel() == Level.TRACE);
        assertTrue(LogFactory.getLog(MainApplication.class).isTraceEnabled());
        // The root level is set back to INFO, since the level set here holds for the whole JVM and
        // would carry into later tests.
        Configurator.setRootLevel(Level.INFO);
    }
}
