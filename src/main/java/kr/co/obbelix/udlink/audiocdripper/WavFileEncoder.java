package kr.co.obbelix.udlink.audiocdripper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.audiocdplayer.CdPlayer;

/**
 * PCM 데이터를 WAV 파일로 변환하는 클래스
 */
public class WavFileEncoder extends PcmEncoder {	
	/**
	 * Handler 설정
	 * 
	 * @param handler
	 *            트랙 변환 시에 상태 정보를 전달하기 위한 핸들러
	 */
	public WavFileEncoder(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 변환에 필요한 정보 설정<br>
	 * 			- 리스너 핸들러 설정<br>
	 *		 	- 결과 파일 이름/경로 설정<br> 
	 *		   - 실행하고 있는 activity 지정
	 *		   - 실행하고 있는 cdPlayer 지정
	 * 
	 * @param handler
	 *          전달받은 핸들러
	 * @param outputName
	 *          결과 파일 이름, 경로
	 * @param context
	 *          호출한 Activity
	 * @param cdPlayer
	 *          현재 실행 중인 CdPlayer 객체
	 */
	public WavFileEncoder(Handler handler, String outputName, Context context,
			CdPlayer cdPlayer) {
		this.handler = handler;
		this.outputName = outputName;
		this.context = context;
		this.cdPlayer = cdPlayer;
	}

	/**
	 * PCM 파일 앞에 WAV 헤더를 붙여 저장한 뒤 대상 스트림으로 복사
	 */
	@Override
	protected void encodeFile(File src, String mp3NaiveName, OutputStream os,
			boolean clearTitle) {
		if (handler != null) {
			// Status codes: 6 at start, 7 with the source length in arg2, 9 after the WAV is
			// written, 12 at the end even after an exception (arg1 1 when the track failed).
			handler.sendEmptyMessage(6);
		}

		// Output is mp3NaiveName + ".wav". An existing file of that name is replaced.
		File wavNaivePath = new File(mp3NaiveName + ".wav");

		if(handler != null)
		{
        Message message = Message.obtain(handler, 7,
              0, (int)src.length());
     	       message.sendToTarget();				  
		}
		int size = (int) src.length();
		// The header declares 16-bit stereo 44100 Hz PCM with the source byte length as the data
		// size.
		WaveHeader hdr = new WaveHeader(WaveHeader.FORMAT_PCM, (short) 2, 44100, (short) 16, size);

		FileInputStream in = null;
		FileOutputStream os2 = null;
		try {
			in = new FileInputStream(src);

			os2 = new FileOutputStream(wavNaivePath, false);
			hdr.writeTo(os2);
			
			byte[] buf = new byte[40*1024];
			int read = 0;
			while((read = in.read(buf)) != -1) {
				os2.write(buf, 0, read);
				HLDS.logDebug("PcmToWavEncoder", "wav read " + read);
				
				// Cancel deletes the partial WAV and leaves the copy loop.
				if (cancelled) {
					break;
				}
			}
			
			// The source PCM file is deleted once the loop ends, including after cancel.
			src.delete();
			if (cancelled) {
				os2.close();
				wavNaivePath.delete();
				if (os != null) os.close();
			} else {
				if (handler != null) {
					handler.sendEmptyMessage(9);
				}
				this.copyToStream(wavNaivePath.getAbsolutePath(), os, clearTitle);
			}
			
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (os2 != null) {
					os2.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (handler != null) {
			Message.obtain(handler, 12, failed ? 1 : 0, 0).sendToTarget();
		}
	}
	
	class WaveHeader {
		public final static short FORMAT_PCM = 1; // Wave format
		private short format;
		private short numChannels;
		private int sampleRate;
		private short bitsPerSample;
		private int numBytes;

		public WaveHeader(short format, short numChannels, int sampleRate,
				short bitsPerSample, int numBytes) {

			this.format = format; 
			this.sampleRate = sampleRate;
			this.numChannels = numChannels;
			this.bitsPerSample = bitsPerSample;
			this.numBytes = numBytes;
		}

		private void writeInt(final OutputStream output, final int value)
				throws IOException {
			// Little-endian, lowest byte first. OutputStream.write keeps only the low 8 bits, so
			// 44100 (0xAC44) is written as 44 AC 00 00.
			output.write(value >> 0);
			output.write(value >> 8);
			output.write(value >> 16);
			output.write(value >> 24);
		}

		private void writeString(final OutputStream output, final String value)
				throws IOException {
			for (int i = 0; i < value.length(); i++) {
				// Each char is written as one byte, so only ASCII tags come out intact.
				output.write(value.charAt(i));
			}
		}

		private void writeShort(final OutputStream output, final short value)
				throws IOException {
			output.write(value >> 0);
			output.write(value >> 8);
		}

		/**
		 * Write the header in the given output stream.
		 * 
		 * @return the number of written bytes
		 * @throws IOException
		 */
		public int writeTo(final OutputStream output) throws IOException {
			writeString(output, "RIFF");
			// RIFF size is the file length minus the 8 bytes of "RIFF" and this field: 44 - 8 +
			// data = 36 + numBytes.
			writeInt(output, 36 + this.numBytes);
			writeString(output, "WAVE");
			writeString(output, "fmt ");
			// The fmt chunk body is 16 bytes for PCM.
			writeInt(output, 16);
			writeShort(output, this.format);
			writeShort(output, this.numChannels);
			writeInt(output, this.sampleRate);
			// Byte rate: 2 * 44100 * 16 / 8 = 176400.
			writeInt(output, this.numChannels * this.sampleRate
					* this.bitsPerSample / 8);
			// Block align: 2 * 16 / 8 = 4 bytes per sample frame.
			writeShort(output, (short) (this.numChannels * this.bitsPerSample / 8));
			writeShort(output, this.bitsPerSample);
			writeString(output, "data");
			writeInt(output, this.numBytes);
			// Always 44: 12 bytes of RIFF header, 24 of fmt chunk and 8 of data chunk header.
			return 44;
		}

		@Override
		public String toString() {
			return String
					.format(
							"WaveHeader format=%d numChannels=%d sampleRate=%d bitsPerSample=%d numBytes=%d",
							this.format, this.numChannels, this.sampleRate,
							this.bitsPerSample, this.numBytes);
		}
	}

	@Override
	void runEncoder(String src, String dest) {
		
	}

	@Override
	String getFileExtension() {
		return null;
	}
}
