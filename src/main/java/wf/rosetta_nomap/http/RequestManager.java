package wf.rosetta_nomap.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import wf.rosetta_nomap.backwardcompatible.Bitmap16;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.ui.OnNavigateListener;

/**
 * This Class provides static functions to handle requests to resources.
 *
 */
public class RequestManager {
	/*
	 * define resource types.
	 */

	public static final int RES_PAGE = 0;
	/**
	 * These values feed the priority formula resType * 1000 + queue length, so changing them
	 * reorders the queue.
	 */
	public static final int RES_IMAGE = 1;

	/**
	 * The default adds nothing; replace this field to attach extra headers to both request kinds.
	 */
	public static HttpHeaderAdder cHttpHeaderAdder = new HttpHeaderAdder() {
		public void addHttpHeader(HttpRequestBase method) {
		}

		public void addHttpHeader(HttpURLConnection connection) {
		}
	};

	public static BasicCookieStore cCookieStore = null;

	/** Redirects followed for one request before it fails. */
	private static final int MAX_REDIRECTS = 20;

	/**
	 * Each call builds a new client, but all share one cookie store, so cookies persist across
	 * requests.
	 */
	public synchronized static DefaultHttpClient getHttpClient() {
		if (cCookieStore == null) {
			cCookieStore = new BasicCookieStore();
		}
		DefaultHttpClient client = new DefaultHttpClient();
		client.setCookieStore(cCookieStore);
		return client;
	}

	/**
	 * Lazily creates the same shared store that getHttpClient uses; both are synchronized on the
	 * class so only one store is made.
	 */
	public synchronized static BasicCookieStore getCookieStore() {
		if (cCookieStore == null) {
			cCookieStore = new BasicCookieStore();
		}
		return cCookieStore;
	}

