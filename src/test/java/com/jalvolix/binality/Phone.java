package com.jalvolix.binality;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper doing the phone's part around the app: it hands each started-service intent to
 * BinalityService in order (a service that stopped itself is destroyed and a new one made, as
 * Android does) and runs the main looper's clock. One per test.
 */
final class Phone {

	private ServiceController<BinalityService> service_;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("binality.prefs", 0);
	}

	BinalityActivity launch() {
		BinalityActivity activity = Robolectric.buildActivity(BinalityActivity.class).setup().get();
		run(0);
		return activity;
	}

	void deliver() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (service_ == null || shadowOf(service_.get()).isStoppedBySelf()) {
				if (service_ != null) {
					service_.destroy();
				}
				service_ = Robolectric.buildService(BinalityService.class, intent).create();
			}
			service_.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Lets the given seconds of clock pass, delivering the service intents as they come. */
	void run(double seconds) {
		deliver();
		for (long ms = 0; ms < seconds * 1000; ms += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			deliver();
		}
		shadowOf(Looper.getMainLooper()).idle();
		deliver();
	}

	/** The text of the playback notification, or null when there is none. */
	static String notification() {
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification(1);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Asserts that the playback notification's text matches the pattern. */
	static void assertNotification(String regex) {
		String text = notification();
		assertTrue(text, text != null && text.matches(regex));
	}

	/** The items of a list or spinner adapter. */
	static List<Object> items(Adapter adapter) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i));
		}
		return items;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the view that shows the given text, as a user would. */
	static void click(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	/** Drags the seek bar as a user would. */
	static void drag(SeekBar seekBar, int progress) {
		seekBar.setProgress(progress);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
	}
}
