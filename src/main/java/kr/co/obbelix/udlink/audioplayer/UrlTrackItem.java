package kr.co.obbelix.udlink.audioplayer;

import java.net.URLDecoder;

public final class UrlTrackItem extends MediaFileItem {
	private String url;

	public UrlTrackItem(String path) {
		super();
		try {
			this.url = path;
			// the name is the last path segment after the final '/', URL-decoded
			String name = path.substring(path.lastIndexOf('/') + 1);
			String decoded = URLDecoder.decode(name, "utf-8");
			this.setName(decoded);
			this.setDuration("0:00");
		} catch (Throwable thrown) {
			// UnsupportedEncodingException is checked, and this passes it, or a null-path NPE,
			// through unchanged.
			throw sneakyThrow(thrown);
		}
	}

	public final String getPath() {
		return this.url;
	}

	// rethrows the original exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
