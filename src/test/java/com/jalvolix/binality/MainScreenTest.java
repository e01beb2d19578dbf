/*
 * Checks what the main screen shows when opened, what choosing another program does, and the
 * website menu item. The first test launches twice, so the second launch sees the program choice
 * and splash state stored by the first. The second test drags the seek bar before changing
 * program, so the rewind can be seen. The third only inspects the VIEW intent the menu item
 * starts.
 */
package com.jalvolix.binality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1 open the app, J2 choose a program, J9 website. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Phone phone = new Phone();

	@Test
	public void openShowsSortedProgramsTheStoredOneItsGraphAndTheSplashOncePerVersion() throws Exception {
		BinalityActivity activity = phone.launch();
		Spinner spinner = activity.findViewById(R.id.spinnerProgram);
		// Programs are listed in alphabetical order.
		assertEquals(Arrays.asList("Custom", "Focus", "Meditation", "Sleep"), Phone.items(spinner.getAdapter()));
		// With no stored choice the spinner starts on Meditation.
		assertEquals("Meditation", spinner.getSelectedItem());
		assertTrue(Phone.text(activity, R.id.textViewProgramDescription).startsWith("Alpha to theta"));
		assertEquals(1200, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
		// Opening throws if an asset is missing, so each chart file the graph needs must be
		// packaged.
		for (String asset : new String[] { "index.html", "jquery.min.js", "jquery.jqplot.min.js",
				"jquery.jqplot.min.css", "jqplot.canvasTextRenderer.min.js", "jqplot.canvasAxisLabelRenderer.min.js" }) {
			activity.getAssets().open(asset).close();
		}
		// The graph script is checked only after 1.5 s of clock has passed.
		phone.run(1.5);
		String js = shadowOf((WebView) activity.findViewById(R.id.graph)).getLastLoadedUrl();
		// The series is the beat curve as [seconds, Hz] pairs: 10 Hz at 0, falling to 6 Hz at 600
		// s and holding there until 1200 s.
		assertTrue(js, js.startsWith("javascript:chart = $.jqplot('chartdiv', [[[0,10.0],[600,6.0],[1200,6.0]]],"));
		// The y axis ends at 12.5, above the 10 Hz peak, and the x axis at the 1200 s length.
		assertTrue(js, js.contains("max:12.5,") && js.contains("max:1200,") && js.endsWith("resize();"));
		AlertDialog splash = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(splash.isShowing());
		assertEquals("binality v1", shadowOf(splash).getTitle());

		// Clears the recorded dialogs, so the later null proves the second launch showed no
		// splash.
		ShadowAlertDialog.reset();
		// The stored programSelected picks the program shown on the next launch.
		Phone.prefs().edit().putString("programSelected", "Sleep").commit();
		activity = phone.launch();
		assertEquals("Sleep", ((Spinner) activity.findViewById(R.id.spinnerProgram)).getSelectedItem());
		assertEquals(2400, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void choosingAnotherProgramStopsStoresAndRewinds() {
		BinalityActivity activity = phone.launch();
		SeekBar seekBar = activity.findViewById(R.id.seekBar);
		Phone.drag(seekBar, 300);
		((Spinner) activity.findViewById(R.id.spinnerProgram)).setSelection(3);
		phone.run(0);

		assertEquals("Sleep", Phone.prefs().getString("programSelected", ""));
		assertTrue(Phone.text(activity, R.id.textViewProgramDescription).startsWith("Theta to delta"));
		assertEquals(2400, seekBar.getMax());
		assertEquals(0, seekBar.getProgress());
		activity.findViewById(R.id.buttonStart).performClick();
		Intent start = shadowOf(Phone.app()).getNextStartedService();
		assertEquals("Sleep", start.getStringExtra("program"));
		// The start intent carries the new program and a seek of 0, so the dragged 300 s was
		// dropped on the change.
		assertEquals(0, start.getLongExtra("seek", -1));
	}

	@Test
	public void websiteOpensTheAddress() {
		BinalityActivity activity = phone.launch();
		shadowOf(activity).clickMenuItem(R.id.menuWebsite);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The website address comes from the string resource and is opened with ACTION_VIEW.
		assertEquals(Uri.parse(activity.getString(R.string.addressWWW)), intent.getData());
	}
}
