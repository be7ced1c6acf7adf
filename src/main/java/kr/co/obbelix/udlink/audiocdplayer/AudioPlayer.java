package kr.co.obbelix.udlink.audiocdplayer;

import android.media.AudioTrack;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.TransferResult;

/**
 * Feeds CD audio into an AudioTrack in blocks of 16 sectors. position is the address of the next
 * sector to read.
 */
public class AudioPlayer {

	AtapiCommandBase reader = null;
	/**
	 * 16 sectors of 2352 bytes each, which is 37632 bytes.
	 */
	private int bufferSize = 2352 * 16;
	private long position = 0;

	public long getPosition() {
		return position;
	}
	
	public void selectTrack(int speed){

		if (reader != null) {
			reader.setSpeed(speed);
		}
	}

	public void setPosition(long p) {
		position = p;
	}

	public void setReader(AtapiCommandBase cmdBase) {

		position = 0;
		reader = cmdBase;
	}

	private AudioTrack track;

	public void startPlayback(AudioTrack atrack) {
		track = atrack;

		// The first block is read and written to the track. position advances only if one of
		// the three attempts succeeds.
		TransferResult tr = reader.readCdSector(position, 16);
		if (!tr.getSuccess()) {
			HLDS.logDebug("AudioPlay", "initBuffering error");
			// retry twice before giving up
			boolean recovered = false;
			for (int i = 0; i < 2; i++) {
				TransferResult tr2 = reader.readCdSector(position, 16);
				if (tr2.getSuccess()) {
					track.write(tr2.getData(), 0, bufferSize);
					recovered = true;
					break;
				}

			}
			if (!recovered) {
				return;
			}
		} else {
			track.write(tr.getData(), 0, bufferSize);
		}

		position += 16;

	}

	public boolean writeNextBlock() {

		try {
			byte[] buf = new byte[bufferSize];

			TransferResult tr = reader.readCdSector(position, 16);

			if (tr.getSuccess()) {
				buf = tr.getData();

				// Advanced before the write, which blocks while the track's buffer is full, so a
				// seek made meanwhile is not moved on by 16 sectors. A failed read leaves position
				// unchanged, so the next call retries the same sectors.
				position += 16;
				track.write(buf, 0, buf.length);
			}
			return tr.getSuccess();
		} catch (Exception e) {
			HLDS.onError(e);
		} catch (Error ee) {
			ee.printStackTrace();
		}
		return false;
	}

}
