package kr.co.obbelix.udlink.audiocdripper;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.AtapiUtil;
import kr.co.obbelix.udlink.atapi.TransferResult;
import kr.co.obbelix.udlink.atapi.Track;

/**
 * 트랙의 오디오 내용을 파일로 저장하는 스레드
 */
public class RipThread extends Thread {
	/** View 와 메시지 교환을 위한 Handler */
	Handler handler;

	/** 스레드를 멈추기 위한 flag */
	public volatile boolean cancelled = false;

	/** 작업이 진행 중임을 나타내는 flag */
	private boolean running = false;

	/** 대상 오디오 CD */
	AtapiCommandBase cdDevice;

	/** 트랙 저장 대상 디렉토리 */
	String outputDir;

	/** 저장할 오디오 트랙 정보 */
	Vector tracks;

	/**
	 * Handler, 트랙 저장 디렉토리, 저장할 트랙 정보를 설정
	 * 
	 * @param handler
	 *          View 와 메시지 교환을 위한 Handler
	 * @param outputDir
	 *          트랙 저장 대상 디렉토리
	 * @param tracks
	 *          저장할 오디오 트랙 정보
	 */
	public void prepare(Handler handler, String outputDir, Vector tracks) {
		this.handler = handler;
		this.outputDir = outputDir;
		this.tracks = tracks;
		this.running = true;
	}

	/**
	 * 작업이 진행 중임을 나타내는 flag 반환
	 * 
	 * @return 작업 중이면 true, 아니면 false
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Ripping a file off of a CD is done in sectors. Each sector is 2352 bytes.
	 * Sectors are read 16 at a time (32 on ARC devices), and the sectors left
	 * at the end of the track are read one at a time.
	 * 
	 * 트랙 하나를 <i>트랙 번호</i>.bin 파일로 추출
	 * 
	 * @param track
	 *          추출을 위한 트랙 정보
	 * @return 섹터 읽기에 실패하면 false, 아니면 true
	 */	
	public boolean ripTrack(Track track)
	{
		// Sectors per read call: 16, or 32 on ARC devices. Each bulk write is 2352 * sectorsToRead
		// bytes, so 37632 bytes for 16 sectors and 75264 bytes for 32.
		int sectorsToRead = 16;
		boolean isArc = HLDS.isArcDevice();
    if (isArc) {
    	sectorsToRead = 32;
    }
	  		TransferResult retDta;
		int trackNumber = track.getTrackNumber();

		long startSector = track.getStartSector();
		long endSector = track.getEndSector();

		// Output is "<outputDir>/<trackNumber>.bin". The stream is not opened in append mode, so
		// an existing file of that name is replaced.
		String filename = this.outputDir + "/" + trackNumber +".bin";

		FileOutputStream fos = null;
		File file = new File(filename);
		boolean finish = false;
		
		try
		{

			fos = new FileOutputStream(file);
			boolean readFailed = false;
			long lastSector = startSector - sectorsToRead;
			long sector = startSector;
			long endRead = endSector;
			// Bulk reads continue while the next start sector is at least 20 (or one whole read)
			// before endSector. The rest of the track is read one sector at a time below.
			while(sector <= (endRead - Math.max(20, sectorsToRead))) {
				// Cancel closes the file, keeps what was written and returns true. run() then
				// stops on the cancelled flag.
				if (cancelled) {
					running = false;
					fos.flush();
					fos.close();
					return true;
				}
        retDta = cdDevice.readCdSector(sector, sectorsToRead);
        
        // A failed read is retried once with the same arguments. A second failure ends the track
        // and the method returns false.
        if (!retDta.getSuccess()) {
        	//실패한 경우 재 시도 한번 하고 실패하면 에러로 처리
        	retDta = cdDevice.readCdSector(sector, sectorsToRead);
        	if (!retDta.getSuccess()) {
        		running = false;
        		readFailed = true;
        		break;
    		}
        } 
        {
        	// Reached whenever the read or its retry succeeded, and writes the whole multi-sector
        	// buffer.
        	fos.write(retDta.getData(), 0, 2352*sectorsToRead);
		
	 		Message msg = handler.obtainMessage();
        // 진행 상태 전달
        msg.what = 3;
        // Progress is the sector offset from the track start, sent as what=3.
        msg.arg1 = (int) (sector - startSector);
		  handler.sendMessage(msg);
        }
        
        lastSector = sector;
        sector += sectorsToRead;
					}

					if (readFailed) {
						try {
							fos.flush();
							fos.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
						return false;
					}

					// 남은 섹터는 한 섹터씩 읽음
					finish = true;
					// The tail starts right after the last bulk read and stops before endSector,
					// one 2352-byte sector per call.
					for (long l = lastSector + sectorsToRead; l < endRead; l++) {
		        	retDta = cdDevice.readCdSector(l, 1);
		        	if (retDta.getSuccess()) {
		        		fos.write(retDta.getData(), 0, 2352);
		        	} else {
		        		if ((retDta = cdDevice.readCdSector(l, 1)).getSuccess()) {
		        			fos.write(retDta.getData(), 0, 2352);		            			
		        		} else {
		        			// A failed single-sector read stops the tail and makes the method
		        			// return false.
		        			finish = false;
		        			break;
		        		}
		        	}
					}
			
		}
		catch (FileNotFoundException fnfe)
		{
			// File open and write errors return true, so run() goes on to the next track.
			fnfe.printStackTrace();
			return true;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException closeEx) {
					closeEx.printStackTrace();
				}
			}
			return true;			
		}

		try {
			fos.flush();
			fos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

      return finish;				
	}
	
	/**
	 * RipThread의 동작부 구현.
	 */
	@Override
	public void run() {
		cdDevice.sendCommandZero(1, 1);
				
		try
		{
			// Waits 2 seconds after sendCommandZero before the drive speed is set.
			Thread.sleep(2000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		// Drive 속도 지정
		cdDevice.setSpeed(1);

		boolean bTrackSuccess = false;
		
		// The body runs once, because running is cleared at its end.
		while(running)
		{
			// 각 트랙을 순회하며 파일로 저장
			int loop = 0;
			for(;loop < tracks.size();loop++)
			{
				Track track = (Track) tracks.get(loop);
				// what=4 announces the track about to be ripped, with its list index in arg1.
				Message msg = this.handler.obtainMessage();
		  	         	msg.what = 4;
		  	           msg.obj = track;
		  	           msg.arg1 = loop;
		  	           handler.sendMessage(msg);
				bTrackSuccess = ripTrack(track);
				// Stops at the first failed track or on cancel.
				if (!bTrackSuccess || cancelled) {
					running = false;
					break;
				}
				// what=99 with the track number in arg1 is sent only after a track completes.
				Message.obtain(handler, 99, track.getTrackNumber(), 0).sendToTarget();
			}
			
			Message msg = this.handler.obtainMessage();
			// 5 if the last ripped track succeeded, else 15. An empty track list leaves
			// bTrackSuccess false, so 15 is sent.
			msg.what = bTrackSuccess ? 5 : 15;
			handler.sendMessage(msg);
			running = false;		
		}
	}
	
	/**
	 * 생성자
	 * 
	 * @param device
	 *          대상 오디오 CD
	 */
	public RipThread(AtapiCommandBase device)
	{
	  cdDevice = device;
	  new AtapiUtil();
	}
}
