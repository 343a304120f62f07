import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The FileUtils utility class. It is able to browse through <b>all</b> folders
 * present on the device, can create, copy, delete, move and rename entries. It
 * can also create files (<code>FileConnection</code>)
 */
public class FileUtils {

    /**
     * Labels of the special folders.
     */
    public static final String[] SOURCE_LABELS = new String[]{"已下载", "手机卡", "存储卡"};

    /**
     * The characters that a file name cannot contain. <pre>
     * / \ : * ? " < > |</pre>
     */
    public static final char[] INVALID_CHARS = {'/', '\\', ':', '*', '?', '\"', '<', '>', '|'};

    /**
     * 文件保存路径
     */
    public static String savePath;


    /**
     * Resolves the save directory from the path stored in the profile's savePath, falling back
     * to a search of the roots. A stored path that no longer exists is dropped so the search runs.
     * The result, even null, goes to DownloadManager.saveDir, but only a non-null result is
     * written back to the profile.
     */
    public static void findSavePath() {
        UserProfile.getInstance();
        savePath = UserProfile.instance.savePath;
        //处理早期保存的错误字符串
        if (savePath != null && savePath.equals("null")) {
            savePath = null;
        }
        if (savePath != null && !fileExists(savePath)) {
            savePath = null;
        }
        if (savePath == null) {
            //按规则更新
            findVideoDirectory();
            // The path found by the search is checked again, so only a directory that exists is
            // stored in the profile.
            if (savePath != null && !fileExists(savePath)) {
                savePath = null;
            }
        }
        if (savePath != null) {
            DisplayCanvas.logDebug("找到保存位置：" + savePath);
            UserProfile.instance.savePath = savePath;
            UserProfile.save(UserProfile.instance);
        } else {
            DisplayCanvas.logDebug("未找到保存位置：");
        }
        DownloadManager.saveDir = savePath;

    }

