/*
 * doInBackground gets an SSN, builds the SMS text, sends it through SmsSender and returns the
 * response code. onPostExecute passes that code to reportResult. upRecord and sendRecord are
 * filled during the background work, endRecord afterwards, and all three are stored in
 * reportResult. With showProgress set, progress messages appear during the work and are dismissed
 * at the end.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.AsyncTask;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.CallBack;

import java.util.Date;

/**
 * Sends a password-reset SMS built from gwCode and channelId. It times the SSN lookup ("110"),
 * the send ("120") and the whole flow ("0"), then reports to callBack on the UI thread.
 */
public class ResetPwdTask extends AsyncTask{
	private String gwCode;
	private String channelId;
	private CallBack callBack;
	private boolean showProgress;
	private Context context;
	private ReportRecord endRecord = null;	
	private ReportRecord upRecord = null;
	private ReportRecord sendRecord = null;
	
	
	public ResetPwdTask(String gwCode,String channelId,CallBack callBack,boolean showProgress,Context context){
		this.gwCode = gwCode;
		this.channelId = channelId;
		this.callBack = callBack;
		this.showProgress = showProgress;
		this.context = context;
	}
	
	private String getGuid(){
		// A stored SSN is reused. Otherwise event "208" is reported and a new SSN is requested.
		String guid = PhoneInfo.readSsn(context);
		if(StringUtils.isNotEmpty(guid))
			Logger.debug("ResetPwdTask","ssn="+guid);
		else{
			GuidLookup.report(context,"208");
			guid = PhoneInfo.requestSsn(context);
		}
		return guid;
	}
	
	protected Integer sendSMSToServer(String... str) {
		long startTime = System.currentTimeMillis();

		if(this.showProgress){
			AppState.showMessage(this.context, "检查通讯网络情况");
		}

		String guid = getGuid();
		long endTime = System.currentTimeMillis();
		// upRecord covers only the SSN lookup. startTime is reset right after, so sendRecord times
		// the send alone.
		upRecord =  new ReportRecord( context,LoginState.state, "110", startTime, 0, endTime - startTime, 0); 
		startTime = System.currentTimeMillis();
		
		String msg = null;
		// Test hosts get a "TESTSJM" prefix. Otherwise gwCode "A1" and channelId "99" give
		// "SJMA1#99".
		if(WoaConfig.defaultHosts.equals(WoaConfig.testHosts)){
			msg = "TESTSJM"+ gwCode+"#"+channelId;
		}else{
			msg = "SJM"+ gwCode+"#"+channelId;
		}

		if(this.showProgress){
			AppState.showMessage(this.context, "正在发送短信");
		}	
		
		int responseCode  = SmsSender.send(this.context, guid, msg);
		endTime = System.currentTimeMillis();
		sendRecord = new ReportRecord( context,LoginState.state, "120", startTime,responseCode, endTime - startTime, 0);
		
		return responseCode;
	}	
	
	@Override
    protected void onPostExecute(Object obj) {
		// The result is always the boxed int returned by sendSMSToServer, so the cast holds.
		reportResult((Integer)obj);
	}
	
	protected void reportResult(Integer result){
		// Duration runs from LoginState.loginStartTime, not from this task's own start.
		long duration = new Date().getTime() - LoginState.loginStartTime.getTime();
		endRecord = new ReportRecord( context,LoginState.state, "0", LoginState.loginStartTime.getTime(), result, duration, 0);
		if(this.showProgress){
			AppState.dismiss();
			// The success toast needs both showProgress and response code 0. The callback below
			// runs in every case.
			if(result == 0)
				ToastUtils.show(context, "重置密码短信发送成功");
		}
		
		if(this.endRecord != null)
			RecordStore.store(this.context, this.endRecord);

		if(this.upRecord != null)
			RecordStore.store(this.context, this.upRecord);

		if(this.sendRecord != null)
			RecordStore.store(this.context, this.sendRecord);	

		// The callback gets the code and its status text only after the records are stored.
		callBack.callBack(result,OpenAPI.getStatusText(result));
	}	
	
	@Override
	protected Object doInBackground(final Object... params)
    {
        return sendSMSToServer();
    }
}
