/*
 * Runs the sign-in and e-mail registration screen, reaching the main screen by three routes: a
 * password login through `OpenAPI` whose token is exchanged by `LoginMaikuOA`, a direct e-mail
 * login in `LoginTask`, or a third-party login in an embedded web view. In the web view, the
 * JavaScript bridge `LoginInterface` reads the JSON body of the authenticate page, and `myHandler`
 * carries its outcome back to the UI thread. Every successful route ends in `loginSuccessAction`,
 * which records the user name, opens `MainMultiPaneActivity` and finishes this activity. The
 * shared fields `mUserNameEdit` and `mUserPassWord` always point at the inputs currently on
 * screen, so the login code reads whatever page is visible.
 */
package com.quararex.in.maiku.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuHttpApiV3;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.exception.ApiRequestErrorException;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.ui.tablet.MainMultiPaneActivity;
import com.quararex.in.maiku.util.HttpManager;
import com.quararex.in.maiku.util.Json;
import com.quararex.in.maiku.util.StringUtil;
import com.quararex.in.maiku.util.UserTask;
import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.PwdLoginCallBack;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginNewOAActivity extends Activity implements OnClickListener {

	private Context context = this;
	/**
	 * Set only when a token login finishes while local notes exist and the sync question is
	 * showing; `onPause` uses it to finish the login if the user leaves first.
	 */
	boolean isLoginFinish = false;
	
	private EditText mUserNameEdit = null;
	
	private EditText mUserPassWord = null;
	
	private EditText mUserPassWordAgain = null;
	
	private LinearLayout mSelfLayout = null;
	
	private LinearLayout mOtherLayout = null;
	
	private WebView mWebView = null;
	/** True while the web view shows the server's authenticate page, the one page the bridge serves. */
	private volatile boolean isAuthenticatePage = false;
	
	private Toast mToast = null;
	/**
	 * Dialog ids belong to `showDialog` and are separate from the message codes below, so equal
	 * numbers do not clash.
	 */
	private static final int DIALOG_LOADING = 0;
	private static final int DIALOG_UPLOAD_LOCAL = 1;
	private static final int DIALOG_REGISTERING = 2;
	/**
	 * Shared codes: `LoginTask` returns them, `myHandler` switches on them, and `LoginMaikuOA`
	 * reuses 2 as its failure code.
	 */
	private static final int SHOW_LOGIN_SUCCESS = 1;
	private static final int SHOW_LOGIN_FAILED = 2;
	public static final int HIDE_WEBVIEW = 3;
	/**
	 * Copied to the `lastUserName` preference on success; in a web login it holds the server's
	 * nickname instead of typed text.
	 */
	private String username;
	private boolean isRegister;
	private ViewPager mViewPager;
	private LinearLayout mRegisterLayout;
	
	 /**
	  * Receives the results of `OpenAPI.pwdLogin`; the loading dialog shown before that call is
	  * removed here on every path except success, where `LoginMaikuOA` removes it.
	  */
	 PwdLoginCallBack pwdLoginCallBack = new PwdLoginCallBack()
		{
			@Override
			public void eKeyCallBack(int resultCode, String resultInfo, String info,
					String bin)
			{
				removeDialog(DIALOG_LOADING);
			}
			@Override
			public void eCardCallBack(int resultCode, String resultInfo, String info,
					String[] bin)
			{
				removeDialog(DIALOG_LOADING);
			}
			@Override
			public void callBack(int resultCode, String resultInfo, String token)
			{
				// Result 0 carries a token, which is exchanged for a user session in the
				// background.
				if(resultCode == 0){
					new LoginMaikuOA().execute(token);
				}else{
					removeDialog(DIALOG_LOADING);
					// Two result codes get their own messages; any other failure shows the
					// returned info text followed by the code.
					if(resultCode == -10332102){
						showToast("您输入的易达通行证不存在,请确认后重新输入");
					}else if(resultCode == -10332103){
						showToast("您输入的易达通行证和密码不匹配,请确认后重新输入");
					}else{
						showToast(resultInfo + resultCode);
					}
				}
			}
		};
	/**
	 * Builds one of two layouts from the `isRegister` extra: the registration form, or the
	 * two-page login pager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before `setContentView`, because window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// setup UI
		setContentView(R.layout.activity_login2);
		// Sizes the window to a fixed 600 by 578 pixels.
		this.getWindow().setLayout(600, 578);
		isRegister = getIntent().getBooleanExtra("isRegister", false);
		mSelfLayout = (LinearLayout)findViewById(R.id.self_layout);
		mOtherLayout = (LinearLayout)findViewById(R.id.other_layout);
		mViewPager = (ViewPager)findViewById(R.id.login_type_pager);
		mRegisterLayout = (LinearLayout)findViewById(R.id.register_layout);
		Button actionBtn = (Button) findViewById(R.id.btnLogin);
		actionBtn.setOnClickListener(this);
		ImageView qqLoginBtn = (ImageView) findViewById(R.id.login_by_qq);
		qqLoginBtn.setOnClickListener(this);
		ImageView sinaLoginBtn = (ImageView) findViewById(R.id.login_by_sina);
		sinaLoginBtn.setOnClickListener(this);
		
		TextView forgetText = (TextView) findViewById(R.id.forget_password);
		
		// In register mode the pager is never given an adapter, and the forgot-password link is
		// hidden, so the pager-index checks in `onClick` are reached only in login mode.
		if(isRegister){
			actionBtn.setText("注册");
			mRegisterLayout.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.GONE);
			forgetText.setVisibility(View.GONE);
			
			mUserNameEdit = (EditText)findViewById(R.id.register_name);
			mUserPassWord = (EditText)findViewById(R.id.register_pass);
			mUserPassWordAgain = (EditText)findViewById(R.id.register_pass_sure);
			// Pressing Go on the last field submits the form, skipping the connectivity check in
			// `onClick`; `loginOrRegisterAction` repeats that check.
			mUserPassWordAgain.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_GO){
						loginOrRegisterAction();
						return true;
					}
					return false;
				}
			});
		}else{
			mRegisterLayout.setVisibility(View.GONE);
			mViewPager.setVisibility(View.VISIBLE);
			forgetText.setVisibility(View.VISIBLE);
			forgetText.setOnClickListener(this);
			initLoginViewPagers();
		}
			
		findViewById(R.id.close_self_btn).setOnClickListener(this);
		OpenAPI.init(context);
	}

	/**
	 * Inflates the same layout twice: page 0 for the password-login route and page 1 for the
	 * mail-account route. Each page gets its own label and switch button.
	 */
	private void initLoginViewPagers() {
		View sndaLoginView = LayoutInflater.from(this).inflate(R.layout.login_layout,null);
		// The shared fields start on page 0's inputs; the page listener repoints them whenever a
		// page is selected.
		mUserNameEdit = (EditText) sndaLoginView.findViewById(R.id.login_name);
		mUserPassWord = (EditText) sndaLoginView.findViewById(R.id.login_pass);
		configUserEdit(mUserNameEdit,mUserPassWord);
		sndaLoginView.findViewById(R.id.login_type_choose_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});
		
		View mkLoginView = LayoutInflater.from(this).inflate(R.layout.login_layout,null);
		TextView loginLabel = (TextView) mkLoginView.findViewById(R.id.login_label);
		loginLabel.setText("麦库邮箱账号登录");
		EditText userNameEdit = (EditText) mkLoginView.findViewById(R.id.login_name);
		userNameEdit.setHint("邮箱地址");
		EditText userPassEdit = (EditText) mkLoginView.findViewById(R.id.login_pass);
		configUserEdit(userNameEdit,userPassEdit);
		Button loginTypeBtnButton = (Button) mkLoginView.findViewById(R.id.login_type_choose_btn);
		loginTypeBtnButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ancor_left),null);
		loginTypeBtnButton.setText("易达通行证登录");
		loginTypeBtnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});
		final List<View> views = new ArrayList<View>();
		views.add(sndaLoginView);
		views.add(mkLoginView);
		// The adapter serves the two pre-inflated views, so pages are added to and removed from
		// the container but never rebuilt.
		mViewPager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public Object instantiateItem(View container,int position) {
				((ViewPager)container).addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(View container, int position,
					Object object) {
				((ViewPager)container).removeView(views.get(position));
			}
		});
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps `loginOrRegisterAction` and `checkContent` reading the fields of the
				// visible page.
				mUserNameEdit = (EditText)views.get(position).findViewById(R.id.login_name);
				mUserPassWord = (EditText)views.get(position).findViewById(R.id.login_pass);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// Index 1, the mail-account page, is the starting page; index 0 is the one that routes
		// through `OpenAPI.pwdLogin`.
		mViewPager.setCurrentItem(1,true);//初始显示第二个
	}

	/**
	 * Prefills the account name with the last successful user name and lets Go on the password
	 * field submit.
	 */
	private void configUserEdit(EditText userNameEdit,EditText userPassWord) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String name = sp.getString("lastUserName", "");
		if(StringUtil.hasText(name)){
			// `append` rather than `setText`, which leaves the cursor after the name.
			userNameEdit.append(name);
		}
		userPassWord.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_GO){
					loginOrRegisterAction();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When the sync question is still open, leaving the screen dismisses it and completes the
		// login without uploading local notes.
		if (isLoginFinish) {
			dismissDialog(DIALOG_UPLOAD_LOCAL);
			loginSuccessAction();
		}
	}

	/**
	 * Dialogs are cached by id until `removeDialog`; the two progress dialogs cannot be cancelled,
	 * so they stay up until the task code removes them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog loading = new ProgressDialog(context);
			loading.setMessage("登录中,请您稍候...");
			loading.setIndeterminate(true);
			loading.setCancelable(false);
			return loading;
			
		case DIALOG_REGISTERING:
			ProgressDialog registering = new ProgressDialog(context);
			registering.setMessage("注册中,请您稍候...");
			registering.setIndeterminate(true);
			registering.setCancelable(false);
			return registering;

		case DIALOG_UPLOAD_LOCAL:
			AlertDialog.Builder uploadLocalBuilder = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.sync_local_note_tip))
					.setPositiveButton(R.string.alert_sync,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Choosing to sync uploads local note info before the login
									// completes; choosing not to sync, or cancelling, only
									// completes the login.
									MaiKuStorageV3
											.updateLocalNoteInfo2Remote(getContentResolver());
									loginSuccessAction();
								}
							})
					.setNegativeButton(R.string.alert_sync_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									loginSuccessAction();
								}
							})
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							loginSuccessAction();
						}
					});
			return uploadLocalBuilder.create();
		}
		return null;
	}

	@Override
	public void onClick(View v) {

		// Dispatches clicks for every view that registers this activity as its listener, including
		// the web view's back button wired in `initWebView`.
		switch (v.getId()) {
		case R.id.close_self_btn://后退
			finish();
			break;
		case R.id.btnLogin:// 登录
			// Only the button path shows this message; the helper shows its own text when offline.
			if (!Inote.isConnected()) { // 检查网络连接，给出提示
				showToast(getString(R.string.connection_error));
			} else {
				loginOrRegisterAction();
			}
			break;
		case R.id.forget_password:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the password-recovery page that matches the visible pager page in an external
			// browser.
			if(mViewPager.getCurrentItem() == 0){
				//跳转通行证找回密码页面
				intent.setData(Uri.parse("http://pwd.account.example/ptinfo/safecenter/GetPwd/ChgPwdStepInputAcc.aspx?pwdchoose=findpwd"));
			}else{
				//跳转麦库找回密码页面
				intent.setData(Uri.parse("http://passport.notes.example/account/forgetpassword"));
			}
			startActivity(intent);
			break;
		// The web view is set up lazily on the first third-party login, then reused.
		case R.id.login_by_qq:
			initWebView();
			loginByOtherAccount("qq");
			break;
		case R.id.login_by_sina:
			initWebView();
			loginByOtherAccount("sina");
			break;
		// Reverses the layout swap done in `loginByOtherAccount`.
		case R.id.nav_back_btn:
			mOtherLayout.setVisibility(View.GONE);
			mSelfLayout.setVisibility(View.VISIBLE);
			mOtherLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_out));
			mSelfLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_enter));
			break;
		default:
			break;
		}
	}

	/**
	 * Shared entry point for the button and the Go key. In register mode the fields are validated
	 * before `RegisterTask` starts; in login mode blank or whitespace-only input is rejected
	 * before a request is made.
	 */
	private void loginOrRegisterAction() {
		if (!Inote.isConnected()) {
			showToast("没有找到可用的网络连接");
		}else if(isRegister){
				if(checkContent()){
					username = mUserNameEdit.getText().toString();
					String pwd = mUserPassWord.getText().toString();
					new RegisterTask(username, pwd).execute();
				}
		}else {
			username = mUserNameEdit.getText().toString();
			String password = mUserPassWord.getText().toString();
			if(username.trim().equals("") || password.trim().equals("")){
				showToast("请您输入帐号或密码");
				return;
			}
			// Page 0 logs in through `OpenAPI` and then exchanges the token; page 1 posts the
			// credentials directly in `LoginTask`.
			if(mViewPager.getCurrentItem() == 0){
				//sdp账号登录
				showDialog(DIALOG_LOADING);
				OpenAPI.pwdLogin(pwdLoginCallBack, username, password, false, false, context, null);
			}else{
				//other账号登录
				new LoginTask().execute(new String[] { username, password });
			}
			
		}
	}

	
	/**
	 * Starts this activity, choosing the login or the registration layout through the `isRegister`
	 * extra.
	 */
	public static void show(final Context _context, boolean isRegister) {
		Intent intent = new Intent();
		intent.setClass(_context, LoginNewOAActivity.class);
		intent.putExtra("isRegister", isRegister);
		_context.startActivity(intent);
	}

	/**
	 * Checks the fields in order and shows a toast only for the first problem found: empty e-mail,
	 * bad format, empty password, empty repeat, then mismatch.
	 */
	private boolean checkContent(){
		boolean flag = false;
		String email = mUserNameEdit.getText().toString();// 获取邮箱地址
		String password = mUserPassWord.getText().toString();// 获取邮箱密码
		String passwordAgain = mUserPassWordAgain.getText().toString();// 获取邮箱重复密码
		if (email == null || email.equals("")) {
			showToast(context.getString(R.string.email_register_mail_empty));
		} else if (!checkEmail(email)) {
			showToast(context.getString(R.string.email_register_mail_invalid));
		} else if (password == null || password.equals("")) {
			showToast(context.getString(R.string.email_register_mailpwd1_empty));
		} else if (passwordAgain == null || passwordAgain.equals("")) {
			showToast(context.getString(R.string.email_register_mailpwd2_empty));
		} else if (!password.equals(passwordAgain)) {
			showToast(context.getString(R.string.email_register_mailpwddiff));
		}else{
			flag = true;
		}
		return flag;
	}
	private boolean checkEmail(String email) {
		Pattern p = Pattern.compile("[\\w.-]+@(\\w+.)+[a-z]{2,3}");
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * Direct e-mail login; any exception, or a nonzero `errorCode`, yields `SHOW_LOGIN_FAILED`.
	 */
	private class LoginTask extends AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_LOADING);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int statusCode = 0;
			try {
				Json json = MaiKuHttpApiV3.userLoginOwnerOA("email",
						params[0], params[1]);
				int ierror = json.getInt("errorCode");
				if(ierror == 0){
					statusCode = SHOW_LOGIN_SUCCESS;
					String token = json.getString("token");
					String userId = json.getString("userId");
					// The new user is stored before the note count, so the upload below runs under
					// this account.
					Inote.instance.setUser(new User(userId,
							token));
					// When local notes counted with the "-1" argument exist, they are uploaded
					// without asking, unlike the token path, which shows a dialog first.
					int count = MaiKuStorageV3.getNoteTotalCountWithDelete(getContentResolver(),
							"-1");
					if(count > 0){
						MaiKuStorageV3.updateLocalNoteInfo2Remote(getContentResolver());
					}
				}else{
					statusCode = SHOW_LOGIN_FAILED;
				}
			} catch (ApiRequestErrorException e) {
				statusCode = SHOW_LOGIN_FAILED;
			} catch (Exception e) {
				statusCode = SHOW_LOGIN_FAILED;
			}
			return statusCode;
		}

		@Override
		protected void onPostExecute(Integer statusCode) {
			switch (statusCode) {
			case SHOW_LOGIN_SUCCESS:
				// The login broadcast goes out before `loginSuccessAction` finishes this activity.
				sendBroadcast(new Intent("com.sdo.note.login"));
				loginSuccessAction();
				break;
			case SHOW_LOGIN_FAILED:
					showToast(context.getString(R.string.login_error_oa));
				break;
			}
			removeDialog(DIALOG_LOADING);
		}
	}

	/**
	 * Common end of every successful login. Clearing `isLoginFinish` first stops `onPause`, which
	 * runs as this activity finishes, from calling it a second time.
	 */
	private void loginSuccessAction() {
		isLoginFinish = false;
		sendBroadcast(new Intent("com.sdo.note.widget_reload")); // 通知更新桌面Widget
		// Rebuilds the HTTP client, presumably so later requests use the newly set user.
		HttpManager.recreateHttpManager();
		
		// Only a nonempty name is saved, which `configUserEdit` then prefills next time.
		if (StringUtil.hasText(username)) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			sp.edit().putString("lastUserName", username).commit();
		}
		MainMultiPaneActivity.show(context);
		finish();
	}
	
	/**
	 * Registers an e-mail account and maps the outcome to 1 for success, 2 for already registered
	 * and 3 for failure.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Integer> {
		private String username = null;
		private String pwd = null;

		public RegisterTask(String username, String pwd) {
			this.username = username;
			this.pwd = pwd;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_REGISTERING);

		}

		@Override
		public Integer doInBackground(Void... params) {
			int statusCode = 0;
			try {
				Json json = MaiKuHttpApiV3.userEmailRegister(username, pwd);
				int ierror = json.getInt("errorCode");
				if(ierror == 0){
					statusCode= 1;//成功
				}else if(ierror == 403){
					statusCode = 2;// 已经注册
				}else{
					statusCode = 3;//失败
				}
			} catch (ApiRequestErrorException aree) {
				int ierror = Integer.parseInt(aree.errorCode);
				if(ierror == 403){
					statusCode = 2;// 已经注册
				}else{
					statusCode = 3;//失败
				}
			} catch (Exception e) {
				e.getStackTrace();
				statusCode = 3;//失败
			}
			return statusCode;
		}
	
	

	/**
	 * On success it logs in at once with the same credentials through `LoginTask`, which is the
	 * e-mail login.
	 */
	@Override
	protected void onPostExecute(Integer statusCode) {
		dismissDialog(DIALOG_REGISTERING);
		switch (statusCode) {
		case 1:
			showToast(context.getString(R.string.email_register_mail_successed));
			new LoginTask().execute(new String[] { username, pwd });
			break;
		case 2:
			showToast(context.getString(R.string.email_register_mail_registered));
			break;
		case 3:
			showToast(context.getString(R.string.email_register_mail_fail));
			break;
		}

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

	}

	
}
	
	/**
	 * Cancels the previous toast, so a new message replaces the old one instead of queueing behind
	 * it.
	 */
	private void showToast(String message){
		if(null != mToast){
			mToast.cancel();
		}
		mToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		mToast.show();
	}
	
	/**
	 * Sets up the web view once, guarded by the null check. JavaScript is enabled and
	 * `LoginInterface` is exposed as `login_action`, which the script injected in `onPageFinished`
	 * calls.
	 */
	private void initWebView(){
		if(null == mWebView){
			mWebView = (WebView)findViewById(R.id.webViewAccount);
			Button nav_back_btn = (Button)findViewById(R.id.nav_back_btn);
			nav_back_btn.setOnClickListener(this);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.addJavascriptInterface(new LoginInterface(), "login_action");
			mWebView.setWebViewClient(new WebViewClient(){

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {//重定向时被调用
					return false;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Every new page clears the flag, so the bridge ignores calls from any page
					// other than the authenticate page.
					isAuthenticatePage = false;
				}

				// Only an https page on the expected host and path is treated as the login result.
				// The web view is hidden, then script hands the body HTML to the bridge.
				@Override
				public void onPageFinished(WebView view, String url) {//网页加载完成时被调用
					try {
						URL urlTmp = new URL(url);
						String path = urlTmp.getPath();
						String host = urlTmp.getHost();
						String protocol = urlTmp.getProtocol();
						if("https".equals(protocol) && path.equals("/service/authenticate") && host.equals("passport.notes.example")){
							isAuthenticatePage = true;
							Message message = new Message();
							message.what = HIDE_WEBVIEW;
							myHandler.sendMessage(message);
							mWebView.loadUrl("javascript:window.login_action.login(document.getElementsByTagName('body')[0].innerHTML);");
						}
					} catch (Exception e) {
						Message msg = new Message();
						msg.what = SHOW_LOGIN_FAILED;
						myHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}

				// Any certificate error cancels the load instead of proceeding.
				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					handler.cancel();
				}
			});
		}
	}
	
	/**
	 * Swaps the account form for the web view with animations and opens the server login page for
	 * the given provider; callers pass "qq" or "sina".
	 */
	private void loginByOtherAccount(String type){
		mSelfLayout.setVisibility(View.GONE);
		mOtherLayout.setVisibility(View.VISIBLE);
		mSelfLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_out));
		mOtherLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_enter));
		mWebView.clearView();
		String url = null;
		if(null != type && !type.equals("")){
			url = "https://passport.notes.example/service/login?type="+type;
		}
		mWebView.loadUrl(url);
	}
	
	/**
	 * Bridge object called from page script, not from the UI thread, so it sends its results
	 * through `myHandler`.
	 */
	class LoginInterface {
		public void login(String html){
			// Rejects calls unless the authenticate page is loaded, as recorded by the web view
			// client.
			if (!isAuthenticatePage) {
				return;
			}
			try {
				// The page body is expected to be JSON with `token`, `userId` and `nickname`;
				// missing keys throw and count as failure.
				JSONObject json = new JSONObject(html);
				String token = json.getString("token");
				String sndaID = json.getString("userId");
				username = json.getString("nickname");
				if(null != token && !token.equals("") && null != sndaID && !sndaID.equals("")){
					Inote.instance.setUser(new User(sndaID, token));
					Message message = new Message();
					message.what = SHOW_LOGIN_SUCCESS;
					myHandler.sendMessage(message);
				}else{
					Message msg = new Message();
					msg.what = SHOW_LOGIN_FAILED;
					myHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = SHOW_LOGIN_FAILED;
				myHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created on the UI thread as the activity is built, so its messages run there and may touch
	 * views.
	 */
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SHOW_LOGIN_SUCCESS:
				sendBroadcast(new Intent("com.sdo.note.login"));
				loginSuccessAction();
				showToast(getString(R.string.other_accounts_login_success));
				break;
			case SHOW_LOGIN_FAILED:
				// On failure the page reloads so the user can try again.
				mWebView.reload();
				showToast(getString(R.string.other_accounts_login_failed));
				break;
			case HIDE_WEBVIEW:
				// Made invisible, not gone, while the result page is read, so the raw JSON body is
				// never shown.
				mWebView.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Exchanges the token from the password login for a user session in the background. It returns
	 * 0 if no local notes exist, 1 if some do, or `SHOW_LOGIN_FAILED` on error.
	 */
	private class LoginMaikuOA extends UserTask<String, Void, Integer> {

		@Override
		public Integer doInBackground(String... params) {
			int statusCode = 0;
			try {
				Json json = null;
				// A failed first request is retried once; if the retry also throws, the outer
				// catch reports failure.
				try {
					json = MaiKuHttpApiV3.userLoginOA(params[0]);
				} catch (Exception e) {
					json = MaiKuHttpApiV3.userLoginOA(params[0]);
					e.printStackTrace();
				}
				// The count is taken before the new user is set, so the 0-or-1 status says whether
				// notes from before this login exist.
				int count = MaiKuStorageV3
						.getNoteTotalCountWithDelete(getContentResolver());
				if (count != 0) {
					statusCode = 1;
				}
				String token = json.getString("token");
				String sndaID = json.getString("userId");
				// Cleared before the user is set; its effect lies outside this activity.
				Inote.needLock = false;
				Inote.instance.setUser(new User(sndaID, token));
				return statusCode;
			} catch (Exception e) {
				statusCode = SHOW_LOGIN_FAILED;
				e.printStackTrace();
			}

			return statusCode;
		}

		@Override
		public void onPostExecute(Integer statusCode) {
			removeDialog(DIALOG_LOADING);
			switch (statusCode) {
			case 0: // 登录成功，无本地笔记
				sendBroadcast(new Intent("com.sdo.note.login"));
				loginSuccessAction();
				break;
			case 1: // 登录成功，有本地笔记，询问是否同步
				sendBroadcast(new Intent("com.sdo.note.login"));
				// Raised before the sync dialog appears, so `onPause` can still complete the login
				// if the user leaves without answering.
				isLoginFinish = true;
				showDialog(DIALOG_UPLOAD_LOCAL);

				break;
			case SHOW_LOGIN_FAILED: // 登录失败
				showToast("登录失败,请检查您的网络");
				break;
			}
		}
	}
}
