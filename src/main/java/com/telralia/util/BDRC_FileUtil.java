package com.telralia.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for building paths, creating files and copying streams.
 */
public class BDRC_FileUtil {

	/**
	 * Utility method for concatenating paths
	 *
	 * @param args
	 * @return The fully concatenated path
	 */
	public static String concat(String... args) {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (String arg : args) {
			// skip blank entries
			if (arg == null || arg.isEmpty()) {
				continue;
			}
			if (isFirst) {
				isFirst = false;
			} else if (!endsWith(sb, File.separator) && !arg.startsWith(File.separator)) {
				sb.append(File.separator);
			}
			sb.append(arg);
		}
		return sb.toString();
	}

	/**
	 * Determines if the StringBuilder ends with the arg
	 *
	 * @param sb
	 * @param arg
	 * @return boolean true/false if the string ends with the arg
	 */
	public static boolean endsWith(StringBuilder sb, String arg) {
		// make sure it's not too short
		if (sb.length() < arg.length()) {
			return false;
		}
		return (arg.equals(sb.substring(sb.length() - arg.length())));
	}

	/**
	 * Utility method for creating a file and creating any parent directories if
	 * necessary
	 *
	 * @param file
	 * @return boolean represents if the file was created.
	 */
	public static boolean createFile(File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null) {
			if (!parent.isDirectory()) {
				parent.mkdirs();
			}
		}
		return file.createNewFile();
	}

	/**
	 * Utility method to transfer the contents of an InputStream to an OutputStream
	 *
	 * @param input
	 * @param output
	 * @return long of number of bytes transfered
	 */
	public static long transfer(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[512];
		long count = 0;
		int n = 0;
		try {
			while ((n = input.read(buffer)) >= 0) {
				output.write(buffer, 0, n);
				count += n;
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			close(input);
			close(output);
		}
		return count;
	}

	/**
	 * Utility method to close a Closeable ignoring any nulls and any exceptions
	 *
	 * @param closeable
	 * @return boolean represents if the closed was successful
	 */
	public static boolean close(Closeable closeable) {
		if (closeable == null) {
			return true;
		}
		try {
			closeable.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
