/*
 * Watches an optical drive for a disc and reports on the disc's state. run polls once a second,
 * checking readiness and then the disc information. It stops when the low four bits of byte 2 are
 * zero, or when the thread is interrupted. The public methods query the drive directly on the
 * caller's thread. isBlankMedia also updates the waiting, done and retry flags, which persist
 * between calls and are exposed by isWaiting and isDone.
 */
package kr.co.obbelix.udlink.audioburner;

import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.AtapiUtil;
import kr.co.obbelix.udlink.atapi.TransferResult;

public class DiscMonitorThread extends Thread{

	AtapiCommandBase		drive;
	boolean					running;
	boolean					complete;
	boolean					waiting;
	boolean					mediaPresent;
	boolean					done;
	boolean					retry;
	
	public DiscMonitorThread(AtapiCommandBase drive){

		this.waiting = false;
		this.done = false;
		this.retry = false;
		this.drive = drive;
		new AtapiUtil();
		mediaPresent = false;
		complete = false;
	
	}
		
	
	
	 /**
	  * A successful read with those bits zero sets complete. A successful read with other bits
	  * leaves complete unchanged, and a failed read clears it.
	  */
	 private void checkCompletion(){
	    
		byte[] data;
		
		TransferResult tr = drive.readDiscInfo();
			
		if(tr.getSuccess()){
			
			data = tr.getData();
			
			
			if((data[2] & 0xf) == 0){
				
				complete = true;
			}
				
		}else{
			
			drive.readInquiry();
			complete = false;
			
		}
		
	}
	 
	
	private 	void pollMedia(){
		
		boolean b = drive.testUnitReady();
		drive.readInquiry();

        if (b){
        	
            mediaPresent = true;
            
        }else{
        	
        	mediaPresent = false;
        			
        }
        
	}
	
	
	/**
	 * Divides a sector count by 512, so 1024 sectors of 2048 bytes give 2.0.
	 */
	public double sectorsToMegabytes(double value) {

		return (value * 2048) / (512 * 2048);

	}

	/**
	 * Returns true only when the drive is ready, the disc status bits are 0, and byte 7 of
	 * getData's reply is 0x09 or 0x0A. The results of the first four testUnitReady calls are
	 * ignored; only the fifth picks the path.
	 */
	public boolean isBlankMedia(){
		
		boolean burned = false;
		
		drive.testUnitReady();
		drive.testUnitReady();
		drive.testUnitReady();
		drive.testUnitReady();
		
		boolean b = drive.testUnitReady();
		byte[] data;
		
		if(b == false){
			
			data = drive.readInquiry().getData();
			
			if(data[2] == 0x02 && data[12] == 0x3A && (data[13] == 0x01 || data[13] == 0x02)){
				
				done = true;
				
				// retry is set when this reply comes right after a call that set waiting; the next
				// branch sets waiting, and any other outcome clears it.
				if (waiting == true) {
				
					retry = true;;
					waiting = false;
					
				}else{
				
					retry = false;
					
				}
				
				// Only this reply value also resets the drive speed and sends the command pair.
				if (data[13] == 0x01) {
				    
					drive.setSpeed(0);
					drive.sendCommandZero(0x01, 0x00);
				    drive.sendCommandZero(0x01, 0x02);
				}
				
			}else if(data[2] == 0x02 && data[12] == 0x04 && data[13] == 0x01){
				
				waiting = true;
				retry = false;
			}else{
				
				waiting = false;
			}
			
		}else{
			
			waiting = false;
			done = false;
			
			TransferResult tr = drive.readDiscInfo();
		
			if(tr.getSuccess()){
				
				data = tr.getData();	
				
			    data[2] &= 0x03;
				
				if (data[2] == 0x00) {
					
					tr = drive.getData();
					
					if(tr.getSuccess()){
						
						data = tr.getData();
						
						if (data[7] == 0x09 | data[7] == 0x0A) {
							
							burned = true;
							retry = false;
						}else{
							
							burned = false;
							retry = true;
						}
					}else{
						
						burned = false;
						retry = true;
					}
					
				}else{
				
					burned = false;
					retry = true;
					
				}
				
			}else{
				
				drive.readInquiry();
			    retry = true;	
				burned = false;
			}
			
			
			// Every path except the matching getData reply resets the drive, waiting 2 seconds
			// between the two commands, and marks done.
			if (retry){

					drive.setSpeed(0);
					drive.sendCommandZero(0x01, 0x00);
					
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					drive.sendCommandZero(0x01, 0x02);
					
					done = true;
					waiting = false;
				
			}
			
		}
		
		return burned;
	}
	
	
	public long getCapacitySectors(){
		
		long pos;
		
		TransferResult tr = drive.readDiscInfo();
		
		if(tr.getSuccess()){
			
			byte[] data = tr.getData();
			data[2] &= 0x03;
			
			// Example: bytes 0x15 to 0x17 of 74, 30 and 0 give 74 * 4500 + 30 * 75 = 335250 frames
			// at 75 per second. Any other disc status, or a failed read, returns 0.
			if (data[2] == 0x00) {
				
				// calculate position in frames
				pos = (data[0x15] * 60 * 75) + (data[0x16] * 75) + data[0x17];
				return pos;
				
			}
				
		}else{
			
			drive.readInquiry();
			return 0;
		}
		
		return 0;
	}
	
	/**
	 * True for a CD-RW: READ DISC INFORMATION byte 2 bit 4 is the Erasable flag. False when the
	 * disc information cannot be read.
	 */
	public boolean isErasableMedia(){

		TransferResult tr = drive.readDiscInfo();

		if(tr.getSuccess()){

			return (tr.getData()[2] & 0x10) != 0;
		}

		drive.readInquiry();
		return false;
	}

	/**
	 * True when no new audio session can be written: the disc is neither empty (disc status, the
	 * low 2 bits of byte 2, is not 0) nor erasable, or its disc information cannot be read.
	 */
	public boolean isUnwritableMedia(){

		TransferResult tr = drive.readDiscInfo();

		if(tr.getSuccess()){

			byte[] data = tr.getData();
			return (data[2] & 0x03) != 0x00 && (data[2] & 0x10) == 0;
		}

		drive.readInquiry();
		return true;
	}

	public 		boolean 			isWaiting(){
		
		return waiting;
	}

	public 		boolean 			isDone(){
		
		return done;
	}
	
	@Override
	public 		void 		run(){
		
		running = true;
		
		while(running){
			
			this.pollMedia();
			
			if(mediaPresent){
				
				this.checkCompletion();
				
				if(complete){
				
					running = false;
			
				}
			}			
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt ends the loop and restores the thread's interrupt flag.
				running = false;
				Thread.currentThread().interrupt();
			}
		}
	}
}
