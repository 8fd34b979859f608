/*
 * Plain JUnit tests of EchoEffect and PitchShifter. The echo keeps its delay line across process
 * calls and caps its output at 0.999. The pitch shifter gives the same output whether it is fed
 * the whole clip or 1000-sample blocks.
 */
package zenrofen.jl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EffectsTest {

    @Test
    public void echoCarriesItsDelayLineAcrossBlocksAndClipsAtTheTop() {
        EchoEffect echo = new EchoEffect(10, 0.5F, 8000);
        int d = echo.getMinimumSampleCount();
        // 10 ms at 8000 Hz is 80 samples, so each block of d ends exactly one delay later.
        assertEquals(80, d);
        float[] in = new float[d], out = new float[d];
        in[5] = 0.4F;
        in[6] = 0.8F;
        echo.process(in, out, d);
        assertEquals(0.4F, out[5], 0F);
        in[5] = 0F;
        echo.process(in, out, d);
        // In the second block the delay line supplies 0.5 x 0.4 = 0.2.
        assertEquals(0.2F, out[5], 1e-6F);
        // 0.8 + 0.5 x 0.8 = 1.2, capped at 0.999.
        assertEquals(0.999F, out[6], 0F);
        in[6] = 0F;
        echo.process(in, out, d);
        // The third block gives 0.5 x 0.2 = 0.1 and 0.5 x 0.999 = 0.4995, so the echo feeds back
        // the capped output.
        assertArrayEquals(new float[] {0.1F, 0.4995F}, new float[] {out[5], out[6]}, 1e-6F);
    }

    @Test
    public void pitchShiftDoesNotDependOnTheBlocksItIsFed() {
        float[] tone = new float[8000];
        for (int i = 0; i < tone.length; i++) tone[i] = (float) Math.sin(2 * Math.PI * 440 * i / 16000);
        float[] whole = new float[tone.length], blocks = new float[tone.length];
        new PitchShifter(1024).process(1.0F, tone.length, 16000, tone, whole);
        PitchShifter shifter = new PitchShifter(1024);
        float[] in = new float[1000], out = new float[1000];
        for (int at = 0; at < tone.length; at += 1000) {
            System.arraycopy(tone, at, in, 0, 1000);
            shifter.process(1.0F, 1000, 16000, in, out);
            System.arraycopy(out, 0, blocks, at, 1000);
        }
        // A tolerance of zero requires block-fed output to match exactly.
        assertArrayEquals(whole, blocks, 0F);
    }
}
