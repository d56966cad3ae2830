package jp.valdefen.libs;

/**
 * What a guest check-in carries besides the locations: app id, guest user id, time and hash.
 */
public class GuestCheckinInfo {

	private final String appId;
	private final String guestUserId;
	private final String time;
	private final String hash;

	public GuestCheckinInfo(final String appId, final String guestUserId, final String time, final String hash) {
		this.appId = appId;
		this.guestUserId = guestUserId;
		this.time = time;
		this.hash = hash;
	}

	/** @return the app id (posted as {@code aid}) */
	public String getAppId() {
		return this.appId;
	}

	/** @return the guest user id (posted as {@code guid}) */
	public String getGuestUserId() {
		return this.guestUserId;
	}

	/** @return the time (posted as {@code time}) */
	public String getTime() {
		return this.time;
	}

	/** @return the hash (posted as {@code hash}) */
	public String getHash() {
		return this.hash;
	}
}
