/*
 * Callback pair that passes the affected View to each implementer method.
 */
package com.jalsaria.utils.interfaces;

import android.view.View;

public interface IClickViewListener {
	public void onClick(View v);
	public void onLongClick(View v);
}
