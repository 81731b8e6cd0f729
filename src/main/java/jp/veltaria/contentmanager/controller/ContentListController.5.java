package jp.veltaria.contentmanager.controller;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.model.Content;
import jp.veltaria.app.def.ApiAlert;
import jp.veltaria.app.dialog.ProgressDialog;
import jp.veltaria.contentmanager.MainApplication;
import jp.veltaria.contentmanager.def.ApiOperation;
import jp.veltaria.contentmanager.util.ContentPathComparator;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

public class ContentListController extends BaseContentController {
	private static final Log sLog = LogFactory.getLog(ContentListController.class);

	Content mCurrentContent;

	private static final String[] DOWNLOAD_REPLACE_CHARS = { "<", ">", ":", "|", "*", "\"" };
	private static final String[] DOWNLOAD_REPLACE_TO_CHARS = { "-", "-", "-", "-", "-", "-" };

	private File makeUploadTmpDir() {
		File tmp_dir = new File(MainApplication.APPLICATION_TMPDIR + SystemUtils.FILE_SEPARATOR + UUID.randomUUID().toString());
		tmp_dir.mkdirs();
		return tmp_dir;
	}

	public void downloadContents(List<Content> contents) {
		downloadContents(contents, true);
	}

	public void downloadContents(List<Content> contents, boolean relativePath) {
		if(contents == null || contents.size() == 0) {
			return;
		}
		sLog.trace(String.format("downloadContents: %d", contents.size()));

		contents.sort(new ContentPathComparator());
		List<Content> download_contents = new ArrayList<>();

		mApp.showProgress(true);
		Observable.create(subscriber -> _lambda$downloadContents$174(contents, relativePath, download_contents, subscriber))
				.subscribeOn(Schedulers.io())
				.subscribe(content -> _lambda$downloadContents$175(download_contents, (Content) content),
						e -> _lambda$downloadContents$176(e), () -> {
			sLog.info(String.format("downloadContents: %d", download_contents.size()));
			Platform.runLater(() -> showDownloadDialog(download_contents, relativePath));
		});
	}

	private void listDownloadContents(List<Content> contents, Content content) {
		if(content == null) {
			return;
		}
		switch(content.content_type) {
		case SYNCPOINT:
		case FOLDER:
			loadSyncpointsContentsResursively(content.syncpoint_id, content.id, false, true,
					content_list -> _lambda$listDownloadContents$179(contents, content_list),
					e -> _lambda$listDownloadContents$180(e));
			break;
		default:
			contents.add(content);
			break;
		}
	}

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

	private boolean askDownloadDir() {
		return mApp.settings.askDownloadDir || StringUtils.isEmpty(mApp.settings.downloadDirectory);
	}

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

					updateProgress(i++, max);
					updateMessage(String.format(" %5d / %d :   %s", i, max, relative_path));
					it.remove();

