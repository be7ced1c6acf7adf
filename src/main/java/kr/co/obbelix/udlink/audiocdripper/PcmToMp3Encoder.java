/*
 * Encodes a track to MP3 through a native library loaded when the class is initialised. The base
 * class does the WAV conversion, tagging and delivery, and this class supplies the extension and
 * the native call.
 */
package kr.co.obbelix.udlink.audiocdripper;

import android.content.Context;
import android.os.Handler;

import kr.co.obbelix.udlink.audiocdplayer.CdPlayer;
import kr.co.obbelix.udlink.media.TrackInfo;

public class PcmToMp3Encoder extends PcmEncoder {
	
	static {
		System.loadLibrary("mp3Encoding");
	}

	int bitrate;
	
	public PcmToMp3Encoder(Handler handler, String outputName, int quality, TrackInfo trackInfo, Context context, CdPlayer cdPlayer) {
		super();
		this.handler = handler;
		this.outputName = outputName;
		// Quality is given in thousands, so 192 becomes 192000 for the native encoder.
		this.bitrate = quality * 1000;
		this.trackInfo = trackInfo;
		this.context = context;
		this.cdPlayer = cdPlayer;
	}
	
	private native int nativeStartMp3Encoding(String srcPath, String destPath, int bitrate);

	@Override
	String getFileExtension() {
		return "mp3";
	}

	@Override
	void runEncoder(String wavPath, String destPath) {
		// The native encoder returns 0 on success; anything else marks the track failed.
		if (nativeStartMp3Encoding(wavPath, destPath, bitrate) != 0)
			failed = true;
	}

}
