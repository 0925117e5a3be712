/*
 * Builds small pack files and reads them through NotObbReader. A header of path and length lines
 * ends at a blank line, and the data follows in header order.
 */
package com.telbelor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NotObbReaderTest {

	static NotObbReader pack(String content) throws Exception {
		File f = File.createTempFile("pack", ".obb");
		Files.write(f.toPath(), content.getBytes("US-ASCII"));
		return new NotObbReader(f.getPath());
	}

	static String read(InputStream in) throws Exception {
		return new String(in.readAllBytes(), "US-ASCII");
	}

	@Test
	public void readsPackedEntries() throws Exception {
		NotObbReader r = pack("a.txt\n3\nimg/b.png\n2\n\nabcXY");
		assertTrue(r.exists() && r.isValid());
		assertEquals("abc", read(r.getInputStream("a.txt")));
		assertEquals("XY", read(r.getInputStream("img/b.png")));
		assertNull(r.getInputStream("c"));
		// Data one byte longer than the declared lengths leaves the file existing but not valid.
		NotObbReader longer = pack("a.txt\n3\n\nabcX");
		assertTrue(longer.exists());
		assertFalse(longer.isValid());
		assertFalse(new NotObbReader("/nonexistent/main.obb").exists());
	}

	@Test
	public void repeatedPathStillTakesItsPlace() throws Exception {
		NotObbReader r = pack("x\n2\ny\n3\nx\n1\n\nAABBBC");
		// The repeated x replaces the first for lookups, yet its bytes still follow the 2 for x
		// and 3 for y, so x reads C and y reads BBB.
		assertEquals("C", read(r.getInputStream("x")));
		assertEquals("BBB", read(r.getInputStream("y")));
	}
}
