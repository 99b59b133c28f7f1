/*
 * Shows a DVR's configuration as a navigable menu, builds an edit form for the chosen section, and
 * sends only the changed values back to the device. The flat configOptions array is read as a tree
 * through each entry's level, and selectItem, openEntry and goBack move through it. depth and
 * optionPath record the path taken, the under flags tell which sub list is on screen, and
 * selectedIndex and subIndex pick the value slot for the current channel and time period.
 * addOptionRow fills setupLayout and records one config index per child view in optionIndexes, and
 * applySettings later reads the views back in that same order. The changed values are sent as one
 * name=value& string through the live activity's HTTP commander, and the success or failure
 * callback reaches the UI through MenuHandler.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import adapter.ConfigItemAdapter;
import app.util.StringTriple;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.MyApp;
import com.jalsaria.model.ConfigOption;
import com.jalsaria.model.DVRConfig;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DSTTime;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.ISetMenuConfigListener;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is activity that handle the settings of a DVR device. The configuration fields are shown as a menu tree
 * starting from the root. We show the menu through a list with a "back" button; the "submit" button is displayed when
 * a section with editable fields has been chosen.
 */
public class DVRMenuConfigActivity extends Activity implements ISetMenuConfigListener {
	/**
	 * When true, showList prints the name of every item it has just put on screen to standard
	 * output.
	 */
	private boolean debugLog = true;
	// data members
	private DVRLogin loginInfo = null;
	/**
	 * Parsed device configuration taken from the application object; it supplies configOptions,
	 * configCount and the data lifetime and preset mode values used to filter menus.
	 */
	private DVRConfig dvrConfig = null;
	/**
	 * Flat list of options in menu order, where nesting is expressed only by each entry's level:
	 * an entry whose next option has a higher level has children. Loops read only the first
	 * configCount entries.
	 */
	private ConfigOption[] configOptions = null;
	/**
	 * Taken from the application object; it provides the HTTP commander for login info and for
	 * sending, serves as the adapter context, and is released in onPause once the user leaves.
	 */
	private DVRLiveActivity dvrLiveActivity = null;
	private int configCount = 0;

	/**
	 * Shows currentItems through menuAdapter; it is hidden while the setup form is visible.
	 */
	private ListView menuList = null;
	private ConfigItemAdapter menuAdapter = null;
	/**
	 * Assigned when a request is started; MenuHandler dismisses it when the device answers.
	 */
	private ProgressDialog progressDialog = null;

	protected MyApp app;

	// locator
	private int currentLevel = 0;
	/**
	 * Number of steps taken below the root. Each step is stored at optionPath[depth] after depth
	 * is raised, so optionPath[0] is never written and keeps SEL_BACK as the root marker.
	 */
	private int depth = 0;
	/**
	 * Each slot holds either a config option index (zero or more) or a negative SEL_ marker for a
	 * sub list pick, so the path can be at most 14 steps deep below the root slot.
	 */
	private int[] optionPath = new int[15];
	/**
	 * True while the setup form is shown in place of the menu list.
	 */
	private boolean showingOptions = false;

	// list containers
	private boolean underCameraList = false;
	/**
	 * Together with underCameraList, these flags mark which sub list is currently on screen.
	 * selectItem reads and clears them to decide how to interpret a row click, and goBack sets
	 * them again when it returns to that list.
	 */
	private boolean underAlertList = false;
	private boolean underLstList = false;
	private boolean underTimeList = false;
	private boolean underExceptionList = false;

	/**
	 * The adapter holds this exact list object, so showList refills it in place instead of
	 * replacing it; assigning a new list would leave the adapter showing stale rows.
	 */
	private ArrayList<StringTriple> currentItems = new ArrayList<StringTriple>();
	/**
	 * Holds the items of whatever ordinary menu level is current, not only the top level;
	 * openEntry clears and refills it for each submenu.
	 */
	private ArrayList<StringTriple> rootItems = new ArrayList<StringTriple>();
	/**
	 * One backing list per kind of sub list, filled by addListItem and copied into currentItems by
	 * showList.
	 */
	private ArrayList<StringTriple> cameraItems = new ArrayList<StringTriple>();
	private ArrayList<StringTriple> alertItems = new ArrayList<StringTriple>();
	private ArrayList<StringTriple> lstItems = new ArrayList<StringTriple>();
	private ArrayList<StringTriple> exceptionItems = new ArrayList<StringTriple>();
	private ArrayList<StringTriple> timeItems = new ArrayList<StringTriple>();

	/**
	 * Selectors passed to showList and addListItem. LIST_VIEW has no item list of its own and
	 * switches the screen to the setup form.
	 */
	private final int LIST_ROOT = 0;
	private final int LIST_CAMERA = 1;
	private final int LIST_ALERT = 2;
	private final int LIST_LST = 3;
	private final int LIST_TIME = 4;
	private final int LIST_VIEW = 5;
	private final int LIST_EXCEPTION = 6;

	/**
	 * Negative so they cannot be confused with config option indexes stored in optionPath;
	 * SEL_BACK also fills every unused slot.
	 */
	private final int SEL_BACK = -1;
	private final int SEL_CAMERA = -2;
	private final int SEL_ALERT = -3;
	private final int SEL_LST = -4;
	private final int SEL_PER_CAMERA = -5;
	private final int SEL_EXCEPTION = -6;

	// config option index of each row in the setup form
	private ArrayList<Integer> optionIndexes = new ArrayList<Integer>();
	/**
	 * Last validation or device error shown to the user; clearSetupForm resets it to "none".
	 */
	private String errorMessage = "none";
	/**
	 * Stored as view tags on setupLayout children. applySettings only tells labels (TAG_LABEL)
	 * apart from input views; the other values just mark the kind of widget.
	 */
	private final int TAG_LABEL = 0;
	private final int TAG_TEXT = 2;
	private final int TAG_SPINNER = 1;
	private final int TAG_DATE = 3;
	private final int TAG_TIME = 4;

	// view data members
	private Button backButton;
	private Button closeButton;
	private Button submitButton;
	private ScrollView setupScroll;
	private LinearLayout setupLayout;

	/**
	 * Set only when the user leaves on purpose (close, back at the root, or OK after a successful
	 * update), so that onPause releases the live activity's link to this screen only in those
	 * cases and not on an ordinary pause.
	 */
	private boolean exitRequested = false;

	/**
	 * Public with a View parameter so it can serve as a layout onClick handler. It shows a
	 * cancelable progress dialog and then validates and sends the form through applySettings.
	 */
	public void ConfigApplyOnClick(View v) {
		progressDialog = ProgressDialog.show(this, "Connecting...", "DVR Connecting...", true, true);
		applySettings();

	}

	/**
	 * Mirrors backClickListener, but at the root it sets exitRequested and lets the default
	 * behaviour close the activity. When leaving the form, the list is shown again and the submit
	 * button is hidden.
	 */
	@Override
	public void onBackPressed() {
		if (this.depth > 0) {
			goBack();
			if (menuList.getVisibility() == View.GONE) {
				menuList.setVisibility(View.VISIBLE);
				setupScroll.setVisibility(View.GONE);
				submitButton.setVisibility(View.GONE);
			}
			showingOptions = false;
			menuAdapter.notifyDataSetChanged();
		} else {
			exitRequested = true;
			super.onBackPressed();
		}
		if (depth == 0) {
			backButton.setVisibility(View.GONE);
		}
	}

	public DVRMenuConfigActivity() {
		super();
	}

