/*
 * Checks content operations end to end against the stub: folder creation, rename, delete, copy and
 * move through the clipboard or by dragging, and issuing a public URL. Each step goes through
 * menus, context menus and dialogs. The test then compares what the list shows with the stub's
 * stored items and with the operation history rows, where result "0" marks success and "1" with a
 * result code such as 409 or 403 a refusal. Name clashes take two paths: a title the list already
 * shows is refused locally and leaves no history row, while one only the server has brings its 409
 * and a reload.
 */
package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

import jfxtras.scene.control.LocalDateTextField;
import jfxtras.scene.control.LocalTimeTextField;

import jp.veltaria.contentmanager.db.OperationHistory;
import jp.veltaria.contentmanager.def.ApiOperation;
import jp.veltaria.stub.StubServer.Item;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/** Create folder, rename, delete, copy / move, public URL, through the program against the stub. */
public class ContentOperationsTest extends AppTestBase {

    /** Types the text over the focused field's text and presses the dialog's OK. */
    private void answer(DialogPane pane, String text) {
        // Ctrl+A first, so the typed text replaces any prefilled value instead of being appended.
        push(KeyCode.CONTROL, KeyCode.A).write(text);
        clickOn(pane.lookupButton(ButtonType.OK));
    }

    /** The text of the program's message dialog once it shows, after pressing its OK. */
    private String message() throws Exception {
        waitUntil(() -> app.getDialog() != null && app.getDialog().isShowing());
        DialogPane pane = app.getDialog().getDialogPane();
        // Joins header and label text, so a server refusal reads "エラー: 同名のコンテンツが存在します。" while a
        // local one carries the operation's name as header; the cast expects the message dialog's
        // content to be a Label.
        String text = pane.getHeaderText() + ": " + ((Label) pane.getContent()).getText();
        // Pressing OK closes the dialog before the caller goes on.
        clickOn(pane.lookupButton(ButtonType.OK));
        return text;
    }

    private void waitIdle() throws Exception {
        waitUntil(() -> !app.isProgressVisible());
    }

