package inria.gib.midp;

import java.util.Vector;

/**
 * 
 * This class contains a list of known MIDP attributes, their
 * string representations and a couple of utility functions.
 * 
 * Registry
 * 0x0000 		Reserved
0x0001-0x3FFF 	COSP attributes that can be used by applications	
0x4000-0x7FFF	COSP attributes that are reserved for future extensions
								(the IANA must make explicit assignments)
0x8000-0x817F	Attributes that identify objects or describe object	
								properties in COSP resource management
0x8180-0xB7FF	Reserved for COSP application protocols (the IANA must
								make explicit assignments)
0xB800-0xBFFF	Private Use
0xC000-0xFFFF	Reserved for future extensions of COSP
 * 
 * 16-bit integers are used
 * for attribute names.  Values between 0 and 8000 hex (32768 decimal)
 * represent integer attributes.  Values from 8000 to FF00 (65280
 * decimal) represent string attributes.  Values greater than FFFD are
 *  reserved.
 * 
 *
 */

public class MidpRegistry
{

//======================================================
//== MIDP Strings

public static final int UrlAttribute = 	0x8000;
/**
 * IDs from UrlAttribute (0x8000) upward print as strings in MidpAttributeList.toString; lower ones
 * print as numbers.
 */
public static final int DocumentBaseAttribute = 	0x8001;
public static final int ContentTypeAttribute =	0x8002;
public static final int ContentEncodingAttribute =	0x8003;
public static final int TitleAttribute = 0x8004;
public static final int DescriptionAttribute =	0x8005;
public static final int UserNameAttribute = 0x8006;
public static final int FileNameAttribute = 0x8007;
public static final int DigitalSignatureAttribute =	0x8008;
public static final int VersionTagAttribute = 0x8009;
public static final int EntityTagAttribute = 	0x800a;
public static final int DirNameAttribute = 	0x800b; 
public static final int SoftwareNameAttribute = 	0x800c; 
public static final int PlatformAttribute = 0x800d;
public static final int LanguageAttribute =	0x800e;

//======================================================
//== MIDP Integers

public static final int ContentLengthAttribute =		0x4000;
/**
 * The integer attributes sit in 0x4000-0x400B, below 0x8000, so they print as numbers.
 */
public static final int OffsetAttribute =		0x4001;
public static final int IdAttribute = 0x4002;
public static final int FromIdAttribute = 0x4003;
public static final int ToIdAttribute = 0x4004;
public static final int CountAttribute =		0x4005;
public static final int LastModifiedDateAttribute = 0x4006;
public static final int ExpireDateAttribute =	0x4007;
public static final int DateAttribute =	0x4008;
public static final int VersionAttribute =	0x4009;
public static final int MajorVersionAttribute =	0x400A;
public static final int MinorVersionAttribute =	0x400B;

//============================================
//== File types
public static final int FileTypeAttribute =	0x0002;
		
/**
 * These are values of FileTypeAttribute, not attribute IDs; ContainerFile and FileTypeAttribute
 * share the number 2 in different spaces.
 */
public static final int UnknownType = 	0x0000;
public static final int RegularFile = 	0x0001;
public static final int ContainerFile = 0x0002;
public static final int LinkFile = 		0x0003;  


public static final int DocumentStatusAttribute =	0x0003;

/**
 * Values of DocumentStatusAttribute.
 */
public static final int UnknownStatus =	0x0000;
public static final int NotExistStatus = 		0x0001;
public static final int InProgressStatus = 		0x0002;
public static final int IncompleteStatus = 		0x0003;
public static final int DraftStatus = 	0x0004;
public static final int FinalStatus = 	0x0005;

public static final int ActionAttribute =	0x0004;

// Action values (kept out of the main registry)
public static final int NoAction = 		0x0000;
/**
 * Values of ActionAttribute.
 */
public static final int SaveAction = 	0x0001;
public static final int UpdateAction = 	0x0002;
public static final int UpdateInfoAction = 	0x0003;
public static final int RemoveAction = 0x0004;
public static final int PlayAction = 	0x0005;
public static final int FilePayload = 80;
public static final int ChatPayload = 456;


/**
 * 
 * List of attribute naming.
 */
private static Vector entries;

static
{
	entries = new Vector();

	// Entries are searched in this order and the first match wins. Constants not added here, such
	// as SoftwareNameAttribute, print as hex and are dropped by stringToList.
	addEntry(VersionAttribute, "Version");
	addEntry(MajorVersionAttribute, "MajorVersion");
	addEntry(MinorVersionAttribute, "MinorVersion");
	addEntry(FileTypeAttribute, "FileType");
	addEntry(DocumentStatusAttribute, "DocumentStatus");
	addEntry(ActionAttribute, "Action");
	addEntry(ContentLengthAttribute, "ContentLength");
	addEntry(OffsetAttribute, "Offset");
	addEntry(IdAttribute, "Id");
	addEntry(FromIdAttribute, "FromId");
	addEntry(ToIdAttribute, "ToId");
	addEntry(CountAttribute, "Count");
	addEntry(LastModifiedDateAttribute, "LastModifiedDate");
	addEntry(ExpireDateAttribute, "ExpireDate");
	addEntry(DateAttribute, "Date");
	addEntry(UrlAttribute, "URL");
	addEntry(DocumentBaseAttribute, "DocumentBase");
	addEntry(ContentTypeAttribute, "ContentType");
	addEntry(ContentEncodingAttribute, "ContentEncoding");
	addEntry(TitleAttribute, "Title");
	addEntry(DescriptionAttribute, "Description");
	addEntry(UserNameAttribute, "UserName");
	addEntry(FileNameAttribute, "FileName");
	addEntry(DigitalSignatureAttribute, "DigitalSignature");
	addEntry(VersionTagAttribute, "VersionTag");
	addEntry(EntityTagAttribute, "EntityTag");
	addEntry(DirNameAttribute, "DirName");
}

private static void addEntry(int v, String t)
{
	MidpRegistryEntry e = new MidpRegistryEntry(v, t);
	entries.addElement(e);
}

public static String getName(int id)
{
	for (int i=0; i<entries.size(); i++)
	{
		MidpRegistryEntry e = (MidpRegistryEntry) entries.elementAt(i);
		if (e.id == id)
			return e.toString();
	}

	// Unknown IDs come back as lowercase hex without a prefix: 0x800c gives "800c".
	return Integer.toHexString(id);
}

public static int getID(String name)
{
	for (int i=0; i<entries.size(); i++)
	{
	MidpRegistryEntry e = (MidpRegistryEntry) entries.elementAt(i);

		// Names match case-insensitively; -1 on no match, which parseString's id > 0 test rejects.
		if (e.name.equalsIgnoreCase(name))
			return e.id;
	}

	return -1;
}
}
