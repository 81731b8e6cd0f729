package jp.veltaria.contentmanager.controller;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.common.base.CharMatcher;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.VBox;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.def.URLType;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.ServiceParameters;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.api.response.FileRepositoryResponse;
import jp.veltaria.api.response.SyncpointsContentsResponse;
import jp.veltaria.api.util.FileNameUtils;
import jp.veltaria.app.def.ApiAlert;
import jp.veltaria.app.dialog.ProgressDialog;
import jp.veltaria.contentmanager.def.ApiOperation;
import jp.veltaria.contentmanager.def.AppScene;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ContentListController extends BaseContentController {

	private static final Log sLog = LogFactory.getLog(ContentListController.class);

	private ServiceParameters service_parameters;

	public final Map<String, Syncpoint> mSyncpointMap = new HashMap<>();

	public final Map<String, Map<String, Content>> mSyncpointContentsMap = new HashMap<>();

	final Map<String, Map<String, String>> mSyncpointFolderMap = new HashMap<>();	// KEY: Syncpoint.id -> (KEY: Content.content_path -> VALUE: Content.id)

	final Map<String, Map<String, Set<String>>> mSyncpointFolderChildrenMap = new HashMap<>();

	Content mCurrentContent;

	/**
	 * Excludes拡張子に従って除外正規表現を生成する。
	 */
	private String createExcludePattern() {
		String patterns = mApp.settings.excludePatterns;
		if (StringUtils.isBlank(patterns)) return null;
		CharMatcher regexChar = CharMatcher.anyOf("\\+.{}()[]^$-|/");
		StringBuilder sb = new StringBuilder();
		char previous = '\n';
		int n = patterns.length();
		for (int i = 0; i < n; i++) {
			char current = patterns.charAt(i);
			if (current == '\\') sb.append('\\');	// 拡張子文字列中の'\'をエスケープする。
			if (regexChar.matches(current)) {
				sb.append('\\').append(current);
				previous = current;
			} else if (current == '*') {
				if (previous == '\\') sb.append("\\*");
				else sb.append(".*");
				previous = current;
			} else if (current == '?') {
				if (previous == '\\') sb.append("\\?");
				else sb.append(".");
				previous = current;
			} else if (current == '\r') {	// ignored.
			} else if (current == '\n' && i+1 < n) {
				sb.append('|');
			} else {
				sb.append(current);
				previous = current;
			}
		}
		if (sb.length() > 0) sb = sb.insert(0, '(').append(')');
		return sb.toString();
	}

	/**
	 * ファイルをコンテントへアップロードする。
	 * @param syncpoint_id 対象シンクポイントのID。
	 * @param content_id 対象の親コンテントID。
	 * @param fileMap ファイル名（プラットフォームによらないサラの区切り"/"での相対パス）とファイルまたはフォルダへのマップ。
	 * @param rejectIfExist ファイルが既に存在した場合に上書き保存しないオプション。
	 */
	@SuppressWarnings("unused")
	private void startUpload(final String syncpoint_id, final String content_id, final Map<String, File> fileMap, boolean rejectIfExist) {
		sLog.info(String.format("startUpload: %s %s %d %s", syncpoint_id, content_id, fileMap.size(), rejectIfExist));
		Task<Object> worker = new Task<Object>() {
			@SuppressWarnings("null")

			protected Object call() throws Exception {
				Map<String, Content> contentsMap = mSyncpointContentsMap.get(syncpoint_id);
				Map<String, String> folderMap = mSyncpointFolderMap.get(syncpoint_id);
				Map<String, Set<String>> folderChildrenMap = mSyncpointFolderChildrenMap.get(syncpoint_id);
				File tmpDir = makeUploadTmpDir();
				try {
					long i = 0;
					long max = fileMap.size();
					for (Map.Entry<String, File> entry : fileMap.entrySet()) {
						if (isCancelled()) {
							sLog.info("Cancel uploadTask");
							return null;
						}
						String key = entry.getKey();
						File orig_file = entry.getValue();
						if (orig_file == null) continue;
						String orig_filename = FileNameUtils.getNormalizedName(orig_file);

						boolean pdfConvert = isPDFConvert(key);
						String name = getUploadName(key);
						String content_path = mCurrentContent.content_path + "/" + name;

						i++;
						String display_path = StringUtils.replace(name, "/", SystemUtils.FILE_SEPARATOR);
						sLog.info(String.format("(%d / %d) %s", i, max, display_path));
						updateProgress(i, max);
						updateMessage(String.format(" %5d / %d :   %s", i, max, display_path));

						Content parent = null;
						if (StringUtils.contains(name, "/")) {
							String parent_path = StringUtils.substringBeforeLast(content_path, "/");
							String parent_id = folderMap.get(parent_path);
							if (parent_id != null) {
								parent = contentsMap.get(parent_id);
							}
							if (parent == null) {
								sLog.warn("Failure: Parent folder not found: " + content_path);
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "1", ApiAlert.NOT_FOUND.code, orig_file.getAbsolutePath(), orig_file.isDirectory(), null));
								continue;
							}
						}
						String parent_folder_id = (parent != null) ? parent.id : content_id;
						Set<String> brotherList= folderChildrenMap.get(parent_folder_id);

						if (brotherList == null) {
							loadSyncpointsContentsChildren(syncpoint_id, parent_folder_id, "0", 1000, true, null, null);
							brotherList = folderChildrenMap.get(parent_folder_id);
						}
						Content sameName = brotherList.stream().map(child_id -> (Content)contentsMap.get(child_id))
								.filter(brother -> StringUtils.equals(brother.title, orig_filename) ||
									(isURLLinkFile(orig_filename) && StringUtils.equals(brother.title, Files.getNameWithoutExtension(orig_filename))))
								.findAny().orElse(null);

						if (sameName != null) {
							Content sameNamePDF = null;
							if (pdfConvert) {
								sameNamePDF = brotherList.stream().map(child_id -> (Content)contentsMap.get(child_id))
										.filter(brother -> StringUtils.equals(brother.title, FileNameUtils.replaceFileExtension(orig_filename, "pdf")))
										.findAny().orElse(null);
							}

							if (rejectIfExist && (!pdfConvert || sameNamePDF != null)) {
								// already exists.
								sLog.info("Reject: already exists: " + content_path);
								continue;
							}

							if (sameName.content_type == ContentType.FILE && orig_file.isDirectory() ||
								sameName.content_type == ContentType.FOLDER && orig_file.isFile()) {
								// Folder & File conflict.
								deleteContent(sameName, true);
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "1", ApiAlert.CONFLICT.code,
										orig_file.getAbsolutePath(), true, sameName));
							} else if (sameName.content_type == ContentType.FOLDER && orig_file.isDirectory()) {
								// already exists.
								sLog.info("Skip: already exists: " + content_path);
								continue;
							} else if (mApp.settings.urlLinkConvert && isURLLinkFile(orig_filename)) {
								if (StringUtils.equals(getURLFromLinkFile(orig_file), sameName.resource)) {
									// already exists.
									sLog.info("Skip: already exists: " + content_path);
									continue;
								} else {
									deleteContent(sameName, true);
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "1", ApiAlert.CONFLICT.code,
											orig_file.getAbsolutePath(), true, sameName));
								}
							} else if (StringUtils.equals(sameName.body_sha1, Files.hash(orig_file, Hashing.sha1()).toString()) && !pdfConvert) {
								sLog.info("Skip: already exists: " + content_path);
								continue;
							}
						}

						String filename;
						File file;
						if (isPDFConvert(key)) {
							filename = FileNameUtils.replaceFileExtension(orig_filename, "pdf");
							String converter = key.substring(key.indexOf('<', 1) + 1, key.length() - 1);
							String orig_file_path = orig_file.getAbsolutePath();
							String pdf_path = tmpDir.getAbsolutePath() + SystemUtils.FILE_SEPARATOR + filename;
							String converting_result = mApp.execPowerShell(converter, orig_file_path, pdf_path);
							file = new File(pdf_path);
							if (StringUtils.isBlank(converting_result) || !file.canRead()) {
								sLog.warn("Failure: PDF converting is failed: " + pdf_path);
								Content c = new Content();
								c.title = filename;
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "9", null, orig_file_path, false, c));
								continue;
							}
						} else {
							filename = orig_filename;
							file = orig_file;
						}

						Action1<Response<SyncpointsContentsResponse>> actionOnNext = (Response<SyncpointsContentsResponse> r) -> {
							sLog.debug("post_syncpoints_contents_body: onNext: " + r.code());
							if (r.isSuccessful() && r.entity() != null && r.entity().body != null && r.entity().body.contents != null) {
								Content content = r.entity().body.contents.get(0);
								if (content.content_type == ContentType.FILE) {
									if (!isPDFConvert(key)) {
										try {
											if (!StringUtils.equals(content.body_sha1, Files.hash(file, Hashing.sha1()).toString())) {
												mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "1", r.code(),
														file.getAbsolutePath(), file.isDirectory(), content));
												file.delete();
												return;
											}
										} catch (IOException e) {
											sLog.warn("Failure: uploaded file hash code unchecked.");
										}
									}
								} else if (content.content_type == ContentType.URL) {
								}
								sLog.info("Success: uploaded: " + content.content_path);
								mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "0", r.code(),
										file.getAbsolutePath(), file.isDirectory(), content));
								contentsMap.put(content.id, content);

								folderChildrenMap.get(parent_folder_id).add(content.id);

								if (content.content_type == ContentType.FOLDER) {
									folderMap.put(content.content_path, content.id);
								}
							} else {
								sLog.error("post_syncpoints_contents_body: error: " + r.code() + ": " + content_path);
								if (r.code() == 401) {
									sLog.error("post_syncpoints_contents_body: unauthorized: " + r.code());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "1", r.code(), file.getAbsolutePath(), file.isDirectory(), null));
									Platform.runLater(() -> {mApp.showDialog(ApiAlert.UNAUTHORIZED).ifPresent(buttonType -> mApp.changeScene(AppScene.LOGIN));});
									cancel();
								} else if (r.code() == 403) {
									sLog.error("post_syncpoints_contents_body: forbidden: " + r.code());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "1", r.code(), file.getAbsolutePath(), file.isDirectory(), null));
									Platform.runLater(() -> mApp.showDialog(ApiAlert.FORBIDDEN));
									cancel();
								} else if (r.code() == 409) {
									sLog.error("post_syncpoints_contents_body: conflict: " + r.code());
									Content c = new Content();
									c.title = filename;
									c.content_path = content_path;
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "1", r.code(), file.getAbsolutePath(), file.isDirectory(), c));
								} else if (r.code() == 413) {
									sLog.error("post_syncpoints_contents_body: disk_full: " + r.code());
									mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "1", r.code(), file.getAbsolutePath(), file.isDirectory(), null));
									Platform.runLater(() -> mApp.showDialog(ApiAlert.DISK_FULL));
									cancel();
								}
							}
						};
						Action1<Throwable> actionOnError = (Throwable throwable) -> {
							sLog.error("Error: post_syncpoints_contents_body: " + content_path, throwable);
							mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "9", null, file.getAbsolutePath(), file.isDirectory(), null));
							cancel();
						};

						if (!file.canRead()) {
							sLog.warn("Could not read file: " + file.getAbsolutePath());
							mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "9", null, file.getAbsolutePath(), file.isDirectory(), null));
						} else if (file.isDirectory()) {
							Veltaria.client()
								.post_syncpoints_contents_body(syncpoint_id, parent_folder_id, file, rejectIfExist, true)
								.subscribe(actionOnNext, actionOnError);
						} else {
							if (mApp.settings.urlLinkConvert && isURLLinkFile(filename)) {
								String url = getURLFromLinkFile(file);
								if (StringUtils.isNotBlank(url)) {
									Veltaria.client()
										.post_syncpoints_contents_body(syncpoint_id, parent_folder_id, Files.getNameWithoutExtension(filename), url, URLType.LINK, true)
										.subscribe(actionOnNext, actionOnError);
									continue;
								}
							}
							if (file.length() > mSyncpointMap.get(syncpoint_id).storage_available_size.longValueExact()) {
								Platform.runLater(() -> mApp.showDialog("アップロード失敗", "空き容量が不足しています。"));
								cancel();
								return null;
							}
							if (file.length() < service_parameters.upload_filesize_limit.longValueExact()) {
								Veltaria.client()
									.post_syncpoints_contents_body(syncpoint_id, parent_folder_id, file, rejectIfExist, true)
									.subscribe(actionOnNext, actionOnError);
							} else {
								// Large files go to the file repository first, then are registered by file key.
								Veltaria.client()
									.post_file_repository(file, true)
									.subscribe(
										(Response<FileRepositoryResponse> r) -> {
											sLog.debug("post_file_repository: onNext: " + r);
											if (r.isSuccessful() && r.entity() != null && r.entity().body != null && r.entity().body.file != null) {
												String file_key = r.entity().body.file;
												sLog.debug("Success: post_file_repository: " + file_key);
												Veltaria.client()
													.post_syncpoints_contents_body(syncpoint_id, parent_folder_id, file_key, filename, rejectIfExist, true)
													.subscribe(actionOnNext, actionOnError);
											} else {
												mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "1", r.code(), file.getAbsolutePath(), file.isDirectory(), null));
												processErrorResponse(sLog, r, "post_file_repository", content_path);
											}
										},
										(throwable) -> {
											sLog.error("Error: post_file_repository: " + content_path, throwable);
											mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id, "9", null, file.getAbsolutePath(), file.isDirectory(), null));
											cancel();
										});
							}
						}
					}
				} finally {
					Observable.create((Subscriber<? super Object> subscriber) -> {
						if (tmpDir != null) {
							try {
								Thread.sleep(3000);	// 3 secs.
							} catch (InterruptedException e) {
							}
							File[] children = tmpDir.listFiles();
							if (children != null && children.length > 0) {
								Arrays.asList(children).stream().forEach(f -> f.delete());
							}
							tmpDir.delete();
						}
					}).subscribeOn(Schedulers.io())
					.subscribe();
				}

				return null;
			}
		};
		ProgressDialog dlg = new ProgressDialog(worker);
		dlg.setResizable(true);
		VBox vbox = (VBox)dlg.getDialogPane().getContent();
		vbox.setPrefSize(500, 100);
		dlg.setHeaderText("アップロード中...");
		dlg.setOnHidden(event -> _lambda$startUpload$169(worker, event));
		dlg.getDialogPane().getButtonTypes().add(new ButtonType("中止", ButtonBar.ButtonData.CANCEL_CLOSE));

		Thread th = new Thread(worker);
		th.setDaemon(true);
		th.start();
	}


	private boolean isURLLinkFile(String filename) {
		String ext = Files.getFileExtension(filename);
		return StringUtils.equalsIgnoreCase(ext, "url") ||
			StringUtils.equalsIgnoreCase(ext, "website") ||
			StringUtils.equalsIgnoreCase(ext, "webloc");
	}

	private String getURLFromLinkFile(File file) {
		try {
			String ext = Files.getFileExtension(FileNameUtils.getNormalizedName(file));
			if (StringUtils.equalsIgnoreCase(ext, "url") || StringUtils.equalsIgnoreCase(ext, "website")) {
				List<String> lines = Files.readLines(file, Charset.forName("Windows-31J"));
				if (lines != null) {
					return lines.stream()
						.filter(s -> StringUtils.startsWith(s, "URL="))
						.map(s -> StringUtils.trim(StringUtils.substring(s, StringUtils.indexOf(s, "=") + 1)))
						.findAny().orElse(null);
				}
			} else if (StringUtils.equalsIgnoreCase(ext, "webloc")) {
				NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(file);
				return rootDict.objectForKey("URL").toString();
			}
		} catch (Exception e) {
			sLog.warn("Error: Cannot read url file: " + file.getAbsolutePath());
		}
		return null;
	}

	private String getPDFNameWithConverter(String converter, String filename) {
		return FileNameUtils.replaceFileExtension(filename, "pdf") + "<" + converter + ">";
	}

	private boolean isPDFConvert(String key) {
		return key.endsWith(">") && key.indexOf('<') > 0;
	}

	private String getUploadName(String key) {
		return isPDFConvert(key) ? key.substring(0, key.indexOf('<')) : key;
	}

}
