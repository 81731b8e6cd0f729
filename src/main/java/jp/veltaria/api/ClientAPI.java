/*
 * Wraps a set of HTTP endpoints as RxJava Observables: top page and version, login and session
 * calls, service parameters, a user's syncpoints, and reading, uploading, copying, moving,
 * renaming, deleting, ordering and previewing syncpoint contents. Each call builds a path with
 * String.format, opens a request on the shared ClientApiHttpClient, optionally adds headers or a
 * form, JSON, multipart or empty body, then subscribes either with a TypeReference for a parsed
 * response or with a File as the download target. Calls before login pass a server URL, while
 * authenticated calls pass a Session, mostly the one stored by session(). That method must
 * therefore run before any call that reads the stored session. Most endpoints pair a public
 * overload taking boolean currentThread with an overload taking a Scheduler, and only the second
 * one builds the request.
 */
package jp.veltaria.api;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.veltaria.api.def.URLType;
import jp.veltaria.api.http.ApiHttpRequestCreator;
import jp.veltaria.api.http.ClientApiHttpClient;
import jp.veltaria.api.http.Method;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Session;
import jp.veltaria.api.response.AdhocBrowsingResponse;
import jp.veltaria.api.response.ClientResponse;
import jp.veltaria.api.response.FileRepositoryResponse;
import jp.veltaria.api.response.ServiceParametersResponse;
import jp.veltaria.api.response.SyncpointsContentsResponse;
import jp.veltaria.api.response.SyncpointsResponse;
import jp.veltaria.api.response.UsersSessionResponse;
import jp.veltaria.api.response.UsersSyncpointsResponse;
import jp.veltaria.api.util.EncodeUtils;
import jp.veltaria.api.util.FileNameUtils;
import jp.veltaria.api.util.JsonUtils;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Holds one HTTP client, one default scheduler and one current session, and session() replaces the
 * session in place and returns this so calls can be chained.
 */
public class ClientAPI extends BaseAPI {

	public ClientApiHttpClient getHttpApiClient() {
		return httpApiClient;
	}
	
	/**
	 * Every request in this class goes through this client, including timeout changes from
	 * setTimeout.
	 */
	private ClientApiHttpClient httpApiClient; 
	/**
	 * Passed to subscribe whenever a caller asks for currentThread == false.
	 */
	private Scheduler scheduler;
	/**
	 * Null until session() is called, and read by every authenticated call except
	 * get_users_session, which takes its session as an argument.
	 */
	private Session session;
	
	public ClientAPI(ClientApiHttpClient httpApiClinet) {
		// Defaults to the RxJava io scheduler, so background calls run on that pool unless another
		// scheduler is supplied.
		this(httpApiClinet, Schedulers.io());
	}
	
	public ClientAPI(ClientApiHttpClient httpApiClinet, Scheduler scheduler) {
		this.httpApiClient = httpApiClinet;
		this.scheduler = scheduler;
	}
	
	public void setTimeout(int connectionTimeout, int readTimeout) {
		// Passes both values straight to the HTTP client, which affects every later request from
		// this instance.
		this.httpApiClient.setTimeout(connectionTimeout, readTimeout);
	}
	
	public ClientAPI session(Session session) {
		this.session = session;
		return this;
	}
	
	/*
	 * get the top page
	 */
	public Observable<Response<String>> top(String serverURL) {
		// Addressed by server URL rather than session, so it can be called before any login, and
		// it uses the one-argument subscribe without a scheduler.
		return httpApiClient
				.request(serverURL, Method.GET, "/")
				.subscribe(new TypeReference<String>(){});
	}
	
	/*
	 * get the version from the given path
	 */
	public Observable<Response<String>> version(String serverURL, String path) {
		return httpApiClient
				.request(serverURL, Method.GET, path)
				.subscribe(new TypeReference<String>(){});
	}

