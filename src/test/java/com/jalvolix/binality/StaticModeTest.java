/*
 * Tests static mode, where Start downloads a file into app storage before anything can play, using
 * a local HTTP server. serve starts the server on a free port before each test and publishes its
 * base URL in the binality.files system property; stop shuts it down and clears the property. The
 * server records each requested name, serves files from the temporary folder and answers 404
 * otherwise. download clicks Start, waits for the result toast by polling the main looper, and
 * returns that toast's text.
 */
package com.jalvolix.binality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J8 static mode, against a plain file server on this machine standing in for the static-file server. */
@RunWith(RobolectricTestRunner.class)
public class StaticModeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Phone phone = new Phone();
	/**
	 * Synchronized because server threads add to it while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port, read back when the URL is published.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Drops the leading slash so the request names a file in the temporary folder.
			String name = exchange.getRequestURI().getPath().substring(1);
			requests.add(name);
			File file = new File(folder.getRoot(), name);
			if (file.isFile()) {
				// Sends the file's exact length so the client knows where the body ends.
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			} else {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		// Set before any activity starts, so each download goes to this server.
		System.setProperty("binality.files", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("binality.files");
	}

	/** Clicks Start and waits for the download's toast. */
	private String download(BinalityActivity main) throws Exception {
		// Cleared so an earlier toast cannot end the wait too soon.
		ShadowToast.reset();
		main.findViewById(R.id.buttonStart).performClick();
		// Start shows a progress dialog instead of starting playback.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Polls up to 500 × 20 ms, about 10 s, idling the main looper each time so a toast posted
		// when the download ends gets shown.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		phone.run(0);
		// The dialog is gone and nothing is playing: a download alone never starts playback.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(Phone.notification());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void staticStartDownloadsTheProgramsFileThenPlaysIt() throws Exception {
		Phone.prefs().edit().putBoolean("static", true).commit();
		BinalityActivity main = phone.launch();
		// Nothing is served yet, so the first attempt gets a 404 and the toast reports that
		// status.
		assertEquals("Download failed: 404 Not Found", download(main));
		String name = Phone.prefs().getString("staticFile", "");
		// The file name is chosen and stored even though the download failed: 32 lowercase hex
		// digits plus ".mp3", and it is the only name requested.
		assertTrue(name, name.matches("[0-9a-f]{32}\\.mp3"));
		assertEquals(Collections.singletonList(name), requests);
		File file = new File(main.getFilesDir(), name);
		// A failed download leaves no file in the files directory.
		assertFalse(file.exists());

		// 20000 zero bytes are enough, since the shadow player only needs the registered duration.
		Files.write(new File(folder.getRoot(), name).toPath(), new byte[20000]);
		assertEquals("Download complete", download(main));
		assertEquals(20000, file.length());
		// The retry asks for the same stored name.
		assertEquals(name, requests.get(1));

		// Registers a 1200 s duration for temp.mp3 in the cache directory so the shadow player can
		// prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main,
			Uri.fromFile(new File(main.getCacheDir(), "temp.mp3"))), new ShadowMediaPlayer.MediaInfo(1200000, 0));
		main.findViewById(R.id.buttonStart).performClick();
		phone.run(1.5);
		// With the file present, Start plays without downloading again, and the notification shows
		// only the elapsed time.
		assertEquals("running: 00:01", Phone.notification());
		assertEquals(name, Phone.prefs().getString("staticFile", ""));

		((Spinner) main.findViewById(R.id.spinnerProgram)).setSelection(1);
		phone.run(0);
		// After choosing another program, Start downloads again under a different name.
		download(main);
		assertNotEquals(name, requests.get(2));
	}
}
