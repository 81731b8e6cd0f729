package jp.veltaria.api.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class EncodeUtils {

	private EncodeUtils() {
	}

	// application/x-www-form-urlencoded (spaces as "+")
	public static String formencode(String s) {
		return URLEncoder.encode(StringUtils.defaultString(s), StandardCharsets.UTF_8);
	}

	// path segments, query values and headers (spaces as "%20")
	public static String urlencode(String s) {
		return formencode(s).replace("+", "%20");
	}
}
