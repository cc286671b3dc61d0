/*
 * Runs the second podcast's list and episode screens against a fixed local port. There, a handler
 * serves a feed that grows by one episode on each fetch, along with 40000-byte audio bodies. The
 * podcast's arrays name that port, so setUp retries until it can bind it. The audio and cache
 * services are created, and their binders registered, as in the first podcast's tests. runServices
 * does Android's part for started services, running intent services on this thread, and each test
 * calls it after any action that starts one.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The second podcast's screens on its own arrays: a bundled tone and the feed at
 * http://127.0.0.1:8089/Podcast29315.xml, served here, with the services they start driven here.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast29315Test {
	static final String P = "com.evvono.quran.Pashto.translation.";
	/**
	 * Counts feed fetches: the n-th fetch lists n+1 episodes.
	 */
	final AtomicInteger feedRequests = new AtomicInteger();
	/**
	 * Set by a test on its own thread and read on the server's threads. While it is true, every
	 * request gets a 503 with no body.
	 */
	volatile boolean feedDown;
	HttpServer server;
	AudioService audio;
	AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// The arrays name port 8089; another build on the machine may hold it for a while.
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
			} catch (java.net.BindException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
		server.createContext("/", ex -> {
			byte[] body;
			if (feedDown) {
				// A length of -1 sends no body, and close ends the exchange at once.
				ex.sendResponseHeaders(503, -1);
				ex.close();
				return;
			}
			if (ex.getRequestURI().getPath().equals("/Podcast29315.xml")) {
				// The first fetch of the feed has two episodes, each later one has one more; no date reads.
				StringBuilder feed = new StringBuilder("<rss><channel><title>Feed</title>");
				// n is the fetch count plus one, so the first fetch lists episodes 1 and 2 and the
				// second lists 1 to 3. Each enclosure points at e<i>.mp3 on this same server.
				for (int i = 1, n = feedRequests.incrementAndGet() + 1; i <= n; i++) {
					feed.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
							.append("</description><pubDate>soon</pubDate><enclosure url=\"http://127.0.0.1:8089/e").append(i).append(".mp3\"/></item>");
				}
				body = feed.append("</channel></rss>").toString().getBytes("UTF-8");
			} else {
				// Any other path gets an audio body of 40000 zero bytes.
				ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
				body = new byte[40000];
			}
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media player reports a 10000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		audio = Robolectric.setupService(AudioService.class);
		cache = Robolectric.setupService(AudioCacheService.class);
		bind("audio.action.START", AudioService.class, audio.onBind(null));
		bind("AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Registers the binder for an intent with this action, naming the service's component
	 * explicitly.
	 */
	static void bind(String action, Class<?> service, android.os.IBinder binder) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + action, null, app, service), new ComponentName(app, service), binder);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 300 times at 20 ms, about 6 s in all, idling the main looper so that posted
		// results arrive.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Hands each started service its intent, as Android would, until none is left. */
	@SuppressWarnings("unchecked")
	void runServices() throws Exception {
		// Idles first so anything the screens posted runs before the queue of started services is
		// read.
		idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
			// Any class other than the two bound services is built as an IntentService, and its
			// handleIntent runs on this thread, so its work is done before the loop moves on.
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, 1);
			} else {
				Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
			}
		}
	}

	/** Opens the list: the manager finds no stored playlist, so it expands the arrays and the feed. */
	Podcast29315 open() throws Exception {
		// setup runs create, start and resume; runServices then lets the started services fill the
		// list.
		Podcast29315 activity = Robolectric.buildActivity(Podcast29315.class).setup().get();
		runServices();
		return activity;
	}

	static RecyclerView list(Activity activity) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		// Laying out at 1080x1800 keeps the few rows of these lists all bound, so a child index
		// equals the adapter position.
		recycler.layout(0, 0, 1080, 1800);
		return recycler;
	}

	static String rowTitle(Activity activity, int row) {
		return ((TextView) list(activity).getChildAt(row).findViewById(R.id.title)).getText().toString();
	}

	/** Builds the row's context menu through its view and picks the entry of the given action. */
	static boolean contextAction(Activity activity, int row, int action) {
		// The row view fills the menu itself. Items are matched by group id against the given
		// action, the first match goes to onContextItemSelected, and the method returns false when
		// no item has that group.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list(activity).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == action) {
				return activity.onContextItemSelected(item);
			}
		}
		return false;
	}

	@Test
	public void listShowsTheBundledToneAndTheFeedsEpisodes() throws Exception {
		Podcast29315 activity = open();
		// One bundled tone plus the two episodes from the first feed fetch make three rows, and
		// the expansion ends in the SAVED status.
		assertEquals(3, list(activity).getAdapter().getItemCount());
		assertEquals("Tone 440 Hz", rowTitle(activity, 0));
		assertEquals("Episode 1", rowTitle(activity, 1));
		assertEquals(PlaylistStatus.SAVED, Podcast29315_PlaylistManager.getStatus(activity));
	}

	@Test
	public void rowTapOpensTheEpisodeWithItsIndexAndPlaylist() throws Exception {
		org.robolectric.android.controller.ActivityController<Podcast29315> controller =
				Robolectric.buildActivity(Podcast29315.class).setup();
		runServices();
		Podcast29315 activity = controller.get();
		list(activity).getChildAt(2).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast29315_Episode.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
		// Index 2 is the second feed episode, because index 0 is the bundled tone.
		assertEquals("Episode 2", Podcast29315_PlaylistManager.getCurrentPlaylist().getItem(2).title);
		// recreated, as on rotation, the list shows the same playlist again
		controller.recreate();
		runServices();
		assertEquals("Episode 2", rowTitle(controller.get(), 2));
	}

	@Test
	public void streamPauseAndPlayReachTheAudioServiceAndMarkTheRow() throws Exception {
		Podcast29315 activity = open();
		assertTrue(contextAction(activity, 1, 14));
		runServices();
		assertTrue(audio.isPlaying());
		// Row 1 is the first feed episode. After the action the service streams its address, and
		// only that row's marker is visible.
		assertEquals("http://127.0.0.1:8089/e1.mp3", audio.getCurrentItem().uri);
		assertEquals(View.VISIBLE, list(activity).getChildAt(1).findViewById(R.id.play_marker).getVisibility());
		assertEquals(View.INVISIBLE, list(activity).getChildAt(0).findViewById(R.id.play_marker).getVisibility());
		activity.findViewById(R.id.pause).performClick();
		runServices();
		assertTrue(audio.isPaused());
		activity.findViewById(R.id.play).performClick();
		runServices();
		assertTrue(audio.isPlaying());
		// Play after pause resumes the same item, at index 1.
		assertEquals(1, audio.currentIndex);
	}

	@Test
	public void contextMenuDownloadsThenDeletesThroughTheCacheService() throws Exception {
		Podcast29315 activity = open();
		String uri = "http://127.0.0.1:8089/e1.mp3";
		assertTrue(contextAction(activity, 1, 12));
		runServices();
		File file = new File(cache.getFilePath(uri));
		// The download writes all 40000 bytes to the cache path, and the item ends DOWNLOADED.
		assertEquals(40000, file.length());
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemInfo(uri));

		assertTrue(contextAction(activity, 1, 19));
		// Deletion reports through a toast that is shown later, so the test polls until one
		// appears.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
	}

	@Test
	public void shareSendsTheRowsTitleAndAddress() throws Exception {
		Podcast29315 activity = open();
		assertTrue(contextAction(activity, 1, 4));
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text is the listening_to string filled with the episode title and its address.
		assertEquals(activity.getString(R.string.listening_to, "Episode 1 http://127.0.0.1:8089/e1.mp3"),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshShowsProgressAndExpandsTheFeedAgain() throws Exception {
		Podcast29315 activity = open();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(activity.onOptionsItemSelected(refresh));
		// While the refresh runs, the item shows a progress action view. Once the feed is fetched
		// again the view is removed, and a third episode brings the list to four rows.
		assertNotNull(refresh.getActionView());
		runServices();
		assertNull(refresh.getActionView());
		assertEquals(4, list(activity).getAdapter().getItemCount());
		assertEquals("Episode 3", rowTitle(activity, 3));
	}

	@Test
	public void failedRefreshStopsTheProgressAndKeepsTheList() throws Exception {
		Podcast29315 activity = open();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// From here every request fails with 503. The refresh ends in ERROR_EXPANDING, the
		// progress view goes away, and the three rows stay.
		feedDown = true;
		assertTrue(activity.onOptionsItemSelected(refresh));
		runServices();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast29315_PlaylistManager.getStatus(activity));
		assertNull(refresh.getActionView());
		assertEquals(3, list(activity).getAdapter().getItemCount());
	}

	@Test
	public void repeatIndicatorCyclesThroughTheRepeatModes() throws Exception {
		// The first class's helpers run the same checks on this podcast's screens.
		Podcast29314Test.assertRepeatIndicatorCycles(open());
	}

	@Test
	public void screensStoppedBeforeTheirServicesConnectLetGoOfTheBindings() {
		Podcast29314Test.assertStoppedScreensUnbind(Podcast29315.class, Podcast29315_Episode.class);
	}

	@Test
	public void trackInfoOfTheBundledToneShowsItsTitleAndDescription() throws Exception {
		Podcast29315 activity = open();
		assertTrue(contextAction(activity, 0, 6));
		// The info dialog is shown later than the menu action, so the test polls until the latest
		// dialog carries the info layout.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone 440 Hz", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Half a second of a 440 Hz tone.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	/** Opens the episode screen the way a tap on the list's row does. */
	Podcast29315_Episode openEpisode(int row) throws Exception {
		Podcast29315 list = open();
		// The episode intent comes from the row click, so it carries that row's index. runServices
		// after setup runs whatever the screen started.
		list(list).getChildAt(row).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		Podcast29315_Episode episode = Robolectric.buildActivity(Podcast29315_Episode.class, intent).setup().get();
		runServices();
		return episode;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void episodeShowsItsItemDownloadsWithProgressAndDeletes() throws Exception {
		Podcast29315_Episode episode = openEpisode(2);
		assertEquals("Episode 2", text(episode, R.id.title_text));
		assertEquals("About 2", text(episode, R.id.description_text));
		// Row 2 is the last of the three rows, shown one-based as 3 of 3.
		assertEquals(episode.getString(R.string.x_of_y, 3, 3), text(episode, R.id.track_text));
		android.view.Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		// The delete item stays hidden until the episode is downloaded.
		assertFalse(menu.findItem(R.id.delete).isVisible());
		assertTrue(menu.performIdentifierAction(R.id.share, 0));
		assertEquals(episode.getString(R.string.listening_to, "Episode 2 http://127.0.0.1:8089/e2.mp3"),
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(menu.performIdentifierAction(R.id.download, 0));
		runServices();
		ProgressBar bar = episode.findViewById(R.id.download_progress);
		// The bar's maximum is the body size converted to progress units. The download finished
		// inside runServices, so the bar is already hidden.
		assertEquals(TimeFormatter.toProgressUnits(40000), bar.getMax());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
		assertTrue(menu.findItem(R.id.delete).isVisible());

		File file = new File(cache.getFilePath("http://127.0.0.1:8089/e2.mp3"));
		assertTrue(file.exists());
		assertTrue(menu.performIdentifierAction(R.id.delete, 0));
		// The status turns to status_deleted once the deletion has run on a later pass.
		await(() -> episode.getString(R.string.status_deleted).equals(text(episode, R.id.status_text)));
		assertFalse(file.exists());
	}

	@Test
	public void episodePlayAndPauseReachTheAudioService() throws Exception {
		Podcast29315_Episode episode = openEpisode(1);
		episode.findViewById(R.id.play).performClick();
		runServices();
		assertTrue(audio.isPlaying());
		assertEquals("http://127.0.0.1:8089/e1.mp3", audio.getCurrentItem().uri);
		// While playing, the pause button is visible; after pausing, the play button is.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		episode.findViewById(R.id.pause).performClick();
		runServices();
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}
}
