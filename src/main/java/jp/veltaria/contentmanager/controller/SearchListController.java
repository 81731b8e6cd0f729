/*
 * Runs a content search from a search box and shows the matches in a multi-select table, either by
 * filtering the content caches held by the current ContentListController or by paged web API
 * calls. Pressing Enter normalizes the query and starts one of the two paths, chosen by
 * settings.loadAllContents. Both paths clear mVisibleSearchList, the list behind the table, then
 * add results to it through Platform.runLater so background threads never touch the table
 * directly, and finally sort by content path. Double-clicks, downloads and navigation are handed
 * back to the ContentListController, so these handlers cast the application's current controller
 * to that class.
 */
package jp.veltaria.contentmanager.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.contentmanager.controls.ContentTypeTableCell;
import jp.veltaria.contentmanager.controls.SearchBox;
import jp.veltaria.contentmanager.util.ContentPathComparator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class SearchListController extends BaseContentController {
    private static final Log sLog = LogFactory.getLog(SearchListController.class);

    @FXML
    private BorderPane mProgresPane;

    @FXML
    private SearchBox mSearchBox;

    @FXML
    private CheckBox mAllSyncpointCheckBox;

    @FXML
    private TableView<Content> mSearchListView;

    /**
     * Backs mSearchListView; each search clears it first, and results from background threads are
     * added to it only inside Platform.runLater.
     */
    private final ObservableList<Content> mVisibleSearchList = FXCollections.observableArrayList();

    /**
     * Content the list controller was showing when this panel opened; its syncpoint_id limits a
     * single-syncpoint web search.
     */
    private Content mCurrentContent;

    private static final String SELECT_ALL_CONTENTS_MENU = "すべてを選択";

    private static final String DOWNLOAD_CONTENT_MENU = "ダウンロード";

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        showProgress(false);

        initSearchListView();

        // With no current content there is no syncpoint to narrow to, so the checkbox is forced on
        // and locked, and the single-syncpoint branches that read syncpoint_id from the current
        // content are not taken.
        if (mApp.getCurrentController() instanceof ContentListController) {
            ContentListController controller = ((ContentListController) mApp.getCurrentController());
            mCurrentContent = controller.getCurrentContent();
            if (mCurrentContent == null) {
                mAllSyncpointCheckBox.setSelected(true);
                mAllSyncpointCheckBox.setDisable(true);
            }
        }

        mSearchBox.setPromptText("検索");
        // A search starts only on Enter; blank input (null, empty or whitespace) returns early and
        // keeps the previous results.
        mSearchBox.getTextField().setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                String v = mSearchBox.getText();

                if (StringUtils.isBlank(v)) return;

                sLog.info("search: " + v);

                // 検索語を整形する
                v = normalizeSearchText(v);

                // With all contents loaded in memory the cached maps are filtered locally;
                // otherwise the server performs the search.
                if (mApp.settings.loadAllContents) {
                    searchOnMemory(v);
                } else {
                    searchWebAPI(v);
                }
            }
        });
    }

    private void initSearchListView() {
        TableColumn<Content, ContentType> typeCol = createTableColumn("種別", 64.0, false, null, null);
        // The type column gets its display from ContentTypeTableCell rather than a string value.
        typeCol.setCellFactory(param -> new ContentTypeTableCell());

        TableColumn<Content, String> titleCol = createTableColumn("コンテンツパス", 300.0, true, "-fx-alignment: CENTER-LEFT;",
                param -> new ReadOnlyStringWrapper(param.getValue().content_path));

        TableColumn<Content, String> createdCol = createTableColumn("作成日", 170.0, true, "-fx-alignment: CENTER-LEFT;",
                param -> new ReadOnlyStringWrapper(formatDateInEpochSecond(param.getValue().created)));

        TableColumn<Content, String> updatedCol = createTableColumn("更新日", 170.0, true, "-fx-alignment: CENTER-LEFT;",
                param -> new ReadOnlyStringWrapper(formatDateInEpochSecond(param.getValue().updated)));

        mSearchListView.getColumns().addAll(new TableColumn[]{typeCol, titleCol, createdCol, updatedCol});
        mSearchListView.setPlaceholder(new Label(""));
        // Multiple selection lets the download menu item act on several rows at once.
        mSearchListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Each row gets its own click handler and a context menu whose items are rebuilt every
        // time it opens.
        mSearchListView.setRowFactory(tableView -> {
            TableRow<Content> row = new TableRow<>();

            row.setOnMouseClicked(event -> {
                handleContentClicked(event, row.getItem());
            });

            // ContextMenuの作成
            ContextMenu menu = new ContextMenu();
            // Replaced in the onShowing handler by setAll before the menu is displayed.
            menu.getItems().add(new MenuItem()); // ダミー
            row.setContextMenu(menu);

            // ContextMenuの表示直前の処理を行う
            menu.setOnShowing(windowEvent -> {
                Content content = row.getItem();
                sLog.debug("ContextMenu: " + content);

                // Select-all is always present; a click below the last row (no item) gets only
                // this entry.
                menu.getItems().setAll(selectAllContentsMenuItem());

                if (content == null) {
                    List<MenuItem> editItems = new ArrayList<>();
                    if (!editItems.isEmpty()) {
                        menu.getItems().addAll(editItems);
                    }
                } else {
                    // ダウンロード
                    ObservableList<Content> contents = mSearchListView.getSelectionModel().getSelectedItems();
                    // With zero or one row selected, the right-clicked row is selected so the
                    // download covers it; an existing multi-selection is left as is. contents is
                    // the live selection list, so it reflects this change.
                    if (contents == null || contents.size() <= 1) mSearchListView.getSelectionModel().select(content);
                    // Download goes to index 0 and a separator to index 1, which pushes select-all
                    // down to index 2.
                    menu.getItems().add(0, downloadContentMenuItem(contents));
                    menu.getItems().add(1, new SeparatorMenuItem());

                    menu.getItems().addAll(new MenuItem[]{});
                }
            });
            return row;
        });

        mSearchListView.setItems(mVisibleSearchList);
        // When the user cycles a header back to no sort order, the list falls back to content-path
        // order.
        mSearchListView.setOnSort(event -> {
            if (event.getSource().getSortOrder().isEmpty()) {
                mVisibleSearchList.sort(new ContentPathComparator());
            }
        });

    }

    private MenuItem selectAllContentsMenuItem() {
        MenuItem item = new MenuItem(SELECT_ALL_CONTENTS_MENU);
        item.setOnAction(event -> selectAllContentsShortcut());
        return item;
    }

    /**
     * Selects every result row; also the action of the select-all context menu item.
     */
    public void selectAllContentsShortcut() {
        mSearchListView.getSelectionModel().selectAll();
    }

    private MenuItem downloadContentMenuItem(List<Content> contents) {
        MenuItem item = new MenuItem(DOWNLOAD_CONTENT_MENU);
        // The controller is resolved when the menu item is built, so it must be a
        // ContentListController at that moment or the cast fails.
        ContentListController controller = (ContentListController) getApplication().getCurrentController();
        // The selection is copied when the item is clicked, so later selection changes do not
        // alter the list being downloaded.
        item.setOnAction(event -> controller.downloadContents(new ArrayList<>(contents), false));
        return item;
    }

    public void handleContentClicked(MouseEvent event, Content row) {
        sLog.trace("handleContentClicked: " + row + ":" + event);

        // Only a primary-button double-click acts; it is ignored on an empty row or when more than
        // one row is selected.
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            ObservableList<Content> contents = mSearchListView.getSelectionModel().getSelectedItems();

            if (row == null || (contents != null && contents.size() > 1)) {
                return;
            }

            // The target comes from the selection; the row argument only rules out clicks on empty
            // rows.
            Content content = contents.get(0);

            // Folders and syncpoints open by their own id, showing their children.
            if (content.content_type == ContentType.FOLDER || content.content_type == ContentType.SYNCPOINT) {
                // フォルダーまたはSyncpointの場合
                sLog.debug("ContentClick: " + content.toLogString());
                ContentListController controller = (ContentListController) getApplication().getCurrentController();
                controller.openFolderContent(content.syncpoint_id, content.id, null);
            } else if (content.content_type == ContentType.URL) {
                // URLの場合
                sLog.debug("ContentClick: " + content.toLogString());
                // URL contents open through the application's document handler only when resource
                // is non-blank.
                if (StringUtils.isNotBlank(content.resource)) {
                    getApplication().showDocument(content.resource);
                }
            } else {
                // ファイルの場合
                sLog.debug("ContentClick: " + content.toLogString());
                ContentListController controller = (ContentListController) getApplication().getCurrentController();
                // A file opens its parent folder, and the callback then selects the file in the
                // list controller.
                controller.openFolderContent(content.syncpoint_id, content.parent_id, o -> {
                    controller.selectContent(content);
                });
            }
        }
    }

    private void searchOnMemory(String query) {
        sLog.debug("searchOnMemory: start");
        mVisibleSearchList.clear();

        // The in-memory search needs the list controller's caches; without them it returns before
        // showing progress, leaving an empty table.
        if (!(mApp.getCurrentController() instanceof ContentListController)) return;
        ContentListController controller = (ContentListController) mApp.getCurrentController();
        // キャッシュがない場合は検索しない
        if (controller.mSyncpointMap.isEmpty()) return;

        showProgress(true);

        List<Syncpoint> syncpoints = new ArrayList<>();
        // Checked searches every cached syncpoint; unchecked searches only the syncpoint of the
        // list controller's current content.
        if (mAllSyncpointCheckBox.isSelected()) {
            syncpoints.addAll(controller.mSyncpointMap.values());
        } else {
            syncpoints.add(controller.mSyncpointMap.get(controller.mCurrentContent.syncpoint_id));
        }

        // Syncpoints are emitted on an IO thread, and each syncpoint's content map is filtered in
        // parallel. A content matches on title, description or any tag, so a query found only in
        // one tag still matches.
        Observable.create((Subscriber<? super Syncpoint> subscriber) -> {
            syncpoints.stream().forEach(syncpoint -> subscriber.onNext(syncpoint));
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.io()).subscribe(syncpoint -> {
            Map<String, Content> contentMap = controller.mSyncpointContentsMap.get(syncpoint.id);
            if (!contentMap.isEmpty()) {
                List<Content> found = contentMap.values().parallelStream().filter(
                        content -> searchContains(content.title, query)
                                || searchContains(content.description, query)
                                || (content.tags != null && content.tags.stream().anyMatch(tag -> searchContains(tag, query)))
                ).collect(Collectors.toList());
                // Results are posted per syncpoint, so the table fills in as each syncpoint
                // finishes.
                Platform.runLater(() -> mVisibleSearchList.addAll(found));
            }
        }, throwable -> {
            sLog.error("searchOnMemory: " + query, throwable);
            Platform.runLater(() -> {
                Dialog dialog = getApplication().createAlertDialog(throwable);
                if (dialog != null) {
                    dialog.showAndWait();
                }
                showProgress(false);
            });
        }, () -> {
            // runLater runs its tasks in order, so this sort runs after every earlier addAll and
            // sees the complete result set before progress is hidden.
            Platform.runLater(() -> {
                sLog.debug("searchOnMemory: " + query + " => " + mVisibleSearchList.size());
                Collections.sort(mVisibleSearchList, new ContentPathComparator());
                showProgress(false);
            });
        });
    }

    private void searchWebAPI(String query) {
        sLog.debug("searchWebAPI: start");
        mVisibleSearchList.clear();

        showProgress(true);

        if (mAllSyncpointCheckBox.isSelected()) {
            // First fetches the user's syncpoints, then starts a separate paged search for each
            // non-null one.
            Veltaria.client().get_users_syncpoints(false).subscribe(r -> {
                try {
                    if (!r.isSuccessful()) {
                        processErrorResponse(sLog, r, "get_users_syncpoints", getApplication().session.user_name);
                        return;
                    }

                    List<Syncpoint> syncpoints = r.entity().body.syncpoints;
                    if (syncpoints != null) {
                        syncpoints.stream().filter(s -> s != null).forEach(s -> searchSynpointContents(s.id, query, "0", 1000));
                    }
                } finally {
                    // Runs whether or not the syncpoint list request succeeded.
                    sLog.debug("searchWebAPI: " + query + " => " + mVisibleSearchList.size());
                    showProgress(false);
                }
            }, throwable -> {
                sLog.error("get_users_syncpoints", throwable);
                Platform.runLater(() -> {
                    Dialog dialog = getApplication().createAlertDialog(throwable);
                    // Progress is hidden only if the dialog returns a result.
                    dialog.showAndWait().ifPresent(o -> {
                        showProgress(false);
                    });
                });
            });
        } else {
            // Runs the current syncpoint's search on an IO thread and emits once afterwards so
            // progress can be hidden.
            Observable.create(subscriber -> {
                searchSynpointContents(mCurrentContent.syncpoint_id, query, "0", 1000);
                subscriber.onNext(null);
            }).subscribeOn(Schedulers.io()).subscribe(o -> {
                sLog.debug("searchWebAPI: " + query + " => " + mVisibleSearchList.size());
                showProgress(false);
            });
        }
    }

    /**
     * Pages through the matches: since_id "0" requests the first page, and a page holding limit or
     * more items triggers the next request from the last item's id. With limit 1000 and 2500
     * matches, the pages hold 1000, 1000 and 500; the third is short, so paging stops and the list
     * is sorted.
     */
    private void searchSynpointContents(String syncpoint_id, String query, String since_id, long limit) {
        Veltaria.client().get_syncpoints_contents(syncpoint_id, query, since_id, limit, true).subscribe(r -> {
            if (!r.isSuccessful()) {
                sLog.error("Failed: get_syncpoints_contents: " + r.code() + ": " + query);
                processErrorResponse(sLog, r, "get_syncpoints_contents", syncpoint_id);
                return;
            }

            List<Content> contentList = r.entity().body.contents;
            if (contentList != null) {
                // Each page is added on the FX thread while the next page may already be
                // requested.
                Platform.runLater(() -> mVisibleSearchList.addAll(contentList));
                if (contentList.size() >= limit) {
                    String last_content_id = contentList.get(contentList.size() - 1).id;
                    searchSynpointContents(syncpoint_id, query, last_content_id, limit);
                    return;
                }
            }
            // Runs once per syncpoint after its last page, or when a page has no content list.
            Platform.runLater(() -> Collections.sort(mVisibleSearchList, new ContentPathComparator()));

        }, throwable -> {
            sLog.error("Error: get_syncpoints_contents: " + query, throwable);
            Platform.runLater(() -> {
                Dialog dialog = getApplication().createAlertDialog(throwable);
                dialog.showAndWait().ifPresent(o -> {
                    showProgress(false);
                });
            });
        });
    }

    /**
     * Goes through runLater so that background subscribers can call it as well as the FX thread.
     */
    private void showProgress(boolean visibility) {
        Platform.runLater(() -> {
            mProgresPane.setVisible(visibility);
        });
    }
}
