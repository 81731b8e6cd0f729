/*
 * Pairs HTTP status codes with header and content text for alert dialogs; BaseController's
 * processErrorResponse picks five of these constants by comparing status literals, not by reading
 * the code field.
 */
package jp.veltaria.app.def;

public enum ApiAlert {
    BAD_REQUEST(400, "エラー", "未定義のエラーが発生しました。"),
    UNAUTHORIZED(401, "エラー", "認証が切れました。"),
    FORBIDDEN(403, "エラー", "権限がありません。同期ポイントを更新してください。"),
    NOT_FOUND(404, "エラー", "コンテンツが存在しません。"),
    METHOD_NOT_ALLOWED(405, "エラー", "未対応のリクエストです。"),
    CONFLICT(409, "エラー", "同名のコンテンツが存在します。"),
    GONE(410, "エラー", "コンテンツが利用できません。"),
    DISK_FULL(413, "エラー", "利用容量が足りません。"),
    INTERNAL_SERVER_ERROR(500, "エラー", "サーバでエラーが発生しました"),
    SERVICE_TEMPORARY_UNAVAILABLE(503, "エラー", "サービスは一時的に使用できません。");

    public int code;
    public String headerText;
    public String contentText;

    ApiAlert(int code, String headerText, String contentText) {
        this.code = code;
        this.headerText = headerText;
        this.contentText = contentText;
    }
}
