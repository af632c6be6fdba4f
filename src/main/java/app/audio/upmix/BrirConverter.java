/*
 * Pulls one chunk out of a RIFF file of form type BRIR, and copies raw app resources, writing both
 * into a scratch subdirectory of the app files directory. convertBrir walks the file, checking
 * tags with matchesTag, reading sizes with readLittleEndianInt, skipping unwanted chunks and
 * passing the "h13 " chunk to writeChunkData, which copies it to tmp.hki. convertBrir and
 * extractRawResource log their failures and report them as a null or false result.
 */
package app.audio.upmix;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Objects;

import util.AndroidUtils;

public final class BrirConverter {
	public final Context context;
	/**
	 * Subdirectory of the app files directory that every output file goes into; each writing
	 * method creates it on demand.
	 */
	public final String tempDirName;

	public BrirConverter(Context context) {
		Objects.requireNonNull(context, "context");
		this.context = context;
		this.tempDirName = "tmp";
	}

	public BrirConverter(Context context, String tempDirName) {
		Objects.requireNonNull(context, "context");
		this.context = context;
		this.tempDirName = tempDirName;
	}

	/**
	 * Compares the first str.length() bytes of bArr with the US-ASCII bytes of str; copyOfRange
	 * pads a shorter bArr with zero bytes.
	 */
	public static boolean matchesTag(byte[] bArr, String str) {
		byte[] head = Arrays.copyOfRange(bArr, 0, str.length());
		Charset forName = Charset.forName("US-ASCII");
		byte[] bytes = str.getBytes(forName);
		return Arrays.equals(head, bytes);
	}

	/**
	 * Reads four bytes as a little-endian int, e.g. 10 00 00 00 gives 16; getting fewer than four
	 * bytes, as at end of file, throws IOException.
	 */
	public static int readLittleEndianInt(RandomAccessFile randomAccessFile) throws IOException {
		byte[] bArr = new byte[4];
		if (randomAccessFile.read(bArr, 0, 4) != 4) {
			throw new IOException();
		}
		ByteBuffer wrap = ByteBuffer.wrap(bArr);
		wrap.order(ByteOrder.LITTLE_ENDIAN);
		return wrap.getInt();
	}

	/**
	 * Returns the extracted chunk file, or null when the source is missing, not RIFF/BRIR,
	 * truncated, unreadable or has no "h13 " chunk; with several such chunks, each rewrites
	 * tmp.hki and the last one decides the result.
	 */
	public File convertBrir(String srcPath) {
		java.io.File file = new java.io.File(srcPath);
		String tag;
		String msg;
		if (!file.exists()) {
			tag = AndroidUtils.logTag(this);
			msg = "File not found";
		} else {
			java.io.File file2 = new java.io.File(this.context.getFilesDir(), this.tempDirName);
			// mkdirs returns false for a directory that already exists, hence the second check.
			if (file2.mkdirs() || file2.exists()) {
				RandomAccessFile randomAccessFile;
				java.io.File file3 = null;
				try {
					// This failure returns before the try below, so the source file is not deleted
					// in this case.
					randomAccessFile = new RandomAccessFile(file, "r");
				} catch (FileNotFoundException unused) {
					return null;
				}
				try {
					byte[] bArr = new byte[4];
					if (randomAccessFile.read(bArr, 0, 4) != 4) {
						Log.e(AndroidUtils.logTag(this), "RIFF header size doesn't match");
						return null;
					} else if (!matchesTag(bArr, "RIFF")) {
						Log.e(AndroidUtils.logTag(this), "File is not RIFF");
						return null;
					} else {
						// The RIFF size is read only to move past it; the chunk loop runs to end
						// of file instead of to that size.
						readLittleEndianInt(randomAccessFile);
						if (randomAccessFile.read(bArr, 0, 4) != 4) {
							Log.e(AndroidUtils.logTag(this), "Form type size doesn't match");
							return null;
						} else if (!matchesTag(bArr, "BRIR")) {
							Log.e(AndroidUtils.logTag(this), "File is not BRIR");
							return null;
						} else {
							int read = randomAccessFile.read(bArr, 0, 4);
							// Each pass starts with a four-byte chunk id in bArr; a read of fewer
							// than four bytes ends the walk.
							while (true) {
								if (read != 4) {
									break;
								} else if (matchesTag(bArr, "h13 ")) {
									// writeChunkData reads the chunk's size and body, leaving the
									// file at the next chunk id; a failed copy sets file3 back to
									// null.
									file3 = writeChunkData(randomAccessFile, new java.io.File(file2, "tmp.hki").getAbsolutePath());
								} else {
									int readLittleEndianInt2 = readLittleEndianInt(randomAccessFile);
									// skipBytes returns less than asked when the file ends inside
									// the chunk.
									if (randomAccessFile.skipBytes(readLittleEndianInt2) < readLittleEndianInt2) {
										Log.e(AndroidUtils.logTag(this), "Chunk size doesn't match");
										return null;
									}
								}
								read = randomAccessFile.read(bArr, 0, 4);
							}
							return file3;
						}
					}
				} catch (FileNotFoundException e) {
					Log.e(AndroidUtils.logTag(this), "File not found: " + e.getMessage());
					return null;
				} catch (IOException e2) {
					Log.e(AndroidUtils.logTag(this), "Failed to convert: " + e2.getMessage());
					return null;
				} finally {
					try {
						randomAccessFile.close();
						// Once it has been opened, the source file is deleted whatever the
						// outcome, success included.
						file.delete();
					} catch (IOException e5) {
						Log.e(AndroidUtils.logTag(this), "Failed to convert: " + e5.getMessage());
					}
				}
			} else {
				tag = AndroidUtils.logTag(this);
				msg = "Cannot create directory: " + file2.getName();
			}
		}
		// Only the missing-source and directory-failure branches reach here.
		Log.e(tag, msg);
		return null;
	}

