/*
 * Keeps file lists as nested MidpAttributeList trees of DocumentBase, DirName and FileName entries
 * and uses them to exchange resources with a WebPool cache. Static helpers build, merge, prune and
 * flatten these trees: addURL and lookupFile split a URL into a root plus directory segments, and
 * getURLs joins them back. Outgoing lists go through sendRequest, which prunes them, filters their
 * attributes and splits them across packets no larger than MTU minus the fixed header. Incoming
 * data goes through processDataPacket: the first packet runs preprocess to open a cache frame,
 * data is written to its output stream, and the last packet runs postprocess to complete, verify
 * and hand the frame to the handler.
 */
package inria.gib.midp;

import inria.util.Logger;
import inria.util.Utilities;
import inria.www.HttpReplyHeader;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Supplies the file-list logic and the cache bookkeeping around data packets;
 * sendPacket(MidpPacket), whoami, payload and MTU are used here but come from its supertypes.
 */
public abstract class MidpFileSession extends Midp {
    /**
     * Cache that the session reads and writes. The constructor rejects null, so the methods use it
     * without checks.
     */
    protected WebPool wpool;
    /**
     * Optional UI callback that may be null; every use below checks it for null first.
     */
    protected MidpEventHandler handler;

    /**
     * Command codes that processWrapper passes down to reallyProcess, which switches on them to
     * decide what happens to each file entry.
     */
    protected static final int RemoveCached = 1;
    protected static final int RemoveBeingCached = 2;
    protected static final int RemoveNotCached = 3;
    protected static final int DoAction = 4;

    /**
     * Throws MidpException when wpool is null; handler may be null.
     */
    public MidpFileSession(WebPool wpool, MidpEventHandler handler)
	throws MidpException {
	super(MidpRegistry.FilePayload);
	if ( wpool == null ) {
	    throw new MidpException("null cache manager");
	}
	this.wpool = wpool;
	this.handler = handler;
    }

