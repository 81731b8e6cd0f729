/*
 * Time-setting choices, each with a Japanese label that toString returns so lists display it
 * directly.
 */
package jp.veltaria.contentmanager.def;

public enum AdhocURLTime {
    EMPTY("設定しない"),
    NOW("現在時刻"),
    ADD("指定時間後"),
    SPECIFIC("指定時刻");

    public String text;
    private AdhocURLTime(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
