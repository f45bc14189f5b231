/*
 * Keeps the list of downloads in a static Vector that mirrors a record store, each download living
 * in the record whose id it carries. Initialize must run before anything else, since it opens the
 * store and rebuilds the list from every record, and the other methods use both. Add stores a new
 * record and takes its id. The setters find a download by id, change it in memory and rewrite its
 * record through save. Readers get Copy() results instead of the stored objects, and every public
 * method locks the class so the list and the store change together.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DownloadStorageClass {

    /**
     * Null until Initialize opens it; every method that writes records dereferences it.
     */
    private static RecordStore store = null;
    /**
     * Order is record enumeration order from Initialize, followed by Add order.
     */
    private static Vector downloads = new Vector();
    /**
     * Written only when Validate fails and never cleared by a passing call, so it is meaningful
     * only right after a false result.
     */
    private static String validateErrorMsg = "";

    /* Load all downloads from RMS */
    public static synchronized void Initialize() throws RecordStoreException, IOException {
        store = RecordStore.openRecordStore("YourTubeDownloads", true);
        // A fresh Vector, so a repeated Initialize does not append duplicates of records already
        // loaded.
        downloads = new Vector();
        // No filter, no comparator and no live tracking, so the order of records is whatever the
        // store yields.
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            downloads.addElement(DownloadClass.FromByteArray(id, store.getRecord(id)));
        }
        // Releases the enumeration's resources once the list is built.
        records.destroy();
    }

    /**
     * File names are compared with exact, case-sensitive equals against every stored download; the
     * first match sets the message and rejects D.
     */
    public static synchronized boolean Validate(DownloadClass D) {
        for (int i = 0; i < downloads.size(); ++i) {
            if (((DownloadClass) downloads.elementAt(i)).GetFileName().equals(D.GetFileName())) {
                validateErrorMsg = "Загрузка с именем файла \"" + D.GetFileName() + "\" уже существует";
                return false;
            }
        }
        return true;
    }

    public static synchronized String GetValidateErrorMsg() {
        return validateErrorMsg;
    }

    public static synchronized void Add(DownloadClass D) throws RecordStoreException, IOException {
        byte[] data = D.ToByteArray();
        // The record id assigned by addRecord becomes D's id, which find and save rely on later.
        D.SetId(store.addRecord(data, 0, data.length));
        downloads.addElement(D);
    }

    public static synchronized void Delete(int id) throws RecordStoreException {
        // The record is deleted first, so if deleteRecord throws, the in-memory list is left
        // unchanged.
        store.deleteRecord(id);
        downloads.removeElement(find(id));
    }

    public static synchronized DownloadClass GetCopy(int id) {
        DownloadClass D = find(id);
        // Null for an unknown id, otherwise a copy the caller can change without touching the
        // list.
        return D != null ? D.Copy() : null;
    }

    /* Copies of all downloads, sorted by state, lowest first */
    public static synchronized Vector GetListOfCopiesSortedByState() {
        Vector copies = new Vector();
        for (int i = 0; i < downloads.size(); ++i) {
            DownloadClass D = (DownloadClass) downloads.elementAt(i);
            // Insertion sort: each item steps back past copies with a strictly greater state.
            // Equal states keep list order, so states 2,0,2,1 become 0,1,2,2 with the first 2
            // ahead of the second.
            int pos = copies.size();
            while (pos > 0 && ((DownloadClass) copies.elementAt(pos - 1)).GetState() > D.GetState()) {
                --pos;
            }
            copies.insertElementAt(D.Copy(), pos);
        }
        return copies;
    }

    public static synchronized void SetState(int id, int state, String msg) {
        // An unknown id is ignored silently, here and in the other setters.
        DownloadClass D = find(id);
        if (D != null) {
            D.SetState(state);
            D.SetErrorMsg(msg);
            save(D);
        }
    }

    public static synchronized void SetSize(int id, long size) {
        DownloadClass D = find(id);
        if (D != null) {
            D.SetSize(size);
            save(D);
        }
    }

    public static synchronized void SetDone(int id, long done) {
        DownloadClass D = find(id);
        if (D != null) {
            D.SetDone(done);
            save(D);
        }
    }

    public static synchronized void IncrDone(int id, int incr) {
        DownloadClass D = find(id);
        if (D != null) {
            // Adds to the stored count instead of replacing it, e.g. done 1000 plus incr 512 gives
            // 1512.
            D.SetDone(D.GetDone() + incr);
            save(D);
        }
    }

    /**
     * Linear scan returning the first download with the id, or null when none matches.
     */
    private static DownloadClass find(int id) {
        for (int i = 0; i < downloads.size(); ++i) {
            if (((DownloadClass) downloads.elementAt(i)).GetId() == id) {
                return (DownloadClass) downloads.elementAt(i);
            }
        }
        return null;
    }

    /* Store the download in its record; a download deleted meanwhile has none */
    private static void save(DownloadClass D) {
        // Any failure is swallowed, so the setters never throw and the in-memory value stays
        // changed even when the record is not.
        try {
            byte[] data = D.ToByteArray();
            store.setRecord(D.GetId(), data, 0, data.length);
        } catch (Exception e) {
        }
    }
}
