package zenrofen.jl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Reads PCM WAV files. The constructor leaves the file positioned at the first sample, and reads
 * then continue sequentially from there.
 */
public class WaveReader {


    /*
    * CONSTANTS
    * */
    private static final int RIFF_TAG   = 0x52494646;   // 'RIFF'
    private static final int FMT_TAG    = 0x666d7420;   // 'fmt '
    private static final int DATA_TAG   = 0x64617461;   // 'data'
    private static final int WAVE_TAG   = 0x57415645;   // 'WAVE'
    private static final int RIFF_CHUNK_LENGTH = 12;    // this chunk consists of 12 bytes!

    /*
    * DATA MEMBERS
    * */
    private RandomAccessFile    m_InFile                = null;
    private long                m_SampleDataOffset      = 0L;

    // represents the offset in number of samples (frames, as in seekSample) from sample 0
    private int                 m_SampleOffset          = 0;

    private int                 m_SampleCount;          // number of samples in file (per channel)
    private int                 m_SampleDataLen;        // number of bytes for Data!
    private int                 m_ChannelCount;         // number of channels
    private int                 m_BitsPerSample;        // number of bits per sample
    private int                 m_AudioFormat;          // audioformat (only PCM supported yet)
    private int                 m_SampleFreq;           // samplinfrequency
    private int                 m_BlockAlign;           // bytes one sample takes (including all channels
    private int                 m_ByteRate;             // bytes per second
    private State               m_State = State.ERROR;  // represents the current state of this class

    /*
    *   CONSTRUCTOR
    * */
    public  WaveReader (String filename) throws FileNotFoundException, IOException
    {
        m_InFile = new RandomAccessFile(filename, "r");

        // A chunk consisting of 12 bytes will tell whether it is a valid WAV
        ByteBuffer chunk = ByteBuffer.allocate(RIFF_CHUNK_LENGTH);
        m_InFile.getChannel().read(chunk);

        ((Buffer) chunk).position(0);
        chunk.order(ByteOrder.BIG_ENDIAN);  // RIFF identifiere ist Big Endian

        if (chunk.getInt() != RIFF_TAG)
        {
            throw new WaveReaderException("RIFF hdr not found!");
        }
        chunk.order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field is skipped; the chunk walk relies on chunk lengths instead.
        chunk.getInt();                     // dieser Wert interessiert uns nicht, brauchen wir auch nicht!

        chunk.order(ByteOrder.BIG_ENDIAN);
        if (chunk.getInt() != WAVE_TAG)
        {
            throw new WaveReaderException("WAVE hdr not found!");
        }

        // If the walk finds no data chunk, the state stays ERROR, the file is closed and all reads
        // return -1.
        if (getChunks()) {
            m_State = State.FILE_OPEN;
        } else {
            m_InFile.close();
        }
    }

    /*
    * PRIVATE METHODS
    * */
    private boolean getChunks() throws IOException
    {
        ByteBuffer chunk    = ByteBuffer.allocate(8);

        // brauchen Channel um festzustellen, ob Reichweite überschritten wird
        FileChannel fc = m_InFile.getChannel();
        int bytesRead;

        try {

            // The walk stops once fewer than 8 header bytes remain, that is, at end of file.
            while (((bytesRead = fc.read(chunk)) == chunk.capacity()))
            {
                int chkLength;
                int chkTag;
                ((Buffer) chunk).position(0);
                chunk.order(ByteOrder.BIG_ENDIAN);

                chkTag = chunk.getInt();
                chunk.order(ByteOrder.LITTLE_ENDIAN);
                chkLength = chunk.getInt();

                // Jetzt chunk
                if (chkTag == FMT_TAG) {

                    // Only the first 16 bytes are parsed. Any extension bytes are consumed by the
                    // read, so the file position lands on the next chunk.
                    ByteBuffer _fmt_chunk = ByteBuffer.allocate(chkLength);
                    fc.read(_fmt_chunk);
                    ((Buffer) _fmt_chunk).position(0);
                    _fmt_chunk.order(ByteOrder.LITTLE_ENDIAN);

                    m_AudioFormat = _fmt_chunk.getShort();
                    m_ChannelCount = _fmt_chunk.getShort();
                    m_SampleFreq = _fmt_chunk.getInt();
                    m_ByteRate = _fmt_chunk.getInt();
                    m_BlockAlign = _fmt_chunk.getShort();
                    m_BitsPerSample = _fmt_chunk.getShort();

                    if (m_AudioFormat != 1) {
                        // Any format code other than 1 (PCM) is rejected.
                        throw new WaveReaderException("Currently only PCM samples are supported!");
                    }
                } else if (chkTag == DATA_TAG) {

                    // Hurra, data chunk gefunden, Dateizeiger genau da wo die Daten anfangen.
                    // speichern!
                    m_SampleDataLen = chkLength;
                    // Requires the fmt chunk to come earlier, otherwise this divides by zero.
                    // Example: 176400 bytes, stereo 16-bit -> 44100 frames.
                    m_SampleCount   = m_SampleDataLen/(m_ChannelCount * (m_BitsPerSample/8));
                    m_SampleDataOffset = m_InFile.getFilePointer();
                    return true;
                } else {

                    // Skips unknown chunks by their declared length and the pad byte of an odd one.
                    m_InFile.seek(m_InFile.getFilePointer() + chkLength + (chkLength & 1));
                }

                ((Buffer) chunk).position(0);
            }

        } catch (BufferUnderflowException e)
        {
            // Raised when a truncated fmt chunk leaves fewer bytes than the fields read above.
            throw new WaveReaderException("Can't find fmt and data chunks, invalid WAVE file format!");
        }

        return false;
    }
    public boolean closeFile() throws IOException
    {
        boolean ret = true;

        if (m_State != State.FILE_OPEN){
            ret = false;
        }
        else {

            m_InFile.close();
            m_State = State.FILE_CLOSED;
        }

        return ret;
    }


