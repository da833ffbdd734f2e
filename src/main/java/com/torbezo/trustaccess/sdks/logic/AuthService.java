/*
 * Runs the authentication requests handed to it through startAuth on one worker thread, and turns
 * the server's answers into AuthStateManager states. startAuth packs a BaseRequest into an intent,
 * onStartCommand queues it through setNextVsgParam, and run takes requests one at a time and
 * passes each to the native userLogout or commonAuth. Public methods such as authResponseParse,
 * analyzeAuthStateCode and localStateCodeParse take response bytes or status codes and set the
 * auth state, the user state or an auth error. Static fields keep the last verification-code, SMS
 * and date values for the static getters. A bound binder exposes the session cookie and gateway,
 * and a notification mirrors the login state.
 */
package com.torbezo.trustaccess.sdks.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torbezo.trustaccess.sdks.BaseRequest;
import com.torbezo.trustaccess.sdks.ByteUtils;
import com.torbezo.trustaccess.sdks.DefaultVsgParam;
import com.torbezo.trustaccess.sdks.IAuthInfo;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.VpnProfileXmlParser;
import com.torbezo.trustaccess.sdks.data.profile.Globalconfig;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.AuthStateCode;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.LocalStateCode;
import com.torbezo.trustaccess.sdks.tools.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts as its own worker body (Runnable) and as a user-state listener, so the notification is
 * rebuilt whenever the user state changes.
 */
public class AuthService extends Service implements Runnable, AuthStateManager.UserStateListener {

	private static final String TAG = AuthService.class.getSimpleName();

	/**
	 * Extras key for the serialized BaseRequest; startAuth writes it and onStartCommand reads it
	 * back.
	 */
	public static final String KEY_VSG_PARARM = "AuthService_key_vsgparam";

	/**
	 * Created and started in onCreate with this service as its Runnable; it leaves run only after
	 * mExitAuthThread is set.
	 */
	private Thread mAuthThread = null;

	/**
	 * Guarded by this object's monitor: setNextVsgParam adds at the tail and run polls from the
	 * head, so requests run in arrival order.
	 */
	private final LinkedList<BaseRequest> mVsgParams = new LinkedList<>();	// 认证参数, in the order they came

	/**
	 * True while the queue still holds requests. run recomputes it after each poll, so with two
	 * queued requests it stays true after the first poll and the worker does not wait before
	 * taking the second.
	 */
	private boolean mDataUpdated = false;
	/**
	 * Set under the lock by onDestroy; run checks it before and while waiting.
	 */
	private boolean mExitAuthThread = false;
	private AuthStateManager mStateManager = AuthStateManager.getStateManager();
	private AuthInfoBinder mAuthInfoBinder;

	/**
	 * Static so the static getters can read the last value; null means no verification code is
	 * needed.
	 */
	private static VerificationCodeStatus mVerificationCodeStatus;
	private static byte[] mVerificationCodeImage;

    /**
     * Overwritten only when a response carries sendto_phonenumber, so otherwise the previous
     * number remains.
     */
    private static String mSendtoPhonenumber;
    /**
     * Taken from the dateGmt attribute of the last response that had a code, or 0 when that
     * attribute is absent.
     */
    private static long mDateGmt;
    /**
     * From smc_timeout; an absent or empty value gives 0.
     */
    private static long mSmsTimeout;
    /**
     * Host id from the last response that had a code; the CHECK_SESSION case compares it with the
     * stored profile value.
     */
    private String mHostid;
    /**
     * The one channel id used to create the channel, post the notification and delete the channel.
     */
    private final static String NOTIFICATION_CHANNEL = "com.torbezo.trustaccess.sdks.logic.AuthService.NOTIFICATION";

	/**
	 * Clears any earlier error and sets the auth state to the request's own state before the
	 * service runs, so the pending step is visible at once. On Android O and later with
	 * notifications on, it must use startForegroundService, because onCreate then calls
	 * startForeground as that API requires.
	 */
	public static void startAuth(BaseRequest param) {
		AuthStateManager.getStateManager().clearAuthError();
		AuthStateManager.getStateManager().setAuthState(param.state);

		Intent intent = new Intent(VSGService.getContext(), AuthService.class);
		Bundle extras = new Bundle();
		extras.putSerializable(KEY_VSG_PARARM, param);
		intent.putExtras(extras);
		if (VSGService.getInstance().isUseNotificate() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			VSGService.getContext().startForegroundService(intent);
		} else {
			VSGService.getContext().startService(intent);
		}

	}

	private boolean mExitCheckSessionThread = false;

	@Override
	public void run() {
		// Each pass takes at most one request under the lock and runs it outside the lock.
		while (true) {
			BaseRequest request = null;
			synchronized (this) {
				if (mExitAuthThread) {
					return;
				}
				try {
					// The loop guards against spurious wakeups and also ends when onDestroy sets
					// the exit flag and calls notifyAll.
					while (!mDataUpdated && !mExitAuthThread) {
						this.wait();
					}

					// poll gives null on an empty queue, for example after an interrupt or an exit
					// wakeup with nothing queued.
					request = mVsgParams.poll();
					mDataUpdated = !mVsgParams.isEmpty();
				} catch (InterruptedException e) {
					LogManager.writeDebugLog(TAG + "  InterruptedException:" + e);
				}
			}
			// A null request goes back to the top, where the exit flag ends the thread or the
			// worker waits again.
			if (request == null) {
				continue;
			}
			// The native call runs outside the lock, so onStartCommand queues the next request
			// without waiting for this one.
			Object state = request.state;

			// Only the logout state goes to userLogout; every other state goes to commonAuth, with
			// request.data turned into an int type by ByteUtils.toInt.
			if (state == AuthStateManager.AuthState.BEGIN_TO_LOGOUT) {
				userLogout(request.state);
			} else {
				commonAuth(request.state, ByteUtils.toInt(request.data), request.flag, request.args);
			}
		}
	}

