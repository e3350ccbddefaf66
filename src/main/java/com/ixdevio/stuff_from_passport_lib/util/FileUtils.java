/*
 * Copies bytes into a destination file, either from any InputStream or from another file.
 * copyFileToFile opens the source, wraps it in a buffered stream and hands it to
 * copyInputStreamToFile, which does all the writing.
 */
package com.ixdevio.stuff_from_passport_lib.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	
	/**
	 * The caller keeps ownership of inputStream; only the output stream is closed here.
	 */
	public static void copyInputStreamToFile(InputStream inputStream, File file) throws IOException {

		BufferedOutputStream outputStream = null;
		try {
			// write the inputStream to a FileOutputStream
			outputStream = 
			                new BufferedOutputStream(new FileOutputStream(file));

			int read = 0;
			byte[] bytes = new byte[1024];

			// Each pass reads up to 1024 bytes, and -1 marks the end of the stream. Only the first
			// read bytes are written, because the last chunk is usually shorter than the buffer.
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			
			outputStream.flush();
			outputStream.close();
			
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}
	
	public static void copyFileToFile(File original, File destination) throws IOException {
					
		FileInputStream isCached = null;
		BufferedInputStream bis = null;
		try {
			isCached = new FileInputStream(original);
			bis = new BufferedInputStream(isCached);

			FileUtils.copyInputStreamToFile(bis, destination);

		} finally {
			if (isCached != null) isCached.close();
			if (bis != null) bis.close();
		}				
	}

}
