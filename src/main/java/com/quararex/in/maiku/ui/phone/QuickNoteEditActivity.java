/*
 * Quick editor for one note. An intent extra note_id loads an existing note; otherwise a new note
 * is created in the default category for the current user and stored at once. A text watcher keeps
 * the title field filled from the body while the user types. onPause writes title and body back,
 * turning newlines into <br /> tags, saving only when something changed, then starting a sync and
 * broadcasting a widget reload. The save button only finishes the activity, so the write happens
 * in onPause.
 */
package com.quararex.in.maiku.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.util.StringUtil;
import com.quararex.in.maiku.util.UIUtil;

import java.util.Date;

public class QuickNoteEditActivity extends Activity {

	private final Activity context = this;
	private EditText editText;
	private TextView noteTitleField;
	private Note note;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quicknoteedit);
		editText = (EditText) findViewById(R.id.noteBody);
		noteTitleField = (TextView) findViewById(R.id.quick_edit_note_title);
		
		editText.addTextChangedListener(new TextWatcher() {
            @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 自动抓新标题
				String content = editText.getText().toString();
				// The title is the first line ending in a newline that is not blank, trimmed and
				// cut to 20 characters; e.g. for a body of an empty line, then "  Shopping list",
				// then "milk", the first line trims to nothing, so the search moves to the next
				// newline and the title becomes "Shopping list".
				int changeLineIndex = content.indexOf("\n");
				boolean hadTitle = false;
				while (changeLineIndex != -1 && !hadTitle) {
					String tempTitle = content.substring(0, changeLineIndex);
					int titleLength = tempTitle.trim().length();
					if (titleLength != 0) {
						if (titleLength < 20) {
							noteTitleField.setText(tempTitle.trim());
						} else {
							noteTitleField.setText(tempTitle.trim().substring(0, 20));
						}
						hadTitle = true;
					} else {
						changeLineIndex = content.indexOf("\n", changeLineIndex+1);
					}
				}
				// With no such line, e.g. while the first line is still being typed, the whole
				// trimmed text is used, cut to its first 19 characters once it has 20 or more.
				if (!hadTitle) {
					int contentLength = content.trim().length();
					if (contentLength < 20) {//标题自动设置
						noteTitleField.setText(content.trim());
					} else {
						noteTitleField.setText(content.trim().substring(0, 19));
					}
				}
			}
        });
		
		// 0 is the default when the extra is absent and selects add mode.
		final long note_id = getIntent().getLongExtra("note_id", 0);
		
        if (note_id != 0) {//EDIT MODEL
        	note = MaiKuStorageV3.getNoteBy_ID(note_id, getContentResolver());
        } else {//ADD MODEL
        	note = Note.newNote();
    		Category cate = MaiKuStorageV3.getDefaultCategory(getContentResolver());
    		// Without a default category the note gets category id 0.
    		note.setCate_id(cate == null ? 0 : cate.get_ID());
    		note.setUserID(Inote.getUserSndaID());
    		try {
    			// A failed insert is only printed; editing continues with the in-memory note.
    			MaiKuStorageV3.addNote(getContentResolver(), note);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
		// append leaves the cursor after the text. It also fires the watcher, which fills the
		// title field from the loaded content, whose stored breaks become newlines again.
		editText.append(note.getContent().replaceAll("<br />", "\n"));
		
        findViewById(R.id.quick_note_save_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        	
        UIUtil.popKeyboardWithEditText(editText, context);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// when the activity is paused, write the note to db
		String origTitle = note.getTitle();
		String newTitle = noteTitleField.getText().toString();
		String origContent = note.getContent();
		String newContent = editText.getText().toString();
		boolean hasChanged = false;
		// A blank title field is refilled from the raw body, which, unlike the watcher, is neither
		// trimmed nor split at newlines: a 30-character body gives its first 20 characters, and an
		// empty body gets the fixed placeholder title.
		if (StringUtil.hasText(newTitle.trim())) {
			note.setTitle(newTitle);
		} else {//标题自动设置
			int contentLength = newContent.length();
			
			if (contentLength > 0) {
				
				if (contentLength < 21) {
					note.setTitle(newContent);
				} else {
					note.setTitle(newContent.substring(0, 20));
				}
				
			} else {
				note.setTitle("未命名标题");
			}
		}
		// Stored content uses <br /> where the editor shows newlines; onCreate turns them back
		// before display.
		newContent = newContent.replaceAll("\n","<br />");
		note.setContent(newContent);
		// A note with the placeholder title and empty content is not written, and no widget
		// broadcast is sent.
		if (!"未命名标题".equals(note.getTitle()) || note.getContent().length() != 0) {
			// Compares with the note's values as they stood when this pause began, so leaving
			// again without edits writes nothing.
			if (!note.getTitle().equals(origTitle) || !note.getContent().equals(origContent)) {
				hasChanged = true;
			}
		} else {
			return;
		}
		// A changed note gets a new update time and is saved before the sync starts; the widget
		// broadcast is sent here and once more below.
		if (hasChanged) {
			note.setUpdateTime(new Date());
			MaiKuStorageV3.updateLocalNoteForSaveAction(
					context.getContentResolver(), note);
			editNoteWidgetFinish();
			Inote.instance.startSync();
		}
		
		editNoteWidgetFinish();
			
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The new note stored at creation is removed again when nothing was ever saved into it.
		getContentResolver().delete(MaikuContract.Notes.CONTENT_URI, "_id=? and isDelete=1 and isFinish=0",
				new String[] { String.valueOf(note.get_ID()) });
	}

	/**
	 * Sends the reload action with this note's _ID under the extra noteId.
	 */
	private void editNoteWidgetFinish() { 
		Intent i = new Intent("com.sdo.note.widget_reload");
		i.putExtra("noteId", note.get_ID());
		sendBroadcast(i);
	}
	
	
	/**
	 * Opens the editor in add mode, as no note_id extra is set; NEW_TASK lets a non-Activity
	 * context start it, and CLEAR_TOP removes activities above an existing editor in that task.
	 */
	public static void showAddNote(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, QuickNoteEditActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
	
	
}
