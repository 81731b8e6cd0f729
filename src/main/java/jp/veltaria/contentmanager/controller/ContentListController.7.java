package jp.veltaria.contentmanager.controller;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.SortEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import jfxtras.scene.control.LocalTimeTextField;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.api.response.AdhocBrowsingResponse;
import jp.veltaria.api.response.SyncpointsContentsResponse;
import jp.veltaria.api.response.SyncpointsResponse;
import jp.veltaria.api.response.UsersSyncpointsResponse;
import jp.veltaria.app.def.ApiAlert;
import jp.veltaria.contentmanager.def.ApiOperation;
import jp.veltaria.contentmanager.util.OrderNumberComparator;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import rx.functions.Action1;

public class ContentListController extends BaseContentController {
	private static final Log sLog = LogFactory.getLog(ContentListController.class);

	/** UK: syncpoint_id, V: Syncpoint */
	public final Map<String, Syncpoint> mSyncpointMap = new HashMap<>();

	/** UK: syncpoint_id, content_id; V: Content */
	public final Map<String, Map<String, Content>> mSyncpointContentsMap = new HashMap<>();

	final Map<String, Map<String, String>> mSyncpointFolderMap = new HashMap<>();

	final Map<String, Map<String, Set<String>>> mSyncpointFolderChildrenMap = new HashMap<>();

	Content mCurrentContent;

	private final ObservableList<Content> mVisibleContentList = FXCollections.observableArrayList();
	private final Stack<Content> mBreadcrumb = new Stack<>();

	private void handleRenameResponse(final Content c, final String name, final String content_path, final Response r) {
		sLog.debug("put_syncpoints_contents: onNext: " + r);
		try {
			if(!r.isSuccessful() || r.entity() == null || ((SyncpointsContentsResponse) r.entity()).body == null
					|| ((SyncpointsContentsResponse) r.entity()).body.contents == null) {
				c.title = name;
				mApp.saveOperationHistory(newOperationHistory(ApiOperation.RENAME, mApp.session.id, "1", r.code(), null, c.content_type == ContentType.FOLDER, c));

				if(r.code() == 409) {
					sLog.error(String.format("post_syncpoints_contents_body: conflict: %d:%s", r.code(), content_path));
					Platform.runLater(() -> mApp.showDialog(ApiAlert.CONFLICT).ifPresent(b -> reloadContentList(true)));
				} else {
					processErrorResponse(sLog, r, "put_syncpoints_content", content_path);
				}
				return;
			}

			final Content content = (Content) ((SyncpointsContentsResponse) r.entity()).body.contents.get(0);
			sLog.debug("Success: put_syncpoints_contents: " + content.content_path);

			mApp.saveOperationHistory(newOperationHistory(ApiOperation.RENAME, mApp.session.id, "0", r.code(), null, c.content_type == ContentType.FOLDER, content));

			// update the renamed content in mSyncpointContentsMap
			mSyncpointContentsMap.get(content.syncpoint_id).put(content.id, content);
		} finally {
			Platform.runLater(() -> {
				mApp.hideProgress();
				refreshView();
			});
		}
	}

	private void handleAdhocUrlError(final Content c, final Throwable throwable) {
		try {
			sLog.error("Error: post_syncpoints_contents_adhoc_browsing: ", throwable);
			mApp.saveOperationHistory(newOperationHistory(ApiOperation.ADHOC_URL, mApp.session.id, "9", null, null, c.content_type == ContentType.FOLDER, null));
		} finally {
			mApp.hideProgressInUiThread();
		}
	}

	private void handleAdhocUrlResponse(final Content c, final Response r) {
		sLog.debug("post_syncpoints_contents_adhoc_browsing: onNext: " + r);
		try {
			if(!r.isSuccessful() || r.entity() == null || ((AdhocBrowsingResponse) r.entity()).body == null) {
				mApp.saveOperationHistory(newOperationHistory(ApiOperation.ADHOC_URL, mApp.session.id, "1", r.code(), null, c.content_type == ContentType.FOLDER, c));
				processErrorResponse(sLog, r, "post_syncpoints_contents_adhoc_browsing", "");
				return;
			}

			final String url = ((AdhocBrowsingResponse) r.entity()).body.url;
			sLog.debug("Success: post_syncpoints_contents_adhoc_browsing: " + url);

			mApp.saveOperationHistory(newOperationHistory(ApiOperation.ADHOC_URL, mApp.session.id, "0", r.code(), null, c.content_type == ContentType.FOLDER, c));

			Platform.runLater(() -> {
				final String text = c.title + SystemUtils.LINE_SEPARATOR + url;

				final TextArea field = new TextArea(text);
				field.setPrefWidth(960d);
				field.setPrefHeight(60d);
				field.setEditable(false);

				final Button clipboardButton = new Button("クリップボードにコピー");
				clipboardButton.setOnAction(e -> copyToClipboard(text, e));

				final Dialog<ButtonType> dialog = mApp.createDialog("公開URLを発行", new VBox(10d, new Node[]{field, clipboardButton}), ButtonType.CLOSE);
				dialog.setResizable(true);
				dialog.showAndWait();
			});

		} finally {
			Platform.runLater(() -> mApp.hideProgress());
		}
	}