	/*
	 * for download only
	 */
	public Observable<Response<File>> download(String serverURL, String path, File file) {
		// Hands the target File to subscribe, so the Observable emits a File response instead of a
		// parsed body.
		return httpApiClient
				.request(serverURL, Method.GET, path)
				.subscribe(file);
	}
	
	/*
	 * post an user login
	 */
	public Observable<Response<String>> post_users_login(
			String serverURL,
			String username, String password) {
		
		// LinkedHashMap keeps insertion order, so the form fields are sent in exactly the order
		// they are put.
		Map<String, String> params = new LinkedHashMap<>();
		// Adds a form field named _method with the value POST alongside the actual POST method.
		params.put("_method", "POST");
		// Both the bracketed field names and the values are form-encoded before they go into the
		// map.
		params.put(EncodeUtils.formencode("data[User][username]"), EncodeUtils.formencode(username));
		params.put(EncodeUtils.formencode("data[User][password]"), EncodeUtils.formencode(password));
		// The remember flag is always sent as the literal 0, with only its key encoded.
		params.put(EncodeUtils.formencode("data[User][remember]"), "0");
		
		// Unlike top and version, this passes an explicit null scheduler to subscribe.
		return httpApiClient
				.request(serverURL, Method.POST, "/users/login")
				.formBody(params)
				.subscribe(new TypeReference<String>(){}, null);
	}
	
	/*
	 * get a session by an user login
	 */
	public Observable<Response<UsersSessionResponse>> post_users_session(String serverURL, String username, String password) {
		
		// The user name is URL-encoded before it becomes a path segment.
		String path = String.format("/api/users/%s/session", EncodeUtils.urlencode(username));
		
		// No session exists yet, so the request is addressed by server URL and the password
		// travels as the single JSON field password.
		return httpApiClient
				.request(serverURL, Method.POST, path)
				.jsonBody(JsonUtils.toJson("password", password))
				.subscribe(new TypeReference<UsersSessionResponse>(){});
	}

	/*
	 * get the state of an existing session
	 */
	@AuthenticationRequired
	public Observable<Response<ClientResponse>> get_users_session(Session session) {
		
		// Uses the session argument for both the user name and the request, not the session stored
		// by session().
		String path = String.format("/api/users/%s/session", EncodeUtils.urlencode(session.user_name));
		
		return httpApiClient
				.request(session, Method.GET, path)
				.subscribe(new TypeReference<ClientResponse>(){});
	}
	
	/*
	 * get the service parameters
	 */
	@AuthenticationRequired
	public Observable<Response<ServiceParametersResponse>> get_service_parameters(boolean currentThread) {
		// currentThread true passes null to the Scheduler overload, and false passes the instance
		// scheduler; every later boolean overload follows the same rule.
		return get_service_parameters(currentThread ? null : scheduler);
	}
	
	/*
	 * get the service parameters
	 */
	@AuthenticationRequired
	public Observable<Response<ServiceParametersResponse>> get_service_parameters(Scheduler subscribeOn) {
		
		// Unlike the other Scheduler overloads, this one is public, so callers may supply any
		// scheduler or null directly.
		String path = "/api/service/parameters";
		
		return httpApiClient
				.request(session, Method.GET, path)
				.subscribe(new TypeReference<ServiceParametersResponse>(){}, subscribeOn);
	}
	
	/*
	 * get a user's syncpoint list
	 */
	@AuthenticationRequired
	public Observable<Response<UsersSyncpointsResponse>> get_users_syncpoints(boolean currentThread) {
		return get_users_syncpoints(currentThread ? null : scheduler);
	}
	
	/*
	 * get a user's syncpoint list
	 */
	@AuthenticationRequired
	private Observable<Response<UsersSyncpointsResponse>> get_users_syncpoints(Scheduler subscribeOn) {
		
		// The user name comes from the stored session and is formatted into the path as is.
		String path = String.format("/api/users/%s/syncpoints", this.session.user_name);
		
		return httpApiClient
				.request(this.session, Method.GET, path)
				.subscribe(new TypeReference<UsersSyncpointsResponse>(){}, subscribeOn);
	}
	
