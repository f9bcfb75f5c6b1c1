package com.example.leddpf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.widget.GridView;
import android.widget.TextView;

import device.LedDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The controller stand-in on 127.0.0.1, and the app started as its host starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithController {
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	LedDevice device;
	File folder;

	ActivityController<DpfMainActivity> start(String... files) throws Exception {
		folder = temp.newFolder("controller");
		for (String name : files) Files.write(new File(folder, name + ".dat").toPath(), name.getBytes());
		device = new LedDevice(folder, "127.0.0.1");
		ActivityController<DpfMainActivity> controller = Robolectric.buildActivity(DpfMainActivity.class).setup();
		// Waits for the link and for one tile per file plus the DAT tile.
		await(() -> controller.get().linked
				&& ((GridView) controller.get().findViewById(R.id.workspace)).getAdapter().getCount() == files.length + 1);
		return controller;
	}

	DpfMainActivity startLinked(String... files) throws Exception {
		return start(files).get();
	}

	@After
	public void stopController() throws IOException {
		// Closing frees port 4626 for the next test; device stays null when a test never called
		// start.
		if (device != null) device.close();
	}

	/** Runs the main looper, about four times faster than real time, until done or 25 s have passed. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 200 ms looper time and a 50 ms sleep give 100 s of looper time in about 25
		// s.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	static List<String> tiles(DpfMainActivity activity) {
		List<String> names = new ArrayList<String>();
		GridView grid = (GridView) activity.findViewById(R.id.workspace);
		// A missing grid gives an empty list.
		for (int i = 0; grid != null && i < grid.getChildCount(); i++)
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
		return names;
	}
}
