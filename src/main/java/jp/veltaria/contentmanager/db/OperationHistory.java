/*
 * Maps one row of the operation_histories table through ORMLite annotations, recording an API
 * operation with its session, time, result code and an optional local path. The remaining columns
 * copy a Content object's fields, so the row keeps the content's state as it was at the time of
 * the operation. The full constructor fills those columns through setContent, which callers can
 * also invoke on their own.
 */
package jp.veltaria.contentmanager.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.model.Content;
import jp.veltaria.contentmanager.def.ApiOperation;

/**
 * <p>オペレーション履歴データクラス
 *
 */
@DatabaseTable(tableName = "operation_histories")
public class OperationHistory {
	
	/** 処理結果 */
	// 0：成功
	public static final String RESULT_SUCCESS = "0";
	// 1：失敗
	public static final String RESULT_FAILURE = "1";
	// 9：エラー
	public static final String RESULT_ERROR = "9";

	/** オペレーション履歴ID */
	@DatabaseField(generatedId = true)
	public long operation_history_id;
	
	/** オペレーション */
	@DatabaseField(canBeNull = false)
	public ApiOperation operation;
	
	/** セッションID */
	@DatabaseField(canBeNull = false)
	public UUID session_id;
	
	/** 操作日時 */
	@DatabaseField(canBeNull = false)
	public Date operation_date;
	
	/** 処理結果 */
	@DatabaseField(canBeNull = false)
	public String result;

	/** 結果コード */
	@DatabaseField
	public Integer result_code;

	/** ローカルパス */
	@DatabaseField
	public String local_path;
	
	/** ディレクトリフラグ */
	@DatabaseField
	public boolean is_directory;	
	
	// 以下、Contentクラスのフィールドと同一
	@DatabaseField
	public String content_id;
	/**
	 * Content.id is stored as content_id; the other columns keep Content's field names, so
	 * setContent copies them one for one.
	 */
	@DatabaseField
	public BigDecimal version;
	@DatabaseField
	public String syncpoint_id;
	@DatabaseField
	public ContentType content_type;	
	@DatabaseField
	public String parent_id;
	@DatabaseField
	public String title;
	@DatabaseField
	public String description;
	@DatabaseField
	public String content_path;
	@DatabaseField
	public String mime_type;
	@DatabaseField
	public BigDecimal content_length;
	@DatabaseField
	public String body_sha1;
	@DatabaseField
	public String body_hash;
	@DatabaseField
	public BigDecimal body_updated;
	@DatabaseField
	public String resource;
	@DatabaseField
	public BigDecimal expiration_from;
	@DatabaseField
	public BigDecimal expiration_to;
	/**
	 * Boxed, so a null from Content stays null in the table, unlike the primitive is_directory
	 * above, which defaults to false.
	 */
	@DatabaseField
	public Boolean is_cooperate_app;
	@DatabaseField
	public BigDecimal preview_created;
	@DatabaseField
	public BigDecimal order_number;
	@DatabaseField
	public String mixed_field;
	@DatabaseField
	public BigDecimal created;
	@DatabaseField
	public BigDecimal updated;
	
	/**
	 * <p>パラメータ無しのコンストラクター
	 * 
	 */
	public OperationHistory() {
	}

	/**
	 * <p>コンストラクター
	 * 
	 * @param operation
	 * @param session_id
	 * @param operation_date
	 * @param result
	 * @param result_code
	 * @param local_path
	 * @param is_directory
	 * @param content
	 */
	public OperationHistory(ApiOperation operation, UUID session_id, Date operation_date, String result,
			Integer result_code, String local_path, boolean is_directory, Content content) {
		// operation, session_id, operation_date and result are declared canBeNull = false, so
		// ORMLite rejects an insert if any of them is null; result_code and local_path may be left
		// null.
		this.operation = operation;
		this.session_id = session_id;
		this.operation_date = operation_date;
		this.result = result;
		this.result_code = result_code;
		this.local_path = local_path;
		this.is_directory = is_directory;
		// The content columns are filled last, through the same method used for later updates.
		this.setContent(content);
	}

	/**
	 * Contentクラスのインスタンスの値をセットする
	 * 
	 * @param content
	 */
	public void setContent(Content content) {
		// A null content is ignored, leaving every content column as it was, which is null on a
		// new instance; a non-null content overwrites all of them, copying nulls as well.
		if(content != null) {
			this.content_id = content.id;
			this.version = content.version;
			this.syncpoint_id = content.syncpoint_id;
			this.content_type = content.content_type;	
			this.parent_id = content.parent_id;
			this.title = content.title;
			this.description = content.description;
			this.content_path = content.content_path;
			this.mime_type = content.mime_type;
			this.content_length = content.content_length;
			this.body_sha1 = content.body_sha1;
			this.body_hash = content.body_hash;
			this.body_updated = content.body_updated;
			this.resource = content.resource;
			this.expiration_from = content.expiration_from;
			this.expiration_to = content.expiration_to;
			this.is_cooperate_app = content.is_cooperate_app;
			this.preview_created = content.preview_created;
			this.order_number = content.order_number;
			this.mixed_field = content.mixed_field;
			this.created = content.created;
			this.updated = content.updated;
		}
	}
}
