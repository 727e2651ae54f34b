/*
 * Plays a stream as an Android Service. onStartCommand handles the alarm intent, PlayMPTask
 * prepares a MediaPlayer off the UI thread and then starts a MetadataReader thread, and StopMPTask
 * releases the player. Player, stream URL, flags and reader are static, so every instance and Main
 * share them. Titles flow from readMetadata on the reader thread through metadataReceived, which
 * posts to mHandler, into lastMetaData and the weakly held listener. Listener calls are made only
 * from onPostExecute or a handler post, which keeps them on the UI thread.
 */
package com.talvetix.wtmd;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays one stream at a time and reads its ICY titles. The player is static, so it outlives Main
 * and keeps playing in the background.
 */
public class MediaService extends Service implements IMetadataListener
	{
	static final String TAG = MediaService.class.getName();
	/**
	 * The action of the intent that the alarm screen schedules for this service.
	 */
	public static final String ACTION_ALARM = "com.talvetix.wtmd.ALARM";
	static final String STREAM_TITLE = "StreamTitle";
	/**
	 * One name='value'; pair of a metadata block. A value may hold quotes.
	 */
	static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)='(.*?)'(?:;|$)");

	/**
	 * Written on PlayMPTask's background thread after start succeeds, and cleared by
	 * releasePlayer; null means nothing plays.
	 */
	static MediaPlayer mPlayer;
	/**
	 * The URL to play; the empty string means none has been chosen yet, and the alarm then falls
	 * back to stream0.
	 */
	static String curr_MP_Stream = "";
	static boolean isCreate;
	/**
	 * Consumed by the first ALARM intent that finds it set, so a second firing of the same alarm
	 * plays nothing, as MainTest checks.
	 */
	static boolean isAlarm;
	/**
	 * Volatile because onPostExecute writes it on the UI thread while releasePlayer may read and
	 * clear it on a background thread.
	 */
	private static volatile MetadataReader mMetadataReader;

	/**
	 * Checked after prepare and again in onPostExecute, so a player that finishes preparing after
	 * a stop is released instead of started.
	 */
	volatile boolean isCancelled;
	/**
	 * The last title shown, kept so that a listener attached later can show it again.
	 */
	String lastMetaData = "";

	private final IBinder mBinder = new LocalBinder();
	final Handler mHandler = new Handler();
	/**
	 * Held weakly so the service never keeps a finished screen alive; getListener gives null when
	 * none is set or it has been collected.
	 */
	private WeakReference<MediaServiceListener> mListener;

	/**
	 * Returned by onBind, so a client in the same process can call getService and use this
	 * instance directly.
	 */
	public class LocalBinder extends Binder
		{
		MediaService getService()
			{
			return MediaService.this;
			}
		}

	@Override
	public IBinder onBind(Intent intent)
		{
		return mBinder;
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		if (isCreate)
			{
			// A fresh launch of Main shows no title of an earlier one.
			isCreate = false;
			resetMetaData();
			}
		// Both the action and isAlarm must hold, so an unarmed or repeated alarm intent falls
		// through without playing.
		if (intent != null && ACTION_ALARM.equals(intent.getAction()) && isAlarm)
			{
			isAlarm = false;
			if (curr_MP_Stream.equals(""))
				{
				// With no stream chosen, the alarm plays the Main.STREAM_URL entry of stream0.
				curr_MP_Stream = getResources().getStringArray(R.array.stream0)[Main.STREAM_URL];
				}
			isCancelled = false;
			new PlayMPTask().execute();
			}
		// With START_STICKY the system recreates the service after killing it and may pass a null
		// intent, which the null check above allows for.
		return START_STICKY;
		}

	public void setMediaServiceListener(WeakReference<MediaServiceListener> listener)
		{
		mListener = listener;
		}

	public void removeMediaServiceListener()
		{
		mListener = null;
		}

	private MediaServiceListener getListener()
		{
		return mListener == null ? null : mListener.get();
		}

	void resetMetaData()
		{
		lastMetaData = "";
		}

	/**
	 * Stops reading titles, then releases the player, which stops it.
	 */
	static void releasePlayer()
		{
		// The reader is cancelled before the player is released, which closes its connection so it
		// stops reading titles of a stream that no longer plays.
		if (mMetadataReader != null)
			{
			mMetadataReader.cancel();
			mMetadataReader = null;
			}
		MediaPlayer player = mPlayer;
		// Cleared first, so Main no longer asks a released player whether it plays.
		mPlayer = null;
		if (player != null)
			{
			player.release();
			}
		}

	/**
	 * Prepares and starts a player on curr_MP_Stream in the background, replacing the one that
	 * plays, then starts reading the stream's titles.
	 */
	class PlayMPTask extends AsyncTask<Void, Void, MediaPlayer>
		{
		boolean connected;
		String url;

		@Override
		protected MediaPlayer doInBackground(Void... params)
			{
			NetworkInfo netInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			connected = netInfo != null && netInfo.isConnected();
			if (!connected)
				{
				return null;
				}
			// Any current player is released before the new one prepares, so switching streams
			// never leaves two playing.
			releasePlayer();
			// Captured here so the reader started in onPostExecute uses the URL that was actually
			// prepared, even if curr_MP_Stream changes meanwhile.
			url = curr_MP_Stream;
			MediaPlayer player = new MediaPlayer();
			try
				{
				player.setDataSource(url);
				// prepare blocks until the stream can play, which is why it runs in
				// doInBackground. Any failure releases the new player and returns null, and
				// onPostExecute then shows an error.
				player.prepare();
				}
			catch (Exception e)
				{
				Log.d(TAG, "Play: " + e.getMessage());
				player.release();
				return null;
				}
			if (isCancelled)
				{
				// A stop was asked while the player was preparing.
				player.release();
				return null;
				}
			player.start();
			// Published only after start, so Main never sees a player that is not yet playing.
			mPlayer = player;
			return player;
			}

		@Override
		protected void onPostExecute(MediaPlayer player)
			{
			// After a stop, StopMPTask releases the player and shows the stopped state.
			if (isCancelled)
				{
				return;
				}
			// A null player means either no connection or a failed prepare, and neither gets a
			// reader.
			if (player != null)
				{
				mMetadataReader = new MetadataReader(url);
				mMetadataReader.start();
				}
			MediaServiceListener listener = getListener();
			if (listener == null)
				{
				return;
				}
			// Both failure paths return null, so connected is what tells a network failure apart
			// from a player failure.
			if (!connected)
				{
				listener.showNoConnection();
				}
			else if (player == null)
				{
				listener.showError();
				}
			else
				{
				listener.showPlaying();
				}
			}
		}

	class StopMPTask extends AsyncTask<Void, Void, Void>
		{
		@Override
		protected Void doInBackground(Void... params)
			{
			releasePlayer();
			return null;
			}

		@Override
		protected void onPostExecute(Void v)
			{
			MediaServiceListener listener = getListener();
			if (listener != null)
				{
				listener.showStopped();
				}
			}
		}

	/**
	 * Keeps the stream's title and shows it, on the UI thread.
	 */
	@Override
	public void metadataReceived(String metadata, Map<String, String> attributes)
		{
		// A block without StreamTitle is ignored, which leaves the last title in place.
		final String title = attributes.get(STREAM_TITLE);
		if (title == null)
			{
			return;
			}
		// This runs on the reader thread. mHandler was created with the service on the main
		// thread, so the post moves the field write and the listener call onto the UI thread.
		mHandler.post(new Runnable()
			{
			@Override
			public void run()
				{
				lastMetaData = title;
				MediaServiceListener listener = getListener();
				if (listener != null)
					{
					listener.metadataReceived(title);
					}
				}
			});
		}

	/**
	 * Reads an ICY stream: after every metaInt bytes of audio come one length byte L and L x 16
	 * bytes of text such as StreamTitle='Artist - Title';StreamUrl=''; padded with NUL bytes.
	 * Each non-empty block goes to the listener with its name/value pairs. It reads until the
	 * thread is interrupted, or throws EOFException at the end of the stream.
	 */
	static void readMetadata(InputStream stream, int metaInt, IMetadataListener listener) throws IOException
		{
		// readFully keeps reading until its buffer is full, so a block split over many network
		// reads still arrives whole. If the stream ends partway, it throws EOFException.
		DataInputStream in = new DataInputStream(stream);
		byte[] audio = new byte[metaInt];
		while (!Thread.currentThread().isInterrupted())
			{
			in.readFully(audio);
			// For example, a length byte of 3 gives a 48-byte block, while 0 gives an empty block
			// that is skipped below without a callback.
			byte[] block = new byte[in.readUnsignedByte() * 16];
			in.readFully(block);
			// trim drops the NUL padding too.
			String metadata = new String(block, StandardCharsets.UTF_8).trim();
			if (!metadata.equals(""))
				{
				Map<String, String> attributes = new HashMap<String, String>();
				// For example, StreamTitle='Guns N' Roses - Yesterdays';StreamUrl=''; maps
				// StreamTitle to Guns N' Roses - Yesterdays, because the lazy value ends only at a
				// quote followed by ; or the end. StreamUrl maps to the empty string.
				Matcher matcher = ATTRIBUTE.matcher(metadata);
				while (matcher.find())
					{
					attributes.put(matcher.group(1), matcher.group(2));
					}
				listener.metadataReceived(metadata, attributes);
				}
			}
		}

	/**
	 * Reads the titles of the stream that plays over a connection of its own.
	 */
	class MetadataReader extends Thread
		{
		final String url;
		/**
		 * Volatile because cancel may run on another thread while run is still opening the
		 * connection.
		 */
		volatile HttpURLConnection connection;

		MetadataReader(String url)
			{
			this.url = url;
			}

		@Override
		public void run()
			{
			try
				{
				// This is a second connection of its own, alongside the player's. Disconnecting it
				// from cancel unblocks a pending read, which interrupt alone does not do for
				// socket reads.
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestProperty("Icy-MetaData", "1");
				// getHeaderField sends the request, so the Icy-MetaData header has to be set
				// before this call.
				String metaInt = connection.getHeaderField("icy-metaint");
				// A stream without icy-metaint has no titles and plays on all the same.
				if (metaInt != null)
					{
					// Returns only by exception or interruption. A malformed icy-metaint throws
					// NumberFormatException, which is logged below like any other failure.
					readMetadata(connection.getInputStream(), Integer.parseInt(metaInt.trim()), MediaService.this);
					}
				}
			catch (Exception e)
				{
				Log.d(TAG, "Metadata: " + e.getMessage());
				}
			finally
				{
				// Runs on every exit, including a normal one, so the connection is always
				// disconnected once reading ends.
				cancel();
				}
			}

		void cancel()
			{
			interrupt();
			if (connection != null)
				{
				connection.disconnect();
				}
			}
		}
	}
