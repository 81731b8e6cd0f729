package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J24 quit (the JavaFX platform ends with it: the last test of its JVM). */
public class QuitTest extends AppTestBase {

    @Test
    public void quitStoresSessionContentsAndEnds() throws Exception {
        loginAsTaro();
        SettingsTest.turnOnLoadAll(this);
        String session = app.session.id.toString();
        chooseMenu("ファイル", "終了");
        for (int i = 0; i < 150 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("JavaFX Application Thread")); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("JavaFX Application Thread")).count());
        app = null;
        assertEquals(18, SettingsTest.db("select count(*) from contents where session_id = ?", session));
        assertEquals(1, SettingsTest.db("select count(*) from contents where session_id = ? and content_path = '/Team Shared/Projects/Design/logo.txt'", session));
    }
}
