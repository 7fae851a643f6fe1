package com.quararex.woa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.AutoLoginCallBack;
import com.quararex.woa.android.callback.CallBack;
import com.quararex.woa.android.callback.CustomMobileLoginCallBack;
import com.quararex.woa.android.callback.DeviceCallBack;
import com.quararex.woa.android.callback.FastLoginCallBack;
import com.quararex.woa.android.callback.MobileLoginCallBack;
import com.quararex.woa.android.callback.PwdLoginCallBack;
import com.quararex.woa.android.callback.UsernameExistsCallBack;
import com.quararex.woa.android.callback.UsernameRegisterCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OpenAPITest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Takes every answer of every callback type: its code, its session id or name, its thread. */
    static class Answers implements AutoLoginCallBack, CallBack, CustomMobileLoginCallBack, DeviceCallBack,
	    FastLoginCallBack, MobileLoginCallBack, PwdLoginCallBack, UsernameExistsCallBack,
	    UsernameRegisterCallBack {
	final List<Integer> codes = new ArrayList<Integer>();
	final List<String> values = new ArrayList<String>();
	boolean onMainThread = true;

	private void add(int code, String value) {
	    codes.add(code);
	    values.add(value);
	    onMainThread &= Looper.myLooper() == Looper.getMainLooper();
	}

	public void callBack(int code, String message) {
	    add(code, null);
	}

	public void callBack(int code, String message, String value) {
	    add(code, value);
	}

	public void callBack(int code, String message, String value, String extra) {
	    add(code, value);
	}

	public void callBack(int code, String message, String username, boolean exists, String extra) {
	    add(code, username);
	}

	public void eKeyCallBack(int code, String message, String info, String bin) {
	    add(code, info);
	}

	public void eCardCallBack(int code, String message, String info, String[] bin) {
	    add(code, info);
	}

	/** Runs the main looper until the answer of a background task has come, then once more. */
	Answers await() throws InterruptedException {
	    for (int i = 0; i < 500 && codes.isEmpty(); i++) {
		Thread.sleep(10);
		ShadowLooper.idleMainLooper();
	    }
	    Thread.sleep(50);
	    ShadowLooper.idleMainLooper();
	    return this;
	}
    }

    @Test
    public void pwdLoginAfterInitAnswersOnceOnTheMainThreadWithTheSessionId() throws Exception {
	OpenAPI.init(context);
	Answers answers = new Answers();
	OpenAPI.pwdLogin(answers, "alice", "secret", false, false, context, null);
	answers.await();
	assertEquals(Arrays.asList(0), answers.codes);
	assertEquals(Arrays.asList("alice"), answers.values);
	assertTrue(answers.onMainThread);
    }

    @Test
    public void beforeInitEveryEntryPointAnswersNotInitialisedButAMissingNameComesFirst() {
	LoginState.ready = false;
	Answers answers = new Answers();
	OpenAPI.autoLogin(answers, false, context, null);
	OpenAPI.customMobileLogin(answers, "order", false, context, null);
	OpenAPI.customMobileLogin(answers, false, context, null);
	OpenAPI.customMobileLoginShowValidateCode(answers, context, null);
	OpenAPI.mobileLogin(answers, false, context, null);
	OpenAPI.pwdLogin(answers, context, null);
	OpenAPI.eCardLogin(answers, "alice", new String[] { "12", "34", "56" }, context, false, false);
	OpenAPI.eKeyLogin(answers, "alice", "123456", context, false, false);
	OpenAPI.fastLogin(answers, false, 10, true, false, context, null);
	OpenAPI.getDeviceId(answers, false, context, null);
	OpenAPI.mobileAutoLogin(answers, false, context, null);
	OpenAPI.pwdLogin(answers, "alice", "secret", false, false, context, null);
	OpenAPI.relateUserMobile(answers, "13800000000", false, context, null);
	OpenAPI.resetPwd(answers, "1", false, context, null);
	OpenAPI.resetPwdByUserId(answers, "alice", "1", false, context, null);
	OpenAPI.userNameExists(answers, "alice", context, null);
	OpenAPI.userNameRegister(answers, "alice", "secret", context, null);
	OpenAPI.validateCodeLogin(answers, "13800000000", "1234", context, false);
	assertEquals(Collections.nCopies(18, -10801099), answers.codes);

	Answers missing = new Answers();
	OpenAPI.userNameExists(missing, "", context, null);
	OpenAPI.userNameRegister(missing, "", "secret", context, null);
	assertEquals(Arrays.asList(-10801023, -10801023), missing.codes);
    }

    @Test
    public void statusTextsVersionAndCountryCodes() {
	assertEquals("SDK没有初始化", OpenAPI.getStatusText(-10801099));
	assertEquals("", OpenAPI.getStatusText(42));
	assertEquals("2.3.0", OpenAPI.getVersion());
	assertNotNull(OpenAPI.getCountryCodes(context));
    }

    @Test
    public void resetPwdByUserIdAnswersThatTheServiceCannotBeReached() throws Exception {
	OpenAPI.init(context);
	Answers answers = new Answers();
	OpenAPI.resetPwdByUserId(answers, "alice", "1", false, context, null);
	answers.await();
	assertEquals(Arrays.asList(-10801304), answers.codes);
	assertTrue(answers.onMainThread);
    }

    @Test
    public void tasksTurnedAwayWhileAnotherRunsLeaveItTheGuard() throws Exception {
	OpenAPI.init(context);
	assertTrue(TaskGuard.tryAcquire());
	try {
	    Answers first = new Answers(), second = new Answers(), third = new Answers();
	    OpenAPI.customMobileLogin(first, "13800000000", false, context, null);
	    first.await();
	    OpenAPI.userNameRegister(second, "alice", "secret", context, null);
	    second.await();
	    OpenAPI.customMobileLogin(third, "13800000000", false, context, null);
	    third.await();
	    assertEquals(Arrays.asList(-10801019, -10801019, -10801019),
		    Arrays.asList(first.codes.get(0), second.codes.get(0), third.codes.get(0)));
	} finally {
	    TaskGuard.release();
	}
    }

    @Test
    public void loginFeedBackTaskRunsWhenStartedWithoutArguments() throws Exception {
	assertNull(new LoginFeedBackTask(context, true, 0, null).execute().get());
    }

    @Test
    public void aRecordLineCarriesTheExtrasItWasGiven() {
	List<String> extras = Arrays.asList("a", "b");
	assertTrue(new ReportRecord(context, 91, "0", 0, 0, 0, 1, extras).toString().contains("|a,b|2.3.0|"));
	assertTrue(new ReportRecord(context, 91, "0", 0, 0, 0, 1, extras, null, null, null).toString()
		.contains("|a,b|2.3.0|"));
    }
}
