package jp.veltaria.contentmanager.controller;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.api.response.ClientResponse;
import jp.veltaria.contentmanager.controls.SearchBox;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import rx.functions.Action1;

public class ContentListController extends BaseContentController {
    private static final Log sLog = LogFactory.getLog(ContentListController.class);

    @FXML
    private TableView<Content> mContentListView;

    @FXML
    private HBox mQuickSearch;

    @FXML
    private HBox mStatusBar;

    @FXML
    private Label mStatusLabel;

    @FXML
    private SearchBox mSearchBox;

    //SyncpointID, Syncpointのmapping
    public final Map<String, Syncpoint> mSyncpointMap = new HashMap<>();
    //SyncpointID, Content List (ID, Content)のmapping
    public final Map<String, Map<String, Content>> mSyncpointContentsMap = new HashMap<>();
    //SyncpointID, Folder (Path, ID)のmapping
    final Map<String, Map<String, String>> mSyncpointFolderMap = new HashMap<>();
    //SyncpointID, Folder (ID, Childrens(ID list))のmapping
    final Map<String, Map<String, Set<String>>> mSyncpointFolderChildrenMap = new HashMap<>();

    //現在フォルダ
    Content mCurrentContent;

    private MenuItem copyContentsMenuItem() {
        MenuItem copyContentMenuItem = new MenuItem("コピー");
        copyContentMenuItem.setOnAction(e -> _lambda$copyContentsMenuItem$58(e));
        return copyContentMenuItem;
    }

    public void cutContentsShortcut() {
        cutOrCopyContentsShortcut(true);
    }

    public void copyContentsShortcut() {
        cutOrCopyContentsShortcut(false);
    }

    public void cutOrCopyContentsShortcut(boolean cut) {
        if (mContentListView.getItems().isEmpty()) return;
        if (isCutOrCopyContentsAvailable()) {
            setTextToClipboard(
                    mContentListView.getSelectionModel()
                            .getSelectedItems().stream()
                            .map(s -> s.syncpoint_id + ':' + s.id)
                            .collect(Collectors.joining(",")));
        }
    }

    public boolean isCutOrCopyContentsAvailable() {
        ObservableList<Content> selectedContents = mContentListView.getSelectionModel().getSelectedItems();
        return (selectedContents != null && selectedContents.size() > 0);
    }

    private MenuItem pasteContentsMenuItem() {
        MenuItem customMenuItem = new MenuItem("ペースト");
        customMenuItem.setOnAction(e -> _lambda$pasteContentsMenuItem$60(e));
        return customMenuItem;
    }

