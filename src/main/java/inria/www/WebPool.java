package inria.www;

import inria.cache.CacheIndex;
import inria.cache.FileCacheManager;
import inria.security.SignedData;
import inria.util.Logger;
import inria.util.Utilities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SignatureException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * WebPool manages the active and cached resources.
 */

public class WebPool {

    // The cached files that haven't been loaded into virtual memory
    // and the files that are being downloaded.

    private Hashtable cached;
    /**
     * Keys are either a request source object or a URL string, and values are WebFrames.
     * lookup(url, source) registers by source, while lookupTmp and renameTmpURL register by URL.
     */
    private Hashtable tmps;
    
    private long max_interrupt_time =  2*60*1000;

    /* The list of already cached entries.
     */
    private FileCacheManager wcache;
    
    /* Marker allocated for multicast frames.
     */
    private static final int mcastBit = 0x1;
    
    /* Signature of the active web cache.
     */
    private SignedData signedData;
    
    public WebPool(String cachedir) {
   
   // The cached files that haven't been loaded into virtual memory
   // and the files that are being downloaded.
      tmps = new Hashtable();
          cached = new Hashtable();
      wcache = new FileCacheManager(cachedir);   
    }

    // Get the FileCacheManager for this pool.
    
    public FileCacheManager getCacheManager() {
  return(wcache);
    }

    public int getLength(WebFrame frame) {
  return(wcache.getItemSize(frame.getURL()));
    }

    public int getLength(String url) {
  return(wcache.getItemSize(url));
    }
    
    public int getItemCount() {
  return(wcache.getItemCount());
    }
    
    public int getDataSize() {
  return(wcache.getDataSize());
    }

    public Enumeration getCacheIndexes() {
  return(wcache.indexes());
    }

    public String[] getCachedURLs() {
  // The array is sized by getItemCount() before the enumeration runs, so the two must agree.
  String[] keys = new String[getItemCount()];
  int n = 0;
  for (Enumeration e = wcache.indexes(); e.hasMoreElements();)
      keys[n++] = ((CacheIndex)e.nextElement()).key();

  return(keys);
    }

    public void terminate() {
  wcache.saveIndexes();
    }
    
    public synchronized void clearCache() {
  wcache.clear();
  cached.clear();
        tmps.clear();
    }
    
    public synchronized void clearCache(String url) {
  for (Enumeration e = wcache.indexes(); e.hasMoreElements();) {
      CacheIndex index = (CacheIndex)e.nextElement();
      if (index.key().startsWith(url))
       removeEntry(index.key());
  }
    }

    public synchronized void removeEntry(String url) {
        Logger.trace(this, "remove "+url);
  wcache.removeEntry(url);
  // The disk index entry is dropped first so isEmbedded no longer counts this page as a referrer.
  // The cached entry is dropped last so lookupCached can still supply its nested list.
  removeEmbedded(url);
  cached.remove(url);
    }

    private void removeEmbedded(String url) {
  WebFrame frame;

  frame = lookupCached(url);
  if (frame == null || frame.nested() == null) return;

  Vector keys = frame.nested();
  for (int i = 0; i < keys.size(); i++) {
      String nestedUrl = (String)keys.elementAt(i);
      // A nested resource is kept while any other cached HTML page under the same URL root still
      // lists it.
      if (!isEmbedded(nestedUrl)) {
    wcache.removeEntry(nestedUrl);
    cached.remove(nestedUrl);
      }
  }
    }

    public boolean isEmbedded(String url) {
  String key = Utilities.getURLRoot(url);
  WebFrame f;

  for (Enumeration e = wcache.indexes(); e.hasMoreElements();) {
      CacheIndex index = (CacheIndex)e.nextElement();

      // Keys starting with "%" are temporary multicast keys with no URL yet, so they are skipped.
      // Each matching HTML page is loaded into cached as a side effect.
      if (index.key().startsWith("%")) continue;
      if (!index.key().startsWith(key)) continue;
      if (MimeTypes.lookupType(Utilities.fileExtension(index.filename()))
    .equals("text/html")) {

    f = lookupCached(index.key());

    if (f == null || f.nested() == null) continue;
    Vector keys = f.nested();
    for (int i = 0; i < keys.size(); i++) {
        if (((String)keys.elementAt(i)).equals(url)) return(true);
    }
      }
  }

  return(false);
    }

