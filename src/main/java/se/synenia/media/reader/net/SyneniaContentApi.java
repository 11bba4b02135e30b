/*
 * Static client for a JSON-RPC 2.0 content API at Config.baseJsonRpcUrl, covering users, issues,
 * articles, templates, titles, ads, archive search, push registration, sharing and purchase
 * validation. Each public call builds a named-parameter map, opens a fresh session through
 * getSession, sends the request and passes the reply through checkResponse. checkResponse turns
 * any server error into a thrown JSONRPC2Error after logging out on an invalid token or reporting
 * purchase errors. The result JSON is then parsed into model objects wrapped in ApiResponse or
 * ApiEmptyResponse, though some calls return the raw checked response to the caller. Shared static
 * state is the media host string, the date formatter and a listener that registers itself with the
 * EventBus when the class loads. toObservable runs any of these blocking calls on the RxJava IO
 * scheduler.
 */
package se.synenia.media.reader.net;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

import se.synenia.media.reader.Config;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.api.jsonrpc.archive.ArchiveSearchConverter;
import se.synenia.media.reader.api.jsonrpc.archive.ArchiveSearchResultTO;
import se.synenia.media.reader.api.jsonrpc.archive.IssueCollectionConverter;
import se.synenia.media.reader.api.jsonrpc.archive.IssueCollectionResult;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.UserInfoUpdatedEvent;
import se.synenia.media.reader.event.UserTokenUpdatedEvent;
import se.synenia.media.reader.model.AdsData;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.User;
import se.synenia.media.reader.net.authenticator.TokenAuthenticator;
import se.synenia.media.reader.net.cache.CacheManager;
import se.synenia.media.reader.net.response.BundleResponse;
import se.synenia.media.reader.net.response.SupportCodeResponse;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.JsonUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.analytics.Analytics;

import com.google.gson.Gson;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.ObservableEmitter;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionOptions;
import com.android.billingclient.api.Purchase;

/**
 * All members are static, so the class is used without an instance, and every request reads its
 * token and settings at the moment the call is made.
 */
public class SyneniaContentApi {

	/**
	 * Built during class initialisation, so its constructor registers with the EventBus the first
	 * time any member of SyneniaContentApi is used. The static field keeps a reference to the
	 * instance for as long as the class is loaded.
	 */
	private static final UserTokenUpdatedListener userTokenUpdatedListener = new UserTokenUpdatedListener();

	/**
	 * Keys of the named-parameter map sent with each request. PARAM_ISSUE_LIMIT and
	 * PARAM_ISSUE_OFFSET are shared by Issue.getLatest, Issue.getCollection and Issue.Search.
	 */
	private static final String PARAM_TITLE_IDS = "title_ids";
	private static final String PARAM_NUMBER_OF_DAYS = "number_of_days";
	private static final String PARAM_START_DAY = "start_day";
	private static final String PARAM_ISSUE_LIMIT = "limit";
	private static final String PARAM_FROM_DATE = "from_date";
	private static final String PARAM_TO_DATE = "to_date";
	private static final String PARAM_ISSUE_OFFSET = "offset";
	private static final String PARAM_TITLE_ID = "title_id";
	private static final String PARAM_ISSUE_ID = "issue_id";
	private static final String PARAM_SPREAD_ID = "spread_id";
	private static final String PARAM_ARTICLE_ID = "article_id";
	private static final String PARAM_TEMPLATE_NAMES = "name";
	private static final String PARAM_PACKAGE_NAME = "package_name";
	private static final String PARAM_PRODUCT_NAME = "product_name";
	private static final String PARAM_RESOURCE_ID = "resource_id";
	private static final String PARAM_PAYLOAD = "payload";
	private static final String PARAM_FILTER = "filter";
	private static final String PARAM_USER_PREFERRED_TITLE_ID = "user_preferred_title_id";
	private static final String PARAM_SEARCH_TEXT = "search_text";
	private static final String PARAM_DATA = "data";
	private static final String PARAM_DEVICE_OS = "device_os";
	private static final String PARAM_SYSTEM_VERSION = "system_version";
	private static final String PARAM_APP_VERSION = "app_version";
	private static final String PARAM_PUSH_PROVIDER = "push_provider";
	private static final String PARAM_PUSH_REG_ID = "push_reg_id";
	private static final String PARAM_PREVIOUS_TOKEN = "previous_token";

	private static final String TAG = "SyneniaContentApi";

	/** Date format must be "yyyy-MM-dd" Example "2016-10-26" */
	private static DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

