/*
 * Tests the rules behind uploads and downloads. These cover exclude patterns and invalid names,
 * the two size limits, the overwrite option, skipping an unchanged body, .url and .webloc
 * conversion, refusal on a read-only syncpoint, download names kept inside the target folder, and
 * removal of a download whose body does not match. Each test prepares local files or changes made
 * by another client, drives the program, then checks the server items and the operation history.
 */
package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.DragEvent;

import jp.veltaria.app.def.URLLinkFormat;
import jp.veltaria.contentmanager.db.OperationHistory;
import jp.veltaria.contentmanager.def.ApiOperation;
import jp.veltaria.stub.StubServer.Item;

import org.junit.jupiter.api.Test;

/** The rules uploads, downloads and design templates rest on: which files go, how, under which names, and the checks on what arrives. */
public class TransferRulesTest extends TransferTestBase {

    /**
     * The server-side body of an item in the personal syncpoint, decoded as a string.
     */
    private String body(String path) {
        return new String(stub.find("Taro Personal", path).body());
    }

    @Test
    public void excludePatternsAndInvalidNamesAreLeftOut() throws Exception {
        // 196 characters plus ".txt" make exactly 200 and are kept; the 201-character name is
        // refused.
        String name200 = "i".repeat(196) + ".txt";
        for (String name : List.of("keep.txt", "x.tmp", "~$doc.docx", "report(1).txt", "report(12).txt", ".hidden",
                "a?b.txt", "back\\slash.txt", name200, "i" + name200)) {
            write("in/" + name, name);
        }
        loginAsTaro();
        // "*.tmp" drops x.tmp and "~$*" drops ~$doc.docx. "report(?).txt" drops report(1).txt but
        // keeps report(12).txt, because "?" matches one character.
        app.saveTransferSettings("*.tmp\n~$*\nreport(?).txt\n", true); // one pattern a line, as the settings window keeps them
        openRow("Taro Personal");
        drop(listView(), new File(local, "in"));
        // These names are refused one by one: a leading dot, "?", a backslash, and 201 characters.
        continuePast("in/.hidden", "in/a?b.txt", "in/back\\slash.txt", "in/i" + name200);
        Dialog<?> d = dialog("アップロードします");
        // Four entries: the folder "in" and its three files that pass.
        assertEquals("以下の4ファイルをアップロードします。", d.getHeaderText());
        for (String listed : List.of("in\n", "in/keep.txt\n", "in/report(12).txt\n", "in/" + name200 + "\n")) {
            assertTrue(text(d).contains(listed), listed + " in " + text(d));
        }
        // Cancelling sends nothing, so not even the folder appears on the server.
        press(d, ButtonType.CANCEL);
        waitUntil(() -> !app.isProgressVisible());
        assertNull(stub.find("Taro Personal", "in"));
    }

    @Test
    public void largeFilesGoThroughTheFileRepositoryAndTooLargeAreLeftOut() throws Exception {
        // A fixed seed gives the same random bytes on each run.
        byte[] bytes = new byte[70 * 1024]; // over upload_filesize_limit (64 KiB)
        new Random(1).nextBytes(bytes);
        File large = new File(local, "large.bin");
        Files.write(large.toPath(), bytes);
        File tooLarge = new File(local, "too-large.bin");
        try (RandomAccessFile f = new RandomAccessFile(tooLarge, "rw")) {
            // setLength makes a file of 10 MiB plus one byte without writing its contents.
            f.setLength(10485760 + 1); // over file_repository_filesize_limit
        }
        loginAsTaro();
        openRow("Taro Personal");
        drop(listView(), large, tooLarge);
        continuePast("too-large.bin");
        confirm(true);
        // Compares SHA-1 hashes, since the file is too large to compare as text.
        assertEquals(sha1(large), stub.find("Taro Personal", "large.bin").bodySha1());
        assertNull(stub.find("Taro Personal", "too-large.bin"));
        assertListed("large.bin");
    }

    @Test
    public void overwriteOptionAndSameSha1() throws Exception {
        File memo = write("memo.txt", "changed\n");
        loginAsTaro();
        openRow("Taro Personal");
        drop(listView(), memo);
        // With overwrite off the server body stays as it was; with it on the body is replaced.
        confirm(false);
        assertEquals("milk\neggs\n", body("memo.txt"));
        drop(listView(), memo);
        confirm(true);
        assertEquals("changed\n", body("memo.txt"));
        // Exactly one upload entry has that status string.
        assertEquals(1, history(ApiOperation.UPLOAD, "0").size());
        // the same body again is not sent
        drop(listView(), memo);
        confirm(true);
        assertEquals(1, history(ApiOperation.UPLOAD, "0").size());
    }

