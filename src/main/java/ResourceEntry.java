/**
 * Models a file or directory node in a tree, where each entry keeps its parent and getFullName
 * builds the path by prepending the parents' full names recursively. The chain ends at an entry
 * with no parent, which returns its stored root name. Files split their name into a base and an
 * extension and read their size when built, while directories keep their name as given.
 */
public class ResourceEntry
{
	private ResourceEntry parent;
	private String name;
	private String extension;
	private String rootName;
	private long size;
	private boolean directory;

	public ResourceEntry(ResourceEntry parent, boolean directory, String simpleName)
	{
		this.parent = parent;
		this.directory = directory;
		setName(simpleName);
		if(directory == false) {
			// getFullName needs the parent chain, so the parent must be set before this call, and
			// setName runs first so the extension is known.
			size = FileUtils.fileSize(getFullName());
		}
	}

	public ResourceEntry(String rootName, String fullName)
	{
		this.rootName = rootName;
		directory = true;
		setName(fullName);
	}

	public boolean isDirectory()
	{
		return directory;
	}

	public ResourceEntry getParent()
	{
		return parent;
	}

	public String getPath()
	{
		// Directories return their name without a trailing slash; files return only the base name,
		// without the extension.
		if(directory) {
			return getQualifiedName();
		} else {
			return name;
		}
	}

	public String getExtension()
	{
		return extension;
	}

	public String getQualifiedName()
	{
		if(name == null) {
			return null;
		}
		if(directory) {
			if(name.endsWith("/")) {
				return name.substring(0, name.length() - 1);
			} else {
				return name;
			}
		} else {
			if(extension == null) {
				return name;
			}
			return name + '.' + extension;
		}
	}

	public String getPathString()
	{
		if(name == null) {
			return null;
		}
		if(directory) {
			if(name.endsWith("/")) {
				return name;
			}
			return name + '/';
		} else {
			if(extension == null) {
				return name;
			}
			return name + '.' + extension;
		}
	}

	public void setName(String simpleName)
	{
		if(directory) {
			this.name = simpleName;
		} else {
			// Splits at the last dot: "a.b.png" gives "a.b" and "png". With no dot or a trailing
			// dot, the whole string stays in name and extension is null.
			int index = simpleName.lastIndexOf('.');
			if(index < 0 || index == (simpleName.length() - 1)) {
				name = simpleName;
				this.extension = null;
			} else {
				this.name = simpleName.substring(0, index);
				this.extension = simpleName.substring(index + 1, simpleName.length());
			}
		}
	}

	public String getFullName()
	{
		if(parent == null) {
			return rootName;
		}
		StringBuffer str = new StringBuffer();
		str.append(getPathString());
		ResourceEntry loader = getParent();
		if(loader != null) {
			// Example: a root named "root/", a directory "img" and a file "a.png" give
			// "root/img/a.png".
			str.insert(0, loader.getFullName());
		}
		return str.toString();
	}

	public long getSize()
	{
		return size;
	}
}
