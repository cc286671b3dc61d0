/*
 * Drives the audio cache through its start intents against a local HTTP server. Robolectric only
 * records the services the cache starts, so each test builds the downloader, saver, loader or
 * ringtone setter itself and runs its onHandleIntent, on a worker thread for the slow download.
 * Results are read from the cache's getters and from the broadcasts recorded in order. Main-looper
 * work is flushed with idle() and asynchronous jobs are polled with await().
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The cache jobs through AudioCacheService's intents, with the helper services it starts driven here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioCacheServiceTest {
	static final String P = "com.evvono.quran.Pashto.translation.";
	HttpServer server;
	String base;
	/**
	 * Holds back the slow download's remaining body until counted down, either by the cancel test
	 * or by tearDown.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	Application app;
	AudioCacheService acs;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets other requests be served while a slow response is parked on the
		// latch.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			// Paths starting with /page are served as HTML, so a download of a non-audio body can
			// be checked to fail.
			ex.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
			// /missing answers 404. /slow announces 200000 bytes but sends 50000 first and the
			// other 150000 only after release, so a download sits mid-body. Anything else is a
			// complete 40000-byte body.
			ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 200000 : 40000);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[slow ? 50000 : 40000]);
				out.flush();
				if (slow) {
					release.await();
					out.write(new byte[150000]);
				}
			} catch (Exception ignored) {
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		acs = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// Frees any handler thread still parked on the latch before the server stops.
		release.countDown();
		server.stop(0);
	}

	void start(String action, String extra, String value) {
		acs.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
	}

	Intent nextStarted(Class<?> cls) {
		// Pops the next service start that Robolectric recorded, in order, and checks that it
		// targets the expected class.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	FileDownloader runDownloader() {
		Intent intent = nextStarted(FileDownloader.class);
		// The downloader runs synchronously on the test thread, then the looper is flushed so
		// anything posted back during the download has run before the test asserts.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
		downloader.onHandleIntent(intent);
		idle();
		return downloader;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
		// posted results are delivered.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** AudioCache.broadcast.* actions (the part after "broadcast.") in the order sent. */
	List<String> cacheBroadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(P + "AudioCache.broadcast.")) {
				actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
			}
		}
		return actions;
	}

	Intent lastBroadcast(String action) {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// Searched from the newest, so the last matching broadcast is returned; null when none was
		// sent.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).getAction().equals(P + action)) {
				return all.get(i);
			}
		}
		return null;
	}

	@Test
	public void downloadEndsDownloadedThenSecondIsAlreadyInCacheAndDeleteRemovesIt() throws Exception {
		String uri = base + "ep/a.mp3";
		start("DOWNLOAD", "FROM_URI", uri);
		assertEquals(CacheItem.CacheState.QUEUED, acs.getItemInfo(uri));
		runDownloader();
		File file = new File(acs.getFilePath(uri));
		assertEquals(40000, file.length());
		assertTrue(acs.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItemInfo(uri));
		assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADED"), cacheBroadcasts());
		assertEquals(file.getAbsolutePath(), lastBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertNotNull(lastBroadcast("FileDownloader.broadcast.PROGRESS"));

		// Arguments are overwrite false and autoplay true. An already cached item without
		// overwrite answers ALREADY_IN_CACHE, carrying the autoplay flag, and starts no
		// downloader.
		acs.download(uri, false, true);
		Intent already = lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE");
		assertTrue(already.getBooleanExtra(P + "extra.AUTOPLAY", false));
		assertNull(shadowOf(app).getNextStartedService());

		start("DELETE", "FROM_URI", uri);
		await(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
		assertFalse(acs.isDownloaded(uri));
	}

	@Test
	public void overwriteDownloadsAgain() throws Exception {
		String uri = base + "ep/b.mp3";
		acs.download(uri, false, false);
		runDownloader();
		File file = new File(acs.getFilePath(uri));
		// Shrinking the file to 3 bytes means only a real second download can restore 40000.
		java.nio.file.Files.write(file.toPath(), new byte[3]);
		// With overwrite true a cached item is fetched again, and download returns true for the
		// job it started.
		assertTrue(acs.download(uri, true, false));
		runDownloader();
		assertEquals(40000, file.length());
	}

	@Test
	public void notFoundHtmlAndFailedDeleteEndInErrorWithUriAndMessage() throws Exception {
		// A 404 and an HTML body both end in ERROR with the URI and a non-empty message, and leave
		// no file behind.
		for (String uri : new String[] {base + "missing.mp3", base + "page.mp3"}) {
			acs.download(uri, false, false);
			runDownloader();
			assertEquals(CacheItem.CacheState.ERROR, acs.getItemInfo(uri));
			Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
			assertEquals(uri, error.getStringExtra(P + "extra.FROM_URI"));
			assertFalse(error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
			assertFalse(new File(acs.getFilePath(uri)).exists());
		}
		// a folder that is not empty, in the downloaded file's place, cannot be deleted
		String uri = base + "ep/kept.mp3";
		// Marks the URI as downloaded without any file, so DELETE acts on whatever sits at its
		// path.
		acs.putBoolean(uri, true);
		String path = acs.getFilePath(uri);
		// A directory with a child in the file's place makes the delete fail; the error message
		// names the path.
		new File(path, "x").mkdirs();
		start("DELETE", "FROM_URI", uri);
		await(() -> uri.equals(lastBroadcast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FROM_URI")));
		assertEquals(app.getString(R.string.unable_to_delete_file, path), lastBroadcast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void cancelMidwayEndsCancelledAndNextDownloadStillWorks() throws Exception {
		String uri = base + "slow.mp3";
		acs.download(uri, false, false);
		Intent intent = nextStarted(FileDownloader.class);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
		// The slow body blocks, so the download runs on its own thread while the test cancels it.
		Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
		worker.start();
		await(() -> acs.getItemInfo(uri) == CacheItem.CacheState.DOWNLOADING);
		acs.cancelDownload(uri);
		// cancelDownload only starts the downloader again with a cancel intent; delivering that
		// intent to the running instance, with startId 2, hands the cancel over.
		downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
		// Releasing the rest of the body lets a worker still reading finish, so join does not wait
		// on the server.
		release.countDown();
		worker.join(10000);
		idle();
		assertEquals(CacheItem.CacheState.CANCELLED, acs.getItemInfo(uri));
		assertFalse(new File(acs.getFilePath(uri)).exists());
		assertFalse(cacheBroadcasts().contains("ERROR"));

		// The same downloader instance then completes a new download, so a cancel leaves it
		// usable.
		String next = base + "ep/c.mp3";
		acs.download(next, false, false);
		Intent nextIntent = nextStarted(FileDownloader.class);
		downloader.onHandleIntent(nextIntent);
		idle();
		assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItemInfo(next));
	}

	@Test
	public void downloaderNamesFileInFolderKeepsExistingWithoutOverwriteAndRefusesBadParameters() throws Exception {
		File dir = new File(app.getFilesDir(), "dl");
		dir.mkdirs();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// TO_PATH names a folder, so the file is named after the URI's last path segment,
		// name.mp3.
		downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", base + "ep/name.mp3").putExtra(P + "extra.TO_PATH", dir.getPath()));
		File file = new File(dir, "name.mp3");
		assertEquals(40000, file.length());
		assertEquals(file.getAbsolutePath(), lastBroadcast("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

		java.nio.file.Files.write(file.toPath(), new byte[3]);
		// OVERWRITE false leaves an existing file alone: it stays 3 bytes.
		downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", base + "ep/name.mp3").putExtra(P + "extra.TO_PATH", file.getPath()).putExtra(P + "extra.OVERWRITE", false));
		assertEquals(3, file.length());

		downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", base + "ep/name.mp3"));
		assertEquals(app.getString(R.string.error_invalid_parameters), lastBroadcast("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(acs.download(base + "ep/d.mp3", false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void setRingtoneServiceMakesARemoteItemTheRingtoneAndABundledToneTheNotificationSound() throws Exception {
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION}) {
			boolean bundled = type == RingtoneManager.TYPE_NOTIFICATION;
			// A remote URI is first downloaded from the server; a plain file name is taken as a
			// bundled asset.
			AudioItem item = new AudioItem(bundled ? "tone_440.wav" : base + "ep/tone.mp3", "Tone", "", AudioItem.TrackType.AUDIO);
			Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
					.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "").putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
			Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			assertNotNull(lastBroadcast("SetRingtoneService.RINGTONE_SET"));
			// Each pass inserts one media row, so the ringtone's row is statement 0 and the
			// notification's row is statement 1.
			ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(bundled ? 1 : 0).getContentValues();
			assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals(bundled ? "tone_440.wav" : "tone.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
			assertTrue(row.getAsBoolean(bundled ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION : MediaStore.Audio.AudioColumns.IS_RINGTONE));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			try (java.io.InputStream in = app.getContentResolver().openInputStream(sound)) {
				// The remote tone holds the server's 40000 bytes; the bundled one is read back at
				// its asset's size.
				assertEquals(bundled ? 4044 : 40000, in.readAllBytes().length);
			}
		}
	}

	@Test
	public void saveCacheThenLoadGivesSameMap() {
		// Key a gets a state with a position plus a downloaded flag, and key b only a string, so
		// after loading b's state reads NONE.
		acs.putItemWithPosition("a", 1234, CacheItem.CacheState.PAUSED);
		acs.putBoolean("a", true);
		acs.putString("b", "text");
		start("SAVE_CACHE", "FILENAME", "test_cache.dat");
		Intent save = nextStarted(AudioCacheSaver.class);
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		idle();
		assertNotNull(lastBroadcast("AudioCache.broadcast.SAVED"));

		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		// A second, empty cache switches to the saved file, which starts the loader; running the
		// loader fills this instance.
		fresh.switchCacheFile("test_cache.dat");
		Intent load = nextStarted(AudioCacheLoader.class);
		Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		idle();
		assertEquals("test_cache.dat", lastBroadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertEquals(CacheItem.CacheState.PAUSED, fresh.getItemInfo("a"));
		assertEquals(1234, fresh.getInt("a"));
		assertTrue(fresh.isDownloaded("a"));
		assertEquals("text", fresh.getText("b"));
		assertEquals(CacheItem.CacheState.NONE, fresh.getItemInfo("b"));
		assertFalse(fresh.contains("c"));
	}
}
