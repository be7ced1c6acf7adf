package kr.co.obbelix.udlink.audioplayer;

import e.b.a.g0.o.s;

public final class DriveTrackItem extends MediaFileItem {
	private final s fileMetadata;

	public DriveTrackItem(s fileMetadata) {
		super();
		this.fileMetadata = fileMetadata;
		String name = this.fileMetadata.a();
		this.setName(name);
		// "0:00" stands in for the duration because it is not known here.
		this.setDuration("0:00");
	}

	public final s getFileMetadata() {
		return this.fileMetadata;
	}
}