    /*
    * GETTER
    * */
    public int getBitsPerSample(){  return m_BitsPerSample;             }
    public int getChannelCount(){   return m_ChannelCount;              }
    /**
     * Multiplies in long so large files do not overflow int, e.g. 3,000,000 * 1000.
     */
    public int getDuration(){       return (int) (((long) m_SampleCount*1000)/m_SampleFreq); }
    public int getSampleCount(){    return m_SampleCount;               }
    public int getSampleDataLen(){  return m_SampleDataLen/m_ChannelCount;      }
    public int getSampleFreq(){     return m_SampleFreq;                }
    /*
    * PUBLIC METHODS
    * */

    // return number of read values or -1 if it wasnt successfull
    public int  readSamples(float[] buf, int off, int count) throws IOException
    {
        int readCount = -1;

        if (m_State != State.FILE_OPEN) {
            return -1;
        }

        ByteBuffer smplChunk = ByteBuffer.allocate((m_BitsPerSample/8)*count);
        int bytesRead = m_InFile.getChannel().read(smplChunk);

        ((Buffer) smplChunk).position(0);
        smplChunk.order(ByteOrder.LITTLE_ENDIAN);        // PCM Wave ist Little Endian!

        readCount = bytesRead/(m_BitsPerSample/8);
        if (m_BitsPerSample == 8) {

            // Values are written starting at buf[off]; buf must have room for off + count entries.
            // 8-bit samples are unsigned around 128.
            for (int i=off; i<off+readCount;i++){

                buf[i] = ((smplChunk.get() & 0xff) - 128)/127.0f;
            }
        }
        else if (m_BitsPerSample == 16)
        {
            for (int i=off;i<off+readCount;i++)
            {
                buf[i] = smplChunk.getShort()/32767.0f;
            }
        }

        m_SampleOffset+=readCount/m_ChannelCount;
        return readCount;
    }
    /**
     * Fills exactly count values, wrapping to sample 0 when the data runs out, so a short file is
     * repeated. Returns -1 when the file is not open or holds no samples.
     */
    public int  readSamplesLoop(float[] buf, int count) throws IOException
    {
        if (m_State != State.FILE_OPEN || m_SampleCount == 0)
            return -1;

        // Counts values, as count does: frames left times channels.
        int remainingSamples = (m_SampleCount - m_SampleOffset) * m_ChannelCount;
        int totalRead = 0;

        while (totalRead != count) {
            if (remainingSamples >= (count - totalRead))
            {
                totalRead += readSamples(buf, totalRead, count-totalRead);
            }
            else
            {
                totalRead += readSamples(buf, totalRead, remainingSamples);
                seekSample(0);
            }

            remainingSamples = (m_SampleCount - m_SampleOffset) * m_ChannelCount;
        }

        return  totalRead;
    }
    public int  seekSample(int sample) throws IOException
    {
        int origPos = m_SampleOffset;

        if (m_State != State.FILE_OPEN)
            return -1;

        // The position is in frames: BlockAlign covers one sample of every channel.
        m_InFile.seek(m_SampleDataOffset+m_BlockAlign*sample);
        m_SampleOffset = sample;
        return origPos;
    }

    /**
     * Exception for invalid or unsupported wave files
     */
    public class WaveReaderException extends RuntimeException {

        public WaveReaderException(String messageStr)
        {
            super(messageStr);
        }
    }

    private enum State
    {

        ERROR,
        FILE_OPEN,
        FILE_CLOSED
    }
};
