/*
 * Looks up Android string resource ids for the AuthStateManager and TunnelStateManager enums.
 * Three static EnumMaps are filled once in the static initializer and only read afterwards, so
 * every instance sees the same tables. The three public getters share one lookup that turns a
 * missing entry or a null state into -1; -1 names no resource, so a caller has to check for it
 * before resolving the string.
 */
package com.torbezo.trustaccess.ui;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.AuthState;
import com.torbezo.trustaccess.sdks.logic.TunnelStateManager.TunnelErrorState;
import com.torbezo.trustaccess.sdks.logic.TunnelStateManager.TunnelState;

import java.util.EnumMap;

/**
 * The string shown or logged for an auth state, a tunnel state or a tunnel error; -1 where there
 * is nothing to say (NO_START, NO_ERROR).
 */
public class AuthAndTunnelStateIDMap {

	/**
	 * Several states share one id, such as the SMS sent string used twice below, so an id alone
	 * cannot tell which state produced it.
	 */
	private static final EnumMap<AuthState, Integer> AUTH = new EnumMap<>(AuthState.class);
	/**
	 * Tunnel states and tunnel errors are different enums and so get separate maps.
	 */
	private static final EnumMap<TunnelState, Integer> TUNNEL = new EnumMap<>(TunnelState.class);
	private static final EnumMap<TunnelErrorState, Integer> TUNNEL_ERROR = new EnumMap<>(TunnelErrorState.class);

