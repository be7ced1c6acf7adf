/*
 * Converts an audio file to PCM through the native pcmEncoding library and streams the result into
 * a file. encodeToFile opens the output, runs the native encoder with the source path and a
 * 30000-byte buffer, and closes the file when the native call returns.
 */
package kr.co.obbelix.udlink.audioburner;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.obbelix.udlink.HLDS;

public class AudioPcmEncoder {

	
	static {
		System.loadLibrary("pcmEncoding");	
	}
	
	private  native int nativeStartPcmEncoding(String path, byte[] pcmData);

	FileOutputStream os;
	File f;
	public AudioPcmEncoder(Handler handler){
		
	}
	
	
	public void encodeToFile(String audioSrcPath, String optPath) {

		f = new File(optPath);
		try {
			os = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// the native encoder hands its output back through savePcmData
		nativeStartPcmEncoding(audioSrcPath, new byte[30000]);

		try {
			HLDS.logDebug("AudioPcmEncoder", "FILE CLOSE");
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * Writes the first chunkLen bytes of data. It works only while encodeToFile holds os open.
	 */
	public void savePcmData(byte[] data, int chunkLen){
		
		try {
			os.write(data, 0, chunkLen);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
