package inria.www;

/**
 * One pair of the MimeTypes table: a MIME type and one of its file extensions.
 */
class MimeType {
	private String type;
	private String ext;

	MimeType (final String type, final String ext) {
		this.type = type;
		this.ext = ext;
	}
	String type () {
		return type;
	}
	String extension () {
		return ext;
	}
	/**
	 * True if mimeType is this type, ignoring case and any ";param".
	 */
	boolean matchType (final String mimeType) {
		if (mimeType == null) return false;
		String s = mimeType;
		int n = s.indexOf (';');
		if (n >= 0) s = s.substring (0, n);
		return type.equalsIgnoreCase (s.trim ());
	}
};
