/*
 * Value pair of a tab's title and its icon URI.
 */
package com.meltalix.ebook.simpichi;

class TabTitleItem {
	String title;
	String icon;
	public TabTitleItem(String title, String icon){
		this.title = title;
		this.icon = icon; 
	}
}
