/*
 * Runs the handwriting editor for a note. Each finished handwritten character arrives from
 * DrawNoteView through updateBitmap and is appended to DrawNotePageView's fontList. In edit mode a
 * .pen text file is parsed in the background into that fontList. Saving renders the page to a PNG,
 * serializes the strokes to a .pen file and attaches both to the note. The chosen pen colour index
 * is kept in default shared preferences. Byte helpers and ReadThread decode 6-byte records read
 * from a native pen device.
 */
package com.quararex.in.maiku.ui.phone;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.ui.BaseMultiPaneActivity;
import com.quararex.in.maiku.ui.view.DrawNotePageView;
import com.quararex.in.maiku.ui.view.DrawNoteView;
import com.quararex.in.maiku.util.IOUtil;
import com.quararex.in.maiku.util.UserTask;
import com.peltanex.inote.inoteInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DrawNoteActivity extends BaseMultiPaneActivity implements DrawNoteView.DrawNoteListener,
		View.OnClickListener {
	/**
	 * Alias for this, used where inner classes need the activity as a Context.
	 */
	private DrawNoteActivity context = this;
	/**
	 * The dialog ids must differ because showDialog, removeDialog and onCreateDialog all key
	 * dialogs by id.
	 */
	private int DIALOG_DELETE = 0;
	private int DIALOG_SAVE_NOTE = 2;
	private int DIALOG_LOAD_NOTE = 3;
	private int DIALOG_CANCEL_ALERT = 4;
	private DrawNoteView drawNoteView;
	private DrawNotePageView drawNotePageView;

	private Note note;
	private ImageButton deleteBtn;
	private File file;
	private AttachFile attachFile;

	/**
	 * Preference key for the pen colour index, 0 to 4, which indexes colors, colorPens and
	 * colorBtns.
	 */
	private final String SP_COLOR_INDEX = "colorIndex";
	private View colorSelectView;
	private View sizeSelectView;
	private ImageButton selectedPenView;
	private ImageButton penColorBtn;
	private Toast mToast;
	/**
	 * isEdit is true when launched with a nonzero att_id. hasChange is set by the first stroke and
	 * makes back ask before discarding.
	 */
	private boolean isEdit = false;
	private boolean hasChange = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.drawnote_activity);

		drawNoteView = (DrawNoteView) findViewById(R.id.draw_note_view);
		drawNoteView.setListener(this);
		drawNotePageView = (DrawNotePageView) findViewById(R.id.draw_content);
		TextView textView = new TextView(this);
		// Adds a 10000-pixel-tall child to the page view, so the page has content of that height.
		textView.setHeight(10000);
		drawNotePageView.addView(textView);
		drawNoteView.requestFocus();
		// Both launch helpers put this extra; if it is absent it falls back to 0.
		long _id = getIntent().getLongExtra("_id", 0);
		note = MaiKuStorageV3.getNoteBy_ID(_id, getContentResolver());
		long att_id = getIntent().getLongExtra("att_id", 0);
		// show4Add never puts att_id, so it defaults to 0 and the screen opens in add mode.
		isEdit = att_id != 0;
		if (isEdit) {
			attachFile = MaiKuStorageV3.getAttachFileBy_id(att_id, getContentResolver());
			String path = getIntent().getStringExtra("path");
			file = new File(path);
			// The loading dialog stays up until PenNoteLoadTask.onPostExecute removes it.
			showDialog(DIALOG_LOAD_NOTE);
			new PenNoteLoadTask().execute();
		}

		// onPostExecute runs later on the UI thread, so deleteBtn and the pickers are assigned
		// here before the load task's callback uses them.
		initView();
		ActionBar bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(R.layout.actionbar_edit_custom);
		// The save button lives in the custom action bar layout, so it can only be found after
		// setCustomView.
		findViewById(R.id.note_edit_save_btn).setOnClickListener(handlerClickListener);
		deleteBtnStatusUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Inote.checkNeedShowLockActivity()) {
			PwdValidateActivity.showForLock(context);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		findViewById(R.id.draw_edit_br).setOnClickListener(this);
		deleteBtn = (ImageButton) findViewById(R.id.draw_edit_delete);
		deleteBtn.setOnClickListener(this);
		findViewById(R.id.draw_edit_size).setOnClickListener(this);

		colorSelectView = findViewById(R.id.hw_color_select_picker);
		sizeSelectView = findViewById(R.id.hw_size_select_picker);

		selectedPenView = (ImageButton) findViewById(R.id.hw_select_pen);
		penColorBtn = (ImageButton) findViewById(R.id.draw_edit_pen);
		penColorBtn.setOnClickListener(this);

		findViewById(R.id.draw_edit_delete).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				showDialog(DIALOG_DELETE);
				return false;
			}
		});

		int index = PreferenceManager.getDefaultSharedPreferences(this).getInt(SP_COLOR_INDEX, 2);
		refreshPenColor(index);

		findViewById(R.id.hw_color_green).setOnClickListener(penColorListener);
		findViewById(R.id.hw_color_blue).setOnClickListener(penColorListener);
		findViewById(R.id.hw_color_dark).setOnClickListener(penColorListener);
		findViewById(R.id.hw_color_red).setOnClickListener(penColorListener);
		findViewById(R.id.hw_color_yellow).setOnClickListener(penColorListener);

		findViewById(R.id.hw_size_minus).setOnClickListener(sizeListener);
		findViewById(R.id.hw_size_plus).setOnClickListener(sizeListener);
	}

	/**
	 * Posts to the UI thread, so background tasks and ReadThread can call it. The previous toast
	 * is cancelled, so a new message replaces it instead of queueing behind it.
	 */
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
				mToast.show();
			}
		});
	}

	View.OnClickListener handlerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The progress dialog is shown first; PenNoteSaveTask.onPostExecute removes it.
			case R.id.note_edit_save_btn:
				showDialog(DIALOG_SAVE_NOTE);
				new PenNoteSaveTask().execute();
				break;
			}
		}
	};

	/**
	 * Both views get the same colour, so live strokes and the rendered page match. index must be 0
	 * to 4.
	 */
	private void refreshPenColor(int index) {
		penColorBtn.setImageDrawable(getResources().getDrawable(colorPens[index]));
		selectedPenView.setImageDrawable(getResources().getDrawable(colorPens[index]));
		drawNotePageView.updatePaintColor(colors[index]);
		drawNoteView.updatePaintColor(colors[index]);
	}

	final View.OnClickListener penColorListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Turns the tapped button's id into its position in colorBtns, which lines up with
			// colors and colorPens.
			int index = Arrays.binarySearch(colorBtns, v.getId());
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DrawNoteActivity.this);
			// commit writes synchronously, so the next initView reads the new index.
			sp.edit().putInt(SP_COLOR_INDEX, index).commit();
			refreshPenColor(index);
			colorSelectView.setVisibility(View.INVISIBLE);
		}
	};

	final View.OnClickListener sizeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hw_size_plus:
				drawNotePageView.updateFontSize(true);
				break;
			case R.id.hw_size_minus:
				drawNotePageView.updateFontSize(false);
				break;
			}
		}
	};

	/**
	 * These three arrays are parallel by index; reordering one without the others mismatches pen
	 * icon, ink colour and button. With the default index 2, all three pick their third entry.
	 */
	private String[] colors = { "#8fc154", "#519ed0", "#000000", "#ff0000", "#8c37da" };
	private int[] colorPens = { R.drawable.hw_pen_green, R.drawable.hw_pen_blue, R.drawable.hw_pen_dark,
			R.drawable.hw_pen_red, R.drawable.hw_pen_yellow };
	private int[] colorBtns = { R.id.hw_color_green, R.id.hw_color_blue, R.id.hw_color_dark, R.id.hw_color_red,
			R.id.hw_color_yellow };

	/**
	 * Parses only the first line. "]" separates characters, "," separates strokes and " "
	 * separates points; a point is "x|y", "x-y", or has a third colour field. Example: "1|2
	 * 3|4,5|6]" gives one character with strokes [(1,2),(3,4)] and [(5,6)], because split drops
	 * trailing empty strings. An empty file makes readLine return null; the split then throws, the
	 * exception is printed and fontList is left unchanged.
	 */
	private void decodePenFile(File _file) {
		try {
			String _line;
			BufferedReader reader = new BufferedReader(new FileReader(_file));
			final String root_sep = "]";
			final String font_spe = ",";
			final String point_sep = "|";
			final String point_spe = "-";
			final String point_s = " ";
			_line = reader.readLine();
			String fonts[] = _line.split(root_sep); // 每一个字
			List<List<List<DrawNoteView.Point>>> totalList = new LinkedList<List<List<DrawNoteView.Point>>>();
			for (String font : fonts) {
				List<List<DrawNoteView.Point>> fontList = new LinkedList<List<DrawNoteView.Point>>();
				if (font.length() > 0) {
					String segments[] = font.split(font_spe);
					for (String segment : segments) {
						if (segment.length() > 0) {
							String points[] = segment.split(point_s);
							List<DrawNoteView.Point> pointList = new LinkedList<DrawNoteView.Point>();
							for (String point : points) {
								if (point.length() > 0) {
									// "|" is escaped because split takes a regex, where a bare "|"
									// means alternation. If that gives fewer than two parts, "-"
									// is tried.
									String xy[] = point.split("\\" + point_sep);
									if(xy.length < 2){
										xy = point.split(point_spe);
									}
									// Two parts make a point and three parts make a point with an
									// integer colour. Any other count drops the point silently.
									if (xy.length == 2) {
										DrawNoteView.Point p = new DrawNoteView.Point(Float.valueOf(xy[0]), Float.valueOf(xy[1]));
										if(xy.length == 3){
											p.color = Integer.parseInt(xy[2]);
										}
										pointList.add(p);
									}else if(xy.length == 3){
										DrawNoteView.Point p = new DrawNoteView.Point(Float.valueOf(xy[0]), Float.valueOf(xy[1]));
										if(xy.length == 3){
											p.color = Integer.parseInt(xy[2]);
										}
										pointList.add(p);
									}
								}
							}
							fontList.add(pointList);
						}
					}
				}
				// Added even when the character text is empty, so "]]" in the middle gives an
				// empty character entry.
				totalList.add(fontList);
			}
			// The fully parsed list replaces the page's fontList in a single assignment.
			drawNotePageView.fontList = totalList;
			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Parses off the UI thread, then on the UI thread removes the loading dialog, refreshes the
	 * delete icon and redraws the page.
	 */
	private class PenNoteLoadTask extends UserTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {

			decodePenFile(file);

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			removeDialog(DIALOG_LOAD_NOTE);
			deleteBtnStatusUpdate();
			drawNotePageView.invalidate();
		}
	}

	/**
	 * Writes the PNG and the .pen file under one timestamp, so the pair shares a base name. Both
	 * go through maiku/temp before being moved into the cache. The activity finishes once saved; a
	 * failure is shown and the drawing stays open.
	 */
	private class PenNoteSaveTask extends UserTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			try {
				Bitmap bm = drawNotePageView.saveImage2Attach();
				String pngFilePath;
				long pen_part_name = System.currentTimeMillis();
				File f = null;
				pngFilePath = "maiku/temp/pen_" + pen_part_name + ".png";
				String sPath = null;
				if (isEdit) {
					// Derives the old PNG path by replacing the last four characters of the .pen
					// path, so "pen_123.pen" becomes "pen_123.png".
					sPath = file.getPath().substring(0, file.getPath().length() - 4) + ".png";
				}
				if (isEdit) {
					f = new File(sPath);
				} else {
					f = IOUtil.getExternalFile(pngFilePath);
				}
				try {
					if (isEdit) {
						// The old PNG's attachment record is looked up by file name and note id
						// before the file is deleted, and then removed.
						AttachFile _att = MaiKuStorageV3.getAttachByNote_idAndName(f.getName(), note.get_ID(),
								getContentResolver());
						f.delete();
						MaiKuStorageV3.deleteAttachByStatus(_att, false, getContentResolver());
					}
					// f is pointed at the new temp PNG in both modes, so the new image is written
					// under the new timestamp name.
					f = IOUtil.getExternalFile(pngFilePath);
					// The directory must exist before createNewFile, which fails if the parent is
					// missing.
					IOUtil.makeLocalDir("maiku/temp/");
					f.createNewFile();
					FileOutputStream png = new FileOutputStream(f);
					// PNG is lossless, so Android ignores the quality value of 90.
					bm.compress(Bitmap.CompressFormat.PNG, 90, png);
					png.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The PNG is attached as FILE_TYPE_ATTACHMENT and the .pen as FILE_TYPE_EMBED.
				IOUtil.addFileToAttachFileList(note, f, AttachFile.FILE_TYPE_ATTACHMENT, getContentResolver());

				String strAttach = drawNotePageView.saveStr2Attach();

				pngFilePath = "maiku/temp/pen_" + pen_part_name + ".pen";
				f = IOUtil.getExternalFile(pngFilePath);

				// In edit mode the new .pen path is deleted if present, and the old .pen record,
				// loaded in onCreate as attachFile, is removed.
				if (isEdit) {
					f.delete();
					MaiKuStorageV3.deleteAttachByStatus(attachFile, false, getContentResolver());
				}
				f.createNewFile();
				PrintWriter out = new PrintWriter(f);
				out.println(strAttach);
				out.flush();
				out.close();

				IOUtil.addFileToAttachFileList(note, f, AttachFile.FILE_TYPE_EMBED, getContentResolver());

			} catch (Exception e) {
				e.printStackTrace();
				// A non-null result is what makes onPostExecute show the error toast instead of
				// finishing.
				return e.toString();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			removeDialog(DIALOG_SAVE_NOTE);
			if (result != null) {
				showToast("保存发生错误,请重试");
				return;
			}
			finish();
		}
	}

	@Override
	public void updateBitmap(List<List<DrawNoteView.Point>> penPoints) {
		hasChange = true;
		drawNotePageView.addFont(penPoints);
		drawNotePageView.updateDrawArea();
		deleteBtnStatusUpdate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_DELETE) {
			dialog = new AlertDialog.Builder(this).setMessage("清除所有的文字？")
					.setPositiveButton("清除", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							drawNotePageView.deleteAllFont();
							deleteBtnStatusUpdate();
						}
					}).setNegativeButton(R.string.cancel, null).create();
		} else if (id == DIALOG_CANCEL_ALERT) {
			dialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.discard_pen_note_edit_tip))
					.setPositiveButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).setNegativeButton(R.string.not_save_note_btn_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Removing the dialog, rather than only dismissing it, makes it
							// rebuild on the next showDialog.
							removeDialog(DIALOG_CANCEL_ALERT);
						}
					}).create();
		} else if (id == DIALOG_SAVE_NOTE) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.note_save));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
		} else if (id == DIALOG_LOAD_NOTE) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.loading));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.draw_edit_br:
			hideAllPicker();
			drawNotePageView.addBrFont();
			deleteBtnStatusUpdate();
			break;
		case R.id.draw_edit_delete:
			hideAllPicker();
			drawNotePageView.deleteFont();
			deleteBtnStatusUpdate();
			break;
		case R.id.draw_edit_pen:
			if (colorSelectView.getVisibility() == View.VISIBLE) {
				colorSelectView.setVisibility(View.INVISIBLE);
			} else {
				colorSelectView.setVisibility(View.VISIBLE);
				sizeSelectView.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.draw_edit_size:
			if (sizeSelectView.getVisibility() == View.VISIBLE) {
				sizeSelectView.setVisibility(View.INVISIBLE);
			} else {
				sizeSelectView.setVisibility(View.VISIBLE);
				colorSelectView.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	/**
	 * Puts no att_id, so the activity starts in add mode.
	 */
	public static void show4Add(Context context, long note_id) {
		Intent i = new Intent();
		i.setClass(context, DrawNoteActivity.class);
		i.putExtra("_id", note_id);
		context.startActivity(i);
	}

	/**
	 * path should name the .pen file; saving derives the PNG name from it.
	 */
	public static void show4Edit(Context context, long note_id, long att_id, String path) {
		Intent i = new Intent();
		i.setClass(context, DrawNoteActivity.class);
		i.putExtra("_id", note_id);
		i.putExtra("att_id", att_id);
		i.putExtra("path", path);
		context.startActivity(i);
	}

	/**
	 * Shows the disabled icon when fontList is null or empty.
	 */
	private void deleteBtnStatusUpdate() {
		if (drawNotePageView.fontList == null || drawNotePageView.fontList.size() == 0) {
			deleteBtn.setImageDrawable(getResources().getDrawable(R.drawable.hw_backicon_unable));
		} else {
			deleteBtn.setImageDrawable(getResources().getDrawable(R.drawable.hw_backicon));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on key down and handled on key up, so onBackPressed runs once per
		// press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// A first back press only closes an open picker. After that, drawn strokes trigger the
		// discard prompt; otherwise normal back runs, with finish as the fallback if it throws.
		if (!hideAllPicker()) {
			if (hasChange) {
				showDialog(DIALOG_CANCEL_ALERT);
			} else {
				try {
					super.onBackPressed();
				} catch (Exception e) {
					finish();
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean hideAllPicker() {
		if (colorSelectView.getVisibility() == View.VISIBLE || sizeSelectView.getVisibility() == View.VISIBLE) {
			colorSelectView.setVisibility(View.INVISIBLE);
			sizeSelectView.setVisibility(View.INVISIBLE);
			return true;
		}
		return false;
	}

	/**
	 * Needs a status byte accepted by isBatteryBegin, then tests bit 0x08 of the second byte.
	 */
	public boolean isPenHover(byte Battery, byte infrared) {
		if (isBatteryBegin(Battery) >= 0) {
			return (infrared & 0x08) == 0x08;
		}
		return false;
	}

	public boolean isPenDown(byte Battery, byte infrared) {
		if (isBatteryBegin(Battery) >= 0) {
			return (infrared & 0x01) == 0x01;
		}
		return false;
	}

	/**
	 * The first test catches any byte with bit 0x40 set, so the result is 0 for such bytes and -1
	 * otherwise. For example, 0x41 & 0x40 is 0x40, which returns 0.
	 */
	public int isBatteryBegin(byte Battery) {
		if (((Battery & 0xFF) & 0x40) == 0x40) {
			return 0;
		}
		if (((Battery & 0xFF) & 0x41) == 0x41) {
			return 1;
		}
		if (((Battery & 0xFF) & 0x42) == 0x42) {
			return 2;
		}
		return -1;
	}

	/**
	 * Pen up is the opposite of isPenDown: bit 0x01 of the second byte is clear.
	 */
	public boolean isPenUp(byte Battery, byte infrared) {
		if (isBatteryBegin(Battery) >= 0) {
			return (infrared & 0x01) == 0x00;
		}
		return false;
	}

	/**
	 * Masking after the shift strips sign extension, so (byte)0xA5 gives "A5" instead of a
	 * negative index.
	 */
	public String toHex(byte aByte) {
		final String digits = "0123456789ABCDEF";
		return "" + digits.charAt(aByte >> 4 & 0xf) + digits.charAt(aByte & 0x0f);
	}

	/**
	 * Little-endian, with the top bit of the high byte cleared, so the result is 0 to 32767.
	 * {0x10,0x27} gives 0x2710, which is 10000.
	 */
	public short bytes2inty(byte[] b) {
		int y = (((b[1] & 0x7f) << 8) | (b[0] & 0xFF));
		return (short) y;
	}

	/**
	 * Keeps all 16 bits, so the short cast yields a signed value: {0x80,0xF3} gives 0xF380, which
	 * is -3200.
	 */
	public short bytes2intx(byte[] b) {
		int x = (((b[1] & 0xff) << 8) | (b[0] & 0xFF));
		return (short) x;
	}

	/**
	 * Polls the native interface until interrupted. Each 48-byte buffer holds eight 6-byte
	 * records: status, flags, x low/high and y low/high.
	 */
	private class ReadThread extends Thread {
		@Override
		public void run() {

			while (!isInterrupted()) {
				int ret;
				try {
					byte[] buffer = new byte[48];
					ret = inoteInterface.isDeviceReadyNative();

					if (ret == -1) {
						showToast("=================>ready error");
					} else if (ret == 0) {
						showToast("=================>not ready");
						// When the device is not ready, the loop polls again immediately.
						continue;
					} else if (ret > 0) {
						ret = inoteInterface.readDataNative(buffer);
						if (ret < 0) {
							showToast("=================>read error");
						} else {
							byte[] xBytes = new byte[2];
							byte[] yBytes = new byte[2];
							short x = 0;
							short y = 0;
							for (int i = 0; i < 48; i += 6) {
								if (isBatteryBegin(buffer[i]) >= 0) {
									xBytes[0] = buffer[i + 2];
									xBytes[1] = buffer[i + 3];
									x = bytes2intx(xBytes);
									yBytes[0] = buffer[i + 4];
									yBytes[1] = buffer[i + 5];
									y = bytes2inty(yBytes);
									// Scales accepted coordinates: x -3200..3200 maps to 0..853
									// ((6400*4)/30), and y 1200..10700 maps to 0..1266. The first
									// out-of-range record ends the scan of this buffer.
									if (x >= -3200 && x <= 3200 && y >= 1200 && y <= 10700) {
										short x1 = (short) ((x + 3200) * 4 / 30);
										short y1 = (short) ((y - 1200) * 4 / 30);

										isPenHover(buffer[i], buffer[i + 1]);
										if (isPenDown(buffer[i], buffer[i + 1])) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// The view is changed on the UI thread because this
													// runs on the reader thread.
													drawNotePageView.deleteFont();
												}

											});
										}
										isPenUp(buffer[i], buffer[i + 1]);

									} else {
										break;
									}
								}
							}
							// Only a successful read or a not-ready poll continues the loop.
							continue;
						}
					} else {
						continue;
					}
				} catch (Error e) {
					e.printStackTrace();
					showToast(e.toString());
				} catch (Exception e) {
					e.printStackTrace();
					showToast(e.toString());
				}
				// Reached after a ready error (-1), a read error, or a caught Error or Exception,
				// each of which ends the thread.
				break;
			}
		}
	}
}
