/*
 * Decides the first real screen at startup. It applies the proxy settings, starts an update check,
 * then loads any stored session on an IO-scheduler thread and checks it with the server. A valid
 * session is registered with the client and stored on mApp before switching to the content list. A
 * missing, token-less or rejected session leads to the login screen. Any failure shows an alert
 * first and then goes to login.
 */
package jp.veltaria.contentmanager.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Dialog;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.model.Session;
import jp.veltaria.contentmanager.def.AppScene;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

public class SplashController extends BaseAppController {
	/** ログ用クラス */
	private static final Log sLog = LogFactory.getLog(SplashController.class);

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		try {
			// A failure here skips the update check and session loading entirely.
			mApp.setProxySettings(mApp.settings);
		} catch (Throwable throwable) {
			sLog.error("Failed to set proxy.", throwable);
			changeSceneToLoginInUiThread(throwable);
			return;
		}
		
		mApp.checkForUpdate(true);
		
		Observable.<Session>create(subscriber -> {
			Session session = null;
			// Emits null when there is no stored session id, which the subscriber treats like an
			// invalid session.
			if (mApp.settings != null && mApp.settings.session_id != null) {
				session = mApp.loadSession(mApp.settings.session_id);
			}
			subscriber.onNext(session);
		}).subscribeOn(Schedulers.io()).subscribe(session -> {
			// Both the access and secret tokens must be non-blank before the server is asked;
			// otherwise login is shown without a request.
			if (session != null && !StringUtils.isAnyBlank(session.access_token, session.secret_token)) {
				Veltaria.client().get_users_session(session)
						.subscribe(r -> {
							boolean valid = r.isSuccessful();
							sLog.info("Session: " + session.id + " : " + valid);
							
							if (valid) {
								Veltaria.client().session(session);
								
								mApp.session = session;
								mApp.changeSceneInUiThread(AppScene.CONTENT_LIST);
							} else {
								mApp.changeSceneInUiThread(AppScene.LOGIN);
							}
						}, throwable -> {
							sLog.error("Error: get_users_session: " + session.id, throwable);
							
							changeSceneToLoginInUiThread(throwable);
						});
			} else {
				mApp.changeSceneInUiThread(AppScene.LOGIN);
			}
		}, throwable -> {
			sLog.error("Failed to load sesssion.", throwable);
			
			changeSceneToLoginInUiThread(throwable);
		});
	}
	
	private void changeSceneToLoginInUiThread(Throwable throwable) {
		// The scene changes to login only if the modal alert returns a result, because the change
		// runs inside ifPresent.
		Platform.runLater(() -> {
			Dialog dialog = mApp.createAlertDialog(throwable);
			dialog.showAndWait().ifPresent(o -> {
				mApp.changeScene(AppScene.LOGIN);
			});
        });
	}
}