	/*
	 * get a syncpoint's information
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsResponse>> get_syncpoints(String syncpoint_id, boolean currentThread) {
		return get_syncpoints(syncpoint_id, currentThread ? null : scheduler);
	}
	
	/*
	 * get a syncpoint's information
	 */
	@AuthenticationRequired
	private Observable<Response<SyncpointsResponse>> get_syncpoints(String syncpoint_id, Scheduler subscribeOn) {
		
		// The syncpoint id fills the single path placeholder, for example s1 gives
		// /api/syncpoints/s1.
		String path = String.format("/api/syncpoints/%s", syncpoint_id);
		
		return httpApiClient
				.request(this.session, Method.GET, path)
				.subscribe(new TypeReference<SyncpointsResponse>(){}, subscribeOn);
	}
	
	/*
	 * get a syncpoint's content list
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents(String syncpoint_id, String since_id, long limit, boolean currentThread) {
		// Delegates with a null query, which the builder below treats as blank, so no query
		// parameter is added.
		return get_syncpoints_contents(syncpoint_id, null, since_id, limit, currentThread);
	}
	
	/*
	 * get a syncpoint's content list
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents(String syncpoint_id, String query, String since_id, long limit, boolean currentThread) {
		return get_syncpoints_contents(syncpoint_id, query, since_id, limit, currentThread ? null : scheduler);
	}
	
	/*
	 * get a syncpoint's content list
	 */
	@AuthenticationRequired
	private Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents(String syncpoint_id, String query, String since_id, long limit, Scheduler subscribeOn) {
		
		// since_id and limit are always present, for example s1, 0 and 50 give
		// /api/syncpoints/s1/contents?since_id=0&limit=50.
		String path = String.format("/api/syncpoints/%s/contents?since_id=%s&limit=%d", syncpoint_id, since_id, limit);
		// A null, empty or whitespace-only query is skipped; any other query is URL-encoded and
		// appended as &query=.
		if (StringUtils.isNotBlank(query)) {
			path = path + "&query=" + EncodeUtils.urlencode(query);
		}
		
		return httpApiClient
				.request(this.session, Method.GET, path)
				.subscribe(new TypeReference<SyncpointsContentsResponse>(){}, subscribeOn);
	}
	
	/*
	 * get a syncpoint's content list
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents(String syncpoint_id, String content_id, boolean currentThread) {
		// Both flags are passed as false, so this lists one content with no query string.
		return get_syncpoints_contents(syncpoint_id, content_id, false, false, currentThread ? null : scheduler);
	}
	
	/*
	 * get a syncpoint's content list
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents(String syncpoint_id, String content_id, boolean recursive, boolean folderOnly, boolean currentThread) {
		return get_syncpoints_contents(syncpoint_id, content_id, recursive, folderOnly, currentThread ? null : scheduler);
	}
	
	/*
	 * get a syncpoint's content list
	 */	
	@AuthenticationRequired
	private Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents(String syncpoint_id, String content_id, boolean recursive, boolean folderOnly, Scheduler subscribeOn) {
		
		// Addresses a single content inside the syncpoint instead of the since_id and limit
		// listing.
		String path = String.format("/api/syncpoints/%s/contents/%s", syncpoint_id, content_id);
		
		StringBuilder sb = new StringBuilder();
		if (recursive) {
			sb.append("recursive");
		}
		if (folderOnly) {
			// The ampersand is added only when recursive already wrote something, so both flags
			// give recursive&folderonly.
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append("folderonly");
		}
		
		// With neither flag the path stays bare; with only folderOnly it ends ?folderonly.
		if (sb.length() > 0) {
			path = path + "?" + sb.toString();
		}
		
		return httpApiClient
				.request(this.session, Method.GET, path)
				.subscribe(new TypeReference<SyncpointsContentsResponse>(){}, subscribeOn);
	}
	
