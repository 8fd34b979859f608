package zenrofen.jl;

/**
 *  This class is an implementation od a STFT phasevocoder for 
 *  pitch shifting
 */
public class PitchShifter {
    /* ===========================================
        DATA MEMBERS
     ============================================*/
    private static final int MAX_FRAME_LENGTH = 16000;
    /**
     * Frame size fixed at construction. Every array below is sized from it, except m_OutFIFO.
     */
    private int m_FFTFrameSize;
    private float[] m_AnaFreq;
    private float[] m_AnaMagn;
    private float[] m_FFTworksp;
    private float[] m_InFIFO;
    private float[] m_LastPhase;
    private float[] m_OutFIFO;
    private float[] m_OutputAccum;
    /** Utility variables */
    private int m_Rover;

    private float[] m_SumPhase;
    private float[] m_SynFreq;
    private float[] m_SynMagn;

    /* ===========================================
        CONSTRUCTOR
     ============================================*/
    /**
     * @param FFTFrameSize  the size of the FFT frame
     */
    public PitchShifter(int FFTFrameSize) {
        /*
         AnaFreq   - the list of frequencies in an FFT frame
         AnaMagn   - the list of magnitudes in an FFT frame
         FFTworksp - the buffer that contains the FFT data
         InFIFO    - the incoming audio buffer
         LastPhase - the phase offset
         OutFIFO   - the audio data that has been processed
         OutputAccum - the audio accumulator
         SumPhase  - the phase offset
         SynFreq   - the frequencies at each frame.
         SynMagn   - the magnitudes at each frame
         */
        m_FFTFrameSize = FFTFrameSize;

        m_AnaFreq = new float[m_FFTFrameSize];
        m_AnaMagn = new float[m_FFTFrameSize];
        m_FFTworksp = new float[2 * m_FFTFrameSize];
        m_InFIFO = new float[m_FFTFrameSize];
        m_LastPhase = new float[m_FFTFrameSize / 2 + 1];

        // Only the first stepSize entries are ever written or read, so 16000 bounds the step size
        // rather than the frame size.
        m_OutFIFO = new float[MAX_FRAME_LENGTH];
        m_OutputAccum = new float[2 * m_FFTFrameSize];

        m_SumPhase = new float[m_FFTFrameSize / 2 + 1];
        m_SynFreq = new float[m_FFTFrameSize];
        m_SynMagn = new float[m_FFTFrameSize];


    }

    /* ===========================================
        STATIC METHODS
     ============================================*/

    /**
     * In-place FFT on an interleaved complex buffer.
     *
     * @param fftBuffer  interleaved buffer of 2*fftFrameSize values: R0, j0, R1, j1, ....
     * @param fftFrameSize the frame size for the FFT (complex values, not array positions)
     * @param sign     -1 for the forward transform and 1 for the inverse transform
     */
    public static void fft(float[] fftBuffer, int fftFrameSize, int sign) {
        // Radix-2 transform. fftFrameSize must be a power of two, or the bit reversal and the log2
        // stage count do not line up. The inverse is not scaled; process divides later.
        float wr, wi, arg, temp;
        float tr, ti, ur, ui;
        int i, bitm, j, le, le2, k;


        // bit-reversal reordering

        for (i = 2; i < 2 * fftFrameSize - 2; i += 2) {
            // Builds the bit-reversed index of the complex position i/2, kept doubled like i.
            for (bitm = 2, j = 0; bitm < 2 * fftFrameSize; bitm <<= 1) {
                if ((i & bitm) != 0)
                    j++;
                j <<= 1;
            }
            if (i < j) {
                temp = fftBuffer[i];
                fftBuffer[i] = fftBuffer[j];
                fftBuffer[j] = temp;
                temp = fftBuffer[i + 1];
                fftBuffer[i + 1] = fftBuffer[j + 1];
                fftBuffer[j + 1] = temp;
            }
        }
        // Number of butterfly stages, e.g. 1024 -> 10. The 0.5 rounds away floating-point error in
        // the log.
        int max = (int) (0.5 + Math.log(fftFrameSize) / Math.log(2.0));
        for (k = 0, le = 2; k < max; k++) {
            le <<= 1;
            le2 = le >> 1;
            ur = 1.0f;
            ui = 0.0f;
            arg = (float) Math.PI / (le2 >> 1);
            wr = (float) Math.cos(arg);
            wi = (float) (sign * Math.sin(arg));
            for (j = 0; j < le2; j += 2) {

                for (i = j; i < 2 * fftFrameSize; i += le) {
                    tr = fftBuffer[i + le2] * ur - fftBuffer[i + le2 + 1] * ui;
                    ti = fftBuffer[i + le2] * ui + fftBuffer[i + le2 + 1] * ur;
                    fftBuffer[i + le2] = fftBuffer[i] - tr;
                    fftBuffer[i + le2 + 1] = fftBuffer[i + 1] - ti;
                    fftBuffer[i] += tr;
                    fftBuffer[i + 1] += ti;

                }
                // Advances the twiddle factor by one step of the rotation (wr, wi) without calling
                // cos and sin again.
                tr = ur * wr - ui * wi;
                ui = ur * wi + ui * wr;
                ur = tr;
            }
        }

    }

