/*
 * Thin subclass of the ControlsFX ProgressDialog that passes the worker to the parent constructor
 * unchanged.
 */
package jp.veltaria.app.dialog;

import javafx.concurrent.Worker;

/**
 * 進捗ダイアログ (ControlsFX の ProgressDialog、内容は VBox)
 */
public class ProgressDialog extends org.controlsfx.dialog.ProgressDialog {

    public ProgressDialog(Worker<?> worker) {
        super(worker);
    }
}
