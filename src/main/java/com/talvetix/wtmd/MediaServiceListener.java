/*
 * metadataReceived gets only the StreamTitle value, never the whole metadata block.
 */
package com.talvetix.wtmd;

/**
 * What MediaService tells the screen, always on the UI thread.
 */
public interface MediaServiceListener
	{
	void showPlaying();
	void showStopped();
	void showError();
	void showNoConnection();
	void showBuffering();
	void metadataReceived(String metadata);
	}
