/*
 * Builds the main window's menu bar and handles its commands: account switching, logout and
 * deletion, the about and settings windows, operation-log and content-list CSV export, and view
 * toggles. Most content commands are forwarded to the current ContentListController through
 * Platform.runLater and re-check at run time that this controller is still current. Long-running
 * steps (saving session contents, exporting lists) run off the FX thread, and UI changes are
 * posted back through Platform.runLater. Nearly every command is ignored while the application's
 * progress indicator is visible, so showProgress and hideProgress calls must stay paired.
 */
package jp.veltaria.contentmanager.controller;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.Session;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.api.util.EncodeUtils;
import jp.veltaria.app.controller.BaseController;
import jp.veltaria.app.dialog.ProgressDialog;
import jp.veltaria.contentmanager.MainApplication;
import jp.veltaria.contentmanager.db.OperationHistory;
import jp.veltaria.contentmanager.def.AppScene;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Menu-bar controller whose handlers are bound from FXML; mApp is the shared application object
 * used for sessions, settings, stages and scene changes.
 */
public class MenuBarController extends BaseAppController {

    private static Log sLog = LogFactory.getLog(MenuBarController.class);

    /**
     * Root menu bar; the item list of its first menu receives one generated entry per stored
     * account other than the current one.
     */
    @FXML
    private MenuBar accountMenu;
    @FXML
    private Menu currentUser;
    @FXML
    private MenuItem addAccountMenuItem;
    @FXML
    private MenuItem deleteAccountMenuItem;
    @FXML
    private MenuItem logoutMenuItem;

    @FXML
    private Menu fileMenu;
    @FXML
    private MenuItem createFolderMenuItem;
    @FXML
    private MenuItem deleteContentsMenuItem;
    @FXML
    private MenuItem adhocUrlMenuItem;
    @FXML
    private MenuItem updateContentsOrdersMenuItem;


    @FXML
    private Menu editMenu;
    @FXML
    private MenuItem copyContentsMenuItem;
    @FXML
    private MenuItem pasteContentsMenuItem;
    @FXML
    private MenuItem selectAllContentsMenuItem;

    @FXML
    private Menu viewMenu;
    /**
     * Check state is read by toggleQuickSearch and forced on by quickSearch, so it must track
     * whether the quick-search bar is shown.
     */
    @FXML
    CheckMenuItem quickSearchMenu;
    /**
     * Initial state comes from the saved showStatusBar setting; toggleStatusBar reads it and
     * persists it again.
     */
    @FXML
    CheckMenuItem statusBarMenu;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        super.initialize(location, resources);

        sLog.trace("initialize");
        List<Session> sessions = mApp.loadSessions();
        // With no stored sessions the account menu is hidden and its label cleared, and no
        // per-account entries are built.
        if (sessions == null || sessions.size() == 0) {
            currentUser.setVisible(false);
            currentUser.setText(null);
        } else {
            currentUser.setVisible(true);
            // When sessions exist but none is active, the add, delete and logout items are hidden
            // and the menu only offers switching to a stored account.
            if (mApp.settings.session_id == null || mApp.session == null) {
                currentUser.setText("アカウント選択");
                addAccountMenuItem.setVisible(false);
                deleteAccountMenuItem.setVisible(false);
                logoutMenuItem.setVisible(false);

            } else {
                currentUser.setText(mApp.session.display_name);
            }

            // 現在のアカウント以外を追加
            sessions.stream()
                    .filter(s -> mApp.session == null
                            || !StringUtils.equals(mApp.session.user_name, s.user_name)
                            || !StringUtils.equals(mApp.session.server_url, s.server_url))
                    .forEach(s -> {
                        // An account is the current one only when both user_name and server_url
                        // match; any other session gets an entry, and with no active session every
                        // stored session does.
                        MenuItem m = new MenuItem();
                        m.setMnemonicParsing(false);
                        m.setText(s.display_name);
                        m.setOnAction(e -> {
                            // The progress indicator stays up while contents are stored on an io
                            // thread; the switch happens only after that store finishes, so
                            // unsaved state is not lost.
                            mApp.showProgressInUiThread();
                            Observable.create(s1 -> {
                                mApp.storeSessionContents();
                                s1.onNext(null);
                            }).subscribeOn(Schedulers.io())
                                    .subscribe(i -> {
                                        // This callback runs on the io scheduler thread, so
                                        // settings are updated there and all stage and scene
                                        // changes are posted to the FX thread.
                                        mApp.settings.session_id = s.id.toString();
                                        mApp.saveSettings(s.id);
                                        Platform.runLater(() -> {
                                            mApp.hideProgress();
                                            mApp.closeAllStage();
                                            // Closing every stage and returning to SPLASH makes
                                            // the application start over with the newly selected
                                            // session id.
                                            mApp.changeScene(AppScene.SPLASH);
                                        });
                                    });
                        });

                        ObservableList<MenuItem> menuItems = accountMenu.getMenus().get(0).getItems();
                        // Inserting at size minus 3 keeps the last three existing items at the
                        // bottom; for example, with 5 items the new entry goes in at index 2,
                        // ahead of the final three.
                        menuItems.add(menuItems.size() - 3, m);
                    });
        }