	/**
	 * Null until setMediaHost is called. The code shown only stores and returns it and never reads
	 * it itself.
	 */
	private static String mediaHost = null;

	/** Format date to API date format "yyyy-MM-dd" Example "2016-10-26" */
	public static String formatApiDate(LocalDate localDate) {
		// Null input gives null output, so callers can pass an optional date straight through.
		if(localDate == null) return null;

		// Month and day are zero-padded to two digits each, so the result always has ten
		// characters.
		return localDate.toString(formatter);
	}

	/**
	 * checkResponse runs first, so its logout and reporting side effects and its throw happen
	 * before any mapping to ApiEmptyResponse.
	 */
	private static ApiEmptyResponse checkEmptyResponse(JSONRPC2Response response) throws JSONRPC2Error {
		response = checkResponse(response);
		return response.indicatesSuccess() ? ApiEmptyResponse.success() : ApiEmptyResponse.failure(response.getError());
	}

	/**
	 * Any error in the response is turned into a thrown exception after its side effects run: code
	 * -32009 logs the user out and the purchase codes are reported. Callers therefore only ever
	 * see responses with no error, and their failure branches run only if indicatesSuccess is false while
	 * getError is null.
	 */
	private static JSONRPC2Response checkResponse(JSONRPC2Response response) throws JSONRPC2Error {

		// Both handlers run before the throw, so logout on an invalid token and purchase reporting
		// still happen even though the caller only sees an exception.
		if (response.getError() != null) {
			handleTokenNotValid(response.getError().getCode());
			handlePurchaseErrors(response.getError().getCode());
			throw response.getError();
		}
		return response;
	}
	/**
	 * Gives back an empty list for a null or unsuccessful response, never null. The result object
	 * is turned back into JSON text and read by Jackson as a List of Article.
	 */
	private static List<Article> getArticleListFromResponse(final JSONRPC2Response response) throws IOException {
		if (response != null && response.indicatesSuccess()) {
			final String issueJson = response.getResult().toString();
			// Encoding the JSON as UTF-8 keeps non-ASCII article text intact on the way to the
			// Jackson reader.
			final ByteArrayInputStream jsonStream = new ByteArrayInputStream(issueJson.getBytes(StandardCharsets.UTF_8));

			ObjectReader objectReader = JsonUtils.getObjectMapper()
					.readerFor(TypeFactory.defaultInstance().constructCollectionType(List.class, Article.class));

			return objectReader.readValue(jsonStream);
		} else {
			return new ArrayList<>();
		}
	}
	/**
	 * A new CacheManager over the application context is made on every call, so no cache object is
	 * shared between requests.
	 */
	private static CacheManager getCacheManager() {
		return new CacheManager(SyneniaReaderApplication.getContext());
	}
	private static JSONRPC2Session getJsonSession() throws MalformedURLException {
		return getJsonSession(false);
	}

	/**
	 * A new session is built per request, with nothing pooled. Timeouts are in milliseconds,
	 * giving 5 seconds to connect and 35 seconds to read. The token is read from Preferences at
	 * this moment, so a token stored later only affects sessions built after that.
	 */
	private static JSONRPC2Session getJsonSession(boolean getNewToken) throws MalformedURLException {

		URL url = new URL(Config.baseJsonRpcUrl);
		final JSONRPC2Session api = new JSONRPC2Session(url);

		JSONRPC2SessionOptions config = new JSONRPC2SessionOptions();
		config.setConnectTimeout(5000);
		config.setReadTimeout(35000);
		api.setOptions(config);

		// Installs the token and language configurators before the session is returned, so they
		// apply to the connection on each send.
		updateSessionToken(api, getNewToken);

		return api;
	}

	public static String getMediaHost() {
		return mediaHost;
	}
	/**
	 * Wraps the JSON-RPC session in ApiSession and asks for the existing token (getNewToken
	 * false).
	 */
	private static ApiSession getSession() throws MalformedURLException {
		return getSession(false);
	}

	private static ApiSession getSession(boolean getNewToken) throws MalformedURLException {
		return new ApiSession(getJsonSession(getNewToken));
	}

	/**
	 * On success the user is stored and the check date is set to today before UserInfoUpdatedEvent
	 * is posted, so subscribers that read Preferences already see the new user.
	 */
	public static ApiResponse<User> getUserInfo() throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final JSONRPC2Request request = new JSONRPC2Request("User.getInfo", 0);
		final JSONRPC2Response res = checkResponse(getSession().send(request));

