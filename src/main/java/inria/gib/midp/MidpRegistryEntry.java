/*
 * Pairs an attribute ID with a name, and toString falls back to the hexadecimal ID when the name
 * is null.
 */
package inria.gib.midp;

/**
 * 
 * A MIDP registry entry.
 */
class MidpRegistryEntry
{
protected String name;
protected int id;

MidpRegistryEntry(int id, String name)
{
	this.id = id;
	this.name = name;
}

public String toString()
{
	if (name == null)
		return Integer.toHexString(id);

	return name;
}
}
