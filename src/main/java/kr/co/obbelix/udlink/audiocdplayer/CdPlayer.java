/*
 * Drives a CD drive through AtapiCommandBase commands to detect a disc, read its table of contents
 * and report track times and disc text. hasDisc and checkDisc sort the disc into the
 * dataTrackPresent, audioTrackPresent and discUnsupported flags, and checkDisc then calls loadToc.
 * loadToc reads the TOC on a worker thread, publishes toc and moves state to READ_DONE. The time
 * methods read toc through getTrackOffset, which gives 0 until the TOC is loaded, so callers
 * should wait for isTocReady.
 */
package kr.co.obbelix.udlink.audiocdplayer;

import java.nio.ByteBuffer;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.AtapiUtil;
import kr.co.obbelix.udlink.atapi.TableOfContents;
import kr.co.obbelix.udlink.atapi.TransferResult;

public class CdPlayer {
	AtapiCommandBase link;
	AtapiUtil timeConverter;
	/**
	 * Written by the loadToc worker and read on caller threads; it is set before state becomes
	 * READ_DONE, so a reader that sees READ_DONE also sees this TOC.
	 */
	volatile TableOfContents toc;
	byte tocData[] = null;
	byte trackInfoData[] = null;
	boolean dataTrackPresent = false;
	boolean audioTrackPresent = false;
	boolean discUnsupported = false;
	/**
	 * Set by findLastTrack during its walk; loadToc clears it first so a value from an earlier
	 * disc is not reused.
	 */
	boolean hasHiddenTracks = false;
	boolean commandSent = false;

	/**
	 * NONE before any load, START once loadToc launches its thread, and READ_DONE only after a
	 * successful TOC read; a failed read leaves START.
	 */
	enum PlayState { NONE, START, READ_DONE };

	public volatile PlayState state = PlayState.NONE;

	public CdPlayer(AtapiCommandBase stream) {
		link = stream;
		timeConverter = new AtapiUtil();
	}

	/**
	 * Subtracts the track's start frame from runningFrame and folds timeConverter's minutes and
	 * seconds into one count, e.g. 2 minutes and 15 seconds give 135.
	 */
	public int secondsFromTrackStart(int trackNumber, long runningFrame) {
		long trackFrame = getTrackOffset(trackNumber);
		long nextTrackFrame = getTrackOffset(trackNumber + 1);
		long runningFrameFromTrackStart = runningFrame - trackFrame;
		int minutes = timeConverter.getMinutes(runningFrameFromTrackStart);
		int seconds = minutes * 60
				+ timeConverter.getSeconds(runningFrameFromTrackStart);
		return seconds;
	}

	/**
	 * The length is the gap to the next track's offset; seconds under 10 get a leading zero, so 3
	 * minutes 7 seconds prints "3:07".
	 */
	public String formatTrackTime(int i) {
		long trackFrame = getTrackOffset(i);
		long nextTrackFrame = getTrackOffset(i + 1);
		long trackFrames = nextTrackFrame - trackFrame;

		int minutes = timeConverter.getMinutes(trackFrames);
		int seconds = timeConverter.getSeconds(trackFrames);

		if (seconds < 10) {
			return minutes + ":0" + seconds;
		} else {
			return minutes + ":" + seconds;
		}
	}

	public synchronized boolean isEjectRequested() {
		// True when byte 4 of the format capacity reply equals 1; synchronized so two polling
		// threads do not interleave this command.
		return link.readFormatCapacity((byte) 16).getData()[4] == 1;
	}

	public boolean checkDisc(boolean forcePopulate) {
		dataTrackPresent = false;
		audioTrackPresent = false;
		boolean populate = false;

		TransferResult tr = link.readToc();

		if (tr.getSuccess()) {
			byte[] data = tr.getData();

			data[5] &= 0xf;

			// After the mask, the accepted values 0–3 and 8–11 are exactly those with bit 0x4
			// clear; any other value, or a failed read, marks the disc unsupported and skips
			// loadToc.
			if ((data[5] >= 0 && data[5] <= 3)
					|| (data[5] >= 8 && data[5] <= 11)) {
				discUnsupported = false;
				populate = true;
			} else {
				discUnsupported = true;
			}
		} else {
			discUnsupported = true;
		}

		if (discUnsupported)
			dataTrackPresent = false;
		else if (populate)
			loadToc();

		return populate;
	}

