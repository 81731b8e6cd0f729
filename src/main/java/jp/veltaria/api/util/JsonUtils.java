/*
 * Wraps one shared Jackson ObjectMapper, set to ignore unknown properties, for converting to and
 * from JSON. No method here throws on bad input. Serializing logs an error and returns null, and
 * parsing blank or invalid text returns null, so callers must check results for null.
 */
package jp.veltaria.api.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonUtils {

	private static final Log sLog = LogFactory.getLog(JsonUtils.class);

	private static final ObjectMapper sMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private JsonUtils() {
	}

	public static String toJson(Object object) {
		try {
			return sMapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			sLog.error("toJson: " + e.getMessage());
			return null;
		}
	}

	// "k1", "v1", "k2", "v2", ... -> {"k1":"v1","k2":"v2",...}
	public static String toJson(String... keyValuePairs) {
		Map<String, String> map = new LinkedHashMap<>();
		// The loop stops while a pair is still complete, so an odd trailing key is dropped:
		// ("a","1","b") gives {"a":"1"}. A repeated key keeps the later value.
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			map.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		return toJson((Object) map);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return fromJson(json, sMapper.constructType(clazz));
	}

	public static <T> T fromJson(String json, TypeReference<T> type) {
		return fromJson(json, sMapper.constructType(type));
	}

	private static <T> T fromJson(String json, JavaType type) {
		// Blank or null text returns null without calling Jackson.
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			return sMapper.readValue(json, type);
		} catch (JsonProcessingException e) {
			sLog.debug("fromJson: " + e.getMessage());
			return null;
		}
	}
}
