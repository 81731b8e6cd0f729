package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import jp.veltaria.api.ClientAPI;
import jp.veltaria.api.http.ClientApiHttpClient;
import jp.veltaria.api.model.Content;
import jp.veltaria.contentmanager.controller.ContentListController;
import jp.veltaria.contentmanager.db.OperationHistory;
import jp.veltaria.contentmanager.def.ApiOperation;
import jp.veltaria.stub.StubServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The program started as its user starts it, against the stub service, with an empty home folder.
 */
public abstract class AppTestBase extends FxRobot {

    protected static final String TARO = "taro@example.com";
    protected static final String TARO_PASSWORD = "taro-pass";
    protected static final String HANAKO = "hanako@example.com";
    protected static final String HANAKO_PASSWORD = "hanako-pass";

    protected StubServer stub;
    protected MainApplication app;

    @BeforeEach
    public void startProgram() throws Exception {
        stub = StubServer.start();
        // The stub state is reset for each test, since the stub server may outlive a single test.
        stub.reset();
        stub.setUpdateInfo(null);
        // The real home folder is deleted before the launch, so each test starts with no settings,
        // database or accounts.
        deleteTree(new File(MainApplication.APPLICATION_HOME));
        launch();
    }

    @AfterEach
    public void stopProgram() throws Exception {
        quit();
    }

    /** Starts the program again on the same home folder. */
    protected void launch() throws Exception {
        // The program is started as MainApplication on the primary stage registered with TestFX,
        // and that stage is brought to the front.
        Stage stage = FxToolkit.registerPrimaryStage();
        app = (MainApplication) FxToolkit.setupApplication(MainApplication.class);
        FxToolkit.setupFixture(stage::toFront);
    }

    protected void quit() throws Exception {
        // Does nothing when already quit, so stopProgram after a test that quit itself does no
        // harm.
        if (app != null) {
            FxToolkit.cleanupStages();
            FxToolkit.cleanupApplication(app);
            app = null;
        }
    }

