/*
 * Robolectric test that each of ten effect rows in SelectActivity turns the input file into the
 * output file while a progress dialog shows, then opens PlayActivity. Rows with a simple exact
 * form are compared sample by sample against a reference lambda. Rows 4, 9 and 10 are checked by
 * length and by the frequency that frequency measures from the zero crossings of a 500 Hz tone.
 * AsyncTask work runs inline on the test thread.
 */
package solreza.voicechanger.funnyeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.function.UnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {

    static float[] burst() {
        float[] x = new float[9000];
        // 150 samples of sine, then silence, so that echoes and reversal stand out; the trailing
        // zeros leave room for the 250 ms delay of 4000 samples within 9000.
        for (int i = 0; i < 150; i++) x[i] = (float) (0.5 * Math.sin(i / 7.0));
        return x;
    }

    static UnaryOperator<float[]> echo(int ms, float decay) {
        return x -> {
            // Converts the delay to samples at 16000 Hz: 250 ms becomes 4000.
            int d = ms * 16000 / 1000;
            float[] y = x.clone();
            // Adds the already echoed y[i - d], so the repeats fall off as decay, decay squared
            // and so on.
            for (int i = d; i < y.length; i++) y[i] += decay * y[i - d];
            return y;
        };
    }

    /** Clicks a row with current_in.wav in place, checks the dialog and PlayActivity, and returns current_out.wav's samples. */
    static float[] apply(int row) throws Exception {
        SelectActivity a = Robolectric.setupActivity(SelectActivity.class);
        // Row views are looked up by the name affect<row>_relative.
        int id = a.getResources().getIdentifier("affect" + row + "_relative", "id", a.getPackageName());
        a.findViewById(id).performClick();
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());
        assertEquals("Generating effect ...", shadowOf(pd).getMessage());
        // Idling runs the task's result on the UI thread, after which PlayActivity must have been
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        return Wav.read(new File(Wav.dataDir(), IConstants.OUTPUT_FILE_NAME));
    }

    @Test
    public void eachRowWritesItsEffectAndOpensThePlayer() throws Exception {
        // Background work runs inline, so the dialog is showing and the result is ready after a
        // single idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File in = new File(Wav.dataDir(), IConstants.INPUT_FILE_NAME);
        Wav.write(in, 16000, burst());
        float[] x = Wav.read(in);
        // Keeps every other sample, so 9000 samples become 4500.
        UnaryOperator<float[]> chipmunk = s -> { float[] y = new float[s.length / 2]; for (int i = 0; i < y.length; i++) y[i] = s[2 * i]; return y; };
        UnaryOperator<float[]> slow = s -> { float[] y = new float[s.length * 2]; for (int i = 0; i < y.length; i++) y[i] = s[i / 2]; return y; };
        UnaryOperator<float[]> reverse = s -> { float[] y = new float[s.length]; for (int i = 0; i < y.length; i++) y[i] = s[s.length - 1 - i]; return y; };
        Object[][] rows = {
                {1, chipmunk}, {2, echo(10, 0.6F)}, {3, slow}, {5, echo(250, 0.5F)},
                {6, reverse}, {7, echo(20, 0.8F)}, {8, UnaryOperator.<float[]>identity()},
        };
        for (Object[] r : rows) {
            @SuppressWarnings("unchecked") float[] want = ((UnaryOperator<float[]>) r[1]).apply(x);
            assertArrayEquals("row " + r[0], want, apply((Integer) r[0]), 1e-3F);
        }

        float[] tone = new float[16000];
        for (int i = 0; i < tone.length; i++) tone[i] = (float) (0.5 * Math.sin(2 * Math.PI * 500 * i / 16000));
        Wav.write(in, 16000, tone);
        // Row 4's output is about 1.25 times the input length, within 1%.
        assertEquals(1.25 * tone.length, apply(4).length, 0.01 * tone.length);
        float[] mouse = apply(9), evil = apply(10);
        assertEquals(tone.length, mouse.length);
        assertEquals(tone.length, evil.length);
        // Row 9 doubles the 500 Hz tone to 1000 Hz and row 10 halves it to 250 Hz, both without
        // changing the length.
        assertEquals(1000, frequency(mouse), 20);
        assertEquals(250, frequency(evil), 10);
    }

    /** Hertz from the zero crossings of the last three quarters of a 16000 Hz clip. */
    static double frequency(float[] y) {
        int crossings = 0;
        // Skips the first quarter so that the start of the clip is not counted.
        for (int i = y.length / 4 + 1; i < y.length; i++) if ((y[i - 1] < 0) != (y[i] < 0)) crossings++;
        // Two crossings make one cycle: 12000 samples of a 1000 Hz tone give 1500 crossings, or
        // 750 cycles, and 750 * 16000 / 12000 = 1000.
        return crossings / 2.0 * 16000 / (y.length * 3 / 4);
    }
}