	public int trackDurationSeconds(int trackNo) {
		long trackFrame = getTrackOffset(trackNo);
		long nextTrackFrame = getTrackOffset(trackNo + 1);
		long trackFrames = nextTrackFrame - trackFrame;

		int minutes = timeConverter.getMinutes(trackFrames);
		int seconds = minutes * 60 + timeConverter.getSeconds(trackFrames);
		return seconds;
	}

	public boolean isLoading() {
		return dataTrackPresent;
	}

	/**
	 * Sends set speed and inquiry twice, then takes the 8 bytes at offset 23 of the sub-channel
	 * reply as trimmed text, or an empty string if that read fails. A bad device type is only
	 * logged, so the method carries on. The speed is set to 0 at the end.
	 */
	public String getProductId(boolean drivePoweredUp) {
		// 첫 커맨드 전송여부
		commandSent = false;

		// Set speed 명령 전송
		link.sendSetSpeed((byte) 1, (byte) 0xff, (byte) 0xff, (byte) 0xff, drivePoweredUp);

		// Inquiry 명령 전송
		link.readInquiry();

		// Set speed 명령 다시 전송.
		link.sendSetSpeed((byte) 1, (byte) 0xff, (byte) 0xff, (byte) 0xff, drivePoweredUp);

		// 드라이브 온라인 체크
		byte[] data = link.readInquiry().getData();
		byte b = data[2];

		if(b != 0x05) {
			// 드라이브에 대한 정보를 읽을 수 없다면, 오프라인임.
			HLDS.logDebug("AudioPlayPreparation", "MediaLink Command failure");

		}

		// readSubChannel 전달
		TransferResult tr = link.readSubChannel();

		String title = "";
		if (tr.getSuccess()) {
			byte[] buf = new byte[8];
			byte[] albumCdText = tr.getData();
			for (int i = 0; i < buf.length; i++) {
				buf[i] = albumCdText[23 + i];
			}

			title = new String(buf);
		}

		link.setSpeed(0);
		return title.trim();
	}

	public boolean isNoDisc() {
		return audioTrackPresent;
	}

	public long getTrackOffset(int trackNo) {
		return toc != null ? toc.getFrame(trackNo) : 0;
	}

	/**
	 * Same command sequence as getProductId, but copies bytes 8 to 15 of the sub-channel reply.
	 */
	public String getVendorId(boolean drivePoweredUp) {
		
		commandSent = false;

		link.sendSetSpeed((byte) 1, (byte) 0xff, (byte) 0xff, (byte) 0xff, drivePoweredUp);

		link.readInquiry();

		link.sendSetSpeed((byte) 1, (byte) 0xff, (byte) 0xff, (byte) 0xff, drivePoweredUp);

		// CD ATAPI Device Type 체크 및 온라인/오프라인 판별
		byte[] data = link.readInquiry().getData();
		byte b = data[2];

		if(b != 0x05) {
			// 드라이브에 대한 정보를 읽을 수 없다면, 오프라인임.
			HLDS.logDebug("AudioPlayPreparation", "MediaLink Command failure");

		}

		// readSubChannel 전달
		TransferResult tr = link.readSubChannel();
		String artist = "";
		if (tr.getSuccess()) {
			byte[] buf = new byte[8];
			byte[] albumCdText = tr.getData();
			for (int i = 0; i < buf.length; i++) {
				buf[i] = albumCdText[8 + i];
			}

			artist = new String(buf);
		}

		link.setSpeed(0);
		return artist.trim();
	}

