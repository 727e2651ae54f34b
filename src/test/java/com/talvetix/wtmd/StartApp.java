/*
 * A manual check with no assertions. With the local Station up, it builds Main, advances the main
 * looper past the splash, and prints the status text, which play button is selected and whether
 * the splash still shows. Its output is for reading by eye.
 */
package com.talvetix.wtmd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import station.Station;

/**
 * Starts the app on its host here, Robolectric, with the stand-in station running, and prints
 * what the screen shows once the splash is due to be gone. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
	{
	@Test
	public void start() throws Exception
		{
		Station station = Host.startStation();
		Host.setUp();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Three seconds is past the 2500 ms by which MainTest shows the splash gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		System.out.println("Status text: " + main.statusText.getText());
		System.out.println("Selected play button: " + (main.butPlayStop0.isSelected() ? "butPlayStop0"
				: main.butPlayStop1.isSelected() ? "butPlayStop1" : "none"));
		System.out.println("Splash showing: " + ShadowDialog.getLatestDialog().isShowing());
		station.stop();
		}
	}
