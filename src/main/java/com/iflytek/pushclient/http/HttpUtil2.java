/*
 * Sends HTTP GET and POST requests through one lazily built, shared DefaultHttpClient and returns
 * response bodies as text. Every request goes through responseHandler, which logs non-200 statuses
 * with their body via checkStatus and returns null for them. Every request also goes through
 * retryHandler for I/O retries, and is aborted in a finally block after execution. resolveHost
 * also builds a signed query from the app key and network type and sends it in a header to a
 * host-resolution service.
 */
package com.iflytek.pushclient.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.exception.NestedPushException;
import com.iflytek.pushclient.exception.PushException;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * A class for handling the HTTP connection and fetching the returning result.
 * 
 */
public class HttpUtil2 {

	/**
	 * Built on the first getHttpClient call and reused by all callers, so settings one caller
	 * applies to its params stay for all later ones.
	 */
	private static DefaultHttpClient httpClient;

	private static HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {

		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			// executionCount counts the attempts so far, so a request is tried at most three
			// times: at a count of 3 the handler stops.
			if (executionCount >= 3) {
				// 如果超过最大重试请求次数，就不执行
				return false;
			}
			if (exception instanceof NoHttpResponseException) {
				// 如果服务器丢掉了连接，那么就重试
				return true;
			}
			if (exception instanceof SSLHandshakeException) {
				// 不要重试SSL握手异常
				return false;
			}
			// Remaining errors are retried only for requests without a body, so a GET is resent
			// but a POST is not.
			HttpRequest request = (HttpRequest) context
					.getAttribute(ExecutionContext.HTTP_REQUEST);
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
			if (idempotent) {
				// 如果请求被认为是幂等的，那么就重试
				return true;
			}
			return false;
		}
	};

	private static BasicHttpContext httpContext = new BasicHttpContext();

	private static ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			HttpResponseWrapper wrappedResponse = new HttpResponseWrapper(
					response);
			final String tag = "HttpUtil";
			int statusCode = response.getStatusLine().getStatusCode();
			try {
				// checkStatus throws for every status except 200. The exception is only logged,
				// and the status check below decides the return value.
				checkStatus(statusCode, wrappedResponse);
			} catch (PushException e) {
				PushLog.logWarnWithThrowable(tag, "", e);
			}
			if (statusCode != 200) {
				// statusCode not 200
				return null;
			}
			try {
				// A body read failure is logged and turns into null, so callers get null both for
				// non-200 replies and for unreadable bodies.
				return wrappedResponse.readBody();
			} catch (NestedPushException e) {
				PushLog.logWarnWithThrowable(tag, "", e);
			}
			return null;
		}
	};

	/**
	 * Builds a log text of the form "code:message". Status 304 yields "304:null", and an unlisted
	 * code such as 418 yields "418:".
	 */
	private static String describeStatus(int statusCode) {
		String msg;
		switch (statusCode) {
		case 304:
			msg = null;
			break;
		case 400:
			msg = "The request was invalid.  An accompanying error message will explain why. This is the status code will be returned during rate limiting.";
			break;
		case 401:
			msg = "Authentication credentials were missing or incorrect.";
			break;
		case 403:
			msg = "The request is understood, but it has been refused.  An accompanying error message will explain why.";
			break;
		case 404:
			msg = "The URI requested is invalid or the resource requested, such as a user, does not exists.";
			break;
		case 406:
			msg = "Returned by the Search API when an invalid format is specified in the request.";
			break;
		case 500:
			msg = "Something is broken.  Please post to the group so the Weibo team can investigate.";
			break;
		case 502:
			msg = "Weibo is down or being upgraded.";
			break;
		case 503:
			msg = "Service Unavailable: The Weibo servers are up, but overloaded with requests. Try again later. The search and trend methods use this to indicate when you are being rate limited.";
			break;
		default:
			msg = "";
			break;
		}
		return statusCode + ":" + msg;
	}

	private static void checkStatus(int statusCode,
			HttpResponseWrapper wrappedResponse) throws PushException {
		String msg = describeStatus(statusCode);
		msg += "\n";
		PushLog.logWarn("HttpUtil", "statusCode == " + statusCode);
		switch (statusCode) {
		case 200:
			break;
		default:
			// The response body is read here to append it to the message, so the entity is
			// consumed before responseHandler returns.
			msg += wrappedResponse.readBody();
			throw new PushException(msg, statusCode);
		}
	}

	public static String get(String url, Map<String, String> params)
			throws PushException {
		// Passes no explicit charset, so query encoding falls back to UTF-8.
		return getWithCharset(url, params, null);
	}

	/**
	 * 通过HDNS解析域名
	 * @param url 服务器地址
	 * @param context Context
	 * @return HDNS服务器的返回内容
	 */
	public static String resolveHost(String url, Context context) {
		System.out.println("ver:1.3");
		String tmp=null;
		// srand is the current time as month, day, 12-hour hour, minute and second digits, then a
		// dot, then two random digits from 0 to 8 each. The year and the separators are removed by
		// substring(4) and the replace calls.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss");
		String srand= sdf.format(new Date()).toString();
		srand=srand.substring(4).replace("-", "").replace(" ", "").replace(":", "")+".";
		Random r = new Random();
		for (int i = 0; i < 2 ; i++) {
			tmp=r.nextInt(9)+"";
			srand+=tmp;
		}
		//域名
		final String host=url.split("/")[2];
		System.out.println("host:"+host);
		if (TextUtils.isEmpty(host)) {
			return null;
		}
		DefaultHttpClient client =null;
		client = getHttpClient("utf-8");
		StringBuilder debug = new StringBuilder();
		debug.append(ConfigManager.serverUrl("http://hdns.push.example", "/sip/resolver"))
				.append("&srand=")
				.append(srand);
		System.out.println(debug.toString());
		HttpGet request = new HttpGet(debug.toString());
		request.setHeader("Connection", "close");
		// X-Par carries the signed parameter string. The same srand value is appended to the URL
		// and mixed into the signature in buildQuery.
		request.setHeader("X-Par", buildQuery(context, host, srand));
		request.setHeader("User-Agent", "Dalvik/1.6.0 (Linux; U; Android 7.0;)");
		request.setHeader("Host", "hdns.push.example");
		request.setHeader("Accept-Encoding", "gzip");
		try {
			// Any I/O or protocol failure is swallowed and reported as null, the same as a non-200
			// reply.
			return client.execute(request, responseHandler);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			abortRequest(request, client);
		}
		return null;
	}

	public static String getWithCharset(String url, Map<String, String> params,
			String charset) throws PushException {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String realQuery = null;
		List<NameValuePair> vParams = toNameValuePairs(params);
		// Without parameters the URL is used unchanged and charset stays null. That only matters
		// if this call is the one that creates the shared client.
		if (null != vParams && vParams.size() > 0) {
			if (charset == null) {
				charset = "UTF-8";
			}
			String query = URLEncodedUtils.format(vParams, charset);
			if (url.indexOf("?") < 0) {
				realQuery = url + "?" + query;
			} else {
				// An existing query string is replaced, not extended: "p?a=1" with params {b=2}
				// becomes "p?b=2".
				realQuery = url.substring(0, url.indexOf("?") + 1) + query;
			}
		}else{
			realQuery = url;
		}
		DefaultHttpClient client =null;
		client = getHttpClient(charset);
		// This flag is set on the shared client's params, so it stays in effect for every later
		// request, resolveHost included.
		client.getParams().setParameter("http.protocol.allow-circular-redirects", true);
		HttpGet request = new HttpGet(realQuery);
		try {
			return client.execute(request, responseHandler);
		} catch (ClientProtocolException e) {
			throw new PushException("客户端连接协议错误", e);
		} catch (IOException e) {
			throw new PushException("IO操作异常", e);
		} finally {
			abortRequest(request, client);
		}
	}

	/**
	 * Posts content as a UTF-8 text entity and returns the body of a 200 reply, or null for any
	 * other status. Encoding, protocol and I/O failures become PushException.
	 */
	public static String post(String url, String content) throws PushException {
		String body ="";
		DefaultHttpClient client =null;
		HttpPost request = null;
		try {
			client = getHttpClient("UTF-8");
			client.getParams().setParameter("http.protocol.allow-circular-redirects", true);
			request = new HttpPost(url);
			request.setEntity(new StringEntity(new String(content.getBytes(), "UTF-8"), "UTF-8"));		    	
			// The Host header is taken from the parsed request URI.
			request.addHeader("Host", request.getURI().getHost());
			request.addHeader("Content-Type", "text/html;charset=UTF-8");		
			body = client.execute(request, responseHandler);
			return body;
		} catch (UnsupportedEncodingException e) {
			PushLog.logWarn("HttpUtil", "post | throw UnsupportedEncodingException!!!");
			throw new PushException("不支持的编码集", e);
		} catch (ClientProtocolException e) {
			throw new PushException("客户端连接协议错误", e);
		} catch (IOException e) {
			PushLog.logError("HttpUtil", "post | throw IOException!!! & " + e.getCause());
			throw new PushException("IO操作异常", e);
		} finally {
			// abortRequest accepts a null request, which happens when building the client or the
			// request fails first.
			abortRequest(request, client);
		}
	}

	/**
	 * Only the first call's charset takes effect, because later calls return the existing client
	 * without looking at the argument.
	 */
	public static DefaultHttpClient getHttpClient(String charset) {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.FALSE);
			params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET,
					charset == null ? "UTF-8" : charset);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// ThreadSafeClientConnManager lets the one shared client serve requests from several
			// threads.
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
			httpClient = new DefaultHttpClient(manager, params);
			httpClient.setHttpRequestRetryHandler(retryHandler);
			// The timeouts are set after the client is built, but on the same params object it was
			// given: 30 seconds for connecting and 30 seconds for reading.
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
		}
		return httpClient;
	}

	/**
	 * Both fields stay null unless getNetInfo recognises the network, and a null then appears as
	 * the text "null" in the signed query.
	 */
	private static class NetInfo {
		String operator = null;
		String netType = null;
	}

	public static void abortRequest(HttpRequestBase request, HttpClient client) {
		if (request != null) {
			// This is called after every request, whether it succeeded or failed.
			request.abort();
		}
	}

	private static List<NameValuePair> toNameValuePairs(Map<String, String> parameters) {
		// Returns null, not an empty list, for a null or empty map, and getWithCharset checks for
		// that case.
		if (null == parameters || parameters.size() == 0) {
			return null;
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		Set<Entry<String, String>> entrySet = parameters.entrySet();
		Iterator<Entry<String, String>> iter = entrySet.iterator();
		while(iter.hasNext()){
			Entry<String, String> entry = iter.next();
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return pairs;
	}

	private static String getAppKey(Context context) {
		String result = "";
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info != null && info.metaData != null) {
				// A missing key makes obj null, and the resulting exception is caught below, so
				// the method returns an empty string instead of failing.
				Object obj = info.metaData.get("IFLYTEK_APPKEY");
				result = obj.toString();
				if (!TextUtils.isEmpty(result)) {
					result = result.trim();
					if (result.contains("'")) {
						// Single quotes are stripped, so a value written as '123' becomes 123.
						result = result.replace("'", "");
					}
				}
			}
			if (TextUtils.isEmpty(result)) {
				Log.e("HttpUtil", "Can not find IFLYTEK_APPKEY meta-data from AndroidManifest.xml.");
			}
		} catch (Exception e) {
			Log.e("HttpUtil", "Can not find IFLYTEK_APPKEY meta-data from AndroidManifest.xml.", e);
		}
		return result;
	}
	
	private static NetInfo getNetInfo(Context context) {
		NetInfo netInfo = new NetInfo();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return netInfo;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			// Wi-Fi is recognised by its type name. Other networks are matched by their extra info
			// text against a fixed list, and an unmatched or missing value leaves both fields
			// null.
			if (info.getTypeName().equals("WIFI")) {
				netInfo.netType = "wifi";
				netInfo.operator = "UNKONW";
				return netInfo;
			}
			String exInfo = info.getExtraInfo();
			if (exInfo == null) {
				return netInfo;
			}
			if (exInfo.equals("3gwap")) {
				netInfo.netType = "3gwap";
				netInfo.operator = "CUCC";
				return netInfo;
			}
			if (exInfo.equals("uniwap")) {
				netInfo.netType = "uniwap";
				netInfo.operator = "CUCC";
				return netInfo;
			}
			if (exInfo.equals("3gnet")) {
				netInfo.netType = "3gnet";
				netInfo.operator = "CUCC";
				return netInfo;
			}
			if (exInfo.equals("uninet")) {
				netInfo.netType = "uninet";
				netInfo.operator = "CUCC";
				return netInfo;
			}
			if (exInfo.equals("cmnet")) {
				netInfo.netType = "cmnet";
				netInfo.operator = "CMCC";
				return netInfo;
			}
			if (exInfo.equals("cmwap")) {
				netInfo.netType = "cmwap";
				netInfo.operator = "CMCC";
				return netInfo;
			}
			if (exInfo.equals("ctnwt")) {
				netInfo.netType = "ctnwt";
				netInfo.operator = "CTCC";
				return netInfo;
			}
			if (exInfo.equals("ctwap")) {
				netInfo.netType = "ctwap";
				netInfo.operator = "CTCC";
				return netInfo;
			}
		}
		return netInfo;
	}

	private static String buildQuery(Context context, final String host, String srand) {
		String appid=getAppKey(context);
		StringBuilder debug = new StringBuilder();
		debug.append("ver=1.3");
		debug.append("&appid="+appid);
		// getNetInfo never returns null, so this branch always runs, and each call queries the
		// system again.
		if (getNetInfo(context)!=null) {
			debug.append("&operator="+getNetInfo(context).operator);
			debug.append("&nettype="+getNetInfo(context).netType);
		}
		debug.append("&cver=1049");
		debug.append("&svc=xpush");
		debug.append("&host="+host);

		// The sign covers the query text built so far, then srand, then appid, in that order.
		// Adding, removing or reordering fields above changes the signature.
		debug.append("&sign="+StringUtils.md5(debug.toString()+srand+appid));
		System.out.println(debug.toString());
		return debug.toString();
	}
}