    public synchronized WebFrame create(String url, String cachefile) {
  WebFrame frame = new WebFrame(url, cachefile);
  
  cached.put(url, frame);
  return(frame);
    }

    public WebFrame lookupCached(String url) {
  WebFrame frame = (WebFrame)cached.get(url);
  if (frame != null) return(frame);

  if (wcache.isCached(url)) {
      synchronized (cached) {
    frame = new WebFrame(url);

    frame.initialize(wcache.cachefile(url));

    // Integer.parseInt throws NumberFormatException if the stored status is not numeric.
    frame.status = Integer.parseInt(wcache.getStatus(url));
    /* Compatibility code. */
    if (frame.status < 0) frame.status = 200;

    frame.lastReceiveTime(wcache.cacheDate(url));

    frame.setLastModified(wcache.getLastModified(url));

    cached.put(url, frame);
      }
  }
  
  return(frame);
    }
    
    /**
     * lookup - lookup an active frame in the tmps hash.
     */

    public WebFrame lookupTmp(String url) {

  // Try to find the active frame.
 
  for(Enumeration e = tmps.elements(); e.hasMoreElements();) {
      WebFrame f = (WebFrame)e.nextElement();
      if(f.getURL().equals(url)) return(f);
  }
  
  WebFrame frame = new WebFrame(url);

  wcache.create(url);

  tmps.put(url, frame);

  frame.needSave(true);
  
  return(frame);
    }
    
    /**
     * lookup - lookup a frame in the tmps hash.
     */

    public WebFrame lookup(HttpReplyHeader header, Object source) {
  WebFrame frame = lookup(header.getURL(), source);
  
  // Check if we should over write the existing item.
  HttpReplyHeader hdr;

  hdr = lookupCached(header.getURL());
    
  // Equal timestamps also keep the existing copy. Only a strictly newer reply is written.
  if (hdr != null && 
      (hdr.getLastModified() >= header.getLastModified())) {

      frame.needSave(false);
  }
  
  return(frame);
    }
    
    public WebFrame lookup(String url, Object source) {
  WebFrame frame;

  // One source holds at most one active frame, so an earlier frame for the same source is dropped.
  if ((frame = (WebFrame)tmps.get(source)) != null)
      tmps.remove(source);
     
  frame = new WebFrame(url, source);
  frame.needSave(false);

  for(Enumeration e = tmps.elements(); e.hasMoreElements();) {
      WebFrame f = (WebFrame)e.nextElement();
      // Another transfer of the same URL is already active, so this frame stays with needSave
      // false. Only the first request writes the cache file.
      if(f.getURL().equals(url)) {
    tmps.put(source, frame);
    return(frame);
      }
  }

  tmps.put(source, frame);
    
  // Check to see if the item already exists in the cache.

  if (wcache.isCached(url) && !isMulticast(url)) {
      return(frame);
  }
  
  // We create a temporary file only if there isn't
  // an existing request for the same item.

  if (tmps.get(url) != null) return(frame);

  // Otherwise, we need to allocate a cache storage.

  wcache.create(url);
      
  // The new entry carries the multicast marker. Until it is cleared, the check above treats the
  // entry as not yet cached.
  wcache.setMarker(frame.getURL(), WebPool.mcastBit);
    
  frame.needSave(true);

  return(frame);
    }

    public WebFrame lookup(Object source) {
  return((WebFrame)tmps.get(source));
    }
    
    /**
     * Get the origin state of an URL.
     */
    
    public long getCacheDate(String url) {
  return(wcache.cacheDate(url));
    }

    public String getCacheFile(String url) {
  return(wcache.cachefile(url));
    }

    public long getLastModified(String url) {
  return(wcache.getLastModified(url));
    }
  
    public void setLastModified(String url, long lastModified) {
  wcache.setLastModified(url, lastModified);
    }
    
