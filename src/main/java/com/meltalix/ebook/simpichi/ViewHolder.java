/*
 * Plain holder of one row's views: file action icons, an options layout, two texts, three setAs
 * views and a progress bar.
 */
package com.meltalix.ebook.simpichi;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder {
	ImageView downloadFileRow, resumeDl, stopDl, showFileRow, removeFileRow;
	RelativeLayout optionItems;
	TextView title, textPb;
	View setAsAlarm,setAsNotif,setAsRingtone,downloadPr;
	ProgressBar dlPbRow;
}
