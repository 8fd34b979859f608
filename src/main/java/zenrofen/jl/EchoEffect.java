/*
 * Adds a decaying echo to blocks of float samples. Each call to process prepends the tail kept
 * from the previous block, so the echo carries across block boundaries; the constructors fix delay
 * and decay, then init sizes that tail.
 */
package zenrofen.jl;

public class EchoEffect {

    /**
     *  DATA MEMBERS
     */
    private int     ECHO_DELAY_MS;      // delay between incoming signal and repetition
    private float   ECHO_DECAY;         // amplitude of repetition
    private int     m_SampleFreq;
    private int     m_DelaySampleCount;
    private float[] m_DelayBuffer;

    public EchoEffect (int sampleFreq)
    {
        m_SampleFreq = sampleFreq;
        ECHO_DELAY_MS = 250;
        ECHO_DECAY = 0.5f;

        init (m_SampleFreq);
    }
    public EchoEffect (int echoDelayMs, float decay, int sampleFreq)
    {
        m_SampleFreq = sampleFreq;
        ECHO_DELAY_MS = echoDelayMs;
        ECHO_DECAY = decay;

        init (m_SampleFreq);
    }

    private void init (int sampleFreq)
    {
        int i;

        // The delay becomes a sample count, e.g. 250 ms at 44100 Hz gives 11025 samples.
        m_DelaySampleCount  = (int)(ECHO_DELAY_MS * sampleFreq / 1000.0F);
        m_DelayBuffer       = new float[m_DelaySampleCount];

        for (i=0;i<m_DelaySampleCount;i++) {

            m_DelayBuffer[i] = 0.0F;
        }
    }
    /**
     * Same count as init; blocks at least this long keep the carried tail up to date.
     */
    public int getMinimumSampleCount()
    {
        int requiredCount;

        requiredCount = (int)(ECHO_DELAY_MS*m_SampleFreq/1000.0f);

        return requiredCount;
    }

    public void process (float[] input, float[] output, int size)
    {
        float[] processArray;
        int i;

        processArray = new float[m_DelaySampleCount + size];

        for (i=0;i<m_DelaySampleCount;i++) {

            processArray[i] = m_DelayBuffer[i];
        }
        for (i=m_DelaySampleCount;i<m_DelaySampleCount+size;i++) {

            processArray[i] = input[i-m_DelaySampleCount];
        }

        // Values from the delay onward were already raised earlier in this loop, so when size
        // exceeds the delay an echo repeats, e.g. at decay 0.5 it returns at 0.5, then 0.25.
        for (i=0;i<size;i++) {

            processArray[m_DelaySampleCount+i] += processArray[i]*ECHO_DECAY;

            // clip at the upper bound
            if (processArray[m_DelaySampleCount+i] >= 1.0f)
                processArray[m_DelaySampleCount+i] = 0.999f;
        }
        for (i=0;i<size;i++) {

            output[i] = processArray[m_DelaySampleCount+i];
        }

        // Shorter blocks leave the old tail in place.
        if (size >= m_DelaySampleCount) {

            for (i=0;i<m_DelaySampleCount;i++) {

                m_DelayBuffer[i] = processArray[size+i];
            }

        }
    }
}