    protected static void deleteTree(File dir) throws Exception {
        if (dir.exists()) {
            try (var paths = Files.walk(dir.toPath())) {
                // Reverse order deletes children before their folders. Files that cannot be
                // deleted are skipped silently.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // Fails with a timeout after 15 seconds. The UI events still pending then run before the
        // test goes on.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    protected void login(String displayName, String user, String password) throws Exception {
        // The login screen may still be loading, so the test waits for its fields.
        waitUntil(() -> lookup("#userNameField").tryQuery().isPresent());
        clickOn("#displayNameField").write(displayName);
        clickOn("#userNameField").write(user);
        clickOn("#passwordField").write(password).type(KeyCode.ENTER);
    }

    /** Logs in as taro and waits for the top list of syncpoints. */
    protected void loginAsTaro() throws Exception {
        login("太郎", TARO, TARO_PASSWORD);
        waitForList();
    }

    protected ContentListController contentList() {
        return app.getCurrentController() instanceof ContentListController
                ? (ContentListController) app.getCurrentController() : null;
    }

    protected TableView<Content> listView() {
        return lookup("#mContentListView").queryTableView();
    }

    /** Waits for the content list with rows and no progress shown. */
    protected void waitForList() throws Exception {
        // Requires the content list screen, at least one row and no progress shown, so a
        // half-loaded list never passes.
        waitUntil(() -> contentList() != null && lookup("#mContentListView").tryQuery().isPresent()
                && !listView().getItems().isEmpty() && !app.isProgressVisible());
    }

    /** Whether each change of the table's items came on the UI thread, in turn. */
    protected static List<Boolean> changesOnUiThread(TableView<?> table) {
        // A thread-safe list, because the listener may run on any thread while the test thread
        // reads it.
        List<Boolean> onUiThread = new CopyOnWriteArrayList<>();
        table.getItems().addListener((ListChangeListener<Object>) c -> onUiThread.add(Platform.isFxApplicationThread()));
        return onUiThread;
    }

    protected void assertListed(String title) {
        assertTrue(listView().getItems().stream().anyMatch(c -> title.equals(c.title)), title + " in " + listView().getItems());
    }

    /** The titles of the list, in the order shown. */
    protected List<String> shownTitles() {
        return listView().getItems().stream().map(c -> c.title).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    protected TableRow<Content> rowOf(String title) {
        // Empty rows, which have no item, are skipped. query() fails when no row with this title
        // is on screen.
        return lookup(".table-row-cell").match(n -> ((TableRow<Content>) n).getItem() != null
                && title.equals(((TableRow<Content>) n).getItem().title)).query();
    }

    /** Double-clicks the syncpoint or folder row and waits for its children. */
    protected void openRow(String title) throws Exception {
        doubleClickOn(rowOf(title));
        waitUntil(() -> contentList().getCurrentContent() != null && title.equals(contentList().getCurrentContent().title)
                && !app.isProgressVisible());
    }

    /**
     * Gives the X input focus back to the main window, as a window manager does when a dialog closes: under Xvfb
     * without one it stays with the closed dialog, and every popup (menus, context menus) then hides at once.
     */
    protected void refocus() {
        interact(() -> app.getMainStage().requestFocus());
    }

    protected void rightClickOnMain(Node node) {
        refocus();
        rightClickOn(node);
    }

    /**
     * Right-clicks the row with this title, the main window focused first: with the X input focus on the root window
     * (after the native folder chooser), GTK counts the window under the pointer as focused, that window loses it to
     * the context menu shown under the pointer, and the menu hides at once.
     */
    protected void rightClickOnRow(String title) {
        rightClickOnMain(rowOf(title));
    }

    /** Clicks each text in turn: a menu, then its item (or a context menu item). */
    protected void clickText(String... texts) throws Exception {
        for (String text : texts) {
            // Only visible labels match, so a hidden item with the same text is not clicked. The
            // test waits for each text, since menus open asynchronously.
            Predicate<Node> match = n -> n instanceof Labeled && text.equals(((Labeled) n).getText()) && n.isVisible();
            waitUntil(() -> lookup(match).tryQuery().isPresent());
            Node node = lookup(match).query();
            // Only nodes in the main window need the focus given back; nodes in dialogs are
            // clicked as they are.
            if (node.getScene().getWindow() == app.getMainStage()) {
                refocus();
            }
            clickOn(node);
        }
    }

    /**
     * Opens the menu, then chooses its item with the keyboard: on a bare X server (no window manager) clicks on
     * menus stop reaching them once a modal stage without owner (the settings window) has been closed.
     */
    protected void chooseMenu(String menu, String item) throws Exception {
        clickText(menu);
        chooseItem(item);
    }

    /** Chooses the item of the menu or choice box popup shown, with the keyboard. */
    protected void chooseItem(String item) {
        // Gives up after 20 DOWN presses with an AssertionError naming the item.
        for (int i = 0; i < 20; i++) {
            type(KeyCode.DOWN);
            Node focused = lookup(".menu-item").match(Node::isFocused).tryQuery().orElse(null);
            if (focused != null && item.equals(from(focused).lookup(".label").queryLabeled().getText())) {
                type(KeyCode.ENTER);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Opens the menu and tells whether the item is disabled, then closes the menu. */
    protected boolean menuItemDisabled(String menu, String item) throws Exception {
        clickText(menu);
        // Fails when no menu with this title has the item.
        boolean disabled = lookup(".menu-bar").queryAllAs(MenuBar.class).stream().flatMap(b -> b.getMenus().stream())
                .filter(m -> menu.equals(m.getText())).flatMap(m -> m.getItems().stream())
                .filter(i -> item.equals(i.getText())).findFirst().orElseThrow().isDisable();
        // Escape closes the menu again so it does not catch the next input.
        type(KeyCode.ESCAPE);
        return disabled;
    }

    /** The dialog on screen whose header starts with this text. */
    protected DialogPane dialogPane(String header) throws Exception {
        // String.valueOf turns a missing header into "null", so a dialog without a header never
        // fails the match.
        Predicate<Node> match = p -> String.valueOf(((DialogPane) p).getHeaderText()).startsWith(header);
        waitUntil(() -> lookup(".dialog-pane").match(match).tryQuery().isPresent());
        return lookup(".dialog-pane").match(match).query();
    }

    protected void pressButton(DialogPane pane, String text) {
        clickOn(from(pane).lookup((Node n) -> n instanceof Button && text.equals(((Button) n).getText())).queryButton());
    }

    /** Another client of the logged-in account creates a folder in the stub (the program is not told). */
    protected void createFolderElsewhere(String syncpoint, String path, String name) {
        StubServer.Item folder = stub.find(syncpoint, path);
        // A separate client with the program's session tokens; the call blocks until the stub
        // answers.
        new ClientAPI(new ClientApiHttpClient()).session(app.session)
                .post_syncpoints_contents_body(folder.syncpointId(), folder.id(), null, name, true, true).toBlocking().single();
    }

    protected List<OperationHistory> historyRows(ApiOperation operation) {
        return app.loadAllOperationHistory().stream().filter(h -> h.operation == operation).collect(Collectors.toList());
    }
}
