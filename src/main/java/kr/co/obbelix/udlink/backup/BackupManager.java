package kr.co.obbelix.udlink.backup;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.AtapiCommandTemplates;
import kr.co.obbelix.udlink.atapi.AtapiUtil;
import kr.co.obbelix.udlink.udf.DirectoryRecord;
import kr.co.obbelix.udlink.udf.DiscHeader;
import kr.co.obbelix.udlink.udf.DiscSession;
import kr.co.obbelix.udlink.udf.FileEntry;
import kr.co.obbelix.udlink.udf.FileEntryPacket;
import kr.co.obbelix.udlink.udf.FileSetDescriptor;
import kr.co.obbelix.udlink.udf.ImplIdentDescriptor;
import kr.co.obbelix.udlink.udf.LogicalVolume;
import kr.co.obbelix.udlink.udf.LogicalVolumeDescriptor;
import kr.co.obbelix.udlink.udf.LogicalVolumeHeader;
import kr.co.obbelix.udlink.udf.TerminatingDescriptor;
import kr.co.obbelix.udlink.udf.TimeConverter;
import kr.co.obbelix.udlink.udf.UnallocatedSpaceDescriptor;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.backup2.BackupRootItem;
import kr.co.obbelix.udlink.backup3.BackupFragment2;

public class BackupManager {

	Handler handler;
	byte[] statusBytes = new byte[3];
	int totalBlocks = 0;
	int state;

	int lastMessage = 0;
	long lastActivityTime = 0L;
	int backupBlocks = 0;
	int alignedBlocks = 0;
	int blockCount = 0;
	public boolean running = false;
	boolean completed;

	AtapiUtil states;
	ArrayList<BackupItem> backupFiles;	//백업할 파일들
	ArrayList<BackupItem> backupDirs;	//백업할 디렉토리들
	AtapiCommandBase drive;
	ArrayList<BackupItem> fileNodes;
	ArrayList<BackupItem> dirNodes;
	ArrayList<BackupItem> sourceNodes;
	ArrayList<BackupItem> existingChildren;
	private String discLabel;
	ArrayList<BackupItem> excludeNodes;

	Thread workerThread = null;

	public BackupManager(AtapiCommandBase atapiCommand) {
		this.drive = atapiCommand;
		this.states = new AtapiUtil();
		new AtapiCommandTemplates();
	}


