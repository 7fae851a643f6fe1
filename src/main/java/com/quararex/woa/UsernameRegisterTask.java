/*
 * Registers a username and password on an AsyncTask. The background step takes TaskGuard, fetches
 * a device session with its GUID, then posts the GUID and the encrypted credentials to the
 * register endpoint on the first default host. Each step is timed into a type 91 report record.
 * onFinish releases the guard, stores a result record followed by the step records, and calls back
 * with the code and the username.
 */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.UsernameRegisterCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class UsernameRegisterTask extends BaseTokenTask {
  /** 回调接口 */
  private UsernameRegisterCallBack callback;
  private Context context;
  /** 用户名 */
  private String username;
  /** 密码 */
  private String password;
  private ReportRecord resultRecord = null;
  private ReportRecord guidRecord = null;
  private ReportRecord registerRecord = null;

  private long startTime = 0;

  public UsernameRegisterTask(UsernameRegisterCallBack callback,
          String username, String password, Context context, String extra) {
    this.callback = callback;
    this.username = username;
    this.password = password;
    this.context = context;
    // startTime is taken at construction, so the result record's duration also covers any time
    // spent queued before the task runs.
    startTime = System.currentTimeMillis();
  }

  /** 注册接口请求 */
  private int doRegister(DeviceSession session) {

    Logger.info("UserNameRegisterTask", "加密Key: ******");

    StringBuffer param = new StringBuffer();

    param.append("guid=");
    param.append(session.getGuid());

    param.append("&username=");
    param.append(CryptoUtils.encrypt(username, session, this.context));

    param.append("&password=");
    param.append(CryptoUtils.encrypt(password, session, this.context));

    // extParamIn is always sent with an empty value.
    param.append("&extParamIn=");

    // 发送注册请求
    ApiResult httpRet = HttpRequester.post(context,
            WoaConfig.defaultHosts[0], "/woa/username/register.shtm",
            param.toString(), RequestConfig.defaultConfig);

    // On a failed call the raw response is handed to setToken, and the ApiResult code is returned
    // as is.
    if (!httpRet.isSuccess()) {
      // 服务器否定结果
      setToken(httpRet.getResponse());
      return httpRet.getCode();
    }

    String resp = httpRet.getResponse();

    try {
      JSONObject jsonObj = new JSONObject(resp);
      int resultCode = jsonObj.getInt("resultCode");

      // Any server resultCode is returned unchanged; -10256103 additionally drops that GUID
      // through GuidLookup.removeGuid.
      if (resultCode == -10256103) {
        // GUID过期
        GuidLookup.removeGuid(context, session.getGuid());
      }
      return resultCode;

    } catch (JSONException e) {
      Logger.error("UserNameRegisterTask", "调用接口进行个性化账号注册出错: ", e);
      setToken(resp);
    }

    // Reached only when the body is not JSON or lacks resultCode; -10801306 maps to the
    // response-data error text.
    return -10801306;
  }

  /** 执行注册操作 */
  protected Integer runTask(String... type) {
    if (!TaskGuard.tryAcquire()) {
      return -10801019;
    }

    SessionManager ss = SessionManager.newInstance().start();
    DeviceSession session = GuidLookup.fetchSession(context, "211");
    ss.stop();
    // A null session gives -10801003, the network-error code, and ends the task after the GUID
    // step is recorded.
    int errorCode = session == null ? -10801003 : 0;
    // Built before doRegister runs, so its extra text is the token value from before registration.
    this.guidRecord = new ReportRecord(context,
            91, "110", ss.getStartTime(),
            errorCode, ss.getDuration(),
            getToken());

    if (session == null) {
      return errorCode;
    }
    Logger.info("UserNameRegisterTask", "获取GUID成功");
    // 服务器进行用户名注册
    ss = SessionManager.newInstance().start();
    errorCode = doRegister(session);
    ss.stop();

    // Built after doRegister, which may have called setToken with the raw response.
    this.registerRecord = new ReportRecord(context,
            91, "120", ss.getStartTime(),
            errorCode, ss.getDuration(),
            getToken());
    return errorCode;
  }

  /** 结果回调处理 */
  protected void onFinish(Integer result) {
    super.onPostExecute(result);
    // A task turned away by the busy guard leaves it to the task that holds it.
    if (result != -10801019) TaskGuard.release();
    Logger.info("UserNameRegisterTask", "errCode: " + result);
    // Duration runs from construction to now, so constructing at 5,000 ms and finishing at 7,200
    // ms gives 2,200.
    long duration = System.currentTimeMillis() - startTime;
    this.resultRecord = new ReportRecord(context,
            91, "0",
            startTime, result,
            duration);
    // Stored in the order result, GUID step, register step; a task turned away by the guard has
    // only the result record.
    if (resultRecord != null) {
      RecordStore.store(context, resultRecord);
    }
    if (guidRecord != null) {
      RecordStore.store(context, guidRecord);
    }
    if (registerRecord != null) {
      RecordStore.store(context, registerRecord);
    }

    // 执行回调接口
    this.callback.callBack(result, OpenAPI.getStatusText(result), username, null);
  }

  @Override
  protected Object doInBackground(Object[] params) {
    // Bridges the raw AsyncTask signature to runTask, whose Integer comes back through
    // onPostExecute to onFinish.
    return runTask();
  }

  @Override
  protected void onPostExecute(Object o) {
    onFinish((Integer) o);
  }
}
