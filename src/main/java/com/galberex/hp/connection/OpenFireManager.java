/*
 * Runs the app's XMPP session through Smack. login reads the stored credentials into static fields
 * and encrypts the password according to the account type. It then logs in over the shared
 * connection. On success it sends presence, registers listeners, prunes the roster and asks the
 * server for a key and secret over an IQ exchange. That reply either completes the login, syncs
 * user and device data over HTTP first, or switches to a main account and logs in again. A
 * rejected password ends the login with onAuthFailure; other failures go through retryLogin, and
 * the loggingIn flag plus the single stored callback are the shared state tying these steps
 * together.
 */
package com.galberex.hp.connection;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.dao2.UnreadMessageManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.b.iq.IqSender;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.PlatfromSupport;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.core.service.SyncUserDataService;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.crypto.RsaEncoder;
import com.umeng.message.UmengRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONObject;

public class OpenFireManager {
	/**
	 * Login name for the current attempt, filled by loadCredentials from the stored user with '@'
	 * escaped.
	 */
	private static String username = "";
	private static String password = "";
	/**
	 * Password actually sent to the server: the type-prefixed password after encryption; it keeps
	 * its previous value when userType matches none of the listed platforms.
	 */
	private static String encryptedPassword = "";
	private static String userType = "";
	/**
	 * Counts retries within one login call; login resets it to 0 and retryLogin gives up once the
	 * increment passes 3, so one call makes at most four attempts.
	 */
	private static int retryCount = 0;
	/**
	 * Callback of the running login; each outcome path calls it and then sets it to null, so later
	 * retries find nothing to notify.
	 */
	private static LoginCallback loginCallback;

	/**
	 * Set while a login is in flight; login returns early while it is true, and logout,
	 * registerMainAccount and every notify path that finds a callback clear it.
	 */
	public static boolean loggingIn = false;

	/**
	 * Outcomes of one login: success, failure after the retries run out, or credentials rejected
	 * during SASL authentication.
	 */
	public interface LoginCallback {
		void onLoginSuccess();

		void onLoginError();

		void onAuthFailure();
	}

	public static ChatManager getChatManager() {
		return XmppConnecManager.getInstance().getConnection().getChatManager();
	}

	public static Roster getRoster() {
		return XmppConnecManager.getInstance().getConnection().getRoster();
	}

	public static XMPPConnection getConnection() {
		return XmppConnecManager.getInstance().getConnection();
	}

	/**
	 * The body goes out as a chat message to the user's JID in the yixin domain.
	 */
	public static void sendMessage(final String username, final String body) {
		Logger.logDebug("OpenFireManager", body);
		DeviceCommandDispatcher.sendChatMessage(username + "@yixin", body);
	}

