/*
 * Holds three settings (video format id, destination disk and destination directory) in static
 * fields and persists them together as one record. Initialize must run first: it reads record 1
 * when the store has any record and otherwise picks defaults. Each setter changes its field and
 * then rewrites the whole record through save, which creates the record on first write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingStorageClass {

    private static RecordStore store = null;
    private static int videoFormatId = 0;
    private static String destinationDisk = "";
    private static String destinationDir = "";

    /* Load the settings from RMS; before any is saved, the first file system root */
    public static synchronized void Initialize() throws RecordStoreException, IOException {
        store = RecordStore.openRecordStore("YourTubeSettings", true);
        if (store.getNumRecords() != 0) {
            // Fields are read in the order and types save writes them, an int then two UTF
            // strings, so the two methods must change together.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            videoFormatId = dis.readInt();
            destinationDisk = dis.readUTF();
            destinationDir = dis.readUTF();
        } else {
            Vector roots = UtilClass.GetFileSystemRoots();
            videoFormatId = 0;
            // Defaults to the first file system root, or an empty string when the device reports
            // none.
            destinationDisk = roots.size() != 0 ? (String) roots.elementAt(0) : "";
            destinationDir = "";
        }
    }

    public static synchronized int GetVideoFormatId() {
        return videoFormatId;
    }

    public static synchronized String GetDestinationDisk() {
        return destinationDisk;
    }

    public static synchronized String GetDestinationDir() {
        return destinationDir;
    }

    public static synchronized void SetVideoFormatId(int formatId) throws RecordStoreException, IOException {
        // The field changes before save runs, so if save throws, memory holds the new value while
        // the record keeps the old one.
        videoFormatId = formatId;
        save();
    }

    public static synchronized void SetDestinationDisk(String disk) throws RecordStoreException, IOException {
        destinationDisk = disk;
        save();
    }

    public static synchronized void SetDestinationDir(String dir) throws RecordStoreException, IOException {
        destinationDir = dir;
        save();
    }

    private static void save() throws RecordStoreException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(videoFormatId);
        dos.writeUTF(destinationDisk);
        dos.writeUTF(destinationDir);
        dos.flush();
        byte[] data = bos.toByteArray();
        // The first save adds the record, which is record 1 in a new store; later saves overwrite
        // it in place.
        if (store.getNumRecords() != 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
    }
}
