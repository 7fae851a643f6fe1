/*
 * Shows one note in a tabbed pane: a WebView renders the note's HTML with its image attachments
 * appended, and a second tab lists all attachments once any exist. reload takes the note URI from
 * the host's intent, records a view time and starts an asynchronous query, and onQueryComplete
 * hands the cursor to onNoteQueryComplete, which rewrites image sources, skips redrawing when
 * nothing changed, and posts the HTML to the WebView. A content observer, registered in onResume
 * and removed in onPause, reruns the query whenever the note's URI reports a change. Remote images
 * are cached through a single-thread executor, and tapped attachments without a local file
 * download in a background task and open when done. Menu items and header buttons route to the
 * host activity's dialogs, the edit screen or a sync.
 */
package com.quararex.in.maiku.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.ui.adapter.AttachListAdapter;
import com.quararex.in.maiku.ui.tablet.MainMultiPaneActivity;
import com.quararex.in.maiku.ui.tablet.SearchMultiPaneActivity;
import com.quararex.in.maiku.util.IOUtil;
import com.quararex.in.maiku.util.Lists;
import com.quararex.in.maiku.util.NotifyingAsyncQueryHandler;
import com.quararex.in.maiku.util.StringUtil;
import com.quararex.in.maiku.util.UIUtils;
import com.quararex.in.maiku.util.UserTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the handler's listener so that query results come back through onQueryComplete on
 * this fragment.
 */