        // The edit, file and view menus exist only on the content-list scene; their visibility is
        // set once here, when this controller is initialized.
        editMenu.setVisible(isCurrentContentListScene());
        // Enablement is recomputed each time the menu opens, so it reflects the content list's
        // current selection and clipboard state rather than the state at startup.
        editMenu.setOnShowing(event -> {
            if (!isCurrentContentListController()) {
                return;
            }
            ContentListController controller = ((ContentListController) mApp.getCurrentController());

            copyContentsMenuItem.setDisable(!controller.isCutOrCopyContentsAvailable());
            pasteContentsMenuItem.setDisable(!controller.isPasteContentsAvailable());
            selectAllContentsMenuItem.setDisable(!controller.isSelectAllContentsAvailable());
        });

        fileMenu.setVisible(isCurrentContentListScene());
        fileMenu.setOnShowing(event -> {
            if (!isCurrentContentListController()) {
                return;
            }
            ContentListController controller = ((ContentListController) mApp.getCurrentController());

            createFolderMenuItem.setDisable(!controller.isCreateFolderAvailable());
            deleteContentsMenuItem.setDisable(!controller.isDeleteContentsAvailable());
            adhocUrlMenuItem.setDisable(!controller.isCreateAdhocUrlAvailable());
            updateContentsOrdersMenuItem.setDisable(!controller.isUpdateContentsOrdersAvailable());
        });

