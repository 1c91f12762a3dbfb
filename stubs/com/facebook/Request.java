package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the Facebook SDK's Graph API requests (3.0), a sign-in service that is not rebuilt.
 * With an open session it answers "me" with the one local stand-in user, "me/friends" with the
 * friends kept in FRIENDS (none at first), and records a POST to "me/feed" in FEED; without one,
 * or for any other path, it answers Facebook's errors.
 */
public class Request {
	static final String ME_ID = "100000000000001";
	/** Friends of the stand-in user, each {"id", "name", "picture": {"data": {"url"}}}. */
	public static final JSONArray FRIENDS = new JSONArray();
	/** Messages posted to the stand-in user's feed. */
	public static final List<String> FEED = Collections.synchronizedList(new ArrayList<String>());

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static List<Response> executeAndWait(Request... requests) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : requests) {
			Response response = request.answer();
			responses.add(response);
			if (request.callback != null)
				request.callback.onCompleted(response);
		}
		return responses;
	}

	public static void executeBatchAsync(final Request... requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				executeAndWait(requests);
			}
		});
	}

	private Response answer() {
		if (session == null || !session.isOpened())
			return error("OAuthException", "An active access token must be used to query " + graphPath);
		try {
			if (graphPath.equals("me") && httpMethod == HttpMethod.GET)
				return graph(new JSONObject().put("id", ME_ID).put("first_name", "Local").put("last_name", "User")
						.put("email", "local.user@facebook.example").put("gender", "male").put("picture",
								new JSONObject().put("data", new JSONObject().put("url", "http://127.0.0.1/" + ME_ID + "/picture"))));
			if (graphPath.equals("me/friends") && httpMethod == HttpMethod.GET)
				return graph(new JSONObject().put("data", FRIENDS));
			if (graphPath.equals("me/feed") && httpMethod == HttpMethod.POST) {
				FEED.add(parameters.getString("message"));
				return graph(new JSONObject().put("id", ME_ID + "_" + FEED.size()));
			}
		} catch (JSONException e) {
			throw new FacebookException(e.toString());
		}
		return error("GraphMethodException", "Unsupported " + httpMethod + " request to " + graphPath);
	}

	private static Response error(String type, String message) {
		return new Response(null, new FacebookRequestError(type, message));
	}

	private static Response graph(final JSONObject json) {
		return new Response(new GraphObject() {
			public JSONObject getInnerJSONObject() {
				return json;
			}
		}, null);
	}
}
