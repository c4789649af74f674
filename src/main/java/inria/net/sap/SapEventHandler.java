package inria.net.sap;

/**
 * Receives the changes of the session list kept by a SapManager.
 */
public interface SapEventHandler {

	/** A session was announced for the first time. */
	public void handleNewSession(SapSession s);

	/** A session was deleted. */
	public void handleDeletion(SapSession s);

	/** A session was changed. */
	public void handleModification(SapSession s, int type);
}
