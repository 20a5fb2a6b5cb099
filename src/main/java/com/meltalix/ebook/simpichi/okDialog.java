/*
 * Builds a title-less OK dialog with a title and a message that touching outside never closes;
 * back-button cancelling follows the caller's flag. One constructor takes an OK listener and falls
 * back to dismissing when it is null; the other always dismisses on OK. The OK view is kept in a
 * field so that setOnOkListener can swap its handler after construction.
 */
package com.meltalix.ebook.simpichi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class okDialog extends Dialog {
	TextView dlgTitleV, dlgQuestionV, okV;
	
	protected okDialog(Context context, String dlgTitle,
			String dlgQuestion, android.view.View.OnClickListener okListener,
			boolean cancelable,DialogInterface.OnCancelListener cancelListener) {
		super(context,cancelable,cancelListener);
		// requestWindowFeature must come before setContentView, because Android rejects feature
		// requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ok_dialog);
		setCanceledOnTouchOutside(false);
		dlgTitleV = (TextView) getWindow().findViewById(R.id.dlgTitle);
		dlgTitleV.setText(dlgTitle);

		dlgQuestionV = (TextView) getWindow().findViewById(R.id.dlgQuestion);
		dlgQuestionV.setText(dlgQuestion);

		okV = (TextView) findViewById(R.id.dlgOK);
		if(okListener != null)
			okV.setOnClickListener(okListener);
		else
			okV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					okDialog.this.dismiss();
				}
			});
			

	}
	protected okDialog(Context context, String dlgTitle,
			String dlgQuestion, boolean cancelable,DialogInterface.OnCancelListener cancelListener) {
		super(context,cancelable,cancelListener);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ok_dialog);
		setCanceledOnTouchOutside(false);
		dlgTitleV = (TextView) getWindow().findViewById(R.id.dlgTitle);
		dlgTitleV.setText(dlgTitle);

		dlgQuestionV = (TextView) getWindow().findViewById(R.id.dlgQuestion);
		dlgQuestionV.setText(dlgQuestion);

		okV = (TextView) findViewById(R.id.dlgOK);
		
		okV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okDialog.this.dismiss();
			}
		});
			

	}
	/**
	 * The new listener replaces the dismissing one, so it must call dismiss itself to close the
	 * dialog.
	 */
	public void setOnOkListener(android.view.View.OnClickListener okListener){
		okV.setOnClickListener(okListener);
	}

}
