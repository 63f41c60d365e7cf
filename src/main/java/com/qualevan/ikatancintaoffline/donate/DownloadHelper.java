/*
 * Streams an HTTP response into a file. It checks the status code and the content type before
 * writing anything, tells the listener the expected length, then copies the body in 8 KB reads.
 * Progress is reported whenever at least chunkSize bytes have arrived since the last report, and
 * once more for any remainder.
 */
package com.qualevan.ikatancintaoffline.donate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HttpURLConnection, reporting progress to a listener that can
 * also stop the download.
 */
public class DownloadHelper {

	public interface ProgressListener {
		int chunkSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean reportProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * A non-2xx answer, or a content type in unacceptableMimeTypes, is an IOException. A stopped
	 * download leaves no partial file behind.
	 */
	public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Drops any parameters after the media type, so "audio/mpeg; charset=x" is matched
				// as "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			listener.setTotalBytes(connection.getContentLengthLong());

			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long progress = 0;
				long reported = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					// Example with chunkSize 4096 and reads of 8192 then 1808 bytes: the first
					// read reports 8192. The second leaves 1808 bytes unreported, and the check
					// after the loop reports the total of 10000. A chunk size of 0 or less reports
					// after every read.
					if (progress - reported >= listener.chunkSize()) {
						reported = progress;
						if (listener.reportProgress(progress)) {
							stopped = true;
							break;
						}
					}
				}
				if (!stopped && progress != reported) {
					stopped = listener.reportProgress(progress);
				}
			}
			// A stop returned by the final report also deletes the file, even though every byte
			// was written.
			if (stopped) {
				file.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
