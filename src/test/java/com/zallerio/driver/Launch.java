/*
 * Runs the map activity through create, start and resume, then writes its application class, its
 * screen title and its whole view tree to standard output.
 */
package com.zallerio.driver;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bailongma.activity.NewMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what the launcher screen shows. Run it with
 * the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        NewMapActivity activity = Robolectric.setupActivity(NewMapActivity.class);
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        // Starts from the decor view, so the dump covers the window's outer views as well as the
        // app's content.
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Only TextView and its subclasses, such as Button, add their quoted text.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Both INVISIBLE and GONE print as hidden.
        String shown = view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
        System.out.println(indent + view.getClass().getSimpleName() + " " + shown + " "
                + view.getWidth() + "x" + view.getHeight() + text);
        // Recurses depth first, adding two spaces of indent per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
