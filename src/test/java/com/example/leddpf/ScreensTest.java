/*
 * Exercises ActivitySculpt storing a tapped wiring order, the LED order and byte order in
 * ActivityDoodle's frames, and ActivityDevice's text. The doodle helper fills each cell with its
 * own index. Under RGB order 0, the last byte of each LED in a frame then names the cell that LED
 * shows.
 */
package com.example.leddpf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ScreensTest extends WithController {
	@Test
	public void customWiringIsEnteredInActivitySculptAndStored() {
		DpfMainActivity activity = Robolectric.buildActivity(DpfMainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(2);
		((EditText) activity.findViewById(R.id.width)).setText("3");
		((EditText) activity.findViewById(R.id.height)).setText("2");
		((Spinner) activity.findViewById(R.id.spinner2)).setSelection(8);
		shadowOf(getMainLooper()).idle();
		View edit = activity.findViewById(R.id.btEditSculpt);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);

		ActivitySculpt sculpt = Robolectric.buildActivity(ActivitySculpt.class, started.intent).setup().get();
		GridView grid = (GridView) sculpt.findViewById(R.id.grid);
		grid.performItemClick(null, 1, 1);
		sculpt.clear(null);
		// The earlier tap on cell 1 is cleared first. The repeated taps on 4 and 5 are ignored, so
		// the sixth distinct cell, 2, finishes the screen.
		for (int cell : new int[] {5, 4, 4, 3, 0, 1, 5, 2}) grid.performItemClick(null, cell, cell);
		assertTrue(sculpt.isFinishing());
		// ActivitySculpt never calls setResult, so its result stays RESULT_CANCELED; the order
		// reaches the app through preferences.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sculpt).getResultCode());
		assertEquals("3,2,5,4,3,0,1,2", activity.getSharedPreferences("H806SB", Activity.MODE_PRIVATE).getString("CustomSculpt", null));
	}

	@Test
	public void doodleSendsThePaintedCellToTheController() throws Exception {
		DpfMainActivity activity = startLinked("a");
		shadowOf(activity).clickMenuItem(1);
		await(() -> device.heard.contains("settings speed 25 bright 31 mode 1 size 768"));
		ActivityDoodle doodle = Robolectric.buildActivity(ActivityDoodle.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		shadowOf(getMainLooper()).idle();
		ViewGroup colours = (ViewGroup) ((ViewGroup) doodle.board.getParent().getParent()).getChildAt(0);
		colours.getChildAt(2).performClick();
		float x = doodle.board.getWidth() * 1.5f / 16, y = doodle.board.getHeight() * 0.5f / 16;
		doodle.board.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		await(() -> device.frame != null);
		byte[] expected = new byte[768];
		// Colour button 2 paints blue. At 16 x 16 with sculpt 0, column 1 runs back down from the
		// top, so the cell in row 0, column 1 is LED 16. Under RGB order 0, its blue byte sits at
		// 16 * 3 + 2.
		expected[16 * 3 + 2] = (byte) 0xFF;
		assertArrayEquals(expected, device.frame);
	}

	static ActivityDoodle doodle(int width, int height, int rgb, int sculpt) {
		Intent intent = new Intent().putExtra("Width", width).putExtra("Height", height).putExtra("RGB", rgb).putExtra("Sculpt", sculpt);
		// Only create() runs, since frame() needs no layout; with cells[c] = c, each LED's last
		// byte carries its cell number.
		ActivityDoodle doodle = Robolectric.buildActivity(ActivityDoodle.class, intent).create().get();
		for (int c = 0; c < doodle.cells.length; c++) doodle.cells[c] = c;
		return doodle;
	}

	/** The cell (row * 3 + column, row 0 at the top) that each LED of a picture 3 wide and 2 high shows. */
	static int[] leds(ActivityDoodle doodle) {
		byte[] frame = doodle.frame();
		int[] cells = new int[frame.length / 3];
		for (int k = 0; k < cells.length; k++) cells[k] = frame[k * 3 + 2];
		return cells;
	}

	@Test
	public void wiringOrdersFromBothCorners() {
		// For sculpt 0 at 3 x 2, LED 0 is the bottom-left cell 3 and LED 1 the cell above it, 0;
		// then column 1 runs downward: 1, 4, and so on.
		int[][] expected = {
			{3, 0, 1, 4, 5, 2}, {3, 4, 5, 2, 1, 0}, {3, 0, 4, 1, 5, 2}, {3, 4, 5, 0, 1, 2},
			{0, 3, 4, 1, 2, 5}, {0, 1, 2, 5, 4, 3}, {0, 3, 1, 4, 2, 5}, {0, 1, 2, 3, 4, 5}};
		for (int sculpt = 0; sculpt < 8; sculpt++)
			assertArrayEquals("sculpt " + sculpt, expected[sculpt], leds(doodle(3, 2, 0, sculpt)));
	}

	@Test
	public void customWiringNeedsAStoredOrderOfThisSize() {
		// With no stored order, sculpt 8 falls back to order 0. The stored 2,3,... order is
		// ignored as well, because width and height must match. The order is read in onCreate, so
		// each commit comes before the doodle is built.
		assertArrayEquals(new int[] {3, 0, 1, 4, 5, 2}, leds(doodle(3, 2, 0, 8)));
		RuntimeEnvironment.getApplication().getSharedPreferences("H806SB", Activity.MODE_PRIVATE).edit()
				.putString("CustomSculpt", "2,3,5,4,3,0,1,2").commit();
		assertArrayEquals(new int[] {3, 0, 1, 4, 5, 2}, leds(doodle(3, 2, 0, 8)));
		RuntimeEnvironment.getApplication().getSharedPreferences("H806SB", Activity.MODE_PRIVATE).edit()
				.putString("CustomSculpt", "3,2,5,4,3,0,1,2").commit();
		assertArrayEquals(new int[] {5, 4, 3, 0, 1, 2}, leds(doodle(3, 2, 0, 8)));
	}

	@Test
	public void rgbOrdersArrangeEachLedsBytes() {
		// Cell 0x112233 under order 1 (RBG) gives the bytes 11 33 22.
		String[] orders = {"112233", "113322", "221133", "223311", "331122", "332211"};
		for (int rgb = 0; rgb < 6; rgb++) {
			ActivityDoodle doodle = doodle(1, 1, rgb, 0);
			doodle.cells[0] = 0x112233;
			byte[] f = doodle.frame();
			assertEquals(orders[rgb], String.format("%02X%02X%02X", f[0], f[1], f[2]));
		}
	}

	@Test
	public void deviceScreenShowsTheControllersAddressAndFileCount() throws Exception {
		DpfMainActivity activity = startLinked("a", "b");
		shadowOf(activity).clickMenuItem(3);
		ActivityDevice screen = Robolectric.buildActivity(ActivityDevice.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		String info = ((TextView) screen.findViewById(R.id.info)).getText().toString();
		assertEquals("Address: 127.0.0.1\nFiles: 2", info);
	}
}