	/**
	 * Copies the raw resource found by name to destFilename in the scratch directory;
	 * getIdentifier gives 0 for an unknown name, and any exception from the directory, the stream
	 * or the copy yields false.
	 */
	public boolean extractRawResource(String resourceName, String destFilename) {
		InputStream openRawResource;
		java.io.File file;
		Objects.requireNonNull(resourceName, "resourceName");
		Objects.requireNonNull(destFilename, "destFilename");
		Context context = this.context;
		Resources resources = context.getResources();
		int identifier = resources.getIdentifier(resourceName, "raw", context.getPackageName());
		if (identifier == 0) {
			Log.e(AndroidUtils.logTag(this), "Cannot find resource: " + resourceName);
			return false;
		}
		try {
			file = new java.io.File(this.context.getFilesDir(), this.tempDirName);
			if (!file.mkdirs() && !file.exists()) {
				Log.e(AndroidUtils.logTag(this), "Cannot create directory: " + file.getName());
				return false;
			}
			openRawResource = resources.openRawResource(identifier);
			// Both streams are closed even when transferTo fails.
			try (openRawResource; FileOutputStream fileOutputStream = new FileOutputStream(new java.io.File(file, destFilename).getAbsolutePath())) {
				openRawResource.transferTo(fileOutputStream);
			}
			return true;
		} catch (Exception e) {
			Log.e(AndroidUtils.logTag(this), "Failed to extract: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Copies one chunk body in pieces of at most 64 KiB, e.g. a size of 100000 is read as 65536
	 * then 34464 bytes; returns null for a size of 0 or less, an early end of data or an I/O error
	 * while copying.
	 */
	public java.io.File writeChunkData(RandomAccessFile randomAccessFile, String destFilePath) throws FileNotFoundException {
		byte[] bArr = new byte[65536];
		FileOutputStream fileOutputStream = new FileOutputStream(destFilePath);
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 8192);
		try {
			int readLittleEndianInt = readLittleEndianInt(randomAccessFile);
			if (readLittleEndianInt <= 0) {
				return null;
			}
			int i = 0;
			while (i < readLittleEndianInt) {
				int read = randomAccessFile.read(bArr, 0, Math.min(65536, readLittleEndianInt - i));
				if (read <= 0) {
					return null;
				}
				bufferedOutputStream.write(bArr, 0, read);
				i += read;
			}
			bufferedOutputStream.flush();
			fileOutputStream.flush();
		} catch (FileNotFoundException e) {
			Log.e(AndroidUtils.logTag(this), "File not found: " + e.getMessage());
			return null;
		} catch (IOException e2) {
			Log.e(AndroidUtils.logTag(this), "Failed to save: " + e2.getMessage());
			return null;
		} finally {
			try {
				bufferedOutputStream.close();
				fileOutputStream.close();
			} catch (IOException e3) {
				Log.e(AndroidUtils.logTag(this), "Failed to save: " + e3.getMessage());
			}
		}
		return new java.io.File(destFilePath);
	}
}
