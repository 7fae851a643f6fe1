/*
 * Lets the user draw freehand strokes for a note on a DrawView, with toolbar buttons for color and
 * size popups, an eraser toggle and undo. A nonzero "att_id" extra opens the edit flow:
 * DrawNoteLoadTask runs decodePenFile on the stroke file named by "path" to fill undoBuffer, then
 * posts message 1 so mHandler passes that buffer to the view. Saving runs NoteSaveDrawTask, whose
 * saveDraw writes an image snapshot and a JSON stroke file under maiku/temp and attaches both to
 * the note. The saved stroke name goes back as the "pen_name" result before the activity finishes.
 * changeSize holds the loaded stroke count, which isChange compares against so Back asks before
 * discarding edits.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.util.IOUtil;
import com.quararex.in.maiku.util.MessageHandlerUtil;
import com.quararex.in.maiku.util.StringUtil;
import com.quararex.in.maiku.util.UserTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DrawActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private final String TAG = "DrawActivity";

	private DrawView drawview;

	private ImageView eraserImage;

	private ImageView colorImage;

	private ImageView sizeImage;

	private SeekBar penSeekBar;

	private PopupWindow colorPopupWindow;

	private PopupWindow sizePopupWindow;

	private LinearLayout drawButtonBar;

	private View contentSizeView;

	private Note note;

	private long att_id;

	/**
	 * Order matches the pen color indices set by purple() through yellow() (0 purple to 5 yellow),
	 * so onCreate can use the loop index both as the index and into DrawPenConstants.colorImages.
	 */
	private int[] colorButton = { R.id.purpleImage, R.id.redImage,
			R.id.darkImage, R.id.blueImage, R.id.greenImage, R.id.yellowImage };

	private int[] sizeImages = { R.id.biggerImage, R.id.smallerImage };

	/**
	 * True only when a nonzero attachment id arrived; it picks both the load in onCreate and the
	 * attachment replacement in saveDraw.
	 */
	private boolean isEdit = false;

	/**
	 * Stroke file being edited; stays null for a new drawing, which isChange relies on.
	 */
	private File file;

	/**
	 * Display size in pixels; decodePenFile uses it as the fallback canvas size and as the target
	 * width when scaling stored points.
	 */
	private int width = 0;

	private int height = 0;

	/**
	 * Filled by decodePenFile and later handed to the view twice, once through addAllUndoBuffer
	 * and once through mHandler's setDraw.
	 */
	private UndoDrawBuffer undoBuffer = new UndoDrawBuffer();

	/**
	 * Stroke count right after loading, kept as the baseline isChange compares against; stays 0
	 * for a new drawing or a failed load.
	 */
	private int changeSize = 0;

	/**
	 * Stroke attachment fetched by the load task; saveDraw deletes it before attaching the new
	 * stroke file.
	 */
	private AttachFile attachFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawlayout);

		ActionBar actionbar = getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.actionbar_draw);

		drawview = (DrawView) findViewById(R.id.drawview);
		drawButtonBar = (LinearLayout) findViewById(R.id.drawButtonBar);
		eraserImage = (ImageView) findViewById(R.id.eraserImage);
		eraserImage.setOnClickListener(this);
		colorImage = (ImageView) findViewById(R.id.colorImage);
		colorImage.setOnClickListener(this);

		width = getResources().getDisplayMetrics().widthPixels;
		height = getResources().getDisplayMetrics().heightPixels;

		findViewById(R.id.deleteImage).setOnClickListener(this);
		sizeImage = (ImageView) findViewById(R.id.paintSizeImage);
		sizeImage.setOnClickListener(this);

		View contentView = getLayoutInflater().inflate(
				R.layout.colorpopuplayou, null);
		colorPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		colorPopupWindow.setAnimationStyle(R.style.AnimationPopup);
		// Wires every color button and shows the toolbar pen icon for the view's current color
		// index.
		for (int i = 0; i < colorButton.length; i++) {
			contentView.findViewById(colorButton[i]).setOnClickListener(this);
			if (drawview.getPenColorIndex() == i) {
				setColorPenImage(DrawPenConstants.colorImages[i]);
			}
		}

		contentSizeView = getLayoutInflater().inflate(
				R.layout.paintsizepopuplayout, null);
		sizePopupWindow = new PopupWindow(contentSizeView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		sizePopupWindow.setAnimationStyle(R.style.AnimationPopup);
		for (int j = 0; j < sizeImages.length; j++) {
			contentSizeView.findViewById(sizeImages[j]).setOnClickListener(this);
		}
		penSeekBar = (SeekBar) contentSizeView.findViewById(R.id.penSeekBar);
		penSeekBar.setOnSeekBarChangeListener(this);
		// Starts the seek bar at the view's pen size, so the popup matches the pen before the user
		// touches it.
		penSeekBar.setProgress(drawview.getPenSizeIndex());

		findViewById(R.id.note_edit_save_btn).setOnClickListener(this);

		long note_id = getIntent().getLongExtra("_id", 0L);
		
		note = MaiKuStorageV3.getNoteBy_ID(note_id, getContentResolver());

		att_id = getIntent().getLongExtra("att_id", 0L);

		// Extras default to 0, so show4Add, which passes no att_id, always opens a blank canvas.
		isEdit = att_id != 0;

		if (isEdit) {
			String path = getIntent().getStringExtra("path");
			file = new File(path);
			// The loading dialog is shown before the task starts and is removed in
			// DrawNoteLoadTask.onPostExecute.
			showDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
			new DrawNoteLoadTask().execute();
		}
	}

	/**
	 * Reads the first line as a JSON array of [paths, colors, sizes, optional [width, height]];
	 * each path holds segments of [x, y] string points, and entry i of each list describes stroke
	 * i.
	 */
	private void decodePenFile(File file) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String json = br.readLine();
			if (StringUtil.isEmpty(json)) {
				// An empty file returns before undoBuffer is cleared, so nothing is loaded and
				// changeSize stays 0.
				return;
			}
			JSONArray pathColorArray = new JSONArray(json);
			undoBuffer.clear();

			JSONArray pathsArray = new JSONArray(pathColorArray.get(0)
					.toString());
			JSONArray colorsArray = new JSONArray(pathColorArray.get(1)
					.toString());
			JSONArray sizeArray = new JSONArray(pathColorArray.get(2)
					.toString());
			int savedCanvasWidth =  width;
			int savedCanvasHeight =  height;
			// Files without a fourth element make get(3) throw; the catch keeps the screen-size
			// fallback.
			try {
				JSONArray savedCanvasWidthHeight = new JSONArray(
						pathColorArray.get(3).toString());
				if (savedCanvasWidthHeight != null) {
					savedCanvasWidth = savedCanvasWidthHeight.getInt(0);
					savedCanvasHeight = savedCanvasWidthHeight.getInt(1);
				}
			} catch (Exception e) {

			}

			// scaleSize multiplies every stored coordinate. A drawing saved on a 1080-wide canvas
			// and opened on a 720-wide screen gets 720/1080 ≈ 0.667, one saved at 720 and opened
			// at 960 gets 960/720 ≈ 1.333. If the file has no fourth element, both sizes stay at
			// the screen size and the scale is 1.
			float scaleSize = (float) width / savedCanvasWidth;
			for (int i = 0; i < pathsArray.length(); i++) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeCap(Paint.Cap.ROUND);
				Path path = new Path();
				JSONArray onePathArray = new JSONArray(pathsArray.get(i)
						.toString());
				List<Point> points = new ArrayList<Point>();
				for (int j = 0; j < onePathArray.length(); j++) {
					JSONArray segmentArray = new JSONArray(onePathArray.get(j)
							.toString());
					for (int z = 0; z < segmentArray.length(); z++) {
						JSONArray onePointArray = new JSONArray(segmentArray
								.get(z).toString());
						float x1, y1;
						// The first point of each segment starts a new subpath and the rest extend
						// it with lines, while all points also go into one list that
						// saveEncodePenFile writes back out.
						if (z == 0) {
							x1 = Float.parseFloat(onePointArray.get(0)
									.toString())
									* scaleSize;
							y1 = Float.parseFloat(onePointArray.get(1)
									.toString())
									* scaleSize;
							points.add(new Point(x1, y1));
							path.moveTo(x1, y1);
						} else {
							x1 = Float.parseFloat(onePointArray.get(0)
									.toString())
									* scaleSize;
							y1 = Float.parseFloat(onePointArray.get(1)
									.toString())
									* scaleSize;
							points.add(new Point(x1, y1));
							path.lineTo(x1, y1);
						}
					}
				}
				JSONArray oneColorArray = new JSONArray(colorsArray.get(i)
						.toString());
				float red = Float.parseFloat(oneColorArray.get(0).toString());
				float green = Float.parseFloat(oneColorArray.get(1).toString());
				float blue = Float.parseFloat(oneColorArray.get(2).toString());
				// Channels are stored as fractions of 1 and scaled back to 0–255 with truncation,
				// e.g. "0.2" becomes (int) 51.0 = 51.
				int color = Color.rgb((int) (red * 255.0f),
						(int) (green * 255.0f), (int) (blue * 255.0f));
				float size = Float.parseFloat(sizeArray.getString(i));
				// A white stroke is rebuilt as an eraser: a transparent CLEAR paint at the
				// eraser_size dimension, which wipes pixels instead of painting white.
				if (color == Color.WHITE) {
					float eraserWidth = getResources().getDimension(
							R.dimen.eraser_size);
					paint = new Paint();
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.TRANSPARENT);
					paint.setStrokeWidth(eraserWidth);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				}
				UndoDraw mUndoDraw = new UndoDraw(path, paint, size, color);
				mUndoDraw.setDrawPoints(points);
				undoBuffer.push(mUndoDraw);
			}
			// Reached only when every stroke parsed; after an exception, strokes pushed so far
			// stay in undoBuffer, which mHandler still hands to the view.
			changeSize = undoBuffer.size();
			drawview.addAllUndoBuffer(undoBuffer);
		} catch (Exception e) {
			Log.e("Exception", "Exception", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Builds the three dialogs this activity shows; the two progress dialogs cannot be cancelled,
	 * so they stay up until a task's onPostExecute removes them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DrawPenConstants.DIALOG_LOAD_NOTE) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.loading));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
		} else if (id == DrawPenConstants.DIALOG_CANCEL_ALERT) {
			dialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.discard_pen_note_edit_tip))
					.setPositiveButton(getString(R.string.discard),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Discard finishes without saving anything.
									finish();
								}
							})
					.setNegativeButton(R.string.not_save_note_btn_no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Removing, not dismissing, makes the next Back build a fresh
									// alert.
									removeDialog(DrawPenConstants.DIALOG_CANCEL_ALERT);
								}
							}).create();
		} else if (id == DrawPenConstants.DIALOG_SAVE_NOTE) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.note_save));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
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
		case R.id.eraserImage:
			eraser();
			break;
		case R.id.deleteImage:
			undo();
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
		}
	}

	/**
	 * The dialog is shown first and removed only in NoteSaveDrawTask.onPostExecute, which then
	 * finishes the activity.
	 */
	private void save() {
		showDialog(DrawPenConstants.DIALOG_SAVE_NOTE);
		new NoteSaveDrawTask().execute();
	}

	public void saveCurrentBitMap(String name) {
		drawview.saveCurrentBitMap(name);
	}

	/**
	 * Sets both the view and the seek bar so they agree; 9 and 0 are the two ends these buttons
	 * jump to.
	 */
	private void biggestSize() {
		drawview.setPenSize(9);
		penSeekBar.setProgress(9);
	}

	private void smallestSize() {

		drawview.setPenSize(0);
		penSeekBar.setProgress(0);
	}

	/**
	 * Each color handler first calls dissmissColor, which turns off the eraser and closes the
	 * color popup, then sets the index matching colorButton's order, the color resource and the
	 * toolbar icon.
	 */
	private void purple() {
		dissmissColor();
		drawview.setPenColorIndex(0);
		drawview.setPenColor(getResources().getColor(R.color.purple_pen));
		setColorPenImage(R.drawable.draw_pen_purple);
	}

	private void blue() {
		dissmissColor();
		drawview.setPenColorIndex(3);
		drawview.setPenColor(getResources().getColor(R.color.blue_pen));
		setColorPenImage(R.drawable.draw_pen_blue);
	}

	private void green() {
		dissmissColor();
		drawview.setPenColorIndex(4);
		drawview.setPenColor(getResources().getColor(R.color.green_pen));
		setColorPenImage(R.drawable.draw_pen_green);
	}

	private void dark() {
		dissmissColor();
		drawview.setPenColorIndex(2);
		drawview.setPenColor(getResources().getColor(R.color.dark_pen));
		setColorPenImage(R.drawable.draw_pen_dark);
	}

	private void yellow() {
		dissmissColor();
		drawview.setPenColorIndex(5);
		drawview.setPenColor(getResources().getColor(R.color.yellow_pen));
		setColorPenImage(R.drawable.draw_pen_yellow);
	}

	private void red() {
		dissmissColor();
		drawview.setPenColorIndex(1);
		drawview.setPenColor(getResources().getColor(R.color.red_pen));
		setColorPenImage(R.drawable.draw_pen_red);
	}

	/**
	 * Flips the eraser and swaps the icon to match the new state.
	 */
	private void eraser() {
		drawview.setEraserMode(!drawview.isEraserMode());
		if (drawview.isEraserMode()) {
			eraserImage.setImageResource(R.drawable.draw_erase_icon_active);
		} else {
			eraserImage.setImageResource(R.drawable.draw_erase_icon);
		}
	}

	/**
	 * Closes the color popup first, then toggles the size popup just below the button bar (y = the
	 * bar's height); nothing opens once the activity is finishing.
	 */
	private void size() {
		dissmissColor();
		if ((null != sizePopupWindow) && sizePopupWindow.isShowing()
				&& !isFinishing()) {
			sizePopupWindow.dismiss();
		} else if ((null != sizePopupWindow) && !sizePopupWindow.isShowing()
				&& !isFinishing()) {
			sizePopupWindow.showAtLocation((View) findViewById(R.id.drawMain),
					Gravity.TOP | Gravity.LEFT, 0, drawButtonBar.getHeight());
		}
	}

	private void setColorPenImage(int drawble) {
		colorImage.setImageResource(drawble);
	}

	/**
	 * Mirror of size(): closes the size popup, then toggles the color popup at the same spot.
	 */
	private void color() {
		dissmissSize();
		if ((null != colorPopupWindow) && colorPopupWindow.isShowing()
				&& !isFinishing()) {
			colorPopupWindow.dismiss();
		} else if ((null != colorPopupWindow) && !colorPopupWindow.isShowing()
				&& !isFinishing()) {
			colorPopupWindow.showAtLocation((View) findViewById(R.id.drawMain),
					Gravity.TOP | Gravity.LEFT, 0, drawButtonBar.getHeight());
		}
	}

	/**
	 * Also turns the eraser off, so picking a color or opening a popup always returns to the pen.
	 */
	private void dissmissColor() {
		drawview.setEraserMode(false);
		if (drawview.isEraserMode()) {
			eraserImage.setImageResource(R.drawable.draw_erase_icon_active);
		} else {
			eraserImage.setImageResource(R.drawable.draw_erase_icon);
		}
		if ((null != colorPopupWindow) && colorPopupWindow.isShowing()
				&& !isFinishing()) {
			colorPopupWindow.dismiss();
		}
	}

	private void dissmissSize() {
		drawview.setEraserMode(false);
		if (drawview.isEraserMode()) {
			eraserImage.setImageResource(R.drawable.draw_erase_icon_active);
		} else {
			eraserImage.setImageResource(R.drawable.draw_erase_icon);
		}
		if ((null != sizePopupWindow) && sizePopupWindow.isShowing()
				&& !isFinishing()) {
			sizePopupWindow.dismiss();
		}
	}

	/**
	 * Since color() and size() each close the other popup first, at most one is open, so the
	 * else-if covers both.
	 */
	@Override
	protected void onPause() {
		if ((null != colorPopupWindow) && colorPopupWindow.isShowing()
				&& !isFinishing()) {
			colorPopupWindow.dismiss();
		} else if ((null != sizePopupWindow) && sizePopupWindow.isShowing()
				&& !isFinishing()) {
			sizePopupWindow.dismiss();
		}
		super.onPause();
	}

	/**
	 * Back closes an open popup first; with none open, unsaved changes bring up the discard alert,
	 * otherwise default handling runs. Returning true marks the key as handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((null != colorPopupWindow) && colorPopupWindow.isShowing()
					&& !isFinishing()) {
				colorPopupWindow.dismiss();
			} else if ((null != sizePopupWindow) && sizePopupWindow.isShowing()
					&& !isFinishing()) {
				sizePopupWindow.dismiss();
			} else {
				if (isChange()) {
					showDialog(DrawPenConstants.DIALOG_CANCEL_ALERT);
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/**
	 * Closes both popups and leaves eraser mode before removing the last stroke.
	 */
	private void undo() {
		dissmissColor();
		dissmissSize();
		drawview.setEraserMode(false);
		drawview.undo();
	}

	/**
	 * When editing an existing file, any difference from the loaded count counts as a change: 5
	 * loaded strokes plus 2 drawn gives 7 ≠ 5, so true. For a new drawing, any stroke at all
	 * counts.
	 */
	public boolean isChange() {
		if ((file != null) && file.exists()) {
			int size = drawview.undoSize();
			return !(changeSize == size);
		} else {
			int size = drawview.undoSize();
			if (size > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * The size is applied only when the thumb is released; onProgressChanged ignores intermediate
	 * values.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int size = seekBar.getProgress();
		drawview.setPenSize(size);
	}

	/**
	 * Returns the new stroke file name "scrawl_<ms>.scrawl", or null if an exception escapes
	 * before the name is built.
	 */
	public String saveDraw() {
		String name = null;
		try {
			drawview.buildDrawingCache();
			Bitmap bitmap = drawview.getDrawingCache();
			String sFilePath = null;
			// One timestamp names both files, so the image and the stroke file pair up as
			// scrawl_<ms>.jpg and scrawl_<ms>.scrawl.
			long current = System.currentTimeMillis();
			String sPathTmp = new StringBuilder("maiku/temp/scrawl_").append(
					current).append(".jpg").toString();
			if (isEdit) {
				// Drops the last 7 characters of the stroke file path, the length of ".scrawl",
				// and adds ".jpg" to get the name of the paired image attachment.
				sFilePath = file.getPath()
						.substring(0, file.getPath().length() - 7);
				sFilePath = new StringBuilder(sFilePath).append(".jpg")
						.toString();
			}
			File noteFile = isEdit ? new File(sFilePath) : IOUtil
					.getExternalFile(sPathTmp);
			try {
				if (isEdit) {
					AttachFile _att = MaiKuStorageV3
							.getAttachByNote_idAndName(noteFile.getName(),
									note.get_ID(), getContentResolver());
					MaiKuStorageV3.deleteAttachByStatus(_att, false,
							getContentResolver());
				}
				// The old image attachment has been deleted; the new snapshot always goes to a
				// fresh temp path, whatever the mode.
				noteFile = IOUtil.getExternalFile(sPathTmp);
				IOUtil.makeLocalDir("maiku/temp/");
				noteFile.createNewFile();
				FileOutputStream png = new FileOutputStream(noteFile);
				// Written in PNG format despite the .jpg name; PNG is lossless, so the quality
				// value 90 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, png);
				png.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			IOUtil.addFileToAttachFileList(note, noteFile, AttachFile.FILE_TYPE_ATTACHMENT,
					getContentResolver());

			String sPathJsonTmp = new StringBuilder("maiku/temp/scrawl_")
					.append(current).append(".scrawl").toString();
			name = new StringBuilder("scrawl_").append(current)
					.append(".scrawl").toString();
			File jsonFile = IOUtil.getExternalFile(sPathJsonTmp);
			if (isEdit) {
				MaiKuStorageV3.deleteAttachByStatus(attachFile, false,
						getContentResolver());
			}
			// The file must exist before saveEncodePenFile is called, because that method returns
			// without writing if it doesn't.
			jsonFile.createNewFile();
			saveEncodePenFile(jsonFile);
			IOUtil.addFileToAttachFileList(note, jsonFile, AttachFile.FILE_TYPE_EMBED,
					getContentResolver());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception", e);
		}
		return name;
	}

	/**
	 * Writes the format decodePenFile reads, as one line of JSON.
	 */
	private void saveEncodePenFile(File file) {
		if (null != file) {
			if (!file.exists()) {
				return;
			}
		} else {
			return;
		}
		BufferedOutputStream bos;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			ArrayList<UndoDraw> mBuffer = drawview.getUndoBuffer().getList();
			JSONArray allJSONArray = new JSONArray();

			JSONArray pathsJSONArray = new JSONArray();
			for (UndoDraw mDraw : mBuffer) {
				if (null != mDraw) {
					JSONArray pathJSONArray = new JSONArray();
					for (Point point : mDraw.getDrawPoints()) {
						JSONArray pointJSONArray = new JSONArray();
						pointJSONArray.put(String.valueOf(point.getX()));
						pointJSONArray.put(String.valueOf(point.getY()));
						pathJSONArray.put(pointJSONArray);
					}
					// Each stroke is stored as one segment wrapping all its points, so on reload
					// it becomes one moveTo followed by lineTos.
					pathsJSONArray.put(new JSONArray().put(pathJSONArray));
				}
			}

			allJSONArray.put(pathsJSONArray);

			JSONArray pathsColorJSONArray = new JSONArray();
			for (UndoDraw mDraw : mBuffer) {
				if (null != mDraw) {
					JSONArray pathColorJSONArray = new JSONArray();
					float r = 0.0f;
					float g = 0.0f;
					float b = 0.0f;

					// Channels are stored as fractions of 1 in string form, e.g. a red of 255
					// becomes "1.0".
					r = Color.red(mDraw.getPenColor()) / 255.0f;
					g = Color.green(mDraw.getPenColor()) / 255.0f;
					b = Color.blue(mDraw.getPenColor()) / 255.0f;
					pathColorJSONArray.put(String.valueOf(r));
					pathColorJSONArray.put(String.valueOf(g));
					pathColorJSONArray.put(String.valueOf(b));
					pathsColorJSONArray.put(pathColorJSONArray);
				}
			}

			allJSONArray.put(pathsColorJSONArray);

			JSONArray pathsSizeJSONArray = new JSONArray();
			for (UndoDraw mDraw : mBuffer) {
				if (null != mDraw) {
					// Sizes are truncated to whole numbers, so a size of 4.7 is saved as 4.
					pathsSizeJSONArray.put((int) mDraw.getPenSize());
				}
			}

			allJSONArray.put(pathsSizeJSONArray);
			
			JSONArray saveCanvasWidthHeight = new JSONArray();
			// Records the view's own size so a later load can scale the points to the screen
			// width.
			saveCanvasWidthHeight.put(drawview.getWidth());
			saveCanvasWidthHeight.put(drawview.getHeight());
			allJSONArray.put(saveCanvasWidthHeight);

			String saveCurrentData = allJSONArray.toString();

			if (!StringUtil.isEmpty(saveCurrentData)) {
				byte[] buffer = saveCurrentData.getBytes();
				bos.write(buffer, 0, buffer.length);
			}
			bos.close();
		} catch (Exception e) {

		}

	}

	/**
	 * Loads the attachment record and the stroke file, then on completion removes the loading
	 * dialog and signals mHandler.
	 */
	private class DrawNoteLoadTask extends UserTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			if (isEdit) {
				attachFile = MaiKuStorageV3.getAttachFileBy_id(att_id,
						getContentResolver());
			}
			decodePenFile(file);
			return null;
		}

		@Override
		public void onPostExecute(String pen_name) {
			removeDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
			MessageHandlerUtil.sendMessageToHandler(mHandler, 1);
		}
	}

	/**
	 * Passes saveDraw's name back as the "pen_name" extra with RESULT_OK, then closes the
	 * activity.
	 */
	private class NoteSaveDrawTask extends UserTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			return saveDraw();
		}

		@Override
		public void onPostExecute(String pen_name) {
			removeDialog(DrawPenConstants.DIALOG_SAVE_NOTE);
			Intent intent = new Intent();
			intent.putExtra("pen_name", pen_name);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Message 1, sent by DrawNoteLoadTask.onPostExecute, hands the loaded strokes to the view;
	 * other codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				drawview.setDraw(undoBuffer);
				break;
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		drawview.savePenSizeColor();
	}

	public static void show4Add(Context context, long note_id) {
		Intent intent = new Intent();
		intent.setClass(context, DrawActivity.class);
		intent.putExtra("_id", note_id);
		context.startActivity(intent);
	}

	/**
	 * The path must point to the stroke file ending in ".scrawl", since saveDraw removes that
	 * 7-character suffix to find the paired image.
	 */
	public static void show4Edit(Context context, long note_id, long att_id,
			String path) {
		Intent intent = new Intent();
		intent.setClass(context, DrawActivity.class);
		intent.putExtra("_id", note_id);
		intent.putExtra("att_id", att_id);
		intent.putExtra("path", path);
		context.startActivity(intent);
	}
}
