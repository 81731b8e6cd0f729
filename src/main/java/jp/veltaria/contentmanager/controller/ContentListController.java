/*
 * Shows a cloud storage tree in a JavaFX table, with syncpoints as roots and folders, files and
 * URL items below them, and runs create, rename, delete, move, copy, reorder, public-URL, upload
 * and download actions through the API client. Server contents are cached in four per-syncpoint
 * maps, which the load and handle*Response methods fill and which findContent, findChildContents
 * and refreshView read. mCurrentContent selects the folder on screen, and null means the syncpoint
 * list; openFolderContent sets it, and refreshView rebuilds the visible list, the breadcrumb and
 * the sort. Network callbacks hand UI work to the FX thread with Platform.runLater, while uploads
 * and downloads run as Tasks on daemon threads behind a ProgressDialog.
 */
package jp.veltaria.contentmanager.controller;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.common.base.CharMatcher;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener.Change;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SortEvent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.WindowEvent;

import jfxtras.scene.control.LocalDateTextField;
import jfxtras.scene.control.LocalTimeTextField;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.def.URLType;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.ServiceParameters;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.api.response.AdhocBrowsingResponse;
import jp.veltaria.api.response.ClientResponse;
import jp.veltaria.api.response.FileRepositoryResponse;
import jp.veltaria.api.response.ServiceParametersResponse;
import jp.veltaria.api.response.SyncpointsContentsResponse;
import jp.veltaria.api.response.SyncpointsResponse;
import jp.veltaria.api.response.UsersSyncpointsResponse;
import jp.veltaria.api.util.FileNameUtils;
import jp.veltaria.app.controller.BaseController;
import jp.veltaria.app.def.ApiAlert;
import jp.veltaria.app.dialog.ProgressDialog;
import jp.veltaria.contentmanager.MainApplication;
import jp.veltaria.contentmanager.controls.ContentTypeTableCell;
import jp.veltaria.contentmanager.controls.SearchBox;
import jp.veltaria.contentmanager.db.OperationHistory;
import jp.veltaria.contentmanager.def.AdhocURLTime;
import jp.veltaria.contentmanager.def.ApiOperation;
import jp.veltaria.contentmanager.def.AppScene;
import jp.veltaria.contentmanager.util.ContentPathComparator;
import jp.veltaria.contentmanager.util.OrderNumberComparator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Helpers such as mApp, processErrorResponse, setTextToClipboard, syncpointToContent,
 * getContentPath, searchContains, formatDateInEpochSecond and createTableColumn are used here
 * without being declared in this class, so they come from BaseContentController or its ancestors.
 */
public class ContentListController extends BaseContentController {

    private static final Log sLog = LogFactory.getLog(ContentListController.class);

    /**
     * The clipboard and drag text for selected contents is "syncpointId:contentId" entries joined
     * by this separator. For example, items 10 and 11 in syncpoint 5 become "5:10,5:11".
     * matchesContentIdPattern, pasteContentsShortcut and handleContentDragDropped all parse that
     * exact shape, so both separators must stay in step with the regex there.
     */
    private static final String CLIPBOARD_CONTENTS_SEPARATOR = ",";
    private static final String CLIPBOARD_CONTENT_ID_SEPARATOR = ":";

    @FXML private ToolBar mBreadCrumbLabel;
    @FXML private Button mBackButton;
    @FXML private Button mPrevButton;
    @FXML private Button mReloadButton;
    @FXML private Button mOpenDownloadFolderButton;
    /**
     * Its items are bound to mVisibleContentList in initContentListView, so the table is updated
     * by changing that list, never by setting the items again.
     */
    @FXML private TableView<Content> mContentListView;
    @FXML private HBox mQuickSearch;
    @FXML private HBox mStatusBar;
    @FXML private Label mStatusLabel;
    @FXML private SearchBox mSearchBox;

    /**
     * Set by onServiceParametersResponse. listUploadFiles and startUpload read the repository and
     * direct-upload size limits from it, so it must hold a value before any upload is listed.
     */
    private ServiceParameters service_parameters;
    //SyncpointID, Syncpointのmapping
    public final Map<String, Syncpoint> mSyncpointMap = new HashMap<>();
    //SyncpointID, Content List (ID, Content)のmapping
    public final Map<String, Map<String, Content>> mSyncpointContentsMap = new HashMap<>();
    //SyncpointID, Folder (Path, ID)のmapping
    public final Map<String, Map<String, String>> mSyncpointFolderMap = new HashMap<>();
    //SyncpointID, Folder (ID, Childrens(ID list))のmapping
    public final Map<String, Map<String, Set<String>>> mSyncpointFolderChildrenMap = new HashMap<>();
    //現在フォルダ
    Content mCurrentContent;
    /**
     * Backing list of the table. refreshView and onSearchChanged replace its whole content with
     * setAll, and the status label listeners count it.
     */
    private final ObservableList<Content> mVisibleContentList = FXCollections.observableArrayList();
    /**
     * Set to true only after the server accepts a new order. sortContentListView consumes it once:
     * that one refresh sorts by order number and clears the column sort, so the server's stored
     * order shows and not the stale column order.
     */
    private boolean contentsOrderUpdated;
    /**
     * Holds the folders from the syncpoint root down to mCurrentContent. refreshView rebuilds it
     * by walking parent_id links, and refreshBreadcrumbLabel turns it into links.
     */
    private final Stack<Content> mBreadcrumb = new Stack<>();
    private final List<String> downloadedFiles = new ArrayList<>();

    /**
     * These labels serve both as context menu text and as dialog titles for the matching actions.
     */
    private static final String CREATE_FOLDER_MENU = "フォルダ作成";
    private static final String ADHOC_URL_MENU = "公開URLを発行";
    private static final String RENAME_CONTENT_MENU = "名前を変更";
    private static final String DELETE_CONTENT_MENU = "削除";
    private static final String UPDATE_CONTENTS_ORDERS_MENU = "コンテンツの並び順を更新";
    private static final String COPY_CONTENTS_MENU = "コピー";
    private static final String PASTE_CONTENTS_MENU = "ペースト";
    private static final String SELECT_ALL_CONTENTS_MENU = "すべてを選択";
    private static final String DOWNLOAD_CONTENT_MENU = "ダウンロード";
    private static final String DOWNLOAD_DESIGN_TEMPLATE_MENU = "デザインテンプレートをダウンロード";

    // ダウンロード時にファイル名で使えない文字の置換
    private static final String[] DOWNLOAD_REPLACE_CHARS = {"<", ">", ":", "|", "*", "\""};
    private static final String DOWNLOAD_REPLACE_TO_CHAR = "-";
    /**
     * StringUtils.replaceEach pairs its two arrays by index, so this array must have the same
     * length as DOWNLOAD_REPLACE_CHARS. Each of the characters there becomes "-" in downloaded
     * file names.
     */
    private static final String[] DOWNLOAD_REPLACE_TO_CHARS = {"-", "-", "-", "-", "-", "-"};
    /**
     * Body of a .url link file. saveURLLink fills %s with the raw resource and writes it in the
     * Windows-31J charset, with CRLF line endings as the template shows.
     */
    private static final String URLLINK_URL_TEMPLATE = "[InternetShortcut]\r\nURL=%s";
    /**
     * Body of a .webloc property list file. saveURLLink XML-escapes the resource before it is put
     * in the string element, so characters such as & stay valid XML.
     */
    private static final String URLLINK_WEBLOC_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n<key>URL</key>\n<string>%s</string>\n</dict>\n</plist>";
    /**
     * Name of the zip that startDownloadDesignTemplate writes inside each downloaded folder that
     * has a design template.
     */
    private static final String DESIGN_TEMPLATE_FILENAME = "design_template.zip";


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The superclass runs first. The progress indicator shown next stays up until
        // onSyncpointsLoaded, onSyncpointsError or onServiceParametersError hides it.
        super.initialize(location, resources);

        mApp.showProgress(true);

        // The table is set up and the navigation state is reset before any data arrives, so
        // refreshView later starts from the top level with an empty breadcrumb.
        initContentListView();
        mCurrentContent = null;
        mBreadcrumb.clear();
        mBreadCrumbLabel.getItems().clear();

        mSearchBox.setPromptText("クイック検索");
        mSearchBox.getTextField().textProperty().addListener(
                (observable, oldValue, newValue) -> onSearchChanged(observable, oldValue, newValue));

        // Startup chain: the service parameters arrive, then onServiceParametersResponse calls
        // loadSyncpoints, then onSyncpointsLoaded runs the first refreshView.
        Veltaria.client()
                .get_service_parameters(false)
                .subscribe(
                        (response) -> onServiceParametersResponse(response),
                        (throwable) -> onServiceParametersError(throwable));