	/**
	 * The order matters: requestWindowFeature must run before setContentView, and the config and
	 * live activity must be loaded before bindViews creates the adapter and initMenu reads
	 * configOptions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.menu_list);
		// Edge-to-edge, but naturally we must still deal with the notch,
		// navigation and status bar together with the regular content.
		// Get access to the top level view of the Layout:
		View rootView = this.findViewById(R.id.menu_list_activity);
		// Call setOnApplyWindowInsetsListener on that view:
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
			// prepare an object which will keep data about the insets:
			Insets tot = Insets.NONE;
			// From the windowInsets object get data about possible insets and assign them to
			// the tot object:
			Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
			// Status bar and navigation bar insets are added side by side and applied as padding.
			// For example, a top status inset of 63 and a bottom navigation inset of 126 give
			// padding (0, 63, 0, 126).
			Insets cuts = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
			tot = Insets.add(bars, cuts);

			// For layout rootView we want to call setPadding() with the left, top, right,
			// bottom parameters
			// available from the insets tot:
			v.setPadding(
					tot.left,
					tot.top,
					tot.right,
					tot.bottom);

			// We return the incoming insets unchanged:
			return windowInsets;
		});

		// myapp and app refer to the same application object; it holds both the parsed config and
		// the live activity that owns the HTTP commander.
		MyApp myapp = (MyApp) getApplication();
		this.dvrConfig = (DVRConfig) myapp.getDVRConfig();
		this.app = (MyApp) this.getApplication();
		dvrLiveActivity = (DVRLiveActivity) app.getDVRLiveActivity();
		// loginInfo is used later to find which chip a channel belongs to when the PPS choices are
		// limited.
		loginInfo = dvrLiveActivity.getHttpCommander().getLoginInfo();

		this.configOptions = dvrConfig.getConfigOptions();
		configCount = this.dvrConfig.getConfigCount();

		// bind UI components
		bindViews();

		// init the menu
		initMenu();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases this screen from the live activity only when the user chose to leave; other
		// pauses, such as a dialog or the app going to the background, keep the link.
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
		DVRLiveActivity dvrLiveActivity = (DVRLiveActivity) app.getDVRLiveActivity();
		if (this.exitRequested && dvrLiveActivity != null) {
			dvrLiveActivity.releaseConfigActivity();
		}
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
	}

	@Override
	public void onSetMenuFailed(int errorNo) {
		// Failure is message 1 with the device error code in arg1; MenuHandler turns the code into
		// text through ErrorDefine.
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = errorNo;
		handler.sendMessage(msg);
	}

	@Override
	public void onSetMenuSuccess() {
		// Success is message 0; MenuHandler answers it with the update-complete dialog.
		handler.sendEmptyMessage(0);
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
	 * dvrLiveActivity must already be set because it is the adapter's context. The back and submit
	 * buttons start hidden and are shown once the user navigates into a section.
	 */
	private void bindViews() {
		this.backButton = (Button) this.findViewById(R.id.menuconfig_back);
		this.closeButton = (Button) this.findViewById(R.id.menuconfig_close);
		this.submitButton = (Button) this.findViewById(R.id.menuconfig_submit);
		this.setupScroll = (ScrollView) this.findViewById(R.id.config_setup_scroll);
		this.setupLayout = (LinearLayout) this.findViewById(R.id.config_setup);

		this.closeButton.setOnClickListener(closeClickListener);
		this.backButton.setOnClickListener(backClickListener);
		this.submitButton.setOnClickListener(submitClickListener);

		this.backButton.setVisibility(View.GONE);
		this.submitButton.setVisibility(View.GONE);

		this.menuList = (ListView) findViewById(R.id.menulist);
		// The adapter is bound to currentItems, the list that showList refills for every screen.
		menuAdapter = new ConfigItemAdapter(this.dvrLiveActivity, R.layout.config_item, currentItems);

		this.menuList.setAdapter(menuAdapter);
		this.menuList.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Marks the exit as deliberate before finishing, so onPause releases the live activity's link
	 * to this screen.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			DVRMenuConfigActivity.this.exitRequested = true;
			DVRMenuConfigActivity.this.finish();
		}
	};

	/**
	 * Same steps as onBackPressed, but at the root it does nothing instead of closing the
	 * activity.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (depth > 0) {
				goBack();
				if (menuList.getVisibility() == View.GONE) {
					menuList.setVisibility(View.VISIBLE);
					setupScroll.setVisibility(View.GONE);
					submitButton.setVisibility(View.GONE);

				}
				showingOptions = false;
				menuAdapter.notifyDataSetChanged();
			}
			if (depth == 0) {
				backButton.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Validates the form and sends it directly, without showing the progress dialog first the way
	 * ConfigApplyOnClick does.
	 */
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			applySettings();
		}
	};

	// navigate to parent menu / view top root menu
	private void goBack() {
		// optionEntry is the step being left. A SEL_ marker here means the form was reached from a
		// sub list, so that list is shown again and its flag is set. Any other value means a
		// normal entry, so the parent step is reopened.
		int optionEntry = this.optionPath[this.depth];
		// if is in the per camera time list
		if (optionEntry == SEL_PER_CAMERA) {
			// Leaving a Day, Night or Weekend form shows the three-row time list again; timeItems
			// still holds it. subIndex is cleared so that no time slot stays selected.
			this.subIndex = -1;
			this.showList(LIST_TIME);
			this.underTimeList = true;
			this.depth--;
		} else if (optionEntry == SEL_CAMERA || optionEntry == SEL_ALERT || optionEntry == SEL_LST || optionEntry == SEL_EXCEPTION) {
			// if is in lst list, exception list, alert list or camera list
			this.selectedIndex = 0;
			// The cleared flag is set again, so the next row click is treated as a pick within
			// this sub list.
			if (optionEntry == SEL_CAMERA) {
				this.showList(LIST_CAMERA);
				this.underCameraList = true;
				// The camera list replaces the time list, so the time flag must not stay set.
				if (this.underTimeList) {
					this.underTimeList = false;
				}
			} else if (optionEntry == SEL_ALERT) {
				this.showList(LIST_ALERT);
				this.underAlertList = true;
			} else if (optionEntry == SEL_LST) {
				this.showList(LIST_LST);
				this.underLstList = true;
			} else if (optionEntry == SEL_EXCEPTION) {
				this.showList(LIST_EXCEPTION);
				this.underExceptionList = true;
			}
			this.depth--;
		} else {
			// if is in per camera menu
			if (this.underTimeList) {
				// Leaving a sub list itself: the time list returns to the camera list, and any
				// other sub list returns to the root list before the parent entry is reopened
				// below.
				this.underTimeList = false;
				this.underCameraList = true;
				this.showList(LIST_CAMERA);
			} else if (this.underCameraList) {
				this.underCameraList = false;
				this.showList(LIST_ROOT);
			} else if (this.underAlertList) {
				this.underAlertList = false;
				this.showList(LIST_ROOT);
			} else if (this.underLstList) {
				this.underLstList = false;
				this.showList(LIST_ROOT);
			} else if (this.underExceptionList) {
				this.underExceptionList = false;
				this.showList(LIST_ROOT);

			}
			// if we are leaving the setup form
			else if (this.showingOptions) {
				this.showingOptions = false;
				if (optionEntry == SEL_PER_CAMERA) {
					this.showList(LIST_TIME);
				} else {
					this.showList(LIST_ROOT);
				}
			}
			// After stepping back, optionPath[depth] is the entry whose screen should appear
			// again.
			this.depth--;
			optionEntry = this.optionPath[this.depth];
			// SEL_BACK means the root was reached, so the top level is rebuilt; loadRootItems also
			// resets currentLevel.
			if (optionEntry == SEL_BACK) {
				this.loadRootItems();
				this.showList(LIST_ROOT);
			} else {
				if (optionEntry == SEL_CAMERA || optionEntry == SEL_ALERT || optionEntry == SEL_LST || optionEntry == SEL_EXCEPTION) {
					// The step is a sub list pick, so the entry one step earlier produced that
					// list. Reopening that entry's index plus one repeats what selectItem did. For
					// example, a path of 10, SEL_CAMERA, 14 going back from 14 gives currentLevel
					// from entry 10 and reopens entry 11.
					this.currentLevel = this.configOptions[this.optionPath[this.depth - 1]].level;
					optionEntry = this.optionPath[this.depth - 1] + 1;
				} else {
					this.currentLevel = this.configOptions[optionEntry].level;
				}
				// openEntry recomputes currentLevel from the following option and rebuilds either
				// the list or the form.
				this.openEntry(optionEntry);
			}
		}

		return;
	}

	/**
	 * Filling every slot with SEL_BACK makes optionPath[0] the root marker that goBack tests for,
	 * and keeps unused slots from looking like option indexes.
	 */
	private void initMenu() {
		this.depth = 0;

		for (int i = 0; i < 15; i++) {
			this.optionPath[i] = SEL_BACK;
		}

		loadRootItems();
		showList(LIST_ROOT);
		menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Views and optionIndexes must be cleared together, because applySettings looks up
	 * optionIndexes by child position.
	 */
	private void clearSetupForm() {
		setupLayout.removeAllViews();
		optionIndexes.clear();
		errorMessage = "none";
	}

	/**
	 * Pressing OK finishes the activity with exitRequested set, so onPause also releases the live
	 * activity's link to this screen.
	 */
	private void showUpdateComplete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Config Setup");
		builder.setMessage("Update complete.");
		builder.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exitRequested = true;
				DVRMenuConfigActivity.this.finish();
			}
		});

		builder.show();
	}

	// events handlers on list item click
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			selectItem(position);
			if (underCameraList) {
				System.out.println("underCameraList");
				showList(LIST_CAMERA);
			} else if (underAlertList) {
				System.out.println("underAlertList");
				showList(LIST_ALERT);
			} else if (underLstList) {
				System.out.println("underlstList");
				showList(LIST_LST);
			} else if (underTimeList) {
				System.out.println("underTimeList");
				showList(LIST_TIME);
			} else if (underExceptionList) {
				System.out.println("underPosExpList");
				showList(LIST_EXCEPTION);
			} else {
				System.out.println("ELSE");
				showList(LIST_ROOT);
			}
			// After any click depth is at least 1, so going back is always possible.
			backButton.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Row chosen in a camera, alert, LST or exception list, used to pick a slot in valueArray. -1
	 * means nothing was picked, and slot 0 is used in that case.
	 */
	private int selectedIndex = -1;
	// index offset. Use rangeMin + selectedIndex to acquire actual index we want
	private long rangeMin = 0;
	/**
	 * Row chosen in the Day, Night, Weekend list (0 to 2), or -1. When set, the value slot is
	 * selectedIndex * 3 + subIndex; for example, channel row 1 with Night (1) uses slot 4.
	 */
	private int subIndex = -1;
	/**
	 * When true, VIRTKB text may contain spaces and they are sent as %20; when false, any space is
	 * rejected.
	 */
	private boolean encodeSpaces = true;

	// map onto the corresponding menu sub items, into next level sub items. In each next level call showList()
	// again. Layout is adjusted when user entry in the last level.
	private void selectItem(int location) {
		boolean typeDigit = false;
		int entryOption = 0;
		this.depth += 1;

		// Inside a sub list, the row chosen is stored as selectedIndex or subIndex, and the
		// section to open is the option right after the entry that produced the list.
		if (this.underCameraList || this.underAlertList || this.underLstList || this.underTimeList || this.underExceptionList) {
			if (this.underCameraList) {
				this.optionPath[this.depth] = SEL_CAMERA;
				this.underCameraList = false;
				// Adding rangeMin turns a row position into a channel index. When the first
				// channel is 0, the row "CH 2" gives 1.
				this.selectedIndex = location + (int) rangeMin;

				// if the name of the last entry, configOptions[optionPath[depth - 1]], is Per Camera
				// Config we need to display the "Per Camera Config" items
				if (configOptions[optionPath[depth - 1]].name.equals("Per Camera Config")) {
					// For Per Camera Config a further list of three periods is shown, and it
					// returns without opening anything. Choosing a row there comes back in through
					// the underTimeList branch, which records SEL_PER_CAMERA one step deeper.
					underTimeList = true;
					subIndex = -1;
					timeItems.clear();
					addListItem(LIST_TIME, "Day", "Day", "");
					addListItem(LIST_TIME, "Night", "Night", "");
					addListItem(LIST_TIME, "Weekend", "Weekend", "");
					showList(LIST_TIME);
					return;
				} else {
					// Refreshes the visible list; openEntry below replaces it with the real
					// screen.
					showList(LIST_ROOT);
				}
			} else if (this.underAlertList) {
				this.optionPath[this.depth] = SEL_ALERT;
				this.underCameraList = false;
				this.selectedIndex = location;
				showList(LIST_ROOT);
			} else if (this.underLstList) {
				this.optionPath[this.depth] = SEL_LST;
				this.underLstList = false;
				this.selectedIndex = location;
				showList(LIST_ROOT);
			} else if (this.underExceptionList) {
				this.optionPath[this.depth] = SEL_EXCEPTION;
				this.underExceptionList = false;
				this.selectedIndex = location;
				showList(LIST_ROOT);
			} else if (this.underTimeList) {
				this.optionPath[this.depth] = SEL_PER_CAMERA;
				this.underTimeList = false;
				this.subIndex = location;
			}

			// the per camera time list sits below the camera list, so its entry is one more level up
			int parentEntry;
			if (this.optionPath[this.depth] == SEL_PER_CAMERA) {
				parentEntry = this.optionPath[this.depth - 2];
			} else {
				parentEntry = this.optionPath[this.depth - 1];
			}
			// entryOption becomes the selector option that follows the parent entry; openEntry
			// then shows the options that follow that selector. For example, a parent at index 10
			// gives openEntry(11).
			this.currentLevel = this.configOptions[parentEntry].level;
			entryOption = parentEntry + 1;
		} else {
			// An ordinary list row is matched by its display name against options at the current
			// level.
			String configItemName = this.currentItems.get(location).getSecond();

			System.out.println("select: " + configItemName + "currentLevel: " + this.currentLevel);
			// with data lifetime mode 3 the second "Data Lifetime By Channel" entry is the one we want
			if (configItemName.equals("Data Lifetime By Channel") && dvrConfig.getDataLifetimeModeValue() == 3) {
				typeDigit = true;
			}
			for (int i = 0; i < configCount; i++) {
				System.out.println("configOptions[" + i + "].level: " + configOptions[i].level);
				System.out.println("configOptions[" + i + "].name: " + configOptions[i].name);

				// The first option with a matching level and name wins, unless typeDigit asks to
				// skip one match. If no option matches, entryOption stays 0.
				if ((configOptions[i].level == this.currentLevel) && configOptions[i].name.equals(configItemName)) {
					if (typeDigit == false) {
						entryOption = i;
						break;
					} else {
						typeDigit = false;
						continue;
					}

				}
			}
			System.out.println("the entryOption = " + entryOption);

			// Records the chosen option index at this step, so goBack can reopen it later.
			this.optionPath[this.depth] = entryOption;
			// The type of the next option decides whether a sub list comes before the form. For
			// CAMSEL, one row is made per channel from min to max; min 0 and max 3 give CH 1 to CH
			// 4.
			if (configOptions[entryOption + 1].type.equals("CAMSEL")) {

				// Create new camera list information structure
				this.underCameraList = true;
				this.selectedIndex = -1;
				this.cameraItems.clear();

				rangeMin = configOptions[entryOption + 1].min;
				long rangeMax;
				rangeMax = configOptions[entryOption + 1].max;

				for (long i = rangeMin; i <= rangeMax; i++) {
					addListItem(LIST_CAMERA, "CH " + (i + 1), "CH " + (i + 1), "");
				}
				showList(LIST_CAMERA);
				return;
			} else if (configOptions[entryOption + 1].type.equals("ALTSEL")) {
				System.out.println("now we are going to alert list");
				// Create new alert list
				this.underAlertList = true;
				this.selectedIndex = -1;
				this.alertItems.clear();

				long rangeMax;
				long rangeStart = configOptions[entryOption + 1].min;
				rangeMax = configOptions[entryOption + 1].max;

				for (long i = rangeStart; i <= rangeMax; i++) {
					// Alert rows come from itemsArray at the positions min to max; null entries
					// are skipped.
					if (configOptions[entryOption + 1].itemsArray[(int) i] != null) {

						addListItem(LIST_ALERT, "Set " + configOptions[entryOption + 1].itemsArray[(int) i], "Set " +
								configOptions[entryOption + 1].itemsArray[(int) i], "");
					}
				}

				this.showList(LIST_ALERT);
				return;
			} else if (configOptions[entryOption + 1].type.equals("LSTSEL")) {
				// Create lst list
				this.underLstList = true;
				this.selectedIndex = -1;
				this.lstItems.clear();

				long rangeMax;
				long rangeStart = configOptions[entryOption + 1].min;
				rangeMax = configOptions[entryOption + 1].max;

				for (long i = rangeStart; i <= rangeMax; i++) {
					// LST rows use the item text as is, without a prefix; null entries are
					// skipped.
					String itemName = configOptions[entryOption + 1].itemsArray[(int) i];
					if (itemName != null) {
						addListItem(LIST_LST, itemName, itemName, "");
					}
				}
				showList(LIST_LST);
				return;
			} else if (configOptions[entryOption + 1].name.equals("Exception No.")) {
				// Create exception list
				this.underExceptionList = true;
				this.selectedIndex = -1;
				this.exceptionItems.clear();
				long rangeMax;
				long rangeStart = configOptions[entryOption + 1].min;
				rangeMax = configOptions[entryOption + 1].max;

				for (long i = rangeStart; i <= rangeMax; i++) {
					if (configOptions[entryOption + 1].itemsArray[(int) i] != null) {
						addListItem(LIST_EXCEPTION, "Exception No." + configOptions[entryOption + 1].itemsArray[(int) i], "Exception No." +
								configOptions[entryOption + 1].itemsArray[(int) i], "");
					}
				}
				showList(LIST_EXCEPTION);
				return;
			}
		}
		// Reached for sub list picks and for options with no selector after them; openEntry
		// decides between a further list and the form.
		openEntry(entryOption);
		return;
	}

	// Load the items from configOptions to a list using addListItem(). Call showList() to see the
	// list items.
	private void loadRootItems() {
		currentLevel = configOptions[0].level;
		this.rootItems.clear();

		for (int i = 0; i < configCount; i++) {
			if ((configOptions[i].level != currentLevel)) {
				continue;
			}

			if (configOptions[i].name.equals("Shutdown")) {
				continue;
			}

			if (configOptions[i].name.equals("Empty Level")) {
				continue;
			}

			this.addListItem(LIST_ROOT, configOptions[i].name, configOptions[i].name, "");
			System.out.println("beginList: " + configOptions[i].name);
		}
	}

	// notify the UI to refresh items from the list; LIST_VIEW shows the setup form instead.
	public void showList(int listType) {
		this.currentItems.clear();
		switch (listType) {
		case LIST_ROOT:
			for (int i = 0; i < this.rootItems.size(); i++) {
				this.currentItems.add(this.rootItems.get(i));
			}
			this.menuAdapter.notifyDataSetChanged();
			break;
		case LIST_CAMERA:
			for (int i = 0; i < this.cameraItems.size(); i++) {
				currentItems.add(cameraItems.get(i));
			}
			this.menuAdapter.notifyDataSetChanged();
			break;
		case LIST_ALERT:
			for (int i = 0; i < this.alertItems.size(); i++) {
				currentItems.add(alertItems.get(i));
			}
			this.menuAdapter.notifyDataSetChanged();
			break;
		case LIST_LST:
			for (int i = 0; i < this.lstItems.size(); i++) {
				currentItems.add(lstItems.get(i));
			}
			this.menuAdapter.notifyDataSetChanged();
			break;
		case LIST_TIME:
			for (int i = 0; i < this.timeItems.size(); i++) {
				currentItems.add(timeItems.get(i));
			}
			this.menuAdapter.notifyDataSetChanged();
			break;
		case LIST_EXCEPTION:
			for (int i = 0; i < this.exceptionItems.size(); i++) {
				currentItems.add(exceptionItems.get(i));
			}
			this.menuAdapter.notifyDataSetChanged();
			break;
		case LIST_VIEW:
			this.menuList.setVisibility(View.GONE);
			this.setupScroll.setVisibility(View.VISIBLE);
			System.out.println("view child count: " + this.setupLayout.getChildCount());
			System.out.println("optionindex count: " + this.optionIndexes.size());
			break;
		}

		if (this.debugLog)
			for (int i = 0; i < this.currentItems.size(); i++) {
				System.out.println("optionList: " + this.currentItems.get(i).getSecond());
			}
	}

	// display the next list or the setup fields on DVRMenuConfigActivity for user.
	private void openEntry(int entryOption) {
		System.out.println("display the list, the entryOption location = " + entryOption);
		System.out.println("the entry option name is: " + configOptions[entryOption].name);

		// The next option being deeper means the entry has children, and currentLevel moves down
		// to their level.
		boolean showAsList = (configOptions[entryOption + 1].level > this.currentLevel);
		if (showAsList) {
			this.currentLevel = configOptions[entryOption + 1].level;
			// a further list exists only if one of the following items at this level has sub items
			showAsList = false;
			// The scan stays inside this entry's subtree (level at or below the children's depth)
			// and looks for anything deeper. For example, following levels 2, 2, 1 give a form,
			// while 2, 3, 2 give a list.
			for (int i = entryOption + 2; i < configCount && (configOptions[i].level >= this.currentLevel); i++) {
				if ((configOptions[i].level > this.currentLevel)) {
					showAsList = true;
					break;
				}
			}
		}

		if (showAsList) {
			System.out.println("there is an further list, display the list!");
			this.rootItems.clear();

			// Data Lifetime Setup always lists its first child. The other children at its level
			// are filtered by the device's data lifetime mode.
			if (configOptions[entryOption].name.startsWith("Data Lifetime Setup")) {
				int dataLifeTimeType = dvrConfig.getDataLifetimeModeValue();

				int count = 0;

				addListItem(LIST_ROOT, configOptions[entryOption + 1].name, configOptions[entryOption + 1].name, "");
				for (int i = entryOption + 2; i < configCount; i++) {
					if ((configOptions[i].level < this.currentLevel)) {
						break;
					}

					if ((configOptions[i].level != this.currentLevel)) {
						continue;
					}

					switch (dataLifeTimeType) {
					case 0:
					case 1:
						// dataLifetimeType type mapped as index value of the items at this level
						if (count == dataLifeTimeType) {
							addListItem(LIST_ROOT, configOptions[i].name, configOptions[i].name, "");
						}
						count++;
						break;
					case 2:
						if (configOptions[i].name.equals("Data Lifetime By Channel")) {
							// With mode 2, type equals 2 only when count is 0, so only the first
							// "Data Lifetime By Channel" entry is listed.
							int type = dataLifeTimeType - count;
							if (type == 2) {// we start count from 0, so we use type to known the index here
								addListItem(LIST_ROOT, configOptions[i].name, configOptions[i].name, "");
							}
							count++;
						}
						break;
					case 3:
						// Mode 3 lists the weekend start and end plus the second "Data Lifetime By
						// Channel" entry (3 minus count equals 2 at count 1). This matches
						// selectItem, which skips the first match of that name in mode 3.
						if (configOptions[i].name.equals("DLT Weekend Start") || configOptions[i].name.equals("DLT Weekend End")) {
							addListItem(LIST_ROOT, configOptions[i].name, configOptions[i].name, "");
						}
						if ((configOptions[i].name.equals("Data Lifetime By Channel"))) {
							int type = dataLifeTimeType - count;
							if (type == 2) {// we start count from 0, so we use type to known the index here
								addListItem(LIST_ROOT, configOptions[i].name, configOptions[i].name, "");
							}
							count++;
						}
						break;
					default:
						System.out.println("preset config value is " + dataLifeTimeType + ", skipped " + configOptions[i].name);
						break;
					}
				}
			} else if (configOptions[entryOption].name.startsWith("Record Setup")) {
				// Record Setup scans from the first child on. Per Camera Config is listed only
				// when the preset value is 0, the quick record entries only when it is 5, and
				// every other child always.
				for (int i = entryOption + 1; i < configCount; i++) {
					if ((configOptions[i].level < this.currentLevel)) {
						break;
					}

					if ((configOptions[i].level != this.currentLevel)) {
						continue;
					}

					if (configOptions[i].name.equals("Per Camera Config")) {
						if (dvrConfig.getPresetConfigValue() == 0) {
							addListItem(LIST_ROOT, configOptions[i].name, configOptions[i].name, "");
						}
					} else {

						if (configOptions[i].name.equals("ezRecord Setup") || configOptions[i].name.equals("QuickRecord Setup") ||
								configOptions[i].name.equals("Quick Record Setup")) {

							int presetConfigType = dvrConfig.getPresetConfigValue();
							if (presetConfigType == 5) {
								addListItem(LIST_ROOT, configOptions[i].name,
										configOptions[i].name, "");
							}
						} else {
							addListItem(LIST_ROOT, configOptions[i].name, configOptions[i].name, "");
						}
					}
				}
			} else {
				// Default menu: the first child is always listed, then each later option at the
				// same level. While showUnsupported is false, CALLBACK, DOIT and NONE entries are
				// left out.
				addListItem(LIST_ROOT, configOptions[entryOption + 1].name, configOptions[entryOption + 1].name, "");
				System.out.println("append " + configOptions[entryOption + 1].name);
				for (int i = entryOption + 2; i < configCount; i++) {
					if ((configOptions[i].level < this.currentLevel)) {
						System.out.println("out of level, the name is " + configOptions[i].name);
						break;
					}

					if ((configOptions[i].level != this.currentLevel)) {
						continue;
					}

					if (this.showUnsupported) {
						System.out.println("level equal, append " + configOptions[i].name);
						addListItem(LIST_ROOT, configOptions[i].name, configOptions[i].name, "");
					} else {
						if ((!configOptions[i].type.equals("CALLBACK")) && (!configOptions[i].type.equals("DOIT")) &&
								(!configOptions[i].type.equals("NONE"))) {
							System.out.println("level equal, append " + configOptions[i].name);
							addListItem(LIST_ROOT, configOptions[i].name, configOptions[i].name, "");
						} else {
							System.out.println("skip " + configOptions[i].name);
						}
					}
				}
			}
			this.showList(LIST_ROOT);
			this.underAlertList = false;
		} else {
			// Form path. The form is rebuilt from scratch, and submit appears only if at least one
			// row can be edited.
			this.showingOptions = true;
			clearSetupForm();
			if ((configOptions[entryOption].type.equals("CAMSEL")) || (configOptions[entryOption].type.equals("ALTSEL")) ||
					(configOptions[entryOption].type.equals("LSTSEL")) || (configOptions[entryOption].name.equals("Exception No.")) ||
					(this.currentLevel > configOptions[entryOption].level)) {
				boolean foundConfig = false;
				// A selector entry, or an entry whose children sit at currentLevel, gets all
				// following options at that level. The loop stops at the first option with any
				// other level.
				for (int i = entryOption + 1; (i < configCount) && (configOptions[i].level == this.currentLevel); i++) {
					addOptionRow(configOptions[i], i);
					if (configOptions[i].enable == 1) {
						foundConfig = true;
					}
				}
				if (foundConfig)
					this.submitButton.setVisibility(View.VISIBLE);
			} else {
				// A single leaf option clicked from a list gets a one-row form.
				addOptionRow(configOptions[entryOption], entryOption);
				if (configOptions[entryOption].enable == 1)
					this.submitButton.setVisibility(View.VISIBLE);
			}

			showList(LIST_VIEW);
		}

		return;
	}

	/**
	 * Walks the form children in order, skipping labels, and uses optionIndexes to find each
	 * view's option. Each enabled option whose value changed is validated and adds "name=value&"
	 * to the request. The first error shows a dialog and returns without sending anything. The day
	 * and night times are then checked for overlap before the request goes out.
	 */
	private void applySettings() {
		String updateStr = "";
		long otherHourMinStart = 0;
		long otherHourMinEnd = 0;
		long checkHourMinStart = 0;
		long checkHourMinEnd = 0;
		boolean hasChanged = false;
		boolean timeComparisonNeeded = false;
		System.out.println("there are " + this.setupLayout.getChildCount() + " items for setting");
		// respectively for each row of a configOption
		for (int index = 0, relayIndex = 0; index < this.setupLayout.getChildCount(); index++) {
			System.out.println("item index in setup form is = " + index + ", config option index = " + relayIndex);
			View view = this.setupLayout.getChildAt(index);
			if (view.getTag().equals(TAG_LABEL)) {
				System.out.println("Child at " + index + " is TextView");
			} else {
				// relayIndex is the option behind this child; the entries were added by
				// addOptionRow in the same order as the views.
				relayIndex = optionIndexes.get(index);
				if ((relayIndex == configCount) || (configOptions[relayIndex].type.equals(""))) {
					continue;
				}

				// Acquire setting name
				String optionStr;
				int arrIndex;
				// Options with several value slots are addressed as name[slot], with spaces in the
				// name replaced by underscores. For example, "Normal PPS" with channel 1 and Night
				// gives "Normal_PPS[4]".
				if (configOptions[relayIndex].valueArray.length > 1) {
					if (subIndex != -1) {
						arrIndex = selectedIndex * 3 + subIndex;
					} else {
						arrIndex = selectedIndex;
						if (arrIndex == -1) {
							arrIndex = 0;
						}
					}
					optionStr = configOptions[relayIndex].name.replace(' ', '_') + "[" + arrIndex + "]";
				} else {
					optionStr = configOptions[relayIndex].name.replace(' ', '_');
					arrIndex = 0;
				}
				// The stored value for this slot; each branch compares against it, so that only
				// real changes are sent.
				String configValue = configOptions[relayIndex].valueArray[arrIndex];

				// Acquire current data
				String currentValue = null;
				String newValue = null;

				// Text input: unchanged or disabled values are skipped, and empty values are
				// rejected. Spaces are either rejected or encoded, depending on encodeSpaces.
				if (configOptions[relayIndex].type.equals("VIRTKB")) {
					if (configOptions[relayIndex].enable != 1) {
						continue;
					}
					currentValue = ((EditText) view).getText().toString();
					if (currentValue.equals(configValue)) {
						continue;
					}
					if (!encodeSpaces) {
						if (currentValue.indexOf(" ") != -1) {
							this.errorMessage = "The value input can't have any empty space";
							this.showMessageDialog("config setup", errorMessage);
							return;
						}
					}

					// do the checking
					if (currentValue.equals("")) {
						this.errorMessage = "Currently we don't support clear, please do it on local";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}

					if (configOptions[relayIndex].type.equals("VIRTKB")) {
						for (int j = 0; j < currentValue.length(); j++) {
							char c = currentValue.charAt(j);
							if ((encodeSpaces) && (c == ' ')) {
								continue;
							}
							// Accepts ASCII digits and letters plus _ - # @ . and !. Any other
							// character, including a space when encodeSpaces is false, stops the
							// whole submit.
							if ((c != '_') && (c != '-') && (c != '#') && (c != '@') && (c != '.') && (c != '!') &&
									((c < '0') || (c > 'z') || ((c > '9') && (c < 'A')) || ((c > 'Z') && (c < 'a')))) {
								this.errorMessage =
										"We only accept character between 0 to 9, a to z, A to Z and special characters like '_', '-', '#', '@', '.', '!'";

								this.showMessageDialog("config setup", errorMessage);
								return;
							}
						}
					}

					if (encodeSpaces) {
						// Replaces each space with %20, searching again from the start each time.
						// For example, "cam 1 a" becomes "cam%201%20a".
						int start = currentValue.indexOf(" ");
						while (start != -1) {
							String s = currentValue.substring(0, start);
							s += "%20";
							start++;
							s += currentValue.substring(start, currentValue.length());
							currentValue = s;
							start = currentValue.indexOf(" ");
						}
					}

					// The checking passed, send it.
					newValue = optionStr + "=" + currentValue + "&";
				} else if (configOptions[relayIndex].type.equals("INT")) {
					if (configOptions[relayIndex].enable != 1) {
						continue;
					}
					currentValue = ((EditText) view).getText().toString();
					if (currentValue.equals(configValue)) {
						continue;
					}

					// do the checking
					if (currentValue.indexOf(" ") != -1) {
						this.errorMessage = "The value input can't have any empty space";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
					if (currentValue.equals("")) {
						this.errorMessage = "Currently we don't support clearing, please do it on local";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
					int current;
					try {
						current = Integer.parseInt(currentValue);
					} catch (NumberFormatException nfe) {
						this.errorMessage = "the input for " + configOptions[relayIndex].name + " = " + currentValue + " is not a number";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
					if ((current > configOptions[relayIndex].max) || (current < configOptions[relayIndex].min)) {
						this.errorMessage = "the input for " + configOptions[relayIndex].name + " = " + current + " is out of range";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}

					// The checking passed, send it.
					newValue = optionStr + "=" + current + "&";

				} else if ((configOptions[relayIndex].type.equals("STR")) || (configOptions[relayIndex].type.equals("ONOFF")) ||
						(configOptions[relayIndex].type.equals("YESNO"))) {
					if (configOptions[relayIndex].enable != 1) {
						continue;
					}
					// Stored values for these types are indexes into itemsArray. The selected text
					// is compared with the stored item, and a change sends the index of that text
					// in the full itemsArray. For example, with items [null, "Off", "On"],
					// choosing "On" sends 2 even though its spinner position is 1.
					int position = ((Spinner) view).getSelectedItemPosition();
					currentValue = ((Spinner) view).getSelectedItem().toString();
					System.out.println("str=" + currentValue + ", index=" + position + ", Integer.parseInt(optionStr)=" + Integer.parseInt(configValue));

					if (configOptions[relayIndex].itemsArray[Integer.parseInt(configValue)] != null) {
						if (!currentValue.equals(configOptions[relayIndex].itemsArray[Integer.parseInt(configValue)])) {
							// we only need send the item's index to dvr
							newValue = optionStr + "=" + Arrays.asList(configOptions[relayIndex].itemsArray).indexOf(currentValue) + "&";
						}
					}
				} else if ((configOptions[relayIndex].type.equals("HOUR_MIN")) || (configOptions[relayIndex].type.equals("TIMEONLY"))) {
					if (configOptions[relayIndex].enable != 1) {
						continue;
					}
					long time;
					// The flag's previous value is kept so that an unchanged time field does not
					// turn on the overlap check by itself.
					boolean comparisonBefore = timeComparisonNeeded;
					try {
						Date date = new Date();
						System.out.println("========" + ((TimePicker) view).getCurrentHour());
						System.out.println("========" + ((TimePicker) view).getCurrentMinute());
						// Hour and minute become seconds since midnight; for example, 22:30 gives
						// 81000.
						date.setTime(((((TimePicker) view).getCurrentHour() * 3600) + (((TimePicker) view).getCurrentMinute() * 60)) * 1000);
						time = date.getTime() / 1000;
						System.out.println(configOptions[relayIndex].name + " is " + time);

						// Day and Night start and end are captured for the overlap check below,
						// whether or not they changed.
						if (configOptions[relayIndex].name.equals("Day Time Start")) {
							otherHourMinStart = time;
							timeComparisonNeeded = true;
						} else if (configOptions[relayIndex].name.equals("Day Time End")) {
							otherHourMinEnd = time;
							timeComparisonNeeded = true;
						} else if (configOptions[relayIndex].name.equals("Night Time Start")) {
							checkHourMinStart = time;
							timeComparisonNeeded = true;
						} else if (configOptions[relayIndex].name.equals("Night Time End")) {
							checkHourMinEnd = time;
							timeComparisonNeeded = true;
						}
					} catch (ClassCastException cce) {
						continue;
					}

					System.out.println("OptionStr = " + Long.parseLong(configValue));
					if (time == Long.parseLong(configValue)) {
						timeComparisonNeeded = comparisonBefore;
						continue;
					}

					// The checking passed, send it.
					newValue = optionStr + "=" + time + "&";
				} else if (configOptions[relayIndex].type.equals("WEEKTIME")) {
					if (configOptions[relayIndex].enable != 1) {
						// A disabled entry also skips the view that follows it, which is the
						// paired time view.
						index += 1;
						continue;
					}
					try {
						System.out.println("type is WEEKTIME");
						long time;
						// Spinner positions run Mon to Sun, while stored days are numbered with
						// Thu as 0. Positions 3 to 6 (Thu to Sun) map to 0 to 3, and positions 0
						// to 2 (Mon to Wed) map to 4 to 6.
						int index_t = ((Spinner) view).getSelectedItemPosition();
						// we got Mon, Tue, ..., Sun
						// if you want to adjust the order of the weektime list,
						// make sure you also adjust the logic of setting
						if (index_t >= 3) {
							index_t -= 3;
						} else {
							index_t += 4;
						}

						// now let's check the time
						int next = index + 1;
						View nextView = this.setupLayout.getChildAt(next);
						System.out.println("item tag: " + nextView.getTag());
						int seconds = (((TimePicker) nextView).getCurrentHour() * 3600) + (((TimePicker) nextView).getCurrentMinute() * 60);
						seconds *= 1000;
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						calendar.setTimeInMillis(seconds);
						time = calendar.getTimeInMillis() / 1000 % 86400;

						// The value is day * 86400 + seconds; for example, Mon 08:00 gives 4 *
						// 86400 + 28800 = 374400.
						time += index_t * 86400;
						System.out.println("index=" + index_t + ", theTime=" + time);

						// check whether changed
						if (time == Long.parseLong(configValue)) {
							System.out.println("theTime: " + time + ", og: " + configValue);
							System.out.println("no changed on " + configOptions[relayIndex].name + ", " + configOptions[relayIndex].type + " type item");
							continue;
						}
						System.out.println("we have passed the checking for " + configOptions[relayIndex].name + ", " +
								configOptions[relayIndex].type + " type item");

						newValue = optionStr + "=" + time + "&";
					} catch (ClassCastException cce) {
						System.out.println("no changed on " + configOptions[relayIndex].name + ", " + configOptions[relayIndex].type +
								" type item");
						continue;
					}

				} else if (configOptions[relayIndex].type.equals("DST")) {
					// if disable
					if (configOptions[relayIndex].enable != 1) {
						// A DST entry spans the month, week and day fields and the time picker,
						// with a label between each. Skipping 6 children lands on the time picker,
						// so the loop continues after the whole group.
						index += 6;
						continue;
					}

					// DSTTime unpacks the stored value into its fields; these are replaced from
					// the form, packed again, and sent only if the result differs.
					DSTTime dstTime = new DSTTime(Long.parseLong(configValue));
					long original = dstTime.getValue();

					// month
					// we are going to check whether the setting is correct
					view = this.setupLayout.getChildAt(index);
					currentValue = ((EditText) view).getText().toString();
					if (currentValue.equals("")) {
						this.errorMessage = "no empty field for DST setting : the month";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
					// The month field is the first input child of the group; week and day of week
					// follow two and four children later, each after its label.
					int month = Integer.parseInt(currentValue);
					if ((month < 1) || (month > 12)) {
						this.errorMessage = "wrong setting for DST setup : the month";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
					dstTime.setMonth(month);

					// week
					view = this.setupLayout.getChildAt(index + 2);
					currentValue = ((EditText) view).getText().toString();
					if (currentValue.equals("")) {
						this.errorMessage = "no empty field for DST setting : the week";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}

					int week = Integer.parseInt(currentValue);
					if ((week < 1) || (week > 5)) {
						this.errorMessage = "wrong setting for DST setup : the week";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
					dstTime.setWeek(week);

					// day of week
					view = this.setupLayout.getChildAt(index + 4);
					currentValue = ((EditText) view).getText().toString();
					if (currentValue.equals("")) {
						this.errorMessage = "no empty field for DST setting : the day of week";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}

					int wday = Integer.parseInt(currentValue);
					if ((wday < 0) || (wday > 6)) {
						this.errorMessage = "wrong setting for DST setup : the day of week";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
					dstTime.setWday(wday);

					// hour and minute
					index += 6;
					view = this.setupLayout.getChildAt(index);
					dstTime.setHourMin(((TimePicker) view).getCurrentHour() * 3600 + ((TimePicker) view).getCurrentMinute() * 60);

					dstTime.recompute();
					long newOutput = dstTime.getValue();
					if (newOutput == original) {
						continue;
					}

					newValue = optionStr + "=" + newOutput + "&";

				} else if ((configOptions[relayIndex].type.equals("DATEONLY"))) {
					if (configOptions[relayIndex].enable != 1) {
						continue;
					}

					long time;
					try {
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						// Starting from the stored UTC timestamp keeps its time of day; only the
						// year, month and day are replaced from the picker.
						calendar.setTimeInMillis(Long.parseLong(configValue) * 1000);
						calendar.set(((DatePicker) view).getYear(), ((DatePicker) view).getMonth(), ((DatePicker) view).getDayOfMonth());
						time = calendar.getTimeInMillis() / 1000;
						System.out.println(configOptions[relayIndex].name + " is " + time);
					} catch (ClassCastException cce) {
						continue;
					}
					if (time == Long.parseLong(configValue)) {
						System.out.println(
								"no changed on " + configOptions[relayIndex].name + ", " + configOptions[relayIndex].type + " type item");
						continue;
					}
					System.out.println("we have passed the checking for " + configOptions[relayIndex].name + ", " +
							configOptions[relayIndex].type + " type item");
					newValue = optionStr + "=" + time + "&";
				}

				if (newValue != null) {
					updateStr += newValue;
					hasChanged = true;
				}

			}
		}

		if (hasChanged) {
			// Runs only when something changed and a Day or Night time field was part of it. Each
			// window is given by its start and end seconds since midnight.
			if (timeComparisonNeeded) {
				// The day window does not cross midnight, so a night bound strictly inside it, or
				// a night window equal to it, is an error. For example, a day of 08:00 to 20:00
				// and a night start of 19:00 fail.
				if (otherHourMinEnd >= otherHourMinStart) {
					if (((checkHourMinStart > otherHourMinStart) && (checkHourMinStart < otherHourMinEnd)) ||
							((checkHourMinEnd > otherHourMinStart) && (checkHourMinEnd < otherHourMinEnd))) {
						this.errorMessage = "no overlapping between day time setup and night time setup";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
					if ((checkHourMinStart == otherHourMinStart) && (checkHourMinEnd == otherHourMinEnd)) {
						this.errorMessage = "no overlapping between day time setup and night time setup";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
				} else {
					// day time passes midnight
					if (checkHourMinEnd < checkHourMinStart) {
						this.errorMessage = "no overlapping between day time setup and night time setup";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
					if (((checkHourMinStart < otherHourMinEnd) || (checkHourMinStart > otherHourMinStart) ||
							(checkHourMinEnd < otherHourMinEnd) || (checkHourMinEnd > otherHourMinStart)) &&
							((checkHourMinStart != otherHourMinEnd) || (checkHourMinEnd != otherHourMinStart))) {
						this.errorMessage = "no overlapping between day time setup and night time setup";
						this.showMessageDialog("config setup", errorMessage);
						return;
					}
				}
			}
			System.out.println("what we are going to setup is : " + updateStr);
			// The answer comes back through onSetMenuSuccess or onSetMenuFailed, so this activity
			// registers itself as the listener before sending.
			DVRHttpCmder cmder = dvrLiveActivity.getHttpCommander();
			cmder.setMenuConfigListener(this);
			cmder.setMenuConfig(updateStr);
			progressDialog = ProgressDialog.show(this, "Connecting...", "waiting...", true, true);
		} else {
			errorMessage = "nothing changed, no updatation we need";
			this.showMessageDialog("Config Setup", errorMessage);
		}
	}

	/**
	 * Returns the input view for one option and may add that option's label to setupLayout itself
	 * first. It returns null for types with no view, which the caller accounts for when it keeps
	 * optionIndexes aligned. Editable widgets are made only for enabled options; disabled ones are
	 * shown as read-only text or a one-item spinner.
	 */
	private View createOptionView(ConfigOption option) {
		if (option.type.equals("CALLBACK")) {
			if (this.showUnsupported) {
				TextView textView = new TextView(this);
				textView.setText("don't support on mobile");
				textView.setTag(TAG_LABEL);
				textView.setTextSize(20);
				return textView;
			} else {
				return null;
			}
		} else if (option.type.equals("DOIT")) {
			if (this.showUnsupported) {
				TextView textView = new TextView(this);
				textView.setText("don't support on mobile");
				textView.setTag(TAG_LABEL);
				textView.setTextSize(20);
				return textView;
			} else {
				return null;
			}
		}

		if (option.type.equals("NONE")) {
			return null;
		}

		// A value of "(null)" or an empty value is treated as unsupported; with showUnsupported
		// false, no view and no label are added.
		String str = option.value.trim();
		if (str.equals("(null)") || str.equals("")) {
			if (this.showUnsupported) {
				TextView textView = new TextView(this);
				textView.setText("don't support on mobile");
				textView.setTag(TAG_LABEL);
				textView.setTextSize(20);
				return textView;
			} else {
				return null;
			}
		}
		String optionStr;
		// Picks the same value slot that applySettings will later compare against and send.
		if (option.valueArray.length > 1) {
			if (this.subIndex != -1) {
				optionStr = option.valueArray[(this.selectedIndex * 3) + this.subIndex];
			} else {
				if (this.selectedIndex != -1) {
					optionStr = option.valueArray[this.selectedIndex];
				} else
					optionStr = option.valueArray[0];
			}
		} else {
			optionStr = option.valueArray[0];
		}

		View returnView = null;
		if (option.enable == 1) {
			EditText editText;
			Spinner spinner;
			if (option.type.equals("TEXT")) {
				this.addLabel(option.name);
				editText = new EditText(this);
				editText.setTag(TAG_TEXT);
				editText.setMaxLines(1);
				editText.setText(optionStr);
				editText.setEnabled(false);
				editText.setFocusable(false);
				returnView = editText;
			} else if (option.type.equals("VIRTKB")) {
				// The name is matched with its trailing space.
				if (option.name.equals("Password ")) {
					this.addLabel(option.name);
					editText = new EditText(this);
					editText.setMaxLines(1);
					editText.setTag(TAG_TEXT);
					editText.setText(optionStr);
					editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					returnView = editText;
				} else {
					this.addLabel(option.name);
					editText = new EditText(this);
					editText.setMaxLines(1);
					editText.setTag(TAG_TEXT);
					editText.setText(optionStr);
					editText.setSingleLine();
					returnView = editText;
				}
			} else if (option.type.equals("INT")) {
				// The label shows the accepted range, for example "Name(0-100)".
				String range = option.min + "-" + option.max;
				int maxLength = Long.toString(option.max).length();
				int minLength = Long.toString(option.min).length();
				if (maxLength < minLength) {
					maxLength = maxLength ^ minLength;
					minLength = maxLength ^ minLength;
					maxLength = maxLength ^ minLength;
				}
				this.addLabel(option.name + "(" + range + ")");
				editText = new EditText(this);
				editText.setMaxLines(1);
				editText.setTag(TAG_TEXT);
				editText.setText(optionStr);
				// These four settings may take negative numbers, so signed number input is
				// allowed.
				if (option.name.equals("Brightness") || option.name.equals("Hue") || option.name.equals("Saturation") ||
						option.name.equals("Contrast")) {
					editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else {
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}

				returnView = editText;
			}

			else if (option.type.equals("STR") || option.type.equals("ONOFF") || option.type.equals("YESNO")) {
				this.addLabel(option.name);
				// prepare the arrayList
				int i = 0;
				List<String> insideList = new ArrayList<String>();
				spinner = new Spinner(this);
				spinner.setTag(TAG_SPINNER);
				// For a per-period PPS choice, only values are offered that keep the channel's
				// chip within its limit: chip total minus this channel's current value plus the
				// candidate must not exceed the maximum. For example, with a total of 100, a
				// current value of 30 and a maximum of 120, candidates up to 50 are offered.
				if (option.type.equals("STR") && this.subIndex != -1 && option.name.equals("Normal PPS")) {
					int chip = DVRConfig.getChipOfChannel(this.selectedIndex + 1, this.loginInfo.getModelID(), this.loginInfo.getChannelNum());
					// only offer the PPS values that still fit into the chip of this channel
					float PPSperChip = dvrConfig.getCurrentPPSofChipByTime(chip, this.subIndex);

					float maxPPSPerChip = dvrConfig.getMaxPPSPerChip();
					// the following is to pick the PPS from old data
					float currentPPS = 0;
					int currentInt = Integer.parseInt(optionStr);
					if (option.itemsArray[currentInt] != null) {
						currentPPS = Float.parseFloat(option.itemsArray[currentInt]);
					}
					for (i = 0; i < (int) (option.max + 1); i++) {
						if (option.itemsArray[i] == null) {
							continue;
						}
						float targetPPS = Float.parseFloat(option.itemsArray[i]);
						if (PPSperChip - currentPPS + targetPPS <= maxPPSPerChip) {
							insideList.add(option.itemsArray[i]);
						}
					}

					ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, insideList);
					items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(items);
					// Selection is by item text, because the filtered list's positions differ from
					// itemsArray indexes.
					spinner.setSelection(insideList.indexOf(option.itemsArray[Integer.parseInt(optionStr)]));
					returnView = spinner;
				} else {
					for (i = 0; i < (int) (option.max + 1); i++) {
						if (option.itemsArray[i] == null) {
							continue;
						}
						insideList.add(option.itemsArray[i]);
					}
					ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, insideList);
					items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(items);
					spinner.setSelection(insideList.indexOf(option.itemsArray[Integer.parseInt(optionStr)]));
					returnView = spinner;
				}
			} else if ((option.type.equals("HOUR_MIN")) || (option.type.equals("TIMEONLY"))) {
				this.addLabel(option.name);
				TimePicker timePicker = new TimePicker(this);
				// acquire the date
				Calendar timeTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// The stored value is read as seconds and shown as a UTC time of day; for example,
				// 81000 gives 22:30.
				timeTime.setTimeInMillis(Long.parseLong(optionStr) * 1000);
				timePicker.setTag(TAG_TIME);
				timePicker.setCurrentHour(timeTime.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(timeTime.get(Calendar.MINUTE));
				timePicker.requestFocusFromTouch();
				returnView = timePicker;
			} else if (option.type.equals("DATEONLY")) {
				this.addLabel(option.name);
				DatePicker datePicker = new DatePicker(this);
				datePicker.setTag(TAG_DATE);

				// acquire the date
				Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// The picker starts at the UTC calendar date of the stored timestamp.
				dateTime.setTimeInMillis(Long.parseLong(optionStr) * 1000);
				datePicker.updateDate(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
				returnView = datePicker;
			} else {
				this.addLabel(option.name);
				editText = new EditText(this);
				editText.setTag(TAG_TEXT);
				editText.setMaxLines(1);
				editText.setText(optionStr);
				editText.setEnabled(false);
				editText.setFocusable(false);
				returnView = editText;
			}
		} else {// disable
			EditText view;
			if (option.type.equals("TEXT")) {
				this.addLabel(option.name);
				view = new EditText(this);
				view.setTag(TAG_TEXT);
				view.setMaxLines(1);
				view.setText(optionStr);
				view.setEnabled(false);
				view.setFocusable(false);
				returnView = view;
			} else if (option.type.equals("VIRTKB")) {
				if (option.name.equals("Password ")) {
					this.addLabel(option.name);
					view = new EditText(this);
					view.setMaxLines(1);
					view.setTag(TAG_TEXT);
					view.setText(optionStr);
					view.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					returnView = view;
				} else {
					this.addLabel(option.name);
					view = new EditText(this);
					view.setTag(TAG_TEXT);
					view.setMaxLines(1);
					view.setText(optionStr);
					view.setEnabled(false);
					view.setFocusable(false);
					returnView = view;
				}
			} else if (option.type.equals("INT")) {
				String range = option.min + "-" + option.max;
				int maxLength = Long.toString(option.max).length();
				int minLength = Long.toString(option.min).length();
				if (maxLength < minLength) {
					maxLength = maxLength ^ minLength;
					minLength = maxLength ^ minLength;
					maxLength = maxLength ^ minLength;
				}
				this.addLabel(option.name + "(" + range + ")");
				view = new EditText(this);
				view.setTag(TAG_TEXT);
				view.setMaxLines(1);
				view.setText(optionStr);
				view.setEnabled(false);
				view.setFocusable(false);
				returnView = view;
			} else if ((option.type.equals("STR")) || (option.type.equals("ONOFF")) || (option.type.equals("YESNO"))) {
				this.addLabel(option.name);
				int i;
				List<String> insideList = new ArrayList<String>();
				Spinner spinner = new Spinner(this);
				spinner.setTag(TAG_SPINNER);
				// A disabled choice shows only the currently stored item, so it cannot be changed.
				for (i = 0; i < (int) (option.max + 1); i++) {
					if (option.itemsArray[i] == null) {
						continue;
					} else if (i != Integer.parseInt(optionStr)) {
						continue;
					} else {
						// get the correct value
						insideList.add(option.itemsArray[i]);
					}
				}

				ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, insideList);
				items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(items);
				returnView = spinner;
			} else if ((option.type.equals("HOUR_MIN")) || (option.type.equals("TIMEONLY"))) {
				// acquire the date
				Calendar dateHourMinTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				dateHourMinTime.setTimeInMillis(Long.parseLong(optionStr) * 1000);
				DateFormat readableFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
				readableFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				// A disabled time is shown as HH:mm:ss text in UTC instead of a picker.
				optionStr = readableFormat.format(dateHourMinTime.getTime());
				this.addLabel(option.name);
				view = new EditText(this);
				view.setTag(TAG_TEXT);
				view.setMaxLines(1);
				view.setText(optionStr);
				view.setEnabled(false);
				view.setFocusable(false);
				returnView = view;
			} else if (option.type.equals("DATEONLY")) {
				// acquire the date
				Calendar dateOnlyTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				dateOnlyTime.setTimeInMillis(Long.parseLong(optionStr) * 1000);
				DateFormat readableFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				readableFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				optionStr = readableFormat.format(dateOnlyTime.getTime());

				this.addLabel(option.name);
				view = new EditText(this);
				view.setTag(TAG_TEXT);
				view.setMaxLines(1);
				view.setText(optionStr);
				view.setEnabled(false);
				view.setFocusable(false);
				returnView = view;
			} else {
				// Any other disabled type is shown as a label holding both name and value, with no
				// view returned.
				this.addLabel(option.name + "\n" + optionStr);
			}
		}

		return returnView;
	}

	/**
	 * Adds a label directly to setupLayout; the caller must add a matching optionIndexes entry so
	 * positions stay aligned.
	 */
	public void addLabel(String text) {
		TextView textView = new TextView(this);
		textView.setTag(TAG_LABEL);
		textView.setTextSize(20);
		textView.setText(text);

		this.setupLayout.addView(textView);
	}

	/**
	 * Adds the views for one option and one optionIndexes entry per child added, all equal to
	 * index, so applySettings can map any child position back to its option.
	 */
	private void addOptionRow(ConfigOption configOption, int index) {
		View view = null;
		// DST becomes nine children: a title label, then label and field pairs for month, week and
		// day of week, then a label and a time picker. applySettings relies on this exact order
		// and spacing.
		if (configOption.type.equals("DST")) {
			long value = Long.parseLong(configOption.valueArray[0]);
			DSTTime dstTime = new DSTTime(value);
			// For first-time user, we tell them that this is what this item means.
			this.addLabel(configOption.name + " : ");
			this.optionIndexes.add(index);

			this.addLabel("Month(1-12)");
			this.optionIndexes.add(index);
			view = new EditText(this);
			view.setTag(TAG_TEXT);
			((EditText) view).setText("" + dstTime.getMonth());
			((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER);
			this.setupLayout.addView(view);
			this.optionIndexes.add(index);

			this.addLabel("Week(1-5)");
			this.optionIndexes.add(index);
			view = new EditText(this);
			view.setTag(TAG_TEXT);
			((EditText) view).setText("" + dstTime.getWeek());
			((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER);
			this.setupLayout.addView(view);
			this.optionIndexes.add(index);

			this.addLabel("day(Sun=0, Mon=1, etc.)");
			this.optionIndexes.add(index);
			view = new EditText(this);
			view.setTag(TAG_TEXT);
			((EditText) view).setText("" + dstTime.getWday());
			((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER);
			this.setupLayout.addView(view);
			this.optionIndexes.add(index);

			this.addLabel("hour:min");
			this.optionIndexes.add(index);
			view = new TimePicker(this);
			view.setTag(TAG_TIME);
			// hourMin is in seconds and is shown as a UTC hour and minute.
			Date hourminTime = new Date(dstTime.getHourMin() * 1000L);
			Calendar tempHM = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			tempHM.setTime(hourminTime);
			((TimePicker) view).setCurrentHour(tempHM.get(Calendar.HOUR_OF_DAY));
			((TimePicker) view).setCurrentMinute(tempHM.get(Calendar.MINUTE));
			this.setupLayout.addView(view);
			this.optionIndexes.add(index);
		} else if (configOption.type.equals("WEEKTIME")) {
			long value = Long.parseLong(configOption.valueArray[0]);
			int index_t = (int) (value / 86400);
			String[] dayOfWeek = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };// index
																						// 0~6
			List<String> insideList = new ArrayList<String>();
			// Stored days count from Thursday, so adding 3 modulo 7 gives a position in the Mon to
			// Sun list. For example, 0 becomes 3 (Thu) and 4 becomes 0 (Mon).
			index_t += 3;
			index_t %= 7;
			this.addLabel(configOption.name);
			Spinner spinner = new Spinner(this);
			spinner.setTag(TAG_SPINNER);

			if (configOption.enable == 1) {
				for (int i = 0; i < 7; i++) {
					insideList.add(dayOfWeek[i]);
				}
				System.out.println("setselection dayOfWeek" + index_t);
				ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, insideList);
				items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(items);
				spinner.setSelection(index_t);
			} else {
				// A disabled entry offers only its current day.
				insideList.add(dayOfWeek[index_t]);
				ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, insideList);
				items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(items);
				spinner.setSelection(0);
			}

			// Two entries: one for the label added above and one for the spinner.
			this.optionIndexes.add(index);
			this.setupLayout.addView(spinner);
			this.optionIndexes.add(index);

			// The remainder of the stored value is the time of day in seconds, shown as a picker
			// if enabled or as fixed text otherwise.
			int secondRef = (int) (value % 86400);
			Date dateWeekTime = new Date();
			dateWeekTime.setTime(secondRef * 1000);
			if (configOption.enable == 1) {
				System.out.println("add item 2\n");
				view = new TimePicker(this);
				view.setTag(TAG_TIME);
				Calendar res = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				res.setTime(dateWeekTime);
				((TimePicker) view).setCurrentHour(res.get(Calendar.HOUR_OF_DAY));
				((TimePicker) view).setCurrentMinute(res.get(Calendar.MINUTE));
				this.setupLayout.addView(view);
				this.optionIndexes.add(index);
			} else {
				DateFormat readableFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
				readableFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String tempDate = readableFormat.format(dateWeekTime);
				view = new EditText(this);
				((EditText) view).setMaxLines(1);
				view.setTag(TAG_TEXT);
				((EditText) view).setText(tempDate);
				view.setEnabled(false);
				view.setFocusable(false);
				this.setupLayout.addView(view);
				this.optionIndexes.add(index);
			}
		} else {
			view = createOptionView(configOption);
			if (view != null) {
				// One entry covers the label that createOptionView added, and one covers the
				// returned view.
				this.optionIndexes.add(index);
				this.optionIndexes.add(index);
				this.setupLayout.addView(view);
			} else if (this.optionIndexes.size() < this.setupLayout.getChildCount()) {
				// a disabled option shown by its label alone
				this.optionIndexes.add(index);
			}

		}

		return;
	}

	/**
	 * Adds an item to the list selected by type.
	 *
	 * @param type list type, one of the LIST_ values
	 * @param item item text
	 * @param name usual item name, like "Brightness"
	 * @param itemIndex extra item value
	 */
	public void addListItem(int type, String item, String name, String itemIndex) {
		StringTriple stringItem = new StringTriple(item, name, itemIndex);

		// LIST_VIEW and any other value match no case, so the item is not stored.
		switch (type) {
		case LIST_ROOT:// 0
			this.rootItems.add(stringItem);
			break;
		case LIST_CAMERA:// 1
			this.cameraItems.add(stringItem);
			break;
		case LIST_ALERT:// 2
			this.alertItems.add(stringItem);
			break;
		case LIST_LST:// 3
			this.lstItems.add(stringItem);
			break;
		case LIST_TIME:// 4
			this.timeItems.add(stringItem);
			break;
		case LIST_EXCEPTION:// 6
			this.exceptionItems.add(stringItem);
			break;
		}
	}

	/**
	 * Used for validation errors, the nothing-changed notice and device errors; OK only closes the
	 * dialog.
	 */
	private void showMessageDialog(String title, String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(str);
		builder.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();
	}

	/**
	 * Carries the commander's result to the thread that created the activity. Holding only a weak
	 * reference means queued messages do not keep the activity alive. Message 0 means success and
	 * 1 means failure; in both cases the progress dialog is closed first.
	 */
	static class MenuHandler extends Handler {
		WeakReference activityRef;

		MenuHandler(DVRMenuConfigActivity activity) {
			this.activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DVRMenuConfigActivity activity = (DVRMenuConfigActivity) this.activityRef.get();
			if (activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}

			switch (msg.what) {
			case 0:
				activity.showUpdateComplete();
				break;
			case 1:
				activity.errorMessage = ErrorDefine.getInstance().getErrorMsg(msg.arg1);
				activity.showMessageDialog(activity.getResources().getString(R.string.Text_RESULT), activity.errorMessage);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Created with the activity, so its looper is that of the thread constructing the activity.
	 */
	private MenuHandler handler = new MenuHandler(this);

	/**
	 * Starts false. When true, unsupported options show a "don't support on mobile" label, and
	 * CALLBACK, DOIT and NONE entries stay in the lists.
	 */
	private boolean showUnsupported = false;

}
