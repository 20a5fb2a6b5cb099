/*
 * Holds one list row's title, local and server ids, icon URL, visited flag, type and subtype as
 * public fields.
 */
package com.meltalix.ebook.simpichi;

public class PostItem {
	public PostItem(String _title, long _ofId, long _onId,String _icon,
			Boolean _visited, int _type, long _subtype) {
		title = _title;
		ofId = _ofId;
		onId = _onId;
		icon = _icon;
		visited = _visited;
		subtype = _subtype;
		type = _type;
	}

	public String title;
	public long ofId;
	public long onId;
	public long subtype;
	public String icon;
	public Boolean visited;
	public int type;
}
