/*
 * Connects a game's social features to the Facebook SDK: one Session per connector handles login,
 * permissions and Graph API calls, and an AppEventsLogger records analytics events. onCreate must
 * run before any other method, because it builds the session and the logger that the other methods
 * use. Each feature method checks that the session is open, sends an asynchronous Graph request or
 * opens a WebDialog, and its completion handler parses the JSON and reports a success flag plus
 * data through a matching static JniWrapper call. Actions that need "publish_actions" are queued
 * until sessionCallback sees that permission granted. Login and logout results reach
 * JniWrapper.nativeFbSession only through sessionCallback.
 */
package com.torletor.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.engine.JniWrapper;
import com.engine.Log;
import com.engine.SocialConnector;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SocialConnector over a single mutable session field, which login replaces. Request
 * callbacks read that field when they run, not when they were created.
 */
public class FacebookConnector implements SocialConnector {
	private final Activity activity;
	private final String applicationId;
	private final String namespace;
	/**
	 * Null until onCreate runs, so any method called before onCreate fails on this field.
	 */
	private Session session;
	// Actions waiting for the "publish_actions" permission
	private final ArrayList<PendingAction> pendingActions = new ArrayList<PendingAction>();

	/**
	 * Static, so these two flags are shared by every connector in the process. Each permission
	 * prompt is shown at most once per process, even if the user declines it or the session is
	 * replaced.
	 */
	private static boolean friendsPermissionRequested = false;
	private static boolean publishPermissionRequested = false;
	/**
	 * Built in onCreate against the first session; login later replaces the session but not this
	 * logger.
	 */
	private AppEventsLogger eventLogger;
	/**
	 * Optional second receiver of getInfo results; null means only JniWrapper is told.
	 */
	private UserInfoListener listener = null;
	
	/**
	 * Holds the arguments of one performAction call until publish permission arrives. Calls are
	 * not merged, so two identical requests are posted twice.
	 */
	class PendingAction
	{
		public PendingAction(String action, String key, String value) {
			this.action = action;
			this.key = key;
			this.value = value;
		}
		public String action;
		public String key;
		public String value;
	}

