/*
 * Declares the social network calls the engine makes: session, login and token, profile and
 * friends, invites, requests, scores, achievements, timeline posts and event reports. Almost every
 * call returns nothing, so results reach the engine by other means. GameActivity installs the
 * FacebookConnector it builds in onCreate.
 */
package com.engine;

/**
 * Social network calls made by the engine.
 */
public interface SocialConnector
{
	String getNamespace();

	boolean isSessionValid();

	void login();

	void logout();

	void getInfo();

	void getFriends();

	String getToken();

	void inviteFriends(String title, String message, String[] excludeIds);

	void performAction(String action, String key, String value);

	void getScores();

	void setScore(int value);

	void getAchievements();

	void setAchievement(String achievement);

	void delAchievement(String achievement);

	void getRequestsIds(String requestIds);

	void getRequests();

	void deleteRequest(String requestId);

	void sendRequests(String to, String message, String data, long callbackId);

	void postTimeline(String name, String caption, String description, String link, String picture);

	void reportPayment(String productId, String currency, float total, String productType, int quantity);

	void reportTutorialComplete();

	void reportNewLevel(int level);
}
