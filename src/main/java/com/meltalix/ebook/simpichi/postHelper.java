/*
 * Static helpers for posts: a visited check against tbl_posts and cleanup of escaped feed text.
 */
package com.meltalix.ebook.simpichi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class postHelper {
	
	/**
	 * Returns true when a row with this id has visited set to 1; the cursor is closed on both
	 * paths before returning.
	 */
	static Boolean isVisited(long postId, SQLiteDatabase db)
	{ Cursor c=db.rawQuery("select visited from tbl_posts where visited=1 and id="+postId, null);
	Boolean b;
		if(c.getCount()==0)
		{ c.close();
			b=false;
		}else{
			c.close();
			 b=true;
		}
		return b;
		
		}
	// Unescapes line breaks and strips CDATA markers
	static String sanString(String content)
	{String self = content.replace("\\n", "\n");
	
    self = self.replace("\\r", "\r");

    self = self.replace("<![CDATA[", "");
    self = self.replace("]]>", "");
    return self;
		
	}

}
