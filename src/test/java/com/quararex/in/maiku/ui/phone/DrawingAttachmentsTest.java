/*
 * Opens DrawActivity, PenActivity and DrawNoteActivity the way an editor does, through their
 * show4Add and show4Edit helpers, then drives them with synthetic touch strokes and clicks on
 * toolbar and popup buttons. Each screen is built from the intent the bare editor activity
 * recorded. Work posted to the main looper, including the results of background load and save
 * tasks, runs only when the tests idle it. Saving writes an image attachment plus a data
 * attachment with the same base name; saved() checks that pair and returns the data file, which
 * the show4Edit half of a test reopens. Native graphics mode makes views draw into real bitmaps,
 * so pixel and ink-width checks read actual ink.
 */
package com.quararex.in.maiku.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.ui.phone.drawpen.DrawActivity;
import com.quararex.in.maiku.ui.phone.drawpen.DrawView;
import com.quararex.in.maiku.ui.phone.drawpen.PenActivity;
import com.quararex.in.maiku.ui.phone.drawpen.PenEditText;
import com.quararex.in.maiku.ui.phone.drawpen.UndoDraw;
import com.quararex.in.maiku.ui.view.DrawNotePageView;
import com.quararex.in.maiku.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawing, handwriting and pen-note screens as the editor (show4Add) and the attachment list
 * (show4Edit) open them, driven by touches on their views; real bitmaps, as the ink needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingAttachmentsTest {
    private ContentResolver cr;
    private Note note;
    /** The activity that opens the screens, as NoteEditFragment's and AttachsFragment's host. */
    private Activity editor;

    @Before
    public void setUp() {
	// Each test stores a fresh note in the default category; every attachment saved below refers
	// to its id.
	cr = TestApp.reset().getContentResolver();
	note = new Note();
	note.setTitle("ink");
	note.setCate_id(MaiKuStorageV3.getDefaultCategory(cr).get_ID());
	note.setCreateTime(new Date());
	note.setUpdateTime(new Date());
	MaiKuStorageV3.addNote(cr, note);
	// A plain activity is enough as the opener: Robolectric records what it starts, and started()
	// reads that.
	editor = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts what the editor's last startActivity asked for and lets it lay out. */
    private <T extends Activity> T started(Class<T> type) {
	// The started-activity queue is consumed here, so every show4Add or show4Edit call must be
	// followed by exactly one started().
	Intent intent = shadowOf(editor).getNextStartedActivity();
	T activity = Robolectric.buildActivity(type, intent).setup().get();
	idle();
	return activity;
    }

    private static void idle() {
	shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a UserTask end: its result is posted to the main looper. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
	// The task's work runs on its own thread, but its result is handled only when the looper
	// idles. The loop tries at most 250 times with 20 ms sleeps (about five seconds), and it does
	// not assert on timeout, so a later assertion fails instead.
	for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
	    Thread.sleep(20);
	    idle();
	}
    }

    /** The load task has ended: it closes the loading dialog. */
    private static final BooleanSupplier LOADED = () -> !ShadowDialog.getLatestDialog().isShowing();

    /** The shown view with this id in any window: the activity's or a popup's. */
    private static View shown(int id) {
	View found = null;
	// Every window root is searched, because color and size choices open popups that are separate
	// windows.
	for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
	    View view = root.findViewById(id);
	    // The last shown match wins, so a copy of the id in a hidden window never hides the
	    // visible one.
	    if (view != null && view.isShown()) {
		found = view;
	    }
	}
	return found;
    }

    private static void click(int id) {
	// performClick returns true only when a click listener ran, and a null from shown() fails here
	// with an exception.
	assertTrue(shown(id).performClick());
	idle();
    }

    /** The pen lifted a second ago: what waits for that runs. */
    private static void aSecondLater() {
	// idleFor moves the looper clock forward, so callbacks posted with a delay of up to one second
	// run, such as turning pending ink into a glyph.
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A stroke from (x, y) by (dx, dy) in three samples, one of them batched as history. */
    private static void stroke(View view, float x, float y, float dx, float dy) {
	// Example: stroke(v, 20, 20, 100, 50) sends DOWN at (20, 20), then a MOVE at (70, 45). Once
	// addBatch adds (120, 70), that midpoint becomes the historical sample and (120, 70) the
	// current one. UP follows at (120, 70), with samples 10 ms apart.
	long t = SystemClock.uptimeMillis();
	view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2,
		y + dy / 2, 0);
	move.addBatch(t + 20, x + dx, y + dy, 1, 1, 0);
	view.dispatchTouchEvent(move);
	view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx,
		y + dy, 0));
    }

    /** The saved pair: the listed image named like the pattern; returns its data file. */
    private AttachFile saved(String pattern, String dataExtension) {
	// Exactly one entry is expected although two files are saved, because this list holds the
	// image but not the data file.
	List<AttachFile> images = MaiKuStorageV3.getAttachFileList(note.get_ID(), cr);
	assertEquals(1, images.size());
	String image = images.get(0).getFileName();
	assertTrue(image, image.matches(pattern));
	assertTrue(images.get(0).getFile().length() > 0);
	// The data file shares the image's base name; for example, scrawl_7.jpg pairs with
	// scrawl_7.scrawl.
	AttachFile data = MaiKuStorageV3.getAttachByNote_idAndName(
		image.substring(0, image.lastIndexOf('.')) + dataExtension, note.get_ID(), cr);
	// Type 1 is the same type the pen-note test gives its own .pen data file.
	assertEquals(1, data.getFileType());
	return data;
    }

    @Test
    public void drawingStrokesUndoSaveAndReopen() throws Exception {
	DrawActivity.show4Add(editor, note.get_ID());
	DrawActivity draw = started(DrawActivity.class);
	DrawView view = (DrawView) draw.findViewById(R.id.drawview);
	click(R.id.colorImage);
	click(R.id.redImage);
	stroke(view, 20, 20, 100, 50);
	click(R.id.paintSizeImage);
	click(R.id.biggerImage);
	click(R.id.colorImage);
	click(R.id.blueImage);
	stroke(view, 30, 150, 80, 0);
	click(R.id.eraserImage);
	stroke(view, 40, 40, 10, 10);
	click(R.id.colorImage);
	click(R.id.greenImage);
	// deleteImage undoes the eraser stroke, leaving the red and blue strokes, but the green pen
	// picked just before stays selected.
	click(R.id.deleteImage);
	assertEquals(2, view.undoSize());
	// after the undo, the pen is the one chosen
	stroke(view, 50, 200, 0, 80);
	click(R.id.note_edit_save_btn);
	waitUntil(draw::isFinishing);
	AttachFile scrawl = saved("scrawl_\\d+\\.jpg", ".scrawl");

	// reopened on a screen half as wide again: the points grow with it
	float savedWidth = view.getWidth();
	// The new qualifiers apply only to activities built after this call, so the reopened view has
	// a different width.
	RuntimeEnvironment.setQualifiers("w480dp");
	DrawActivity.show4Edit(editor, note.get_ID(), scrawl.getId(), scrawl.getFile().getPath());
	DrawView reloaded = (DrawView) started(DrawActivity.class).findViewById(R.id.drawview);
	waitUntil(LOADED);
	List<UndoDraw> strokes = reloaded.getUndoBuffer().getList();
	assertEquals(3, strokes.size());
	int blue = draw.getResources().getColor(R.color.blue_pen);
	assertEquals(draw.getResources().getColor(R.color.red_pen), strokes.get(0).getPenColor());
	assertEquals(blue, strokes.get(1).getPenColor());
	assertEquals(draw.getResources().getColor(R.color.green_pen), strokes.get(2).getPenColor());
	assertEquals(22f, strokes.get(1).getPenSize(), 0f);
	// The red stroke's third point is its end, at x = 20 + 100 = 120. After reload it is expected
	// at 120 × widthPixels / savedWidth, scaled to the new view width.
	assertEquals(120f * reloaded.getResources().getDisplayMetrics().widthPixels / savedWidth, strokes.get(0).getDrawPoints().get(2).getX(), 0.01f);
    }

    @Test
    public void eraserClearsAlongItsStrokeAndAfterReopen() throws Exception {
	DrawActivity.show4Add(editor, note.get_ID());
	DrawActivity draw = started(DrawActivity.class);
	DrawView view = (DrawView) draw.findViewById(R.id.drawview);
	click(R.id.colorImage);
	click(R.id.redImage);
	// A red line runs along y = 100 from x = 20 to x = 220. The eraser runs down x = 120 from y =
	// 60 to y = 140, so it crosses the line at (120, 100).
	stroke(view, 20, 100, 200, 0);
	click(R.id.eraserImage);
	stroke(view, 120, 60, 0, 80);
	// the crossing is page again, the rest of the line stays red
	int red = draw.getResources().getColor(R.color.red_pen);
	assertEquals(Color.WHITE, drawn(view).getPixel(120, 100));
	assertEquals(red, drawn(view).getPixel(60, 100));
	click(R.id.note_edit_save_btn);
	waitUntil(draw::isFinishing);
	AttachFile scrawl = saved("scrawl_\\d+\\.jpg", ".scrawl");

	DrawActivity.show4Edit(editor, note.get_ID(), scrawl.getId(), scrawl.getFile().getPath());
	DrawView reloaded = (DrawView) started(DrawActivity.class).findViewById(R.id.drawview);
	waitUntil(LOADED);
	assertEquals(Color.WHITE, drawn(reloaded).getPixel(120, 100));
	assertEquals(red, drawn(reloaded).getPixel(60, 100));
    }

    /** The line as the .hw file keeps it: g a glyph, s a space, n a new line. */
    private static String line(PenEditText text) {
	StringBuilder line = new StringBuilder();
	Spanned spanned = text.getText();
	// Spans are mapped one per character kind: an image span counts as a glyph, and a
	// text-appearance span counts as a space when its family is " " and a line break otherwise.
	for (Object span : spanned.getSpans(0, spanned.length(), Object.class)) {
	    if (span instanceof ImageSpan) {
		line.append('g');
	    } else if (span instanceof TextAppearanceSpan) {
		line.append(" ".equals(((TextAppearanceSpan) span).getFamily()) ? 's' : 'n');
	    }
	}
	return line.toString();
    }

    @Test
    public void handwritingGlyphsSavedAndReloaded() throws Exception {
	PenActivity.show4Add(editor, note.get_ID());
	PenActivity pen = started(PenActivity.class);
	PenEditText text = (PenEditText) pen.findViewById(R.id.penEditText);
	click(R.id.colorImage);
	click(R.id.redImage);
	// The two strokes cross as an X; only after aSecondLater() does the ink become one glyph.
	stroke(text, 40, 40, 60, 60);
	stroke(text, 100, 40, -60, 60);
	aSecondLater();
	assertEquals("g", line(text));
	// the glyph is the ink at a tenth: the first stroke's end (100, 100) is in it
	ImageSpan glyph = text.getText().getSpans(0, 1, ImageSpan.class)[0];
	// getPixel returns 0 for a fully transparent pixel, so any other value means ink.
	assertTrue(((BitmapDrawable) glyph.getDrawable()).getBitmap().getPixel(9, 9) != 0);
	click(R.id.spaceImage);
	click(R.id.paintSizeImage);
	click(R.id.biggerImage);
	stroke(text, 60, 60, 0, 80);
	aSecondLater();
	click(R.id.enterImage);
	stroke(text, 60, 60, 80, 0);
	aSecondLater();
	// The steps up to here give glyph, space, glyph, line break, glyph; deleteImage removes the
	// last glyph, leaving "gsgn".
	click(R.id.deleteImage);
	assertEquals("gsgn", line(text));
	// saved within the second: the last glyph is still ink
	stroke(text, 60, 60, 50, 50);
	click(R.id.note_edit_save_btn);
	waitUntil(pen::isFinishing);
	AttachFile hw = saved("hw_\\d+\\.jpg", ".hw");
	// The GZIP constructor reads the header and throws if the .hw file is not gzip-compressed.
	new GZIPInputStream(new FileInputStream(hw.getFile())).close();

	PenActivity.show4Edit(editor, note.get_ID(), hw.getId(), hw.getFile().getPath());
	PenEditText reloaded = (PenEditText) started(PenActivity.class)
		.findViewById(R.id.penEditText);
	waitUntil(LOADED);
	// The ink drawn just before saving was still uncommitted, yet it reloads as a fifth glyph, so
	// saving commits pending ink.
	assertEquals("gsgng", line(reloaded));
    }

    /** How many pixels wide a stroke down the view inks. */
    private static int inkWidth(View view) {
	// Compares row y = 90 before and after a vertical stroke at x = 150 that runs from y = 40 to y
	// = 140; the number of changed pixels is the ink's width.
	Bitmap before = drawn(view);
	stroke(view, 150, 40, 0, 100);
	Bitmap after = drawn(view);
	int width = 0;
	for (int x = 0; x < after.getWidth(); x++) {
	    width += before.getPixel(x, 90) != after.getPixel(x, 90) ? 1 : 0;
	}
	return width;
    }

    private static Bitmap drawn(View view) {
	// Draws the view at its current size into a new ARGB_8888 bitmap, so pixels can be read
	// without a screen.
	Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
	view.draw(new Canvas(bitmap));
	return bitmap;
    }

    @Test
    public void handwritingPenStartsAtTheSizeChosenLastTime() throws Exception {
	PenActivity.show4Add(editor, note.get_ID());
	// The controller is kept so the first screen can be paused, stopped and destroyed like a real
	// close before the second one opens.
	ActivityController<PenActivity> chosen = Robolectric.buildActivity(PenActivity.class,
		shadowOf(editor).getNextStartedActivity()).setup();
	idle();
	click(R.id.paintSizeImage);
	click(R.id.biggerImage);
	int biggest = inkWidth(chosen.get().findViewById(R.id.penEditText));
	chosen.pause().stop().destroy();

	PenActivity.show4Add(editor, note.get_ID());
	int atStart = inkWidth(started(PenActivity.class).findViewById(R.id.penEditText));
	assertTrue(biggest > 0);
	assertEquals(biggest, atStart);
    }

    @Test
    public void handwritingNewLinesFillThePage() throws Exception {
	PenActivity.show4Add(editor, note.get_ID());
	PenEditText text = (PenEditText) started(PenActivity.class).findViewById(R.id.penEditText);
	// Forty line breaks are more than a page holds, so the cursor must end at or below the content
	// height.
	for (int i = 0; i < 40; i++) {
	    click(R.id.enterImage);
	}
	// the page sits below the action bar; a new line is taken while the cursor's line starts on it
	assertTrue(text.getCursorY() >= text.getHeight() - text.getPaddingTop() - text.getPaddingBottom());
    }

    @Test
    public void penNoteOpenedChangedAndSaved() throws Exception {
	File png = IOUtil.getExternalFile("maiku/temp/pen_1.png");
	png.getParentFile().mkdirs();
	// The image is an empty file; only the .pen data is parsed.
	png.createNewFile();
	File pen = IOUtil.getExternalFile("maiku/temp/pen_1.pen");
	FileWriter out = new FileWriter(pen);
	// a glyph of two strokes, a line break, a glyph in the x-y form
	out.write("0.1|0.1 0.5|0.9,0.5|0.1 0.1|0.9]]0.2-0.2 0.8-0.8\n");
	out.close();
	AttachFile oldImage = IOUtil.addFileToAttachFileList(note, png, 0, cr);
	// The image is saved as type 0 and the pen data as type 1, the pair that saving is expected to
	// replace.
	AttachFile old = IOUtil.addFileToAttachFileList(note, pen, 1, cr);

	DrawNoteActivity.show4Edit(editor, note.get_ID(), old.getId(), old.getFile().getPath());
	DrawNoteActivity activity = started(DrawNoteActivity.class);
	DrawNotePageView page = (DrawNotePageView) activity.findViewById(R.id.draw_content);
	waitUntil(LOADED);
	// The line splits on ']' into glyph, empty entry, glyph; the first glyph holds two
	// comma-separated strokes.
	assertEquals(3, page.fontList.size());
	assertEquals(2, page.fontList.get(0).size());

	click(R.id.draw_edit_pen);
	click(R.id.hw_color_red);
	click(R.id.draw_edit_size);
	click(R.id.hw_size_plus);
	click(R.id.draw_edit_br);
	stroke(activity.findViewById(R.id.draw_note_view), 20, 20, 100, 100);
	aSecondLater();
	click(R.id.draw_edit_br);
	click(R.id.draw_edit_delete);
	// Three loaded entries, plus break, glyph and break, make six; the delete removes the last
	// break, leaving five.
	assertEquals(5, page.fontList.size());
	click(R.id.note_edit_save_btn);
	waitUntil(activity::isFinishing);

	assertNull(MaiKuStorageV3.getAttachFileBy_id(old.getId(), cr));
	// Saving deletes both old attachments, so saved() finds only the new pair.
	assertNull(MaiKuStorageV3.getAttachFileBy_id(oldImage.getId(), cr));
	AttachFile saved = saved("pen_\\d+\\.png", ".pen");
	BufferedReader in = new BufferedReader(new FileReader(saved.getFile()));
	String[] glyphs = in.readLine().split("]");
	in.close();
	assertEquals(5, glyphs.length);
	// Entry 3 is the line break added before the stroke.
	assertEquals("", glyphs[3]);
	// 0xffff0000 is the int -65536, so the last glyph must end with "|-65536", the red pen's
	// color.
	assertTrue(glyphs[4], glyphs[4].endsWith("|" + 0xffff0000));
	assertEquals(3, glyphs[4].split(" ").length);
    }

    @Test
    public void penNoteSaveThatFailsStaysOpenAndSaysSo() throws Exception {
	DrawNoteActivity.show4Add(editor, note.get_ID());
	DrawNoteActivity activity = started(DrawNoteActivity.class);
	stroke(activity.findViewById(R.id.draw_note_view), 20, 20, 100, 100);
	aSecondLater();
	// a file stands where the temp folder goes, so nothing can be written there
	File temp = IOUtil.getExternalFile("maiku/temp");
	temp.getParentFile().mkdirs();
	// createNewFile returns false if a file or folder already stands there, so this also proves
	// the test placed the file itself.
	assertTrue(temp.createNewFile());
	click(R.id.note_edit_save_btn);
	waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
	assertFalse(activity.isFinishing());
	// The activity stays open and shows the error toast, so the ink is kept for another try.
	assertEquals("保存发生错误,请重试", ShadowToast.getTextOfLatestToast());
    }
}
