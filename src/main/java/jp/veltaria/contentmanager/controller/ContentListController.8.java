package jp.veltaria.contentmanager.controller;
import com.google.common.collect.Lists;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.WindowEvent;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.ServiceParameters;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.api.response.ServiceParametersResponse;
import jp.veltaria.contentmanager.controls.ContentTypeTableCell;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentListController extends BaseContentController {

    private static final Log sLog = LogFactory.getLog(ContentListController.class);

    @FXML
    private TableView<Content> mContentListView;

    private ServiceParameters service_parameters;

    public final Map<String, Syncpoint> mSyncpointMap = new HashMap<>();
    public final Map<String, Map<String, Content>> mSyncpointContentsMap = new HashMap<>();
    final Map<String, Map<String, String>> mSyncpointFolderMap = new HashMap<>();
    final Map<String, Map<String, Set<String>>> mSyncpointFolderChildrenMap = new HashMap<>();
    Content mCurrentContent;
    private final ObservableList<Content> mVisibleContentList = FXCollections.observableArrayList();


    private TableRow createRow(TableView table) {
        TableRow<Content> row = new TableRow<>();
        row.setOnMouseClicked(event -> onRowClicked(row, event));
        ContextMenu menu = new ContextMenu();
        menu.getItems().add(new MenuItem());  // placeholder; the items are rebuilt when the menu is shown
        row.setContextMenu(menu);
        menu.setOnShowing(event -> onContextMenuShowing(row, menu, event));
        row.setOnDragDetected(event -> onRowDragDetected(row, event));
        row.setOnDragOver(event -> onRowDragOver(row, event));
        row.setOnDragDropped(event -> onRowDragDropped(row, event));
        row.setOnDragExited(event -> onRowDragExited(row, event));
        return row;
    }

    private void onRowDragExited(TableRow row, DragEvent event) {
        handleContentDragExited(event, (Content) row.getItem());
    }

    private void onRowDragDropped(TableRow row, DragEvent event) {
        handleContentDragDropped(event, (Content) row.getItem());
    }

    private void onRowDragOver(TableRow row, DragEvent event) {
        handleContentDragOver(event, row.getIndex());
    }

    private void onRowDragDetected(TableRow row, MouseEvent event) {
        handleContentDragDetected(event, (Content) row.getItem());
    }

    private void onContextMenuShowing(TableRow row, ContextMenu menu, WindowEvent event) {
        final Content content = (Content) row.getItem();
        sLog.debug("ContextMenu: " + content);
        if (mCurrentContent == null) {
            menu.getItems().clear();
            final List<Content> contentList = new ArrayList<>();
            ObservableList<Content> contents = mContentListView.getSelectionModel().getSelectedItems();
            if (content == null) {
                if (contents.size() > 0) {
                    contentList.addAll(contents);
                }
            } else {
                if (contents.contains(content)) {
                    contentList.addAll(contents);
                } else {
                    mContentListView.getSelectionModel().select(content);
                    contentList.add(content);
                }
            }
            if (!contentList.isEmpty()) {
                menu.getItems().addAll(
                        downloadContentMenuItem(contentList)
                        , downloadDesignTemplateMenuItem(contentList)
                        , new SeparatorMenuItem());
            }
            menu.getItems().add(selectAllContentsMenuItem());
        } else if (content == null) {
            menu.getItems().setAll(createFolderMenuItem());
            List<MenuItem> editItems = new ArrayList<>();
            if (isSelectAllContentsAvailable()) {
                editItems.add(selectAllContentsMenuItem());
            }
            if (isDeleteContentsAvailable()) {
                editItems.add(deleteContentMenuItem(mContentListView.getSelectionModel().getSelectedItems()));
            }
            if (isCutOrCopyContentsAvailable()) {
                editItems.add(copyContentsMenuItem());
            }
            if (isPasteContentsAvailable()) {
                editItems.add(pasteContentsMenuItem());
            }
            if (!editItems.isEmpty()) {
                menu.getItems().add(new SeparatorMenuItem());
                menu.getItems().addAll(editItems);
            }
        } else {
            final ObservableList<Content> contents = mContentListView.getSelectionModel().getSelectedItems();
            if (contents != null && contents.size() > 1) {
                final List<Content> contentList = new ArrayList<>(contents);
                menu.getItems().setAll(
                        downloadContentMenuItem(contentList)
                        , new SeparatorMenuItem()
                        , selectAllContentsMenuItem()
                        , deleteContentMenuItem(contentList)
                        , copyContentsMenuItem()
                );
                boolean onlyFolder = true;
                for (Content c : contents) {
                    if (c.content_type != ContentType.FOLDER && c.content_type != ContentType.SYNCPOINT) {
                        onlyFolder = false;
                        break;
                    }
                }
                if (onlyFolder) {
                    menu.getItems().add(1, downloadDesignTemplateMenuItem(contents));
                }
            } else {
                mContentListView.getSelectionModel().select(content);
                menu.getItems().setAll(downloadContentMenuItem(Lists.newArrayList(content)));
                switch (content.content_type) {
                    case SYNCPOINT:
                    case FOLDER:
                        menu.getItems().add(downloadDesignTemplateMenuItem(Lists.newArrayList(content)));
                        break;
                    case URL:
                    case FILE:
                        menu.getItems().add(adhocUrlMenuItem(content));
                        break;
                }
                menu.getItems().addAll(
                        new SeparatorMenuItem()
                        , renameContentMenuItem(content)
                        , new SeparatorMenuItem()
                        , selectAllContentsMenuItem()
                        , deleteContentMenuItem(Lists.newArrayList(content))
                        , copyContentsMenuItem()
                );
            }
            if (isPasteContentsAvailable()) {
                menu.getItems().add(pasteContentsMenuItem());
            }
        }
    }

    private void onRowClicked(TableRow row, MouseEvent event) {
        handleContentClicked(event, (Content) row.getItem());
    }

    private void onListContextMenuShowing(ContextMenu listMenu, WindowEvent event) {
        sLog.debug("ListContextMenu");
        listMenu.getItems().setAll(
                createFolderMenuItem()
        );
        if (isPasteContentsAvailable()) {
            listMenu.getItems().addAll(
                    new SeparatorMenuItem()
                    , pasteContentsMenuItem()
            );
        }
    }

    private void onListDragDropped(DragEvent event) {
        handleContentDragDropped(event, null);
    }

    private void onListDragOver(DragEvent event) {
        handleContentDragOver(event, -1);
    }

    private void onListDragDetected(MouseEvent event) {
        handleContentDragDetected(event, null);
    }

    private ObservableValue updatedCellValue(TableColumn.CellDataFeatures cellData) {
        return new ReadOnlyStringWrapper(formatDateInEpochSecond(((Content)cellData.getValue()).updated));
    }

    private ObservableValue createdCellValue(TableColumn.CellDataFeatures cellData) {
        return new ReadOnlyStringWrapper(formatDateInEpochSecond(((Content)cellData.getValue()).created));
    }

    private static ObservableValue titleCellValue(TableColumn.CellDataFeatures cellData) {
        return new ReadOnlyStringWrapper(((Content)cellData.getValue()).title);
    }

    private static TableCell createTypeCell(TableColumn column) {
        return new ContentTypeTableCell();
    }

    private void onServiceParametersError(Throwable throwable) {
        sLog.error("Error: service get_service_parameters", throwable);
        mApp.createAlertDialog(throwable).showAndWait();
        mApp.hideProgressInUiThread();
    }

    private void onServiceParametersResponse(Response response) {
        if (!response.isSuccessful()) {
            processErrorResponse(sLog, response, "get_service_parameters", mApp.session.server_url);
            return;
        }
        service_parameters = ((ServiceParametersResponse) response.entity).body;
        sLog.debug(String.format("%s parameters: %s", mApp.session.server_url, service_parameters));
        if (mApp.settings.loadAllContents) {
            mApp.loadSessionContents(mApp.session.id, mSyncpointMap, mSyncpointContentsMap, mSyncpointFolderMap, mSyncpointFolderChildrenMap);
        }
        loadSyncpoints(
                response1 -> onSyncpointsLoaded(response1),
                throwable -> onSyncpointsError(throwable)
        );
    }

    private void onSyncpointsError(Throwable throwable) {
        mApp.hideProgressInUiThread();
    }

    private void onSyncpointsLoaded(Response response) {
        refreshView();
        mApp.hideProgressInUiThread();
    }

    private void onSearchChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        boolean empty = StringUtils.isEmpty(newValue);
        String search = empty ? null : Normalizer.normalize(newValue, Normalizer.Form.NFKC).toLowerCase();
        if (mCurrentContent == null) {
            Collection<Syncpoint> syncpoints = mSyncpointMap.values();
            if (syncpoints == null || syncpoints.isEmpty()) return;
            List<Content> filtered = syncpoints
                    .parallelStream()
                    .filter(syncpoint -> empty || searchContains(syncpoint.name, search))
                    .map(syncpoint -> syncpointToContent(syncpoint))
                    .collect(Collectors.toList());
            mVisibleContentList.setAll(filtered);
        } else {
            List<Content> contents = findChildContents(mCurrentContent.syncpoint_id, mCurrentContent.id, false);
            if (contents == null || contents.isEmpty()) return;
            List<Content> filtered = contents
                    .parallelStream()
                    .filter(content -> empty || searchContains(content.title, search)
                            || searchContains(content.description, search)
                            || (content.tags != null && content.tags.stream().anyMatch(tag -> searchContains(tag, search)))
                    )
                    .collect(Collectors.toList());
            mVisibleContentList.setAll(filtered);
        }
        sortContentListView();
    }

}
