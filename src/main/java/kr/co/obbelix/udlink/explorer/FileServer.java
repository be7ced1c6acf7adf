package kr.co.obbelix.udlink.explorer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import fi.iki.elonen.NanoHTTPD;
import kr.co.obbelix.udlink.HLDS;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import kr.co.obbelix.udlink.f.stream.DiscInputStream;
import kr.co.obbelix.udlink.media.FileEntry;
import kr.co.obbelix.udlink.media.IsoItem;
import kr.co.obbelix.udlink.util.Utils;

public class FileServer extends NanoHTTPD {

	DiscProbe reader;
	FileExplorer repository;

	private boolean useAltSource = false;

	public FileServer(FileExplorer f) throws IOException {
		super(8081);
		initialize();
		this.repository = f;
		this.reader = new DiscProbe(f.getDevice());
	}

	private Response respondWithFile(IHTTPSession session, FileEntry f,
			String mimeType) {
		Response res = null;
		InputStream fi = null;
		Map<String, String> header = session.getHeaders();
		String path = session.getUri();

		DiscInputStream fis = new DiscInputStream(repository);
		fis.open(f);
		fi = fis;
		// The tag depends only on the path and the size, so the same path and size always give the
		// same ETag.
		String etag = Integer
				.toHexString((path + " " + f.getSize())
						.hashCode());

		long startFrom = 0;
		long endAt = -1;
		String range = header.get("range");
		long contentLength;

		long fileLen = f.getSize();
		if (range != null) {
			if (range.startsWith("bytes=")) {
				range = range.substring("bytes=".length());
				int minus = range.indexOf('-');
				try {
					// Only ranges with digits before the dash are parsed. For "bytes=-500" nothing
					// is set, so start stays 0 and the end stays -1. For "bytes=100-" the start
					// becomes 100 before parsing the empty end throws, so the end stays -1.
					if (minus > 0) {
						startFrom = Long.parseLong(range
								.substring(0, minus));
						endAt = Long.parseLong(range.substring(minus + 1));
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}

		String ifRange = header.get("if-range");
		boolean headerIfRangeMissingOrMatching = (ifRange == null || etag
				.equals(ifRange));

		String ifNoneMatch = header.get("if-none-match");
		boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null
				&& ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

		if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0
				&& startFrom < fileLen) {
			// range request that matches current etag
			// and the startFrom of the range is satisfiable
			if (headerIfNoneMatchPresentAndMatching) {
				// range request that matches current etag
				// and the startFrom of the range is satisfiable
				// would return range from file
				// respond with not-modified
				res = createTextResponse(Status.NOT_MODIFIED, mimeType, "");
				closeQuietly(fi);
			} else {
				// An open-ended, unparsed or too large end runs to the last byte of the file.
				if (endAt < 0 || endAt >= fileLen) {
					endAt = fileLen - 1;
				}
				try {

					// A failed skip is logged and answered with an error instead of partial content.
					long skipped = 0;
					while (skipped < startFrom) {
						long n = fi.skip(startFrom - skipped);
						if (n <= 0) {
							if (fi.read() < 0) {
								throw new IOException("End of stream at " + skipped);
							}
							n = 1;
						}
						skipped += n;
					}
				} catch (Exception e) {
					HLDS.logException(e);
					closeQuietly(fi);
					return createTextResponse(Status.INTERNAL_ERROR, "text/plain",
							"Read error " + path);
				}
				contentLength = endAt - startFrom + 1;
				// A reversed range such as "bytes=500-100" gives a negative length, which is
				// reported as 0.
				if (contentLength < 0) {
					contentLength = 0;
				}
				res = createResponse(Status.PARTIAL_CONTENT, mimeType, fi);
				res.addHeader("Accept-Ranges", "bytes");
				res.addHeader("Content-Length", "" + contentLength);
				res.addHeader("Content-Range", "bytes " + startFrom + "-"
						+ endAt + "/" + fileLen);
			}
			res.addHeader("ETag", etag);
		} else {
			if (headerIfRangeMissingOrMatching && range != null
					&& startFrom >= fileLen) {
				// return the size of the file
				// 4xx responses are not trumped by if-none-match
				res = createTextResponse(Status.RANGE_NOT_SATISFIABLE,
						"text/plain", "");
				res.addHeader("Content-Range", "bytes */" + fileLen);
				closeQuietly(fi);
			} else if (range == null && headerIfNoneMatchPresentAndMatching) {
				// full-file-fetch request
				// would return entire file
				// respond with not-modified
				res = createTextResponse(Status.NOT_MODIFIED, mimeType, "");
				closeQuietly(fi);
			} else if (!headerIfRangeMissingOrMatching
					&& headerIfNoneMatchPresentAndMatching) {
				// range request that doesn't match current etag
				// would return entire (different) file
				// respond with not-modified
				res = createTextResponse(Status.NOT_MODIFIED, mimeType, "");
				closeQuietly(fi);
			} else {
				// supply the file
				res = createResponse(Status.OK, mimeType, fi);
				res.addHeader("Accept-Ranges", "bytes");
				contentLength = fileLen;
				res.addHeader("Content-Length", "" + contentLength);
			}
			res.addHeader("ETag", etag);
		}
		if (res == null) {
			return createTextResponse(Status.NOT_FOUND, "text/plain",
					"Not Found " + path);
		}

		// Echoing "hlds" tags this response so that a later request with that header can close it.
		if (header.containsKey("hlds")) {
			res.addHeader("hlds", header.get("hlds"));
		}
		return res;
	}

	private Response createResponse(Response.Status st, String mime,
			InputStream data) {
		return new Response(st, mime, data);
	}

	private Response createTextResponse(Response.Status st, String mime,
			String msg) {
		return new Response(st, mime, msg);
	}

	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			HLDS.logException(e);
		}
	}

