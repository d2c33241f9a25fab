/*
 * Prints the launcher activity's visible view tree as indented text, walking it depth first from
 * the window's decor view. Text views print their text, the pager prints which help page it shows,
 * named groups print a header and indent their children, and other views print their class and id
 * name.
 */
package com.torvifen.shagomer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvifen.shagomer.standin.StandinServer;
import com.torvifen.shagomer.view.MainMenuActivity;
import com.torvifen.shagomer.view.RealViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (not a test): starts the stand-in server, launches the launcher activity
 * under Robolectric as Android does, and prints what the screen shows.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// StandinServer.start runs before the activity is built, because the activity can reach
		// the server as soon as it starts.
		StandinServer.start();
		// setup runs create, start, resume and visible in turn, as a real launch would.
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// Anything not VISIBLE is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Views without an id have no resource name and print with an empty name.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + name + " \"" + ((TextView) view).getText() + "\"");
		} else if (view instanceof RealViewSwitcher) {
			// The page is the scroll offset divided by the width: scrollX 960 at width 480 gives
			// index 2, printed as page 3; before layout the width is 0 and page 1 is printed.
			int page = view.getWidth() > 0 ? view.getScrollX() / view.getWidth() : 0;
			// The pager's children are not printed, only its page and page count.
			System.out.println(indent + "RealViewSwitcher " + name + ": help page " + (page + 1) + " of " + ((ViewGroup) view).getChildCount());
		} else if (view instanceof ViewGroup) {
			// Unnamed groups print nothing and add no indent, so their children line up with the
			// group's parent.
			if (name.length() > 0) System.out.println(indent + view.getClass().getSimpleName() + " " + name);
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), name.length() > 0 ? indent + "  " : indent);
		} else {
			System.out.println(indent + view.getClass().getSimpleName() + " " + name);
		}
	}
}