	/**
	 * Starts a new thread so the blocking connect and login stay off the caller's thread; a call
	 * arriving while loggingIn is set returns without storing or calling its callback.
	 */
	public static void login(LoginCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (loggingIn)
					return;
				loggingIn = true;
				retryCount = 0;
				loginCallback = callback;
				doLogin();
			}
		}).start();
	}

	/**
	 * Acts only while O2obLoginManager reports loginInProgress; the -2 status is broadcast on the
	 * same action that onLoginSucceeded uses for status 0.
	 */
	public static void logout() {
		if (O2obLoginManager.getInstance().loginInProgress) {
			loggingIn = false;
			disconnect();
			Intent intent = new Intent("com.galberex.action.changed_user_status");
			intent.putExtra("status", -2);
			O2obApplication.getInstance().sendBroadcast(intent);
			if (!XmppConnecManager.getInstance().isKeepAliveRunning()) {
				XmppConnecManager.getInstance().startKeepAlive();
			}
		}
	}

	/**
	 * Credentials are reloaded on every attempt, so a retry picks up changes saved to the stored
	 * user, such as the main account written by registerMainAccount.
	 */
	private static void doLogin() {
		loadCredentials();
		attemptLogin();
	}

	/**
	 * Disconnects any live current connection, then logs in through getConnection; it returns true
	 * or throws, never false, so every failure reaches the catch in attemptLogin.
	 */
	private static boolean loginWithCredentials(String username, String password) throws XMPPException {
		XMPPConnection conn = XmppConnecManager.getInstance().getCurrentConnection();
		if (conn != null && conn.isConnected()) {
			try {
				conn.disconnect();
			} catch (Exception e) {
				Logger.logDebug("OpenFireManager", "conn.disconnect() failed: Not connected to server");
			}
		}
		// 15 s packet reply timeout; a negative interval turns off Smack's built-in keep-alive,
		// and XmppConnecManager.startKeepAlive runs its own after login.
		SmackConfiguration.setPacketReplyTimeout(15000);
		SmackConfiguration.setKeepAliveInterval(-1);
		// Gives PLAIN top preference among SASL mechanisms, which is the mechanism named in the
		// error text attemptLogin matches to detect rejected credentials.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		XmppConnecManager.getInstance().getConnection().login(username, password);
		return true;
	}

	/**
	 * Errors from addFriendEntry are only logged, and the caller gets no result.
	 */
	public static void addFriend(final String username) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					addFriendEntry(username);
				} catch (Exception e) {
					Logger.logThrowable("OpenFireManager", e);
				}
			}
		}).start();
	}

	/**
	 * Reports true through onStatus once the entry was created and the presence sent, or false on
	 * any exception.
	 */
	public static void addFriendWithCallback(final String username, final TimeoutCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					addFriendEntry(username);
					if (callback != null) {
						callback.onStatus(true);
					}
				} catch (Exception e) {
					Logger.logThrowable("OpenFireManager", e);
					if (callback != null) {
						callback.onStatus(false);
					}
				}
			}
		}).start();
	}

	/**
	 * Creates the roster entry in the "Friends" group, then sends a subscribed presence to grant
	 * the contact's subscription. Exceptions are logged here and rethrown unchecked.
	 */
	private static void addFriendEntry(String username) {
		try {
			XMPPConnection xmppConnection = XmppConnecManager.getInstance().getConnection();
			Roster roster = XmppConnecManager.getInstance().getConnection().getRoster();
			roster.createEntry(username + "@yixin", null, new String[] { "Friends" });
			Presence presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.subscribed);
			presence.setTo(username + "@yixin");
			// The from address uses the stored username as is, while the login name has '@'
			// escaped, so the two can differ.
			String dbuser = O2obUserManager.getInstance().getUser().getUsername();
			presence.setFrom(dbuser + "@yixin");
			xmppConnection.sendPacket(presence);
			Logger.logError("OpenFireManager", "添加好友:" + presence.toXML());
		} catch (Exception e) {
			Logger.logThrowable("OpenFireManager", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reports through callback.onCode 0 when the request fails or the reply is an error, 2 for
	 * unavailable, 1 when the line mentions priority or an id attribute; the finally block makes
	 * the callback fire on every path, including the early returns.
	 */
	public static void checkOnlineStatus(final Device device, final TimeoutCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				try {
					String urlStr = ServerConfig.getInstance().getHttpRoot() + "/plugins/presence/status?jid=" + device.getDeviceId()
							+ "@yixin&type=xml";
					Logger.logError("OpenFireManager", "urlStr:" + urlStr);
					URL url = new URL(urlStr);
					URLConnection conn = url.openConnection();
					if (conn == null)
						return;
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					if (reader == null)
						return;

					// Only the first line of the reply is examined, and later checks override
					// earlier ones: a line with type="unavailable" and an id attribute ends with
					// status 1.
					String line = reader.readLine();
					reader.close();
					int start = line.indexOf("type=\"unavailable\"");
					if (start >= 0) {
						status = 2;
						Logger.logError("OpenFireManager", "在线状态:" + device.getDeviceId() + " 离线");
					}
					start = line.indexOf("type=\"error\"");
					if (start >= 0) {
						// an error reply reports the default status
						status = 0;
						return;
					}
					start = line.indexOf("priority");
					if ((start >= 0) || line.indexOf("id=\"") >= 0) {
						status = 1;
						Logger.logError("OpenFireManager", "在线状态:" + device.getDeviceId() + " 在线");
					}

				} catch (Exception e) {
					Logger.logThrowable("OpenFireManager", e);
				} finally {
					callback.onCode(status);
				}
			}
		}).start();
	}

	/**
	 * Returns true only when the entry existed and its removal succeeded; a missing entry or an
	 * XMPPException gives false.
	 */
	public static boolean removeFriend(String username) {
		Roster roster = XmppConnecManager.getInstance().getConnection().getRoster();
		RosterEntry entry = roster.getEntry(username + "@yixin");
		if (entry != null) {
			try {
				roster.removeEntry(entry);
				return true;
			} catch (XMPPException e) {
				Logger.logThrowable("OpenFireManager", e);
				Logger.logError("OpenFireManager", "删除好友：" + username + "失败");
			}
		}
		return false;
	}

	public static void disconnect() {
		XmppConnecManager.getInstance().resetIfDisconnected();
	}

	/**
	 * Picks the identity to log in with: a main account not yet flagged as logged in uses its own
	 * name and password, a flagged main account uses the third-party name, password and type, and
	 * every other type uses its own name and password. Replacing '@' with \40 is the JID node
	 * escaping of XEP-0106.
	 */
	private static void loadCredentials() {
		O2obUser user = O2obUserManager.getInstance().getUser();
		boolean loginStatus = user.getMainAccountLoginStatus();
		userType = user.getUsertype();
		if (!loginStatus && "MAIN_ACCOUNT".equals(userType)) {
			username = user.getUsername().replace("@", "\\40");
			password = user.getPassword();
			userType = user.getUsertype();
		} else if (loginStatus && "MAIN_ACCOUNT".equals(userType)) {
			username = user.getThirdPartyUsername().replace("@", "\\40");
			password = user.getThirdPartyPassword();
			userType = user.getThirdPartyUserType();
		} else {
			username = user.getUsername().replace("@", "\\40");
			password = user.getPassword();
		}

		Logger.logError("OpenFireManager", username);
		Logger.logError("OpenFireManager", userType);

		// Each platform adds its own tag in front of the password before encryption; Facebook and
		// WeChat go through encryptPassword in two pieces, the others through a single
		// RsaEncoder.encrypt, and PHONE and EMAIL share one tag.
		if (PlatfromSupport.QQ.toString().equals(userType)) {
			String orgpasswordstr = "22#06#" + password;
			encryptedPassword = RsaEncoder.encrypt(orgpasswordstr);
		} else if (PlatfromSupport.SinaWeibo.toString().equals(userType)) {
			String orgpasswordstr = "21#06#" + password;
			encryptedPassword = RsaEncoder.encrypt(orgpasswordstr);
		} else if (PlatfromSupport.Facebook.toString().equals(userType)) {
			String orgpasswordstr = "24#06#" + password;
			encryptedPassword = encryptPassword(orgpasswordstr);
		} else if (PlatfromSupport.Twitter.toString().equals(userType)) {
			String orgpasswordstr = "25#06#" + password;
			encryptedPassword = RsaEncoder.encrypt(orgpasswordstr);
		} else if (PlatfromSupport.WeChat.toString().equals(userType)) {
			String orgpasswordstr = "23#06#" + password;
			encryptedPassword = encryptPassword(orgpasswordstr);
		} else if (PlatfromSupport.MAIN_ACCOUNT.toString().equals(userType)) {
			String orgpasswordstr = "31#06#" + password;
			encryptedPassword = RsaEncoder.encrypt(orgpasswordstr);
		} else if (PlatfromSupport.PHONE.toString().equals(userType)) {
			String orgpasswordstr = "1#06#" + password;
			encryptedPassword = RsaEncoder.encrypt(orgpasswordstr);
		} else if (PlatfromSupport.EMAIL.toString().equals(userType)) {
			String orgpasswordstr = "1#06#" + password;
			encryptedPassword = RsaEncoder.encrypt(orgpasswordstr);
		}
	}

	/**
	 * Example: with retryCount at 3 the increment gives 4, which is past the limit, so loggingIn
	 * is cleared and the stored callback gets onLoginError instead of another doLogin.
	 */
	private static void retryLogin() {
		if (++retryCount <= 3) {
			Logger.logError("OpenFireManager", "retry login:" + retryCount);
			doLogin();
		} else {
			if (loginCallback != null) {
				loggingIn = false;
				loginCallback.onLoginError();
				loginCallback = null;
			}
		}
	}

	private static void notifyLoginSucceeded() {
		if (loginCallback != null) {
			loggingIn = false;
			loginCallback.onLoginSuccess();
			loginCallback = null;
		}
	}

	private static void notifyAuthFailed() {
		if (loginCallback != null) {
			loggingIn = false;
			loginCallback.onAuthFailure();
			loginCallback = null;
		}
	}

	/**
	 * Classifies failures by the stack-trace text: a SASL PLAIN failure means the credentials were
	 * refused and ends the login with onAuthFailure without retrying; a resource conflict (409)
	 * and every other exception are retried.
	 */
	private static void attemptLogin() {

		try {
			Logger.logError("OpenFireManager", "Logining... " + "ThreadId:" + Thread.currentThread().getId());
			boolean ok = loginWithCredentials(username, encryptedPassword);
			if (ok) {
				onLoginSucceeded();
			} else {
				retryLogin();
			}
		} catch (Exception e) {
			Logger.logThrowable("OpenFireManager", e);
			String excstr = AppUtils.stackTraceToString(e);
			if (excstr.contains("SASL authentication failed using mechanism PLAIN")) {
				notifyAuthFailed();
			} else if (excstr.contains("conflict(409)")) {
				retryLogin();
			} else {
				retryLogin();
			}
		}
	}

	/**
	 * Offline messages are deleted unless AppConfig.muted is set. The login is not finished yet:
	 * the requestSecurity reply below decides whether the callback gets success, a retry or a
	 * switch to the main account.
	 */
	private static void onLoginSucceeded() {

		if (!AppConfig.getInstance().muted) {
			XmppConnecManager.getInstance().deleteOfflineMessages();
		}
		Logger.logError("OpenFireManager", username + "  Login Successfully!");
		Presence presence = new Presence(Presence.Type.available);
		XmppConnecManager.getInstance().getConnection().sendPacket(presence);
		Intent intent = new Intent("com.galberex.action.changed_user_status");
		intent.putExtra("status", 0);
		O2obApplication.getInstance().sendBroadcast(intent);
		XmppConnecManager.getInstance().registerChatListener();
		XmppConnecManager.getInstance().registerRosterListener();
		XmppConnecManager.getInstance().registerConnectionListener();
		XmppConnecManager.getInstance().registerPresenceListener();
		XmppConnecManager.getInstance().startKeepAlive();
		XmppConnecManager.getInstance().listenFileTransfers();
		// Drops every grouped roster entry whose subscription is not mutual.
		removeFriendsExcept("both");
		if (O2obLoginManager.getInstance().loginInProgress) {
			AccountManager.getInstance().refreshDeviceStatuses();
		}

		// A KEY authorises the session: key and secret are stored, and the login completes at once
		// if loginInProgress is already set or after syncUserData otherwise. No KEY but a master
		// account means this login must switch to that main account, with the token as its
		// password. Neither value leads to a retry.
		requestSecurity(new TimeoutCallback() {
			@Override
			public void onDataReceived(String KEY, String secret, String masetAccount, String token) {

				Logger.logError("OpenFireManager", "masterAccount:" + masetAccount);
				if ((KEY != null)) {
					O2obUser user = O2obUserManager.getInstance().getUser();
					user.setMainAccountLoginStatus(true);
					user.setIsLogined(true);

					O2obLoginManager loginManager = O2obLoginManager.getInstance();
					O2obUserManager userManager = O2obUserManager.getInstance();
					loginManager.setKey(KEY);
					loginManager.setSecret(secret);

					if (loginManager.loginInProgress) {
						userManager.saveUser(user);
						notifyLoginSucceeded();
					} else {
						// Set before the sync, so later logins in this process take the shorter
						// branch above.
						loginManager.loginInProgress = true;
						syncUserData(user);
					}

				} else if ((KEY == null) && (masetAccount != null)) {

					OpenFireManager.registerMainAccount(masetAccount, token);
				} else {
					retryLogin();
				}
			}
		});

	}

	/**
	 * Prefers the current Umeng registration id and saves it on the user, falling back to the
	 * stored device token when it is null or empty. The reply then rebuilds the stored devices for
	 * this user.
	 */
	private static void syncUserData(final O2obUser user) {
		String token = UmengRegistrar.getRegistrationId(O2obApplication.getInstance());

		if ((token != null) && (!"".equals(token))) {
			user.setDeviceToken(token);
			O2obUserManager.getInstance().saveUser(user);
		} else {
			token = user.getDeviceToken();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("username", O2obUserManager.getInstance().getUser().getUsername());
		params.put("username", user.getUsername());
		params.put("clientType", "2");
		Object[] args = new Object[2];
		if (AppUtils.isChinaLocale()) {
			args[0] = "zh_CN";
		} else {
			args[0] = "en_US";
		}
		args[1] = token;
		params.put("local", (String) args[0]);
		params.put("deviceToken", (String) args[1]);
		VolleyRequest.request("user?method=syncData", params, new VolleyInterface() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Logger.logError("OpenFireManager", "deviceToken:" + user.getDeviceToken());
					// statusCode 0 means success; any other code, a missing required field or a
					// JSON error sends the whole login to retryLogin.
					if (response.optInt("statusCode") == 0) {

						AppConfig.getInstance().audioEnabled = false;
						user.setUserBindInfo(response.get("userBindInfo").toString());

						if (PlatfromSupport.PHONE.toString().equals(user.getUsertype()) || PlatfromSupport.EMAIL.toString().equals(user.getUsertype())
								|| user.getUsertype().equals(PlatfromSupport.MAIN_ACCOUNT.toString())) {
							user.setNickname(response.optString("nickname"));
						}
						String userPass = response.getString("userPass"); 
						user.setUserPass(userPass);
						com.galberex.hp.SQLiteManager.dao2.O2obUserManager.getInstance().saveUser(user);

						// Starts as every stored device of the user; each device getDevice returns
						// below is removed from it with List.remove, and whatever is left after
						// the loop is deleted.
						List<Device> localDevices = DeviceManager.getInstance().findDevicesByUser(
								O2obUserManager.getInstance().getUser().getUsername());

						List<Device> devicesNeedSave = new ArrayList<Device>();
						JSONArray jSONArray = response.getJSONArray("devices");
						if (jSONArray.length() > 0) {
							
							for (int i = 0; i < jSONArray.length(); i++) {
								JSONObject deviceObj = jSONArray.getJSONObject(i);
								String adminUserStyle = "";
								JSONObject deviceMangeObj = deviceObj.optJSONObject("deviceManage");

								if (deviceMangeObj != null && !"".equals(deviceMangeObj)) {
									adminUserStyle = deviceMangeObj.optString("adminUser");
								}
								
								// Stored devices are looked up by the reply's deviceUser and
								// updated in place; unknown ones become new Device objects.
								Device device = DeviceManager.getInstance().getDevice(
										O2obUserManager.getInstance().getUser().getUsername(), deviceObj.optString("deviceUser"));

								if (device == null) {
									device = new Device();
								} else {
									localDevices.remove(device);
								}
								device.setAdminUserStyle(adminUserStyle);
								device.setDeviceServerId(deviceObj.optString("id"));
								// the local device id is taken from the server's deviceUser field
								device.setDeviceId(deviceObj.optString("deviceUser"));
								device.setDeviceName(deviceObj.optString("deviceName"));
								device.setDeviceIcon(FileUploadUtil.getDeviceIconFileName(deviceObj.optString("deviceId")));
								device.setDeviceUser(user.getUsername());
								device.setDeviceDdns(deviceObj.optString("deviceDdns"));
								device.setDeviceAudioType(deviceObj.optInt("audioType"));
								device.setDeviceIdentifer(deviceObj.optLong("id"));
								// sysVersion must parse as an integer and firmwareStatus must
								// exist, or the exception sends the login to retryLogin;
								// firmwareStatus "1" marks a pending firmware update.
								device.setDeviceVersionCode(Integer.parseInt(deviceObj.getString("sysVersion")));
								device.setIsNeedUpdateFirmware(((deviceObj.getString("firmwareStatus").equals("1")) ? true : false));
								device.setDeviceSerialNumber(deviceObj.optString("serialNumber"));
								
								// petInfo is read only when its string form is neither empty nor
								// the literal "null".
								if (!"".equals(deviceObj.optString("petInfo")) && !"null".equals(deviceObj.optString("petInfo"))) {
									device.setDeviceIntroduce(deviceObj.optJSONObject("petInfo").optString("introduction"));
								}

								devicesNeedSave.add(device);
							}

							// New and updated devices are saved and their unread counts reset
							// before the leftover devices are deleted.
							DeviceManager.getInstance().saveDevices(devicesNeedSave);
							UnreadMessageManager.getInstance().resetUnreadMessages(user.getUsername(), devicesNeedSave);

							for (Device device : localDevices) {
								DeviceManager.getInstance().deleteDevice(device.getDeviceUser(), device.getDeviceId());
							}
						} else {
							// 当前用户下没有绑定的设备
							DeviceManager.getInstance().deleteAll();
						}
						// The background sync service starts before the login callback reports
						// success.
						O2obApplication.getInstance().startService(new Intent(O2obApplication.getInstance(), SyncUserDataService.class));
						notifyLoginSucceeded();
					} else {

						retryLogin();
					}
				} catch (Exception e) {
					Logger.logThrowable("OpenFireManager", e);
					retryLogin();
				}
			}

			@Override
			public void onError(VolleyError error) {
				// A network error retries the whole login, not just this request.
				retryLogin();
				Logger.logThrowable("OpenFireManager", error);
			}
		});

	}

	/**
	 * Replaces the third-party identity with the main account the server named: the current login
	 * name and password are kept as third-party fields, and the main name and token become the
	 * primary credentials with the login flag false. A fresh login then runs with the same
	 * callback, so the next loadCredentials takes the first main-account branch.
	 */
	private static void registerMainAccount(String mainUsername, String mainPassword) {
		// Cleared first, because login below would otherwise return without logging in.
		loggingIn = false;
		O2obUser user = O2obUserManager.getInstance().getUser();
		user.setThirdPartyUsername(username);
		user.setThirdPartyPassword(password);
		username = mainUsername;
		password = mainPassword;
		user.setNickname("");
		user.setUsername(mainUsername);
		user.setPassword(mainPassword);
		user.setUsertype(PlatfromSupport.MAIN_ACCOUNT.toString());
		user.setUserDescription(mainUsername);
		user.setMainAccountLoginStatus(false);
		O2obUserManager.getInstance().saveUser(user);
		OpenFireManager.login(loginCallback);
	}

	/**
	 * Lower-cases the argument and compares it with the node part of each roster JID; true only
	 * for an entry whose subscription type is both, so this reflects subscription, not presence.
	 * Entries outside any group are not visited.
	 */
	public static boolean isFriendOnline(String username) {
		username = username.toLowerCase();
		RosterGroup group;
		for (Iterator<RosterGroup> it = XmppConnecManager.getInstance().getConnection().getRoster().getGroups().iterator(); it.hasNext();) {
			group = it.next();
			for (Iterator<RosterEntry> entryit = group.getEntries().iterator(); entryit.hasNext();) {
				RosterEntry entry = entryit.next();
				String tmpuser = entry.getUser();
				if (username.equals(tmpuser.substring(0, tmpuser.indexOf("@"))) && "both".equals(entry.getType().name())) {
					return true; 
				}
			}
		}
		return false;
	}

	/**
	 * Removes every grouped roster entry whose subscription type name differs from type; a null
	 * type removes nothing, and any exception stops the sweep and is only logged.
	 */
	public static void removeFriendsExcept(String type) {
		try {
			RosterGroup group;
			String tmpuser = "";
			for (Iterator<RosterGroup> it = XmppConnecManager.getInstance().getConnection().getRoster().getGroups().iterator(); it.hasNext();) {
				group = it.next();
				for (Iterator<RosterEntry> entryit = group.getEntries().iterator(); entryit.hasNext();) {
					RosterEntry entry = entryit.next();
					if (null != type && !type.equals(entry.getType().name())) {
						tmpuser = entry.getUser();
						OpenFireManager.removeFriend(tmpuser.substring(0, tmpuser.indexOf("@")));
					}
				}
			}
		} catch (Exception e) {
			Logger.logThrowable("OpenFireManager", e);
		}
	}

	/**
	 * Splits at character 50, encrypts each part and joins them with "#06#": a 70-character input
	 * gives encrypt(first 50) + "#06#" + encrypt(last 20). Inputs shorter than 50 characters make
	 * substring throw.
	 */
	private static String encryptPassword(String orgpasswordstr) {
		StringBuffer queries = new StringBuffer();
		String s = orgpasswordstr.substring(0, 50);
		queries.append(RsaEncoder.encrypt(s) + "#06#");
		queries.append(RsaEncoder.encrypt(orgpasswordstr.substring(50, orgpasswordstr.length())));
		return queries.toString();
	}

	/**
	 * The reply arrives through onDataReceived on the given callback; onLoginSucceeded relies on
	 * it to finish the login.
	 */
	public static void requestSecurity(TimeoutCallback callback) {
		new IqSender().requestSecurity(callback);
	}

	/**
	 * Each call also sets AppConfig.speakerOn before the heartbeat IQ goes out through a new
	 * IqSender.
	 */
	public static void sendHeartbeat(TimeoutCallback callback) {
		Logger.logError("OpenFireManager", "send xmpp heartbeat ..." );
		AppConfig.getInstance().speakerOn = true;
		new IqSender().sendHeartbeat(callback);
	}

}
