/*
 * A plain View that keeps whatever MediaService reference setMediaService last passed in
 * mMediaService; it has no drawing of its own.
 */
package com.talvetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.talvetix.wtmd.MediaService;

/**
 * A view that is handed the bound MediaService, or null once it is gone.
 */
public class PodcastView extends View
	{
	MediaService mMediaService;

	public PodcastView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}

	public void setMediaService(MediaService mediaService)
		{
		mMediaService = mediaService;
		}
	}