	static {
		// Only states put here get text; a value added to AuthState must also be added here, or it
		// quietly reads as -1.
		AUTH.put(AuthState.NEED_SWITCH_SERVER, R.string.auth_state_need_switch_server);
		AUTH.put(AuthState.NEED_LOGIN_AGAIN, R.string.auth_state_need_login_again);
		// CONNECTING_SEVER is used as the enum spells it and maps to the connecting_server string.
		AUTH.put(AuthState.CONNECTING_SEVER, R.string.auth_state_connecting_server);
		AUTH.put(AuthState.CONNECTING_SERVER_SUCCESS, R.string.auth_state_connecting_server_success);
		AUTH.put(AuthState.NEED_GET_VERIFICATION_CODE_STATE, R.string.auth_state_need_get_verification_code_state);
		AUTH.put(AuthState.GET_VERIFICATION_CODE_STATE, R.string.auth_state_get_verification_code_state);
		AUTH.put(AuthState.NEED_VERIFICATION_CODE, R.string.auth_state_need_verification_code);
		AUTH.put(AuthState.DONT_NEED_VERIFICATION_CODE, R.string.auth_state_dont_need_verification_code);
		AUTH.put(AuthState.BEGIN_GET_VERIFICATION_CODE_IMAGE, R.string.auth_state_begin_get_verification_code_image);
		AUTH.put(AuthState.GET_VERIFICATION_CODE_IMAGE_SUCCESS, R.string.auth_state_get_verification_code_image_success);
		AUTH.put(AuthState.NEED_BASE_PASSWORD_AUTH, R.string.auth_state_need_base_password_auth);
		AUTH.put(AuthState.NEED_BASE_CERT_AUTH, R.string.auth_state_need_base_cert_auth);
		AUTH.put(AuthState.NEED_PASSWORD_AUTH, R.string.auth_state_need_password_auth);
		// Both challenge states use string names with challenge_auth, not usernamepassword.
		AUTH.put(AuthState.NEED_USERNAMEPASSWORD_CHALLENGE_AUTH, R.string.auth_state_need_challenge_auth);
		AUTH.put(AuthState.NEED_CERT_AUTH, R.string.auth_state_need_cert_auth);
		AUTH.put(AuthState.NEED_DYNAMIC_TOKEN, R.string.auth_state_need_dynamic_token);
		AUTH.put(AuthState.NEED_SMS_AUTH, R.string.auth_state_need_sms_auth);
		AUTH.put(AuthState.NEED_TERMINAL_AUTH, R.string.auth_state_need_terminal_auth);
		AUTH.put(AuthState.NEED_COMMIT_TERMINAL_INFO, R.string.auth_state_need_commit_terminal_info);
		AUTH.put(AuthState.NEED_REGISTER_TERMINAL_INFO, R.string.auth_state_need_register_terminal_info);
		AUTH.put(AuthState.NEED_MODIFY_PASSWORD, R.string.auth_state_need_modify_password);
		AUTH.put(AuthState.BEGIN_TO_AUTH, R.string.auth_state_begin_to_auth);
		AUTH.put(AuthState.BEGIN_TO_VERIFICATION_CODE_AUTH, R.string.auth_state_begin_to_verification_code_auth);
		AUTH.put(AuthState.VERIFICATION_CODE_AUTH_SUCCESS, R.string.auth_state_verification_code_auth_success);
		AUTH.put(AuthState.BEGIN_TO_PASSWORD_AUTH, R.string.auth_state_begin_to_password_auth);
		AUTH.put(AuthState.BEGIN_TO_CERT_AUTH, R.string.auth_state_begin_to_cert_auth);
		AUTH.put(AuthState.BEGIN_TO_USERNAMEPASSWORD_CHALLENGE_AUTH, R.string.auth_state_begin_to_challenge_auth);
		AUTH.put(AuthState.BEGIN_TO_DYNAMICTOKEN_AUTH, R.string.auth_state_begin_to_dynamictoken_auth);
		AUTH.put(AuthState.BEGIN_TO_GET_REGISTERINFO_AUTH, R.string.auth_state_begin_to_get_registerinfo);
		AUTH.put(AuthState.GET_REGISTERINFO_AUTH_SUCCESS, R.string.auth_state_get_registerinfo_success);
		AUTH.put(AuthState.BEGIN_TO_SEND_SMS_REQUEST, R.string.auth_state_begin_to_send_sms);
		AUTH.put(AuthState.BEGIN_TO_SMS_AUTH, R.string.auth_state_begin_to_sms_auth);
		// The countdown state shares the sms_sent string rather than having one of its own.
		AUTH.put(AuthState.BEGIN_TO_SMS_COUNT_DOWN, R.string.auth_state_sms_sent);
		AUTH.put(AuthState.BEGIN_TO_FIRSTLOGIN_MODIFYPASSWD, R.string.auth_state_begin_to_firstlogin_modifypasswd);
		AUTH.put(AuthState.AUTH_SUCCESS, R.string.auth_state_auth_success);
		AUTH.put(AuthState.GET_INTERGRATION_XML, R.string.auth_state_get_intergration_xml);
		AUTH.put(AuthState.GET_INTERGRATION_XML_SUCCESS, R.string.auth_state_get_intergration_xml_success);
		AUTH.put(AuthState.BEGIN_TO_LOGGINALREADY_TERMINAL_COLLECTINFO, R.string.auth_state_begin_to_terminal_collectinfo);
		AUTH.put(AuthState.LOGGINALREADY_TERMINAL_COLLECTINFO_SUCCESS, R.string.auth_state_terminal_collectinfo_success);
		AUTH.put(AuthState.START_CSPROXY_SUCCESS, R.string.auth_state_start_csproxy_success);
		AUTH.put(AuthState.SHARED_LOGIN_FAILED, R.string.auth_state_shared_login_failed);
		AUTH.put(AuthState.SHARED_LOGIN_SUCCESS, R.string.auth_state_shared_login_success);
		AUTH.put(AuthState.BEGIN_TO_LOGOUT, R.string.auth_state_begin_to_logout);
		AUTH.put(AuthState.BEGIN_TO_CANCEL, R.string.auth_state_begin_to_cancel);
		AUTH.put(AuthState.CANCEL_SUCCESS, R.string.auth_state_cancel_success);
		AUTH.put(AuthState.MODIFY_PASSWD, R.string.auth_state_modify_passwd);
		AUTH.put(AuthState.MODIFY_PASSWD_SUCCESS, R.string.auth_state_modify_passwd_success);
		AUTH.put(AuthState.GET_DATE_GMT, R.string.auth_state_get_date_gmt);
		AUTH.put(AuthState.GET_DATE_GMT_SUCCESS, R.string.auth_state_get_date_gmt_success);
		AUTH.put(AuthState.DELETE_SSO, R.string.auth_state_delete_sso);
		AUTH.put(AuthState.DELETE_SSO_SUCCESS, R.string.auth_state_delete_sso_success);
		AUTH.put(AuthState.MODIFY_SSO, R.string.auth_state_modify_sso);
		AUTH.put(AuthState.MODIFY_SSO_SUCCESS, R.string.auth_state_modify_sso_success);
		AUTH.put(AuthState.CHECK_SESSION, R.string.auth_state_check_session);
		AUTH.put(AuthState.CHECK_SESSION_SUCCESS, R.string.auth_state_check_session_success);
		AUTH.put(AuthState.USER_SESSION_NOT_FOUND, R.string.auth_state_user_session_not_found);
		AUTH.put(AuthState.BEGIN_TO_UPDATE_GETVERSIONXML, R.string.auth_state_begin_to_update_getversionxml);
		AUTH.put(AuthState.UPDATE_GETVERSIONXML_SUCCESS, R.string.auth_state_update_getversionxml_success);
		AUTH.put(AuthState.UPDATE_GETVERSIONXML_UNSUPPORT, R.string.auth_state_update_getversionxml_unsupport);
		AUTH.put(AuthState.BEGIN_TO_UPDATE_GETAPK, R.string.auth_state_begin_to_update_getapk);
		AUTH.put(AuthState.UPDATE_GETAPK_SUCCESS, R.string.auth_state_update_getapk_success);
		// The three password-reset states for sending, confirming and verifying the SMS reuse the
		// login SMS strings; only the verify success and the reset steps have strings of their
		// own.
		AUTH.put(AuthState.VENUSTECH_BEGIN_PWDFORGET_SENDSMC, R.string.auth_state_begin_to_send_sms);
		AUTH.put(AuthState.VENUSTECH_PWDFORGET_SENDSMC_SUCCESS, R.string.auth_state_sms_sent);
		AUTH.put(AuthState.VENUSTECH_BEGIN_PWDFORGET_VERIFYSMC, R.string.auth_state_begin_to_sms_auth);
		AUTH.put(AuthState.VENUSTECH_PWDFORGET_VERIFYSMC_SUCCESS, R.string.auth_state_pwdforget_verifysmc_success);
		AUTH.put(AuthState.VENUSTECH_BEGIN_PWDFORGET_RESET, R.string.auth_state_pwdforget_reset);
		AUTH.put(AuthState.VENUSTECH_PWDFORGET_RESET_SUCCESS, R.string.auth_state_pwdforget_reset_success);

		// Any TunnelErrorState not listed here yields -1 from getTunnelErrorStateID.
		TUNNEL_ERROR.put(TunnelErrorState.AUTH_FAILED, R.string.tunnel_error_auth_failed);
		TUNNEL_ERROR.put(TunnelErrorState.TUNNELIPV4VIRTUALIPNOTEXIST, R.string.tunnel_error_no_ipv4);
		TUNNEL_ERROR.put(TunnelErrorState.TUNNELIPV6VIRTUALIPNOTEXIST, R.string.tunnel_error_no_ipv6);
		TUNNEL_ERROR.put(TunnelErrorState.GENERIC_ERROR, R.string.tunnel_error_generic);
		// the tunnel states read as the NC grid shows them
		TUNNEL.put(TunnelState.DISABLED, R.string.state_disabled);
		TUNNEL.put(TunnelState.CONNECTING, R.string.state_connecting);
		TUNNEL.put(TunnelState.CONNECTED, R.string.state_connected);
		TUNNEL.put(TunnelState.DISCONNECTING, R.string.state_disconnecting);
		// The timeout and unknown states use resource names without the state_ prefix.
		TUNNEL.put(TunnelState.CONNECTTIMEOUT, R.string.connect_timeout);
		TUNNEL.put(TunnelState.UNKOWNSTATE, R.string.unkown_error);
	}

	/**
	 * One helper serves all three maps through wildcard types; the typed public getters keep a key
	 * from reaching the wrong map.
	 */
	private static int find(EnumMap<?, Integer> map, Enum<?> key) {
		// A null key is turned away before the map; EnumMap would also answer null for it, so
		// either way the caller gets -1.
		Integer id = key == null ? null : map.get(key);
		// Only a present id is unboxed; an absent one becomes -1 instead of a NullPointerException
		// from unboxing.
		return id == null ? -1 : id;
	}

	/**
	 * Needs an instance although the data is static; e.g. AUTH_SUCCESS gives
	 * R.string.auth_state_auth_success.
	 */
	public int getAuthStateID(AuthState state) {
		return find(AUTH, state);
	}

	/**
	 * DISABLED through UNKOWNSTATE are covered; any other TunnelState gives -1.
	 */
	public int getTunnelStateID(TunnelState state) {
		return find(TUNNEL, state);
	}

	/**
	 * E.g. GENERIC_ERROR gives R.string.tunnel_error_generic, and a null error gives -1.
	 */
	public int getTunnelErrorStateID(TunnelErrorState state) {
		return find(TUNNEL_ERROR, state);
	}
}
