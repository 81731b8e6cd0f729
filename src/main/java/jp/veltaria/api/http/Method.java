/*
 * The four HTTP verbs; execute passes the constant's name to setRequestMethod.
 */
package jp.veltaria.api.http;

public enum Method {
	GET, POST, PUT, DELETE
}
