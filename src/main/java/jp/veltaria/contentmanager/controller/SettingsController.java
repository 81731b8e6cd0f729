/*
 * Backs a settings window: initialize copies the application's settings object into proxy, export,
 * transfer, Office-to-PDF, download and ad-hoc URL controls, and wires listeners that enable or
 * disable dependent fields. Each save helper reads one group of controls back and hands it to the
 * matching save method on mApp, and saveSettings runs them in a fixed order with the proxy group
 * first. testProxy applies the proxy fields, then probes a server with them. The loadAllContents
 * value captured when the window opens is compared at close, and if the option has just been
 * switched on, the open content list is cleared and reloaded.
 */
package jp.veltaria.contentmanager.controller;

import com.google.common.io.LineReader;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;

import jfxtras.scene.control.LocalTimeTextField;

import jp.veltaria.api.Veltaria;
import jp.veltaria.app.def.URLLinkFormat;
import jp.veltaria.app.def.UseProxy;
import jp.veltaria.contentmanager.MainApplication;
import jp.veltaria.contentmanager.def.AdhocURLTime;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SettingsController extends BaseAppController {
	/** ログ用クラス */
	private static final Log sLog = LogFactory.getLog(SettingsController.class);
	
	@FXML
	private ToggleGroup useProxy;

	@FXML
	private RadioButton noProxy;
	
	@FXML
	private RadioButton defaultProxy;
	
	@FXML
	private RadioButton specificProxy;
	
	@FXML
	private TextField proxyHost;
	
	@FXML
	private TextField proxyPort;
	
	@FXML
	private TextField proxyUser;
	
	@FXML
	private PasswordField proxyPassword;
	
	@FXML
	private Text proxyTestResult;
	
	@FXML
	private CheckBox loadAllContents;
	
	@FXML
	private TextField operationLogFilename;
	
	@FXML
	private ChoiceBox<String> operationLogCharset;
	
	@FXML
	private TextField contentListFilename;
	
	@FXML
	private ChoiceBox<String> contentListCharset;
	
	@FXML
	private TextField contentListCallback;
	
	@FXML
	private GridPane excludeSettings;
	
	@FXML
	private TextArea excludePatterns;
	
	@FXML
	private CheckBox urlLinkConvert;
	
	@FXML
	private GridPane officeSettings;
	
	@FXML
	private CheckBox excelToPDF;
	
	@FXML
	private CheckBox excelPDFOnly;
	
	@FXML
	private CheckBox wordToPDF;
	
	@FXML
	private CheckBox wordPDFOnly;
	
	@FXML
	private CheckBox powerpointToPDF;
	
	@FXML
	private CheckBox powerpointPDFOnly;
	
	@FXML
	private CheckBox visioToPDF;
	
	@FXML
	private CheckBox visioPDFOnly;
	
	@FXML
	private TextField downloadDirectory;
	
	@FXML
	private CheckBox askDownloadDir;
	
	@FXML
	private ChoiceBox<URLLinkFormat> urlLinkFormat;
	
	@FXML
	private TextField adhocUrlBrowse;
	
	@FXML
	private TextField adhocUrlDateAdd;
	
	@FXML
	private ChoiceBox<AdhocURLTime> adhocUrlTime;
	
	@FXML
	private TextField adhocUrlTimeAdd;
	
	@FXML
	private LocalTimeTextField adhocUrlTimeSpecific;
	
	/**
	 * loadAllContents as it stood when the window opened; close() uses it to detect an off-to-on
	 * change.
	 */
	private boolean prevLoadAllContents;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		// Captured before any control is touched, so it reflects the stored setting rather than
		// the checkbox.
		prevLoadAllContents = mApp.settings.loadAllContents;
		
		if (mApp.settings.use_proxy == UseProxy.NO_PROXY) {
			useProxy.selectToggle(noProxy);
		} else if (mApp.settings.use_proxy == UseProxy.DEFAULT) {
			useProxy.selectToggle(defaultProxy);
		} else if (mApp.settings.use_proxy == UseProxy.SPECIFIC) {
			useProxy.selectToggle(specificProxy);
		}
		
		proxyHost.setText(mApp.settings.proxy_host);
		proxyPort.setText(mApp.settings.proxy_port);
		proxyUser.setText(mApp.settings.proxy_user);
		proxyPassword.setText(mApp.settings.proxy_password);
		
		loadAllContents.setSelected(mApp.settings.loadAllContents);
		
		operationLogFilename.setText(mApp.settings.operationLogFilename);
		operationLogCharset.setValue(mApp.settings.operationLogCharset);
		
		contentListFilename.setText(mApp.settings.contentListFilename);
		contentListCharset.setValue(mApp.settings.contentListCharset);
		contentListCallback.setText(mApp.settings.contentListCallback);
		
		excludePatterns.setText(mApp.settings.excludePatterns);
		urlLinkConvert.setSelected(mApp.settings.urlLinkConvert);
		
		// The Office-to-PDF group is shown only on Windows; elsewhere its checkboxes keep their
		// defaults and are still passed to saveOfficeSettings.
		if (SystemUtils.IS_OS_WINDOWS) {
			officeSettings.setVisible(true);
			officeSettings.setPrefHeight(340);
			
			// A blank installed-version string disables the conversion option. The listener is
			// added before setSelected so loading a stored true already enables the PDF-only box.
			// The following setDisable then sets the final state, which also covers a blank
			// version or an unchecked conversion box. The same pattern repeats for Word,
			// PowerPoint and Visio.
			excelToPDF.setDisable(StringUtils.isBlank(mApp.settings.excelVersion));
			excelToPDF.selectedProperty().addListener((observable, oldValue, newValue) -> {
				excelPDFOnly.setDisable(!newValue);
			});
			excelToPDF.setSelected(mApp.settings.excelToPDF);
			excelPDFOnly.setDisable(StringUtils.isBlank(mApp.settings.excelVersion) || !excelToPDF.isSelected());
			excelPDFOnly.setSelected(mApp.settings.excelPDFOnly);
			
			wordToPDF.setDisable(StringUtils.isBlank(mApp.settings.wordVersion));
			wordToPDF.selectedProperty().addListener((observable, oldValue, newValue) -> {
				wordPDFOnly.setDisable(!newValue);
			});
			wordToPDF.setSelected(mApp.settings.wordToPDF);
			wordPDFOnly.setDisable(StringUtils.isBlank(mApp.settings.wordVersion) || !wordToPDF.isSelected());
			wordPDFOnly.setSelected(mApp.settings.wordPDFOnly);
			
			powerpointToPDF.setDisable(StringUtils.isBlank(mApp.settings.powerpointVersion));
			powerpointToPDF.selectedProperty().addListener((observable, oldValue, newValue) -> {
				powerpointPDFOnly.setDisable(!newValue);
			});
			powerpointToPDF.setSelected(mApp.settings.powerpointToPDF);
			powerpointPDFOnly.setDisable(StringUtils.isBlank(mApp.settings.powerpointVersion) || !powerpointToPDF.isSelected());
			powerpointPDFOnly.setSelected(mApp.settings.powerpointPDFOnly);
			
			visioToPDF.setDisable(StringUtils.isBlank(mApp.settings.visioVersion));
			visioToPDF.selectedProperty().addListener((observable, oldValue, newValue) -> {
				visioPDFOnly.setDisable(!newValue);
			});
			visioToPDF.setSelected(mApp.settings.visioToPDF);
			visioPDFOnly.setDisable(StringUtils.isBlank(mApp.settings.visioVersion) || !visioToPDF.isSelected());
			visioPDFOnly.setSelected(mApp.settings.visioPDFOnly);
		} else {
			officeSettings.setVisible(false);
		}
		
		downloadDirectory.setText(mApp.settings.downloadDirectory);
		askDownloadDir.setSelected(mApp.settings.askDownloadDir);
		urlLinkFormat.setItems(FXCollections.observableArrayList(URLLinkFormat.values()));
		urlLinkFormat.setValue(mApp.settings.urlLinkFormat);
		
		adhocUrlBrowse.setText(mApp.settings.adhocUrlBrowse);
		// The filter consumes any typed character that is not a single digit 0–9, so keystrokes
		// can only add digits; the two fields below use the same filter.
		adhocUrlBrowse.addEventFilter(KeyEvent.KEY_TYPED, e -> {
			if (!e.getCharacter().matches("[0-9]")) {
				e.consume();
			}
		});
		
		adhocUrlDateAdd.setText(mApp.settings.adhocUrlDateAdd);
		adhocUrlDateAdd.addEventFilter(KeyEvent.KEY_TYPED, e -> {
			if (!e.getCharacter().matches("[0-9]")) {
				e.consume();
			}
		});
		
		adhocUrlTime.setItems(FXCollections.observableArrayList(AdhocURLTime.values()));
		// Only the input that matches the choice stays enabled: ADD enables the offset field and
		// SPECIFIC enables the time field. The listener is registered before setValue so the
		// stored choice sets the initial states.
		adhocUrlTime.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					adhocUrlTimeAdd.setDisable(newValue != AdhocURLTime.ADD);
					adhocUrlTimeSpecific.setDisable(newValue != AdhocURLTime.SPECIFIC);
				});
		adhocUrlTime.setValue(mApp.settings.adhocUrlTime);
		
		adhocUrlTimeAdd.setText(mApp.settings.adhocUrlTimeAdd);
		adhocUrlTimeAdd.addEventFilter(KeyEvent.KEY_TYPED, e -> {
			if (!e.getCharacter().matches("[0-9]")) {
				e.consume();
			}
		});
		
		adhocUrlTimeSpecific.setPromptText(MainApplication.TIME_FORMATTER.format(LocalTime.now()));
		adhocUrlTimeSpecific.setDateTimeFormatter(MainApplication.TIME_FORMATTER);
		// An extra H:m pattern is supplied alongside TIME_FORMATTER. Parse errors are only logged,
		// and the callback returns null.
		adhocUrlTimeSpecific.setDateTimeFormatters(FXCollections.observableArrayList(DateTimeFormatter.ofPattern("H:m")));
		adhocUrlTimeSpecific.setParseErrorCallback(throwable -> {
			sLog.error("Error: parse time", throwable);
			return null;
		});
		// The stored time is parsed with the same TIME_FORMATTER that saveAdhocUrlSettings uses to
		// write it back.
		if (StringUtils.isNotBlank(mApp.settings.adhocUrlTimeSpecific)) {
			adhocUrlTimeSpecific.setLocalTime(LocalTime.parse(mApp.settings.adhocUrlTimeSpecific, MainApplication.TIME_FORMATTER));
		}
	}
	
	@FXML
	public void useProxyChanged(Event event) {
		/*
		 * プロキシの利用指定が変更された場合に呼び出されます。
		 */
		sLog.trace(event);
		
		// The host, port, user and password fields are editable only while the specific-proxy
		// option is selected; for any other choice all four are disabled.
		if (specificProxy == useProxy.getSelectedToggle()) {
			proxyHost.setDisable(false);
			proxyPort.setDisable(false);
			proxyUser.setDisable(false);
			proxyPassword.setDisable(false);
		} else {
			proxyHost.setDisable(true);
			proxyPort.setDisable(true);
			proxyUser.setDisable(true);
			proxyPassword.setDisable(true);
		}
	}
	
	@FXML
	public void testProxy() {
		/*
		 * プロキシ設定のテストを行います。
		 */
		sLog.trace("testProxy");
		
		// The fixed URL is used unless a session with a server URL exists, in which case that
		// server is probed.
		String endpoint = "https://server.example";
		if (mApp.session != null && mApp.session.server_url != null) {
			endpoint = mApp.session.server_url;
		}
		
		try {
			// The form's proxy values are applied before the request, so the probe tests what is
			// currently entered, not what was stored. If applying fails, an error dialog is shown
			// and no request is sent.
			saveProxySettings();
		} catch (Exception e) {
			sLog.error("Failed to save settings", e);
			mApp.showDialog("エラー", "プロキシ設定の適用に失敗しました。");
			return;
		}
		
		Veltaria.client().top(endpoint).subscribe(r -> {
			proxyTestResult.setFill(Color.BLUE);
			proxyTestResult.setText("接続成功");
		}, throwable -> {
			sLog.warn("Error: top", throwable);
			proxyTestResult.setFill(Color.RED);
			proxyTestResult.setText("接続失敗");
		});
	}
	
	public void saveProxySettings() {
		// Only noProxy and specificProxy are checked, so when the default option is selected,
		// mApp.saveProxySettings receives null.
		UseProxy useProxy = null;
		if (noProxy.isSelected()) {
			useProxy = UseProxy.NO_PROXY;
		}
		if (specificProxy.isSelected()) {
			useProxy = UseProxy.SPECIFIC;
		}
		
		mApp.saveProxySettings(useProxy, proxyHost.getText(), proxyPort.getText(), proxyUser.getText(), proxyPassword.getText());
	}
	
	private void saveGeneralSettings() {
		mApp.saveGeneralSettings(loadAllContents.isSelected());
	}
	
	private void saveExportSettings() {
		mApp.saveExportSettings(
				operationLogFilename.getText(), operationLogCharset.getValue(),
				contentListFilename.getText(), contentListCharset.getValue(),
				contentListCallback.getText());
	}
	
	private void saveTransferSettings() {
		// Text that is blank overall becomes null. Otherwise each line is stripped, blank lines
		// are dropped, and every kept line ends with '\n'. For example, "  *.tmp \n\n .git"
		// becomes "*.tmp\n.git\n". If reading fails, the error is logged and the whole-text
		// stripped value is saved unchanged.
		String patterns = StringUtils.stripToNull(excludePatterns.getText());
		if (patterns != null) {
			try {
				StringBuffer sb = new StringBuffer();
				LineReader reader = new LineReader(new StringReader(patterns));
				String line = null;
				while ((line = reader.readLine()) != null) {
					line = StringUtils.stripToNull(line);
					if (line != null) {
						sb.append(line).append('\n');
					}
				}
				patterns = sb.toString();
			} catch (Exception e) {
				sLog.error("Error occurred while parsing excludePattern." + patterns);
			}
		}
		mApp.saveTransferSettings(patterns, urlLinkConvert.isSelected());
	}
	
	private void saveOfficeSettings() {
		mApp.saveOfficeSettings(
				excelToPDF.isSelected(), excelPDFOnly.isSelected(),
				wordToPDF.isSelected(), wordPDFOnly.isSelected(),
				powerpointToPDF.isSelected(), powerpointPDFOnly.isSelected(),
				visioToPDF.isSelected(), visioPDFOnly.isSelected());
	}
	
	@FXML
	public void selectDownloadDirectory() {
		/*
		 * ファイルのダウンロード保存先を選択します。
		 */
		DirectoryChooser dirChooser = new DirectoryChooser();
		dirChooser.setTitle("保存先を選択して下さい。");
		
		// An existing path in the field becomes the chooser's starting folder.
		if (StringUtils.isNotEmpty(downloadDirectory.getText())) {
			dirChooser.setInitialDirectory(new File(downloadDirectory.getText()));
		}
		
		File file = dirChooser.showDialog(mApp.getStage("SETTINGS"));
		// The field changes only when a folder was picked (null on cancel), exists as a directory
		// and is writable.
		if (file != null && file.isDirectory() && file.canWrite()) {
			downloadDirectory.setText(file.getAbsolutePath());
		}
	}
	
	private void saveDownloadSettings() {
		mApp.saveDownloadSettings(downloadDirectory.getText(), askDownloadDir.isSelected(), urlLinkFormat.getValue());
	}
	
	private void saveAdhocUrlSettings() {
		mApp.saveAdhocUrlSettings(adhocUrlBrowse.getText(),
				adhocUrlDateAdd.getText(),
				adhocUrlTime.getValue(),
				adhocUrlTimeAdd.getText(),
				adhocUrlTimeSpecific.getLocalTime() != null ? adhocUrlTimeSpecific.getLocalTime().format(MainApplication.TIME_FORMATTER) : null);
	}
	
	public void saveSettings() {
		/*
		 * 各種設定をアプリケーションオブジェクトに保存します。
		 */
		try {
			// Proxy settings are applied first; if that throws, an error dialog is shown and none
			// of the other groups are saved. The remaining calls are not guarded, so an exception
			// in one stops the groups after it.
			saveProxySettings();
		} catch (Exception e) {
			sLog.error("Failed to save settings", e);
			mApp.showDialog("エラー", "プロキシ設定の適用に失敗しました。");
			return;
		}
		
		saveGeneralSettings();
		saveExportSettings();
		saveTransferSettings();
		saveOfficeSettings();
		saveDownloadSettings();
		saveAdhocUrlSettings();
	}
	
	@FXML
	public void close() {
		/*
		 * 設定ウィンドウを閉じます。
		 */
		mApp.closeStage("SETTINGS");
		// The check uses the checkbox state, not the saved setting, and acts only on an off-to-on
		// change while the content list is the current screen.
		if (!prevLoadAllContents && loadAllContents.isSelected() && mApp.getCurrentController() instanceof ContentListController) {
			// Deferred to the FX thread after the stage closes. It clears the selected content,
			// removes every entry keyed in mSyncpointMap, then triggers a reload.
			Platform.runLater(() -> {
				mApp.showProgress(true);
				
				ContentListController controller = (ContentListController) mApp.getCurrentController();
				controller.mCurrentContent = null;
				// The keys are copied first, so the loop is unaffected if removeContentMap changes
				// the map while it runs.
				Set<String> s_idSet = new HashSet<>(controller.mSyncpointMap.keySet());
				s_idSet.stream().forEach(s_id -> controller.removeContentMap(s_id));
				
				controller.handleReloadPressed(null);
			});
		}
	}
}
