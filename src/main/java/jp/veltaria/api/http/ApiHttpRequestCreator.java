/*
 * Builds one HTTP request over HttpURLConnection and runs it as an RxJava Observable. Callers add
 * headers and set at most one body, where the last body setter wins, then call subscribe.
 * subscribe defers execute until subscription, on the io scheduler by default. execute writes the
 * body and reads the status, then either streams a 2xx body into a file or reads the text and
 * parses it into the requested type. Each subscription opens a new connection, so one creator can
 * be subscribed again.
 */
package jp.veltaria.api.http;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jp.veltaria.api.util.FileNameUtils;
import jp.veltaria.api.util.JsonUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

public class ApiHttpRequestCreator {

	private static final Log sLog = LogFactory.getLog(ApiHttpRequestCreator.class);

	private final String url;
	private final Method method;
	private final int connectTimeout;
	private final int readTimeout;
	private final Map<String, String> headers = new LinkedHashMap<>();

	// a request body: bytes (form, json, empty) or a file sent as multipart/form-data
	private String contentType;
	/**
	 * setBody and multipartBody keep at most one of body and multipartFile non-null; with neither
	 * set, execute sends no body.
	 */
	private byte[] body;
	private File multipartFile;

	/**
	 * Package-private: ClientApiHttpClient.request builds it from base URL plus path and its
	 * current timeouts.
	 */
	ApiHttpRequestCreator(String url, Method method, int connectTimeout, int readTimeout) {
		this.url = url;
		this.method = method;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * A null value adds no header, so a session missing a token sends none. A repeated name
	 * replaces the earlier value but keeps its first position.
	 */
	public ApiHttpRequestCreator addHeader(String name, String value) {
		if (value != null) {
			headers.put(name, value);
		}
		return this;
	}

	// keys and values are already form-encoded
	public ApiHttpRequestCreator formBody(Map<String, String> params) {
		// Joined in map iteration order: a→1, b→2 gives "a=1&b=2". An empty map gives an empty
		// body that still carries the form content type.
		String form = params.entrySet().stream()
				.map(e -> e.getKey() + "=" + e.getValue())
				.collect(Collectors.joining("&"));
		return setBody("application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
	}

	public ApiHttpRequestCreator jsonBody(String json) {
		return setBody("application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	public ApiHttpRequestCreator multipartBody(File file) {
		this.contentType = null;
		this.body = null;
		this.multipartFile = file;
		return this;
	}

	public ApiHttpRequestCreator emptyBody() {
		// No Content-Type is set, but execute still opens the output stream and writes zero bytes.
		return setBody(null, new byte[0]);
	}

	private ApiHttpRequestCreator setBody(String contentType, byte[] body) {
		this.contentType = contentType;
		this.body = body;
		this.multipartFile = null;
		return this;
	}

	public <T> Observable<Response<T>> subscribe(TypeReference<T> type) {
		return subscribe(type, Schedulers.io());
	}

	// a null scheduler runs the request on the subscribing thread
	public <T> Observable<Response<T>> subscribe(TypeReference<T> type, Scheduler scheduler) {
		// fromCallable runs execute once per subscription. An IOException reaches onError, while a
		// non-2xx status is emitted as a normal Response.
		return on(Observable.fromCallable(() -> execute(type, null)), scheduler);
	}

	public Observable<Response<File>> subscribe(File file) {
		return subscribe(file, Schedulers.io());
	}

	// a successful body is saved to the file; a null scheduler runs the request on the subscribing thread
	public Observable<Response<File>> subscribe(File file, Scheduler scheduler) {
		return on(Observable.fromCallable(() -> execute(null, file)), scheduler);
	}

	private static <R> Observable<R> on(Observable<R> observable, Scheduler scheduler) {
		return scheduler != null ? observable.subscribeOn(scheduler) : observable;
	}

	@SuppressWarnings("unchecked")
	private <T> Response<T> execute(TypeReference<T> type, File file) throws IOException {
		sLog.debug(method + " " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method.name());
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setUseCaches(false);
		// Headers go on first, so the Content-Type set below for a byte or multipart body
		// overrides a caller's Content-Type header.
		headers.forEach(conn::setRequestProperty);
		if (body != null) {
			if (contentType != null) {
				conn.setRequestProperty("Content-Type", contentType);
			}
			// Output must be enabled before getOutputStream, even for a zero-length body.
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		} else if (multipartFile != null) {
			writeMultipart(conn);
		}

		// This sends the request and blocks for the status; connection or timeout failures throw
		// here.
		int code = conn.getResponseCode();
		sLog.debug(method + " " + url + ": " + code);
		boolean successful = code >= 200 && code < 300;

		// Only a 2xx download is written to the file; any other status falls through and returns
		// the error text with a null entity.
		if (file != null && successful) {
			// getAbsoluteFile gives a relative name such as "a.pdf" the working directory as
			// parent, so the directories can be created.
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				Files.createDirectories(parent.toPath());
			}
			try (InputStream in = conn.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				// Removes the partly written file before rethrowing, so a failed download leaves
				// no truncated copy.
				Files.deleteIfExists(file.toPath());
				throw e;
			}
			return new Response<>(code, (T) file, null);
		}

		// The error stream can be null when the server sends no error body; readText then returns
		// "".
		String text = readText(successful ? conn.getInputStream() : conn.getErrorStream());
		if (file != null) {
			return new Response<>(code, null, text);
		}
		// For String the raw text is returned; otherwise fromJson yields null on blank or
		// unparseable text, so even a 2xx response can carry a null entity while body keeps the
		// text.
		T entity = type.getType() == String.class ? (T) text : JsonUtils.fromJson(text, type);
		return new Response<>(code, entity, text);
	}

	private void writeMultipart(HttpURLConnection conn) throws IOException {
		// A fresh random boundary per request; its 32 hex digits make a clash with the file bytes
		// unlikely.
		String boundary = "----VeltariaBoundary" + UUID.randomUUID().toString().replace("-", "");
		// the browsers' escaping of a quoted file name
		String filename = FileNameUtils.getNormalizedName(multipartFile)
				.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
		byte[] head = ("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n"
				+ "\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setDoOutput(true);
		// The declared length must match the bytes written exactly. The boundary is 52 characters,
		// so the tail is 4 + 52 + 4 = 60 bytes. If the file's size changes before the copy, the
		// write fails.
		conn.setFixedLengthStreamingMode(head.length + multipartFile.length() + tail.length);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(head);
			Files.copy(multipartFile.toPath(), out);
			out.write(tail);
		}
	}

	/**
	 * Closes the stream and decodes it as UTF-8 whatever charset the response declares.
	 */
	private static String readText(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
