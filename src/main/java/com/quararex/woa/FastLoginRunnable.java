package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.FastLoginCallBack;

public final class FastLoginRunnable implements Runnable {
  final Context context;
  final int mode;
  final boolean flag;
  final FastLoginCallBack callback;
  final boolean flagOne;
  final boolean flagTwo;
  final String account;

  public FastLoginRunnable(Context context, int mode, boolean flag, FastLoginCallBack callback, boolean flagOne, boolean flagTwo, String account) {
    this.context = context;
    this.mode = mode;
    this.flag = flag;
    this.callback = callback;
    this.flagOne = flagOne;
    this.flagTwo = flagTwo;
    this.account = account;
  }

  @Override
  public void run() {
    DeviceUtils.cacheInfo(context);
    // With a mobile auto-login flag, a FastLoginTask built with 1 serves as the callback of
    // MobileAutoLoginTask.
    if (LoginState.hasMobileAutoLogin(context)) {// 尝试手机自动登录
      FastLoginTask task = new FastLoginTask(mode, this.flag, callback, 1, context, flagOne, flagTwo, account);
      // 自动执行
      new MobileAutoLoginTask(context, this.flagOne, task, account).execute();
    } else {// 直接返回错误码
      // 获取状态码
      int code = LoginState.getAutoLoginStatus(context);
      // 直接回调
      FastLoginTask task = new FastLoginTask(mode, this.flag, callback, 2, context, flagOne, flagTwo, account);
      // Without the flag, a FastLoginTask built with 2 is called back directly on this thread with
      // the auto-login status.
      task.callBack(code,
          OpenAPI.getStatusText(code),
              null, null);
    }
  }
}
