/*
 * Names file and folder operations with Japanese labels; toString isn't overridden, so read labels
 * from text.
 */
package jp.veltaria.contentmanager.def;

public enum ApiOperation {

    UPLOAD("アップロード"),
    DOWNLOAD("ダウンロード"),
    RENAME("名前変更"),
    DELETE("削除"),
    COPY("コピー"),
    MOVE("移動"),
    SORT("並び替え"),
    CREATE_FOLDER("フォルダ作成"),
    ADHOC_URL("公開URL発行"),

    ;

    public String text;
    private ApiOperation(String text) {
        this.text = text;
    }
}