    /* Set up the output stream for a frame. */
    public void initializeOutput(WebFrame f) {
  String extension;

  if (!f.needSave())
      return;

  extension = Utilities.fileExtension(f.getURL());
  String ext = MimeTypes.lookupExtension(f.getContentType());

  // If the URL's extension maps to a different type than the reply, the extension for the reply's
  // type is used. For example, "a.cgi" served as text/html is renamed with the html extension.
  // With no extension, the file is renamed unless the reply is text/plain.
  if (extension != null) {
      String cType = MimeTypes.lookupType(extension);
      if (!cType.equals(f.getContentType()))
    extension = ext;
      
  } else {
      if (!f.getContentType().equals("text/plain"))
    extension = ext;
  }

  if (extension != null && extension.length() > 0)
      wcache.renameExtension(f.getURL(), extension);
  
  f.setOutput(wcache.outputStream(f.getURL()));
    }
      
    public InputStream inputStream(WebFrame f) {
  InputStream is;
  
  if (f.getCacheFile() != null) {
      try {
    is = new FileInputStream(f.getCacheFile());
      } catch(FileNotFoundException ex) {
    // A missing cache file drops both the index entry and the cached frame. Callers get null and
    // must handle it.
    Logger.error(this, "read input file", ex);
    
    // if the file fails to open, then remove this item
    
    wcache.removeEntry(f.getURL());
    cached.remove(f.getURL());
    
    return(null);
      }
      
  } else {
      is = wcache.inputStream(f.getURL());
  }
  
  return(is);
    }

    public boolean exist(String url) {
  return(wcache.exist(url));
    }

    public boolean isCached(WebFrame frame) {
  return(isCached(frame.getURL()));
    }

    public boolean isCached(String s) {
  if (lookupCached(s) != null) return(true);
  return(wcache.isCached(s));
    }

    public boolean isBeingCached(String url) {
  for (Enumeration e = tmps.elements(); e.hasMoreElements();) {
      if(((WebFrame)e.nextElement()).getURL().equals(url)) return(true);
  }

  return(false);
    }
    
    public boolean isMulticast(String url) {
  return(wcache.getMarker(url, WebPool.mcastBit));
    }

    public boolean isMulticast(WebFrame frame) {
  return(wcache.getMarker(frame.getURL(), WebPool.mcastBit));
    }

    public void setStatus(WebFrame frame, String key) {
  wcache.setStatus(frame.getURL(), key);
    }

    public String getStatus(WebFrame frame) {
  return(wcache.getStatus(frame.getURL()));
    }

    public void saveSource(WebFrame frame, String data) {
  wcache.setUserData(frame.getURL(), data);
    }

    public String getSource(String url) {
  return(wcache.getUserData(url));
    }

    public boolean exists(String url) {
  for (Enumeration e = tmps.elements(); e.hasMoreElements();) {
      if(((WebFrame)e.nextElement()).getURL().equals(url)) return(true);
  }
  return(false);
    }
    
    public void dump() {
  for (Enumeration e = tmps.elements(); e.hasMoreElements();)
      Logger.debug(this, ((WebFrame)e.nextElement()).toString());
    }
  
    /* Multicast file is created to a temporarily key: %id.
       This function can be called to rename the file when
       an URL is assigned to the file. */
    public void renameTmpURL(WebFrame f, String key) {
  
  // The frame must be removed under its old key before setURL changes it. Otherwise the old key
  // would be left behind.
  tmps.remove(f.getURL()); 
  wcache.renameTmpKey(f.getURL(), key);
  f.setURL(key); 
  tmps.put(f.getURL(), f); 
    }
   
    
    /*
     * prune expired HTTP connections.
     * removed frames that are no longer cached are not added to the cache hash.
     */
   
    

    public void prune(long timeout) {
  WebFrame frame;
  
  for (Enumeration e = tmps.elements(); e.hasMoreElements();) {
      frame = (WebFrame)e.nextElement();
      
      // timeout is the current time in ms. A frame idle for more than 120000 ms (two minutes) is
      // failed.
      if ((timeout - frame.lastReceiveTime()) > max_interrupt_time) {
    
    failed(frame);
                
                  			 	
    // Make sure it is still in the cache hash
    // since this is a file cache update the cached hash
    
    if (!isCached(frame))
        frame = null;
    else
        cached.put(frame.getURL(), frame);
                
   
        
      }
  }
    }

