/*
 * Picks an auto-login path and starts it on whatever thread runs it. With authZ set and a password
 * auto-login flag present, it runs a LoginTask wrapped around a PasswordAutoLoginTask. Otherwise
 * it runs a MobileAutoLoginTask when a mobile flag exists, or else reports the current status.
 * Each path first sets the static LoginState.loginType, which tasks such as CustomMobileLoginTask
 * read when building report records.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.AutoLoginCallBack;

public final class AutoLoginRunnable implements Runnable {
  final AutoLoginCallBack callback;
  final Context context;
  final boolean showProgress;
  final boolean authZ;
  final String extra;

  public AutoLoginRunnable(Context context, boolean authZ, AutoLoginCallBack callback, boolean showProgress, String extra) {
    this.context = context;
    this.authZ = authZ;
    this.callback = callback;
    this.showProgress = showProgress;
    this.extra = extra;
  }

  /** 执行登录操作, 先判断是否有密码自动登录标识, 再判断是否有手机自动登录标识 */
  @Override
  public void run() {
    // Runs before any branch, so the device cache is filled even when no auto-login flag exists.
    DeviceUtils.cacheInfo(context);
    boolean pwdAuto = false;
    // The password flag is consulted only when authZ is true; with authZ false the code goes
    // straight to the mobile check.
    if (authZ) {
      pwdAuto = LoginState.hasPasswordAutoLogin(context);
    }
    if (pwdAuto) {
      Logger.debug("OpenAPI", "pwdauto");
      LoginState.loginType = 402;
      // 有密码自动登录标识
      PasswordAutoLoginTask task = new PasswordAutoLoginTask(callback);

      // 执行授权
      LoginParams param = new LoginParams(null, null, this.showProgress, context,extra,true,false,false);
      new LoginTask(context, this.showProgress, task, false, false, true, param).execute();
    } else{
      if (LoginState.hasMobileAutoLogin(context)) {// 有, 自动登录
        Logger.debug("OpenAPI", "mobileauto");
        LoginState.loginType = 401;
        new MobileAutoLoginTask(context, this.showProgress, callback, extra).execute();
      } else {// 无, 返回错误
        Logger.debug("OpenAPI", "noauto");
        // With no auto-login flag, the callback gets the current status on the main thread and a
        // type 40 record with zero duration is submitted.
        final int code = LoginState.getAutoLoginStatus(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
            callback.callBack(code, OpenAPI.getStatusText(code), null);
          }
        });

        // The trailing 0, 0 select the network-type overload, giving duration 0 and network type
        // 0.
        ReportRecord record = new ReportRecord(context,
            40, "0",
            System.currentTimeMillis(), code, 0, 0);
        RecordStore.store(context, record);
      }
    }
  }
}