	private void copyToClipboard(final String text, final ActionEvent e) {
		setTextToClipboard(text);
	}

	private void handleCreateFolderError(final String content_path, final Throwable throwable) {
		try {
			sLog.error(String.format("Error: post_syncpoints_contents_body: %s", content_path), throwable);
			mApp.saveOperationHistory(newOperationHistory(ApiOperation.CREATE_FOLDER, mApp.session.id, "9", null, null, true, null));
		} finally {
			mApp.hideProgressInUiThread();
		}
	}

	private void handleCreateFolderResponse(final String name, final String content_path, final Response r) {
		sLog.debug("post_syncpoints_contents_body: onNext: " + r);
		try {
			if(!r.isSuccessful() || r.entity() == null || ((SyncpointsContentsResponse) r.entity()).body == null
					|| ((SyncpointsContentsResponse) r.entity()).body.contents == null) {
				final Content c = new Content();
				c.title = name;
				c.content_path = content_path;

				if(r.code() == 409) {
					sLog.error(String.format("post_syncpoints_contents_body: conflict: %d:%s", r.code(), content_path));
					mApp.saveOperationHistory(newOperationHistory(ApiOperation.CREATE_FOLDER, mApp.session.id, "1", r.code(), null, true, c));
					Platform.runLater(() -> mApp.showDialog(ApiAlert.CONFLICT).ifPresent(b -> reloadContentList(true)));
				} else {
					mApp.saveOperationHistory(newOperationHistory(ApiOperation.CREATE_FOLDER, mApp.session.id, "1", r.code(), null, true, c));
					processErrorResponse(sLog, r, "post_syncpoints_contents_body", content_path);
				}
				return;
			}

			final Content content = (Content) ((SyncpointsContentsResponse) r.entity()).body.contents.get(0);
			sLog.debug("Success: post_syncpoints_contents_body: " + content.content_path);

			mApp.saveOperationHistory(newOperationHistory(ApiOperation.CREATE_FOLDER, mApp.session.id, "0", r.code(), null, true, content));

		} finally {
			Platform.runLater(() -> reloadContentList(true));
		}
	}

	@SuppressWarnings("unchecked")
	private void openFolderContentLater(@SuppressWarnings("rawtypes") final Action1 callback, final Content content) {
		Platform.runLater(() -> {
			openFolderContent(content, callback);
			mApp.hideProgressInUiThread();
		});
	}

	private void openBreadcrumbContent(final int index, final Content c, final ActionEvent e) {
		// remove any child of this breadcrumb
		for(int i = mBreadcrumb.size() - 1; i > index; i--) {
			mBreadcrumb.remove(i);
		}

		// open folder
		openFolderContent(c);
	}

