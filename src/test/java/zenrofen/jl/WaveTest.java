/*
 * Round trips through WaveWriter and WaveReader in a temporary folder. The tests cover header
 * fields and samples for stereo 16-bit and mono 8-bit files, and refusal of headers that are not
 * RIFF or not WAVE. They also cover reads of -1 when there is no data chunk, seeking and looping
 * reads, and rejected formats. The helper written keeps the last file so its raw bytes can be
 * read.
 */
package zenrofen.jl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class WaveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File last;

    WaveReader written(int rate, int channels, int bits, float[] samples) throws Exception {
        File f = last = tmp.newFile();
        WaveWriter w = new WaveWriter(rate, channels, bits, f.getPath());
        w.writeSamples(samples, samples.length);
        w.closeFile();
        return new WaveReader(f.getPath());
    }

    @Test
    public void writerThenReaderKeepHeaderAndSamples() throws Exception {
        float[] stereo = {0.5F, -0.5F, 0.25F, -0.25F, 0.125F, 0F};
        // Six interleaved values over 2 channels make 3 frames: getSampleCount counts frames,
        // while readSamples counts values.
        WaveReader r = written(22050, 2, 16, stereo);
        assertEquals(22050, r.getSampleFreq());
        assertEquals(2, r.getChannelCount());
        assertEquals(16, r.getBitsPerSample());
        assertEquals(3, r.getSampleCount());
        float[] got = new float[6];
        assertEquals(6, r.readSamples(got, 0, 6));
        assertArrayEquals(stereo, got, 1e-4F);

        float[] mono = {0.5F, -1F, 1F, 0F};
        r = written(8000, 1, 8, mono);
        assertEquals(8, r.getBitsPerSample());
        assertEquals(4, r.getSampleCount());
        // The data starts at byte 44, after the 36 bytes of RIFF, WAVE and fmt and the 8-byte data
        // chunk header.
        assertArrayEquals(new byte[] {(byte) 191, 1, (byte) 255, (byte) 128}, // unsigned around 128
                Arrays.copyOfRange(Files.readAllBytes(last.toPath()), 44, 48));
        got = new float[4];
        r.readSamples(got, 0, 4);
        // The tolerance is 1e-2 because 8 bits give steps of about 1/128.
        assertArrayEquals(mono, got, 1e-2F);
    }

    /**
     * The test fails if reading a malformed header does not finish within 10 s.
     */
    @Test(timeout = 10000)
    public void readerRefusesWhatIsNotRiffWaveWithData() throws Exception {
        File notRiff = tmp.newFile();
        Files.write(notRiff.toPath(), "RIFX\0\0\0\0WAVEfmt ".getBytes());
        assertEquals("RIFF hdr not found!",
                assertThrows(WaveReader.WaveReaderException.class, () -> new WaveReader(notRiff.getPath())).getMessage());
        File notWave = tmp.newFile();
        Files.write(notWave.toPath(), "RIFF\0\0\0\0AVI fmt ".getBytes());
        assertEquals("WAVE hdr not found!",
                assertThrows(WaveReader.WaveReaderException.class, () -> new WaveReader(notWave.getPath())).getMessage());
        File noData = tmp.newFile();
        new WaveWriter(8000, 1, 16, noData.getPath()).closeFile();
        // RIFF, WAVE and fmt, and no data chunk
        Files.write(noData.toPath(), Arrays.copyOf(Files.readAllBytes(noData.toPath()), 36));
        WaveReader r = new WaveReader(noData.getPath());
        assertEquals(-1, r.readSamples(new float[4], 0, 4));
        // readSamplesLoop also returns -1 when there is no data.
        assertEquals(-1, r.readSamplesLoop(new float[4], 4));
    }

    @Test
    public void seekAndLoopReadFromTheGivenSampleAndWrap() throws Exception {
        float[] ramp = new float[10];
        for (int i = 0; i < 10; i++) ramp[i] = i / 16F;
        WaveReader r = written(16000, 1, 16, ramp);
        float[] got = new float[5];
        r.seekSample(7);
        assertEquals(3, r.readSamples(got, 0, 3));
        assertArrayEquals(new float[] {7 / 16F, 8 / 16F, 9 / 16F}, java.util.Arrays.copyOf(got, 3), 1e-4F);
        // seekSample returns the frame position before the seek: reading three frames from 7 left
        // it at 10.
        assertEquals(10, r.seekSample(8));
        // The loop wraps from the end to the start, giving 8, 9, then 0, 1, 2.
        assertEquals(5, r.readSamplesLoop(got, 5));
        assertArrayEquals(new float[] {8 / 16F, 9 / 16F, 0, 1 / 16F, 2 / 16F}, got, 1e-4F);

        float[] stereo = {0.5F, -0.5F, 0.25F, -0.25F, 0.125F, 0F};
        r = written(16000, 2, 16, stereo);
        got = new float[8];
        assertEquals(8, r.readSamplesLoop(got, 8));
        // Eight values are four frames of a three-frame file, so one frame wraps around.
        assertArrayEquals(new float[] {0.5F, -0.5F, 0.25F, -0.25F, 0.125F, 0F, 0.5F, -0.5F}, got, 1e-4F);
        assertEquals(1, r.seekSample(0)); // one frame into the second pass
    }

    @Test
    public void writerAndRecorderRefuseFormatsOutsideTheirLists() {
        File f = new File(tmp.getRoot(), "never.wav");
        // Each row changes one of rate, channels or bits from the accepted 16000, 1, 16.
        int[][] bad = {{11025, 1, 16}, {16000, 3, 16}, {16000, 1, 24}};
        for (int[] p : bad) {
            assertThrows(WaveWriter.InvalidParam.class, () -> new WaveWriter(p[0], p[1], p[2], f.getPath()));
            assertThrows(AudioRecorder.InvalidParam.class, () -> new AudioRecorder(p[0], p[1], p[2]));
        }
        // A rejected writer creates no file.
        assertFalse(f.exists());
    }
}
