/*
 * Drives the program's upload, download and design-template flows through its UI and checks the
 * results in three places: the `stub` server's contents, the files written under `local`, and the
 * operation history. Each test logs in as Taro and opens a row. It then starts a transfer by a
 * drop, a paste, a double click or a context menu item. The TransferTestBase helpers find each
 * dialog by its header, answer it and wait until `app.isProgressVisible()` turns false. Only then
 * does the test assert, so every check sees a finished transfer.
 */
package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.KeyCode;

import jp.veltaria.app.def.URLLinkFormat;
import jp.veltaria.contentmanager.def.ApiOperation;

import org.junit.jupiter.api.Test;

/** Upload, download, design templates, through the program against the stub. */
public class TransferTest extends TransferTestBase {

    @Test
    public void uploadByDropAndPaste() throws Exception {
        // The dotfile is expected to be refused, which continuePast checks by name. The 80 files
        // under "many" give the cancel step below enough work that 中止 lands before everything is
        // sent.
        write("tree/a.txt", "A\n");
        write("tree/sub/b.txt", "B\n");
        write("tree/.hidden", "h");
        for (int i = 0; i < 80; i++) {
            write("many/f" + i + ".txt", "f" + i);
        }
        loginAsTaro();
        openRow("Taro Personal");

        // Dropping on the 資料 row uploads into that folder, which is why the server path of b.txt
        // starts with "資料/tree".
        drop(rowOf("資料"), new File(local, "tree"));
        continuePast("tree/.hidden");
        String listed = confirm(true);
        // The confirmation lists the dropped folder first and each folder before its own files,
        // for example "tree/sub" followed by "tree/sub/b.txt".
        assertTrue(listed.startsWith("tree\n") && listed.contains("tree/sub\ntree/sub/b.txt\n") && listed.contains("tree/a.txt\n"), listed);
        assertEquals(sha1(new File(local, "tree/sub/b.txt")), stub.find("Taro Personal", "資料/tree/sub/b.txt").bodySha1());
        // Four matches the four entries listed (tree, tree/sub, tree/a.txt, tree/sub/b.txt), since
        // the refused .hidden is not among them.
        assertEquals(4, history(ApiOperation.UPLOAD, "0").size());

        // A drop on the list itself, not on a row, targets the folder being shown. Here that is
        // the "Taro Personal" top level, as the server path "d.txt" checked below shows for the
        // paste.
        drop(listView(), write("c.txt", "C\n"));
        confirm(true);
        assertListed("c.txt");

        paste(write("d.txt", "D\n"));
        confirm(true);
        assertListed("d.txt");
        assertEquals(sha1(new File(local, "d.txt")), stub.find("Taro Personal", "d.txt").bodySha1());

        // the progress dialog's 中止 stops the upload
        drop(listView(), new File(local, "many"));
        // The list dialog is answered with a bare OK rather than through confirm, because confirm
        // would wait for the transfer to end before 中止 could be pressed.
        press(dialog("アップロードします"), ButtonType.OK);
        pressButton(dialogPane("アップロード中..."), "中止");
        waitUntil(() -> !app.isProgressVisible());
        // The "many" folder is expected to exist even though the upload was stopped.
        assertListed("many");
        // The two samples one second apart must agree, which shows that no file keeps arriving
        // after the abort. The second check shows the abort came before all 80 were sent.
        Thread.sleep(1000);
        int sent = stub.children("Taro Personal", "many").size();
        Thread.sleep(1000);
        assertEquals(sent, stub.children("Taro Personal", "many").size());
        assertTrue(sent < 80, sent + " sent");

        openRow("資料");
        assertListed("tree");
    }

