/*
 * Drives the running program through its UI against the stub server to check browsing: the top
 * list of syncpoints and their icons, entering folders, the breadcrumb, the back and previous
 * buttons, reload, column sort, quick search and saving the shown order to the server. Each test
 * logs in, then reads what the list, the status label and the breadcrumb show after each click. It
 * waits on the current content and the progress indicator so that assertions read the list only
 * once it has settled. The stub is changed directly to act as another client, and the operation
 * history rows show what was sent.
 */
package jp.veltaria.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;

import jp.veltaria.contentmanager.controls.SearchBox;
import jp.veltaria.contentmanager.db.OperationHistory;
import jp.veltaria.contentmanager.def.ApiOperation;
import jp.veltaria.stub.StubServer.Item;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

/** Browse, quick search, content order, through the program against the stub. */
public class BrowseTest extends AppTestBase {

    /**
     * Status label text, e.g. "3 コンテンツ" for three rows, or the "3 コンテンツ中の 2 コンテンツを選択" form once
     * rows are selected.
     */
    private String status() {
        return lookup("#mStatusLabel").queryAs(Label.class).getText();
    }

    /**
     * The breadcrumb is made of several labelled nodes, and joining their texts gives e.g. "Team
     * Shared >> Projects"; at the top none carry text and the result is "".
     */
    private String breadcrumb() {
        return lookup("#mBreadCrumbLabel").lookup((Node n) -> n instanceof Labeled).queryAll().stream()
                .map(n -> ((Labeled) n).getText()).collect(Collectors.joining());
    }

    /**
     * Image of the row's image view, compared by equality to check that syncpoints get distinct
     * icons and keep them after sorting.
     */
    private Image icon(String title) {
        return from(rowOf(title)).lookup(".image-view").queryAs(ImageView.class).getImage();
    }

    private void waitForFolder(String title) throws Exception {
        // The null check comes first because the current content is null at the top list.
        waitUntil(() -> contentList().getCurrentContent() != null && title.equals(contentList().getCurrentContent().title)
                && !app.isProgressVisible());
    }

    @Test
    public void browseSyncpointsFoldersBreadcrumbBackTopReloadAndSort() throws Exception {
        loginAsTaro();
        assertEquals(List.of("Taro Personal", "Team Shared", "Archive"), shownTitles());
        assertEquals("3 コンテンツ", status());
        // Two syncpoints must show different icons; the same images are checked again after the
        // sort below.
        Image personal = icon("Taro Personal");
        Image shared = icon("Team Shared");
        assertNotNull(personal);
        assertNotNull(shared);
        assertNotEquals(personal, shared);

        openRow("Team Shared");
        assertEquals(List.of("Projects", "readme.txt", "社内ポータル"), shownTitles());
        assertEquals("Team Shared", breadcrumb());
        openRow("Projects");
        assertEquals(List.of("plan.txt", "Design"), shownTitles());
        assertEquals("Team Shared >> Projects", breadcrumb());
        assertEquals("2 コンテンツ", status());

        // Clicking a breadcrumb label jumps straight back to that folder.
        clickText("Team Shared");
        waitForFolder("Team Shared");
        assertEquals(List.of("Projects", "readme.txt", "社内ポータル"), shownTitles());
        openRow("Projects");
        clickOn("#mBackButton");
        waitForFolder("Team Shared");
        assertEquals("3 コンテンツ", status());
        // The plain click selects one row and the Ctrl-click adds a second, so the status counts 2
        // of 3.
        clickOn(rowOf("Projects")).press(KeyCode.CONTROL).clickOn(rowOf("readme.txt")).release(KeyCode.CONTROL);
        assertEquals("3 コンテンツ中の 2 コンテンツを選択", status());

        // another client of the account adds a folder: reload shows it
        clickOn("#mPrevButton");
        // The previous button leads to the top list, where the current content becomes null.
        waitUntil(() -> contentList().getCurrentContent() == null);
        openRow("Taro Personal");
        // The folder is made in the stub, not through the program, so the list does not show it
        // until reload.
        createFolderElsewhere("Taro Personal", "", "Added");
        assertFalse(shownTitles().contains("Added"));
        clickOn("#mReloadButton");
        waitUntil(() -> shownTitles().contains("Added") && !app.isProgressVisible());
        assertEquals(List.of("資料", "memo.txt", "Example Site", "Added"), shownTitles());
        // Clicking the name column header sorts ascending: "Added" comes before "Example Site",
        // and the Japanese title last.
        clickText("名前");
        assertEquals(List.of("Added", "Example Site", "memo.txt", "資料"), shownTitles());

        clickOn("#mPrevButton");
        waitUntil(() -> contentList().getCurrentContent() == null);
        // The name sort stays in force at the top, so the syncpoints come out alphabetically.
        assertEquals(List.of("Archive", "Taro Personal", "Team Shared"), shownTitles());
        assertEquals(personal, icon("Taro Personal"));
        assertEquals(shared, icon("Team Shared"));
        assertEquals("", breadcrumb());
        assertTrue(lookup("#mBackButton").query().isDisabled());
    }

