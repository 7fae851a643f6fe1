/*
 * Lists the attachments of one note in a grid and opens the one tapped. onCreate takes the note's
 * id and rid from the arguments and builds the attachment URI. onCreateView starts an asynchronous
 * query whose cursor reaches onAttachQueryComplete through onQueryComplete, which turns each row
 * into an AttachFile and fills or refreshes the AttachListAdapter. While the fragment is resumed,
 * a ContentObserver requeries that cursor on every change and sends it back through the same
 * method. A tap opens the local file, picking a drawing editor by file name, or else runs
 * DownloadAttachTask and opens the file after the download.
 */
package com.quararex.in.maiku.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.ui.adapter.AttachListAdapter;
import com.quararex.in.maiku.ui.phone.DrawNoteActivity;
import com.quararex.in.maiku.ui.phone.drawpen.DrawActivity;
import com.quararex.in.maiku.ui.phone.drawpen.PenActivity;
import com.quararex.in.maiku.ui.tablet.NoteEditMultiPaneActivity;
import com.quararex.in.maiku.util.IOUtil;
import com.quararex.in.maiku.util.Lists;
import com.quararex.in.maiku.util.NotifyingAsyncQueryHandler;
import com.quararex.in.maiku.util.StringUtil;
import com.quararex.in.maiku.util.UserTask;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AttachsFragment extends Fragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    private GridView attachListView;

    /**
     * The latest attachment result, managed by the activity; it is replaced on each query result
     * and requeried in place by the observer.
     */
    private Cursor mAttachCursor;

    private Cursor mCursor;

    /**
     * Built in onCreate, so onCreate must run before the query in onCreateView and the observer
     * registration in onResume.
     */
    private Uri mAttachUri;

    private long noteId;

    private String noteRid;

    /**
     * The item tapped last. DownloadAttachTask copies it when constructed, so a download keeps its
     * own item.
     */
    private AttachFile selectAttachFile;

    /**
     * Parses the uploadTime column; a value in any other pattern is logged and leaves the upload
     * time unset.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.CHINA);

    /**
     * The Handler is created with the fragment on the main thread, so onChange runs there and may
     * touch the grid; the requeried cursor is rebuilt into a full new list.
     */
    private ContentObserver mAttachChangesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (mAttachCursor != null) {
                mAttachCursor.requery();
                onAttachQueryComplete(mAttachCursor);
            }
        }
    };

    /**
     * The index constants must match the position of each column in PROJECTION.
     */
    private interface AttchsQuery {
        String[] PROJECTION = {
                "filename",
                "filepath",
                "filesize",
                "uploadTime",
                "note_id",
                "_id"
        };

        int NAME = 0;

        int PATH = 1;

        int SIZE = 2;

        int TIME = 3;

        int NOTE_ID = 4;

        int ID = 5;

        /**
         * Marks this query in onQueryComplete; a result with any other token is closed unread.
         */
        int _TOKEN = 0x2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are turned back into an Intent; its "rid" and "_id" extras identify the
        // note, and getLong gives 0 when "_id" is absent.
        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        final Bundle bundle = intent.getExtras();
        noteRid = bundle.getString("rid");
        noteId = bundle.getLong("_id");
        mAttachUri = MaikuContract.Notes.buildAttachByNoteIDUri(String.valueOf(noteId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout params are set here to make the view fill its
        // container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.note_detail_attachlist,null);
        attachListView = (GridView) rootView.findViewById(R.id.attachList);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A new query runs each time the view is created, so a recreated grid gets a fresh cursor.
        reloadFromArguments(getArguments());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyForDescendants is true, so changes to URIs below mAttachUri also trigger a
        // refresh; nothing is observed between onPause and onResume.
        getActivity().getContentResolver().registerContentObserver(mAttachUri, true,
                mAttachChangesObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mAttachChangesObserver);
    }

    /**
     * Queries mAttachUri fixed in onCreate; the Bundle parameter itself is not read.
     */
    public void reloadFromArguments(Bundle arguments) {
        // Teardown from previous arguments
        if (mCursor != null) {
            getActivity().stopManagingCursor(mCursor);
            mCursor = null;
        }
        final ContentResolver resolver = getActivity().getContentResolver();
        // A new handler per call; its result comes back to this fragment as AsyncQueryListener.
        NotifyingAsyncQueryHandler attachHandler = new NotifyingAsyncQueryHandler(resolver, this);
        attachHandler.startQuery(AttchsQuery._TOKEN, mAttachUri, AttchsQuery.PROJECTION);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The result can arrive after the fragment is detached. getActivity() is then null and the
        // result is dropped and closed.
        if (getActivity() == null) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        if (token == AttchsQuery._TOKEN) {
            onAttachQueryComplete(cursor);
        } else {
            cursor.close();
        }
    }

    /**
     * The old cursor is released from management before the new one is taken. When the observer
     * passes the same requeried cursor, it is simply managed again.
     */
    private void onAttachQueryComplete(Cursor cursor) {
        if (mAttachCursor != null) {
            getActivity().stopManagingCursor(mAttachCursor);
            mAttachCursor = null;
        }
        mAttachCursor = cursor;
        getActivity().startManagingCursor(mAttachCursor);
        // An empty first result leaves the grid without an adapter; a later one empties it.
        if (cursor.moveToFirst() || attachListView.getAdapter() != null) {
            // A new list is built for every result, so removed rows disappear instead of piling
            // up.
            final List<AttachFile> attachFileList = Lists.newArrayList();
            if (mAttachCursor.moveToFirst()) {
                do {
                    AttachFile attachFile = new AttachFile();
                    attachFile.setFileName(mAttachCursor.getString(AttchsQuery.NAME));
                    // A bad time string only skips the upload time; the row is still added.
                    try {
                        attachFile
                                .setUploadTime(dateFormat.parse(mAttachCursor
                                        .getString(AttchsQuery.TIME)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    attachFile.setFileDownPath(mAttachCursor.getString(AttchsQuery.PATH));
                    attachFile.setNote_id(mAttachCursor.getLong(AttchsQuery.NOTE_ID));
                    attachFile.setId(mAttachCursor.getLong(AttchsQuery.ID));
                    attachFile.setFileSize(mAttachCursor.getLong(AttchsQuery.SIZE));
                    // Every row gets the same rid, the one of the note named in the arguments.
                    attachFile.setNoteRid(noteRid);
                    attachFileList.add(attachFile);
                } while (mAttachCursor.moveToNext());
            }
            // The first non-empty result creates the adapter and click listener; later results
            // swap the list and redraw, including an empty one that clears the grid.
            if (attachListView.getAdapter() == null) {
                AttachListAdapter adapter = new AttachListAdapter(getActivity());
                adapter.setAttachFileList(attachFileList);
                attachListView.setAdapter(adapter);
                attachListView.setOnItemClickListener(onAttachItemClickListener);
            } else {
                AttachListAdapter adapter = (AttachListAdapter) attachListView.getAdapter();
                adapter.setAttachFileList(attachFileList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AdapterView.OnItemClickListener onAttachItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AttachFile attachFile = (AttachFile) parent.getAdapter().getItem(position);
            selectAttachFile = attachFile;
            // A null or missing file means the attachment has not been downloaded yet, which sends
            // the tap to the else branch.
            File file = attachFile.getFile();
            if (file != null && file.exists()) {
                String fileName = file.getName();
                // Both prefix and suffix must match; "pen.png" fails the suffix test and goes to
                // Inote.
                if (fileName != null && fileName.startsWith("pen") && fileName.endsWith(".pen")) {
                    DrawNoteActivity.show4Edit(getActivity(), noteId,
                            selectAttachFile.getId(), file.getPath());
                    NoteEditMultiPaneActivity noteEditMultiPaneActivity = (NoteEditMultiPaneActivity) getActivity();
                    noteEditMultiPaneActivity.closePopView();
                } else if (fileName != null && fileName.startsWith("scrawl_")
                        && fileName.endsWith(".scrawl")) {
                    DrawActivity.show4Edit(getActivity(), noteId, selectAttachFile.getId(),
                            file.getPath());
                    NoteEditMultiPaneActivity noteEditMultiPaneActivity = (NoteEditMultiPaneActivity) getActivity();
                    noteEditMultiPaneActivity.closePopView();
                } else if (fileName != null && fileName.startsWith("hw_")
                        && fileName.endsWith(".hw")) {
                    PenActivity.show4Edit(getActivity(), noteId, selectAttachFile.getId(),
                            file.getPath());
                    NoteEditMultiPaneActivity noteEditMultiPaneActivity = (NoteEditMultiPaneActivity) getActivity();
                    noteEditMultiPaneActivity.closePopView();
                } else {
                    Inote.instance.openAttachFile(file);
                }
            } else {
                // No local file yet, so download it and open it in onPostExecute. The task keeps
                // the tapped item, which a second tap before completion doesn't change.
                DownloadAttachTask downloadAttachTask = new DownloadAttachTask();
                downloadAttachTask.execute(selectAttachFile);
                Toast.makeText(getActivity(), "开始下载", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Downloads one attachment off the main thread and opens it on success, with the same name
     * routing as the click listener.
     */
    private class DownloadAttachTask extends UserTask<AttachFile, Void, String> {
        /** The item tapped for this download, whatever is tapped after it. */
        private final AttachFile selectAttachFile = AttachsFragment.this.selectAttachFile;

        @Override
        public String doInBackground(AttachFile... params) {
            try {
                if (Inote.isConnected()) {
                    AttachFile attach = params[0];
                    if (attach != null) {
                        String folderName;
                        // The cache folder is the note's rid when it has text, else its numeric
                        // id: an empty rid with note id 42 gives folder "42".
                        if (StringUtil.hasText(noteRid)) {
                            folderName = noteRid;
                        } else {
                            folderName = String.valueOf(noteId);
                        }
                        String fileName = attach.getFileName();
                        // The path returned here is what onPostExecute opens.
                        return IOUtil.saveAttachFile2CacheFolder(attach.getFileDownPath(), fileName,
                                folderName, true);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String pathString) {
            if (pathString != null) {
                File file = new File(pathString);
                // Storing the file on the item makes a later tap on it open the local copy instead
                // of downloading again.
                selectAttachFile.setFile(file);
                if (file != null && file.exists()) {
                    String fileName = file.getName();
                    if (fileName != null && fileName.startsWith("pen") && fileName.endsWith(".pen")) {
                        DrawNoteActivity.show4Edit(getActivity(), noteId,
                                selectAttachFile.getId(), file.getPath());
                        NoteEditMultiPaneActivity noteEditMultiPaneActivity = (NoteEditMultiPaneActivity) getActivity();
                        noteEditMultiPaneActivity.closePopView();
                        AttachListAdapter adapter = (AttachListAdapter) attachListView.getAdapter();
                        // Redraws the grid so the item shows its downloaded state before
                        // returning.
                        adapter.notifyDataSetChanged();
                        return;
                    } else if (fileName != null && fileName.startsWith("scrawl_")
                            && fileName.endsWith(".scrawl")) {
                        DrawActivity.show4Edit(getActivity(), noteId, selectAttachFile.getId(),
                                file.getPath());
                        NoteEditMultiPaneActivity noteEditMultiPaneActivity = (NoteEditMultiPaneActivity) getActivity();
                        noteEditMultiPaneActivity.closePopView();
                        AttachListAdapter adapter = (AttachListAdapter) attachListView.getAdapter();
                        adapter.notifyDataSetChanged();
                        return;
                    } else if (fileName != null && fileName.startsWith("hw_")
                            && fileName.endsWith(".hw")) {
                        PenActivity.show4Edit(getActivity(), noteId, selectAttachFile.getId(),
                                file.getPath());
                        NoteEditMultiPaneActivity noteEditMultiPaneActivity = (NoteEditMultiPaneActivity) getActivity();
                        noteEditMultiPaneActivity.closePopView();
                        AttachListAdapter adapter = (AttachListAdapter) attachListView.getAdapter();
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                // Reached for names that match no editor, and also when the returned path does not
                // exist on disk.
                Inote.instance.openAttachFile(file);
                AttachListAdapter adapter = (AttachListAdapter) attachListView.getAdapter();
                adapter.notifyDataSetChanged();
            } else {
                // A null path from doInBackground covers offline, a missing item and a failed save
                // alike.
                Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_LONG).show();
            }
        }
    }
}
