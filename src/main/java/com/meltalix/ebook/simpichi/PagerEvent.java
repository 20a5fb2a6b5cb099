package com.meltalix.ebook.simpichi;

/**
 * Implemented by the activity holding the post-list pager; a page calls it when the pager is
 * done building.
 */
public interface PagerEvent {
	void OnPagerDone(int position);
}