	//To build the UDF image
	private ByteBuffer buildImage(ArrayList<BackupItem> list) {
		byte[] discType = this.drive.readDiscInfo().getData();

		int startLba;
		if ((discType[2] & 3) == 1) {
			byte[] numArray2 = this.drive.sendReadLba((byte) 1, (long) discType[6], 32).getData();
			byte[] numArray3 = new byte[4];
			System.arraycopy(numArray2, 8, numArray3, 0, 4);
			ByteBuffer order2 = ByteBuffer.allocate(4);
			order2.put(numArray3);
			order2.flip();
			startLba = order2.getInt();
		} else {
			startLba = 0;
		}

		ByteBuffer metadata = ByteBuffer.allocate(5242880);
		metadata.order(ByteOrder.LITTLE_ENDIAN);

		metadata.position(32769);
		metadata.put("BEA01\u0001".getBytes());

		metadata.position(34817);
		metadata.put("NSR03\u0001".getBytes());

		metadata.position(36865);
		metadata.put("TEA01\u0001".getBytes());

		DiscHeader discHeader = new DiscHeader(startLba);
		metadata.position(524288);
		metadata.put(discHeader.encodeAll());

		DiscSession session = new DiscSession();
		TimeConverter timeConverter = new TimeConverter();
		int seconds = (int) (System.currentTimeMillis() / 1000L);
		timeConverter.decodeTimestamp(session, seconds, 0L);

		for (int j = 0; j < 2; j++) {
			int lbaOffset = (j > 0) ? 48 : 32;

			String label = discLabel.length() > 15 ? discLabel.substring(0, 15) : discLabel;
			LogicalVolumeDescriptor logicalVolumeDescriptor = new LogicalVolumeDescriptor(startLba + lbaOffset, session, label);
			metadata.position(lbaOffset * 2048);
			metadata.put(logicalVolumeDescriptor.serializeWithTag());

			ImplIdentDescriptor implIdentDescriptor = new ImplIdentDescriptor(startLba + lbaOffset + 1, this.discLabel);
			metadata.position((lbaOffset + 1) * 2048);
			metadata.put(implIdentDescriptor.serializeWithTag());

			LogicalVolumeHeader logicalVolumeHeader = new LogicalVolumeHeader(2 + startLba + lbaOffset, this.alignedBlocks, lbaOffset);
			metadata.position((lbaOffset + 2) * 2048);
			metadata.put(logicalVolumeHeader.serializeWithTag());

			LogicalVolume logicalVolume = new LogicalVolume(3 + startLba + lbaOffset, 2048, this.discLabel, j);
			metadata.position((lbaOffset + 3) * 2048);
			metadata.put(logicalVolume.serializeWithTag());

			UnallocatedSpaceDescriptor unallocatedSpaceDescriptor = new UnallocatedSpaceDescriptor(startLba
					+ lbaOffset + 4);
			metadata.position((lbaOffset + 4) * 2048);
			metadata.put(unallocatedSpaceDescriptor.serializeWithTag());

			TerminatingDescriptor terminatingDescriptor = new TerminatingDescriptor(startLba
					+ lbaOffset + 5);
			metadata.position((lbaOffset + 5) * 2048);
			metadata.put(terminatingDescriptor.serializeWithTag());
		}

		FileEntry fileEntry = new FileEntry(64 + startLba, session, list.size(), this.alignedBlocks);
		metadata.position(131072);
		metadata.put(fileEntry.serializeWithTag());

		TerminatingDescriptor terminatingDescriptor2 = new TerminatingDescriptor(65 + startLba);
		metadata.position(133120);
		metadata.put(terminatingDescriptor2.serializeWithTag());

		String label = discLabel.length() > 15 ? discLabel.substring(0, 15) : discLabel;
		FileSetDescriptor fileSetDescriptor = new FileSetDescriptor(startLba, session, label);
		metadata.position(526336);
		metadata.put(fileSetDescriptor.serializeWithTag());

		TerminatingDescriptor terminatingDescriptor3 = new TerminatingDescriptor(1 + startLba);
		metadata.position(528384);
		metadata.put(terminatingDescriptor3.serializeWithTag());

		writeNodeBlocks(session, metadata, startLba);

		metadata.rewind();
		return metadata;
	}

	private void writeNodeBlocks(DiscSession session, ByteBuffer metadata, int startLba) {
		int blockIndex = 258;
		for (int j = 0; j < this.backupDirs.size(); j++) {
			BackupItem dir = this.backupDirs.get(j);

			DirectoryRecord directoryRecord = new DirectoryRecord(++blockIndex + startLba - 257, session,
					dir.getLinkCount(), dir.getNameList(), dir.getPackedSize(), blockIndex + startLba - 256);
			metadata.position(blockIndex * 2048);
			metadata.put(directoryRecord.encode());

			FileEntryPacket parentEntry = new FileEntryPacket(++blockIndex + startLba - 257, dir.getName(),
					dir.getKind() + startLba, dir.getOriginalSize(), false, true);
			metadata.position(blockIndex * 2048);
			metadata.put(parentEntry.encodeWithPrefix());

			int positionOffset = 40;
			for (BackupItem child : dir.getChildren()) {
				FileEntryPacket childEntry = new FileEntryPacket((positionOffset / 2048) + blockIndex + startLba - 257,
						child.getName(), child.getKind() + startLba, child.getPackedSize(), child.isRoot(), false);
				metadata.position(blockIndex * 2048 + positionOffset);
				metadata.put(childEntry.encodeWithPrefix());
				positionOffset += childEntry.getTotalSize();
			}
			blockIndex += positionOffset / 2048;
		}

		int currentTotalBlock = 2560 + startLba - 257;
		for (BackupItem file : this.backupFiles) {
			if (file.isVisible()) {
				DirectoryRecord fileRecord = new DirectoryRecord(++blockIndex + startLba - 257, file.getSize(), session,
						file.getPackedSize(), currentTotalBlock);
				metadata.position(blockIndex * 2048);
				metadata.put(fileRecord.encode());
				file.setIndex(currentTotalBlock);
				currentTotalBlock = (int) (currentTotalBlock + fileRecord.getAllocatedBlocks());
				continue;
			}
			// already on the disc: point to the existing data
			DirectoryRecord fileRecord = new DirectoryRecord(++blockIndex + startLba - 257, file.getSize(), session,
					file.getPackedSize(), file.getIndex());
			metadata.position(blockIndex * 2048);
			metadata.put(fileRecord.encode());
		}
	}

