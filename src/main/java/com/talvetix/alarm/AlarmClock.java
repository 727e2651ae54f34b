/*
 * Shows a time picker and, when its button is clicked, arms a one-shot RTC_WAKEUP alarm. The
 * alarm's PendingIntent starts MediaService with ACTION_ALARM, and the screen then closes with
 * RESULT_OK. MediaService plays only if its isAlarm flag is set when that intent arrives. MainTest
 * shows the flag being set once Main receives this result.
 */
package com.talvetix.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.talvetix.wtmd.MediaService;
import com.talvetix.wtmd.R;

import java.util.Calendar;

/**
 * Sets a wake-up time: at that time MediaService plays the stream.
 */
public class AlarmClock extends Activity
	{
	TimePicker timePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		}

	/**
	 * Schedules the alarm intent for MediaService at the next time with the picked hour and
	 * minute: today if it is still ahead, else tomorrow. Then returns to Main.
	 */
	public void setAlarm(View v)
		{
		Calendar now = Calendar.getInstance();
		Calendar when = (Calendar) now.clone();
		when.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
		when.set(Calendar.MINUTE, timePicker.getMinute());
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		// For example, at 14:30:20 a pick of 14:30 gives 14:30:00, which is not after now, so the
		// alarm moves to tomorrow; a pick equal to the current minute never fires at once.
		if (!when.after(now))
			{
			when.add(Calendar.DAY_OF_MONTH, 1);
			}
		Intent intent = new Intent(this, MediaService.class).setAction(MediaService.ACTION_ALARM);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
		// AlarmManager.set replaces any earlier alarm instead of adding a second one.
		PendingIntent alarm = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), alarm);
		setResult(RESULT_OK);
		finish();
		}
	}
