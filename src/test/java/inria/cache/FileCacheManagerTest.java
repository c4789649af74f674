/*
 * Drives FileCacheManager through create, writes to outputStream and complete, including a
 * temporary key renamed onto an existing entry, and checks that saveIndexes keeps completed
 * entries for a new manager on the same directory.
 */
package inria.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Test;

public class FileCacheManagerTest {
    static void write(FileCacheManager m, String key, String s) throws Exception {
	// Closing the stream ends the data before complete is called.
	OutputStream o = m.outputStream(key);
	o.write(s.getBytes());
	o.close();
    }

    @Test public void tempKeyIsRenamedAndCompletedOverOlderCopy() throws Exception {
	FileCacheManager m = new FileCacheManager(Files.createTempDirectory("fcm").toString());
	String u = "http://h/p";
	m.create(u);
	write(m, u, "old");
	m.complete(u);
	String oldFile = m.cachefile(u);

	// A temporary key is written and marked, then renamed onto u while u still has a completed
	// copy.
	m.create("%7");
	write(m, "%7", "newer");
	m.setMarker("%7", 1);
	m.renameTmpKey("%7", u);
	assertFalse(m.exist("%7"));
	assertEquals(oldFile, m.cachefile(u));	// older copy served until completion
	assertFalse(m.getMarker(u, 1));
	m.renameExtension(u, "html");
	m.complete(u);
	assertTrue(m.cachefile(u).endsWith(".html"));
	assertFalse(new File(oldFile).exists());
	assertTrue(m.getMarker(u, 1));
	// Five bytes, the length of "newer", now count for u, and the two keys make a single item.
	assertEquals(5, m.getItemSize(u));
	assertEquals(1, m.getItemCount());

	// Dropping a fresh temporary entry for u leaves the completed one cached and a single file in
	// its directory.
	m.create(u);
	m.removeTmpEntry(u);
	assertTrue(m.isCached(u));
	assertEquals(1, new File(m.cachefile(u)).getParentFile().list().length);
    }

    @Test public void indexIsReloadedAfterSave() throws Exception {
	String dir = Files.createTempDirectory("fcm").toString();
	FileCacheManager m = new FileCacheManager(dir);
	m.create("a");
	write(m, "a", "abc");
	m.setUserData("a", "host");
	m.setStatus("a", "404");
	m.complete("a");
	m.setLastModified("a", 42);
	m.create("b");				// in progress: not kept
	assertEquals("-1", m.getStatus("x"));
	m.saveIndexes();

	// A second manager on the same directory reads the saved index; only the completed entry a
	// survives.
	FileCacheManager r = new FileCacheManager(dir);
	assertEquals(1, r.getItemCount());
	assertEquals("a", ((CacheIndex) r.indexes().nextElement()).key());
	assertEquals("host", r.getUserData("a"));
	assertEquals("404", r.getStatus("a"));
	assertEquals(42, r.getLastModified("a"));
	assertEquals(3, r.getDataSize());
	assertEquals(m.cacheDate("a"), r.cacheDate("a"));
	r.create("c");				// a new file does not take a kept one
	write(r, "c", "zz");
	r.complete("c");
	// Writing c leaves a's stored size as it was.
	assertEquals(3, r.getItemSize("a"));
    }
}
