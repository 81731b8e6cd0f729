/*
 * Two syncpoint kinds, PERSONAL and SHARED, as plain enum constants.
 */
package jp.veltaria.api.def;

public enum SyncpointType {
    PERSONAL, SHARED
}
