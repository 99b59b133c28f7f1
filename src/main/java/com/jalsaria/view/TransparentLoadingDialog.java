package com.jalsaria.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/** A spinner over a transparent window, shown while a request runs. */
public class TransparentLoadingDialog extends Dialog {
	public TransparentLoadingDialog(Context context) {
		super(context);
		// Back cannot dismiss the dialog; it closes only when the code that showed it dismisses
		// it.
		setCancelable(false);
		setContentView(new ProgressBar(context));
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