    public void complete(WebFrame frame) {
  WebFrame f = null;
  // Read before finalize() runs. The branch below depends on whether an output stream was opened.
  boolean hasOutput = (frame.outputStream() != null);
  String url = frame.getURL();
  
  frame.finalize();
  
  if (frame.getSource() != null) {
      f = (WebFrame)tmps.remove(frame.getSource());
  }
    
  else tmps.remove(url);
    
  // If the frame is already cached, there is no need
  // to add it to the active list. The file has been renamed
  // after the temporary creation. I.e., there is only one
  // copy of the temporary file.

  if (hasOutput) {
      // The status is recorded before the entry is marked complete. The frame is then
      // re-initialised from the cache file, so later reads come from disk.
      wcache.setStatus(url, Integer.toString(frame.getStatus()));
      // mark the entry as completed, i.e., copy the file here.
      wcache.complete(url);
      wcache.setLastModified(url, frame.getLastModified());
      
      cached.remove(url);
      cached.put(url, frame);
      
      // Reset the frame.

      frame.lastReceiveTime(System.currentTimeMillis());
      frame.initialize(wcache.cachefile(url));
      frame.setLastModified(wcache.getLastModified(url));

  } else {
      /* Remove the entry unless another active frame still uses it. */
      f = frame;
      // The temporary entry is removed only if no other active frame still uses the URL.
      for (Enumeration e = tmps.elements(); e.hasMoreElements();) {
    if(((WebFrame)e.nextElement()).getURL().equals(url)) {
        f = null;
        break;
    }
      }
      if (f != null)
    wcache.removeTmpEntry(url);
          }
    }
  
    /**
     * Drop a frame whose transfer failed; its temporary entry is removed
     * unless another active frame still uses the same URL.
     */
    
    public void failed(WebFrame frame) {
  WebFrame f = null;
  String url = frame.getURL();
  
  frame.finalize();
  
  if (frame.getSource() != null)
      f = (WebFrame)tmps.remove(frame.getSource());
  
  else tmps.remove(url);

  // Same sharing rule as complete(). A shared temporary entry survives the failure of one of its
  // users.
  f = frame;    
  for(Enumeration e = tmps.elements(); e.hasMoreElements();) {
      if(((WebFrame)e.nextElement()).getURL().equals(url)) {
    f = null;
    break;
      }
  }

  if (f != null)
      wcache.removeTmpEntry(frame.getURL());
    }
    
    /* Check if all nested items are in the cache. If they are,
       set the nestedInCache flag to true. */

    public void checkNested(WebFrame main) {
  if (main == null) return;
  
  Vector vec = main.nested();

  // A page with no nested list counts as complete. An empty list also ends with n == 0 == size and
  // counts as complete.
  if (vec == null) {
      main.nestedInCache = true;
      return;
  }

  int n;
  for (n = 0; n < vec.size(); n++) {
      String _url = (String)vec.elementAt(n);
      if (!isCached(_url)) {
    main.nestedInCache = false;
    break;
      }
  }

  if (n == vec.size())
      main.nestedInCache = true; // all cached
    }
  
    // Load the URL into the pool.

    public WebFrame fetch(String url, OutputStream out, boolean wait) {
  return(fetch(url, out, wait, false));
    }
        
    public WebFrame fetch(String url, OutputStream out, boolean wait, boolean forward) {
  URL _url;
  
  try {
      _url = new URL(url);
  } catch(MalformedURLException e) {
      if (out != null)
    HttpLoader.sendErrorMessage(out, "bad URL "+url);
      return(null);
  }

  WebFrame frame = lookupCached(_url.toString());

  // A cached frame is returned without network access. A download already in progress gives null
  // rather than waiting.
  if (frame != null) return(frame);
  
  if (tmps.get(_url.toString()) != null)
      return(null);
  
  HttpLoader loader = new HttpLoader(this, _url, out);
  loader.setFollowRedirect(forward);

  loader.load(wait);

  // Check if it is loaded.

  return(lookupCached(loader.getURL()));
    }
    
