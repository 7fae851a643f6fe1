/*
 * Runs the tablet note editor: a NoteEditFragment fills the main container, and the category, tag,
 * attachment-list and file-selector pickers open in a popup pane instead of as separate
 * activities. currentFragmentKey names the picker now open. Asking for that same picker again
 * closes it. The back-stack listener hides the pane and resets the key once the stack is empty,
 * except while mPauseBackStackWatcher is set during a programmatic clear before a new picker
 * opens. Activity results, Ctrl+S and the back key are passed to the edit fragment.
 */
package com.quararex.in.maiku.ui.tablet;

import android.app.FragmentBreadCrumbs;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.ui.AttachsFragment;
import com.quararex.in.maiku.ui.BaseMultiPaneActivity;
import com.quararex.in.maiku.ui.CategoriesChooseFragment;
import com.quararex.in.maiku.ui.FileSelectorFragment;
import com.quararex.in.maiku.ui.NoteEditFragment;
import com.quararex.in.maiku.ui.NotesFragment;
import com.quararex.in.maiku.ui.TagsChooseFragment;
import com.quararex.in.maiku.ui.phone.AttachListActivity;
import com.quararex.in.maiku.ui.phone.CategoryChooseActivity;
import com.quararex.in.maiku.ui.phone.PwdValidateActivity;
import com.quararex.in.maiku.ui.phone.TagChooseActivity;
import com.quararex.in.maiku.util.FileSelector;

