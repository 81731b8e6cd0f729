/*
 * Test helpers for transfers. They provide a fresh local folder for each test, file writing and
 * SHA-1 hashing, a synthetic desktop drag and a clipboard paste. They also find and answer the
 * program's dialogs, type into the native folder chooser, and filter the operation history. The
 * dialog helpers rely on `app.getDialog()` giving the dialog now shown. `dialog` waits for a
 * header, `text` reads its labels and `press` or `pressButton` answers it. `confirm` does all
 * three and then waits until the progress display is gone.
 */
package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.hash.Hashing;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Labeled;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import jp.veltaria.api.ClientAPI;
import jp.veltaria.api.http.ClientApiHttpClient;
import jp.veltaria.contentmanager.db.OperationHistory;
import jp.veltaria.contentmanager.def.ApiOperation;

import org.junit.jupiter.api.BeforeEach;
import org.testfx.util.WaitForAsyncUtils;

/** Local files, drops, pastes and the transfer dialogs of uploads, downloads and design templates. */
public abstract class TransferTestBase extends AppTestBase {

    protected File local;

    @BeforeEach
    public void makeLocalFolder() throws Exception {
        // The folder is deleted and recreated before each test so files from earlier runs cannot
        // change results, such as the numbered name memo(1).txt.
        local = new File(System.getProperty("user.home"), "transfer");
        deleteTree(local);
        local.mkdirs();
    }

    /**
     * Parent folders are created as needed. The file is returned so a call can feed drop or paste
     * directly.
     */
    protected File write(String path, String text) throws Exception {
        File f = new File(local, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * Guava prints the digest as lowercase hex, the same form the stub's bodySha1 is compared in.
     */
    protected static String sha1(File f) throws Exception {
        return com.google.common.io.Files.asByteSource(f).hash(Hashing.sha1()).toString();
    }

    /** Another client of the logged-in account. */
    protected ClientAPI otherClient() {
        // It uses a new HTTP client but the app's own session, so requests act as the same
        // logged-in user.
        return new ClientAPI(new ClientApiHttpClient()).session(app.session);
    }

    /** Drags the files over or drops them on the node (a folder row, or the list) as a drag from the desktop does. */
    protected DragEvent drag(EventType<DragEvent> type, Node target, File... files) throws Exception {
        // Dragboard has no public constructor. A proxy of the toolkit clipboard interface is built
        // as its peer, and it reports only a FILES list. Every other call answers false for
        // boolean returns and null otherwise.
        Class<?> tk = Class.forName("com.sun.javafx.tk.TKClipboard");
        Object peer = Proxy.newProxyInstance(tk.getClassLoader(), new Class<?>[] { tk }, (p, m, a) -> switch (m.getName()) {
            case "hasContent" -> a[0] == DataFormat.FILES;
            case "getContent" -> a[0] == DataFormat.FILES ? List.of(files) : null;
            case "getContentTypes" -> Set.of(DataFormat.FILES);
            case "getTransferModes" -> TransferMode.COPY_OR_MOVE;
            default -> m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
        Constructor<Dragboard> c = Dragboard.class.getDeclaredConstructor(tk);
        c.setAccessible(true);
        // The Dragboard is constructed on the FX thread through asyncFx.
        Dragboard db = WaitForAsyncUtils.asyncFx(() -> c.newInstance(peer)).get();
        // The gesture source is null, as for a drag from outside the program, and the accepted
        // mode is COPY.
        DragEvent event = new DragEvent(type, db, 5, 5, 5, 5, TransferMode.COPY, null, target, null);
        Platform.runLater(() -> Event.fireEvent(target, event));
        // Waiting for FX events makes sure the target's handlers have run before the caller checks
        // for a dialog.
        WaitForAsyncUtils.waitForFxEvents();
        return event;
    }

    /**
     * Only DRAG_DROPPED is fired, with no DRAG_OVER before it, so the handler under test must take
     * the files without a prior accept.
     */
    protected void drop(Node target, File... files) throws Exception {
        drag(DragEvent.DRAG_DROPPED, target, files);
    }

    /** Copies the files to the system clipboard and pastes them with Edit > ペースト. */
    protected void paste(File... files) throws Exception {
        interact(() -> Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.FILES, List.of(files))));
        // The main stage is focused so that the Edit menu's paste acts on the main window.
        interact(() -> app.getMainStage().requestFocus());
        clickText("編集", "ペースト");
    }

    /** The program's dialog whose header contains this text. */
    protected Dialog<?> dialog(String header) throws Exception {
        // The header is matched by substring. String.valueOf turns a missing header into "null"
        // rather than throwing while polling.
        waitUntil(() -> app.getDialog() != null && app.getDialog().isShowing()
                && String.valueOf(app.getDialog().getHeaderText()).contains(header));
        return app.getDialog();
    }

    protected String text(Dialog<?> d) {
        // It joins the text of every Labeled node in the dialog content, in lookup order, with
        // newlines. Tests compare this string as the listing shown.
        return from(d.getDialogPane().getContent()).lookup((Node n) -> n instanceof Labeled).queryAll().stream()
                .map(n -> ((Labeled) n).getText()).collect(Collectors.joining("\n"));
    }

    protected void press(Dialog<?> d, ButtonType type) {
        clickOn(d.getDialogPane().lookupButton(type));
    }

    /** Continues past the list of files left out, which must be these. */
    protected void continuePast(String... ignored) throws Exception {
        Dialog<?> d = dialog("アップロードできません");
        // The comparison is by set, so order and repeats don't matter, but an extra or missing
        // name fails.
        assertEquals(Set.of(ignored), Set.of(text(d).split("\n")));
        pressButton(d.getDialogPane(), "続行");
    }

    /** Answers the upload confirmation, overwrite on or off, and waits for the transfer to end; gives the list shown. */
    protected String confirm(boolean overwrite) throws Exception {
        return confirm("アップロードします", overwrite);
    }

    protected String confirmDownload(boolean overwrite) throws Exception {
        return confirm("ダウンロードします", overwrite);
    }

    private String confirm(String header, boolean overwrite) throws Exception {
        Dialog<?> d = dialog(header);
        String listed = text(d);
        // The first check box found in the pane is set on the FX thread before OK is pressed.
        interact(() -> from(d.getDialogPane()).lookup(".check-box").queryAs(CheckBox.class).setSelected(overwrite));
        press(d, ButtonType.OK);
        waitUntil(() -> !app.isProgressVisible());
        return listed;
    }

    /** Types the folder into the native folder chooser as a user does (Home, Ctrl+L, the path, Enter). */
    protected void chooseFolder(File dir) throws Exception {
        // A bash command waits up to 20 seconds for the window titled 保存先を選択 and focuses it. It
        // then sends alt+Home, ctrl+l and the typed path, with pauses between steps. Delete
        // removes any text after the cursor before Return confirms.
        new ProcessBuilder("bash", "-c", "timeout 20 xdotool search --sync --name 保存先を選択 windowfocus --sync && sleep 0.5"
                + " && xdotool key alt+Home && sleep 0.5 && xdotool key ctrl+l && sleep 0.5 && xdotool type --delay 30 '"
                + dir.getAbsolutePath() + "' && sleep 0.5 && xdotool key Delete Return").inheritIO().start().waitFor();
    }

    protected List<OperationHistory> history(ApiOperation op, String result) {
        // Rows are kept only when their result string equals the given one exactly. The tests pass
        // "0".
        return historyRows(op).stream().filter(h -> result.equals(h.result)).collect(Collectors.toList());
    }
}
