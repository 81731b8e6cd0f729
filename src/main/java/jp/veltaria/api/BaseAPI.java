/*
 * Declares an empty abstract class with no fields, constructors or methods of its own.
 */
package jp.veltaria.api;

public abstract class BaseAPI {
}
