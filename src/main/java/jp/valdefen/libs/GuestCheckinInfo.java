/*
 * Immutable value holding a guest user's check-in fields (app ID, guest user ID, time and hash),
 * all kept exactly as passed in as strings.
 */
package jp.valdefen.libs;

/**
 * ゲストユーザのチェックイン情報
 */
public class GuestCheckinInfo {
	private final String appId;
	private final String guestUserId;
	private final String time;
	private final String hash;

	public GuestCheckinInfo(String appId, String guestUserId, String time, String hash) {
		this.appId = appId;
		this.guestUserId = guestUserId;
		this.time = time;
		this.hash = hash;
	}

	public String getAppId() {
		return appId;
	}

	public String getGuestUserId() {
		return guestUserId;
	}

	public String getTime() {
		return time;
	}

	public String getHash() {
		return hash;
	}
}
