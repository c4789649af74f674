package inria.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry of the cache index: the key (a URL, or a temporary %key), the cache file name and
 * what is kept about the item.
 */
public class CacheIndex {
    String key;
    String filename;
    long cacheDate;
    long lastModified;
    String status = "-1";	// unknown
    String userData;
    int marker;
    int size;

    CacheIndex(String key, String filename) {
	this.key = key;
	this.filename = filename;
    }

    /* Read back an entry written by write(). */
    CacheIndex(DataInputStream in) throws IOException {
	key = in.readUTF();
	filename = in.readUTF();
	cacheDate = in.readLong();
	lastModified = in.readLong();
	status = in.readUTF();
	if (in.readBoolean())
	    userData = in.readUTF();
	marker = in.readInt();
	size = in.readInt();
    }

    void write(DataOutputStream out) throws IOException {
	out.writeUTF(key);
	out.writeUTF(filename);
	out.writeLong(cacheDate);
	out.writeLong(lastModified);
	out.writeUTF(status);
	out.writeBoolean(userData != null);
	if (userData != null)
	    out.writeUTF(userData);
	out.writeInt(marker);
	out.writeInt(size);
    }

    public String key() {
	return(key);
    }

    public String filename() {
	return(filename);
    }
}
