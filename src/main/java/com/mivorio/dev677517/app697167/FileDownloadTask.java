/*
 * Performs a blocking HTTP request and streams the body into dest, checking the status and MIME
 * type first. The callback supplies the buffer size, learns the total length and sees the running
 * byte count after each write, and its answer can stop the download. The connection is always
 * disconnected in the finally block, on success, stop or error.
 */
package com.mivorio.dev677517.app697167;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file on the calling thread.
 */
public class FileDownloadTask {

	public interface DownloadCallback {
		int getBufferSize();
		void setTotalBytes(long total);
		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long done);
	}

	/**
	 * Returns dest, or null when the callback stopped the download; the partial file is then
	 * deleted, as it is after an error. A response whose MIME type is listed in
	 * unacceptableMimeTypes fails with an IOException, as does an HTTP error.
	 */
	public static File download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
			DownloadCallback cb) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			// Any 4xx or 5xx status fails before dest is opened, so an existing file at dest is
			// left untouched.
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptableMimeTypes != null) {
				// Parameters are dropped before matching, so "text/html; charset=utf-8" is
				// compared as "text/html".
				mimeType = mimeType.split(";")[0].trim();
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable MIME type " + mimeType);
			}
			// getContentLength gives -1 when the length is unknown, reported to the callback as 0.
			cb.setTotalBytes(Math.max(connection.getContentLength(), 0));

			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
				byte[] buffer = new byte[cb.getBufferSize()];
				long done = 0;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					// The stop flag is checked before the next read, so no more data is read once
					// the callback returns true.
					stopped = cb.onProgress(done);
				}
			} catch (IOException e) {
				dest.delete();
				throw e;
			}
			if (stopped) {
				dest.delete();
				return null;
			}
			return dest;
		} finally {
			connection.disconnect();
		}
	}
}