	private void collectNode(DiscSession session, BackupItem node) {
		if (node instanceof BackupRootItem) {
			prepareChildren(session, node);
			computeSize(node);
			this.backupDirs.add(node);
			collectBackupNodes(session, node);
		}
	}

	private void collectEntries(BackupItem directory) {
		for (BackupItem fileRecord : directory.getChildren()) {
			if (fileRecord.isRoot()) {
				this.fileNodes.add(fileRecord);
				this.blockCount += (int) Math.ceil(fileRecord.getSize() / 2048.0d);
            } else {
				this.dirNodes.add(fileRecord);
				collectEntries(fileRecord);
            }
        }
    }

	private void assignBlockOffsets() {
		int offset = 2;
		this.backupDirs.get(0).setKind(offset);

		for (int j = 1; j < this.backupDirs.size(); j++) {
			BackupItem prevDir = this.backupDirs.get(j - 1);
			BackupItem currentDir = this.backupDirs.get(j);
			offset += prevDir.getDepth() + 2;
			currentDir.setKind(offset);
		}

		int currentOffset = offset + this.backupDirs.get(this.backupDirs.size() - 1).getDepth() + 2;

		HLDS.logDebug("Backup", "size : " + backupFiles.size());
		for (int i = 0; i < backupFiles.size(); i++) {
			backupFiles.get(i).setKind(currentOffset++);
		}
	}

	private void sortFilesFirst(ArrayList<BackupItem> children) {
		if (children == null) {
			return;
		}

		Collections.sort(children, new Comparator() {

			@Override
			public int compare(Object file1, Object file2) {
				BackupItem f1 = (BackupItem) file1;
				BackupItem f2 = (BackupItem) file2;
				if (!f1.isRoot() && f2.isRoot()) {
					return -1;
				} else if (!f1.isRoot() || f2.isRoot()) {
					return 0;
				} else {
					return 1;
				}
			}
		});
	}

	private void collectBackupNodes(DiscSession session, BackupItem directory) {
		sortFilesFirst(directory.getChildren());

		for (BackupItem child : directory.getChildren()) {
			if (child.isRoot()) {
				backupFiles.add(child);
				blockCount += (int) Math.ceil(child.getSize() / 2048.0d);
				backupBlocks += (int) Math.ceil(child.getSize() / 2048.0d);
            } else {
				prepareChildren(session, child);
				computeSize(child);
				backupDirs.add(child);
				collectBackupNodes(session, child);
            }
        }
    }

	private void computeSize(BackupItem directory) {
		int packedSizeAccum = 40;
		for (BackupItem child : directory.getChildren())
			packedSizeAccum += new FileEntryPacket(0, child.getName(), 0, 0L, child.isRoot(), false).getTotalSize();
		int sectorCount = packedSizeAccum / 2048;
		directory.setDepth(sectorCount);
	}

	private void assignLbas() {
		int pos = 16;
		BackupItem root = this.backupDirs.get(0);
		root.setPackedSize(0L);
		propagateBlock(root);
		for (int k = 1; k < this.backupDirs.size(); k++) {
			BackupItem node = this.backupDirs.get(k);
			node.setPackedSize((long) pos++);
			propagateBlock(node);
		}
		for (int k = 0; k < this.backupFiles.size(); k++) {
			BackupItem file = this.backupFiles.get(k);
			file.setPackedSize((long) pos++);
		}
	}

	private void prepareChildren(DiscSession session, BackupItem directory) {
		ArrayList<BackupItem> children = directory.getChildren();
		sortFilesFirst(children);
		directory.setChildren(children);

		ArrayList<String> nameList = new ArrayList<String>();
		int linkCount = 1;
		for (BackupItem child : directory.getChildren()) {
			nameList.add(child.getName());
			if (!child.isRoot()) {
				linkCount++;
			}
		}
		directory.setLinkCount(linkCount);
		directory.setNameList(nameList);
	}

	private void propagateBlock(BackupItem directory) {
		for (BackupItem child : directory.getChildren()) {
			child.setOriginalSize(directory.getPackedSize());
		}
	}

