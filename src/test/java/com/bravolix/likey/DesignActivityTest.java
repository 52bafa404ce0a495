/*
 * Drives DesignActivity in Robolectric with native graphics on a 360x640dp xhdpi screen. It judges
 * the app by pixels and log lines rather than by internal state: category and theme buttons by
 * their background bitmaps, the preview by its bitmap at fixed points, and ad calls by the
 * messages the ad stubs log. Touches are built by hand as MotionEvents, offset to the preview's
 * place in the window and dispatched to the activity. After each one the main looper is run
 * forward so delayed work, such as a double-tap wait, completes. Picked photos are temporary PNG
 * files returned as the result of the picker intent.
 */
package com.bravolix.likey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class DesignActivityTest
{
	/**
	 * Expected colours: frames, the default and theme photos, the category highlight, and the left
	 * and right halves of every picked picture.
	 */
	static final int PROMO = 0xFF7B1FA2, GOLD = 0xFFF9A825, BLUE_FRAME = 0xFF1565C0;
	static final int DEFAULT_PHOTO = 0xFFFF7043, SKY = 0xFF81D4FA, SAND = 0xFFD7CCC8;
	static final int HIGHLIGHT = 0xFFFFEB3B, LEFT = Color.RED, RIGHT = Color.BLUE;
	/**
	 * Indexed by category position; the pixel at (2,2) of each category button's background must
	 * be this icon colour.
	 */
	static final int[] CATEGORY_ICONS = {0xFF455A64, 0xFF6D4C41};
	
	private ActivityController<DesignActivity> controller;
	private DesignActivity activity;
	private LinearLayout categories;
	private LinearLayout themes;
	private long downTime;
	
	@Before
	public void start()
	{
		// setup() runs create, start and resume and makes the activity visible, so views are
		// attached and measured before any test reads them.
		controller = Robolectric.buildActivity(DesignActivity.class).setup();
		activity = controller.get();
		// Runs the main looper over anything already queued during start-up before views are
		// looked up.
		idle(0);
		categories = activity.findViewById(R.id.categoryList);
		themes = activity.findViewById(R.id.themeList);
	}
	
	@Test
	public void startHighlightsStartCategoryFillsThemesAndShowsPromoFrame()
	{
		assertEquals(2, categories.getChildCount());
		assertCategory(0, true);
		assertCategory(1, false);
		assertEquals(2, themes.getChildCount());
		View thumb = themes.getChildAt(0);
		// Theme thumbnails are square, 2.5 times the category strip's height, truncated to int; a
		// 100 px strip would give 250 px thumbnails.
		assertEquals((int) (2.5 * categories.getHeight()), thumb.getLayoutParams().width);
		assertEquals((int) (2.5 * categories.getHeight()), thumb.getLayoutParams().height);
		assertEquals(PROMO, corner(thumb));
		assertEquals(GOLD, corner(themes.getChildAt(1)));
		assertPreview(PROMO, DEFAULT_PHOTO);
		assertTrue(activity.findViewById(R.id.btn_back2library).isClickable());
	}
	
	@Test
	public void adsAreAskedForAtStartAndBackGoesToChartboostFirst()
	{
		assertTrue(logged("Chartboost", "startSession"));
		assertTrue(logged("Chartboost", "showInterstitial"));
		assertTrue(logged("Chartboost", "onStart"));
		assertTrue(logged("MoPubView", "setAdUnitId " + App_configurations.moPubBannerID));
		assertTrue(logged("MoPubView", "loadAd"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad3).getVisibility());
		
		// The Chartboost stub's onBackPressed returns false, so the test expects Back to go on and
		// finish the activity.
		activity.onBackPressed();
		assertTrue(logged("Chartboost", "onBackPressed"));
		assertTrue(activity.isFinishing());
		// Only driving the rest of the lifecycle makes onStop and destroy reach the ad stubs.
		controller.pause().stop().destroy();
		assertTrue(logged("Chartboost", "onStop"));
		assertTrue(logged("MoPubView", "destroy"));
	}
	
	/**
	 * Overrides the class qualifiers with a 480dp-high screen, where the banner must be GONE and
	 * loadAd must never be logged.
	 */
	@Test
	@Config(qualifiers = "w360dp-h480dp-port-xhdpi")
	public void bannerIsHiddenWithoutRoomAboveTheThemes()
	{
		assertEquals(View.GONE, activity.findViewById(R.id.ad3).getVisibility());
		assertFalse(logged("MoPubView", "loadAd"));
	}
	
	@Test
	public void categoryTapMovesHighlightAndRefillsThemes()
	{
		look();
		categories.getChildAt(1).performClick();
		assertCategory(1, true);
		assertCategory(0, false);
		assertEquals(3, themes.getChildCount());
		assertEquals(BLUE_FRAME, corner(themes.getChildAt(0)));
		
		look();
		categories.getChildAt(0).performClick();
		assertCategory(0, true);
		assertCategory(1, false);
		assertEquals(PROMO, corner(themes.getChildAt(0)));
	}
	
	@Test
	public void themeTapShowsItsFrameOverItsPhotoOrOverThePickedOne() throws Exception
	{
		// Theme 1 of category 0 brings its own photo, so its frame appears over SKY; theme 0 of
		// category 1 likewise appears over SAND.
		themes.getChildAt(1).performClick();
		assertPreview(GOLD, SKY);
		categories.getChildAt(1).performClick();
		themes.getChildAt(0).performClick();
		assertPreview(BLUE_FRAME, SAND);
		
		// Once a photo is picked, a theme tap keeps that photo under the new theme's frame instead
		// of the theme's own photo.
		pick(612);
		themes.getChildAt(1).performClick();
		assertPreview(0xFF2E7D32, LEFT);
	}
	
	@Test
	public void photoButtonOrDoubleTapPicksAPhotoAndCancelKeepsThePreview() throws Exception
	{
		// Cancelling the picker with null data must leave the default preview untouched.
		activity.findViewById(R.id.btn_back2library).performClick();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, request.getAction());
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertPreview(PROMO, DEFAULT_PHOTO);
		
		// Two taps at one point, with only 50 ms of looper time between the up and the next down,
		// form a double tap that opens the same picker as the button.
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(MotionEvent.ACTION_UP, 200, 200);
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(MotionEvent.ACTION_UP, 200, 200);
		request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, request.getAction());
		
		// The drag happens while the picker is open, and pick() then asserts the new photo at its
		// unmoved place, so this checks that a new photo drops the earlier offset.
		drag(60);
		pick(request, 612);
		assertEquals(LEFT, previewPixel(100, 150));
		assertEquals(RIGHT, previewPixel(200, 150));
	}
	
	@Test
	public void mirrorFlipsThePhotoAndBack() throws Exception
	{
		pick(612);
		View mirror = activity.findViewById(R.id.btn_reflect_horizontal);
		mirror.performClick();
		// The mirror swaps the halves, so red moves from x 100 to x 200 of the 306 px preview.
		assertEquals(RIGHT, previewPixel(100, 150));
		assertEquals(LEFT, previewPixel(200, 150));
		mirror.performClick();
		assertEquals(LEFT, previewPixel(100, 150));
	}
	
	@Test
	public void dragMovesThePhotoWithTheFinger() throws Exception
	{
		pick(612);
		drag(60);
		// After a 60 px drag to the right, the left edge the photo left behind reads as 0, fully
		// transparent.
		assertEquals(0, previewPixel(50, 150));
		assertEquals(LEFT, previewPixel(180, 150));
		assertEquals(RIGHT, previewPixel(250, 150));
	}
	
	@Test
	public void pinchZoomsThePhotoWithinItsSizeLimit() throws Exception
	{
		pick(612);
		pinch(400, 680);
		assertEquals(LEFT, previewPixel(200, 150));
		
		pinch(340, 680);
		pinch(340, 680);
		// The activity logs each scale as "zoom scale: " followed by a float; substring(12) strips
		// that twelve-character prefix.
		float largest = 0;
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("DesignActivity"))
			if(item.msg.startsWith("zoom scale: "))
				largest = Math.max(largest, Float.parseFloat(item.msg.substring(12)));
		// Three pinches must take the scale past 2, yet the 306 px photo width times the scale
		// must stay under 1000; a scale of 3 gives 918.
		assertTrue(largest > 2);
		assertTrue(306 * largest < 1000);
	}
	
	@Test
	public void tapAndTwistTurnThePhoto() throws Exception
	{
		pick(612);
		// Just after a single tap the photo is still unturned; only after 400 ms more, with no
		// second tap, does a quarter turn bring the red half to the top.
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(MotionEvent.ACTION_UP, 200, 200);
		assertEquals(LEFT, previewPixel(60, 150));
		idle(400);
		assertEquals(LEFT, previewPixel(150, 60));
		assertEquals(RIGHT, previewPixel(150, 250));
		
		// The line between the fingers goes from horizontal to straight down the screen, which the
		// detector reports as -90 (clockwise); this carries red from the top to the right.
		touch(MotionEvent.ACTION_DOWN, 160, 300);
		// Pointer index 1 is packed into the action's index bits, so getActionIndex() names the
		// second finger.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 300, 560, 300);
		touch(MotionEvent.ACTION_MOVE, 360, 100, 360, 500);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 360, 100, 360, 500);
		touch(MotionEvent.ACTION_UP, 360, 100);
		assertEquals(RIGHT, previewPixel(60, 150));
		assertEquals(LEFT, previewPixel(250, 150));
	}
	
	@Test
	public void shareSavesTheFullPictureAndOffersSendMethods() throws Exception
	{
		// Sharing writes letterFX/instamesnbd.jpg under public Pictures at 612 px, the full size
		// rather than the 306 px preview; assertNear allows for JPEG error.
		activity.findViewById(R.id.shareButton).performClick();
		Bitmap saved = BitmapFactory.decodeFile(saved("instamesnbd.jpg").getPath());
		assertEquals(612, saved.getWidth());
		assertNear(PROMO, saved.getPixel(20, 20));
		assertNear(DEFAULT_PHOTO, saved.getPixel(200, 200));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved("instamesnbd.jpg").getPath()));
		
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send Method", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(saved("instamesnbd.jpg").getPath(), stream.getPath());
		Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// Besides the plain send intent, the chooser offers an initial intent whose action is
		// android.intent.action.SEND_MSG.
		assertEquals("android.intent.action.SEND_MSG", ((Intent) extra[0]).getAction());
		
		// Counting the Chartboost lines first lets the check below pick out exactly the first
		// message logged after resume.
		int asked = ShadowLog.getLogsForTag("Chartboost").size();
		// Pausing and resuming after a share must reset the preview to the default and ask for an
		// interstitial first.
		controller.pause().resume();
		assertPreview(PROMO, DEFAULT_PHOTO);
		assertEquals("showInterstitial", ShadowLog.getLogsForTag("Chartboost").get(asked).msg);
		
		// A second share finds the first file in place, saves under the name with 1 appended, and
		// raises no alert.
		activity.findViewById(R.id.shareButton).performClick();
		assertTrue(saved("instamesnbd1.jpg").isFile());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void shareRendersASmallerPhotoAtFullSizeAfterALargerOne() throws Exception
	{
		// A 2448 px photo picked before a 612 px one must not leave the export at the larger
		// scale; the halves must still sit at x 200 and x 500 of the saved image.
		pick(2448);
		pick(612);
		activity.findViewById(R.id.shareButton).performClick();
		Bitmap saved = BitmapFactory.decodeFile(saved("instamesnbd.jpg").getPath());
		assertNear(LEFT, saved.getPixel(200, 300));
		assertNear(RIGHT, saved.getPixel(500, 300));
	}
	
	@Test
	public void shareThatCannotWriteShowsTheAlert() throws Exception
	{
		// A plain file named letterFX where the folder belongs makes saving fail, so the alert
		// must show and no activity may start.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		assertTrue(new File(pictures, "letterFX").createNewFile());
		activity.findViewById(R.id.shareButton).performClick();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can't Make Image", shadowOf(alert).getTitle());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
	
	@Test
	public void shareOfAThemeWithoutPhotoShowsTheAlert()
	{
		// Theme 2 of category 1 has no photo of its own and none was picked, so sharing must fail
		// with the alert.
		categories.getChildAt(1).performClick();
		themes.getChildAt(2).performClick();
		activity.findViewById(R.id.shareButton).performClick();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can't Make Image", shadowOf(alert).getTitle());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
	
	private void pick(int size) throws Exception
	{
		activity.findViewById(R.id.btn_back2library).performClick();
		pick(shadowOf(activity).getNextStartedActivity(), size);
	}
	
	/** Answers the picker with a square picture, red on the left half and blue on the right. */
	private void pick(Intent request, int size) throws Exception
	{
		Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		picture.eraseColor(RIGHT);
		Canvas canvas = new Canvas(picture);
		// Clipping before drawColor paints only x < size/2 red; a 612 picture is red in 0..305 and
		// blue in 306..611.
		canvas.clipRect(0, 0, size / 2, size);
		canvas.drawColor(LEFT);
		File file = File.createTempFile("picked", ".png");
		try(FileOutputStream out = new FileOutputStream(file))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Delivers the file URI as the result data of the picker request.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The new photo must appear unmoved and unturned, with its halves at x 100 and x 200 of
		// the preview.
		assertEquals(LEFT, previewPixel(100, 150));
		assertEquals(RIGHT, previewPixel(200, 150));
	}
	
	private static File saved(String name)
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "letterFX/" + name);
	}
	
	private void drag(int dx)
	{
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		// A midway move gives the gesture two steps instead of one jump.
		touch(MotionEvent.ACTION_MOVE, 200 + dx / 2, 200);
		touch(MotionEvent.ACTION_MOVE, 200 + dx, 200);
		touch(MotionEvent.ACTION_UP, 200 + dx, 200);
	}
	
	/** Two fingers on the preview's middle row spread from one span to another. */
	private void pinch(int from, int to)
	{
		touch(MotionEvent.ACTION_DOWN, 360 - from / 2, 300);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				360 - from / 2, 300, 360 + from / 2, 300);
		// Spreads in 20 px steps, so pinch(400, 680) sends 15 moves, with spans 400, 420 and so on
		// up to 680.
		for(int span = from; span <= to; span += 20)
			touch(MotionEvent.ACTION_MOVE, 360 - span / 2, 300, 360 + span / 2, 300);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				360 - to / 2, 300, 360 + to / 2, 300);
		touch(MotionEvent.ACTION_UP, 360 - to / 2, 300);
	}
	
	/** Sends fingers at points of the preview to the activity, as the screen would. */
	private void touch(int action, float... xy)
	{
		int[] at = new int[2];
		activity.findViewById(R.id.designPreview).getLocationInWindow(at);
		// Points are given relative to the preview, so the preview's window location is added to x
		// at even indexes and to y at odd ones.
		for(int i = 0; i < xy.length; i++)
			xy[i] += at[i % 2];
		// Every later event in a gesture reuses the down time stored at ACTION_DOWN, as events of
		// one gesture share it.
		if(action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		MotionEvent event = fingers(downTime, action, xy);
		activity.dispatchTouchEvent(event);
		event.recycle();
		// Advancing 50 ms after each event spaces the events in time and lets delayed callbacks
		// run.
		idle(50);
	}
	
	/**
	 * Builds a multi-finger event from x,y pairs, giving pointer i the id i so ids equal indexes;
	 * the trailing obtain arguments are zero meta and button state, precision 1, device 0, no edge
	 * flags, touchscreen source and no flags.
	 */
	static MotionEvent fingers(long downTime, int action, float... xy)
	{
		// The integer division ignores an odd trailing value.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for(int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
	
	/** Lays out and draws the screen, as it is before the user can tap it; this sizes backgrounds. */
	private void look()
	{
		idle(50);
		View screen = activity.getWindow().getDecorView();
		// The bitmap is thrown away; only the draw pass matters.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}
	
	private void idle(int millis)
	{
		// Moves the paused main looper forward by the given time, running whatever becomes due;
		// idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
	
	private boolean logged(String tag, String message)
	{
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if(item.msg.equals(message))
				return true;
		return false;
	}
	
	/** A category button shows its icon, and the highlight beyond the icon's corner when chosen. */
	private void assertCategory(int index, boolean highlighted)
	{
		View button = categories.getChildAt(index);
		assertEquals(CATEGORY_ICONS[index], background(button).getPixel(2, 2));
		assertEquals(highlighted ? HIGHLIGHT : CATEGORY_ICONS[index], corner(button));
	}
	
	/** The bottom right pixel of a view's background, drawn at its own size. */
	private int corner(View view)
	{
		Bitmap bitmap = background(view);
		return bitmap.getPixel(bitmap.getWidth() - 2, bitmap.getHeight() - 2);
	}
	
	private Bitmap background(View view)
	{
		Drawable background = view.getBackground();
		Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		background.draw(new Canvas(bitmap));
		return bitmap;
	}
	
	private int previewPixel(int x, int y)
	{
		ImageView preview = activity.findViewById(R.id.designPreview);
		return ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(x, y);
	}
	
	/** The preview at preview size (306), its frame's colour near the corner and its photo's colour inside. */
	private void assertPreview(int frame, int photo)
	{
		ImageView preview = activity.findViewById(R.id.designPreview);
		assertEquals(306, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		assertEquals(frame, previewPixel(10, 10));
		assertEquals(photo, previewPixel(60, 60));
	}
	
	private static void assertNear(int expected, int actual)
	{
		// Compares each 8-bit channel in turn, blue, green, red and then alpha, allowing a
		// difference under 10 for JPEG rounding.
		for(int shift = 0; shift < 32; shift += 8)
			assertTrue(Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 10);
	}
}