    /**
     * Builds an HttpReplyHeader from the top-level attributes of a received list and ignores
     * nested lists. The date arrives in seconds and is stored in milliseconds, so 1500 becomes
     * 1500000. Returns null when the list is empty or the result lacks a content type, a URL or a
     * positive length, and preprocess then rejects the packet.
     */
    protected HttpReplyHeader convert(MidpAttributeList options) {
	Vector attributes = options.getAttributes();
	if ( attributes.size() == 0 )
	    return null;
	HttpReplyHeader header = new HttpReplyHeader();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttribute ) {
		MidpAttribute attribute = (MidpAttribute) obj;
		switch (attribute.getID()) {
		case MidpRegistry.ContentLengthAttribute:
		    header.setContentLength(attribute.intValue());
		    break;
		case MidpRegistry.LastModifiedDateAttribute:
		    header.setLastModified(attribute.longValue()*1000);
		    break;
		case MidpRegistry.UrlAttribute:
		    // With a null base, getURL returns the URL string as it is, whether or not it parses
		    // as an absolute URL.
		    header.setURL(MidpFileSession.getURL(null, options));
		    break;
		case MidpRegistry.ContentTypeAttribute:
		    header.setContentType(attribute.stringValue());
		    break;
		case MidpRegistry.DigitalSignatureAttribute:
		    header.setSignature(attribute.getValue());
		    break;
		}
	    }
	}
	// A length of 0 is rejected too, so an empty resource never yields a header.
	if ( header.getContentType() == null
	     || header.getURL() == null
	     || header.getContentLength() <= 0 )
	    return null;
	return header;
    }

    /**
     * Prefers the URL: an absolute value is returned unchanged and a relative one is joined to
     * docBase. FileName is used only when URL is absent. A URL entry whose string is null yields
     * null with no fallback.
     */
    public static String getURL(String docBase, MidpAttributeList options) {
	String path = null;
	MidpAttribute attribute = options.getAttribute(MidpRegistry.UrlAttribute);
	if ( attribute != null ) {
	    path = attribute.stringValue();
	    if ( path == null )
		return null;
	    // new URL serves only as a parse test. If it throws, path falls through and is joined with
	    // docBase.
	    try {
		new URL(path);
		return path;
	    } catch ( MalformedURLException e ) { /* relative URL */
	    }
	} else {
	    attribute = options.getAttribute(MidpRegistry.FileNameAttribute);
	    if ( attribute != null )
		path = attribute.stringValue();
	}
	if ( path == null )
	    return null;
	// With a null docBase, fullURL returns path as it is.
	return MidpFileSession.fullURL(docBase, path);
    }

    protected static String fullURL(String docBase, String path) {
	if ( docBase == null )
	    return path;
	if ( docBase.endsWith("/") ) {
	    if ( path.startsWith("/") )
		return docBase+path.substring(1);
	    return docBase+path;
	} else if ( path.startsWith("/") ) {
	    return docBase+path;
	} else {
	    return docBase+"/"+path;
	}
    }

    /**
     * Each of these four runs processWrapper with its command. The three remove variants drop
     * FileName entries in place, and doAction only triggers the handler.
     */
    protected void doAction(MidpAttributeList options) {
	processWrapper(options, DoAction);
    }

    protected void removeNotCached(MidpAttributeList options) {
	processWrapper(options, RemoveNotCached);
    }

    protected void removeCached(MidpAttributeList options) {
	processWrapper(options, RemoveCached);
    }

    protected void removeBeingCached(MidpAttributeList options) {
	processWrapper(options, RemoveBeingCached);
    }

    /**
     * Adds the files in srcOptions under the matching DocumentBase in dstOptions. When src has no
     * base of its own, each direct child carrying one is merged separately, and children without a
     * base are ignored. A base missing from dst is added whole.
     */
    protected static void merge(MidpAttributeList dstOptions,
			     MidpAttributeList srcOptions) {
	// A DocumentBase on src itself means src is a single base list, merged as a whole.
	MidpAttribute attribute
	    = srcOptions.getAttribute(MidpRegistry.DocumentBaseAttribute);
	if ( attribute == null ) {
	    Vector attributes = srcOptions.getAttributes();
	    for (int i=0; i<attributes.size(); i++) {
		Object obj = attributes.elementAt(i);
		if ( obj instanceof MidpAttributeList ) {
		    MidpAttributeList childOptions = (MidpAttributeList) obj;
		    attribute = childOptions.getAttribute(
			MidpRegistry.DocumentBaseAttribute);
		    if ( attribute != null ) {
			MidpAttributeList child = getDocBase(
			    dstOptions, attribute.stringValue());
			if ( child != null )
			    mergeFiles(child, childOptions);
			else
			    dstOptions.addAttributes(childOptions);
		    }
		}
	    }
	} else {
	    MidpAttributeList child = getDocBase(
		dstOptions, attribute.stringValue());
	    if ( child != null )
		mergeFiles(child, srcOptions);
	    else
		dstOptions.addAttributes(srcOptions);
	}
    }

    /**
     * Directories (DirName) are matched by name and merged recursively. A file (FileName) is added only
     * if no entry with that name exists anywhere below dstOptions, so duplicates are skipped.
     */
    protected static void mergeFiles(MidpAttributeList dstOptions,
				     MidpAttributeList srcOptions) {
	Vector attributes = srcOptions.getAttributes();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList ) {
		MidpAttributeList childOptions = (MidpAttributeList) obj;
		MidpAttribute attribute = childOptions.getAttribute(
		    MidpRegistry.DirNameAttribute);
		if ( attribute != null ) {
		    MidpAttributeList child = getDir(
			dstOptions, attribute.stringValue());
		    if ( child == null ) {
			dstOptions.addAttributes(childOptions);
		    } else {
			mergeFiles(child, childOptions);
		    }
		} else {
		    attribute = childOptions.getAttribute(
			MidpRegistry.FileNameAttribute);
		    if ( attribute != null ) {
			if ( containFileName(
			    dstOptions, attribute.stringValue()) == false )
			    dstOptions.addAttributes(childOptions);
		    }
		}
	    } else {
		// Only plain FileName attributes are copied; other IDs at this level are skipped.
		MidpAttribute attribute = (MidpAttribute) obj;
		if ( attribute.getID() == MidpRegistry.FileNameAttribute
		     && containFileName(dstOptions, attribute.stringValue())
		     == false )
		    dstOptions.addAttribute(attribute);
	    }
	}
    }

    /**
     * Mirrors merge but removes: the files listed in srcOptions are taken out of the matching
     * DocumentBase lists in dstOptions. Bases that dst does not hold are skipped, and nothing is
     * ever added.
     */
    protected static void remove(MidpAttributeList dstOptions,
			      MidpAttributeList srcOptions) {
	MidpAttribute attribute
	    = srcOptions.getAttribute(MidpRegistry.DocumentBaseAttribute);
	if ( attribute == null ) {
	    Vector attributes = srcOptions.getAttributes();
	    for (int i=0; i<attributes.size(); i++) {
		Object obj = attributes.elementAt(i);
		if ( obj instanceof MidpAttributeList ) {
		    MidpAttributeList childOptions = (MidpAttributeList) obj;
		    attribute = childOptions.getAttribute(
			MidpRegistry.DocumentBaseAttribute);
		    if ( attribute != null ) {
			MidpAttributeList child = getDocBase(
			    dstOptions, attribute.stringValue());
			if ( child != null )
			    removeFiles(child, childOptions);
		    }
		}
	    }
	} else {
	    MidpAttributeList child = getDocBase(
		dstOptions, attribute.stringValue());
	    if ( child != null )
		removeFiles(child, srcOptions);
	}
    }

    /**
     * Walks src and dst in step. A DirName list is followed only when dst has a matching
     * directory. Each FileName found, whether in a child list or as a bare attribute, is removed
     * from the current dst level by removeFile.
     */
    protected static void removeFiles(MidpAttributeList dstOptions,
				      MidpAttributeList srcOptions) {
	Vector attributes = srcOptions.getAttributes();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList ) {
		MidpAttributeList childOptions = (MidpAttributeList) obj;
		MidpAttribute attribute = childOptions.getAttribute(
		    MidpRegistry.DirNameAttribute);
		if ( attribute != null ) {
		    MidpAttributeList child = getDir(
			dstOptions, attribute.stringValue());
		    if ( child != null )
			removeFiles(child, childOptions);
		} else {
		    attribute = childOptions.getAttribute(
			MidpRegistry.FileNameAttribute);
		    if ( attribute != null )
			removeFile(dstOptions, attribute.stringValue());
		}
	    } else {
		MidpAttribute attribute = (MidpAttribute) obj;
		if ( attribute.getID() == MidpRegistry.FileNameAttribute )
			removeFile(dstOptions, attribute.stringValue());
	    }
	}
    }

    /*
     * clean the empty items
     */
    protected static void clean(MidpAttributeList options) {
	// Runs depth-first from the last element back, so children are pruned before their parent is
	// tested and a removal never shifts an element still to be visited. A nested list is dropped
	// when isValid finds no URL or FileName in it; bare attributes at this level are always kept.
	// Removal acts on the Vector that getAttributes returns.
	Vector attributes = options.getAttributes();
	for (int i=attributes.size()-1; i>=0; i--) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList ) {
		MidpAttributeList childOptions = (MidpAttributeList) obj;
		clean(childOptions);
		if ( isValid(childOptions) == false ) {
		    attributes.removeElement(obj);
		}
	    }
	}
    }
    
    /*
     * check if the options is valid. 
     */
    public static boolean isValid(MidpAttributeList options) {
	// A list is valid when it, or any list nested in it, holds a URL or FileName attribute; bases
	// and directories alone do not count.
	MidpAttribute attribute = options.getAttribute(MidpRegistry.UrlAttribute);
	if ( attribute != null )
	    return true;
	attribute = options.getAttribute(MidpRegistry.FileNameAttribute);
	if ( attribute != null )
	    return true;
	Vector attributes = options.getAttributes();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList ) {
		MidpAttributeList childOptions
		    = (MidpAttributeList) obj;
		if ( isValid(childOptions) == true )
		    return true;
	    }
	}
	// An empty list, or one holding only bases and directories, is invalid.
	return false;
    }

    /**
     * Describes a cached frame as an attribute list. URL, length and content type are always
     * included. LastModified is included only when positive and is converted from milliseconds to
     * seconds, so 1500999 becomes 1500. The signature is included when present. With showNested
     * set, each nested URL the cache still holds becomes a child list, and nested URLs missing
     * from the cache are skipped.
     */
    protected MidpAttributeList formatHeader(WebFrame frame,
					     boolean showNested) {
	MidpAttributeList options = new MidpAttributeList();
	MidpAttribute attribute = new MidpAttribute(MidpRegistry.UrlAttribute);
	attribute.setValue(frame.getURL().getBytes(), 0, frame.getURL().length());
	options.addAttribute(attribute);
        attribute = new MidpAttribute(MidpRegistry.ContentLengthAttribute);
        attribute.setValue(frame.getContentLength());
        options.addAttribute(attribute);
	attribute = new MidpAttribute(MidpRegistry.ContentTypeAttribute);
	attribute.setValue(frame.getContentType().getBytes(), 0,
	    frame.getContentType().length());
	options.addAttribute(attribute);
	if ( frame.getLastModified() > 0 ) {
	    attribute = new MidpAttribute(MidpRegistry.LastModifiedDateAttribute);
	    attribute.setValue(frame.getLastModified()/1000);
	    options.addAttribute(attribute);
	}
        if ( frame.getSignature() != null ) {
            attribute = new MidpAttribute(MidpRegistry.DigitalSignatureAttribute);
            attribute.setValue(frame.getSignature(), 0, frame.getSignature().length);
            options.addAttribute(attribute);
        }
	// The Action attribute is sent only for frames that are not embedded and have a non-zero action.
	if ( frame.embedded == false && frame.action != 0) {
	    attribute = new MidpAttribute(MidpRegistry.ActionAttribute);
	    attribute.setValue(frame.action);
	    options.addAttribute(attribute);
	}
	if ( showNested == false )
	    return options;
	Vector nested = frame.nested();
	if ( nested == null )
	    return options;
	for (int i=0; i<nested.size(); i++) {
	    String url = (String) nested.elementAt(i);
	    HttpReplyHeader header = wpool.lookupCached(url);
	    if ( header == null )
		continue;
	    MidpAttributeList child = new MidpAttributeList();
	    attribute = new MidpAttribute(MidpRegistry.UrlAttribute);
	    attribute.setValue(header.getURL().getBytes(), 0,
			  header.getURL().length());
	    child.addAttribute(attribute);
	    attribute = new MidpAttribute(MidpRegistry.ContentLengthAttribute);
	    attribute.setValue(header.getContentLength());
	    child.addAttribute(attribute);
	    attribute = new MidpAttribute(MidpRegistry.ContentTypeAttribute);
	    attribute.setValue(header.getContentType().getBytes(),
			 0, header.getContentType().length());
	    child.addAttribute(attribute);
	    // Child entries always carry LastModified, even when the cached value is zero.
	    attribute = new MidpAttribute(MidpRegistry.LastModifiedDateAttribute);
	    attribute.setValue(header.getLastModified()/1000);
	    child.addAttribute(attribute);
	    options.addAttributes(child);
	}
	return options;
    }

    /**
     * Turns a file list into one or more packets of the given command type.
     */
    public void sendRequest(MidpAttributeList options, int command) {
        // clean works on the caller's list, so empty entries are pruned from it in place. Nothing
        // is sent when no URL or FileName entry remains.
        clean(options);
        if ( isValid(options) == false )
            return;

        // clone it because we need to check attributes 
        options = (MidpAttributeList) options.clone();
        // checkAttributes strips disallowed IDs from the clone only, so the caller's list keeps
        // its length and type entries.
        checkAttributes(options);
        sendPacket(options, command);
    }

    /**
     * When the encoded list exceeds MTU minus the fixed header, split trims options in place to
     * fit and returns the cut-off part. Each part is then sent by a recursive call, so a tail that
     * is still too big is split again. The part that fits is sent before the tail.
     */
    protected void sendPacket(MidpAttributeList options, int command) {
        if ( options.encodedLength() > (MTU-MidpPacket.FixHeaderLength) ) {
            MidpAttributeList tail = split(options);
            sendPacket(options, command);
            if ( tail != null && tail.size() > 0 )
                sendPacket(tail, command);
            return;
        }
        MidpPacket packet;
        try {
            // Only index, poll, fetch, ack and meta-index commands make a packet; any other is dropped
            // without a log entry.
            switch (command) {
            case MidpPacket.IndexPacket:
            case MidpPacket.PollPacket:
            case MidpPacket.FetchPacket:
            case MidpPacket.AckPacket:
            case MidpPacket.MetaIndexPacket:
                packet = new MidpPacket();
                packet.type = command;
                packet.source = whoami;
                packet.options = options;
                packet.payload = payload;
                sendPacket(packet);
                break;
            }
        } catch ( MidpException e ) {
            Logger.error(this, "failed to send Midp packet", e);
        }
    }

    /*
     * shrink options to fit in one packet, return the URLs that were cut off
     */
    protected MidpAttributeList split(MidpAttributeList options) {
        if ( options.encodedLength() <= (MTU-MidpPacket.FixHeaderLength) )
            return null;
        // tail starts as a full copy. After options is trimmed, remove(tail, options) deletes what
        // options kept, so tail ends up holding only the cut-off files.
        MidpAttributeList tail = (MidpAttributeList) options.clone();
        Vector urlList = getURLs(options);
        // URLs are dropped from the end of the getURLs order, one at a time. The loop stops at the
        // first size that fits, or after every URL is gone.
        for (int i=urlList.size()-1; i>=0; i--) {
            String destURL = (String) urlList.elementAt(i);
            removeURL(options, destURL);
            if ( options.encodedLength() <= (MTU-MidpPacket.FixHeaderLength) )
                break;
        }
        // clean drops directory and base lists that removeURL left without files, so they no
        // longer count toward the size.
        clean(options);
        remove(tail, options);
        return tail;
    }

    /**
     * Recurses into nested lists, so the filter applies at every depth.
     */
    protected void checkAttributes(MidpAttributeList options) {
        Vector attributes = options.getAttributes();
        for (int i=0; i<attributes.size(); i++) {
            Object obj = attributes.elementAt(i);
            if ( obj instanceof MidpAttribute ) {
                MidpAttribute attribute = (MidpAttribute) obj;
                // Only these IDs survive. Any other attribute, including the ContentLength and ContentType
                // entries that formatHeader adds, is removed before sending.
                switch (attribute.getID()) {
                case MidpRegistry.ActionAttribute:
                case MidpRegistry.FromIdAttribute:
                case MidpRegistry.ToIdAttribute:
                case MidpRegistry.LastModifiedDateAttribute:
                case MidpRegistry.VersionAttribute:
                case MidpRegistry.UrlAttribute:
                case MidpRegistry.DocumentBaseAttribute:
                case MidpRegistry.FileNameAttribute:
                case MidpRegistry.DigitalSignatureAttribute:
                case MidpRegistry.VersionTagAttribute:
                case MidpRegistry.EntityTagAttribute:
                case MidpRegistry.DirNameAttribute:
                    break;
                default:
                    options.removeAttribute(attribute.getID());
                    i--; // the next element moved into this slot
                }
            } else if ( obj instanceof MidpAttributeList ) {
		checkAttributes((MidpAttributeList) obj);
	    }
        }
    }

    /*
     * preprocess midp packet, return a cache entry.
     * null if failed.
     */
    protected WebFrame preprocess(MidpPacket packet) {
        MidpAttributeList options = packet.options;

	// A frame still registered for this sender means an earlier transfer never reached its last
	// packet; that frame is failed before the new one starts.
	WebFrame saved = wpool.lookup(packet.source);
        if ( saved != null ) {
            Logger.error(this, "last frame not cleaned");
            wpool.failed(saved);
        }

	HttpReplyHeader cachedHeader = convert(options);
	if ( cachedHeader == null ) {
	    Logger.error(this, "invalid MIDP options");
	    return null;
	} 
	WebFrame cached = wpool.lookup(cachedHeader, packet.source);
        // The frame returned for this header and sender gets the freshly converted header.
        cached.setHeader(cachedHeader);
	if ( handler != null )
	    handler.showBusy(0); 

	MidpAttribute attribute
	    = options.getAttribute(MidpRegistry.ActionAttribute);
	// An Action attribute replaces the frame's action value; without one the frame keeps its
	// current value.
	if ( attribute != null )
	    cached.action = attribute.intValue();
	// Output is set up only when the frame needs saving and the packet carries data; the signature
	// from DigitalSignature is attached only in that case.
	if ( cached.needSave() == true ) {
	    if ( packet.datalen > 0 ) { 
		// The sender's host name is recorded before the output stream is opened.
		wpool.saveSource(cached,
		    packet.source.getAddress().getHostName());
                wpool.initializeOutput(cached);
                attribute = options.getAttribute(MidpRegistry.DigitalSignatureAttribute);
                if ( attribute != null ) 
                    cached.setSignature(attribute.getValue());
	    }
	}
	return cached;
    }

    /*
     * postprocess cached frame
     */
    protected void postprocess(WebFrame cached) {
	// showBusy(-1) here pairs with the showBusy(0) call in preprocess.
	if ( handler != null )
	    handler.showBusy(-1);
	String url = cached.getURL();

	/*
	 * most of cached information will be removed after invoking
	 * wpool.complete
	 */
	boolean needSave = cached.needSave();
	int action = cached.action;
	MidpEntity sender = (MidpEntity) cached.getSource();
	wpool.complete(cached);

	/*
	 * reset cache reference
	 */
	cached = wpool.lookupCached(url);
	if ( cached == null ) {
	    Logger.error(this, url+" is not cached - strange");
	    return;
	}
	
        // When a signer is available, a saved resource must carry a signature that verifySignature
        // accepts. Otherwise it is removed from the cache, and neither fetchNested nor the handler
        // runs. Without a signer, no check is made.
        if ( needSave ) {
            if ( wpool.isSignerOK() ) {
		if ( cached.getSignature() == null ) {
		    wpool.removeEntry(url);
		    Logger.error(this, "no signature, dropped "+url);
		    return;
		}
		if ( handler != null )
		    handler.showStatus("verify signature "+url);
		if ( wpool.verifySignature(cached) == false ) {
		    wpool.removeEntry(url);
		    Logger.error(this, "signature not match, dropped "+url);
		    return;
		}
		if ( handler != null )
		    handler.showStatus("signature ok");
	    } 
	    Logger.trace(this, 
		"ok "+url+" "+action);
        } else {
            Logger.trace(this, "ignore "+url);
        }

	// The values captured before complete are copied onto the cached frame, so fetchNested and the
	// handler see the sender and action.
	cached.lastReceiveTime(System.currentTimeMillis());
	cached.setSource(sender);
	cached.action = action;
	fetchNested(cached);

	// The handler is called for newly saved resources and also for ones that arrived with a
	// non-zero action, even when nothing was saved.
	if ( (needSave == true || action != 0) && handler != null )
	    handler.processResource(cached, sender);
    }

    /**
     * The first packet of a resource carries its header, the last one ends it.
     */
    protected void processDataPacket(MidpPacket p, MidpEntity s) {
        WebFrame f;
        if (p.first) {
            f = preprocess(p);
            if (f == null)
                return;
        } else {
            // A packet that is not the first reuses the frame registered for its sender.
            f = wpool.lookup(s);
            if (f == null)
                return; // the beginning was missed
        }
        OutputStream out = f.outputStream();
        // When outputStream returns null, the data is discarded, but a last packet still runs
        // postprocess.
        if (out != null && p.datalen > 0) {
            try {
                out.write(p.data, p.offset, p.datalen);
            } catch (IOException e) {
                Logger.error(this, "write " + f.getURL(), e);
                // After a write failure the frame is failed, and postprocess is skipped even for a
                // last packet.
                wpool.failed(f);
                return;
            }
        }
        if (p.last)
            postprocess(f);
    }

    /**
     * For an HTML frame, asks the handler to fetch the nested resources the cache lacks, grouped
     * by root through addURL. checkNested may set nestedInCache, so the flag is tested again after
     * the call, and no request is made when it is set. The request goes to the frame's source. If
     * isCached holds for every nested URL, the handler still receives an empty list.
     */
    protected void fetchNested(WebFrame cached) {
	if ( cached.getContentType().startsWith("text/html") == false ) 
	    return;
	if ( cached.nestedInCache )
	    return;
	wpool.checkNested(cached);
	if ( cached.nestedInCache )
	    return;
	Vector nested = cached.nested();
	if ( nested == null || nested.size() == 0 )
	    return;

	MidpAttributeList fetchList = new MidpAttributeList();
	for (int i=0; i<nested.size(); i++) {
	    String url = (String) nested.elementAt(i);
            if ( wpool.isCached(url) == true )
                continue;
	    // addURL adds nothing for a URL that Utilities.getURLRoot cannot give a root.
	    addURL(fetchList, url);
	}
	if ( handler != null )
	    handler.fetchResources(fetchList, (MidpEntity) cached.getSource());
    }

    /**
     * Runs the frame version for each URL in the list that the cache currently holds; the other
     * URLs are skipped.
     */
    protected void fetchNested(MidpAttributeList options) {
	Vector urls = getURLs(options);
	for (int i=0; i<urls.size(); i++) {
	    String url = (String) urls.elementAt(i);
	    WebFrame cached = wpool.lookupCached(url);
	    if ( cached == null )
		continue;
	    fetchNested(cached);
	}
    }

    /**
     * Accepts every list without checking it.
     */
    public boolean validate(MidpAttributeList options) {
	return true;
    }

    /**
     * Splits the URL into the root given by Utilities.getURLRoot and the rest, finds or creates
     * the DocumentBase list for that root, then finds or creates the file entry. Returns null when no
     * root is found.
     */
    public static MidpAttributeList addURL(MidpAttributeList options, 
					   String fullName) {
	String docBase = Utilities.getURLRoot(fullName);
	if ( docBase == null )
	    return null;
	MidpAttributeList child = getDocBase(options, docBase);
	if ( child == null ) {
	    child = new MidpAttributeList();
	    MidpAttribute fileDir = new MidpAttribute(MidpRegistry.DocumentBaseAttribute);
	    fileDir.setValue(docBase.getBytes(), 0, docBase.length());
	    child.addAttribute(fileDir);
	    options.addAttributes(child);
	}
	// A remainder such as "/pub/3" is resolved by lookupFile into a pub directory list holding a
	// file named 3.
	return lookupFile(child, fullName.substring(docBase.length()));
    }

    /**
     * Counterpart of addURL: resolves the root the same way and removes the file under it. Nothing
     * happens when there is no root or no base list for it.
     */
    public static void removeURL(MidpAttributeList options, 
				 String fullName) {
	String docBase = Utilities.getURLRoot(fullName);
	if ( docBase == null )
	    return;
	MidpAttributeList child = getDocBase(options, docBase);
	if ( child == null )
	    return;
	removeFile(child, fullName.substring(docBase.length()));
    }

    /**
     * Splits name at its last slash. For "pub/docs/1", "pub/docs" goes to lookupDir and "1" is
     * searched there. For "/reademe", the leading slash is dropped. A name without a slash is
     * searched in options itself. lookupDir creates any directory list it does not find. Only the
     * first child list containing the name at any depth, or the first bare FileName attribute
     * equal to it, is removed.
     */
    protected static void removeFile(MidpAttributeList options, String name) {
	MidpAttributeList child = options;
	int off = name.lastIndexOf('/');
	if ( off > 0 ) {
	    child = lookupDir(options, name.substring(0, off));
	    name = name.substring(off+1);
	} else if ( off == 0 ) {
	    // A lone "/" is kept as the name.
	    if ( name.length() > 1 )
		name = name.substring(1);
	}
	Vector attributes = child.getAttributes();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList ) {
		MidpAttributeList childOptions = (MidpAttributeList) obj;
		if ( containFileName(childOptions, name) ) {
		    child.remove(obj);
		    return;
		}
	    } else {
		MidpAttribute attribute = (MidpAttribute) obj;
		if ( attribute.getID() == MidpRegistry.FileNameAttribute ) {
		    if ( !attribute.stringValue().equals(name) )
			continue;
		    child.remove(obj);
		    return;
		}
	    }
	}
    }

    /**
     * Uses the same path handling as removeFile. Returns the list holding the name, and creates a
     * new FileName entry when none matches, so it never returns null.
     */
    protected static MidpAttributeList lookupFile(MidpAttributeList options, 
						  String name) {
	MidpAttributeList child = options;
	int off = name.lastIndexOf('/');
	if ( off > 0 ) {
	    child = lookupDir(options, name.substring(0, off));
	    name = name.substring(off+1);
	} else if ( off == 0 ) {
	    if ( name.length() > 1 )
		name = name.substring(1);
	}
	Vector attributes = child.getAttributes();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList ) {
		MidpAttributeList grandChild = (MidpAttributeList) obj;
		// containFileName searches at any depth, so a matching name anywhere under a child list
		// makes that child the result.
		if ( containFileName(grandChild, name) )
		    return grandChild;
	    } else {
		MidpAttribute attribute = (MidpAttribute) obj;
		if ( attribute.getID() == MidpRegistry.FileNameAttribute ) {
		    if ( !name.equals(attribute.stringValue()) )
			continue;
		    // A bare FileName attribute directly in the directory matches, and the directory list
		    // itself is returned as its holder.
		    return child;
		}
	    }
	}
	// With no match, a new child list holding just the FileName is appended to the directory and
	// returned.
	MidpAttributeList grandChild = new MidpAttributeList();
	MidpAttribute attribute = new MidpAttribute(MidpRegistry.FileNameAttribute);
	attribute.setValue(name.getBytes(), 0, name.length());
	grandChild.addAttribute(attribute);
	child.addAttributes(grandChild);
	return grandChild;
    }

    /**
     * Walks one path segment per level and creates a DirName list for each missing segment.
     * StringTokenizer skips empty segments from repeated slashes, and an empty name returns
     * options unchanged.
     */
    protected static MidpAttributeList lookupDir(MidpAttributeList options, 
						 String name) {
	MidpAttributeList child;
	StringTokenizer st = new StringTokenizer(name, "/");
	while (st.hasMoreTokens()) {
	    String dirName = st.nextToken();
	    child = null;
	    Vector attributes = options.getAttributes();
	    for (int i=0; i<attributes.size(); i++) {
		Object obj = attributes.elementAt(i);
		if ( obj instanceof MidpAttributeList ) {
		    MidpAttributeList grandChild = (MidpAttributeList) obj;
		    if ( containDirName(grandChild, dirName) ) {
			child = grandChild;
			break;
		    }
		}
	    }
	    if ( child == null ) {
		child = new MidpAttributeList();
		MidpAttribute fileDir = new MidpAttribute(MidpRegistry.DirNameAttribute);
		fileDir.setValue(dirName.getBytes(), 0, dirName.length()); 
		child.addAttribute(fileDir);
		options.addAttributes(child);
	    }
	    // Each segment descends one level, so "a/b" yields the list for b inside the list for a.
	    options = child;
	}
	return options;
    }
    
    /**
     * Returns the first direct child of options whose DirName equals one of the segments of name,
     * trying the segments in order. It does not descend into children, and it returns null when
     * nothing matches.
     */
    protected static MidpAttributeList getDir(MidpAttributeList options, 
					      String name) {
	StringTokenizer st = new StringTokenizer(name, "/");
	while (st.hasMoreTokens()) {
	    String dirName = st.nextToken();
	    Vector attributes = options.getAttributes();
	    for (int i=0; i<attributes.size(); i++) {
		Object obj = attributes.elementAt(i);
		if ( obj instanceof MidpAttributeList ) {
		    MidpAttributeList grandChild = (MidpAttributeList) obj;
		    if ( containDirName(grandChild, dirName) )
			return (MidpAttributeList) obj;
		}
	    }
	}
	return null;
    }
    
    /**
     * Matches only options itself or its direct children; base lists nested deeper are not found.
     */
    protected static MidpAttributeList getDocBase(
	MidpAttributeList options, String docBase) {
	if ( containDocBase(options, docBase) )
	    return options;
	Vector attributes = options.getAttributes();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList
		 && containDocBase((MidpAttributeList) obj, docBase) )
		return (MidpAttributeList) obj;
	}
	return null;
    }

    /**
     * Checks only this list's own DirName, not its children.
     */
    protected static boolean containDirName(
	MidpAttributeList options, String dirName) {
	MidpAttribute fileDir = options.getAttribute(MidpRegistry.DirNameAttribute);
	if ( fileDir != null && dirName.equals(fileDir.stringValue()) )
	    return true;
	return false;
    }

    /**
     * Unlike the DirName and DocumentBase checks, this one searches nested lists at any depth.
     */
    protected static boolean containFileName(
	MidpAttributeList options, String fileName) {
	MidpAttribute fileDir = options.getAttribute(MidpRegistry.FileNameAttribute);
	if ( fileDir != null && fileName.equals(fileDir.stringValue()) )
	    return true;
	Vector attributes = options.getAttributes();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList
		 && containFileName((MidpAttributeList) obj, fileName) )
		return true;
	}
	return false;
    }

    protected static boolean containDocBase(
	MidpAttributeList options, String docBase) {
	MidpAttribute fileDir = options.getAttribute(MidpRegistry.DocumentBaseAttribute);
	if ( fileDir != null && docBase.equals(fileDir.stringValue()) )
	    return true;
	return false;
    }

    /**
     * Runs reallyProcess on each list carrying a DocumentBase; lists without one are searched
     * recursively for bases.
     */
    protected void processWrapper(MidpAttributeList options, int command) {
	MidpAttribute basePath
	    = options.getAttribute(MidpRegistry.DocumentBaseAttribute);
	if ( basePath != null ) {
	    reallyProcess(basePath.stringValue(), 
		options, command);
	    return;
	}
	Vector attributes = options.getAttributes();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList ) {
		MidpAttributeList child
		    = (MidpAttributeList) obj;
		basePath = child.getAttribute(MidpRegistry.DocumentBaseAttribute);
		// A child without a base is searched as a whole, so bases at any depth are reached.
		if ( basePath == null ) {
		    processWrapper(child, command);
		    continue;
		}
		reallyProcess(basePath.stringValue(), child, command);
	    }
	}
    }

    protected void reallyProcess(String docBase,
				MidpAttributeList options,
				int command) {
	Vector attributes = options.getAttributes();
	for (int i=attributes.size()-1; i>=0; i--) {
	    Object obj = attributes.elementAt(i);
	    MidpAttribute attribute = null;
	    if ( obj instanceof MidpAttributeList ) {
		options = (MidpAttributeList) obj;
		attribute =
		    options.getAttribute(MidpRegistry.DirNameAttribute);
		if ( attribute != null ) {
		    String dirName = null;
		    if ( docBase == null )
			dirName = "/"+attribute.stringValue();
		    else if ( docBase.endsWith("/") )
			dirName = docBase+attribute.stringValue();
		    else
			dirName = docBase+"/"+attribute.stringValue();
		    reallyProcess(dirName, options, command);
		    continue;
		}
		attribute =
		    options.getAttribute(MidpRegistry.FileNameAttribute);
	    } else {
		attribute = (MidpAttribute) obj;
	    }
	    if ( attribute == null 
		 || attribute.getID() != MidpRegistry.FileNameAttribute )
		continue;
	    String fullName = MidpFileSession.fullURL(docBase, 
		attribute.stringValue());
	    switch (command) {
	    // RemoveNotCached keeps only the files the cache already holds.
	    case RemoveNotCached:
		if ( wpool.isCached(fullName) == false )
		    options.remove(attribute);
		break;
	    case RemoveCached:
		HttpReplyHeader cached
		    = wpool.lookupCached(fullName);
		if ( cached != null ) {
		    /*
		     * keep the entry if its timestamp is newer than
		     * the cached copy
		     */
		    MidpAttribute timeStamp = options.getAttribute(
			MidpRegistry.LastModifiedDateAttribute);
		    // Times are compared in seconds. An entry dated 1700 against a cached copy at 1699500
		    // ms (1699 s) is kept, while a date of 1699 or no date at all removes it.
		    if ( timeStamp == null 
			 || timeStamp.longValue()
			    <= cached.getLastModified()/1000 ) {
			options.remove(attribute);
		    }
		}
		break;
	    case RemoveBeingCached:
		// RemoveBeingCached drops files that the cache reports as in progress.
		if ( wpool.isBeingCached(fullName) == true )
		    options.remove(attribute);
		break;
	    case DoAction:
		WebFrame frame = wpool.lookupCached(fullName);
		if ( frame != null ) {
		    attribute = options.getAttribute(
			MidpRegistry.ActionAttribute);
		    // Only the Play action triggers processResource here, and the handler receives the
		    // frame's stored source.
		    if ( attribute != null
			 && attribute.intValue() == MidpRegistry.PlayAction ) {
			if ( handler != null )
			    handler.processResource(frame, (MidpEntity) frame.getSource());
		    }
		}
		break;
	    }
	}
    }

    /**
     * Returns true only when every FileName under every base is cached. Lists without a base are
     * searched for bases, and an empty list counts as complete.
     */
    public boolean isComplete(MidpAttributeList options) {
	MidpAttribute basePath
	    = options.getAttribute(MidpRegistry.DocumentBaseAttribute);
	if ( basePath != null ) {
	    return isComplete(basePath.stringValue(), options);
	}
	Vector attributes = options.getAttributes();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList ) {
		MidpAttributeList child
		    = (MidpAttributeList) obj;
		basePath = child.getAttribute(MidpRegistry.DocumentBaseAttribute);
		if ( basePath == null ) {
		    if ( isComplete(child) == false )
			return false;
		    continue;
		}
		if ( isComplete(basePath.stringValue(), child) == false )
		    return false;
	    }
	}
	return true;
    }

    /**
     * Uses the same walk and directory joining as reallyProcess, returning false at the first file
     * the cache lacks.
     */
    protected boolean isComplete(String docBase, MidpAttributeList options) {
	Vector attributes = options.getAttributes();
	for (int i=attributes.size()-1; i>=0; i--) {
	    Object obj = attributes.elementAt(i);
	    MidpAttribute attribute = null;
	    if ( obj instanceof MidpAttributeList ) {
		options = (MidpAttributeList) obj;
		attribute =
		    options.getAttribute(MidpRegistry.DirNameAttribute);
		if ( attribute != null ) {
		    String dirName = null;
		    if ( docBase == null )
			dirName = "/"+attribute.stringValue();
		    else if ( docBase.endsWith("/") )
			dirName = docBase+attribute.stringValue();
		    else
			dirName = docBase+"/"+attribute.stringValue();
		    if ( isComplete(dirName, options) == false )
			return false;
		    continue;
		}
		attribute =
		    options.getAttribute(MidpRegistry.FileNameAttribute);
	    } else {
		attribute = (MidpAttribute) obj;
	    }
	    if ( attribute == null 
		 || attribute.getID() != MidpRegistry.FileNameAttribute )
		continue;
	    String fullName = MidpFileSession.fullURL(docBase, 
		attribute.stringValue());
	    if ( wpool.isCached(fullName) == false ) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Flattens a list into full URL strings, depth-first in document order.
     */
    static public Vector getURLs(MidpAttributeList options) {
	Vector urlList = new Vector();
	getURLs(urlList, options, null);
	return urlList;
    }

    static void getURLs(Vector urlList, MidpAttributeList options,
			String docBase) {
	MidpAttribute attribute = options.getAttribute(MidpRegistry.DocumentBaseAttribute);
	if ( attribute != null )
	    docBase = attribute.stringValue();
	Vector attributes = options.getAttributes();
	for (int i=0; i<attributes.size(); i++) {
	    Object obj = attributes.elementAt(i);
	    if ( obj instanceof MidpAttributeList ) {
		MidpAttributeList childOptions = (MidpAttributeList) obj;
		if ( docBase == null ) {
		    getURLs(urlList, childOptions, docBase);
		    continue;
		}
		attribute = childOptions.getAttribute(
		    MidpRegistry.DirNameAttribute);
		if ( attribute != null ) {
		    String name = null;
		    if ( docBase.endsWith("/") )
			name = docBase+attribute.stringValue();
		    else
			name = docBase+"/"+attribute.stringValue();
		    getURLs(urlList, childOptions, name);
		    continue;
		} 
		attribute = childOptions.getAttribute(
		    MidpRegistry.FileNameAttribute);
	    } else {
		attribute = (MidpAttribute) obj;
	    }
	    if ( attribute == null 
		 || attribute.getID() != MidpRegistry.FileNameAttribute )
		continue;
	    String name = attribute.stringValue();
	    if ( name == null )
		continue;
	    // Uses the same single-slash joining rule as fullURL.
	    if ( docBase != null ) {
		if ( docBase.endsWith("/") ) {
		    if ( name.startsWith("/") )
			name = docBase+name.substring(1);
		    else
			name = docBase+name;
		} else {
		    if ( name.startsWith("/") )
			name = docBase+name;
		    else
			name = docBase+"/"+name;
		}
	    }
	    urlList.addElement(name);
	}
    }

    /**
     * Builds a state list and a second list that shares "file:/pub/3" with it, merges the second
     * into the first, then prints how many URLs result and the merged tree.
     */
    public static void main(String argv[]) {
	MidpAttributeList stateOptions = new MidpAttributeList();
	String resource = "file:/reademe";
	addURL(stateOptions, resource);
	resource = "file:/pub/1";
	addURL(stateOptions, resource);
	resource = "file:/pub/3";
	addURL(stateOptions, resource);
	
	MidpAttributeList newOptions = new MidpAttributeList();
	resource = "file:/pub/3";
	addURL(newOptions, resource);
	resource = "file:/pub/6";
	addURL(newOptions, resource);

	MidpFileSession.merge(stateOptions, newOptions);
	Vector urls = MidpFileSession.getURLs(stateOptions);
	System.out.println("result="+urls.size());
	System.out.print(stateOptions);
    }

}
