/*
 * Keeps one byte array per named record store. Reading returns the first record found and can
 * delete it. Writing overwrites that record and deletes any others, or adds one record to an empty
 * store. Every error is logged and absorbed, surfacing as a null result or false, and each store
 * is closed in a finally block.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordHelper
{
    public static byte[] readRecord(String recordName, boolean deleteRecord)
    {
        byte value[] = null;
        RecordStore recordStore = null;
        RecordEnumeration records = null;
        try
        {
            // The store is opened without create, so a missing store throws, is logged, and yields
            // null; an empty store also yields null.
            recordStore = RecordStore.openRecordStore(recordName, false);
            if (recordStore.getNumRecords() > 0)
            {
                records = recordStore.enumerateRecords(null, null, false);
                if (records.hasNextElement())
                {
                    int id = records.nextRecordId();
                    value = recordStore.getRecord(id);
                    if (deleteRecord)
                        recordStore.deleteRecord(id);
                }
                // The enumeration is released before the store is closed.
                records.destroy();
            }
        }
        catch (Exception exc)
        {
            DebugLog.log("Could not read record: " + exc + ", recordName=" + recordName, 0);
        }
        finally
        {
            try
            {
                // Close failures are ignored so they cannot replace the result.
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (Exception ignore)
            {
            }
        }
        return value;
    }

    public static boolean writeRecord(String recordName, byte recordBytes[])
    {
        boolean exists = true;
        RecordStore recordStore = null;
        RecordEnumeration records = null;
        try
        {
            // The store is created if absent, and an empty store gets one new record.
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() > 0)
            {
                records = recordStore.enumerateRecords(null, null, false);
                if (records.hasNextElement())
                {
                    int id = records.nextRecordId();
                    recordStore.setRecord(id, recordBytes, 0, recordBytes.length);
                }
                // Records after the first are deleted, leaving exactly one record holding the new
                // bytes.
                while (records.hasNextElement())
                    recordStore.deleteRecord(records.nextRecordId());
                records.destroy();
            }
            else
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
        }
        catch (Exception exc)
        {
            DebugLog.log("Could not write record: " + exc + ", recordName=" + recordName, 0);
            exc.printStackTrace();
            // Any failure, including a null byte array, returns false.
            exists = false;
        }
        finally
        {
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (Exception ignore)
            {
            }
        }
        return exists;
    }
}