	private void startTimeoutCheck() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (running && lastMessage == 116) {
					if (System.currentTimeMillis() - lastActivityTime > 60000L) {
						workerThread.interrupt();
					}
				}
				HLDS.logDebug("Backup", "timeoutCheckThreadStart end!!!");
			}
		}).start();
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		workerThread = new Thread(new BackupWorker());
		workerThread.start();
	}

	public void prepare(ArrayList<BackupItem> paths,
			ArrayList<BackupItem> excludePaths, Handler callback, String discLabel) {
		if (paths.size() == 0) {
			HLDS.logDebug("Backup", "backup : no data");
		}

		this.discLabel = discLabel;
		this.backupFiles = new ArrayList<BackupItem>();
		this.backupDirs = new ArrayList<BackupItem>();
		this.blockCount = 0;
		this.backupBlocks = 0;
		this.handler = callback;
		this.sourceNodes = paths;

		BackupRootItem rootItem = new BackupRootItem(paths);
		collectNode(new DiscSession(), rootItem);

		assignBlockOffsets();
		assignLbas();

		int dirCount = this.backupDirs.size();
		int fileCount = this.backupFiles.size();
		byte[] discInfo = this.drive.readDiscInfo().getData();

		if ((discInfo[2] & 3) == 1) {
			this.excludeNodes = excludePaths;
		} else {
			this.excludeNodes = null;
		}
		if (this.excludeNodes == null) {
			this.fileNodes = this.backupFiles;
			this.dirNodes = this.backupDirs;
		}
	}

	class BackupWorker implements Runnable {

		@Override
		public void run() {
			running = true;
			state = states.tagDataIn;
			try {
				Thread.sleep(1000L);
				while (!Thread.currentThread().isInterrupted() && running) {
					while (true) {
						if (running) {
							if (state == states.tagDataIn) {
								lastMessage = 114;
								handler.sendEmptyMessage(114);
								prepareMedia();
								Thread.sleep(1000L);
								continue;
							}
							if (state == states.tagDataOut) {
								byte[] responseCodeBytes = drive.getData().getData();
								if (responseCodeBytes[7] == 0x1a) {
									drive.getSuccess();
									state = states.tagStatus;
								} else {
									state = states.offsetLength;
								}
								continue;
							}
							if (state == states.tagStatus) {
								handleNotReady();
								Thread.sleep(1000L);
								continue;
							}
							if (state == states.offsetLength) {
								int type = BackupFragment2.canBurn ? 5 : 0xffffffe5;
								byte[] responseCodeBytes = drive.getData().getData();
								int mediaDensityCode;
								int desiredSpeed;
								if (responseCodeBytes[7] == 0x9 || responseCodeBytes[7] == 0xa) {
									desiredSpeed = 10;
									mediaDensityCode = 0x20;
								} else {
									mediaDensityCode = 0;
									desiredSpeed = 8;
									if (responseCodeBytes[7] != 0x11 && responseCodeBytes[7] != 0x1b) {
										type = 5;
									}
								}
								drive.sendModeSelect(5, (byte) type, (byte) desiredSpeed, (byte) mediaDensityCode);
								boolean writeSuccess = writeAllData();

								if (writeSuccess) {
									drive.readTocStatus();
									state = states.offsetFlags;
									continue;
								}
								if (state == states.tagInit) {
									continue;
								}
								drive.readInquiry().getData();

								running = false;
								drive.readTocStatus();
								boolean done = false;
								while (!done) {
									done = drive.testUnitReady();

									byte[] tocInquiryBytes = drive.readInquiry().getData();

									if (done || tocInquiryBytes[2] == 2 || tocInquiryBytes[12] == 4
											|| tocInquiryBytes[13] == 8) {
										Thread.sleep(1000L);
									} else {
										break;
									}
								}
								drive.setSpeed(0);
								drive.sendCommandZero(1, 0);
								Thread.sleep(2000L);
								drive.sendCommandZero(1, 2);
								state = states.readyCode;
							} else {
								if (state == states.tagInit) {
									handler.sendEmptyMessage(121);
									handleBusy();
									Thread.sleep(1000L);
									continue;
								}
								if (state == states.offsetFlags) {
									startVerify();
									Thread.sleep(1000L);
									continue;
								}
								if (state == states.offsetCommand) {
									byte[] responseCodeBytes = drive.getData().getData();
									int desiredSpeed = 0;
									byte mediaDensityCode = 0;
									if (responseCodeBytes[7] == 0x1a) {
										desiredSpeed = 0x3;
										mediaDensityCode = 0x1;
									} else {
										desiredSpeed = 0x1;
										byte[] trackInformationBytes = drive.readDiscInfo().getData();
										mediaDensityCode = trackInformationBytes[6];
									}
									drive.sendSetParams((byte) desiredSpeed, mediaDensityCode);
									state = states.commandCode;
									continue;
								}
								if (state == states.commandCode) {
									prepareVerify();
									Thread.sleep(1000L);
									continue;
								}
								if (state == states.responseCode) {
									byte[] responseCodeBytes = drive.getData().getData();
									if (responseCodeBytes[7] == 0x1a) {
										state = states.statusFlag;
									} else if (responseCodeBytes[7] == 0x1b) {
										if (BackupFragment2.canBurn) {
											drive.sendSetParams((byte) 6, (byte) 0);
											state = states.responseType;
										} else {
											drive.sendSetParams((byte) 2, (byte) 1);
											state = states.responseType;
										}
									} else if (responseCodeBytes[7] == 0x2b) {
										drive.sendSetParams((byte) 6, (byte) 0);
										state = states.responseType;
									} else {
										drive.sendSetParams((byte) 2, (byte) 1);
										state = states.responseType;
									}
									continue;
								}
								if (state == states.responseType) {
									awaitCompletion();
									Thread.sleep(1000L);
									continue;
								}
								if (state != states.statusFlag) {
									continue;
								}
								running = false;
								drive.testUnitReady();
								drive.testUnitReady();
								completed = true;

								drive.setSpeed(0);
								drive.sendCommandZero(1, 0);
								Thread.sleep(2000L);
								drive.sendCommandZero(1, 2);
								Thread.sleep(500L);
								state = states.stopCode;
							}
						}
						if (state == states.stopCode) {
							lastMessage = 118;
							handler.sendEmptyMessage(118);
							break;
						}
						if (state == states.readyCode) {
							String errorMessage = states.getErrorMessage(statusBytes);
							Message.obtain(handler, 119, 0, 0, errorMessage).sendToTarget();
							lastMessage = 119;
						}
						break;
					}
				}
				return;
            } catch (InterruptedException e) {
				drive.readInquiry().getData();
				running = false;
				drive.readTocStatus();
				boolean unitReady = false;
				while (!unitReady) {
					unitReady = drive.testUnitReady();
					byte[] tocInquiryBytes = drive.readInquiry().getData();
					if (!unitReady && (tocInquiryBytes[2] != 2 || tocInquiryBytes[12] != 4
							|| tocInquiryBytes[13] != 8)) {
						break;
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e3) {
						e3.printStackTrace();
					}
				}
				drive.setSpeed(0);
				drive.sendCommandZero(1, 0);
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e4) {
					e4.printStackTrace();
				}
				drive.sendCommandZero(1, 2);
				state = states.readyCode;
				running = false;
				e.printStackTrace();
				Message.obtain(handler, 119, 0, 0, "timeout").sendToTarget();
				return;
            }
        }

		private void awaitCompletion() {
			drive.testUnitReady();
			byte[] responseCodeBytes2 = drive.readInquiry().getData();

			if (responseCodeBytes2[2] == 0 && responseCodeBytes2[12] == 0
					&& responseCodeBytes2[13] == 0) {
				state = states.statusFlag;
            }
        }

		private void mergeNodes(BackupItem copy, BackupItem root, ArrayList<BackupItem> nodes) {
			Iterator<BackupItem> src = copy.getChildren().iterator();
			int index = 0;
			while (true) {

				if (src.hasNext()) {

					BackupItem bl = src.next();
					Iterator<BackupItem> exclude = root.getChildren().iterator();
					while (exclude.hasNext()) {
						BackupItem hList = exclude.next();
						if (bl.isRoot()) {
							if (!hList.getName().equals(bl.getName()) || !hList.isRoot()
									|| bl.getSize() != hList.getSize()) {
								continue;
                            }
							bl.setVisible(false);
							bl.setIndex(hList.getIndex());
                        } else if (!hList.getName().equals(bl.getName()) || hList.isRoot()) {
							continue;
                        } else {
							mergeNodes(bl, hList, nodes.get(index).getChildren());
							if (nodes.get(index).getChildren().size() != 0) {
								continue;
                            }
                        }
						nodes.remove(index);
						index--;
						break;
                    }
					index++;
                } else {
					break;
                }
            }
        }

		private boolean writeBlock(long paramStartLba, byte[] dataBuffer, int dataNum) {
			boolean writeOk = drive.sendWriteSector(paramStartLba, dataBuffer, dataNum);
			if (!writeOk) {
				byte[] responseCodeBytes = drive.readInquiry().getData();
				if (responseCodeBytes[2] == 5 && responseCodeBytes[12] == 0x30
						&& responseCodeBytes[13] == 5) {
					drive.sendStartStop((byte) 16);
					state = states.tagInit;
                } else {
					statusBytes[0] = responseCodeBytes[2];
					statusBytes[1] = responseCodeBytes[12];
					statusBytes[2] = responseCodeBytes[13];
                }
				return false;
            }
			lastActivityTime = System.currentTimeMillis();
			lastMessage = 116;
			Message.obtain(handler, 116, dataBuffer.length, 0).sendToTarget();
			return true;
        }

		private void prepareVerify() {
			drive.testUnitReady();
			byte[] responseCodeBytes2 = drive.readInquiry().getData();

			if (responseCodeBytes2[2] == 0 && responseCodeBytes2[12] == 0
					&& responseCodeBytes2[13] == 0) {
				state = states.responseCode;
            }
        }

		private void handleBusy() {
			drive.testUnitReady();
			byte[] responseCodeBytes = drive.readInquiry().getData();
			if (responseCodeBytes[2] == 0 && responseCodeBytes[12] == 0
					&& responseCodeBytes[13] == 0) {
				state = states.offsetLength;
            }
        }

		private boolean writeAllData() throws InterruptedException {
			byte[] writeBuffer;

			int dataNum;
			if (HLDS.isArcDevice()) {
				dataNum = 32;
            } else {
				dataNum = 16;
            }

			byte[] bufferFirst = new byte[dataNum * 2048];
			writeBuffer = bufferFirst;
			byte[] responseBuffer = new byte[4];

			HLDS.logDebug("Backup", "dataNum : " + dataNum);
			BackupRootItem sourceRoot = new BackupRootItem(sourceNodes);
			BackupItem excludeRoot = new BackupRootItem(excludeNodes);
			BackupItem copy = sourceRoot.copy();
			existingChildren = copy.getChildren();
			fileNodes = backupFiles;
			if (excludeRoot.getChildren() != null) {
				fileNodes = new ArrayList<BackupItem>();
				dirNodes = new ArrayList<BackupItem>();

				blockCount = 0;
				mergeNodes(sourceRoot, excludeRoot, existingChildren);

				BackupRootItem existingRoot = new BackupRootItem(existingChildren);
				collectEntries(existingRoot);
			}
			totalBlocks = 2560 + blockCount;
			if (totalBlocks % 16 > 0) {
				totalBlocks = ((totalBlocks / 16) + 1) * 16;
            }
			alignedBlocks = 2560 + backupBlocks;
			if (alignedBlocks % 16 > 0) {
				alignedBlocks = ((alignedBlocks / 16) + 1) * 16;
            }
			long totalDataSize = totalBlocks * 2048L;
			lastMessage = 115;
			Message.obtain(handler, 115, 0, 0, Long.valueOf(totalDataSize))
					.sendToTarget();

			ByteBuffer bufferSec = buildImage(sourceNodes);

			int startSector = bufferSec.limit() / 2048;
			long remainder = startSector % dataNum;

			HLDS.logDebug("Backup", "myDataBackup2 - dataSize : " + startSector);
			HLDS.logDebug("Backup", "myDataBackup2 - remainder : " + remainder);

			int dataSize;

			byte[] discInfo = drive.readDiscInfo().getData();
			byte[] trackInformationBytes = drive.sendReadLba((byte) 1, (long) discInfo[6], 32).getData();
			for (int i = 0; i < 4; i++) {
				responseBuffer[i] = trackInformationBytes[i + 12];
            }
			ByteBuffer value = ByteBuffer.wrap(responseBuffer);
			long lba = value.getInt();

			long startLba = 0L;

			//write bytes
			for (int i = 0; i < startSector / dataNum; i++) {
				startLba = (i * dataNum) + lba;

				bufferSec.get(writeBuffer);

				HLDS.logDebug("Backup", "myDataBackup2 - lba : " + startLba);

				boolean writeOK = writeBlock(startLba, writeBuffer, dataNum);

				if (writeOK == false) {
					byte[] writeErrorSense = drive.readInquiry().getData();
					if (writeErrorSense[2] == 2) {
						if (writeErrorSense[12] == 4 && writeErrorSense[13] == 8) {
							while (writeOK == false) { //wait until available
								writeOK = drive.testUnitReady() && writeBlock(startLba, writeBuffer, dataNum);
								byte[] retrySense = drive.readInquiry().getData();
								if (!writeOK && (retrySense[2] != 2 || retrySense[12] != 4
										|| retrySense[13] != 8)) {
									return false;
                                }
								Thread.sleep(1000L);
                            }
                        } else {
							return false;
                        }
                    } else {
						return false;
                    }
                }
            }

			if (remainder != 0L) {
				dataSize = bufferSec.limit() - bufferSec.position();

				long tmpStart = remainder * 2048L;

				byte[] bufferRemainder = new byte[(int) tmpStart];

				bufferSec.get(bufferRemainder, 0, dataSize);

				startLba += dataNum;

				boolean remainderOK = writeBlock(startLba, bufferRemainder, (int) remainder);

				if (remainderOK) {
					HLDS.logDebug("Backup", "myDataBackup2 remainder - lba : " + startLba);
					startLba -= dataNum - remainder;
                } else {
					byte[] writeErrorSense = drive.readInquiry().getData();
					if (writeErrorSense[2] == 2) {
						if (writeErrorSense[12] == 4 && writeErrorSense[13] == 8) {
							while (!remainderOK) {// wait until device is available
								remainderOK = drive.testUnitReady();
								byte[] retrySense = drive.readInquiry().getData();
								if (!remainderOK && (retrySense[2] != 2 || retrySense[12] != 4
										|| retrySense[13] != 8)) {
									return false;
                                }
								Thread.sleep(1000L);
                            }
                        } else {
							return false;
                        }
                    } else {
						return false;
                    }
                }
            }

			int nextLba;
			int transferLengthInBlock;

			startTimeoutCheck();
			if (fileNodes.size() == 0) {
				Message.obtain(handler, 117, Integer.valueOf(0))
						.sendToTarget();
				lastMessage = 117;
            } else {
				ByteBuffer bl = ByteBuffer.allocate(dataNum * 2048);

				bl.order(ByteOrder.LITTLE_ENDIAN);

				for (int i = 0; i < fileNodes.size(); i++) {
					BackupItem bm = fileNodes.get(i);

					HLDS.logDebug("Backup", bm.getName() + " started");

					while (true) {
						int flip = bm.read(bl.array());
						// Integer.MIN_VALUE is a failed read (DriveBackupItem): the backup fails instead of ending the file short.
						if (flip == Integer.MIN_VALUE) {
							return false;
						}
						if (flip <= 0) {
							break;
						}
						startLba += dataNum;
						bl.flip();
						if (flip == bl.array().length) {
							boolean ok = writeBlock(startLba, bl.array(), dataNum);
							if (!ok) {
								byte[] writeErrorSense = drive.readInquiry().getData();
								if (writeErrorSense[2] == 2) {
									if (writeErrorSense[12] == 4 && writeErrorSense[13] == 8) {
										while (ok == false) {
											ok = drive.testUnitReady() && writeBlock(startLba, bl.array(), dataNum);
											byte[] retrySense = drive.readInquiry().getData();
											if (!ok && (retrySense[2] != 2 || retrySense[12] != 4
													|| retrySense[13] != 8)) {
												return false;
                                            }
											Thread.sleep(1000L);
                                        }
                                    } else {
										return false;
                                    }
                                } else {
									return false;
                                }
                            }
							continue;
                        }

						// last chunk of a file: pad it to whole sectors
						int partialBytes = flip % 2048;
						nextLba = flip;

						if (partialBytes > 0) {
							nextLba = flip + (2048 - partialBytes);
                        }
						transferLengthInBlock = nextLba / 2048;

						byte[] bytesStart = new byte[nextLba];
						System.arraycopy(bl.array(), 0, bytesStart, 0, nextLba);

						boolean ok = writeBlock(startLba, bytesStart, transferLengthInBlock);

						if (!ok) {
							byte[] writeErrorSense = drive.readInquiry().getData();
							if (writeErrorSense[2] == 2) {
								if (writeErrorSense[12] == 4 && writeErrorSense[13] == 8) {
									while (ok == false) {
										ok = drive.testUnitReady() && writeBlock(startLba, bytesStart, transferLengthInBlock);
										byte[] retrySense = drive.readInquiry().getData();
										if (!ok && (retrySense[2] != 2 || retrySense[12] != 4
												|| retrySense[13] != 8)) {
											return false;
                                        }
										Thread.sleep(1000L);
                                    }
                                } else {
									return false;
                                }
                            } else {
								return false;
                            }
                        }
						startLba -= dataNum - transferLengthInBlock;
                    }
					bl.clear();
                }
				byte[] bytesRemaining = new byte[dataNum * 2048];
				int paddingBlockSize = totalBlocks + (int) lba - (int) (startLba + dataNum);

				long blockSize = paddingBlockSize % dataNum;

				for (int i = 0; i < paddingBlockSize / dataNum; i++) {
					startLba += dataNum;
					HLDS.logDebug("Backup", "totalBlocks : " + totalBlocks + " lba : " + startLba
							+ " paddingBlockSize : " + paddingBlockSize);

					boolean ok = writeBlock(startLba, bytesRemaining, dataNum);
					if (ok) {
						HLDS.logDebug("Backup", "write success");
                    } else {
						byte[] writeErrorSense = drive.readInquiry().getData();
						if (writeErrorSense[2] == 2) {
							if (writeErrorSense[12] == 4 && writeErrorSense[13] == 8) {
								while (ok == false) {
									ok = drive.testUnitReady() && writeBlock(startLba, bytesRemaining, dataNum);
									byte[] retrySense = drive.readInquiry().getData();
									if (!ok && (retrySense[2] != 2 || retrySense[12] != 4
											|| retrySense[13] != 8)) {
										return false;
                                    }
									Thread.sleep(1000L);
                                }
                            } else {
								return false;
                            }
                        } else {
							return false;
                        }
                    }

                }

				if (blockSize != 0L) {
					byte[] bytesFilZer = new byte[(int) blockSize * 2048];
					boolean bo = writeBlock(startLba + dataNum, bytesFilZer, (int) blockSize);
					if (bo) {
						HLDS.logDebug("Backup", "write success");
                    } else {
						byte[] writeErrorSense = drive.readInquiry().getData();
						if (writeErrorSense[2] == 2) {
							if (writeErrorSense[12] == 4 && writeErrorSense[13] == 8) {
								while (bo == false) {
									bo = drive.testUnitReady() && writeBlock(startLba + dataNum, bytesFilZer, (int) blockSize);
									byte[] retrySense = drive.readInquiry().getData();
									if (!bo && (retrySense[2] != 2 || retrySense[12] != 4 || retrySense[13] != 8)) {
										return false;
                                    }
									Thread.sleep(1000L);
                                }
                            } else {
								return false;
                            }
                        } else {
							return false;
                        }
                    }
                }

				Message.obtain(handler, 117, Integer.valueOf(0))
						.sendToTarget();
				lastMessage = 117;
            }
			HLDS.logDebug("Backup", "data write end!!");
			return true;
        }

		private void prepareMedia() {
			drive.testUnitReady();
			byte[] inquiryResponse = drive.readInquiry().getData();
			if (inquiryResponse[2] == 0 && inquiryResponse[12] == 0
					&& inquiryResponse[13] == 0) {
				state = states.tagDataOut;
            }
        }

        private void startVerify() {
			drive.testUnitReady();
			byte[] responseCodeBytes2 = drive.readInquiry().getData();
			if (responseCodeBytes2[2] == 0 && responseCodeBytes2[12] == 0
					&& responseCodeBytes2[13] == 0) {
				state = states.offsetCommand;
            }
        }

		private void handleNotReady() {
			drive.testUnitReady();
			byte[] responseCodeBytes2 = drive.readInquiry().getData();
			if (responseCodeBytes2[2] == 0 && responseCodeBytes2[12] == 0
					&& responseCodeBytes2[13] == 0) {
				state = states.offsetLength;
            }
        }

    }

}
