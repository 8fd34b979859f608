package zenrofen.jl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records microphone PCM into a WAV file through WaveWriter. States run READY -> RECORDING ->
 * STOPPED, and a failed start sets ERROR. Only startRecording and stopRecording check the state.
 */
public class AudioRecorder {

    /*
    DATA MEMBERS
    */
    private State           m_State = State.UNINITIALIZED;      // the current state
    private AudioRecord     m_Recorder;                         // the recorder
    private int             m_SampleFreq;                       // sampling frequency
    private int             m_ChannelCount;                     // number of channels (1--> mono, 2 --> stereo)
    private int             m_BitsPerSample;                    // number of bits per sample (8 or 16)
    /**
     * Allocated in startRecording, so readSamples and the listener need a prior successful start.
     */
    private byte[]          m_AudioBuffer;                      // byte array that contains audiosamples
                                                                // samples are then written directly to file
                                                                // this array is a middle layer to copy
                                                                // from recorder to storage
    private int             m_BufferSize;                       // size in bytes of AudioBuffer
    private WaveWriter      m_WaveWriter;
    /**
     * Invoked directly by stopRecording for a final read after the recorder stops; that is its
     * only use in this class.
     */
    private AudioRecord.OnRecordPositionUpdateListener m_UpdateListener =   new PositionListener();

    /*
    *   CONSTRUCTOR
    * */
    public AudioRecorder (int sampleFreq, int channels, int bitsPerSample)throws AudioRecorderException
    {
        int     audioFormat;
        int     chCfg;
        int     minBufSize;

        m_SampleFreq   = sampleFreq;
        m_ChannelCount = channels;
        m_BitsPerSample= bitsPerSample;

        /*
        * First of all check whether the 
        * parameters are valid!
        */
        switch (m_SampleFreq)
        {
            case     8000:
            case    16000:
            case    22050:
            case    44100:
                break;

            default:
                throw new InvalidParam("sampleFreq parameter must be 8000, 16000, 22050 or 44100!");
        }

        switch (m_ChannelCount)
        {
            case 1: chCfg = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                    break;

            case 2: chCfg = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                    break;

            default:
                    throw new InvalidParam("channels parameter must be 1 (mono) or 2 (stereo)!");
        }

        switch (m_BitsPerSample)
        {
            case 8:     audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                        break;

            case 16:    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                        break;

            default:
                        throw new InvalidParam("bitsPerSample parameter must be 8 or 16 bit!");

        }

        /*
        * A rough estimate as to the requested 
        * buffer size (or minimum required buffer size
        */
        minBufSize = AudioRecord.getMinBufferSize(
                        sampleFreq, chCfg,      audioFormat);

        // getMinBufferSize returns a negative error code if the platform rejects the combination,
        // so 0 or less means no recorder can be built.
        if (minBufSize <= 0)
        {
            throw new AudioRecorderException(
                    "An error occured while trying to get the minimum bufferSize!");
        }
        
        /*
        * Choose the maximum value of what the minimumBufferSize is and 
        * one second of audio.
        */
        m_BufferSize = Math.max( m_SampleFreq * m_ChannelCount * (m_BitsPerSample / 8), minBufSize);
        m_Recorder = new AudioRecord (MediaRecorder.AudioSource.MIC, m_SampleFreq,
                chCfg, audioFormat, m_BufferSize);

        m_State = State.READY;
    }

    /**
     * Blocks until the recorder fills the buffer, then appends what was read to the file. Write
     * errors are only printed, so the byte count is returned even when nothing reached the file.
     */
    public int readSamples()
    {
        int bytesRead;
        bytesRead = m_Recorder.read(m_AudioBuffer, 0, m_AudioBuffer.length);
        try {

            m_WaveWriter.writeSamples(m_AudioBuffer, bytesRead);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytesRead;
    }

    public boolean startRecording(String fileName) throws FileNotFoundException, IOException, AudioRecorderException
    {
        boolean success = true;

        // After stopRecording the recorder is released, so a stopped instance reports false too.
        if (   m_State != State.READY
            && m_State != State.STOPPED
            || m_Recorder == null)
                success = false;

        else {

            // a fifth of the buffer is retrieved every time
            m_AudioBuffer = new byte[m_BufferSize/5];

            // Checked after the buffer is allocated but before the file is created, so a bad
            // recorder never leaves a new WAV file behind.
            if (m_Recorder.getState() != AudioRecord.STATE_INITIALIZED)
            {
                m_State = State.ERROR;
                m_AudioBuffer = null;
                if (m_WaveWriter != null)
                    m_WaveWriter.closeFile();
                throw new AudioRecorderException("incorrect m_Recorder state: "
                        + m_Recorder.getState());
            }

            // The file is opened before recording starts, so no captured samples are lost waiting
            // for it.
            m_WaveWriter = new WaveWriter(m_SampleFreq, m_ChannelCount,
                                          m_BitsPerSample, fileName);
            m_Recorder.startRecording();
            m_State = State.RECORDING;
        }

        return success;
    }
    public boolean stopRecording() throws IOException
    {
        boolean success = true;

        // Returns false instead of throwing when not recording, so a repeated stop is harmless.
        if (m_State != State.RECORDING)
        {
            success = false;
        }
        else {
            m_Recorder.stop();
            // Drains one more buffer after stop so the tail of the recording reaches the file
            // before it is closed.
            m_UpdateListener.onPeriodicNotification(m_Recorder);
            try {
                m_WaveWriter.closeFile();
            } finally {
                m_State = State.STOPPED;

                // The native recorder is released here, even when closing the file fails, and the
                // field cleared, so this instance cannot capture again.
                m_Recorder.release();
                m_Recorder = null;
            }
        }

        return success;
    }
    
    /*
    * Exception
    */
    public class AudioRecorderException extends RuntimeException{

        public AudioRecorderException(String messageStr)
        {
            super(messageStr);
        }
    }

    public class InvalidParam extends AudioRecorderException {

        public InvalidParam(String messageStr)
        {
            super(messageStr);
        }
    }

    /*
    *   nested types
     */
    private enum State
    {
        UNINITIALIZED,
        READY,
        RECORDING,
        STOPPED,
        ERROR
    }
    /**
     * Reads one buffer and writes it, just as readSamples does. Errors are printed, not thrown.
     */
    class PositionListener implements AudioRecord.OnRecordPositionUpdateListener {

        @Override
        public void onMarkerReached(AudioRecord audioRecord) {
            // nothing to do here
        }

        @Override
        public void onPeriodicNotification(AudioRecord audioRecord) {
            int bytesRead;

            bytesRead = m_Recorder.read(m_AudioBuffer, 0, m_AudioBuffer.length);
            try {

                m_WaveWriter.writeSamples(m_AudioBuffer, bytesRead);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
};
