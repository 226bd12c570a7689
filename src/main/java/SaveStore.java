/*
 * Keeps one save record in a RecordStore: writers put data through output, which collects it in
 * memory until close stores it as record 1, and exists reads record 1 back into input for a
 * reader.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The save record: the first record of a RecordStore
public final class SaveStore
{
    // ---- Record contents ----
    public DataInputStream input;
    public DataOutputStream output;
    /**
     * Collects everything written to output; it is never reset, so each close stores all bytes
     * written since construction.
     */
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private String name;

    public SaveStore(String storeName)
    {
        name = storeName;
        output = new DataOutputStream(bytes);
    }

    // ================================================================
    // True when the saved record is there; readies input
    // ================================================================
    public final boolean exists()
    {
        try
        {
            // With false, opening throws when the store is absent, so false is returned and no
            // store is created.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            input = new DataInputStream(new ByteArrayInputStream(record));
            return true;
        }
        catch(RecordStoreException e)
        {
            return false;
        }
    }

    // ================================================================
    // Store what output collected as the saved record
    // ================================================================
    public final void close()
    {
        byte[] record = bytes.toByteArray();
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record IDs start at 1, so an empty store gets its first record added, and a store
            // that already has one gets record 1 overwritten.
            if(store.getNumRecords() == 0)
            {
                store.addRecord(record, 0, record.length);
            } else
            {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            System.out.println(e);
        }
    }
}