    public void pasteContentsShortcut() {
        if (mCurrentContent == null) return;
        if (isPasteContentsAvailable()) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            if (clipboard.hasFiles()) { //ファイルを張り付け
                uploadFiles(mCurrentContent.syncpoint_id, mCurrentContent.id, clipboard.getFiles());
            } else { //content idがセットされていれば移動・コピーの処理を行う。
                List<Content> srcList = Arrays.asList(StringUtils.split(clipboard.getString(), ","))
                        .stream()
                        .map(id -> StringUtils.split(id, ":"))
                        .map(sp -> {
                            Content dragged = findContent(sp[0], sp[1]);
                            if (dragged == null) { //Contentが見つからないのでsp[0]とsp[1]だけセットする。
                                dragged = new Content();
                                dragged.syncpoint_id = sp[0];
                                dragged.id = sp[1];
                            }
                            return dragged;
                        })
                        .collect(Collectors.toList());
                createMoveContentDialog(mCurrentContent, srcList);
            }
        }
    }

    public boolean isPasteContentsAvailable() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        return mCurrentContent != null &&
                (clipboard.hasFiles() || matchesContentIdPattern(clipboard.getString()));
    }

    private void createMoveContentDialog(Content dest, List<Content> srcList) {
        sLog.trace("createMoveContentDialog");
        if (dest == null || srcList == null || srcList.size() == 0) return;
        Content src = srcList.get(0);
        //同一の親コンテンツID同士は処理しない。
        if (src != null && (!StringUtils.equals(dest.syncpoint_id, src.syncpoint_id) || !StringUtils.equals(dest.id, src.parent_id))) {
            // 確認ダイアログを表示する。
            Alert dlg = new Alert(Alert.AlertType.CONFIRMATION);
            dlg.setTitle("移動／コピー");
            final ButtonType btnMove = new ButtonType("移動");
            final ButtonType btnCopy = new ButtonType("コピー");
            dlg.getButtonTypes().setAll(
                    btnMove,
                    btnCopy,
                    new ButtonType("キャンセル", ButtonBar.ButtonData.CANCEL_CLOSE)
            );
            if (srcList.size() == 1) {
                Content content = srcList.get(0);
                if (StringUtils.isNotEmpty(content.title)) {
                    dlg.setHeaderText(srcList.get(0).title + " を移動または" + "コピーしますか？");
                } else {
                    dlg.setHeaderText("1 コンテンツを移動または" + "コピーしますか？");
                }
            } else {
                Content content = srcList.get(0);
                if (StringUtils.isNotEmpty(content.title)) {
                    dlg.setHeaderText(String.format("以下の %d コンテンツを移動または" + "コピーしますか？", srcList.size()));
                    StringBuilder sb = new StringBuilder();
                    srcList.stream().map(c -> c.title).forEach(name -> sb.append(name).append('\n'));
                    dlg.setContentText(sb.toString());
                } else {
                    dlg.setHeaderText(srcList.size() + " コンテンツを移動または" + "コピーしますか？");
                }
            }
            dlg.showAndWait().ifPresent(btn -> {
                if (btn == btnMove) { //移動
                    moveContents(dest, srcList, true);
                } else if (btn == btnCopy) { // コピー
                    moveContents(dest, srcList, false);
                }
            });
        }
    }
    private boolean matchesContentIdPattern(String s) {
        final String content_id_pattern = "[0-9]+:[0-9]+";
        return StringUtils.stripToEmpty(s).matches(content_id_pattern + "(" + "," + content_id_pattern + ")*");
    }

    private MenuItem selectAllContentsMenuItem() {
        MenuItem selectAllContentMenuItem = new MenuItem("すべてを選択");
        selectAllContentMenuItem.setOnAction(e -> _lambda$selectAllContentsMenuItem$66(e));
        return selectAllContentMenuItem;
    }

    public void selectAllContentsShortcut() {
        if (isSelectAllContentsAvailable()) mContentListView.getSelectionModel().selectAll();
    }

    public boolean isSelectAllContentsAvailable() {
        return !mContentListView.getItems().isEmpty();
    }

    private MenuItem downloadContentMenuItem(List<Content> contents) {
        MenuItem downloadContentMenuItem = new MenuItem("ダウンロード");
        downloadContentMenuItem.setOnAction(e -> _lambda$downloadContentMenuItem$67(contents, e));
        return downloadContentMenuItem;
    }

    private MenuItem downloadDesignTemplateMenuItem(List<Content> contents) {
        MenuItem item = new MenuItem("デザインテンプレートをダウンロード");
        item.setOnAction(e -> _lambda$downloadDesignTemplateMenuItem$68(contents, e));
        return item;
    }

    public void toggleQuickSearch(boolean showQuickSearchView) {
        mQuickSearch.setManaged(showQuickSearchView);
        mQuickSearch.setVisible(showQuickSearchView);
        if (showQuickSearchView) mSearchBox.getTextField().requestFocus();
    }

    public void toggleStatusBar(boolean showStatusBar) {
        mStatusBar.setManaged(showStatusBar);
        mStatusLabel.setVisible(showStatusBar);
    }

    /**
     * 一番上のフォルダに戻る。
     */
    @FXML
    public void handleTopPressed(MouseEvent event) {
        sLog.trace("handleTopPressed");
        openFolderContent(null);
    }
    /**
     * 前のフォルダに戻る。
     */
    @FXML
    public void handleBackPressed(MouseEvent event) {
        sLog.trace("handleBackPressed");
        if (mCurrentContent == null) return;
        openFolderContent(findContent(mCurrentContent.syncpoint_id, mCurrentContent.parent_id));
    }
    /**
     * ブラウザでSyncnelのフォルダを開く
     */
    @FXML
    public void handleOpenBrowserPressed(MouseEvent event) {
        String url = mApp.session.server_url + "/browser";
        if (mCurrentContent != null) {
            url = String.format("%s/%s/%s", url, mCurrentContent.syncpoint_id, mCurrentContent.id);
        }
        sLog.info("handleOpenBrowserPressed: " + url);
        mApp.getHostServices().showDocument(url);
    }
    /**
     * ダウンロードフォルダを開く
     */
    @FXML
    public void handleOpenDownloadFolderPressed(MouseEvent event) {
        sLog.trace("handleOpenDownloadFolderPressed");
        if (StringUtils.isNotBlank(mApp.settings.downloadDirectory)) {
            mApp.getHostServices().showDocument("file://" + mApp.settings.downloadDirectory);
        }
    }
    /**
     * コンテンツリストを更新
     */
    @FXML
    public void handleReloadPressed(MouseEvent event) {
        sLog.trace("handleReloadPressed");
        reloadContentList(false);
    }
    /**
     * コンテンツリストを更新
     *
     * @param reloadCurrentFolderOnly 現在フォルダのみ更新
     */
    private void reloadContentList(boolean reloadCurrentFolderOnly) {
        sLog.debug("reloadContentList: " + reloadCurrentFolderOnly);
        mApp.showProgress();
        if (mApp.settings.loadAllContents && ! reloadCurrentFolderOnly) {
            if (mCurrentContent != null) {
                Syncpoint syncpoint = mSyncpointMap.get(mCurrentContent.syncpoint_id);
                Veltaria.client().get_syncpoints(syncpoint.id, false)
                        .subscribe(res -> _lambda$reloadContentList$73(syncpoint, res),
                                e -> _lambda$reloadContentList$74(syncpoint, e)
                        );
            } else
                loadSyncpoints((r) -> _lambda$reloadContentList$76(r), (e) -> _lambda$reloadContentList$77(e));
        } else
            loadSyncpoints((r) -> _lambda$reloadContentList$70(r), (e) -> _lambda$reloadContentList$71(e));
    }

    /**
     * コンテンツ選択処理
     */
    public void handleContentClicked(MouseEvent event, Content content) {
        sLog.trace("handleContentClicked: " + content + ":" + event);
        if (event.getButton() == MouseButton.PRIMARY) {
            if (event.getClickCount() == 2) { //ダブルクリックでコンテンツ表示・ファイルのダウンロード
                ObservableList<Content> selected = mContentListView.getSelectionModel().getSelectedItems();
                if (content == null || (selected != null && selected.size() > 1)) return;
                Content selectedContent = selected.get(0);
                if (selectedContent.content_type == ContentType.FOLDER || selectedContent.content_type == ContentType.SYNCPOINT) {
                    sLog.debug("ContentClick: " + selectedContent.toLogString());
                    openFolderContent(selectedContent);
                } else if (selectedContent.content_type == ContentType.URL) {
                    sLog.debug("ContentClick: " + selectedContent.toLogString());
                    if (StringUtils.isNotBlank(selectedContent.resource)) mApp.showDocument(selectedContent.resource);
                } else {
                    sLog.debug("ContentClick: " + selectedContent.toLogString());
                    downloadContents(Lists.newArrayList(selectedContent));
                }
            }
        }
    }

    public void handleContentDragDetected(MouseEvent event, Content content) {
        sLog.trace("handleContentDragDetected: " + event);
        if (content != null && mCurrentContent != null) { // ルートディレクトリ以外でドラッグ開始時
            Dragboard db = mContentListView.startDragAndDrop(TransferMode.COPY);
            ClipboardContent clipboardContent = new ClipboardContent();
            String contentString = mContentListView.getSelectionModel().getSelectedItems().stream()
                    .map(s -> s.syncpoint_id + ':' + s.id)
                    .collect(Collectors.joining(","));
            clipboardContent.putString(contentString);
            db.setContent(clipboardContent);
            event.consume();
        }
    }

    public void handleContentDragOver(DragEvent event, int rowIndex) {
        sLog.trace("handleContentDragOver: " + event);
        Dragboard db = event.getDragboard();
        //ファイルがドロップされた場合
        if (db.hasFiles() && mCurrentContent != null && mSyncpointMap.get(mCurrentContent.syncpoint_id).is_writable) {
            event.acceptTransferModes(TransferMode.COPY);
        //コンテンツがドロップされた場合
        } else if (db.hasString()) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        if (rowIndex > 0) {
            //ドラッグ中にフォーカスを当てる。
            mContentListView.getSelectionModel().focus(rowIndex);
        }
        event.consume();
    }

    public void handleContentDragDropped(DragEvent event, Content dest) {
        sLog.trace("handleContentRowDragDropped: " + event);
        if (mCurrentContent == null) return;
        Dragboard dragboard = event.getDragboard();
        if (dest != null && dest.content_type != ContentType.FOLDER) dest = null;
        if (dragboard.hasFiles()) { //ファイルのdrop
            uploadFiles(mCurrentContent.syncpoint_id,
                    dest != null ? dest.id : mCurrentContent.id,
                    dragboard.getFiles());
        } else if (dest != null && dragboard.hasString()) { //Syncnelコンテンツのdrop (移動・コピー)
            String s = dragboard.getString();
            String[] src_content_ids = StringUtils.split(s, ",");
            //ドロップ先も一緒に処理していた場合はなにもしない。
            String dropped_id = dest.syncpoint_id + ':' + dest.id;
            for (String src_content_id : src_content_ids) {
                if (StringUtils.equals(src_content_id, dropped_id)) return;
            }
            sLog.trace("handleContentDragDropped: " + event.getTransferMode() + " " + dest.id + " <= " + s);
            List<Content> src = new ArrayList<>();
            Arrays.asList(src_content_ids)
                    .stream()
                    .map(id -> StringUtils.split(id, ":"))
                    .forEach(p -> {
                        src.add(findContent(p[0], p[1]));
                    });
            createMoveContentDialog(dest, src);
        }
        event.setDropCompleted(true);
        event.consume();
    }

    public void handleContentDragExited(DragEvent event, Content row) {
        sLog.trace("handleContentDragExited: " + event);
    }

    /**
     * Syncnelのすべてのsyncpointを読み込み
     * @param callbackOnNext 成功時の処理
     * @param callbackOnError 失敗時の処理
     */
    private void loadSyncpoints(Action1<? super Response<? extends ClientResponse>> callbackOnNext, Action1<Throwable> callbackOnError) {
        sLog.debug("loadSyncpoints");
        Veltaria.client().get_users_syncpoints(false)
                .subscribe(
                        resObj -> _lambda$loadSyncpoints$86(callbackOnError, callbackOnNext, resObj),
                        err -> _lambda$loadSyncpoints$87(callbackOnError, err));
    }
    /**
     * 指定したsyncpoint_idに属するコンテンツをsince_idからコンテンツ一覧に読み込み
     * @param syncpoint_id Syncpoint ID
     * @param since_id 読み込み開始位置のContent ID
     * @param callbackOnNext  成功時の処理
     * @param callbackOnError 失敗時の処理
     */
    private void loadSyncpointsContents(String syncpoint_id, String since_id, long limit, boolean currentThread, Action1<List<Content>> callbackOnNext, Action1<Throwable> callbackOnError) {
        if (StringUtils.isAnyBlank(syncpoint_id, since_id)) return;
        sLog.debug(String.format("loadSyncpointsContents: %s:%s:%d", syncpoint_id, since_id, limit));
        Veltaria.client().get_syncpoints_contents(syncpoint_id, since_id, limit, currentThread)
                .subscribe(
                        resObj -> _lambda$loadSyncpointsContents$88(syncpoint_id, since_id, limit, currentThread,
                                callbackOnNext, callbackOnError, resObj),
                        err -> _lambda$loadSyncpointsContents$89(syncpoint_id, since_id, limit, callbackOnError, err));
    }
    /**
     * 指定したsyncpoint_idに属する指定したcontent_idのコンテンツを一覧に読み込み
     * @param syncpoint_id Syncpoint ID
     * @param content_id Content ID
     * @param callbackOnNext  成功時の処理
     * @param callbackOnError 失敗時の処理
     */
    private void loadSyncpointsContent(String syncpoint_id, String content_id, boolean currentThread, Action1<Content> callbackOnNext, Action1<Throwable> callbackOnError) {
        sLog.debug(String.format("loadSyncpointsContent: %s, %s", syncpoint_id, content_id));
        Veltaria.client().get_syncpoints_contents(syncpoint_id, content_id, currentThread)
                .subscribe(
                        resObj -> _lambda$loadSyncpointsContent$90(syncpoint_id, content_id, callbackOnNext, resObj),
                        err -> _lambda$loadSyncpointsContent$91(syncpoint_id, content_id, callbackOnError, err));
    }
    private void loadSyncpointsContentParentRecursively(String syncpoint_id, String content_id, boolean currentThread) {
        loadSyncpointsContent(syncpoint_id, content_id, currentThread,
                (c) -> _lambda$loadSyncpointsContentParentRecursively$92(syncpoint_id, c),
                (e) -> _lambda$loadSyncpointsContentParentRecursively$93(e));
    }
    /**
     * 指定したsyncpoint_idに属する指定したcontent_id配下のコンテンツをコンテンツ一覧に読み込み
     * @param syncpoint_id Syncpoint ID
     * @param content_id Content ID
     * @param callbackOnNext  成功時の処理
     * @param callbackOnError 失敗時の処理
     */
    private void loadSyncpointsContentsChildren(String syncpoint_id, String content_id, String since_id, long limit, boolean currentThread, Action1<List<Content>> callbackOnNext, Action1<Throwable> callbackOnError) {
        if (StringUtils.isAnyBlank(syncpoint_id, content_id, since_id)) return;
        sLog.debug(String.format("loadSyncpointsContentsChildren: %s:%s:%s:%d", syncpoint_id, content_id, since_id, limit));
        Veltaria.client().get_syncpoints_contents_children(syncpoint_id, content_id, since_id, limit, currentThread)
                .subscribe(
                        resObj -> _lambda$loadSyncpointsContentsChildren$94(syncpoint_id, content_id, since_id,
                                limit, currentThread, callbackOnNext, callbackOnError, resObj),
                        err -> _lambda$loadSyncpointsContentsChildren$95(syncpoint_id, content_id, since_id, limit,
                                callbackOnError, err));
    }
    /**
     * 指定したsyncpoint_idに属する指定したcontent_id配下のコンテンツを再帰的にすべてコンテンツ一覧に読み込み
     * @param syncpoint_id Syncpoint ID
     * @param content_id Content ID
     * @param callbackOnNext  成功時の処理
     * @param callbackOnError 失敗時の処理
     */
    private void loadSyncpointsContentsResursively(String syncpoint_id, String content_id, boolean folder_only, boolean currentThread, Action1<List<Content>> callbackOnNext, Action1<Throwable> callbackOnError) {
        if (StringUtils.isAnyBlank(syncpoint_id, content_id)) return;
        sLog.debug(String.format("loadSyncpointsContentsResursively: %s:%s:%s", syncpoint_id, content_id, folder_only));
        Veltaria.client().get_syncpoints_contents(syncpoint_id, content_id, true, folder_only, currentThread)
                .subscribe(
                        resObj -> _lambda$loadSyncpointsContentsResursively$96(syncpoint_id, content_id, folder_only,
                                callbackOnNext, resObj),
                        err -> _lambda$loadSyncpointsContentsResursively$97(syncpoint_id, content_id, folder_only,
                                callbackOnError, err));
    }

    /**
     * カレントフォルダと親のフォルダは展開されているようにする。
     * @param syncpoint_id カレントフォルダのSyncpoint ID
     * @param content_id カレントフォルダのContent ID
     * @param callbackOnNext  成功時の処理
     * @param callbackOnError 失敗時の処理
     */
    private void loadCurrentContent(String syncpoint_id, String content_id, boolean currentThread, Action1<Content> callbackOnNext, Action1<Throwable> callbackOnError) {
        loadSyncpointsContentParentRecursively(syncpoint_id, content_id, true);
        mCurrentContent = findContent(syncpoint_id, content_id);
        loadSyncpointsContentsChildren(mCurrentContent.syncpoint_id, mCurrentContent.id, "0", 1000L, currentThread,
                (c) -> _lambda$loadCurrentContent$98(callbackOnNext, c),
                (e) -> _lambda$loadCurrentContent$99(callbackOnError, e));
    }


    void removeContentMap(String syncpointId) {
        mSyncpointMap.remove(syncpointId);
        mSyncpointContentsMap.remove(syncpointId);
        mSyncpointFolderMap.remove(syncpointId);
        mSyncpointFolderChildrenMap.remove(syncpointId);
    }
    void clearContentMap(String syncpointId) {
        mSyncpointContentsMap.get(syncpointId).clear();
        mSyncpointFolderMap.get(syncpointId).clear();
        mSyncpointFolderChildrenMap.get(syncpointId).clear();
    }

    private void putContentMap(String syncpointId, List<Content> contentFlatList) {
        if (StringUtils.isBlank(syncpointId) || contentFlatList == null) return;
        Map<String, Content> contentMap = mSyncpointContentsMap.get(syncpointId);
        Map<String, String> folderMap = mSyncpointFolderMap.get(syncpointId);
        Map<String, Set<String>> folderChildrenMap = mSyncpointFolderChildrenMap.get(syncpointId);
        contentFlatList.stream().forEach(content -> {
                    contentMap.put(content.id, content);
                    if (content.content_type == ContentType.FOLDER || content.content_type == ContentType.SYNCPOINT) {
                        folderMap.put(content.content_path, content.id);
                        if (! folderChildrenMap.containsKey(content.id)) folderChildrenMap.put(content.id, new HashSet<>());
                    }
                    if (StringUtils.isNotBlank(content.parent_id)) {
                        if (! folderChildrenMap.containsKey(content.parent_id)) folderChildrenMap.put(content.parent_id, new HashSet<>());
                        Set<String> children = folderChildrenMap.get(content.parent_id);
                        children.add(content.id);
                    }
                });
    }

    private void putContentMap(Content c) {
        if (c == null) return;
        Map<String, Content> contentMap = mSyncpointContentsMap.get(c.syncpoint_id);
        Map<String, String> folderMap = mSyncpointFolderMap.get(c.syncpoint_id);
        Map<String, Set<String>> folderChildrenMap = mSyncpointFolderChildrenMap.get(c.syncpoint_id);
        putContentMap(contentMap, folderMap, folderChildrenMap, c);
    }
}
