package com.solvira;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import stubs.BackendServer;
import stubs.PlayStoreBillingStandIn;

import static com.solvira.TestSupport.context;

/**
 * Starts the app under Robolectric, its host: the stand-ins it talks to, then the launcher
 * activity from the manifest. Prints the texts on its screen and saves it as target/app-start.png.
 * Run it with `mvn -B test -Dtest=AppStart`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Walks the tree depth-first. A view that is not VISIBLE is skipped along with its whole
     * subtree, so hidden panels print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        // The backend and billing come up before the activity is built, because setup() drives it
        // through create, start and resume in one call.
        BackendServer.start();
        new PlayStoreBillingStandIn().register(context());
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The screen is taken from the manifest's launcher entry, so the test follows the
        // manifest. A package with no launcher activity fails here with a NullPointerException.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println(screen.getSimpleName() + " shows:");
        printTexts(root);
        // The size comes from the decor view after setup() has laid it out. A zero width or height
        // would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, which is the project root under mvn.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/app-start.png");
    }
}
