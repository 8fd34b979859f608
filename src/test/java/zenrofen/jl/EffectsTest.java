package zenrofen.jl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EffectsTest {

    @Test
    public void echoCarriesItsDelayLineAcrossBlocksAndClipsAtTheTop() {
        EchoEffect echo = new EchoEffect(10, 0.5F, 8000);
        int d = echo.getMinimumSampleCount();
        assertEquals(80, d);
        float[] in = new float[d], out = new float[d];
        in[5] = 0.4F;
        in[6] = 0.8F;
        echo.process(in, out, d);
        assertEquals(0.4F, out[5], 0F);
        in[5] = 0F;
        echo.process(in, out, d);
        assertEquals(0.2F, out[5], 1e-6F);
        assertEquals(0.999F, out[6], 0F);
        in[6] = 0F;
        echo.process(in, out, d);
        assertArrayEquals(new float[] {0.1F, 0.4995F}, new float[] {out[5], out[6]}, 1e-6F);
    }
}
