/*
 * Drives a five-section settings list (survey, account, sync, local password, about) as the
 * delegate of a SectionListAdapter. The constructor fills in the header, attaches the adapter to
 * the list view and registers two broadcast receivers that rebuild the rows; the owner must call
 * removeReceiver before the activity goes away. Row views are built fresh from per-user
 * SharedPreferences keys each time they are asked for. Taps come back through
 * itemSelectedAtIndexPath and open activity dialogs, toggle checkboxes or start the update check.
 * The update check runs in getNewAppTask, and isUpdateCheck both blocks a second check and changes
 * the label of the last about row.
 */
package com.quararex.in.maiku.ui.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.ui.phone.WelcomeActivity;
import com.quararex.in.maiku.ui.tablet.MainMultiPaneActivity;
import com.quararex.in.maiku.util.IOUtil;
import com.quararex.in.maiku.util.NetWorkUtil;
import com.quararex.in.maiku.util.UserTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class SettingAdapter implements SectionListAdapter.SectionListAdapterAdapterDelegate
{
	/**
	 * timeList and timeListInt are parallel, so index i in the labels describes the minute value
	 * at index i in timeListInt.
	 */
	private String[] timeList;
	private int[] timeListInt;
	/**
	 * The checkbox fields hold whichever row view was built most recently. itemSelectedAtIndexPath
	 * toggles that instance.
	 */
	private CheckBox autoSyncCheckBox;
	private CheckBox syncWifiCheckBox;
	private CheckBox pwdCheckBox;
	private MainMultiPaneActivity context;
	private LayoutInflater inflater;
	private SectionListAdapter adapter;
	/**
	 * True from the start of an update check until onPostExecute, and read when the check row is
	 * built.
	 */
	private boolean isUpdateCheck;
	private TextView newAppTextView;
	/**
	 * The last toast shown, kept so showToast can cancel it before showing the next one.
	 */
	private Toast mToast;
	private BroadcastReceiver syncReceiver;
	private BroadcastReceiver settingChangeReceiver;

	public SettingAdapter(MainMultiPaneActivity _context, RelativeLayout root) {
		syncReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.mknote.sync".equals(action)) {
					int status = intent.getIntExtra("status", 0);
					// refresh once a sync has ended or failed
					if (status == 2 || status == 3) {
						adapter.notifyDataSetChanged();
					}
				}
			}

		};
		// Any broadcast with this action rebuilds every row, so changed preferences show without
		// further checks.
		settingChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				adapter.notifyDataSetChanged();
			}

		};
		context = _context;
		inflater = LayoutInflater.from(context);
		// header
		TextView navTitleView = (TextView) root
				.findViewById(R.id.nav_title_label);
		navTitleView.setText(context.getString(R.string.menu_setting));

		// list
		adapter = new SectionListAdapter();
		// The delegate is set before the adapter reaches the ListView, because the adapter asks it
		// for section and row counts.
		adapter.delegate = this;

		ListView listView = (ListView) root.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		// Taps go to the adapter's own listener, which passes them back here as index paths.
		listView.setOnItemClickListener(adapter.itemClickListener);

		timeList = context.getResources().getStringArray(R.array.bg_sync_time);
		// The values are minutes: 0 and 1440 are the first and last entries, and the label code
		// treats those two specially.
		timeListInt = new int[] { 0, 15, 30, 60, 1440 };

		// receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mknote.sync");
		// Both receivers are registered on the activity, so each must be unregistered once through
		// removeReceiver.
		context.registerReceiver(syncReceiver, intentFilter);
		IntentFilter settingChangeFilter = new IntentFilter();
		settingChangeFilter.addAction("SETTING_CONFIG_CHANGE");
		context.registerReceiver(settingChangeReceiver, settingChangeFilter);
	}

	/**
	 * Must be called exactly once per constructor call, because unregistering a receiver that is
	 * not registered throws IllegalArgumentException.
	 */
	public void removeReceiver() {
		context.unregisterReceiver(syncReceiver);
		context.unregisterReceiver(settingChangeReceiver);
	}

	@Override
	public int sectionCount() {
		return 5;
	}

	@Override
	public int rowsInSection(int section) {
		int rows = 0;
		if (section == 0) {
			rows = 1;
		} else if (section == 1) {
			rows = 1;
		} else if (section == 2) {
			rows = 3;
		} else if (section == 3) {
			// The change-password row is added only when a stored password of exactly four
			// characters exists. For example, a null value gives 1 row and "1234" gives 2.
			String pwd = getCurrentLocalPwd();
			boolean isSetPwd = (pwd != null && pwd.length() == 4) ? true
					: false;
			rows = isSetPwd ? 2 : 1;

		} else if (section == 4) {
			rows = 3;
		}
		return rows;
	}

	@Override
	public View viewForRowAtIndexPath(SectionListAdapter.IndexPath path) {
		// Every call inflates a new view with no recycling. An index path outside the handled rows
		// returns null.
		View view = null;

		if (path.section == 0) {
			view = inflater.inflate(R.layout.setting_row, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(context.getString(R.string.android_user_survey));
			text.setTypeface(Typeface.DEFAULT_BOLD);
			View v = view.findViewById(R.id.btn_sep_line);
			v.setVisibility(View.GONE);
		} else if (path.section == 1) {
			view = inflater.inflate(R.layout.setting_row, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			String accountLabel = Inote.getCurrentUser().isOffLineUser() ? context
					.getString(R.string.register_account_label) : context
					.getString(R.string.switch_account_label);
			text.setText(accountLabel);
			View v = view.findViewById(R.id.btn_sep_line);
			v.setVisibility(View.GONE);
		} else if (path.section == 2) {
			switch (path.row) {
			case 0:
			{
				view = inflater.inflate(R.layout.setting_row, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(context.getString(R.string.sync_now_action));
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);
				// The last sync time is stored per user. A value of 0 means no sync has been
				// recorded, and the detail text is left empty.
				String key = "lastSyncTime_prefix"
						+ Inote.getUserSndaID();
				long time = pref.getLong(key, 0);
				if (time != 0) {
					Date date = new Date(time);
					DateFormat dateformat = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					TextView detail = (TextView) view
							.findViewById(R.id.detailtext);
					detail.setText(dateformat.format(date));
				}

			}
				break;
			case 1:
			{
				view = inflater.inflate(R.layout.setting_row_checkbox, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(context.getString(R.string.auto_sync_conf));
				// The listener is attached after setChecked, so setting the initial state from
				// preferences does not fire it.
				autoSyncCheckBox = (CheckBox) view
						.findViewById(R.id.setting_check);
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);
				boolean isAutoSync = pref.getBoolean("auto_save", true);
				autoSyncCheckBox.setChecked(isAutoSync);
				autoSyncCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								SharedPreferences pref = PreferenceManager
										.getDefaultSharedPreferences(context);
								// The listener inverts the stored flag instead of writing
								// isChecked, so it relies on the checkbox having started equal to
								// the preference, as the setChecked above ensures.
								boolean isAutoSync = pref.getBoolean(
										"auto_save", true);
								pref.edit()
										.putBoolean("auto_save",
												!isAutoSync).commit();
							}

						});
			}
				break;
			case 2:
			{
				view = inflater.inflate(R.layout.setting_row, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(context
						.getString(R.string.auto_sync_time_interval));
				TextView detail = (TextView) view.findViewById(R.id.detailtext);
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);
				String key = "background_sync_time"
						+ Inote.getUserSndaID();
				// -1 marks an interval that was never set. The default of 60 is written back so
				// later reads see a stored value.
				int interval = pref.getInt(key, -1);
				if (interval == -1) {
					interval = 60;
					pref.edit().putInt(key, interval).commit();
				}
				// Maps the stored minutes to a label index, and a value not in timeListInt falls
				// back to index 0. For example, 30 maps to index 2.
				int position = 0;
				for (int i = 0; i < timeListInt.length; i++) {
					if (timeListInt[i] == interval) {
						position = i;
						break;
					}
				}
				// The first and last labels are shown as they are. The middle values get a minute
				// suffix, so 15 shows timeList[1] followed by the suffix.
				if (position == timeListInt.length - 1 || position == 0) {

					detail.setText(timeList[position]);
				} else {
					detail.setText(timeList[position] + "分钟");
				}
				View v = view.findViewById(R.id.btn_sep_line);
				v.setVisibility(View.GONE);
			}
				break;
			default:
				break;
			}
		} else if (path.section == 3) {
			switch (path.row) {
			case 0:
				view = inflater.inflate(R.layout.setting_row_checkbox, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(context.getString(R.string.local_pwd_label));
				pwdCheckBox = (CheckBox) view.findViewById(R.id.setting_check);
				String pwd = getCurrentLocalPwd();
				// The box shows checked exactly when rowsInSection(3) returns 2, since both use
				// the same four-character test.
				pwdCheckBox.setChecked(pwd != null && pwd.length() == 4);
				pwdCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// Checking opens password setup, or refuses it for offline users.
								// Unchecking asks the activity to open the password view in its
								// "isClose" mode.
								if (isChecked) {
									openPwdSettingHandler();
								} else {
									context.showPwdView("isClose");
								}
							}

						});
				// With no change-password row this is the last row in the section, so its
				// separator is hidden.
				if (rowsInSection(3) == 1) {
					View v = view.findViewById(R.id.btn_sep_line);
					v.setVisibility(View.GONE);
				}
				break;
			case 1:
				view = inflater.inflate(R.layout.setting_row, null);
				TextView text1 = (TextView) view.findViewById(R.id.text);
				text1.setText(context
						.getString(R.string.change_local_password_label));
				View v = view.findViewById(R.id.btn_sep_line);
				v.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		} else if (path.section == 4) {
			// All about rows share one layout. Each case only fills in text and detail.
			view = inflater.inflate(R.layout.setting_row, null);
			TextView text = (TextView) view.findViewById(R.id.text);

			switch (path.row) {
			case 0:
			{
				TextView detail = (TextView) view.findViewById(R.id.detailtext);
				text.setText(context.getString(R.string.title_main) + " ");
				detail.setText(Inote.clientVesion);
			}
				break;
			case 1:
			{
				TextView detail = (TextView) view.findViewById(R.id.detailtext);
				text.setText(context.getString(R.string.ciku_app_name));
				detail.setText(context.getString(R.string.ciku_detail_label));
			}
				break;
			case 2:
				// The last row's label follows isUpdateCheck, which checkNewAppAction and
				// onPostExecute flip around the notifyDataSetChanged calls.
				newAppTextView = text;
				if (isUpdateCheck) {
					newAppTextView.setText(context
							.getString(R.string.start_check_new_version_tip));
				} else {
					newAppTextView.setText(context
							.getString(R.string.check_new_version_btn_title));
				}
				break;
			default:
				break;
			}
		}

		return view;
	}

	@Override
	public View viewForHeaderInSection(int section) {
		View view = inflater.inflate(R.layout.setting_header, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		if (section == 0) {
			text.setText(context.getString(R.string.survey_section_title));
		} else if (section == 1) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// An empty default means the header shows only the prefix when no name is stored.
			// Offline users always see the offline label instead.
			String account = pref.getString("lastUserName", "");
			if (Inote.getCurrentUser().isOffLineUser()) {
				account = context.getString(R.string.offline_user_account);
			}
			String name = context.getString(R.string.account_prefix_label)
					+ account;
			text.setText(name);
		} else if (section == 2) {
			text.setText(context.getString(R.string.sync_setting_section_label));
		} else if (section == 3) {
			text.setText(context.getString(R.string.safe_setting_label));

		} else if (section == 4) {
			text.setText(context
					.getString(R.string.about_app_section_label));
		}
		return view;
	}

	@Override
	public void itemSelectedAtIndexPath(SectionListAdapter.IndexPath path) {
		if (path.section == 0) {
			// A result of -1 from isNetworkAvailable is treated as no network, so the feedback
			// dialog is not opened.
			if (NetWorkUtil.isNetworkAvailable(context) != -1) {
				context.showDialog(MainMultiPaneActivity.DIALOG_FEEDBACK);
			} else {
				showToast(context.getString(R.string.connection_error));
			}
		} else if (path.section == 1) {
			if (Inote.getCurrentUser().isOffLineUser()) {
				// Offline users are sent to the welcome screen and this activity is finished.
				// Signed-in users get the logout dialog.
				WelcomeActivity.show(context);
				context.finish();
			} else {
				context.showDialog(MainMultiPaneActivity.DIALOG_LOGIN_OUT);
			}
		} else if (path.section == 2) {
			if (path.row == 0) {
				Inote.instance.startSyncManual();
			} else if (path.row == 1) {
				// Toggling the checkbox fires its change listener, which updates the stored
				// auto-sync flag.
				autoSyncCheckBox.setChecked(!autoSyncCheckBox.isChecked());
			} else if (path.row == 2) {
				context.showDialog(MainMultiPaneActivity.DIALOG_SHOW_AUTO_SYNC_BG);
			} else if (path.row == 3) {
				syncWifiCheckBox.setChecked(!syncWifiCheckBox.isChecked());
			}
		} else if (path.section == 3) {
			if (path.row == 0) {
				pwdCheckBox.setChecked(!pwdCheckBox.isChecked());
			} else if (path.row == 1) {
				context.showPwdView("isSetting");
			}
		} else if (path.section == 4) {
			if (path.row == 0) {
				context.showDialog(MainMultiPaneActivity.DIALOG_ABOUT);
			} else if (path.row == 1) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://dictionary.example/android/m_index.html"));
				context.startActivity(intent);
			} else {
				checkNewAppAction();
			}

		}
	}

	private void openPwdSettingHandler() {
		// Offline users cannot set a password: a toast explains this, the welcome screen opens and
		// the checkbox is set back to unchecked.
		if (Inote.getCurrentUser().isOffLineUser()) {
			showToast(context.getString(R.string.pwd_setting_acount_limit_label));
			WelcomeActivity.show(context);
			pwdCheckBox.setChecked(false);
		} else {
			context.showPwdView("isSetting");
		}
	}

	public String getCurrentLocalPwd() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The password is stored per user, and the method returns null when that user has none.
		String userPwdKey = "key_" + Inote.getUserSndaID();
		return sharedPreferences.getString(userPwdKey, null);
	}

	public void checkNewAppAction() {
		// Ignored while a check is running. Otherwise the flag is set, the list is refreshed to
		// show the checking label, and the task starts; onPostExecute clears the flag.
		if (!isUpdateCheck) {
			boolean isnet = Inote.isConnected();
			if (!isnet) {
				showToast(context.getString(R.string.connection_error));
			} else {
				isUpdateCheck = true;
				adapter.notifyDataSetChanged();
				new getNewAppTask().execute();
			}
		}
	}

	public void showToast(String str) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, str, Toast.LENGTH_LONG);
		mToast.show();
	}

	public class getNewAppTask extends UserTask<Void, Void, Boolean> {

		@Override
		public Boolean doInBackground(Void... params) {
			boolean needUpdate = false;
			InputStream stream = null;
			try {
				String appURL = "http://api.notes.example/clientupdate.ashx?ClientType=androidpad&CurrentVersion=" + Inote.clientVesion;
				URL url = new URL(appURL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					stream = conn.getInputStream();
					XmlPullParser parserNew = Xml.newPullParser();
					parserNew.setInput(stream, "UTF-8");
					int eventType = parserNew.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							if ("UpdateResult".equals(parserNew.getName())) {
								final int size = parserNew.getAttributeCount();
								for (int i = 0; i != size; ++i) {
									String key = parserNew.getAttributeName(i);
									if ("NeedUpdate".equals(key)) {
										needUpdate = "true"
												.equals(parserNew
														.getAttributeValue(i));
									}
								}
							} else if ("FileUrl".equals(parserNew.getName())) {
								final int size = parserNew.getAttributeCount();
								for (int i = 0; i != size; ++i) {
									String key = parserNew.getAttributeName(i);
									if ("value".equals(key)) {
										Inote.needUpdateAppURL = parserNew
												.getAttributeValue(i);
									}
								}
							} else if ("CurrentVersion".equals(parserNew
									.getName())) {
								final int size = parserNew.getAttributeCount();
								for (int i = 0; i != size; ++i) {
									String key = parserNew.getAttributeName(i);
									if ("value".equals(key)) {
										Inote.newVersion = parserNew
												.getAttributeValue(i);
									}
								}
							}
							break;
						default:
							break;
						}
						eventType = parserNew.next();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The stream is opened only after a 200 response, so it may still be null here.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return needUpdate;
		}

		@Override
		public void onPostExecute(Boolean result) {
			if (result) {
				String fileName = "maikupad" + Inote.newVersion + ".apk";

				File file = IOUtil.getExternalFile("maiku/cache/.file/update/" + fileName);
				Inote.newAppPath = file.getPath();
				context.sendBroadcast(new Intent("com.sdo.note.app.update"));
			} else {
				showToast("没有发现新版本");
			}

			isUpdateCheck = false;
			adapter.notifyDataSetChanged();
		}
	}
}
