/*
 * Checks playback and seeking through the main screen, reading the outcome from the notification
 * text and the stored currentPosition. Launch selects Meditation, so its 10 Hz start, 6 Hz plateau
 * and 1200 s length shape the expected values. The last two tests call Voice and Program directly.
 * They check curve interpolation, including outside the given points, and that the XML loader
 * drops programs and voices it cannot use.
 */
package com.jalvolix.binality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3 play and stop a built-in program, J4 seek, and the curves and loader they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Phone phone = new Phone();

	@Test
	public void startPlaysUntilStoppedAndStopsItselfAtTheEnd() {
		BinalityActivity activity = phone.launch();
		Button button = activity.findViewById(R.id.buttonStart);
		button.performClick();
		// Three seconds of clock lets the service start and refresh its notification.
		phone.run(3);
		assertEquals("Stop", button.getText().toString());
		Phone.assertNotification("running: 00:0[1-3] @ 440\\.0 \\+ 10\\.0 Hz");
		// The position is stored in milliseconds, so 1000 or more means at least one second has
		// played.
		assertTrue(Phone.prefs().getLong("currentPosition", 0) >= 1000);

		button.performClick();
		phone.run(0.5);
		assertNull(Phone.notification());
		assertEquals("Start", button.getText().toString());

		// Starting at 1198 s of 1200 s leaves two seconds, so the four-second run passes the end.
		Phone.drag((SeekBar) activity.findViewById(R.id.seekBar), 1198);
		button.performClick();
		phone.run(4);
		assertNull(Phone.notification());
		assertEquals("Start", button.getText().toString());
		// Playing to the end stops playback by itself and resets the stored position to 0.
		assertEquals(0, Phone.prefs().getLong("currentPosition", -1));
	}

	@Test
	public void seekWhileStoppedStartsThereAndSeekWhilePlayingMoves() {
		BinalityActivity activity = phone.launch();
		SeekBar seekBar = activity.findViewById(R.id.seekBar);
		// 650 s lies past the 600 s point where Meditation's beat reaches 6 Hz.
		Phone.drag(seekBar, 650);
		activity.findViewById(R.id.buttonStart).performClick();
		phone.run(1.5);
		Phone.assertNotification("running: 10:5[01] @ 440\\.0 \\+ 6\\.0 Hz");

		// Dragging during playback moves it: at 100 s the beat is 10 − 4 × 100/600 ≈ 9.33 Hz,
		// shown as 9.3.
		Phone.drag(seekBar, 100);
		phone.run(1.5);
		Phone.assertNotification("running: 01:4[01] @ 440\\.0 \\+ 9\\.3 Hz");
		long position = Phone.prefs().getLong("currentPosition", 0);
		// Milliseconds between 100 s and 102 s, so playback continued from the new spot.
		assertTrue("" + position, position > 100000 && position < 102000);
	}

	@Test
	public void curvesInterpolateAndDifferBeforeAndPastTheirPoints() {
		// The curve methods need no context, so null is passed.
		Voice voice = new Voice(null);
		voice.addFrequency(10, 100);
		voice.addFrequency(20, 200);
		voice.addBaseFrequency(10, 300);
		voice.addBaseFrequency(20, 400);
		voice.addVolume(10, 0.2);
		voice.addVolume(20, 0.6);
		// Halfway between the points at 10 and 20, each curve gives the midpoint: 150, 350 and
		// 0.4.
		assertEquals(150, voice.getFrequency(15), 1e-9);
		assertEquals(350, voice.getBaseFrequency(15), 1e-9);
		assertEquals(0.4, voice.getVolume(15), 1e-9);
		// before the first point the pitches ramp up from 0 and the volume from 1.0
		assertEquals(50, voice.getFrequency(5), 1e-9);
		// At time 5, halfway from time 0 to the first point: 0→100 gives 50, 0→300 gives 150, and
		// volume 1.0→0.2 gives 0.6.
		assertEquals(150, voice.getBaseFrequency(5), 1e-9);
		assertEquals(0.6, voice.getVolume(5), 1e-9);
		// past the last point the beat is 0 while base and volume hold their last value
		assertEquals(0, voice.getFrequency(25), 1e-9);
		assertEquals(400, voice.getBaseFrequency(25), 1e-9);
		assertEquals(0.6, voice.getVolume(25), 1e-9);
		// A voice with no volume points plays at 1.0.
		assertEquals(1.0, new Voice(null).getVolume(7), 1e-9);
	}

	@Test
	public void loaderSkipsBadProgramsAndVoices() throws Exception {
		File file = folder.newFile("p.xml");
		// NoDescription has no description and is dropped. In Mixed, the voice without a length
		// and the voice with frequency "x" are dropped, so two voices remain.
		Files.write(file.toPath(), ("<programs>"
			+ "<program name=\"NoDescription\"><voice length=\"900\"><frequency time=\"0\">90</frequency></voice></program>"
			+ "<program name=\"Mixed\" description=\"d\">"
			+ "<voice><frequency time=\"0\">50</frequency></voice>"
			+ "<voice length=\"30\"><frequency time=\"0\">x</frequency></voice>"
			+ "<voice length=\"100\"><frequency time=\"0\">5</frequency><frequency time=\"100\">15</frequency>"
			+ "<basefrequency time=\"0\">500</basefrequency></voice>"
			+ "<voice length=\"300\"><frequency time=\"0\">2</frequency></voice>"
			+ "</program></programs>").getBytes("UTF-8"));
		Program program = new Program(Phone.app());
		assertTrue(program.loadFile(file.getPath()));
		assertEquals("Mixed", program.name_);
		assertEquals(2, program.voices_.size());
		// The program length is the longest remaining voice, 300 s, not the 400 s sum.
		assertEquals(300, program.length());
		// The highest beat is the 15 Hz end point; the 500 Hz base frequency is not counted.
		assertEquals(15, program.maxFrequency(), 1e-9);
	}
}
