package inria.gib.file;

import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpRegistry;
import inria.www.WebPool;

import java.util.Vector;

/**
 * File Radio client: receives the resources and the index of a channel.
 */
public class RadioSession extends BaseSession {

    public RadioSession(WebPool wp, MidpEventHandler he, SessionConfig sc) throws MidpException {
        super(wp, he, sc);
    }

    /**
     * Merges a received index into the channel index. An index whose top
     * level carries the action Remove (4) lists files that are no longer
     * published: they leave the index and the cache.
     */
    public void mergeIndex(MidpAttributeList index, MidpAttributeList al) {
        MidpAttribute action = al.getAttribute(MidpRegistry.ActionAttribute);
        if (action != null && action.intValue() == MidpRegistry.RemoveAction) {
            Vector urls = getURLs(al);
            for (int i = 0; i < urls.size(); i++)
                wpool.removeEntry((String) urls.elementAt(i));
            remove(index, al);
            clean(index);
            return;
        }
        merge(index, al);
    }

    protected void processIndex(MidpAttributeList a, MidpEntity s) {
        if (handler != null)
            handler.processIndex(a, s);
    }

    /**
     * Fetch requests are served by the senders only.
     */
    protected void processFetch(MidpAttributeList a, MidpEntity s) {
    }

    protected void processPolling(MidpAttributeList a, MidpEntity s) {
    }
}