    @Test
    public void urlAndWeblocFiles() throws Exception {
        File url = new File(local, "site.url");
        // Written in Windows-31J with CRLF line ends, with a non-ASCII path and "&" in the URL.
        Files.write(url.toPath(), "[InternetShortcut]\r\nURL=https://a.example/ページ?q=1&r=2\r\n".getBytes(Charset.forName("Windows-31J")));
        File webloc = write("mac.webloc", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
                + "<key>URL</key>\n<string>https://b.example/</string>\n</dict>\n</plist>");
        File dest = new File(local, "dl");
        loginAsTaro();
        // Downloads now write links as .webloc files.
        app.saveDownloadSettings(dest.getAbsolutePath(), false, URLLinkFormat.WEBLOC);
        openRow("Taro Personal");
        drop(listView(), url, webloc);
        confirm(true);
        Item site = stub.find("Taro Personal", "site");
        // The link is stored as a URL item, named without its extension.
        assertEquals("URL", site.type());
        assertEquals("https://a.example/ページ?q=1&r=2", site.resource());
        assertEquals("https://b.example/", stub.find("Taro Personal", "mac").resource());

        // written as .webloc, and read back the same when uploaded
        rightClickOnRow("site");
        clickText("ダウンロード");
        confirmDownload(false);
        File written = new File(dest, "site.webloc");
        // The "&" is escaped as "&amp;" inside the plist.
        assertTrue(Files.readString(written.toPath()).contains("<string>https://a.example/ページ?q=1&amp;r=2</string>"));
        // Dropped onto a folder row, the written file uploads as the same link.
        drop(rowOf("資料"), written);
        confirm(true);
        assertEquals(site.resource(), stub.find("Taro Personal", "資料/site").resource());

        // the setting off: the file itself
        app.saveTransferSettings(null, false);
        drop(listView(), url);
        confirm(true);
        assertEquals("FILE", stub.find("Taro Personal", "site.url").type());
    }

    @Test
    public void readOnlySyncpointRefuses() throws Exception {
        File file = write("x.txt", "x");
        loginAsTaro();
        openRow("Archive");
        // Dragging over is refused; the paste still reaches the server, which answers 403.
        assertFalse(drag(DragEvent.DRAG_OVER, listView(), file).isAccepted());
        paste(file);
        confirm(true);
        Dialog<?> denied = dialog("エラー");
        assertEquals("権限がありません。同期ポイントを更新してください。", text(denied));
        press(denied, ButtonType.OK);
        assertNull(stub.find("Archive", "x.txt"));
        List<OperationHistory> failed = history(ApiOperation.UPLOAD, "1");
        assertEquals(1, failed.size());
        assertEquals(403, failed.get(0).result_code);
    }

    @Test
    public void downloadNamesStayInsideTheFolder() throws Exception {
        File dest = new File(local, "dl");
        loginAsTaro();
        Item memo = stub.find("Taro Personal", "memo.txt");
        // Another client renames the items to ".." and to a name holding the characters < > : | *
        // and a double quote.
        otherClient().put_syncpoints_contents(memo.syncpointId(), memo.id(), "..", true).toBlocking().single();
        Item minutes = stub.find("Taro Personal", "資料/minutes.txt");
        otherClient().put_syncpoints_contents(minutes.syncpointId(), minutes.id(), "a<b>:c|d*e\"f.txt", true).toBlocking().single();
        app.saveDownloadSettings(dest.getAbsolutePath(), false, URLLinkFormat.URL);
        openRow("Taro Personal");

        rightClickOnRow("資料");
        clickText("ダウンロード");
        // The second download of the same folder goes to 資料(1). In "a-b--c-d-e-f.txt" each
        // reserved character became "-".
        confirmDownload(false);
        rightClickOnRow("資料");
        clickText("ダウンロード");
        confirmDownload(false);
        assertTrue(new File(dest, "資料/a-b--c-d-e-f.txt").isFile());
        assertTrue(new File(dest, "資料(1)/a-b--c-d-e-f.txt").isFile());
        assertTrue(new File(dest, "資料(1)/old").isDirectory());

        // ".." names the folder above: overwriting it is refused, else it gets a "(n)" name inside
        doubleClickOn(rowOf(".."));
        // Overwriting the parent folder is refused, and the history records the absolute dest/..
        // path.
        confirmDownload(true);
        List<OperationHistory> refused = history(ApiOperation.DOWNLOAD, "9");
        assertEquals(1, refused.size());
        assertEquals(new File(dest, "..").getAbsolutePath(), refused.get(0).local_path);
        doubleClickOn(rowOf(".."));
        // Without overwrite, the file is saved inside the folder as "..(1)" with the memo's body.
        confirmDownload(false);
        assertEquals("milk\neggs\n", Files.readString(new File(dest, "..(1)").toPath()));
    }

    @Test
    public void downloadWithAnotherSha1IsRemoved() throws Exception {
        File dest = new File(local, "dl");
        loginAsTaro();
        app.saveDownloadSettings(dest.getAbsolutePath(), false, URLLinkFormat.URL);
        openRow("Taro Personal");
        Item root = stub.find("Taro Personal", "");
        // The server body changes, so the downloaded body no longer matches what the list expects.
        otherClient().post_syncpoints_contents_body(root.syncpointId(), root.id(), write("memo.txt", "changed elsewhere\n"), false, true)
                .toBlocking().single();
        doubleClickOn(rowOf("memo.txt"));
        confirmDownload(false);
        assertFalse(new File(dest, "memo.txt").exists());
        List<OperationHistory> failed = history(ApiOperation.DOWNLOAD, "1");
        assertEquals(1, failed.size());
        // The server answered 200, but the downloaded file is removed and the download is logged
        // as failed.
        assertEquals(200, failed.get(0).result_code);
    }
}
