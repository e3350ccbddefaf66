package com.ixdevio.stuff_from_passport_lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class PassportServer is wrapper class that helps interact with the server API. Handles access to
 * the Apache http client that is used for all api calls
 * 
 * 
 */
public class PassportServer {

	protected final Context context;

	private static String serverString;
	private static String privateIdServerString;

	private boolean useDiskCache = false;
	private static final String SEARCH_LIMIT = "10";

	private String contentType = null;

	public PassportServer(Context context) {

		this.context = context;

	}

	public static boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) BaseApplication
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static String addServerIfNeeded(String url) {

		if (url != null) {

			try {

				// Only a URL without a scheme gets the server prefixed. For example, "/search?q=a"
				// becomes server + "/search?q=a". A string URI.create rejects is returned
				// unchanged.
				URI uri = URI.create(url);

				if (uri.getScheme() == null) {

					url = getServerString() + url;
				}
			} catch (IllegalArgumentException e) {
			}
		}

		return url;
	}

	/*
	 * Accessors for the server strings
	 */
	static public String getServerString() {

		return serverString;
	}

	static public void setServerString(String server) {

		serverString = server;
	}

	static public String getPrivateIdServerString() {

		return privateIdServerString;
	}

	static public void setPrivateIdServerString(String server) {

		privateIdServerString = server;
	}

	// Search API

	public enum SearchTypes {

		ALL("all"),
		PODS("vault"),
		USERS("user");

		private final String text;

		private SearchTypes(String text) {

			this.text = text;
		}

		@Override
		public String toString() {

			return text;
		}
	}

	public String getSearchApi(String searchString, SearchTypes type, int pageNumber)
			throws UnsupportedEncodingException {

		// Example: "a b" encodes to "a+b", giving "/search?type=user&q=a+b&limit=10&page=2" for
		// USERS and page 2.
		String query = URLEncoder.encode(searchString, "utf-8");
		return "/search?type=" + type + "&q=" + query + "&limit=" + SEARCH_LIMIT 
		+ "&page=" + Integer.toString(pageNumber);
	}

	public String getApiForPodListCall(String baseApi, int limit, String direction,
			String offsetPodUuid, String userUuid) {

		// Build the end of the uri
		Uri uri = Uri.parse(baseApi);
		// Null offset and user values are left out. For example, "/pods" with limit 20 and offset
		// "x" gives "/pods?limit=20&offset_scid=x".
		Uri.Builder api = uri.buildUpon();
		api.appendQueryParameter("limit", Integer.toString(limit));

		if (offsetPodUuid != null) {

			api.appendQueryParameter("offset_scid", offsetPodUuid);
		}
		if (userUuid != null) {

			api.appendQueryParameter("user_uuid", userUuid);
		}

		return api.toString();
	}

	/**
	 * downloadFile will download a file from an API address. The file will be
	 * saved in the http disk cache dir.
	 * 
	 * @param url
	 *            url to the api
	 * @return the downloaded file, or null
	 */
	public File downloadFile(String url) {

		return _downloadFile(url, null);
	}

	/**
	 * downloadFile will download a file from an API address. The file will be
	 * saved in the http disk cache dir.
	 * 
	 * Like downloadFile() but will only return the file if the content type
	 * contains the given type string
	 * 
	 * @param url
	 *            url to the api
	 * @param typeString
	 *            part of the content type the response must have
	 * @return the downloaded file, or null
	 */
	public File downloadFileIfIsType(String url, String typeString) {

		return _downloadFile(url, typeString.toLowerCase());
	}

	/**
	 * The cache will be checked if this is set true
	 * 
	 * @param value
	 */
	public void setUseCache(boolean value) {

		useDiskCache = value;
	}

	private File _downloadFile(String url, String typeString) {

		File rval = null;

		CacheFileGetter fg = new CacheFileGetter(url);

		// We want to see if need to download or not
		if (fg.isInCache() && useDiskCache) {

			// Use gotten data
			rval = fg.getFile();
		} else {

			Connection connection = null;

			try {

				// Connect
				connection = new Connection(context, url, Connection.RESTActions.get);
				connection.checkResponseCode();

				// The valid response is of the requested type
				String responseType = connection.getContentType().toLowerCase();
				// Matching is a lowercase substring test. For example, "image" matches
				// "image/png". On a mismatch nothing is written and null is returned.
				if (typeString == null || responseType.contains(typeString)) {

					// WE need the file:
					connection.getResponce(fg.getFile());
					rval = fg.getFile();
				}
			} catch (IOException exp) {

				Log.e(Connection.TAG, "File download failed", exp);
			} finally {

				if (connection != null) {

					connection.close();
				}
			}
		}

		return rval;
	}

	public ServerLoginer getSevererLoginer(String user, String password) {

		ServerLoginer rval;
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {

			List<NameValuePair> loginStuff = new ArrayList<NameValuePair>(2);

			loginStuff.add(new BasicNameValuePair("email", user));
			loginStuff.add(new BasicNameValuePair("password", password));

			rval = new ServerLoginer(loginStuff);
		} else {

			// Empty or null credentials produce a loginer with result 1 and no credentials, so
			// login() does nothing and getResult() returns 1.
			rval = new ServerLoginer(1);
		}

		return rval;
	}

	/*
	 * copy saved cookies to Volley and Apache
	 */
	public int hookupSavedCookies() {

		// This creates the Apache client if it is missing, so addCookiesToApache below does not
		// skip the Apache store.
		Connection.getClient();

		PersistedData pd = new PersistedData();

		Set<String> stringList = pd.getAuthCookies();

		// Make the list of MyCookie
		List<MyCookie> cookies = new ArrayList<MyCookie>(3);
		for (String s : stringList) {

			cookies.add(new MyCookie_PD(s));
		}

		addCookiesToVolley(cookies);
		addCookiesToApache(cookies);

		// The return value is always 2.
		return 2;
	}

	/**
	 * Look at cookies that are stored and save them away
	 */
	private void handleCookies() {

		VolleyBall.getInstance();

		// Apache cookies
		DefaultHttpClient client = Connection.getClient();
		if (client != null) {

			// Get cookies from where they were stored
			CookieStore cs = client.getCookieStore();
			List<Cookie> cookies = cs.getCookies();

			spreadApacheCookies(cookies);
		}
	}

	public void spreadApacheCookies(List<Cookie> cookies) {

		// Add the cookies to volly
		List<MyCookie> cookiesMiddleMan = new ArrayList<MyCookie>(3);
		for (Cookie cookie : cookies) {

			// wrap native cookies as MyCookie
			cookiesMiddleMan.add(new MyCookie_Apache(cookie));
		}

		addCookiesToVolley(cookiesMiddleMan);

		addCookiesToPersistedData(cookiesMiddleMan);
	}

	public void spreadVolleyCookies(List<HttpCookie> cookies) {

		// Add the cookies to apache
		List<MyCookie> cookiesMiddleMan = new ArrayList<MyCookie>(3);
		for (HttpCookie cookie : cookies) {

			// wrap native cookies as MyCookie
			cookiesMiddleMan.add(new MyCookie_Volley(cookie));
		}

		addCookiesToApache(cookiesMiddleMan);

		addCookiesToPersistedData(cookiesMiddleMan);
	}

	private void addCookiesToPersistedData(List<MyCookie> cookies) {

		// Store and save shared prefernces:
		Set<String> stringList = new HashSet<String>(3);
		PersistedData pd = new PersistedData();


		// Store each cookie
		for (MyCookie cookie : cookies) {

			// convert cookies to PD cookie strings
			stringList.add( cookie.getName() + "#_##"
					+ cookie.getValue() + "#_##" + cookie.getDomain()
					+ "#_##" + cookie.getPath() );
		}

		pd.putAuthCookies(stringList).commit();
	}

	private void addCookiesToApache(List<MyCookie> cookies) {

		// Add cookies to apache
		DefaultHttpClient client = Connection.getClient();
		if (client != null) {

			CookieStore cs = client.getCookieStore();

			// Add to cs the cookies from the user
			for (MyCookie myCookie : cookies) {

				BasicClientCookie bcc = new BasicClientCookie(myCookie.getName(),
						myCookie.getValue());
				bcc.setDomain(myCookie.getDomain());
				bcc.setPath(myCookie.getPath());
				cs.addCookie(bcc);
			}
		}
	}

	private void addCookiesToVolley(List<MyCookie> cookies) {

		// Add to the default java.net cookie store used by Volley
		CookieManager cm = (CookieManager) CookieHandler.getDefault();
		java.net.CookieStore cs = cm.getCookieStore();

		// Add to cs the cookies from the user
		for (MyCookie myCookie : cookies) {

			HttpCookie hc = new HttpCookie(myCookie.getName(), myCookie.getValue());
			hc.setDomain(myCookie.getDomain());
			hc.setPath(myCookie.getPath());

			// Every cookie is registered under the server URI, whatever its own domain.
			// serverString must already be set to an absolute URI, because URI.create throws on
			// null.
			URI uri = URI.create(serverString);

			cs.add(uri, hc);
		}
	}

	private void clearCookies() {

		// This is for clearing APACHE lib cookies
		Connection.clearCookies();

		// A null store makes CookieManager use its in-memory default. Replacing the default
		// handler drops every java.net cookie held so far.
		CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(manager);
	}

	/*
	 * Function that will get a string that can be parsed as JSON as the
	 * response when posting to an api
	 * 
	 * @param api
	 * @return the response string, or null on failure
	 * @throws java.io.IOException
	 */
	public String postJsonStringFromApi(String api, HttpEntity data) throws IOException {

		Connection connection = null;

		try {

			String URL = getServerString() + api;

			connection = new Connection(context, URL, Connection.RESTActions.post);
			connection.AddHeader("Accept", "application/vnd.ixdevio-node+json;v=1");
			if (contentType != null) {

				// If content type is set, then set the header and reset
				// variable
				connection.AddHeader("content-type", contentType);
				// The content type applies to one POST only and is cleared once used.
				contentType = null;
			}
			connection.writePostData(data);
			connection.checkResponseCode();
			return connection.getResponce();
		} catch (Exception exp) {

			Log.e(Connection.TAG, "POST JSON string failed", exp);
			exp.printStackTrace();
		} finally {

			if (connection != null) {

				connection.close();
			}
		}

		return null;
	}

	public boolean isLoggedIn() {
		return PassportUser.getLoggedInUserUuid() != null;
	}

	public void logOut() {
		PersistedData persistedData = new PersistedData();

		persistedData.putShouldLogIn(false);
		persistedData.commit();
		(new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Connection.logOut();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				PassportUser.setLoggedInUserUuid(null);
				clearCookies();
			}

		}).execute();
	}

	public class ServerLoginer {

		private static final String kPrivateIDErrorResponseInvalidLoginValue = "Invalid login credentials";

		private static final String kPrivateIDErrorResponseMessageKey = "errorMsg";

		private int result = 0;
		private String response, host;

		final List<NameValuePair> credentials;

		public ServerLoginer(int loginResult) {

			result = loginResult;
			credentials = null;
		}

		public ServerLoginer(List<NameValuePair> loginCredentials) {

			credentials = loginCredentials;
		}

		public int getResult() {

			return result;
		}

		public String getResponse() {

			return response;
		}

		public void login() {

			if (credentials != null) {

				try {

					// Both cookie stores are emptied before logging in so no earlier session
					// cookie goes with the login requests.
					clearCookies();

					// Get login params
					List<NameValuePair> params = getLoginParams();

					// Add them to the already "global" creds from the passport server
					// app
					params.addAll(credentials);

					// Post login
					String nextUrl = postLogin(host, params);

					// Finally get the login complete call
					getLoginComplete(nextUrl);
				} catch (Exception err) {
					// A result of 0 means no error code was recorded, so only then is the failure
					// printed.
					if (result == 0)
						err.printStackTrace();
				}
			}
		}

		//
		// getLoginParams - gets the login parameters needed to be passed to the
		// server.
		//
		private List<NameValuePair> getLoginParams() throws IOException {
			String URL = getServerString() + "/login/privateid";

			List<NameValuePair> retval = null;

			Connection connection = null;
			try {
				// Redirects are off here so the 3xx response stays as the result. Its Location
				// query supplies both the login host and the parameters sent on to postLogin.
				connection = new Connection(context, URL, Connection.RESTActions.get, null, false);
				try {
					connection.checkResponseCode();
				} catch (IOException err) {
					handleConnectionError(connection);
					throw err;
				}

				URI redirectURI = connection.getRedirectURI();
				// The host is kept in a field because login() passes it to postLogin after this
				// call returns.
				host = redirectURI.getHost();

				retval = URLEncodedUtils.parse(redirectURI, "UTF-8");

				return retval;

			} finally {
				if (connection != null)
					connection.close();
			}
		}

		//
		// postLogin - posts login credentials to the server. If successful, the
		// server will return the path to the "login complete" URL which can be
		// called in order to set cookies and log in.
		//
		private String postLogin(String host, List<NameValuePair> params) throws IOException, JSONException {

			// The login parameters, including email and password, go in the POST body, UTF-8
			// form-encoded, so they stay out of the URL.
			String URL = "https://" + host + "/signinproc";

			Connection connection = null;
			try {
				try {
					connection = new Connection(context, URL, Connection.RESTActions.post);
					connection.writePostData(new UrlEncodedFormEntity(params, "utf-8"));
				} catch (IOException err) {
					handleConnectionError(connection);
					throw err;
				}

				JSONObject responseObject;
				try {
					connection.checkResponseCode();
					responseObject = new JSONObject(connection.getResponce());
				} catch (IOException err) {
					handleConnectionError(connection);
					throw err;
				}

				return responseObject.getString("nextUrl");
			} finally {
				if (connection != null)
					connection.close();
			}
		}

		//
		// getLoginComplete - gets the final login information needed when
		// logging in to the server. This information includes cookies.
		//
		private void getLoginComplete(String URL) throws IOException {
			Connection connection = null;
			try {
				try {
					connection = new Connection(context, URL, Connection.RESTActions.get, null);
				} catch (IOException err) {
					handleConnectionError(connection);
					throw err;
				}

				try {
					result = connection.checkResponseCodeWithErrorCode();
					response = connection.getResponce();

					// After the login-complete call, the Apache cookies are copied into the
					// java.net store and persisted.
					handleCookies();
				} catch (IOException err) {
					handleConnectionError(connection);
					throw err;
				}

			} finally {
				if (connection != null)
					connection.close();
			}
		}

		//
		// handleConnectionError - reads the error response and sets the result
		// code from it.
		//
		private void handleConnectionError(Connection connection) throws IOException {

			// connection is null when its constructor threw, so no body is read and result is
			// unchanged.
			if (connection != null) {
				try {
					response = connection.getResponce();

					JSONObject jsonObj = new JSONObject(response);
					String errorMsg = jsonObj.optString(kPrivateIDErrorResponseMessageKey);

					// The invalid-login message maps to 401 whatever status the server actually
					// sent. Any other message takes the real status code.
					if (Objects.equals(kPrivateIDErrorResponseInvalidLoginValue, errorMsg))
						result = 401;
					else
						result = connection.getResponseCode();
				} catch (JSONException e) {
					result = connection.getResponseCode();
				}
			}
		}

	}

	/*
	 * There seem to be 3 types of cookies There are Apache cookies, Volly's
	 * HTTP Cookie, our cookies. This is to handle them
	 */
	interface MyCookie {

		public String getName();public String getValue();public String getDomain();public String getPath();
	}

	private static class MyCookie_PD implements MyCookie {

		String[] components = new String[4];

		public MyCookie_PD(String cookieValues) {

			// The input must be four fields joined by "#_##", in the order name, value, domain,
			// path, as written by addCookiesToPersistedData. String.split drops trailing empty
			// strings, so an empty path leaves three parts and getPath throws
			// ArrayIndexOutOfBoundsException.
			components = cookieValues.split("#_##");
		}

		@Override
		public String getName() {

			return components[0];
		}

		@Override
		public String getValue() {

			return components[1];
		}

		@Override
		public String getDomain() {

			return components[2];
		}

		@Override
		public String getPath() {

			return components[3];
		}
	}

	private static class MyCookie_Apache implements MyCookie {

		private final Cookie cookie;

		public MyCookie_Apache(Cookie cookie) {

			this.cookie = cookie;
		}

		@Override
		public String getName() {

			return cookie.getName();
		}

		@Override
		public String getValue() {

			return cookie.getValue();
		}

		@Override
		public String getDomain() {

			return cookie.getDomain();
		}

		@Override
		public String getPath() {

			return cookie.getPath();
		}
	}

	private static class MyCookie_Volley implements MyCookie {

		private final HttpCookie cookie;

		public MyCookie_Volley(HttpCookie cookie) {

			this.cookie = cookie;
		}

		@Override
		public String getName() {

			return cookie.getName();
		}

		@Override
		public String getValue() {

			return cookie.getValue();
		}

		@Override
		public String getDomain() {

			return cookie.getDomain();
		}

		@Override
		public String getPath() {

			return cookie.getPath();
		}
	}

	private class CacheFileGetter {

		private final int HTTP_CACHE_SIZE;
		private final String HTTP_CACHE_DIR;
		final File cacheDir;
		final DiskLruCache cache;
		private final String urlString;
		private final String path;

		public CacheFileGetter(String url) {

			HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MiB
			HTTP_CACHE_DIR = "http";
			cacheDir = DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
			cache = DiskLruCache.openCache(context, cacheDir, HTTP_CACHE_SIZE);

			urlString = url;
			path = cache.createFilePath(urlString);
		}

		public File getFile() {

			return new File(path);
		}

		public boolean isInCache() {

			return cache.containsKey(urlString);
		}
	}

	public interface JsonSerializer {

		public String serialize();
	}

	public static class Connection {

		static final String TAG = "connecton";

		public enum RESTActions {
			get, put, post, delete
		};

		private final HttpUriRequest uriRequest;

		private boolean followRedirect = true;

		private HttpResponse response = null;

		private URI redirectURI = null;
		private static DefaultHttpClient httpClient = null;
		private final Context context;

		//
		// Connection - public ctor
		//
		public Connection(Context context, String inUrl, RESTActions action, Header hdr,
				boolean followRedirect) throws MalformedURLException, IOException {

			this.followRedirect = followRedirect;

			String url = null;

			// Seam the url together if the input is a relative URL
			if (inUrl != null) {

				try {

					// A relative URL is joined to the server string. An unparseable one leaves url
					// null and ends in MalformedURLException.
					URI uri = new URI(inUrl);
					if (uri.getScheme() == null) {

						url = getServerString() + inUrl;
					} else {

						url = inUrl;
					}
				} catch (URISyntaxException e) {
				}
			}

			// No URL? Bad
			if (url == null) {

				throw new MalformedURLException();
			}

			this.context = context;

			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Unlike isNetworkAvailable, a network that is still connecting is accepted here.
			if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
				Log.e(TAG, "checkConnection - no connection found");
				throw new IOException("Not connected");
			}

			getClient();
			configureRedirectHandler();
			switch (action) {

			case get:
			// default sits with get, so any action not listed becomes a GET.
			default:
				uriRequest = new HttpGet(url);
				break;

			case post:
				uriRequest = new HttpPost(url);
				break;

			case delete:
				uriRequest = new HttpDelete(url);
				break;

			case put:
				uriRequest = new HttpPut(url);
			}

			if (hdr != null) {

				uriRequest.addHeader(hdr);
			}

			uriRequest.addHeader("User-Agent", "SolraRex/1 (Android)");
			HttpClientParams.setRedirecting(uriRequest.getParams(), followRedirect);
		}

		public Connection(Context context, String url, RESTActions action)
				throws MalformedURLException, IOException {

			this(context, url, action, null, true);
		}

		public Connection(Context context, String url, RESTActions action, Header hdr)
				throws MalformedURLException, IOException {

			this(context, url, action, hdr, true);
		}

		void configureRedirectHandler() {

			// The handler is installed on the shared static client and is the same for every
			// Connection. Whether a request follows redirects is set on that request's own
			// parameters.
			httpClient.setRedirectHandler(new RedirectHandler() {

				@Override
				public boolean isRedirectRequested(HttpResponse response, HttpContext context) {

					return response.getStatusLine().getStatusCode() / 100 == 3;
				}

				@Override
				public URI getLocationURI(HttpResponse response, HttpContext context)
						throws ProtocolException {

					URI uri = null;

					if (response == null) {
						throw new IllegalArgumentException("HTTP response may not be null");
					}

					// get the location header to find out where to redirect to
					Header locationHeader = response.getFirstHeader("location");
					if (locationHeader != null) {
						String location = locationHeader.getValue();
						try {
							uri = new URI(location);
						} catch (URISyntaxException ex) {
							throw new ProtocolException("Invalid redirect URI: " + location, ex);
						}
					}

					return uri;
				}
			});
		}

		//
		// getClient - Gets or creates the Apache Http Client
		//
		static DefaultHttpClient getClient() {

			if (httpClient == null) {

				// The client is static and shared by every Connection. ThreadSafeClientConnManager
				// lets requests run from several threads.
				System.setProperty("http.keepAlive", "true");

				HttpParams params = new BasicHttpParams();
				// Both the connect timeout and the socket read timeout are 60000 ms, which is 60
				// s.
				HttpConnectionParams.setConnectionTimeout(params, 60000);
				HttpConnectionParams.setSoTimeout(params, 60000);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

				// A throwaway default client provides the standard http and https scheme
				// registrations.
				SchemeRegistry schemeRegistry = new DefaultHttpClient().getConnectionManager()
						.getSchemeRegistry();

				httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
						schemeRegistry), params);
			}

			return httpClient;
		}

		//
		// clearCookies - clears cookies from the Apache http client that is
		// being used for all api calls
		//
		static void clearCookies() {

			if (httpClient != null) {

				CookieStore cookieStore = httpClient.getCookieStore();

				if (cookieStore != null) {

					cookieStore.clear();
				}
			}
		}

		//
		// logOut - logout the apache http client. essentially this is to properly
		// close the client.
		//
		static void logOut() {

			if (httpClient != null) {

				// Shutting down the connection manager and clearing the reference makes the next
				// getClient() build a new client with an empty cookie store.
				httpClient.getConnectionManager().shutdown();

				httpClient = null;
			}
		}

		public HttpResponse getResponse() {
			return this.response;
		}

		public void writePostData(String[] pParamName, String[] pValues) throws IOException {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (int index = 0; index < pParamName.length; index++) {

				nameValuePairs.add(new BasicNameValuePair(pParamName[index], pValues[index]));
			}
		}

		public void AddHeader(String name, String value) {

			uriRequest.addHeader(name, value);
		}

		public void writePostData(HttpEntity data) throws IOException {

			((HttpPost) uriRequest).setEntity(data);
		}

		public void writePutData(HttpEntity data) throws IOException {

			((HttpPut) uriRequest).setEntity(data);
		}

		public int checkResponseCodeWithErrorCode() throws IOException {
			excuteIfNeeded();
			return response.getStatusLine().getStatusCode();
		}

		public void checkResponseCode() throws IOException {
			int rc;

			try {
				excuteIfNeeded();
				rc = response.getStatusLine().getStatusCode();
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}

			// A 3xx passes only when redirects are off, so the caller can read the Location
			// target. Anything from 400 up always throws. For example, 302 with followRedirect
			// true throws, 302 with false returns, and 404 throws either way.
			if (rc >= 300 && followRedirect || rc >= 400) {
				throw new IOException(response != null ? response.getStatusLine().toString()
						: "Unknown error");
			}
		}

		public int getResponseCode() {

			return response != null ? response.getStatusLine().getStatusCode() : 0;
		}

		public String getContentType() {

			return response.getEntity().getContentType().getValue();
		}

		public String getRedirectLocation() {

			Header locationHeader = response.getFirstHeader("location");
			return locationHeader != null ? locationHeader.getValue() : null;
		}

		public URI getRedirectURI() {

			return redirectURI;
		}

		public String getResponce() throws IOException {
			if (response == null)
				return "";

			// convert input stream to string
			InputStream is = response.getEntity().getContent();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
			StringBuilder stringBuilder = new StringBuilder();

			String line = null;
			try {
				while ((line = bufferedReader.readLine()) != null) {
					// Every line, including the last, ends with "\n", whatever terminator the
					// server used.
					stringBuilder.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return stringBuilder.toString();
		}

		private void excuteIfNeeded() throws IOException {

			// The request executes at most once. Later status and body calls reuse the stored
			// response.
			if (response == null) {

				try {
					response = httpClient.execute(uriRequest);

					// This is reached only when the final response is still 3xx, meaning the
					// redirect was not followed. redirectURI stays null when there is no Location
					// header, or when the header fails to parse, since the ProtocolException below
					// is dropped.
					if (getResponseCode() / 100 == 3) {
						redirectURI = httpClient.getRedirectHandler().getLocationURI(response, null);
					}
				} catch (IOException e) {

					throw e;
				} catch (ProtocolException e) {
				}
			}
		}

		public void getResponce(File downloadFile) throws IOException {

			// The body lands in a temp file first, so the target path only ever receives a
			// complete download. Rename can fail, for example across filesystems, so a copy is the
			// fallback. The finally block removes the temp file left after a copy or an error.
			File tempFile = File.createTempFile("dlc", "tmp", context.getCacheDir());
			try {

				// Get the inputStream
				BufferedInputStream bis = new BufferedInputStream(getInputStream());

				// Copy server respose into a tmp file
				FileUtils.copyInputStreamToFile(bis, tempFile);

				// Then copy the temp file into the ultimate file
				// Try rename. if that fails, then copy
				boolean rval = tempFile.renameTo(downloadFile.getAbsoluteFile());
				if (!rval) {

					FileUtils.copyFileToFile(tempFile, downloadFile);

				}
			} finally {

				if (tempFile.exists()) {

					tempFile.delete();
				}
			}
		}

		public void close() {

			// calling consumeContent() to avoid connection leak
			if (response != null) {
				try {
					// Consuming the entity returns the pooled connection to the manager.
					response.getEntity().consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Get input stream of the response body
		public InputStream getInputStream() throws IOException {
			return response.getEntity().getContent();
		}

	}

}
