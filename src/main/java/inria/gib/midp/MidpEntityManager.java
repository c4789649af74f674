package inria.gib.midp;

import inria.util.Logger;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Keeps track of remote MIDP entities.
 */
class MidpEntityManager
{

/*
 * limit for the number of tracked entities.
 */
private int maxSrc = 64;

/**
 *
 * Keys are actually MidpEntity IDs.
 */
private Hashtable entities = new Hashtable();

/**
 *
 * The reference to local entity
 */
private MidpEntity whoami;

/**
 * In milliseconds: 300000 ms is five minutes of silence before an entity may be reused or pruned.
 */
private static int dropTime = 300000;

public int getNumberOfEntities()
{
	return entities.size();
}

public MidpEntity get(int id)
{
	return (MidpEntity) entities.get(new Integer(id));
}

public Enumeration entities()
{
	return entities.elements();
}

/**
 *
 * To retrieve an entity, we utilize the source ID field
 * of a message as key. If no entity, a new one is created.
 */
public MidpEntity lookup(int id, InetAddress addr)
{
MidpEntity e;

	e = (MidpEntity) entities.get(new Integer(id));

	if (e != null)
	{
		/*
		 *  there is someone at that ID
		 */
		if (!e.getAddress().equals(addr)) {
			/*
			 * Oops! Id is the same, but different address.
			 * Maybe old everything expired. Reuse it.
		 	*/
			if ((System.currentTimeMillis()-e.getLastTimeHeard())<dropTime)
				return null;
			// Same ID from a new address: refused with null while the holder was heard within
			// dropTime, otherwise the entity moves to the new address.
			e.addr = addr;
		}

		return e;
	}

	/*
	 * Maybe a different Id used to 
	 * be associated with this address.
	 */
	Enumeration elems = entities.elements();
	while (elems.hasMoreElements()) {
		e = (MidpEntity) elems.nextElement();
		// The local entity is never handed to another ID.
		if (e == whoami) continue; // test that first
		if (e.getAddress().equals(addr))
			if ((System.currentTimeMillis()-e.getLastTimeHeard())>=dropTime) {
				/*
				 * not heard from this entity for a while,
				 * ok to reuse it.
		 		*/
				remove(e);
				// The table is keyed by ID, so the entry is removed before the ID changes and
				// re-added under the new key; returning at once keeps the enumeration from
				// continuing after the change.
				e.ID = id;
				add(e);
				return e;
			}
	}

	/*
	 * no one has this ID or ADDR.
	 */
	e = new MidpEntity(id, addr);

	if (Logger.debug)
		Logger.debug(this, "new entity: "+e);

	add(e);

	return e;
}

/**
 *
 * Same as lookup, but it doesn't create a new entity
 */
public MidpEntity demux(int id, InetAddress addr)
{
MidpEntity e;

	e = (MidpEntity) entities.get(new Integer(id));
	if (e == null)
		return null;

	if (!e.getAddress().equals(addr))
		return null;

	return e;
}

/**
 *
 * Looks up entity by lower layer reference.
 */
public MidpEntity lookupFromReference(Object ref)
{
	Enumeration elems = entities.elements();
	while (elems.hasMoreElements())
	{
	MidpEntity e = (MidpEntity) elems.nextElement();
	Object o = e.getLowerLayerReference();
		if (o != null)
			if (o.equals(ref))
				return e;
	}

	return null;
}

public void clear()
{
	entities.clear();
}

public void dump()
{
Enumeration elems = entities.elements();

	while (elems.hasMoreElements())
	{
		Logger.debug(this, ((MidpEntity) elems.nextElement()).toString());
	}
}

/**
 *
 * Removes idle entities.
 */
public void prune()
{
	prune(dropTime);
}

/**
 *
 * Removes idle entities inactive for more than the given interval.
 */
public void prune(int intervalToDrop)
{
long now = System.currentTimeMillis();
Enumeration enu = entities.elements();

	while (enu.hasMoreElements())
	{
	MidpEntity e = (MidpEntity) enu.nextElement();

		/*
		 * never remove ourself
		 */
		if (e != whoami)
			if (now - e.getLastTimeHeard() > intervalToDrop)
				entities.remove(new Integer(e.getID()));
	}
}

public MidpEntity whoami()
{
	return whoami;
}

public void setLowerID(MidpEntity e, Object lowerID)
{
	e.lowerID = lowerID;
}

protected void add(MidpEntity e)
{
	// Prunes with a drop time shrinking in 10 s steps (300 s, 290 s, ... 10 s); it then stops, so
	// the table can still exceed maxSrc.
	if (entities.size() > maxSrc)
	{
	int resourceDropTime = dropTime;

		while (entities.size() > maxSrc)
		{
		/*
		 * shrink the drop time
		 * until we get the necessary space.
		 */
			prune(resourceDropTime);
			if (resourceDropTime <= 10*1000) //  less then 10 sec?
				break;
			resourceDropTime = resourceDropTime - 10*1000;
		}
	}

	entities.put(new Integer(e.getID()), e);
}

protected void remove(MidpEntity e)
{
	// The local entity is never removed.
	if (e == whoami) return;
	entities.remove(new Integer(e.getID()));
}
}
