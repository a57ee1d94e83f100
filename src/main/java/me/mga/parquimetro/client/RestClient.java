/*
 * Each public method wraps one server endpoint by passing its parameters as alternating names and
 * values to call, which builds the request, sends it and parses the reply. The methods share only
 * the fixed timeout, so they can run in any order, and each call opens and disconnects its own
 * connection. The base address is read from the system property parquimetro.server at every call
 * and falls back to Constants.SERVER_URL, so a run can point the client at another server by
 * setting that property.
 */
package me.mga.parquimetro.client;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.config.Constants;

import org.json.JSONObject;

import com.google.android.gms.maps.model.LatLng;

/**
 * Server calls. Each one answers the server's JSON, or null when the server can't be reached,
 * fails or answers something else.
 */
public class RestClient {

	/**
	 * In milliseconds, applied separately to connecting and to reading, so a silent server turns a
	 * call into null after about five seconds in either phase.
	 */
	private static final int TIMEOUT = 5000;

	public static JSONObject sendNick(String nick, String userId) {
		return call("POST", "/api/nick", "nick", nick, "user", userId);
	}

	/**
	 * Passing null sends no gcm field at all, because call leaves out null values.
	 */
	public static JSONObject newChallenge() {
		return newChallenge(null);
	}

	public static JSONObject newChallenge(String gcmId) {
		return call("POST", "/api/challenge", "gcm", gcmId);
	}

	public static JSONObject checkChallengeCode(String code) {
		return checkChallengeCode(code, null);
	}

	public static JSONObject checkChallengeCode(String code, String gcmId) {
		return call("POST", "/api/challenge/check", "code", code, "gcm", gcmId);
	}

	/**
	 * Each figure of the bean goes as its own form field; any null value, such as a missing gcm id
	 * or challenge code, is left out rather than sent empty.
	 */
	public static JSONObject newWank(String userId, WankBean wank, String gcmId) {
		return call("POST", "/api/wank", "user", userId, "gcm", gcmId, "challengeCode", wank.getChallengeCode(),
				"initialTime", wank.getInitialTime(), "totalTime", wank.getTotalTime(), "shakeCount", wank.getShakeCount(),
				"maxForce", wank.getMaxForce(), "avgForce", wank.getAvgForce(), "avgCadence", wank.getAvgCadence(),
				"calories", wank.getCalories(), "distance", wank.getDistance(), "overall", wank.getOverallScaleInteger(),
				"overallPhraseImage", wank.getOverallPhraseImageAsString());
	}

	public static JSONObject deleteWank(Long serverId, String userId) {
		return call("POST", "/api/wank/delete", "id", serverId, "user", userId);
	}

	public static JSONObject getMapWanks(LatLng topLeft, LatLng bottomRight) {
		return call("GET", "/api/map", "top", topLeft.latitude, "left", topLeft.longitude,
				"bottom", bottomRight.latitude, "right", bottomRight.longitude);
	}

	/**
	 * Params go as name, value pairs; null values are left out. GET sends them in the query
	 * string, POST as a form body.
	 */
	private static JSONObject call(String method, String path, Object... params) {
		HttpURLConnection con = null;
		try {
			StringBuilder form = new StringBuilder();
			// Steps by two: params[i] is the name and params[i + 1] its value.
			for (int i = 0; i < params.length; i += 2) {
				if (params[i + 1] != null) {
					// The ampersand goes only before the second and later pairs, e.g. ("a", 1,
					// "b", null, "c", "x y") gives a=1&c=x+y.
					form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
				}
			}
			String url = System.getProperty("parquimetro.server", Constants.SERVER_URL) + path;
			boolean post = "POST".equals(method);
			// GET appends the encoded pairs as the query string, so a map call sends all four
			// bounds in the URL.
			con = (HttpURLConnection) new URL(post ? url : url + "?" + form).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			if (post) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The body is written and the stream closed before the response code is read
				// below.
				OutputStream out = con.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any 4xx or 5xx status counts as a failure and is answered with null.
			if (con.getResponseCode() >= 400) {
				return null;
			}
			// The \A delimiter makes the Scanner return the whole body as one token; an empty body
			// or text that is not a JSON object throws and ends in null.
			return new JSONObject(new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			// Unreachable, timed out or not JSON
			return null;
		} finally {
			// con stays null when building the URL fails, so disconnect runs only once a
			// connection was opened.
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