    /**
     * *Process method.
     */
    public void process(
            float pitchShift,
            int numSampsToProcess,
            int fftFrameSize,
            int osamp, int sampleRate, float[] indata, float[] outdata) {

        /* =========================================
         * INITIALIZE AND DECLARE VARIABLES
         =============================================*/
        float magn, phase, tmp, window, real, imag;
        float freqPerBin;
        int qpd, index, i, k;
        int gInFIFOLatency;
        int stepSize;
        int fftFrameSize2;


        //Set up some handy variables
        fftFrameSize2 = fftFrameSize / 2;
        // E.g. frame 2048 with osamp 4: step 512 samples, latency 1536, bin width 44100/2048 =
        // 21.5 Hz. osamp must divide fftFrameSize evenly.
        stepSize = fftFrameSize / osamp;
        freqPerBin = sampleRate / (float) fftFrameSize;
        final double PI = Math.PI;
        float expct = (float) (2.0 * PI * stepSize / fftFrameSize);
        // Output lags input by this many samples. The first latency output samples come from the
        // zeroed m_OutFIFO.
        gInFIFOLatency = fftFrameSize - stepSize;

        // set up some variables on the first go round
        if (m_Rover == 0) {
            m_Rover = gInFIFOLatency;
        }

        // fftFrameSize passed in must not exceed the constructor's m_FFTFrameSize, or these arrays
        // overflow.
        /* =========================================
         * Main loop
         =============================================*/
        for (i = 0; i < numSampsToProcess; i++) {
            // shift the InFifo
            m_InFIFO[m_Rover] = indata[i];
            // The index is always below stepSize, which matches the finished step copied into
            // m_OutFIFO.
            outdata[i] = m_OutFIFO[m_Rover - gInFIFOLatency];
            //
            m_Rover++;

            // the actual phase vocoder process
            if (m_Rover >= fftFrameSize) {
                m_Rover = gInFIFOLatency;

                // do windowing and re, im interleave
                // Do transform
                for (k = 0; k < fftFrameSize; k++) {
                    // Hann window applied before analysis and again at synthesis below.
                    m_FFTworksp[2 * k] = m_InFIFO[k] * (float) (-.5 * Math.cos(2.0 * PI * k / fftFrameSize) + .5);
                    m_FFTworksp[2 * k + 1] = 0;
                }
                // Now fft this
                fft(m_FFTworksp, fftFrameSize, -1);

                for (k = 0; k <= fftFrameSize2; k++) {

                    // de-interlace FFT buffer
                    real = m_FFTworksp[2 * k];
                    imag = m_FFTworksp[2 * k + 1];

                    // compute magnitude and phase
                    magn = (float) (2. * Math.sqrt(real * real + imag * imag));
                    phase = (float) Math.atan2(imag, real);

                    //compute phase difference
                    tmp = phase - m_LastPhase[k];
                    m_LastPhase[k] = phase;

                    // subtract expected phase difference
                    tmp -= k * expct;

                    // map delta phase into +/- Pi interval
                    qpd = (int) (tmp / PI);
                    // Rounds qpd to an even integer, so subtracting qpd * PI wraps the phase into
                    // roughly -PI..PI.
                    if (qpd >= 0) qpd += qpd & 1;
                    else qpd -= qpd & 1;
                    tmp -= PI * qpd;

                    // get deviation from bin frequency
                    // from true frequency
                    tmp = (float) (osamp * tmp * 0.5 / PI);

                    // compute the k-th partials' true
                    // frequency
                    tmp = k * freqPerBin + tmp * freqPerBin;

                    //store magnitude and true frequency
                    m_AnaMagn[k] = magn;
                    m_AnaFreq[k] = tmp;
                }

                // ***************** PROCESSING ************
                // This does the actual pitch shifting
                // zero any none-touched indices
                for (k = 0; k < fftFrameSize; k++) {
                    m_SynMagn[k] = 0;
                    m_SynFreq[k] = 0;
                }


                for (k = 0; k <= fftFrameSize2; k++) {
                    // Moves bin k to bin k * pitchShift. Bins that land above Nyquist are dropped,
                    // and several source bins can add into one target.
                    index = (int) (k * pitchShift);
                    if (index <= fftFrameSize2) {
                        m_SynMagn[index] += m_AnaMagn[k];
                        // Only the last source bin written to a target sets its frequency, while
                        // the magnitudes are summed.
                        m_SynFreq[index] = m_AnaFreq[k] * pitchShift;
                    }
                }

                // ************ FIN PROCCESSING **************

                for (k = 0; k <= fftFrameSize2; k++) {
                    // get magnitude and true frequency from
                    // synthesis arrays
                    magn = m_SynMagn[k];
                    tmp = m_SynFreq[k];

                    // subtract bin mid frequency
                    tmp -= k * freqPerBin;

                    // get bin deviation from freq deviation
                    tmp /= freqPerBin;

                    // take osamp into account
                    tmp = (float) (2. * PI * tmp / osamp);

                    // add the overlap phase advance back in
                    tmp += k * expct;

                    // accumulate delta phase to get bin phase
                    m_SumPhase[k] += tmp;
                    phase = m_SumPhase[k];

                    // get real and imag part and re-interleave
                    m_FFTworksp[2 * k] = (float) (magn * Math.cos(phase));
                    m_FFTworksp[2 * k + 1] = (float) (magn * Math.sin(phase));
                }

                // zero negative frequencies
                for (k = fftFrameSize + 2; k < 2 * fftFrameSize; k++)
                    m_FFTworksp[k] = 0;


                // do inverse transform
                fft(m_FFTworksp, fftFrameSize, 1);

                // do windowing and add to output accumulator
                for (k = 0; k < fftFrameSize; k++) {
                    window = (float) (-.5 * Math.cos(2.0 * PI * k / fftFrameSize) + .5);
                    // Undoes the unscaled inverse FFT and the gain of overlapping windows.
                    m_OutputAccum[k] += (float) (2. * window * m_FFTworksp[2 * k] / (fftFrameSize2 * osamp));
                }

                // copy one step of finished output to the output FIFO
                for (k = 0; k < stepSize; k++) m_OutFIFO[k] = m_OutputAccum[k];

                // shift accumulator
                for (k = 0; k < fftFrameSize; k++) m_OutputAccum[k] = m_OutputAccum[k + stepSize];

                // move input FIFO
                for (k = 0; k < gInFIFOLatency; k++) m_InFIFO[k] = m_InFIFO[k + stepSize];
            }  //end of the 'if' of the phase vocoder.

        }
    }

    /**
     * Uses the construction frame size and 4x overlap.
     */
    public void process(
            float pitchShift,
            int numSampsToProcess,
            int sampleRate,
            float[] inData,
            float[] outdata) {
        process(pitchShift, numSampsToProcess, m_FFTFrameSize, 4, sampleRate, inData, outdata);
    }
};