	/*
	 * get a syncpoint content's children list
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents_children(String syncpoint_id, String content_id, String since_id, long limit, boolean currentThread) {
		return get_syncpoints_contents_children(syncpoint_id, content_id, since_id, limit, currentThread ? null : scheduler);
	}
	
	/*
	 * get a syncpoint content's children list
	 */
	@AuthenticationRequired
	private Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents_children(String syncpoint_id, String content_id, String since_id, long limit, Scheduler subscribeOn) {
		
		// For example s1, c9, 0 and 100 give
		// /api/syncpoints/s1/contents/c9/children?since_id=0&limit=100.
		String path = String.format("/api/syncpoints/%s/contents/%s/children?since_id=%s&limit=%d", syncpoint_id, content_id, since_id, limit);
		
		return httpApiClient
				.request(this.session, Method.GET, path)
				.subscribe(new TypeReference<SyncpointsContentsResponse>(){}, subscribeOn);
	}
	
	/*
	 * get a syncpoint content's body
	 */
	@AuthenticationRequired
	public Observable<Response<File>> get_syncpoints_contents_body(String syncpoint_id, String content_id, File file, boolean currentThread) {
		return get_syncpoints_contents_body(syncpoint_id, content_id, file, currentThread ? null : scheduler);
	}
	
	/*
	 * get a syncpoint content's body
	 */
	@AuthenticationRequired
	private Observable<Response<File>> get_syncpoints_contents_body(String syncpoint_id, String content_id, File file, Scheduler subscribeOn) {
		
		// The content body is streamed into the caller's File, as in download.
		String path = String.format("/api/syncpoints/%s/contents/%s/body", syncpoint_id, content_id);
		
		return httpApiClient
				.request(this.session, Method.GET, path)
				.subscribe(file, subscribeOn);
	}

	/*
	 * upload a file
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(String syncpoint_id, String content_id, File file, boolean rejectIfExists, boolean currentThread) {
		return post_syncpoints_contents_body(syncpoint_id, content_id, file, rejectIfExists, currentThread ? null : scheduler);
	}
	
	/*
	 * upload a file
	 */
	@AuthenticationRequired
	private Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(String syncpoint_id, String content_id, File file,
			boolean rejectIfExists, Scheduler subscribeOn) {
		
		// Routes to the shared builder with only file set, leaving file_key, file_name, target
		// ids, url and urlType null and move false.
		return post_syncpoints_contents_body(syncpoint_id, content_id, file, null, null, rejectIfExists, null, false, null, null, subscribeOn);
	}
	
	/*
	 * add a file by content reference
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(String syncpoint_id,
			String content_id, String file_key, String file_name, boolean rejectIfExists, boolean currentThread) {
		return post_syncpoints_contents_body(syncpoint_id, content_id, file_key, file_name, rejectIfExists, currentThread ? null : scheduler);
	}
	
	/*
	 * add file by content reference
	 */
	@AuthenticationRequired
	private Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(String syncpoint_id,
			String content_id, String file_key, String file_name, boolean rejectIfExists, Scheduler subscribeOn) {
		
		// Passes no File, so the builder picks the file_key branch when the key is not blank.
		return post_syncpoints_contents_body(syncpoint_id, content_id, null, file_key, file_name, rejectIfExists, null, false, null, null, subscribeOn);
	}
	
	/*
	 * copy or move contents
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(String syncpoint_id, String dest_content_id, String src_content_ids, boolean move, boolean currentThread) {
		return post_syncpoints_contents_body(syncpoint_id, dest_content_id, src_content_ids, move, currentThread ? null : scheduler);
	}
	
	/*
	 * copy or move contents
	 */
	@AuthenticationRequired
	private Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(String syncpoint_id, String dest_content_id, String src_content_ids, boolean move, Scheduler subscribeOn) {
		// dest_content_id becomes the content id in the path, and src_content_ids fills
		// target_content_ids, which selects the copy or move branch.
		return post_syncpoints_contents_body(syncpoint_id, dest_content_id, null, null, null, true, src_content_ids, move, null, null, subscribeOn);
	}
	