public class NoteEditMultiPaneActivity extends BaseMultiPaneActivity
		implements
			View.OnClickListener,
			FragmentManager.OnBackStackChangedListener {

	private FragmentManager mFragmentManager;
	private FragmentBreadCrumbs mFragmentBreadCrumbs;
	/**
	 * While true, onBackStackChanged returns at once, so clearing the stack cannot hide the pane
	 * or reset the key.
	 */
	private boolean mPauseBackStackWatcher = false;
	private TextView editPartTextView;
	private NoteEditFragment mNoteEditFragment;
	/**
	 * Holds "category_choose", "tag_choose", "attach_show", "fileselector_show", or "" when no
	 * picker is open; it drives both the toggle check and the breadcrumb title.
	 */
	private String currentFragmentKey = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_edit);

		mFragmentManager = getSupportFragmentManager();
		mFragmentManager.addOnBackStackChangedListener(this);
		// Set up breadcrumbs
		mFragmentBreadCrumbs = (FragmentBreadCrumbs) findViewById(R.id.breadcrumbs);
		mFragmentBreadCrumbs.setActivity(this);
		editPartTextView = (TextView) findViewById(R.id.edit_attach_textview);

		// After recreation the fragment manager already holds the restored editor, so it is looked
		// up by tag. Only a first start builds one from the launch intent, which avoids a
		// duplicate editor.
		mNoteEditFragment = (NoteEditFragment) mFragmentManager
				.findFragmentByTag("noteEdit");
		if (mNoteEditFragment == null) {
			mNoteEditFragment = new NoteEditFragment();
			mNoteEditFragment.setArguments(intentToFragmentArguments(getIntent()));
			mFragmentManager.beginTransaction()
					.add(R.id.fragment_container_map, mNoteEditFragment, "noteEdit")
					.commit();
		}

		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closePopView();
			}
		});
		// Whenever a fragment revealed, update details breadcrumbs.
		updateBreadCrumb();
		// The widget's photo or audio action runs once, not again when the activity is recreated.
		String action = savedInstanceState == null ? getIntent().getAction() : null;
		if ("com.note.sdo.WIDGET_PHOTO".equals(action)) {
			mNoteEditFragment.takeCameraPhoto(this);
		} else if ("com.note.sdo.WIDGET_AUDIO".equals(action)) {
			mNoteEditFragment.toggleRecordAudioAction();
		}
		// Finishes the activity on that broadcast; onDestroy unregisters it.
		registerReceiver(finishReceiver, new IntentFilter("com.sdo.note.loginout"));
	}

	/**
	 * The watcher is not paused here, so the last immediate pop reaches onBackStackChanged and
	 * hides the pane.
	 */
	public void closePopView() {
		currentFragmentKey = "";
		clearBackStack(mFragmentManager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Inote.checkNeedShowLockActivity()) {
			PwdValidateActivity.showForLock(this);
		}
	}

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActivityHelper().setupSubActivity();
	}

	@Override
	public FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(String activityClassName) {
		FragmentReplaceInfo fri = null;
		if (CategoryChooseActivity.class.getName().equals(activityClassName)) {
			if (currentFragmentKey.equals("category_choose")) {
				toggleHidePopView();
				return null;
			}
			currentFragmentKey = "category_choose";
		} else if (TagChooseActivity.class.getName().equals(activityClassName)) {
			if (currentFragmentKey.equals("tag_choose")) {
				toggleHidePopView();
				return null;
			}
			currentFragmentKey = "tag_choose";
		} else if (AttachListActivity.class.getName().equals(activityClassName)) {
			if (currentFragmentKey.equals("attach_show")) {
				toggleHidePopView();
				return null;
			}
			currentFragmentKey = "attach_show";
		} else if (FileSelector.class.getName().equals(activityClassName)) {
			if (currentFragmentKey.equals("fileselector_show")) {
				toggleHidePopView();
				return null;
			}
			currentFragmentKey = "fileselector_show";
		}
		// Clear all the backstack fragments, without the watcher forgetting the picker just chosen.
		mPauseBackStackWatcher = true;
		clearBackStack(mFragmentManager);
		mPauseBackStackWatcher = false;

		showHideDetailAndPan(true);
		// Runs after the key is set, so the title names the picker about to open.
		updateBreadCrumb();
		if (CategoryChooseActivity.class.getName().equals(activityClassName)) {
			fri = new FragmentReplaceInfo(CategoriesChooseFragment.class, currentFragmentKey,
					R.id.fragment_container_note_edit);
		} else if (TagChooseActivity.class.getName().equals(activityClassName)) {
			fri = new FragmentReplaceInfo(TagsChooseFragment.class, currentFragmentKey,
					R.id.fragment_container_note_edit);
		} else if (AttachListActivity.class.getName().equals(activityClassName)) {
			fri = new FragmentReplaceInfo(AttachsFragment.class, currentFragmentKey,
					R.id.fragment_container_note_edit);
		} else if (FileSelector.class.getName().equals(activityClassName)) {
			fri = new FragmentReplaceInfo(FileSelectorFragment.class, currentFragmentKey,
					R.id.fragment_container_note_edit);
		}
		return fri;
	}

	/**
	 * Hides the pane and resets the key explicitly as well, because an already empty stack fires
	 * no change event.
	 */
	public void toggleHidePopView() {
		clearBackStack(mFragmentManager);
		showHideDetailAndPan(false);
		currentFragmentKey = "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the editor, whatever the request code.
		mNoteEditFragment.onActivityResult(requestCode, resultCode, data);
	}

	public void onSimpleResultCall(Intent intent, int requestCode) {
		// Resetting the key makes the next request for the same picker open it again rather than
		// close it.
		currentFragmentKey = "";
		mNoteEditFragment.onSimpleResultCall(intent, requestCode);
	}

	@Override
	protected void onBeforeCommitReplaceFragment(FragmentManager fm, FragmentTransaction ft,
			Fragment fragment) {
		super.onBeforeCommitReplaceFragment(fm, ft, fragment);
		// Clear all the backstack fragments if this is a top-level fragment.
		if (fragment instanceof NotesFragment) {
			mPauseBackStackWatcher = true;
			// Clears with the watcher paused so the pops do not hide the pane mid-replace.
			clearBackStack(fm);
			mPauseBackStackWatcher = false;
		}
		// After replace has always add replace transaction to backstack
		ft.addToBackStack(null);
		// Every replace is pushed onto the back stack, so the back key or close button pops it and
		// the emptied stack hides the pane.
		updateBreadCrumb();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Ctrl+S saves the note; the key still goes on to super.
		if (event.isCtrlPressed()) {
			if (keyCode == KeyEvent.KEYCODE_S) {
				mNoteEditFragment.saveNoteAction();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Pops the top entry asynchronously; the change arrives later in onBackStackChanged.
		mFragmentManager.popBackStack();
	}

	private void clearBackStack(FragmentManager fm) {
		while (fm.getBackStackEntryCount() > 0) {
			// The immediate pop lowers the count synchronously, so the loop ends at zero; each pop
			// fires onBackStackChanged.
			fm.popBackStackImmediate();
		}
	}

	@Override
	public void onBackStackChanged() {
		if (mPauseBackStackWatcher) {
			return;
		}
		// Whenever a fragment revealed, update details pane. With none left, no picker is open.
		if (mFragmentManager.getBackStackEntryCount() == 0) {
			showHideDetailAndPan(false);
			currentFragmentKey = "";
		}
		updateBreadCrumb();
	}

	@Override
	public void onBackPressed() {
		// With no picker open and unsaved changes, the save alert replaces leaving. With a picker
		// open, super pops it instead.
		if (mFragmentManager.getBackStackEntryCount() == 0 && mNoteEditFragment.hasChangeHappen()) {
			mNoteEditFragment.showSaveAlert();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Shows or hides the detail pane.
	 * 
	 * @param show whether the detail pane should be visible
	 */
	private void showHideDetailAndPan(boolean show) {
		View detailPopup = findViewById(R.id.map_detail_popup);
		// Visibility is only written when it differs from the wanted state.
		if (show != (detailPopup.getVisibility() == View.VISIBLE)) {
			detailPopup.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps the key to the header text, so an empty key shows an empty title; the breadcrumb parent
	 * title is cleared each time.
	 */
	public void updateBreadCrumb() {
		CharSequence title = "";
		if (currentFragmentKey.equals("category_choose"))
			title = "修改分类";
		else if (currentFragmentKey.equals("tag_choose"))
			title = "修改标签";
		else if (currentFragmentKey.equals("attach_show"))
			title = "附件列表";
		else if (currentFragmentKey.equals("fileselector_show"))
			title = "添加文件";
		mFragmentBreadCrumbs.setParentTitle(null, null, null);
		editPartTextView.setText(title);
	}

	/**
	 * 主界面点击逻辑处理
	 */
	public void goHomeListener() {
		// Closes the editor with the fade/hold animation pair.
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}
}