public class NoteViewFragment extends Fragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Tab tags; the note tab is added first (index 0) and the attachment tab second (index 1),
     * which reloadAttachList relies on.
     */
    private static final String TAG_NOTE_CONTENT = "noteContent";
    private static final String TAG_ATTACH = "noteAttachs";

    private ViewGroup mRootView;

    /**
     * Row id of the note on screen, set from the cursor's _ID column; 0 means no note is loaded
     * yet and guards the menu actions, the info button and reloadAttachList.
     */
    private long mNote_ID;
    private TabHost mTabHost;
    private TextView mTitle;

    private WebView mContentWebView;
    private GridView attachListView;
    private Uri mNoteUri;
    private ContentResolver contentResolver;
    private Cursor mNoteCursor;
    private NotifyingAsyncQueryHandler mNoteHandler;

    private static final int DIALOG_DELETE = 1;
    private static final int DIALOG_SHARE_ALERT = 7;

    /**
     * Remote id of the note, used as the folder name for downloaded attachments; when it has no
     * text, DownloadAttachTask uses mNote_ID instead.
     */
    private String noteRid;

    /**
     * One worker thread, so image downloads run one after another; onDestroy shuts it down.
     */
    private ExecutorService execPool = Executors.newSingleThreadExecutor();
    /**
     * URLs already handed to execPool; checked and extended only inside the synchronized
     * addImageCacheDownload, so a URL is queued at most once per fragment.
     */
    private List<String> downloadQueue = Lists.newArrayList();
    /**
     * Every distinct http image source seen in any processed content; processContent checks each
     * against the cache on every pass, not only the current note's.
     */
    private List<String> cacheImageList = new ArrayList<String>();
    /**
     * Rids of attachments whose download is running, so a second tap shows a toast instead of
     * starting a parallel download.
     */
    private List<String> downloadAttachRidList = Lists.newArrayList();

    /**
     * Replaced wholesale by reloadAttachList and shared with the grid adapter and
     * getAttachAppendHtml.
     */
    private List<AttachFile> attachFileList = Lists.newArrayList();

    /**
     * The attachment HTML and the content hash of the last rendering; onNoteQueryComplete compares
     * against both to skip reloading an unchanged note.
     */
    private String attachHtmlPart;
    private String oldContentMD5;

    /**
     * True when the note's encrypted column is 1; then realContent is shown instead of the stored
     * content, and editing passes pwd and realContent along.
     */
    private boolean isEncryStatus = false;

    /**
     * Password and content from the intent extras; for an encrypted note the text to show arrives
     * here rather than from the cursor.
     */
    String pwd;
    String realContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the system calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        contentResolver = getActivity().getContentResolver();
    }

    /**
     * Entry point for showing a note from an intent; with no data URI nothing changes, including
     * pwd and realContent.
     */
    public void reload(Intent intent) {
        mNoteUri = intent.getData();
        if (mNoteUri != null) {
            String nId = MaikuContract.Notes.getNoteId(mNoteUri);
            // The view time is written before the query starts, so the change notification it may
            // cause simply triggers another reloadNote once the observer is registered.
            MaiKuStorageV3.updateNotelastViewTime(contentResolver, nId);
            
            pwd = intent.getStringExtra("pwd");
            realContent = intent.getStringExtra("content");

            reloadNote();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A missing URI or an id of "0" counts as empty, so no observer is registered for the
        // placeholder.
        if(!isEmpty()){
            // The true flag also delivers changes to URIs below the note's URI.
            contentResolver.registerContentObserver(mNoteUri , true, mNoteChangesObserver);
            // Attachments are read again from storage on each resume so the tab and grid match
            // what is stored now.
            reloadAttachList();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Guarded because onResume registers the observer only for a non-empty note, so it may not
        // be registered here.
        try{
            contentResolver.unregisterContentObserver(mNoteChangesObserver);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Already queued image downloads still run; later execute calls are rejected, which
        // processContent's catch absorbs.
        execPool.shutdown();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment arguments are turned into an intent so that first display and later reload
        // calls share one path.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        reload(intent);
    }

    public boolean isEmpty() {
        if (mNoteUri == null)
            return true;
        else {
            String id = MaikuContract.Notes.getNoteId(mNoteUri);
            return "0".equals(id);
        }
    }

    /**
     * The Handler binds to the thread that constructs the fragment, so onChange and the resulting
     * reloadNote run there.
     */
    private ContentObserver mNoteChangesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            reloadNote();
        }
    };

    /**
     * Called only from reload with a non-null URI. The old cursor is released from activity
     * management and closed before a new query starts.
     */
    public void reloadNote() {
        if (mNoteCursor != null) {
            getActivity().stopManagingCursor(mNoteCursor);
            mNoteCursor.close();
            mNoteCursor = null;
        }

        String id = MaikuContract.Notes.getNoteId(mNoteUri);
        // A placeholder id of "0" starts no query, so the screen keeps whatever it showed last.
        if (!"0".equals(id)) {
            mNoteHandler = new NotifyingAsyncQueryHandler(contentResolver, this);
            mNoteHandler.cancelOperation(NotesQuery._TOKEN);
            // NotesQuery._TOKEN routes the result to onNoteQueryComplete.
            mNoteHandler.startQuery(NotesQuery._TOKEN, mNoteUri, NotesQuery.PROJECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment's container attaches the returned view.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_note_detail, null);
        mTabHost = (TabHost) mRootView.findViewById(android.R.id.tabhost);
        // setup must run before addTab because this TabHost is not hosted by a TabActivity.
        mTabHost.setup();

        mTitle = (TextView)mRootView.findViewById(R.id.note_title);
        mContentWebView = (WebView)mRootView.findViewById(R.id.note_content_webview);
        // The client decides what link taps in the rendered note do; see shouldOverrideUrlLoading.
        mContentWebView.setWebViewClient(mWebViewClient);
        mContentWebView.getSettings().setBuiltInZoomControls(true);
        mContentWebView.getSettings().setSupportZoom(true);

        // Tabs are added before setTabColor, which styles each existing tab indicator.
        setupNoteTab();
        setupAttachsTab();
        setTabColor();

        mRootView.findViewById(R.id.full_screen_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                // The exact class is compared, so any host that is not SearchMultiPaneActivity is
                // cast to MainMultiPaneActivity.
                if (activity.getClass() == SearchMultiPaneActivity.class)
                    ((SearchMultiPaneActivity) activity).toggleFullScreen();
                else
                    ((MainMultiPaneActivity) activity).toggleFullScreen();
            }
        });
        mRootView.findViewById(R.id.note_info_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens until a note has been loaded.
                if (mNote_ID != 0L) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("_id", mNote_ID);

                    FragmentActivity hostActivity = getActivity();
                    if (hostActivity.getClass() == SearchMultiPaneActivity.class) {
                        SearchMultiPaneActivity activity = (SearchMultiPaneActivity) hostActivity;
                        // The id is placed on the activity before showDialog so the dialog it
                        // builds can read it, as well as from the bundle.
                        activity.mNote_ID = mNote_ID;
                        activity.showDialog(SearchMultiPaneActivity.DIALOG_NOTE_INFO, bundle);
                    }
                    else {
                        MainMultiPaneActivity activity = (MainMultiPaneActivity) hostActivity;
                        activity.mNote_ID = mNote_ID;
                        activity.showDialog(MainMultiPaneActivity.DIALOG_NOTE_INFO, bundle);
                    }

                }
            }
        });
        // The tab strip stays hidden until reloadAttachList finds at least one attachment.
        mTabHost.getTabWidget().setVisibility(View.GONE);
        return mRootView;
    }

    private void setupNoteTab() {
        mTabHost.addTab(mTabHost.newTabSpec(TAG_NOTE_CONTENT).setIndicator(buildIndicator(R.string.note_tab_title_label))
                .setContent(R.id.tab_note_content));
    }

    private void setupAttachsTab() {
        mTabHost.addTab(mTabHost.newTabSpec(TAG_ATTACH).setIndicator(buildIndicator(R.string.note_tab_attach_label))
                .setContent(R.id.tab_note_attachs));
    }

    /**
     * Inflated against the tab widget for its layout parameters but not attached (false); addTab
     * attaches it.
     */
    private View buildIndicator(int resId) {
        final TextView indicator = (TextView) getActivity().getLayoutInflater()
                .inflate(R.layout.tab_indicator,
                        (ViewGroup) mRootView.findViewById(android.R.id.tabs),
                        false);
        indicator.setText(resId);
        return indicator;
    }



    /**
     * Column order in PROJECTION must match the index constants below, e.g. CONTENT = 3 reads
     * "content" and DELETED = 12 reads "isDelete".
     */
    private interface NotesQuery {
        String[] PROJECTION = {
                "title",
                "updateTime",
                "createTime",
                "content",
                "tags",
                "cate_id",

                "password",
                "passwordHint",
                "encrypted",
                "rid",
                "checksum",
                "_id",
                "isDelete"
        };

        int TITLE = 0;
        int UPDATETIME = 1;
        int CREATETIME = 2;
        int CONTENT = 3;
        int TAGS = 4;
        int CATE_ID = 5;
        int PASSWORD = 6;
        int PASSWORDHINT = 7;
        int ENCRYPTED = 8;
        int RID = 9;
        int CHECKSUM = 10;
        int _ID = 11;
        int DELETED = 12;
        int _TOKEN = 1;
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Results that arrive after the fragment is detached are dropped and closed.
        if (getActivity() == null) {
            if (cursor != null)
                cursor.close();
            return;
        }
        if (token == NotesQuery._TOKEN) {
            onNoteQueryComplete(cursor);
        } else {
            cursor.close();
        }
    }

    private void onNoteQueryComplete(Cursor cursor) {
        // A detached fragment drops the result here too.
        if (cursor == null || getActivity() == null)
            return;

        if (mNoteCursor != null) {
            getActivity().stopManagingCursor(mNoteCursor);
            mNoteCursor.close();
            mNoteCursor = null;
        }

        // From here the activity manages this cursor until the next one replaces it.
        mNoteCursor = cursor;
        getActivity().startManagingCursor(mNoteCursor);

        // An empty cursor leaves the previous rendering on screen.
        if (cursor.moveToFirst()) {
            int deleted = cursor.getInt(NotesQuery.DELETED);
            // A note flagged deleted leaves the previous rendering on screen.
            if (deleted == 1)
                return;

            int encrypted = cursor.getInt(NotesQuery.ENCRYPTED);

            isEncryStatus = encrypted == 1;

            String title = cursor.getString(NotesQuery.TITLE);

            long noteId = cursor.getLong(NotesQuery._ID);
            // Compared before mNote_ID is overwritten, so it tells whether this result is for the
            // note already shown.
            boolean isSameNote = (mNote_ID == noteId);
            mNote_ID = noteId;

            // mNoteCursor is the same cursor assigned above, already at the first row.
            noteRid = mNoteCursor.getString(NotesQuery.RID);

            String content;
            if (isEncryStatus){
            	content = realContent;
            }
            else{
            	 content = cursor.getString(NotesQuery.CONTENT);
            }
           
            // processContent turns null or blank text into "", so the hash and length checks below
            // never see null.
            content = processContent(content);
            String tempMD5 = StringUtil.md5(content);

            // Runs after mNote_ID is set, since it reads attachments by that id, and before
            // getAttachAppendHtml, which reads the list it refreshes.
            reloadAttachList();

            StringBuilder attachBody = getAttachAppendHtml(content);
            String stringAttachHtml = attachBody.toString();

            // When the observer fires for the same note and neither the content hash nor the
            // attachment HTML changed, the title and WebView are left untouched.
            if (isSameNote && stringAttachHtml.equals(attachHtmlPart) && tempMD5.equals(oldContentMD5)) {
                return;
            }
            
            mTitle.setText(title);
            attachHtmlPart = stringAttachHtml;
            oldContentMD5 = tempMD5;
            int fontSize = 16;

            // The break separates attachments from content only when there is content; an empty
            // note starts with the images.
            if (content.length() > 0)
                stringAttachHtml = "<br />" + stringAttachHtml;

            String html;
            // Content holding a table is loaded as is, without the styled wrapper, with the
            // attachment HTML appended at its end.
            if (content.contains("<table"))
            {
                if(stringAttachHtml.length() > 0)
                    content += stringAttachHtml;
                html = content;
                mContentWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so the load runs on the WebView's thread after the current work;
                        // the about:blank base URL is what relative links resolve against.
                        mContentWebView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
                    }
                });
            } else {
                // Placeholders in order: font family, font size in px, body width, image max
                // width, content, attachment HTML; with fontSize 16 the body rule reads
                // "font-size: 16px".
                final String formatString = "<html><meta name='viewport' content='width=device-width,initial-scale=1.0' /> \n" +
                        "<meta name='format-detection' />" +
                        "<head> \n" +
                        "<style type=\"text/css\"> \n" +
                        "body {font-family: %s; font-size: %dpx;line-height:1.2;width:%s;color:#333333;}\n" +
                        "img {max-width:%s}\n" +
                        "html, body, form, fieldset, p, div, h1, h2, h3, h4, h5, h6 {-webkit-text-size-adjust:none;} </style> \n" +
                        "</head> \n" +
                        "<body>%s%s</body></html>";
                html = String.format(formatString, "\"Arial,Helvetica,San-serif\"", fontSize, "100%", "100%", content, stringAttachHtml);
                mContentWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mContentWebView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
                    }
                });
            }
        }
    }

    /**
     * Builds one link per image attachment whose lowercased name ends in png, jpg, jpeg or bmp and
     * whose local file exists and is not empty; the check has no dot, so a name like "xpng" also
     * matches. For an attachment with id 42 the link is 'attach:42', which
     * shouldOverrideUrlLoading opens.
     */
    private StringBuilder getAttachAppendHtml(String content) {
        StringBuilder stringBuilder = new StringBuilder();
        for (AttachFile attachFile: attachFileList){
            String name = attachFile.getFileName();
            if (name != null){
                name = name.toLowerCase();
                File file = attachFile.getFile();
                if ((name.endsWith("png") || name.endsWith("jpg") || name.endsWith("jpeg")|| name.endsWith("bmp"))
                        && file != null && file.exists() && file.length() > 0) {
                    String fileDownPath = attachFile.getFileDownPath();
                    if (fileDownPath != null && content.contains(fileDownPath)) {
                        continue; //already referenced in the content
                    }
                    stringBuilder.append("<a href='attach:").append(attachFile.getId()).append("'>")
                            .append("<img style='max-width:100%' src='file://").append(file.getPath()).append("' />")
                            .append("<a/>").append("<br/><br/>");
                }

            }
        }
        return stringBuilder;
    }

    private void reloadAttachList() {
        // Without a loaded note the tab and grid keep their current state.
        if (mNote_ID != 0L ) {
            List<AttachFile> attachFiles = MaiKuStorageV3.getAttachFileList(mNote_ID, contentResolver);
            int attachCount = attachFiles.size();
            attachFileList = attachFiles;
            if (attachCount > 0){
                mTabHost.getTabWidget().setVisibility(View.VISIBLE);
                // The adapter is created the first time attachments exist; later passes reuse it
                // and only swap its list.
                if(attachListView == null) {
                    attachListView = (GridView) mRootView.findViewById(R.id.attachList);
                    AttachListAdapter attachListAdapter = new AttachListAdapter(getActivity());
                    attachListAdapter.isEdit = false;
                    attachListAdapter.setAttachFileList(attachFileList);
                    attachListView.setAdapter(attachListAdapter);
                    attachListView.setOnItemClickListener(onAttachItemClickListener);
                }
                else{
                    AttachListAdapter attachListAdapter = (AttachListAdapter) attachListView.getAdapter();
                    attachListAdapter.setAttachFileList(attachFileList);
                    attachListAdapter.notifyDataSetChanged();
                }

                // Child 1 is the attachment tab added by setupAttachsTab; its label ends with the
                // count in parentheses, e.g. "(3)" for three attachments.
                TextView attachLabel = (TextView)mTabHost.getTabWidget().getChildTabViewAt(1);
                attachLabel.setText("附件(" + attachCount + ")");
            }
            else {
                mTabHost.getTabWidget().setVisibility(View.GONE);
                // With no attachments the strip is hidden and the note tab is made current, so the
                // hidden grid cannot stay selected.
                mTabHost.setCurrentTab(0);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.note_detail_menu_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the four items handled here; any other item is passed to the superclass.
        boolean handle = true;
        switch (item.getItemId()) {
            case R.id.menu_edit_note: {
                if (mNote_ID != 0L) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), UIUtils.getNoteEditActivityClass(getActivity()));
                    intent.putExtra("id", mNote_ID);
                    // An encrypted note sends its password and its shown content so the edit
                    // screen does not depend on the stored text.
                    if (isEncryStatus) {
                        intent.putExtra("pwd", pwd);
                        intent.putExtra("content", realContent);
                    }
                    startActivity(intent);
                    // Must follow startActivity to replace that transition's animation.
                    getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                }
                break;
            }
            case R.id.menu_refresh: {
                // Starts a sync; any note change it writes reaches this screen through the content
                // observer.
                Inote.instance.startSync();
                break;
            }
            case R.id.menu_delete: {
                if (mNote_ID != 0L) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("_id", mNote_ID);
                    // The host activity owns the dialog; id 1 is delete, and 7 below is the share
                    // alert, each receiving the note id in the bundle.
                    getActivity().showDialog(DIALOG_DELETE, bundle);
                }
                break;
            }
            case R.id.menu_share: {
                if (mNote_ID != 0L) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("_id", mNote_ID);
                    getActivity().showDialog(DIALOG_SHARE_ALERT, bundle);
                }
                break;
            }

            default:
                handle = super.onOptionsItemSelected(item);
        }
        return handle;
    }

    /**
     * Returns "" for null or blank input; otherwise appends the auth token to matching image URLs
     * and swaps cached http images for local files.
     */
    private String processContent(String content) {
        if (content == null || content.trim().length() == 0)
            return "";
        // The matcher runs on the original content, so the URLs it collects never include the auth
        // suffix added below.
        Pattern pt = Pattern.compile("src=\"(http://[^\"]+)\"", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pt.matcher(content);
        // Appends the user token as an auth query parameter to images on the hosts this pattern
        // names, its dots matched as dots.
        String processedContent = content.replaceAll("src=\"(http://files\\.\\w+\\.sdo\\.com/[^\"]+)\"", "src=\"$1?auth="+ Inote.getUserToken() +"\"");

        // Group 1 is the URL without its quotes; duplicates are kept out of cacheImageList.
        while (matcher.find()) {
            String src = matcher.group(1);
            if (!cacheImageList.contains(src))
                cacheImageList.add(src);
        }

        // For each known URL, a null cache name queues a download; a name with text replaces every
        // occurrence of the URL with the local cache file.
        for (String url : cacheImageList) {
            // Starts as "", so an exception or a null lookup leaves the content unchanged for that
            // URL.
            String cacheUrl = "";
            try {
                cacheUrl = IOUtil.getFileNameFromCacheFolder(url);
                if (cacheUrl == null)
                    addImageCacheDownload(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (StringUtil.hasText(cacheUrl)) {
                processedContent = processedContent.replace(url, "file:///sdcard/maiku/cache/.image/" + cacheUrl);
            }
        }

        return processedContent;
    }

    /**
     * Casting each child to TextView holds because buildIndicator inflates the tab indicators as
     * TextViews.
     */
    public void setTabColor() {
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i);
            tv.setTextColor(Color.parseColor("#000000"));
        }

        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            mTabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tab_bg));
            mTabHost.getTabWidget().getChildAt(i).setPadding(20, 0, 20, 0);
        }
        mTabHost.getTabWidget().setPadding(32, 0, 0, 0);
    }

    /**
     * Synchronized on the fragment so the check and add on downloadQueue happen together; the
     * cache is checked again since the file may have arrived after processContent looked.
     */
    private synchronized void addImageCacheDownload(final String url) throws Exception {
        if (!downloadQueue.contains(url)) {
            String code = IOUtil.getFileNameFromCacheFolder(url);
            if (!StringUtil.hasText(code)) {
                downloadQueue.add(url);
                execPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                           // Runs on the executor's thread; a failure is only logged and the URL
                           // stays in downloadQueue.
                           IOUtil.saveImageFileTo2CacheFolder(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Downloads one attachment off the main thread and returns its local path, or null when
     * offline or on any failure.
     */
    private class DownloadAttachTask extends UserTask<AttachFile, Void, String> {
        /** The attachment's rid, taken off downloadAttachRidList when the download ends. */
        private String rid;

        @Override
        public String doInBackground(AttachFile... params) {
            String filePath = null;
            try {
                // Read first so onPostExecute can remove the rid even when a later step fails.
                rid = params[0].getRid();
                // When offline the path stays null and onPostExecute shows the failure toast.
                if (Inote.isConnected()) {
                    AttachFile attachFile = params[0];
                    if (attachFile != null) {
                        String folderName = noteRid;
                        if(!StringUtil.hasText(folderName)) {
                            folderName = String.valueOf(mNote_ID);
                        }
                        String fileName = attachFile.getFileName();
                        // Saved under a folder named after noteRid, or mNote_ID when noteRid has
                        // no text.
                        filePath = IOUtil.saveAttachFile2CacheFolder(attachFile.getFileDownPath(), fileName, folderName, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return filePath;
        }

        @Override
        public void onPostExecute(String result) {
            // Ended either way: a failed download can be tapped again.
            downloadAttachRidList.remove(rid);
            if (result != null) {
                File file = new File(result);
                // The grid is refreshed after opening so the item reflects its downloaded file.
                Inote.instance.openAttachFile(file);
                AttachListAdapter attachListAdapter = (AttachListAdapter) attachListView.getAdapter();
                attachListAdapter.notifyDataSetChanged();
            } else {
                // The app context, since the user may have left the note meanwhile.
                Toast.makeText(
                        Inote.instance,
                        "下载失败,请检查您的网络状况是否正常", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Most overrides just call super; every URL load is intercepted, so the WebView itself never
     * navigates.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel links open the dialer and mailto links a view intent; http and https taps do
            // nothing.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("attach:")) {
                // "attach:42" splits into "attach" and "42"; a bad number, a missing row or an
                // open failure is swallowed and nothing opens.
                String[] sp = url.split(":");
                if (sp.length == 2) {
                    try {
                        long attachId = Long.parseLong(sp[1]);
                        AttachFile attachFile = MaiKuStorageV3.getAttachFileBy_id(attachId, contentResolver);
                        if (attachFile != null) {
                            Inote.instance.openAttachFile(attachFile.getFile());
                        }
                    } catch (Exception e) {

                    }
                }
            } else if (url.startsWith("http:")) {

            } else if (url.startsWith("https:")) {

            }
            // Returning true means the WebView does not load the URL itself in any case.
            return true;
        }

    };
    
    /**
     * Opens an attachment that has a local file; otherwise starts its download, keyed by rid.
     */
    private AdapterView.OnItemClickListener onAttachItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            AttachFile attachFile = (AttachFile)adapterView.getAdapter().getItem(position);

            File path = attachFile.getFile();
            if (path != null && path.exists()) {
                Inote.instance.openAttachFile(path);
            } else {
                String rid = attachFile.getRid();
                // An attachment without a rid cannot be downloaded, so the tap does nothing.
                if (rid != null) {
                    if (downloadAttachRidList.contains(rid)) {
                        Toast.makeText(getActivity(), "此文件正在下载中...", Toast.LENGTH_SHORT).show();
                    } else {
                        downloadAttachRidList.add(rid);
                        DownloadAttachTask downloadAttachTask = new DownloadAttachTask();
                        downloadAttachTask.execute(attachFile);
                        Toast.makeText(getActivity(), "开始下载", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
}
