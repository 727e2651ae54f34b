/*
 * Robolectric tests that drive Main through its buttons, menu and lifecycle against the real
 * MediaService from Host. They check the status text, the selected buttons, the static player and
 * the scheduled alarm. Tests that need titles or panels start the local Station and stop it in
 * finally, which frees the port. AsyncTasks run on real threads, so results are polled with
 * Host.waitFor, while timed UI steps are advanced with idleFor on the main looper. Two tests call
 * MediaService.readMetadata and MetadataReader directly.
 */
package com.talvetix.wtmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TimePicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.talvetix.alarm.AlarmClock;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class MainTest
	{
	Application app;
	MediaService service;
	ActivityController<Main> controller;
	Main main;

	/**
	 * Every test begins with fake media registered and Main already created, resumed and visible.
	 */
	@Before
	public void setUp()
		{
		app = RuntimeEnvironment.getApplication();
		service = Host.setUp();
		launch();
		}

	void launch()
		{
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		}

	@After
	public void tearDown()
		{
		Host.tearDown();
		}

	/**
	 * Trimmed so that whitespace around the shown text does not affect comparisons.
	 */
	String status()
		{
		return main.statusText.getText().toString().trim();
		}

	@Test
	public void startShowsSplashThenIdle()
		{
		// Main's launch calls startService for MediaService, but the intent is only queued until
		// deliverStarts.
		assertEquals(new ComponentName(app, MediaService.class), shadowOf(app).peekNextStartedService().getComponent());
		Host.deliverStarts(service);
		assertFalse(MediaService.isCreate);
		assertEquals("Idle", status());
		// At 2400 ms of looper time the splash still shows; 100 ms later, at 2500 ms, it is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}

	@Test
	public void playAndStopStream0() throws Exception
		{
		main.butPlayStop0.performClick();
		// Buffering shows as soon as the button is clicked, before the background prepare has
		// finished.
		assertEquals("Buffering…", status());
		assertTrue(main.butPlayStop0.isSelected());
		assertTrue(Host.waitFor(() -> status().equals("Playing Main stream")));
		assertTrue(MediaService.mPlayer.isPlaying());
		main.butPlayStop0.performClick();
		assertTrue(Host.waitFor(() -> status().equals("Idle")));
		assertNull(MediaService.mPlayer);
		assertFalse(main.butPlayStop0.isSelected());
		// The Localytics stub logs each call under its tag, so the analytics events are checked
		// through ShadowLog.
		assertTrue(ShadowLog.getLogsForTag("LocalyticsSession").stream().map(log -> log.msg).collect(Collectors.toList())
				.containsAll(Arrays.asList("tagEvent STREAM_PLAY", "tagEvent STREAM_STOP")));
		}

	@Test
	public void switchToStream1() throws Exception
		{
		main.butPlayStop1.performClick();
		// The chosen stream's background shows at once on the click, without waiting for playback.
		assertEquals(View.VISIBLE, main.imgMainBack1.getVisibility());
		assertEquals(View.INVISIBLE, main.imgMainBack0.getVisibility());
		assertTrue(Host.waitFor(() -> status().equals("Playing Second stream")));
		// The player's data source shows that the second stream's URL is the one that was
		// prepared.
		assertEquals(DataSource.toDataSource(main.arrayStream1[Main.STREAM_URL]), shadowOf(MediaService.mPlayer).getDataSource());
		assertTrue(main.butPlayStop1.isSelected());
		}

	@Test
	public void titlesShowWhilePlayingAndAgainOnRebind() throws Exception
		{
		Station station = Host.startStation();
		try
			{
			main.butPlayStop0.performClick();
			// Waits until one of the station's titles has replaced the playing status.
			assertTrue(Host.waitFor(() -> Arrays.asList(Host.TITLES).contains(status())));
			controller.pause();
			// The text is cleared while paused, so only the resume can put the title back. The
			// idle afterwards lets the posted update run.
			main.statusText.setText("");
			controller.resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(service.lastMetaData, status());
			}
		finally
			{
			station.stop();
			}
		}

	@Test
	public void noConnectivityThenIdleAndStreamError() throws Exception
		{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With a null active network, PlayMPTask returns before it touches the player.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.butPlayStop0.performClick();
		assertTrue(Host.waitFor(() -> status().equals("No connectivity")));
		// "No connectivity" shows only briefly: after 2500 ms of looper time the status is back to
		// Idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("Idle", status());

		shadowOf(cm).setActiveNetworkInfo(network);
		// Makes the shadow player throw for this URL, which takes the path that releases the new
		// player and returns null.
		ShadowMediaPlayer.addException(DataSource.toDataSource(main.arrayStream0[Main.STREAM_URL]), new IOException("unreachable"));
		main.butPlayStop0.performClick();
		assertTrue(Host.waitFor(() -> status().equals("Stream error")));
		assertFalse(main.butPlayStop0.isSelected());
		assertNull(MediaService.mPlayer);
		}

	@Test
	public void keepsPlayingInBackgroundAndRestores() throws Exception
		{
		main.butPlayStop1.performClick();
		assertTrue(Host.waitFor(() -> status().equals("Playing Second stream")));
		// Stopping the activity must not stop the service; no stopService call is recorded.
		controller.pause().stop();
		assertNull(shadowOf(app).getNextStoppedService());
		// A fresh Main restores the playing state from the static player and stream.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Playing Second stream", again.statusText.getText().toString().trim());
		assertTrue(again.butPlayStop1.isSelected());
		assertEquals(View.VISIBLE, again.imgMainBack1.getVisibility());
		// A new intent delivered to the existing instance must leave its state as it was.
		controller.newIntent(new Intent(app, Main.class));
		assertTrue(main.butPlayStop1.isSelected());
		assertEquals("Playing Second stream", status());
		}

	@Test
	public void quitStopsTheStreamAndCloses() throws Exception
		{
		main.butPlayStop0.performClick();
		assertTrue(Host.waitFor(() -> MediaService.mPlayer != null));
		main.findViewById(R.id.butQuit).performClick();
		assertTrue(main.isFinishing());
		// Quit releases the player in the background, so the test polls until it is cleared.
		assertTrue(Host.waitFor(() -> MediaService.mPlayer == null));
		}

	@Test
	public void infoPanelLinksAndBack()
		{
		main.findViewById(R.id.butInfo).performClick();
		// Child 1 of flipperNav is the info panel.
		assertEquals(1, main.flipperNav.getDisplayedChild());
		main.findViewById(R.id.butJacEmail).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:info@example.com", email.getDataString());
		main.findViewById(R.id.butJacWebsite).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.example.com", web.getDataString());
		// The first Back returns from the info panel to the main panel; only the second Back
		// finishes the activity.
		pressBack();
		assertEquals(Main.NAV_MAIN, main.flipperNav.getDisplayedChild());
		assertFalse(main.isFinishing());
		pressBack();
		assertTrue(main.isFinishing());
		}

	void pressBack()
		{
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}

	@Test
	public void menuItemsStartTheirIntents()
		{
		main.findViewById(R.id.butMenu).performClick();
		// Main's onCreateOptionsMenu does not call super, so Robolectric keeps no menu: it is built here.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		String[] labels = { "Alarm Two Stream Radio", "Two Stream Radio on the web", "Call Two Stream Radio",
				"Email Two Stream Radio", "Two Stream Radio on Facebook", "Two Stream Radio on Twitter" };
		assertEquals(labels.length, menu.size());
		for (int i = 0; i < labels.length; i++)
			{
			assertEquals(labels[i], menu.getItem(i).getTitle().toString());
			}
		// Item 0 is the alarm, tested separately, so these expected intents belong to items 1 to
		// 5.
		String[][] expected = { { Intent.ACTION_VIEW, "http://www.example.com/" }, { Intent.ACTION_DIAL, "tel:5555550100" },
				{ Intent.ACTION_SENDTO, "mailto:info@example.com" }, { Intent.ACTION_VIEW, "http://www.example.com/facebook" },
				{ Intent.ACTION_VIEW, "http://www.example.com/twitter" } };
		for (int i = 0; i < expected.length; i++)
			{
			shadowOf(main).clickMenuItem(menu.getItem(i + 1).getItemId());
			Intent intent = shadowOf(main).getNextStartedActivity();
			// Some items wrap their intent in a chooser, so the inner intent is unwrapped before
			// it is checked.
			if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
				{
				intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				}
			assertEquals(expected[i][0], intent.getAction());
			assertEquals(expected[i][1], intent.getDataString());
			}
		}

	@Test
	public void alarmArmsAndPlaysWhenItFires() throws Exception
		{
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Two minutes ahead stays today, while two minutes back must roll over to tomorrow.
		for (int minutes : new int[] { 2, -2 })
			{
			shadowOf(main).clickMenuItem(0);
			IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			// Main starts the alarm screen with R.layout.main as its request code.
			assertEquals(R.layout.main, started.requestCode);
			AlarmClock alarm = Robolectric.buildActivity(AlarmClock.class, started.intent).setup().get();
			Calendar time = Calendar.getInstance();
			time.add(Calendar.MINUTE, minutes);
			TimePicker picker = (TimePicker) alarm.findViewById(R.id.timePicker);
			picker.setHour(time.get(Calendar.HOUR_OF_DAY));
			picker.setMinute(time.get(Calendar.MINUTE));
			alarm.findViewById(R.id.butSetAlarm).performClick();
			assertTrue(alarm.isFinishing());
			// Robolectric does not route the result back by itself; handing it to Main is what
			// arms isAlarm.
			shadowOf(main).receiveResult(started.intent, shadowOf(alarm).getResultCode(), null);
			assertTrue(MediaService.isAlarm);
			// The next such time: within a day from now, at that hour and minute.
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
			long ahead = at.getTimeInMillis() - System.currentTimeMillis();
			assertTrue(ahead > 0 && ahead <= Host.DAY);
			assertEquals(time.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
			assertEquals(time.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
			}
		PendingIntent scheduled = shadowOf(alarmManager).peekNextScheduledAlarm().operation;
		// Emptied so that the firing alarm has to fall back to stream0.
		MediaService.curr_MP_Stream = "";
		// send only queues the startService call; deliverStarts then hands it to onStartCommand.
		scheduled.send();
		Host.deliverStarts(service);
		assertTrue(Host.waitFor(() -> status().equals("Playing Main stream")));
		assertFalse(MediaService.isAlarm);
		main.butPlayStop0.performClick();
		assertTrue(Host.waitFor(() -> status().equals("Idle")));
		// A second firing after isAlarm has been consumed must not start playback.
		scheduled.send();
		Host.deliverStarts(service);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(MediaService.mPlayer);
		assertEquals("Idle", status());
		}

	@Test
	public void panelsRotateEveryTenSecondsAndOpenTheirLinks() throws Exception
		{
		Station station = Host.startStation();
		try
			{
			launch();
			// Main is relaunched after the station is up so that it can fetch the panel list and
			// its three images from the station.
			assertTrue(Host.waitFor(() -> main.xmlPanelHandler != null && main.xmlPanelHandler.images.size() == 3));
			}
		finally
			{
			station.stop();
			}
		XmlPanelHandler panels = main.xmlPanelHandler;
		assertEquals(Arrays.asList("http://www.example.com/one", "http://www.example.com/two", ""), panels.links);
		// The first 10 s start the rotation. Each further 10 s moves curr_backg on by one and
		// wraps after 3, so for example 2 becomes 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		for (int i = 0; i < 3; i++)
			{
			int shown = main.curr_backg;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals((shown + 1) % 3, main.curr_backg);
			assertSame(panels.images.get(main.curr_backg), main.backgroundImage.getBackground());
			assertEquals(panels.links.get(main.curr_backg), main.backgroundImage.getTag());
			main.backgroundImage.performClick();
			Intent opened = shadowOf(main).getNextStartedActivity();
			// The third panel has an empty link, so clicking it starts no activity.
			if (panels.links.get(main.curr_backg).equals(""))
				{
				assertNull(opened);
				}
			else
				{
				assertEquals(Intent.ACTION_VIEW, opened.getAction());
				assertEquals(panels.links.get(main.curr_backg), opened.getDataString());
				}
			}
		}

	@Test
	public void unreadablePanelListKeepsBackgroundAndRotating() throws Exception
		{
		// Without the station the panel list cannot be read, yet parsing still ends, which shows
		// as main being cleared from the handler.
		assertTrue(Host.waitFor(() -> main.xmlPanelHandler != null && main.xmlPanelHandler.main == null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNull(main.backgroundImage.getBackground());
		// A task is still scheduled, so the rotation keeps going even with no panels.
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		}

	@Test
	public void titleBlocksSplitAcrossReadsOrEmpty() throws IOException
		{
		ByteArrayOutputStream icy = new ByteArrayOutputStream();
		// With metaInt 3, three bytes of abc come before each block. The middle block has length 0
		// and must give no callback.
		for (byte[] block : new byte[][] { Station.block("Guns N' Roses - Yesterdays"), { 0 }, Station.block("Second") })
			{
			icy.write("abc".getBytes());
			icy.write(block);
			}
		// One byte a read, as a slow network may deliver them.
		InputStream slow = new ByteArrayInputStream(icy.toByteArray())
			{
			@Override
			public synchronized int read(byte[] b, int off, int len)
				{
				return super.read(b, off, Math.min(len, 1));
				}
			};
		List<String> received = new ArrayList<String>();
		// readMetadata reads until the bytes run out, and readFully then throws EOFException,
		// which the test expects.
		assertThrows(EOFException.class, () -> MediaService.readMetadata(slow, 3,
				(metadata, attributes) -> received.add(attributes.get("StreamTitle") + "|" + metadata)));
		assertEquals(Arrays.asList("Guns N' Roses - Yesterdays|StreamTitle='Guns N' Roses - Yesterdays';StreamUrl='';",
				"Second|StreamTitle='Second';StreamUrl='';"), received);
		}

	@Test
	public void streamWithoutMetaintGivesNoTitles() throws Exception
		{
		Station station = Host.startStation();
		try
			{
			// panels.xml is served without icy-metaint, so run returns without reading any titles;
			// it is called directly on this thread rather than started.
			service.new MetadataReader("http://localhost:" + Station.PORT + "/panels.xml").run();
			}
		finally
			{
			station.stop();
			}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", service.lastMetaData);
		}
	}
