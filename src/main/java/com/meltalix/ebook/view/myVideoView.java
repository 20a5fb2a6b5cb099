package com.meltalix.ebook.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that plays a post's video file from its address.
 */
public class myVideoView extends VideoView {

	public myVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataSource(String url) {
		setVideoURI(Uri.parse(url));
	}

	public void stop() {
		// stopPlayback releases the player, so setDataSource must be called again before the next
		// play.
		stopPlayback();
	}
}
