package com.example.leddpf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.appindexing.AppIndex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DpfMainActivityTest extends WithController {
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void startLinksAndShowsTheControllersFiles() throws Exception {
		DpfMainActivity activity = startLinked("a", "b");
		assertEquals(0xFF00FF00, activity.tv_title.getCurrentTextColor());
		assertEquals(Arrays.asList("a", "b", "DAT"), tiles(activity));
	}

	@Test
	public void startShowsMoreThan64Files() throws Exception {
		String[] files = new String[65];
		for (int i = 0; i < files.length; i++) files[i] = "f" + i;
		// Names sort as strings (f0, f1, f10, f11 ...), so f0 comes first; start has already
		// waited for 66 tiles, all 65 names plus DAT.
		assertEquals("f0", tiles(startLinked(files)).get(0));
	}

	@Test
	public void tappingATilePlaysItsFile() throws Exception {
		DpfMainActivity activity = startLinked("a", "b");
		GridView grid = (GridView) activity.findViewById(R.id.workspace);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		await(() -> device.heard.contains("play 1"));
		assertEquals(0xFF00007F, ((ColorDrawable) grid.getChildAt(1).getBackground()).getColor());
	}

	/**
	 * Fills the file with bytes seeded by its size, so two files of one size hold the same bytes;
	 * missing parent folders are made first.
	 */
	File datFile(String path, int size) throws Exception {
		File file = new File(temp.getRoot(), path);
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(file.toPath(), data);
		return file;
	}

	static void upload(DpfMainActivity activity, String path) {
		// Hands the activity a path as the picker's result would arrive, with the same request
		// code 1024.
		activity.onActivityResult(1024, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", path));
	}

	static String sendSuccess(DpfMainActivity activity) {
		return activity.getString(R.string.sendSuccess);
	}

	@Test
	public void uploadStoresTheFileOnTheController() throws Exception {
		DpfMainActivity activity = startLinked("a");
		File clip = datFile("clip.dat", 2500);
		upload(activity, clip.getPath());
		await(() -> sendSuccess(activity).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(folder, "clip.dat").toPath()));
		assertEquals(Arrays.asList("a", "clip", "DAT"), tiles(activity));
	}

	@Test
	public void uploadErrorsAreReported() throws Exception {
		DpfMainActivity activity = startLinked("a");
		// A file named only .dat, with nothing before the extension, is expected to end in
		// createFileFail.
		upload(activity, datFile("noname/.dat", 10).getPath());
		await(() -> activity.getString(R.string.createFileFail).equals(ShadowToast.getTextOfLatestToast()));
		// a.dat already exists on the controller, and this upload is expected to end in an alert
		// with the sendEnd message.
		upload(activity, datFile("a.dat", 10).getPath());
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.sendEnd)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		upload(activity, new File(temp.getRoot(), "missing.dat").getPath());
		await(() -> activity.getString(R.string.sendFail).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void deleteRemovesTheFileFromTheController() throws Exception {
		DpfMainActivity activity = startLinked("a", "b");
		GridView grid = (GridView) activity.findViewById(R.id.workspace);
		// The long-click listener is called directly; item 1 of its list and then the positive
		// button confirm the delete.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> tiles(activity).equals(Arrays.asList("b", "DAT")));
		assertFalse(new File(folder, "a.dat").exists());
	}

	@Test
	public void settingsReachTheControllerAndBackSavesThem() throws Exception {
		DpfMainActivity activity = startLinked("a");
		shadowOf(activity).clickMenuItem(2);
		((CheckBox) activity.findViewById(R.id.checkBox1)).performClick();
		// Size 768 is 16 x 16 LEDs x 3 bytes; checkBox1 gives mode 0 and voiceControl gives mode
		// 2.
		await(() -> device.heard.contains("settings speed 25 bright 31 mode 0 size 768"));
		((CheckBox) activity.findViewById(R.id.voiceControl)).performClick();
		await(() -> device.heard.contains("settings speed 25 bright 31 mode 2 size 768"));
		EditText width = (EditText) activity.findViewById(R.id.width);
		width.setText("8");
		((SeekBar) activity.findViewById(R.id.seekBar2)).setProgress(40);
		// Width 8 gives 8 x 16 x 3 = 384.
		await(() -> device.heard.contains("settings speed 40 bright 31 mode 2 size 384"));
		width.setText("");
		((SeekBar) activity.findViewById(R.id.seekBar3)).setProgress(60);
		// The width field is now empty, yet the next packet still carries size 384, so an empty
		// width keeps the last size.
		await(() -> device.heard.contains("settings speed 40 bright 60 mode 2 size 384"));

		// Back leaves the settings for the tiles and stores the values under H806SB.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		await(() -> tiles(activity).equals(Arrays.asList("a", "DAT")));
		SharedPreferences saved = activity.getSharedPreferences("H806SB", Activity.MODE_PRIVATE);
		assertEquals(8, saved.getInt("Width", 0));
		assertEquals(40, saved.getInt("Speed", 0));
		assertEquals(60, saved.getInt("Bright", 0));
		assertEquals(2, saved.getInt("single_voice", 0));
	}

	@Test
	public void wlanMenuOpensTheWifiSettings() throws Exception {
		DpfMainActivity activity = startLinked("a");
		shadowOf(activity).clickMenuItem(4);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void chineseChosenInSettingsAppliesAfterARestart() throws Exception {
		DpfMainActivity activity = startLinked("a");
		assertEquals("Settings", activity.getString(R.string.setting));
		assertEquals(3, activity.getSharedPreferences("H806SB", Activity.MODE_PRIVATE).getInt("Language", 0));
		shadowOf(activity).clickMenuItem(2);
		// Idling lets the settings screen and then the spinner's selection callback run before the
		// toast is read.
		shadowOf(getMainLooper()).idle();
		((Spinner) activity.findViewById(R.id.sp_language)).setSelection(0);
		shadowOf(getMainLooper()).idle();
		assertEquals(activity.getString(R.string.restart), ShadowToast.getTextOfLatestToast());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		// A fresh activity, built after back has saved the choice, is expected to resolve
		// R.string.setting to Chinese.
		DpfMainActivity again = Robolectric.buildActivity(DpfMainActivity.class).setup().get();
		assertEquals("设置", again.getString(R.string.setting));
	}

	@Test
	public void oneBackOnlyWarnsBeforeExit() throws Exception {
		DpfMainActivity activity = startLinked("a");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The single back press is consumed and only answered with the pressAgainToExit toast.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertEquals(activity.getString(R.string.pressAgainToExit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appIndexingViewStartsAndEndsWithTheScreen() throws Exception {
		ActivityController<DpfMainActivity> controller = start("a");
		assertEquals("DpfMain Page", AppIndex.AppIndexApi.viewing.object.name);
		controller.pause().stop();
		assertNull(AppIndex.AppIndexApi.viewing);
	}

	@Test
	public void datTilePicksAFileWithFileDialogAndUploadsIt() throws Exception {
		DpfMainActivity activity = startLinked("a");
		File picked = datFile("pick/sub/clip.dat", 1500);
		datFile("pick/other.dat", 10);
		datFile("pick/notes.txt", 10);
		GridView grid = (GridView) activity.findViewById(R.id.workspace);
		// Tile 1 is the DAT tile after a; its dialog's positive button starts the picker with
		// request code 1024.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1024, started.requestCode);

		// The dir extra is added to the app's own intent so the picker opens in the prepared
		// folder; the app's Filter extra keeps other.dat and leaves out notes.txt.
		Intent inFolder = new Intent(started.intent).putExtra("dir", new File(temp.getRoot(), "pick").getPath());
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, inFolder).setup().get();
		assertEquals(Arrays.asList("..", "sub/", "other.dat"), dialog.names);
		ListView list = (ListView) dialog.findViewById(R.id.list);
		// Row 1 is sub/, which opens that folder; there, row 1 is clip.dat, which ends the picker
		// with its absolute path.
		list.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("..", "clip.dat"), dialog.names);
		list.performItemClick(null, 1, 1);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(picked.getAbsolutePath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));

		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		await(() -> sendSuccess(activity).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(folder, "clip.dat").exists());
	}

	/** The phone's media provider, which answers a picked image's path in its _data column. */
	public static class Images extends ContentProvider {
		/**
		 * Set before the provider is queried; every query gets back one row holding this path,
		 * whatever its uri or selection.
		 */
		static String path;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			cursor.addRow(new Object[] {path});
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The width of the bitmap on the first tile's icon; the picked test image is 30 pixels wide,
	 * which makes it recognisable.
	 */
	static int iconWidth(DpfMainActivity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.workspace);
		ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.icon);
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void pickedIconShowsOnTheTileAndAfterARestart() throws Exception {
		File image = new File(temp.getRoot(), "icon.png");
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", image);
		Images.path = image.getPath();
		Robolectric.setupContentProvider(Images.class, "images");
		DpfMainActivity activity = startLinked("a");
		GridView grid = (GridView) activity.findViewById(R.id.workspace);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		// Item 0 of the long-click list asks for an image with ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://images/1")));
		shadowOf(getMainLooper()).idle();
		assertEquals(30, iconWidth(activity));

		// Settings and back, the step that saved the values in
		// settingsReachTheControllerAndBackSavesThem, come before a fresh activity is expected to
		// show the same icon.
		shadowOf(activity).clickMenuItem(2);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		DpfMainActivity again = Robolectric.buildActivity(DpfMainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		assertEquals(30, iconWidth(again));
	}
}
