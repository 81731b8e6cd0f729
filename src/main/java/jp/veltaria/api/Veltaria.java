/*
 * Static holder for one ClientAPI, built once at class load over a new ClientApiHttpClient;
 * client() returns that same instance every time.
 */
package jp.veltaria.api;

import jp.veltaria.api.http.ClientApiHttpClient;

public class Veltaria {

	private static final ClientAPI sClient = new ClientAPI(new ClientApiHttpClient());

	private Veltaria() {
	}

	public static ClientAPI client() {
		return sClient;
	}
}
