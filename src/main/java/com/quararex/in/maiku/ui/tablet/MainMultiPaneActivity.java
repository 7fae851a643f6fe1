/*
 * Runs the tablet home screen as two panes: the left pane switches between category and tag lists
 * (through the action bar tabs) or a note list, and the right pane shows a note or an empty
 * placeholder. Requests to open lists or notes go through openActivityOrFragment, and
 * onSubstituteFragmentForActivityLaunch maps each target activity class to a fragment and
 * container while toggling which left container is visible. Receivers registered in onCreate and
 * unregistered in onDestroy turn sync, update and login/logout broadcasts into toasts, list
 * reloads, the refresh button state or finishing the activity. Managed dialogs from onCreateDialog
 * handle delete, logout, share, decryption, settings, sync interval, update and feedback; the
 * note-based ones read mNote_ID, which onPrepareDialog copies from the "_id" argument. Two
 * background tasks, one fetching password-protected note content and one posting feedback, each
 * run while a progress dialog is shown and remove it when done.
 */
package com.quararex.in.maiku.ui.tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuHttpApiV3;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Feedback;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.service.SyncService;
import com.quararex.in.maiku.ui.BaseMultiPaneActivity;
import com.quararex.in.maiku.ui.CategoriesFragment;
import com.quararex.in.maiku.ui.EmptyNoteSelectFragment;
import com.quararex.in.maiku.ui.NoteViewFragment;
import com.quararex.in.maiku.ui.NotesFragment;
import com.quararex.in.maiku.ui.PwdSettingFragment;
import com.quararex.in.maiku.ui.TagsFragment;
import com.quararex.in.maiku.ui.adapter.NoteInfoAdapter;
import com.quararex.in.maiku.ui.adapter.SettingAdapter;
import com.quararex.in.maiku.ui.phone.CategorieListActivity;
import com.quararex.in.maiku.ui.phone.EmptyNoteActivity;
import com.quararex.in.maiku.ui.phone.NoteDetailActivity;
import com.quararex.in.maiku.ui.phone.NoteListActivity;
import com.quararex.in.maiku.ui.phone.PwdValidateActivity;
import com.quararex.in.maiku.ui.phone.TagListActivity;
import com.quararex.in.maiku.ui.phone.WelcomeActivity;
import com.quararex.in.maiku.util.HttpManager;
import com.quararex.in.maiku.util.MaikuDownloader;
import com.quararex.in.maiku.util.Maps;
import com.quararex.in.maiku.util.SoftWare;
import com.quararex.in.maiku.util.StringUtil;
import com.quararex.in.maiku.util.UserTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class MainMultiPaneActivity extends BaseMultiPaneActivity implements
		ActionBar.TabListener, FragmentManager.OnBackStackChangedListener {
	/**
	 * Self-reference used by anonymous listeners and receivers, where `this` would name the inner
	 * object rather than the activity.
	 */
	final MainMultiPaneActivity context = this;
	/**
	 * Dialog ids for showDialog/removeDialog and the switch in onCreateDialog; they must stay
	 * distinct. DIALOG_DELETE, DIALOG_SHARE_ALERT and DIALOG_NOTE_INFO act on whatever mNote_ID
	 * holds when they are used.
	 */
	public static final int DIALOG_DELETE = 1;
	public static final int DIALOG_LOGIN_OUT = 2;
	public static final int DIALOG_ABOUT = 3;
	public static final int DIALOG_SHARE_ALERT = 7;
	public static final int DIALOG_PWD =22;
	public static final int DIALOG_LOADING = 23;
	public static final int DIALOG_ENCRY = 24;
	public static final int DIALOG_NOTE_INFO = 25;
	public static final int DIALOG_SETTING=26;
	public static final int DIALOG_SHOW_AUTO_SYNC_BG=27;
	private static final int UPDATE_DIALOG = 28;
	public static final int DIALOG_FEEDBACK = 29;
    public static final int DIALOG_LOADING_FOR_FEEDBACK = 30;
	private FragmentManager mFragmentManager;
	/**
	 * Cached replace infos for the category and tag lists; once set, later substitution requests
	 * for that list return null, so the fragment built the first time is kept instead of being
	 * replaced.
	 */
	private FragmentReplaceInfo categoryFragmentReplaceInfo;
	private FragmentReplaceInfo tagFragmentReplaceInfo;
	/**
	 * True while the note list is shown in place of the category/tag lists; goHomeListener checks
	 * it before popping the back stack.
	 */
	private boolean isSecondLevel;
	/**
	 * Note id used by the delete, share and info dialogs; set from the "_id" dialog argument in
	 * onPrepareDialog, and left at its previous value when showDialog gets no bundle.
	 */
	public long mNote_ID;
	/**
	 * While true, onBackStackChanged ignores every change.
	 */
	private boolean mPauseBackStackWatcher;
	/**
	 * Last sync state reported by SyncServiceReceiver; it drives the busy state of the refresh
	 * button.
	 */
	private boolean mSyncing = false;
	/**
	 * Labels for the background-sync choices from a resource array; position i pairs with
	 * timeListInt[i].
	 */
	private String[] timeList;
	/**
	 * Stored values for each list position, in the same order as timeList: 0, 15, 30, 60 and 24*60
	 * = 1440. The value, not the position, is written to preferences.
	 */
	int[] timeListInt={0,15,30,60,24*60};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFragmentManager = getSupportFragmentManager();
		mFragmentManager.addOnBackStackChangedListener(this);
		
		registerReceiver(updateServiceReceiver, new IntentFilter(
				"com.sdo.note.app.update"));
		registerReceiver(syncReceiver, new IntentFilter("com.mknote.sync"));
		registerReceiver(loginFinishReceiver, new IntentFilter(
				"com.sdo.note.login"));
		setContentView(R.layout.main_activity);
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle("");
		// Tabs are added only when the bar does not already have two, so the category and tag tabs
		// are not added twice.
		if(actionBar.getTabCount()!=2){
			actionBar.addTab(actionBar.newTab()
					.setText("分类").setTabListener(this));
			actionBar.addTab(actionBar.newTab()
					.setText("标签").setTabListener(this));
		}
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		
		Inote.instance.startSync();
		timeList = context.getResources().getStringArray(R.array.bg_sync_time);
		
		// 0 is getLongExtra's default and means no note was requested. A non-zero id that matches
		// no stored note opens nothing and does not fall back to the last viewed note.
		long note_id=getIntent().getLongExtra("note_id", 0);
		if(note_id!=0){
			Note note = MaiKuStorageV3.getNoteBy_ID(note_id, getContentResolver());
			if (note != null) {
				Uri noteUri = MaikuContract.Notes.buildNoteUri(String
						.valueOf(note.get_ID()));
				Intent noteIntent = new Intent(Intent.ACTION_VIEW, noteUri);
				openActivityOrFragment(noteIntent);
			}
		}else {
			openLastViewNote();
		}
		
		// A widget search launch opens search after the note has been requested.
		String actionType=getIntent().getStringExtra("action_type");
		if("com.note.sdo.WIDGET_SEARCH".equals(actionType)){
			getActivityHelper().goSearch();
		}
		registerReceiver(finishReceiver, new IntentFilter("com.sdo.note.loginout"));	
	}

	/**
	 * Picks the last viewed note, or the last updated one when there is none, records its id in
	 * Inote.selectNoteID and opens it in the detail pane. Any exception is printed, and the detail
	 * pane then gets no note.
	 */
	private void openLastViewNote() {
		try{
			Note note = MaiKuStorageV3.getNoteBylastViewTime(getContentResolver());
			if(note==null)
				note = MaiKuStorageV3.getNoteBylastUpdate(getContentResolver());
			if (note != null) {
				Inote.selectNoteID = note.get_ID();
				Uri noteUri = MaikuContract.Notes.buildNoteUri(String
						.valueOf(note.get_ID()));
				Intent intent = new Intent(Intent.ACTION_VIEW, noteUri);
				openActivityOrFragment(intent);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			long note_id = intent.getLongExtra("note_id",0);
			
			Note note = MaiKuStorageV3.getNoteBy_ID(note_id, getContentResolver());
			
			if (note != null) {
				Uri noteUri = MaikuContract.Notes.buildNoteUri(String
						.valueOf(note.get_ID()));
				Intent openIntent = new Intent(Intent.ACTION_VIEW, noteUri);
				openActivityOrFragment(openIntent);
			}
			
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		if(Inote.checkNeedShowLockActivity()){
			PwdValidateActivity.showForLock(context);
		}
		try{
			CategoriesFragment categoriesFragment = (CategoriesFragment) getSupportFragmentManager()
					.findFragmentByTag("categories");
			if (categoriesFragment != null) {
				categoriesFragment.reloadListBySync();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	protected void onDestroy() {
		Inote.needLock=true;
		unregisterReceiver(syncReceiver);
		unregisterReceiver(updateServiceReceiver);
		unregisterReceiver(this.loginFinishReceiver);
		unregisterReceiver(finishReceiver);
		if(settingAdapter!=null)
			settingAdapter.removeReceiver();
		super.onDestroy();
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu_items, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_add_note:
			// 新建笔记
			Intent addNoteIntent = new Intent(this,
					NoteEditMultiPaneActivity.class);
			startActivity(addNoteIntent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		case R.id.menu_search:// 搜索
			getActivityHelper().goSearch();
			break;
		case R.id.menu_refresh:
			Inote.instance.startSyncManual();
			break;
		case R.id.menu_setting:
			showDialog(DIALOG_SETTING);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Turns the "status" extra into mSyncing, a toast or list reloads. Every status, including
	 * ones no case matches, ends by pushing mSyncing to the refresh button.
	 */
	private class SyncServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int result = intent.getIntExtra("status", 0);
			switch (result) {
			case SyncService.STATUS_RUNNING:
				mSyncing = true;
				Toast.makeText(context, "开始同步", Toast.LENGTH_SHORT).show();
				break;
			case SyncService.STATUS_ERROR:
				mSyncing = false;
				String errorinfo = intent.getStringExtra(Intent.EXTRA_TEXT);
				// Error text ending in "302" (an HTTP redirect status) becomes a hint to log in to
				// the Wi-Fi network. Other errors show the raw text when a connection exists, and
				// a no-network message otherwise.
				if (errorinfo != null && errorinfo.endsWith("302")) {
					errorinfo = "请检查你的wifi是否需要登录后才可以访问网络";
				} else {
					if(Inote.isConnected()){
						errorinfo = "同步完成,但有错误发生 " + errorinfo;
					}else {
						errorinfo="没有找到可用的网络连接";
					}
				}

				Toast.makeText(context, errorinfo, Toast.LENGTH_LONG).show();
				break;
			case SyncService.STATUS_FINISHED:
				mSyncing = false;
				Toast.makeText(context, "同步完成", Toast.LENGTH_SHORT).show();
				break;
			case SyncService.STATUS_CATEGORY_NEED_RELOAD:
				CategoriesFragment categoriesFragment = (CategoriesFragment) getSupportFragmentManager()
						.findFragmentByTag("categories");
				if (categoriesFragment != null) {
					categoriesFragment.reloadListBySync();
				}
				NoteViewFragment noteViewFragment = (NoteViewFragment) getSupportFragmentManager()
						.findFragmentByTag("note_detail");
				// When the detail pane exists but shows no note, the most recently updated note is
				// opened so newly synced content fills it.
				if (noteViewFragment != null) {
					if (noteViewFragment.isEmpty()) {
						Note note = MaiKuStorageV3.getNoteBylastUpdate(getContentResolver());
						if (note != null) {
							Uri noteUri = MaikuContract.Notes
									.buildNoteUri(String.valueOf(note.get_ID()));
							Intent openNoteIntent = new Intent(
									Intent.ACTION_VIEW, noteUri);
							openActivityOrFragment(openNoteIntent);
						}
					}
				}
				break;
			}
			getActivityHelper().setRefreshActionButtonCompatState(
					mSyncing);
		}
	};
	/**
	 * Shows the update dialog for every broadcast on the update action registered in onCreate.
	 */
	private class UpdateServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			showDialog(UPDATE_DIALOG);
		}
	}
	private SyncServiceReceiver syncReceiver = new SyncServiceReceiver();
	private UpdateServiceReceiver updateServiceReceiver = new UpdateServiceReceiver();
	private long selectedNoteID =0;
	@Override
	public FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(
			String activityClassName) {
		// Note list: hides both top-level lists, shows the third container, leaves tab navigation
		// and marks the second level. A new NotesFragment is created on every call.
		if (NoteListActivity.class.getName().equals(activityClassName)) {
			isSecondLevel=true;
			findViewById(R.id.fragment_container_sessions).setVisibility(View.GONE);
			findViewById(R.id.fragment_container_sessions_1).setVisibility(View.GONE);
			findViewById(R.id.fragment_container_sessions_2).setVisibility(View.VISIBLE);
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			return new FragmentReplaceInfo(NotesFragment.class,
					"notes", R.id.fragment_container_sessions_2);
		} else if (CategorieListActivity.class.getName().equals(activityClassName)) {
			findViewById(R.id.fragment_container_sessions).setVisibility(View.VISIBLE);
			findViewById(R.id.fragment_container_sessions_1).setVisibility(View.GONE);
			findViewById(R.id.fragment_container_sessions_2).setVisibility(View.GONE);
			
			if (categoryFragmentReplaceInfo != null) {
				return null;
			}
			categoryFragmentReplaceInfo = new FragmentReplaceInfo(
					CategoriesFragment.class, "categories",
					R.id.fragment_container_sessions);
			return categoryFragmentReplaceInfo;
		} else if (TagListActivity.class.getName().equals(activityClassName)) {
			findViewById(R.id.fragment_container_sessions).setVisibility(View.GONE);
			findViewById(R.id.fragment_container_sessions_1).setVisibility(View.VISIBLE);
			findViewById(R.id.fragment_container_sessions_2).setVisibility(View.GONE);
			
			if (tagFragmentReplaceInfo != null) {
				return null;
			}
			tagFragmentReplaceInfo = new FragmentReplaceInfo(TagsFragment.class,
					"tags", R.id.fragment_container_sessions_1);
			return tagFragmentReplaceInfo;
		} else if (NoteDetailActivity.class.getName().equals(activityClassName)) {
			// Detail and empty-placeholder fragments share the detail container, so opening one
			// replaces the other.
			return new FragmentReplaceInfo(NoteViewFragment.class,
					"note_detail", R.id.fragment_container_session_detail);
		} else if (EmptyNoteActivity.class.getName().equals(activityClassName)) {
			return new FragmentReplaceInfo(EmptyNoteSelectFragment.class,
					"not_select_note", R.id.fragment_container_session_detail);
		}
		return null;
	}

	@Override
	protected void onBeforeCommitReplaceFragment(FragmentManager fm,
			FragmentTransaction ft, Fragment f) {
		super.onBeforeCommitReplaceFragment(fm, ft, f);
		if (f instanceof NotesFragment) {
			mPauseBackStackWatcher = true;
			
			mPauseBackStackWatcher = false;
			ft.addToBackStack(null);
		} 
	}

	/**
	 * Closes the activity on the login broadcast; finishReceiver does the same on the logout
	 * broadcast.
	 */
	private BroadcastReceiver loginFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	private BroadcastReceiver finishReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
		
	};
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		Dialog dia = null;

		switch (id) {
		case DIALOG_DELETE:
			dia = new AlertDialog.Builder(this).setMessage("是否删除该条笔记?")
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes through the storage call and then starts a sync. If the
							// deleted note is the one on display, the detail pane switches to the
							// empty view.
							MaiKuStorageV3.deleteNoteForUpdateBy_id(getContentResolver(),
									mNote_ID);
							
							Inote.instance.startSync();
							if (Inote.selectNoteID==mNote_ID) {
								showDetailNotSelectView();
							}
						}
					}).setNegativeButton("取消", null).create();
			break;
		case DIALOG_LOGIN_OUT:
			dia = new AlertDialog.Builder(context)
					.setMessage("您确认注销该帐号?")
					.setPositiveButton("注销帐号",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									loginOutAction();
								}
							}).setNegativeButton("取消", null).create();
			break;

		case DIALOG_ABOUT: {
			final ScrollView root = (ScrollView) LayoutInflater.from(this)
					.inflate(R.layout.input_aboutus_view, null);

			TextView tv = (TextView) root.findViewById(R.id.about_text);
			tv.setText(getString(R.string.about_us));
			tv.setLinkTextColor(getResources().getColorStateList(
					R.color.label_green));
			// This intent is only probed with isIntentAvailable and never started; its type and
			// recipient decide which apps match.
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "contact@app.example" });
			// Only linkify e-mail addresses when a mail app can handle them
			if (isIntentAvailable(context, emailIntent)) {
				Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			} else {
				Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
			}
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			// Title is the app name followed by " V" and Inote.clientVesion.
			dia = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
					.setTitle(getString(R.string.app_name) + " V" + Inote.clientVesion)
					.setView(root).setPositiveButton("好", null).create();

			break;
		}

		case DIALOG_SHARE_ALERT: {

			dia = new AlertDialog.Builder(context).setMessage("请选择分享的文本格式")
					.setPositiveButton("原格式", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The note is loaded at click time, and its title and content are
							// joined by CRLF. The plain-text choice strips HTML tags from the
							// content first.
							Note note = MaiKuStorageV3.getNoteBy_ID(mNote_ID, getContentResolver());
							Browser.sendString(context, note.getTitle()
									+ "\r\n" + note.getContent());
						}
					}).setNegativeButton("纯文本",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Note note = MaiKuStorageV3.getNoteBy_ID(
											mNote_ID, getContentResolver());
									Browser.sendString(context, note.getTitle()
											+ "\r\n"
											+ StringUtil.removeHtmlTag(note
													.getContent()));
								}
							}).create();

			break;
		}
		case DIALOG_PWD:
			dia=getPasswordEditDialog();
			break;
		case DIALOG_LOADING:{
			// Cancelable spinner shown while a password-protected note loads;
			// NoteLoadContent.onPostExecute removes it.
			ProgressDialog sDia = new ProgressDialog(this);
			dia =sDia;
			sDia.setMessage(getString(R.string.sync_Decryption));

			sDia.setIndeterminate(true);
			sDia.setCancelable(true);
			}
			break;
		case DIALOG_ENCRY:
			dia = new AlertDialog.Builder(context)
            .setIcon(R.drawable.icon)
            .setTitle("提示")
            .setMessage("当前版本暂不支持加密文档")
                .setPositiveButton("好", null)
                .create();
			break;
		case DIALOG_NOTE_INFO:
			// The info list is filled for mNote_ID when the dialog is built. Because the dialog is
			// cached, onPrepareDialog refills it on later shows.
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(this)
	    	.inflate(R.layout.note_info_view, null);      
			ListView infoList=(ListView) view.findViewById(R.id.info_list);
			new NoteInfoAdapter(mNote_ID, infoList, this.getContentResolver(), context);

			dia =new AlertDialog.Builder(this).setIcon(null).setTitle(null).setView(view).create();
			break;
		case DIALOG_SETTING:
			RelativeLayout settingView = (RelativeLayout) LayoutInflater.from(this).inflate(
			R.layout.setting_main, null);
			// Kept in a field so onDestroy can call removeReceiver on it.
			settingAdapter = new SettingAdapter(context,settingView);
			dia =new AlertDialog.Builder(this).setIcon(null).setTitle(null).setView(settingView).create();
			break;
		case DIALOG_SHOW_AUTO_SYNC_BG:
			dia = new AlertDialog.Builder(context)
	        .setItems(timeList, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// The choice is stored per user under "background_sync_time" plus
	            	// Inote.getUserSndaID(). The default -1 matches no entry of timeListInt, so
	            	// the first choice always counts as a change. Example: picking position 2
	            	// stores 30 and, since 2 != 0, also starts a sync.
	            	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                   	String strKey = "background_sync_time" + Inote.getUserSndaID();
                	int select = sp.getInt(strKey, -1);                	
                	int time = timeListInt[which];
                	if (select != time) {
                		sp.edit().putInt(strKey, time).commit();
						sendBroadcast( new Intent("SETTING_CONFIG_CHANGE"));
                		// The alarm is re-armed (position 0 leaves it off); any other position also
                		// starts a sync right away.
                		Inote.instance.resetBgSyncAlarmService();
                		if (which != 0) {
                			Inote.instance.startSyncManual();
                		}
                	}
	            }
	        }).create();
			break;
		case UPDATE_DIALOG:
			// The message is formatted with Inote.newVersion when the dialog is first built. The
			// dialog is never removed, so later update broadcasts show that same text.
			dia = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
					.setTitle(R.string.alert_title)
					.setMessage(this.getString(R.string.update_app_tip, Inote.newVersion))
					.setPositiveButton(R.string.app_update_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									SoftWare sw = new SoftWare();
									MaikuDownloader.download("999", sw, context);
								}
							}).setNegativeButton(R.string.cancel, null).create();
			break;
		case DIALOG_FEEDBACK:
			// Submit returns early when checkFeedBack rejects a field. Cancel removes the dialog
			// so the next show starts blank; a successful submit also removes it in FeedbackTask,
			// while a failed one leaves the typed text in the cached dialog.
			final LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.feedback_layout, null);
			
			dia = new AlertDialog.Builder(this)
			.setTitle(R.string.android_user_survey)
			.setView(root)
			.setPositiveButton("提交", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText content = (EditText) root.findViewById(R.id.feedback_content);
					EditText contact = (EditText) root.findViewById(R.id.feedback_contact);
					Feedback feedback = new Feedback();
					feedback.setDesc(content.getText().toString());
					feedback.setEmail(contact.getText().toString());
					if(!checkFeedBack(feedback))
						return;
					
					new FeedbackTask().execute(feedback);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainMultiPaneActivity.this.removeDialog(DIALOG_FEEDBACK);
				}
			}).create();
			
			break;
		case DIALOG_LOADING_FOR_FEEDBACK:
		{
			// Cancelable spinner shown while FeedbackTask runs; its onPostExecute removes it.
			ProgressDialog sDia = new ProgressDialog(this);
			dia =sDia;
			sDia.setMessage(getString(R.string.feedback_loading_tip));

			sDia.setIndeterminate(true);
			sDia.setCancelable(true);
		}
			break;

		}

		return dia;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (args != null) {
			mNote_ID = args.getLong("_id");
		}
		
		super.onPrepareDialog(id, dialog, args);
	}
	
	/**
	 * Uses the platform fragment manager, not the support one. Removing any fragment tagged
	 * "dialog" keeps at most one password dialog showing, and adding to the back stack lets Back
	 * close it.
	 */
	public void showPwdView(String type){
		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        PwdSettingFragment.newInstance(type).show(ft, "dialog");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.isCtrlPressed()) {
			if (keyCode == KeyEvent.KEYCODE_N) {

				// 新建笔记
				Intent addNoteIntent = new Intent(this,
						NoteEditMultiPaneActivity.class);

				startActivity(addNoteIntent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
			
			if (keyCode == KeyEvent.KEYCODE_F) {
				if (getSupportFragmentManager().findFragmentByTag("note_detail")!=null)
					toggleFullScreen();
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Logs out through Inote, opens the welcome screen, then finishes this activity.
	 */
	private void loginOutAction() {
		Inote.instance.loginOut();
		WelcomeActivity.show(context);
		finish();
	}

	

	/**
	 * Hides or shows the left list pane. goHomeListener and showDetailNotSelectView bring it back
	 * when it is hidden.
	 */
	public void toggleFullScreen() {
		View mainView = findViewById(R.id.main_left_list_view);
		int visibility = mainView.getVisibility();
		visibility = (visibility == View.GONE) ? View.VISIBLE : View.GONE;
		mainView.setVisibility(visibility);

	}

	@Override
	public void onBackStackChanged() {
		if (mPauseBackStackWatcher) {
			return;
		}

		int count = mFragmentManager.getBackStackEntryCount();
		if (count == 0) {
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			getActionBar().setTitle("");
			getActivityHelper().setupHomeActivity();
		}
	}
	
	/**
	 * Home first reveals a hidden left pane. Only when the pane is visible and the note list is
	 * showing does it pop back to the top level and restore the tabs.
	 */
	public void goHomeListener(){
		View mainView = findViewById(R.id.main_left_list_view);
		if(mainView.getVisibility()==View.GONE){
			mainView.setVisibility(View.VISIBLE);
		}else if(isSecondLevel){
			isSecondLevel=false;
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			mFragmentManager.popBackStack();
			getActionBar().setTitle("");
			getActivityHelper().setupHomeActivity();
		}
	}
	
	/**
	 * A non-empty password shows the loading dialog, clears the field so the cached dialog opens
	 * blank next time, and starts NoteLoadContent. Empty input only shows the error toast.
	 */
	private Dialog getPasswordEditDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.passworddialog ,null);
		DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText passwordEditText =  (EditText)view.findViewById(R.id.passwordEditText);
				String pwd = passwordEditText.getText().toString();
				if(StringUtil.hasText(pwd)){
					showDialog(DIALOG_LOADING);
					passwordEditText.setText("");
					new MainMultiPaneActivity.NoteLoadContent().execute(pwd);
				}else {
					Toast.makeText(context, getString(R.string.note_pwd_error),Toast.LENGTH_LONG).show();
				}
			}
		};
		
		return new AlertDialog.Builder(this)
				.setView(view)
				.setPositiveButton("解密", dialogClick)
				.setNegativeButton("取消", null).create();
	}
	
	/**
	 * Fetches the content of the note Inote.selectNoteRID on a background thread with the given
	 * password; an exception or null content yields a null map, which means failure. On success,
	 * note Inote.selectNoteID is reopened with "pwd" and "content" extras carrying the fetched
	 * text.
	 */
	private class NoteLoadContent extends UserTask<String, Void, Map<String,String>> {
		
		
		@Override
		public Map<String,String> doInBackground(String... params) {
			Map<String,String> reMap=null;
			try {
				String pwd = params[0];
				String content=null;
				try{
					content = MaiKuHttpApiV3.getNoteContentByPwd(Inote.selectNoteRID, pwd);
					}catch (Exception e) {
						e.printStackTrace();
			}
				if(content!=null){
					reMap = Maps.newHashMap();
					reMap.put("pwd", pwd);
					reMap.put("content", content);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return reMap;
		}

		@Override
		public void onPostExecute(Map<String,String> result) {
			removeDialog(DIALOG_LOADING);
			if(result==null){
				Toast.makeText(context, getString(R.string.note_pwd_error),Toast.LENGTH_LONG).show();
			}else {
				Uri uri = MaikuContract.Notes.buildNoteUri(String.valueOf(Inote.selectNoteID));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.putExtra("pwd", result.get("pwd"));
				intent.putExtra("content", result.get("content"));
				openActivityOrFragment(intent);
			}
		}
	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
		int pos = tab.getPosition();
		switch (pos) {
		case 0: {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(MaikuContract.Categorys.CONTENT_URI);
			openActivityOrFragment(intent);
		
			break;
		}
		case 1: {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(MaikuContract.Tags.CONTENT_URI);
			openActivityOrFragment(intent);
			
			break;
		}
		case 2:{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(MaikuContract.Notes.CONTENT_URI);
			openActivityOrFragment(intent);
			
			break;
		}
		
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
	}
	
	/**
	 * A context that is not an Activity starts the screen in a new task, and the cast below fails
	 * for it; that is ignored and only the transition is skipped.
	 */
	public static void show(Context _context) {
		Intent intent = new Intent();
		intent.setClass(_context, MainMultiPaneActivity.class);
		if (!(_context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		_context.startActivity(intent);
		try{
			Activity activity = (Activity)_context;
			activity.overridePendingTransition(R.anim.fade, R.anim.hold);
		}catch (Exception e) {
			
		}
	}
	
	/**
	 * Always adds NEW_TASK and CLEAR_TOP. The "note_id" extra is read in onCreate, or in
	 * onNewIntent when the intent goes to an existing instance. For a non-Activity context the
	 * cast fails and only the transition is skipped.
	 */
	public static void show(Context _context ,long note_id) {
		Intent intent = new Intent();
		intent.setClass(_context, MainMultiPaneActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("note_id", note_id);
		_context.startActivity(intent);
		try{
			Activity activity = (Activity)_context;
			activity.overridePendingTransition(R.anim.fade, R.anim.hold);
		}catch (Exception e) {
			
		}
	}

	/**
	 * Brings back a hidden left pane, then passes an intent with the empty-view action to
	 * openActivityOrFragment for the detail pane.
	 */
	public void showDetailNotSelectView() {
		View mainView = findViewById(R.id.main_left_list_view);
		if(mainView.getVisibility()==View.GONE)
			mainView.setVisibility(View.VISIBLE);
		Intent intent = new Intent("com.inote.pad.emptyview");
		openActivityOrFragment(intent);
	}
	/**
	 * True when at least one activity matches under MATCH_DEFAULT_ONLY, meaning one that accepts
	 * CATEGORY_DEFAULT and so can receive startActivity.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (DIALOG_NOTE_INFO == id) {
			ListView infoList=	(ListView) dialog.findViewById(R.id.info_list);
			new NoteInfoAdapter(mNote_ID, infoList, this.getContentResolver(), context);
		
		}
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Checks the description first and the contact second, so only the first empty field is
	 * reported. Example: a description of "  " trims to length 0, so a toast is shown and false is
	 * returned.
	 */
	private boolean checkFeedBack(Feedback feedback) {
        String desc = feedback.getDesc();
        if(desc.trim().length() <= 0){
            showToast("意见反馈内容不能为空。");
            return false;
        }
        String contact_info = feedback.getEmail();
        if(contact_info.trim().length() <= 0){
            showToast("留下你的联系方式吧，方便我们进行回访。");
            return false;
        }
        return true;
    }
	
	/**
	 * Holds the last toast so that a new message cancels it instead of queueing behind it.
	 */
	private Toast mToast = null;
	private void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * Posts the feedback JSON as the form field "data". The results "no connected" and "submit
     * failed" mean failure. Any other result, including HttpManager's response text, counts as
     * success and removes the feedback dialog.
     */
    private class FeedbackTask extends AsyncTask<Feedback, Integer, String> {
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_LOADING_FOR_FEEDBACK);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            removeDialog(DIALOG_LOADING_FOR_FEEDBACK);
            if("no connected".equals(result)){
                showToast(getString(R.string.connection_error));
            }else if("submit failed".equals(result)){
                showToast(getString(R.string.feedback_failed_tip));
            }else{
                showToast(getString(R.string.thank_for_feedback));
                removeDialog(DIALOG_FEEDBACK);
            }
        }

        @Override
        protected String doInBackground(Feedback... params) {
            String result;
            try{
                org.json.JSONObject postdata = params[0].feedbackToJson();
                HttpPost httppost = new HttpPost("http://help.app.example/Feedback/Post");
                // A random UUID without dashes (32 hex characters) is created once, stored under
                // "UUID" in the default preferences and reused in the User-agent on later
                // submissions.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Inote.instance);
                String uuid = sharedPrefs.getString("UUID", null);
                if(uuid == null){
                	uuid = UUID.randomUUID().toString().replaceAll("-", "");
                	sharedPrefs.edit().putString("UUID", uuid).commit();
                }
                httppost.setHeader("User-agent","inote_mobile_android_Pad/"+Inote.clientVesion+"/"+uuid+"/channel=m-ap-p-x-2.2");

                ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair param = new BasicNameValuePair("data",postdata.toString());
                nvps.add(param);
                httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                result = HttpManager.executeRequest(httppost);
            }catch(JSONException e){
                e.printStackTrace();
                result = "submit failed";
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = "submit failed";
            }catch(Exception e){
                e.printStackTrace();
                // Any exception whose message is "no connected" maps to the connection-error
                // toast; other exceptions map to the failure toast.
                if("no connected".equals(e.getMessage())){
                    result = "no connected";
                }else{
                    result = "submit failed";
                }
            }
            return result;
        }

    }

	/**
	 * Set only when the settings dialog is built, so it stays null until the settings menu item is
	 * first used.
	 */
	SettingAdapter settingAdapter;

	
}
