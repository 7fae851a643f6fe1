package com.quararex.woa.android;

import android.content.Context;

import com.quararex.woa.AutoLoginRunnable;
import com.quararex.woa.ClearAutoLoginTask;
import com.quararex.woa.ContextUtils;
import com.quararex.woa.CountryCode;
import com.quararex.woa.CountryCodeLoader;
import com.quararex.woa.CustomMobileLoginHelper;
import com.quararex.woa.CustomMobileLoginTask;
import com.quararex.woa.DeviceUtils;
import com.quararex.woa.FastLoginRunnable;
import com.quararex.woa.FeedbackState;
import com.quararex.woa.GetDeviceIdTask;
import com.quararex.woa.InitTask;
import com.quararex.woa.LoginFeedBackTask;
import com.quararex.woa.LoginParams;
import com.quararex.woa.LoginState;
import com.quararex.woa.LoginTask;
import com.quararex.woa.Logger;
import com.quararex.woa.MobileLoginTask;
import com.quararex.woa.PwdLoginHelper;
import com.quararex.woa.RelateUserMobileTask;
import com.quararex.woa.ResetPwdTask;
import com.quararex.woa.RecordStore;
import com.quararex.woa.ReportRecord;
import com.quararex.woa.StringUtils;
import com.quararex.woa.UsernameExistsTask;
import com.quararex.woa.UsernameRegisterTask;
import com.quararex.woa.ValidateCodeLoginTask;
import com.quararex.woa.WoaConfig;
import com.quararex.woa.android.callback.AutoLoginCallBack;
import com.quararex.woa.android.callback.CallBack;
import com.quararex.woa.android.callback.CustomMobileLoginCallBack;
import com.quararex.woa.android.callback.DeviceCallBack;
import com.quararex.woa.android.callback.FastLoginCallBack;
import com.quararex.woa.android.callback.MobileLoginCallBack;
import com.quararex.woa.android.callback.PwdLoginCallBack;
import com.quararex.woa.android.callback.UsernameExistsCallBack;
import com.quararex.woa.android.callback.UsernameRegisterCallBack;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Public entry points for login and account calls. Most of them return silently on a null
 * callback, and report -10801099 through the callback when LoginState is not ready. Otherwise they
 * set LoginState.state for the operation and start asynchronous work. Results arrive only through
 * the callback.
 */
public class OpenAPI {

