/*
 * Test helpers standing in for the device. setUp registers fake media for both stream URLs and
 * routes bindService to a real MediaService, and deliverStarts feeds queued startService intents
 * to that service by hand. waitFor pumps the main looper while AsyncTasks run on real threads.
 * tearDown resets the static player state so one test does not leak into the next. Callers run
 * setUp before building Main.
 */
package com.talvetix.wtmd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import station.Station;

/**
 * The host's part, which a phone does for the app: the player's media, the service that
 * startService and bindService reach, and the stand-in station.
 */
class Host
	{
	static final String[] TITLES = { "Example Artist - First Song", "Example Artist - Second Song" };
	/**
	 * One day in milliseconds (86,400,000), used as the fake media's duration and as the alarm
	 * test's upper bound.
	 */
	static final int DAY = 24 * 3600 * 1000;

	static Station startStation() throws IOException
		{
		return new Station(Station.PORT, Arrays.asList(TITLES));
		}

	/**
	 * Registers each stream URL of the app with the player, and makes the service that the app
	 * starts and binds.
	 */
	static MediaService setUp()
		{
		Application app = RuntimeEnvironment.getApplication();
		for (int array : new int[] { R.array.stream0, R.array.stream1 })
			{
			String url = app.getResources().getStringArray(array)[Main.STREAM_URL];
			// Gives the URL a duration of DAY and a preparation delay of 0; the shadow player
			// fails on a data source that has no registered info.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DAY, 0));
			}
		MediaService service = Robolectric.setupService(MediaService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
				service.onBind(null));
		return service;
		}

	/**
	 * Hands each intent that was sent with startService to the service.
	 */
	static void deliverStarts(MediaService service)
		{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			{
			// Robolectric only records startService calls, so nothing reaches onStartCommand
			// unless it is handed over here.
			service.onStartCommand(intent, 0, 1);
			}
		}

	/**
	 * Runs the main looper until the condition holds, while background tasks run for real.
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException
		{
		// Gives up after at most 500 tries of 20 ms, about 10 seconds, and then returns the
		// condition's last value.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			}
		return condition.getAsBoolean();
		}

	static void tearDown()
		{
		// The statics survive between tests in one JVM, so each test resets them here.
		MediaService.releasePlayer();
		MediaService.curr_MP_Stream = "";
		MediaService.isAlarm = false;
		MediaService.isCreate = false;
		}
	}
