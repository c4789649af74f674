/*
 * Declares the callbacks through which MIDP delivers received indexes and resources, requests
 * resource fetches, reports numbered events and updates busy or status displays.
 */
package inria.gib.midp;

/**
 *
 * The interface to be implemented for learning
 * about MIDP events.
 */
public interface MidpEventHandler
{
/*
 * event codes
 */
public static final int ReceptionFailure = 1;
public static final int MembershipChange = 32;
public static final int MemberAttributeChange	= 33;
public static final int MemberStatusChange = 34;

public void processIndex(MidpAttributeList atl, MidpEntity e);
public void processResource(Object resource, MidpEntity e);
public void fetchResources(MidpAttributeList index, MidpEntity e);
/**
 * The event argument takes codes such as those declared above, and arg is passed as a plain
 * Object.
 */
public void processMidpEvent(int event, Object arg);

public void showBusy(int status);
public void showStatus(String status);
}
