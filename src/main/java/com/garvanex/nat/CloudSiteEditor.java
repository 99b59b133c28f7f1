/*
 * Creates or edits a cloud site bookmark holding a name, an email and a password. onCreate opens a
 * BookmarkHelper, then loadBookmark fills the form from the stored bookmark named by the "rID"
 * extra when extras exist, and hides the create-account and forgot-password links. Save validates
 * through readForm, then updates or inserts through the helper, and handleSaveResult turns the
 * result into an activity result. The helper is closed in onPause and rebuilt in onResume.
 */
package com.garvanex.nat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalsaria.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.BookmarkHelper;

public class CloudSiteEditor extends Activity {

	private BookmarkHelper bookmarkHelper = null;
	/**
	 * Non-null means an existing site is being edited; onClickSave then updates instead of
	 * inserting.
	 */
	private BookmarkData bookmark = null;
	private EditText nameField = null;
	private EditText emailField = null;
	private EditText passwordField = null;

	private LinearLayout createAccountView = null;
	private TextView forgotPwView = null;

	/**
	 * The fields are looked up before the extras check so readForm also works for a new, blank
	 * site. The two account links are hidden only when editing.
	 */
	private void loadBookmark() {
		
		nameField = (EditText) findViewById(R.id.cloud_name);
		emailField = (EditText) findViewById(R.id.cloud_email);
		passwordField = (EditText) findViewById(R.id.cloud_pw);

		Bundle extras = this.getIntent().getExtras();
		if (extras == null) {
			return;
		}

		createAccountView = (LinearLayout) findViewById(R.id.create_account_view);
		forgotPwView = (TextView) findViewById(R.id.forgot_pw);
		createAccountView.setVisibility(View.GONE);
		forgotPwView.setVisibility(View.GONE);

		// Bundle.getLong returns 0 when "rID" is absent.
		long rID = extras.getLong("rID");
		bookmark = bookmarkHelper.getBookmark(rID);
		nameField.setText(bookmark.getName());
		emailField.setText(bookmark.getUsername());
		passwordField.setText(bookmark.getPassword());
	}

	public void onClickBack(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Opens the registration page in whatever app handles ACTION_VIEW for that URL.
	 */
	public void onClickCreateAccount(View view) {
		Uri uri = Uri
				.parse(CloudConnector.sDeviceRegURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void onClickForgotPW(View view) {
		Uri uri = Uri
				.parse(CloudConnector.sDeviceForgotPwURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void onClickSave(View view) {
		BookmarkData newData;
		int ret = 0;
		Boolean isNew = true;
		newData = readForm();
		// readForm has already shown the empty-field message, so the editor stays open.
		if (newData == null) {
			return;
		}

		if (bookmark != null) {
			ret = bookmarkHelper.update(bookmark.getRID(), newData);
			isNew = false;
		} else {
			ret = bookmarkHelper.insert(newData);
		}

		handleSaveResult(ret, isNew);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.setContentView(R.layout.avx_cloud_site_editor);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.avx_cloud_site_editor_activity), (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
			Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			v.setPadding(bars.left + navigationBars.left, bars.top + navigationBars.top, bars.right + navigationBars.right, bars.bottom + navigationBars.bottom);
			return insets;
		});
		
		// Must exist before loadBookmark reads from it; the null check in onResume avoids building
		// a second helper right after onCreate.
		if (bookmarkHelper == null)
			bookmarkHelper = new BookmarkHelper(this);

		loadBookmark();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onPause() {
		super.onPause();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
		// Nulled after closing so onResume builds a fresh helper when the user returns.
		bookmarkHelper.close();
		bookmarkHelper = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onRestart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onResume() {
		super.onResume();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
		if (bookmarkHelper == null)
			bookmarkHelper = new BookmarkHelper(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onStop() {
		super.onStop();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
	}

	/**
	 * A new site ends with RESULT_FIRST_USER (1) and an update with RESULT_FIRST_USER + 1 (2), so
	 * the caller can tell them apart. A failure shows a message and keeps the form open; any other
	 * code does nothing.
	 */
	private void handleSaveResult(int ret, boolean isNew) {
		switch (ret) {
		case BookmarkHelper.SAVE_SUCCESS:
			if (isNew) {
				setResult(RESULT_FIRST_USER);
			} else// update node success
			{
				setResult(RESULT_FIRST_USER + 1);
			}
			finish();
			break;
		case BookmarkHelper.SAVE_FAILED:
			String msg = (isNew ? getResources().getText(
					R.string.Text_Create_Bookmark_Failed).toString()
					: getResources().getText(
							R.string.Text_Update_Bookmark_Failed).toString());
			showMessage(msg);
			break;

		}
	}

	/**
	 * The OK button only dismisses the dialog.
	 */
	private void showMessage(String message) {

		AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(getResources().getText(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}


    private BookmarkData readForm() {
        // Rejects the form if any field has zero length; fields holding only spaces pass.
        if (nameField.getText().toString().length() == 0
                || emailField.getText().toString().length() == 0
                || passwordField.getText().toString().length() == 0) {
            showMessage(getResources().getString(R.string.Text_Empty_Field));
            return null;
        }
        // Built with 0L; the update path passes the stored record ID separately, so this value is
        // not what it is saved under.
        BookmarkData node = new BookmarkData(0L);
        node.setName(nameField.getText().toString());
        node.setDeviceType(9);
        node.setUsername(emailField.getText().toString());
        node.setPassword(passwordField.getText().toString());
        return node;
    }

}
