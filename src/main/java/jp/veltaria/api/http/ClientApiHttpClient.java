/*
 * Creates request builders that copy the client's current timeouts. The session overload takes the
 * server URL from the session and adds its access and secret tokens as headers, which addHeader
 * drops when null.
 */
package jp.veltaria.api.http;

import jp.veltaria.api.model.Session;

public class ClientApiHttpClient {

	private static final String HEADER_ACCESS_TOKEN = "X-ACCESS-TOKEN";
	private static final String HEADER_SECRET_TOKEN = "X-SECRET-TOKEN";

	// milliseconds
	private int connectTimeout = 30 * 1000;
	private int readTimeout = 5 * 60 * 1000;

	/**
	 * Affects only requests created afterwards, since each builder copies the values.
	 */
	public void setTimeout(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public ApiHttpRequestCreator request(String serverURL, Method method, String path) {
		// Plain concatenation with no separator added, so the URL or the path must supply the
		// slash.
		return new ApiHttpRequestCreator(serverURL + path, method, connectTimeout, readTimeout);
	}

	public ApiHttpRequestCreator request(Session session, Method method, String path) {
		return request(session.server_url, method, path)
				.addHeader(HEADER_ACCESS_TOKEN, session.access_token)
				.addHeader(HEADER_SECRET_TOKEN, session.secret_token);
	}
}
