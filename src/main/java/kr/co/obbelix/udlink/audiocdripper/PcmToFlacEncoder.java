/*
 * Encodes a track to FLAC through a native library loaded when the class is initialised. The base
 * class does the WAV conversion, tagging and delivery, and this class supplies the extension and
 * the native call.
 */
package kr.co.obbelix.udlink.audiocdripper;

import android.content.Context;
import android.os.Handler;

import kr.co.obbelix.udlink.audiocdplayer.CdPlayer;
import kr.co.obbelix.udlink.media.TrackInfo;

public class PcmToFlacEncoder extends PcmEncoder {
	
	static {
		System.loadLibrary("flacEncoding");
	}

	int bitrate;
	
	/**
	 * bitrate goes to the native encoder unchanged, whereas the MP3 and M4A encoders multiply
	 * their quality by 1000.
	 */
	public PcmToFlacEncoder(Handler handler, String outputName, int bitrate, TrackInfo trackInfo, Context context, CdPlayer cdPlayer) {
		super();
		this.handler = handler;
		this.outputName = outputName;
		this.bitrate = bitrate;
		this.trackInfo = trackInfo;
		this.context = context;
		this.cdPlayer = cdPlayer;
	}
	
	private native int nativeStartFlacEncoding(String srcPath, String destPath,
			int bitrate);

	@Override
	String getFileExtension() {
		return "flac";
	}

	@Override
	void runEncoder(String wavPath, String destPath) {
			// The native encoder returns 0 on success; anything else marks the track failed.
			if (nativeStartFlacEncoding(wavPath,
					destPath, bitrate) != 0)
				failed = true;
	}

}