	/**
	 * Runs on every session state change, including those caused by login, logout, token refresh
	 * and permission requests.
	 */
	private final Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception error) {
			Log.Info("FacebookConnector.onSessionStateChange: " + state);
			// Replays queued actions before reporting the session state. The list is emptied only
			// after all of them have been posted, so actions added while permission is missing
			// wait for a later state change that has it.
			if (session.isOpened() && session.isPermissionGranted("publish_actions")) {
				for (PendingAction pa : pendingActions) {
					postAction(pa.action, pa.key, pa.value);
				}
				pendingActions.clear();
			}
			// States that are neither opened nor closed, such as opening, are not reported, so the
			// native side sees only the final outcome of a login.
			if (session.isOpened()) {
				JniWrapper.nativeFbSession(true);
			} else if (session.isClosed()) {
				JniWrapper.nativeFbSession(false);
			}
		}
	};

	public FacebookConnector(Activity activity, String applicationId, String namespace) {
		this.activity = activity;
		this.applicationId = applicationId;
		this.namespace = namespace;
	}
	
	public void setListener(UserInfoListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Builds a session for the given application ID that stores its token in SharedPreferences
	 * under a fixed key. A session created later can therefore start from a token cached by an
	 * earlier one.
	 */
	private Session createSession() {
		Log.Info("FacebookConnector.createSession " + applicationId);
		Session.Builder builder = new Session.Builder(activity);
		builder.setApplicationId(applicationId);
		builder.setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(activity, "com.connector.facebook.FacebookConnector.TOKEN"));
		Session session = builder.build();
		session.addCallback(sessionCallback);
		return session;
	}

	/**
	 * A null error adds nothing to the text, which is the case when a response has no error but
	 * also no graph object.
	 */
	private void logError(final String text, final FacebookRequestError error) {
		Log.Error(text + (error != null ? ": " + error : ""));
	}

	/**
	 * Returns true when the caller must abort; the reason is logged with the caller's name.
	 */
	private boolean rejectIfNotOpened(final String text) {
		if (!session.isOpened()) {
			Log.Error("FacebookConnector." + text + " failed: session is not opened");
			return true;
		}
		return false;
	}

	public void onCreate(Bundle savedInstanceState) {
		Log.Info("FacebookConnector.onCreate");
		session = createSession();
		// Binds analytics events to this first session, so purchase, level and tutorial events are
		// tied to it.
		eventLogger = AppEventsLogger.newLogger(activity, applicationId, session);
	}

	public void onStart() {
		Log.Info("FacebookConnector.onStart");
		AppEventsLogger.activateApp(activity, applicationId);
	}

	public void onStop() {
		Log.Info("FacebookConnector.onStop");
		AppEventsLogger.deactivateApp(activity, applicationId);
	}

	/**
	 * The host activity must forward its results here, because the login and permission screens
	 * finish through this call before the session changes state.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.Info("FacebookConnector.onActivityResult");
		session.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public boolean isSessionValid() {
		boolean res = session.isOpened();
		Log.Info("FacebookConnector.isSessionValid: " + res);
		return res;
	}

	/**
	 * A null token and an empty token both count as no token.
	 */
	public boolean hasAccessToken() {
		return (session.getAccessToken() != null && !session.getAccessToken().isEmpty());
	}
	
	@Override
	public void login() {
		Log.Info("FacebookConnector.login session state: " + session.getState());
		// An open session is left as it is. Otherwise a fresh session is built, so a closed
		// session, which cannot be reopened, is never reused, and it is opened for reading with
		// the "user_friends" permission. The outcome arrives through sessionCallback.
		if (!session.isOpened()) {
			session.removeCallback(sessionCallback);
			session = createSession();
			session.addCallback(sessionCallback);
			Session.OpenRequest request = new Session.OpenRequest(activity);
			request.setPermissions("user_friends");
			session.openForRead(request);
		}
	}

	@Override
	public void logout() {
		Log.Info("FacebookConnector.logout");
		// Closing fires sessionCallback with a closed state, which reports false to
		// JniWrapper.nativeFbSession.
		if (!session.isClosed()) {
			session.close();
		}
	}

	@Override
	public void getInfo() {
		Log.Info("FacebookConnector.getInfo request");
		if (rejectIfNotOpened("getInfo")) {
			return;
		}
		Bundle params = new Bundle();
		// Only name and picture are requested; onInfoResponse also reads "id" and fails if it is
		// absent.
		params.putString("fields", "name,picture"); // add more fields here
		Request request = new Request(session, "me", params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onInfoResponse(response);
			}
		});
		request.executeAsync();
	}

	private void onInfoResponse(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject graphObject = response.getGraphObject();
		// A transport error and an empty body are treated alike: JniWrapper and the listener both
		// receive false with all values null.
		if (error != null || graphObject == null) {
			logError("FacebookConnector.getInfo failed", error);
			JniWrapper.nativeFbInfo(false, null, null, null);
			if (listener != null) {
				listener.onUserInfo(false, null, null, null);
			}
			return;
		}
		JSONObject info = graphObject.getInnerJSONObject();
		try {
			String id = info.getString("id");
			String name = info.getString("name");
			// The picture URL is nested two objects deep, as in {"picture":{"data":{"url":...}}};
			// a missing level throws JSONException, which is handled below as a failure.
			String picture = info.getJSONObject("picture").getJSONObject("data").getString("url");
			Log.Info("FacebookConnector.getInfo id: " + id + " name: " + name + " picture: " + picture);
			JniWrapper.nativeFbInfo(true, id, name, picture);
			if (listener != null) {
				listener.onUserInfo(true, id, name, picture);
			}
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getInfo json failed: " + e);
			JniWrapper.nativeFbInfo(false, null, null, null);
			if (listener != null) {
				listener.onUserInfo(false, null, null, null);
			}
		}
	}

	@Override
	public void getFriends() {
		Log.Info("FacebookConnector.getFriends request");
		if (rejectIfNotOpened("getFriends")) {
			return;
		}
		// Without the permission the prompt is shown once per process, and the friends request is
		// still sent straight away. Its result therefore reflects the permissions held at sending
		// time, not the outcome of the prompt.
		if (!session.isPermissionGranted("user_friends")) {
			if (!friendsPermissionRequested) {
				Log.Info("FacebookConnector.getFriends request new \"user_friends\" permission once");
				Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, "user_friends");
				session.requestNewReadPermissions(request);
				friendsPermissionRequested  = true;
			}
			Log.Info("FacebookConnector.getFriends request: no permissions");
		}
		Bundle params = new Bundle();
		params.putString("fields", "name,picture"); // add more fields here
		Request request = new Request(session, "me/friends", params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onFriendsResponse(response);
			}
		});
		request.executeAsync();
	}

	private void onFriendsResponse(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject graphObject = response.getGraphObject();
		// The failure report has null for all three arrays.
		if (error != null || graphObject == null) {
			logError("FacebookConnector.getFriends failed", error);
			JniWrapper.nativeFbFriends(false, null, null, null);
			return;
		}
		JSONObject friends = graphObject.getInnerJSONObject();
		try {
			// Builds three index-aligned arrays, so entry i of ids, names and pictures describe
			// the same friend. An empty "data" array gives count 0 and a success report with empty
			// arrays. One malformed entry makes the whole result a failure.
			JSONArray data = friends.getJSONArray("data");
			int count = data.length();
			String[] ids = new String[count];
			String[] names = new String[count];
			String[] pictures = new String[count];
			for (int i = 0; i < count; i++) {
				JSONObject friend = data.getJSONObject(i);
				ids[i] = friend.getString("id");
				names[i] = friend.getString("name");
				pictures[i] = friend.getJSONObject("picture").getJSONObject("data").getString("url");
				Log.Info("FacebookConnector.getFriends id: " + ids[i] + " name: " + names[i] + " picture: " + pictures[i]);
			}
			JniWrapper.nativeFbFriends(true, ids, names, pictures);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getFriends json failed");
			JniWrapper.nativeFbFriends(false, null, null, null);
		}
	}

	@Override
	public String getToken() {
		return session.getAccessToken();
	}

	@Override
	public void inviteFriends(String title, String message, String[] excludeIds) {
		Log.Info("FacebookConnector.inviteFriends request");
		if (rejectIfNotOpened("inviteFriends")) {
			return;
		}
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("message", message);

		// The IDs are joined into a bracketed list, so {"1","2"} becomes "[1,2]" and an empty
		// array becomes "[]". A null array leaves the parameter out.
		if (excludeIds != null) {
			String str = "[" + TextUtils.join(",", excludeIds) + "]";
			params.putString("exclude_ids", str);
			Log.Info("FacebookConnector.inviteFriends exclude_ids: " + str);
		}
		
		WebDialog dialog = new WebDialog.RequestsDialogBuilder(activity, session, params)
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					if (error == null) {
						ArrayList<String> recipients = new ArrayList<String>();
						// The dialog returns recipients under keys that start with "to[", one per
						// person. They are gathered in the order of the Bundle's key set, which is
						// not sorted by index.
						for (String key : values.keySet()) {
							if (key.startsWith("to[")) {
								recipients.add(values.get(key).toString());
							}
						}
						Log.Info("FacebookConnector.inviteFriends succeded: " + recipients.toString());
						JniWrapper.nativeFbInvite(true, recipients.toArray(new String[recipients.size()]));
					} else {
						// Any dialog error reports false with a null recipient array.
						Log.Info("FacebookConnector.inviteFriends failed: " + error);
						JniWrapper.nativeFbInvite(false, null);
					}
				}
			})
		.build();
		dialog.show();
	}

	@Override
	public void performAction(String action, String key, String value) {
		Log.Info("FacebookConnector.performAction request:" + action);
		if (rejectIfNotOpened("performAction")) {
			return;
		}
		// With the permission the action is posted at once. Otherwise it is queued and the
		// permission is requested once per process. The queued action is posted by sessionCallback
		// when a later state change shows the permission granted; if that never happens, it stays
		// queued.
		if (session.isPermissionGranted("publish_actions")) {
			postAction(action, key, value);
		} else {
			pendingActions.add(new PendingAction(action, key, value));
			Log.Error("FacebookConnector.performAction failed: no permission");
			if (!publishPermissionRequested) {
				Log.Info("FacebookConnector.performAction request for \"publish_actions\" permission once");
				Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, "publish_actions");
				session.requestNewPublishPermissions(request);
				publishPermissionRequested = true;
			}
		}
	}

	private void postAction(final String action, final String key, final String value) {
		// Builds the Graph path from the namespace and action. Namespace "game" and action "build"
		// give "me/game:build", posted with the single parameter key=value.
		final String url = "me/" + getNamespace() + ":" + action; 
		final Bundle params = new Bundle();
		params.putString(key, value);
		Request request = new Request(session, url, params, HttpMethod.POST,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						// The result is only logged, so neither JniWrapper nor the caller learns
						// whether the action was published.
						Log.Info("FacebookConnector.performAction response: " + response);
					}
				});
		request.executeAsync();
	}

	@Override
	public void getScores() {
		Log.Info("FacebookConnector.getScores request");
		if (rejectIfNotOpened("getScores")) {
			return;
		}
		Bundle params = new Bundle();
		// Scores are read for the whole application through the application ID path, not only for
		// the current user.
		Request request = new Request(session, applicationId + "/scores", params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onScoresResponse(response);
			}
		});
		request.executeAsync();
	}

	private void onScoresResponse(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject graphObject = response.getGraphObject();
		if (error != null || graphObject == null) {
			logError("FacebookConnector.getScores failed", error);
			JniWrapper.nativeFbScores(false, null, null, null);
			return;
		}
		JSONObject scores = graphObject.getInnerJSONObject();
		try {
			// Each entry gives user.id, user.name and an integer score, held in index-aligned
			// arrays. For example, {"user":{"id":"7","name":"Ann"},"score":120} fills ids[i]="7",
			// names[i]="Ann" and points[i]=120. A score that cannot be read as an int throws
			// JSONException and fails the whole list.
			JSONArray data = scores.getJSONArray("data");
			int count = data.length();
			String[] ids = new String[count];
			String[] names = new String[count];
			int[] points = new int[count];
			for (int i = 0; i < count; i++) {
				JSONObject score = data.getJSONObject(i);
				ids[i] = score.getJSONObject("user").getString("id");
				names[i] = score.getJSONObject("user").getString("name");
				points[i] = score.getInt("score");
				Log.Info("FacebookConnector.getScores id: " + ids[i] + " name :" + names[i] + " score: " + points[i]);
			}
			Log.Info("FacebookConnector.getScores succeded");
			JniWrapper.nativeFbScores(true, ids, names, points);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getScores json failed: " + e);
			JniWrapper.nativeFbScores(false, null, null, null);
		}
	}

	@Override
	public void setScore(final int value) {
		Log.Info("FacebookConnector.setScore request: " + value);
		if (rejectIfNotOpened("setScore")) {
			return;
		}
		Bundle params = new Bundle();
		// The Graph parameter is text, so 42 is sent as "42"; negative values pass through
		// unchanged.
		params.putString("score", Integer.toString(value));
		Request request = new Request(session, "me/scores", params, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onSetScoreResponse(response);
			}
		});
		request.executeAsync();
	}

	/**
	 * Only the error field is checked, because a successful POST need not carry a body here.
	 */
	private void onSetScoreResponse(final Response response) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			logError("FacebookConnector.setScore failed", error);
			JniWrapper.nativeFbSetScore(false);
		} else {
			Log.Info("FacebookConnector.setScore succeded");
			JniWrapper.nativeFbSetScore(true);
		}
	}

	@Override
	public void getAchievements() {
		Log.Info("FacebookConnector.getAchievements request");
		if (rejectIfNotOpened("getAchievements")) {
			return;
		}
		Bundle params = new Bundle();
		// Asks for up to 100000 entries in one response; no further pages are requested, so
		// entries beyond the first response are not read.
		params.putString("limit", "100000");
		Request request = new Request(session, "me/achievements", params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onAchievementsResponse(response);				
			}
		});
		request.executeAsync();
	}

	private void onAchievementsResponse(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject graphObject = response.getGraphObject();
		if (error != null || graphObject == null) {
			logError("FacebookConnector.getAchievements failed", error);
			JniWrapper.nativeFbGetAchievements(false, null);
			return;
		}
		JSONObject achievements = graphObject.getInnerJSONObject();
		try {
			JSONArray data = achievements.getJSONArray("data");
			int count = data.length();
			String[] urls = new String[count];
			for (int i = 0; i < count; i++) {
					JSONObject achievement = data.getJSONObject(i);
					// Each entry holds its achievement URL under data.achievement.url; these URLs
					// are the same strings setAchievement and delAchievement take as input.
					urls[i] = achievement.getJSONObject("data").getJSONObject("achievement").getString("url");
			}
			Log.Info("FacebookConnector.getAchievements succeded");
			JniWrapper.nativeFbGetAchievements(true, urls);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getAchievements json failed");
			JniWrapper.nativeFbGetAchievements(false, null);
		}
	}

	@Override
	public void setAchievement(final String achievement) {
		Log.Info("FacebookConnector.setAchievement request: " + achievement);
		if (rejectIfNotOpened("setAchievement")) {
			return;
		}
		Bundle params = new Bundle();
		params.putString("achievement", achievement);
		Request request = new Request(session, "me/achievements", params, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				// The achievement string is passed to the handler so the native side can match
				// each result to its request even when several calls are in flight.
				onSetAchievementResponse(response, achievement);				
			}
		});
		request.executeAsync();
	}

	private void onSetAchievementResponse(final Response response, final String achievement) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			logError("FacebookConnector.setAchievement failed", error);
			JniWrapper.nativeFbSetAchievement(false, achievement);
		} else {
			Log.Info("FacebookConnector.setAchievement succeded: " + achievement);
			JniWrapper.nativeFbSetAchievement(true, achievement);
		}
	}

	@Override
	public void delAchievement(final String achievement) {
		Log.Info("FacebookConnector.delAchievement request: " + achievement);
		if (rejectIfNotOpened("delAchievement")) {
			return;
		}
		Bundle params = new Bundle();
		params.putString("achievement", achievement);
		// Deletion uses the same "me/achievements" path as setAchievement, with the HTTP method
		// DELETE; the achievement is chosen by its parameter.
		Request request = new Request(session, "me/achievements", params, HttpMethod.DELETE, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onDelAchievementResponse(response, achievement);				
			}
		});
		request.executeAsync();
	}

	private void onDelAchievementResponse(final Response response, final String achievement) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			logError("FacebookConnector.delAchievement failed", error);
			JniWrapper.nativeFbDelAchievement(false, achievement);
		} else {
			Log.Info("FacebookConnector.delAchievement succeded: " + achievement);
			JniWrapper.nativeFbDelAchievement(true, achievement);
		}
	}

	@Override
	public void getRequestsIds(final String requestIds) {
		Log.Info("FacebookConnector.getRequestsIds request, ids = " + requestIds);
		if (rejectIfNotOpened("getRequestsIds")) {
			return;
		}
		Bundle params = new Bundle();
		// requestIds is passed unchanged as "request_ids"; its format is decided by the caller.
		params.putString("request_ids", requestIds);
		Request request = new Request(session, "me/apprequests", params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onRequestIdsResponse(response);
			}
		});
		request.executeAsync();
	}

	@Override
	public void getRequests() {
		Log.Info("FacebookConnector.getRequests request");
		if (rejectIfNotOpened("getRequests")) {
			return;
		}
		Bundle params = new Bundle();
		Request request = new Request(session, "me/apprequests", params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onRequestsResponse(response);
			}
		});
		request.executeAsync();
	}

	/**
	 * Unlike onRequestsResponse, this handler reads each request's "message" field rather than
	 * "data". An entry without "message" fails the whole list.
	 */
	private void onRequestIdsResponse(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject graphObject = response.getGraphObject();
		if (error != null || graphObject == null) {
			logError("FacebookConnector.getRequestsIds failed", error);
			JniWrapper.nativeFbGetRequestsIds(false, null, null, null, null);
			return;
		}
		JSONObject requests = graphObject.getInnerJSONObject();
		try {
			JSONArray data = requests.getJSONArray("data");
			int count = data.length();
			String[] ids = new String[count];
			String[] senders = new String[count];
			String[] sendersId = new String[count];
			String[] messages = new String[count];
			for (int i = 0; i < count; i++) {
				JSONObject request = data.getJSONObject(i);
				ids[i] = request.getString("id");
				JSONObject sender = request.getJSONObject("from");
				senders[i] = sender.getString("name");
				sendersId[i] = sender.getString("id");
				messages[i] = request.getString("message");
				Log.Info("FacebookConnector.getRequestIds id: " + ids[i] + " sender: " + senders[i] + " senderId: " + sendersId[i]
						+ " message: " + messages[i]);
			}
			JniWrapper.nativeFbGetRequestsIds(true, ids, senders, sendersId, messages);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getRequestsIds json failed");
			JniWrapper.nativeFbGetRequestsIds(false, null, null, null, null);
		}
	}

	/**
	 * Builds four index-aligned arrays from each request's id, sender name, sender ID and "data"
	 * string. An entry without a "data" field fails the whole list, including entries that parsed.
	 */
	private void onRequestsResponse(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject graphObject = response.getGraphObject();
		if (error != null || graphObject == null) {
			logError("FacebookConnector.getRequests failed", error);
			JniWrapper.nativeFbGetRequests(false, null, null, null, null);
			return;
		}
		JSONObject requests = graphObject.getInnerJSONObject();
		try {
			JSONArray data = requests.getJSONArray("data");
			int count = data.length();
			String[] ids = new String[count];
			String[] senders = new String[count];
			String[] sendersId = new String[count];
			String[] datas = new String[count];
			for (int i = 0; i < count; i++) {
				JSONObject request = data.getJSONObject(i);
				ids[i] = request.getString("id");
				JSONObject sender = request.getJSONObject("from");
				senders[i] = sender.getString("name");
				sendersId[i] = sender.getString("id");
				datas[i] = request.getString("data");
				Log.Info("FacebookConnector.getRequest id: " + ids[i] + " sender: " + senders[i] + " senderId: " + sendersId[i]
						+ " data: " + datas[i]);
			}
			JniWrapper.nativeFbGetRequests(true, ids, senders, sendersId, datas);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getRequests json failed");
			JniWrapper.nativeFbGetRequests(false, null, null, null, null);
		}
	}

	@Override
	public void deleteRequest(final String requestId) {
		Log.Info("FacebookConnector.deleteRequest request: " + requestId);
		if (rejectIfNotOpened("deleteRequest")) {
			return;
		}
		Bundle params = new Bundle();
		// The request ID itself is the Graph path, so the DELETE targets that request object
		// directly.
		Request request = new Request(session, requestId, params, HttpMethod.DELETE, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onDeleteRequestResponse(response, requestId);				
			}
		});
		request.executeAsync();
	}

	private void onDeleteRequestResponse(final Response response, final String requestId) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			logError("FacebookConnector.deleteRequest failed", error);
			JniWrapper.nativeFbDelRequest(false, requestId);
		} else {
			Log.Info("FacebookConnector.deleteRequest succeded: " + requestId);
			JniWrapper.nativeFbDelRequest(true, requestId);
		}
	}

	@Override
	public void sendRequests(final String to, final String message, final String data, final long callbackId) {
		Log.Info("FacebookConnector.sendRequests request" + (to != null ? ", to " + to : ""));
		if (rejectIfNotOpened("sendRequests")) {
			return;
		}
		Bundle params = new Bundle();
		// With no "to", the dialog lets the user choose recipients. With a value, the request is
		// addressed to those given.
		if (to != null) {
			params.putString("to", to);
		}
		params.putString("message", message);
		params.putString("data", data);

		WebDialog dialog = new WebDialog.RequestsDialogBuilder(activity, session, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					ArrayList<String> recipients = new ArrayList<String>();
					// Recipients are collected from "to[" keys as in inviteFriends, so their order
					// follows the Bundle's key set.
					for (String key : values.keySet()) {
						if (key.startsWith("to[")) {
							recipients.add(values.get(key).toString());
						}
					}
					Log.Info("FacebookConnector.sendRequests succeded to: " + recipients.toString());
					JniWrapper.nativeFbSendRequests(true, recipients.toArray(new String[recipients.size()]), callbackId);
				} else {
					Log.Error("FacebookConnector.sendRequests failed: " + error);
					JniWrapper.nativeFbSendRequests(false, null, callbackId);
				}
			}
		}).build();
		dialog.show();
	}

	@Override
	public void postTimeline(final String name, final String caption, final String description, String link, String picture) {
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", link);
		params.putString("picture", picture);

		WebDialog dialog = new WebDialog.FeedDialogBuilder(activity, session, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				String feedId = null;
				// Success is logged only when the dialog returns a "post_id". A result without one
				// is logged as failure even when the error is null.
				if (error == null) {
					feedId = values.getString("post_id");
					if (feedId != null) {
						Log.Info("FacebookConnector.postFeed succeded post_id:" + feedId);
						return;
					}
				}
				Log.Error("FacebookConnector.postFeed failed");
			}
		}).build();
		dialog.show();
	}

	@Override
	public void reportPayment(String productId, String currency, float total, String productType, int quantity) {
		Log.Info("FacebookConnector.reportPayment");
		Bundle params = new Bundle();
		params.putString("fb_num_items", Integer.toString(quantity));
		params.putString("fb_content_type", productType);
		params.putString("fb_content_id", productId);
		params.putString("fb_currency", currency);
		eventLogger.logEvent("fb_mobile_purchase", total, params);
	}

	@Override
	public void reportTutorialComplete() {
		Log.Info("FacebookConnector.reportTutorialComplete");
		// Sends a named event with no value or parameters.
		eventLogger.logEvent("fb_mobile_tutorial_completion");
	}

	@Override
	public void reportNewLevel(int level) {
		Log.Info("FacebookConnector.reportNewLevel: " + level);
		Bundle params = new Bundle();
		// The level goes as a text parameter, so level 5 is logged as "5".
		params.putString("fb_level", Integer.toString(level));
		eventLogger.logEvent("fb_mobile_level_achieved", params);
	}
	
	/**
	 * Receives the same getInfo outcome as JniWrapper.nativeFbInfo. On failure, success is false
	 * and id, name and pictureUrl are all null; on success, none of them is null.
	 */
	public interface UserInfoListener {
		void onUserInfo(boolean success, String id, String name, String pictureUrl);
	};
}