    /**
     * Stops at the first entry where prepareSaveDir succeeds. The search order is: roots whose
     * path contains "video", last to first; then, per root and again last to first, the root
     * itself, its "video" subdirectories, each subdirectory, the "video" grandchildren, and any
     * grandchild.
     */
    public static void findVideoDirectory() {
        // Passing false leaves out the save-folder entry, so only volume roots are searched.
        ResourceEntry[] entries = FileUtils.listRootEntries(false);
        if (entries == null || entries.length < 1) {
            return;
        }
        //先从根目录盘从后次向前查找名字带video的目录
        for (int i = entries.length - 1; i >= 0; i--) {
            ResourceEntry entry = entries[i];
            if (entry == null) continue;
            // Matching is case-insensitive and runs on the whole path, not just its last segment.
            if (entry.getPath().toLowerCase().indexOf("video") >= 0 && prepareSaveDir(entry)) {
                DisplayCanvas.logDebug("从根目录盘中找到video");
                return;
            }
        }
        for (int i = entries.length - 1; i >= 0; i--) {
            ResourceEntry root = entries[i];
            if (root == null) continue;
            //没有哪里合适创建哪里
            if (prepareSaveDir(root)) {
                return;
            }
            // 1: directories only
            ResourceEntry[] subdirs = FileUtils.listChildren(root, (byte) 1);
            if (subdirs != null && subdirs.length != 0) {
                //先在当前盘的子目录中查找含有video的文件夹
                for (int j = 0; j < subdirs.length; j++) {
                    ResourceEntry child = subdirs[j];
                    if (child == null) continue;
                    if (child.getPath().toLowerCase().indexOf("video") >= 0) {
                        if (prepareSaveDir(child)) {
                            DisplayCanvas.logDebug("盘:" + root.getPath() + "目录:" + child.getPath() + "中找到video");
                            return;
                        } else {
                            DisplayCanvas.logDebug("盘:" + root.getPath() + "目录:" + child.getPath() + "中找到video，但无法使用");
                        }
                    }
                }
                //查找有没有合适的创建下载目录
                for (int j = 0; j < subdirs.length; j++) {
                    if (prepareSaveDir(subdirs[j])) {
                        return;
                    }
                    ResourceEntry child = subdirs[j];
                    if (child == null) continue;
                    ResourceEntry[] childs = FileUtils.listChildren(child, (byte) 1);
                    if (childs == null || childs.length < 1) continue;
                    //查找子目录中是否有video文件夹
                    for (int k = 0; k < childs.length; k++) {
                        ResourceEntry gson = childs[k];
                        if (gson.getPath().toLowerCase().indexOf("video") < 0) continue;
                        if (prepareSaveDir(gson)) {
                            return;
                        }
                    }
                    //查找孙目录中有没有创建的目录
                    for (int k = 0; k < childs.length; k++) {
                        if (prepareSaveDir(childs[k])) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Points savePath at "<entry>mediabox/" and returns true if that folder exists or can be
     * created. Any failure, including a null entry, returns false and leaves savePath unchanged.
     * getFullName must end with "/", as makeDir rejects parents that do not.
     */
    public static boolean prepareSaveDir(ResourceEntry entry) {
        try {
            String saveDirPath = entry.getFullName() + "mediabox" + "/";
            if (FileUtils.fileExists(saveDirPath)) {
                savePath = saveDirPath;
                return true;
            }
            // makeDir throws when the folder already exists, so the existence check above has to
            // come first. Without it an existing folder would be reported as unusable.
            FileUtils.makeDir(entry, "mediabox");
            savePath = saveDirPath;
            return true;
        } catch (Exception e) {
            // not usable as save location
        }
        return false;
    }


    /**
     * Returns the root entries for the current operating system.
     *
     * @param specialFolders true to also include the save folder, if it exists
     * @return The root directories, as <code>ResourceEntry</code> objects.
     */
    public static ResourceEntry[] listRootEntries(boolean specialFolders) {
        // Returns null rather than an empty array when nothing is found. When included, the save
        // folder is always the first element.
        Vector vector = new Vector();
        String name;

        if (specialFolders) {
            if (savePath != null && fileExists(savePath)) {
                vector.addElement(new ResourceEntry(savePath, SOURCE_LABELS[0]));
            }
        }


        // Volumes
        Enumeration roots = FileSystemRegistry.listRoots();
        if (roots != null) {
            byte count = 0;

            final Vector volumes = new Vector();

            nextRoot:
            while (roots.hasMoreElements()) {
                ++count;
                name = (String) roots.nextElement();
                if (hasNonPrintable(name)) {
                    --count;
                    continue;
                }
                if (!name.endsWith("/")) {
                    name += "/";
                }

                // Keep only the first path segment
                final int sep = name.indexOf('/');
                // Trims a nested root to its first segment, e.g. "a/b/" becomes "a/". A name whose
                // only slash is the trailing one is left as is.
                if (sep > -1 && sep != name.length() - 1) {
                    name = name.substring(0, sep + 1);
                }

                final int size = volumes.size();
                for (int i = 0; i < size; ++i) {
                    if (name.equals(volumes.elementAt(i))) {
                        continue nextRoot;
                    }
                }
                volumes.addElement(name);

                vector.addElement(new ResourceEntry("file:///" + name,
                        name.substring(0, name.length() - 1)));
            }
        }

        if (vector.size() > 0) {
            final ResourceEntry[] entries = new ResourceEntry[vector.size()];
            for (int i = 0; i < vector.size(); ++i) {
                entries[i] = (ResourceEntry) vector.elementAt(i);
            }
            return entries;
        }
        return null;
    }

    /**
     * Gets the children of the specified directory.
     *
     * @param parent Directory to seek as parent.
     * @param filter Filtering criteria: 0 = all, 1 = directories only, 2 = files only
     * @return Array of found entries, null if none were found or an error occured.
     */
    public static ResourceEntry[] listChildren(final ResourceEntry parent, byte filter) {

        if (!parent.isDirectory()) {
            return null;
        }

        // The top-level save folder is recognised by having no parent and the SOURCE_LABELS[0]
        // label. Listed with filter 0, it yields files only and hides names ending in ".do".
        boolean specialsHandling = false;
        if (parent.getParent() == null && SOURCE_LABELS[0].equals(parent.getQualifiedName())
                && filter == 0) {
            specialsHandling = true;
            filter = 2;
        }

        final FileConnection connection = openConnection(parent.getFullName());
        if (connection == null) {
            return null;
        }

        try {
            final Vector backet = new Vector();
            Enumeration names;


            String name;
            int dirCount = 0;
            boolean avoidDotDoFiles;

            names = connection.list();
            while (names.hasMoreElements()) {
                name = (String) names.nextElement();
                if (name.endsWith("/")) {  // this is a directory
                    if (filter == 1
                            || filter == 0) {
                        // Directories are inserted at dirCount and files are appended, so the
                        // result holds all directories first and then all files. Each group keeps
                        // the order list() gave.
                        backet.insertElementAt(new ResourceEntry(parent, true, name), dirCount);
                        ++dirCount;
                    }
                } else {   // this is a file
                    // check if we should avoid .do files
                    avoidDotDoFiles = specialsHandling && name.endsWith(".do");
                    if (!avoidDotDoFiles && (filter == 2
                            || filter == 0)) {
                        backet.addElement(new ResourceEntry(parent, false, name));
                    }
                }
            }

            if (backet.size() > 0) {
                final ResourceEntry[] entries = new ResourceEntry[backet.size()];
                for (int i = 0; i < backet.size(); ++i) {
                    entries[i] = (ResourceEntry) backet.elementAt(i);
                }
                return entries;
            }

            // An empty directory gives null, the same as a failed open or listing, so callers
            // cannot tell the two apart.
            return null;

        } catch (Exception e) {
            return null;
        } finally {
            // The connection is closed on every path, including the early null returns inside the
            // try.
            closeConnection(connection);
        }
    }

    /**
     * Tells whether a child file or folder is present.
     *
     * @param parent Directory to seek.
     * @param name   Child to seek.
     * @return true if the file or folder exists, false otherwise.
     */
    public static boolean isChildPresent(final ResourceEntry parent, final String name) {
        return (fileExists(parent.getFullName() + name));
    }

    /**
     * Checks if the specified file exists.
     *
     * @param fullName The full name of the file.
     * @return true if the file exists.
     */
    public static boolean fileExists(final String fullName) {
        // Null or blank names return false without opening a connection.
        if (fullName == null || fullName.trim().length() < 1) {
            return false;
        }

        final FileConnection connection = openConnection(fullName);
        boolean exists = false;
        if (connection != null) {
            exists = connection.exists();
            closeConnection(connection);
        }
        return exists;
    }

    /**
     * Returns the size of the file.
     *
     * @param fullName The full name of the file.
     * @return the size of the file, 0 if not found or on error
     */
    public static long fileSize(final String fullName) {
        final FileConnection connection = openConnection(fullName);
        if (connection != null) {
            try {
                return connection.fileSize();
            } catch (Exception e) {
                // Fail silently
            } finally {
                closeConnection(connection);
            }
        }
        return 0;
    }

    /**
     * Gets the total available size of the specified entry.
     *
     * @param entry The entry to look at.
     * @return The total available size.
     * @throws Exception If an error occurred
     */
    public static long availableSize(final ResourceEntry entry) throws Exception {
        return availableSize(entry.getFullName());
    }

    /**
     * Gets the total available size of the specified entry.
     *
     * @param fullName The name of the entry to look at.
     * @return The total available size.
     * @throws Exception If an error occurred
     */
    public static long availableSize(final String fullName) throws Exception {
        // notFound is kept so the generic catch can rethrow it with its own message instead of
        // wrapping it. IOException and SecurityException are mapped to their own messages before
        // that.
        Exception notFound = null;
        final FileConnection connection = openConnection(fullName);
        if (connection == null) {
            throw new Exception("当前目录没有操作权限或已被删除!");
        }
        try {
            if (!connection.exists()) {
                notFound = new Exception("指定的文件不存在或已被删除！");
                throw notFound;
            }
            return connection.availableSize();
        } catch (IOException e) {
            throw new Exception("当前目录没有操作权限或已被删除!");
        } catch (SecurityException e) {
            throw new Exception("权限不够！无法读取属性");
        } catch (Exception e) {
            if (e == notFound) {
                throw e;
            }
            throw new Exception("操作出错！" + e.getMessage());
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Creates a new empty directory inside the given entry.
     *
     * @param parent The parent entry.
     * @param name   The name of the new directory.
     * @throws Exception If an error occured.
     */
    public static void makeDir(final ResourceEntry parent, final String name) throws Exception {
        makeDir(parent.getFullName(), name);
    }

    /**
     * Creates a new empty directory.
     *
     * @param parentFullName The name of the parent entry (path).
     * @param name           The name of the new directory.
     * @throws Exception If an error occured.
     */
    public static void makeDir(final String parentFullName, final String name) throws Exception {
        DisplayCanvas.logDebug("试图更改下载地址为：" + parentFullName + name);
        // The new path is built by plain concatenation, parent + name + "/", so the parent must
        // already end with a slash.
        if (!parentFullName.endsWith("/")) {
            throw new Exception("指定的目录不存在！");
        }
        final String msg = validateFileName(name);
        if (msg != null) {
            throw new Exception(msg);
        }
        // The same identity check as notFound: the already-exists exception passes through
        // unwrapped while other failures get the generic prefix.
        Exception alreadyExists = null;
        // The trailing slash makes this a directory URL, which is what mkdir acts on.
        final FileConnection connection = openConnection(parentFullName + name + "/");
        if (connection == null) {
            throw new Exception("当前目录没有操作权限或已被删除!");
        }
        try {
            if (connection.exists()) {
                alreadyExists = new Exception("文件已存在！");
                throw alreadyExists;
            }
            connection.mkdir();
        } catch (IOException e) {
            DisplayCanvas.logDebug("makeDir err:" + e);
            throw new Exception("您选择的可能是系统盘根目录，当前目录无法创建文件或者文件夹");
        } catch (SecurityException e) {
            // This is rethrown as a SecurityException, not wrapped in a plain Exception like the
            // other failures here.
            throw new SecurityException("权限不够！当前目录无法创建文件或者文件夹");
        } catch (Exception e) {
            if (e == alreadyExists) {
                throw e;
            }
            throw new Exception("操作出错！" + e.getMessage());
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Deletes the specified entry.
     *
     * @param entry The entry to delete.
     * @throws Exception If an error occurred.
     */
    public static void deleteEntry(final ResourceEntry entry) throws Exception {
        if (entry.isDirectory()) {
            deleteDirTree(entry);
        } else {
            deletePath(entry.getFullName());
        }
    }

    /**
     * Deletes the specified file.
     *
     * @param fullName The path of the file to delete.
     * @throws Exception If an error occurred.
     */
    public static void deletePath(final String fullName) throws Exception {
        Exception notFound = null;
        final FileConnection connection = openConnection(fullName);
        if (connection == null) {
            throw new Exception("当前目录没有操作权限或已被删除!");
        }
        try {
            if (!connection.exists()) {
                notFound = new Exception("指定的文件不存在或已被删除！");
                throw notFound;
            }
            connection.delete();
        } catch (IOException e) {
            throw new Exception("您选择的可能是系统盘根目录，当前目录无法删除文件或者文件夹");
        } catch (SecurityException e) {
            throw new Exception("权限不够！无法删除文件");
        } catch (Exception e) {
            if (e == notFound) {
                throw e;
            }
            throw new Exception("操作出错！" + e.getMessage());
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Recursively deletes a directory.
     *
     * @param dir The directory to delete.
     * @throws Exception If an error occurred.
     */
    private static void deleteDirTree(final ResourceEntry dir) throws Exception {
        // Children go depth-first before the directory itself, since FileConnection.delete fails
        // on a non-empty directory.
        if (!dir.isDirectory()) {
            return;
        }
        if (!fileExists(dir.getFullName())) {
            throw new Exception("文件夹 '" + dir.getQualifiedName() + "' 不存在！");
        }

        // Filter 0 returns files and directories alike, except for the top-level save folder,
        // where listChildren returns files only and hides ".do" names.
        final ResourceEntry[] entries = listChildren(dir, (byte) 0);
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i].isDirectory()) {
                    deleteDirTree(entries[i]);
                } else {
                    deletePath(entries[i].getFullName());
                }
            }
        }
        deletePath(dir.getFullName());
    }


    /**
     * The in-memory entry is renamed only after renamePath succeeds; if it throws, the entry keeps
     * its old name.
     */
    public static void renameEntry(final ResourceEntry entry, final String newName) throws Exception {
        renamePath(entry.getFullName(), newName);
        entry.setName(newName);
    }

    /**
     * Renames the specified file.
     *
     * @param fullName The current path of the file.
     * @param newName  The new name for the file.
     * @throws Exception If an error occurred.
     */
    public static void renamePath(final String fullName, final String newName) throws Exception {
        // newName is a bare name, not a path, so '/' and the other INVALID_CHARS are rejected
        // before any connection is opened.
        final String msg = validateFileName(newName);
        if (msg != null) {
            throw new Exception(msg);
        }
        Exception passThrough = null;
        final FileConnection connection = openConnection(fullName);
        if (connection == null) {
            throw new Exception("当前目录没有操作权限或已被删除!");
        }
        try {
            connection.rename(newName);
        } catch (IOException e) {
            throw new Exception("您选择的可能是系统盘根目录，当前目录无法重命名文件或者文件夹");
        } catch (SecurityException e) {
            throw new Exception("权限不够！无法重命名文件");
        } catch (Exception e) {
            if (e == passThrough) {
                throw e;
            }
            throw new Exception("操作出错！" + e.getMessage());
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Copies the "source" entry in the "destination".
     *
     * @param source      The entry to copy.
     * @param destination The parent destination.
     * @throws Exception If the copy failed
     */
    public static void copyEntry(final ResourceEntry source, final ResourceEntry destination) throws Exception {
        if (source.isDirectory()) {
            copyDir(source, destination, true);
        } else {
            copyFile(source.getFullName(), destination.getFullName(), source.getPathString());
        }
    }

    /**
     * Moves the "source" entry in the "destination".
     *
     * @param source      The entry to move.
     * @param destination The parent destination.
     * @throws Exception If the move failed
     */
    public static void moveEntry(final ResourceEntry source, final ResourceEntry destination) throws Exception {
        if (source.isDirectory()) {
            copyDir(source, destination, false);
        } else {
            moveFile(source.getFullName(), destination.getFullName(), source.getPathString());
        }
    }

    /**
     * Recursively copies and optionally deletes the source directory.
     * This method does not check if the source is the same as one
     * of its children directories or so.
     *
     * @param source      The directory to copy.
     * @param destination The parent destination.
     * @param copyFlag    false to delete the source after copying.
     * @throws Exception If the copy or the delete failed.
     */
    private static void copyDir(final ResourceEntry source, final ResourceEntry destination,
                                final boolean copyFlag) throws Exception {
        if (!source.isDirectory() || !destination.isDirectory()) {
            return;
        }
        if (!fileExists(destination.getFullName())) {
            throw new Exception("目标目录错误或不存在！");
        }
        if (!fileExists(source.getFullName())) {
            throw new Exception("要复制的文件夹不存在或已被删除！");
        }

        // If this directory is already here, assume that it's the same
        try {
            if (!isChildPresent(
                    destination, source.getQualifiedName())) {
                makeDir(destination, source.getQualifiedName());
            }
        } catch (Exception e) {
            // Every makeDir failure, whatever its cause, is reported with this one message.
            throw new Exception("您选择的可能是系统盘根目录，该目录下无法创建文件或者文件夹");
        }

        // self is the copy of source inside destination. It is built from source's path string,
        // whether makeDir ran or the folder already existed.
        final ResourceEntry self = new ResourceEntry(destination, true, source.getPathString());

        final ResourceEntry[] entries = listChildren(source, (byte) 0);
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i].isDirectory()) {
                    copyDir(entries[i], self, copyFlag);
                } else {
                    if (copyFlag) {
                        // Existence checks are skipped because this method already verified both
                        // directories.
                        copyFileStreams(entries[i].getFullName(), self.getFullName(), entries[i].getPathString(), false);
                    } else {
                        copyFileStreams(entries[i].getFullName(), self.getFullName(), entries[i].getPathString(), false);
                        // When moving, each file is deleted right after its copy, so an error
                        // partway leaves earlier files only at the destination.
                        deletePath(entries[i].getFullName());
                    }
                }
            }
        }
        // The source directory is deleted last, after all of its contents.
        if (!copyFlag) {
            deletePath(source.getFullName());
        }
    }

    /**
     * Copies a file into the destination directory, after checking that
     * the destination directory and the source file exist.
     */
    public static void copyFile(final String sourcePath, final String destinationFullName,
                                final String fileName) throws Exception {
        copyFileStreams(sourcePath, destinationFullName, fileName, true);
    }

    /**
     * Copies a file into the destination directory, after checking that
     * the destination directory and the source file exist, and then deletes
     * the source.
     */
    public static void moveFile(final String sourcePath, final String destinationFullName,
                                final String fileName) throws Exception {
        // The source is deleted only when the copy did not throw.
        copyFileStreams(sourcePath, destinationFullName, fileName, true);
        // Now delete the source
        deletePath(sourcePath);
    }

    /**
     * Copies the file content via streams. The destination file is created
     * if it does not exist yet. Parameters are only validated when
     * sanityChecks is true.
     */
    private static void copyFileStreams(final String sourcePath,
                                        final String destinationFullName, final String fileName, final boolean sanityChecks) throws Exception {
        if (sanityChecks) {
            if (!destinationFullName.endsWith("/") ||
                    !fileExists(destinationFullName)) {
                throw new Exception("目标目录错误或不存在！");
            }
            if (!fileExists(sourcePath)) {
                throw new Exception("要复制的文件不存在或已被删除！");
            }
        }

        FileConnection source = openConnection(sourcePath);

        FileConnection dest = null;

        InputStream in = null;
        OutputStream out = null;

        // A source that cannot be opened returns without an error and before the destination is
        // created.
        if (source == null) {
            return;
        }

        try {
            // An existing destination file is reused, cut to zero length so no old bytes remain,
            // unless it is the source itself, which would then be read empty.
            dest = openOrCreate(destinationFullName, fileName, 0);
            if (!sourcePath.equals(destinationFullName + fileName)) {
                dest.truncate(0);
            }
            in = source.openInputStream();
            out = dest.openOutputStream();

            int read;
            final byte[] buffer = new byte[1024];

            // Only the count actually read is written, so the final partial chunk is copied
            // exactly.
            while (-1 != (read = in.read(buffer))) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new Exception("复制文件 '" + fileName
                    + "' 失败，您选择的可能是系统盘根目录");
        } catch (SecurityException e) {
            throw new Exception("权限不够！文件无法复制");
        } catch (Exception e) {
            throw new Exception("复制文件 '" + fileName + "' 失败");
        } finally {
            // Streams are closed before their connections. An exception thrown by close here
            // replaces any exception from the copy.
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }

            closeConnection(source);
            closeConnection(dest);
        } // finally
    } // copyFileStreams()

    /**
     * Low-level method that opens a Connector.
     *
     * @param path The path to the file or directory.
     * @return The opened FileConnection, or null on error
     */
    public static FileConnection openConnection(final String path) {
        // Every path is opened READ_WRITE. When that open fails, null comes back, and fileExists,
        // for one, then reports false.
        try {
            return (FileConnection) Connector.open(
                    path, Connector.READ_WRITE);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes the given connection.
     *
     * @param connection Connection to close.
     */
    public static void closeConnection(final FileConnection connection) {
        if (null != connection) {
            try {
                connection.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Checks for invalid characters in a file name.
     *
     * @param fileName The name of the file to test.
     * @return An error message listing the invalid characters,
     * or null if they all are valid.
     */
    public static String validateFileName(final String fileName) {
        // The message lists the whole invalid set, not the character that was found. An empty name
        // passes.
        for (int i = 0; i < INVALID_CHARS.length; ++i) {
            if (fileName.indexOf(INVALID_CHARS[i]) > -1) {
                final StringBuffer msg = new StringBuffer();
                msg.append("文件名不能使用以下字符之一：");
                for (int j = 0; j < INVALID_CHARS.length; ++j) {
                    msg.append(' ').append(INVALID_CHARS[j]);
                }
                return msg.toString();
            }
        }
        return null;
    }


    /**
     * Tells if the specified word contains non printable char (other than the
     * first more specific char)
     *
     * @param s The string to test.
     * @return true if there are certain non printable chars.
     */
    public static boolean hasNonPrintable(final String s) {
        char c;
        // Starts at index 1, so the first character is never checked. Anything outside '!'..'~'
        // counts, including space and every non-ASCII character, so such roots are skipped.
        for (int i = 1; i < s.length(); ++i) {
            c = s.charAt(i);
            if (c < '!' || c > '~') {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats the specified size in mb, kb,... to be human-readable.
     *
     * @param size The size to format.
     * @return The formatted string, or null if the size is not positive.
     */
    public static String formatSize(long size) {
        // Keeps one decimal, truncated rather than rounded. For example, 500 gives "0.4 KB", 1536
        // gives "1.5 KB" and 1048575 gives "1023.9 KB".
        final int gig = 1024 * 1024 * 1024;
        final int mbyte = 1024 * 1024;
        final int kig = 1024;

        final StringBuffer buf = new StringBuffer();

        // Zero and negative sizes give null, not "0 KB".
        if (size <= 0L) {
            return null;
        }

        if (size < mbyte) {
            buf.append(String.valueOf(size / kig)).append('.').append(
                    String.valueOf((size % kig) * 10 / kig)).append(" KB");
        } else if (size < gig) {
            buf.append(String.valueOf(size / mbyte)).append('.').append(
                    String.valueOf((size % mbyte) * 10 / mbyte)).append(" MB");
        } else {
            buf.append(String.valueOf(size / gig)).append('.').append(
                    String.valueOf((size % gig) * 10 / gig)).append(" GB");
        }

        return buf.toString();
    }

    /**
     * Opens parent + name and creates the file if it is absent. It throws a message-less Exception
     * when no connection can be opened. The caller must close the returned connection, and
     * parentFullName must end with "/".
     */
    public static FileConnection openOrCreate(final String parentFullName,
                                              final String name, final int mode) throws Exception {
        final FileConnection result = openConnection(parentFullName + name);
        if (result == null) {
            throw new Exception();
        }
        if (!result.exists()) {
            result.create();
        }
        return result;
    }


}