        viewMenu.setVisible(isCurrentContentListScene());
        quickSearchMenu.setSelected(false);
        // The quick-search check always starts off, while the status-bar check restores the saved
        // setting.
        statusBarMenu.setSelected(mApp.settings.showStatusBar);
    }

    @FXML
    public void about() {
        sLog.info("about");
        // The progress indicator is raised while the dialog is open so that other guarded commands
        // are ignored; it is lowered in setOnHidden below.
        mApp.showProgress(false);

        Hyperlink link = new Hyperlink("オープンソースライセンス");
        link.setOnAction(e1 -> {
            // The license page is a classpath resource loaded into a WebView shown in its own
            // application-modal stage.
            String url = getClass().getResource("/License.html").toExternalForm();
            WebView webview = new WebView();
            WebEngine engine = webview.getEngine();
            engine.load(url);
            Stage stage = mApp.createStage(new Scene(webview), Modality.APPLICATION_MODAL);
            Platform.runLater(() -> {
                mApp.showAndWait(stage, "LICENSE");
            });
        });

        VBox vbox = new VBox(10.0);
        vbox.getChildren().addAll(new Label("© 2015 Example Corp."), link);

        // The title is the application name followed by its version in parentheses, both taken
        // from MainApplication constants.
        String title = String.format("%s (v%s)", MainApplication.APPLICATION_NAME,
                MainApplication.APPLICATION_VERSION);
        Dialog dialog = mApp.createDialog(title, vbox, ButtonType.OK);
        dialog.setOnHidden(e -> mApp.hideProgressInUiThread());
        dialog.showAndWait();
    }

    @FXML
    public void checkForUpdate() {
        mApp.checkForUpdate(false);
    }

    @FXML
    public void showOnlineManual() {
        mApp.showOnlineManual();
    }

    @FXML
    public void debugMode() {
        sLog.info("debugMode");
        mApp.showDialog(null, "デバッグモード ON");

        // Raises the root logger (empty name) to TRACE and calls updateLoggers so existing loggers
        // pick up the change; nothing in this class lowers it again.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        LoggerConfig loggerConfig = config.getLoggerConfig("");
        loggerConfig.setLevel(Level.TRACE);
        ctx.updateLoggers();
    }

    @FXML
    public void openApplicationHome() {
        sLog.info("openApplicationHome");
        // The application home directory is turned into a file URL and opened through the
        // platform's host services.
        mApp.getHostServices().showDocument("file://" + MainApplication.APPLICATION_HOME);
    }

    @FXML
    public void quit() {
        sLog.info("quit");
        // Session contents are stored on an io thread before Platform.exit is called, so the exit
        // waits for the save to finish.
        mApp.showProgressInUiThread();

        Observable.create(s -> {
            mApp.storeSessionContents();
            s.onNext(null);
        }).subscribeOn(Schedulers.io())
                .subscribe(i -> {
                    Platform.exit();
                });
    }

    @FXML
    public void clearAccount() {
        // Shared by logout and deleteAccount, which both depend on this progress check passing.
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("clearAccount");
        // Passing null clears the stored session selection; the in-memory session is dropped
        // before the login scene is shown.
        mApp.saveSettings(null);
        mApp.session = null;
        mApp.closeAllStage();
        mApp.changeScene(AppScene.LOGIN);
    }

    @FXML
    public void deleteAccount() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("deleteAccount");
        // All three deletions use mApp.session, so they must run before clearAccount, which sets
        // it to null.
        mApp.deleteOperationHistory(mApp.session);
        mApp.deleteSession(mApp.session);
        mApp.deleteSessionContents(mApp.session);

        clearAccount();
    }

    @FXML
    public void logout() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("logout");
        mApp.showProgressInUiThread();

        Observable.create(s -> {
            mApp.storeSessionContents();
            s.onNext(null);
        }).subscribeOn(Schedulers.io())
                .subscribe(i -> {
                    Platform.runLater(() -> {
                        // hideProgress must come before clearAccount, because clearAccount returns
                        // at once while the progress indicator is visible and the account would
                        // stay selected.
                        mApp.hideProgress();
                        mApp.clearSessionTokens();
                        clearAccount();
                    });
                });
    }

    @FXML
    public void settings() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("settings");
        // Progress stays up while the settings window is open and is lowered, with the settings
        // saved, when the window hides.
        mApp.showProgress(false);

        try {

            FXMLLoader fxmlLoader = new FXMLLoader();
            Parent parent = loadFXML(fxmlLoader, "/fxml/Settings.fxml");
            Stage stage = mApp.createStage(new Scene(parent), Modality.APPLICATION_MODAL);
            stage.setOnHiding(e -> {
                // The controller is read from the same loader after loading, so saveSettings is
                // called on the instance backing this window.
                SettingsController controller = fxmlLoader.getController();
                controller.saveSettings();
                mApp.hideProgressInUiThread();
            });

            Platform.runLater(() -> {
                mApp.showAndWait(stage, "SETTINGS");
            });

        } catch (IOException e) {
            sLog.warn("Error occurred while showing setting window.", e);
            // If the FXML fails to load, the alert lowers the progress indicator raised above when
            // the alert closes.
            Dialog dialog = mApp.createAlertDialog(e);
            dialog.setOnHidden(event -> mApp.hideProgressInUiThread());
            dialog.showAndWait();
        }
    }


    @FXML
    public void adhocUrl() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("adhocUrl");
        // Deferred to the FX thread; the controller type is checked again there because the
        // current scene may have changed in the meantime.
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                ((ContentListController) mApp.getCurrentController()).createAdhocUrlShortcut();
            }
        });
    }


    @FXML
    public void history() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("history");
        mApp.showProgress(false);

        // 操作履歴ダイアログ
        List<OperationHistory> list = mApp.loadOperationHistory(0, 1000, false);
        // The table is filled from loadOperationHistory with arguments 0, 1000 and false, while
        // export reloads everything through loadAllOperationHistory instead of using these rows.
        ObservableList<OperationHistory> data = FXCollections.observableArrayList(list);

        TableView tableView = new TableView();
        tableView.setItems(data);
        // Each column maps one OperationHistory field to a string property; a null result_code is
        // shown as an empty cell instead of calling toString on null.
        tableView.getColumns().addAll(
                operationHistoryColumn("日時", -1, -1, p -> new SimpleStringProperty(formatDate(p.getValue().operation_date))),
                operationHistoryColumn("操作", -1, -1, p -> new SimpleStringProperty(p.getValue().operation.text)),
                operationHistoryColumn("結果", -1, -1, p -> new SimpleStringProperty(p.getValue().result)),
                operationHistoryColumn("結果コード", -1, -1, p -> new SimpleStringProperty(p.getValue().result_code != null ? p.getValue().result_code.toString() : null)),
                operationHistoryColumn("同期ポイントID", -1, -1, p -> new SimpleStringProperty(p.getValue().syncpoint_id)),
                operationHistoryColumn("コンテンツID", -1, -1, p -> new SimpleStringProperty(p.getValue().content_id)),
                operationHistoryColumn("コンテンツ名", -1, -1, p -> new SimpleStringProperty(p.getValue().title)),
                operationHistoryColumn("コンテンツパス", -1, -1, p -> new SimpleStringProperty(p.getValue().content_path)),
                operationHistoryColumn("ファイル", -1, -1, p -> new SimpleStringProperty(p.getValue().local_path))
        );

        BorderPane pane = new BorderPane();
        pane.setCenter(tableView);

        String headerText = "操作ログ";
        ButtonType exportButton = new ButtonType("エクスポート", ButtonBar.ButtonData.APPLY);
        Dialog dialog = mApp.createDialog(headerText, pane, exportButton, ButtonType.CLOSE);
        // hideProgressInUiThread is in finally, so the indicator is lowered even when the export
        // throws; only the export button starts an export.
        dialog.showAndWait().ifPresent(b -> {
            try {
                if (b == exportButton) {
                    exportOperationHistory();
                }
            } finally {
                mApp.hideProgressInUiThread();
            }
        });
    }

    /**
     * A negative minWidth or prefWidth leaves the column's default width, and every call here
     * passes -1 for both.
     */
    private TableColumn<OperationHistory, String> operationHistoryColumn(String text, double minWidth, double prefWidth, Callback<TableColumn.CellDataFeatures<OperationHistory, String>, ObservableValue<String>> p) {
        TableColumn<OperationHistory, String> column = new TableColumn<>();
        column.setText(text);
        if (minWidth >= 0) {
            column.setMinWidth(minWidth);
        }
        if (prefWidth >= 0) {
            column.setPrefWidth(prefWidth);
        }
        column.setCellValueFactory(p);
        return column;
    }

    private void exportOperationHistory() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存先を選択して下さい");
        // The save dialog starts in the configured download directory with a name built as
        // base_yyyyMMdd_HHmmss.csv.
        fileChooser.setInitialDirectory(new File(mApp.settings.downloadDirectory));
        fileChooser.setInitialFileName(getFilenameWithDateTime(mApp.settings.operationLogFilename, "csv"));
        File file = fileChooser.showSaveDialog(MainApplication.getInstance().getMainStage());

        // A null file means the chooser was cancelled, and nothing is written.
        if (file == null) {
            return;
        }

        BufferedWriter writer = null;
        try {
            // The configured charset is passed through changeShiftJIS2Windows31J, so a Shift_JIS
            // setting writes with Windows-31J instead.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), changeShiftJIS2Windows31J(mApp.settings.operationLogCharset)));
            List<OperationHistory> histories = MainApplication.getInstance().loadAllOperationHistory();
            // EXCEL format with a header row whose nine columns match the order of the printRecord
            // arguments below.
            CSVPrinter printer = CSVFormat.EXCEL.withHeader("日時", "操作", "結果", "結果コード", "同期ポイントID", "コンテンツID", "コンテンツ名", "コンテンツパス", "ファイル"
            ).print(writer);
            for (OperationHistory h : histories) {
                printer.printRecord(formatDate(h.operation_date),
                        h.operation.text,
                        h.result,
                        h.result_code,
                        h.syncpoint_id,
                        h.content_id,
                        h.title,
                        h.content_path,
                        h.local_path);
            }
        } catch (IOException e) {
            sLog.error("Failed to export upload history CSV.", e);
            mApp.createAlertDialog(e).showAndWait();
        } finally {
            // Closing the BufferedWriter flushes what the printer wrote through it; a failure
            // while closing is ignored.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }
    }


    @FXML
    public void contentList() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("contentList");

        // The initial directory is taken from settings but is replaced by the Desktop folder under
        // the user's home when that folder exists.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存先を選択して下さい");
        fileChooser.setInitialDirectory(new File(mApp.settings.downloadDirectory));
        fileChooser.setInitialFileName(getFilenameWithDateTime(mApp.settings.contentListFilename, "csv"));
        File desktop = new File(SystemUtils.USER_HOME + SystemUtils.FILE_SEPARATOR + "Desktop");
        if (desktop.isDirectory()) {
            fileChooser.setInitialDirectory(desktop);
        }
        File file = fileChooser.showSaveDialog(MainApplication.getInstance().getMainStage());

        if (file == null) {
            return;
        }

        // Any existing file at the chosen path is deleted before the export writes a new one.
        if (file.exists()) {
            file.delete();
        }

        mApp.showProgress(false);

        // The export runs as a Task on a daemon thread, so the progress dialog can follow it and a
        // pending export does not keep the JVM alive.
        Task worker = new Task() {
            @Override
            protected Object call() throws Exception {

                CSVPrinter printer = null;
                try {
                    printer = CSVFormat.EXCEL.withHeader("パス", "名前", "種別", "サイズ",
                            "同期ポイントID", "コンテンツID", "VELTARIA URL")
                            .print(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), changeShiftJIS2Windows31J(mApp.settings.contentListCharset))));


                    // A copy in an effectively-final local so the lambdas below can use the
                    // printer.
                    CSVPrinter out = printer;
                    Veltaria.client().get_users_syncpoints(true).subscribe(r -> {
                                // A null or failed response is logged and handed to
                                // processErrorResponse with the current user's name, and no rows
                                // are written.
                                if (r == null || !r.isSuccessful()) {
                                    sLog.error("Failed: get_user_syncpoints: " + (r != null ? r.code() : null));
                                    processErrorResponse(sLog, r, "get_users_syncpoints", mApp.session.user_name);

                                } else {
                                    List<Syncpoint> syncpoints = r.entity().body.syncpoints;
                                    int i = 0;
                                    int max = syncpoints.size();
                                    for (Syncpoint syncpoint : r.entity().body.syncpoints) {

                                        // Cancellation is checked only between syncpoints; the
                                        // syncpoint being exported when cancel is called still
                                        // finishes.
                                        if (isCancelled()) {
                                            break;
                                        }
                                        // Null entries are skipped without counting, so the bar
                                        // may stop short of max.
                                        if (syncpoint == null) {
                                            continue;
                                        }

                                        // Progress reports the count before incrementing and the
                                        // message the count after; for the first of 5 syncpoints
                                        // the bar is at 0/5 and the message reads 1 / 5.
                                        updateProgress(i++, max);
                                        updateMessage(String.format(" %5d / %d :   %s", i, max, syncpoint.name));

                                        // Each syncpoint is exported from since_id "0" in pages of
                                        // 1000.
                                        exportSynpointContents(out, syncpoint.id, "0", 1000L);
                                    }
                                }

                            },
                            throwable -> {
                                sLog.error("Error occurred: get_user_syncpoints", throwable);
                            });

                } catch (IOException e) {
                    sLog.error("Failed to export content list CSV.", e);
                    Platform.runLater(() -> mApp.createAlertDialog(e).showAndWait());

                } finally {
                    // The progress indicator is lowered and the printer closed once subscribe
                    // returns, whether or not an error occurred.
                    mApp.hideProgressInUiThread();
                    if (printer != null) {
                        try {
                            printer.close();
                        } catch (IOException e) {
                            // nop
                        }
                    }
                }

                return null;
            }
        };

        ProgressDialog dlg = new ProgressDialog(worker);
        dlg.setResizable(true);
        VBox vbox = (VBox) dlg.getDialogPane().getContent();
        vbox.setPrefSize(500, 100);
        dlg.setHeaderText("コンテンツリスト出力中...");
        // Hiding the dialog in any way, including with the abort button, cancels the worker, which
        // then stops at the next syncpoint.
        dlg.setOnHidden(e -> {
            // 出力処理のキャンセル
            worker.cancel();
        });
        dlg.getDialogPane().getButtonTypes().add(new ButtonType("中止", ButtonBar.ButtonData.CANCEL_CLOSE));

        Thread th = new Thread(worker);
        th.setDaemon(true);
        th.start();
    }

    /**
     * Writes one row per content item of a syncpoint and pages forward by calling itself with the
     * last item's id as since_id.
     */
    private void exportSynpointContents(CSVPrinter printer, String syncpoint_id, String since_id, long limit) {

        String server = StringUtils.substring(mApp.session.server_url, "https://".length());
        Veltaria.client().get_syncpoints_contents(syncpoint_id, since_id, limit, true).subscribe(r1 -> {
                    if (!r1.isSuccessful()) {
                        sLog.error("Failed: get_syncpoints_contents: " + r1.code());
                        processErrorResponse(sLog, r1, "get_syncpoints_contents", syncpoint_id);

                    } else {
                        List<Content> contentList = r1.entity().body.contents;
                        if (contentList != null) {

                            try {
                                // The callback parameter is URL-encoded and appended only when the
                                // setting is not blank; otherwise nothing is added.
                                String callback_url = StringUtils.isNotBlank(mApp.settings.contentListCallback) ? "&callback_url=" + EncodeUtils.urlencode(mApp.settings.contentListCallback) : "";

                                contentList.stream().forEach(c -> {
                                    try {
                                        printer.printRecord(c.content_path, c.title, c.content_type, c.content_length,
                                                c.syncpoint_id, c.id,
                                                String.format("veltaria://open_content?host=%s&syncpoint_id=%s&content_id=%s%s",
                                                        server, c.syncpoint_id, c.id, callback_url)
                                        );
                                    } catch (IOException e) {
                                        sLog.error("Error occurred while writing content list CSV", e);
                                        // Wrapped so it can leave the lambda; the catch below
                                        // ignores it, which drops the rest of this page and all
                                        // later pages of this syncpoint.
                                        throw new RuntimeException(e);
                                    }
                                });

                                // ページング
                                if (contentList.size() >= limit) {
                                    String last_content_id = contentList.get(contentList.size() - 1).id;
                                    exportSynpointContents(printer, syncpoint_id, last_content_id, limit);
                                }

                            } catch (Exception e) {
                                // CSV書き込み中の例外は無視する
                            }
                        }
                    }

                },
                throwable -> {
                    sLog.error("Error: get_syncpoints_contents", throwable);
                });
    }

    private String getFilenameWithDateTime(String s, String ext) {
        // The date and time use the system default time zone; for base "log" and extension "csv"
        // the name is log_, then 8 date digits, _, 6 time digits, then .csv.
        ZonedDateTime now = Instant.now().atZone(ZoneId.systemDefault());
        return String.format("%s_%s_%s.%s", s,
                now.format(DateTimeFormatter.ofPattern("yyyyMMdd")),
                now.format(DateTimeFormatter.ofPattern("HHmmss")),
                ext);
    }




    @FXML
    public void createFolder() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("createFolder");
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                ((ContentListController) mApp.getCurrentController()).createFolderDialog();
            }
        });
    }


    @FXML
    public void deleteContent() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("deleteContent");
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                ((ContentListController) mApp.getCurrentController()).deleteContentsShortcut();
            }
        });
    }

    @FXML
    public void copyContents() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("copyContents");
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                ((ContentListController) mApp.getCurrentController()).copyContentsShortcut();
            }
        });
    }

    @FXML
    public void pasteContents() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("pasteContents");
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                ((ContentListController) mApp.getCurrentController()).pasteContentsShortcut();
            }
        });
    }

    @FXML
    public void selectAllContents() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("selectAllContents");
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                ((ContentListController) mApp.getCurrentController()).selectAllContentsShortcut();
            }
        });
    }

    @FXML
    public void updateContentsOrders() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("updateContentsOrders");
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                ((ContentListController) mApp.getCurrentController()).updateContentsOrdersShortcut();
            }
        });
    }

    @FXML
    public void reloadContents() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("reloadContents");
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                ((ContentListController) mApp.getCurrentController()).handleReloadPressed(null);
            }
        });
    }


    @FXML
    public void quickSearch() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("toggleQuickSearch");
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                // Unlike toggleQuickSearch, this forces the check on and always shows the
                // quick-search bar.
                quickSearchMenu.setSelected(true);
                ((ContentListController) mApp.getCurrentController()).toggleQuickSearch(true);
            }
        });
    }

    @FXML
    public void search() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("search");

        try {

            FXMLLoader fxmlLoader = new FXMLLoader();
            Parent parent = loadFXML(fxmlLoader, "/fxml/SearchList.fxml");
            // A non-modal search window sized to 80% of the main stage's current width and height;
            // no progress indicator is raised for it.
            Stage stage = mApp.createStage(new Scene(parent), Modality.NONE);
            stage.setWidth(mApp.getMainStage().getWidth() * 0.8);
            stage.setHeight(mApp.getMainStage().getHeight() * 0.8);

            Platform.runLater(() -> {
                mApp.showAndWait(stage, "SEARCH");
            });

        } catch (IOException e) {
            sLog.warn("Error occurred while showing search window.", e);
            Dialog dialog = mApp.createAlertDialog(e);
            dialog.setOnHidden(event -> mApp.hideProgressInUiThread());
            dialog.showAndWait();
        }
    }


    @FXML
    public void toggleQuickSearch() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("toggleQuickSearch");
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                // The check state is read when the runnable runs, after the menu item has already
                // toggled it.
                boolean show = quickSearchMenu.selectedProperty().get();
                ((ContentListController) mApp.getCurrentController()).toggleQuickSearch(show);
            }
        });
    }

    @FXML
    public void toggleStatusBar() {
        if (mApp.isProgressVisible()) {
            return;
        }

        sLog.info("toggleStatusBar");
        Platform.runLater(() -> {
            if (isCurrentContentListController()) {
                boolean show = statusBarMenu.selectedProperty().get();
                ((ContentListController) mApp.getCurrentController()).toggleStatusBar(show);
                // The new status-bar state is saved only when a content-list controller is
                // current.
                mApp.saveViewSettings(show);
            }
        });
    }


    private boolean isCurrentContentListScene() {
        return mApp.getCurrentScene() == AppScene.CONTENT_LIST;
    }

    private boolean isCurrentContentListController() {

        BaseController controller = mApp.getCurrentController();
        // False when no controller is current or when the current one is of another type.
        return controller != null && controller instanceof ContentListController;
    }

    private String changeShiftJIS2Windows31J(String charset) {
        // Only an exact match with the Shift_JIS constant is remapped; any other charset name is
        // returned unchanged.
        return MainApplication.CHARSET_SHIFT_JIS.equals(charset) ? MainApplication.CHARSET_WINDOWS31J : charset;
    }
}