	/**
	 * Lets a bound client read the session cookie, gateway, port, session id name, access mode and
	 * login status.
	 */
	public class AuthInfoBinder extends IAuthInfo.AuthInfoStub {

		@Override
		public String getAppCookie() {
			// The native call fills the 1024-byte buffer and writes the used length into len[0];
			// if len[0] is never written it stays 0 and the result is an empty string.
			byte[] value = new byte[1024];
			int[] len = new int[1];
			getSessionIdValue(value, len);
			return new String(value, 0, len[0]);
		}

		@Override
		public String getAppGateway() {
			return VSGService.getInstance().getGateway();
		}

		@Override
		public int getAppPort() {
			return VSGService.getInstance().getPort();
		}

		@Override
		public String getAppSessionIDName() {
			byte[] name = new byte[1024];
			int[] len = new int[1];
			getSessionIdName(name, len);
			return new String(name, 0, len[0]);
		}

		@Override
		public boolean getAppUseNc() {
			return VSGService.getInstance().getAccessModeUseNc();
		}

		@Override
		public boolean isAppAuthSucceed() {
			// Only ON_LINE counts as authenticated; every other user state returns false.
			if (AuthStateManager.getStateManager().getUserState() == AuthStateManager.UserState.ON_LINE) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Maps an int user state: 1 is online, 2 is an abnormal offline, and any other value, such as
	 * 0, is a normal offline.
	 */
	public void notifyUserState(int userState) {

		if (userState == 1) {
			mStateManager.setUserState(AuthStateManager.UserState.ON_LINE, VSGService.getContext(), false);
		} else {
			// state 2 marks the logout as abnormal
			mStateManager.setUserState(AuthStateManager.UserState.OFF_LINE, VSGService.getContext(), userState == 2);
		}
	}

    public void notifyNcTunnelsState(int states) {
        // The tunnel service is always stopped first; for any value other than 2 it stays stopped.
        VenustechTunnelService.stop(VSGService.getContext(), null);
        // 2: a new network; the tunnels come back only with "Reconnect tunnels when the network changes" on
        if (states == 2 && VSGService.getInstance().isNetworkChangedAutoConnectNc()) {
            VenustechTunnelService.start(VSGService.getContext(), null);
        }


    }

	/**
	 * Turns a server status code into the next auth state. For SUCCESS the new state depends on
	 * which request was running; NEED_* codes ask for the next login step; any code not listed
	 * becomes an auth error carrying the server's message.
	 */
	public void analyzeAuthStateCode(AuthStateManager.AuthState authState, int statecode, String autherrorinfo) {
		switch (statecode) {
		case AuthStateCode.SUCCESS:
			switch (authState) {
			case BEGIN_TO_PASSWORD_AUTH:
			case BEGIN_TO_AUTH:
			case BEGIN_TO_CERT_AUTH:
			case BEGIN_TO_USERNAMEPASSWORD_CHALLENGE_AUTH:
			case BEGIN_TO_DYNAMICTOKEN_AUTH:
            case BEGIN_TO_SMS_AUTH:
            case BEGIN_TO_FIRSTLOGIN_MODIFYPASSWD:

                // Every login-type success records the login time, clears the cached VPN profile
                // and sets AUTH_SUCCESS. startAuth then replaces that state with the
                // DefaultVsgParam's own state and queues it as the next request.
                UserProfile.getUserProfile().setLoginTime(System.currentTimeMillis());
				VpnProfile.getVpnProfile().clearData();
				mStateManager.setAuthState(AuthStateManager.AuthState.AUTH_SUCCESS);
				startAuth(new DefaultVsgParam());
				break;
			case BEGIN_TO_VERIFICATION_CODE_AUTH:
				mStateManager.setAuthState(AuthStateManager.AuthState.VERIFICATION_CODE_AUTH_SUCCESS);
				break;
			case GET_DATE_GMT:
				mStateManager.setAuthState(AuthStateManager.AuthState.GET_DATE_GMT_SUCCESS);
				break;
			case BEGIN_TO_SEND_SMS_REQUEST:
			case VENUSTECH_BEGIN_PWDFORGET_SENDSMC:
				mStateManager.setAuthState(AuthStateManager.AuthState.BEGIN_TO_SMS_COUNT_DOWN);
				break;
			case VENUSTECH_BEGIN_PWDFORGET_VERIFYSMC:
				mStateManager.setAuthState(AuthStateManager.AuthState.VENUSTECH_PWDFORGET_VERIFYSMC_SUCCESS);
				break;
			case VENUSTECH_BEGIN_PWDFORGET_RESET:
				mStateManager.setAuthState(AuthStateManager.AuthState.VENUSTECH_PWDFORGET_RESET_SUCCESS);
				break;
			case MODIFY_PASSWD:
				mStateManager.setAuthState(AuthStateManager.AuthState.MODIFY_PASSWD_SUCCESS);
				break;
			case DELETE_SSO:
				mStateManager.setAuthState(AuthStateManager.AuthState.DELETE_SSO_SUCCESS);
				break;
			case MODIFY_SSO:
				mStateManager.setAuthState(AuthStateManager.AuthState.MODIFY_SSO_SUCCESS);
				break;
            case CHECK_SESSION:

                // mHostid has just been set by authResponseParse from this response's hostid. The
                // tunnels restart only when a stored id changes, so "a" to "b" restarts them,
                // while null to "b" only stores the new id.
                String curHostId = UserProfile.getUserProfile().getHostId();
                UserProfile.getUserProfile().setHostId(mHostid);
                if (curHostId != null && !curHostId.equals(mHostid)) {
                    // 终端接入点发生改变，需要重连
                    VenustechTunnelService.stop(getApplicationContext(),null);
                    VenustechTunnelService.start(getApplicationContext(),null);
                }

                break;
			case BEGIN_TO_LOGGINALREADY_TERMINAL_COLLECTINFO:
				mStateManager.setAuthState(AuthStateManager.AuthState.LOGGINALREADY_TERMINAL_COLLECTINFO_SUCCESS);
			default:
				break;
			}
			break;
		case AuthStateCode.NEED_PASSWORD_AUTH:
			mStateManager.setAuthState(AuthStateManager.AuthState.NEED_PASSWORD_AUTH);
			break;
		case AuthStateCode.NEED_CERT_AUTH:
			mStateManager.setAuthState(AuthStateManager.AuthState.NEED_CERT_AUTH);
			break;
		case AuthStateCode.NEED_PASSWORD_CHALLENGE_AUTH:
			mStateManager.setAuthState(AuthStateManager.AuthState.NEED_USERNAMEPASSWORD_CHALLENGE_AUTH);
			break;
		case AuthStateCode.NEED_GET_VERIFYCODE_STATUS:
			mStateManager.setAuthState(AuthStateManager.AuthState.NEED_GET_VERIFICATION_CODE_STATE);
			break;
		case AuthStateCode.NEED_DYNAMIC_TOKEN:
			mStateManager.setAuthState(AuthStateManager.AuthState.NEED_DYNAMIC_TOKEN);
			break;
		case AuthStateCode.NEED_SMS_AUTH:
			mStateManager.setAuthState(AuthStateManager.AuthState.NEED_SMS_AUTH);
			break;
		case AuthStateCode.NEED_MODIFY_PASSWORD:
		case AuthStateCode.PASSWORD_EXPRIED_MODIFY_PASSWORD:
			mStateManager.setAuthState(AuthStateManager.AuthState.NEED_MODIFY_PASSWORD);
			break;
		case AuthStateCode.NEED_HARDWARE_HASH_AUTH:
		case AuthStateCode.NEED_HOST_AUTH:
		case AuthStateCode.NEED_HARDWARE_AND_HOST_AUTH:
			// Terminal-check states pass the server message along with the state.
			mStateManager.setAuthState(AuthStateManager.AuthState.NEED_TERMINAL_AUTH, autherrorinfo);
			break;
		case AuthStateCode.IP_AUTH_NEED_COMMIT_INFO:
		case AuthStateCode.HARDWARE_AUTH_NEED_COMMIT_INFO:
		case AuthStateCode.MAC_AUTH_NEED_COMMIT_INFO:
		case AuthStateCode.HOST_AUTH_NEED_COMMIT_INFO:
			mStateManager.setAuthState(AuthStateManager.AuthState.NEED_COMMIT_TERMINAL_INFO, autherrorinfo);
			break;
		case AuthStateCode.USER_SESSION_NOT_FOUND:
			// A lost session first marks the user offline as an abnormal logout, then is also
			// reported as an error below.
			AuthStateManager.getStateManager().setUserState(AuthStateManager.UserState.OFF_LINE, VSGService.getContext(), true);
			// falls through to report the error
		default:

			// Logs the code in hex, so 0x1234 is written as "other state:1234".
			Log.e(TAG, new StringBuilder("other state:").append(Integer.toHexString(statecode)).toString());
			mStateManager.setAuthError(statecode, autherrorinfo);
			break;
		}
	}

    public void dnsInfoResponseParse(byte[] ret, byte[] domainbuf, int[] domainlen, byte[] ipbuf, int[] iplen, byte[] ipv6buf, int[] ipv6len) {
        if (ret.length != 0) {
            LogManager.writeDebugLog(new String(ret));
            String resp = new String(ret);

            resp = resp.replace(" ","");
            resp = resp.replace(";"," ");
            resp = resp.replace("domain=","");
            resp = resp.replace("ip=","");
            resp = resp.replace("ipv6=", "");



            String[] datas = resp.split(" ");

            domainlen[0] = datas[0].getBytes().length;
            System.arraycopy(datas[0].getBytes(), 0, domainbuf, 0, domainlen[0]);

            iplen[0] = datas[1].getBytes().length;
            System.arraycopy(datas[1].getBytes(), 0, ipbuf, 0, iplen[0]);

            // The IPv6 field is optional; without it ipv6buf and ipv6len stay as they were.
            if (datas.length > 2) {
                ipv6len[0] = datas[2].getBytes().length;
                System.arraycopy(datas[2].getBytes(), 0, ipv6buf, 0, ipv6len[0]);
            }

        }


    }

	/**
	 * Handles a raw response for the request in stateObj. The order of checks matters: cancelled
	 * or unstarted requests are ignored, logout resets, the server-connect step reads the version,
	 * some 302 answers finish early, and an empty body is dropped. Only after that is the content
	 * type used to choose how the body is read.
	 */
	public void authResponseParse(Object stateObj, byte[] ret, byte[] type, int statecode) {
		AuthStateManager.AuthState authState = (AuthStateManager.AuthState) stateObj;

	   if (authState == AuthStateManager.AuthState.BEGIN_TO_CANCEL
			   || authState == AuthStateManager.AuthState.NO_START) {
			return;
		} else if (authState == AuthStateManager.AuthState.BEGIN_TO_LOGOUT) {
			// A logout answer is not parsed at all; the error is cleared and the state goes back
			// to NO_START.
			mStateManager.clearAuthError();
			mStateManager.setAuthState(AuthStateManager.AuthState.NO_START);
			return;
		} else if (authState == AuthStateManager.AuthState.CONNECTING_SEVER) {
			VpnProfile.getVpnProfile().setGateway(VSGService.getInstance().getGateway());

			// A 302 on connect carries no version document, so the version is set to -1 and the
			// password auth and change types to 1, both in UserProfile and in the native side.
			if (302 == statecode) {
				UserProfile.getUserProfile().setVersionMajor(-1);
				UserProfile.getUserProfile().setVersionMinor(-1);
				UserProfile.getUserProfile().setSupportPwdAuthType(1);
				UserProfile.getUserProfile().setSupportPwdChangeType(1);
				setVersionMajor(-1);
				setPwdChangeType(1);
				setUserAuthType(1);
			} else {
				// Expects a root such as <VERSION major="3" minor="2">: 3 goes to both the profile
				// and the native setter, while minor goes only to the profile. Parse errors or
				// another root name are only logged.
				String response = new String(ret);
				try {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(response.getBytes())).getDocumentElement();
					String nodeName = root.getNodeName();
					if ("VERSION".compareTo(nodeName) == 0) {
						NamedNodeMap attributes = root.getAttributes();
						Node major = attributes.getNamedItem("major");
						if (major != null) {
							UserProfile.getUserProfile().setVersionMajor(Integer.parseInt(major.getNodeValue()));
							setVersionMajor(Integer.parseInt(major.getNodeValue()));
						}
						Node minor = attributes.getNamedItem("minor");
						if (minor != null) {
							UserProfile.getUserProfile().setVersionMinor(Integer.parseInt(minor.getNodeValue()));
						}
						VpnProfileXmlParser.parsePasswordSettings(root.getChildNodes());
					} else {
						Log.e("q1", "Cann't recogize the node name:" + nodeName);
					}
				} catch (ParserConfigurationException e) {
					Log.e("q1", "DocumentBuilder cannot be created!");
					e.printStackTrace();
				} catch (SAXException e) {
					Log.e("q1", "Parse version xml failed!");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("q1", "Parse version xml failed!");
					e.printStackTrace();
				}
			}

			// Reached even when the version could not be read, so connecting still counts as a
			// success.
			mStateManager.setAuthState(AuthStateManager.AuthState.CONNECTING_SERVER_SUCCESS);
			return;
		} else if (authState == AuthStateManager.AuthState.BEGIN_TO_GET_REGISTERINFO_AUTH
				&& statecode == 302) {
			// A 302 here means the server has no register info, so the cached list is cleared and
			// the step still succeeds.
			VpnProfile.getVpnProfile().clearTerminalRegisterInfo();
			mStateManager.setAuthState(AuthStateManager.AuthState.GET_REGISTERINFO_AUTH_SUCCESS);
			return;
		} else if (authState == AuthStateManager.AuthState.GET_VERIFICATION_CODE_STATE
				&& statecode == 302) {
			// A 302 for the verification-code query means no code is needed.
			VpnProfile.getVpnProfile().setGateway(VSGService.getInstance().getGateway());
			mStateManager.setAuthState(AuthStateManager.AuthState.DONT_NEED_VERIFICATION_CODE);
			setVerificationCodeStatus(null);
			return;
		} else if (ret.length == 0) {
			// An empty body outside the cases above returns without any state change or error.
			LogManager.writeDebugLog("response's length is 0!");
			return;
		}
		// The type must match exactly: "text/xml; charset=utf-8" matches none of the branches and
		// ends as an UNKNOWN_RESPONSE error, or as UPDATE_GETVERSIONXML_UNSUPPORT for a
		// version-xml request.
		String contType = new String(type);
		LogManager.writeDebugLog("response type is " + contType);

		if (contType.compareTo("image/gif") == 0) {
			// A GIF is accepted only as the verification-code image; for any other request it is
			// an unknown response.
			if (authState == AuthStateManager.AuthState.BEGIN_GET_VERIFICATION_CODE_IMAGE) {
				setVerificationCodeImage(ret);
				mStateManager.setAuthState(AuthStateManager.AuthState.GET_VERIFICATION_CODE_IMAGE_SUCCESS);
			} else {
				mStateManager.setAuthError(LocalStateCode.UNKNOWN_RESPONSE, null);
			}
		} else if (contType.compareTo("application/octet-stream") == 0
				&& authState == AuthStateManager.AuthState.BEGIN_TO_UPDATE_GETAPK) {
			// The APK body is not stored here; only the success state is set.
			mStateManager.setAuthState(AuthStateManager.AuthState.UPDATE_GETAPK_SUCCESS);
		} else if (contType.compareTo("text/xml") == 0) {
			if (authState == AuthStateManager.AuthState.GET_INTERGRATION_XML) {
				// The raw integration XML is stored here and then also parsed by the general
				// branch below, because that state matches neither of the next two checks.
				VpnProfile.getVpnProfile().setIntergrationXml(new String(ret));
			}
			if (authState == AuthStateManager.AuthState.BEGIN_TO_GET_REGISTERINFO_AUTH) {
				// The list is cleared before parsing, so a failed parse leaves it empty, yet the
				// state is still set to success.
				VpnProfile.getVpnProfile().clearTerminalRegisterInfo();
				String registerXml = new String(ret);
				try {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(registerXml.getBytes())).getDocumentElement();
					NodeList childNodes = root.getChildNodes();
					String nodeName = root.getNodeName();
					if ("REGISTER_INFO".compareTo(nodeName) == 0) {
						int length = childNodes.getLength();
						for (int i = 0; i < length; i++) {
							Node node = childNodes.item(i);
							// Only MEMBER_LIST elements are read; other children and text nodes
							// are skipped.
							if (node.getNodeType() == Node.ELEMENT_NODE && "MEMBER_LIST".equals(node.getNodeName())) {
								VpnProfileXmlParser.parseTerminalRegisters(node.getChildNodes());
							}
						}
					} else {
						Log.e("q1", "Cann't recogize the node name:" + nodeName);
					}
				} catch (ParserConfigurationException e) {
					Log.e("q1", "DocumentBuilder cannot be created!");
					e.printStackTrace();
				} catch (SAXException e) {
					Log.e("q1", "Parse version xml failed!");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("q1", "Parse version xml failed!");
					e.printStackTrace();
				}
				mStateManager.setAuthState(AuthStateManager.AuthState.GET_REGISTERINFO_AUTH_SUCCESS);
			} else if (authState == AuthStateManager.AuthState.BEGIN_TO_UPDATE_GETVERSIONXML) {
                mStateManager.setAuthState(AuthStateManager.AuthState.UPDATE_GETVERSIONXML_SUCCESS);
			} else {
				// The root decides the result: RESPONSE gives its attribute map, INTERGRATION_INFO
				// rebuilds the profile and gives an empty map, and any other root or parse error
				// gives null.
				HashMap<String, String> responseAttr;
				try {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(ret)).getDocumentElement();
					NodeList childNodes = root.getChildNodes();
					String nodeName = root.getNodeName();
					if ("RESPONSE".compareTo(nodeName) == 0) {
						responseAttr = VpnProfileXmlParser.parseResultParams(childNodes);
					} else if ("INTERGRATION_INFO".compareTo(nodeName) == 0) {
						// The clear and the refill are done under the parser's lock, so they
						// happen as one step for any code that takes the same lock.
						synchronized (VpnProfileXmlParser.lockObj) {
							VpnProfile.getVpnProfile().clearData();
							VpnProfileXmlParser.parseProfileNodes(childNodes);
						}
						// An empty map has no "code", so an integration document is finished by
						// the no-code branch below.
						responseAttr = new HashMap<>();
					} else {
						Log.e("q1", VpnProfileXmlParser.LOG_PREFIX + "Cann't recogize the node name:" + nodeName);
						responseAttr = null;
					}
				} catch (ParserConfigurationException e) {
					Log.e("q1", VpnProfileXmlParser.LOG_PREFIX + "DocumentBuilder cannot be created!");
					e.printStackTrace();
					responseAttr = null;
				} catch (SAXException e) {
					Log.e("q1", VpnProfileXmlParser.LOG_PREFIX + "Parse version xml failed!");
					e.printStackTrace();
					responseAttr = null;
				} catch (IOException e) {
					Log.e("q1", VpnProfileXmlParser.LOG_PREFIX + "Parse version xml failed!");
					e.printStackTrace();
					responseAttr = null;
				}

				String code;
				if (null != responseAttr) {
					code = responseAttr.get("code");
				} else {
					// A missing map, whether from a parse error or an unknown root, is reported as
					// an unknown response.
					mStateManager.setAuthError(LocalStateCode.UNKNOWN_RESPONSE, null);
					return;
				}

				if (code != null) {
					// Drops the first two characters, such as "0x", and reads the rest as hex
					// through a long, so "0x80000001" gives 2147483649, which the int cast turns
					// into -2147483647.
					code = code.substring(2);
					int authstatecode = (int) Long.parseLong(code, 16);

					switch (authState) {
					// Any coded answer to the verification-code query means no code is needed,
					// whatever the code is.
					case GET_VERIFICATION_CODE_STATE:
						VpnProfile.getVpnProfile().setGateway(VSGService.getInstance().getGateway());
						mStateManager.setAuthState(AuthStateManager.AuthState.DONT_NEED_VERIFICATION_CODE);
						setVerificationCodeStatus(null);
						return;
					default:
						break;
					}

					// These fields are filled before analyzeAuthStateCode runs, so they hold this
					// response's values by the time the state changes.
					String dateGmt = responseAttr.get("dateGmt");

                    if (dateGmt != null) {
                        mDateGmt = Long.parseLong(dateGmt);
                    } else {
                        mDateGmt = 0;
                    }
                    String timeout = responseAttr.get("smc_timeout");
                    mSmsTimeout = timeout != null && !timeout.equals("") ? Long.parseLong(timeout) : 0;
					String sendtoPhonenumber = responseAttr.get("sendto_phonenumber");
					if (sendtoPhonenumber != null) {
						mSendtoPhonenumber = sendtoPhonenumber;
					}

					// Overwritten on every coded response, with null when the attribute is absent.
					mHostid = responseAttr.get("hostid");

					analyzeAuthStateCode(authState, authstatecode, responseAttr.get("msg"));
				} else {
					// Without a code, only the verification-code query and the integration XML
					// have a meaning; any other request is an unknown response.
					switch (authState) {
					case GET_VERIFICATION_CODE_STATE:
						VpnProfile.getVpnProfile().setGateway(VSGService.getInstance().getGateway());
						String verifycodestate = responseAttr.get("status");
						if(verifycodestate == null)
						{
							mStateManager.setAuthError(LocalStateCode.UNKNOWN_RESPONSE, null);
							return;
						}
						// Status 0 means no code is needed; any other value needs one, with its
						// length and image url, so status="1" and len="4" give a status of length
						// 4.
						int state = Integer.parseInt(verifycodestate);
						if (state == 0) {
							mStateManager.setAuthState(AuthStateManager.AuthState.DONT_NEED_VERIFICATION_CODE);
							setVerificationCodeStatus(null);
						} else {
							mStateManager.setAuthState(AuthStateManager.AuthState.NEED_VERIFICATION_CODE);
							setVerificationCodeStatus(new VerificationCodeStatus(Integer.parseInt(responseAttr.get("len")),
									responseAttr.get("url")));
						}
						break;
					case GET_INTERGRATION_XML:
						// A parsed integration XML marks the user online, and in Nc access mode it
						// starts the session check.
						mStateManager.setUserState(AuthStateManager.UserState.ON_LINE, VSGService.getContext(), false);
						mStateManager.setAuthState(AuthStateManager.AuthState.GET_INTERGRATION_XML_SUCCESS);
						if (VSGService.getInstance().getAccessModeUseNc()) {
							startCheckSession();
						}
						break;
					default:
						mStateManager.setAuthError(LocalStateCode.UNKNOWN_RESPONSE, null);
						break;
					}
				}
			}
		} else if (authState == AuthStateManager.AuthState.BEGIN_TO_UPDATE_GETVERSIONXML) {
			// A version-xml request answered with anything other than XML is reported as
			// unsupported rather than as an error.
			mStateManager.setAuthState(AuthStateManager.AuthState.UPDATE_GETVERSIONXML_UNSUPPORT);
		} else {
			mStateManager.setAuthError(LocalStateCode.UNKNOWN_RESPONSE, null);
		}
	}

	/**
	 * The only producer for the queue; it sets the flag and wakes the worker with notifyAll under
	 * the same lock that run waits on.
	 */
	private void setNextVsgParam(BaseRequest param) {
		synchronized (this) {
			mVsgParams.add(param);
			mDataUpdated = true;
			this.notifyAll();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthInfoBinder;
	}

    /**
     * Creates a minimum-importance channel, hidden on the lock screen and without a badge; this is
     * only possible on Android O and later.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                     NOTIFICATION_CHANNEL,
                    "AuthService state",
                    NotificationManager.IMPORTANCE_MIN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
     
        }
    }

	/**
	 * Registers for user-state changes and starts the worker before the binder exists. With
	 * notifications on, it enters the foreground at once, as startForegroundService in startAuth
	 * requires.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        AuthStateManager.getStateManager().registerUserStateListener(this);
		mAuthThread = new Thread(this);
		mAuthThread.start();
		mAuthInfoBinder = new AuthInfoBinder();
        if (VSGService.getInstance().isUseNotificate()) {
            createNotificationChannel();
            startForeground(VSGService.getInstance().getAuthNotificateID(), buildNotification());
        }
	}

	public static native void setVersionMajor(int major);

	public static native boolean aHDLCheckCertExist();

	public static native boolean aHDLGenReq(String country, String province, String city, String org, String orgUnit, String commonName, String email);

	public static native String aHDLGetReqFile();

	public static native int pkcs12ParseByStream(byte[] stream, byte[] password, byte[] certPemBuf, int[] certPemLen, int[] derLen, byte[] derStream);

	public static native int pkcs12ParseByPath(byte[] path, byte[] password, byte[] certPemBuf, int[] certPemLen, int[] derLen, byte[] derStream);

	public static native String aHDLGetSignCertFile();

	public static native String aHDLGetEncCertFile();

	public static native int certGetSubject(byte[] data, byte[] subject, int[] subjectLen);

	public static native int aHDLImportCertAndEncProtection(String cert, String signKey, String encKey, String pwd);

	public static native void certKeyToPkcs12(String cert, String key, String password, String output);

	public static native void setDetectGatewayAccessParam(boolean enable, int intervalInSeconds);

	public static native void setAccessModeUseNc(boolean usenc);

	public static native byte[] getSoftwareUpdateApkStream();

	public static native String getSoftwareUpdateFileName();

	public static native String getSoftwareUpdatePackageName();

	public static native String getSoftwareUpdateVersionCode();

	public static native String getSoftwareUpdateVersionName();

	public static native void setVenderDeviceType(int deviceType);

	public static native void setUseGuomi(int guomi);

	public static native void setShowDebug(int isshow);

	public static native void setSessionIdInfo(String name, String value);

	public static native void setLanguageType(int languageType);

	public static native void setGatewayInfo(String gateway, int port);

	/**
	 * The only instance method in this group that is called from this class: authResponseParse
	 * calls it after the integration XML in Nc access mode.
	 */
	private native void startCheckSession();

	public static native int verifyKeyPin(int keyStoreType, int keyIndex, String pin);

	public static native void setSdkFileDirsAndPackageName(String filesPath, String cachesPath, String packageName);

	public static native void setSdkLogPath( String logPath );

	public static native boolean checkExternalKeyExist(int keyStoreType);

	public static native void cacheExternalCerts();

	public static native int getCertInfoByCertPath(String path, byte[] serialNumber, long[] serialLen, byte[] issuerName, long[] issuerLen,
												   long[] notBeforeTime, long[] notAfterTime);

	public static native void setHardId(String hardid);

	public static native String getHardId();

	public static native void networkChangedNotify(int networkType);

	public static native void setUserAuthType(int pwdAuthType);

	public static native void setPwdChangeType(int pwdChangeType);

	public static native int checkGatewayAccess();

	public static native boolean signcertCheck(Context context);

	public static native String getNcAutoConnectResourceCmd();

	public static native String getAutoConnectResourceRedirectUrl();

	public static native String getResourceRedirectUrl(String url, int connectFlag);

	public static native String decodeResourceCmd(String resCmd);

	public static native boolean isCertDecryptEnable(String path);

	public static native void setUseSdkByApp(int isUseSdk);

	public static native void setAccessModeUseTcp(boolean useTcp);

	public static native void setAccessModeRemoteApp();

	public static native boolean aesCbcEncry(byte[] outBuf, int[] outBufLen, byte[] inBuf, boolean in);
    /**
     * Builds the login-state notification: the title is the user name, and the text is English for
     * language type 2 and Chinese otherwise. Any user state other than OFF_LINE counts as logged
     * in and shows a running chronometer.
     */
    private Notification buildNotification() {
        String content_title, content_text;
        int language = VSGService.getInstance().getLanguageType();
        AuthStateManager.UserState state = AuthStateManager.getStateManager().getUserState();
        final NotificationCompat.Builder b = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(VSGService.getInstance().getNotificateIcon())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true);

        b.setUsesChronometer(false);
        // language type 2 is English
        if (language == 2) {
            if (state == AuthStateManager.UserState.OFF_LINE) {
                content_text = "logout";
            } else {
                content_text = "login";
                b.setUsesChronometer(true);
            }
        } else {
            if (state == AuthStateManager.UserState.OFF_LINE) {
                content_text = "未登录";
            } else {
                content_text = "已登录";
                b.setUsesChronometer(true);
            }
        }

       content_title = UserProfile.getUserProfile().getUserName();
       b.setContentTitle(content_title);
       b.setContentText(content_text);
       return b.build();
    }

	/**
	 * Wraps the native call in a 1024-byte output buffer and copies out outLen[0] bytes, so an
	 * output of 32 bytes gives a 32-byte array. The native boolean result is not checked, and an
	 * outLen left at 0 gives an empty array.
	 */
	public static byte[] aesCbcEncry(byte[] inBuf, boolean in) {
		byte[] outBuf = new byte[1024];
		int[] outLen = new int[1];

		aesCbcEncry(outBuf, outLen, inBuf, in);

		byte[] retBuf = new byte[outLen[0]];
		System.arraycopy(outBuf, 0, retBuf, 0, outLen[0]);
		return retBuf;
	}

	/**
	 * Both fill a caller buffer and write the used length into element 0; AuthInfoBinder reads
	 * them through 1024-byte buffers.
	 */
	public native void getSessionIdValue(byte[] cookieBuf, int[] cookieLen);
	public native void getSessionIdName(byte[] cookieBuf, int[] cookieLen);

	/**
	 * Sets the exit flag and wakes the worker; a native call already running still finishes before
	 * the thread sees the flag. It then stops listening and removes the foreground notification
	 * and its channel.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (this) {
			mExitAuthThread = true;
			this.notifyAll();
		}
        AuthStateManager.getStateManager().unregisterUserStateListener(this);
        if (VSGService.getInstance().isUseNotificate()) {
            stopForeground(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.deleteNotificationChannel(NOTIFICATION_CHANNEL);
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle data = intent.getExtras();
			if (data != null) {
				BaseRequest cmd = (BaseRequest) data.getSerializable(KEY_VSG_PARARM);
				if (cmd != null) {
					setNextVsgParam(cmd);
				}
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Both run only on the worker thread, called from run.
	 */
	private native void userLogout(Object state);
	private native void commonAuth(Object state, int type, boolean flag, Object[] args);

    public static long getSmsTimeout() {
        return mSmsTimeout;
    }

    public static byte[] getVerificationCodeImage() {
		return mVerificationCodeImage;
	}

	public static VerificationCodeStatus getVerificationCodeStatus() {
		return mVerificationCodeStatus;
	}

	private void setVerificationCodeImage(byte[] image) {
		mVerificationCodeImage = image;
	}

	private void setVerificationCodeStatus(VerificationCodeStatus verificationCodeStatus) {
		mVerificationCodeStatus = verificationCodeStatus;
	}

	/**
	 * Holds the required code length and image url from a status answer that asks for a code.
	 */
	public static class VerificationCodeStatus {
		public int len;
		public String url;

		public VerificationCodeStatus(int len, String url) {
			this.len = len;
			this.url = url;
		}
	}

	public static String getSendtoPhoneNumber() {
		return mSendtoPhonenumber;
	}

	public static long getDateGmt() {
		return mDateGmt;
	}

    /***
     * 清除门户配置中的登录方式
     */
    public void clearPortalConfigLoginMethod() {
        VpnProfile.getVpnProfile().getPortalConfig().clearLoginMethod();
    }

    /**
     * Passes the gateway reachability result to VSGService's listeners.
     */
    public void detectGatewayAccessCallback(boolean ok) {
        VSGService.getInstance().notifyGatewayAccessibilityListeners(ok);
    }

    /**
     * Maps local status codes: a proxy start sets START_CSPROXY_SUCCESS, a cancel returns to
     * NO_START with the error cleared, and every other code, gateway-inaccessible included,
     * becomes an auth error.
     */
    public void localStateCodeParse(int statecode) {
        switch (statecode) {
            case LocalStateCode.STARTPROXY_SUCCESS:
                mStateManager.setAuthState(AuthStateManager.AuthState.START_CSPROXY_SUCCESS);
                break;

            case LocalStateCode.CANCEL_SUCCESS:
                mStateManager.setAuthState(AuthStateManager.AuthState.NO_START);
                mStateManager.clearAuthError();
                break;

            case LocalStateCode.GATEWAY_INACCESSIBLE:
                if (AuthStateManager.getStateManager().getAuthState() != AuthStateManager.AuthState.BEGIN_TO_LOGOUT
                        && AuthStateManager.getStateManager().getAuthState() != AuthStateManager.AuthState.NEED_SWITCH_SERVER) {
                    AuthStateManager.getStateManager().getAuthState();
                }
                // falls through to report the error
            default:
                mStateManager.setAuthError(statecode, null);
                break;
        }
    }

    /**
     * Maps result codes 0 to 4 to VSGService codes and notifies its listeners, so 4 becomes the
     * SSL connect error. Any other value, such as 7, returns without notifying.
     */
    public void setGatewayInfoCallback(int setGatewayInfoErrcode) {
        VSGService.SetGatewayInfoRetCode code;
        switch (setGatewayInfoErrcode) {
            case 0:
                code = VSGService.SetGatewayInfoRetCode.SETGATEWAYINFO_SUCCESS;
                break;

            case 4:
                code = VSGService.SetGatewayInfoRetCode.SETGATEWAYINFO_CONNECT_SSL_ERROR;
                break;

            case 3:
                code = VSGService.SetGatewayInfoRetCode.SETGATEWAYINFO_MIDDLE_ATTACK;
                break;

            case 1:
                code = VSGService.SetGatewayInfoRetCode.SETGATEWAYINFO_RESOLVE_FAILED;
                break;

            case 2:
                code = VSGService.SetGatewayInfoRetCode.SETGATEWAYINFO_UNREACHABLE;
                break;

            default:
                return;
        }
        VSGService.getInstance().notifySetGatewayInfoListeners(code);
    }


    /**
     * Writes both the verification-code flag and its length into the global config of the shared
     * VPN profile.
     */
    public void setGlobalConfigVerifyCode(boolean useVerifyCode, int verifycodeLen) {
        Globalconfig config = VpnProfile.getVpnProfile().getGlobalconfig();
        config.setUseVerifyCode(useVerifyCode);
        config.setVerifycodeLen(verifycodeLen);
    }

    /**
     * Resets the portal login method to its default in the shared VPN profile.
     */
    public void setDefaultPortalConfigLoginMethod() {
        VpnProfile.getVpnProfile().getPortalConfig().setDefaultLoginMethod();
    }
    /**
     * 设置门户的证书登录状态
     */
    public void setPortalConfigLoginMethodCert(int certState) {
        VpnProfile.getVpnProfile().getPortalConfig().setCertState(certState);
    }

    /**
     * 设置门户的密码登录状态
     */
    public void setPortalConfigLoginMethodPassword(int passwordState) {
        VpnProfile.getVpnProfile().getPortalConfig().setPasswordState(passwordState);
    }

    /**
     * 设置门户上用户自定义的版权信息
     */
    public void setPortalCustomCopyrightInfo(String portalcustomCopyRightInfo) {
        VpnProfile.getVpnProfile().getPortalConfig().setPortalcustomCopyRightInfo(portalcustomCopyRightInfo);
    }

    /***
     * 设置是否允许通过短信找回密码
     */
    public void setPwdResetBySms(boolean bPwdResetBySms) {
        // Stored in the global config, next to the verification-code settings.
        VpnProfile.getVpnProfile().getGlobalconfig().setUsePwdResetBySms(bPwdResetBySms);
    }


    /**
     * Re-posts under the same notification id, so the existing notification is replaced with the
     * new login text.
     */
    @Override
    public void userStateChanged() {
        if (VSGService.getInstance().isUseNotificate()) {
            NotificationManager mgr = (NotificationManager) getSystemService(
                    NOTIFICATION_SERVICE);
            mgr.notify(VSGService.getInstance().getAuthNotificateID(), buildNotification());
        }
    }


}