		if (res.indicatesSuccess()) {
			final User user = User.fromJson(res.getResult().toString());
			Preferences.setUser(user);

			// Remember when the user was last checked
			Preferences.setUserCheckDate(LocalDate.now());

			EventBus.getDefault().post(new UserInfoUpdatedEvent(user));

			return ApiResponse.success(user);
		} else {
			return ApiResponse.failure(res.getError());
		}

	}

	/**
	 * Only codes -32014 and -32011 are reported. Each is sent to Sentry as an error event with the
	 * code as an extra, and to analytics. Any other code passes through without effect.
	 */
	private static void handlePurchaseErrors(int errorCode) {
		if (errorCode == -32014 || errorCode == -32011) {

			Sentry.capture(
				new EventBuilder()
					.withMessage("Purchase error")
					.withLevel(Event.Level.ERROR)
					.withTimestamp(new Date())
					.withExtra("Purchase errorcode", errorCode)
					.withExtra("Function", "handlePurchaseErrors")
			);

			// Send analytics event
			Analytics.sendPurchaseValidationError(SyneniaReaderApplication.getContext(), errorCode);
		}
	}
	/**
	 * Any response error with code -32009 triggers logout through a newly created UserManager.
	 * This happens before checkResponse throws.
	 */
	private static void handleTokenNotValid(int errorCode) {
		// -32009: the session token is no longer valid
		if (errorCode == -32009) {
			final UserManager userManager = new UserManager();
			userManager.logout(true);
		}
	}
	/**
	 * Takes no parameters. The empty response only tells whether the server accepted the
	 * registration.
	 */
	public static ApiEmptyResponse registerPush() throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final JSONRPC2Request request = new JSONRPC2Request("Device.registerPush", 0);
		return checkEmptyResponse(getSession().send(request));
	}
	/**
	 * The title id list is sent as is under title_ids.
	 */
	public static ApiEmptyResponse registerSilentPush(final List<Integer> titleIds)
			throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_TITLE_IDS, titleIds);
		final JSONRPC2Request request = new JSONRPC2Request("Device.registerSilentPush", params, 0);
		return checkEmptyResponse(getSession().send(request));
	}
	/**
	 * Shared path for calls whose result maps directly to one class: send, checkResponse, then
	 * toResponse parses with Gson.
	 */
	private static <T> ApiResponse<T> request(final String method, final Class<T> clazz)
			throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final JSONRPC2Request request = new JSONRPC2Request(method, 0);
		return toResponse(checkResponse(getSession().send(request)), clazz);
	}
	/**
	 * Same as the method above, but sends a named-parameter map.
	 */
	private static <T> ApiResponse<T> request(final String method, final Map<String, Object> params, final Class<T> clazz)
			throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final JSONRPC2Request request = new JSONRPC2Request(method, params, 0);
		return toResponse(checkResponse(getSession().send(request)), clazz);
	}
	/**
	 * Unlike most calls here it catches every exception, including the JSONRPC2Error thrown by
	 * checkResponse, and returns it as a failure. The logout and purchase handling in
	 * checkResponse has still run by then. The title id also serves as the JSON-RPC request id.
	 */
	public static ApiResponse<AdsData> requestAds(final int titleId) {
		try {
			final Map<String, Object> params = new HashMap<>();
			params.put(PARAM_TITLE_ID, titleId);
			final JSONRPC2Request request = new JSONRPC2Request("Title.getAllActiveAds", params, titleId);
			final JSONRPC2Response response = checkResponse(getSession().send(request));

			if (response.indicatesSuccess()) {
				return ApiResponse.success(AdsData.fromJson(response.getResult().toString()));
			} else {
				return ApiResponse.failure(response.getError());
			}
		} catch (Exception ex) {
			return ApiResponse.failure(ex);
		}
	}
	/**
	 * Returns the checked raw response, leaving parsing of the configuration to the caller.
	 */
	public static JSONRPC2Response requestAppConfiguration() throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {

		final JSONRPC2Request request = new JSONRPC2Request("App.getConfiguration", 0);
		return checkResponse(getSession().send(request));
	}
	/**
	 * getNewToken is passed into the session and then to TokenAuthenticator. The article list is
	 * parsed the same way getArticleListFromResponse does it, but inline.
	 */
	public static ApiResponse<List<Article>> requestArticle(final int issueId, final Collection<Integer> articleIds, boolean getNewToken)
			throws IOException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_ISSUE_ID, issueId);
		params.put(PARAM_ARTICLE_ID, articleIds);

		final JSONRPC2Request request = new JSONRPC2Request("Article.get", params, 1);
		final JSONRPC2Response res = checkResponse(getSession(getNewToken).send(request));
		if (res.indicatesSuccess()) {
			final String issueJson = res.getResult().toString();
			final ByteArrayInputStream jsonStream = new ByteArrayInputStream(issueJson.getBytes(StandardCharsets.UTF_8));

			ObjectReader objectReader = JsonUtils.getObjectMapper()
					.readerFor(TypeFactory.defaultInstance().constructCollectionType(List.class, Article.class));
			List<Article> articles = objectReader.readValue(jsonStream);

			return ApiResponse.success(articles);
		} else {
			return ApiResponse.failure(res.getError());
		}
	}
	/**
	 * Same parameters as requestArticle, but calls Article.getWithDocument and parses the result
	 * through getArticleListFromResponse.
	 */
	public static ApiResponse<List<Article>> requestArticleWithDocument(final int issueId, final Collection<Integer> articleIds,
																		boolean getNewToken)
			throws IOException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_ISSUE_ID, issueId);
		params.put(PARAM_ARTICLE_ID, articleIds);

		final JSONRPC2Request request = new JSONRPC2Request("Article.getWithDocument", params, 1);
		final JSONRPC2Response res = checkResponse(getSession(getNewToken).send(request));
		if (res.indicatesSuccess()) {
			return ApiResponse.success(getArticleListFromResponse(res));
		} else {
			return ApiResponse.failure(res.getError());
		}
	}
	public static ApiResponse<BundleResponse> requestBundleToken(final IssueIdentifier identifier, String previousToken, boolean getNewToken)
			throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_TITLE_ID, identifier.getTitleId());
		params.put(PARAM_ISSUE_ID, identifier.getIssueId());
		// previous_token is sent only when it is non-null and non-empty, so the overload below,
		// which passes "", sends just title_id and issue_id.
		if (previousToken != null && !previousToken.isEmpty()) {
			params.put(PARAM_PREVIOUS_TOKEN, previousToken);
		}
		return request("Issue.getBundleToken", params, BundleResponse.class);
	}
	public static ApiResponse<BundleResponse> requestBundleToken(final IssueIdentifier identifier, boolean getNewToken)
			throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		return requestBundleToken(identifier, "", getNewToken);
	}
	/**
	 * titleIds must hold at least one element, because its first id is used as the request id. An
	 * empty list throws IndexOutOfBoundsException before anything is sent. Null numberOfDays or
	 * startDay leaves that key out of the request.
	 */
	public static ApiResponse<List<IssueInfo>> requestCarouselIssues(final List<Integer> titleIds, final Integer numberOfDays, final Integer startDay)
			throws IOException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_TITLE_IDS, titleIds);

		if(numberOfDays != null){
			params.put(PARAM_NUMBER_OF_DAYS, numberOfDays);
		}
		if(startDay != null){
			params.put(PARAM_START_DAY, startDay);
		}

		final JSONRPC2Request request = new JSONRPC2Request("Issue.getForCarousel", params, titleIds.get(0));
		final JSONRPC2Response res = checkResponse(getSession().send(request));

		if (res.indicatesSuccess()) {
			return ApiResponse.success(IssueInfo.readJsonList(res.getResult().toString()));
		} else {
			return ApiResponse.failure(res.getError());
		}
	}
	/**
	 * from and to are sent as given, without going through formatApiDate. Each is omitted when
	 * null.
	 */
	public static ApiResponse<IssueCollectionResult> requestCollectionOfIssues(final List<Integer> titleIds, final int limit,
																			   final int offset, final String from, final String to)
			throws IOException, JSONException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_TITLE_IDS, titleIds);
		params.put(PARAM_ISSUE_LIMIT, limit);
		if(from != null){
			params.put(PARAM_FROM_DATE, from);
		}
		if(to != null){
			params.put(PARAM_TO_DATE, to);
		}

		// offset is sent only when above zero, so 0 and negative values both leave the key out.
		// For example, offset 0 with limit 20 sends only title_ids and limit plus any dates.
		if(offset > 0){
			params.put(PARAM_ISSUE_OFFSET, offset);
		}

		final JSONRPC2Request request = new JSONRPC2Request("Issue.getCollection", params, 0);
		final JSONRPC2Response res = checkResponse(getSession().send(request));

		if (res.indicatesSuccess()) {

			String json = res.getResult().toString();

			IssueCollectionConverter issueCollectionConverter = new IssueCollectionConverter();
			IssueCollectionResult issueCollectionResult = issueCollectionConverter.readJsonList(json);

			return ApiResponse.success(issueCollectionResult);
		} else {
			return ApiResponse.failure(res.getError());
		}

	}
	/**
	 * Delegates with offset 0, which means no offset key is sent.
	 */
	public static ApiResponse<IssueCollectionResult> requestCollectionOfIssues(final List<Integer> titleIds, final int limit,
																			   final String from, final String to)
			throws IOException, JSONException, JSONRPC2Error, JSONRPC2SessionException {
		return requestCollectionOfIssues(titleIds, limit, 0, from, to);
	}

	/**
	 * Cache first: a cached string is returned without any network call. Only a successful
	 * response is written back through saveCustomContent, so errors are never cached.
	 */
	public static ApiResponse<String> requestCustomStrings() throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final CacheManager cacheManager = getCacheManager();
		final String cached = cacheManager.getCustomStrings();
		if (cached != null) {
			return ApiResponse.success(cached);
		}

		final JSONRPC2Request request = new JSONRPC2Request("App.getCustomStrings", 0);
		final JSONRPC2Response res = checkResponse(getSession().send(request));
		if (res.indicatesSuccess()) {
			final String content = res.getResult().toString();
			cacheManager.saveCustomContent(content);
			return ApiResponse.success(content);
		} else {
			return ApiResponse.failure(res.getError());
		}
	}
	/**
	 * The title id doubles as the request id. The issue is parsed from the result JSON. The disk
	 * copy and IssueInfoCache are touched only when shouldUpdateCache says the issue is new or
	 * changed.
	 */
	public static ApiResponse<Issue> requestIssue(final IssueIdentifier identifier, boolean getNewToken)
			throws IOException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_TITLE_ID, identifier.getTitleId());
		params.put(PARAM_ISSUE_ID, identifier.getIssueId());

		final JSONRPC2Request request = new JSONRPC2Request("Issue.get", params, identifier.getTitleId());
		final JSONRPC2Response res = checkResponse(getSession(getNewToken).send(request));
		if (res.indicatesSuccess()) {
			final String issueJson = res.getResult().toString();
			final ByteArrayInputStream jsonStream = new ByteArrayInputStream(issueJson.getBytes());
			final Issue issue = Issue.readJson(jsonStream);
			if (shouldUpdateCache(issue, identifier)) {
				IssueInfo info = IssueInfoCache.get(identifier);
				// Creates and caches an IssueInfo from the fetched issue only when none exists
				// yet. An existing entry is kept as it is.
				if (info == null) {
					info = new IssueInfo(issue);
					IssueInfoCache.update(info);
				}
				// The returned issue gets its title id from the cached info, and only on this
				// update path.
				issue.setTitleId(info.getTitleId());
				// A final copy is needed because info is reassigned above and the lambda can only
				// capture effectively final locals.
				final IssueInfo cachedInfo = info;
				// The raw server JSON, not a re-serialised Issue, is written to disk. The write is
				// posted to the main thread and may finish after this method has returned.
				Dispatch.async.main(() -> StorageUtils.saveIssueToDisk(cachedInfo.getIdentifier(), issueJson));
			}
			return ApiResponse.success(issue);
		} else {
			return ApiResponse.failure(res.getError());
		}
	}

	/**
	 * Returns the raw checked response, leaving the access result for the caller to read.
	 */
	public static JSONRPC2Response requestIssueHasAccess(final int issueId) throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
			final Map<String, Object> params = new HashMap<>();
			params.put(PARAM_ISSUE_ID, issueId);

			final JSONRPC2Request request = new JSONRPC2Request("Issue.hasAccess", params, 0);
			return checkResponse(getSession().send(request));
	}
	/**
	 * Uses the issue id as both parameter and request id. The metadata JSON is saved to disk on
	 * the calling thread before the success result is returned, unlike the deferred save in
	 * requestIssue.
	 */
	public static ApiResponse<IssueMetaData> requestIssueMeta(final IssueIdentifier identifier)
			throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final int issueId = identifier.getIssueId();
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_ISSUE_ID, issueId);
		final JSONRPC2Request request = new JSONRPC2Request("Issue.getMeta", params, issueId);
		final JSONRPC2Response res = checkResponse(getSession().send(request));
		if (res.indicatesSuccess()) {
			final String json = res.getResult().toString();
			final IssueMetaData meta = IssueMetaData.fromJson(json);
			StorageUtils.saveIssueMetaToDisk(identifier, json);
			return ApiResponse.success(meta);
		} else {
			return ApiResponse.failure(res.getError());
		}
	}

	public static ApiResponse<List<IssueInfo>> requestLatestIssues(
			final int titleId,
			final int maxIssuesCount,
			final Map<String, Object> filter,
			final List<Integer> issueIds
	)
			throws IOException, JSONRPC2Error, JSONRPC2SessionException {
		// Build request data
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_TITLE_ID, titleId);
		params.put(PARAM_ISSUE_LIMIT, maxIssuesCount);
		// An explicit filter wins, and issueIds is ignored when both are given. For example,
		// filter null with issueIds [4, 7] sends filter {"issue_ids": [4, 7]}. With both null, no
		// filter key is sent.
		if (filter != null) {
			params.put(PARAM_FILTER, filter);
		}
		else if(issueIds != null) {
			Map<String, Object> newFilter = new HashMap<>();
			newFilter.put("issue_ids", issueIds);
			params.put(PARAM_FILTER, newFilter);
		}
		final JSONRPC2Request request = new JSONRPC2Request("Issue.getLatest", params, titleId);

		//Execute request
		final JSONRPC2Response res = checkResponse(getSession().send(request));

		//Collect-parse result:
		if (res.indicatesSuccess()) {
			return ApiResponse.success(IssueInfo.readJsonList(res.getResult().toString()));
		} else {
			return ApiResponse.failure(res.getError());
		}
	}
	/**
	 * The caller's map is nested under the data key, and the reply is parsed by Gson into
	 * SupportCodeResponse.
	 */
	public static ApiResponse<SupportCodeResponse> requestSupportCode(final Map<String, Object> data)
			throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_DATA, data);
		return request("Device.supportCode", params, SupportCodeResponse.class);
	}
	/**
	 * Template names are sent under the key "name" together with the identifier's title id, using
	 * request id 1.
	 */
	public static ApiResponse<List<TemplateInfo>> requestTemplatesInfo(final IssueIdentifier issueIdentifier,
																		final Collection<String> names,
																		boolean getNewToken)
			throws IOException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_TITLE_ID, issueIdentifier.getTitleId());
		params.put(PARAM_TEMPLATE_NAMES, names);

		final JSONRPC2Request request = new JSONRPC2Request("Template.getInfo", params, 1);
		final JSONRPC2Response res = checkResponse(getSession(getNewToken).send(request));
		if (res.indicatesSuccess()) {
			final List<TemplateInfo> templates = TemplateInfo.listFromJson(res.getResult().toString());
			// Each parsed template is given the identifier's title id after parsing, so every
			// returned template carries it.
			for (TemplateInfo template : templates) {
				template.setTitleId(issueIdentifier.getTitleId());
			}
			return ApiResponse.success(templates);
		} else {
			return ApiResponse.failure(res.getError());
		}
	}
	/**
	 * Sends an empty named-parameter map and returns the raw checked response for the caller to
	 * parse.
	 */
	public static JSONRPC2Response requestTitleGroups() throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException{
		HashMap<String, Object> params = new HashMap<>();

		JSONRPC2Request request = new JSONRPC2Request("Title.getAllAvailableTitleGroups", params, 0);
		return checkResponse(getSession().send(request));
	}

	/**
	 * Uses default parameters with no preferred title, so the request carries no
	 * user_preferred_title_id.
	 */
	public static ApiResponse<List<Title>> requestTitles()
			throws IOException, JSONRPC2Error, JSONRPC2SessionException {
		return requestTitles(new TitlesRequestParams.Builder().build());
	}
	public static ApiResponse<List<Title>> requestTitles(final TitlesRequestParams requestParams)
			throws IOException, JSONRPC2Error, JSONRPC2SessionException {

		final Map<String, Object> params = new HashMap<>();
		// The key is added only when a preferred id was set, meaning any value other than the -1
		// sentinel.
		if (requestParams.hasPreferredTitleId()) {
			params.put(PARAM_USER_PREFERRED_TITLE_ID, requestParams.getPreferredTitleId());
		}

		final JSONRPC2Request request = new JSONRPC2Request("Title.getAllAvailable", params, 0);
		final JSONRPC2Response res = checkResponse(getSession().send(request));
		if (res.indicatesSuccess()) {
			return ApiResponse.success(Title.readJsonList(res.getResult().toString()));
		} else {
			return ApiResponse.failure(res.getError());
		}
	}

	/**
	 * offset is always sent here, even when 0, unlike requestCollectionOfIssues. Dates go through
	 * formatApiDate and are left out when null.
	 */
	public static ApiResponse<ArchiveSearchResultTO> searchArchiveItems(
			final List<Integer> titleIds, final String searchText, final int limit,
			final int offset, final LocalDate fromDate, final LocalDate toDate)
			throws IOException, JSONRPC2Error, JSONRPC2SessionException {

		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_SEARCH_TEXT, searchText);
		params.put(PARAM_TITLE_IDS, titleIds);
		params.put(PARAM_ISSUE_LIMIT, limit);
		params.put(PARAM_ISSUE_OFFSET, offset);

		if(fromDate != null){
			params.put(PARAM_FROM_DATE, formatApiDate(fromDate));
		}
		if(toDate != null) {
			params.put(PARAM_TO_DATE, formatApiDate(toDate));
		}

		final JSONRPC2Request request = new JSONRPC2Request("Issue.Search", params, 0);
		final JSONRPC2Response res = checkResponse(getSession().send(request));

		if (res.indicatesSuccess()) {
			String json = res.getResult().toString();

			ArchiveSearchConverter archiveSearchConverter = new ArchiveSearchConverter();
			ArchiveSearchResultTO archiveSearchResult = archiveSearchConverter.readJsonList(json);

			return ApiResponse.success(archiveSearchResult);
		} else {
			return ApiResponse.failure(res.getError());
		}
	}
	/**
	 * Reports the device OS, its release string, the app version name and the push registration id
	 * under the push provider name "fcm".
	 */
	public static ApiEmptyResponse sendReport(final String registrationId) throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_DEVICE_OS, "android");
		params.put(PARAM_SYSTEM_VERSION, Build.VERSION.RELEASE);

		final Application context = SyneniaReaderApplication.getInstance();
		final PackageManager packageManager = context.getPackageManager();
		// Stays "" if the package lookup fails, and the report is still sent with an empty app
		// version.
		String versionName = "";
		try {
			final String packageName = context.getPackageName();
			final PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		params.put(PARAM_APP_VERSION, versionName);
		params.put(PARAM_PUSH_PROVIDER, "fcm");
		params.put(PARAM_PUSH_REG_ID, registrationId);

		final JSONRPC2Request request = new JSONRPC2Request("Device.report", params, 0);
		return checkEmptyResponse(getSession().send(request));
	}
	/**
	 * @param host media content host (images).
	 */
	public static void setMediaHost(String host) {
		mediaHost = host;
	}
	/**
	 * Uses request id 1 and returns the raw checked response, which the caller reads for the share
	 * result.
	 */
	public static JSONRPC2Response shareArticle(final int issueId, final int articleId) throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_ISSUE_ID, issueId);
		params.put(PARAM_ARTICLE_ID, articleId);
		JSONRPC2Request request = new JSONRPC2Request("Sharing.shareArticle", params, 1);
		return checkResponse(getSession().send(request));
	}
	/**
	 * Same pattern as shareArticle, keyed by spread id.
	 */
	public static JSONRPC2Response shareSpread(final int spreadId) throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final Map<String, Object> params = new HashMap<>();
		params.put(PARAM_SPREAD_ID, spreadId);
		JSONRPC2Request request = new JSONRPC2Request("Sharing.shareSpread", params, 1);
		return checkResponse(getSession().send(request));
	}

	/**
	 * Returns true when there is no disk copy, when the disk copy has no last-modified value, or
	 * when anything throws. A null last-modified on the new issue therefore throws inside the try
	 * and also gives true. Only equal last-modified values give false and skip the cache and disk
	 * update.
	 */
	private static boolean shouldUpdateCache(final Issue newIssue, final IssueIdentifier identifier) {
		try {
			Issue oldIssue = StorageUtils.loadIssueFromDisk(identifier);
			if (oldIssue == null || oldIssue.getLastModified() == null) {
				return true;
			}
			return !newIssue.getLastModified().equals(oldIssue.getLastModified());
		} catch (Exception e) {
			Log.d(TAG, "could not compare last modified date", e);
		}
		return true;
	}
	/**
	 * Cold observable that runs the task on the IO scheduler for each subscription. It emits
	 * exactly one item and then completes. Exceptions become failure items, so the observable's
	 * error path is never used for task errors.
	 */
	public static <K> Observable<ApiResponse<K>> toObservable(final Callable<ApiResponse<K>> task) {
		return Observable.create((ObservableEmitter<ApiResponse<K>> emitter) -> {
			try {
				emitter.onNext(task.call());
			} catch (Exception e) {
				emitter.onNext(ApiResponse.failure(e));
			}
			emitter.onComplete();
		}).subscribeOn(Schedulers.io());
	}
	/**
	 * On success the result is read into type by Gson; on failure the response error
	 * is wrapped.
	 */
	private static <T> ApiResponse<T> toResponse(final JSONRPC2Response response, final Class<T> type) {
		// A new Gson is created on each call, and its output type comes from the caller's Class
		// argument.
		return response.indicatesSuccess() ?
		ApiResponse.success(new Gson().fromJson(response.getResult().toString(), type)) :
		ApiResponse.failure(response.getError());
	}
	/**
	 * Takes no parameters and returns only success or failure.
	 */
	public static ApiEmptyResponse unregisterPush() throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final JSONRPC2Request request = new JSONRPC2Request("Device.unregisterPush", 0);
		return checkEmptyResponse(getSession().send(request));
	}
	public static ApiEmptyResponse unregisterSilentPush() throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		final JSONRPC2Request request = new JSONRPC2Request("Device.unregisterSilentPush", 0);
		return checkEmptyResponse(getSession().send(request));
	}
	/**
	 * The token is read from Preferences when the configurator is built, and getNewToken is passed
	 * to TokenAuthenticator. The language configurator is combined with it through
	 * MultiConfigurator.
	 */
	private static void updateSessionToken(JSONRPC2Session apiSession, boolean getNewToken) {
		apiSession.setConnectionConfigurator(new MultiConfigurator(new ConnectionConfigurator[] {
				new TokenAuthenticator(Preferences.getToken(), getNewToken), new LanguageConfigurator()}));
	}
	/**
	 * Preferences.getCurrentPurchase() must be non-null, because it is dereferenced unchecked.
	 * resource_id, the current purchase's issue id, is added only when the SKU type is set and is
	 * not "subs". The purchase's original JSON goes in payload, and errors -32014 and -32011 are
	 * reported through checkResponse.
	 */
	public static JSONRPC2Response validatePurchase(final Purchase data)
			throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<>();
		// Package
		params.put(PARAM_PACKAGE_NAME, data.getPackageName());
		params.put(PARAM_PRODUCT_NAME, data.getSku());
		if (Preferences.getCurrentPurchase().getSkuType() != null && !"subs".equals(Preferences.getCurrentPurchase().getSkuType())) {
			params.put(PARAM_RESOURCE_ID, Preferences.getCurrentPurchase().getIssueIdentifier().getIssueId());
		}
		params.put(PARAM_PAYLOAD, data.getOriginalJson());
		Log.d("ValidatingPurchase", "Validating");
		final JSONRPC2Request request = new JSONRPC2Request("Device.purchase", params, 0);

		return checkResponse(getSession().send(request));
	}

	/**
	 * -1 is the "unset" sentinel, so a real title id of -1 cannot be requested.
	 */
	public static class TitlesRequestParams {
		private int preferredTitleId = -1;

		/**
		 * Private so that instances come only from Builder.
		 */
		private TitlesRequestParams() { }

		/** @return a boxed {@link Integer} if the preference is set, otherwise null. */
		public Integer getNullablePreferredTitleId() {
			return preferredTitleId == -1? null : preferredTitleId;
		}
		/**
		 * @return the preferred title id set, or -1 if it was never set.
		 * @see TitlesRequestParams#hasPreferredTitleId() 
		 */
		public int getPreferredTitleId() {
			return preferredTitleId;
		}
		/**
		 * The check requestTitles uses to decide whether to send user_preferred_title_id.
		 */
		public boolean hasPreferredTitleId() {
			return preferredTitleId != -1;
		}

		/**
		 * Starts unset (-1). build copies the current value, so changing the builder afterwards
		 * does not affect params that were already built.
		 */
		public static class Builder {
			private int preferredTitleId = -1;

			public TitlesRequestParams build() {
				TitlesRequestParams params = new TitlesRequestParams();
				params.preferredTitleId = preferredTitleId;
				return params;
			}
			public Builder setPreferredTitleId(int preferredTitleId) {
				this.preferredTitleId = preferredTitleId;
				return this;
			}
		}
	}

	/**
	 * Listener for UserTokenUpdatedEvent that registers itself from its constructor.
	 */
	public static class UserTokenUpdatedListener {
		public UserTokenUpdatedListener() {
			try {
				// Checks first so that a second construction does not register twice. Any
				// registration exception is swallowed, so class loading of SyneniaContentApi
				// cannot fail here.
				if (!EventBus.getDefault().isRegistered(this)) {
					EventBus.getDefault().register(this);
				}
			} catch (Exception ex) {
				// Registration failures are ignored
			}
		}
		/**
		 * Runs on the main thread for each UserTokenUpdatedEvent. A malformed
		 * Config.baseJsonRpcUrl is logged instead of thrown.
		 */
		public void onEventMainThread(UserTokenUpdatedEvent event) {
			try {
				updateSessionToken(getJsonSession(), false);
			} catch (MalformedURLException ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	}
}