	/*
	 * add url
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(String syncpoint_id, String content_id, String url_name, String url, URLType urlType, boolean currentThread) {
		return post_syncpoints_contents_body(syncpoint_id, content_id, url_name, url, urlType, currentThread ? null : scheduler);
	}
	
	/*
	 * add url
	 */
	@AuthenticationRequired
	private Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(String syncpoint_id, String content_id, String url_name, String url, URLType urlType, Scheduler subscribeOn) {
		// url_name goes into the file_name slot, so it passes the guard below and is sent as the
		// form field title.
		return post_syncpoints_contents_body(syncpoint_id, content_id, null, null, url_name, true, null, false, url, urlType, subscribeOn);
	}
	
	/*
	 * upload a file or folder, add a file by content reference, add a url,
	 * create a folder, or copy/move contents
	 */
	@AuthenticationRequired
	private Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(String syncpoint_id,
			String content_id, File file, String file_key, String file_name, boolean rejectIfExists, String target_content_ids, boolean move, String url, URLType urlType, Scheduler subscribeOn) {
		
		// Returns null instead of an Observable when there is no file, key, name or target ids,
		// for example a URL add with a blank url_name.
		if (file == null && StringUtils.isBlank(file_key) && StringUtils.isBlank(file_name) && StringUtils.isBlank(target_content_ids)) {
			return null;
		}
		
		String path = String.format("/api/syncpoints/%s/contents/%s/body", syncpoint_id, content_id);
		
		// The creator is reassigned at each step because every builder call returns the creator to
		// keep using.
		ApiHttpRequestCreator creator = httpApiClient.request(this.session, Method.POST, path);
		if (file != null) {
			// A directory is not uploaded; only its normalized name is sent in X-Folder-Name with
			// an empty body, so the server creates a folder.
			if (file.isDirectory()) {
				creator = creator
						.addHeader("X-Folder-Name", EncodeUtils.urlencode(FileNameUtils.getNormalizedName(file)))
						.emptyBody();
			} else {
				creator = creator.multipartBody(file);
				// Only the multipart upload of a plain file honours rejectIfExists in this branch.
				if (rejectIfExists) {
					creator = creator.addHeader("X-REJECT-IF-EXISTS", "1");
				}
			}
		} else if (StringUtils.isNotBlank(file_key)) {
			// References an already stored file by key, sending its key and encoded name as
			// headers rather than content.
			creator = creator
					.addHeader("X-FILE-KEY", file_key)
					.addHeader("X-FILE-NAME", EncodeUtils.urlencode(file_name));
			if (rejectIfExists) {
				creator = creator.addHeader("X-REJECT-IF-EXISTS", "1");	
			}
			// The empty body is set after the optional reject header, so the headers are all in
			// place before the body.
			creator = creator.emptyBody();
		} else if (urlType != null) {
			
			Map<String, String> params = new LinkedHashMap<>();
			params.put("resource", EncodeUtils.formencode(url));
			params.put("title", EncodeUtils.formencode(file_name));
			// The URL type is sent as the string form of its type field.
			params.put("type", String.valueOf(urlType.type));
			creator = creator
					.addHeader("X-Add-Content", "url")
					.formBody(params);
			
		} else if (StringUtils.isNotBlank(file_name)) {
			// Name only, with no file, key or urlType: creates a folder named file_name.
			creator = creator.addHeader("X-Folder-Name", EncodeUtils.urlencode(file_name)).emptyBody();
		} else if (StringUtils.isNotBlank(target_content_ids)) {
			// move picks X-MOVING-CONTENT over X-COPY-CONTENT, and the ids string is sent as the
			// header value as given. This branch sets no body.
			creator = creator.addHeader(move ? "X-MOVING-CONTENT" : "X-COPY-CONTENT", target_content_ids);
		}
		
		return creator.subscribe(new TypeReference<SyncpointsContentsResponse>(){}, subscribeOn);
	}
	
