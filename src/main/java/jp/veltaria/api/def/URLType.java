/*
 * URL kinds, each carrying an integer code; LINK carries 1.
 */
package jp.veltaria.api.def;

public enum URLType {
    LINK(1);

    public int type;

    URLType(int type) {
        this.type = type;
    }
}