	private static void startAutoLogin(AutoLoginCallBack cb, boolean showInProgressBar, Context context,String extra, boolean authZ) {
		if (cb == null) return;
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null);
			return;
		}
		// 15: fast login in progress
		if (LoginState.state != 15) {
			LoginState.state = 40;
			LoginState.reset();
		}

		// Each call starts a new plain thread.
		new Thread(new AutoLoginRunnable(context, authZ, cb, showInProgressBar, extra)).start();
	}

	/**
	 * 自动登录。
	 * @param cb 回调。
	 * @param showInProgressBar 是否显示等待对话框。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void autoLogin(AutoLoginCallBack cb, boolean showInProgressBar, Context context , String extra) {
		startAutoLogin(cb, showInProgressBar, context, extra, true);
	}
	
	/**
	 * <strong>调用此方法前必须已经调用init方法进行初始化。</strong>
	 * 清除自动登录数据。
	 * @param context 上下文。
	 */
	public static void clearAutoLoginData(Context context) {
		// When not ready, this does nothing and gives no feedback.
		if (LoginState.isReady()) new ClearAutoLoginTask(context).execute();
	}

	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 定制机手机登录。
	 * @param cb 回调。
	 * @param customerOrderId 商户订单号。
	 * @param isShowPg 是否显示等待对话框。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void customMobileLogin(CustomMobileLoginCallBack cb, String customerOrderId, boolean isShowPg, Context context, String extra) {
		if(cb == null) return;
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null, null);
			return;
		}
		if (LoginState.state != 15) {
			LoginState.state = 60;
			LoginState.reset();
		}
		
		DeviceUtils.cacheInfo(context);
		new CustomMobileLoginTask(cb, context, isShowPg, customerOrderId, extra).execute();
	}

	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 定制机手机登录，无法获取运营商时直接回调失败。
	 * @param cb 回调。
	 * @param isShowPg 是否显示等待对话框。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void customMobileLogin(CustomMobileLoginCallBack cb, boolean isShowPg, Context context, String extra) {
		if(cb == null) return;
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null, null);
			return;
		}
		// An empty operator ends the call with -10801303 before any state change or reset.
		if (StringUtils.isEmpty(ContextUtils.getOperator(context))) {
			cb.callBack(-10801303, getStatusText(-10801303), null, null);
			return;
		}
		if (LoginState.state != 15) {
			// Unlike the overload with an order id, this path does not reset LoginState.
			LoginState.state = 60;
		}
		
		DeviceUtils.cacheInfo(context);
		CustomMobileLoginHelper.showLogin(cb, isShowPg, context, true, "", extra);
	}

	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 定制机登录，显示验证码流程。
	 * @param cb 回调。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void customMobileLoginShowValidateCode (CustomMobileLoginCallBack cb, Context context, String extra) {
		if(cb == null) return;
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null, null);
			return;
		}
		if (LoginState.state != 15) {
			LoginState.state = 60;
		}
		
		CustomMobileLoginHelper.showValidateCode(context, cb, extra);
	}

	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 手机账号登录。
	 * @param cb 回调。
	 * @param showInProgressBar 是否显示等待对话框。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void mobileLogin(MobileLoginCallBack cb, boolean showInProgressBar, Context context, String extra) {
		if(cb == null) {
			return;
		}
		
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null);
			return;
		}
		if (LoginState.state != 15) {
			LoginState.state = 33;
			LoginState.reset();
		}
		
		new MobileLoginTask(context, cb, showInProgressBar, extra).execute();
	}

	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 账号登录，无法获取运营商时直接回调失败。
	 * @param cb 回调。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void pwdLogin(PwdLoginCallBack cb, Context context, String extra) {
		if(cb == null) return;
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null);
			return;
		}
		
		if (StringUtils.isEmpty(ContextUtils.getOperator(context))) {
			cb.callBack(-10801303, getStatusText(-10801303), null);
			return;
		}
		
		// Set unconditionally and without a reset, even during a fast login.
		LoginState.state = 50;
		
		DeviceUtils.cacheInfo(context);
		
		PwdLoginHelper.showLogin(cb, context, true, true, extra);
	}

	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * ECARD登录。
	 * @param cb 回调。
	 * @param verificationCode 验证码。
	 * @param VericodeMigInfo 验证码信息。
	 * @param context 上下文。
	 * @param isShowPg 是否显示等待对话框。
	 * @param isSaveToken 是否保存Token。
	 */
	public static void eCardLogin(PwdLoginCallBack cb, String verificationCode, String[] VericodeMigInfo,
			Context context, boolean isShowPg, boolean isSaveToken) {
		if(cb == null) return;
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null);
			return;
		}
		
		LoginParams loginparams = new LoginParams(verificationCode, VericodeMigInfo, isShowPg, context, "", isSaveToken);
		// No state change or reset here. The two flags after cb are true,false here, false,true in
		// eKeyLogin and false,false in pwdLogin.
		new LoginTask(context, isShowPg, cb, true, false, isSaveToken, loginparams).execute();
	}

	

	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * E-Key登录。
	 * @param cb 回调。
	 * @param eshenID E-Key账号。
	 * @param eshenPwd E-Key密码。
	 * @param context 上下文。
	 * @param isShowPg 是否显示等待对话框。
	 * @param isSaveToken 是否保存Token。
	 */
	public static void eKeyLogin(PwdLoginCallBack cb, String eshenID, String eshenPwd, Context context, boolean isShowPg, boolean isSaveToken) {
		if(cb == null) {
			return;
		}
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null);
			return;
		}

		LoginParams loginparams = new LoginParams(eshenID, eshenPwd, isShowPg, context, "", isSaveToken);
		new LoginTask(context, isShowPg, cb, false, true, isSaveToken, loginparams).execute();
	}
	
	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 疾速登录接口。
	 * @param cb 回调。
	 * @param extra 其它参数。
	 */
	public static void fastLogin(FastLoginCallBack cb, boolean isShowPg, int loginTimeOut, boolean isPhone, boolean isWifi ,Context context, String extra) {
		if(cb == null) {
			return;
		}
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null, null);
			return;
		}
		
		// Reset comes first and then state 15. The other entry points check for 15 and leave it in
		// place.
		LoginState.reset();
		LoginState.state = 15;
	
		new Thread(new FastLoginRunnable(context, loginTimeOut, isPhone, cb, isShowPg, isWifi, extra)).start();
	}

	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 获取区号列表。
	 * @param context 上下文。
	 * @return 区号列表，key为区号编码，value为区号名称；无数据时为空。
	 */
	public static Map getCountryCodes(Context context) {
		// Insertion order follows the loader. A repeated code keeps its first position and takes
		// the last name. A null load gives an empty map, never null.
		Map countryCodes = new LinkedHashMap(0);

		if (CountryCodeLoader.load(context) == null) return countryCodes;

		for (CountryCode code : CountryCodeLoader.load(context)) {
			countryCodes.put(code.getCode(), code.getName());
		}

		return countryCodes;
	}

	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 获取当前设备Id。
	 * @param cb 回调。
	 * @param showInProgressBar 是否显示等待对话框。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void getDeviceId(DeviceCallBack cb, boolean showInProgressBar, Context context, String extra) {
		if(cb == null) {
			return;
		}
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null);
			return;
		}
		
		LoginState.reset();
		// Set before the lookup, so a later loginFeedBack in this state sends nothing.
		LoginState.state = 90;
		
		String deviceId = DeviceUtils.getDeviceId(context);
		if (!StringUtils.isEmpty(deviceId)) {
			// A known device id is returned synchronously on the caller's thread with status 0;
			// only a missing id starts a task.
			cb.callBack(0, getStatusText(0), deviceId);
			return;
		}
		new GetDeviceIdTask(context, showInProgressBar, cb, extra).execute();
	}

	/**
	 * 获取状态码的相应提示文字。
	 * @param statusCode 状态码。
	 * @return 相应提示文字。
	 */
	public static String getStatusText(int statusCode) {
		// An unknown code gives an empty string, not null.
		if (WoaConfig.statusTexts.containsKey(Integer.valueOf(statusCode))) return (String)WoaConfig.statusTexts.get(Integer.valueOf(statusCode));
		else return "";
	}

	/**
	 * 获取版本号。
	 * @return 2.3.0
	 */
	public static String getVersion() {
		return "2.3.0";
	}

	/**
	 * init。
	 * @param context 上下文。
	 */
	public static void init(Context context) {
		
		// init has no readiness check of its own; the other calls require it to have run first.
		LoginState.prepare();
		
		new InitTask(context).execute();
		
		RecordStore.store(context, new ReportRecord(context, 10, "0", 0, 0, 0, 1));
		
		return;
	}

	/**
	 * 登录结果反馈。
	 * @param isSucc 是否登录成功。
	 * @param subtag 子标识，如果登录未成功则需提供失败原因标识。
	 * @param message 消息，如果登录未成功则需提供简短消息。
	 */
	public static void loginFeedBack(Context context, boolean isSucc, int subtag, String message) {
		if (!LoginState.isReady()) return;
		
		Logger.debug("OpenAPI", "loginFeedBack " + isSucc + " " + subtag + " " + message);

		// Marked pending even for the states below that send nothing.
		FeedbackState.pending = true;
		
		switch (LoginState.state) {
		case 10:
		case 21:
		case 70: // 重置密码
		case 80: // 绑定手机
		case 90: // 获取设备Id
			return;
		default:
			break ;
		}
		
		new LoginFeedBackTask(context, isSucc, subtag, message).execute();
		
		// Elapsed time since loginStartTime, which must be set. E.g. start 1000 and now 4500
		// report 3500 ms.
		long timespend = new Date().getTime() - LoginState.loginStartTime.getTime();
		
		RecordStore.store(context, new ReportRecord(context, LoginState.state, "199", LoginState.loginStartTime.getTime(), subtag, timespend, 0));
	}

	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 手机账号自动登录。
	 * @param cb 回调。
	 * @param isShowPg 是否显示等待对话框。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void mobileAutoLogin(AutoLoginCallBack cb, boolean isShowPg,
			Context context, String extra) {
		// Same as autoLogin except the last flag passed to startAutoLogin is false.
		startAutoLogin(cb, isShowPg, context, extra, false);
	}
	
	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 通过用户名/昵称密码登录
	 * @param cb 回调。
	 * @param loginKey 用户名/昵称。
	 * @param password 用户密码。
	 * @param ifSavePassword 是否保存用户登录密码。
	 * @param isShowPg 是否显示等待对话框。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void pwdLogin(PwdLoginCallBack cb,
			String loginKey, String password, boolean ifSavePassword, boolean isShowPg, Context context, String extra) {
		if(cb == null) return;
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null);
			return;
		}
		
		LoginState.reset();
		LoginState.state = 50;
		
		DeviceUtils.cacheInfo(context);
		
		new LoginTask(context, isShowPg, cb, false, false, ifSavePassword, 
				new LoginParams(loginKey, password, isShowPg, context, extra, ifSavePassword, false, false)).execute();
	}
	
	
	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 为已登录帐号绑定手机号。
	 * @param cb 回调。
	 * @param mobile 手机号码。
	 * @param showInProgressBar 是否显示等待对话框。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	
	public static void relateUserMobile(CallBack cb, String mobile, boolean showInProgressBar, Context context, String extra) { 
		if(cb == null)
			return;

		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099));
			return;
		}

		LoginState.reset();
		LoginState.state = 80;

		new RelateUserMobileTask(mobile, context, showInProgressBar, cb).execute();
	}

	
	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 使用设备Id重置密码，无设备Id时直接回调失败。
	 * @param cb 回调。
	 * @param channelId 渠道号。
	 * @param showInProgressBar 是否显示等待对话框。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void resetPwd(CallBack cb, String channelId, boolean showInProgressBar, Context context, String extra) {
		if(cb == null) return;
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099));
			return;
		}
		
		String deviceId = DeviceUtils.getDeviceId(context);
		// Without a device id, the call ends with -10801104 and LoginState is untouched.
		if (StringUtils.isEmpty(deviceId)) {
			cb.callBack(-10801104, getStatusText(-10801104));
			return;
		}
		
		LoginState.reset();
		LoginState.state = 70;
		
		new ResetPwdTask(deviceId, channelId, cb, showInProgressBar, context).execute();
	}

	
	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 使用用户Id重置密码。
	 * @param cb 回调。
	 * @param userId 用户Id。
	 * @param channelId 渠道号。
	 * @param showInProgressBar 是否显示等待对话框。
	 * @param context 上下文。
	 * @param extra 其它参数。
	 */
	public static void resetPwdByUserId(CallBack cb, String userId, String channelId, boolean showInProgressBar, Context context, String extra) {
		if (cb == null) return;
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099));
			return;
		}
		
		LoginState.reset();
		LoginState.state = 70;
		
		new ResetPwdTask(userId, channelId, cb, showInProgressBar, context).execute();
	}
	
	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 检查用户名是否存在
	 * @param cb 回调。
	 * @param username 用户名/昵称。
	 * @param extra 其它参数。
	 */
	public static void userNameExists(UsernameExistsCallBack cb, String username, Context context ,String extra) {
		if (cb == null) return;
		// Arguments are checked before readiness, so a missing username or context gets -10801023
		// even before init. No state is set, only reset.
		if (StringUtils.isEmpty(username) || context == null) {
			cb.callBack(-10801023, getStatusText(-10801023), username, false, extra);
			return;
		}

		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), username, false, extra);
			return;
		}
		
		LoginState.reset();
		
		new UsernameExistsTask(cb, username, context, extra).execute();
	}
	
	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 提交用户名和密码进行注册
	 * @param cb 回调。
	 * @param username 用户名/昵称。
	 * @param password 密码。
	 * @param extra 其它参数。
	 */
	public static void userNameRegister(UsernameRegisterCallBack cb, 
			String username, String password, Context context, String extra) {
		if (cb == null) return;
		// Same order as userNameExists: an empty username or password, or a null context, fails
		// with -10801023 before the readiness check.
		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password) || context == null) {
			cb.callBack(-10801023, getStatusText(-10801023), null, null);
			return;
		}
		
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null, null);
			return;
		}
		
		LoginState.reset();
		
		new UsernameRegisterTask(cb, username, password, context, extra).execute();
	}
	
	/**
	 * <strong>调用此方法前，必须已经调用init方法进行初始化。</strong><br/>
	 * 使用验证码(validateCode)登录。
	 * @param cb 回调。
	 * @param phone 手机号码。
	 * @param validataCode 验证码。
	 * @param context 上下文。
	 * @param showInProgressBar 是否显示等待对话框。
	 */
	public static void validateCodeLogin(CustomMobileLoginCallBack cb, String phone, String validataCode, Context context, boolean showInProgressBar) {
		if(cb == null) return;
		if (LoginState.isReady() == false) {
			cb.callBack(-10801099, getStatusText(-10801099), null, null);
			return;
		}
		// State 60 unless a fast login is running; no reset.
		if (LoginState.state != 15) {
			LoginState.state = 60;
		}
		
		new ValidateCodeLoginTask(context, showInProgressBar, validataCode, phone, cb).execute();
		
	}
}
