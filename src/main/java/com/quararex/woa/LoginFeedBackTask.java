/*
 * feedBackLogin ignores its arguments and performs two independent steps. First it updates the
 * silent-login flags from LoginState.state and appState. Then it decodes the token through
 * resolveToken, CryptoUtils and TokenCrypto and stores the result in PhoneInfo. A failure in the
 * second step is logged and does not stop the task.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Background task run after a login attempt. It sets the silent-login flags for the current
 * LoginState.state and, when a token is present, stores the credentials decoded from it. The result
 * is always null.
 */
public class LoginFeedBackTask extends AsyncTask {
	private String token;
	private boolean smsCode;
	private int appState;
	private Context context;
	
	public LoginFeedBackTask(Context context, boolean smsCode, int appState,String token) {
		this.token = token;
		this.smsCode = smsCode;
		this.appState = appState;
		this.context = context;
	}
	
	/**
	 * The token is split at its first '|'. The text after it is looked up with GuidLookup, and the
	 * text before it is decrypted with the session found, so "abc|k1" decrypts "abc". With no '|'
	 * after the first character, or an empty key as in "abc|", decryption uses a null session. An
	 * unknown key returns null before decrypting.
	 */
	private String resolveToken(String token) {
		String tokenStr = null;
		DeviceSession guid = null;
		if(token.indexOf("|") > 0) {
			String guidstrkey = token.substring(token.indexOf("|") + 1);
			if(!StringUtils.isEmpty(guidstrkey)) {
				guid = GuidLookup.find(context,guidstrkey);
				if(guid == null){
					Logger.error("LoginFeedBackTask","not found guid "+guidstrkey);
					return tokenStr;	
				}
			}
			token = token.substring(0,token.indexOf("|"));
		}
		tokenStr = CryptoUtils.decryptToken(token,guid,context);
		return tokenStr;
	}
	
	protected String feedBackLogin(String... str) {
		if(LoginState.state == 15 || LoginState.state == 40 || LoginState.state == 401){
			// When smsCode is true the flags are left untouched in every state.
			if(!smsCode){
				if(AppState.isSmsMode(appState))
					PhoneInfo.setSilentLogin(context, true);
				else
					PhoneInfo.setSilentLogin(context, false);
			}
		}else if(LoginState.state == 33){
			if(!smsCode){
				PhoneInfo.clearLoginFlags(context);
			}
		}
		
		if(!StringUtils.isEmpty(token)) {
			String tokenstr = null;
			String tokenPart = null;
			String mobile = null;
			String tokentimestamp = null;
			try {
				tokenstr = resolveToken(token);
				String [] tokens = null;
				if(!StringUtils.isEmpty(tokenstr)){
					// The decrypted text needs at least three '|'-separated parts: token, mobile
					// and timestamp. Fewer parts throw ArrayIndexOutOfBoundsException, which the
					// catch logs.
					tokens = tokenstr.split("\\|");
					tokenPart = tokens[0];
					mobile = tokens[1];
					tokentimestamp = tokens[2];
					Logger.info("LoginFeedBackTask","mobile "+mobile+" tokentimestamp "+tokentimestamp);
					PhoneInfo.saveCredentials(context, mobile, TokenCrypto.buildCredential(mobile,tokenPart,NumberParser.parseLongOrDefault(tokentimestamp, 0L) ));
					PhoneInfo.saveLastMobile(context, mobile);
				}
			}catch (Exception e) {
				Logger.exception("LoginFeedBackTask","LoginFeedBackTask error token "+token,e);
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		return feedBackLogin();
	}

}
