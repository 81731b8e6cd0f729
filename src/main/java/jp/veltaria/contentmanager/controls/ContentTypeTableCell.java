/*
 * Renders the content-type column of a table of Content rows as a centred icon. The icon is chosen
 * from the row's own Content object, not from the cell value passed in. Folders, URLs, syncpoints
 * and web archives map to fixed images, while files go through setFileIcon, which weighs MIME type
 * and title extension. Images are loaded once into static fields shared by every cell, and each
 * cell builds its VBox and ImageView once so that later updates only swap the image.
 */
package jp.veltaria.contentmanager.controls;

import com.google.common.io.Files;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.def.SyncpointType;
import jp.veltaria.api.model.Content;
import jp.veltaria.contentmanager.controller.ContentListController;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>テーブルのアイテムセルクラス（コンテンツタイプ列）
 *
 */
public class ContentTypeTableCell extends TableCell<Content, ContentType> {

	/**
	 * Loaded once at class initialisation and shared by every cell instance, so drawing a row
	 * never rereads an image; each path is looked up as an absolute classpath resource.
	 */
	private static final Image ICON_SYNCPOINT 
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/icon_syncpoint_26.png"));
	private static final Image ICON_MYCONTENTS 
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/icon_mycontents_26.png"));
	private static final Image ICON_FOLDER 
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/foldericon_24.png"));
	private static final Image ICON_FILE
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/DocumentBase-24.png"));
	private static final Image ICON_URL
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_url_24.png"));
	private static final Image ICON_WEBARCHIVE
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_webarchive_24.png"));
	private static final Image ICON_AUDIO
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_audio_24.png"));
	private static final Image ICON_CSV
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_csv_24.png"));
	private static final Image ICON_EXCEL
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_excel_24.png"));
	private static final Image ICON_HTML
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_html_24.png"));
	private static final Image ICON_IMAGE
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_image_24.png"));
	private static final Image ICON_KEYNOTE
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_keynote_24.png"));
	private static final Image ICON_NUMBERS
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_numbers_24.png"));
	private static final Image ICON_PAGES
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_pages_24.png"));
	private static final Image ICON_PDF
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_pdf_24.png"));
	private static final Image ICON_POWERPOINT
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_powerpoint_24.png"));
	private static final Image ICON_RAR
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_rar_24.png"));
	private static final Image ICON_TEXT
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_text_24.png"));
	private static final Image ICON_VIDEO
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_video_24.png"));
	private static final Image ICON_WORD
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_word_24.png"));
	private static final Image ICON_ZIP
		= new Image(ContentListController.class.getResourceAsStream("/images/contents/fileicon_zip_24.png"));
	
	/**
	 * Centres the icon; each cell creates its own container and installs it as the graphic in the
	 * constructor.
	 */
	VBox vBox = new VBox();
	ImageView imageView;
	
	/**
	 * The graphic is set here once and never replaced: updateItem changes only the image inside
	 * it, and clears that image for empty rows so a reused cell shows nothing.
	 */
	public ContentTypeTableCell() {	
		
		this.vBox.setAlignment(Pos.CENTER);
		this.imageView = new ImageView();
		this.vBox.getChildren().addAll(this.imageView);
		setGraphic(this.vBox);
	}

	@Override
	protected void updateItem(ContentType content_type, boolean empty) {
		// Calling super first keeps TableCell's item and empty state current before the icon is
		// chosen.
		super.updateItem(content_type, empty);

		// 行のユーザーデータを取得
		Content item = getTableRow().getItem();

		// The content_type parameter is not consulted; the choice rests on the row's Content, so
		// both the row item and its content_type must be present, otherwise the image is cleared.
		if(!empty && item != null && item.content_type != null) {
			// Branch order matters: the web archive MIME check is reached only when the type is
			// none of FILE, FOLDER or URL, so a FILE whose mime_type is syncboard/webarchive still
			// goes through setFileIcon.
			if(item.content_type == ContentType.FILE) {
				// ファイルの場合はmime_typeと拡張子に応じたアイコンを設定する
				setFileIcon(item);
			} else if(item.content_type == ContentType.FOLDER) {
				this.imageView.setImage(ICON_FOLDER);				
			} else if(item.content_type == ContentType.URL) {
				this.imageView.setImage(ICON_URL);				
			} else if("syncboard/webarchive".equals(item.mime_type)) {
				this.imageView.setImage(ICON_WEBARCHIVE);										
			} else if(item.content_type == ContentType.SYNCPOINT) {
				// Only PERSONAL gets the my-contents icon; any other syncpoint_type, null
				// included, gets the generic syncpoint icon.
				if(item.syncpoint_type == SyncpointType.PERSONAL) {
					// マイコンテンツの場合
					this.imageView.setImage(ICON_MYCONTENTS);					
				} else {
					// マイコンテンツ以外のシンクポイントの場合
					this.imageView.setImage(ICON_SYNCPOINT);					
				}
			}
		} else {
			this.imageView.setImage(null);
		}
	}

