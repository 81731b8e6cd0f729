package jp.veltaria.contentmanager.controller;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import jp.veltaria.contentmanager.db.OperationHistory;
import jp.veltaria.contentmanager.def.ApiOperation;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unused")
public class ContentListController extends BaseContentController {
	private static final Log sLog = LogFactory.getLog(ContentListController.class);

	// Map<syncpoint_id, Map<content_id, Content>>
	public final Map<String, Map<String,Content>> mSyncpointContentsMap = new HashMap<>();
	// Map<syncpoint_id, Map<content_path, content_id>>
	final Map<String, Map<String,String>> mSyncpointFolderMap = new HashMap<>();
	// Map<syncpoint_id, Map<parent_folder_id, Set<children_id>>>
	final Map<String, Map<String, Set<String>>> mSyncpointFolderChildrenMap = new HashMap<>();

	Content mCurrentContent;
	private boolean contentsOrderUpdated;

	private void showDownloadDesignTemplateDialog(List<Content> contents, boolean relativePath) {
		final int currentContentPathLength = downloadPathPrefixLength(relativePath);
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
																			"1", ApiAlert.NOT_FOUND.code, null, false, content));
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
												"1", null, parent.getAbsolutePath(), false, content));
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
										"1", null, file.getAbsolutePath(), false, content));
						continue;
					}
					if(!parent.isDirectory() || !parent.canWrite()) {
						sLog.warn("Could not write file: " + file.getAbsolutePath());
						mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
										"9", null, file.getAbsolutePath(), false, content));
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
										"0", null, file.getAbsolutePath(), true, content));
						createdDirectory.put(key, file);
					}
					if(hasDesignTemplate(content)) {
						File design_template_file = new File(file, "design_template.zip");
						sLog.info("design_template found: " + design_template_file.getAbsolutePath());
						Veltaria.client().get_syncpoints_contents_design_template(content.syncpoint_id, content.id,
																				design_template_file, true)
								.subscribe(response -> {
											sLog.debug("get_syncpoints_contents_design_template: onNext: " + response);
											if(response.isSuccessful() && response.entity() != null
													&& response.entity() != null) {
												try {
													if (!StringUtils.equals(content.design_template.hash,
															Files.hash((File)response.entity(), Hashing.sha1()).toString())) {
														mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
																		"1", response.code(), file.getAbsolutePath(), file.isDirectory(), content));
														file.delete();
														return;
													}
												} catch(IOException e) {
													sLog.warn("Failure: downloaded file hash code unchecked");
												}
												sLog.debug("Success: get_syncpoints_contents_design_template: " + file.getAbsolutePath());
												mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
														"0", response.code(), file.getAbsolutePath(), file.isDirectory(), content));
											}
											else {
												mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
														"1", response.code(), file.getAbsolutePath(), file.isDirectory(), content));
												processErrorResponse(sLog, response, "get_syncpoints_contents_design_template", relative_path);
											}
										}, throwable -> {
											sLog.error("Error: get_syncpoints_contents_design_template: " + relative_path, throwable);
											mApp.saveOperationHistory(newOperationHistory(ApiOperation.DOWNLOAD, mApp.session.id,
															"9", null, file.getAbsolutePath(), file.isDirectory(), content));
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

	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	private boolean hasDesignTemplate(Content folder) {
		return folder != null && folder.design_template != null && StringUtils.isNotBlank(folder.design_template.hash);
	}


	private OperationHistory newOperationHistory(ApiOperation operation, UUID session_id, String result, Integer code,
												 String local_path, boolean is_directory, Content content) {
		return new OperationHistory(operation, session_id, new Date(), result, code,
				local_path, is_directory, content);
	}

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

}
