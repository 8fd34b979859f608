package zenrofen.jl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WaveWriter
{
	private static final int RIFF_TAG = 0x52494646;// "RIFF"
	private static final int WAVE_TAG = 0x57415645;// "WAVE"
	private static final int DATA_TAG = 0x64617461;// "data"
	private static final int FMT_TAG = 0x666d7420;// "fmt "

	private static final int HEADERS_LENGTH = 44;
	private enum State {ERROR, FILE_OPEN, FILE_CLOSED};

	@SuppressWarnings("serial")
	public class WaveWriterException extends RuntimeException {
		public WaveWriterException(String msg) {
			super(msg);
		}
	}

	@SuppressWarnings("serial")
	public class InvalidParam extends WaveWriterException {
		public InvalidParam(String msg) {
			super(msg);
		}
	}

	/**
	 * Only a constructor that passes checkParams sets FILE_OPEN, and only closeFile sets
	 * FILE_CLOSED; writes and close return false in any other state.
	 */
	private State m_State = State.ERROR;

	private int m_SampleFreq;
	private int m_ChannelCount;
	private int m_BitsPerSample;

	private RandomAccessFile m_OutFile;
	private int m_TotalBytesWritten;

	public WaveWriter(int sampleFreq, int channelCount, int bitsPerSample, String fileName)
	throws InvalidParam, FileNotFoundException, IOException
	{
		m_SampleFreq = sampleFreq;
		m_ChannelCount = channelCount;
		m_BitsPerSample = bitsPerSample;

		if (checkParams()) {
			m_OutFile = new RandomAccessFile(fileName, "rw");
			m_OutFile.setLength(0);
			// Skip the 44-byte header slot so samples start at their final offset; the header is
			// written at close, once the data length is known.
			m_OutFile.seek(HEADERS_LENGTH);
			m_TotalBytesWritten = 0;
			m_State = State.FILE_OPEN;
		}
	}

	/**
	 * Either throws InvalidParam or returns true, so the constructor never opens the file with
	 * rejected parameters.
	 */
	private boolean checkParams() throws InvalidParam
	{
		switch (m_SampleFreq) {
			case 8000:
			case 16000:
			case 22050:
			case 44100:
				break;

			default:
				throw new InvalidParam("sampleFreq parameter must be 8000, 22050 or 44100!");
		}

		switch (m_ChannelCount) {
			case 1:
			case 2:
				break;

			default:
				throw new InvalidParam("channelCount parameter must be 1 (mono) or 2 (stereo)!");
		}

		switch (m_BitsPerSample) {
			case 8:
			case 16:
				break;

			default:
				throw new InvalidParam("bitsPerSample parameter must be 8 or 16 bit!");
		}

		return true;
	}

	public boolean closeFile() throws IOException
	{
		boolean success = false;

		if (m_State == State.FILE_OPEN) {
			// First, write headers
			m_OutFile.seek(0);
			ByteBuffer buffer = ByteBuffer.allocate(HEADERS_LENGTH);
			// Tags go out big-endian so their ASCII bytes land in reading order, while numeric
			// fields switch to little-endian as WAV requires.
			buffer.order(ByteOrder.BIG_ENDIAN);

			// Write "RIFF" string
			buffer.putInt(RIFF_TAG);

			// Write file length minus RIFF and FILE_LENGTH headers
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// The RIFF size excludes the 8 bytes of the "RIFF" tag and this field, e.g. 1000 data
			// bytes give 1000 + 44 - 8 = 1036.
			buffer.putInt(m_TotalBytesWritten + HEADERS_LENGTH - 8);

			// Write "WAVE" string
			buffer.order(ByteOrder.BIG_ENDIAN);
			buffer.putInt(WAVE_TAG);

			// Write "fmt " chunk descriptor (uncompressed byte array)
			buffer.order(ByteOrder.BIG_ENDIAN);
			buffer.putInt(FMT_TAG);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// The PCM fmt chunk body is 16 bytes.
			buffer.putInt(16);

			// Write other format header
			buffer.putShort((short) 1);									// compression code, "1" for PCM
			buffer.putShort((short) m_ChannelCount);					// channels
			buffer.putInt(m_SampleFreq);								// samplefreq
			// For example, 44100 Hz stereo 16-bit gives 44100 * 2 * 2 = 176400 bytes per second.
			buffer.putInt(m_SampleFreq * m_ChannelCount * (m_BitsPerSample / 8)); // bytes per second (avg)
			// Bytes per frame, e.g. 2 channels * 2 bytes = 4.
			buffer.putShort((short)(m_ChannelCount * (m_BitsPerSample / 8)));		// block align
			buffer.putShort((short) m_BitsPerSample);					// bits per sample

			// Write "data" string
			buffer.order(ByteOrder.BIG_ENDIAN);
			buffer.putInt(DATA_TAG);

			// Write remaining data length
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(m_TotalBytesWritten);

			// Write header buffer at top of file
			((Buffer) buffer).position(0);
			m_OutFile.getChannel().write(buffer);


			// Then close the file
			m_OutFile.close();
			m_State = State.FILE_CLOSED;
			success = true;
		}

		return success;
	}


	// Write an int8 RAW samples buffer to file
	public boolean writeSamples(byte[] data, int length) throws IOException
	{
		boolean success = false;

		if (m_State == State.FILE_OPEN) {
			m_OutFile.write(data, 0, length);
			// This running total sets both size fields in the header.
			m_TotalBytesWritten += length;
			success = true;
		}

		return success;
	}


	// Convert a float buffer to raw int samples and write it to file
	public boolean writeSamples(float[] data, int length) throws IOException
	{
		boolean success = false;

		if (m_State == State.FILE_OPEN) {
			ByteBuffer byteArray;

			if (m_BitsPerSample == 8) {
				byteArray = ByteBuffer.allocate(length);

				// 8-bits samples are unsigned, scaled to the range [1(min), 255(max)] around 128
				for (int i=0; i<length; i++)
					byteArray.put((byte)(127.0*data[i] + 128));

			} else if (m_BitsPerSample == 16) {
				// Two bytes per sample; length counts individual samples, not frames.
				byteArray = ByteBuffer.allocate(length*2);
				byteArray.order(ByteOrder.LITTLE_ENDIAN);

				// 16-bits samples are in the range [-32767(min), 32767(max)]
				for (int i=0; i<length; i++)
					byteArray.putShort((short)(32767.0*data[i]));

			} else {
				throw new WaveWriterException("Writing of anything other than 8 or 16 bits samples is not supported!");
			}

			// The capacity is exactly length or 2 * length, so the whole buffer is written.
			success = writeSamples(byteArray.array(), byteArray.capacity());
		}

		return success;
	}
}