	/**
	 * Chooses the icon for a FILE item by testing top to bottom, first match wins. Both inputs are
	 * lowercased, so comparisons ignore case; a null mime_type stays null and fails every MIME
	 * test, leaving the choice to the extension.
	 */
	private void setFileIcon(Content item) {
		String mime_type = StringUtils.lowerCase(item.mime_type);
		// Guava returns the text after the last dot of the title's file name, or an empty string
		// when there is none, which matches no extension below.
		String file_ext = StringUtils.lowerCase(Files.getFileExtension(item.title));

		// An image MIME type outranks any extension: a title scan.pdf with mime image/PNG becomes
		// image/png here and shows the image icon, not the PDF one.
		if(StringUtils.startsWith(mime_type, "image/")) {
			this.imageView.setImage(ICON_IMAGE);
		} else if(StringUtils.equals(file_ext, "pdf")) {
			this.imageView.setImage(ICON_PDF);
		} else if(StringUtils.equals(file_ext, "zip") || StringUtils.equals(file_ext, "cbz")) {
			// Comic-book archives share the archive icons, cbz with zip and cbr with rar.
			this.imageView.setImage(ICON_ZIP);					
		} else if(StringUtils.equals(file_ext, "rar") || StringUtils.equals(file_ext, "cbr")) {
			this.imageView.setImage(ICON_RAR);
		} else if(StringUtils.startsWith(mime_type, "audio/")) {
			this.imageView.setImage(ICON_AUDIO);
		} else if(StringUtils.startsWith(mime_type, "video/")) {
			this.imageView.setImage(ICON_VIDEO);
		} else if(StringUtils.equals(mime_type, "text/csv")) {
			// text/csv and text/html must be tested before the broader text/ prefix, or both would
			// get the plain text icon.
			this.imageView.setImage(ICON_CSV);
		} else if(StringUtils.equals(mime_type, "text/html")) {
			this.imageView.setImage(ICON_HTML);
		} else if(StringUtils.startsWith(mime_type, "text/")) {
			this.imageView.setImage(ICON_TEXT);
		} else if(StringUtils.equals(file_ext, "doc") || StringUtils.equals(file_ext, "docx")) {
			// Office and iWork formats are matched by extension alone, so a .docx whose MIME type
			// starts with text/ has already taken the text icon above.
			this.imageView.setImage(ICON_WORD);
		} else if(StringUtils.equals(file_ext, "xls") || StringUtils.equals(file_ext, "xlsx")) {
			this.imageView.setImage(ICON_EXCEL);
		} else if(StringUtils.equals(file_ext, "ppt") || StringUtils.equals(file_ext, "pptx")) {
			this.imageView.setImage(ICON_POWERPOINT);
		} else if(StringUtils.equals(file_ext, "key")) {
			this.imageView.setImage(ICON_KEYNOTE);
		} else if(StringUtils.equals(file_ext, "pages")) {
			this.imageView.setImage(ICON_PAGES);
		} else if(StringUtils.equals(file_ext, "numbers")) {
			this.imageView.setImage(ICON_NUMBERS);
		} else {
			// Fallback for anything unmatched, such as a title with no extension and no recognised
			// MIME type.
			this.imageView.setImage(ICON_FILE);
		}
	}

}
