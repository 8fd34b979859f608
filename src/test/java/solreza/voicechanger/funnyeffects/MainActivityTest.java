/*
 * Robolectric tests of the start screen. The first test feeds a fake microphone through a record
 * and stop cycle, then checks the WAV header, its samples and the activity started next. The
 * second test seeds the app-name folder with clips and works the saved-clip rows: play, delete,
 * rename, and the refresh on resume. The helpers names and icon read the row labels and the
 * resource an image was drawn from.
 */
package solreza.voicechanger.funnyeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import zenrofen.jl.AudioRecorder;
import zenrofen.jl.WaveReader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void recordWritesTheMicrophoneToTheInputFileThenOpensTheEffects() throws Exception {
        short[] clip = new short[1000];
        // A ramp from -15000 upward in steps of 30, so the last of the 1000 samples is 14970 and
        // every value fits in a short.
        for (int i = 0; i < clip.length; i++) clip[i] = (short) (i * 30 - 15000);
        // Laid out as little-endian 16-bit PCM bytes for the source provider to hand out.
        ByteBuffer mic = ByteBuffer.allocate(clip.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        mic.asShortBuffer().put(clip);
        // Each read serves at most n bytes and returns 0 once drained, so the file holds just the
        // clip and can be compared sample by sample.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                int k = Math.min(n, mic.remaining());
                mic.get(b, off, k);
                return k;
            }
        });
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(R.id.btnrecord).performClick();
        assertEquals("Stop", ((TextView) a.findViewById(R.id.record_text)).getText().toString());
        // Reads happen on the activity's own thread, so this waits up to 300 x 10 ms for the
        // buffer to drain before stopping.
        for (int i = 0; i < 300 && mic.hasRemaining(); i++) Thread.sleep(10);
        a.findViewById(R.id.btnrecord).performClick();
        assertEquals("Record", ((TextView) a.findViewById(R.id.record_text)).getText().toString());

        WaveReader in = new WaveReader(new File(Wav.dataDir(), IConstants.INPUT_FILE_NAME).getPath());
        assertEquals(16000, in.getSampleFreq());
        assertEquals(1, in.getChannelCount());
        assertEquals(16, in.getBitsPerSample());
        float[] got = Wav.read(new File(Wav.dataDir(), IConstants.INPUT_FILE_NAME));
        float[] want = new float[clip.length];
        // Expected floats are the shorts divided by 32767; for example, -15000 gives about
        // -0.4578.
        for (int i = 0; i < clip.length; i++) want[i] = clip[i] / 32767F;
        assertArrayEquals(want, got, 1e-6F);
        assertEquals(SelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A stopped AudioRecorder refuses a second startRecording, which is why MainActivity
        // builds a new one for each recording.
        AudioRecorder stopped = new AudioRecorder(16000, 1, 16);
        String again = new File(Wav.dataDir(), "again.wav").getPath();
        assertTrue(stopped.startRecording(again));
        assertTrue(stopped.stopRecording());
        assertFalse(stopped.startRecording(again));
    }

    static Set<String> names(ListView list) {
        // Advancing the main looper lets the adapter lay out its rows before they are counted.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Set<String> s = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++)
            s.add(((TextView) list.getChildAt(i).findViewById(R.id.setname)).getText().toString());
        return s;
    }

    static int icon(ImageView v) {
        // Returns the drawable resource id so it can be compared with R.drawable constants.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void savedClipsListPlayDeleteAndRename() throws Exception {
        // This name must match R.string.app_name, the folder that onResume lists.
        File dir = new File(Environment.getExternalStorageDirectory(), "VoiceChanger");
        dir.mkdirs();
        Wav.write(new File(dir, "one.wav"), 16000, new float[100]);
        Wav.write(new File(dir, "two.wav"), 16000, new float[100]);
        // Every source reports 1000 ms, so advancing the looper by 1500 ms later runs playback to
        // its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = c.get().findViewById(R.id.list);
        // Compared as sets because listFiles gives no fixed order.
        assertEquals(Set.of("one.wav", "two.wav"), names(list));

        ImageView play = list.getChildAt(0).findViewById(R.id.btnplay);
        play.performClick();
        assertEquals(R.drawable.pause_100px, icon(play));
        play.performClick();
        // A second tap while the clip plays only shows this toast and leaves the playback running.
        assertEquals("Already Playing...", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.play_100px, icon(play));

        // The first row's name is read from the view, since either file may come first.
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.setname)).getText().toString();
        list.getChildAt(0).findViewById(R.id.btndelete).performClick();
        assertFalse(new File(dir, first).exists());
        String other = first.equals("one.wav") ? "two.wav" : "one.wav";
        assertEquals(Set.of(other), names(list));

        list.getChildAt(0).findViewById(R.id.btnrename).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText edt = d.findViewById(R.id.edt);
        assertEquals(other.replace(".wav", ""), edt.getText().toString());
        // An empty name keeps the dialog open and leaves the file where it was.
        edt.setText("");
        d.findViewById(R.id.btnrename).performClick();
        assertTrue(d.isShowing());
        assertTrue(new File(dir, other).exists());
        // The rename appends .wav to the typed name.
        edt.setText("three");
        d.findViewById(R.id.btnrename).performClick();
        assertFalse(d.isShowing());
        assertFalse(new File(dir, other).exists());
        assertTrue(new File(dir, "three.wav").exists());
        assertEquals(Set.of("three.wav"), names(list));

        Wav.write(new File(dir, "four.wav"), 16000, new float[100]);
        // Pausing and resuming runs onResume, which rebuilds the list from the folder and picks up
        // four.wav, written outside the app.
        c.pause().resume();
        assertEquals(Set.of("three.wav", "four.wav"), names(list));
    }
}
