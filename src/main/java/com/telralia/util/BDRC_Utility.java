/*
 * Static helpers that pretty-print a JSONObject with Jackson using tab indentation, join the lines
 * of a reader, and detect the OS from os.name. They also extract the first regular entry of a zip
 * archive, classify file names by extension, and estimate chunk counts for uploads and downloads.
 * The only shared state is the cached temp-folder path. getUserTempFolder fills it on first use,
 * and unzipFile falls back to it when no output folder is given.
 */
package com.telralia.util;

import com.telralia.BDRC_API;
import com.telralia.comms.BDRC_ChunkedUploader;
import com.telralia.model.BDRC_File;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * General helper methods for JSON formatting, OS detection, unzipping and file types
 */
public class BDRC_Utility {

	public static String prettyprintJson(JSONObject obj) {
		ObjectMapper mapper = new ObjectMapper();
		String prettyJson;
		
		final DefaultIndenter indent = new DefaultIndenter("\t",DefaultIndenter.SYS_LF);
		final DefaultPrettyPrinter pp = new DefaultPrettyPrinter();
		pp.indentObjectsWith(indent);
		pp.indentArraysWith(indent);
		
		// A null object and a parse failure both return a message string instead of JSON, so
		// callers cannot tell them apart from real output by type.
		if( obj == null ) {
			prettyJson = "The JSONObject was null";
		}else {				
			try {
				// The JSON text is read back into plain Java maps and lists so Jackson's printer
				// can write it again with the tab indenter and line feeds.
				Object jsonObj = mapper.readValue(obj.toString(), Object.class);
				prettyJson = mapper.writer( pp ).writeValueAsString(jsonObj);
			} catch (IOException e) {
				e.printStackTrace();
				prettyJson = "An error was encountered while prettyprint formatting the JSONObject";
			}
		}		
		
		return prettyJson;
	}
	
