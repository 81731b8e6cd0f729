/*
 * Link-file formats whose toString returns the display label instead of the constant name.
 */
package jp.veltaria.app.def;

public enum URLLinkFormat {
    URL(".urlファイル (Windows)"),
    WEBLOC(".weblocファイル（Mac）");
    public String text;

    URLLinkFormat(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