	private boolean matchesCurrentFile(String uri) {
		if (repository.rootNode == null) {
			return false;
		}
		String fileName = uri.substring(uri.lastIndexOf("/") + 1, uri.length());

		return fileName.equals(IsoItem.isoFileName(repository.rootNode
				.getName()));
	}

	@Override
	public Response serve(IHTTPSession session) {

		// A request carrying "hlds" first closes every open response tagged with that header, so a
		// new request replaces the stream of an earlier one.
		if (session.getHeaders().containsKey("hlds")) {
			for (Response r : responses) {
				if (r.getHeader("hlds") != null) {
					r.close();
				}
			}
		}

		String uri = session.getUri();
		String[] p = uri.split("/");
		String fileName = p[p.length - 1];
		// Names without an extension are never looked up.
		if (fileName.indexOf(".") < 0) {
			return createTextResponse(Status.NOT_FOUND, "text/plain",
					"Not Found " + fileName);
		}

		if (matchesCurrentFile(uri)) {
			if (repository.rootNode == null) {
				return createTextResponse(Status.NOT_FOUND, "text/plain",
						"Not Found " + uri);
			}
			IsoItem df = new IsoItem();
			df.setBaseName(repository.rootNode.getName());

			// The image size is 32 * 64 = 2048 bytes per block reported by the probe, so 1000
			// blocks give 2,048,000 bytes.
			df.setSize(32L * 64 * reader.readBlockCount());
			return respondWithFile(session, df, Utils.getMimeType(uri));
		}

		FileEntry f;
		// Once enabled, index lookup stays on for the life of the server.
		if (useAltSource) {
			f = repository.findNodeByIndices(uri);
		} else {
			f = repository.findNodeByPath(uri);
		}

		if (f == null) {
			return createTextResponse(Status.NOT_FOUND, "text/plain",
					"Not Found " + fileName);
		}

		// these file types are served without the support check
		switch (Utils.getFileType(uri)) {
		case 500:
		case 501:
		case 502:
			break;
		default:
			if (!Utils.isSupportedFile(uri)) {
				return createTextResponse(Status.NOT_FOUND, "text/plain",
						"Not Found " + fileName);
			}
		}

		return respondWithFile(session, f, Utils.getMimeType(uri));
	}

	public void enableAltSource() {
		this.useAltSource = true;
	}

	/**
	 * Responses handed out and not yet collected; serve() closes the ones tagged "hlds". Iterating
	 * gives a snapshot, so requests served at the same time do not disturb each other.
	 */
	private final Map<Response, Boolean> openResponses = Collections
			.synchronizedMap(new WeakHashMap<Response, Boolean>());
	private final Iterable<Response> responses = new Iterable<Response>() {
		@Override
		public Iterator<Response> iterator() {
			synchronized (openResponses) {
				return new ArrayList<Response>(openResponses.keySet()).iterator();
			}
		}
	};

	/**
	 * Starts listening on the port given to the constructor.
	 */
	private void initialize() throws IOException {
		start();
	}

	public void runServer() {
		if (!isAlive()) {
			try {
				start();
			} catch (IOException e) {
				HLDS.onError(e);
			}
		}
	}

	public void stopServer() {
		stop();
	}

	/**
	 * A streamed body is sent chunked until a Content-Length header is added; from then on that
	 * length is sent, once.
	 */
	class Response extends NanoHTTPD.Response {

		Response(IStatus status, String mimeType, InputStream data) {
			super(status, mimeType, data, -1);
			openResponses.put(this, Boolean.TRUE);
		}

		Response(IStatus status, String mimeType, String text) {
			this(status, mimeType, text.getBytes(StandardCharsets.UTF_8));
		}

		private Response(IStatus status, String mimeType, byte[] bytes) {
			super(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
			openResponses.put(this, Boolean.TRUE);
		}

		@Override
		public void addHeader(String name, String value) {
			super.addHeader(name, value);
			if ("content-length".equalsIgnoreCase(name)) {
				setChunkedTransfer(false);
			}
		}

		@Override
		protected long sendContentLengthHeaderIfNotAlreadyPresent(PrintWriter pw, long defaultSize) {
			String length = getHeader("content-length");
			if (length == null) {
				return super.sendContentLengthHeaderIfNotAlreadyPresent(pw, defaultSize);
			}
			return Long.parseLong(length);
		}

		@Override
		public void close() {
			try {
				super.close();
			} catch (IOException e) {
				HLDS.onError(e);
			}
		}
	}

}
