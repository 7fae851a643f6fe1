/*
 * Lets the user create or edit one note, with attachments from the camera, a file picker, drawing
 * screens and an audio recorder. onCreate either adds a temporary note to storage (no "id" extra)
 * or loads the existing one, and refreshNote fills the title and content fields, or shows a mode
 * chooser when the content is long or rich. Each attachment goes through addFileToAttachFileList,
 * which also records it in newAddAttachList so that onDestroy can mark it deleted if no save
 * succeeded. saveNoteAction guards with isSaving, stops any recording, shows a progress dialog and
 * runs NoteSaveTask, which calls saveNote, starts a sync and finishes the activity on success.
 * hasChangeHappen and showSaveAlert let the host decide whether to confirm before leaving.
 */
package com.quararex.in.maiku.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuHttpApiV3;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.ui.phone.AttachListActivity;
import com.quararex.in.maiku.ui.phone.drawpen.DrawActivity;
import com.quararex.in.maiku.ui.phone.drawpen.PenActivity;
import com.quararex.in.maiku.ui.tablet.NoteEditMultiPaneActivity;
import com.quararex.in.maiku.util.IOUtil;
import com.quararex.in.maiku.util.IntentUtils;
import com.quararex.in.maiku.util.Lists;
import com.quararex.in.maiku.util.StringUtil;
import com.quararex.in.maiku.util.UserTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NoteEditFragment extends Fragment {
	/**
	 * Dialog kinds passed to showDialog and switched on in MDialogFragment.onCreateDialog.
	 */
	private static final int DIALOG_SAVE_NOTE = 0;
	private static final int DIALOG_COPY_LOCAL_FILE = 1;
	private static final int DIALOG_CANCEL_ALERT = 3;

	/**
	 * IMAGE_CAPTURE_REQUEST is handled in onActivityResult; the other three request codes are
	 * handled in onSimpleResultCall.
	 */
	public static final int IMAGE_CAPTURE_REQUEST = 3;
	public static final int FILE_SELECTOR_REQUEST = 6;
	public static final int CATEGORY_CHOOSE_REQUEST = 7;
	public static final int TAG_CHOOSE_REQUEST = 8;

	private EditText titleEditText;
	private EditText contentEditText;

	/**
	 * Non-null exactly while a recording runs; toggleRecordAudioAction and the audio menu icon
	 * both test it.
	 */
	private MediaRecorder recorder;
	/**
	 * Only the most recent dialog is kept; each showDialog call replaces it, and the tasks and the
	 * recorder dismiss whatever it then points to.
	 */
	private MDialogFragment dialogFragment;

	/**
	 * Set by saveNoteAction and cleared in NoteSaveTask.onPostExecute; blocks a second concurrent
	 * save and silences the tag toast meanwhile.
	 */
	private boolean isSaving;
	private Note note;

	private String pwd;

	private ContentResolver contentResolver;
	private boolean isCreate;

	private String audioFilePath;

	private String photoFilePath;

	/**
	 * attachCount is re-read from storage for the whole note, while attachFiles holds only files
	 * added in this session and drives the title auto-fill.
	 */
	private int attachCount;
	private List<AttachFile> attachFiles = Lists.newArrayList();

	/**
	 * Read by onDestroy to decide whether this session's attachments are rolled back.
	 */
	private boolean isSaveSuccess = false;

	/**
	 * isEditChange covers changes the text fields cannot show (category, tags, attachments);
	 * isFinalFinish is set once the user confirms discarding.
	 */
	private boolean isEditChange = false;
	private boolean isFinalFinish = false;
	/**
	 * Content handed in through the fragment arguments; when it has text it is used instead of
	 * note.getContent() for display, saving and plain-text conversion.
	 */
	private String realContent;
	private Toast mToast;
	private View editModeView;
	/**
	 * Chosen by the rich-content chooser buttons; only EDIT_MODE_APPEND changes how saveNote
	 * builds the content.
	 */
	private int editMode = EDIT_MODE_PLANE_TEXT;
	private static final int EDIT_MODE_PLANE_TEXT = 20;
	private static final int EDIT_MODE_APPEND = 21;
	
	/**
	 * Attachments created in this session, kept so onDestroy can mark them deleted when the note
	 * is not saved.
	 */
	private List<AttachFile> newAddAttachList = Lists.newArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * 判断是新建还是编辑 -> 从Activity查询参数id确定 如果是新建->创建一个相应的Note，放入数据库 如果是编辑->获取Note
		 */
		long note_id = getActivity().getIntent().getLongExtra("id", 0);
		contentResolver = getActivity().getContentResolver();
		// An "id" extra of 0 (or none) means a new note.
		isCreate = note_id == 0;

		if (isCreate) {
			isCreate = true;
			/* 新建笔记 */
			note = Note.newNote();
			Category defaultCategory = MaiKuStorageV3
					.getDefaultCategory(contentResolver);
			// null before the first sync: a sync files the note in the account's default category.
			note.setCate_id(defaultCategory == null ? 0 : defaultCategory.get_ID());
			// The new note is stored at once; later attachment and count lookups use
			// note.get_ID().
			MaiKuStorageV3.addTempNoteByCreateAction(contentResolver, note);

		} else {
			note = MaiKuStorageV3.getNoteBy_ID(note_id, contentResolver);
			refreshAttachCount();
		}

		/* actionBar设置 */
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_edit_custom);

		// The save button lives in the custom action bar view, so it can only be found after
		// setCustomView.
		getActivity().findViewById(R.id.note_edit_save_btn)
				.setOnClickListener(handlerClickListener);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_note_edit, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		titleEditText = (EditText) root.findViewById(R.id.note_edit_title);
		contentEditText = (EditText) root.findViewById(R.id.note_edit_content);
		editModeView = root.findViewById(R.id.edit_mode_choose_view);
		root.findViewById(R.id.edit_rich_append).setOnClickListener(
				handlerClickListener);
		root.findViewById(R.id.edit_rich_toPlaneText).setOnClickListener(
				handlerClickListener);

		Bundle arguments = getArguments();
		// The fragment must have arguments; a missing "pwd" or "content" key just gives null.
		pwd = (String) arguments.get("pwd");
		realContent = (String) arguments.get("content");

		refreshNote();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAttachCount();
	}

	private void refreshNote() {
		String title = note.getTitle();
		// The default untitled string is shown as an empty title so the user is not typing over
		// it.
		titleEditText
				.setText(getResources().getString(R.string.UNTITLE_DEFAULT)
						.equals(title) ? "" : title);

		String content = StringUtil.hasText(realContent) ? realContent : note
				.getContent();

		// 过长的内容按富文本处理
		boolean isRichText = false;
		// Content longer than 20000 characters skips the HTML-to-text conversion and is treated as
		// rich text.
		if (content.length() > 20000) {
			isRichText = true;
		} else {
			if (content.startsWith("<p>\r\n")) {
				// Drops the 5-character "<p>\r\n" prefix.
				content = content.substring(5);
			}
			// Tags followed by \r\n are handled first so each break becomes a single newline; e.g.
			// "a<br />\r\nb</p>" becomes "a\nb\n".
			content = content.replaceAll("&nbsp;", " ")
					.replaceAll("<br\\s*/?\\s*>\r\n", "\n")     // 去除\r\n
					.replaceAll("<p>\r\n", "")    // 去除\r\n
					.replaceAll("</p>\r\n", "")// 去除\r\n
					.replaceAll("<br\\s*/?\\s*>", "\n")
					.replaceAll("<p\\s*/?\\s*>", "")       // 去除<p>
					.replaceAll("</p>", "\n") // 补回/p
					.replaceAll("&nbsp;", " ").replaceAll("\t", "");
			// Whatever markup survives the replacements decides, through StringUtil.isRichText,
			// whether the text can be edited directly.
			isRichText = StringUtil.isRichText(content);
		}

		// Rich content is not put in the editor; the field stays empty and hidden until a chooser
		// button calls beginEdit.
		if (isRichText) {
			editModeView.setVisibility(View.VISIBLE);
			contentEditText.setVisibility(View.INVISIBLE);
		} else {
			contentEditText.append(content);
			editModeView.setVisibility(View.INVISIBLE);
		}

		// Focus goes to the content when a title is already present, otherwise to the title.
		if (titleEditText.getText().length() > 0) {
			contentEditText.requestFocus();
		} else {
			titleEditText.requestFocus();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.note_edit_menu_items, menu);

		// The action views are taken by position (1, 6 and 7) in the inflated menu, so reordering
		// note_edit_menu_items changes which views these lookups reach.
		Button tagEditBtnAtMenuItem = (Button) menu.getItem(1).getActionView()
				.findViewById(R.id.edit_tag_btn);
		tagEditBtnAtMenuItem.setOnClickListener(onClickListener);
		if (StringUtil.hasText(note.getTags())) {
			// The badge counts distinct non-empty tags; e.g. "a,,b,a" splits to a, "", b, a and
			// counts 2.
			Set<String> tagSet = new HashSet<String>(Arrays.asList(note
					.getTags().split(",")));
			tagSet.remove("");
			tagEditBtnAtMenuItem.setText(String.valueOf(tagSet.size()));
		} else {
			tagEditBtnAtMenuItem.setText("");
		}

		Button audioEditBtnAtMenuItem = (Button) menu.getItem(6).getActionView()
				.findViewById(R.id.edit_audio_btn);
		audioEditBtnAtMenuItem.setOnClickListener(onClickListener);
		// The icon reflects whether recording is active; callers invalidate the menu after
		// toggling so this runs again.
		audioEditBtnAtMenuItem.setCompoundDrawablesWithIntrinsicBounds(
				recorder == null ? getResources().getDrawable(
						R.drawable.ic_audio_icon) : getResources().getDrawable(
						R.drawable.ic_audio_icon02), null, null, null);

		Button viewAttachBtnAtMenuItem = (Button) menu.getItem(7).getActionView()
				.findViewById(R.id.view_attach_btn);
		viewAttachBtnAtMenuItem.setOnClickListener(onClickListener);
		viewAttachBtnAtMenuItem.setText(String.valueOf(attachCount));

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int menuID = item.getItemId();
		Activity context = getActivity();

		switch (menuID) {
		case R.id.menu_note_edit_photo:
			takeCameraPhoto(context);
			break;
		case R.id.menu_note_edit_file:
			IntentUtils.openFileSelector(context, FILE_SELECTOR_REQUEST);
			break;
		case R.id.menu_note_edit_category: {
			long cate_id = note.getCate_id();
			IntentUtils.openCategoryChoose(context, CATEGORY_CHOOSE_REQUEST,
					cate_id);
			getActivity().invalidateOptionsMenu();
		}
			break;
		case R.id.menu_note_pen_attach: 
			PenActivity.show4Add(getActivity(), note.get_ID());
			break;
		case R.id.menu_note_draw_attach: 
			DrawActivity.show4Add(getActivity(), note.get_ID());
			break;
		default:
			break;
		}
		// Handled items still fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	public void takeCameraPhoto(Activity context) {
		// The path is kept so onActivityResult can find the captured photo.
		photoFilePath = IntentUtils.openCamera(context, IMAGE_CAPTURE_REQUEST);
	}

	public void onSimpleResultCall(Intent intent, int requestCode) {
		switch (requestCode) {
		// 文件选择、tag选择和分类选择
		case FILE_SELECTOR_REQUEST: {
			String fileName = intent.getStringExtra("FileName");
			final File file = new File(fileName);
			// 25 * 1024 * 1024 = 26214400 bytes; larger files are rejected before any copy.
			if (file.length() > 25 * 1024 * 1024) {
				showToast("仅支持25M的文件上传");
				return;
			}
			// The copy dialog is dismissed by CreateUploadFileTask.onPostExecute.
			showDialog(DIALOG_COPY_LOCAL_FILE);
			new CreateUploadFileTask().execute(fileName);
			break;
		}
		case CATEGORY_CHOOSE_REQUEST: {
			long cate_id = intent.getLongExtra("_id", 0);
			// A result of 0 or the current category is ignored and does not count as a change.
			if (cate_id != 0 && cate_id != note.getCate_id()) {
				note.setCate_id(cate_id);
				showToast("分类修改完成");
				isEditChange = true;
			}
			break;
		}
		case TAG_CHOOSE_REQUEST: {
			String tags = intent.getStringExtra("tags");
			// Tags are stored even during a save; only the toast and the change flag are skipped
			// then.
			note.setTags(tags);
			if (!isSaving) {
				showToast("标签修改完成");
				isEditChange = true;
			}
			getActivity().invalidateOptionsMenu();
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case IMAGE_CAPTURE_REQUEST: {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// The stored relative path is resolved again; a missing file is skipped
					// without notice.
					File file = IOUtil.getExternalFile(photoFilePath);
					if (file.exists()) {
						addFileToAttachFileList(file);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 保存并关闭
	public void saveNoteAction() {
		String noteTitle = titleEditText.getText().toString();
		// The newline conversion here only feeds the emptiness check; saveNote reads the fields
		// again.
		String noteContent = contentEditText.getText().toString()
				.replaceAll("\n", "<br />");

		// In rich mode the hidden editor is empty, so the title alone decides whether saving may
		// proceed.
		if (noteTitle.trim().length() == 0 && noteContent.trim().length() == 0) {
			showToast("请输入笔记标题或内容");
			return;
		}
		/* 如果正在保存，则不再另起线程保存 */
		if (isSaving) {
			return;
		}

		isSaving = true;
		// A running recording is stopped and attached first so it is part of the saved note.
		if (recorder != null) {
			toggleRecordAudioAction();
		}
		showDialog(DIALOG_SAVE_NOTE);
		// The host activity must be a NoteEditMultiPaneActivity, or this cast throws.
		NoteEditMultiPaneActivity noteEditMultiPaneActivity = (NoteEditMultiPaneActivity) getActivity();
		noteEditMultiPaneActivity.toggleHidePopView();
		new NoteSaveTask().execute();
	}

	public void toggleRecordAudioAction() {
		if (recorder == null) {
			// MediaRecorder needs source, format and encoder set before the output file, then
			// prepare before start.
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			// A relative path under external storage with a formatted name, so each recording gets
			// its own file.
			audioFilePath = "maiku/temp/"
					+ StringUtil.getDataFormatFileName("录音_") + ".amr";
			try {
				File file = IOUtil.getExternalFile(audioFilePath);
				File dir = new File(file.getParent());
				if (!dir.exists()) {
					dir.mkdirs();
				}
				recorder.setOutputFile(file.getAbsolutePath());
				recorder.prepare();
				recorder.start();
			} catch (Exception e) {
				// On any setup failure the recorder is dropped, so the next tap starts over and
				// the menu shows the idle icon.
				recorder = null;
				e.printStackTrace();
			}
		} else {
			// Stopping shows the copy dialog, finalises the file, registers it as an attachment
			// and then dismisses the dialog.
			showDialog(DIALOG_COPY_LOCAL_FILE);
			recorder.stop();
			recorder.release();
			recorder = null;
			File file = IOUtil.getExternalFile(audioFilePath);
			addFileToAttachFileList(file);
			try {
				dialogFragment.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/* 创建AttachFile任务 */
	private class CreateUploadFileTask extends UserTask<String, Void, File> {
		@Override
		public File doInBackground(String... params) {
			File tempFile = null;
			try {
				File fileFromSelect = new File(params[0]);
				tempFile = IOUtil.copyFileToLocalTempFolder(new FileInputStream(
						fileFromSelect), fileFromSelect.getName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tempFile;
		}

		@Override
		public void onPostExecute(File file) {
			try {
				dialogFragment.dismiss();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// A null file means the copy failed, so nothing is attached.
			if (file == null) {
				showToast("拷贝错误");
				return;
			}
			showToast("添加文件完成");
			addFileToAttachFileList(file);
			
		}
	}

	/* 准备上传文件,存放在现在的attachFiles，用于提交 */
	private void addFileToAttachFileList(File oldFile) {
		/** 重命名+重新移动 */
		isEditChange = true;
		String name = oldFile.getName();
		AttachFile attachFile = IOUtil.addFileToAttachFileList(note, oldFile, 0,
				contentResolver);

		attachFiles.add(attachFile);

		// 存放到待上传的List（用户存取消时的删除处理）
		newAddAttachList.add(attachFile);

		// 一个附件的时候填充到标题里面
		if (attachFiles.size() == 1
				&& !StringUtil.hasText(titleEditText.getText().toString())
				&& !StringUtil.hasText(contentEditText.getText().toString())) {
			titleEditText.setText(name);
		}

		// 重新刷新attachCount
		refreshAttachCount();
	}
	
	private void refreshAttachCount() {
		// Re-reads the count for the note and rebuilds the menu so the attach badge shows it; runs
		// on create for edits, on resume and after each attachment.
		attachCount = MaiKuStorageV3.getAttachCountByNote_ID(note.get_ID(),
				contentResolver);
		getActivity().invalidateOptionsMenu();
	}

	private void saveNote() {
		String noteTitle = titleEditText.getText().toString();
		String noteBody = contentEditText.getText().toString()
				.replaceAll("\n", "<br />");
		String content = StringUtil.hasText(realContent) ? realContent : note.getContent();

		String newContent; // 新的content

		// 处理是否编辑模式问题
		if (editModeView.getVisibility() == View.VISIBLE) {
			newContent = content;
		} else {
			if (editMode == EDIT_MODE_APPEND) {
				// Append mode keeps the old HTML and adds the typed text after a line break.
				newContent = content + "<br />" + noteBody.replace("\n", "<br />");
			} else {
				newContent = noteBody; 
			}
		}

		/* 设置标题 */
		String title = noteTitle.equals(getResources().getString(
				R.string.UNTITLE_DEFAULT)) && noteBody.trim().length() > 0 ? "" : noteTitle;
		if (title.trim().length() == 0) {
			title = StringUtil.left(contentEditText.getText().toString(), 40, "");
		}
		/** 排除标题的HTML标签 */
		title = StringUtil.removeHtmlTag(title);
		note.setTitle(title);

		/* 设置内容 */
		note.setContent(newContent);
		/* 设置更新 */
		note.setUpdateTime(new Date());
		note.setDelete(0);

		// Encrypted notes are posted remotely with the password instead of updated locally.
		// Exceptions here are printed and rethrown, so NoteSaveTask reports the failed save.
		if (note.getEncrypted() == 1) { // 加密笔记.强制保存远程
			note.setPassword(pwd);

			try {
				MaiKuHttpApiV3.postNoteRemote(note, contentResolver);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		} else {
			// Plain notes are only updated locally; NoteSaveTask starts a sync right after.
			MaiKuStorageV3.updateLocalNoteForSaveAction(contentResolver, note);
		}
	}

	final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the tag chooser with the current tags; the answer returns as
			// TAG_CHOOSE_REQUEST.
			if (v.getId() == R.id.edit_tag_btn) {
				String tags = note.getTags();
				IntentUtils.openTagChoose(getActivity(), TAG_CHOOSE_REQUEST,
						tags);
			} else if (v.getId() == R.id.edit_audio_btn) {
				// The menu is rebuilt so the audio icon follows the new recorder state.
				NoteEditFragment.this.toggleRecordAudioAction();
				NoteEditFragment.this.getActivity().invalidateOptionsMenu();
			} else if (v.getId() == R.id.view_attach_btn) {
				Intent intent = new Intent(getActivity(), AttachListActivity.class);
				Bundle bundle = new Bundle();
				// The attachment list gets both the note's rid and its local _id.
				bundle.putString("rid", note.getRid());
				bundle.putLong("_id", note.get_ID());
				intent.putExtras(bundle);
				((BaseActivity) getActivity()).openActivityOrFragment(intent);
			}
		}
	};

	View.OnClickListener handlerClickListener = new View.OnClickListener() { // 体用View的点击事件

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.note_edit_save_btn: { // 保存
				saveNoteAction();
			}
				break;
			case R.id.edit_rich_append: { // 追加
				// Append mode starts from an empty editor; saveNote later joins the typed text to
				// the old content.
				editMode = EDIT_MODE_APPEND;
				beginEdit();
			}
				break;
			case R.id.edit_rich_toPlaneText: { // 转换为普通文本，丢掉图片
				// Converts the stored content to text, with line break and paragraph tags turned
				// into newlines, and puts it in the editor; editMode stays as it was, so saving
				// replaces the content with this text.
				String appendContent = StringUtil.removeHtmlTagForEditor(StringUtil
						.hasText(realContent) ? realContent : note.getContent());
				if (StringUtil.isRichText(appendContent)) {
					appendContent = StringUtil.removeHtmlTag(appendContent);
				}
				appendContent = appendContent
						.replaceAll("<br />", "\n")
						.replace("<p>", "\n")
						.replace("</p>", "");
				contentEditText.append(appendContent);
				beginEdit();
				break;
			}
			
			}
		}
	};

	/**
	 * 未保存成功时，将本次新添加的附件标记为删除
	 */
	@Override
	public void onDestroy() {
		// Without a successful save, every attachment added in this session has its row flagged
		// for deletion through the content provider.
		if (!isSaveSuccess) {
			for(AttachFile attachFile : newAddAttachList) {
				ContentValues values = new ContentValues();
				values.put("isUpdate", 0);
				values.put("isDelete", 1);
				values.put("isFinish", 0);
				contentResolver.update(MaikuContract.Attachs.CONTENT_URI, values, "_id=?", new String[] {String.valueOf(attachFile.getId())});
			}
		}

		super.onDestroy();
	}

	/**
	 * {@code NoteSaveTask} 保存笔记的后台任务
	 */
	private class NoteSaveTask extends UserTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			try {
				// Any exception, including the RuntimeException from saveNote, turns into a null
				// result.
				saveNote();
				Inote.instance.startSync();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// An empty string marks success, distinct from the null failure result.
			return "";
		}

		@Override
		public void onPostExecute(String result) {
			// 关闭Dialog和Activity
			try {
				dialogFragment.dismiss();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// On failure the activity stays open; isSaving is reset either way so the user can
			// retry.
			if (result == null) { // 保存失败
				showToast("保存发生错误,请重试");
			} else {
				isSaveSuccess = true;
				getActivity().finish();
			}
			isSaving = false;
		}
	}

	/* 修改编辑模式 */
	private void beginEdit() {
		// GONE rather than INVISIBLE, though hasChangeHappen treats both as the editor being in
		// use.
		contentEditText.setVisibility(View.VISIBLE);
		editModeView.setVisibility(View.GONE);
	}

	private void showDialog(int type) {
		// Each call builds a new dialog fragment under the tag "dialog" and makes it the one
		// dismissed next.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		dialogFragment = new MDialogFragment();
		dialogFragment.type = type;
		dialogFragment.show(ft, "dialog");
	}

	public class MDialogFragment extends DialogFragment {
		private int type;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			switch (type) {
			case DIALOG_SAVE_NOTE: {
				ProgressDialog saveNotedialog = new ProgressDialog(
						getActivity());
				saveNotedialog.setMessage("保存中...");
				saveNotedialog.setIndeterminate(true);
				saveNotedialog.setCancelable(true);
				return saveNotedialog;
			}
			case DIALOG_COPY_LOCAL_FILE: {
				ProgressDialog copyLocalFiledialog = new ProgressDialog(
						getActivity());
				copyLocalFiledialog.setMessage("拷贝文件中...");
				copyLocalFiledialog.setIndeterminate(true);
				copyLocalFiledialog.setCancelable(true);
				return copyLocalFiledialog;
			}
			// Choosing to discard sets isFinalFinish before finishing, so hasChangeHappen stops
			// reporting changes; the negative button only closes the dialog.
			case DIALOG_CANCEL_ALERT:
				return new AlertDialog.Builder(getActivity())
						.setMessage(isCreate ? "是否放弃创建该笔记" : "是否放弃对该笔记修改")
						.setPositiveButton("放弃",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int whichButton) {
										isFinalFinish = true;
										getActivity().finish();
									}
								}).setNegativeButton("取消", null).create();
			default:
				break;
			}
			// Unknown types give no dialog.
			return null;
		}
	}

	public boolean hasChangeHappen() {
		if (isFinalFinish) {
			return false;
		}

		if (isEditChange) {
			// Changes flagged by category, tags or attachments win without comparing text.
			return isEditChange;
		} else {
			boolean changeContent = false;
			boolean changeTitle = false;
			if(editModeView.getVisibility() != View.VISIBLE) {
				// Content is compared whenever the editor shows it (INVISIBLE chooser for plain text,
				// GONE after beginEdit), with line breaks stored as saveNote stores them.
				changeContent = contentEditText.getText().toString().replaceAll("\n", "<br />").equals(note.getContent()) ? false : true;
			}
			if (!titleEditText.getText().toString().equals(note.getTitle())) { // 如果标题有变
				// A cleared title against a stored default untitled title does not count as a
				// change.
				changeTitle = getResources().getString(
						R.string.UNTITLE_DEFAULT).equals(note.getTitle())
						&& titleEditText.getText().toString().trim().length() == 0 ? false
						: true;
			}
			return changeContent || changeTitle ? true : false;
		}
	}

	public void showSaveAlert() {
		showDialog(DIALOG_CANCEL_ALERT);
	}

	private void showToast(String str) {
		try {
			// Cancelling the previous toast keeps messages from queuing; any exception while
			// showing one is swallowed.
			if (mToast != null)
				mToast.cancel();
			Toast toast = Toast.makeText(getActivity(), str, Toast.LENGTH_LONG);
			toast.show();
			mToast = toast;
		} catch (Exception e) {
		}
	}

}
