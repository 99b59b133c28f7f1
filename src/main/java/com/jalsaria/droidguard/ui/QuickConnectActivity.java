/*
 * Fills three fields from the bookmark in the intent and, on OK, writes the edited name, user and
 * password back to it. Every other field is returned unchanged.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalsaria.model.BookmarkData;

/** Quick connect to a camera found on the LAN: edit the name, user and password of the site, and hand it back. */
public class QuickConnectActivity extends Activity {
	private BookmarkData bookmark;
	private EditText nameInput, userInput, pwdInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_connect);
		nameInput = (EditText) findViewById(R.id.quick_connect_name);
		userInput = (EditText) findViewById(R.id.quick_connect_user);
		pwdInput = (EditText) findViewById(R.id.quick_connect_pwd);
		// The launching intent must carry a BookmarkData under "serializeBookmark".
		bookmark = (BookmarkData) getIntent().getSerializableExtra("serializeBookmark");
		nameInput.setText(bookmark.getName());
		userInput.setText(bookmark.getUsername());
		pwdInput.setText(bookmark.getPassword());
	}

	public void onClickBack(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onClickOK(View view) {
		bookmark.setName(nameInput.getText().toString());
		bookmark.setUsername(userInput.getText().toString());
		bookmark.setPassword(pwdInput.getText().toString());
		// The result code is 1, not RESULT_OK, so the caller must test for 1.
		setResult(1, new Intent().putExtra("serializeBookmark", bookmark));
		finish();
	}
}
