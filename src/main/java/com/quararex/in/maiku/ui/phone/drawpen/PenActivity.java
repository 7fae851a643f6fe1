/*
 * Hosts a handwriting editor: the user adds pen glyphs, line breaks and spaces to a PenEditText,
 * picks pen colour and size from two popup windows, and saves. In edit mode (a non-zero att_id)
 * PenNoteLoadTask reads the attachment record and decodes the existing .hw file into bitmapList,
 * and its onPostExecute replays those entries into the editor. Saving runs NoteSavePenTask, whose
 * savePen snapshots the editor as an image attachment and writes the spans back as length-prefixed
 * .hw records. isChange is recomputed after every text change and decides whether Back asks before
 * discarding.
 */
package com.quararex.in.maiku.ui.phone.drawpen;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.ui.BaseMultiPaneActivity;
import com.quararex.in.maiku.util.IOUtil;
import com.quararex.in.maiku.util.StringUtil;
import com.quararex.in.maiku.util.UserTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PenActivity extends BaseMultiPaneActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextWatcher {

	private final String TAG = "PenActivity";

	private PopupWindow colorPopupWindow;
	private PenEditText penEditText;
	private LinearLayout drawButtonBar;
	/**
	 * Position in this array equals the pen colour index: purple 0, red 1, dark 2, blue 3, green
	 * 4, yellow 5, the same values the colour methods pass to setPenColorIndex.
	 */
	private static final int[] colorButton = { R.id.purpleImage,
			R.id.redImage, R.id.darkImage, R.id.blueImage, R.id.greenImage,
			R.id.yellowImage, };
	private static final int[] sizeImages = { R.id.biggerImage,
			R.id.smallerImage };
	private ImageView colorImage;
	private ImageView sizeImage;
	private ImageView spaceImage;
	/**
	 * Owning note, looked up from the "_id" extra; savePen attaches the new files to it.
	 */
	private Note note;
	private SeekBar penSeekBar;
	private PopupWindow sizePopupWindow;
	private View contentSizeView;
	/**
	 * Zero, the default when the extra is absent (as in show4Add), means a new drawing; any other
	 * value selects edit mode.
	 */
	private long att_id;
	/**
	 * Attachment record of the .hw file being edited; PenNoteLoadTask sets it and savePen deletes
	 * it when the replacement is stored.
	 */
	private AttachFile attachFile;
	private boolean isEdit = false;
	/**
	 * Existing .hw file in edit mode, taken from the "path" extra; it stays null when adding.
	 */
	private File file;
	private boolean isChange = false;

	/**
	 * Decoded records in file order: a Bitmap for each image record, Integer 1 for a line break
	 * and Integer 0 for a space; decoding fills it and loadImage drains it.
	 */
	private ArrayList<Object> bitmapList = new ArrayList<Object>();

	/**
	 * Polled before each record in both decoders; true ends decoding early and leaves bitmapList
	 * partly filled.
	 */
	private boolean isStop = false;
	/**
	 * Record count of the loaded file, compared in afterTextChanged with the current span count;
	 * it is set only when the gzip decode succeeds, so it stays 0 if the plain fallback was used.
	 */
	private int changeStartSize = 0;

	/**
	 * Wires the toolbar buttons, both popups and the editor to this activity, then, in edit mode,
	 * starts loading the existing drawing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.penlayout);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_pen);
		drawButtonBar = (LinearLayout) findViewById(R.id.drawButtonBar);
		colorImage = (ImageView) findViewById(R.id.colorImage);
		colorImage.setOnClickListener(this);
		spaceImage = (ImageView) findViewById(R.id.spaceImage);
		spaceImage.setOnClickListener(this);
		findViewById(R.id.deleteImage).setOnClickListener(this);
		findViewById(R.id.enterImage).setOnClickListener(this);
		sizeImage = (ImageView) findViewById(R.id.paintSizeImage);
		sizeImage.setOnClickListener(this);
		penEditText = (PenEditText) findViewById(R.id.penEditText);
		penEditText.setCursorVisible(true);
		penEditText.clearFocus();
		penEditText.addTextChangedListener(this);
		View contentView = getLayoutInflater().inflate(
				R.layout.colorpopuplayou, null);
		colorPopupWindow = new PopupWindow(contentView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		colorPopupWindow.setAnimationStyle(R.style.AnimationPopup);
		// Besides wiring each colour button, shows the toolbar icon for the colour index the
		// editor starts with.
		for (int i = 0; i < colorButton.length; i++) {
			contentView.findViewById(colorButton[i]).setOnClickListener(this);
			if (penEditText.getPenColorIndex() == i) {
				setColorPenImage(DrawPenConstants.colorImages[i]);
			}
		}
		contentSizeView = getLayoutInflater().inflate(
				R.layout.paintsizepopuplayout, null);
		sizePopupWindow = new PopupWindow(contentSizeView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		sizePopupWindow.setAnimationStyle(R.style.AnimationPopup);
		for (int i = 0; i < sizeImages.length; i++) {
			contentSizeView.findViewById(sizeImages[i]).setOnClickListener(this);
		}
		penSeekBar = (SeekBar) contentSizeView.findViewById(R.id.penSeekBar);
		penSeekBar.setOnSeekBarChangeListener(this);
		// Seek bar progress and pen size share one scale; biggestSize and smallestSize set both to
		// 9 and 0.
		penSeekBar.setProgress(penEditText.getSizeIndex());
		findViewById(R.id.note_edit_save_btn).setOnClickListener(this);
		long _id = getIntent().getLongExtra("_id", 0);
		note = MaiKuStorageV3.getNoteBy_ID(_id, getContentResolver());

		att_id = getIntent().getLongExtra("att_id", 0);
		isEdit = att_id == 0 ? false : true;
		if (isEdit) {
			String path = getIntent().getStringExtra("path");
			this.file = new File(path);
			// The non-cancelable loading dialog stays up until PenNoteLoadTask.onPostExecute
			// removes it.
			showDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
			new PenNoteLoadTask().execute();
		}
	}

	/**
	 * Builds the three dialogs on demand; the load and save progress dialogs can't be cancelled,
	 * so they stay up until their task removes them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DrawPenConstants.DIALOG_LOAD_NOTE) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.loading));
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			return dlg;
		} else if (id == DrawPenConstants.DIALOG_CANCEL_ALERT) {
			// Positive button finishes without saving; negative removes the dialog so it is
			// rebuilt on the next Back press.
			return new AlertDialog.Builder(this)
					.setMessage(getString(R.string.discard_pen_note_edit_tip))
					.setPositiveButton(getString(R.string.discard),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									PenActivity.this.finish();

								}
							})
					.setNegativeButton(R.string.not_save_note_btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									PenActivity.this
											.removeDialog(DrawPenConstants.DIALOG_CANCEL_ALERT);
								}
							}).create();
		} else if (id == DrawPenConstants.DIALOG_SAVE_NOTE) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.note_save));
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			return dlg;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * 加载图片
	 */
	private void loadImage() {
		if (!bitmapList.isEmpty()) {
			for (Object obj : bitmapList) {
				if (obj != null) {
					if (obj instanceof Bitmap) {
						Bitmap bitmap = (Bitmap) obj;
						if (bitmap != null && !bitmap.isRecycled()) {
							penEditText.addImage(bitmap, false);
						}
					} else {
						if (((Integer) obj).intValue() == 1) {
							penEditText.enterLine(false);
						} else {
							penEditText.spaceLine(false);
						}
					}
				}
			}
		}
		bitmapList.clear();
	}

	/**
	 * 初始化hw文件
	 */
	private void decodePenFile(File file) {
		if (file != null && file.exists()) {
			try {
				BufferedInputStream zio = new BufferedInputStream(
						new FileInputStream(file));
				bitmapList.clear();
				while (true) {
					// This single byte is both the end-of-file probe and the first header byte,
					// which is why it is stored in headerBytes[0] below.
					int read = zio.read();
					if (read == -1)
						break;
					if (isStop) {
						return;
					}

					byte[] headerBytes = new byte[4];

					headerBytes[0] = (byte) read;
					headerBytes[1] = (byte) zio.read();
					headerBytes[2] = (byte) zio.read();
					headerBytes[3] = (byte) zio.read();

					int header = IOUtil.bytesToInt(headerBytes);
					// Example: a header of 500 reads the next 500 bytes and decodes them as an
					// image; 1 adds a line break; 0 adds a space; a negative header adds nothing
					// and reading goes on at the next four bytes.
					if (header > 1) {
						byte[] bufferBitmap = new byte[header];
						zio.read(bufferBitmap, 0, bufferBitmap.length);
						Bitmap bitmap = BitmapFactory.decodeByteArray(
								bufferBitmap, 0, bufferBitmap.length);
						bitmapList.add(bitmap);
					} else if (header == 1) {
						bitmapList.add(1);
					} else if (header == 0) {
						bitmapList.add(0);
					}
				}
				zio.close();
			} catch (Exception e) {
				Log.e("Exception", "Exception", e);
			}
		}
	}

	/**
	 * 初始化hw文件
	 */
	private void decodePenGZIPFile(File file) {
		if (file != null && file.exists()) {
			try {
				BufferedInputStream zio = new BufferedInputStream(
						new GZIPInputStream(new FileInputStream(file)));
				bitmapList.clear();
				while (true) {
					int read = zio.read();
					if (read == -1)
						break;
					if (isStop) {
						return;
					}

					byte[] headerBytes = new byte[4];

					headerBytes[0] = (byte) read;
					headerBytes[1] = (byte) zio.read();
					headerBytes[2] = (byte) zio.read();
					headerBytes[3] = (byte) zio.read();

					int header = IOUtil.bytesToInt(headerBytes);
					if (header > 1) {
						byte[] bufferBitmap = new byte[header];
						zio.read(bufferBitmap, 0, bufferBitmap.length);
						Bitmap bitmap = BitmapFactory.decodeByteArray(
								bufferBitmap, 0, bufferBitmap.length);
						bitmapList.add(bitmap);
					} else if (header == 1) {
						bitmapList.add(1);
					} else if (header == 0) {
						bitmapList.add(0);
					}
				}
				zio.close();

				changeStartSize = bitmapList.size();
			} catch (Exception e) {
				// Re-reads the file uncompressed; decodePenFile clears bitmapList first, so
				// entries from the failed gzip pass are dropped.
				decodePenFile(file);
				Log.e("Exception", "Exception", e);
			}
		}
	}

	/**
	 * 保存hw文件
	 */
	private void saveEncodePenFile(File file) {
		if (file != null && file.exists()) {
			try {
				BufferedOutputStream zos = new BufferedOutputStream(
						new FileOutputStream(file));
				Spannable spannable = penEditText.getText();
				Object[] objectSpan = spannable.getSpans(0, spannable.length(),
						Object.class);
				if (objectSpan != null) {
					for (Object obj : objectSpan) {
						if (obj != null) {
							if (obj instanceof ImageSpan) {
								ImageSpan imageSpan = (ImageSpan) obj;
								if (imageSpan != null) {
									// Assumes each image span holds a BitmapDrawable; any other
									// drawable throws, and the catch below only logs it.
									Bitmap bitmap = ((BitmapDrawable) imageSpan
											.getDrawable()).getBitmap();
									if (bitmap != null && !bitmap.isRecycled()) {
										byte[] byteBitmap = bitmap2Bytes(bitmap);
										if (byteBitmap != null
												&& byteBitmap.length > 0) {
											byte[] byteSize = IOUtil
													.intToByte(byteBitmap.length);
											zos.write(byteSize, 0,
													byteSize.length);
											zos.write(byteBitmap, 0,
													byteBitmap.length);
										}
									}
								}
							} else if (obj instanceof TextAppearanceSpan) {
								TextAppearanceSpan textSpan = (TextAppearanceSpan) obj;
								String family = textSpan.getFamily();
								if ("\n".equals(family)) {
									byte[] byteSize = IOUtil.intToByte(1);
									zos.write(byteSize, 0, byteSize.length);
								} else if (" ".equals(family)) {
									byte[] byteSize = IOUtil.intToByte(0);
									zos.write(byteSize, 0, byteSize.length);
								}
							}
						}
					}
				}
				zos.close();
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
		}
	}

	/**
	 * 保存hw文件
	 */
	private void saveEncodePenGZIPFile(File file) {
		if (file != null && file.exists()) {
			try {
				BufferedOutputStream zos = new BufferedOutputStream(
						new GZIPOutputStream(new FileOutputStream(file)));
				Spannable spannable = penEditText.getText();
				Object[] objectSpan = spannable.getSpans(0, spannable.length(),
						Object.class);
				if (objectSpan != null) {
					for (Object obj : objectSpan) {
						if (obj != null) {
							if (obj instanceof ImageSpan) {
								ImageSpan imageSpan = (ImageSpan) obj;
								if (imageSpan != null) {
									Bitmap bitmap = ((BitmapDrawable) imageSpan
											.getDrawable()).getBitmap();
									if (bitmap != null && !bitmap.isRecycled()) {
										byte[] byteBitmap = bitmap2Bytes(bitmap);
										if (byteBitmap != null
												&& byteBitmap.length > 0) {
											byte[] byteSize = IOUtil
													.intToByte(byteBitmap.length);
											zos.write(byteSize, 0,
													byteSize.length);
											zos.write(byteBitmap, 0,
													byteBitmap.length);
										}
									}
								}
							} else if (obj instanceof TextAppearanceSpan) {
								TextAppearanceSpan textSpan = (TextAppearanceSpan) obj;
								String family = textSpan.getFamily();
								if ("\n".equals(family)) {
									byte[] byteSize = IOUtil.intToByte(1);
									zos.write(byteSize, 0, byteSize.length);
								} else if (" ".equals(family)) {
									byte[] byteSize = IOUtil.intToByte(0);
									zos.write(byteSize, 0, byteSize.length);
								}
							}
						}
					}
				}
				zos.close();
			} catch (Exception e) {
				saveEncodePenFile(file);
				Log.e(TAG, "Exception", e);
			}
		}
	}

	/**
	 * Encodes as lossless PNG, so the 100 quality value has no effect on the output.
	 */
	private byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Read by onKeyDown to decide whether Back needs the discard prompt.
	 */
	public boolean isChange() {
		return isChange;
	}

	public void setChange(boolean isChange) {
		this.isChange = isChange;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cursor visibility is set here as well as in onCreate, so it is restored each time the
		// activity returns to the foreground.
		penEditText.setCursorVisible(true);
	}

	/**
	 * Toggles the colour popup after closing the size popup, so at most one popup is open; it is
	 * placed at the top-left of the main view, offset down by the button bar's height so it sits
	 * just below it.
	 */
	private void color() {
		dissmissSize();
		if (colorPopupWindow != null && colorPopupWindow.isShowing()) {
			if (!isFinishing()) {
				colorPopupWindow.dismiss();
			}
		} else if (colorPopupWindow != null && !colorPopupWindow.isShowing()) {
			if (!isFinishing()) {
				colorPopupWindow.showAtLocation(
						(View) findViewById(R.id.penMain),
						Gravity.LEFT | Gravity.TOP, 0, drawButtonBar.getHeight());
			}
		}
	}

	private void dissmissColor() {
		if (colorPopupWindow != null && colorPopupWindow.isShowing()) {
			if (!isFinishing()) {
				colorPopupWindow.dismiss();
			}
		}
	}

	/**
	 * isFinishing is checked before touching the window, as in every popup method here.
	 */
	private void dissmissSize() {
		if (sizePopupWindow != null && sizePopupWindow.isShowing()) {
			if (!isFinishing()) {
				sizePopupWindow.dismiss();
			}
		}
	}

	private void size() {
		dissmissColor();
		if (sizePopupWindow != null && sizePopupWindow.isShowing()) {
			if (!isFinishing()) {
				sizePopupWindow.dismiss();
			}
		} else if (sizePopupWindow != null && !sizePopupWindow.isShowing()) {
			if (!isFinishing()) {
				sizePopupWindow.showAtLocation(
						(View) findViewById(R.id.penMain),
						Gravity.LEFT | Gravity.TOP, 0, drawButtonBar.getHeight());
			}
		}
	}

	/**
	 * Single handler for the toolbar, both popups and the save button, dispatched by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.note_edit_save_btn:
			save();
			break;
		case R.id.colorImage:
			color();
			break;
		case R.id.paintSizeImage:
			size();
			break;
		case R.id.deleteImage:
			penEditText.deletePen();
			break;
		case R.id.spaceImage:
			penEditText.spaceLine(true);
			break;
		case R.id.enterImage:
			penEditText.enterLine(true);
			break;
		case R.id.purpleImage:
			purple();
			break;
		case R.id.redImage:
			red();
			break;
		case R.id.darkImage:
			dark();
			break;
		case R.id.blueImage:
			blue();
			break;
		case R.id.greenImage:
			green();
			break;
		case R.id.yellowImage:
			yellow();
			break;
		case R.id.smallerImage:
			smallestSize();
			break;
		case R.id.biggerImage:
			biggestSize();
			break;
		default:
			break;
		}
	}

	/**
	 * penEditText.onPreExecute runs before the save dialog appears and before savePen reads the
	 * editor's spans and drawing cache.
	 */
	private void save() {
		onPreExecute();
		showDialog(DrawPenConstants.DIALOG_SAVE_NOTE);
		new NoteSavePenTask().execute();
	}

	/**
	 * Each colour method follows this order: close the popup, store the index matching
	 * colorButton, set the pen colour, update the toolbar icon, then pass the same colour to
	 * setColorBitmap.
	 */
	private void purple() {
		dissmissColor();
		penEditText.setPenColorIndex(0);
		penEditText.setPenColor(getResources().getColor(R.color.purple_pen));
		setColorPenImage(R.drawable.draw_pen_purple);
		penEditText.setColorBitmap(getResources().getColor(R.color.purple_pen));
	}

	public void saveCurrentBitMap(String filename) {
		penEditText.saveCurrentBitMap(filename);
	}

	/**
	 * Sets editor and seek bar together because onProgressChanged ignores changes, so setProgress
	 * alone would not resize the pen.
	 */
	private void biggestSize() {
		penEditText.setPenSize(9);
		penSeekBar.setProgress(9);
	}

	private void smallestSize() {
		penEditText.setPenSize(0);
		penSeekBar.setProgress(0);
	}

	private void blue() {
		dissmissColor();
		penEditText.setPenColorIndex(3);
		penEditText.setPenColor(getResources().getColor(R.color.blue_pen));
		setColorPenImage(R.drawable.draw_pen_blue);
		penEditText.setColorBitmap(getResources().getColor(R.color.blue_pen));
	}

	private void green() {
		dissmissColor();
		penEditText.setPenColorIndex(4);
		penEditText.setPenColor(getResources().getColor(R.color.green_pen));
		setColorPenImage(R.drawable.draw_pen_green);
		penEditText.setColorBitmap(getResources().getColor(R.color.green_pen));
	}

	private void dark() {
		dissmissColor();
		penEditText.setPenColorIndex(2);
		penEditText.setPenColor(getResources().getColor(R.color.dark_pen));
		setColorPenImage(R.drawable.draw_pen_dark);
		penEditText.setColorBitmap(getResources().getColor(R.color.dark_pen));
	}

	private void yellow() {
		dissmissColor();
		penEditText.setPenColorIndex(5);
		penEditText.setPenColor(getResources().getColor(R.color.yellow_pen));
		setColorPenImage(R.drawable.draw_pen_yellow);
		penEditText.setColorBitmap(getResources().getColor(R.color.yellow_pen));
	}

	private void red() {
		dissmissColor();
		penEditText.setPenColorIndex(1);
		penEditText.setPenColor(getResources().getColor(R.color.red_pen));
		setColorPenImage(R.drawable.draw_pen_red);
		penEditText.setColorBitmap(getResources().getColor(R.color.red_pen));
	}

	private void setColorPenImage(int imageId) {
		colorImage.setImageResource(imageId);
	}

	@Override
	protected void onPause() {
		// Only one popup is checked per pause; color() and size() close the other before showing,
		// so at most one is open.
		if (colorPopupWindow != null && colorPopupWindow.isShowing()) {
			if (!isFinishing()) {
				colorPopupWindow.dismiss();
			}
		} else if (sizePopupWindow != null && sizePopupWindow.isShowing()) {
			if (!isFinishing()) {
				sizePopupWindow.dismiss();
			}
		}
		super.onPause();
	}

	/**
	 * Back first closes an open popup; otherwise it shows the discard prompt when there are
	 * changes and consumes the key, or falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (colorPopupWindow != null && colorPopupWindow.isShowing()
					&& !isFinishing()) {
				colorPopupWindow.dismiss();
			} else if (sizePopupWindow != null && sizePopupWindow.isShowing()
					&& !isFinishing()) {
				sizePopupWindow.dismiss();
			} else {
				if (isChange()) {
					showDialog(DrawPenConstants.DIALOG_CANCEL_ALERT);
				} else {
					result = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Size is applied only when the finger lifts, not while dragging.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		int size = seekBar.getProgress();
		penEditText.setPenSize(size);
	}

	/**
	 * In add mode any non-empty text counts as a change. In edit mode the spans are counted
	 * exactly as saveEncodePenFile would write them; for example, a file loaded with 3 records
	 * plus one new glyph gives 4, which differs from changeStartSize and marks a change. With
	 * equal counts the editor's own isChange decides; with no file on disk any counted span is a
	 * change.
	 */
	public void afterTextChanged(Editable s) {

		if (!isEdit) {
			String text = penEditText.getText().toString();
			if (StringUtil.isEmpty(text)) {
				isChange = false;
			} else {
				isChange = true;
			}
		} else {
			Spannable spannable = penEditText.getText();
			int size = 0;
			Object[] objectSpan = spannable.getSpans(0, spannable.length(),
					Object.class);
			if (objectSpan != null) {
				for (Object obj : objectSpan) {
					if (obj != null) {
						if (obj instanceof ImageSpan) {
							size = size + 1;
						} else if (obj instanceof TextAppearanceSpan) {
							TextAppearanceSpan textSpan = (TextAppearanceSpan) obj;
							String family = textSpan.getFamily();
							if ("\n".equals(family)) {
								size = size + 1;
							} else if (" ".equals(family)) {
								size = size + 1;
							}
						}
					}
				}
			}
			if (file != null && file.exists()) {
				if (size != changeStartSize) {
					isChange = true;
				} else {
					if (penEditText.isChange()) {
						isChange = true;
					} else {
						isChange = false;
					}
				}
			} else {
				isChange = size <= 0 ? false : true;
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Delegates to the editor; save calls it before starting NoteSavePenTask.
	 */
	public void onPreExecute() {
		penEditText.onPreExecute();
	}

	/**
	 * 初始化加载hw文件和图片
	 */
	private class PenNoteLoadTask extends UserTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			// The task is only started in edit mode, so this check always passes; it still keeps
			// attachFile from being fetched for a zero att_id.
			if (isEdit) {
				attachFile = MaiKuStorageV3.getAttachFileBy_id(att_id,
						getContentResolver());
			}
			decodePenGZIPFile(file);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			removeDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
			loadImage();
		}
	}

	/**
	 * 保存hw文件和图片
	 */
	public String savePen() {
		String pen_name = null;
		try {
			penEditText.buildDrawingCache();
			Bitmap bitmap = penEditText.getDrawingCache();
			long pen_part_name = System.currentTimeMillis();
			String jpgFilePath = "maiku/temp/hw_" + pen_part_name + ".jpg";
			String sPath = null;
			if (this.isEdit) {
				// Drops the last three characters (".hw") and adds ".jpg"; for example
				// "/x/hw_12.hw" becomes "/x/hw_12.jpg", the old image found by name below.
				sPath = file.getPath().substring(0,
						file.getPath().length() - 3)
						+ ".jpg";
			}
			File pngfile = null;
			if (this.isEdit) {
				pngfile = new File(sPath);
			} else {
				pngfile = IOUtil.getExternalFile(jpgFilePath);
			}
			try {
				if (isEdit) {
					AttachFile attachFile = MaiKuStorageV3
							.getAttachByNote_idAndName(pngfile.getName(),
									note.get_ID(), getContentResolver());
					MaiKuStorageV3.deleteAttachByStatus(attachFile, false,
							getContentResolver());
				}
				// Replaces the edit-mode path, which was only needed for the name lookup above;
				// the new image always goes under maiku/temp.
				pngfile = IOUtil.getExternalFile(jpgFilePath);
				IOUtil.makeLocalDir("maiku/temp/");
				pngfile.createNewFile();
				FileOutputStream png = new FileOutputStream(pngfile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, png);
				png.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even if writing the image failed in the inner catch.
			IOUtil.addFileToAttachFileList(note, pngfile, AttachFile.FILE_TYPE_ATTACHMENT,
					getContentResolver());
			String penfilepath = "maiku/temp/hw_" + pen_part_name + ".hw";
			pen_name = "hw_" + pen_part_name + ".hw";
			File penfile = IOUtil.getExternalFile(penfilepath);
			// attachFile was loaded in PenNoteLoadTask; this deletes the old .hw attachment that
			// is being replaced.
			if (isEdit) {
				MaiKuStorageV3.deleteAttachByStatus(attachFile, false,
						getContentResolver());
			}
			// Created before writing because saveEncodePenGZIPFile does nothing for a file that
			// doesn't exist.
			penfile.createNewFile();
			saveEncodePenGZIPFile(penfile);
			IOUtil.addFileToAttachFileList(note, penfile, AttachFile.FILE_TYPE_EMBED,
					getContentResolver());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception", e);
		}
		return pen_name;
	}

	/**
	 * Runs savePen, then returns the .hw name (possibly null) as the "pen_name" extra with
	 * RESULT_OK and finishes.
	 */
	private class NoteSavePenTask extends UserTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			return savePen();
		}

		@Override
		public void onPostExecute(String result) {
			removeDialog(DrawPenConstants.DIALOG_SAVE_NOTE);
			Intent intent = new Intent();
			intent.putExtra("pen_name", result);
			setResult(Activity.RESULT_OK, intent);
			PenActivity.this.finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stores the current pen size and colour each time the activity stops.
		penEditText.savePenSizeColor();
	}

	/**
	 * Leaves out "att_id", so the activity opens in add mode.
	 */
	public static void show4Add(Context context, long note_id) {
		Intent intent = new Intent();
		intent.setClass(context, PenActivity.class);
		intent.putExtra("_id", note_id);
		context.startActivity(intent);
	}

	/**
	 * path must name the existing .hw file; savePen derives the image's name by replacing its last
	 * three characters.
	 */
	public static void show4Edit(Context context, long note_id, long att_id,
			String path) {
		Intent intent = new Intent();
		intent.setClass(context, PenActivity.class);
		intent.putExtra("_id", note_id);
		intent.putExtra("att_id", att_id);
		intent.putExtra("path", path);
		context.startActivity(intent);
	}

}
