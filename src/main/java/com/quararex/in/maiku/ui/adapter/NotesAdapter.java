/*
 * Binds each row of a notes cursor to a list item that shows the title, a content preview with
 * HTML tags removed, a highlight on the currently selected note, an attachment icon and a lock
 * icon. The constructor starts with no cursor, so the list stays empty until a cursor is supplied
 * whose columns follow the NotesQuery order. newView only inflates the row layout, while bindView
 * fills it in, caching the child views on the row's tag so that recycled rows skip the lookups.
 */
package com.quararex.in.maiku.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.util.StringUtil;

public class NotesAdapter extends CursorAdapter {

    /**
     * The index constants must match positions in PROJECTION, so inserting or reordering a column
     * means shifting every constant after it. The content column is cut down inside the query so
     * rows do not carry whole note bodies.
     */
    private interface NotesQuery {
        String[] PROJECTION = {
                "_id", // 0
                "title", // 1
                "substr(content,0,500)", // 2
                "encrypted"
        };

        int _ID = 0;

        int _TOKEN = 1;

        int TITLE = 1;

        int CONTENT = 2;

        int ENCRYPTED = 3;
    }

    private Context mContext;

    public NotesAdapter(Context context) {
        // A null cursor means the list has no rows until the owner hands the adapter a cursor.
        super(context, null);
        mContext = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the ListView adds the returned row itself.
        return inflater.inflate(R.layout.list_item_note, parent, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final NoteItem item;
        // A fresh row has no tag, so its child views are looked up once and stored in a NoteItem.
        // A recycled row reuses that holder.
        if (view.getTag() == null) {
            item = new NoteItem();
            item.title = (TextView) view.findViewById(R.id.note_title);
            item.detail = (TextView) view.findViewById(R.id.note_detail);
            item.rightItemView = view.findViewById(R.id.list_right_view);
            item.imageView = (ImageView) view.findViewById(R.id.note_attach);
            item.lockView = (ImageView) view.findViewById(R.id.note_lock);
            view.setTag(item);
        } else {
            item = (NoteItem) view.getTag();
        }
        item.title.setText(cursor.getString(NotesQuery.TITLE));
        item.detail.setText(StringUtil.removeHtmlTag(cursor
                .getString(NotesQuery.CONTENT)));
        // The row whose id equals the static selectNoteID gets the anchor background. The else
        // branch clears it so a recycled row does not keep another note's highlight.
        if (Inote.selectNoteID == cursor.getLong(NotesQuery._ID)) {
            item.rightItemView.setBackgroundDrawable(mContext.getResources()
                    .getDrawable(R.drawable.mid_ancor));
        } else {
            item.rightItemView.setBackgroundDrawable(null);
        }

        // This runs one attachment-count query for every bound row, on the thread that binds the
        // list.
        int count = MaiKuStorageV3.getAttachCountByNote_ID(cursor
                .getLong(NotesQuery._ID), mContext.getContentResolver());
        item.imageView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        // Only the exact value 1 shows the lock. INVISIBLE rather than GONE keeps the icon's space
        // so rows stay aligned.
        int flagEncrypted = cursor.getInt(NotesQuery.ENCRYPTED);
        item.lockView.setVisibility((flagEncrypted == 1) ? View.VISIBLE
                : View.INVISIBLE);
    }

    static class NoteItem {
        TextView title;

        TextView detail;

        ImageView imageView;

        ImageView lockView;
        
        View rightItemView;
    }
}
