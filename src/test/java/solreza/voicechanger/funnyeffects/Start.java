/*
 * Launches whichever activity the manifest marks as launcher, found through the package manager,
 * and draws its window to target/screen.png with native graphics. The launched class is taken from
 * the manifest, not named in the code.
 */
package solreza.voicechanger.funnyeffects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app in its host: the manifest's launcher activity, its screen drawn to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName());
        // Takes the first activity matching MAIN and LAUNCHER for this package.
        ActivityInfo info = c.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        main.setClassName(info.packageName, info.name);
        // Loaded by name, so the unchecked cast to Class<Activity> is needed.
        Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(info.name), main).setup().get();
        View screen = a.getWindow().getDecorView();
        // The bitmap matches the decor view, which setup has already laid out.
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
