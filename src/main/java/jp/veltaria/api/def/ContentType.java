/*
 * Enumerates four content kinds: FILE, FOLDER, URL and SYNCPOINT.
 */
package jp.veltaria.api.def;

public enum ContentType {
    FILE, FOLDER, URL, SYNCPOINT
}