    @Test
    public void quickSearchFiltersByTitleDescriptionAndTags() throws Exception {
        loginAsTaro();
        TextField field = lookup("#mSearchBox").queryAs(SearchBox.class).getTextField();
        assertFalse(lookup("#mQuickSearch").query().isVisible());
        clickText("表示", "クイック検索");
        waitUntil(() -> lookup("#mQuickSearch").query().isVisible() && field.isFocused());
        // Matches the title "Team Shared" regardless of case.
        write("TEAM");
        assertEquals(List.of("Team Shared"), shownTitles());

        openRow("Team Shared");
        // Entering a folder clears the search text.
        assertTrue(StringUtils.isEmpty(field.getText()));
        searchFor(field, "portal");
        assertEquals(List.of("社内ポータル"), shownTitles());  // description
        clickOn("#mBackButton");
        waitUntil(() -> contentList().getCurrentContent() == null);
        openRow("Taro Personal");
        searchFor(field, "meet");
        assertEquals(List.of("資料"), shownTitles());          // tag
        searchFor(field, "メモ");
        assertEquals(List.of("memo.txt"), shownTitles());      // description
        searchFor(field, "EXAMPLE");
        assertEquals(List.of("Example Site"), shownTitles());  // title, any case
        searchFor(field, "ＬＩＮＫ");
        assertEquals(List.of("Example Site"), shownTitles());  // full-width letters match as NFKC
        // An empty query shows every row again, in server order.
        searchFor(field, "");
        assertEquals(List.of("資料", "memo.txt", "Example Site"), shownTitles());
        clickText("表示", "クイック検索");
        assertFalse(lookup("#mQuickSearch").query().isVisible());
    }

    private void searchFor(TextField field, String text) {
        // Select-all and backspace clear any earlier query; for empty text nothing is typed, which
        // leaves the field cleared.
        clickOn(field).push(KeyCode.CONTROL, KeyCode.A).type(KeyCode.BACK_SPACE);
        if (!text.isEmpty()) {
            write(text);
        }
    }

    @Test
    public void contentOrderFollowsTheShownOrder() throws Exception {
        loginAsTaro();
        // At the top list there is no folder whose order could be saved.
        assertTrue(menuItemDisabled("ファイル", "コンテンツの並び順を更新"));
        openRow("Taro Personal");
        assertEquals(List.of("資料", "memo.txt", "Example Site"), shownTitles());
        assertTrue(menuItemDisabled("ファイル", "コンテンツの並び順を更新"));   // no column sort

        clickText("名前");
        assertEquals(List.of("Example Site", "memo.txt", "資料"), shownTitles());
        clickText("ファイル", "コンテンツの並び順を更新");
        DialogPane confirm = dialogPane("コンテンツの並び順を現在表示している順に更新");
        clickOn(confirm.lookupButton(ButtonType.OK));
        // Once the order is saved the column sort is dropped, yet the rows keep the saved order,
        // as the next assertion shows.
        waitUntil(() -> !historyRows(ApiOperation.SORT).isEmpty() && !app.isProgressVisible()
                && listView().getSortOrder().isEmpty());
        assertEquals(List.of("Example Site", "memo.txt", "資料"), shownTitles());
        assertEquals(List.of("Example Site", "memo.txt", "資料"),
                stub.children("Taro Personal", "").stream().map(Item::title).collect(Collectors.toList()));
        // The stub renumbers the children 1, 2 and 3 in the shown order.
        assertEquals(List.of(1L, 2L, 3L),
                stub.children("Taro Personal", "").stream().map(Item::orderNumber).collect(Collectors.toList()));
        OperationHistory h = historyRows(ApiOperation.SORT).get(0);
        // Result "0" marks a successful request, and the path is the folder whose order was set.
        assertEquals("0", h.result);
        assertEquals("/Taro Personal", h.content_path);

        // After reload the server's stored order gives the same list.
        clickOn("#mReloadButton");
        waitUntil(() -> !app.isProgressVisible());
        assertEquals(List.of("Example Site", "memo.txt", "資料"), shownTitles());
    }
}
