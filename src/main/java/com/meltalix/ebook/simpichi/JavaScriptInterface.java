package com.meltalix.ebook.simpichi;

import android.content.Context;

/**
 * Object the post's WebView exposes to its page script as "android", for the post shown.
 */
public class JavaScriptInterface {
	Context context;
	/**
	 * Identifies the shown post to the page's calls.
	 */
	long postId;

	public JavaScriptInterface(Context context, long postId) {
		this.context = context;
		this.postId = postId;
	}
}
