/*
 * Base JavaFX application that owns the main window, swaps FXML screens into it, and tracks extra
 * windows by tag. It also keeps at most one modal dialog open at a time and checks a remote server
 * for a newer version, offering a download when one exists. Each loaded screen is stacked under
 * the shared mProgressPane, so the showProgress and hideProgress methods overlay whatever screen
 * is current. Subclasses supply the application name, update server and paths, download directory,
 * current version and manual URL. The main stage, progress pane and indicator are never assigned
 * here, so they must be set before changeScene or any progress method runs.
 */
package jp.veltaria.app;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.util.JsonUtils;
import jp.veltaria.app.controller.BaseController;
import jp.veltaria.app.def.ApiAlert;
import jp.veltaria.app.def.BaseScene;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseApplication extends Application {

    private static final Log sLog = LogFactory.getLog(BaseApplication.class);

    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String CHARSET_SHIFT_JIS = "Shift_JIS";
    public static final String CHARSET_WINDOWS31J = "Windows-31J";

    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");

    public static final String DEFAULT_ENDPOINT = "https://service.example";

    protected Stage mMainStage;

    protected BorderPane mProgressPane;

    protected ProgressIndicator mProgressIndicator;

    /**
     * Open secondary stages keyed by tag; an entry lives only while its stage is shown through
     * showAndWait.
     */
    protected Map<String, Stage> mStageMap = new HashMap<>();

    protected Dialog mDialog;

    private BaseScene mCurrentScene;

    private BaseController mCurrentController;

    public Stage getMainStage() {
        return mMainStage;
    }

    public Stage getStage(String tag) {
        return mStageMap.get(tag);
    }

    /**
     * Registers the stage under the tag, then blocks until it closes, and the hidden handler drops
     * the entry. Reusing a tag overwrites the earlier entry.
     */
    public Stage showAndWait(final Stage stage, String tag) {
        mStageMap.put(tag, stage);
        stage.setOnHidden(event -> {
            mStageMap.remove(tag);
        });
        stage.showAndWait();
        return stage;
    }

    /**
     * Does nothing for an unknown tag; closing fires the stage's hidden handler, which removes it
     * from the map.
     */
    public void closeStage(String tag) {
        if (mStageMap.containsKey(tag)) {
            mStageMap.get(tag).close();
        }
    }

    public void closeAllStage() {
        // The values are copied first because each close removes its entry from mStageMap through
        // the hidden handler, which would change the map while it is being iterated.
        List<Stage> stages = new ArrayList<>(mStageMap.values());
        stages.stream().forEach(stage -> stage.close());
    }

    public Stage createStage(final Scene scene, Modality modality) {
        Stage stage = new Stage();
        stage.initModality(modality);
        stage.initStyle(StageStyle.DECORATED);
        setScene(stage, scene);
        return stage;
    }

    public BaseScene getCurrentScene() {
        return mCurrentScene;
    }

    public BaseController getCurrentController() {
        return mCurrentController;
    }

    /**
     * Must run on the JavaFX thread; use changeSceneInUiThread from other threads.
     */
    public void changeScene(BaseScene scene) {
        sLog.trace("changeScene: " + scene);
        try {
            mCurrentScene = scene;
            // The FXML path comes from the scene definition and is resolved against this class,
            // with the "resources" bundle supplying localized text.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(scene.fxml()), ResourceBundle.getBundle("resources"));
            Pane pane = loader.<Pane>load();
            mCurrentController = loader.<BaseController>getController();
            StackPane stack = new StackPane();
            // The shared progress pane is added last so it sits above the screen; it is moved into
            // each new stack when the scene changes.
            stack.getChildren().addAll(pane, mProgressPane);
            setScene(mMainStage, new Scene(stack));
        } catch (IOException e) {
            // A load failure is only logged, and the stage keeps showing its previous scene.
            sLog.error("Fatal error occurred.", e);
        }
    }

    /**
     * Adds the common stylesheet and then one OS-specific sheet for Windows or macOS; other
     * systems get only the common sheet.
     */
    public void setScene(final Stage stage, final Scene scene) {
        scene.getRoot().getStylesheets().add("/css/common.css");
        if (SystemUtils.IS_OS_WINDOWS) {
            scene.getRoot().getStylesheets().add("/css/windows.css");
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            scene.getRoot().getStylesheets().add("/css/macosx.css");
        }
        stage.setScene(scene);
    }

    public void changeSceneInUiThread(BaseScene scene) {
        Platform.runLater(() -> changeScene(scene));
    }

    public void showProgress() {
        showProgress(true);
    }

    /**
     * The overlay is always shown, and the spinner only when showIndicator is true, so callers can
     * cover the screen without an indicator.
     */
    public void showProgress(boolean showIndicator) {
        mProgressIndicator.setVisible(showIndicator);
        mProgressPane.setVisible(true);
    }

    /**
     * The InUiThread variants queue the call on the JavaFX thread for use from background
     * callbacks.
     */
    public void showProgressInUiThread() {
        Platform.runLater(() -> showProgress());
    }

    public boolean isProgressVisible() {
        return mProgressPane.isVisible();
    }

    public void hideProgress() {
        mProgressPane.setVisible(false);
    }

    public void hideProgressInUiThread() {
        Platform.runLater(() -> hideProgress());
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public Optional<ButtonType> showDialog(ApiAlert alert) {
        return showDialog(alert.headerText, alert.contentText);
    }

    /**
     * Returns an empty result without showing anything when createDialog refuses because another
     * dialog is already open.
     */
    public Optional<ButtonType> showDialog(String headerText, String contentText) {
        Dialog dialog = createDialog(headerText, contentText);
        if (dialog == null) {
            return Optional.empty();
        }
        return dialog.showAndWait();
    }

    public Dialog createDialog(String headerText, String contentText) {
        return createDialog(headerText, new Label(contentText), new ButtonType[] { ButtonType.OK });
    }

    /*
     * 表示中のダイアログがある場合は null を返す。
     */
    public Dialog createDialog(String headerText, Node content, ButtonType... buttonTypes) {
        // Only one dialog may be open: the hidden handler below clears mDialog, so a new dialog
        // can be created only after the previous one closes.
        if (mDialog != null && mDialog.isShowing()) {
            return null;
        }
        mDialog = new Dialog();
        mDialog.initOwner(getMainStage());
        mDialog.initModality(Modality.APPLICATION_MODAL);
        mDialog.setHeaderText(headerText);
        mDialog.getDialogPane().getButtonTypes().addAll(buttonTypes);
        mDialog.getDialogPane().setContent(content);
        mDialog.setOnHidden(event -> {
            mDialog = null;
        });
        return mDialog;
    }

    /**
     * Safe to call when no dialog exists; hiding triggers the handler that clears mDialog.
     */
    public void hideDialog() {
        if (mDialog == null) {
            return;
        }
        mDialog.hide();
    }

    public Dialog createAlertDialog(Throwable t) {
        // ConnectException is itself an IOException, so it must be tested before the 407 check to
        // get the network message rather than the proxy or generic one.
        if (t instanceof ConnectException) {
            return createDialog("接続エラー", "ネットワーク設定を確認してください。");
        } else if (t instanceof IOException && StringUtils.contains(t.getMessage(), "407")) {
            return createDialog("接続エラー", "プロキシ認証設定を確認してください。");
        }
        return createDialog("エラー", t.getMessage());
    }

    protected abstract String getApplicationName();

    protected abstract String getUpdateCheckServer();

    protected abstract String getUpdateCheckPath();

    /**
     * When silent is true, failure and "already up to date" messages are suppressed, but the
     * update-available dialog is still shown. Every dialog is posted through Platform.runLater
     * because the subscribe callbacks may run off the JavaFX thread.
     */
    public void checkForUpdate(boolean silent) {
        Veltaria.client().version(getUpdateCheckServer(), getUpdateCheckPath())
                .subscribe(r -> {
                    if (!r.isSuccessful() || StringUtils.isBlank(r.entity())) {
                        if (!silent) {
                            Platform.runLater(() -> {
                                showDialog(null, "アップデートの確認に失敗しました。");
                            });
                        }
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, String> res = (Map<String, String>) JsonUtils.fromJson(r.entity(), Map.class);
                    if (res == null || res.isEmpty()) {
                        if (!silent) {
                            Platform.runLater(() -> {
                                showDialog(null, "アップデートの確認に失敗しました。");
                            });
                        }
                    } else if (!needUpdate(res.get("version"))) {
                        if (!silent) {
                            Platform.runLater(() -> {
                                showDialog(null, "最新版を使用しています！");
                            });
                        }
                    } else {
                        Platform.runLater(() -> {
                            final ButtonType downloadButton = new ButtonType("ダウンロード", ButtonBar.ButtonData.APPLY);
                            final ButtonType laterButton = new ButtonType("後で通知", ButtonBar.ButtonData.CANCEL_CLOSE);
                            ButtonType[] buttonTypes = new ButtonType[] { laterButton };
                            // The download button is offered only when the server, Windows path
                            // and macOS path are all non-blank; otherwise the dialog shows only
                            // the later button.
                            if (!StringUtils.isAnyBlank(res.get("download_server"), res.get("windows_path"), res.get("macosx_path"))) {
                                buttonTypes = ArrayUtils.add(buttonTypes, downloadButton);
                            }
                            // createDialog returns null while another dialog is open, so
                            // Optional.ofNullable skips showing anything in that case.
                            Optional.ofNullable(createDialog("アップデートを確認", new Label(getApplicationName() + " v" + res.get("version") + " が入手できます。\n"),
                                    buttonTypes))
                                            .flatMap(Dialog::showAndWait)
                                            .ifPresent(buttonType -> {
                                                if (buttonType == downloadButton) {
                                                    showProgress(true);
                                                    // Any OS other than Windows uses the macOS path.
                                                    final String path = SystemUtils.IS_OS_WINDOWS ? res.get("windows_path") : res.get("macosx_path");
                                                    // The saved file takes the last segment of the path,
                                                    // e.g. path "/files/app-2.0.0.zip" saves as
                                                    // app-2.0.0.zip in the download directory.
                                                    final File file = new File(getDownloadDirectory() + SystemUtils.FILE_SEPARATOR + StringUtils.substringAfterLast(path, "/"));
                                                    Veltaria.client().download(res.get("download_server"), path, file)
                                                            .subscribe(r1 -> {
                                                                Platform.runLater(() -> {
                                                                    if (r1.isSuccessful()) {
                                                                        showDialog(null, file.getAbsolutePath() + " を保存しました。");
                                                                    } else {
                                                                        showDialog(null, "ダウンロードに失敗しました。");
                                                                    }
                                                                    // The progress overlay opened before the download is
                                                                    // hidden after either result, and also in the error
                                                                    // callback below.
                                                                    hideProgress();
                                                                });
                                                            }, f -> {
                                                                Platform.runLater(() -> {
                                                                    showDialog(null, "ダウンロードに失敗しました。");
                                                                    hideProgress();
                                                                });
                                                            });
                                                }
                                            });
                        });
                    }
                }, throwable -> {
                    // Transport errors are always logged, and the user is told only when not
                    // silent.
                    sLog.warn("Failed to check for update: " + throwable);
                    if (!silent) {
                        Platform.runLater(() -> {
                            showDialog(null, "アップデートの確認に失敗しました。");
                        });
                    }
                })
                ;
    }

    protected abstract String getDownloadDirectory();

    protected abstract String getCurrentVersion();

    /**
     * Returns true when the server's version should be offered. A blank version means no update.
     * Both strings are split on dots and read as three integers: major, minor, patch.
     */
    private boolean needUpdate(String version) {
        if (StringUtils.isBlank(version)) {
            return false;
        }
        String[] versions = StringUtils.split(version, '.');
        String[] currents = StringUtils.split(getCurrentVersion(), '.');
        // A different number of parts counts as an update. Otherwise the numbers are compared in
        // order, e.g. server "1.10.0" against current "1.9.3": major 1 equals 1, then minor 10 >
        // 9, so the result is true.
        return (versions.length != currents.length)
                || (Integer.valueOf(versions[0]) > Integer.valueOf(currents[0]))
                || (Integer.valueOf(versions[0]).equals(Integer.valueOf(currents[0])) && Integer.valueOf(versions[1]) > Integer.valueOf(currents[1]))
                || (Integer.valueOf(versions[0]).equals(Integer.valueOf(currents[0])) && Integer.valueOf(versions[1]).equals(Integer.valueOf(currents[1])) && Integer.valueOf(versions[2]) > Integer.valueOf(currents[2]))
                ;
    }

    /**
     * Opens the URI through the platform's host services, typically in the default browser.
     */
    public void showDocument(String uri) {
        sLog.info("showDocument: " + uri);
        getHostServices().showDocument(uri);
    }

    protected abstract String getOnlineManualUrl();

    public void showOnlineManual() {
        showDocument(getOnlineManualUrl());
    }

    public static void main(String[] args) throws Exception {
        launch(args);
    }
}
