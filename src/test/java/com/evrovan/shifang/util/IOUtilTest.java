/*
 * Checks that IOUtil.readFromFile returns a file's exact bytes, a zero-length array for an empty
 * file, and null once the file is gone.
 */
package com.evrovan.shifang.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrovan.shifang.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class IOUtilTest extends AppTestBase {

	@Test
	public void readsWholeFilePastBufferOrNullWhenMissing() throws Exception {
		// The pattern i % 251 repeats every 251 bytes. Since 251 divides no power of two, a chunk
		// written at a shifted power-of-two offset would hold different bytes.
		byte[] data = new byte[70001];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i % 251);
		}
		File file = File.createTempFile("ioutil", ".bin");
		Files.write(file.toPath(), data);
		assertArrayEquals(data, IOUtil.readFromFile(file));
		// An empty file gives an empty array rather than null.
		Files.write(file.toPath(), new byte[0]);
		assertEquals(0, IOUtil.readFromFile(file).length);
		file.delete();
		assertNull(IOUtil.readFromFile(file));
	}
}