    // Reload a frame.

    public boolean reload(WebFrame f, OutputStream out, boolean wait) {
  URL _url;
  
  try {
      _url = new URL(f.getURL());
  } catch(MalformedURLException e) {
      if (out != null)
    HttpLoader.sendErrorMessage(out, "bad URL "+f.getURL());
      return(false);
  }

  if (tmps.get(_url.toString()) != null)
      return(false);

  HttpLoader loader = new HttpLoader(this, _url, out);

  loader.setLastModified(f.getLastModified());

  loader.load(wait);
  if (wait) {
      // Only COMPLETE counts as success. Without wait, true only means the load was
      // started.
      if (loader.getStatus() != HttpLoader.COMPLETE)
    return(false);
  }
  return(true);
    }


    /**
     * Set the signer of the cache.
     */
    
    public void setSigner(String encodedArray) {
  try {
      // If the constructor throws, the assignment is skipped and any earlier signer stays in
      // place.
      signedData = new SignedData(encodedArray);
      
  } catch (SignatureException e) {
      Logger.error(this, e.getMessage());
  }
    }
    
    public boolean isSignerOK() {
  if (signedData == null)
      return(false);
  return(true);
    }
    
    public void sign(WebFrame frame) {
  if (frame.getSignature() != null)
      return;               // already generated
   
  // Without a signer this is a no-op, and the frame stays unsigned.
  if (signedData == null) return;        // no private key for signature
  
  try {
      FileInputStream fis = 
    new FileInputStream(getCacheFile(frame.getURL()));
      frame.setSignature(signedData.sign(fis));
      fis.close();

  } catch (Exception e) {
      Logger.error(this, "failed to sign data", e);
  }
    }

    public boolean verifySignature(WebFrame frame) {
  // With no signer every frame passes. With a signer, an unsigned frame fails.
  if (signedData == null)
      return(true);
  
  if (frame.getSignature() == null)
      return(false);
  
  try {
      FileInputStream fis = 
    new FileInputStream(getCacheFile(frame.getURL()));
      
      try {
    return(signedData.verify(fis, frame.getSignature()));
      } finally {
    fis.close();
      }
      
  } catch (Exception e){
      Logger.error(this, "caught exception", e);
      return(false);
  } 
    }  
    
    public WebFrame fetch(String url, String entry, String zipfile) {
        // With no zip file, this falls back to a waiting network fetch.
        if (zipfile == null || zipfile.length() == 0)
            return(fetch(url, null, true));

        if (tmps.get(url) != null)
            return(null);

        ZipFile f = null; 
        ZipEntry e = null;
        InputStream is = null;
        try {
	    f = new ZipFile(zipfile);
	    e = f.getEntry(entry);
	    if (e == null) throw new FileNotFoundException(entry);
	    is = f.getInputStream(e);
        }
        catch(ZipException ze) {
	    Logger.error("bad zipfile in fetch - " + zipfile);
	    close(f);
	    return null;
        }
        catch(IOException ioe) {
	    Logger.error("bad entry in zipfile - " + entry);
	    close(f);
	    return null;
        }
        WebFrame theFrame = lookupTmp(url); 
        initializeOutput(theFrame);
        OutputStream ofile = theFrame.outputStream();
        if (ofile == null) {
	    close(f);
	    return null;
        }

        byte[] buf = new byte[1024];
        int len = 0;
        boolean ok = true;
        try {
	    // Copying stops when available() reports 0 or read returns nothing. A write error sends
	    // the frame to failed().
	    while (is.available() != 0) {
                len = is.read(buf, 0, buf.length);
                if (len <= 0) break;
                ofile.write(buf, 0, len);
	    }
        }
        catch(IOException ioe) {
	    ok = false;
        }
        // Closing the zip file closes its entry stream too.
        close(f);
        if (ok)
	    complete(theFrame); 
        else
	    failed(theFrame);
        return lookupCached(url);
    }

    private static void close(ZipFile f) {
        try {
	    if (f != null) f.close();
        }
        catch(IOException ioe) {
        }
    }

}
