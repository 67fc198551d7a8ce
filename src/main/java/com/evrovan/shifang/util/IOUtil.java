/*
 * Reads whole streams into byte arrays from files, content URIs or URL connections. Every reader
 * goes through readData, which grows its buffer in 32 KB steps and closes the stream. Each public
 * reader prints and swallows IOException and returns null instead.
 */
package com.evrovan.shifang.util;

import android.content.ContentResolver;
import android.net.Uri;

import com.evrovan.shifang.application.ShiFangApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;

public class IOUtil {
	private static final int SIZE = 1024 * 32;
	private static final int AUGMENTSIZE = 1024 * 32;

	private static byte[] augMent(byte[] src) {
		return Arrays.copyOf(src, src.length + AUGMENTSIZE);
	}

	public static byte[] readFromFile(File upFile) {
		byte[] rst = null;
		try {
			FileInputStream fin = new FileInputStream(upFile);
			rst = readData(fin);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rst;
	}

	public static byte[] readFromUri(Uri uri) {
		byte[] data = null;
		ContentResolver cr = ShiFangApplication.getInstance()
				.getContentResolver();
		try {
			InputStream input = cr.openInputStream(uri);
			data = readData(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	public static byte[] readFromConn(URLConnection conn) {
		byte[] data = null;
		try {
			InputStream input = conn.getInputStream();
			data = readData(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * The full body is buffered in memory before it is written to outputFile. A failure in either
	 * step returns null, never partial data.
	 */
	public static byte[] readFromConnAndWrite(URLConnection conn, File outputFile) {
		byte[] data = null;
		try {
			InputStream input = conn.getInputStream();
			data = readData(input);
			BufferedOutputStream bout = new BufferedOutputStream(
					new FileOutputStream(outputFile), (1024 * 4));
			bout.write(data);
			bout.close();
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	private static byte[] readData(InputStream fin) throws IOException {
		byte[] data = new byte[SIZE];
		int offset = 0;
		int restlen = data.length;
		try {
			while (true) {
				// Reads into the free tail of the buffer. A short read just advances offset and
				// loops again.
				int len = fin.read(data, offset, restlen - offset);
				if (len == -1) {
					break;
				} else {
					offset += len;
					// A full buffer grows by 32 KB. For a 70,000-byte stream it goes 32768, 65536,
					// 98304, and the final copy trims it to 70,000.
					if (offset >= data.length) {
						data = augMent(data);
						restlen = data.length;
					}
				}
			}
			return Arrays.copyOfRange(data, 0, offset);
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown so the public callers can return null; finally still closes the stream.
			throw e;
		} finally {
			if (fin != null) {
				fin.close();
			}
		}
	}
}
