package jp.veltaria.api.http;

public class Response<T> {

	public int code;

	public T entity;

	private String body;

	public Response(int code, T entity, String body) {
		this.code = code;
		this.entity = entity;
		this.body = body;
	}

	public int code() {
		return code;
	}

	public T entity() {
		return entity;
	}

	public boolean isSuccessful() {
		return code >= 200 && code < 300;
	}

	// the response body as text (null for a file saved by a successful download)
	public String body() {
		return body;
	}
}