        toggleQuickSearch(false);
        toggleStatusBar(mApp.settings.showStatusBar);
    }

    /**
     * Builds the type, name, created and updated columns in that order. Row-level events go
     * through createRow, and the table-level drag and menu handlers cover the empty area below the
     * rows.
     */
    private void initContentListView() {
        TableColumn<Content, ContentType> typeCol = createTableColumn("種別", 64d, false, null, null);
        // Type cells are drawn by ContentTypeTableCell and not from a cell value factory, so the
        // column is built with a null value factory.
        typeCol.setCellFactory((param) -> createTypeCell(param));
        TableColumn<Content, String> titleCol = createTableColumn("名前", 500d, true, "-fx-alignment: CENTER-LEFT;", (param) -> titleCellValue(param));
        TableColumn<Content, String> createdCol = createTableColumn("作成日", 170d, true, "-fx-alignment: CENTER-LEFT;", (param) -> createdCellValue(param));
        TableColumn<Content, String> updatedCol = createTableColumn("更新日", 170d, true, "-fx-alignment: CENTER-LEFT;", (param) -> updatedCellValue(param));
        mContentListView.getColumns().addAll(typeCol, titleCol, createdCol, updatedCol);
        mContentListView.setPlaceholder(new Label(""));
        mContentListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        mContentListView.setOnDragDetected((event) -> onListDragDetected(event));
        mContentListView.setOnDragOver((event) -> onListDragOver(event));
        mContentListView.setOnDragDropped((event) -> onListDragDropped(event));
        ContextMenu listMenu = new ContextMenu();
        // A blank item gives the menu a starting entry. onListContextMenuShowing replaces every
        // item each time the menu opens, so the blank never shows.
        listMenu.getItems().add(new MenuItem());
        listMenu.setOnShowing((event) -> onListContextMenuShowing(listMenu, event));
        mContentListView.setContextMenu(listMenu);
        mContentListView.setRowFactory((param) -> createRow(param));
        // Keeps the status text in sync with the selection. For example, 12 visible rows with 3
        // selected give "12 コンテンツ中の 3 コンテンツを選択", and no selection gives "12 コンテンツ".
        mContentListView.getSelectionModel().getSelectedIndices().addListener((Change<? extends Integer> c) -> {
            if (c.getList().size() == 0) {
                mStatusLabel.setText(String.format("%d コンテンツ", mVisibleContentList.size()));
            } else {
                mStatusLabel.setText(String.format("%d コンテンツ中の %d コンテンツを選択", mVisibleContentList.size(), c.getList().size()));
            }
        });
        // When the visible list changes, the count is updated later on the FX thread and only if
        // nothing is selected. It runs after the current change and reads the selection as it
        // stands then, so it does not overwrite the "n of m selected" text.
        mVisibleContentList.addListener((Change<? extends Content> c) -> Platform.runLater(() -> {
            if (mContentListView.getSelectionModel().getSelectedIndices().isEmpty()) {
                mStatusLabel.setText(String.format("%d コンテンツ", mVisibleContentList.size()));
            }
        }));
        mContentListView.setItems(mVisibleContentList);
        // Lets the table sort normally, but falls back to order-number order when the user clears
        // every sort column.
        mContentListView.setOnSort((event) -> sortContentListView(event));
    }

    private MenuItem createFolderMenuItem() {
        MenuItem item = new MenuItem(CREATE_FOLDER_MENU);
        item.setOnAction((event) -> createFolderMenu(event));
        return item;
    }

    /**
     * At the top level the table lists syncpoints, and a folder needs a parent, so creation needs
     * an open folder.
     */
    public boolean isCreateFolderAvailable() {
        return mCurrentContent != null;
    }

    public void createFolderDialog() {
        sLog.trace("createFolderDialog");
        if (!isCreateFolderAvailable()) {
            return;
        }

        TextInputDialog dlg = new TextInputDialog("名称未設定フォルダ");
        dlg.setTitle(CREATE_FOLDER_MENU);
        dlg.setHeaderText("フォルダ名を入力して下さい。");
        Optional<String> result = dlg.showAndWait();
        // Blank or whitespace-only names and a cancelled dialog both yield nothing, so no request
        // is sent.
        result.filter(StringUtils::isNotBlank).ifPresent((name) -> {
            createFolderContent(name);
        });
    }

    private MenuItem adhocUrlMenuItem(Content content) {
        MenuItem item = new MenuItem(ADHOC_URL_MENU);
        item.setOnAction((event) -> adhocUrlMenu(content, event));
        return item;
    }

    public void createAdhocUrlShortcut() {
        if (isCreateAdhocUrlAvailable()) {
            createAdhocUrlDialog(mContentListView.getSelectionModel().getSelectedItem());
        }
    }

    /**
     * A public URL can be issued for exactly one selected item, and only when that item is a FILE
     * or URL. Folders, syncpoints and multiple selections give false.
     */
    public boolean isCreateAdhocUrlAvailable() {
        ObservableList<Content> selected = mContentListView.getSelectionModel().getSelectedItems();
        if (selected != null && selected.size() == 1) {
            Content c = selected.get(0);
            return c.content_type == ContentType.FILE
                            || c.content_type == ContentType.URL;
        } else {
            return false;
        }
    }

    /**
     * Builds a form with a browse count (digits only, default from settings), an optional expiry
     * date and time, and an optional password. The close handler keeps the dialog open while the
     * input is invalid. A valid OK turns the input into epoch seconds and calls adhocUrl.
     */
    private void createAdhocUrlDialog(Content content) {
        sLog.trace("renameContentDialog: " + content);
        if (content == null) {
            return;
        }

        TextField browse = new TextField(mApp.settings.adhocUrlBrowse);
        browse.setMaxWidth(100);
        // Key typing is filtered so only digits reach the field, which lets Long.valueOf and
        // Integer.valueOf parse its text later.
        browse.addEventFilter(KeyEvent.KEY_TYPED, (keyEvent) -> consumeNonDigitKey(keyEvent));

        LocalDateTextField localdate = new LocalDateTextField();
        LocalTimeTextField localtime = new LocalTimeTextField();

        // The time field is enabled only while a date is set, because a time with no date is
        // ignored when the expiry is built.
        localdate.localDateProperty().addListener((observable, oldValue, newValue) -> disableLocalTimeOnDateChange(localtime, observable, oldValue, newValue));
        localdate.setMaxWidth(100d);
        localdate.setPromptText(MainApplication.DATE_FORMATTER.format(LocalDate.now()));
        localdate.setDateTimeFormatter(MainApplication.DATE_FORMATTER);
        // Besides the main formatter, a lenient "yyyy/M/d" pattern is accepted, so single-digit
        // months and days without padding also parse.
        localdate.setDateTimeFormatters(FXCollections.observableArrayList(DateTimeFormatter.ofPattern("yyyy/M/d")));
        // A parse error is only logged. The callback returns null, and the field then reports no
        // date.
        localdate.setParseErrorCallback((Throwable t) -> logParseDateError(t));
        // adhocUrlDateAdd is a day offset. For example, "3" makes the default expiry date three
        // days after today, and a blank setting leaves the date empty.
        if (StringUtils.isNotBlank(mApp.settings.adhocUrlDateAdd)) {
            LocalDate date = LocalDate.now().plusDays(Long.valueOf(mApp.settings.adhocUrlDateAdd));
            localdate.setLocalDate(date);
        }

        localtime.setMaxWidth(100d);
        localtime.setPromptText(MainApplication.TIME_FORMATTER.format(LocalTime.MIN));
        localtime.setDateTimeFormatter(MainApplication.TIME_FORMATTER);
        localtime.setDateTimeFormatters(FXCollections.observableArrayList(DateTimeFormatter.ofPattern("H:m")));
        localtime.setParseErrorCallback((Throwable t) -> logParseTimeError(t));
        // Default expiry time: NOW uses the current time, ADD adds adhocUrlTimeAdd hours to it,
        // and SPECIFIC parses adhocUrlTimeSpecific with TIME_FORMATTER. Any other setting, or a
        // blank value, leaves the field empty.
        if (mApp.settings.adhocUrlTime == AdhocURLTime.NOW) {
            localtime.setLocalTime(LocalTime.now());
        } else if (mApp.settings.adhocUrlTime == AdhocURLTime.ADD
                && StringUtils.isNotBlank(mApp.settings.adhocUrlTimeAdd)) {
            localtime.setLocalTime(LocalTime.now().plusHours(Long.valueOf(mApp.settings.adhocUrlTimeAdd)));
        } else if (mApp.settings.adhocUrlTime == AdhocURLTime.SPECIFIC
                && StringUtils.isNotBlank(mApp.settings.adhocUrlTimeSpecific)) {
            localtime.setLocalTime(LocalTime.parse(mApp.settings.adhocUrlTimeSpecific, MainApplication.TIME_FORMATTER));
        }

        PasswordField password = new PasswordField();
        password.setMaxWidth(180);

        // レイアウト
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20, 20, 20, 20));

        gridPane.add(new Label("参照回数"), 0, 0);
        gridPane.add(new VBox(5, browse, new Label("発行された公開用 URL にアクセスできる回数を設定します (1 以上)")), 1, 0);

        gridPane.add(new Label("参照期限(任意)"), 0, 3);
        gridPane.add(new HBox(10, localdate, localtime), 1, 3);

        gridPane.add(new Label("パスワード(任意)"), 0, 5);
        gridPane.add(password, 1, 5);

        Dialog dlg = mApp.createDialog(ADHOC_URL_MENU, gridPane, ButtonType.OK, ButtonType.CANCEL);
        // Consuming the close request keeps the dialog open. CANCEL always closes. Any other
        // button is blocked when the browse count is blank or 0, or when the expiry is not in the
        // future.
        dlg.setOnCloseRequest((event) -> {
            if (((Dialog) event.getTarget()).getResult() == ButtonType.CANCEL) {
                return;
            }
            if (StringUtils.isBlank(browse.getText())
                    || Long.valueOf(browse.getText()) == 0) {
                // 参照回数が未入力または 0
                event.consume();
            }
            LocalDate date = localdate.getLocalDate();
            LocalTime time = localtime.getLocalTime();
            // A date on its own counts as midnight at the start of that day, so today or an
            // earlier day is rejected. With a time, the exact date-time must be after now. For
            // example, today at 23:00 passes at 22:00 and is blocked at 23:30.
            if ((date != null && time == null && date.compareTo(LocalDate.now()) <= 0)
                    || (date != null && time != null
                            && LocalDateTime.of(date, time).compareTo(LocalDateTime.now()) <= 0)) {
                // 日付が今日以前 or 日時が現在時刻より前
                event.consume();
            }
        });
        Optional<ButtonType> result = dlg.showAndWait();
        result.ifPresent((buttonType) -> {
            if (buttonType == ButtonType.OK) {
                LocalDate date = localdate.getLocalDate();
                LocalTime time = localtime.getLocalTime();
                LocalDateTime datetime = null;
                // The expiry is built the same way the close check tested it: a date alone means
                // that day at 00:00, date plus time means that moment, and no date means no expiry
                // (null).
                if (date != null && time == null) {
                    datetime = LocalDateTime.of(date, LocalTime.MIN);
                } else if (date != null && time != null) {
                    datetime = LocalDateTime.of(date, time);
                }
                // The local date-time becomes epoch seconds using the zone offset in effect now.
                // Null is passed through so the server gets no expiry.
                Long unixtime = datetime != null
                        ? datetime.toEpochSecond(
                                ZoneId.systemDefault().getRules().getOffset(Instant.now()))
                        : null;
                adhocUrl(content, Integer.valueOf(browse.getText()), unixtime, password.getText());
            }
        });
    }

    private MenuItem renameContentMenuItem(Content content) {
        MenuItem item = new MenuItem(RENAME_CONTENT_MENU);
        item.setOnAction((event) -> renameContentMenu(content, event));
        return item;
    }

    private void createRenameContentDialog(Content content) {
        sLog.trace("renameContentDialog: " + content);
        if (content == null) {
            return;
        }

        // The dialog starts with the current title. Unlike create, a blank name is not filtered
        // here, and renameContent drops a name equal to the old title.
        TextInputDialog dlg = new TextInputDialog(content.title);
        dlg.setTitle(RENAME_CONTENT_MENU);
        dlg.setHeaderText("新しい名前を入力して下さい。");
        Optional<String> result = dlg.showAndWait();
        result.ifPresent((name) -> {
            renameContent(content, name);
        });
    }

    private MenuItem deleteContentMenuItem(List<Content> contents) {
        MenuItem item = new MenuItem(DELETE_CONTENT_MENU);
        item.setOnAction((event) -> deleteContentMenu(contents, event));
        return item;
    }

    public void deleteContentsShortcut() {
        if (isDeleteContentsAvailable()) {
            createDeleteContentDialog(mContentListView.getSelectionModel().getSelectedItems());
        }
    }

    /**
     * Deletion is offered only inside a folder with at least one row selected. At the top level
     * the rows are syncpoint roots, and no delete is offered for them.
     */
    public boolean isDeleteContentsAvailable() {
        ObservableList<Content> selected = mContentListView.getSelectionModel().getSelectedItems();
        return mCurrentContent != null
                        && selected != null && selected.size() > 0;
    }

    /**
     * Only the first item's title decides the wording. With a title, one item is named, or several
     * titles are listed one per line in the content text. Without one, only a count is shown. OK
     * deletes on a background thread.
     */
    private void createDeleteContentDialog(List<Content> contents) {
        sLog.trace("deleteContentDialog");
        if (contents == null || contents.size() == 0) {
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(DELETE_CONTENT_MENU);
        if (contents.size() == 1) {
            Content target = contents.get(0);
            if (StringUtils.isNotEmpty(target.title)) {
                alert.setHeaderText(contents.get(0).title + " を削除してもよろしいですか？");
            } else {
                alert.setHeaderText("1 コンテンツを削除してもよろしいですか？");
            }
        } else {
            Content target = contents.get(0);
            if (StringUtils.isNotEmpty(target.title)) {
                alert.setHeaderText(String.format("以下の %d コンテンツを削除してもよろしいですか？", contents.size()));
                StringBuilder sb = new StringBuilder();
                contents.stream().map((c) -> c.title).forEach((name) -> {
                    sb.append(name).append('\n');
                });
                alert.setContentText(sb.toString());
            } else {
                alert.setHeaderText(contents.size() + " コンテンツを削除してもよろしいですか？");
            }
        }
        alert.showAndWait().ifPresent((buttonType) -> {
            if (buttonType == ButtonType.OK) {
                deleteContents(contents, false);
            }
        });
    }

    public void updateContentsOrdersShortcut() {
        if (isUpdateContentsOrdersAvailable()) {
            updateContentsOrdersDialog();
        }
    }

    /**
     * The order sent to the server is the order on screen, so the action needs an open folder,
     * more than one row, and an active column sort that makes this order differ from order-number
     * order.
     */
    public boolean isUpdateContentsOrdersAvailable() {
        return mCurrentContent != null
                && mContentListView.getItems().size() > 1
                && !mContentListView.getSortOrder().isEmpty();
    }

    private void updateContentsOrdersDialog() {
        sLog.trace("updateContentsOrdersDialog");
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(UPDATE_CONTENTS_ORDERS_MENU);
        alert.setHeaderText("コンテンツの並び順を現在表示している順に更新してもよろしいですか？\n変更は全ユーザに適用されます。");
        alert.showAndWait().ifPresent((buttonType) -> {
            if (buttonType == ButtonType.OK) {
                // The table items are sent in displayed order. Their ids become the new order list
                // in updateContentsOrders.
                updateContentsOrders(mContentListView.getItems());
            }
        });
    }


    private MenuItem copyContentsMenuItem() {
        MenuItem copyContentMenuItem = new MenuItem(COPY_CONTENTS_MENU);
        copyContentMenuItem.setOnAction(e -> copyContentsMenu(e));
        return copyContentMenuItem;
    }

    public void cutContentsShortcut() {
        cutOrCopyContentsShortcut(true);
    }

    public void copyContentsShortcut() {
        cutOrCopyContentsShortcut(false);
    }

    /**
     * Cut and copy write the same "syncpoint:id" text. Whether the paste moves or copies is chosen
     * later, in the dialog built by createMoveContentDialog.
     */
    public void cutOrCopyContentsShortcut(boolean cut) {
        // An empty table has nothing to copy, so this returns before the selection is read.
        if (mContentListView.getItems().isEmpty()) return;
        if (isCutOrCopyContentsAvailable()) {
            setTextToClipboard(
                    mContentListView.getSelectionModel()
                            .getSelectedItems().stream()
                            .map(s -> s.syncpoint_id + CLIPBOARD_CONTENT_ID_SEPARATOR + s.id)
                            .collect(Collectors.joining(CLIPBOARD_CONTENTS_SEPARATOR)));
        }
    }

    public boolean isCutOrCopyContentsAvailable() {
        ObservableList<Content> selectedContents = mContentListView.getSelectionModel().getSelectedItems();
        return (selectedContents != null && selectedContents.size() > 0);
    }

    private MenuItem pasteContentsMenuItem() {
        MenuItem customMenuItem = new MenuItem(PASTE_CONTENTS_MENU);
        customMenuItem.setOnAction(e -> pasteContentsMenu(e));
        return customMenuItem;
    }

    /**
     * Pasting needs an open folder as the target. Files on the clipboard are uploaded into it, and
     * otherwise the clipboard text is parsed as "syncpoint:id" entries for a move or copy.
     */
    public void pasteContentsShortcut() {
        if (mCurrentContent == null) return;
        if (isPasteContentsAvailable()) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            if (clipboard.hasFiles()) { //ファイルを張り付け
                uploadFiles(mCurrentContent.syncpoint_id, mCurrentContent.id, clipboard.getFiles());
            } else { //content idがセットされていれば移動・コピーの処理を行う。
                // Each entry is split on ":". An id not found in the cache becomes a stub Content
                // that holds only syncpoint_id and id, so the server can still act on it. A stub
                // has no title and no parent_id, so the dialog shows a count, and the same-parent
                // skip does not apply to it.
                List<Content> srcList = Arrays.asList(StringUtils.split(clipboard.getString(), CLIPBOARD_CONTENTS_SEPARATOR))
                        .stream()
                        .map(id -> StringUtils.split(id, CLIPBOARD_CONTENT_ID_SEPARATOR))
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

    /**
     * True when a folder is open and the clipboard holds files or text of the exact
     * "syncpoint:id[,syncpoint:id...]" shape. The context menus use this to decide whether to
     * offer paste.
     */
    public boolean isPasteContentsAvailable() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        return mCurrentContent != null &&
                (clipboard.hasFiles() || matchesContentIdPattern(clipboard.getString()));
    }

    /**
     * Nothing happens when dest or the list is missing or empty. Only the first source is compared
     * with dest: if it is in the same syncpoint and its parent is dest, the whole action is
     * dropped, because moving items into their own folder changes nothing.
     */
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
            // Custom buttons are matched by identity against btnMove and btnCopy. The cancel
            // button uses CANCEL_CLOSE, so closing the window counts as cancel, and cancel calls
            // nothing.
            dlg.getButtonTypes().setAll(
                    btnMove,
                    btnCopy,
                    new ButtonType("キャンセル", ButtonBar.ButtonData.CANCEL_CLOSE)
            );
            // The header follows the same rules as the delete dialog: a single title, a list of
            // titles when the first item has a title, or else only a count.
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
                // The same server call does both actions. true asks for a move and false for a
                // copy.
                if (btn == btnMove) { //移動
                    moveContents(dest, srcList, true);
                } else if (btn == btnCopy) { // コピー
                    moveContents(dest, srcList, false);
                }
            });
        }
    }
    /**
     * Accepts one or more digit pairs, such as "3:17" or "3:17,4:2". stripToEmpty turns a null
     * clipboard string into "", which does not match, so a clipboard with no text gives false.
     */
    private boolean matchesContentIdPattern(String s) {
        final String content_id_pattern = "[0-9]+:[0-9]+";
        return StringUtils.stripToEmpty(s).matches(content_id_pattern + "(" + CLIPBOARD_CONTENTS_SEPARATOR + content_id_pattern + ")*");
    }

    private MenuItem selectAllContentsMenuItem() {
        MenuItem selectAllContentMenuItem = new MenuItem(SELECT_ALL_CONTENTS_MENU);
        selectAllContentMenuItem.setOnAction(e -> selectAllContentsMenu(e));
        return selectAllContentMenuItem;
    }

    public void selectAllContentsShortcut() {
        if (isSelectAllContentsAvailable()) mContentListView.getSelectionModel().selectAll();
    }

    /**
     * Select-all is offered whenever the table has rows, including at the top level.
     */
    public boolean isSelectAllContentsAvailable() {
        return !mContentListView.getItems().isEmpty();
    }

    private MenuItem downloadContentMenuItem(List<Content> contents) {
        MenuItem downloadContentMenuItem = new MenuItem(DOWNLOAD_CONTENT_MENU);
        downloadContentMenuItem.setOnAction(e -> downloadContentsMenu(contents, e));
        return downloadContentMenuItem;
    }

    private MenuItem downloadDesignTemplateMenuItem(List<Content> contents) {
        MenuItem item = new MenuItem(DOWNLOAD_DESIGN_TEMPLATE_MENU);
        item.setOnAction(e -> downloadDesignTemplatesMenu(contents, e));
        return item;
    }

    /**
     * managed and visible are switched together, so a hidden search bar takes no layout space.
     * Focus moves to the text field only when the bar is shown.
     */
    public void toggleQuickSearch(boolean showQuickSearchView) {
        mQuickSearch.setManaged(showQuickSearchView);
        mQuickSearch.setVisible(showQuickSearchView);
        if (showQuickSearchView) mSearchBox.getTextField().requestFocus();
    }

    /**
     * The bar stops taking layout space while only its label is hidden, so the bar's own
     * visibility is left as it was.
     */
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
        // null means the top level: refreshView then lists every syncpoint root and clears the
        // breadcrumb.
        openFolderContent(null);
    }
    /**
     * 前のフォルダに戻る。
     */
    @FXML
    public void handleBackPressed(MouseEvent event) {
        sLog.trace("handleBackPressed");
        if (mCurrentContent == null) return;
        // The parent is looked up in the cache. A syncpoint root has a blank parent_id,
        // findContent then returns null, and the view goes back to the top level.
        openFolderContent(findContent(mCurrentContent.syncpoint_id, mCurrentContent.parent_id));
    }
    /**
     * ブラウザでSyncnelのフォルダを開く
     */
    @FXML
    public void handleOpenBrowserPressed(MouseEvent event) {
        // Opens the server's browser page, adding "/syncpointId/contentId" when a folder is open
        // so the page starts at the same place.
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
            // A blank download directory setting means there is nothing to open.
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
        // With loadAllContents set and a full reload inside a folder, only that syncpoint's
        // metadata is fetched, and handleReloadSyncpointResponse reloads its contents only if the
        // syncpoint is newer. Every other case reloads the syncpoint list and then the current
        // folder through reloadCurrentContent.
        sLog.debug("reloadContentList: " + reloadCurrentFolderOnly);
        mApp.showProgress();
        if (mApp.settings.loadAllContents && ! reloadCurrentFolderOnly) {
            if (mCurrentContent != null) {
                Syncpoint syncpoint = mSyncpointMap.get(mCurrentContent.syncpoint_id);
                Veltaria.client().get_syncpoints(syncpoint.id, false)
                        .subscribe(res -> handleReloadSyncpointResponse(syncpoint, res),
                                e -> logSyncpointReloadError(syncpoint, e)
                        );
            } else
                loadSyncpoints((r) -> reloadCurrentContent(r), (e) -> hideProgressOnReloadError(e));
        } else
            loadSyncpoints((r) -> reloadCurrentContent(r), (e) -> hideProgressOnReloadError(e));
    }

    /**
     * コンテンツ選択処理
     */
    public void handleContentClicked(MouseEvent event, Content content) {
        // Only a primary double click acts, and only when at most one row is selected. The item
        // used is the selected one, not the clicked row. Folders and syncpoints open, URL items
        // open their resource in the browser, and any other type is downloaded.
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
        // Dragging starts only from a row inside a folder, so syncpoint roots at the top level
        // cannot be dragged. The dragboard carries the same "syncpoint:id" list that copy puts on
        // the clipboard, and the transfer mode is always COPY.
        if (content != null && mCurrentContent != null) { // ルートディレクトリ以外でドラッグ開始時
            Dragboard db = mContentListView.startDragAndDrop(TransferMode.COPY);
            ClipboardContent clipboardContent = new ClipboardContent();
            String contentString = mContentListView.getSelectionModel().getSelectedItems().stream()
                    .map(s -> s.syncpoint_id + CLIPBOARD_CONTENT_ID_SEPARATOR + s.id)
                    .collect(Collectors.joining(CLIPBOARD_CONTENTS_SEPARATOR));
            clipboardContent.putString(contentString);
            db.setContent(clipboardContent);
            event.consume();
        }
    }

    /**
     * Dropped files are accepted only inside a folder whose syncpoint is writable. Any string is
     * accepted here, and handleContentDragDropped checks its format. The table-level handler
     * passes -1, so focus moves only while the drag is over a real row.
     */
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
        if (rowIndex >= 0) {
            //ドラッグ中にフォーカスを当てる。
            mContentListView.getSelectionModel().focus(rowIndex);
        }
        event.consume();
    }

    /**
     * A drop on a non-folder row is treated as a drop on no row. Files then go into the open
     * folder, or into the target folder when one is hit. A move or copy of contents needs a folder
     * row as target.
     */
    public void handleContentDragDropped(DragEvent event, Content dest) {
        sLog.trace("handleContentRowDragDropped: " + event);
        if (mCurrentContent == null) return;
        Dragboard dragboard = event.getDragboard();
        if (dest != null && dest.content_type != ContentType.FOLDER) dest = null;
        if (dragboard.hasFiles()) { //ファイルのdrop
            uploadFiles(mCurrentContent.syncpoint_id,
                    dest != null ? dest.id : mCurrentContent.id,
                    dragboard.getFiles());
        } else if (dest != null && matchesContentIdPattern(dragboard.getString())) { //Syncnelコンテンツのdrop (移動・コピー)
            String s = dragboard.getString();
            String[] src_content_ids = StringUtils.split(s, CLIPBOARD_CONTENTS_SEPARATOR);
            //ドロップ先も一緒に処理していた場合はなにもしない。
            String dropped_id = dest.syncpoint_id + CLIPBOARD_CONTENT_ID_SEPARATOR + dest.id;
            // If the target folder is itself among the dragged items, the drop is abandoned
            // without calling setDropCompleted, which avoids moving a folder into itself.
            for (String src_content_id : src_content_ids) {
                if (StringUtils.equals(src_content_id, dropped_id)) return;
            }
            sLog.trace("handleContentDragDropped: " + event.getTransferMode() + " " + dest.id + " <= " + s);
            List<Content> src = new ArrayList<>();
            // Unlike paste, ids missing from the cache are dropped here and not turned into stubs,
            // so only cached contents reach the dialog.
            Arrays.asList(src_content_ids)
                    .stream()
                    .map(id -> StringUtils.split(id, CLIPBOARD_CONTENT_ID_SEPARATOR))
                    .map(p -> findContent(p[0], p[1]))
                    .filter(c -> c != null)
                    .forEach(c -> src.add(c));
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
        // Fetches the user's syncpoint list. handleLoadSyncpointsResponse merges it into the maps
        // before callbackOnNext runs, and on a non-successful response neither callback is called.
        sLog.debug("loadSyncpoints");
        Veltaria.client().get_users_syncpoints(false)
                .subscribe(
                        resObj -> handleLoadSyncpointsResponse(callbackOnError, callbackOnNext, resObj),
                        err -> logLoadSyncpointsError(callbackOnError, err));
    }
    /**
     * 指定したsyncpoint_idに属するコンテンツをsince_idからコンテンツ一覧に読み込み
     * @param syncpoint_id Syncpoint ID
     * @param since_id 読み込み開始位置のContent ID
     * @param callbackOnNext  成功時の処理
     * @param callbackOnError 失敗時の処理
     */
    private void loadSyncpointsContents(String syncpoint_id, String since_id, long limit, boolean currentThread, Action1<List<Content>> callbackOnNext, Action1<Throwable> callbackOnError) {
        // Loads a whole syncpoint flat, a page at a time: since_id is the cursor and limit the
        // page size. A full page triggers the next request from the last id, and callbackOnNext
        // receives only the last, short page. With limit 1000 and 2000 items, the pages are 1000,
        // 1000 and then an empty one, which goes to the callback. Blank ids return without calling
        // either callback.
        if (StringUtils.isAnyBlank(syncpoint_id, since_id)) return;
        sLog.debug(String.format("loadSyncpointsContents: %s:%s:%d", syncpoint_id, since_id, limit));
        Veltaria.client().get_syncpoints_contents(syncpoint_id, since_id, limit, currentThread)
                .subscribe(
                        resObj -> handleLoadSyncpointsContentsResponse(syncpoint_id, since_id, limit, currentThread,
                                callbackOnNext, callbackOnError, resObj),
                        err -> logLoadSyncpointsContentsError(syncpoint_id, since_id, limit, callbackOnError, err));
    }
    /**
     * 指定したsyncpoint_idに属する指定したcontent_idのコンテンツを一覧に読み込み
     * @param syncpoint_id Syncpoint ID
     * @param content_id Content ID
     * @param callbackOnNext  成功時の処理
     * @param callbackOnError 失敗時の処理
     */
    private void loadSyncpointsContent(String syncpoint_id, String content_id, boolean currentThread, Action1<Content> callbackOnNext, Action1<Throwable> callbackOnError) {
        // Fetches a single content. The handler caches it and passes it on, or passes null when
        // the response does not hold exactly one item.
        sLog.debug(String.format("loadSyncpointsContent: %s, %s", syncpoint_id, content_id));
        Veltaria.client().get_syncpoints_contents(syncpoint_id, content_id, currentThread)
                .subscribe(
                        resObj -> handleLoadSyncpointsContentResponse(syncpoint_id, content_id, callbackOnNext, resObj),
                        err -> logLoadSyncpointsContentError(syncpoint_id, content_id, callbackOnError, err));
    }
    /**
     * Walks up the parent chain one request at a time, and each step caches one ancestor. The root
     * has a blank parent_id and is marked as a syncpoint there. A null result or an error sends
     * the view back to the top.
     */
    private void loadSyncpointsContentParentRecursively(String syncpoint_id, String content_id, boolean currentThread) {
        loadSyncpointsContent(syncpoint_id, content_id, currentThread,
                (c) -> loadParentRecursivelyNext(syncpoint_id, c),
                (e) -> backToTopOnParentError(e));
    }
    /**
     * 指定したsyncpoint_idに属する指定したcontent_id配下のコンテンツをコンテンツ一覧に読み込み
     * @param syncpoint_id Syncpoint ID
     * @param content_id Content ID
     * @param callbackOnNext  成功時の処理
     * @param callbackOnError 失敗時の処理
     */
    private void loadSyncpointsContentsChildren(String syncpoint_id, String content_id, String since_id, long limit, boolean currentThread, Action1<List<Content>> callbackOnNext, Action1<Throwable> callbackOnError) {
        // Pages through a folder's children the same way loadSyncpointsContents pages a syncpoint,
        // starting from since_id "0" in the callers. Every page is attached to the parent as
        // children and merged into the child-id set, so the set grows across pages while
        // parent.children holds only the latest page.
        if (StringUtils.isAnyBlank(syncpoint_id, content_id, since_id)) return;
        sLog.debug(String.format("loadSyncpointsContentsChildren: %s:%s:%s:%d", syncpoint_id, content_id, since_id, limit));
        Veltaria.client().get_syncpoints_contents_children(syncpoint_id, content_id, since_id, limit, currentThread)
                .subscribe(
                        resObj -> handleSyncpointsContentsChildrenResponse(syncpoint_id, content_id, since_id,
                                limit, currentThread, callbackOnNext, callbackOnError, resObj),
                        err -> logSyncpointsContentsChildrenError(syncpoint_id, content_id, since_id, limit,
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
        // Requests the folder's whole subtree in one call. With folder_only the server is asked
        // for folders alone, and the handler then skips caching and only passes the list on.
        if (StringUtils.isAnyBlank(syncpoint_id, content_id)) return;
        sLog.debug(String.format("loadSyncpointsContentsResursively: %s:%s:%s", syncpoint_id, content_id, folder_only));
        Veltaria.client().get_syncpoints_contents(syncpoint_id, content_id, true, folder_only, currentThread)
                .subscribe(
                        resObj -> handleSyncpointsContentsResursivelyResponse(syncpoint_id, content_id, folder_only,
                                callbackOnNext, resObj),
                        err -> logSyncpointsContentsResursivelyError(syncpoint_id, content_id, folder_only,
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
        // The parent walk runs first, with true for currentThread. findContent must then find the
        // folder in the cache, because the children request below reads mCurrentContent's ids
        // directly. The callbacks receive mCurrentContent, not the child list.
        loadSyncpointsContentParentRecursively(syncpoint_id, content_id, true);
        mCurrentContent = findContent(syncpoint_id, content_id);
        loadSyncpointsContentsChildren(mCurrentContent.syncpoint_id, mCurrentContent.id, "0", 1000L, currentThread,
                (c) -> handleLoadCurrentContentNext(callbackOnNext, c),
                (e) -> handleLoadCurrentContentError(callbackOnError, e));
    }


    /**
     * Drops every map entry for a syncpoint, used when the server no longer returns it. Afterwards
     * findContent returns null for its ids.
     */
    void removeContentMap(String syncpointId) {
        mSyncpointMap.remove(syncpointId);
        mSyncpointContentsMap.remove(syncpointId);
        mSyncpointFolderMap.remove(syncpointId);
        mSyncpointFolderChildrenMap.remove(syncpointId);
    }
    /**
     * Keeps the syncpoint entry but empties its three content maps, so later loads refill them.
     * All three maps must already exist for this syncpoint.
     */
    void clearContentMap(String syncpointId) {
        mSyncpointContentsMap.get(syncpointId).clear();
        mSyncpointFolderMap.get(syncpointId).clear();
        mSyncpointFolderChildrenMap.get(syncpointId).clear();
    }

    /**
     * Merges a flat server page. Each folder or syncpoint registers its path and gets a child set,
     * and every item with a parent_id is added to its parent's set. Sets are created on demand, so
     * a child that arrives before its parent still lands in the right set.
     */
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

    /**
     * Uses the item's own syncpoint_id to pick the maps, which must exist, and then merges the
     * item and its attached children tree.
     */
    private void putContentMap(Content c) {
        if (c == null) return;
        Map<String, Content> contentMap = mSyncpointContentsMap.get(c.syncpoint_id);
        Map<String, String> folderMap = mSyncpointFolderMap.get(c.syncpoint_id);
        Map<String, Set<String>> folderChildrenMap = mSyncpointFolderChildrenMap.get(c.syncpoint_id);
        putContentMap(contentMap, folderMap, folderChildrenMap, c);
    }

    /**
     * Registers the content and, for a folder or syncpoint that has a children list, each child as
     * well. Recursion continues only into FOLDER children. With a null children list, no child set
     * is created, and findChildContents keeps returning null for that folder.
     */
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

        // Top level: each syncpoint's root content is looked up by contents_root_id, so it must be
        // in the content map, as handleLoadSyncpointsResponse and refreshAfterSyncpointLoad
        // ensure. The back button is disabled because there is no parent.
        if (mCurrentContent == null) {
            ObservableList<Content> folderList = FXCollections.observableArrayList();
            mSyncpointMap.values().stream().forEach(s -> folderList.add(mSyncpointContentsMap.get(s.id).get(s.contents_root_id)));
            mVisibleContentList.setAll(folderList);
            mBreadcrumb.clear();
            mBackButton.setDisable(true);
        } else {
            // A null list means this folder's children were never loaded, which differs from an
            // empty list. With loadAllContents set, the cache is taken as complete and no request
            // is made.
            List<Content> contents = findChildContents(mCurrentContent.syncpoint_id, mCurrentContent.id, false);
            if (mApp.settings.loadAllContents || contents != null) {
                mVisibleContentList.setAll(contents);
                if (mVisibleContentList.isEmpty()) {
                    mContentListView.setPlaceholder(new Label("コンテンツがありません。"));
                }
                mBackButton.setDisable(false);
                List<Content> b = new ArrayList<>();
                // Builds the breadcrumb by prepending each ancestor. For a folder a under docs in
                // a syncpoint, the result is [root, docs, a]. The walk stops when a parent_id is
                // blank or not cached.
                for (Content content = mCurrentContent; content != null; content = findContent(content.syncpoint_id, content.parent_id)) {
                    b.add(0, content);
                }
                mBreadcrumb.clear();
                mBreadcrumb.addAll(b);
            } else {
                // children are not loaded yet: fetch them from the server first
                mApp.showProgress();
                // The children are fetched from "0" in pages of 1000. refreshViewWithCallback then
                // runs refreshView again, which now finds the child set, and the caller's callback
                // is passed along. The early return skips the sort and callback below until then.
                loadSyncpointsContentsChildren(mCurrentContent.syncpoint_id, mCurrentContent.id, "0", 1000L, false,
                    contentList -> refreshViewWithCallback(callback, contentList),
                    t -> backToTopOnRefreshError(t)
                );
                return;
            }
        }

        // The list is sorted before the breadcrumb and focus updates, which are queued on the FX
        // thread. The callback is queued after them, so it sees the finished view.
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
        // An active column sort is applied unless a new server order was just saved. Otherwise
        // rows follow order_number, and after a save the column sort is cleared once and the flag
        // reset, so the saved order is what the user sees.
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

    /**
     * Builds the links with " >> " labels between them. For three folders: link, label, link,
     * label, link. The last link is disabled because it is the folder already open, and each link
     * remembers its index so openBreadcrumbContent can trim the stack.
     */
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
            link.setOnAction(event -> openBreadcrumbContent(index, c, event));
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
        // mCurrentContent is set before the search text is cleared. If clearing changes the text,
        // the search listener filters the new folder, and refreshView then rebuilds the list in
        // full anyway.
        mCurrentContent = c;
        mSearchBox.setText(null);
        refreshView(callback);
    }

    /**
     * Opens by ids. When the folder is cached, or loadAllContents is set, it opens on the FX
     * thread, and a null folder then means the top level. Otherwise loadCurrentContent fetches
     * ancestors and children first, and errors are only logged through ThrowableCallback.
     */
    public void openFolderContent(String syncpoint_id, String content_id, Action1<Object> callback) {
        Content folder = findContent(syncpoint_id, content_id);
        if (mApp.settings.loadAllContents || folder != null) {
            Platform.runLater(() -> openFolderContent(folder, callback));
            return;
        }
        mApp.showProgress(true);
        loadCurrentContent(syncpoint_id, content_id, false,
                content -> openFolderContentLater(callback, content),
                new BaseController.ThrowableCallback(sLog, "Error: openFolderContnet: " + syncpoint_id + ":" + content_id));
    }

    /**
     * Runs on the FX thread, over a copy of the current rows, and selects the first row whose
     * syncpoint_id and id both match, scrolling it into view. If none matches, the selection is
     * unchanged.
     */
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

    /**
     * The navigation state is cleared at once, while the view rebuild and the hiding of progress
     * are queued on the FX thread, so network callbacks can call it from any thread.
     */
    private void backToTop() {
        mBreadcrumb.clear();
        mCurrentContent = null;
        Platform.runLater(() -> {
            refreshView();
            mApp.hideProgress();
        });
    }

    /**
     * Checks titles among the cached children of the open folder first and stops with a conflict
     * dialog on a match. The content_path built here is used only for logs and history. On any
     * response the open folder is reloaded.
     */
    private void createFolderContent(String name) {
        sLog.info("createFolderContent: " + name);

        mApp.showProgress();

        List<Content> brothers = findChildContents(mCurrentContent.syncpoint_id, mCurrentContent.id, false);
        if (brothers != null && brothers.stream().anyMatch(brother -> StringUtils.equals(brother.title, name))) {
            sLog.warn("createFolderContent: conflict: " + name);
            mApp.showDialog(CREATE_FOLDER_MENU, "同名のコンテンツが存在します。")
                    .ifPresent(buttonType -> mApp.hideProgressInUiThread());
            return;
        }

        final String content_path = mCurrentContent.content_path + "/" + name;

        Veltaria.client().post_syncpoints_contents_body(
                mCurrentContent.syncpoint_id, mCurrentContent.id, null, name, true, false)
            .subscribe(
                r -> handleCreateFolderResponse(name, content_path, r),
                t -> handleCreateFolderError(content_path, t));
    }

    private void adhocUrl(Content c, int browse, Long unixtime, String password) {
        // Only the presence of a password is logged, as "****", never its text.
        sLog.info(String.format("adhocUrl: %s:%d:%s:%s", c.title, browse, unixtime, password == null ? null : "****"));

        mApp.showProgress();

        Veltaria.client().post_syncpoints_contents_adhoc_browsing(c.syncpoint_id, c.id, browse, unixtime, password, false)
            .subscribe(
                r -> handleAdhocUrlResponse(c, r),
                t -> handleAdhocUrlError(c, t));
    }

    /**
     * Returns at once when the name is unchanged. The conflict check runs against
     * mVisibleContentList, so it sees only the rows currently shown, which may be filtered by
     * quick search. The request goes to the open folder's syncpoint.
     */
    private void renameContent(Content c, String name) {
        if (StringUtils.equals(c.title, name)) {
            return;
        }
        sLog.info(String.format("renameContent: %s => %s", c.title, name));

        if (mVisibleContentList.stream().anyMatch(content -> StringUtils.equals(content.title, name))) {
            sLog.warn("renameContent: conflict: " + name);
            mApp.showDialog(RENAME_CONTENT_MENU, "同名のコンテンツが存在します。");
            return;
        }

        mApp.showProgress();

        final String content_path = mCurrentContent.content_path + "/" + name;

        Veltaria.client().put_syncpoints_contents(mCurrentContent.syncpoint_id, c.id, name, false)
            .subscribe(
                r -> handleRenameResponse(c, name, content_path, r),
                t -> handleRenameError(content_path, c, t));
    }

    private void deleteContent(Content content, boolean currentThread) {
        deleteContents(Lists.newArrayList(content), currentThread);
    }

    /**
     * Deletes through deleteContentsOnSubscribe, off the FX thread unless currentThread is true.
     * Each confirmed delete is removed from the cache at once, and on completion the view
     * refreshes and progress hides. startUpload passes true, so the deletion runs on its worker
     * thread before the upload goes on.
     */
    private void deleteContents(List<Content> list, boolean currentThread) {
        sLog.info("deleteContents: " + list.size());

        mApp.showProgress();

        Observable<Content> observable = Observable.create(subscriber -> deleteContentsOnSubscribe(list, subscriber));
        if (!currentThread) {
            observable = observable.subscribeOn(Schedulers.io());
        }

        observable.subscribe(
            c -> removeDeletedContent(c),
            t -> handleDeleteContentsError(t),
            () -> Platform.runLater(() -> {
                refreshView();
                mApp.hideProgress();
            })
        );
    }

    /**
     * Source ids are joined with "," into one request, and move selects a server-side move or
     * copy. An empty source list returns before progress is shown.
     */
    private void moveContents(Content dest, List<Content> src, boolean move) {
        if (src == null || src.size() == 0)
            return;

        String src_content_ids = src.stream().map(c -> c.id).collect(Collectors.joining(","));

        sLog.info(String.format((move ? "moveContents:" : "copyContents:") + "%s:%s <= %s", dest.syncpoint_id, dest.id, src_content_ids));

        mApp.showProgress();

        Veltaria.client().post_syncpoints_contents_body(dest.syncpoint_id, dest.id, src_content_ids, move, false)
            .subscribe(
                r -> handleMoveContentsResponse(src, move, src_content_ids, r),
                t -> handleMoveContentsError(move, src_content_ids, src, t));
    }

    /**
     * The ids are sent in list order, and that order becomes the folder's new order. On success,
     * handleUpdateContentsOrdersResponse sets contentsOrderUpdated.
     */
    private void updateContentsOrders(List<Content> contents) {
        List<String> contentIdList = contents.stream().map(c -> c.id).collect(Collectors.toList());

        sLog.info("updateContentsOrders: " + contentIdList.stream().collect(Collectors.joining(",")));

        mApp.showProgress();

        Veltaria.client().post_syncpoints_contents_orders(mCurrentContent.syncpoint_id, contentIdList, false)
            .subscribe(
                r -> handleUpdateContentsOrdersResponse(r),
                t -> handleUpdateContentsOrdersError(t));
    }

    /**
     * Sorts the dropped or pasted files into upload, ignore and exclude lists. An empty upload set
     * ends with a message. Ignored names are shown first, with Continue or Cancel, and then the
     * confirmation dialog lists what will be uploaded.
     */
    private void uploadFiles(String syncpoint_id, String content_id, List<File> files) {
        sLog.trace(String.format("uploadFiles: %s %s", syncpoint_id, content_id));

        if (files == null || files.size() == 0)
            return;

        mApp.showProgress(false);

        String excludePattern = createExcludePattern();
        sLog.debug("Exclude filename pattern: " + excludePattern);

        // LinkedHashMap keeps insertion order. listUploadFiles puts a directory before recursing
        // into it, so parent folders come before their contents, which startUpload relies on.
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
            // The list is sized to 18 pixels per line plus 20, capped at the window height minus
            // 180. For example, 10 names give 200 pixels when the window is taller than 380.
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

    /**
     * Walks files depth-first and builds "/"-separated keys relative to the drop target through
     * getContentPath. Checks run in order: exclude pattern, then bad names (leading dot,
     * backslash, slash or '?', or more than 200 characters), then directories, then the repository
     * size limit, and finally PDF conversion.
     */
    private void listUploadFiles(Map<String, File> map, List<String> ignoreList, String excludePattern, List<String> excludeList,
            String path, File[] files) {
        String excelVersion= mApp.settings.excelVersion;
        boolean excelToPDF = mApp.settings.excelToPDF;
        boolean excelPDFOnly = mApp.settings.excelPDFOnly;

        String wordVersion = mApp.settings.wordVersion;
        boolean wordToPDF = mApp.settings.wordToPDF;
        boolean wordPDFOnly = mApp.settings.wordPDFOnly;

        String powerpointVersion= mApp.settings.powerpointVersion;
        boolean powerpointToPDF = mApp.settings.powerpointToPDF;
        boolean powerpointPDFOnly = mApp.settings.powerpointPDFOnly;

        String visioVersion = mApp.settings.visioVersion;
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
                // The directory's own key is put before its children are listed, so the folder is
                // created on the server before anything inside it.
                map.put(filenameWithPath, file);
                listUploadFiles(map, ignoreList, excludePattern, excludeList, filenameWithPath, file.listFiles());
            } else if (file.length() > service_parameters.file_repository_filesize_limit.longValueExact()) {
                sLog.info("File size exceeds: " + filename);
                ignoreList.add(filenameWithPath);
            } else {
                // Conversion applies only on Windows, and only when the type's ToPDF flag is on
                // and its version setting is not blank. A converted entry's key ends in
                // "<script>". For example, a/b.docx with converter X.ps1 becomes a/b.pdf<X.ps1>.
                // PDFOnly keeps just that key, otherwise both keys point at the same File.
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

    /**
     * Converted entries are listed under their upload name without the converter suffix. The
     * overwrite box starts checked, and startUpload gets its negation as rejectIfExist.
     */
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

	/**
	 * Excludes拡張子に従って除外正規表現を生成する。
	 */
	private String createExcludePattern() {
		// Turns the newline-separated glob list into one regex alternation, and a blank setting
		// gives null, meaning nothing is excluded. For example, "*.tmp\n~$*" becomes
		// "(.*\.tmp|~\$.*)". String.matches must match the whole file name.
		String patterns = mApp.settings.excludePatterns;
		if (StringUtils.isBlank(patterns)) return null;
		CharMatcher regexChar = CharMatcher.anyOf("+.{}()[]^$-|/");
		StringBuilder sb = new StringBuilder();
		char previous = '\n';
		int n = patterns.length();
		for (int i = 0; i < n; i++) {
			char current = patterns.charAt(i);
			// A backslash is doubled here and then appended again by the final else branch, so one
			// backslash in the setting matches one literal backslash, and it also makes a
			// following * or ? literal.
			if (current == '\\') sb.append('\\');	// 拡張子文字列中の'\'をエスケープする。
			if (regexChar.matches(current)) {
				sb.append('\\').append(current);
				previous = current;
			} else if (current == '*') {
				if (previous == '\\') sb.append("\\*");
				else sb.append(".*");
				previous = current;
			} else if (current == '?') {
				if (previous == '\\') sb.append("\\?");
				else sb.append(".");
				previous = current;
			} else if (current == '\r') {	// ignored.
			} else if (current == '\n') {
				if (i+1 < n) sb.append('|');
			} else {
				sb.append(current);
				previous = current;
			}
		}
		if (sb.length() > 0) sb = sb.insert(0, '(').append(')');
		return sb.toString();
	}

	/**
	 * ファイルをコンテントへアップロードする。
	 * @param syncpoint_id 対象シンクポイントのID。
	 * @param content_id 対象の親コンテントID。
	 * @param fileMap ファイル名（プラットフォームによらないサラの区切り"/"での相対パス）とファイルまたはフォルダへのマップ。
	 * @param rejectIfExist ファイルが既に存在した場合に上書き保存しないオプション。
	 */
	@SuppressWarnings("unused")
	private void startUpload(final String syncpoint_id, final String content_id, final Map<String, File> fileMap, boolean rejectIfExist) {
		sLog.info(String.format("startUpload: %s %s %d %s", syncpoint_id, content_id, fileMap.size(), rejectIfExist));
		// Runs on a daemon thread and uploads entries in map order. For each one it finds the
		// parent folder and any same-name sibling, decides to skip, replace or upload, converts to
		// PDF when asked, and sends the file. Response callbacks update the cache, so later
		// entries find folders created by earlier ones.
		Task<Object> worker = new Task<Object>() {
			@SuppressWarnings("null")

			protected Object call() throws Exception {
				// The maps of the target syncpoint must exist, and the target folder content_id
				// must be cached, because its path is read for every entry.
				Map<String, Content> contentsMap = mSyncpointContentsMap.get(syncpoint_id);
				Map<String, String> folderMap = mSyncpointFolderMap.get(syncpoint_id);
				Map<String, Set<String>> folderChildrenMap = mSyncpointFolderChildrenMap.get(syncpoint_id);
				File tmpDir = makeUploadTmpDir();
				try {
					long i = 0;
					long max = fileMap.size();
					for (Map.Entry<String, File> entry : fileMap.entrySet()) {
						if (isCancelled()) {
							sLog.info("Cancel uploadTask");
							return null;
						}
						String key = entry.getKey();
						File orig_file = entry.getValue();
						// A null File ends only this entry. The name is normalised the same way
						// listUploadFiles named it, so comparisons with server titles match.
						if (orig_file == null) continue;
						String orig_filename = FileNameUtils.getNormalizedName(orig_file);

						boolean pdfConvert = isPDFConvert(key);
						String name = getUploadName(key);
						// For example, with target folder path "/sp/docs" and key "a/b.txt",
						// content_path is "/sp/docs/a/b.txt", and the parent looked up next is
						// "/sp/docs/a".
						String content_path = contentsMap.get(content_id).content_path + "/" + name;

						i++;
						String display_path = StringUtils.replace(name, "/", SystemUtils.FILE_SEPARATOR);
						sLog.info(String.format("(%d / %d) %s", i, max, display_path));
						// Progress advances before the entry is processed. The first entry reports
						// 1 of max, so a skipped entry still moves the bar.
						updateProgress(i, max);
						updateMessage(String.format(" %5d / %d :   %s", i, max, display_path));

						Content parent = null;
						// Nested entries need their parent folder in folderMap, which the earlier
						// folder entry's success callback registers. Without it the entry is
						// recorded as NOT_FOUND and skipped.
						if (StringUtils.contains(name, "/")) {
							String parent_path = StringUtils.substringBeforeLast(content_path, "/");
							String parent_id = folderMap.get(parent_path);
							if (parent_id != null) {
								parent = contentsMap.get(parent_id);
							}
							if (parent == null) {
								sLog.warn("Failure: Parent folder not found: " + content_path);
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, ApiAlert.NOT_FOUND.code, orig_file.getAbsolutePath(), orig_file.isDirectory(), null));
								continue;
							}
						}
						String parent_folder_id = (parent != null) ? parent.id : content_id;
						Set<String> brotherList= folderChildrenMap.get(parent_folder_id);

						// A missing child set means the siblings were never loaded. They are
						// fetched here with true for currentThread and no callbacks, then read
						// again.
						if (brotherList == null) {
							loadSyncpointsContentsChildren(syncpoint_id, parent_folder_id, "0", 1000, true, null, null);
							brotherList = folderChildrenMap.get(parent_folder_id);
						}
						// A sibling matches by exact title or, for link files, by the name without
						// extension, because links are stored as URL items titled that way.
						Content sameName = brotherList.stream().map(child_id -> contentsMap.get(child_id))
								.filter(brother -> StringUtils.equals(brother.title, orig_filename) ||
									(isURLLinkFile(orig_filename) && StringUtils.equals(brother.title, Files.getNameWithoutExtension(orig_filename))))
								.findAny().orElse(null);

						if (sameName != null) {
							Content sameNamePDF = null;
							// For a converted entry sameName is the original document, so the PDF
							// sibling is searched for separately by the name with its extension
							// changed to pdf.
							if (pdfConvert) {
								sameNamePDF = brotherList.stream().map(child_id -> contentsMap.get(child_id))
										.filter(brother -> StringUtils.equals(brother.title, FileNameUtils.replaceFileExtension(orig_filename, "pdf")))
										.findAny().orElse(null);
							}

							// With overwriting off, the entry is skipped when the original exists
							// and, for a converted entry, when its PDF also exists. So a.pdf<X> is
							// still uploaded if a.docx exists but a.pdf does not.
							if (rejectIfExist && (!pdfConvert || sameNamePDF != null)) {
								// already exists.
								sLog.info("Reject: already exists: " + content_path);
								continue;
							}

							// A file and a folder with the same name cannot both exist, so the old
							// item is deleted synchronously, a CONFLICT failure is recorded, and
							// the upload goes on. && binds tighter than ||, so the test means
							// file-for-folder or folder-for-file.
							if (sameName.content_type == ContentType.FILE && orig_file.isDirectory() ||
								sameName.content_type == ContentType.FOLDER && orig_file.isFile()) {
								// Folder & File conflict.
								deleteContent(sameName, true);
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, ApiAlert.CONFLICT.code,
										orig_file.getAbsolutePath(), true, sameName));
							} else if (sameName.content_type == ContentType.FOLDER && orig_file.isDirectory()) {
								// already exists.
								sLog.info("Skip: already exists: " + content_path);
								// An existing folder is reused rather than uploaded again. Its
								// children still find it by path in folderMap.
								continue;
							} else if (mApp.settings.urlLinkConvert && isURLLinkFile(orig_filename)) {
								// A link whose URL equals the stored resource is skipped.
								// Otherwise the old item is deleted and the link uploaded again.
								if (StringUtils.equals(getURLFromLinkFile(orig_file), sameName.resource)) {
									// already exists.
									sLog.info("Skip: already exists: " + content_path);
									continue;
								} else {
									deleteContent(sameName, true);
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, ApiAlert.CONFLICT.code,
											orig_file.getAbsolutePath(), true, sameName));
								}
							} else if (StringUtils.equals(sameName.body_sha1, Files.hash(orig_file, Hashing.sha1()).toString()) && !pdfConvert) {
								// The SHA-1 of the local file is compared with body_sha1.
								// Identical plain files are skipped, while converted entries are
								// always uploaded because the PDF is made fresh.
								sLog.info("Skip: already exists: " + content_path);
								continue;
							}
						}

						String filename;
						File file;
						if (isPDFConvert(key)) {
							filename = FileNameUtils.replaceFileExtension(orig_filename, "pdf");
							// The converter name lies between '<' and the trailing '>'. The search
							// starts at index 1, which matches isPDFConvert's rule that '<' is not
							// the first character. For example, "a/b.pdf<X.ps1>" gives "X.ps1".
							String converter = key.substring(key.indexOf('<', 1) + 1, key.length() - 1);
							String orig_file_path = orig_file.getAbsolutePath();
							// The PDF goes into this task's temp directory under the bare file
							// name. The finally block removes it later.
							String pdf_path = tmpDir.getAbsolutePath() + SystemUtils.FILE_SEPARATOR + filename;
							String converting_result = mApp.execPowerShell(converter, orig_file_path, pdf_path);
							file = new File(pdf_path);
							// A blank result from mApp.execPowerShell or an unreadable output file
							// counts as a failed conversion. An ERROR entry titled with the PDF
							// name is recorded and the entry skipped.
							if (StringUtils.isBlank(converting_result) || !file.canRead()) {
								sLog.warn("Failure: PDF converting is failed: " + pdf_path);
								Content c = new Content();
								c.title = filename;
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_ERROR, null, orig_file_path, false, c));
								continue;
							}
						} else {
							filename = orig_filename;
							file = orig_file;
						}

						// Shared by every upload path below. The first returned content is taken
						// as the new item. A plain file whose returned body_sha1 differs from the
						// local hash is recorded as a failure and kept out of the cache.
						Action1<Response<SyncpointsContentsResponse>> actionOnNext = (Response<SyncpointsContentsResponse> r) -> {
							sLog.debug("post_syncpoints_contents_body: onNext: " + r.code());
							if (r.isSuccessful() && r.entity() != null && r.entity().body != null && r.entity().body.contents != null) {
								Content content = r.entity().body.contents.get(0);
								if (content.content_type == ContentType.FILE) {
									if (!isPDFConvert(key)) {
										try {
											if (!StringUtils.equals(content.body_sha1, Files.hash(file, Hashing.sha1()).toString())) {
												mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(),
														file.getAbsolutePath(), file.isDirectory(), content));
												return;
											}
										} catch (IOException e) {
											sLog.warn("Failure: uploaded file hash code unchecked.");
										}
									}
								} else if (content.content_type == ContentType.URL) {
								}
								sLog.info("Success: uploaded: " + content.content_path);
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_SUCCESS, r.code(),
										file.getAbsolutePath(), file.isDirectory(), content));
								// The new item is cached at once so later entries see it: in the
								// content map, in the parent's child set, which exists because it
								// was loaded above, and in folderMap when it is a folder.
								contentsMap.put(content.id, content);

								folderChildrenMap.get(parent_folder_id).add(content.id);

								if (content.content_type == ContentType.FOLDER) {
									folderMap.put(content.content_path, content.id);
								}
							} else {
								sLog.error("post_syncpoints_contents_body: error: " + r.code() + ": " + content_path);
								// 401 shows the alert and switches to the login scene, and 403 and
								// 413 show their alerts. These three cancel the whole task, while
								// 409 records a conflict carrying the intended path and lets the
								// loop go on.
								if (r.code() == 401) {
									sLog.error("post_syncpoints_contents_body: unauthorized: " + r.code());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(), file.isDirectory(), null));
									Platform.runLater(() -> {mApp.showDialog(ApiAlert.UNAUTHORIZED).ifPresent(buttonType -> mApp.changeScene(AppScene.LOGIN));});
									cancel();
								} else if (r.code() == 403) {
									sLog.error("post_syncpoints_contents_body: forbidden: " + r.code());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(), file.isDirectory(), null));
									Platform.runLater(() -> mApp.showDialog(ApiAlert.FORBIDDEN));
									cancel();
								} else if (r.code() == 409) {
									sLog.error("post_syncpoints_contents_body: conflict: " + r.code());
									Content c = new Content();
									c.title = filename;
									c.content_path = content_path;
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(), file.isDirectory(), c));
								} else if (r.code() == 413) {
									sLog.error("post_syncpoints_contents_body: disk_full: " + r.code());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(), file.isDirectory(), null));
									Platform.runLater(() -> mApp.showDialog(ApiAlert.DISK_FULL));
									cancel();
								}
							}
						};
						// A thrown error from the client records an ERROR entry and cancels the
						// task, so the loop stops at its next isCancelled check.
						Action1<Throwable> actionOnError = (Throwable throwable) -> {
							sLog.error("Error: post_syncpoints_contents_body: " + content_path, throwable);
							mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), file.isDirectory(), null));
							cancel();
						};

						if (!file.canRead()) {
							sLog.warn("Could not read file: " + file.getAbsolutePath());
							mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), file.isDirectory(), null));
						} else if (file.isDirectory()) {
							// Folders are sent as a File; the request receives the directory, and
							// the server answer registers it in folderMap.
							Veltaria.client()
								.post_syncpoints_contents_body(syncpoint_id, parent_folder_id, file, rejectIfExist, true)
								.subscribe(actionOnNext, actionOnError);
						} else {
							// With urlLinkConvert on, a link file with a readable URL is uploaded
							// as a URL item named without the extension. If no URL can be read,
							// the file falls through and is uploaded as a normal file.
							if (mApp.settings.urlLinkConvert && isURLLinkFile(filename)) {
								String url = getURLFromLinkFile(file);
								if (StringUtils.isNotBlank(url)) {
									Veltaria.client()
										.post_syncpoints_contents_body(syncpoint_id, parent_folder_id, Files.getNameWithoutExtension(filename), url, URLType.LINK, true)
										.subscribe(actionOnNext, actionOnError);
									continue;
								}
							}
							// A file larger than the syncpoint's storage_available_size stops the
							// whole task with a message, since no later entry is tried.
							if (file.length() > mSyncpointMap.get(syncpoint_id).storage_available_size.longValueExact()) {
								Platform.runLater(() -> mApp.showDialog("アップロード失敗", "空き容量が不足しています。"));
								cancel();
								return null;
							}
							// Files under upload_filesize_limit are posted directly. Larger ones
							// are first stored in the file repository, and the returned key is
							// then registered as content under the same name.
							if (file.length() < service_parameters.upload_filesize_limit.longValueExact()) {
								Veltaria.client()
									.post_syncpoints_contents_body(syncpoint_id, parent_folder_id, file, rejectIfExist, true)
									.subscribe(actionOnNext, actionOnError);
							} else {
								// Large files go to the file repository first, then are registered by file key.
								Veltaria.client()
									.post_file_repository(file, true)
									.subscribe(
										(Response<FileRepositoryResponse> r) -> {
											sLog.debug("post_file_repository: onNext: " + r);
											if (r.isSuccessful() && r.entity() != null && r.entity().body != null && r.entity().body.file != null) {
												String file_key = r.entity().body.file;
												sLog.debug("Success: post_file_repository: " + file_key);
												Veltaria.client()
													.post_syncpoints_contents_body(syncpoint_id, parent_folder_id, file_key, filename, rejectIfExist, true)
													.subscribe(actionOnNext, actionOnError);
											} else {
												mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(), file.isDirectory(), null));
												processErrorResponse(sLog, r, "post_file_repository", content_path);
											}
										},
										(throwable) -> {
											sLog.error("Error: post_file_repository: " + content_path, throwable);
											mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), file.isDirectory(), null));
											cancel();
										});
							}
						}
					}
				} finally {
					// Temp files are removed on an I/O thread about three seconds later, so a
					// converted PDF still being read by an upload request is not deleted mid-read.
					// Only direct children and the directory itself are deleted.
					Observable.create((Subscriber<? super Object> subscriber) -> {
						if (tmpDir != null) {
							try {
								Thread.sleep(3000);	// 3 secs.
							} catch (InterruptedException e) {
							}
							File[] children = tmpDir.listFiles();
							if (children != null && children.length > 0) {
								Arrays.asList(children).stream().forEach(f -> f.delete());
							}
							tmpDir.delete();
						}
					}).subscribeOn(Schedulers.io())
					.subscribe();
				}

				return null;
			}
		};
		// The dialog tracks the worker's progress and message. Hiding it, by finishing or by the
		// added cancel button, cancels the worker, hides the app progress and refreshes the view.
		ProgressDialog dlg = new ProgressDialog(worker);
		dlg.setResizable(true);
		VBox vbox = (VBox)dlg.getDialogPane().getContent();
		vbox.setPrefSize(500, 100);
		dlg.setHeaderText("アップロード中...");
		dlg.setOnHidden(event -> {
			try {
				worker.cancel();
			} finally {
				mApp.hideProgressInUiThread();
				refreshView();
			}
		});
		dlg.getDialogPane().getButtonTypes().add(new ButtonType("中止", ButtonBar.ButtonData.CANCEL_CLOSE));

		// A daemon thread does not keep the JVM alive, so closing the app does not wait for a
		// running upload.
		Thread th = new Thread(worker);
		th.setDaemon(true);
		th.start();
	}


	private boolean isURLLinkFile(String filename) {
		// The extensions are compared without case, so "URL" and "WebLoc" also count as links.
		String ext = Files.getFileExtension(filename);
		return StringUtils.equalsIgnoreCase(ext, "url") ||
			StringUtils.equalsIgnoreCase(ext, "website") ||
			StringUtils.equalsIgnoreCase(ext, "webloc");
	}

	/**
	 * .url and .website files are read as Windows-31J lines, and the value after the first '=' of
	 * a line starting with "URL=" is trimmed. For example, "URL= abc " gives "abc". .webloc files
	 * are parsed as a property list and their URL key is read. Any exception, a missing key
	 * included, gives null.
	 */
	private String getURLFromLinkFile(File file) {
		try {
			String ext = Files.getFileExtension(FileNameUtils.getNormalizedName(file));
			if (StringUtils.equalsIgnoreCase(ext, "url") || StringUtils.equalsIgnoreCase(ext, "website")) {
				List<String> lines = Files.readLines(file, Charset.forName(MainApplication.CHARSET_WINDOWS31J));
				if (lines != null) {
					return lines.stream()
						.filter(s -> StringUtils.startsWith(s, "URL="))
						.map(s -> StringUtils.trim(StringUtils.substring(s, StringUtils.indexOf(s, "=") + 1)))
						.findAny().orElse(null);
				}
			} else if (StringUtils.equalsIgnoreCase(ext, "webloc")) {
				NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(file);
				return rootDict.objectForKey("URL").toString();
			}
		} catch (Exception e) {
			sLog.warn("Error: Cannot read url file: " + file.getAbsolutePath());
		}
		return null;
	}

	private String getPDFNameWithConverter(String converter, String filename) {
		// Appends the converter in angle brackets to the PDF name, and isPDFConvert and
		// getUploadName read this format back.
		return FileNameUtils.replaceFileExtension(filename, "pdf") + "<" + converter + ">";
	}

	private boolean isPDFConvert(String key) {
		// A key is a conversion entry when it ends with '>' and contains '<' after its first
		// character, so a name starting with '<' never counts.
		return key.endsWith(">") && key.indexOf('<') > 0;
	}

	private String getUploadName(String key) {
		// Strips the "<converter>" suffix. Plain keys are returned as they are.
		return isPDFConvert(key) ? key.substring(0, key.indexOf('<')) : key;
	}

	private File makeUploadTmpDir() {
		// A random UUID subdirectory keeps concurrent uploads from sharing converted files.
		File tmp_dir = new File(MainApplication.APPLICATION_TMPDIR + SystemUtils.FILE_SEPARATOR + UUID.randomUUID().toString());
		tmp_dir.mkdirs();
		return tmp_dir;
	}

	public void downloadContents(List<Content> contents) {
		downloadContents(contents, true);
	}

	/**
	 * Sorts the caller's list by content path in place, then expands folders on an I/O thread into
	 * one flat list, and shows the confirmation dialog on the FX thread. relativePath controls
	 * whether local paths start at the open folder or at the top.
	 */
	public void downloadContents(List<Content> contents, boolean relativePath) {
		if(contents == null || contents.size() == 0) {
			return;
		}
		sLog.trace(String.format("downloadContents: %d", contents.size()));

		contents.sort(new ContentPathComparator());
		List<Content> download_contents = new ArrayList<>();

		mApp.showProgress(true);
		Observable.create(subscriber -> emitListedContents(contents, this::listDownloadContents, subscriber))
				.subscribeOn(Schedulers.io())
				.subscribe(content -> download_contents.add((Content) content),
						e -> handleListDownloadError("downloadContents", e), () -> {
			sLog.info(String.format("downloadContents: %d", download_contents.size()));
			Platform.runLater(() -> showDownloadDialog(download_contents, relativePath));
		});
	}

	/**
	 * Folders and syncpoints are expanded through a recursive load with true for currentThread, so
	 * the callback fills contents before this method returns. The response's first element is
	 * cached as the subtree root, and the flattening puts parents before their children.
	 */
	private void listDownloadContents(List<Content> contents, Content content) {
		if(content == null) {
			return;
		}
		switch(content.content_type) {
		case SYNCPOINT:
		case FOLDER:
			loadSyncpointsContentsResursively(content.syncpoint_id, content.id, false, true,
					content_list -> listContentChildrenRecursively(contents, content_list),
					e -> sLog.error("Error: listDownloadContents: " + content.content_path, e));
			break;
		default:
			contents.add(content);
			break;
		}
	}

	/**
	 * Collects everything first and only then emits, so onNext sees the full list in order before
	 * onCompleted. Any exception while listing goes to onError instead.
	 */
	private void emitListedContents(List<Content> contents, BiConsumer<List<Content>, Content> list, Subscriber<? super Content> subscriber) {
		try {
			List<Content> listed = new ArrayList<>();
			contents.stream().forEach(content -> list.accept(listed, content));
			listed.stream().forEach(content -> subscriber.onNext(content));
			subscriber.onCompleted();
		}
		catch(Exception e) {
			subscriber.onError(e);
		}
	}

	private void handleListDownloadError(String tag, Throwable throwable) {
		sLog.error("Error: " + tag, throwable);
		Platform.runLater(() -> {
			final Dialog dialog = mApp.createAlertDialog(throwable);
			if(dialog != null) {
				dialog.showAndWait();
			}
			mApp.hideProgress();
		});
	}

	/**
	 * Pre-order: each item is added before its own children, so a folder always comes before its
	 * contents, and startDownload needs that to find parent directories.
	 */
	private void listContentChildrenRecursively(List<Content> contents, List<Content> children) {
		if(children == null) {
			return;
		}
		children.stream().forEach(c -> {
			contents.add(c);
			listContentChildrenRecursively(contents, c.children);
		});
	}

	private void showDownloadDialog(List<Content> contents, boolean relativePath) {
		// Paths are shown relative to the download root. For example, with "/sp/docs" open the
		// prefix is 9 characters, and "/sp/docs/a.txt" shows as "a.txt".
		int currentContentPathLength = downloadPathPrefixLength(relativePath);
		String content_list = contents.stream().map(c -> c.content_path.substring(currentContentPathLength)).collect(Collectors.joining("\n"));

		Label label = new Label();
		label.setPadding(new Insets(5));
		label.setText(StringUtils.replace(content_list, "/", SystemUtils.FILE_SEPARATOR));

		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setContent(label);
		if(contents.size() * 18 + 20 < mApp.getMainStage().getHeight() - 180.0) {
			scrollPane.setPrefHeight(contents.size() * 18 + 20);
		}
		else {
			scrollPane.setPrefHeight(mApp.getMainStage().getHeight() - 180.0);
		}

		// The overwrite box starts unchecked here, unlike upload, so existing local files get
		// numbered copies by default.
		CheckBox checkBox = new CheckBox();
		checkBox.setAlignment(Pos.CENTER_LEFT);
		Label checkLabel = new Label("同名ファイルが存在すれば上書きする");
		checkLabel.setLabelFor(checkBox);
		checkLabel.setAlignment(Pos.CENTER_LEFT);
		HBox checkPane = new HBox(5);
		checkPane.getChildren().addAll(checkBox, checkLabel);

		VBox pane = new VBox(5);
		if(!askDownloadDir()) {
			Label downloadDirLabel = new Label("保存先フォルダ: " + mApp.settings.downloadDirectory);
			pane.getChildren().add(downloadDirLabel);
		}
		pane.getChildren().addAll(scrollPane, checkPane);

		mApp.getMainStage().toFront();
		mApp.createDialog("以下の " + contents.size() + " コンテンツをダウンロードします。", pane, new ButtonType[] { ButtonType.OK, ButtonType.CANCEL }).showAndWait().ifPresent(buttonType -> {
			if(buttonType == ButtonType.OK) {
				// When asking, the chosen folder must be an existing, writable directory, and it
				// is saved as the new download directory with the other download settings
				// unchanged. Any other outcome hides progress without downloading.
				if(askDownloadDir()) {
					DirectoryChooser dirChooser = new DirectoryChooser();
					dirChooser.setTitle("保存先を選択して下さい。");
					File file = dirChooser.showDialog(MainApplication.getInstance().getMainStage());
					if(file != null && file.isDirectory() && file.canWrite()) {
						if(!file.exists()) {
							file.mkdirs();
						}
						mApp.saveDownloadSettings(file.getAbsolutePath(), mApp.settings.askDownloadDir, mApp.settings.urlLinkFormat);
						startDownload(contents, file, checkBox.isSelected(), relativePath);
					}
					else {
						mApp.hideProgressInUiThread();
					}
				}
				else {
					File file = new File(mApp.settings.downloadDirectory);
					if(!file.exists()) {
						file.mkdirs();
					}
					startDownload(contents, file, checkBox.isSelected(), relativePath);
				}
			}
			else {
				mApp.hideProgressInUiThread();
			}
		});
	}

	/**
	 * Asks when the setting says so or when no download directory has been saved yet.
	 */
	private boolean askDownloadDir() {
		return mApp.settings.askDownloadDir || StringUtils.isEmpty(mApp.settings.downloadDirectory);
	}

	/**
	 * Gives how many leading characters to cut from content_path: 0 keeps full paths, 1 strips the
	 * leading "/" at the top level, and inside a folder its path plus the following "/".
	 */
	private int downloadPathPrefixLength(boolean relativePath) {
		if(relativePath == false) {
			return 0;
		}
		if(mCurrentContent == null) {
			return 1;
		}
		else {
			return mCurrentContent.content_path.length() + 1;
		}
	}

	/**
	 * Runs on a daemon thread and creates local folders and files in list order. It removes each
	 * item from the caller's list as it goes, and createdDirectory maps "syncpoint:id" of each
	 * folder to its local directory so children can be placed inside it.
	 */
	private void startDownload(final List<Content> contents, File dest, boolean overwrite, boolean relativePath) {
		sLog.info(String.format("startDownload: %d:%s", contents.size(), dest.getAbsolutePath()));

		final Task<Object> worker = new Task<Object>() {
			protected Object call() throws Exception {
				int currentContentPathLength = downloadPathPrefixLength(relativePath);
				String content_key_format = "%s:%s";
				Map<String, File> createdDirectory = new HashMap<>();
				long i = 0;
				long max = contents.size();

				Iterator<Content> it = contents.iterator();
				while(it.hasNext()) {
					Content content = it.next();
					if(isCancelled()) {
						sLog.info("Cancel downloadTask");
						break;
					}

					String relative_path = content.content_path.substring(currentContentPathLength);
					sLog.debug("downloadTask: start: " + relative_path);

					// The bar shows the index before the increment and the message the one after,
					// so the first item reports progress 0 of max and the text "1 / max".
					updateProgress(i++, max);
					updateMessage(String.format(" %5d / %d :   %s", i, max, relative_path));
					it.remove();

					String key = String.format(content_key_format, content.syncpoint_id, content.id);
					File parent = null;
					// With relative paths, a "/" means the item sits below a folder that an
					// earlier item created. Pre-order listing puts that folder first, and a
					// missing one is recorded as NOT_FOUND.
					if(relativePath && StringUtils.contains(relative_path, "/")) {
						parent = createdDirectory.get(String.format(content_key_format, content.syncpoint_id, content.parent_id));
						if(parent == null) {
							sLog.warn("Failure: Parent folder not found: " + content);
							mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, ApiAlert.NOT_FOUND.code, null, false, content));
							continue;
						}
					}
					else if(relativePath == false && StringUtils.contains(relative_path.substring(1), "/")) {
						// With full paths, the leading "/" is skipped before testing for nesting,
						// and a missing parent directory is derived from the path, for example
						// "/sp/a.txt" gives dest/sp.
						String parent_key = String.format(content_key_format, content.syncpoint_id, content.parent_id);
						parent = createdDirectory.get(parent_key);
						if(parent == null) {
							parent = new File(dest, StringUtils.substringBeforeLast(relative_path, "/"));
							// The derived directory must resolve inside dest. A path that leaves
							// it, for example through "..", is recorded as an error and the item
							// skipped.
							if(!isWithinDirectory(dest, parent)) {
								sLog.warn("Could not write file: " + parent.getAbsolutePath());
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_ERROR, null, parent.getAbsolutePath(), false, content));
								continue;
							}
							// Only a directory that mkdirs actually creates is cached. An existing
							// one is derived again from the path on each later item.
							if(parent.mkdirs()) {
								createdDirectory.put(parent_key, parent);
							}
						}
					}
					else {
						parent = dest;
					}
					// getDownloadFile cleans the title and adds numbered suffixes when not
					// overwriting. The result is checked again because a title can still hold path
					// parts.
					File file = getDownloadFile(parent, content, overwrite);
					if(!isWithinDirectory(dest, file)) {
						sLog.warn("Could not write file: " + file.getAbsolutePath());
						mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), false, content));
						continue;
					}

					if(parent.isDirectory() && parent.canWrite()) {
						if(content.content_type == ContentType.FOLDER || content.content_type == ContentType.SYNCPOINT) {
							// An existing local folder is reused without an operation history
							// entry, and only a newly made one is logged as a success.
							if(file.exists()) {
								createdDirectory.put(key, file);
								continue;
							}
							else {
								if(file.mkdir()) {
									sLog.info("Success: directory created: " + file.getAbsolutePath());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_SUCCESS, null, file.getAbsolutePath(), true, content));
									createdDirectory.put(key, file);
								}
								else {
									sLog.error("Error: directory created: " + file.getAbsolutePath());
								}
							}
						}
						else {
							// URL items become local link files in the chosen format, and nothing
							// is downloaded for them.
							if(content.content_type == ContentType.URL) {
								if(saveURLLink(content, file)) {
									sLog.info("Success: url link created: " + file.getAbsolutePath());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_SUCCESS, null, file.getAbsolutePath(), false, content));
								}
								else {
									sLog.warn("Error: url link not created: " + file.getAbsolutePath());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), false, content));
								}
							}
							else {
								sLog.info("Success: downloaded: " + file.getAbsolutePath());
								// The body is written to the file. The response entity is the
								// written file, and its SHA-1 must match body_sha1, or the file is
								// deleted and a failure recorded. A hashing error only logs a
								// warning and still counts as a success.
								Veltaria.client().get_syncpoints_contents_body(content.syncpoint_id, content.id, file, true).subscribe(response -> {
									sLog.debug("get_syncpoints_contents_body: onNext: " + response);
									if(response.isSuccessful() && response.entity() != null && response.entity() != null) {
										try {
											String hash_code = Files.hash(response.entity(), Hashing.sha1()).toString();
											if(StringUtils.equals(content.body_sha1, hash_code) == false) {
												mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, response.code(), file.getAbsolutePath(), file.isDirectory(), content));
												file.delete();
												return;
											}
										}
										catch(IOException e) {
											sLog.warn("Failure: downloaded file hash code unchecked");
										}
										sLog.debug("Success: get_syncpoints_contents_body: " + file.getAbsolutePath());
										mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_SUCCESS, response.code(), file.getAbsolutePath(), file.isDirectory(), content));
									}
									else {
										mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_FAILURE, response.code(), file.getAbsolutePath(), file.isDirectory(), content));
										processErrorResponse(sLog, response, "get_syncpoints_contents_body", relative_path);
									}
								}
								, e -> {
									sLog.error("Error: get_syncpoints_contents_body: " + relative_path, e);
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), file.isDirectory(), content));
									// A thrown download error records an ERROR entry and cancels
									// the task, which stops at the next item.
									cancel();
								});
							}
						}
					}
					else {
						sLog.warn("Could not write file: " + file.getAbsolutePath());
						mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), false, content));
					}

					sLog.debug("downloadTask: end: " + relative_path);
				}
				return null;
			}
		};

		ProgressDialog dlg = new ProgressDialog(worker);
		dlg.setResizable(true);
		VBox vbox = (VBox) dlg.getDialogPane().getContent();
		vbox.setPrefSize(500, 100);
		dlg.setHeaderText("ダウンロード中...");
		dlg.setOnHidden(e -> {
			try {
				worker.cancel();
			} finally {
				mApp.hideProgressInUiThread();
			}
		});
		dlg.getDialogPane().getButtonTypes().add(new ButtonType("中止", ButtonBar.ButtonData.CANCEL_CLOSE));
		Thread th = new Thread(worker);
		th.setDaemon(true);
		th.start();
	}

	private File getDownloadFile(File dir, Content content, boolean overwrite) {
		String name = content.title;

		// Characters such as ':' or '*' become '-', so "a:b*c" becomes "a-b-c".
		name = StringUtils.replaceEach(name, DOWNLOAD_REPLACE_CHARS, DOWNLOAD_REPLACE_TO_CHARS);

		if(content.content_type == ContentType.URL) {

			// Files.getFileExtension returns the extension without the leading dot
			switch(mApp.settings.urlLinkFormat) {
			// The link extension is added only when the title does not already end with it,
			// without regard to case.
			case URL:
				if(StringUtils.equalsIgnoreCase("url", Files.getFileExtension(name)) == false) {
					name += ".url";
				}
				break;
			case WEBLOC:
				if(StringUtils.equalsIgnoreCase("webloc", Files.getFileExtension(name)) == false) {
					name += ".webloc";
				}
				break;
			}
		}

		File file = new File(dir, name);
		// When not overwriting, the counter runs until a free name is found: "a.txt" tries
		// "a(1).txt", then "a(2).txt". A name whose only dot is its first character has no
		// extension here, so ".env" becomes ".env(1)".
		if(!overwrite) {
			int i = 1;
			while(file.exists()) {
				String new_name;
				if(name.indexOf('.') > 0) {
					new_name = String.format("%s(%d).%s", Files.getNameWithoutExtension(name), i, Files.getFileExtension(name));
				}
				else {
					new_name = String.format("%s(%d)", name, i);
				}
				sLog.trace(String.format("try to rename: %s => %s", name, new_name));
				file = new File(dir, new_name);
				i++;
			}
		}
		return file;
	}

	/**
	 * Writes the link file in the chosen format and returns false only when writing fails with an
	 * IOException.
	 */
	private boolean saveURLLink(Content content, File file) {
		try {
			switch(mApp.settings.urlLinkFormat) {
			case URL:
				Files.write(String.format(URLLINK_URL_TEMPLATE, content.resource), file, Charset.forName(MainApplication.CHARSET_WINDOWS31J));
				break;
			case WEBLOC:
				Files.write(
						String.format(URLLINK_WEBLOC_TEMPLATE, StringEscapeUtils.escapeXml10(content.resource)),
						file,
						Charset.forName(MainApplication.CHARSET_UTF8));
				break;
			}
			return true;
		}
		catch(IOException e) {
			sLog.error("Error: cannot save url link file.", e);
			return false;
		}
	}

	public void downloadDesignTemplates(List<Content> contents) {
		downloadDesignTemplates(contents, true);
	}

	/**
	 * Uses the same listing pipeline as downloadContents, but loads the subtree with folder_only
	 * set, so files are left out and the recursive result is not cached.
	 */
	public void downloadDesignTemplates(List<Content> contents, boolean relativePath) {
		if(contents == null || contents.size() == 0) {
			return;
		}
		sLog.trace(String.format("downloadDesignTemplates: %d", contents.size()));

		contents.sort(new ContentPathComparator());
		List<Content> download_contents = new ArrayList<>();

		mApp.showProgress(true);
		Observable.create(subscriber -> emitListedContents(contents, this::listDownloadDesignTemplates, subscriber))
				.subscribeOn(Schedulers.io())
				.subscribe(content -> download_contents.add((Content) content),
						e -> handleListDownloadError("downloadDesignTemplates", e), () -> {
			sLog.info(String.format("downloadDesignTemplates: %d", download_contents.size()));
			Platform.runLater(() -> showDownloadDesignTemplateDialog(download_contents, relativePath));
		});
	}

	private void listDownloadDesignTemplates(List<Content> contents, Content content) {
		if(content == null) {
			return;
		}
		switch(content.content_type) {
		case SYNCPOINT:
		case FOLDER:
			loadSyncpointsContentsResursively(content.syncpoint_id, content.id, true, true,
					content_list -> listContentChildrenRecursively(contents, content_list),
					e -> sLog.error("Error: listDownloadDesignTemplates: " + content.content_path, e));
			break;
		default:
			contents.add(content);
			break;
		}
	}

	private void showDownloadDesignTemplateDialog(List<Content> contents, boolean relativePath) {
		final int currentContentPathLength = downloadPathPrefixLength(relativePath);
		// Only folders whose design template has a hash are listed. If none has one, the header
		// asks whether to download only the folder structure, and the list pane is left out.
		String content_list = contents.stream()
				.filter(c -> c.design_template != null && c.design_template.hash != null)
				.map(c -> c.content_path.substring(currentContentPathLength))
				.collect(Collectors.joining("\n"));
		Label label = new Label();
		label.setPadding(new Insets(5));
		label.setText(StringUtils.replace(content_list, "/", SystemUtils.FILE_SEPARATOR));
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setContent(label);
		if(contents.size() * 18 + 20 < mApp.getMainStage().getHeight() - 180) {
			scrollPane.setPrefHeight(contents.size() * 18 + 20);
		} else {
			scrollPane.setPrefHeight(mApp.getMainStage().getHeight() - 180);
		}
		CheckBox checkBox = new CheckBox();
		checkBox.setAlignment(Pos.CENTER_LEFT);
		Label checkLabel = new Label("同名ファイルが存在すれば上書きする");
		checkLabel.setLabelFor(checkBox);
		checkLabel.setAlignment(Pos.CENTER_LEFT);
		HBox checkPane = new HBox(5);
		checkPane.getChildren().addAll(checkBox, checkLabel);
		VBox pane = new VBox(5);
		if(StringUtils.isNotBlank(content_list)) {
			pane.getChildren().add(scrollPane);
		}
		pane.getChildren().add(checkPane);
		String headerText = StringUtils.isBlank(content_list)
				? "デザインテンプレートが登録されていません。\nフォルダ構造のみダウンロードしますか？"
				: "以下のフォルダコンテンツにデザインテンプレートが登録されています。";
		mApp.getMainStage().toFront();
		mApp.createDialog(headerText, pane,
				ButtonType.OK,
				ButtonType.CANCEL)
				.showAndWait().ifPresent(buttonType -> {
			if(buttonType == ButtonType.OK) {
				// A directory is always asked for here, and the choice is not saved as the
				// download directory.
				DirectoryChooser dirChooser = new DirectoryChooser();
				dirChooser.setTitle("保存先を選択して下さい。");
				File file = dirChooser.showDialog(MainApplication.getInstance().getMainStage());
				if(file == null || !file.isDirectory() || ! file.canWrite()) {
					mApp.hideProgressInUiThread();
					return;
				}
				if(!file.exists()) {
					file.mkdirs();
				}
				startDownloadDesignTemplate(contents, file, checkBox.isSelected(), relativePath);
			}
			else {
				mApp.hideProgressInUiThread();
			}
		});
	}

	/**
	 * Recreates the folder tree locally with the same parent rules as startDownload, and puts a
	 * template zip in each folder that has one. Non-folder items are skipped after the path
	 * checks.
	 */
	private void startDownloadDesignTemplate(List<Content> contents, File dest, boolean overwrite, boolean relativePath) {
		sLog.info(String.format("startDownloadDesignTemplate: %d:%s", contents.size(), dest.getAbsolutePath()));
		Task<Object> worker = new Task<Object>() {
			@Override
			protected Object call() throws Exception {
				final int currentContentPathLength = downloadPathPrefixLength(relativePath);
				final String content_key_format = "%s:%s";
				Map<String, File> createdDirectory = new HashMap<>();
				long i = 0;
				long max = contents.size();
				for(Iterator<Content> it = contents.iterator(); it.hasNext(); ) {
					Content content = it.next();
					if(isCancelled()) {
						sLog.info("Cancel downloadTask");
						break;
					}
					final String relative_path = content.content_path.substring(currentContentPathLength);
					sLog.debug("downloadTask: start: " + relative_path);
					updateProgress(i++, max);
					updateMessage(String.format(" %5d / %d :   %s", i, max, relative_path));
					it.remove();
					String key = String.format(content_key_format, content.syncpoint_id, content.id);
					File parent = null;
					if(relativePath && StringUtils.contains(relative_path, "/")) {
						parent = createdDirectory.get(String.format(content_key_format, content.syncpoint_id, content.parent_id));
						if(parent == null) {
							sLog.warn("Failure: Parent folder not found: " + content);
							mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
																			OperationHistory.RESULT_FAILURE, ApiAlert.NOT_FOUND.code, null, false, content));
							continue;
						}
					}
					else if(!relativePath && StringUtils.contains(relative_path.substring(1), "/")) {
						String parent_key = String.format(content_key_format, content.syncpoint_id, content.parent_id);
						parent = createdDirectory.get(parent_key);
						if(parent == null) {
							parent = new File(dest, StringUtils.substringBeforeLast(relative_path, "/"));
							if(!isWithinDirectory(dest, parent)) {
								sLog.warn("Failure: Folder outside destination: " + parent.getAbsolutePath());
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
												OperationHistory.RESULT_FAILURE, null, parent.getAbsolutePath(), false, content));
								continue;
							}
							if(parent.mkdirs()) {
								createdDirectory.put(parent_key, parent);
							}
						}
					}
					else {
						parent = dest;
					}
					File file = getDownloadFile(parent, content, overwrite);
					if(!isWithinDirectory(dest, file)) {
						sLog.warn("Failure: File outside destination: " + file.getAbsolutePath());
						mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
										OperationHistory.RESULT_FAILURE, null, file.getAbsolutePath(), false, content));
						continue;
					}
					if(!parent.isDirectory() || !parent.canWrite()) {
						sLog.warn("Could not write file: " + file.getAbsolutePath());
						mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
										OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), false, content));
						// An unwritable parent stops the whole task here, where startDownload only
						// skips the item.
						break;
					}
					if(content.content_type != ContentType.FOLDER && content.content_type != ContentType.SYNCPOINT) {
						continue;
					}
					if(file.exists()) {
						createdDirectory.put(key, file);
					}
					else {
						if(!file.mkdir()) {
							sLog.error("Error: directory created: " + file.getAbsolutePath());
							continue;
						}
						sLog.info("Success: directory created: " + file.getAbsolutePath());
						mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
										OperationHistory.RESULT_SUCCESS, null, file.getAbsolutePath(), true, content));
						createdDirectory.put(key, file);
					}
					// The template is saved as design_template.zip inside the folder's local
					// directory. A SHA-1 that differs from design_template.hash deletes the zip
					// and records a failure.
					if(hasDesignTemplate(content)) {
						File design_template_file = new File(file, DESIGN_TEMPLATE_FILENAME);
						sLog.info("design_template found: " + design_template_file.getAbsolutePath());
						Veltaria.client().get_syncpoints_contents_design_template(content.syncpoint_id, content.id,
																				design_template_file, true)
								.subscribe(response -> {
											sLog.debug("get_syncpoints_contents_design_template: onNext: " + response);
											if(response.isSuccessful() && response.entity() != null
													&& response.entity() != null) {
												try {
													if (!StringUtils.equals(content.design_template.hash,
															Files.hash(response.entity(), Hashing.sha1()).toString())) {
														mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
																		OperationHistory.RESULT_FAILURE, response.code(), file.getAbsolutePath(), file.isDirectory(), content));
														design_template_file.delete();
														return;
													}
												} catch(IOException e) {
													sLog.warn("Failure: downloaded file hash code unchecked");
												}
												sLog.debug("Success: get_syncpoints_contents_design_template: " + file.getAbsolutePath());
												mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
														OperationHistory.RESULT_SUCCESS, response.code(), file.getAbsolutePath(), file.isDirectory(), content));
											}
											else {
												mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
														OperationHistory.RESULT_FAILURE, response.code(), file.getAbsolutePath(), file.isDirectory(), content));
												processErrorResponse(sLog, response, "get_syncpoints_contents_design_template", relative_path);
											}
										}, throwable -> {
											sLog.error("Error: get_syncpoints_contents_design_template: " + relative_path, throwable);
											mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
															OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), file.isDirectory(), content));
											cancel();
										}
								);
					}
					sLog.debug("downloadTask: end: " + relative_path);
				}
				return null;
			}
		};
		ProgressDialog dlg = new ProgressDialog(worker);
		dlg.setResizable(true);
		VBox vbox = (VBox)dlg.getDialogPane().getContent();
		vbox.setPrefSize(500, 100);
		dlg.setHeaderText("ダウンロード中...");
		dlg.setOnHidden(event -> {
			try {
				worker.cancel();
			} finally {
				mApp.hideProgressInUiThread();
			}
		});
		dlg.getDialogPane().getButtonTypes().add(new ButtonType("中止", ButtonBar.ButtonData.CANCEL_CLOSE));

		Thread th = new Thread(worker);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator suffix keeps
	 * a sibling such as "/x/dl2/a" from passing for base "/x/dl". Resolving the paths can throw an
	 * IOException.
	 */
	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	private boolean hasDesignTemplate(Content folder) {
		// A template counts only when its hash is not blank, which is the same test the download
		// dialog uses to list folders.
		return folder != null && folder.design_template != null && StringUtils.isNotBlank(folder.design_template.hash);
	}


	private OperationHistory newOperationHistory(ApiOperation operation, UUID session_id, String result, Integer code,
												 String local_path, boolean is_directory, Content content) {
		// Stamps the entry with the current time when it is created.
		return new OperationHistory(operation, session_id, new Date(), result, code,
				local_path, is_directory, content);
	}

	/**
	 * Returns null for blank ids or an unknown syncpoint, so callers can treat "not cached" and
	 * "no such id" alike.
	 */
	private Content findContent(String syncpoint_id, String content_id) {
		if(StringUtils.isAnyBlank(syncpoint_id, content_id)) {
			return null;
		}
		Map<String, Content> syncpointContents = mSyncpointContentsMap.get(syncpoint_id);
		if(syncpointContents == null) {
			return null;
		}
		return syncpointContents.get(content_id);
	}

	private List<Content> findChildContents(String syncpoint_id, String content_id, boolean folderOnly) {
		// Returns null when the folder's child set was never loaded, and refreshView then fetches
		// it, while an empty list means a loaded but empty folder. folderOnly keeps FOLDER items
		// only, not SYNCPOINT items. The syncpoint's child map must exist.
		Set<String> children = mSyncpointFolderChildrenMap.get(syncpoint_id).get(content_id);
		if(children == null) {
			return null;
		}
		Map<String, Content> syncpointContents = mSyncpointContentsMap.get(syncpoint_id);
		return children.stream()
				.map(children_id -> syncpointContents.get(children_id))
				.filter(child -> !folderOnly || child.content_type == ContentType.FOLDER)
				.collect(Collectors.toList());
	}

	public Content getCurrentContent() {
		return mCurrentContent;
	}

	private void handleRenameResponse(final Content c, final String name, final String content_path, final Response r) {
		sLog.debug("put_syncpoints_contents: onNext: " + r);
		try {
			// On failure the local object takes the new title before history is written, so the
			// failure entry carries the attempted name. 409 shows a conflict alert and then
			// reloads the open folder.
			if(!r.isSuccessful() || r.entity() == null || ((SyncpointsContentsResponse) r.entity()).body == null
					|| ((SyncpointsContentsResponse) r.entity()).body.contents == null) {
				c.title = name;
				mApp.saveOperationHistory(newOperationHistory(ApiOperation.RENAME, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), null, c.content_type == ContentType.FOLDER, c));

				if(r.code() == 409) {
					sLog.error(String.format("post_syncpoints_contents_body: conflict: %d:%s", r.code(), content_path));
					Platform.runLater(() -> mApp.showDialog(ApiAlert.CONFLICT).ifPresent(b -> reloadContentList(true)));
				} else {
					processErrorResponse(sLog, r, "put_syncpoints_content", content_path);
				}
				return;
			}

			final Content content = ((SyncpointsContentsResponse) r.entity()).body.contents.get(0);
			sLog.debug("Success: put_syncpoints_contents: " + content.content_path);

			mApp.saveOperationHistory(newOperationHistory(ApiOperation.RENAME, mApp.session.id, OperationHistory.RESULT_SUCCESS, r.code(), null, c.content_type == ContentType.FOLDER, content));

			// update the renamed content in mSyncpointContentsMap
			mSyncpointContentsMap.get(content.syncpoint_id).put(content.id, content);
		} finally {
			// Whether the rename succeeded or not, progress hides and the open folder reloads on
			// the FX thread.
			Platform.runLater(() -> {
				mApp.hideProgress();
				reloadContentList(true);
			});
		}
	}

	private void handleRenameError(final String content_path, final Content c, final Throwable throwable) {
		try {
			sLog.error(String.format("Error: put_syncpoints_contents: %s", content_path), throwable);
			mApp.saveOperationHistory(newOperationHistory(ApiOperation.RENAME, mApp.session.id, OperationHistory.RESULT_ERROR, null, null, c.content_type == ContentType.FOLDER, c));
		} finally {
			mApp.hideProgressInUiThread();
		}
	}

	/**
	 * Deletes one item after another. A non-successful response records a failure and goes on to
	 * the next item without emitting it. A thrown error is captured in error[0], which the code
	 * reads right after subscribe, so it relies on the true flag delivering callbacks before
	 * subscribe returns, and stops all remaining items.
	 */
	private void deleteContentsOnSubscribe(final List<Content> list, final Subscriber<? super Content> subscriber) {
		for(final Content c : list) {
			final Throwable[] error = new Throwable[1];
			Veltaria.client().delete_syncpoints_contents(c.syncpoint_id, c.id, true)
					.subscribe(r -> {
						sLog.debug("delete_syncpoints_contents: onNext: " + r);
						if(!r.isSuccessful()) {
							mApp.saveOperationHistory(newOperationHistory(ApiOperation.DELETE, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), null, c.content_type == ContentType.FOLDER, c));
							processErrorResponse(sLog, r, "delete_syncpoints_contents", c.content_path);
							return;
						}
						sLog.debug("Success: delete_syncpoints_contents: " + c.content_path);
						mApp.saveOperationHistory(newOperationHistory(ApiOperation.DELETE, mApp.session.id, OperationHistory.RESULT_SUCCESS, r.code(), null, c.content_type == ContentType.FOLDER, c));
						subscriber.onNext(c);
					}, throwable -> error[0] = throwable);
			if(error[0] != null) {
				mApp.saveOperationHistory(newOperationHistory(ApiOperation.DELETE, mApp.session.id, OperationHistory.RESULT_ERROR, null, null, c.content_type == ContentType.FOLDER, c));
				subscriber.onError(error[0]);
				return;
			}
		}
		subscriber.onCompleted();
	}

	private void removeDeletedContent(final Content c) {
		final Map<String, Content> contentMap = mSyncpointContentsMap.get(c.syncpoint_id);
		final Map<String, String> folderMap = mSyncpointFolderMap.get(c.syncpoint_id);
		final Map<String, Set<String>> folderChildrenMap = mSyncpointFolderChildrenMap.get(c.syncpoint_id);
		if(contentMap == null || folderMap == null || folderChildrenMap == null) {
			return;
		}
		// The cached instance is preferred because it carries the path and parent. The passed
		// object may be a stub with only ids.
		final Content content = contentMap.containsKey(c.id) ? contentMap.remove(c.id) : c;
		if(content.content_path != null) {
			// The path entry is removed only while it still maps to this id, so a newer item that
			// took over the same path keeps its entry.
			folderMap.remove(content.content_path, content.id);
		}
		// The item's own child set and its entry in the parent's set go away. After this the
		// parent's child list no longer shows it.
		folderChildrenMap.remove(content.id);
		final Set<String> brothers = folderChildrenMap.get(content.parent_id);
		if(brothers != null) {
			brothers.remove(content.id);
		}
	}

	private void handleDeleteContentsError(final Throwable throwable) {
		sLog.error("Error: delete_syncpoints_contents", throwable);
		Platform.runLater(() -> {
			// The alert is shown first, then the view refreshes with the items already removed
			// from the cache, and progress hides.
			final Dialog dialog = mApp.createAlertDialog(throwable);
			if(dialog != null) {
				dialog.showAndWait();
			}
			refreshView();
			mApp.hideProgress();
		});
	}

	private void handleMoveContentsResponse(final List<Content> src, final boolean move, final String src_content_ids, final Response r) {
		sLog.debug("post_syncpoints_contents_body: onNext: " + r);
		// Failures are recorded once per source item, successes once per content returned by the
		// server. Either way the open folder reloads in the finally block.
		final ApiOperation operation = move ? ApiOperation.MOVE : ApiOperation.COPY;
		try {
			if(!r.isSuccessful() || r.entity() == null || ((SyncpointsContentsResponse) r.entity()).body == null
					|| ((SyncpointsContentsResponse) r.entity()).body.contents == null) {
				src.forEach(c -> mApp.saveOperationHistory(newOperationHistory(operation, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), null, c.content_type == ContentType.FOLDER, c)));

				if(r.code() == 409) {
					sLog.error(String.format("post_syncpoints_contents_body: conflict: %d:%s", r.code(), src_content_ids));
					Platform.runLater(() -> mApp.showDialog(ApiAlert.CONFLICT).ifPresent(b -> reloadContentList(true)));
				} else {
					processErrorResponse(sLog, r, "post_syncpoints_contents_body", src_content_ids);
				}
				return;
			}

			final List<Content> contents = ((SyncpointsContentsResponse) r.entity()).body.contents;
			sLog.debug("Success: post_syncpoints_contents_body: " + src_content_ids);

			contents.forEach(content -> mApp.saveOperationHistory(newOperationHistory(operation, mApp.session.id, OperationHistory.RESULT_SUCCESS, r.code(), null, content.content_type == ContentType.FOLDER, content)));

			// After a move the sources leave the cache, so the old folder stops listing them even
			// before it is reloaded.
			if(move) {
				// the moved contents are no longer in their old folder
				src.forEach(c -> removeDeletedContent(c));
			}
		} finally {
			Platform.runLater(() -> reloadContentList(true));
		}
	}

	private void handleMoveContentsError(final boolean move, final String src_content_ids, final List<Content> src, final Throwable throwable) {
		try {
			sLog.error(String.format("Error: post_syncpoints_contents_body: %s", src_content_ids), throwable);
			src.forEach(c -> mApp.saveOperationHistory(newOperationHistory(move ? ApiOperation.MOVE : ApiOperation.COPY, mApp.session.id, OperationHistory.RESULT_ERROR, null, null, c.content_type == ContentType.FOLDER, c)));
		} finally {
			mApp.hideProgressInUiThread();
		}
	}

	private void handleUpdateContentsOrdersResponse(final Response r) {
		sLog.debug("post_syncpoints_contents_orders: onNext: " + r);
		try {
			if(!r.isSuccessful()) {
				mApp.saveOperationHistory(newOperationHistory(ApiOperation.SORT, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), null, true, mCurrentContent));
				processErrorResponse(sLog, r, "post_syncpoints_contents_orders", mCurrentContent.content_path);
				return;
			}

			sLog.debug("Success: post_syncpoints_contents_orders: " + mCurrentContent.content_path);

			mApp.saveOperationHistory(newOperationHistory(ApiOperation.SORT, mApp.session.id, OperationHistory.RESULT_SUCCESS, r.code(), null, true, mCurrentContent));
			// The flag makes the next refresh sort by the server order and clear the column sort.
			contentsOrderUpdated = true;
		} finally {
			// The open folder reloads after success and failure alike, and that reload applies
			// contentsOrderUpdated.
			Platform.runLater(() -> reloadContentList(true));
		}
	}

	private void handleUpdateContentsOrdersError(final Throwable throwable) {
		try {
			sLog.error("Error: post_syncpoints_contents_orders", throwable);
			mApp.saveOperationHistory(newOperationHistory(ApiOperation.SORT, mApp.session.id, OperationHistory.RESULT_ERROR, null, null, true, mCurrentContent));
		} finally {
			mApp.hideProgressInUiThread();
		}
	}

	private void handleAdhocUrlError(final Content c, final Throwable throwable) {
		try {
			sLog.error("Error: post_syncpoints_contents_adhoc_browsing: ", throwable);
			mApp.saveOperationHistory(newOperationHistory(ApiOperation.ADHOC_URL, mApp.session.id, OperationHistory.RESULT_ERROR, null, null, c.content_type == ContentType.FOLDER, null));
		} finally {
			mApp.hideProgressInUiThread();
		}
	}

	/**
	 * On success the title and the issued URL are shown in a read-only text area with a copy
	 * button. Progress hides in the finally block on the FX thread in every case.
	 */
	private void handleAdhocUrlResponse(final Content c, final Response r) {
		sLog.debug("post_syncpoints_contents_adhoc_browsing: onNext: " + r);
		try {
			if(!r.isSuccessful() || r.entity() == null || ((AdhocBrowsingResponse) r.entity()).body == null) {
				mApp.saveOperationHistory(newOperationHistory(ApiOperation.ADHOC_URL, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), null, c.content_type == ContentType.FOLDER, c));
				processErrorResponse(sLog, r, "post_syncpoints_contents_adhoc_browsing", "");
				return;
			}

			final String url = ((AdhocBrowsingResponse) r.entity()).body.url;
			sLog.debug("Success: post_syncpoints_contents_adhoc_browsing: " + url);

			mApp.saveOperationHistory(newOperationHistory(ApiOperation.ADHOC_URL, mApp.session.id, OperationHistory.RESULT_SUCCESS, r.code(), null, c.content_type == ContentType.FOLDER, c));

			Platform.runLater(() -> {
				final String text = c.title + SystemUtils.LINE_SEPARATOR + url;

				final TextArea field = new TextArea(text);
				field.setPrefWidth(960d);
				field.setPrefHeight(60d);
				field.setEditable(false);

				final Button clipboardButton = new Button("クリップボードにコピー");
				clipboardButton.setOnAction(e -> copyToClipboard(text, e));

				final Dialog<ButtonType> dialog = mApp.createDialog(ADHOC_URL_MENU, new VBox(10d, new Node[]{field, clipboardButton}), ButtonType.CLOSE);
				dialog.setResizable(true);
				dialog.showAndWait();
			});

		} finally {
			Platform.runLater(() -> mApp.hideProgress());
		}
	}

	private void copyToClipboard(final String text, final ActionEvent e) {
		setTextToClipboard(text);
	}

	private void handleCreateFolderError(final String content_path, final Throwable throwable) {
		try {
			sLog.error(String.format("Error: post_syncpoints_contents_body: %s", content_path), throwable);
			mApp.saveOperationHistory(newOperationHistory(ApiOperation.CREATE_FOLDER, mApp.session.id, OperationHistory.RESULT_ERROR, null, null, true, null));
		} finally {
			mApp.hideProgressInUiThread();
		}
	}

	/**
	 * A failure records a placeholder content with the requested name and path, and 409 also shows
	 * a conflict alert. In every case the open folder reloads, which lists the new folder on
	 * success.
	 */
	private void handleCreateFolderResponse(final String name, final String content_path, final Response r) {
		sLog.debug("post_syncpoints_contents_body: onNext: " + r);
		try {
			if(!r.isSuccessful() || r.entity() == null || ((SyncpointsContentsResponse) r.entity()).body == null
					|| ((SyncpointsContentsResponse) r.entity()).body.contents == null) {
				final Content c = new Content();
				c.title = name;
				c.content_path = content_path;

				if(r.code() == 409) {
					sLog.error(String.format("post_syncpoints_contents_body: conflict: %d:%s", r.code(), content_path));
					mApp.saveOperationHistory(newOperationHistory(ApiOperation.CREATE_FOLDER, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), null, true, c));
					Platform.runLater(() -> mApp.showDialog(ApiAlert.CONFLICT).ifPresent(b -> reloadContentList(true)));
				} else {
					mApp.saveOperationHistory(newOperationHistory(ApiOperation.CREATE_FOLDER, mApp.session.id, OperationHistory.RESULT_FAILURE, r.code(), null, true, c));
					processErrorResponse(sLog, r, "post_syncpoints_contents_body", content_path);
				}
				return;
			}

			final Content content = ((SyncpointsContentsResponse) r.entity()).body.contents.get(0);
			sLog.debug("Success: post_syncpoints_contents_body: " + content.content_path);

			mApp.saveOperationHistory(newOperationHistory(ApiOperation.CREATE_FOLDER, mApp.session.id, OperationHistory.RESULT_SUCCESS, r.code(), null, true, content));

		} finally {
			Platform.runLater(() -> reloadContentList(true));
		}
	}

	@SuppressWarnings("unchecked")
	private void openFolderContentLater(@SuppressWarnings("rawtypes") final Action1 callback, final Content content) {
		// Opens the folder and hides progress on the FX thread, because this is called from a
		// network callback.
		Platform.runLater(() -> {
			openFolderContent(content, callback);
			mApp.hideProgressInUiThread();
		});
	}

	private void openBreadcrumbContent(final int index, final Content c, final ActionEvent e) {
		// remove any child of this breadcrumb
		for(int i = mBreadcrumb.size() - 1; i > index; i--) {
			mBreadcrumb.remove(i);
		}

		// open folder
		openFolderContent(c);
	}

	private void backToTopOnRefreshError(@SuppressWarnings("unused") final Throwable throwable) {
		backToTop();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void refreshViewWithCallback(final rx.functions.Action1 callback, @SuppressWarnings("unused") final List contentList) {
		// Called once a folder's children have loaded. Running refreshView again now finds the
		// child set, so the list is shown and the original callback is finally called.
		Platform.runLater(() -> {
			refreshView(callback);
			mApp.hideProgress();
		});
	}

	@SuppressWarnings("unchecked")
	private void handleLoadCurrentContentError(@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		// Without a caller handler, a failed load falls back to the top level.
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		} else {
			backToTop();
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void handleLoadCurrentContentNext(final Action1 callbackOnNext, @SuppressWarnings("unused") final List contentList) {
		if(callbackOnNext != null) {
			// Hands the caller the folder that loadCurrentContent just set as current. The loaded
			// list itself is not passed on.
			callbackOnNext.call(mCurrentContent);
		}
	}

	@SuppressWarnings("unchecked")
	private static void logSyncpointsContentsResursivelyError(final String syncpoint_id, final String content_id, final boolean folderOnly,
			@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		sLog.error(String.format("Error: get_syncpoints_contents: %s:%s:%s", syncpoint_id, content_id, folderOnly), throwable);
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleSyncpointsContentsResursivelyResponse(final String syncpoint_id, final String content_id, final boolean folderOnly,
			@SuppressWarnings("rawtypes") final Action1 callbackOnNext, final Response r) {
		if(!r.isSuccessful() || r.entity() == null) {
			processErrorResponse(sLog, r, "get_syncpoints_contents", String.format("%s:%s:%s", syncpoint_id, content_id, folderOnly));
			return;
		}

		// The first element is taken as the subtree root and cached with its children. Folder-only
		// results are not cached, so the content maps stay complete.
		final List<Content> contentList = ((SyncpointsContentsResponse) r.entity()).body.contents;
		if(contentList != null && !folderOnly) {
			// load to map
			putContentMap(contentList.get(0));
		}

		if(callbackOnNext != null) {
			callbackOnNext.call(contentList);
		}
	}

	@SuppressWarnings("unchecked")
	private static void logSyncpointsContentsChildrenError(final String syncpoint_id, final String content_id, final String since_id, final long limit,
			@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		sLog.error(String.format("Error: get_syncpoints_contents_children: %s:%s:%s:%d", syncpoint_id, content_id, since_id, limit), throwable);
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleSyncpointsContentsChildrenResponse(final String syncpoint_id, final String content_id, final String since_id, final long limit,
			final boolean currentThread,
			@SuppressWarnings("rawtypes") final Action1 callbackOnNext, @SuppressWarnings("rawtypes") final Action1 callbackOnError, final Response r) {
		if(!r.isSuccessful() || r.entity() == null) {
			processErrorResponse(sLog, r, "get_syncpoints_contents_children", String.format("%s:%s:%s:%d", syncpoint_id, content_id, since_id, limit));
			return;
		}

		final List<Content> contentList = ((SyncpointsContentsResponse) r.entity()).body.contents;
		if(contentList != null) {
			// The parent must already be cached. The page becomes its children list, putContentMap
			// merges it, and a full page requests the next page starting after its last id.
			final Content parent = findContent(syncpoint_id, content_id);
			parent.children = contentList;

			// load to map
			putContentMap(parent);

			if(contentList.size() >= limit) {
				// load next children
				final String last_content_id = contentList.get(contentList.size() - 1).id;
				loadSyncpointsContentsChildren(syncpoint_id, content_id, last_content_id, limit, currentThread, callbackOnNext, callbackOnError);
				return;
			}

		}

		if(callbackOnNext != null) {
			callbackOnNext.call(contentList);
		}
	}

	private void backToTopOnParentError(@SuppressWarnings("unused") final Throwable throwable) {
		backToTop();
	}

	/**
	 * A null content sends the view to the top. A non-blank parent_id climbs one more level. At
	 * the root, the content takes the syncpoint type, its syncpoint_type and order_number, so it
	 * behaves like the root built by syncpointToContent.
	 */
	private void loadParentRecursivelyNext(final String syncpoint_id, final Content content) {
		if(content == null) {
			backToTop();
		} else if(StringUtils.isNotBlank(content.parent_id)) {
			loadSyncpointsContentParentRecursively(syncpoint_id, content.parent_id, true);
		} else {
			final Syncpoint s = mSyncpointMap.get(syncpoint_id);
			content.content_type = ContentType.SYNCPOINT;
			content.syncpoint_type = s.type;
			content.order_number = s.order_number;
		}
	}

	@SuppressWarnings("unchecked")
	private static void logLoadSyncpointsContentError(final String syncpoint_id, final String content_id, @SuppressWarnings("rawtypes") final Action1 callbackOnError,
			final Throwable throwable) {
		sLog.error(String.format("Error occurred on loadSyncpointsContent: %s:%s", syncpoint_id, content_id), throwable);
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleLoadSyncpointsContentResponse(final String syncpoint_id, final String content_id, @SuppressWarnings("rawtypes") final Action1 callbackOnNext,
			final Response r) {
		if(!r.isSuccessful() || r.entity() == null) {
			processErrorResponse(sLog, r, "get_syncpoints_contents", syncpoint_id + ":" + content_id);
			return;
		}

		Content content = null;
		final List<Content> contentList = ((SyncpointsContentsResponse) r.entity()).body.contents;
		// Anything other than exactly one item counts as not found, and the callback then gets
		// null.
		if(contentList != null && contentList.size() == 1) {
			content = contentList.get(0);

			// load to map
			putContentMap(content);
		}

		if(callbackOnNext != null) {
			callbackOnNext.call(content);
		}
	}

	@SuppressWarnings("unchecked")
	private static void logLoadSyncpointsContentsError(final String syncpoint_id, final String since_id, final long limit,
			@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		sLog.error(String.format("Error: get_syncpoints_contents: %s:%s:%d", syncpoint_id, since_id, limit), throwable);
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleLoadSyncpointsContentsResponse(final String syncpoint_id, final String since_id, final long limit, final boolean currentThread,
			@SuppressWarnings("rawtypes") final Action1 callbackOnNext, @SuppressWarnings("rawtypes") final Action1 callbackOnError, final Response r) {
		if(!r.isSuccessful() || r.entity() == null) {
			processErrorResponse(sLog, r, "get_syncpoints_contents", String.format("%s:%s:%d", syncpoint_id, since_id, limit));
			return;
		}
		final List<Content> contentList = ((SyncpointsContentsResponse) r.entity()).body.contents;
		// Each page is merged flat. A full page loads the next one from its last id, and the
		// callback fires only after the final short page.
		if(contentList != null) {
			// load to map
			putContentMap(syncpoint_id, contentList);

			if(contentList.size() >= limit) {
				// load next contents
				final String last_content_id = contentList.get(contentList.size() - 1).id;
				loadSyncpointsContents(syncpoint_id, last_content_id, limit, currentThread, callbackOnNext, callbackOnError);
				return;
			}
		}

		if(callbackOnNext != null) {
			callbackOnNext.call(contentList);
		}
	}

	@SuppressWarnings("unchecked")
	private static void logLoadSyncpointsError(@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		sLog.error("Error: get_users_syncpoints", throwable);
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void handleLoadSyncpointsResponse(final Action1 callbackOnError, final Action1 callbackOnNext,
			final Response r) {
		if(!r.isSuccessful()) {
			processErrorResponse(sLog, r, "get_users_syncpoints", mApp.session.user_name);
			return;
		} else {
			// Starts with every known id and removes each one the server still returns. The ids
			// left over belong to syncpoints that are gone, and their maps are dropped.
			final Set<String> syncpoint_ids = new HashSet<>(mSyncpointMap.keySet());

			final List<Syncpoint> syncpoints = ((UsersSyncpointsResponse) r.entity()).body.syncpoints;
			if(syncpoints != null) {
				syncpoints.stream().filter(s -> s != null).forEach(s -> {
					syncpoint_ids.remove(s.id);

					// A new syncpoint gets its four maps. A known one is kept as it is unless its
					// updated value is newer, and then it is replaced and its contents cleared.
					// The return skips only this syncpoint.
					if(!mSyncpointMap.containsKey(s.id)) {
						mSyncpointMap.put(s.id, s);
						mSyncpointContentsMap.put(s.id, new HashMap<>());
						mSyncpointFolderMap.put(s.id, new HashMap<>());
						mSyncpointFolderChildrenMap.put(s.id, new HashMap<>());
					} else {
						if(s.updated.compareTo(mSyncpointMap.get(s.id).updated) <= 0) {
							return;
						}

						// update syncpoint and clear contents
						mSyncpointMap.put(s.id, s);
						clearContentMap(s.id);
					}
					// The root content is built from the syncpoint itself. Without loadAllContents
					// it is the only cached entry, and folders load when they are opened.
					final Content root = syncpointToContent(s);

					// With loadAllContents, every page is loaded with true for currentThread. The
					// root entry is written after the pages, so it replaces any root item from the
					// pages, and the view then refreshes.
					if(mApp.settings.loadAllContents) {
						// すべてのコンテンツを取得する(1000件ずつ)
						loadSyncpointsContents(s.id, "0", 1000l, true, list -> refreshAfterSyncpointLoad(s, root, list), error -> logSyncpointContentsLoadError(callbackOnError, error));
					} else {
						// ルートコンテンツのみ登録
						mSyncpointContentsMap.get(s.id).put(root.id, root);
					}
				});

				// remove syncpoints missing from the response
				if(!syncpoint_ids.isEmpty()) {
					// For example, cached {1,2,3} and returned {2,3,4}: 4 is added above and 1 is
					// removed here.
					syncpoint_ids.stream().forEach(s_id -> removeContentMap(s_id));
				}
			}
		}

		// Runs only after a successful merge. A non-successful response returns above without
		// calling either callback.
		if(callbackOnNext != null) {
			callbackOnNext.call(r);
		}
	}

	@SuppressWarnings("unchecked")
	private static void logSyncpointContentsLoadError(@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		sLog.error("Error: get_syncpoints_contents", throwable);

		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings("rawtypes")
	private void refreshAfterSyncpointLoad(final Syncpoint s, final Content root, final List contents) {
		// The root is written after all pages so that the syncpointToContent version wins, and the
		// refresh lists it at the top level.
		mSyncpointContentsMap.get(s.id).put(root.id, root);
		refreshView();
	}

	private void hideProgressOnReloadError(@SuppressWarnings("unused") final Throwable throwable) {
		mApp.hideProgressInUiThread();
	}

	private void reloadCurrentContent(@SuppressWarnings("unused") final Response r) {
		// The ids are read first because backToTop and loadCurrentContent both replace
		// mCurrentContent.
		final String currentSyncpointId = (mCurrentContent != null ? mCurrentContent.syncpoint_id : null);
		final String currentContentId = (mCurrentContent != null ? mCurrentContent.id : null);

		// At the top level, or when the syncpoint was removed by the merge, the view goes back to
		// the top. Otherwise the open folder and its ancestors are reloaded, and the refresh and
		// progress hide are queued whatever happens.
		if(currentSyncpointId == null || mSyncpointMap.get(currentSyncpointId) == null) {
			// if null, back to top
			backToTop();
		} else {
			// if not null, reload current folder
			try {
				loadCurrentContent(currentSyncpointId, currentContentId, true, null, null);
			} finally {
				Platform.runLater(() -> {
					refreshView();
					mApp.hideProgress();
				});
			}
		}
	}

	private void logSyncpointReloadError(final Syncpoint currentSyncpoint, final Throwable throwable) {
		sLog.error("Error: get_syncpoints: " + currentSyncpoint.id, throwable);
		mApp.hideProgressInUiThread();
	}

	private void handleReloadSyncpointResponse(final Syncpoint currentSyncpoint, final Response r) {
		if(!r.isSuccessful()) {
			// 404 means the syncpoint is gone, so its maps are dropped and the view returns to the
			// top. Other errors only report and hide progress.
			if(r.code == 404) {
				// remove syncpoint and backToTop
				removeContentMap(currentSyncpoint.id);
				backToTop();
				return;
			} else {
				processErrorResponse(sLog, r, "get_syncpoints", currentSyncpoint.id);
				mApp.hideProgressInUiThread();
				return;
			}
		}

		// Only a syncpoint whose updated value is newer than the cached one is reloaded. Its
		// contents are cleared, the whole tree is loaded again recursively, and the root is put
		// back from the new syncpoint data.
		if(((SyncpointsResponse) r.entity()).body.syncpoint != null
				&& ((SyncpointsResponse) r.entity()).body.syncpoint.updated.compareTo(currentSyncpoint.updated) > 0) {
			// 対象のSyncpointが更新されていた場合
			mSyncpointMap.put(currentSyncpoint.id, ((SyncpointsResponse) r.entity()).body.syncpoint);
			clearContentMap(currentSyncpoint.id);
			loadSyncpointsContentsResursively(currentSyncpoint.id, currentSyncpoint.contents_root_id, false, true, null, null);
			mSyncpointContentsMap.get(currentSyncpoint.id).put(currentSyncpoint.contents_root_id, syncpointToContent(((SyncpointsResponse) r.entity()).body.syncpoint));

			Platform.runLater(() -> refreshView());
		}

		// If the open folder did not survive the reload, the view returns to the top, and
		// otherwise only the progress hides.
		if(!mSyncpointContentsMap.get(mCurrentContent.syncpoint_id).containsKey(mCurrentContent.id)) {
			backToTop();
			return;
		}

		mApp.hideProgressInUiThread();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void downloadDesignTemplatesMenu(final List contents, final ActionEvent e) {
		downloadDesignTemplates(contents);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void downloadContentsMenu(final List contents, final ActionEvent e) {
		downloadContents(contents);
	}

	private void selectAllContentsMenu(final ActionEvent e) {
		selectAllContentsShortcut();
	}

	private void pasteContentsMenu(final ActionEvent e) {
		pasteContentsShortcut();
	}

	private void copyContentsMenu(final ActionEvent e) {
		copyContentsShortcut();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void deleteContentMenu(final List contents, final ActionEvent e) {
		createDeleteContentDialog(contents);
	}

	private void renameContentMenu(final Content content, final ActionEvent e) {
		createRenameContentDialog(content);
	}

	private static Void logParseTimeError(final Throwable e) {
		sLog.error("Error: parse time", e);
		return null; // return null in case of parse error
	}

	private static Void logParseDateError(final Throwable e) {
		sLog.error("Error: parse date", e);
		return null; // return null in case of parse error
	}

	@SuppressWarnings("rawtypes")
	private static void disableLocalTimeOnDateChange(final LocalTimeTextField localtime, @SuppressWarnings("unused") final ObservableValue observable,
			@SuppressWarnings("unused") final LocalDate oldValue, final LocalDate newValue) {
		// Disables the time field while no date is set, because the expiry ignores a time without
		// a date.
		localtime.setDisable(newValue == null);
	}

	private static void consumeNonDigitKey(final KeyEvent e) {
		// Any typed character other than a single digit is consumed, so it never reaches the
		// browse count field.
		if(!e.getCharacter().matches("[0-9]")) {
			e.consume(); // only allow [0-9]
		}
	}

	private void adhocUrlMenu(final Content content, final ActionEvent e) {
		createAdhocUrlDialog(content);
	}

	private void createFolderMenu(@SuppressWarnings("unused") final ActionEvent e) {
		createFolderDialog();
	}

	private void sortContentListView(final SortEvent<TableView<Content>> e) {
		// Fires after the table's sort order changes. When the user has removed every sort column,
		// the rows go back to order-number order, as the table would otherwise leave the last
		// sorted order.
		if(e.getSource().getSortOrder().isEmpty()) {
			// if not sorted, execute sort
			mVisibleContentList.sort(new OrderNumberComparator());
		}
	}

    private TableRow createRow(TableView table) {
        TableRow<Content> row = new TableRow<>();
        // Every row forwards clicks, drags and menu requests with its own item, which is null for
        // empty rows below the data, and the handlers treat null as "no row".
        row.setOnMouseClicked(event -> onRowClicked(row, event));
        ContextMenu menu = new ContextMenu();
        menu.getItems().add(new MenuItem());  // placeholder; the items are rebuilt when the menu is shown
        row.setContextMenu(menu);
        // The menu items are rebuilt each time the menu shows, so they reflect the current
        // selection, clipboard and folder.
        menu.setOnShowing(event -> onContextMenuShowing(row, menu, event));
        row.setOnDragDetected(event -> onRowDragDetected(row, event));
        row.setOnDragOver(event -> onRowDragOver(row, event));
        row.setOnDragDropped(event -> onRowDragDropped(row, event));
        row.setOnDragExited(event -> onRowDragExited(row, event));
        return row;
    }

    private void onRowDragExited(TableRow row, DragEvent event) {
        handleContentDragExited(event, (Content) row.getItem());
    }

    private void onRowDragDropped(TableRow row, DragEvent event) {
        handleContentDragDropped(event, (Content) row.getItem());
    }

    private void onRowDragOver(TableRow row, DragEvent event) {
        handleContentDragOver(event, row.getIndex());
    }

    private void onRowDragDetected(TableRow row, MouseEvent event) {
        handleContentDragDetected(event, (Content) row.getItem());
    }

    /**
     * Three cases. At the top level the menu offers download, design templates and select-all. On
     * an empty row in a folder it offers create-folder plus the edit actions that apply. On a
     * content row it offers actions for one item or for the whole selection. Paste is appended
     * inside folders when the clipboard allows it.
     */
    private void onContextMenuShowing(TableRow row, ContextMenu menu, WindowEvent event) {
        final Content content = (Content) row.getItem();
        sLog.debug("ContextMenu: " + content);
        if (mCurrentContent == null) {
            menu.getItems().clear();
            final List<Content> contentList = new ArrayList<>();
            ObservableList<Content> contents = mContentListView.getSelectionModel().getSelectedItems();
            if (content == null) {
                if (contents.size() > 0) {
                    contentList.addAll(contents);
                }
            } else {
                if (contents.contains(content)) {
                    contentList.addAll(contents);
                } else {
                    // In multiple-selection mode, select adds the clicked syncpoint to the
                    // selection, but the menu acts only on that one item.
                    mContentListView.getSelectionModel().select(content);
                    contentList.add(content);
                }
            }
            if (!contentList.isEmpty()) {
                menu.getItems().addAll(
                        downloadContentMenuItem(contentList)
                        , downloadDesignTemplateMenuItem(contentList)
                        , new SeparatorMenuItem());
            }
            menu.getItems().add(selectAllContentsMenuItem());
        } else if (content == null) {
            // setAll drops the placeholder and any earlier items before create-folder and the
            // available edit actions are added.
            menu.getItems().setAll(createFolderMenuItem());
            List<MenuItem> editItems = new ArrayList<>();
            if (isSelectAllContentsAvailable()) {
                editItems.add(selectAllContentsMenuItem());
            }
            if (isDeleteContentsAvailable()) {
                editItems.add(deleteContentMenuItem(mContentListView.getSelectionModel().getSelectedItems()));
            }
            if (isCutOrCopyContentsAvailable()) {
                editItems.add(copyContentsMenuItem());
            }
            if (isPasteContentsAvailable()) {
                editItems.add(pasteContentsMenuItem());
            }
            if (!editItems.isEmpty()) {
                menu.getItems().add(new SeparatorMenuItem());
                menu.getItems().addAll(editItems);
            }
        } else {
            final ObservableList<Content> contents = mContentListView.getSelectionModel().getSelectedItems();
            // With several rows selected, the actions apply to a copy of the selection. The
            // design-template item is inserted at index 1, right after download, only when every
            // selected item is a folder or syncpoint.
            if (contents != null && contents.size() > 1) {
                final List<Content> contentList = new ArrayList<>(contents);
                menu.getItems().setAll(
                        downloadContentMenuItem(contentList)
                        , new SeparatorMenuItem()
                        , selectAllContentsMenuItem()
                        , deleteContentMenuItem(contentList)
                        , copyContentsMenuItem()
                );
                boolean onlyFolder = true;
                for (Content c : contents) {
                    if (c.content_type != ContentType.FOLDER && c.content_type != ContentType.SYNCPOINT) {
                        onlyFolder = false;
                        break;
                    }
                }
                if (onlyFolder) {
                    menu.getItems().add(1, downloadDesignTemplateMenuItem(contentList));
                }
            } else {
                // A right-click on one row selects it. Folders and syncpoints get the
                // design-template item, files and URL items get the public-URL item, and other
                // types get neither.
                mContentListView.getSelectionModel().select(content);
                menu.getItems().setAll(downloadContentMenuItem(Lists.newArrayList(content)));
                switch (content.content_type) {
                    case SYNCPOINT:
                    case FOLDER:
                        menu.getItems().add(downloadDesignTemplateMenuItem(Lists.newArrayList(content)));
                        break;
                    case URL:
                    case FILE:
                        menu.getItems().add(adhocUrlMenuItem(content));
                        break;
                }
                menu.getItems().addAll(
                        new SeparatorMenuItem()
                        , renameContentMenuItem(content)
                        , new SeparatorMenuItem()
                        , selectAllContentsMenuItem()
                        , deleteContentMenuItem(Lists.newArrayList(content))
                        , copyContentsMenuItem()
                );
            }
            if (isPasteContentsAvailable()) {
                menu.getItems().add(pasteContentsMenuItem());
            }
        }
    }

    private void onRowClicked(TableRow row, MouseEvent event) {
        handleContentClicked(event, (Content) row.getItem());
    }

    private void onListContextMenuShowing(ContextMenu listMenu, WindowEvent event) {
        sLog.debug("ListContextMenu");
        // The table's empty-area menu always offers create-folder, and createFolderDialog ignores
        // it at the top level. Paste is added only when isPasteContentsAvailable allows it.
        listMenu.getItems().setAll(
                createFolderMenuItem()
        );
        if (isPasteContentsAvailable()) {
            listMenu.getItems().addAll(
                    new SeparatorMenuItem()
                    , pasteContentsMenuItem()
            );
        }
    }

    /**
     * The table-level handlers pass null and -1, so a drop on the empty area goes into the open
     * folder, and a drag over it moves no focus.
     */
    private void onListDragDropped(DragEvent event) {
        handleContentDragDropped(event, null);
    }

    private void onListDragOver(DragEvent event) {
        handleContentDragOver(event, -1);
    }

    private void onListDragDetected(MouseEvent event) {
        handleContentDragDetected(event, null);
    }

    private ObservableValue updatedCellValue(TableColumn.CellDataFeatures cellData) {
        // Epoch-second values are turned into display text by formatDateInEpochSecond, and the
        // updated and created columns use the same helper.
        return new ReadOnlyStringWrapper(formatDateInEpochSecond(((Content)cellData.getValue()).updated));
    }

    private ObservableValue createdCellValue(TableColumn.CellDataFeatures cellData) {
        return new ReadOnlyStringWrapper(formatDateInEpochSecond(((Content)cellData.getValue()).created));
    }

    private static ObservableValue titleCellValue(TableColumn.CellDataFeatures cellData) {
        return new ReadOnlyStringWrapper(((Content)cellData.getValue()).title);
    }

    private static TableCell createTypeCell(TableColumn column) {
        return new ContentTypeTableCell();
    }

    private void onServiceParametersError(Throwable throwable) {
        sLog.error("Error: service get_service_parameters", throwable);
        // The alert is shown later on the FX thread, and progress hides through
        // hideProgressInUiThread. No syncpoints are loaded after this error.
        Platform.runLater(() -> mApp.createAlertDialog(throwable).showAndWait());
        mApp.hideProgressInUiThread();
    }

    private void onServiceParametersResponse(Response response) {
        if (!response.isSuccessful()) {
            processErrorResponse(sLog, response, "get_service_parameters", mApp.session.server_url);
            return;
        }
        // Stored before any syncpoint loading, so the upload size limits are available from then
        // on.
        service_parameters = ((ServiceParametersResponse) response.entity).body;
        sLog.debug(String.format("%s parameters: %s", mApp.session.server_url, service_parameters));
        // With loadAllContents, the four maps are first handed to mApp.loadSessionContents for
        // this session, and the syncpoint merge then keeps or replaces those entries.
        if (mApp.settings.loadAllContents) {
            mApp.loadSessionContents(mApp.session.id, mSyncpointMap, mSyncpointContentsMap, mSyncpointFolderMap, mSyncpointFolderChildrenMap);
        }
        loadSyncpoints(
                response1 -> onSyncpointsLoaded(response1),
                throwable -> onSyncpointsError(throwable)
        );
    }

    private void onSyncpointsError(Throwable throwable) {
        mApp.hideProgressInUiThread();
    }

    private void onSyncpointsLoaded(Response response) {
        refreshView();
        mApp.hideProgressInUiThread();
    }

    private void onSearchChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        boolean empty = StringUtils.isEmpty(newValue);
        // Text is normalised with NFKC and lower-cased, so full-width and half-width forms and
        // letter case compare alike. For example, "ＡＢＣ" becomes "abc". Empty text means no filter.
        String search = empty ? null : Normalizer.normalize(newValue, Normalizer.Form.NFKC).toLowerCase();
        // At the top level syncpoints are matched by name, and fresh root contents are built from
        // them. Inside a folder each cached child is matched by title, description or any tag.
        // Collecting a parallel stream keeps encounter order.
        if (mCurrentContent == null) {
            Collection<Syncpoint> syncpoints = mSyncpointMap.values();
            if (syncpoints == null || syncpoints.isEmpty()) return;
            List<Content> filtered = syncpoints
                    .parallelStream()
                    .filter(syncpoint -> empty || searchContains(syncpoint.name, search))
                    .map(syncpoint -> syncpointToContent(syncpoint))
                    .collect(Collectors.toList());
            mVisibleContentList.setAll(filtered);
        } else {
            List<Content> contents = findChildContents(mCurrentContent.syncpoint_id, mCurrentContent.id, false);
            // A folder whose children are unknown or empty leaves the list as it is.
            if (contents == null || contents.isEmpty()) return;
            List<Content> filtered = contents
                    .parallelStream()
                    .filter(content -> empty || searchContains(content.title, search)
                            || searchContains(content.description, search)
                            || (content.tags != null && content.tags.stream().anyMatch(tag -> searchContains(tag, search)))
                    )
                    .collect(Collectors.toList());
            mVisibleContentList.setAll(filtered);
        }
        // The filtered rows are sorted by the same rule as refreshView, so the active column sort
        // or the order-number order is kept while searching.
        sortContentListView();
    }
}
