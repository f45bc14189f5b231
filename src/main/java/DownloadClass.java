/*
 * Holds one download's state code, format code, total and received byte counts, title, URL, file
 * name and error message, and turns them into a byte array and back. ToByteArray writes the fields
 * in a fixed order, and FromByteArray must read them in that same order. The id is never part of
 * those bytes: it comes in as FromByteArray's argument, through SetId, or carried over by Copy.
 * GetVisibleName builds the label shown for the download from the state, the progress and the
 * error text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DownloadClass {

    /**
     * Stays 0 until SetId, FromByteArray or Copy sets it; the constructor leaves it alone, and
     * ToByteArray never writes it.
     */
    private int id = 0;
    private int state; //1 Downloading, 2 Completed, 3 Error, 4 Queued
    private int format;
    private long size;
    private long done;
    private String title;
    private String url;
    private String fileName;
    private String errorMsg;

    public DownloadClass(int state, int format, long size, long done, String title, String url, String fileName, String errorMsg) {
        this.state = state;
        this.format = format;
        this.size = size;
        this.done = done;
        this.title = title;
        this.url = url;
        this.fileName = fileName;
        this.errorMsg = errorMsg;
    }

    /* Restore a download from its RMS record */
    static DownloadClass FromByteArray(int id, byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        // Java evaluates arguments from left to right, so these reads take two ints, two longs and
        // four UTF strings in exactly the order ToByteArray writes them; reordering either side
        // would put values in the wrong fields.
        DownloadClass D = new DownloadClass(dis.readInt(), dis.readInt(), dis.readLong(), dis.readLong(),
                dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF());
        D.id = id;
        return D;
    }

    /* Serialize the download for its RMS record */
    byte[] ToByteArray() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(state);
        dos.writeInt(format);
        dos.writeLong(size);
        dos.writeLong(done);
        // DataOutputStream.writeUTF throws on a null string and on text longer than 65535 encoded
        // bytes, so all four strings must be non-null (an empty string is fine) and within that
        // size.
        dos.writeUTF(title);
        dos.writeUTF(url);
        dos.writeUTF(fileName);
        dos.writeUTF(errorMsg);
        dos.flush();
        return bos.toByteArray();
    }

    /**
     * Gives a separate object with the same field values and id, so the setters on one don't
     * change the other; the strings are shared, but they are immutable.
     */
    DownloadClass Copy() {
        DownloadClass D = new DownloadClass(state, format, size, done, title, url, fileName, errorMsg);
        D.id = id;
        return D;
    }

    void SetId(int id) {
        this.id = id;
    }

    public int GetId() {
        return id;
    }

    public int GetState() {
        return state;
    }

    public int GetFormat() {
        return format;
    }

    public long GetSize() {
        return size;
    }

    public long GetDone() {
        return done;
    }

    public String GetTitle() {
        return title;
    }

    public String GetURL() {
        return url;
    }

    public String GetFileName() {
        return fileName;
    }

    /**
     * Any state other than 1, 2 or 3 falls through to the queued label.
     */
    public String GetVisibleName() {
        switch (state) {
            case 1:
                // The percentage is computed in long and truncated: done 50 and size 200 give
                // 50*100/200 = 25, so "[Загрузка 25%]". A size of 0 or below gives 0% instead of
                // dividing by zero.
                return title + " [Загрузка " + String.valueOf(size > 0 ? done * 100 / size : 0) + "%]";
            case 2:
                return title + " [Завершено]";
            case 3:
                return title + " [Ошибка: " + errorMsg + "]";
            default:
                return title + " [В очереди]";
        }
    }

    public void SetState(int state) {
        this.state = state;
    }

    public void SetErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void SetSize(long size) {
        this.size = size;
    }

    public void SetDone(long done) {
        this.done = done;
    }
}
