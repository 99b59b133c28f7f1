/*
 * Starts the launcher BookListActivity under Robolectric. It prints a text tree of the visible
 * screen and checks that the app setting is an AppSupport and that the bookmark list starts empty.
 * describe() walks the view tree and prints one line for each visible view.
 */
package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.droidguard.main.AppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher BookListActivity under the real AppSupport. Also the README's start command, which prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsAnEmptySiteList() {
        // setup() drives the activity through create, start and resume, so its views and adapter
        // exist before they are read.
        BookListActivity activity = Robolectric.buildActivity(BookListActivity.class).setup().get();
        System.out.println(describe(activity.getWindow().getDecorView(), ""));

        assertTrue(GlobalSetting.getInstance().getAppSetting() instanceof AppSupport);
        ListView list = activity.findViewById(R.id.bookmark_list);
        // No sites are stored in a fresh test run, so the list has 0 rows.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** what the screen shows: each visible view, with its text or its list's row count */
    static String describe(View view, String indent) {
        // A view that is not VISIBLE is skipped with all its children, because an invisible or
        // gone parent hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // getResourceEntryName throws for an id that has no resource name, such as a generated
        // one. That view is printed without a name.
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // a framework view without a name
            }
        }
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // A list shows as one line with its row count, for example "ListView #bookmark_list (0
        // rows)", and its child rows are not walked.
        if (view instanceof ListView) {
            out.append(" (").append(((ListView) view).getAdapter().getCount()).append(" rows)");
        }
        out.append('\n');
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }
}
