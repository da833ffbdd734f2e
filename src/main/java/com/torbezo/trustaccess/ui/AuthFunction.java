/*
 * Builds Android Bundles of string keys and values, each describing one authentication or settings
 * request, and hands them to the VSGService singleton. Most methods set "key_authtype" to a
 * request name, add the fields that request needs, then call authStart. setLanguageType and
 * setGuomiStandard call commonParamInit instead. The class keeps no state and each call builds a
 * fresh Bundle, so the order of multi-step flows is left to callers and the service; examples are
 * fetching a captcha image before verifying it, sending an SMS before checking it, and the
 * forget-password steps.
 */
package com.torbezo.trustaccess.ui;

import android.content.Context;
import android.os.Bundle;

import com.torbezo.trustaccess.certinstaller.CredentialHelper;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.tools.LanguageManager;

import java.io.File;

/**
 * Has no fields and only static methods; most are package-private, while the update and language
 * methods are public so code outside this package can use them.
 */
public class AuthFunction {
	
	/**
	 * 获取验证码状态
	 */
	static void VerifycodeGetStatusAuth() {
        // Captcha status, image and verify requests always mark the call as a first-login
        // authentication, whatever the caller's situation.
        Bundle b = new Bundle();
        //[1] 是否第一次认证
        b.putBoolean("key_isfristloginauth", true); 
        //[2] 认证方式
        b.putString("key_authtype", 
        		"authenticatetype_verifycodegetstatus"); 
        
        // authStart returns nothing to this method, which is void, so any reply must reach the
        // caller by some other path.
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 获取验证码图片
	 */
	static void VerifycodeGetImageAuth() {
        Bundle b = new Bundle();
        //[1] 是否第一次认证
        b.putBoolean("key_isfristloginauth", true); 
        //[2] 认证方式
        b.putString("key_authtype", 
        		"authenticatetype_verifycodegetimage"); 
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 校验验证码
	 */
	static void VerifycodeVerifyAuth(String verifyCode) {
        // The entered code is passed on as given, with no check here for null or empty input.
        Bundle b = new Bundle();
        //[1] 是否第一次认证
        b.putBoolean("key_isfristloginauth", true); 
        //[2] 认证方式
        b.putString("key_authtype", 
        		"authenticatetype_verifycodeverify");    
        //[3]输入的验证码
        b.putString("key_verifycode", verifyCode);
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 用户名密码加验证码认证
	 */
	static void usernamepwdVerifycodeAuth(String username, String pwd, 
			   							String verifyCode, boolean isFirstLogin) {
        // Unlike the captcha helpers, the first-login flag comes from the caller, so the same
        // credentials can be sent as a first login or as a later one.
        Bundle b = new Bundle();
        //[1] 是否第一次认证
        b.putBoolean("key_isfristloginauth", isFirstLogin); 
        //[2] 认证方式
        b.putString("key_authtype", 
        		"authenticatetype_usernamepasswordverifycode");      
        //[3]用户名
        b.putString("key_username", username);
        //[4]用户密码
        b.putString("key_password", pwd);
        //[5]输入的验证码
        b.putString("key_verifycode", verifyCode);
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 用户名密码
	 */
	static void usernamepwdAuth(String username, String pwd, boolean isFirstLogin) {
        Bundle b = new Bundle();
        //[1]是否第一次认证
        b.putBoolean("key_isfristloginauth", isFirstLogin); 
        //[2]认证方式
        b.putString("key_authtype", 
        		"authenticatetype_usernamepassword");      
        //[3]用户名
        b.putString("key_username", username);
        //[4]用户密码
        b.putString("key_password", pwd);

        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 用户名密码质询
	 */
	static void usernamePasswordChallengeAuth(String challenge) {
        // This request sets no "key_isfristloginauth" at all, so the Bundle lacks that key rather
        // than holding false; only the auth type and the challenge string are sent.
        Bundle b = new Bundle();
        //[1]认证方式
        b.putString("key_authtype", 
        		"authenticatetype_usernamepasswordchallenge");       
        //[2]质询字符串
        b.putString("key_passwordchallenge", challenge);

        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 证书认证（RSA本地证书）
	 */
	static void certificateAuth(String certfilename, String certpassword, 
			   					boolean isFirstLogin) {
        // One of three certificateAuth overloads, told apart by their parameters: this one takes a
        // single RSA file name and its password.
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", isFirstLogin); 
        b.putString("key_authtype", 
        		"authenticatetype_certificate");           
        //[1]证书存储方式：本地证书/外置证书 
        b.putString("certparamkey_certstoragetype", 
        		"certstoragetype_local");          
        //[2]RSA本地证书文件路径
        b.putString("certparamkey_localcertp12cert", 
        		          CredentialHelper.LOCAL_RSA_P12_PATH+ 
        		          File.separator+certfilename);               
        //[3]RSA本地证书密码
        b.putString("certparamkey_localcert12certpassword", certpassword);
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 证书认证（SM2本地双证书）
	 */
	static void certificateAuth(String signcertfilename, String signcertpassword, 
			   					String enccertfilename, String enccertpassword,
			   					boolean isFirstLogin) {
        // The SM2 variant sends two certificates from the same SM2 directory, a signing one and an
        // encryption one, each with its own password key.
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", isFirstLogin);
        b.putString("key_authtype", 
        		"authenticatetype_certificate");           
        //[1]证书存储方式：本地证书/外置证书 
        b.putString("certparamkey_certstoragetype", 
        		"certstoragetype_local");            
        
        //[2]SM2双证书：签名证书和加密证书
        b.putString("certparamkey_localcertsigncert", 
        			CredentialHelper.LOCAL_SM2_P12_PATH+File.separator+signcertfilename);
        b.putString("certparamkey_localcertsigncertpassword", signcertpassword);
        b.putString("certparamkey_localcertenccert", 
				CredentialHelper.LOCAL_SM2_P12_PATH+File.separator+enccertfilename);
        b.putString("certparamkey_localcertenccertpassword", enccertpassword);
        
        VSGService.getInstance().authStart(b);
    }

	/**
	 * 证书认证（外置证书）
	 */
	static void certificateAuth(boolean usesigncert, boolean isFirstLogin,
			   					int applicationnum, int containernum) {
        // The external-device variant is chosen by its boolean, boolean, int, int signature and
        // sends no file path, only the application and container numbers that locate the
        // certificate.
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", isFirstLogin);
        b.putString("key_authtype", 
        		    "authenticatetype_certificate");         
        //[1]证书存储方式：本地证书/外置证书 
        b.putString("certparamkey_certstoragetype", 
        		    "certstoragetype_external");                 
        //[2]外置证书PIN码
        b.putString("certparamkey_externalcertpin", 
        		TrustaccessProfile.getInstance().getExternalKeypin());  
        //[3]外置证书所属应用编号
        b.putInt("certparamkey_externalcertapplicationnum", 
        		applicationnum);             
        //[4]外置证书所属容器编号
        b.putInt("certparamkey_externalcertcontainernum", 
        		containernum);             
        //[5]外置证书签名证书/加密证书标志
        if(usesigncert) {
        	// Exactly one value is written under this key: true selects the signing certificate
        	// and false the encryption certificate.
        	b.putString("certparamkey_externalcertuseable",
        			    "certexternalcertusable_sign");
        }
        else {	    	
        	b.putString("certparamkey_externalcertuseable", 
			            "certexternalcertusable_enc");  
        }
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 动态令牌认证
	 */
	static void dynamicTokenAuth(String dynmicToken, boolean isFirstLogin) {
        // Only the flag, the auth type and the entered token are sent.
        Bundle b = new Bundle();
        
        b.putBoolean("key_isfristloginauth", isFirstLogin);
        b.putString("key_authtype", 
        		"authenticatetype_dynamictoken");      
        //输入的动态令牌
        b.putString("key_dynamictoken", dynmicToken);
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 手机SMS认证-发送短信验证码
	 */
	static void sendSmsAuth(boolean isFirstLogin) {
        // No phone number or user name is added, so this request carries only the first-login flag
        // and the auth type.
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", isFirstLogin); 
        b.putString("key_authtype", 
        		"authenticatetype_sendsms");             
        
        VSGService.getInstance().authStart(b);
    }

    /**
     * 手机SMS认证
     */
    static void smsAuth(String sms,boolean isFirstLogin) {
        // The code sent is the one from the SMS that sendSmsAuth asked for.
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", isFirstLogin); 
        b.putString("key_authtype", 
        		"authenticatetype_sms");         
        //[1]输入的短信验证码
        b.putString("key_sms", sms);
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 终端认证
	 */
	static void terminalAuth(boolean isFirstLogin) {
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", isFirstLogin); 
        b.putString("key_authtype", 
        		"authenticatetype_terminal");             
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 获取注册信息
	 */
	static void terminalGetRegisterInfo() {
        Bundle b = new Bundle();
                
        // Registration info, terminal info, password change, time, SSO, update and most
        // forget-password requests hard-code the first-login flag to false.
        b.putBoolean("key_isfristloginauth", false); 
        b.putString("key_authtype", 
        		"authenticatetype_getregisterinfo");             
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 采集终端信息及提交
	 */
	static void commitTerminalInfoAuth(String infos,boolean isAlReadyLoginStart) {
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", false); 
        // isAlReadyLoginStart picks between two auth types for the same collected-info payload;
        // either way the payload goes under "key_terminalcollectinfo".
        if (isAlReadyLoginStart)
        	b.putString("key_authtype", 
        			"authenticatetype_loginalreadyterminalcollectinfo");
        else
        	b.putString("key_authtype", 
        			"authenticatetype_terminalcollectinfo");            
        b.putString("key_terminalcollectinfo", infos);
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 密码修改认证或者是首次登录的密码修改认证
	 */
	static void pwdChangeAuth(boolean isFirstLogin, String oldpwd, String newpwd) {
        Bundle b = new Bundle();
                
        // The flag is false even when isFirstLogin is true; here isFirstLogin only chooses between
        // the first-login and the normal password-change auth type.
        b.putBoolean("key_isfristloginauth", false); 
        if (isFirstLogin)
        	b.putString("key_authtype", 
        			    "authenticatetype_firstloginpwdchange"); 
        else
        	b.putString("key_authtype", 
        			    "authenticatetype_pwdchange"); 
        	
        // The old and new passwords go under their own keys, separate from the "key_password" used
        // by login.
        b.putString("key_oldpassword", oldpwd);
        b.putString("key_newpassword", newpwd);
        
        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 获取服务器GMT时间
	 */
	static void getDateGmtAuth() {
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", false); 
        // Takes no input; only the flag and the auth type are sent.
        b.putString("key_authtype", 
        		"authenticatetype_getdategmt"); 

        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 修改SSO信息
	 */
	static void modifySSOInfo(String mapid, String username, String pwd) {
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", false); 
        // The same "key_ssomapid" key names the entry in both modify and delete; modify adds the
        // user name and password to store for it.
        b.putString("key_authtype", 
        		"authenticatetype_modifysso"); 
        b.putString("key_ssomapid", mapid); 
        b.putString("key_ssousername", username); 
        b.putString("key_ssopassword", pwd); 

        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 删除SSO信息
	 */
	static void delSSOInfo(String mapid) {
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", false); 
        b.putString("key_authtype", 
        		"authenticatetype_deletesso"); 
        b.putString("key_ssomapid", mapid); 

        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 获取服务器版本xml
	 */
	public static void getUpdateVersionXml() {
        // The version XML and the update package are fetched by separate calls with no parameters
        // beyond the auth type.
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", false); 
        b.putString("key_authtype", 
        		"authenticatetype_getupdateversionxml"); 

        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 获取升级安装包
	 */
	public static void getUpdateApkStream() {
        Bundle b = new Bundle();
                
        b.putBoolean("key_isfristloginauth", false); 
        b.putString("key_authtype", 
        		"authenticatetype_getupdateapk"); 

        VSGService.getInstance().authStart(b);
    }
	
	/**
	 * 设置语言类型
	 */
	public static void setLanguageType(Context c) {
        Bundle b = new Bundle();
                
        // Only English maps to "languagetype_english"; any other current language, including
        // unknown ones, falls through to "languagetype_chinese".
        if (LanguageManager.getNowUseLanguage(c) == LanguageManager.LANGUAGE_ENGLISH)
            b.putString("key_languagetype", 
        		"languagetype_english");
        else	    	
            b.putString("key_languagetype", 
            		"languagetype_chinese");

        // This goes through commonParamInit rather than authStart, so the Bundle holds just this
        // one setting and no auth type or first-login flag.
        VSGService.getInstance().commonParamInit(b);
    }

	/**
	 * 设置是否使用国密标准
	 */
	static void setGuomiStandard(boolean value) {
        Bundle b = new Bundle();
        // The boolean is sent as one of two strings rather than with putBoolean.
        if(value)
        	b.putString("key_useguomistandard", "booleantype_true");
		else 
			b.putString("key_useguomistandard", "booleantype_false");
        VSGService.getInstance().commonParamInit(b);
	}
	
	/**
	 * Opening step of the forget-password flow: it alone sets the first-login flag to true, and it
	 * sends no user data.
	 */
	static void forgetPwdGetVerifyCodeImgAuth() {
		Bundle b = new Bundle();
        
        b.putBoolean("key_isfristloginauth", true);
        b.putString("key_authtype", 
        		"authenticatetype_pwdforgetgetverifycodeimgauth");
        
        VSGService.getInstance().authStart(b);
	}
	/**
	 * Sends the user name with the captcha code that was read from the image fetched in the
	 * previous step.
	 */
	static void forgetPwdSendSmsAuth(String username,String verifyCode) {
		Bundle b = new Bundle();
        
        b.putBoolean("key_isfristloginauth", false);
        b.putString("key_authtype", 
        		"authenticatetype_pwdforgetsendsmcauth");
        b.putString("key_username", username);
        b.putString("key_verifycode", verifyCode);
        
        VSGService.getInstance().authStart(b);
	}
	/**
	 * Checks the SMS code against the request; the code uses the same "key_sms" key as smsAuth.
	 */
	static void forgetPwdVerifySmsAuth(String sms) {
		Bundle b = new Bundle();
        
        b.putBoolean("key_isfristloginauth", false);
        b.putString("key_authtype", 
        		"authenticatetype_pwdforgetverifysmcauth");
        b.putString("key_sms", sms);
        
        VSGService.getInstance().authStart(b);
	}
	static void forgetPwdResetAuth(String newpwd) {
		Bundle b = new Bundle();
        
        b.putBoolean("key_isfristloginauth", false);
        b.putString("key_authtype", 
        		"authenticatetype_pwdforgetresetauth");
        // The new password is stored under "key_password", the same key that login uses, not under
        // "key_newpassword" as pwdChangeAuth does.
        b.putString("key_password", newpwd);
        
        VSGService.getInstance().authStart(b);
	}
}