	/**
	 * Sends three test unit ready commands 10 ms apart, and only the third result counts. When the
	 * drive is not ready, bytes 2, 12 and 13 of the inquiry reply pick the flags. The first branch
	 * reads dataTrackPresent left by an earlier call and turns it into an unsupported disc.
	 * Returns the ready result, not the flags.
	 */
	public boolean hasDisc() {

		HLDS.logDebug("AudioPlayPreparation", "TURReady start");

		/*테스트 유닛 레디 3방*/
		try {
			link.testUnitReady();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		link.testUnitReady();

		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean isReady = link.testUnitReady();

		/*테스트 유닛 레디 끝*/

		if (isReady) {
			dataTrackPresent = false;
			audioTrackPresent = false;
		} else {
			byte[] data = link.readInquiry().getData();
			if (data[2] == 0x02 && data[12] == 0x3a
					&& (data[13] == 0x01 || data[13] == 0x02)) {
				audioTrackPresent = true;
				if (dataTrackPresent) {
					discUnsupported = true;
					dataTrackPresent = false;
				} else {
					discUnsupported = false;
				}
			} else if (data[2] == 2 && data[12] == 4 && data[13] == 1) {
				dataTrackPresent = true;
				discUnsupported = false;
				audioTrackPresent = false;
			} else if (data[2] == 2 && data[12] == 0x30 && data[13] == 0) {
				dataTrackPresent = false;
				discUnsupported = true;
				audioTrackPresent = false;
			} else {
				// An unmatched reply only clears dataTrackPresent; the other two flags keep their
				// earlier values.
				dataTrackPresent = false;
			}

		}

		return isReady;
	}

	public boolean isWrongDisc() {
		return discUnsupported;
	}

	public void reset() {
		commandSent = false;
	}

	public int getTrackCount() {
		// Returns the TOC's first track number, which findLastTrack uses as the lower bound of its
		// walk.
		return toc == null ? 0 : toc.getFirstTrack();
	}

	/**
	 * Walks down from the TOC's last track while track maxNo - 1 is not a data track and maxNo
	 * stays above the first track. E.g. first 1, last 12, with only track 9 a data track: 12, 11,
	 * 10, then it stops and returns 10 with hasHiddenTracks set. A null toc throws inside the try,
	 * and 0 is returned.
	 */
	public int findLastTrack() {
		int maxNo = 0;

		try {
			maxNo = toc.getLastTrack();

			while (maxNo > getTrackCount() && !toc.isDataTrack(maxNo - 1)) {
				maxNo--;
				hasHiddenTracks = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return maxNo;
	}

	public String getTocDump() {
		return toc == null ? null : toc.listFrames();
	}

	public String formatTotalTime() {
		long firstFrame = getTrackOffset(0);
		long lastFrame = getTrackOffset(findLastTrack());
		long totalFrames = lastFrame - firstFrame;

		int minutes = timeConverter.getMinutes(totalFrames);
		int seconds = timeConverter.getSeconds(totalFrames);

		if (seconds < 10) {
			return minutes + ":0" + seconds;
		} else {
			return minutes + ":" + seconds;
		}
	}

	public void loadToc() {
		HLDS.logDebug("AudioPlayPreparation", "toc state : start");
		state = PlayState.START;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[4];

				//테스트 유닛 레디 5방
				link.testUnitReady();
				link.testUnitReady();
				link.testUnitReady();
				link.testUnitReady();
				link.testUnitReady();
				//테스트 유닛 레디 끝

				TransferResult tr = link.readToc();
				if (tr.getSuccess()) {
					tocData = tr.getData();
					// Assigned before state becomes READ_DONE, so threads polling isTocReady find
					// it set.
					toc = new TableOfContents(tocData);

					hasHiddenTracks = false;
					int lastTrack = findLastTrack();

					// Patches the end offset. It reads 32 bytes of track info for lastTrack and
					// takes bytes 24–27 as a big-endian frame count (00 00 10 00 gives 4096).
					// lastTrack's frame then becomes the previous track's frame plus that count. A
					// failed read leaves the frames unchanged.
					if (hasHiddenTracks) {
						TransferResult tr2 = link.sendReadLba((byte) 1, lastTrack,
								32);

						if (tr2.getSuccess()) {
							trackInfoData = tr2.getData();

							for (int i = 0; i < 4; i++) {
								buf[i] = trackInfoData[24 + i];
							}

							long frames = ByteBuffer.wrap(buf).getInt();
							toc.setFrame(lastTrack,
									toc.getFrame(lastTrack - 1) + frames);
						}

					}
					HLDS.logDebug("AudioPlayPreparation", "toc state : read_done, last track number"+lastTrack);
					state = PlayState.READ_DONE;
				}

				// Runs whether or not the TOC read succeeded, with the same arguments as release.
				link.setDiscSpeed(timeConverter.signatureHigh,
						timeConverter.signatureHigh);
			}
		});
		t.start();

	}

	public boolean isTocReady() {
		return state == PlayState.READ_DONE;
	}

	public boolean isKnownDrive() {
		return commandSent;
	}

	public void stop() {
		link.setSpeed(1);
	}

	public void release() {
		link.setDiscSpeed(timeConverter.signatureHigh,
				timeConverter.signatureHigh);
	}

}