	// upload a file to the file repository
	@AuthenticationRequired
	public Observable<Response<FileRepositoryResponse>> post_file_repository(File file, boolean currentThread) {
		// Same currentThread-to-scheduler rule as the other public overloads.
		return post_file_repository(file, currentThread ? null : scheduler);
	}
	
	// upload a file to the file repository; returns null for a missing file or a directory
	@AuthenticationRequired
	private Observable<Response<FileRepositoryResponse>> post_file_repository(File file, Scheduler subscribeOn) {
		
		if (file != null && !file.isDirectory()) {
			return httpApiClient
					.request(this.session, Method.POST, "/api/file_repository")
					.multipartBody(file)
					.subscribe(new TypeReference<FileRepositoryResponse>(){}, subscribeOn);
		}
		return null;
	}
	
	/*
	 * rename a file
	 */
	@AuthenticationRequired
	public Observable<Response<SyncpointsContentsResponse>> put_syncpoints_contents(String syncpoint_id, String content_id, String file_name, boolean currentThread) {
		// Same currentThread-to-scheduler rule as the other public overloads.
		return put_syncpoints_contents(syncpoint_id, content_id, file_name, currentThread ? null : scheduler);
	}
	
	/*
	 * rename a file
	 */
	@AuthenticationRequired
	private Observable<Response<SyncpointsContentsResponse>> put_syncpoints_contents(String syncpoint_id, String content_id, String file_name, Scheduler subscribeOn) {
		
		String path = String.format("/api/syncpoints/%s/contents/%s", syncpoint_id, content_id);
		
		// Renaming sends a PUT whose JSON holds the new title and a description that is always the
		// empty string.
		return httpApiClient
				.request(this.session, Method.PUT, path)
				.jsonBody(JsonUtils.toJson("title", file_name, "description", ""))
				.subscribe(new TypeReference<SyncpointsContentsResponse>(){}, subscribeOn);
	}
	
	/*
	 * delete a file/folder
	 */
	@AuthenticationRequired
	public Observable<Response<ClientResponse>> delete_syncpoints_contents(String syncpoint_id, String content_id, boolean currentThread) {
		// Same currentThread-to-scheduler rule as the other public overloads.
		return delete_syncpoints_contents(syncpoint_id, content_id, currentThread ? null : scheduler);
	}
	
	/*
	 * delete a file/folder
	 */
	@AuthenticationRequired
	private Observable<Response<ClientResponse>> delete_syncpoints_contents(String syncpoint_id, String content_id, Scheduler subscribeOn) {
		
		String path = String.format("/api/syncpoints/%s/contents/%s", syncpoint_id, content_id);
		
		// The DELETE request is given an explicit empty body before subscribing.
		return httpApiClient
				.request(this.session, Method.DELETE, path)
				.emptyBody()
				.subscribe(new TypeReference<ClientResponse>(){}, subscribeOn);
	}
	
	/*
	 * adhoc browsing
	 */
	@AuthenticationRequired
	public Observable<Response<AdhocBrowsingResponse>> post_syncpoints_contents_adhoc_browsing(String syncpoint_id, String content_id, int browse, Long unixtime, String password, boolean currentThread) {
		// unixtime is a boxed Long so callers can pass null for no time.
		return post_syncpoints_contents_adhoc_browsing(syncpoint_id, content_id, browse, unixtime, password, currentThread ? null : scheduler);
	}
	
	/*
	 * adhoc browsing
	 */
	@AuthenticationRequired
	private Observable<Response<AdhocBrowsingResponse>> post_syncpoints_contents_adhoc_browsing(String syncpoint_id, String content_id, int browse, Long unixtime, String password, Scheduler subscribeOn) {
	
		String path = String.format("/api/syncpoints/%s/contents/%s/adhoc_browsing", syncpoint_id, content_id);
		
		
		// All three JSON values go out as strings: browse through String.valueOf, a null unixtime
		// as an empty string, and a null password as an empty string through defaultString.
		return httpApiClient
				.request(this.session, Method.POST, path)
				.jsonBody(JsonUtils.toJson(
						"browse", String.valueOf(browse),
						"time", (unixtime != null ? unixtime.toString() : ""),
						"password", StringUtils.defaultString(password)))
				.subscribe(new TypeReference<AdhocBrowsingResponse>(){}, subscribeOn);
	}
	
