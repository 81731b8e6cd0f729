/*
 * Jackson stores each constant as its ordinal, NO_PROXY 0, DEFAULT 1, SPECIFIC 2, so reordering
 * changes saved values.
 */
package jp.veltaria.app.def;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum UseProxy {
    NO_PROXY, DEFAULT, SPECIFIC;

    @JsonValue
    public int getValue() {
        return ordinal();
    }

    /**
     * Unknown numbers such as 3 yield null rather than an exception.
     */
    @JsonCreator
    public static UseProxy fromValue(int value) {
        for (UseProxy item : values())
            if (item.getValue() == value) return item;
        return null;
    }
}