	private void backToTopOnRefreshError(@SuppressWarnings("unused") final Throwable throwable) {
		backToTop();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void refreshViewWithCallback(final rx.functions.Action1 callback, @SuppressWarnings("unused") final List contentList) {
		Platform.runLater(() -> {
			refreshView(callback);
			mApp.hideProgress();
		});
	}

	@SuppressWarnings("unchecked")
	private void handleLoadCurrentContentError(@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		} else {
			backToTop();
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void handleLoadCurrentContentNext(final Action1 callbackOnNext, @SuppressWarnings("unused") final List contentList) {
		if(callbackOnNext != null) {
			callbackOnNext.call(mCurrentContent);
		}
	}

	@SuppressWarnings("unchecked")
	private static void logSyncpointsContentsResursivelyError(final String syncpoint_id, final String content_id, final boolean folderOnly,
			@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		sLog.error(String.format("Error: get_syncpoints_contents: %s:%s:%s", syncpoint_id, content_id, folderOnly), throwable);
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleSyncpointsContentsResursivelyResponse(final String syncpoint_id, final String content_id, final boolean folderOnly,
			@SuppressWarnings("rawtypes") final Action1 callbackOnNext, final Response r) {
		if(!r.isSuccessful() || r.entity() == null) {
			processErrorResponse(sLog, r, "get_syncpoints_contents", String.format("%s:%s:%s", syncpoint_id, content_id, folderOnly));
			return;
		}

		final List<Content> contentList = ((SyncpointsContentsResponse) r.entity()).body.contents;
		if(contentList != null) {
			// load to map
			putContentMap(contentList.get(0));
		}

		if(callbackOnNext != null) {
			callbackOnNext.call(contentList);
		}
	}

	@SuppressWarnings("unchecked")
	private static void logSyncpointsContentsChildrenError(final String syncpoint_id, final String content_id, final String since_id, final long limit,
			@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		sLog.error(String.format("Error: get_syncpoints_contents_children: %s:%s:%s:%d", syncpoint_id, content_id, since_id, limit), throwable);
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleSyncpointsContentsChildrenResponse(final String syncpoint_id, final String content_id, final String since_id, final long limit,
			final boolean currentThread,
			@SuppressWarnings("rawtypes") final Action1 callbackOnNext, @SuppressWarnings("rawtypes") final Action1 callbackOnError, final Response r) {
		if(!r.isSuccessful() || r.entity() == null) {
			processErrorResponse(sLog, r, "get_syncpoints_contents_children", String.format("%s:%s:%s:%d", syncpoint_id, content_id, since_id, limit));
			return;
		}

		final List<Content> contentList = ((SyncpointsContentsResponse) r.entity()).body.contents;
		if(contentList != null) {
			final Content parent = findContent(syncpoint_id, content_id);
			parent.children = contentList;

			// load to map
			putContentMap(parent);

			if(contentList.size() >= limit) {
				// load next children
				final String last_content_id = contentList.get(contentList.size() - 1).id;
				loadSyncpointsContentsChildren(syncpoint_id, content_id, last_content_id, limit, currentThread, callbackOnNext, callbackOnError);
				return;
			}

		}

		if(callbackOnNext != null) {
			callbackOnNext.call(contentList);
		}
	}

	private void backToTopOnParentError(@SuppressWarnings("unused") final Throwable throwable) {
		backToTop();
	}

	private void loadParentRecursivelyNext(final String syncpoint_id, final Content content) {
		if(content == null) {
			backToTop();
		} else if(StringUtils.isNotBlank(content.parent_id)) {
			loadSyncpointsContentParentRecursively(syncpoint_id, content.parent_id, true);
		} else {
			final Syncpoint s = mSyncpointMap.get(syncpoint_id);
			content.content_type = ContentType.SYNCPOINT;
			content.order_number = s.order_number;
		}
	}

	@SuppressWarnings("unchecked")
	private static void logLoadSyncpointsContentError(final String syncpoint_id, final String content_id, @SuppressWarnings("rawtypes") final Action1 callbackOnError,
			final Throwable throwable) {
		sLog.error(String.format("Error occurred on loadSyncpointsContent: %s:%s", syncpoint_id, content_id), throwable);
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleLoadSyncpointsContentResponse(final String syncpoint_id, final String content_id, @SuppressWarnings("rawtypes") final Action1 callbackOnNext,
			final Response r) {
		if(!r.isSuccessful() || r.entity() == null) {
			processErrorResponse(sLog, r, "get_syncpoints_contents", syncpoint_id + ":" + content_id);
			return;
		}

		Content content = null;
		final List<Content> contentList = ((SyncpointsContentsResponse) r.entity()).body.contents;
		if(contentList != null && contentList.size() == 1) {
			content = contentList.get(0);

			// load to map
			putContentMap(content);
		}

		if(callbackOnNext != null) {
			callbackOnNext.call(content);
		}
	}

	@SuppressWarnings("unchecked")
	private static void logLoadSyncpointsContentsError(final String syncpoint_id, final String since_id, final long limit,
			@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		sLog.error(String.format("Error: get_syncpoints_contents: %s:%s:%d", syncpoint_id, since_id, limit), throwable);
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleLoadSyncpointsContentsResponse(final String syncpoint_id, final String since_id, final long limit, final boolean currentThread,
			@SuppressWarnings("rawtypes") final Action1 callbackOnNext, @SuppressWarnings("rawtypes") final Action1 callbackOnError, final Response r) {
		if(!r.isSuccessful() || r.entity() == null) {
			processErrorResponse(sLog, r, "get_syncpoints_contents", String.format("%s:%s:%d", syncpoint_id, since_id, limit));
			return;
		}
		final List<Content> contentList = ((SyncpointsContentsResponse) r.entity()).body.contents;
		if(contentList != null) {
			// load to map
			putContentMap(syncpoint_id, contentList);

			if(contentList.size() >= limit) {
				// load next contents
				final String last_content_id = contentList.get(contentList.size() - 1).id;
				loadSyncpointsContents(syncpoint_id, last_content_id, limit, currentThread, callbackOnNext, callbackOnError);
				return;
			}
		}

		if(callbackOnNext != null) {
			callbackOnNext.call(contentList);
		}
	}

	@SuppressWarnings("unchecked")
	private static void logLoadSyncpointsError(@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		sLog.error("Error: get_users_syncpoints", throwable);
		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void handleLoadSyncpointsResponse(final Action1 callbackOnError, final Action1 callbackOnNext,
			final Response r) {
		if(!r.isSuccessful()) {
			processErrorResponse(sLog, r, "get_users_syncpoints", mApp.session.user_name);
			return;
		} else {
			final Set<String> syncpoint_ids = new HashSet<>(mSyncpointMap.keySet());

			final List<Syncpoint> syncpoints = ((UsersSyncpointsResponse) r.entity()).body.syncpoints;
			if(syncpoints != null) {
				syncpoints.stream().filter(s -> s != null).forEach(s -> {
					syncpoint_ids.remove(s.id);

					if(!mSyncpointMap.containsKey(s.id)) {
						mSyncpointMap.put(s.id, s);
						mSyncpointContentsMap.put(s.id, new HashMap<>());
						mSyncpointFolderMap.put(s.id, new HashMap<>());
						mSyncpointFolderChildrenMap.put(s.id, new HashMap<>());
					} else {
						if(s.updated.compareTo(mSyncpointMap.get(s.id).updated) <= 0) {
							return;
						}

						// update syncpoint and clear contents
						mSyncpointMap.put(s.id, s);
						clearContentMap(s.id);
					}
					final Content root = syncpointToContent(s);

					if(mApp.settings.loadAllContents) {
						// すべてのコンテンツを取得する(1000件ずつ)
						loadSyncpointsContents(s.id, "0", 1000l, true, list -> refreshAfterSyncpointLoad(s, root, (List) list), error -> logSyncpointContentsLoadError(callbackOnError, (Throwable) error));
					} else {
						// ルートコンテンツのみ登録
						mSyncpointContentsMap.get(s.id).put(root.id, root);
					}
				});

				// remove syncpoints missing from the response
				if(!syncpoint_ids.isEmpty()) {
					syncpoint_ids.stream().forEach(s_id -> removeContentMap(s_id));
				}
			}
		}

		if(callbackOnNext != null) {
			callbackOnNext.call(r);
		}
	}

	@SuppressWarnings("unchecked")
	private static void logSyncpointContentsLoadError(@SuppressWarnings("rawtypes") final Action1 callbackOnError, final Throwable throwable) {
		sLog.error("Error: get_syncpoints_contents", throwable);

		if(callbackOnError != null) {
			callbackOnError.call(throwable);
		}
	}

	@SuppressWarnings("rawtypes")
	private void refreshAfterSyncpointLoad(final Syncpoint s, final Content root, final List contents) {
		mSyncpointContentsMap.get(s.id).put(root.id, root);
		refreshView();
	}

	private void hideProgressOnReloadError(@SuppressWarnings("unused") final Throwable throwable) {
		mApp.hideProgressInUiThread();
	}

	private void reloadCurrentContent(@SuppressWarnings("unused") final Response r) {
		final String currentSyncpointId = (mCurrentContent != null ? mCurrentContent.syncpoint_id : null);
		final String currentContentId = (mCurrentContent != null ? mCurrentContent.id : null);

		if(currentSyncpointId == null || mSyncpointMap.get(currentSyncpointId) == null) {
			// if null, back to top
			backToTop();
		} else {
			// if not null, reload current folder
			try {
				loadCurrentContent(currentSyncpointId, currentContentId, true, null, null);
			} finally {
				Platform.runLater(() -> {
					refreshView();
					mApp.hideProgress();
				});
			}
		}
	}

	private void logSyncpointReloadError(final Syncpoint currentSyncpoint, final Throwable throwable) {
		sLog.error("Error: get_syncpoints: " + currentSyncpoint.id, throwable);
		mApp.hideProgressInUiThread();
	}

	private void handleReloadSyncpointResponse(final Syncpoint currentSyncpoint, final Response r) {
		if(!r.isSuccessful()) {
			if(r.code == 404) {
				// remove syncpoint and backToTop
				removeContentMap(currentSyncpoint.id);
				backToTop();
				return;
			} else {
				processErrorResponse(sLog, r, "get_syncpoints", currentSyncpoint.id);
				mApp.hideProgressInUiThread();
				return;
			}
		}

		if(((SyncpointsResponse) r.entity()).body.syncpoint != null
				&& ((SyncpointsResponse) r.entity()).body.syncpoint.updated.compareTo(currentSyncpoint.updated) > 0) {
			// 対象のSyncpointが更新されていた場合
			mSyncpointMap.put(currentSyncpoint.id, ((SyncpointsResponse) r.entity()).body.syncpoint);
			clearContentMap(currentSyncpoint.id);
			loadSyncpointsContentsResursively(currentSyncpoint.id, currentSyncpoint.contents_root_id, false, true, null, null);
			mSyncpointContentsMap.get(currentSyncpoint.id).put(currentSyncpoint.contents_root_id, syncpointToContent(((SyncpointsResponse) r.entity()).body.syncpoint));

			Platform.runLater(() -> refreshView());
		}

		if(!mSyncpointContentsMap.get(mCurrentContent.syncpoint_id).containsKey(mCurrentContent.id)) {
			backToTop();
			return;
		}

		mApp.hideProgressInUiThread();
	}

	private void hideProgressOnCurrentReloadError(@SuppressWarnings("unused") final Throwable throwable) {
		mApp.hideProgressInUiThread();
	}

	private void reloadCurrentContentCopy(@SuppressWarnings("unused") final Response r) {
		final String currentSyncpointId = (mCurrentContent != null ? mCurrentContent.syncpoint_id : null);
		final String currentContentId = (mCurrentContent != null ? mCurrentContent.id : null);

		if(currentSyncpointId == null || mSyncpointMap.get(currentSyncpointId) == null) {
			// if null, back to top
			backToTop();
		} else {
			// if not null, reload current folder
			try {
				loadCurrentContent(currentSyncpointId, currentContentId, true, null, null);
			} finally {
				Platform.runLater(() -> {
					refreshView();
					mApp.hideProgress();
				});
			}
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void downloadDesignTemplatesMenu(final List contents, final ActionEvent e) {
		downloadDesignTemplates(contents);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void downloadContentsMenu(final List contents, final ActionEvent e) {
		downloadContents(contents);
	}

	private void selectAllContentsMenu(final ActionEvent e) {
		selectAllContentsShortcut();
	}

	private void pasteContentsMenu(final ActionEvent e) {
		pasteContentsShortcut();
	}

	private void copyContentsMenu(final ActionEvent e) {
		copyContentsShortcut();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void deleteContentMenu(final List contents, final ActionEvent e) {
		createDeleteContentDialog(contents);
	}

	private void renameContentMenu(final Content content, final ActionEvent e) {
		createRenameContentDialog(content);
	}

	private static Void logParseTimeError(final Throwable e) {
		sLog.error("Error: parse time", e);
		return null; // return null in case of parse error
	}

	private static Void logParseDateError(final Throwable e) {
		sLog.error("Error: parse date", e);
		return null; // return null in case of parse error
	}

	@SuppressWarnings("rawtypes")
	private static void disableLocalTimeOnDateChange(final LocalTimeTextField localtime, @SuppressWarnings("unused") final ObservableValue observable,
			@SuppressWarnings("unused") final LocalDate oldValue, final LocalDate newValue) {
		localtime.setDisable(newValue == null);
	}

	private static void consumeNonDigitKey(final KeyEvent e) {
		if(!e.getCharacter().matches("[0-9]")) {
			e.consume(); // only allow [0-9]
		}
	}

	private void adhocUrlMenu(final Content content, final ActionEvent e) {
		createAdhocUrlDialog(content);
	}

	private void createFolderMenu(@SuppressWarnings("unused") final ActionEvent e) {
		createFolderDialog();
	}

	private void sortContentListView(final SortEvent<TableView<Content>> e) {
		if(e.getSource().getSortOrder().isEmpty()) {
			// if not sorted, execute sort
			mVisibleContentList.sort(new OrderNumberComparator());
		}
	}
}
