package jp.veltaria.contentmanager.controller;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.ServiceParameters;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.api.util.FileNameUtils;
import jp.veltaria.app.controller.BaseController;
import jp.veltaria.contentmanager.controls.SearchBox;
import jp.veltaria.contentmanager.util.OrderNumberComparator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ContentListController extends BaseContentController {
    static private final Log sLog = LogFactory.getLog(ContentListController.class);

    @FXML private ToolBar mBreadCrumbLabel;
    @FXML private Button mBackButton;
    @FXML private TableView<Content> mContentListView;
    @FXML private SearchBox mSearchBox;

    private ServiceParameters service_parameters;

    public final Map<String, Syncpoint> mSyncpointMap = new HashMap<>();
    public final Map<String, Map<String, Content>> mSyncpointContentsMap = new HashMap<>();

    Content mCurrentContent;

    private final ObservableList<Content> mVisibleContentList = FXCollections.observableArrayList();

    private boolean contentsOrderUpdated;

    private final Stack<Content> mBreadcrumb = new Stack<>();

    private void putContentMap(Map<String, Content> contentMap, Map<String, String> folderMap,
            Map<String, Set<String>> folderChildrenMap, Content content) {
        contentMap.put(content.id, content);
        if (content.content_type == ContentType.FOLDER || content.content_type == ContentType.SYNCPOINT) {
            folderMap.put(content.content_path, content.id);
            if (content.children != null) {
                if (!folderChildrenMap.containsKey(content.id)) {
                    folderChildrenMap.put(content.id, new HashSet<>());
                }
                Set<String> children = folderChildrenMap.get(content.id);
                content.children.forEach(c -> {
                    contentMap.put(c.id, c);
                    children.add(c.id);
                    if (c.content_type == ContentType.FOLDER) {
                        putContentMap(contentMap, folderMap, folderChildrenMap, c);
                    }
                });
            }
        }
    }

    private void refreshView() {
        refreshView(null);
    }

    private void refreshView(Action1<Object> callback) {
        sLog.trace("refreshView");

        if (mCurrentContent == null) {
            ObservableList<Content> folderList = FXCollections.observableArrayList();
            mSyncpointMap.values().stream().forEach(s -> folderList.add(mSyncpointContentsMap.get(s.id).get(s.contents_root_id)));
            mVisibleContentList.setAll(folderList);
            mBreadcrumb.clear();
            mBackButton.setDisable(true);
        } else {
            List<Content> contents = findChildContents(mCurrentContent.syncpoint_id, mCurrentContent.id, false);
            if (mApp.settings.loadAllContents || contents != null) {
                mVisibleContentList.setAll(contents);
                if (mVisibleContentList.isEmpty()) {
                    mContentListView.setPlaceholder(new Label("コンテンツがありません。"));
                }
                mBackButton.setDisable(false);
                List<Content> b = new ArrayList<>();
                for (Content content = mCurrentContent; content != null; content = findContent(content.syncpoint_id, content.parent_id)) {
                    b.add(0, content);
                }
                mBreadcrumb.clear();
                mBreadcrumb.addAll(b);
            } else {
                // children are not loaded yet: fetch them from the server first
                mApp.showProgress();
                loadSyncpointsContentsChildren(mCurrentContent.syncpoint_id, mCurrentContent.id, "0", 1000L, false,
                    contentList -> _lambda$refreshView$104(callback, (List) contentList),
                    t -> _lambda$refreshView$105((Throwable) t)
                );
                return;
            }
        }

        sortContentListView();

        Platform.runLater(() -> {
            refreshBreadcrumbLabel();
            mContentListView.requestFocus();
        });

        if (callback != null) {
            Platform.runLater(() -> callback.call(null));
        }
    }

    private void sortContentListView() {
        ObservableList<TableColumn<Content, ?>> sortOrder = mContentListView.getSortOrder();
        if (!sortOrder.isEmpty() && !contentsOrderUpdated) {
            mContentListView.sort();
        } else {
            mVisibleContentList.sort(new OrderNumberComparator());
            if (contentsOrderUpdated) {
                contentsOrderUpdated = false;
                sortOrder.clear();
            }
        }
    }

    private void refreshBreadcrumbLabel() {
        List<Node> nodes = new ArrayList<>();
        int n = mBreadcrumb.size();
        for (int i = 0; i < n; i++) {
            final int index = i;
            final Content c = mBreadcrumb.get(i);
            if (nodes.size() > 0) {
                nodes.add(new Label(" >> "));
            }
            Hyperlink link = new Hyperlink();
            link.setText(c.title);
            link.setOnAction(event -> _lambda$refreshBreadcrumbLabel$108(index, c, event));
            if (index == n - 1) {
                link.setDisable(true);
            }
            nodes.add(link);
        }
        mBreadCrumbLabel.getItems().setAll(nodes);
    }

    public void openFolderContent(Content c) {
        openFolderContent(c, null);
    }

    public void openFolderContent(Content c, Action1<Object> callback) {
        mCurrentContent = c;
        mSearchBox.setText(null);
        refreshView(callback);
    }

    public void openFolderContent(String syncpoint_id, String content_id, Action1<Object> callback) {
        Content folder = findContent(syncpoint_id, content_id);
        if (mApp.settings.loadAllContents || folder != null) {
            Platform.runLater(() -> openFolderContent(folder, callback));
            return;
        }
        mApp.showProgress(true);
        loadCurrentContent(syncpoint_id, content_id, false,
                content -> _lambda$openFolderContent$110(callback, (Content) content),
                new BaseController.ThrowableCallback(this, sLog, "Error: openFolderContnet: " + syncpoint_id + ":" + content_id));
    }

    public void selectContent(Content content) {
        Platform.runLater(() -> {
            List<Content> contentList = new ArrayList<>(mContentListView.getItems());
            int n = contentList.size();
            for (int i = 0; i < n; i++) {
                Content c = contentList.get(i);
                if (c.syncpoint_id.equals(content.syncpoint_id) && c.id.equals(content.id)) {
                    mContentListView.scrollTo(i);
                    mContentListView.getSelectionModel().clearAndSelect(i);
                    break;
                }
            }
        });
    }

    private void backToTop() {
        mBreadcrumb.clear();
        mCurrentContent = null;
        Platform.runLater(() -> {
            refreshView();
            mApp.hideProgress();
        });
    }

    private void createFolderContent(String name) {
        sLog.info("createFolderContent: " + name);

        mApp.showProgress();

        List<Content> brothers = findChildContents(mCurrentContent.syncpoint_id, mCurrentContent.id, false);
        if (brothers != null && brothers.stream().anyMatch(brother -> StringUtils.equals(brother.title, name))) {
            sLog.warn("createFolderContent: conflict: " + name);
            mApp.showDialog("フォルダ作成", "同名のコンテンツが存在します。")
                    .ifPresent(buttonType -> mApp.hideProgressInUiThread());
            return;
        }

        final String content_path = mCurrentContent.content_path + "/" + name;

        Veltaria.client().post_syncpoints_contents_body(
                mCurrentContent.syncpoint_id, mCurrentContent.id, null, name, true, false)
            .subscribe(
                r -> _lambda$createFolderContent$119(name, content_path, r),
                t -> _lambda$createFolderContent$120(content_path, t));
    }

    private void adhocUrl(Content c, int browse, Long unixtime, String password) {
        sLog.info(String.format("adhocUrl: %s:%d:%s:%s", c.title, browse, unixtime, password == null ? null : "****"));

        mApp.showProgress();

        Veltaria.client().post_syncpoints_contents_adhoc_browsing(c.syncpoint_id, c.id, browse, unixtime, password, false)
            .subscribe(
                r -> _lambda$adhocUrl$124(c, r),
                t -> _lambda$adhocUrl$125(c, t));
    }

    private void renameContent(Content c, String name) {
        if (StringUtils.equals(c.title, name)) {
            return;
        }
        sLog.info(String.format("renameContent: %s => %s", c.title, name));

        if (mVisibleContentList.stream().anyMatch(content -> StringUtils.equals(content.title, name))) {
            sLog.warn("renameContent: conflict: " + name);
            mApp.showDialog("名前を変更", "同名のコンテンツが存在します。");
            return;
        }

        mApp.showProgress();

        final String content_path = mCurrentContent.content_path + "/" + name;

        Veltaria.client().put_syncpoints_contents(mCurrentContent.syncpoint_id, c.id, name, false)
            .subscribe(
                r -> _lambda$renameContent$130(c, name, content_path, r),
                t -> _lambda$renameContent$131(content_path, c, t));
    }

    private void deleteContent(Content content, boolean currentThread) {
        deleteContents(Lists.newArrayList(content), currentThread);
    }

    private void deleteContents(List<Content> list, boolean currentThread) {
        sLog.info("deleteContents: " + list.size());

        mApp.showProgress();

        Observable<Content> observable = Observable.create(subscriber -> _lambda$deleteContents$133(list, subscriber));
        if (!currentThread) {
            observable = observable.subscribeOn(Schedulers.io());
        }

        observable.subscribe(
            c -> _lambda$deleteContents$136(c),
            t -> _lambda$deleteContents$137(t),
            () -> Platform.runLater(() -> {
                refreshView();
                mApp.hideProgress();
            })
        );
    }

    private void moveContents(Content dest, List<Content> src, boolean move) {
        if (src == null || src.size() == 0)
            return;

        String src_content_ids = src.stream().map(c -> c.id).collect(Collectors.joining(","));

        sLog.info(String.format((move ? "moveContents:" : "copyContents:") + "%s:%s <= %s", dest.syncpoint_id, dest.id, src_content_ids));

        mApp.showProgress();

        Veltaria.client().post_syncpoints_contents_body(dest.syncpoint_id, dest.id, src_content_ids, move, false)
            .subscribe(
                r -> _lambda$moveContents$144(src, move, src_content_ids, r),
                t -> _lambda$moveContents$145(move, src_content_ids, src, t));
    }

    private void updateContentsOrders(List<Content> contents) {
        List<String> contentIdList = contents.stream().map(c -> c.id).collect(Collectors.toList());

        sLog.info("updateContentsOrders: " + contentIdList.stream().collect(Collectors.joining(",")));

        mApp.showProgress();

        Veltaria.client().post_syncpoints_contents_orders(mCurrentContent.syncpoint_id, contentIdList, false)
            .subscribe(
                r -> _lambda$updateContentsOrders$148(r),
                t -> _lambda$updateContentsOrders$149(t));
    }

    private void uploadFiles(String syncpoint_id, String content_id, List<File> files) {
        sLog.trace(String.format("uploadFiles: %s %s", syncpoint_id, content_id));

        if (files == null || files.size() == 0)
            return;

        mApp.showProgress(false);

        String excludePattern = createExcludePattern();
        sLog.debug("Exclude filename pattern: " + excludePattern);

        Map<String, File> fileMap = new LinkedHashMap<>();
        List<String> ignoreList = new ArrayList<>();
        List<String> excludeList = new ArrayList<>();
        listUploadFiles(fileMap, ignoreList, excludePattern, excludeList, null, files.toArray(new File[files.size()]));

        sLog.info(String.format("uploadFiles: %d, ignore: %d, exclude: %d", fileMap.size(), ignoreList.size(), excludeList.size()));

        if (fileMap.size() == 0) {
            mApp.showDialog(null, "アップロード対象となるファイルが存在しません。");
            mApp.hideProgress();
            return;
        }

        if (ignoreList.size() > 0) {
            Label label = new Label();
            label.setText(StringUtils.replace(StringUtils.join(ignoreList, '\n'), "/", SystemUtils.FILE_SEPARATOR));

            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setContent(label);
            if (ignoreList.size() * 18 + 20 < mApp.getMainStage().getHeight() - 180) {
                scrollPane.setPrefHeight(ignoreList.size() * 18 + 20);
            } else {
                scrollPane.setPrefHeight(mApp.getMainStage().getHeight() - 180);
            }

            VBox pane = new VBox(5);
            pane.getChildren().addAll(scrollPane);

            ButtonType[] buttons = new ButtonType[] { ButtonType.CANCEL };
            ButtonType continueButton = new ButtonType("続行", ButtonBar.ButtonData.YES);
            if (fileMap.size() > 0) {
                buttons = ArrayUtils.add(buttons, 0, continueButton);
            }

            mApp.createDialog("以下のファイルはコンテンツ名が使用できない、\nまたはサイズが上限値を超えているためアップロードできません。", pane, buttons)
                .showAndWait().ifPresent(buttonType -> {
                    if (buttonType == continueButton) {
                        showUploadDialog(syncpoint_id, content_id, fileMap);
                    } else {
                        mApp.hideProgressInUiThread();
                    }
                });
        } else {
            showUploadDialog(syncpoint_id, content_id, fileMap);
        }
    }

    private void listUploadFiles(Map<String, File> map, List<String> ignoreList, String excludePattern, List<String> excludeList,
            String path, File[] files) {
        String excelVersion= mApp.settings.excelVersion;
        boolean excelToPDF = mApp.settings.excelToPDF;
        boolean excelPDFOnly = mApp.settings.excelPDFOnly;

        String wordVersion = mApp.settings.excelVersion;
        boolean wordToPDF = mApp.settings.wordToPDF;
        boolean wordPDFOnly = mApp.settings.wordPDFOnly;

        String powerpointVersion= mApp.settings.excelVersion;
        boolean powerpointToPDF = mApp.settings.powerpointToPDF;
        boolean powerpointPDFOnly = mApp.settings.powerpointPDFOnly;

        String visioVersion = mApp.settings.excelVersion;
        boolean visioToPDF = mApp.settings.visioToPDF;
        boolean visioPDFOnly = mApp.settings.visioPDFOnly;

        for (File file : files) {
            String filename = FileNameUtils.getNormalizedName(file);
            String filenameWithPath = getContentPath(path, filename);

            if (StringUtils.isNotBlank(excludePattern) && filename.matches(excludePattern)) {
                sLog.info("Exclude filename: " + filename);
                excludeList.add(filenameWithPath);
            } else if (StringUtils.startsWith(filename, ".") ||
                    StringUtils.containsAny(filename, '\\', '/', '?') || (StringUtils.length(filename) > 200)) {
                sLog.info("Invalid filename: " + filename);
                ignoreList.add(filenameWithPath);
            } else if (file.isDirectory()) {
                map.put(filenameWithPath, file);
                listUploadFiles(map, ignoreList, excludePattern, excludeList, filenameWithPath, file.listFiles());
            } else if (file.length() > service_parameters.file_repository_filesize_limit.longValueExact()) {
                sLog.info("File size exceeds: " + filename);
                ignoreList.add(filenameWithPath);
            } else {
                if (SystemUtils.IS_OS_WINDOWS) {
                    String ext = Files.getFileExtension(filename);
                    String pdf_name;
                    if (excelToPDF && StringUtils.isNotBlank(excelVersion) && mApp.isExcelFile(ext)) {
                        pdf_name = getPDFNameWithConverter("Excel2PDF.ps1", filenameWithPath);
                        if (excelPDFOnly) {
                            map.put(pdf_name, file);
                        } else {
                            map.put(filenameWithPath, file);
                            map.put(pdf_name, file);
                        }
                    } else if (wordToPDF && StringUtils.isNotBlank(wordVersion) && mApp.isWordFile(ext)) {
                        pdf_name = getPDFNameWithConverter("Word2PDF.ps1", filenameWithPath);
                        if (wordPDFOnly) {
                            map.put(pdf_name, file);
                        } else {
                            map.put(filenameWithPath, file);
                            map.put(pdf_name, file);
                        }
                    } else if (powerpointToPDF && StringUtils.isNotBlank(powerpointVersion) && mApp.isPowerPointFile(ext)) {
                        pdf_name = getPDFNameWithConverter("PowerPoint2PDF.ps1", filenameWithPath);
                        if (powerpointPDFOnly) {
                            map.put(pdf_name, file);
                        } else {
                            map.put(filenameWithPath, file);
                            map.put(pdf_name, file);
                        }
                    } else if (visioToPDF && StringUtils.isNotBlank(visioVersion) && mApp.isVisioFile(ext)) {
                        pdf_name = getPDFNameWithConverter("Visio2PDF.ps1", filenameWithPath);
                        if (visioPDFOnly) {
                            map.put(pdf_name, file);
                        } else {
                            map.put(filenameWithPath, file);
                            map.put(pdf_name, file);
                        }
                    } else {
                        map.put(filenameWithPath, file);
                    }
                } else {
                    map.put(filenameWithPath, file);
                }
            }
        }
    }

    private void showUploadDialog(String syncpoint_id, String content_id, Map<String, File> fileMap) {
        StringBuilder sb = new StringBuilder();
        fileMap.keySet().stream().forEach(key -> {
            if (isPDFConvert(key)) {
                sb.append(getUploadName(key)).append('\n');
            } else {
                sb.append(key).append('\n');
            }
        });

        Label label = new Label();
        label.setText(StringUtils.replace(sb.toString(), "/", SystemUtils.FILE_SEPARATOR));

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(label);
        if (fileMap.size() * 18 + 20 < mApp.getMainStage().getHeight() - 180) {
            scrollPane.setPrefHeight(fileMap.size() * 18 + 20);
        } else {
            scrollPane.setPrefHeight(mApp.getMainStage().getHeight() - 180);
        }

        CheckBox checkBox = new CheckBox();
        checkBox.setAlignment(Pos.CENTER_LEFT);
        checkBox.setSelected(true);
        Label checkLabel = new Label("同名ファイルが存在すれば上書きする");
        checkLabel.setLabelFor(checkBox);
        checkLabel.setAlignment(Pos.CENTER_LEFT);

        HBox checkPane = new HBox(5);
        checkPane.getChildren().addAll(checkBox, checkLabel);

        VBox pane = new VBox(5);
        pane.getChildren().addAll(scrollPane, checkPane);

        mApp.createDialog("以下の" + fileMap.size() + "ファイルをアップロードします。",
                        pane, new ButtonType[] { ButtonType.OK, ButtonType.CANCEL })
            .showAndWait()
            .ifPresent(buttonType -> {
                if (buttonType == ButtonType.OK) {
                    startUpload(syncpoint_id, content_id, fileMap, !checkBox.isSelected());
                } else {
                    mApp.hideProgressInUiThread();
                }
            });
    }

}
