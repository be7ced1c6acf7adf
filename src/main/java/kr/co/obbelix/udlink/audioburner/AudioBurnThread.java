/*
 * Burns a list of WAV files to a CD as audio tracks from a background thread run as a state
 * machine. A caller first passes paths and a Handler to setTrackFiles, then sets burning. run then
 * builds a TOC with buildToc, polls the drive until it is ready, sends the TOC, and writes each
 * track's frames in burnTracks. Progress and results reach the Handler as Message codes. A failed
 * write leaves three bytes of the drive's reply in errorCodes, which the final message carries as
 * hex text. After a successful write, the drive is polled again and its TOC is read into discInfo
 * for getDiscName.
 */
package kr.co.obbelix.udlink.audioburner;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.AtapiCommandTemplates;
import kr.co.obbelix.udlink.atapi.AtapiUtil;
import kr.co.obbelix.udlink.atapi.TableOfContents;
import kr.co.obbelix.udlink.atapi.TransferResult;

public class AudioBurnThread extends Thread {

	AtapiCommandBase		drive;
	AtapiUtil				util;
	public boolean 			running = false;
	/**
	 * Another thread sets this to start a burn, and run clears it when a burn ends, whether it
	 * succeeded or failed.
	 */
	public volatile boolean 	burning = false;
	public boolean		 	cancelled = false;
	
	/**
	 * Current step of run's state machine: 0 after setTrackFiles, otherwise one of the util fields
	 * compared in run.
	 */
	int						state;
	
