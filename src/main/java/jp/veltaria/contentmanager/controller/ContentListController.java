package jp.veltaria.contentmanager.controller;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener.Change;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SortEvent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

import jfxtras.scene.control.LocalDateTextField;
import jfxtras.scene.control.LocalTimeTextField;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.ServiceParameters;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.contentmanager.MainApplication;
import jp.veltaria.contentmanager.controls.SearchBox;
import jp.veltaria.contentmanager.def.AdhocURLTime;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentListController extends BaseContentController {

    private static final Log sLog = LogFactory.getLog(ContentListController.class);

    private static final String CLIPBOARD_CONTENTS_SEPARATOR = ",";
    private static final String CLIPBOARD_CONTENT_ID_SEPARATOR = ":";

    @FXML private ToolBar mBreadCrumbLabel;
    @FXML private Button mBackButton;
    @FXML private Button mPrevButton;
    @FXML private Button mReloadButton;
    @FXML private Button mOpenDownloadFolderButton;
    @FXML private TableView<Content> mContentListView;
    @FXML private HBox mQuickSearch;
    @FXML private HBox mStatusBar;
    @FXML private Label mStatusLabel;
    @FXML private SearchBox mSearchBox;

    private ServiceParameters service_parameters;
    public final Map<String, Syncpoint> mSyncpointMap = new HashMap<>();
    public final Map<String, Map<String, Content>> mSyncpointContentsMap = new HashMap<>();
    final Map<String, Map<String, String>> mSyncpointFolderMap = new HashMap<>();
    final Map<String, Map<String, Set<String>>> mSyncpointFolderChildrenMap = new HashMap<>();
    Content mCurrentContent;
    private final ObservableList<Content> mVisibleContentList = FXCollections.observableArrayList();
    private boolean contentsOrderUpdated;
    private final Stack<Content> mBreadcrumb = new Stack<>();
    private final List<String> downloadedFiles = new ArrayList<>();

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
    private static final String[] DOWNLOAD_REPLACE_TO_CHARS = {"-", "-", "-", "-", "-", "-"};
    private static final String URLLINK_URL_TEMPLATE = "[InternetShortcut]\r\nURL=%s";
    private static final String URLLINK_WEBLOC_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n<key>URL</key>\n<string>%s</string>\n</dict>\n</plist>";
    private static final String DESIGN_TEMPLATE_FILENAME = "design_template.zip";


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        mApp.showProgress(true);

        initContentListView();
        mCurrentContent = null;
        mBreadcrumb.clear();
        mBreadCrumbLabel.getItems().clear();

        mSearchBox.setPromptText("クイック検索");
        mSearchBox.getTextField().textProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$initialize$20(observable, oldValue, newValue));

        Veltaria.client()
                .get_service_parameters(false)
                .subscribe(
                        (response) -> _lambda$initialize$23((Response) response),
                        (throwable) -> _lambda$initialize$24((Throwable) throwable));

        toggleQuickSearch(false);
        toggleStatusBar(mApp.settings.showStatusBar);
    }

    private void initContentListView() {
        TableColumn<Content, ContentType> typeCol = createTableColumn("種別", 64d, false, null, null);
        typeCol.setCellFactory((param) -> _lambda$initContentListView$25((TableColumn) param));
        TableColumn<Content, String> titleCol = createTableColumn("名前", 500d, true, "-fx-alignment: CENTER-LEFT;", (param) -> _lambda$initContentListView$26((TableColumn.CellDataFeatures) param));
        TableColumn<Content, String> createdCol = createTableColumn("作成日", 170d, true, "-fx-alignment: CENTER-LEFT;", (param) -> _lambda$initContentListView$27((TableColumn.CellDataFeatures) param));
        TableColumn<Content, String> updatedCol = createTableColumn("更新日", 170d, true, "-fx-alignment: CENTER-LEFT;", (param) -> _lambda$initContentListView$28((TableColumn.CellDataFeatures) param));
        mContentListView.getColumns().addAll(typeCol, titleCol, createdCol, updatedCol);
        mContentListView.setPlaceholder(new Label(""));
        mContentListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        mContentListView.setOnDragDetected((event) -> _lambda$initContentListView$29((MouseEvent) event));
        mContentListView.setOnDragOver((event) -> _lambda$initContentListView$30((DragEvent) event));
        mContentListView.setOnDragDropped((event) -> _lambda$initContentListView$31((DragEvent) event));
        ContextMenu listMenu = new ContextMenu();
        listMenu.getItems().add(new MenuItem());
        listMenu.setOnShowing((event) -> _lambda$initContentListView$32(listMenu, (WindowEvent) event));
        mContentListView.setContextMenu(listMenu);
        mContentListView.setRowFactory((param) -> _lambda$initContentListView$39((TableView) param));
        mContentListView.getSelectionModel().getSelectedIndices().addListener((Change<? extends Integer> c) -> {
            if (c.getList().size() == 0) {
                mStatusLabel.setText(String.format("%d コンテンツ", mVisibleContentList.size()));
            } else {
                mStatusLabel.setText(String.format("%d コンテンツ中の %d コンテンツを選択", mVisibleContentList.size(), c.getList().size()));
            }
        });
        mContentListView.setItems(mVisibleContentList);
        mContentListView.setOnSort((event) -> _lambda$initContentListView$41((SortEvent) event));
    }

    private MenuItem createFolderMenuItem() {
        MenuItem item = new MenuItem(CREATE_FOLDER_MENU);
        item.setOnAction((event) -> _lambda$createFolderMenuItem$42(event));
        return item;
    }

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
        result.ifPresent((name) -> {
            createFolderContent(name);
        });
    }

    private MenuItem adhocUrlMenuItem(Content content) {
        MenuItem item = new MenuItem(ADHOC_URL_MENU);
        item.setOnAction((event) -> _lambda$adhocUrlMenuItem$44(content, event));
        return item;
    }

    public void createAdhocUrlShortcut() {
        if (isCreateAdhocUrlAvailable()) {
            createAdhocUrlDialog(mContentListView.getSelectionModel().getSelectedItem());
        }
    }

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

    private void createAdhocUrlDialog(Content content) {
        sLog.trace("renameContentDialog: " + content);
        if (content == null) {
            return;
        }

        TextField browse = new TextField(mApp.settings.adhocUrlBrowse);
        browse.setMaxWidth(100);
        browse.addEventFilter(KeyEvent.KEY_TYPED, (keyEvent) -> _lambda$createAdhocUrlDialog$45(keyEvent));

        LocalDateTextField localdate = new LocalDateTextField();
        LocalTimeTextField localtime = new LocalTimeTextField();

        localdate.localDateProperty().addListener((observable, oldValue, newValue) -> _lambda$createAdhocUrlDialog$46(localtime, observable, oldValue, newValue));
        localdate.setMaxWidth(100d);
        localdate.setPromptText(MainApplication.DATE_FORMATTER.format(LocalDate.now()));
        localdate.setDateTimeFormatter(MainApplication.DATE_FORMATTER);
        localdate.setDateTimeFormatters(FXCollections.observableArrayList(DateTimeFormatter.ofPattern("yyyy/M/d")));
        localdate.setParseErrorCallback((Throwable t) -> _lambda$createAdhocUrlDialog$47(t));
        if (StringUtils.isNotBlank(mApp.settings.adhocUrlDateAdd)) {
            LocalDate date = LocalDate.now().plusDays(Long.valueOf(mApp.settings.adhocUrlDateAdd));
            localdate.setLocalDate(date);
        }

        localtime.setMaxWidth(100d);
        localtime.setPromptText(MainApplication.TIME_FORMATTER.format(LocalTime.MIN));
        localtime.setDateTimeFormatter(MainApplication.TIME_FORMATTER);
        localtime.setDateTimeFormatters(FXCollections.observableArrayList(DateTimeFormatter.ofPattern("H:m")));
        localtime.setParseErrorCallback((Throwable t) -> _lambda$createAdhocUrlDialog$48(t));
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

        Dialog dlg = mApp.createDialog("公開URLを発行", gridPane, ButtonType.OK, ButtonType.CANCEL);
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
                if (date != null && time == null) {
                    datetime = LocalDateTime.of(date, LocalTime.MIN);
                } else if (date != null && time != null) {
                    datetime = LocalDateTime.of(date, time);
                }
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
        item.setOnAction((event) -> _lambda$renameContentMenuItem$51(content, event));
        return item;
    }

    private void createRenameContentDialog(Content content) {
        sLog.trace("renameContentDialog: " + content);
        if (content == null) {
            return;
        }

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
        item.setOnAction((event) -> _lambda$deleteContentMenuItem$53(contents, event));
        return item;
    }

    public void deleteContentsShortcut() {
        if (isDeleteContentsAvailable()) {
            createDeleteContentDialog(mContentListView.getSelectionModel().getSelectedItems());
        }
    }

    public boolean isDeleteContentsAvailable() {
        ObservableList<Content> selected = mContentListView.getSelectionModel().getSelectedItems();
        return mCurrentContent != null
                        && selected != null && selected.size() > 0;
    }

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
                updateContentsOrders(mContentListView.getItems());
            }
        });
    }

}
