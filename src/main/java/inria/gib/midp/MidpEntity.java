package inria.gib.midp;

import java.net.InetAddress;

/**
 *
 * A remote entity.
 */
public class MidpEntity
{

/*
 * MIDP ID, 4 bytes.
 */
protected int ID;

/*
 * Ip address of the entity
 */
protected InetAddress addr;

/*
 * Reference to the entity ID in
 * the lower layer.
 */
protected Object lowerID;

/*
 * last time heard from the entity.
 */
protected long lastTimeHeard;

protected MidpEntity() {}

public MidpEntity(int id, InetAddress addr)
{
	this.ID = id;
	this.addr = addr;
}

public int getID()
{
	return ID;
}

public InetAddress getAddress()
{
	return addr;
}

public Object getLowerLayerReference()
{
	return lowerID;
}

/*
 * Entities are compared by ID only.
 */
public boolean equals(MidpEntity e)
{
	// This overloads rather than overrides Object.equals, so Hashtable and Vector lookups still
	// compare by identity.
	if (ID != e.getID())
		return false;

	return true;
}

public long getLastTimeHeard()
{
	return lastTimeHeard;
}

public String toString()
{
	return addr.getHostName();
}
}
