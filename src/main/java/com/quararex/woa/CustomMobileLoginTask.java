/*
 * Logs in with a caller-supplied phone number on an AsyncTask. The background step takes TaskGuard
 * (or returns -10801019), rejects an empty number, fetches a token, requests login with it, and
 * keeps timed report records for both steps. onFinish, on the UI thread, releases the guard,
 * stores the records and dismisses progress. It then either opens the verify-code dialog or calls
 * back. LoginState.loginType decides whether a start record is written and whether the step
 * records get a bizKey suffix.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.AsyncTask;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.CustomMobileLoginCallBack;

import java.util.Date;

/**
 * 自定义手机号码登录任务
 *
 */
public class CustomMobileLoginTask extends AsyncTask {

    private String extra;
    private ReportRecord startRecord = null;
    private Context context;
    private ReportRecord verifyRecord = null;
    private ReportRecord loginRecord = null;
    private CustomMobileLoginCallBack callback;
    private String token;
    private boolean showProgress;
    private String phoneNumber;
    /** 上报附加信息 */
    private String extraInfo;


    public CustomMobileLoginTask(CustomMobileLoginCallBack callback, Context context, boolean showProgress, String phoneNumber, String extra) {
        this.callback = callback;
        this.context = context;
        this.showProgress = showProgress;
        this.phoneNumber = phoneNumber;
        this.extra = extra;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(this.showProgress)
        LoginState.showProgress(this.context, "检查通讯网络情况");
    }

    private int performLogin() {

        // The guard is already held at this point and is released later in onFinish; no step
        // record is made on this path.
        if(StringUtils.isEmpty(this.phoneNumber)){
            Logger.info("CustomMobileLoginTask", "需要输入手机号码");
            return -10801101;
        }
        // 获取令牌
        SessionManager sess = SessionManager.newInstance().start();

        int errorCode = 0;

        // The verify record is built through create with errorCode 0 and the fetched token as its
        // extraTwo field.
        this.token = TokenFetcher.fetch(context);

        sess.stop();
        this.verifyRecord = ReportRecord.create(context,
                LoginState.loginType, "105", sess.getStartTime(), errorCode, sess.getDuration(), token);

        // 进行登录
        sess = SessionManager.newInstance().start();

        LoginResult ret = LoginRequester.requestLogin(context, this.phoneNumber,
                this.token, true);

        sess.stop();
        // A zero login result becomes -10801102, which sends onFinish down the verify-code path,
        // while a nonzero code passes through unchanged (for example -10801003 stays -10801003).
        // The login record instead keeps the raw code and carries the message as extraOne only
        // when that code is nonzero.
        errorCode = ret.code != 0 ? ret.code : -10801102;
        this.loginRecord = new ReportRecord(context, LoginState.loginType,
                "110", sess.getStartTime(), ret.code,
                sess.getDuration(), ret.code != 0 ? ret.message : "");

        return errorCode;
    }

    /**
     * Only for loginType 15 is "04" appended to the bizKey, so "105" becomes "10504"; null records
     * are skipped so steps that never ran cause no failure.
     */
    private void appendSuffix(ReportRecord record) {

        if (record == null) {
            return;
        }
        if (LoginState.loginType == 15) {
            record.setBizKey(record.getBizKey() + "04");
        }
    }

    /**
     * The arguments are ignored; doInBackground calls this with none.
     */
    protected Integer runInBackground(String... code) {
        if (!TaskGuard.tryAcquire()) {
            return -10801019;
        }

        return performLogin();
    }

    protected void onFinish(Integer errCode) {
        super.onPostExecute(errCode);
        // The guard is released before any dialog or callback runs, unless this task was turned
        // away because another task holds it.
        if (errCode != -10801019) TaskGuard.release();

        // 开始上报操作
        if (LoginState.loginType != 15) {
            // For loginType 15 no start record is made. Otherwise the duration runs from
            // LoginState.loginStartTime to now, so a start of 10,000 ms and a now of 13,500 ms
            // gives 3,500.
            long startTime = LoginState.loginStartTime.getTime();
            long duration = new Date().getTime() - startTime;
            // The 0 selects network type 0, and extraInfo fills the simOpt slot of the
            // eight-argument constructor.
            this.startRecord = new ReportRecord(context,
                    LoginState.loginType, "0",
                    startTime, errCode,
                    duration, 0, extraInfo);
        }
        // Records are stored in the order start, verify, login; verify and login are null when the
        // guard turned the task away or the phone number was empty.
        if(startRecord != null){
            RecordStore.store(context, startRecord);
        }

        if (verifyRecord != null) {
            appendSuffix(verifyRecord);
            RecordStore.store(context, verifyRecord);
        }

        if (loginRecord != null) {
            appendSuffix(loginRecord);
            RecordStore.store(context, loginRecord);
        }

        // An exception from dismissing progress, the dialog or the callback is logged and replaced
        // by a -10801002 callback, so a callback that throws is invoked a second time.
        try {
	        // 关闭进度框
	        if(this.showProgress){
		        LoginState.dismissProgress();
		        // With progress shown, -10801102 opens the verify-code dialog with the token
		        // instead of calling back; every other code reaches the callback with a null
		        // token.
		        if (errCode == -10801102) {
			        Logger.info("CustomMobileLoginTask", "弹出验证码输入框");
			        LoginDialogs.showVerifyCodeDialog(this.context, this.callback, token);
		        } else {
			        // 其他消息通知给回调
			        callback.callBack(errCode, OpenAPI.getStatusText(errCode), null, null);
		        }
	        }else{
		        // 回调
		        if (errCode == -10801102) {
			        // Without progress no dialog is shown, and the token goes to the callback as
			        // its third argument instead.
			        callback.callBack(errCode, OpenAPI.getStatusText(errCode), token, null);
		        } else {
			        // 其他消息通知给回调
			        callback.callBack(errCode, OpenAPI.getStatusText(errCode), null, null);
		        }
	        }
        } catch (Exception e) {
            Logger.error("CustomMobileLoginTask", "custom mobile login error", e);
            // 回调
            callback.callBack(-10801002, OpenAPI.getStatusText(-10801002), null, null);
        }
    }

    @Override
    protected Object doInBackground(Object[] strings) {
        // Bridges the raw AsyncTask signature to runInBackground; the Integer result comes back
        // through onPostExecute to onFinish.
        return runInBackground();
    }

    @Override
    protected void onPostExecute(Object o) {
        onFinish((Integer) o);
    }
}
