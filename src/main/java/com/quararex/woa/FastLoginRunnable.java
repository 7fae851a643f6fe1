/*
 * Starts a fast login. With a mobile auto-login flag it runs a MobileAutoLoginTask that reports to
 * a FastLoginTask constructed with 1. Otherwise it builds a FastLoginTask with 2 and calls it
 * directly with the current auto-login status.
 */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.FastLoginCallBack;

public final class FastLoginRunnable implements Runnable {
  final Context context;
  final int loginTimeOut;
  final boolean isPhone;
  final FastLoginCallBack callback;
  final boolean showProgress;
  final boolean isWifi;
  final String extra;

  public FastLoginRunnable(Context context, int loginTimeOut, boolean isPhone, FastLoginCallBack callback, boolean showProgress, boolean isWifi, String extra) {
    this.context = context;
    this.loginTimeOut = loginTimeOut;
    this.isPhone = isPhone;
    this.callback = callback;
    this.showProgress = showProgress;
    this.isWifi = isWifi;
    this.extra = extra;
  }

  @Override
  public void run() {
    DeviceUtils.cacheInfo(context);
    if (LoginState.hasMobileAutoLogin(context)) {// 尝试手机自动登录
      FastLoginTask task = new FastLoginTask(loginTimeOut, this.isPhone, callback, 1, context, showProgress, isWifi, extra);
      // 自动执行
      new MobileAutoLoginTask(context, this.showProgress, task, extra).execute();
    } else {// 直接返回错误码
      // 获取状态码
      int code = LoginState.getAutoLoginStatus(context);
      // 直接回调
      FastLoginTask task = new FastLoginTask(loginTimeOut, this.isPhone, callback, 2, context, showProgress, isWifi, extra);
      // This callback runs synchronously on the thread executing run, rather than being posted to
      // the main looper as AutoLoginRunnable does.
      task.callBack(code,
          OpenAPI.getStatusText(code),
              null, null);
    }
  }
}