	/*
	 * set the order of contents
	 */
	@AuthenticationRequired
	public Observable<Response<ClientResponse>> post_syncpoints_contents_orders(String syncpoint_id, List<String> contentIdList, boolean currentThread) {
		// Same currentThread-to-scheduler rule as the other public overloads.
		return post_syncpoints_contents_orders(syncpoint_id, contentIdList, currentThread ? null : scheduler);
	}
	
	/*
	 * set the order of contents, numbered from 1 in list order
	 */
	@AuthenticationRequired
	private Observable<Response<ClientResponse>> post_syncpoints_contents_orders(String syncpoint_id, List<String> contentIdList, Scheduler subscribeOn) {
	
		String path = String.format("/api/syncpoints/%s/contents/orders", syncpoint_id);
		
		List<Map<String, String>> orders = new ArrayList<>();
		// A one-element array serves as the counter because the lambda below can only capture an
		// effectively final variable, but it may change the array's contents.
		int[] order = { 1 };
		// For ids a, b and c this builds three maps with order_number 1, 2 and 3. An empty list
		// sends an empty JSON array.
		contentIdList.stream()
				.forEach(id -> {
					Map<String, String> content = new LinkedHashMap<>();
					content.put("id", id);
					content.put("order_number", String.valueOf(order[0]++));
					orders.add(content);
				});
		
		return httpApiClient
				.request(this.session, Method.POST, path)
				.jsonBody(
						JsonUtils.toJson(orders)
				).subscribe(new TypeReference<ClientResponse>(){}, subscribeOn);
	}
	
	/*
	 * get preview image
	 */
	@AuthenticationRequired
	public Observable<Response<File>> get_syncpoints_contents_previews(String syncpoint_id, String content_id, int size, File file, boolean currentThread) {
		// Same currentThread-to-scheduler rule as the other public overloads.
		return get_syncpoints_contents_previews(syncpoint_id, content_id, size, file, currentThread ? null : scheduler);
	}
	
	/*
	 * get preview image
	 */
	@AuthenticationRequired
	private Observable<Response<File>> get_syncpoints_contents_previews(String syncpoint_id, String content_id, int size, File file, Scheduler subscribeOn) {
		
		// size becomes the last path segment, for example 256 gives
		// /api/syncpoints/s1/contents/c9/previews/256, and the image is written to the caller's
		// File.
		String path = String.format("/api/syncpoints/%s/contents/%s/previews/%d", syncpoint_id, content_id, size);
		
		return httpApiClient
				.request(this.session, Method.GET, path)
				.subscribe(file, subscribeOn);
	}


	/*
	 * get design template
	 */
	@AuthenticationRequired
	public Observable<Response<File>> get_syncpoints_contents_design_template(String syncpoint_id, String content_id, File file, boolean currentThread) {
		// Same currentThread-to-scheduler rule as the other public overloads.
		return get_syncpoints_contents_design_template(syncpoint_id, content_id, file, currentThread ? null : scheduler);
	}
	
	/**
	 * Downloads the content's design template into the given File, using the stored session.
	 */
	@AuthenticationRequired
	private Observable<Response<File>> get_syncpoints_contents_design_template(String syncpoint_id, String content_id, File file, Scheduler subscribeOn) {
		
		String path = String.format("/api/syncpoints/%s/contents/%s/design_template", syncpoint_id, content_id);
		
		return httpApiClient
				.request(this.session, Method.GET, path)
				.subscribe(file, subscribeOn);
	}
	
}
