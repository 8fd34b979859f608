package solreza.voicechanger.funnyeffects;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Sizes are given in pixels of a 1080 x 1920 design and scaled to the screen: widths by
 * widthPixels / 1080, heights by heightPixels / 1920.
 */
public class MyUtils {

    public static RelativeLayout.LayoutParams getParams(Context cn, int width, int height) {
        DisplayMetrics dm = cn.getResources().getDisplayMetrics();
        // Multiplying before dividing truncates once: width 300 on a 720-pixel-wide screen gives
        // 720 * 300 / 1080 = 200.
        return new RelativeLayout.LayoutParams(dm.widthPixels * width / 1080, dm.heightPixels * height / 1920);
    }

    /**
     * Same scaling, for views inside a LinearLayout.
     */
    public static LinearLayout.LayoutParams getParamsl(Context cn, int width, int height) {
        DisplayMetrics dm = cn.getResources().getDisplayMetrics();
        return new LinearLayout.LayoutParams(dm.widthPixels * width / 1080, dm.heightPixels * height / 1920);
    }

    public static void Toast(Context cn, String text) {
        android.widget.Toast.makeText(cn, text, android.widget.Toast.LENGTH_SHORT).show();
    }
}
