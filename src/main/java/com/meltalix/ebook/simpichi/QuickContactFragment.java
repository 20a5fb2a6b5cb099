/*
 * Builds the about box as an okDialog whose title and text come from the aboutTitle and
 * aboutContent string resources.
 */
package com.meltalix.ebook.simpichi;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The about dialog of the side menu.
 */
public class QuickContactFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new okDialog(getActivity(), getString(R.string.aboutTitle),
				getString(R.string.aboutContent), true, null);
	}
}
