package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import jp.veltaria.api.model.Content;
import jp.veltaria.contentmanager.controller.ContentListController;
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
        stub.reset();
        stub.setUpdateInfo(null);
        deleteTree(new File(MainApplication.APPLICATION_HOME));
        launch();
    }

    @AfterEach
    public void stopProgram() throws Exception {
        quit();
    }

    /** Starts the program again on the same home folder. */
    protected void launch() throws Exception {
        Stage stage = FxToolkit.registerPrimaryStage();
        app = (MainApplication) FxToolkit.setupApplication(MainApplication.class);
        FxToolkit.setupFixture(stage::toFront);
    }

    protected void quit() throws Exception {
        if (app != null) {
            FxToolkit.cleanupStages();
            FxToolkit.cleanupApplication(app);
            app = null;
        }
    }

    protected static void deleteTree(File dir) throws Exception {
        if (dir.exists()) {
            try (var paths = Files.walk(dir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    protected void login(String displayName, String user, String password) throws Exception {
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
        waitUntil(() -> contentList() != null && lookup("#mContentListView").tryQuery().isPresent()
                && !listView().getItems().isEmpty() && !app.isProgressVisible());
    }

    protected void assertListed(String title) {
        assertTrue(listView().getItems().stream().anyMatch(c -> title.equals(c.title)), title + " in " + listView().getItems());
    }
}
