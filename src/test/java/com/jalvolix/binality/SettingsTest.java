/*
 * Tests the settings screen and how its stored values shape playback. The first test seeds the
 * preferences, checks the screen shows them, then changes each control and checks the stored
 * result. It also picks a background track through a chooser result and probes the base-frequency
 * field's limit and parse errors. The second test plays with a background track and streaming on,
 * then checks the media player and that the streaming threads end after Stop. The third drives a
 * Voice directly to check that a stopped stream's thread is gone before the next play starts one.
 */
package com.jalvolix.binality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J7 settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Phone phone = new Phone();
	private final SharedPreferences prefs = Phone.prefs();
	/**
	 * A file URI that need not exist; media info registered for it lets the shadow media player
	 * prepare it.
	 */
	private final Uri track = Uri.fromFile(new File("/sdcard/Music/rain.mp3"));

	private static boolean checked(Activity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	@Test
	public void theScreenShowsAndStoresEachSetting() {
		// backgroundRepeat and streaming are left unset, so the checks below show their defaults:
		// repeat checked, streaming unchecked.
		prefs.edit().putFloat("foregroundVolume", 0.25f).putFloat("backgroundVolume", 0.75f)
			.putInt("baseFrequency", 300).putBoolean("backgroundEnabled", false)
			.putBoolean("static", true).commit();
		BinalityActivity main = phone.launch();
		shadowOf(main).clickMenuItem(R.id.menuSettings);
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		SeekBar foreground = settings.findViewById(R.id.seekBarSettingsVolumeForeground);
		SeekBar background = settings.findViewById(R.id.seekBarSettingsVolumeBackground);
		EditText base = settings.findViewById(R.id.editTextSettingsBaseFrequencyValue);
		// Volumes are stored from 0 to 1 and shown as percentages on the seek bars: 0.25 shows as
		// 25.
		assertEquals(25, foreground.getProgress());
		assertEquals(75, background.getProgress());
		assertEquals("300", base.getText().toString());
		// With no backgroundPath stored, the track name shows its placeholder string.
		assertEquals(settings.getString(R.string.settingsBackgroundTrackName),
			Phone.text(settings, R.id.textViewSettingsBackgroundTrackName));
		assertFalse(checked(settings, R.id.checkBoxSettingsBackgroundTrackEnabled));
		assertTrue(checked(settings, R.id.checkBoxSettingsBackgroundTrackRepeat));
		assertFalse(checked(settings, R.id.checkBoxStreaming));
		assertTrue(checked(settings, R.id.checkBoxStatic));

		// Setting the progress alone stores the volume: 40 becomes 0.4 and 10 becomes 0.1.
		foreground.setProgress(40);
		background.setProgress(10);
		// Each click flips its box, so every stored boolean ends up opposite to what was shown.
		for (int id : new int[] { R.id.checkBoxSettingsBackgroundTrackEnabled,
				R.id.checkBoxSettingsBackgroundTrackRepeat, R.id.checkBoxStreaming, R.id.checkBoxStatic }) {
			settings.findViewById(id).performClick();
		}
		// Each step is stored at once: 300 + 1 − 1 − 1 = 299.
		Phone.click(settings, "+");
		Phone.click(settings, "-");
		Phone.click(settings, "-");
		assertEquals(0.4f, prefs.getFloat("foregroundVolume", 0), 1e-6);
		assertEquals(0.1f, prefs.getFloat("backgroundVolume", 0), 1e-6);
		assertTrue(prefs.getBoolean("backgroundEnabled", false));
		assertFalse(prefs.getBoolean("backgroundRepeat", true));
		assertTrue(prefs.getBoolean("streaming", false));
		assertFalse(prefs.getBoolean("static", true));
		assertEquals(299, prefs.getInt("baseFrequency", 0));

		// The choose button opens a chooser with request code 0.
		Phone.click(settings, settings.getString(R.string.settingsBackgroundTrackChoose));
		IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(0, chooser.requestCode);
		// The returned URI is stored as backgroundPath, and its last path segment becomes the
		// shown name.
		shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(track));
		assertEquals(track.toString(), prefs.getString("backgroundPath", ""));
		assertEquals("rain.mp3", Phone.text(settings, R.id.textViewSettingsBackgroundTrackName));

		// 30000 is above the limit, so leaving with Back stores 22000 instead.
		base.setText("30000");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		assertEquals(22000, prefs.getInt("baseFrequency", 0));
		// A fresh screen without an intent reads the stored 22000 back into the field.
		settings = Robolectric.setupActivity(SettingsActivity.class);
		base = settings.findViewById(R.id.editTextSettingsBaseFrequencyValue);
		// An empty field cannot be parsed, so both + and − show an error toast and store nothing.
		base.setText("");
		Phone.click(settings, "+");
		assertEquals("error - could not parse frequency", ShadowToast.getTextOfLatestToast());
		// Reset so the next check sees a toast from the "-" click alone.
		ShadowToast.reset();
		Phone.click(settings, "-");
		assertEquals("error - could not parse frequency", ShadowToast.getTextOfLatestToast());
		assertEquals(22000, prefs.getInt("baseFrequency", 0));
		// Unparsable text on Back shows the same toast and keeps the stored 22000.
		base.setText("loud");
		settings.onBackPressed();
		assertEquals("error - could not parse frequency", ShadowToast.getTextOfLatestToast());
		assertEquals(22000, prefs.getInt("baseFrequency", 0));
	}

	/**
	 * Finds live threads with any frame whose class name starts with Voice's name, which covers
	 * Voice's nested classes; these are the streaming writers.
	 */
	private static List<Thread> streamThreads() {
		List<Thread> threads = new ArrayList<Thread>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().startsWith(Voice.class.getName())) {
					threads.add(e.getKey());
					break;
				}
			}
		}
		return threads;
	}

	@Test
	public void playbackAppliesBaseFrequencyBackgroundTrackAndStreaming() throws Exception {
		// Gives the track a 600 s duration so the shadow player can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Phone.app(), track),
			new ShadowMediaPlayer.MediaInfo(600000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records each MediaPlayer as it is created; the test takes the first one as the
		// background player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		prefs.edit().putInt("baseFrequency", 300).putString("backgroundPath", track.toString())
			.putBoolean("backgroundEnabled", true).putBoolean("backgroundRepeat", true)
			.putFloat("backgroundVolume", 0.5f).putBoolean("streaming", true).commit();
		BinalityActivity main = phone.launch();
		main.findViewById(R.id.buttonStart).performClick();
		phone.run(1.5);
		// The stored base of 300 Hz replaces the default 440 Hz.
		Phone.assertNotification("running: 00:01 @ 300\\.0 \\+ 10\\.0 Hz");
		MediaPlayer background = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(background).getState());
		assertTrue(background.isLooping());
		// The stored background volume of 0.5 becomes the player's volume.
		assertEquals(0.5f, shadowOf(background).getLeftVolume(), 1e-6);
		List<Thread> streams = streamThreads();
		// With streaming on, the voice writes audio from its own threads.
		assertFalse(streams.isEmpty());

		main.findViewById(R.id.buttonStart).performClick();
		phone.run(0.5);
		assertNull(Phone.notification());
		// Stop releases the background player, which leaves it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(background).getState());
		for (Thread stream : streams) {
			// Waits up to 2 s for each streaming thread to exit after Stop.
			stream.join(2000);
			assertFalse(stream.isAlive());
		}
	}

	@Test
	public void aStoppedStreamEndsBeforeTheNextPlayStartsAnother() throws Exception {
		// as on a phone, a stream write waits for room in the track
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> LockSupport.parkNanos(20000000));
		// A Voice with streaming tracks and no curve points, used without the service.
		Voice voice = new Voice(Phone.app());
		voice.createAudioTracks(Phone.app(), true);
		voice.play();
		// Gives the stream thread time to start and block in a write.
		Thread.sleep(100);
		List<Thread> first = streamThreads();
		voice.stop();
		// Checked without a join, so the thread must already be gone by the time stop returns.
		assertFalse(first.get(0).isAlive());
		voice.play();
		Thread.sleep(100);
		List<Thread> streams = streamThreads();
		voice.stop();
		// Only one stream thread runs during the second play, so the first did not linger.
		assertEquals(1, streams.size());
	}
}
