package inria.util;

import java.io.File;
import java.io.IOException;

/**
 * A lock file in dir, named from name and port, that keeps a tool from being started twice on
 * the same port. A file left by a crash also counts as a lock.
 */
public class Locker {
    private String dir;
    private String lockfile;

    public Locker(String dir, String name, int port) {
	this.dir = dir;
	lockfile = name + "." + port + ".lock";
    }

    public String getLockFile() {
	return lockfile;
    }

    public boolean locked() {
	return new File(dir, lockfile).exists();
    }

    public void lock() {
	try {
	    new File(dir, lockfile).createNewFile();
	} catch (IOException e) {
	    Logger.error(this, "cannot create " + dir + lockfile, e);
	}
    }

    public void release() {
	new File(dir, lockfile).delete();
    }
}
