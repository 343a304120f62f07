/*
 * Holds one download's state and its binary record for DownloadManager. The three-argument
 * constructor numbers the task from a static counter and hands it to DownloadManager.addTask.
 * toBytes and fromBytes write and read a fixed field order (id, status, size, url, actionPath,
 * localPath), with the text "null" standing for an absent string. fromBytes raises the counter to
 * the largest restored id, so saved tasks should be restored before new ones are created, or ids
 * can repeat.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DownloadTask {

    public long taskId = 0;
    public String url;
    public long size;
    public byte status;
    public String actionPath;
    private String localPath;
    public long downloadedBytes;
    public EventListener callback;
    private int retryCount;
    /**
     * Shared by every instance; the constructor pre-increments it, so the first new task in a
     * fresh run gets id 1.
     */
    private static long nextTaskId = 0;

    public DownloadTask() {
    }

    public DownloadTask(String _url, boolean _continue, EventListener callback) throws CodedException {
        if(_url == null || _url.length() < 1)
            throw new CodedException("无法添加任务！您要下载的资源不存在");
        nextTaskId++;
        setTaskId(nextTaskId);
        // A new task starts at status 2, the same value toBytes stores in place of status 1.
        status = 2;
        url = _url;
        this.callback = callback;
        DownloadManager.addTask(this, true, _continue);
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getUrl() {
        return url;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte _status) {
        status = _status;
    }

    public String getActionPath() {
        return actionPath;
    }

    public void setActionPath(String actionPath) {
        this.actionPath = actionPath;
        // Appends ".do" only when missing, e.g. "save/a" becomes "save/a.do" and "save/a.do" is
        // kept; null stays null.
        if(this.actionPath != null && !this.actionPath.endsWith(".do"))
            this.actionPath += ".do";
    }

    public String baseName(String path) {
        // Returns the text between the last '/' and the last '.', e.g. "/x/clip.3gp" gives "clip";
        // the path must have a '.' after its last '/'.
        if(path != null)
            return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')); //取严格文件名
        else
            return null;
    }

    public String getVideoFileName() { //从URL中取出文件名,后缀名不一定是3gp,比如可能是jpg,需要进行转换
        if(url == null)
            return null;
        // The query string is cut off first, so slashes and dots inside it are not counted.
        int endIndex = url.indexOf('?');
        if(endIndex < 0)
            endIndex = url.length();
        String result = url.substring(url.lastIndexOf('/', endIndex) + 1, endIndex);
        // Any other name gets ".3gp" appended, e.g. "pic.jpg" becomes "pic.jpg.3gp".
        if(result.indexOf(".3gp") < 0 && result.indexOf(".mp4") < 0)
            result += ".3gp";
        return result;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDownloadedBytes() {
        return this.downloadedBytes;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void incrementRetry() {
        retryCount++;
        // Counting from 0, the sixth call marks the task status 4 and saves the list; each later
        // call saves again.
        if(retryCount > 5) {
            status = 4;
            DownloadManager.saveTaskList();
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeLong(taskId);
            // Status 1 is written as 2 so a restored task does not come back in that state; the
            // field is set back right after the write.
            byte tempStatus = status;
            if(status == 1) //running
                status = 2;
            dataOutputStream.writeByte(status);
            status = tempStatus;
            dataOutputStream.writeLong(size);
            dataOutputStream.writeUTF(url);
            // An absent string is written as the text "null", which fromBytes turns back into
            // null, so a real value "null" also reads back as null.
            if(actionPath != null)
                dataOutputStream.writeUTF(actionPath);
            else dataOutputStream.writeUTF("null");
            if(localPath != null)
                dataOutputStream.writeUTF(localPath);
            else dataOutputStream.writeUTF("null");
            // Any write failure, including a null url in writeUTF, returns null instead of a
            // record.
            return byteArrayOutputStream.toByteArray();
        } catch(Exception e) {
            return null;
        }
    }

    public static DownloadTask fromBytes(byte[] bytes) {
        DownloadTask task = new DownloadTask();
        // Null or empty input returns null, not the task built above.
        if(bytes == null || bytes.length < 1)
            return null;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            // Fields are read in exactly the order toBytes writes them.
            task.taskId = dataInputStream.readLong();
            // new tasks are numbered after the restored ones
            if(task.taskId > nextTaskId)
                nextTaskId = task.taskId;
            task.status = dataInputStream.readByte();
            task.size = dataInputStream.readLong();
            task.url = dataInputStream.readUTF();
            task.actionPath = dataInputStream.readUTF();
            if(task.actionPath.equals("null"))
                task.actionPath = null;
            // downloadedBytes is not stored in the record, so it is taken from the current size of
            // the file at actionPath.
            if(task.actionPath != null) //actionPath存在，但是没有downloadedBytes,需要查找已下载字节数
                task.downloadedBytes = FileUtils.fileSize(task.actionPath);
            task.localPath = dataInputStream.readUTF();
            if(task.localPath.equals("null"))
                task.localPath = null;
        }catch (Exception e) {
            // A truncated or malformed record still yields a task, with status 4 and whatever
            // fields were read before the failure.
            task.status = 4;
            e.printStackTrace();
            return task;
        }
        finally {
            try {
                if(dataInputStream != null)
                    dataInputStream.close();
                if(inputStream != null)
                    inputStream.close();
                dataInputStream = null;
                inputStream = null;
            }catch (Exception e) {}
        }
        return task;
    }
}
