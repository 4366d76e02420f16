/*
 * Robolectric test that finds the app's launcher activity through the package manager and starts
 * it, with the LocalServer rule supplying server responses. It then renders the main pager's three
 * pages side by side into one PNG. Finally it prints every visible non-empty text, followed by the
 * texts of any dialog still showing.
 */
package org.calrera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as the launcher would, with the local server standing in for
 * the remote services; saves a screenshot of its pages to target/screenshot.png and prints the
 * texts shown, with those of a dialog on top (the welcome dialog on a first start).
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Rule
    public LocalServer server = new LocalServer();

    @Test
    public void launch() throws Exception {
        // This is the MAIN/LAUNCHER query a home screen makes, limited to this package. Only the
        // first match is used, and get(0) throws if there is no match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup runs create, start and resume. visible attaches the window, so views are measured
        // and can be drawn.
        Activity activity = Robolectric.buildActivity(type, main).setup().visible().get();
        // This gives background work about two seconds (20 × 100 ms). The main looper is drained
        // after each wait, so results posted to it reach the views.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        // The three pages side by side: journey planner, favourites, nearby.
        View root = activity.getWindow().getDecorView();
        ViewPager pager = activity.findViewById(R.id.mainpager);
        // The current page is saved so it can be restored after drawing.
        int start = pager.getCurrentItem();
        // The bitmap is three root widths wide. The canvas shifts one root width after each page,
        // so with a 720 px root the pages start at x = 0, 720 and 1440.
        Bitmap bitmap = Bitmap.createBitmap(3 * root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int page = 0; page < 3; page++) {
            // Without smooth scrolling the page changes at once. The idle lets the pager lay out
            // the new page before it is drawn.
            pager.setCurrentItem(page, false);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The whole decor view is drawn, toolbar included, not just the pager.
            root.draw(canvas);
            canvas.translate(root.getWidth(), 0);
        }
        pager.setCurrentItem(start, false);
        // The path is relative to the working directory of the test run.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName() + " (screenshot of its three pages: target/screenshot.png)");
        printTexts(root);
        // This is Robolectric's most recently created dialog. Its texts are printed only while it
        // is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Depth-first walk over the view tree. Each shown TextView with text is printed, including
     * subclasses such as buttons. isShown also requires every ancestor to be visible.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
