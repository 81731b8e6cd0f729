/*
 * Base for JavaFX FXML controllers. initialize caches the subclass's application, and the error
 * helpers use it to show dialogs through Platform.runLater. processErrorResponse maps HTTP status
 * codes to alerts, and ThrowableCallback reports Rx errors. The remaining helpers format epoch
 * times, copy text to the clipboard, load FXML views and build table columns.
 */
package jp.veltaria.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.util.Callback;

import jp.veltaria.api.http.Response;
import jp.veltaria.api.response.ClientResponse;
import jp.veltaria.app.BaseApplication;
import jp.veltaria.app.def.ApiAlert;
import jp.veltaria.app.def.BaseScene;

import org.apache.commons.logging.Log;

import rx.functions.Action1;

public abstract class BaseController implements Initializable {

    protected BaseApplication mApp;
    protected URL mLocation;
    protected ResourceBundle mResource;

    public void initialize(URL location, ResourceBundle resources) {
        mApp = getApplication();
        mLocation = location;
        mResource = resources;
    }

    protected void processErrorResponse(Log log, Response<?> r, String tag, String msg) {
        processErrorResponse(log, r, tag, msg, true);
    }

    /**
     * Logs the tag, status and message, then, when showDialog is true, shows the matching ApiAlert
     * on the FX application thread whichever thread calls this. Codes other than 401, 403, 404,
     * 400 and 413 take the last branch.
     */
    protected void processErrorResponse(Log log, Response<?> r, String tag, String msg, boolean showDialog) {
        if (r.code() == 401) {
            log.error(String.format("%s: unauthorized: %d:%s", tag, r.code(), msg));
            if (showDialog) {
                // On 401 the user returns to the login scene; with a dialog, progress is hidden
                // and the scene changed only if the dialog yields a result.
                Platform.runLater(() -> mApp.showDialog(ApiAlert.UNAUTHORIZED).ifPresent(buttonType -> {
                    mApp.hideProgress();
                    mApp.changeScene(BaseScene.LOGIN);
                }));
            } else {
                Platform.runLater(() -> {
                    mApp.hideProgress();
                    mApp.changeScene(BaseScene.LOGIN);
                });
            }
        } else if (r.code() == 403) {
            log.error(String.format("%s: forbidden: %d:%s", tag, r.code(), msg));
            if (showDialog) {
                Platform.runLater(() -> {
                    mApp.showDialog(ApiAlert.FORBIDDEN);
                });
            }
        } else if (r.code() == 404) {
            log.error(String.format("%s: not_found: %d:%s", tag, r.code(), msg));
            if (showDialog) {
                Platform.runLater(() -> {
                    mApp.showDialog(ApiAlert.NOT_FOUND);
                });
            }
        } else if (r.code() == 400) {
            log.error(String.format("%s: bad_request: %d:%s", tag, r.code(), msg));
            if (showDialog) {
                Platform.runLater(() -> {
                    mApp.showDialog(ApiAlert.BAD_REQUEST);
                });
            }
        } else if (r.code() == 413) {
            log.error(String.format("%s: disk_full: %d:%s", tag, r.code(), msg));
            if (showDialog) {
                Platform.runLater(() -> {
                    mApp.showDialog(ApiAlert.DISK_FULL);
                });
            }
        } else {
            log.error(String.format("%s: unknown: %d:%s", tag, r.code(), msg));
            if (showDialog) {
                // A ClientResponse entity supplies its message field; any other entity falls back
                // to the raw body text.
                if (r.entity instanceof ClientResponse) {
                    Platform.runLater(() -> {
                        mApp.showDialog("エラー", ((ClientResponse)r.entity).message);
                    });
                } else {
                    Platform.runLater(() -> {
                        mApp.showDialog("エラー", r.body());
                    });
                }
            }
        }
    }

    // Rxの onError 専用コールバック
    public class ThrowableCallback implements Action1<Throwable> {

        private Log log;
        private String msg;

        /**
         * As an inner class it reaches the enclosing controller's mApp, so it must be built from a
         * controller whose initialize has run.
         */
        public ThrowableCallback(Log log, String msg) {
            this.log = log;
            this.msg = msg;
        }

        @Override
        public void call(Throwable throwable) {
            // Logs with the stack trace, then builds an alert from the throwable on the FX thread;
            // progress is hidden only if the modal dialog returns a result.
            log.error(msg, throwable);
            Platform.runLater(() -> {
                final Dialog dialog = mApp.createAlertDialog(throwable);
                dialog.showAndWait().ifPresent(o -> {
                    mApp.hideProgress();
                });
            });
        }
    };

    /**
     * Null yields an empty string; otherwise the millisecond time goes through
     * formatDateInEpochMilli.
     */
    protected String formatDate(Date date) {
        if (date == null) {
            return "";
        } else {
            return formatDateInEpochMilli(date.getTime());
        }
    }

    /**
     * longValueExact throws ArithmeticException on a fractional part or a value beyond the long
     * range, so 1.5 fails while 1 passes.
     */
    protected String formatDateInEpochSecond(BigDecimal n) {
        return n != null ? formatDateInEpochSecond(n.longValueExact()) : "";
    }

    /**
     * Seconds are scaled to milliseconds, so 1 becomes 1000 and, with a UTC default zone, prints
     * as 1970-01-01 00:00:01.
     */
    protected String formatDateInEpochSecond(long time) {
        return formatDateInEpochMilli(time * 1000);
    }

    /**
     * Uses the JVM default time zone and a 24-hour pattern, so one instant prints differently on
     * machines in other zones.
     */
    protected String formatDateInEpochMilli(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    protected void setTextToClipboard(String text) {
        Clipboard cb = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        cb.setContent(content);
    }

    /**
     * The path resolves against the subclass's class, so a leading slash means classpath root;
     * text comes from the bundle named resources in the default locale.
     */
    protected Parent loadFXML(FXMLLoader loader, String path) throws IOException {
        loader.setLocation(getClass().getResource(path));
        loader.setResources(ResourceBundle.getBundle("resources"));
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        return loader.load();
    }

    /**
     * Cell values come from the callback, which maps each row's CellDataFeatures to an observable
     * value.
     */
    protected <S, T> TableColumn<S, T> createTableColumn(String text, double prefWidth, boolean resizable, String style, Callback<TableColumn.CellDataFeatures<S, T>, ObservableValue<T>> value) {
        TableColumn<S, T> tc = new TableColumn<>();
        tc.setText(text);
        tc.setPrefWidth(prefWidth);
        tc.setResizable(resizable);
        tc.setStyle(style);
        tc.setCellValueFactory(value);
        return tc;
    }

    /**
     * initialize calls this once and stores the result in mApp, which the error handlers then use.
     */
    protected abstract BaseApplication getApplication();
}
