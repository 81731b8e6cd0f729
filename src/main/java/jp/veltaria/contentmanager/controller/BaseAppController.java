/*
 * Base for the app's controllers: after the parent setup it stores the single MainApplication
 * instance in mApp so subclasses can use app state.
 */
package jp.veltaria.contentmanager.controller;

import java.net.URL;
import java.util.ResourceBundle;

import jp.veltaria.app.controller.BaseController;
import jp.veltaria.contentmanager.MainApplication;

public class BaseAppController extends BaseController {

    protected MainApplication mApp;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        mApp = getApplication();
    }

    @Override
    protected MainApplication getApplication() {
        return MainApplication.getInstance();
    }

}