	/**
	 * Bytes 2, 12 and 13 of the drive's reply, stored at the point a track write fails and
	 * reported in message 119.
	 */
	byte[]					errorCodes;
	Handler					handler;
	File[]					trackFiles;
	String[] 				trackPaths;
	
	
	/**
	 * Copied as is into the first 16 bytes of every TOC that buildToc builds, ahead of the track
	 * entries.
	 */
	private byte[] 			tocHeader = new byte[] { 0x01, 0x00, 0x00, 0x01,(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x01, (byte)0x00,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
	
	/**
	 * Raw TOC data read back after a successful burn; discInfo is built from it and stays null
	 * until then.
	 */
	byte[]					discData;
	TableOfContents			discInfo;
	
	
	public AudioBurnThread(AtapiCommandBase drive){
		
		this.errorCodes = new byte[3];
		this.trackFiles = null;
		this.discData = null;
		this.discInfo = null; 
		this.drive = drive;
		this.util = new AtapiUtil();
		new AtapiCommandTemplates();
		
	}
	
	/**
	 * Writes the tracks in order. Returns true once every frame is accepted, or false on a missing
	 * file or on the first write the drive rejects. Addresses start at 0 and follow on without
	 * gaps, except for the 150 zero frames written before each track after the first.
	 */
	private boolean burnTracks(){
		
		int nblocks;
		
		// Number of frames sent per write command: 32 on devices HLDS.isArcDevice reports, else
		// 16.
		if (HLDS.isArcDevice()) {
			
			nblocks = 32;
			
		}else{
			
			nblocks = 16;
		}

		byte[] sense;
		
		FileInputStream is = null;
		
		// Address where the current track or its pre-gap begins; after each track it moves on by
		// exactly the frames written.
		long discOffset = 0;	
		long curLba = 0;
		
		for (int i = 0; i < this.trackFiles.length; i++) {
			
			File currentTrack = this.trackFiles[i];
			
			// number of frames on the track, without the 44-byte WAV header
			long lba = (currentTrack.length() - 44) / 2352;

			// Example with nblocks 16 and a file of 44 + 2352 * 100 bytes: lba is 100, which gives
			// 6 full batches of 16 frames and a remainder of 4.
			int batches = (int) (lba / nblocks);
			int remainder = (int) (lba % nblocks);
			
			try {
				is = new FileInputStream(currentTrack );
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			try {
				is.skip(44);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try{
				// Message 115 names track i in arg1 and its batch count in arg2; if sending fails,
				// the error is only logged.
				Message msg = handler.obtainMessage();
				msg.what = 115;
				msg.arg1 = i;
				msg.arg2 = batches;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// write a zeroed pre-gap before every track but the first

			if (i != 0) {
				// Twenty-five commands of 6 zero frames each, at offsets 0, 6, ..., 144, cover the
				// 150-frame pre-gap. The file stream is not read here.
				for ( int j = 0; j < 150; j += 6) {
					
					Message msg = handler.obtainMessage();
					msg.what = 116;
					msg.arg1 = 0;
					msg.arg2 = i;
					handler.sendMessage(msg);
					
					
					curLba = discOffset + j;
					byte[] buffer = new byte[2352 * 6];
					boolean b = drive.sendWriteSector(curLba, buffer, 6);
					
					
					// A failed pre-gap write ends the whole burn without a retry.
					if (b == false) {
						
						sense = drive.readInquiry().getData();
						this.errorCodes[0] = sense[2];
						this.errorCodes[1] = sense[12];
						this.errorCodes[2] = sense[13];
						closeStream(is);
						return false;
						
					}
					
				}
				
				discOffset += 150;
				
			} 
			
			// Batch j starts at frame discOffset + j * nblocks. Before each write, message 116
			// reports j and the track index.
			for (int j = 0; j < batches; j += 1) {
				
				Message msg = handler.obtainMessage();
				msg.what = 116;
				msg.arg1 = j;
				msg.arg2 = i;
				
				handler.sendMessage(msg);
				curLba = discOffset + j * nblocks;
				byte[] buffer = new byte[nblocks * 2352];
				try {
				is.read(buffer, 0, nblocks * 2352);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				boolean b = drive.sendWriteSector(curLba, buffer, nblocks);
				
				
				if (b == false) {
					
					sense = drive.readInquiry().getData();
					
					// Only this reply triple leads to a retry. The same batch is sent again once a
					// second, after testUnitReady succeeds, until it is written or the drive
					// returns a different triple. Any other reply fails the burn at once.
					if (sense[2] == 2 && sense[12] == 4 && sense[13] == 8) {
						while (b == false) {
							b = drive.testUnitReady() && drive.sendWriteSector(curLba, buffer, nblocks);
							sense = drive.readInquiry().getData();
							if (b == false && (sense[2] != 2 || sense[12] != 4
									|| sense[13] != 8)) {
								this.errorCodes[0] = sense[2];
								this.errorCodes[1] = sense[12];
								this.errorCodes[2] = sense[13];
								closeStream(is);
								return false;
							} else {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						this.errorCodes[0] = sense[2];
						this.errorCodes[1] = sense[12];
						this.errorCodes[2] = sense[13];
						closeStream(is);
						return false;
					}
				}
			}
			
		
			
			// The leftover frames go out in one shorter command after the last full batch, at the
			// frame following that batch; the stream already stands at those frames.
			if (remainder != 0) {
				byte[] buffer = new byte[remainder * 2352];
				curLba = discOffset + batches * nblocks;
				try {
					is.read(buffer, 0, remainder * 2352);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				boolean b = drive.sendWriteSector(curLba, buffer, remainder);
				if (b == false) {
					sense = drive.readInquiry().getData();
					this.errorCodes[0] = sense[2];
					this.errorCodes[1] = sense[12];
					this.errorCodes[2] = sense[13];
					closeStream(is);
					return false;
				}
			}
			// Moves on by the track's full frame count; in the example above, the next pre-gap
			// starts 100 frames further on.
			discOffset = discOffset + batches * nblocks + remainder;
			closeStream(is);
		}
	handler.sendEmptyMessage(117);
	return true;
	
	}
		
	private void closeStream(FileInputStream s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the TOC buffer: the 16-byte header, then one 16-byte entry per track, so three tracks
	 * give 64 bytes.
	 */
	private byte[]  buildToc(){
		
		
		byte[] toc = new byte[(this.trackFiles.length * 16 + 16)];
		
		int u = 0;
		long trackPosition = 0;
		
		System.arraycopy(this.tocHeader, 0, toc, 0, this.tocHeader.length);
		// one 16-byte entry per track, holding its start and end position
		if (this.trackFiles != null) {
			
			for (int i = 0; i < this.trackFiles.length; i++) {
				
				File currentTrack = this.trackFiles[i];
				
				// Each track starts 150 frames after the previous track's end, and the first
				// starts at 150. Example: tracks of 100 and 200 frames start at 150 and 400 and
				// end at 250 and 600, which is 150 frames beyond the addresses burnTracks writes
				// them to.
				trackPosition += 150;
				
				// add TOC entry
				toc[this.tocHeader.length + u + 0] = (byte) 0x01;
				// Byte 1 holds the track number, counted from 1, and byte 9 the next track's
				// number. The last entry puts 0xAA and different flag bytes there instead.
				toc[this.tocHeader.length + u + 1] = (byte) (i + 1);
				toc[this.tocHeader.length + u + 2] = (byte) 0x01;
				toc[this.tocHeader.length + u + 3] = (byte) 0x00;
				toc[this.tocHeader.length + u + 4] = (byte) 0x00;
				// Bytes 5 to 7 take the three bytes util.toMsf returns for the start, and bytes 13
				// to 15 take the same for the end.
				byte[] tocAtOffset = util.toMsf(trackPosition);
				toc[this.tocHeader.length + u + 5] = tocAtOffset[0];
				toc[this.tocHeader.length + u + 6] = tocAtOffset[1];
				toc[this.tocHeader.length + u + 7] = tocAtOffset[2];
				toc[this.tocHeader.length + u + 8] = (byte) 0x01;
				
				if (this.trackFiles.length == (i + 1)) {
					toc[this.tocHeader.length + u + 9] = (byte) 0xAA;
					toc[this.tocHeader.length + u + 10] = (byte) 0x01;
					toc[this.tocHeader.length + u + 11] = (byte) 0x01;
					toc[this.tocHeader.length + u + 12] = (byte) 0x00;
				} else {
					toc[this.tocHeader.length + u + 9] = (byte) (i + 2);
					toc[this.tocHeader.length + u + 10] = (byte) 0x00;
					toc[this.tocHeader.length + u + 11] = (byte) 0x00;
					toc[this.tocHeader.length + u + 12] = (byte) 0x00;
				}
				
				trackPosition += (currentTrack.length() - 44) / 2352;
				byte[] endMsf = util.toMsf(trackPosition);
				toc[this.tocHeader.length + u + 13] = endMsf[0];
				toc[this.tocHeader.length + u + 14] = endMsf[1];
				toc[this.tocHeader.length + u + 15] = endMsf[2];
				u += 16;
			}
		}
		
		
		return toc;
	}
	
		
	/**
	 * Moves state to util.offsetLength only when bytes 2, 12 and 13 of the reply are all zero.
	 * Otherwise state is unchanged, and run calls this again a second later.
	 */
	private void checkReady(){
		
		drive.testUnitReady();
		
        byte[] sense = drive.readInquiry().getData();
    
        if (sense[2] == 0 & sense[12] == 0 & sense[13] == 0)
        {
        	state = util.offsetLength;  
        }
        
	}
	
	/**
	 * Same check as checkReady, but it moves state to util.offsetCommand; run uses it after the
	 * tracks are written.
	 */
	private void checkDisc() {
		drive.testUnitReady();
		byte[] sense = drive.readInquiry().getData();
		
		if (sense[2] == 0 && sense[12] == 0 && sense[13] == 0)
		{
			state = util.offsetCommand;
		}
	}
	
	
	
	/**
	 * Returns null until a burn has read the disc's TOC back successfully.
	 */
	public String getDiscName()
	{
		if (this.discInfo == null){
			
			return null;
			
		}else{
			
			return	this.discInfo.listFrames();
		}
	}
	
	
	
	
	/**
	 * Must be called before burning is set, because buildToc and burnTracks read trackFiles and
	 * send to this Handler. Paths become Files without any check that they exist.
	 */
	public void setTrackFiles(String[] f, Handler h){
		
		handler = h;
		trackPaths = f;
		state = 0;
		this.trackFiles = new File[this.trackPaths.length];
	
		
		for(int i = 0; i < trackPaths.length; i++){
			
			File file = new File(trackPaths[i]);
			this.trackFiles[i] = file;
		}
	}
	
	
	
	@Override
	public void run() {

		while (true) {
			
			running = true;
			
			// The loop ends only here. It is checked once per pass and never during a burn, so a
			// cancel takes effect after the current burn ends.
			if (this.cancelled) {
				this.cancelled = false;    
				running = false;
				this.burning = false;
				break;
			}
			
			while (this.burning) {

				int active = 0;
				byte[] sense;

				// The TOC is built from the file sizes before any writing, so the sizes must still
				// match when burnTracks reads the files.
				byte[] toc = this.buildToc();

				
				drive.setDiscNoLock();				
				state = util.tagDataIn;
				
				try {
					Thread.sleep(1000);
					active = 1;
				} catch (InterruptedException e) {
					e.printStackTrace();
					active = 1;
				}

				while (active == 1) {
					// Sends message 114 and polls the drive once a second until checkReady moves
					// state on.
					if (state == util.tagDataIn) {
						handler.sendEmptyMessage(114);
						
						checkReady();
										
						
						try {
							Thread.sleep(1000);
							active = 1;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					} else if (state == util.offsetLength) {

						drive.sendModeSelect(0x05, (byte) 0, (byte) 0,(byte) 0);
						drive.sendWriteBuffer(toc);

						drive.readAllKeys();
						 
						boolean b = this.burnTracks();
						
						
						if (b) {
							
							drive.readTocStatus();
							state = util.offsetFlags;
							active = 1;
														
						} else {
							
							// After a failed burn, this waits once a second while the drive is not
							// ready and repeats the triple burnTracks retries on. Any other answer
							// ends the wait. The drive is then reset, and the burn ends in state
							// doneCode.
							sense = drive.readInquiry().getData();
							drive.readTocStatus();
							
							while (b == false) {
								
								b = drive.testUnitReady();
								sense = drive.readInquiry().getData();
								
								if (b == false && (sense[2] != 2 || sense[12] != 4 || sense[13] != 8)) {
									
									break;
									
								} else {
									
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							
							drive.setSpeed(0x00);

							drive.sendCommandZero(0x01, 0x00);

							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							drive.sendCommandZero(0x01, 0x02);

							this.burning = false;
							state = util.doneCode;
						}

					} else if (state == util.offsetFlags) {
						this.checkDisc();
		
						try {
							Thread.sleep(1000);
							active = 1;

						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					} else if (state == util.offsetCommand) {

						drive.testUnitReady();
						drive.testUnitReady();
						
						TransferResult tr = drive.readToc();
				
						
						// If the read fails, discInfo keeps its previous value, and the burn still
						// ends through pageCode.
						if(tr.getSuccess()){
							
							this.discData = tr.getData();
							discInfo = new TableOfContents(discData);
							
						}else{
							
							drive.readInquiry();
							
						}
						
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						state = util.pageCode;
					}

					// Checked on the same pass right after the branch above, so message 118
					// follows the TOC read with no extra wait.
					if (state == util.pageCode) {
						this.burning = false;
						handler.sendEmptyMessage(118);
						break;


					} else if (state == util.doneCode) {
						
						this.burning = false;
						// errorCodes is never cleared between burns, so message 119 carries
						// whatever the array last held.
						String s = util.toHexString(this.errorCodes);
						Message completeMessage = Message.obtain(handler, 119, 0, 0, s);
						completeMessage.sendToTarget();
						
						break;
					}
				}
			}
			// Waits for the next burn without spinning.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
