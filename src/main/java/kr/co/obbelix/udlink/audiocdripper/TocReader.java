package kr.co.obbelix.udlink.audiocdripper;

import java.nio.ByteBuffer;

import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.AtapiUtil;
import kr.co.obbelix.udlink.atapi.TableOfContents;
import kr.co.obbelix.udlink.atapi.TransferResult;

/**
 * 오디오 CD의 TOC(Table Of Contents, 트랙 정보) 읽기를 담당하는 클래스
 */
public class TocReader {
	/** 대상 오디오 CD */
	AtapiCommandBase cdDevice;

	/** 디스크의 TOC 정보 */
	TableOfContents toc;
	/** TOC 정보 Raw 데이터 */
	byte[] tocData = null;

	/** 섹터 정보의 Raw 데이터 */
	byte[] sectorData = null;

	/** 마지막 데이터 트랙을 잘라낸 경우 true */
	boolean trimmed = false;

	/** TOC read 시 유용한 상수 모음 객체 */
	AtapiUtil constants;

	/**
	 * 생성자
	 * 
	 * @param cdDevice
	 *          대상 오디오 CD
	 */
	public TocReader(AtapiCommandBase cdDevice) {
		this.cdDevice = cdDevice;
		this.constants = new AtapiUtil();
	}

	/**
	 * 첫 번째 트랙 번호 반환
	 * 
	 * @return 첫 번째 트랙 번호
	 */
	public int getFirstSector() {
		return toc.getFirstTrack();
	}

	/**
	 * 지정된 트랙의 섹터 번호 반환
	 * 
	 * @param track
	 *          섹터 번호를 획득할 트랙 번호
	 * @return 지정된 트랙의 섹터 번호
	 */
	public long getSectorAddress(int track) {
		return toc.getFrame(track);
	}

	/**
	 * 마지막 섹터를 찾음
	 * 
	 * @return 마지막 섹터 번호
	 */
	public int findLastSector() {
		// 마지막 트랙이 데이터 트랙일 경우를 대비함
		int lastTrack = toc.getLastTrack();
		// Moves lastTrack down until the track before it is a data track or the first track is
		// reached. Any step sets trimmed.
		while ((lastTrack > getFirstSector()) && (!toc.isDataTrack(lastTrack - 1))) {
			lastTrack--;
			this.trimmed = true;
		}

		return lastTrack;
	}

	/**
	 * 디스크의 TOC 정보를 읽음
	 */
	public void readToc() {
		byte[] bytResult = new byte[4];

		// 초기화 확인
		{
			// testUnitReady is sent five times before the TOC read, and the results are ignored.
			this.cdDevice.testUnitReady();
			this.cdDevice.testUnitReady();
			this.cdDevice.testUnitReady();
			this.cdDevice.testUnitReady();
			this.cdDevice.testUnitReady();
		}

		TransferResult retDta = this.cdDevice.readToc();
		if (retDta.getSuccess()) {
			this.tocData = retDta.getData();
			this.toc = new TableOfContents(this.tocData);

			// 마지막 트랙이 데이터 트랙일 경우를 대비함
			int last = findLastSector();

			// Trimming 계산
			if (this.trimmed) {
				// Only when tracks were trimmed. Bytes 24..27 of the reply are read as a
				// big-endian int, so 00 00 01 00 gives 256, and added to the previous track's
				// frame to give the new frame of track last.
				TransferResult retBuf = cdDevice.sendReadLba((byte) 1, last, 32);
				if (retBuf.getSuccess()) {
					this.sectorData = retBuf.getData();
					for (int i = 0; i < 4; i++)
						bytResult[i] = this.sectorData[(i + 24)];

					long length = ByteBuffer.wrap(bytResult).getInt();

					int trimmedend = last - 1;
					toc.setFrame(last, toc.getFrame(trimmedend) + length);
				}
			}
		}

		// The disc speed is set whether or not the TOC read succeeded.
		int rotation = this.constants.signatureMid;

		cdDevice.setDiscSpeed(rotation, rotation);
	}

	/**
	 * TOC를 읽은 여부 반환
	 * 
	 * @return TOC를 읽은 경우 true, 아니면 false
	 */
	public boolean isLoaded() {
		// True only after a successful readToc.
		return toc != null;
	}
}