	public static String bufferedReaderToString( final BufferedReader br ) {
		String inputLine;
		String str = "";
		try {
			while ((inputLine = br.readLine()) != null) {
				// readLine drops line terminators and nothing is added back, so "a" and "b" become
				// "ab". On an IOException, the text read so far is returned.
				str += inputLine;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return str;
	}	
	
	

	public static String getOS() {
		return System.getProperty("os.name").toLowerCase();
	}

	public static boolean isWindows() {
		return (getOS().contains("windows"));
	}

	public static boolean isMac() {
		// Any os.name containing "mac" or "os x" counts, compared in lower case.
		return (getOS().contains("mac") || getOS().contains("os x"));
	}

	/**
	 * Returns a file handle to the first file in the zip archive
	 * <p>
	 * TODO extract all files in the zip and return an array
	 *
	 * @param fZipFile
	 * @param outputFolder
	 * @return File
	 * @throws Exception
	 */
	public static File unzipFile(final File fZipFile, final File outputFolder) throws Exception {

		if (fZipFile == null) {
			return null;
		}

		ZipFile zipFile = null;
		Enumeration<? extends ZipEntry> entries;
		BufferedInputStream inputStream = null;
		FileOutputStream outputStream = null;
		ZipEntry zipEntry;
		File result = null;
		String unpackPath;
		try {

			zipFile = new ZipFile(fZipFile);
			entries = zipFile.entries();
			unpackPath = (outputFolder == null) ? getUserTempFolder() : outputFolder.getAbsolutePath();

			while (entries.hasMoreElements()) {
				zipEntry = entries.nextElement();

				if (zipEntry.isDirectory()) {
					continue;
				}

				if (zipEntry.getName().startsWith(".")) {
					// must be a temp file, skip
					continue;
				}

				// Later entries are still iterated but skipped, so only the first regular entry
				// whose name does not start with a dot is written and returned. An archive with no
				// such entry returns null.
				if (result != null) {
					// for now, only return the first entry
					continue;
				}

				String filename = BDRC_FileUtil.concat(unpackPath, zipEntry.getName());
				// flip filename slashes to match the platform separator
				filename = filename.replace(isWindows() ? '/' : '\\', File.separatorChar);

				File target = new File(filename);
				// The canonical path check rejects entry names that climb out with "..". For
				// example, "../x" resolves outside unpackPath and aborts the whole extraction.
				if (!isInsideFolder(target, unpackPath)) {
					throw new Exception("BDRC_API.unzipFile: entry is outside of the target folder: " + zipEntry.getName());
				}
				result = target;

				try {
					BDRC_FileUtil.createFile(result);
					outputStream = new FileOutputStream(result);
					inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
					BDRC_FileUtil.transfer(inputStream, outputStream);
				} catch (IOException ex) {
					throw new Exception("BDRC_API.unzipFile: " + ex.getMessage());
				} finally {
					BDRC_FileUtil.close(inputStream);
					BDRC_FileUtil.close(outputStream);
				}
			}
		} catch (Exception e) {
			// Every failure is wrapped again here, so the outside-folder error carries the prefix
			// twice.
			throw new Exception("BDRC_API.unzipFile: " + e.getMessage());
		} finally {
			if (zipFile != null)
				zipFile.close();
		}

		return result;

	}

	private static boolean isInsideFolder(final File target, final String folder) throws IOException {
		String basePath = new File(folder).getCanonicalPath();
		// Appending the separator stops a sibling such as /tmp/out2 from matching the base
		// /tmp/out.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.getCanonicalPath().startsWith(prefix);
	}

	// Used to point to the user temp folder
	private static String UserTempFolder = null;

	public static String getUserTempFolder() {

		// The path is cached after the first call, so later changes to java.io.tmpdir are not
		// seen.
		if (UserTempFolder != null) {
			return UserTempFolder;
		}

		UserTempFolder = System.getProperty("java.io.tmpdir");
		// A trailing separator is ensured so file names can be appended directly.
		if (!UserTempFolder.endsWith("/") && !UserTempFolder.endsWith("\\")) {
			UserTempFolder += System.getProperty("file.separator");
		}
		return UserTempFolder;

	}

	public static boolean isFcsFile(final String fileName) {

		String[] gFCSFileSuffixes = {".fcs", ".lmd", ".mqd"};

		for (String suffix : gFCSFileSuffixes) {
			if (fileName.toLowerCase().endsWith(suffix)) {
				return true;
			}
		}

		// check for sorted fcs files with a numeric extension
		// ie Specimen_020_c01_CD8+_4964_Tube_031.001
		int index = fileName.lastIndexOf(".");

		// index > 0 ignores a leading dot. For "Tube_031.001" the suffix is "001", which parses,
		// so the name counts; a name ending in a dot gives an empty suffix, which fails to parse.
		if (index > 0) {
			String suffix = fileName.substring(index + 1, fileName.length());
			try {
				Integer.parseInt(suffix);
				return true;
			} catch (NumberFormatException ex) {
				return false;
			}
		}

		return false;

	}

	public static boolean isFlowJoAnalysisFile(final String fileName) {

		String[] gAnalysisFileSuffixes = {".wsp",
				".wspt",
				".acs"};

		for (String suffix : gAnalysisFileSuffixes) {
			if (fileName.toLowerCase().endsWith(suffix)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isXMLFile(final String fileName) {

		String[] gDivaFileSuffixes = {".xml"};

		for (String suffix : gDivaFileSuffixes) {
			if (fileName.toLowerCase().endsWith(suffix)) {
				return true;
			}
		}

		return false;
	}

	public static long getNumberOfUploadChunks(File fileToUpload) {

		// Integer division rounds down and a remainder adds no chunk. If chunkSize were 10, a
		// length of 5 gives 1 and a length of 25 gives 2.
		return ((fileToUpload.length() < BDRC_ChunkedUploader.chunkSize) ? 1 : fileToUpload.length() / BDRC_ChunkedUploader.chunkSize);
	}

	public static long getNumberOfDownloadChunks(BDRC_File fileToDownload) {
		return ((fileToDownload.getSize() < BDRC_API.DOWNLOAD_BUFFER_SIZE) ? 1 : fileToDownload.getSize() / BDRC_API.DOWNLOAD_BUFFER_SIZE);
	}
	
	public static long getNumberOfDownloadChunks( List<BDRC_File> filesToDownload ) {
		int totalNumberOfChunksToBeDownloaded = 0;
		for( BDRC_File f: filesToDownload ) {
			// One is added per file on top of its chunk count, so files of 1 and 3 chunks total 6.
			// The sum is kept in an int and widened on return.
			totalNumberOfChunksToBeDownloaded += (getNumberOfDownloadChunks(f) + 1 );
		}
		return totalNumberOfChunksToBeDownloaded;		
	}
}