    private OperationHistory lastHistory(ApiOperation operation) {
        List<OperationHistory> rows = historyRows(operation);
        // Takes the last row of the operation as the latest; null when none was recorded.
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    private String clipboard() throws Exception {
        // The system clipboard is read on the FX application thread, and get blocks until that
        // read returns.
        return WaitForAsyncUtils.asyncFx(() -> Clipboard.getSystemClipboard().getString()).get();
    }

    /**
     * The first click replaces the selection and each later title is added with Ctrl; at least one
     * title is needed.
     */
    private void select(String... titles) {
        clickOn(rowOf(titles[0]));
        for (int i = 1; i < titles.length; i++) {
            press(KeyCode.CONTROL).clickOn(rowOf(titles[i])).release(KeyCode.CONTROL);
        }
    }

    @Test
    public void createFolderFromMenusAndClashes() throws Exception {
        loginAsTaro();
        assertTrue(menuItemDisabled("ファイル", "フォルダ作成"));   // not at the top
        openRow("Taro Personal");
        // a blank name sends nothing and leaves the program usable
        clickText("ファイル", "フォルダ作成");
        // Only spaces count as blank: nothing is sent and no history row appears.
        answer(dialogPane("フォルダ名を入力して下さい。"), "   ");
        waitIdle();
        assertFalse(app.isProgressVisible());
        assertTrue(historyRows(ApiOperation.CREATE_FOLDER).isEmpty());
        clickText("ファイル", "フォルダ作成");
        answer(dialogPane("フォルダ名を入力して下さい。"), "報告書");
        waitUntil(() -> shownTitles().contains("報告書") && !app.isProgressVisible());
        // The stub stores the new content as a folder.
        assertEquals("FOLDER", stub.find("Taro Personal", "報告書").type());
        assertEquals("0", lastHistory(ApiOperation.CREATE_FOLDER).result);
        assertEquals("/Taro Personal/報告書", lastHistory(ApiOperation.CREATE_FOLDER).content_path);

        // the list's context menu; a name the list shows is refused before the server is asked
        rightClickOnMain(listView());
        clickText("フォルダ作成");
        answer(dialogPane("フォルダ名を入力して下さい。"), "報告書");
        // The list already shows this title, so the program refuses it and the history count stays
        // at one.
        assertEquals("フォルダ作成: 同名のコンテンツが存在します。", message());
        waitIdle();
        assertEquals(1, historyRows(ApiOperation.CREATE_FOLDER).size());

        // a name only the server has: its 409, then the list reloads
        createFolderElsewhere("Taro Personal", "", "議事録");
        rightClickOnMain(listView());
        clickText("フォルダ作成");
        answer(dialogPane("フォルダ名を入力して下さい。"), "議事録");
        assertEquals("エラー: 同名のコンテンツが存在します。", message());
        waitUntil(() -> shownTitles().contains("議事録") && !app.isProgressVisible());
        // After the 409 the list reloads and holds the title exactly once.
        assertEquals(1, shownTitles().stream().filter("議事録"::equals).count());
        OperationHistory refused = lastHistory(ApiOperation.CREATE_FOLDER);
        // A refused request is kept with result "1", the server's 409 and the path that was asked
        // for.
        assertEquals("1", refused.result);
        assertEquals(409, refused.result_code);
        assertEquals("/Taro Personal/議事録", refused.content_path);
    }

    @Test
    public void renameFromContextMenuAndRefusals() throws Exception {
        loginAsTaro();
        openRow("Taro Personal");
        rightClickOnRow("memo.txt");
        clickText("名前を変更");
        answer(dialogPane("新しい名前を入力して下さい。"), "買い物.txt");
        waitUntil(() -> shownTitles().contains("買い物.txt") && !app.isProgressVisible());
        // The stub has the content under its new title only.
        assertNull(stub.find("Taro Personal", "memo.txt"));
        assertNotNull(stub.find("Taro Personal", "買い物.txt"));
        assertEquals("0", lastHistory(ApiOperation.RENAME).result);
        assertEquals("/Taro Personal/買い物.txt", lastHistory(ApiOperation.RENAME).content_path);

        // a title the list shows: refused without asking the server
        rightClickOnRow("買い物.txt");
        clickText("名前を変更");
        answer(dialogPane("新しい名前を入力して下さい。"), "資料");
        assertEquals("名前を変更: 同名のコンテンツが存在します。", message());
        // Refused locally: no second rename row.
        assertEquals(1, historyRows(ApiOperation.RENAME).size());

        // a title only the server has: 409, the list keeps the old title and reloads
        createFolderElsewhere("Taro Personal", "", "予定");
        rightClickOnRow("買い物.txt");
        clickText("名前を変更");
        answer(dialogPane("新しい名前を入力して下さい。"), "予定");
        assertEquals("エラー: 同名のコンテンツが存在します。", message());
        waitUntil(() -> shownTitles().contains("予定") && !app.isProgressVisible());
        // The old title stays in place and the reload adds the folder made elsewhere at the end.
        assertEquals(List.of("資料", "買い物.txt", "Example Site", "予定"), shownTitles());
        assertEquals(409, lastHistory(ApiOperation.RENAME).result_code);

        // a folder whose files were listed, renamed: a file in it still downloads
        openRow("資料");
        clickOn("#mBackButton");
        waitUntil(() -> "Taro Personal".equals(contentList().getCurrentContent().title));
        rightClickOnRow("資料");
        clickText("名前を変更");
        answer(dialogPane("新しい名前を入力して下さい。"), "X");
        waitUntil(() -> shownTitles().contains("X") && !app.isProgressVisible());
        openRow("X");
        // Deleting any earlier copy makes the length check below wait for a fresh download.
        File file = new File(app.settings.downloadDirectory, "agenda.txt");
        file.delete();
        sleep(1000);   // a new double-click, not the 3rd and 4th clicks of the one that opened the folder
        doubleClickOn(rowOf("agenda.txt"));
        waitUntil(() -> app.getDialog() != null && app.getDialog().isShowing());
        clickOn(app.getDialog().getDialogPane().lookupButton(ButtonType.OK));
        // The download completes with the full body stored under the renamed folder's path
        // "X/agenda.txt".
        waitUntil(() -> file.length() == stub.find("Taro Personal", "X/agenda.txt").body().length);

        // the read-only syncpoint refuses (403): the list still shows the title the server has
        clickOn("#mPrevButton");
        waitUntil(() -> contentList().getCurrentContent() == null);
        openRow("Archive");
        rightClickOnRow("policy.txt");
        clickText("名前を変更");
        answer(dialogPane("新しい名前を入力して下さい。"), "rules.txt");
        // The read-only syncpoint answers 403 and the program shows the error.
        assertTrue(message().startsWith("エラー: 権限がありません。"));
        waitIdle();
        assertEquals(List.of("2024", "policy.txt"), shownTitles());
        assertEquals(403, lastHistory(ApiOperation.RENAME).result_code);
        // The history keeps the title that was asked for, not the one the server kept.
        assertEquals("rules.txt", lastHistory(ApiOperation.RENAME).title);
    }

    @Test
    public void deleteOneFromFileMenuAndSeveralFromContextMenu() throws Exception {
        loginAsTaro();
        openRow("Taro Personal");
        select("memo.txt");
        clickText("ファイル", "削除");
        // A single delete names the content in the confirm header.
        clickOn(dialogPane("memo.txt を削除してもよろしいですか？").lookupButton(ButtonType.OK));
        waitUntil(() -> !shownTitles().contains("memo.txt") && !app.isProgressVisible());
        assertNull(stub.find("Taro Personal", "memo.txt"));

        select("資料", "Example Site");
        rightClickOnRow("Example Site");
        clickText("削除");
        DialogPane confirm = dialogPane("以下の 2 コンテンツを削除してもよろしいですか？");
        // For several contents the confirm body lists each title followed by a line break.
        assertEquals("資料\nExample Site\n", confirm.getContentText());
        clickOn(confirm.lookupButton(ButtonType.OK));
        waitUntil(() -> shownTitles().isEmpty() && !app.isProgressVisible());
        assertEquals(List.of(), stub.children("Taro Personal", ""));
        // Successful deletes are recorded one row per content, in the order they were sent.
        assertEquals(List.of("memo.txt", "資料", "Example Site"),
                historyRows(ApiOperation.DELETE).stream().filter(h -> "0".equals(h.result)).map(h -> h.title).collect(Collectors.toList()));

        // the read-only syncpoint refuses: the content stays
        clickOn("#mPrevButton");
        waitUntil(() -> contentList().getCurrentContent() == null);
        openRow("Archive");
        select("policy.txt");
        clickText("ファイル", "削除");
        clickOn(dialogPane("policy.txt を削除してもよろしいですか？").lookupButton(ButtonType.OK));
        // A 403 leaves the content both in the list and in the stub.
        assertTrue(message().startsWith("エラー: 権限がありません。"));
        waitIdle();
        assertTrue(shownTitles().contains("policy.txt"));
        assertNotNull(stub.find("Archive", "policy.txt"));
        assertEquals(403, lastHistory(ApiOperation.DELETE).result_code);
    }

    @Test
    public void copyAndPasteMoveThenCopyThenClash() throws Exception {
        loginAsTaro();
        openRow("Taro Personal");
        Item memo = stub.find("Taro Personal", "memo.txt");
        select("memo.txt");
        clickText("編集", "コピー");
        // The clipboard holds one "syncpointId:contentId" entry per content.
        assertEquals(memo.syncpointId() + ":" + memo.id(), clipboard());
        openRow("資料");
        clickText("編集", "ペースト");
        pressButton(dialogPane("memo.txt を移動またはコピーしますか？"), "移動");
        waitUntil(() -> shownTitles().contains("memo.txt") && !app.isProgressVisible());
        assertNull(stub.find("Taro Personal", "memo.txt"));
        // A move keeps the content's id; only its place in the stub changes.
        assertEquals(memo.id(), stub.find("Taro Personal", "資料/memo.txt").id());
        assertEquals("0", lastHistory(ApiOperation.MOVE).result);

        // two contents copied into a folder of another syncpoint
        Item agenda = stub.find("Taro Personal", "資料/agenda.txt");
        Item minutes = stub.find("Taro Personal", "資料/minutes.txt");
        select("agenda.txt", "minutes.txt");
        clickText("編集", "コピー");
        // Several contents are joined with commas, each with its syncpoint id, here 1.
        assertEquals("1:" + agenda.id() + ",1:" + minutes.id(), clipboard());
        clickOn("#mPrevButton");
        waitUntil(() -> contentList().getCurrentContent() == null);
        openRow("Team Shared");
        openRow("Projects");
        clickText("編集", "ペースト");
        pressButton(dialogPane("以下の 2 コンテンツを移動またはコピーしますか？"), "コピー");
        waitUntil(() -> shownTitles().contains("minutes.txt") && !app.isProgressVisible());
        // The copy in the other syncpoint has the same body hash and the source stays.
        assertEquals(agenda.bodySha1(), stub.find("Team Shared", "Projects/agenda.txt").bodySha1());
        assertNotNull(stub.find("Taro Personal", "資料/agenda.txt"));
        // One copy row per content.
        assertEquals(2, historyRows(ApiOperation.COPY).size());

        // the same names again: 409, nothing copied
        clickText("編集", "ペースト");
        pressButton(dialogPane("以下の 2 コンテンツを移動またはコピーしますか？"), "コピー");
        assertEquals("エラー: 同名のコンテンツが存在します。", message());
        waitIdle();
        // The refused paste leaves the list as it was.
        assertEquals(List.of("plan.txt", "Design", "agenda.txt", "minutes.txt"), shownTitles());
        // Both contents of the second paste are recorded as refused.
        assertEquals(List.of("1", "1"), historyRows(ApiOperation.COPY).subList(2, 4).stream().map(h -> h.result).collect(Collectors.toList()));
        assertEquals(409, lastHistory(ApiOperation.COPY).result_code);
    }

    @Test
    public void pasteRulesOfTheClipboardForm() throws Exception {
        loginAsTaro();
        openRow("Team Shared");
        Item readme = stub.find("Team Shared", "readme.txt");
        Item memo = stub.find("Taro Personal", "memo.txt");
        // Three clipboard forms: a plain title, a bare id, and "syncpoint:id"; paste is enabled
        // only for text with a colon.
        for (String text : new String[] { "readme.txt", readme.id(), memo.syncpointId() + ":" + memo.id() }) {
            interact(() -> {
                ClipboardContent content = new ClipboardContent();
                content.putString(text);
                Clipboard.getSystemClipboard().setContent(content);
            });
            assertEquals(!text.contains(":"), menuItemDisabled("編集", "ペースト"), text);
        }
        // a content of a syncpoint not loaded yet: known by its ids only
        clickText("編集", "ペースト");
        pressButton(dialogPane("1 コンテンツを移動またはコピーしますか？"), "コピー");
        waitUntil(() -> shownTitles().contains("memo.txt") && !app.isProgressVisible());
        assertNotNull(stub.find("Taro Personal", "memo.txt"));
        assertEquals(memo.bodySha1(), stub.find("Team Shared", "memo.txt").bodySha1());

        select("readme.txt");
        clickText("編集", "コピー");
        // Copying then pasting into the same folder brings no dialog; the pause gives a wrong
        // dialog time to appear.
        clickText("編集", "ペースト");   // into the folder it is in: nothing to do
        sleep(500);
        assertTrue(lookup(".dialog-pane").tryQuery().isEmpty());

        // rows dragged onto a folder row
        drag(rowOf("readme.txt")).dropTo(rowOf("Projects"));
        pressButton(dialogPane("readme.txt を移動またはコピーしますか？"), "移動");
        waitUntil(() -> !shownTitles().contains("readme.txt") && !app.isProgressVisible());
        assertEquals(readme.id(), stub.find("Team Shared", "Projects/readme.txt").id());
        assertEquals("0", lastHistory(ApiOperation.MOVE).result);
    }

    @Test
    public void publicUrlIssuedAndRefusals() throws Exception {
        loginAsTaro();
        openRow("Taro Personal");
        select("memo.txt");
        clickText("ファイル", "公開URLを発行");
        DialogPane pane = dialogPane("公開URLを発行");
        // The browse count field is the text field held directly by a VBox, which tells it from
        // the text fields inside the date and time controls.
        TextField browse = from(pane).lookup((Node n) -> n instanceof TextField && n.getParent() instanceof VBox).query();
        LocalDateTextField date = from(pane).lookup((Node n) -> n instanceof LocalDateTextField).query();
        LocalTimeTextField time = from(pane).lookup((Node n) -> n instanceof LocalTimeTextField).query();
        // Defaults: 10 browses, a date seven days ahead and no time.
        assertEquals("10", browse.getText());
        assertEquals(LocalDate.now().plusDays(7), date.getLocalDate());
        assertNull(time.getLocalTime());

        // Non-digits are dropped, so "x0" leaves "0".
        clickOn(browse).push(KeyCode.CONTROL, KeyCode.A).write("x0");   // digits only
        assertEquals("0", browse.getText());
        // Zero browses is refused and the dialog stays open.
        clickOn(pane.lookupButton(ButtonType.OK));
        assertTrue(pane.getScene().getWindow().isShowing());
        clickOn(browse).push(KeyCode.CONTROL, KeyCode.A).write("3");
        // Yesterday is refused; so are today with no time and today at 00:00, already past.
        typeInto(pane, date, MainApplication.DATE_FORMATTER.format(LocalDate.now().minusDays(1)));
        assertEquals(LocalDate.now().minusDays(1), date.getLocalDate());
        clickOn(pane.lookupButton(ButtonType.OK));
        assertTrue(pane.getScene().getWindow().isShowing());
        typeInto(pane, date, MainApplication.DATE_FORMATTER.format(LocalDate.now()));   // a date alone: after today
        clickOn(pane.lookupButton(ButtonType.OK));
        assertTrue(pane.getScene().getWindow().isShowing());
        typeInto(pane, time, "00:00");   // today at a time already past
        assertEquals(LocalTime.MIDNIGHT, time.getLocalTime());
        clickOn(pane.lookupButton(ButtonType.OK));
        assertTrue(pane.getScene().getWindow().isShowing());
        // None of the refused inputs sent a request.
        assertTrue(historyRows(ApiOperation.ADHOC_URL).isEmpty());

        // Two days ahead with a password is accepted.
        typeInto(pane, date, MainApplication.DATE_FORMATTER.format(LocalDate.now().plusDays(2)));
        assertEquals(LocalDate.now().plusDays(2), date.getLocalDate());
        clickOn(from(pane).lookup((Node n) -> n instanceof PasswordField).queryAs(PasswordField.class)).write("pw");
        clickOn(pane.lookupButton(ButtonType.OK));
        // The issued URL shows in a text area of a new dialog.
        waitUntil(() -> lookup((Node n) -> n instanceof TextArea).tryQuery().isPresent());
        DialogPane issued = dialogPane("公開URLを発行");
        String text = from(issued).lookup((Node n) -> n instanceof TextArea).queryAs(TextArea.class).getText();
        // The text is the title, a line break and the public URL ending in 40 hex digits.
        assertTrue(text.matches("memo\\.txt\\R" + "https://32b\\.veltaria\\.biz/adhoc/[0-9a-f]{40}"), text);
        clickText("クリップボードにコピー");
        // The copy button puts that same text on the clipboard.
        assertEquals(text, clipboard());
        clickOn(issued.lookupButton(ButtonType.CLOSE));
        assertEquals("0", lastHistory(ApiOperation.ADHOC_URL).result);

        // the context menu of a URL content, the settings' defaults
        rightClickOnRow("Example Site");
        clickText("公開URLを発行");
        // OK with the untouched defaults is enough to issue a second URL.
        clickOn(dialogPane("公開URLを発行").lookupButton(ButtonType.OK));
        waitUntil(() -> historyRows(ApiOperation.ADHOC_URL).size() == 2);
        assertEquals("Example Site", lastHistory(ApiOperation.ADHOC_URL).title);
    }

    /** Types the text into the date or time field, then leaves the field as a user does. */
    private void typeInto(DialogPane pane, Node field, String text) {
        // The date or time control edits through an inner text field; the click on the password
        // field then moves focus away, and the typed value is read only at that point, as the date
        // assertions after each call show.
        clickOn(from(field).lookup(".text-field").queryAs(TextField.class)).push(KeyCode.CONTROL, KeyCode.A).write(text);
        clickOn(from(pane).lookup((Node n) -> n instanceof PasswordField).queryAs(PasswordField.class));
    }
}
