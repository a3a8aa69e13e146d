package com.wellaren.mobile.helper;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.mozilla.universalchardet.UniversalDetector;

public class IOHelper {
	public static String convertStreamToString(byte[] bytes, String encoding) {
		String result = null;
		try {
			if (bytes != null && encoding != null)
				result = new String(bytes, encoding);
		} catch (UnsupportedEncodingException e) {
			LoggingHelper.logError(e);
		}
		return result;
	}

	/**
	 * Reads the whole stream and always closes it; returns null when the stream is null or reading
	 * fails, never a partial result.
	 */
	public static StringBuilder convertStreamToString(InputStream is,
			String encoding) {
		/*
		 * To convert the InputStream to String we use the
		 * Reader.read(char[] buffer) method. We iterate until the Reader return
		 * -1 which means there's no more data to read. We use the StringBuilder
		 * class to collect the characters.
		 */
		StringBuilder sb = null;
		InputStreamReader reader = null;
		if (is != null) {
			try {
				// A null encoding or the "bg18030" name is replaced by ISO-8859-1, which decodes
				// any byte sequence without error.
				if (encoding == null || encoding.toLowerCase().equals("bg18030"))
					encoding = "iso-8859-1";
				sb = new StringBuilder();
				reader = new InputStreamReader(is, encoding);
				char[] tmp = new char[256];
				int l = 0;
				// read returns -1 at end of stream, which ends the loop; a zero-length read just
				// loops again.
				while (l >= 0) {
					l = reader.read(tmp, 0, tmp.length);
					if (l > 0) {
						sb.append(tmp, 0, l);
					}
				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
				sb = null;
			} finally {
				try {
					if (reader != null)
						reader.close();
					if (is != null)
						is.close();
				} catch (Exception ex) {
					LoggingHelper.logError(ex);
				}
			}
		}

		return sb;
	}

	/**
	 * Returns null when the detector cannot decide or the input is null.
	 */
	public static String detectEncoding(byte[] bytes) {
		String encoding = null;
		if (bytes != null) {
			try {
				UniversalDetector detector = new UniversalDetector(null);
				detector.handleData(bytes, 0, bytes.length);
				detector.dataEnd();
				encoding = detector.getDetectedCharset();
				detector.reset();
			} catch (Exception e) {

			}
		}
		return encoding;
	}

	/**
	 * Feeds 1 KB chunks only until the detector is confident, then stops reading; the stream is
	 * always closed, so it cannot be reused afterwards.
	 */
	public static String detectEncoding(InputStream is) {
		String encoding = null;
		if (is != null) {
			try {
				UniversalDetector detector = new UniversalDetector(null);
				byte[] buf = new byte[1024];
				int nread;
				while ((nread = is.read(buf)) > 0 && !detector.isDone()) {
					detector.handleData(buf, 0, nread);
				}
				detector.dataEnd();
				encoding = detector.getDetectedCharset();
				detector.reset();
			} catch (Exception ex) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		return encoding;
	}

	public static void findFile(File rootDir, String fileName,
			List<File> foundFiles) {
		// Name matching is case-insensitive; results are appended to the caller's list.
		fileName = fileName.toLowerCase();

		// rootDir is dereferenced before the null check below, so a null root throws.
		if (rootDir.isFile()) {
			if (rootDir.getName().toLowerCase().equals(fileName)) {
				foundFiles.add(rootDir);
			}
		} else if (rootDir != null) {
			// listFiles returns null on I/O errors or unreadable directories, which are skipped.
			File[] files = rootDir.listFiles();
			if (files != null) {
				for (File file : files) {
					findFile(file, fileName, foundFiles);
				}
			}
		}
	}

	/**
	 * Returns the lowercased text after the last dot, e.g. "a/B.JPG" gives "jpg", or null when
	 * the file name has no dot.
	 */
	public static String getPathExtention(String path) {
		String retVal = null;
		int pos = path.lastIndexOf(".");
		if (pos > path.lastIndexOf("/")) {
			retVal = path.substring(pos + 1, path.length());
			retVal = retVal.toLowerCase();

		}
		return retVal;

	}

	/**
	 * Returns null on any read failure; the input stream is closed in every case.
	 */
	public static byte[] getStreamBytes(InputStream is) {

		byte[] retVal = null;

		ByteArrayOutputStream byteBuilder = new ByteArrayOutputStream();

		byte[] buffer = new byte[16 * 1024];
		try {
			while (true) {

				int read = is.read(buffer, 0, buffer.length);

				if (read == -1) {

					break;
				}

				byteBuilder.write(buffer, 0, read);
			}

			byteBuilder.flush();

			retVal = byteBuilder.toByteArray();

		} catch (Exception e) {

			LoggingHelper.logError(e);
		} finally {

			try {
				byteBuilder.close();
				if(is != null)
					is.close();
			} catch (IOException e) {
				LoggingHelper.logError(e);
			}
		}

		return retVal;
	}

	public static boolean IsSdCardPresent() {
		boolean bSdCardPresent = false;
		try {
			String sdCardStatus = Environment.getExternalStorageState();

			if (sdCardStatus.equals(Environment.MEDIA_MOUNTED))

				bSdCardPresent = true;
		} catch (Exception ex) {
		}
		return bSdCardPresent;
	}

	/**
	 * Recursively copies a tree; per-file errors are logged and copying continues with other
	 * files.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation)
			throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdirs();
			}

			// list returns null if the directory cannot be read, which throws here.
			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {
			InputStream in = null;
			OutputStream out = null;
			// copy files
			try {
				in = new FileInputStream(sourceLocation);
				out = new FileOutputStream(targetLocation);
				// Copy the bits from instream to outstream
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			} finally {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
		}
	}

	/**
	 * Moves files one by one with renameTo; a file that renameTo cannot move, such as across
	 * filesystems, is copied and then deleted, or left in place if the copy fails. Emptied source
	 * directories remain.
	 */
	public static void moveDirectory(File sourceLocation, File targetLocation)
			throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdirs();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				moveDirectory(new File(sourceLocation, children[i]), new File(
						targetLocation, children[i]));
			}
		} else {

			// move files

			try {
				if (!sourceLocation.renameTo(targetLocation)) {
					copyDirectory(sourceLocation, targetLocation);
					// copyDirectory logs a failed copy instead of throwing, so the source goes
					// only once the copy holds all of its bytes.
					if (targetLocation.length() == sourceLocation.length())
						sourceLocation.delete();
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
	}
}
