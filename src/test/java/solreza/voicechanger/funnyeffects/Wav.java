/*
 * Test helpers built on the app's WaveWriter and WaveReader: the data folder, and writing and
 * reading whole mono 16-bit clips.
 */
package solreza.voicechanger.funnyeffects;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import zenrofen.jl.WaveReader;
import zenrofen.jl.WaveWriter;

/** Test helper: the data folder, and whole mono 16-bit clips written and read with the app's own classes. */
public class Wav {

    public static File dataDir() {
        // Named after the package, the same folder MainActivity records into.
        File d = new File(Environment.getExternalStorageDirectory(), "solreza.voicechanger.funnyeffects");
        d.mkdirs();
        return d;
    }

    public static void write(File f, int rate, float[] samples) throws Exception {
        WaveWriter w = new WaveWriter(rate, 1, 16, f.getPath());
        w.writeSamples(samples, samples.length);
        w.closeFile();
    }

    public static float[] read(File f) throws Exception {
        WaveReader r = new WaveReader(f.getPath());
        float[] s = new float[r.getSampleCount()];
        // readSamples returns -1 when there is no data chunk, so this clamps to 0 and yields an
        // empty array.
        int n = Math.max(r.readSamples(s, 0, s.length), 0);
        r.closeFile();
        return Arrays.copyOf(s, n);
    }
}
