package inria.cache;

import inria.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The files of a web cache, kept under one directory. An item is first written to a temporary
 * entry (create, outputStream, renameExtension), which complete() turns into the cached entry of
 * its key, replacing the older copy. saveIndexes() writes the index of the cached entries, and
 * the constructor reads it back.
 */
public class FileCacheManager {
    private static final String indexFile = "cache.index";

    private File dir;
    private Hashtable entries = new Hashtable();	// completed: key -> CacheIndex
    private Hashtable tmps = new Hashtable();		// in progress: key -> CacheIndex
    private int next = 0;				// number of the next cache file

    public FileCacheManager(String cachedir) {
	dir = new File(cachedir);
	dir.mkdirs();
	File f = new File(dir, indexFile);
	if (!f.exists())
	    return;
	try {
	    DataInputStream in = new DataInputStream(new FileInputStream(f));
	    try {
		for (int n = in.readInt(); n > 0; n--) {
		    CacheIndex e = new CacheIndex(in);
		    entries.put(e.key, e);
		    next = Math.max(next, number(e.filename) + 1);
		}
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    Logger.error(this, "failed to read cache index " + f, e);
	}
    }

    /* The number of a cache file name "c<n>[.ext]". */
    private static int number(String filename) {
	int n = filename.indexOf('.');
	try {
	    return(Integer.parseInt(filename.substring(1, n < 0 ? filename.length() : n)));
	} catch (NumberFormatException e) {
	    return(-1);
	}
    }

    private File file(CacheIndex e) {
	return(new File(dir, e.filename));
    }

    /* The entry that setters change: the one in progress if any, else the cached one. */
    private CacheIndex writable(String url) {
	CacheIndex e = (CacheIndex)tmps.get(url);
	return(e != null ? e : (CacheIndex)entries.get(url));
    }

    /* The entry that getters read: the cached one if any, else the one in progress. */
    private CacheIndex readable(String url) {
	CacheIndex e = (CacheIndex)entries.get(url);
	return(e != null ? e : (CacheIndex)tmps.get(url));
    }

    /**
     * Allocate a temporary entry and its empty file.
     */
    public synchronized void create(String url) {
	removeTmpEntry(url);
	CacheIndex e = new CacheIndex(url, "c" + (next++));
	try {
	    new FileOutputStream(file(e)).close();
	} catch (IOException ex) {
	    Logger.error(this, "failed to create " + file(e), ex);
	}
	tmps.put(url, e);
    }

    public synchronized OutputStream outputStream(String url) {
	CacheIndex e = (CacheIndex)tmps.get(url);
	if (e == null)
	    return(null);
	try {
	    return(new FileOutputStream(file(e)));
	} catch (IOException ex) {
	    Logger.error(this, "failed to write " + file(e), ex);
	    return(null);
	}
    }

    /**
     * Give the file of the entry the extension ext, in place of any it has.
     */
    public synchronized void renameExtension(String url, String ext) {
	CacheIndex e = writable(url);
	if (e == null)
	    return;
	int n = e.filename.indexOf('.');
	String name = (n < 0 ? e.filename : e.filename.substring(0, n)) + "." + ext;
	if (name.equals(e.filename))
	    return;
	if (file(e).renameTo(new File(dir, name)))
	    e.filename = name;
    }

    /**
     * The temporary entry becomes the cached entry of its key.
     */
    public synchronized void complete(String url) {
	CacheIndex e = (CacheIndex)tmps.remove(url);
	if (e == null)
	    return;
	CacheIndex old = (CacheIndex)entries.get(url);
	if (old != null && !old.filename.equals(e.filename))
	    file(old).delete();
	e.cacheDate = System.currentTimeMillis();
	e.size = (int)file(e).length();
	entries.put(url, e);
    }

    public synchronized void removeTmpEntry(String url) {
	CacheIndex e = (CacheIndex)tmps.remove(url);
	if (e != null)
	    file(e).delete();
    }

    /**
     * Give a temporary entry its new key (the URL of a %id item, or a redirect target).
     */
    public synchronized void renameTmpKey(String oldKey, String newKey) {
	CacheIndex e = (CacheIndex)tmps.remove(oldKey);
	if (e == null)
	    return;
	removeTmpEntry(newKey);
	e.key = newKey;
	tmps.put(newKey, e);
    }

    public synchronized void removeEntry(String url) {
	CacheIndex e = (CacheIndex)entries.remove(url);
	if (e != null)
	    file(e).delete();
    }

    public synchronized void clear() {
	for (Enumeration en = entries.elements(); en.hasMoreElements();)
	    file((CacheIndex)en.nextElement()).delete();
	for (Enumeration en = tmps.elements(); en.hasMoreElements();)
	    file((CacheIndex)en.nextElement()).delete();
	entries.clear();
	tmps.clear();
	new File(dir, indexFile).delete();
    }

    public synchronized boolean isCached(String url) {
	return(entries.containsKey(url));
    }

    public synchronized boolean exist(String url) {
	return(entries.containsKey(url) || tmps.containsKey(url));
    }

    public synchronized String cachefile(String url) {
	CacheIndex e = (CacheIndex)entries.get(url);
	return(e == null ? null : file(e).getPath());
    }

    public synchronized InputStream inputStream(String url) {
	CacheIndex e = (CacheIndex)entries.get(url);
	if (e == null)
	    return(null);
	try {
	    return(new FileInputStream(file(e)));
	} catch (IOException ex) {
	    Logger.error(this, "failed to read " + file(e), ex);
	    return(null);
	}
    }

    public synchronized long cacheDate(String url) {
	CacheIndex e = readable(url);
	return(e == null ? 0 : e.cacheDate);
    }

    public synchronized long getLastModified(String url) {
	CacheIndex e = readable(url);
	return(e == null ? 0 : e.lastModified);
    }

    public synchronized void setLastModified(String url, long date) {
	CacheIndex e = writable(url);
	if (e != null)
	    e.lastModified = date;
    }

    /* Always a number: "-1" when unknown. */
    public synchronized String getStatus(String url) {
	CacheIndex e = readable(url);
	return(e == null ? "-1" : e.status);
    }

    public synchronized void setStatus(String url, String status) {
	CacheIndex e = writable(url);
	if (e != null)
	    e.status = status;
    }

    public synchronized String getUserData(String url) {
	CacheIndex e = readable(url);
	return(e == null ? null : e.userData);
    }

    public synchronized void setUserData(String url, String data) {
	CacheIndex e = writable(url);
	if (e != null)
	    e.userData = data;
    }

    public synchronized void setMarker(String url, int bit) {
	CacheIndex e = writable(url);
	if (e != null)
	    e.marker |= bit;
    }

    public synchronized boolean getMarker(String url, int bit) {
	CacheIndex e = readable(url);
	return(e != null && (e.marker & bit) != 0);
    }

    public synchronized int getItemSize(String url) {
	CacheIndex e = (CacheIndex)entries.get(url);
	return(e == null ? 0 : e.size);
    }

    public synchronized int getItemCount() {
	return(entries.size());
    }

    public synchronized int getDataSize() {
	int n = 0;
	for (Enumeration en = entries.elements(); en.hasMoreElements();)
	    n += ((CacheIndex)en.nextElement()).size;
	return(n);
    }

    /**
     * The cached entries (CacheIndex), as they are now.
     */
    public synchronized Enumeration indexes() {
	return(new Vector(entries.values()).elements());
    }

    public synchronized void saveIndexes() {
	File f = new File(dir, indexFile);
	try {
	    DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
	    try {
		out.writeInt(entries.size());
		for (Enumeration en = entries.elements(); en.hasMoreElements();)
		    ((CacheIndex)en.nextElement()).write(out);
	    } finally {
		out.close();
	    }
	} catch (IOException e) {
	    Logger.error(this, "failed to save cache index " + f, e);
	}
    }
}