	public static Object getSyncHttpResource(Uri uri, HttpEntity postdata,
			int resType, int cacheType, String defaultEncoding,
			RequestThread rt) throws Exception {
		CacheProvider.CacheObject cache = null;
		int fromCache = 0; // 0=http cache 1=fetch cache
		String eTag = null;
		String lastModified = null;
		String errorString = "";
		Object res = null;
		HttpResponse result = null;
		HttpURLConnection conn = null;
		int redirects = 0;
		try {
			// repeat until no more redirects, at most MAX_REDIRECTS of them
			while (true) {
				// fetch
				Log.d("TIME", "RequestThread: load from fetch "
						+ Long.toString(System.currentTimeMillis() % 100000));
				cache = FetchCacheProvider.getCacheObject(uri.toString().trim());
				Log.d("CACHE_TYPE", "Request_Thread " + Integer.toString(cacheType));
				if (cache != null) {
					fromCache = 1;
				}
				// With CACHE_FORCE_FETCH the fetch cache is never served from here, but a 200 response
				// is still saved into it.
				if (cacheType != OnNavigateListener.CACHE_FORCE_FETCH) {
					if (cache != null) {
						Log.d("CACHE_TYPE", "Request_Thread Fetch Has Cache");

						res = FetchCacheProvider.getObjectFromCache(
								resType, uri, cache, "utf8");

						if (res != null) {
							Log.d("CACHE_TYPE",
									"Request_Thread Fetch Has Cache Object");
							return res;
						}
					}
				}

				// request url
				String strUri = uri.toString().trim();
				Log.d("URI", strUri);
				// POST bodies and URIs containing this character go through HttpClient; every
				// other request takes the HttpURLConnection branch below, which carries cookies
				// itself.
				if (postdata != null || strUri.contains("成")) {
					DefaultHttpClient client = getHttpClient();

					HttpParams p = client.getParams();
					if (resType == RES_PAGE) {
						// Read timeout is 15000 ms for pages and 30000 ms for images.
						HttpConnectionParams.setSoTimeout(p, 15000);
					} else {
						// image waits longer
						HttpConnectionParams.setSoTimeout(p, 30000);
					}
					// Redirects are turned off so this loop follows them itself, updating rt.mUri
					// and dropping the cache entry of the old address.
					HttpClientParams.setRedirecting(p, false);
					HttpRequestBase action = null;
					if (postdata == null) {
						action = new HttpGet(strUri);
						if (resType == RES_PAGE) {
							// The connect timeout is set only for page GETs in this branch.
							HttpConnectionParams.setConnectionTimeout(p,
									RequestThread.GET_CONNECTION_TIMEOUT);
						}
					} else {
						action = new HttpPost(strUri);
						((HttpPost) action).setEntity(postdata);
					}
					client.setParams(p);
					action.addHeader("User-Agent", RequestThread.USER_AGENT);
					action.addHeader("UA-Pixels", RequestThread.UA_PIXELS);
					action.addHeader("UA-OS", "Android");
					// Runs after the fixed headers and before Connection and conditional headers
					// are added.
					cHttpHeaderAdder.addHttpHeader(action);

					action.addHeader("Connection", "close");

					// add Etag, last modified for cache
					if (postdata == null) {
						if (cache == null) {
							Log.d("TIME", "RequestThread: load from http cache "
									+ Long.toString(System.currentTimeMillis()
											% 100000));
							cache = CacheProvider
									.getCacheObject(uri.toString().trim());
							if (cache != null) {
								fromCache = 0;
							}
						}

						// Conditional headers are added only for GET, and only when a non-empty
						// validator is stored.
						if (cache != null) {
							if (cache.LastModified != null
									&& !cache.LastModified.equalsIgnoreCase("")) {
								action.addHeader("If-Modified-Since",
										cache.LastModified);
							}
							if (cache.ETag != null
									&& !cache.ETag.equalsIgnoreCase("")) {
								action.addHeader("If-None-Match", cache.ETag);
							}
						}
					}

					Log.d("TIME", "RequestThread: start get url "
							+ Long.toString(System.currentTimeMillis() % 100000));
					result = client.execute(action);
					Log.d("TIME", "RequestThread: end get url "
							+ Long.toString(System.currentTimeMillis() % 100000));
					int statusCode = result.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
							|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
						// 301 moved permanently, and 302 moved temporarily
						String location = result.getFirstHeader("Location")
								.getValue();

						Log.d("HEADER", location);
						// The loop repeats with the new address, resolved against the old one; rt,
						// when given, sees the final Uri.
						if (++redirects > MAX_REDIRECTS) {
							throw new Exception(UI.Message.ConnectionFail);
						}
						uri = Uri.parse(new URL(new URL(strUri), location).toString());
						if (rt != null) {
							rt.mUri = uri;
						}
						Log.d("StatusCode", Integer.toString(statusCode));
						// follow the redirect without the old cache entry
						cache = null;
						fromCache = 0;
						continue;
					}
					InputStream is = result.getEntity().getContent();
					switch (statusCode) {
					case HttpStatus.SC_OK:
						if (postdata == null) {
							Log.d("TIME", "RequestThread: start saving cache "
									+ Long.toString(System.currentTimeMillis() % 100000));
							Log.d("TIME",
									"RequestThread: start saving cache 2 "
											+ Long.toString(System.currentTimeMillis() % 100000));
							// CACHE_FETCH or CACHE_FORCE_FETCH stores into FetchCacheProvider and any other value
							// into CacheProvider. The 304 branches copy an entry across when it
							// came from the other provider.
							if (cacheType == OnNavigateListener.CACHE_FETCH || cacheType == OnNavigateListener.CACHE_FORCE_FETCH) {
								cache = FetchCacheProvider.saveStreamToCache(
										uri.toString().trim(), lastModified, eTag, is);
								is.close();
							} else {
								cache = CacheProvider.saveStreamToCache(
										uri.toString().trim(), lastModified, eTag, is);
								is.close();
							}

							Log.d("TIME", "RequestThread: end saving cache "
									+ Long.toString(System.currentTimeMillis() % 100000));

							if (cache == null) {
								errorString = UI.Message.CacheError;
							}
							if (cacheType == OnNavigateListener.CACHE_FETCH || cacheType == OnNavigateListener.CACHE_FORCE_FETCH) {
								res = FetchCacheProvider.getObjectFromCache(resType,
										uri, cache, "utf8");
							} else {
								res = CacheProvider.getObjectFromCache(resType, uri,
										cache, "utf8");
							}
							if (res == null) {
								errorString = UI.Message.UnknownResourceError;
							}
						}
						// read the response directly when it was not cached
						if (res == null && errorString.equals("")) {
							res = RequestThread.getObject(resType, uri, is, "utf8");
							if (res == null) {
								errorString = UI.Message.UnknownResourceError;
							}
						}
						if (conn != null) {
							conn.disconnect();
						}
						if (res == null) {
							throw new Exception(errorString);
						}
						return res;
					case HttpStatus.SC_NOT_MODIFIED:
						// 304 not modified, get cached content
						if (fromCache == 0
								&& (cacheType == OnNavigateListener.CACHE_FETCH || cacheType == OnNavigateListener.CACHE_FORCE_FETCH)) {
							// If the 304 concerns an entry from the http cache but cacheType
							// writes to the fetch cache, the stored body is copied over with its
							// old validators.
							FileInputStream fp = CacheProvider.getStream(cache);
							if (fp != null) {
								cache = FetchCacheProvider.saveStreamToCache(
										uri.toString().trim(), cache.LastModified,
										cache.ETag, fp);
								fp.close();
							}
						} else if (fromCache == 1 && cacheType == OnNavigateListener.CACHE_NORMAL) {
							FileInputStream fp = FetchCacheProvider
									.getStream(cache);
							if (fp != null) {
								cache = CacheProvider.saveStreamToCache(
										uri.toString().trim(), cache.LastModified,
										cache.ETag, fp);
								fp.close();
							}
						}

						if (fromCache == 0) {
							res = CacheProvider.getObjectFromCache(resType, uri,
									cache, "utf8");
						} else {
							res = FetchCacheProvider.getObjectFromCache(resType,
									uri, cache, "utf8");
						}
						if (res == null) {
							errorString = UI.Message.UnknownResourceError;
						}
						if (conn != null) {
							conn.disconnect();
						}
						if (res == null) {
							throw new Exception(errorString);
						}
						return res;
					// Any status other than 200, 304, 301 or 302 is thrown with its reason phrase
					// and may still be answered from cache in the catch blocks.
					default:
						if (result != null) {
							client.getConnectionManager().shutdown();
							throw new Exception(result.getStatusLine()
									.getReasonPhrase());
						} else if (conn != null) {
							throw new Exception(conn.getResponseMessage());
						}
						return res;
					}
				} else {
					// plain GET through HttpURLConnection, redirects handled here
					Log.d("Uri", uri.toString());
					URL url = new URL(uri.toString().trim());
					if (url.getQuery() != null) {
						Log.d("URL", url.getQuery());
					}
					Log.d("URL", url.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setConnectTimeout(15000);
					// Images get no read timeout here; only pages use GET_CONNECTION_TIMEOUT.
					if (resType == RES_PAGE) {
						conn.setReadTimeout(RequestThread.GET_CONNECTION_TIMEOUT);
					}
					conn.addRequestProperty("User-Agent",
							RequestThread.USER_AGENT);
					conn.addRequestProperty("UA-Pixels",
							RequestThread.UA_PIXELS);
					conn.addRequestProperty("UA-OS", "Android");
					cHttpHeaderAdder.addHttpHeader(conn);
					conn.addRequestProperty("Connection", "close");

					conn.setInstanceFollowRedirects(false);
					if (cache == null) {
						Log.d("TIME", "RequestThread: load from http cache "
								+ Long.toString(System.currentTimeMillis() % 100000));
						cache = CacheProvider.getCacheObject(uri.toString().trim());
						if (cache != null) {
							fromCache = 0;
						}
					}

					if (cache != null) {
						if (cache.LastModified != null
								&& !cache.LastModified.equalsIgnoreCase("")) {
							conn.addRequestProperty("If-Modified-Since",
									cache.LastModified);
						}
						if (cache.ETag != null && !cache.ETag.equalsIgnoreCase("")) {
							conn.addRequestProperty("If-None-Match", cache.ETag);
						}
					}

					// add cookies from the cookie store
					BasicCookieStore cookieStore = getCookieStore();
					BrowserCompatSpec sp = new BrowserCompatSpec();
					// The HttpURLConnection path does not use the store on its own, so the stored
					// cookies that match this host, path and scheme are formatted into Cookie
					// headers here.
					CookieOrigin target = new CookieOrigin(uri.getHost(),
							uri.getPort() < 0 ? 80 : uri.getPort(), url.getPath().equals("") ? "/"
									: url.getPath(), "https".equals(uri.getScheme()));
					List<Cookie> matching = new ArrayList<Cookie>();
					for (Cookie c : cookieStore.getCookies()) {
						if (sp.match(c, target)) {
							matching.add(c);
						}
					}
					if (matching.size() > 0) {
						List<Header> cookieHeaders = sp.formatCookies(matching);
						for (int i = cookieHeaders.size() - 1; i >= 0; i--) {
							conn.addRequestProperty("Cookie", cookieHeaders.get(i)
									.getValue());
						}
					}

					Log.d("TIME", "RequestThread: URLConnection start get url "
							+ Long.toString(System.currentTimeMillis() % 100000));
					conn.connect();
					Log.d("TIME", "RequestThread: URLConnection end get url "
							+ Long.toString(System.currentTimeMillis() % 100000));
					int statusCode = conn.getResponseCode();
					Log.d("StatusCode", Integer.toString(statusCode));
					if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
							|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
						// 301 moved permanently, and 302 moved temporarily
						String location = conn.getHeaderField("Location");
						conn.disconnect();
						Log.d("HEADER", location);
						if (++redirects > MAX_REDIRECTS) {
							throw new Exception(UI.Message.ConnectionFail);
						}
						uri = Uri.parse(new URL(url, location).toString());
						if (rt != null) {
							rt.mUri = uri;
						}
						Log.d("StatusCode", Integer.toString(statusCode));
						// follow the redirect without the old cache entry
						cache = null;
						fromCache = 0;
						continue;
					}
					InputStream is = conn.getInputStream();
					// Set-Cookie headers are stored only from 200 responses.
					if (statusCode == HttpStatus.SC_OK) {
						// save cookie to CookieStore
						eTag = conn.getHeaderField("ETag");
						lastModified = conn.getHeaderField("Last-Modified");
						String cookie = conn.getHeaderField("Set-Cookie");
						Log.d("Cookie", conn.getHeaderFields().keySet().toString());
						if (cookie != null) {
							List<String> listCookies = conn.getHeaderFields().entrySet().stream()
									.filter(e -> "set-cookie".equalsIgnoreCase(e.getKey())).findFirst().get().getValue();
							CookieOrigin origin = new CookieOrigin(
									uri.getHost(),
									uri.getPort() < 0 ? 80
											: uri.getPort(), "/", false);
							for (int i = listCookies.size() - 1; i >= 0; i--) {
								List<Cookie> cookies = sp.parse(new BasicHeader("Set-Cookie",
										listCookies.get(i)), origin);
								for (int j = cookies.size() - 1; j >= 0; j--) {
									cookieStore.addCookie(cookies.get(j));
								}
							}
						}
					}
					Log.d("TIME", "RequestThread: analytic track "
							+ Long.toString(System.currentTimeMillis() % 100000));
					// Tracking runs for every non-redirect response in this branch, including 304
					// and error statuses.
					AnalyticHook.track(uri.toString().trim());

					switch (statusCode) {
					case HttpURLConnection.HTTP_OK:
						if (postdata == null) {
							Log.d("TIME", "RequestThread: start saving cache "
									+ Long.toString(System.currentTimeMillis() % 100000));
							Log.d("TIME",
									"RequestThread: start saving cache 2 "
											+ Long.toString(System.currentTimeMillis() % 100000));
							if (cacheType == OnNavigateListener.CACHE_FETCH || cacheType == OnNavigateListener.CACHE_FORCE_FETCH) {
								cache = FetchCacheProvider.saveStreamToCache(
										uri.toString().trim(), lastModified, eTag, is);
								is.close();
							} else {
								cache = CacheProvider.saveStreamToCache(
										uri.toString().trim(), lastModified, eTag, is);
								is.close();
							}

							Log.d("TIME", "RequestThread: end saving cache "
									+ Long.toString(System.currentTimeMillis() % 100000));

							if (cache == null) {
								errorString = UI.Message.CacheError;
							}

							if (cacheType == OnNavigateListener.CACHE_FETCH || cacheType == OnNavigateListener.CACHE_FORCE_FETCH) {
								res = FetchCacheProvider.getObjectFromCache(resType,
										uri, cache, "utf8");
							} else {
								res = CacheProvider.getObjectFromCache(resType, uri,
										cache, "utf8");
							}
							if (res == null) {
								errorString = UI.Message.UnknownResourceError;
							}
						}
						// read the response directly when it was not cached
						if (res == null && errorString.equals("")) {
							res = RequestThread.getObject(resType, uri, is, "utf8");
							if (res == null) {
								errorString = UI.Message.UnknownResourceError;
							}
						}
						if (conn != null) {
							conn.disconnect();
						}
						if (res == null) {
							throw new Exception(errorString);
						}
						return res;
					case HttpURLConnection.HTTP_NOT_MODIFIED:
						// 304 not modified, get cached content
						if (fromCache == 0
								&& (cacheType == OnNavigateListener.CACHE_FETCH || cacheType == OnNavigateListener.CACHE_FORCE_FETCH)) {
							FileInputStream fp = CacheProvider.getStream(cache);
							if (fp != null) {
								cache = FetchCacheProvider.saveStreamToCache(
										uri.toString().trim(), cache.LastModified,
										cache.ETag, fp);
								fp.close();
							}
						} else if (fromCache == 1 && cacheType == OnNavigateListener.CACHE_NORMAL) {
							FileInputStream fp = FetchCacheProvider
									.getStream(cache);
							if (fp != null) {
								cache = CacheProvider.saveStreamToCache(
										uri.toString().trim(), cache.LastModified,
										cache.ETag, fp);
								fp.close();
							}
						}

						if (fromCache == 0) {
							res = CacheProvider.getObjectFromCache(resType, uri,
									cache, "utf8");
						} else {
							res = FetchCacheProvider.getObjectFromCache(resType,
									uri, cache, "utf8");
						}
						if (res == null) {
							errorString = UI.Message.UnknownResourceError;
						}
						if (conn != null) {
							conn.disconnect();
						}
						if (res == null) {
							throw new Exception(errorString);
						}
						return res;
					default:
						if (result != null) {
							throw new Exception(result.getStatusLine()
									.getReasonPhrase());
						} else if (conn != null) {
							throw new Exception(conn.getResponseMessage());
						}
						return res;
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if (cache != null) {
				if (fromCache == 0) {
					res = CacheProvider.getObjectFromCache(resType, uri, cache,
							"utf8");
				} else {
					res = FetchCacheProvider.getObjectFromCache(resType, uri, cache,
							"utf8");
				}
				if (res == null) {
					throw new Exception(UI.Message.UnknownResourceError);
				}
			} else {
				throw new Exception(e.getLocalizedMessage());
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (conn != null) {
				conn.disconnect();
			}
			if (cache != null) {
				if (fromCache == 0) {
					res = CacheProvider.getObjectFromCache(resType, uri, cache,
							"utf8");
				} else {
					res = FetchCacheProvider.getObjectFromCache(resType, uri, cache,
							"utf8");
				}
				if (res == null) {
					throw new Exception(UI.Message.UnknownResourceError);
				}
			} else {
				throw new Exception(e.getLocalizedMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cache != null) {
				if (fromCache == 0) {
					res = CacheProvider.getObjectFromCache(resType, uri, cache,
							"utf8");
				} else {
					res = FetchCacheProvider.getObjectFromCache(resType, uri, cache,
							"utf8");
				}
				if (res == null) {
					throw new Exception(UI.Message.UnknownResourceError);
				}
			} else {
				throw new Exception(e.getLocalizedMessage());
			}
		}
		// This is reached only when a catch block served cached content, because every path in the
		// loop returns, continues or throws.
		return res;
	}

	/**
	 * get the requested resource in synchronized mode
	 */
	private static Object getSyncResource(Uri uri,
			HttpEntity postdata, int resType, String defaultEncoding) {
		Object res = null;

		if (postdata == null) {
			// get from permanent store first
			InputStream is = PermanentCacheManager.getCache(uri);
			Log.d("RequestManager", "Permanent Caching");
			if (is != null) {
				res = RequestThread
						.getObject(resType, uri, is, defaultEncoding);
				if (res != null) {
					return res;
				}
			}
		}

		// CACHE_NORMAL keeps the result in CacheProvider, not the fetch cache.
		try {
			res = getSyncHttpResource(uri, postdata, resType,
					OnNavigateListener.CACHE_NORMAL, defaultEncoding, null);
		} catch (Exception e) {
		}
		return res;
	}

	private static boolean _canStartRequest = true;
	private static Object _requestLock = new Object();
	private static int _requestingThreadsCounter = 0;

	/**
	 * Re-enables starting and immediately drains the queue up to MAX_REQUESTS.
	 */
	public static synchronized void start() {
		synchronized (_requestLock) {
			_canStartRequest = true;
		}
		RequestManager.startRequest();
	}

	/**
	 * Queued requests stay queued and running ones continue; nothing new starts until start().
	 */
	public static synchronized void stop() {
		synchronized (_requestLock) {
			_canStartRequest = false;
		}
	}

	/**
	 * Starts queued threads until the queue is empty or MAX_REQUESTS are running.
	 */
	public static synchronized void startRequest() {
		synchronized (_requestLock) {
			if (_canStartRequest) {
				// start request thread in queue
				while (cRequestQueue.size() > 0
						&& _requestingThreadsCounter < MAX_REQUESTS) {
					RequestThread rt = cRequestQueue.poll();
					// The entry leaves cRequests as soon as it is dequeued. A later request for
					// the same Uri then gets a new thread instead of joining this one.
					cRequests.remove(rt.mUri);
					// Trashed threads are dropped without taking a slot.
					if (!rt.isTrashed()) {
						rt.start();
						_requestingThreadsCounter++;
					}
				}
			}
		}
	}

	/**
	 * Only this lowers the counter that start() raised, so a slot frees only when a started thread
	 * reports completion here.
	 */
	public static synchronized void requestCompleted() {
		synchronized (_requestLock) {
			_requestingThreadsCounter--;
		}
		RequestManager.startRequest();
	}

	/**
	 * Public and mutable; a new value takes effect at the next startRequest().
	 */
	public static int MAX_REQUESTS = 3;

	private static Hashtable<Uri, RequestThread> cRequests = new Hashtable<Uri, RequestThread>(
			20);

	private static PriorityQueue<RequestThread> cRequestQueue = new PriorityQueue<RequestThread>(
			20);

	/**
	 * get the requested resource in asynchronized mode
	 */
	private synchronized static RequestThread getResource(Uri uri,
			HttpEntity postdata, int docId, int cacheType, int resType,
			Object userObj, OnResponseListener handler, String defaultEncoding) {
		RequestThread t = null;

		if (postdata == null) {
			// get from permanent store first only in GET
			InputStream is = PermanentCacheManager.getCache(uri);
			if (is != null) {
				Object o = RequestThread
						.getObject(resType, uri, is, defaultEncoding);
				if (o != null) {
					handler.onRequestSuccess(uri, o, userObj);
					// Returns null when a cache hit was delivered; the handler has already run on
					// the caller's thread.
					return null;
				}
			}
			// fetch transfer encoding cache check
			Log.d("TIME", "getResource: load from fetch "
					+ Long.toString(System.currentTimeMillis() % 100000));
			// As in getSyncHttpResource, CACHE_FORCE_FETCH bypasses serving from the fetch cache.
			if (cacheType != OnNavigateListener.CACHE_FORCE_FETCH) {
				CacheProvider.CacheObject cache = FetchCacheProvider
						.getCacheObject(uri.toString().trim());
				Log.d("CACHE_TYPE", "getResource " + Integer.toString(cacheType));
				if (cache != null) {
					Log.d("CACHE_TYPE", "getResource Fetch Has Cache");

					Object o = FetchCacheProvider.getObjectFromCache(resType,
							uri, cache, defaultEncoding);
					if (o != null) {
						Log.d("CACHE_TYPE",
								"getResource Fetch Has Cache Object");

						handler.onRequestSuccess(uri, o, userObj);
						return null;
					}
				}
			}

		}

		// A second request for a Uri still queued adds its listener and user object to the
		// existing thread instead of fetching twice.
		t = cRequests.get(uri);

		if (t == null) {
			t = new RequestThread(uri, postdata, docId, cacheType, resType,
					handler, userObj, resType * 1000 + cRequestQueue.size());

			synchronized (_requestLock) {
				cRequests.put(uri, t);
				cRequestQueue.add(t);
			}
			if (resType == RES_PAGE) {
				// re-sort the queue for the current document
				RequestManager.rearrangeRequestQueue(docId);
			}
		} else {
			// add current listener to the existing request
			synchronized (_requestLock) {
				t.mResponseHandlers.add(handler);
				t.mUserObjs.add(userObj);

			}

		}

		RequestManager.startRequest();

		return t;
	}

	/**
	 * Every element is polled and re-added because a PriorityQueue does not re-place an element
	 * when its fields change.
	 */
	public synchronized static void rearrangeRequestQueue(int docId) {
		if (cRequestQueue.size() == 0) {
			return;
		}
		ArrayList<RequestThread> trash = new ArrayList<RequestThread>(
				cRequestQueue.size());
		synchronized (_requestLock) {
			while (cRequestQueue.size() > 0) {
				RequestThread rt = cRequestQueue.poll();
				rt.mCurrentDocId = docId;
				trash.add(rt);
			}
			int len = trash.size();
			for (int i = 0; i < len; i++) {
				cRequestQueue.add(trash.get(i));
			}
		}
		trash.clear();
	}

	/**
	 * Drops only queued requests whose mDocId equals docId. Threads already started are not
	 * touched.
	 */
	public synchronized static void removeDocIdRequestFromRequestQueue(int docId) {
		if (cRequestQueue.size() == 0) {
			return;
		}
		ArrayList<RequestThread> trash = new ArrayList<RequestThread>(
				cRequestQueue.size());
		synchronized (_requestLock) {
			while (cRequestQueue.size() > 0) {
				RequestThread rt = cRequestQueue.poll();
				if (rt.mDocId != docId) {
					trash.add(rt);
				} else {
					cRequests.remove(rt.mUri);
				}
			}
			int len = trash.size();
			for (int i = 0; i < len; i++) {
				cRequestQueue.add(trash.get(i));
			}
		}
		trash.clear();
	}

	/**
	 * get page resource with the given uri.
	 * 
	 * @param uri
	 *            Uri of resource.
	 * @param postdata
	 *            content to post. null if get resource is intended.
	 * @param docId
	 *            the mDocId of the internal tile.
	 * @param cacheType
	 *            use permanent store or not.
	 * @param userObj
	 *            Users' Object to be focused on.
	 * @param handler
	 *            on-complete handler.
	 * @return handle of the request thread.
	 */
	public static RequestThread getPage(Uri uri, HttpEntity postdata,
			int docId, int cacheType, Object userObj, OnResponseListener handler) {
		return getResource(uri, postdata, docId, cacheType, RES_PAGE,
				userObj, handler, "utf8");
	}

	/**
	 * getSyncPage a page resource synchronizedly.
	 * 
	 * @param uri
	 *            Uri of resource.
	 * @param postdata
	 *            content to post. null if get resource is intended.
	 * @param defaultEncoding
	 *            default encoding for the incoming stream to put in the cache
	 *            store.
	 * @return Reader object or null
	 */
	public static Reader getSyncPage(Uri uri, HttpEntity postdata,
			String defaultEncoding) {
		Object res;

		res = getSyncResource(uri, postdata, RES_PAGE, defaultEncoding);
		// Returns null whenever getSyncResource fails, because it swallows exceptions.
		return (Reader) res;
	}

	/**
	 * getSyncPage a image resource synchronizedly.
	 * 
	 * @param uri
	 *            Uri of resource.
	 * @return Bitmap object or null
	 */
	public static Bitmap getSyncImage(Uri uri) {
		// The memory cache is keyed by the Uri string, and a fetched bitmap is added only when
		// decoding succeeded.
		Bitmap res = ImageMemoryCacheManager.get(uri.toString());
		if (res == null) {
			res = (Bitmap) getSyncResource(uri, null, RES_IMAGE, "utf8");
			// also cache the image
			if (res != null) {
				ImageMemoryCacheManager.put(uri.toString(), res);
			}
		}
		return res;
	}

	/**
	 * getImage a resource with the given uri.
	 * 
	 * @param uri
	 *            Uri of resource.
	 * @param postdata
	 *            content to post. null if get resource is intended.
	 * @param docId
	 *            the mDocId of the internal tile.
	 * @param cacheType
	 *            use permanent store or not.
	 * @param userObj
	 *            Users' Object to be focused on.
	 * @param handler
	 *            on-complete handler.
	 */
	public static void getImage(Uri uri, HttpEntity postdata, int docId,
			int cacheType, Object userObj, OnResponseListener handler) {

		Bitmap res = ImageMemoryCacheManager.get(uri.toString());
		if (res == null) {
			getResource(uri, postdata, docId, cacheType, RES_IMAGE, userObj,
					handler, "utf8");
		} else {
			// On a memory-cache hit the handler runs on the caller's thread and no request is
			// queued.
			handler.onRequestSuccess(uri, res, userObj);
		}

	}

	/**
	 * generate an image from the given stream. Will only be called internally.
	 * 
	 * @param res
	 *            the stream bytes of the image.
	 * @return the Bitmap of the image.
	 */

	public static Bitmap generateImage(InputStream res) {
		// Returns null on decode failure or OutOfMemoryError. The stream is closed only after a
		// successful decode call.
		Bitmap b = null;
		try {
			b = BitmapFactory.decodeStream(res);
			Bitmap16.setDensity(b, Bitmap.DENSITY_NONE);
			res.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * generate a string from the given stream. Will only be called internally.
	 * 
	 * @param res
	 *            the stream bytes of the string.
	 * @param defaultEncoding
	 *            the default encoding of string.
	 * @return the encoded string.
	 */

	public static InputStreamReader generateString(InputStream res,
			String defaultEncoding) {
		// Returns null for an unsupported encoding. The reader takes over the stream, which is not
		// closed here.
		InputStreamReader r = null;
		try {
			r = new InputStreamReader(res, defaultEncoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Hook for extra request headers, with one overload for each of the two HTTP stacks used
	 * above.
	 */
	public interface HttpHeaderAdder {
		public void addHttpHeader(HttpRequestBase method);

		public void addHttpHeader(HttpURLConnection connection);
	}
}
