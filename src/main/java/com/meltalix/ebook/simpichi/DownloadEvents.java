/*
 * Callbacks reporting download start, progress, pause, completion, status change and removal by
 * id.
 */
package com.meltalix.ebook.simpichi;

public interface DownloadEvents {

	void onPostExecute(long dlId);
	void onStartDownload(long dlId);
	void onPublishProgress(long postId, long dlId);
	void onPaused(long dlId);
	void onUpdateStatus(long postId);
	void onRemoveDownloadFile(long dlId);
}
