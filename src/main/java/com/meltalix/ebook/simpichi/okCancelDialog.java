/*
 * Builds a title-less confirmation dialog that shows a title and a question and wires the OK and
 * Cancel text views to the caller's listeners. Touching outside never closes it, and the back
 * button follows the cancelable flag and cancel listener.
 */
package com.meltalix.ebook.simpichi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class okCancelDialog extends Dialog {

	protected okCancelDialog(Context context, String dlgTitle,
			String dlgQuestion, android.view.View.OnClickListener okListener,
			android.view.View.OnClickListener cancelListener,boolean cancelable,
			DialogInterface.OnCancelListener onCancelListener) {
		super(context,cancelable,onCancelListener);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ok_cancel_dialog);
		setCanceledOnTouchOutside(false);
		TextView dlgTitleV = (TextView) getWindow().findViewById(
				R.id.dlgTitle);
		dlgTitleV.setText(dlgTitle);

		TextView dlgQuestionV = (TextView) getWindow().findViewById(
				R.id.dlgQuestion);
		dlgQuestionV.setText(dlgQuestion);

		TextView okV = (TextView) findViewById(R.id.dlgOK);
		okV.setOnClickListener(okListener);

		TextView cancelV = (TextView) findViewById(R.id.dlgCancel);
		// Without a cancel listener, Cancel just dismisses; a supplied listener replaces that, so
		// it has to dismiss the dialog itself.
		if (cancelListener == null)
			cancelV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					okCancelDialog.this.dismiss();

				}
			});
		else
			cancelV.setOnClickListener(cancelListener);

	}

}
