package com.example.leddpf;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as its host does, runs it for -Dseconds (10 by default) and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws InterruptedException {
		DpfMainActivity activity = Robolectric.buildActivity(DpfMainActivity.class).setup().get();
		for (long i = Long.getLong("seconds", 10) * 10; i > 0; i--) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		System.out.printf("title: %s, colour #%08X%ntiles: %s%n", activity.tv_title.getText(),
				activity.tv_title.getCurrentTextColor(), WithController.tiles(activity));
	}
}
