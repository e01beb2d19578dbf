/*
 * Tests the file browser that the main screen opens from its menu, and what loading the chosen
 * file does. browseTo opens the browser and clicks it down from the root, one path component at a
 * time, choosing entries by their shown name. The tests then pass the browser's result back to the
 * main screen by hand. The first test checks the listing, playback of a loaded program and Back
 * returning to the spinner without finishing. The second checks going up with ".." and that an
 * unparsable file only produces a toast.
 */
package com.jalvolix.binality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** J6 load a program file. */
@RunWith(RobolectricTestRunner.class)
public class LoadProgramTest {

	/**
	 * Each test gets its own empty folder, so a listing holds exactly the files the test made.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Phone phone = new Phone();

	private static List<Object> entries(LoadProgramActivity browser) {
		return Phone.items(browser.getListAdapter());
	}

	/**
	 * Finds the entry by its displayed text and clicks that position with the adapter's id, as a
	 * tap would.
	 */
	private static void choose(LoadProgramActivity browser, String name) {
		ListView list = browser.getListView();
		int position = entries(browser).indexOf(name);
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	/** Opens the browser from the menu and clicks down from "/" to the folder. */
	private LoadProgramActivity browseTo(BinalityActivity main, File dir) {
		shadowOf(main).clickMenuItem(R.id.menuLoadProgram);
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The request code is the menu item's id.
		assertEquals(R.id.menuLoadProgram, request.requestCode);
		LoadProgramActivity browser = Robolectric.buildActivity(LoadProgramActivity.class, request.intent).setup().get();
		// Iterating a Path yields its name components without the root, so for /tmp/x the browser
		// is clicked through "tmp" then "x", starting from the listing of "/".
		for (Path name : dir.toPath()) {
			choose(browser, name.toString());
		}
		return browser;
	}

	@Test
	public void aChosenFileIsShownAndPlayedAndBackReturnsToSelection() throws Exception {
		File dir = folder.getRoot();
		// One program with a single 60 s voice, a flat 3 Hz beat and a 250 Hz base; the seek bar
		// range and the notification later show these values.
		Files.write(new File(dir, "waves.xml").toPath(), ("<programs><program name=\"Waves\" description=\"w\">"
			+ "<voice length=\"60\"><frequency time=\"0\">3</frequency><frequency time=\"60\">3</frequency>"
			+ "<basefrequency time=\"0\">250</basefrequency></voice></program></programs>").getBytes("UTF-8"));
		// A subfolder, a hidden file and a non-XML file show which kinds of entry the browser
		// keeps.
		folder.newFolder("sub");
		folder.newFile(".hidden.xml");
		folder.newFile("notes.txt");
		BinalityActivity main = phone.launch();
		LoadProgramActivity browser = browseTo(main, dir);
		// ".." comes first, then the remaining entries in name order; the dot-file and the .txt
		// file are left out.
		assertEquals(Arrays.asList("..", "sub", "waves.xml"), entries(browser));
		choose(browser, "waves.xml");
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		Intent result = shadowOf(browser).getResultIntent();
		// The result carries the chosen file's absolute path under "filename".
		assertEquals(new File(dir, "waves.xml").getAbsolutePath(), result.getStringExtra("filename"));

		// The request intent only has to name LoadProgramActivity; the chosen path travels in the
		// result intent.
		shadowOf(main).receiveResult(new Intent(main, LoadProgramActivity.class), Activity.RESULT_OK, result);
		phone.run(0);
		assertEquals("Waves", Phone.text(main, R.id.textViewName));
		assertEquals(View.VISIBLE, main.findViewById(R.id.textViewName).getVisibility());
		// While a file program is loaded, its name is shown in place of the program spinner.
		assertEquals(View.GONE, main.findViewById(R.id.spinnerProgram).getVisibility());
		assertEquals(60, ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
		main.findViewById(R.id.buttonStart).performClick();
		phone.run(2);
		// Playback takes its values from the file: a 250 Hz base plus 3 Hz.
		Phone.assertNotification("running: 00:0[12] @ 250\\.0 \\+ 3\\.0 Hz");

		// Back with a file loaded stops playback and brings back the spinner instead of closing
		// the screen.
		main.onBackPressed();
		phone.run(0.5);
		assertFalse(main.isFinishing());
		assertNull(Phone.notification());
		assertEquals(View.VISIBLE, main.findViewById(R.id.spinnerProgram).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.textViewName).getVisibility());
	}

	@Test
	public void dotDotGoesUpAndAnInvalidFileLeavesTheScreenWithAToast() throws Exception {
		File sub = folder.newFolder("sub");
		File bad = folder.newFile("bad.xml");
		Files.write(bad.toPath(), "no program".getBytes("UTF-8"));
		BinalityActivity main = phone.launch();
		LoadProgramActivity browser = browseTo(main, sub);
		// An empty folder lists only "..".
		assertEquals(Arrays.asList(".."), entries(browser));
		choose(browser, "..");
		// Going up shows the temporary folder, with ".." and then its file and subfolder in name
		// order.
		assertEquals(Arrays.asList("..", "bad.xml", "sub"), entries(browser));

		// The broken file is still returned as a result; the failure only shows when the main
		// screen loads it.
		choose(browser, "bad.xml");
		shadowOf(main).receiveResult(new Intent(main, LoadProgramActivity.class), Activity.RESULT_OK,
			shadowOf(browser).getResultIntent());
		phone.run(0);
		assertFalse(main.isFinishing());
		// A toast reports the failure and the main screen stays open.
		assertTrue(ShadowToast.shownToastCount() > 0);
	}
}