					String key = String.format(content_key_format, content.syncpoint_id, content.id);
					File parent = null;
					if(relativePath && StringUtils.contains(relative_path, "/")) {
						parent = createdDirectory.get(String.format(content_key_format, content.syncpoint_id, content.parent_id));
						if(parent == null) {
							sLog.warn("Failure: Parent folder not found: " + content);
							mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "1", ApiAlert.NOT_FOUND.code, null, false, content));
							continue;
						}
					}
					else if(relativePath == false && StringUtils.contains(relative_path.substring(1), "/")) {
						String parent_key = String.format(content_key_format, content.syncpoint_id, content.parent_id);
						parent = createdDirectory.get(parent_key);
						if(parent == null) {
							parent = new File(dest, StringUtils.substringBeforeLast(relative_path, "/"));
							if(!isWithinDirectory(dest, parent)) {
								sLog.warn("Could not write file: " + parent.getAbsolutePath());
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "9", null, parent.getAbsolutePath(), false, content));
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
						sLog.warn("Could not write file: " + file.getAbsolutePath());
						mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "9", null, file.getAbsolutePath(), false, content));
						continue;
					}

					if(parent.isDirectory() && parent.canWrite()) {
						if(content.content_type == ContentType.FOLDER || content.content_type == ContentType.SYNCPOINT) {
							if(file.exists()) {
								createdDirectory.put(key, file);
								continue;
							}
							else {
								if(file.mkdir()) {
									sLog.info("Success: directory created: " + file.getAbsolutePath());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "0", null, file.getAbsolutePath(), true, content));
									createdDirectory.put(key, file);
								}
								else {
									sLog.error("Error: directory created: " + file.getAbsolutePath());
								}
							}
						}
						else {
							if(content.content_type == ContentType.URL) {
								if(saveURLLink(content, file)) {
									sLog.info("Success: url link created: " + file.getAbsolutePath());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "0", null, file.getAbsolutePath(), false, content));
								}
								else {
									sLog.warn("Error: url link not created: " + file.getAbsolutePath());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "9", null, file.getAbsolutePath(), false, content));
								}
							}
							else {
								sLog.info("Success: downloaded: " + file.getAbsolutePath());
								Veltaria.client().get_syncpoints_contents_body(content.syncpoint_id, content.id, file, true).subscribe(response -> {
									sLog.debug("get_syncpoints_contents_body: onNext: " + response);
									if(response.isSuccessful() && response.entity() != null && response.entity() != null) {
										try {
											String hash_code = Files.hash((File) response.entity(), Hashing.sha1()).toString();
											if(StringUtils.equals(content.body_sha1, hash_code) == false) {
												mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "1", response.code(), file.getAbsolutePath(), file.isDirectory(), content));
												file.delete();
												return;
											}
										}
										catch(IOException e) {
											sLog.warn("Failure: downloaded file hash code unchecked");
										}
										sLog.debug("Success: get_syncpoints_contents_body: " + file.getAbsolutePath());
										mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "0", response.code(), file.getAbsolutePath(), file.isDirectory(), content));
									}
									else {
										mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "1", response.code(), file.getAbsolutePath(), file.isDirectory(), content));
										processErrorResponse(sLog, response, "get_syncpoints_contents_body", relative_path);
									}
								}
								, e -> {
									sLog.error("Error: get_syncpoints_contents_body: " + relative_path, e);
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "9", null, file.getAbsolutePath(), file.isDirectory(), content));
									cancel();
								});
							}
						}
					}
					else {
						sLog.warn("Could not write file: " + file.getAbsolutePath());
						mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id, "9", null, file.getAbsolutePath(), false, content));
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
		dlg.setOnHidden(e -> _lambda$startDownload$186(worker, e));
		dlg.getDialogPane().getButtonTypes().add(new ButtonType("中止", ButtonBar.ButtonData.CANCEL_CLOSE));
		Thread th = new Thread(worker);
		th.setDaemon(true);
		th.start();
	}

	private static boolean isWithinDirectory(File base, File file) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		return filePath.startsWith(basePath);
	}

	private File getDownloadFile(File dir, Content content, boolean overwrite) {
		String name = content.title;

		name = StringUtils.replaceEach(name, DOWNLOAD_REPLACE_CHARS, DOWNLOAD_REPLACE_TO_CHARS);

		if(content.content_type == ContentType.URL) {

			// Files.getFileExtension returns the extension without the leading dot
			switch(mApp.settings.urlLinkFormat) {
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

	private boolean saveURLLink(Content content, File file) {
		try {
			switch(mApp.settings.urlLinkFormat) {
			case URL:
				Files.write(String.format("[InternetShortcut]\r\nURL=%s", content.resource), file, Charset.forName("Windows-31J"));
				break;
			case WEBLOC:
				Files.write(
						String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" + "<plist version=\"1.0\">\n" + "<dict>\n"
								+ "<key>URL</key>\n" + "<string>%s</string>\n" + "</dict>\n" + "</plist>", StringEscapeUtils.escapeXml10(content.resource)),
						file,
						Charset.forName("UTF-8"));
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

	public void downloadDesignTemplates(List<Content> contents, boolean relativePath) {
		if(contents == null || contents.size() == 0) {
			return;
		}
		sLog.trace(String.format("downloadDesignTemplates: %d", contents.size()));

		contents.sort(new ContentPathComparator());
		List<Content> download_contents = new ArrayList<>();

		mApp.showProgress(true);
		Observable.create(subscriber -> _lambda$downloadDesignTemplates$189(contents, relativePath, download_contents, subscriber))
				.subscribeOn(Schedulers.io())
				.subscribe(content -> _lambda$downloadDesignTemplates$190(download_contents, (Content) content),
						e -> _lambda$downloadDesignTemplates$191(e), () -> {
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
					content_list -> _lambda$listDownloadDesignTemplates$194(contents, content_list),
					e -> _lambda$listDownloadDesignTemplates$195(e));
			break;
		default:
			contents.add(content);
			break;
		}
	}
}
