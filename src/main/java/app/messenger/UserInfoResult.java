package app.messenger;

import com.uvc.data.UserInfoData;

import app.im.AbstractIMClient;

/**
 * The answer of an IM service about a user it was asked to add.
 */
class UserInfoResult {

	private final UserInfoData userInfo;
	private final AbstractIMClient client;

	UserInfoResult(UserInfoData userInfo, AbstractIMClient client) {
		this.userInfo = userInfo;
		this.client = client;
	}

	UserInfoData getUserInfo() {
		return userInfo;
	}

	AbstractIMClient getClient() {
		return client;
	}
}
