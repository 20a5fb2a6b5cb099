/*
 * Static helpers that read a string or integer resource by id through the given context.
 */
package com.meltalix.ebook.simpichi;

import android.content.Context;

public class Settings {
	public static String getString(Context cntx,int key){
		return cntx.getString(key);
	}
	public static int getInt(Context cntx,int key){
		return cntx.getResources().getInteger(key);
	}
}
