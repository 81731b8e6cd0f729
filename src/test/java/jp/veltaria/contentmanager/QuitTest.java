/*
 * Quits through the File menu by keyboard, waits for the JavaFX application thread to end, then
 * checks the local database. Load-all mode is turned on first, so the whole tree is in memory when
 * quitting. The test expects quitting to store all of it under the session id that was read
 * beforehand.
 */
package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Robot;
import java.awt.event.KeyEvent;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

/** Quit (the JavaFX platform ends with it: the last test of its JVM). */
public class QuitTest extends AppTestBase {

    @Test
    public void quitStoresSessionContentsAndEnds() throws Exception {
        loginAsTaro();
        SettingsTest.turnOnLoadAll(this);
        // Read before quitting, since the application object cannot be asked for it afterwards.
        String session = app.session.id.toString();
        // File > 終了 by the keyboard; Enter through the AWT robot: TestFX would wait for the ended platform
        clickText("ファイル");
        // Types DOWN until the focused menu item holds 終了, at most 20 times. A changed menu then
        // ends the loop instead of hanging it, and the wrong item makes the assertions below fail.
        for (int i = 0; i < 20 && !lookup(".menu-item").match(Node::isFocused).tryQuery()
                .map(n -> from(n).lookup("終了").tryQuery().isPresent()).orElse(false); i++) {
            type(KeyCode.DOWN);
        }
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
        // Polls every 100 ms, at most 150 times (about 15 seconds), until no thread of that name
        // is left.
        for (int i = 0; i < 150 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("JavaFX Application Thread")); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("JavaFX Application Thread")).count());
        app = null;
        // The 18 rows are the same count that logging out stores in load-all mode; one deep file
        // is checked by its full path.
        assertEquals(18, SettingsTest.db("select count(*) from contents where session_id = ?", session));
        assertEquals(1, SettingsTest.db("select count(*) from contents where session_id = ? and content_path = '/Team Shared/Projects/Design/logo.txt'", session));
    }
}