    @Test
    public void downloadFilesFoldersAndUrl() throws Exception {
        File dest = new File(local, "dl");
        dest.mkdirs();
        loginAsTaro();
        app.saveDownloadSettings(new File(local, "asked").getAbsolutePath(), true, URLLinkFormat.URL);
        openRow("Taro Personal");

        // asked for the folder, which is saved as the download folder
        doubleClickOn(rowOf("memo.txt"));
        press(dialog("ダウンロードします"), ButtonType.OK);
        chooseFolder(dest);
        waitUntil(() -> !app.isProgressVisible());
        assertEquals("milk\neggs\n", Files.readString(new File(dest, "memo.txt").toPath()));
        assertEquals(dest.getAbsolutePath(), app.settings.downloadDirectory);

        app.saveDownloadSettings(dest.getAbsolutePath(), false, URLLinkFormat.URL);
        clickOn(rowOf("資料"));
        // Ctrl-clicks add memo.txt and Example Site to the 資料 row already selected, so three rows
        // go in one download.
        press(KeyCode.CONTROL).clickOn(rowOf("memo.txt")).clickOn(rowOf("Example Site")).release(KeyCode.CONTROL);
        rightClickOnRow("memo.txt");
        clickText("ダウンロード");
        String listed = confirmDownload(false);
        assertTrue(listed.startsWith("保存先フォルダ: " + dest.getAbsolutePath() + "\n"), listed);
        assertTrue(listed.contains("資料/old") && listed.contains("Example Site"), listed);
        assertEquals(stub.find("Taro Personal", "資料/agenda.txt").bodySha1(), sha1(new File(dest, "資料/agenda.txt")));
        assertEquals(stub.find("Taro Personal", "資料/minutes.txt").bodySha1(), sha1(new File(dest, "資料/minutes.txt")));
        assertTrue(new File(dest, "資料/old").isDirectory());
        assertEquals("milk\neggs\n", Files.readString(new File(dest, "memo(1).txt").toPath()));
        // The URL row becomes an Internet Shortcut file with CRLF line ends, matching the
        // URLLinkFormat.URL setting.
        assertEquals("[InternetShortcut]\r\nURL=https://www.example.com/", Files.readString(new File(dest, "Example Site.url").toPath()));
        assertEquals(7, history(ApiOperation.DOWNLOAD, "0").size());

        // overwrite on: the same name is written again
        Files.writeString(new File(dest, "memo.txt").toPath(), "edited here\n");
        doubleClickOn(rowOf("memo.txt"));
        confirmDownload(true);
        assertEquals("milk\neggs\n", Files.readString(new File(dest, "memo.txt").toPath()));
        assertTrue(!new File(dest, "memo(2).txt").exists());
    }

    @Test
    public void designTemplates() throws Exception {
        File dest = new File(local, "tpl");
        dest.mkdirs();
        loginAsTaro();
        openRow("Team Shared");
        rightClickOnRow("Projects");
        clickText("デザインテンプレートをダウンロード");
        // The dialog lists the folders under Projects that have a template, and "Projects/Design"
        // comes first.
        Dialog<?> d = dialog("以下のフォルダコンテンツにデザインテンプレートが登録されています。");
        assertTrue(text(d).startsWith("Projects/Design\n"), text(d));
        press(d, ButtonType.OK);
        chooseFolder(dest);
        waitUntil(() -> !app.isProgressVisible());
        // The template zip is saved under the same relative folder path as on the server, as
        // design_template.zip.
        try (ZipFile zip = new ZipFile(new File(dest, "Projects/Design/design_template.zip"))) {
            assertNotNull(zip.getEntry("index.html"));
        }
        assertEquals(3, history(ApiOperation.DOWNLOAD, "0").size());

        // the folders listed for it still show all their contents
        openRow("Projects");
        assertListed("plan.txt");
        openRow("Design");
        assertListed("logo.txt");

        // waitForList lets the list reload after the back button before the next row is looked up.
        clickOn("#mPrevButton");
        waitForList();
        openRow("Taro Personal");
        rightClickOnRow("資料");
        clickText("デザインテンプレートをダウンロード");
        // 資料 has no template, so the program offers to download the folder structure only.
        // Cancelling that offer must not leave a progress display behind.
        press(dialog("デザインテンプレートが登録されていません。\nフォルダ構造のみダウンロードしますか？"), ButtonType.CANCEL);
        waitUntil(() -> !app.isProgressVisible());
    }
}
