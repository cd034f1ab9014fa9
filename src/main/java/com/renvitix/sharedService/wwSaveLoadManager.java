/*
 * Static helpers for files and folders: writing a string to a file, reading a file back as a
 * string or opening a stream on it, deleting and copying whole directory trees, and extracting a
 * zip archive into a directory. Entries whose resolved path would land outside that directory are
 * not written. The save and load methods catch their own exceptions, log them, and return null or
 * nothing. The copy and unzip methods let IOException reach the caller. The String-path overloads
 * only wrap the path in a File and delegate.
 */
package com.renvitix.sharedService;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class wwSaveLoadManager {

	private static final String TAG = wwSaveLoadManager.class.getSimpleName();

	/**
	 * Overloaded method. Saves content into file represented by path
	 */
	public static void save(String content, String path) {
		save(content, new File(path));
	}
	
	/**
	 * Overloaded method. Saves content into file
	 */
	public static void save(String content, File file) {
		FileOutputStream output = null;
		try {
			// FileOutputStream truncates an existing file, so earlier contents are replaced rather
			// than appended to.
			output = new FileOutputStream(file);
			// getBytes() uses the platform default charset, and load decodes with the same
			// default, so a save/load round trip on one device gives back the same text.
			byte[] bytes = content.getBytes();
			output.write(bytes); 
			output.close();
			Log.i(TAG, "file saved: " + file.getAbsolutePath());	
		} catch (Exception e) {
			// Failures are only printed, so a caller cannot tell whether the file was written.
			e.printStackTrace();
		} finally {
			// Closing in finally releases the file handle even when the write threw.
			if (output != null) {
				try {
					output.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * The Method loads the file at the given path and returns it as a string
	 * 
	 * @return String
	 */
	public static String load(String path) {
		return load(new File(path));
	}

	public static InputStream loadInputStream(String path) {
		return  loadInputStream(new File(path));
	}
	
	
	public static InputStream loadInputStream(File file) {
		// A missing file gives null plus a warning rather than an exception; the caller owns any
		// returned stream and must close it.
		if(!file.exists()) {
			Log.w(TAG, "Failed to find file: " + file.getAbsolutePath());
			return null;
		}
		try {
			return new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null; 			
		}
		
	}
	
	
	/**
	 * The Method check if file exist and load it as a string.
	 * 
	 * @return String
	 */
	public static String load(File file) {
		
		if(!file.exists()) {
			Log.w(TAG, "Failed to find file: " + file.getAbsolutePath());
			return null;
		}
		
		try {
			FileInputStream input = new FileInputStream(file);
			// The buffer is sized from available(), the byte count the stream reports as readable,
			// and the whole buffer is turned into the string whatever read returns.
			byte[] buffer = new byte[input.available()];
			input.read(buffer);
			input.close();
			return new String(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/*
	 * The method delete file or bundle
	 * 
	 * @return boolean
	 */
	public static boolean delete(File file) {
		// if this file is directory then delete all files.
		boolean success = true;
		// Children go first because File.delete refuses a non-empty directory. The &&
		// short-circuits, so after the first failed child no more children are tried and the
		// directory itself is kept.
		if (file.isDirectory()) {
			for (File subFile : file.listFiles()) {
				success = success && delete(subFile);
			}
		}

		return success && file.delete();
	}

	public static boolean copyFile(File source, String dest_path) throws IOException {
		if (source.exists() == false) {
			return false;
		} else {
			return copyFile(source, new File(dest_path));
		}
	}
	
	public static boolean copyFile(File source, File dest) throws IOException {
		if (source.exists() == false) {
			return false;
		}

		// Directories are copied recursively. mkdir creates only the last level, so dest's parent
		// must already exist. The results of the nested calls are not checked, so this branch
		// returns true.
		if (source.isDirectory()) {
			if (!dest.exists()) {
				dest.mkdir();
			}
			String sourceChildren[] = source.list();
			for (String sourceChild : sourceChildren) {
				File newSource = new File(source, sourceChild);
				File newDest = new File(dest, sourceChild);
				copyFile(newSource, newDest);
			}
		} else {
			if (!dest.exists()) {
				// The FileOutputStream below truncates dest anyway, so an existing file is
				// overwritten.
				dest.createNewFile();
			}
			FileChannel src = null;
			FileChannel dst = null;
			try {
				src = new FileInputStream(source).getChannel();
				dst = new FileOutputStream(dest).getChannel();
				// Copies src.size() bytes into dst starting at position 0.
				dst.transferFrom(src, 0, src.size());
			} finally {
				if (src != null) {
					src.close();
				}
				if (dst != null) {
					dst.close();
				}
			}
		}
		return true;
	}

	/**
	 * Extracts all entries of a zip file into the given bundle directory.
	 * 
	 * @param zipFile
	 * @param finalBundlePath
	 * @return false if the zip file is missing or the bundle directory can not be created
	 */

	public static boolean unzip(String zipFile, String finalBundlePath) throws IOException {
		return unzipFileAndSave(new File(zipFile), finalBundlePath);
	}
	
	public static boolean unzipFileAndSave(File zipFile, String finalBundlePath) throws IOException {

		if (zipFile.exists() == false) {
			Log.e(TAG, "Trying to save a file that's not exist: " + zipFile.getPath());
			return false;
		}
		
		// Set only after the entry loop finishes, so the early returns and any exception leave the
		// result false.
		boolean packageManifestSaved = false;
		FileInputStream fileInputStream = null;
		ZipInputStream zipInputStream = null;

		try {
			fileInputStream = new FileInputStream(zipFile);
			zipInputStream = new ZipInputStream(fileInputStream);

			File finalBundle = new File(finalBundlePath);
			if (!finalBundle.exists()) {
				if (!finalBundle.mkdirs()) {
					Log.e(TAG, "Failed to make a new dir at path:" + finalBundlePath);
					return false;
				}
			}

			ZipEntry zipEntry = null;
			FileOutputStream fileOutputStream = null;

			// getNextEntry moves the stream to the next entry's data; the copy loop below reads
			// that entry's bytes from zipInputStream until it reports the entry's end.
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				Log.d(TAG, "Decompress Unzipping " + zipEntry.getName());

				if (!zipEntry.isDirectory()) {
					// Paths are compared canonically and with a trailing separator. With bundle
					// /data/b, the entry "../x" resolves to /data/x and fails, and a sibling like
					// /data/b2 cannot match the /data/b/ prefix.
					File dest = new File(finalBundlePath, zipEntry.getName());
					// Parents are made only for entries inside the bundle; the others are rejected below.
					if (!dest.getParentFile().exists() && dest.getCanonicalPath().startsWith(finalBundle.getCanonicalPath() + File.separator)) {
						// createDir throws RuntimeException if mkdirs fails; this call sits
						// outside the try below, so the failure ends the whole extraction.
						createDir(dest.getParentFile());
					}

					BufferedOutputStream bufferedOutputStream = null;
					try {
						// reject entries that would be written outside the bundle directory
						if (!(dest.getCanonicalPath().startsWith(finalBundle.getCanonicalPath() + File.separator))) {
							throw new Exception("Security issue with zip.");
						}
						fileOutputStream = new FileOutputStream(finalBundlePath + "/" + zipEntry.getName());
						bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

						// this is the grunt, the actual unzipping
						BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream);
						int numBytesRead = 0;
						byte[] buff = new byte[1024];
						// read returns -1 at the end of the current entry, which ends the copy for
						// this entry only.
						while ((numBytesRead = bufferedInputStream.read(buff, 0, buff.length)) >= 0) {
							bufferedOutputStream.write(buff, 0, numBytesRead);
						}

						bufferedOutputStream.flush();
						Log.d(TAG, "saved: " + finalBundlePath + "/" + zipEntry.getName());
					} catch (Exception e) {
						// A rejected or failed entry is logged and skipped, and extraction
						// continues with the next entry.
						Log.e(TAG, e.getMessage());
					} finally {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						if (bufferedOutputStream != null) {
							bufferedOutputStream.close();
						}
						// closeEntry skips whatever is left of this entry so the next getNextEntry
						// starts cleanly.
						zipInputStream.closeEntry();
					}

				} else if ((new File(finalBundlePath, zipEntry.getName()).getCanonicalPath() + File.separator).startsWith(finalBundle.getCanonicalPath() + File.separator)) {

					createDir(new File(finalBundlePath + "/" + zipEntry.getName()));
				} else {
					Log.e(TAG, "Security issue with zip.");
				}
			}
			packageManifestSaved = true;
		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
			if (zipInputStream != null) {
				zipInputStream.close();
			}
		}
		
		return packageManifestSaved;
	}
	
	/**
	 * Does nothing for an existing path; otherwise creates every missing parent or throws
	 * RuntimeException.
	 */
	private static void createDir(File dirFile) {
		if (dirFile.exists())
			return;
		Log.v(TAG, "Creating dir " + dirFile.getName());
		if (!dirFile.mkdirs()) {
			throw new RuntimeException("Can not create dir " + dirFile);
		}
	}
}
