/*
 * Shows tablet search results. It records the query as a recent suggestion and puts it in the
 * action-bar title. A NotesFragment over the search URI fills the left pane, and note-detail and
 * empty-note launches are mapped onto fragments in the right detail container. Dialogs are created
 * by integer id, and mNote_ID, set from the dialog's "_id" argument, picks the note they act on.
 * The password dialog starts NoteLoadContent, which fetches the note's content with that password
 * and, on success, opens the note view with both as extras.
 */
package com.quararex.in.maiku.ui.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuHttpApiV3;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.provider.SearchSuggestionProvider;
import com.quararex.in.maiku.ui.BaseMultiPaneActivity;
import com.quararex.in.maiku.ui.EmptyNoteSelectFragment;
import com.quararex.in.maiku.ui.NoteViewFragment;
import com.quararex.in.maiku.ui.NotesFragment;
import com.quararex.in.maiku.ui.adapter.NoteInfoAdapter;
import com.quararex.in.maiku.ui.phone.EmptyNoteActivity;
import com.quararex.in.maiku.ui.phone.NoteDetailActivity;
import com.quararex.in.maiku.util.Maps;
import com.quararex.in.maiku.util.StringUtil;
import com.quararex.in.maiku.util.UserTask;

import java.util.Map;

public class SearchMultiPaneActivity extends BaseMultiPaneActivity {
    private String mQuery;
    /**
     * Lets the anonymous listeners and the inner task reach the activity as a Context.
     */
    private SearchMultiPaneActivity context = this;
    /**
     * Ids given to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    public static final int DIALOG_DELETE = 1;
    public static final int DIALOG_SHARE_ALERT = 7;
    public static final int DIALOG_PWD = 22;
    public static final int DIALOG_LOADING = 23;
    public static final int DIALOG_NOTE_INFO = 25;
    /**
     * Set in onPrepareDialog only when arguments are passed, so a dialog shown without an "_id"
     * acts on the previous note.
     */
    public long mNote_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // The recent-query entry is saved with no second display line.
        mQuery = intent.getStringExtra(SearchManager.QUERY);
        // Kept for the recent-query suggestions the system search offers.
        new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE)
                .saveRecentQuery(mQuery, null);

        setContentView(R.layout.activity_search);
        getActivityHelper().setupActionBar(getTitle(), 0);

        // Also push the search query string up to the action bar
        final String titleText = getString(R.string.title_search_query, mQuery);
        getActivityHelper().setActionBarTitle(titleText);

        // The frame gets the id that the NotesFragment is added to, so it must be in the view tree
        // before that transaction runs.
        final FrameLayout sessionsFrame = new FrameLayout(this);
        sessionsFrame.setId(R.id.fragment_sessions);
        sessionsFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) findViewById(R.id.fragment_container_sessions)).addView(sessionsFrame);

        // A recreated activity gets its list back from the fragment manager; only a first start
        // adds one.
        final FragmentManager fm = getSupportFragmentManager();
        // A recreated activity gets its list back from the fragment manager, so only a first start
        // adds one.
        if (fm.findFragmentByTag("searchnotes") == null) {
            NotesFragment f = new NotesFragment();
            f.setArguments(getNotesFragmentArguments());
            fm.beginTransaction().add(R.id.fragment_sessions, f, "searchnotes").commit();
        }

        registerReceiver(finishReceiver, new IntentFilter("com.sdo.note.loginout"));
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    private Bundle getNotesFragmentArguments() {
        // Wraps the search URI for mQuery in a VIEW intent, converted into the fragment's
        // arguments.
        return intentToFragmentArguments(new Intent(Intent.ACTION_VIEW, MaikuContract.Notes.buildSearchUri(mQuery)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            finish();
        }
    };

    @Override
    public FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(final String activityClassName) {
        if (NoteDetailActivity.class.getName().equals(activityClassName)) {
            return new FragmentReplaceInfo(NoteViewFragment.class, "note_detail",
                    R.id.fragment_container_session_detail);
        } else if (EmptyNoteActivity.class.getName().equals(activityClassName)) {
            return new FragmentReplaceInfo(EmptyNoteSelectFragment.class, "not_select_note",
                    R.id.fragment_container_session_detail);
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
        if (args != null) {
            mNote_ID = args.getLong("_id");
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DELETE:
                dialog = new AlertDialog.Builder(this).setMessage("是否删除该条笔记?")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Marks the note deleted, then starts a sync; if it was the
                                // selected note, the detail pane falls back to the empty view.
                                MaiKuStorageV3.deleteNoteForUpdateBy_id(getContentResolver(), mNote_ID);
                                Inote.instance.startSync();
                                // 如果删除的是当前正在操作的笔记，则要重新闲置主界面demo
                                if (Inote.selectNoteID == mNote_ID) {
                                    showDetailNotSelectView();
                                }
                            }
                        }).setNegativeButton("取消", null).create();
                break;
            case DIALOG_SHARE_ALERT:
                dialog = new AlertDialog.Builder(context).setMessage("请选择分享的文本格式")
                        .setPositiveButton("原格式", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Note note = MaiKuStorageV3.getNoteBy_ID(mNote_ID, getContentResolver());
                                // Keeps the content as stored: title, CRLF, then content.
                                Browser.sendString(context, note.getTitle() + "\r\n" + note.getContent());
                            }
                        }).setNegativeButton("纯文本", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Note note = MaiKuStorageV3.getNoteBy_ID(mNote_ID, getContentResolver());
                                // Same layout, with HTML tags stripped from the content.
                                Browser.sendString(
                                        context,
                                        note.getTitle() + "\r\n"
                                                + StringUtil.removeHtmlTag(note.getContent()));
                            }
                        }).create();
                break;
            case DIALOG_PWD:
                dialog = getPasswordEditDialog();
                break;
            case DIALOG_LOADING:
                // Shown while NoteLoadContent decrypts, as on the main screen.
                ProgressDialog loading = new ProgressDialog(this);
                loading.setMessage(getString(R.string.sync_Decryption));
                loading.setIndeterminate(true);
                // The user can cancel the progress dialog; the task itself keeps running.
                loading.setCancelable(true);
                dialog = loading;
                break;
            case DIALOG_NOTE_INFO:
                // Only the constructor call with the list view and the note id matters here.
                RelativeLayout showView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.note_info_view, null);
                ListView infoListView = (ListView) showView.findViewById(R.id.info_list);
                // The adapter is built for its work on the list view; the instance is not kept.
                new NoteInfoAdapter(mNote_ID, infoListView, this.getContentResolver(), context);
                dialog = new AlertDialog.Builder(this).setIcon(null).setTitle(null).setView(showView).create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Rebuilds the adapter on each showing, because the dialog is cached and mNote_ID may have
        // changed since it was created.
        if (DIALOG_NOTE_INFO == id) {
            ListView infoListView = (ListView) dialog.findViewById(R.id.info_list);
            new NoteInfoAdapter(mNote_ID, infoListView, this.getContentResolver(), context);
        }
        super.onPrepareDialog(id, dialog);
    }

    private Dialog getPasswordEditDialog() {
        final View view = LayoutInflater.from(this).inflate(R.layout.passworddialog, null);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                EditText password = (EditText) view.findViewById(R.id.passwordEditText);
                String pwd = password.getText().toString();
                // An empty password only shows the error toast. Otherwise the field is cleared
                // before the task starts, so the cached dialog reopens empty.
                if (StringUtil.hasText(pwd)) {
                    showDialog(DIALOG_LOADING);
                    password.setText("");
                    new NoteLoadContent().execute(pwd);
                } else {
                    Toast.makeText(context, getString(R.string.note_pwd_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        return new AlertDialog.Builder(this).setView(view).setPositiveButton("解密", listener)
                .setNegativeButton("取消", null).create();
    }

    /**
     * The result is null when the server returns no content or any exception is thrown; otherwise
     * it is a map with "pwd" and "content".
     */
    private class NoteLoadContent extends UserTask<String, Void, Map<String, String>> {
        @Override
        public Map<String, String> doInBackground(String... params) {
            try {
                String pwd = params[0];
                // Looks the note up by Inote.selectNoteRID, while the success path opens
                // Inote.selectNoteID, so both must refer to the selected note.
                String content = MaiKuHttpApiV3.getNoteContentByPwd(Inote.selectNoteRID, pwd);
                if (content != null) {
                    Map<String, String> result = Maps.newHashMap();
                    result.put("pwd", pwd);
                    result.put("content", content);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Map<String, String> result) {
            // Removed rather than dismissed, so the next DIALOG_LOADING is created fresh; this
            // runs on both outcomes.
            removeDialog(DIALOG_LOADING);
            if (result == null) {
                Toast.makeText(context, getString(R.string.note_pwd_error), Toast.LENGTH_LONG).show();
            } else {
                Uri noteUri = MaikuContract.Notes.buildNoteUri(String.valueOf(Inote.selectNoteID));
                Intent intent = new Intent(Intent.ACTION_VIEW, noteUri);
                intent.putExtra("pwd", result.get("pwd"));
                intent.putExtra("content", result.get("content"));
                // The decrypted content and password go to the note view as extras.
                openActivityOrFragment(intent);
            }
        }
    }

    public void showDetailNotSelectView() {
        // Makes the list pane visible again before the empty detail view is requested through its
        // action intent.
        View mainLeft = findViewById(R.id.main_left_list_view);
        if (mainLeft.getVisibility() == View.GONE) {
            mainLeft.setVisibility(View.VISIBLE);
        }
        Intent intent = new Intent("com.inote.pad.emptyview");
        openActivityOrFragment(intent);
    }

    public void toggleFullScreen() {
        View mainLeft = findViewById(R.id.main_left_list_view);
        // Flips the list pane between shown and gone, leaving more room for the detail pane when
        // hidden.
        mainLeft.setVisibility(mainLeft.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }
}
