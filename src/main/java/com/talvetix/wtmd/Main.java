/*
 * Runs the main screen of a two-stream audio player: each play/stop button selects one of two
 * stream string arrays from resources, and a bound MediaService plays or stops the stream through
 * its async tasks, calling back here to update the button and status text. A background panel
 * rotates every 10 seconds through images fetched from a numbered URL template or from an XML list
 * parsed by XmlPanelHandler. The current button and stream URL are saved to shared preferences on
 * pause and restored when the activity opens while the player is already playing. Taps are tagged
 * as Localytics analytics events.
 */
package com.talvetix.wtmd;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.Localytics.android.LocalyticsSession;
import com.talvetix.alarm.AlarmClock;
import com.talvetix.generic.GenericGetImageTask;
import com.talvetix.view.PodcastView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Main extends Activity implements View.OnClickListener, Runnable, MediaServiceListener
	{
	static final String TAG = Main.class.getName();
	static final String LOCALYTICS_KEY = "YOUR_LOCALYTICS_APP_KEY";
	/**
	 * Event names sent through localyticsSession.tagEvent by the matching button, menu and panel
	 * handlers.
	 */
	static final String LOCALYTICS_STREAM_PLAY = "STREAM_PLAY";
	static final String LOCALYTICS_STREAM_STOP = "STREAM_STOP";
	static final String LOCALYTICS_INFO = "INFO";
	static final String LOCALYTICS_ALARM = "ALARM";
	static final String LOCALYTICS_WEB = "WEB";
	static final String LOCALYTICS_CALL = "CALL";
	static final String LOCALYTICS_EMAIL = "EMAIL";
	static final String LOCALYTICS_FACEBOOK = "FACEBOOK";
	static final String LOCALYTICS_TWITTER = "TWITTER";
	static final String LOCALYTICS_MENU = "MENU";
	static final String LOCALYTICS_PANELS = "PANELS";
	static final String LOCALYTICS_QUIT = "QUIT";
	
	/**
	 * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected, so each value
	 * must stay distinct.
	 */
	private static final int MENU_ALARM = 0;
	private static final int MENU_WEB = 1;
	private static final int MENU_CALL = 2;
	private static final int MENU_EMAIL = 3;
	private static final int MENU_FACEBOOK = 4;
	private static final int MENU_TWITTER = 5;
	
	private LocalyticsSession localyticsSession;
	
	/**
	 * Created with the activity on the main thread, so runnables posted here from AsyncTask or
	 * service callbacks touch views on the UI thread.
	 */
	final Handler mHandler = new Handler();
	Vibrator vbrAlarm;

	/**
	 * Indexes into each stream's resource string array: STREAM_NAME is shown in the status text
	 * and STREAM_URL is handed to MediaService as curr_MP_Stream.
	 */
	final static int STREAM_NAME = 0;
	public final static int STREAM_URL = 1;
	final static int META_XML = 2;
	final static int META_INT_METHOD = 3;
	final static int PARSE_CHAR = 4;
	final static int STREAM_HIGH = 5;
	/**
	 * Flipper child index of the main screen; the back key steps back until this child is showing.
	 */
	final static int NAV_MAIN = 0;
	/**
	 * Thirty spaces appended after status and metadata text.
	 */
	final static String SPACES = "                              ";
	/**
	 * Suffix that marks link_panels as an XML panel list rather than an image URL template.
	 */
	final static String XML = "xml";
	final static String SPACE = " ";
	
	/**
	 * arrayCurStream always points at one of these two arrays, and onClick compares references
	 * with != to detect a stream switch.
	 */
	String[] arrayStream0; 
	String[] arrayStream1; 
	String[] arrayCurStream;
	
	/**
	 * butCurrPlayStop points at the button of the current stream; its selected state is what
	 * togglePlay reads as playing or buffering.
	 */
	ImageButton butPlayStop0;
	ImageButton butPlayStop1;
	ImageButton butCurrPlayStop;
	
	ImageButton butQuit;
	ImageButton butInfo;
	ImageButton butMenu;
	ImageView imgMainBack0;
	ImageView imgMainBack1;
	ImageView backgroundImage;
	
	boolean blankStream;
	String strStatus;
	TextView statusText;
	
	/**
	 * Splash dialog shown on a fresh start; set to null once dismissed.
	 */
	Dialog dialog;
	String linkPanels;
	
	ViewFlipper flipperNav;
		
	ArrayList<GenericGetImageTask> imageTasks;	
	
	PodcastView podcastView;
		
	ConnectivityManager mConnectivityManager;
	
	SharedPreferences mSharedPreferences;
	
	/**
	 * Holds parallel images and links lists: the link at index i belongs to the image at index i,
	 * and mRotatePanels reads both by the same index.
	 */
	XmlPanelHandler xmlPanelHandler;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_holder);
        // Preferences file named after the app name string; saveState and restoreState share it.
        mSharedPreferences = getSharedPreferences(getString(R.string.appName), Context.MODE_PRIVATE);
    
        Resources res = getResources();
        arrayStream0 = res.getStringArray(R.array.stream0);
        arrayStream1 = res.getStringArray(R.array.stream1);
        arrayCurStream = arrayStream0;
        
        statusText = (TextView) findViewById(R.id.statusText);
        butPlayStop0 =(ImageButton) findViewById(R.id.butPlayStop0);
		butPlayStop1 =(ImageButton) findViewById(R.id.butPlayStop1);
		butCurrPlayStop = butPlayStop0;
		 
		imgMainBack0 = (ImageView) findViewById(R.id.imgMainBack0);
		imgMainBack1 = (ImageView) findViewById(R.id.imgMainBack1);

		flipperNav = (ViewFlipper) findViewById(R.id.flipperNav);
         
        setupRotatingPanels();
        
        // When the service's static player is already playing, the activity is rejoining live
        // audio, so the UI is rebuilt from saved preferences instead of showing the splash and
        // seeding a stream URL.
        if(MediaService.mPlayer != null && MediaService.mPlayer.isPlaying())
        	{
        	restoreState();
        	}
        else
        	{
			dialog = new Dialog(this);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.splash_screen);
	        dialog.show();

	        // Seeds the first stream's URL before the service starts, so a later play has a URL to
	        // open.
	        MediaService.curr_MP_Stream = arrayCurStream[STREAM_URL];
	        
	        MediaService.isCreate = true;
			startService(new Intent(getApplicationContext(), MediaService.class));
        	}
        // The session is opened here but closed only in onPause when nothing is playing.
        localyticsSession = new LocalyticsSession(getApplicationContext(), LOCALYTICS_KEY);
        localyticsSession.open();
    	localyticsSession.upload();
        }


	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// A re-launch while audio plays re-syncs the button, stream array and background from
		// preferences.
		if(MediaService.mPlayer != null && MediaService.mPlayer.isPlaying())
        	{
        	restoreState();
        	}
	}
            
    
	@Override
	protected void onPause() 
		{
		// Stops the panel rotation while hidden; onResume reposts it.
		mHandler.removeCallbacks(mRotatePanels);
		
		// With nothing playing the service is stopped so it does not keep running after the screen
		// leaves; while playing it is left alive and only unbound below.
		if (MediaService.mPlayer == null || !MediaService.mPlayer.isPlaying())
			{
			stopService(new Intent(this, MediaService.class));
			localyticsSession.close();
			}
		// State is saved before unbinding; restoreState reads it back on a later start.
		saveState();
		doUnbindService();
		super.onPause();
		}

	@Override
	protected void onResume() 
		{
		// First rotation comes after 5 seconds; mRotatePanels removes any other pending copy of
		// itself when it runs, so this post and the one from setupRotatingPanels do not make two
		// chains.
		mHandler.postDelayed(mRotatePanels, 5000);
		// Resets the button and text to idle when playback ended while the activity was hidden.
		if (MediaService.mPlayer == null || !MediaService.mPlayer.isPlaying())
			{
			showStopped();
			}
	
		
		doBindService();

		super.onResume();
		}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// R.layout.main is the request code used for the alarm screen; any return from it sets
		// MediaService.isAlarm, whatever the result code.
		if (requestCode == R.layout.main)
			{
			MediaService.isAlarm = true;
			}
		}
    
	/**
	 * True only for a connected Wi-Fi network with background data allowed; no active network,
	 * background data off or any other network type gives false.
	 */
	private boolean isNetworkQuality()
		{
		if (mConnectivityManager == null)
			{
			mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			}
		NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
		if (netInfo == null)
			{
			return false;
			}
		if (!mConnectivityManager.getBackgroundDataSetting())
			{
			return false;
			}
		if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
			return netInfo.isConnected();
			}
		return false;
		}
	
	/**
	 * The current button's selected state decides the branch: selected (playing or buffering)
	 * stops, otherwise it plays. Service work happens only once mMediaService is bound; before
	 * that a play tap only shows buffering.
	 */
	void togglePlay()
		{
		if (butCurrPlayStop.isSelected()) 
			{
			if (mMediaService != null)
				{
				mMediaService.isCancelled = true;
				mMediaService.new StopMPTask().execute();
				localyticsSession.tagEvent(LOCALYTICS_STREAM_STOP);
				}
			} 
		else 
			{
			showBuffering();
			if (mMediaService != null)
				{
				mMediaService.isCancelled = false;
				// An empty URL means a stream switch in onClick cleared it, so it is refilled from
				// the newly chosen array.
				if(MediaService.curr_MP_Stream.equals(""))
					{
					MediaService.curr_MP_Stream = arrayCurStream[STREAM_URL];
					}
				mMediaService.new PlayMPTask().execute();	
				localyticsSession.tagEvent(LOCALYTICS_STREAM_PLAY);
				}
			}
		}
	

    /**
     * The list is created on first use; removeTask does nothing while it is still null.
     */
    public final void addTask(GenericGetImageTask imageTask) {
	   if(imageTasks == null)
		   {
		   imageTasks = new ArrayList<GenericGetImageTask>();
		   }
	   imageTasks.add(imageTask);
   }
   
   public final void removeTask(GenericGetImageTask imageTask) {
	   if (imageTasks != null) {
		   imageTasks.remove(imageTask);
	   }
   }
   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		// Back steps the flipper toward NAV_MAIN and consumes the key; on the main screen it falls
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			{
			if(flipperNav.getDisplayedChild() != NAV_MAIN)
				{
				flipperNav.showPrevious();
				return true;
				}
			}
		return super.onKeyDown(keyCode, event);
		}
	
		@Override
		public void onClick(View v) 
			{
			switch (v.getId()) 
			{
			case R.id.butJacEmail:
				Intent iJacEmail = new Intent(Intent.ACTION_SENDTO);
				iJacEmail.setData(Uri.parse("mailto:" + getString(R.string.jAppEmail)));
				startActivity(Intent.createChooser(iJacEmail, "Please pick your preferred email application:"));
				break;
	
			case R.id.butJacWebsite:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.jAppWebsite))));
				break;
	
			case R.id.background:
				try
					{
					// The tag holds the link that mRotatePanels stored with the current panel; a
					// missing tag or any failure is swallowed, and a blank link opens nothing.
					String link = ((String)v.getTag()).trim();
					if (!link.equals(""))
						{
						localyticsSession.tagEvent(LOCALYTICS_PANELS);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
						}
					}
				catch (Exception e) 
					{
					}
				break;
	
			case R.id.butPlayStop0:
				// Switching streams: the old button is deselected before butCurrPlayStop moves,
				// the URL is cleared so togglePlay reloads it, and the new button's own selected
				// state then drives togglePlay. Tapping the current stream's button skips this
				// block and simply toggles. Example: stream 0 playing, tap button 1: button 0 goes
				// idle, arrayCurStream becomes arrayStream1 and togglePlay takes the play branch.
				if (arrayCurStream != arrayStream0)
					{
					showStopped();
					arrayCurStream = arrayStream0;
					butCurrPlayStop = (ImageButton) v;
					imgMainBack0.setVisibility(View.VISIBLE);
					imgMainBack1.setVisibility(View.INVISIBLE);
					MediaService.curr_MP_Stream = "";
					if (mMediaService != null)
						{
						mMediaService.resetMetaData();
						}
					}
				togglePlay();
				 break;
				 
			case R.id.butPlayStop1:
				if (arrayCurStream != arrayStream1)
					{
					showStopped();
					arrayCurStream = arrayStream1;
					butCurrPlayStop = (ImageButton) v;
					imgMainBack0.setVisibility(View.INVISIBLE);
					imgMainBack1.setVisibility(View.VISIBLE);
					MediaService.curr_MP_Stream = "";
					if (mMediaService != null)
						{
						mMediaService.resetMetaData();
						}
					}
				togglePlay();
				 break;
	
			case R.id.butMenu: //Menu
				localyticsSession.tagEvent(LOCALYTICS_MENU);
			    openOptionsMenu();
				break;
	
			case R.id.butQuit: //Quit
				localyticsSession.tagEvent(LOCALYTICS_QUIT);
				// Stops through the bound service when possible, otherwise releases the static
				// player directly, then closes the screen.
				if (MediaService.mPlayer != null)
					{
					if (mMediaService != null)
						{
						mMediaService.new StopMPTask().execute();
						}
					else
						{
						MediaService.releasePlayer();
						}
					}
				finish();
				break;
	
			case R.id.butInfo: //Info
				localyticsSession.tagEvent(LOCALYTICS_INFO);
				flipperNav.showNext();
			break;			
				
			default: 
				break;
			} //End switch
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
		{
		// Labels join a resource string with the app name; ids are the MENU_ constants and all
		// items share group 0 and order 0.
		String appName = getString(R.string.appName); 
	    menu.add(0, MENU_ALARM, 0, getString(R.string.menu_alarm_label) + " " + appName).setIcon(R.drawable.mnubutalarm);
	    menu.add(0, MENU_WEB, 0, appName + " " + getString(R.string.menu_web_label)).setIcon(R.drawable.mnubutweb);
	    menu.add(0, MENU_CALL, 0, getString(R.string.menu_call_label) + " " + appName).setIcon(R.drawable.mnubutphone);
	    menu.add(0, MENU_EMAIL, 0, getString(R.string.menu_email_label) + " " + appName).setIcon(R.drawable.mnubutemail);
	    menu.add(0, MENU_FACEBOOK, 0, appName + " " + getString(R.string.menu_facebook_label)).setIcon(R.drawable.mnubutfacebook);
	    menu.add(0, MENU_TWITTER, 0, appName + " " + getString(R.string.menu_twitter_label)).setIcon(R.drawable.mnubuttwitter);
	    return true;
	    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
		{
	    switch (item.getItemId()) 
	    	{
	    	case MENU_ALARM:
	    		localyticsSession.tagEvent(LOCALYTICS_ALARM);
	    		// Request code R.layout.main is what onActivityResult checks to set the alarm
	    		// flag.
	    		startActivityForResult(new Intent(this, AlarmClock.class), R.layout.main );
	    		return true;
	    		
	    	case MENU_WEB:
	    		localyticsSession.tagEvent(LOCALYTICS_WEB);
	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_web_url))));
	    		return true;
	    		
	    	case MENU_CALL:
	    		localyticsSession.tagEvent(LOCALYTICS_CALL);
	    		// Request code 1 has no branch in onActivityResult.
	    		startActivityForResult(new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.menu_call_num))),1);
	    		
	    		return true;
	    		
	    	case MENU_EMAIL:
	    		localyticsSession.tagEvent(LOCALYTICS_EMAIL);
	    		Intent iEmail = new Intent(Intent.ACTION_SENDTO);
	    		iEmail.setData(Uri.parse(getString(R.string.menu_email_address)));
	    		startActivity(Intent.createChooser(iEmail, "Please pick your preferred email application:"));
	    		return true;
	    		
	    	case MENU_FACEBOOK:
	    		localyticsSession.tagEvent(LOCALYTICS_FACEBOOK);
	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_facebook_url))));
	    		return true;
	    		
	    	case MENU_TWITTER:
	    		localyticsSession.tagEvent(LOCALYTICS_TWITTER);
	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_twitter_url))));
	    		return true;
	    	}
	    return false;
	    }
	
	/**
	 * A link_panels value not ending in xml is a URL template filled with 1 to 5 through
	 * String.format, so five images are fetched; a handler with no activity is created first so
	 * GetDrawableTask results have lists to go into. An XML value is parsed instead, and rotation
	 * then starts from that task's onPostExecute.
	 */
	private void setupRotatingPanels()
		{
		this.linkPanels = getString(R.string.link_panels);
		backgroundImage = (ImageView)findViewById(R.id.background);
		curr_backg = 0;
		if(!this.linkPanels.endsWith(XML))
			{
			if (xmlPanelHandler == null)
				{
				xmlPanelHandler = new XmlPanelHandler(null);
				}
		
			for(int i=1; i<=5;i++ ){
				 new GetDrawableTask().execute(String.format(linkPanels, i), ""); 
				}
		
			mHandler.postDelayed(mRotatePanels, 10000);
			}
		else
			new XmlPanelsTask().execute();
		}
	
	/**
	 * Shows the next panel and reposts itself every 10 seconds. removeCallbacks first drops any
	 * other pending copy so only one chain runs. The index wraps at the image count, e.g. with 3
	 * images it goes 1, 2, 0, 1; an empty list or missing handler throws inside the try and is
	 * only logged, and the repost still happens so rotation retries later.
	 */
	private final Runnable mRotatePanels = new Runnable()
		{
		public void run()
			{
			mHandler.removeCallbacks(this);
			
			curr_backg++;
			try
				{
				if (curr_backg >= xmlPanelHandler.images.size())
					{
					curr_backg = 0;
					}
	
				Drawable panel = xmlPanelHandler.images.get(curr_backg);
				// A missing link leaves the previous tag in place, but the image still changes.
				try
					{
					backgroundImage.setTag(xmlPanelHandler.links.get(curr_backg));
					}
				catch (Exception e)
					{
					Log.i("NewPanel:", "Badlink");
					}
				backgroundImage.setBackgroundDrawable(panel);
				}
			catch (Exception e)
				{
				Log.i("Panel:", "Error: on" + curr_backg);
				Log.i("Panel:", "Error:" + e.getMessage());
				}
			mHandler.postDelayed(this, 10000);
			}
		};
		
		/**
		 * Index of the panel on screen; mRotatePanels advances it before use, so the first panel
		 * shown is index 1 when there is more than one.
		 */
		volatile int curr_backg = 0;

			
		/* ( non-Javadoc)
		 * @see java.lang.Runnable#run() */
		@Override
		public void run()
			{
			mHandler.sendEmptyMessage(0);
			}
	
		private void dismissSplash()
			{
			// A second call does nothing because dialog is nulled after cancel.
			if (dialog != null)
				{
				dialog.cancel();
				dialog = null;
				}
			}

		/* ( non-Javadoc)
		 * @see com.talvetix.wtmd.MediaServiceListener#showPlaying() */
		@Override
		public void showPlaying()
			{
			// Marks the current button selected, which togglePlay treats as playing, and shows the
			// active status with the stream name padded by SPACES.
			butCurrPlayStop.setSelected(true);
			statusText.setText(getString(R.string.statusActive) +" "+ arrayCurStream[STREAM_NAME]
					+ SPACES);
			statusText.invalidate();
			}
	
		/* ( non-Javadoc)
		 * @see com.talvetix.wtmd.MediaServiceListener#showStopped() */
		@Override
		public void showStopped()
			{
			// Deselecting means the next tap on this button plays.
			butCurrPlayStop.setSelected(false);
			statusText.setText(getString(R.string.statusIdle));
			}

		/* ( non-Javadoc)
		 * @see com.talvetix.wtmd.MediaServiceListener#showError() */
		@Override
		public void showError()
			{
			butCurrPlayStop.setSelected(false);
			statusText.setText(getString(R.string.statusError));
			}

		/* ( non-Javadoc)
		 * @see com.talvetix.wtmd.MediaServiceListener#showNoConnection() */
		@Override
		public void showNoConnection()
			{
			// Shows the no-connection text, then reverts to the idle text after 2.5 seconds via
			// showStopped.
			butCurrPlayStop.setSelected(false);
			statusText.setText(getString(R.string.noConnectivity));
			mHandler.postDelayed(new Runnable()
				{
				@Override
				public void run()
					{
					showStopped();
					}
				}, 2500);
			}
	
		/* ( non-Javadoc)
		 * @see com.talvetix.wtmd.MediaServiceListener#showBuffering() */
		@Override
		public void showBuffering()
			{
			// Selected during buffering, so a tap before playback begins takes the stop branch in
			// togglePlay.
			butCurrPlayStop.setSelected(true);
			statusText.setText(getString(R.string.statusBuffering));
			}
	
		/* ( non-Javadoc)
		 * @see com.talvetix.wtmd.MediaServiceListener#metadataReceived(java.lang.String) */
		@Override
		public void metadataReceived(String metadata)
			{
			// Only non-null text shorter than 40 characters is padded, e.g. a 12-character title
			// becomes 42 characters; longer text is shown as is.
			if (metadata != null && metadata.length() < 40)
				{
				metadata = metadata + SPACES;
				}
			statusText.setText(metadata);
			statusText.invalidate();
			}

		/**
		 * Downloads one panel image on a background thread; parameters are the image URL then its
		 * link, and a missing second parameter ends the task before downloading. Failures are
		 * logged and leave drawable null, so onPostExecute adds nothing.
		 */
		class GetDrawableTask extends AsyncTask<String, Void, Void>
			{
			String imageUrl;
			Drawable drawable;
			String link;

			@Override
			protected Void doInBackground(String... url)
				{
				link = "";
				try
					{
					this.imageUrl = url[0];
					this.link = url[1];
					HttpGet httpRequest = null;
					try
						{
						httpRequest = new HttpGet(new URL(url[0]).toURI());
						} catch (URISyntaxException e)
						{
						e.printStackTrace();
						}
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					// The whole response body is read into memory before the image is decoded.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					InputStream instream = bufHttpEntity.getContent();
					drawable = Drawable.createFromStream(instream, "");
					instream.close();
					}
				catch (IOException e)
					{
					Log.d("E", "E:" + e.getMessage());
					}
				catch (Exception e)
					{
					Log.d("Panels", "E:" + e.getMessage());
					}
				return null;
				}

			@Override
			protected void onPostExecute(Void v)
				{
				try
					{
					// Runs on the UI thread; image and link are appended together so the two lists
					// keep matching indexes, and a failed decode adds neither.
					if (xmlPanelHandler != null && drawable != null)
						{
						xmlPanelHandler.images.add(drawable);
						xmlPanelHandler.links.add(this.link);
						}
					}
				catch (Exception e) 
					{
					}
				}
			}

		/**
		 * Parses the XML panel list from link_panels on a background thread into a fresh
		 * XmlPanelHandler bound to this activity, with external entities turned off; if the parser
		 * rejects those features it is only logged and parsing goes on. Rotation starts 10 seconds
		 * after the task ends, whether or not parsing succeeded.
		 */
		private class XmlPanelsTask extends AsyncTask<Void, Void, Void>
			{
			@Override
			protected Void doInBackground(Void... params)
				{
				try
					{
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// keep the remote panel list from pulling in external entities
					try
						{
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						}
					catch (Exception e)
						{
						Log.d("E", "XmlPanelHandler" + e.getMessage());
						}

					xmlPanelHandler = new XmlPanelHandler(Main.this);
					xr.setContentHandler(xmlPanelHandler);
					// try-with-resources closes the URL stream even when parse throws.
					try (InputStream in = new URL(getString(R.string.link_panels)).openStream())
						{
						xr.parse(new InputSource(in));
						}
					}

				catch (Exception e)
					{
					Log.d("E", "XmlPanelHandler" + e.getMessage());
					}

				finally
					{
					// After parsing, success or not, the handler's main reference is cleared so it
					// no longer points at this activity.
					if (xmlPanelHandler != null)
						{
						if (xmlPanelHandler.main != null)
							{
							xmlPanelHandler.main = null;

							}
						}
					}
				return null;
				}
			@Override
			protected void onPostExecute(Void v)
				{
				mHandler.postDelayed(mRotatePanels, 10000);
				}
			}
		
		/**
		 * On connect: keeps the service, registers this activity as its listener through a
		 * WeakReference, hands the service to podcastView, schedules the splash dismissal and
		 * shows the last metadata if any. On disconnect the listener is removed and the service
		 * reference cleared, which togglePlay and onClick check before use.
		 */
		private final ServiceConnection mServiceConnection = new ServiceConnection()
			{
			public void onServiceConnected(ComponentName className, IBinder localBinder)
				{
				mMediaService = ((MediaService.LocalBinder)localBinder).getService();
				
				mMediaService.setMediaServiceListener(new WeakReference<MediaServiceListener>(Main.this));
			
				if (podcastView != null)
					{
					podcastView.setMediaService(mMediaService);
					}
	
				// dismiss the splash screen after 2.5 seconds
				mHandler.postDelayed(new Runnable()
					{
					@Override
					public void run()
						{
						dismissSplash();
						}
					}, 2500);
	
				if (!mMediaService.lastMetaData.equals(""))
					{
					statusText.setText(mMediaService.lastMetaData + SPACES);
					statusText.invalidate();
					}
	
				}
			public void onServiceDisconnected(ComponentName className)
				{
				mMediaService.removeMediaServiceListener();
				if (podcastView != null)
					{
					podcastView.setMediaService(null);
					}
				mMediaService = null;
				}
			};
		
		
		/**
		 * Null until onServiceConnected and again after onServiceDisconnected.
		 */
		private MediaService mMediaService;
		/**
		 * Guards against binding twice or unbinding when not bound.
		 */
		boolean mIsBound;
	
		private void doBindService()
			{
			if (!mIsBound)
				{
				// Started as well as bound so the service outlives the unbind in onPause; bind
				// flags are 0, so binding itself does not create the service, and mIsBound is set
				// only when bindService reports success.
				startService(new Intent(getApplicationContext(), MediaService.class));
				if (bindService(new Intent(getApplicationContext(), MediaService.class),
						mServiceConnection, 0))
					{
					mIsBound = true;
					}
				}
			}

		private void doUnbindService()
			{
			if (mIsBound)
				{
				unbindService(mServiceConnection);
				mIsBound = false;
				}
			}

		/**
		 * Preference keys written by saveState; restoreState reads CURR_BUTTON.
		 */
		private static final String CURR_BUTTON = "CURR_BUTTON";
		private static final String CURR_STREAM = "CURR_STREAM";
	
		private void saveState()
			{
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// The button is stored by view id and looked up again with findViewById.
			editor.putInt(CURR_BUTTON, butCurrPlayStop.getId());
			editor.putString(CURR_STREAM, MediaService.curr_MP_Stream);
			editor.commit();
			}

		private void restoreState()
			{
			try
				{
				// Falls back to butPlayStop0 when no id was saved or the view found is not an
				// ImageButton.
				butCurrPlayStop = (ImageButton) findViewById(mSharedPreferences.getInt(
						CURR_BUTTON, R.id.butPlayStop0));
				}
			catch (Exception ex)
				{
				butCurrPlayStop = butPlayStop0;
				}
			// Only the second button needs switching; for any other button the current stream
			// array and backgrounds are left as they are.
			if (butCurrPlayStop == butPlayStop1)
				{
				arrayCurStream = arrayStream1;
				imgMainBack0.setVisibility(View.INVISIBLE);
				imgMainBack1.setVisibility(View.VISIBLE);
				}
			// Ends with the playing look, since restoreState runs only when the player is playing.
			showPlaying();
			}
		}
