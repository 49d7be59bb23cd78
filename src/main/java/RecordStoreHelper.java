/*
 * Wraps one RMS record store, opened or created by name at construction, as numbered slots holding
 * bytes, strings, ints or booleans. Every save goes through writeRecord, which first pads the
 * store with one-byte filler records so the target ID exists, then overwrites that record; every
 * read fetches the raw record and converts it. Ints are kept as decimal text and booleans as a
 * single byte.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreHelper {
  public String storeName = "def";
  private RecordStore store = null;
  
  
  /**
   * A null or empty name keeps the default store name.
   */
  public RecordStoreHelper(String name) throws RecordStoreException {
    if ((name != null) && (name.length() > 0)) {
      this.storeName = name;
    }
    this.store = RecordStore.openRecordStore(this.storeName, true);
  }


  public void reopen() throws RecordStoreException {
    this.store = RecordStore.openRecordStore(storeName, true);
 }


  public void close() {
    try {
      store.closeRecordStore();      
    } catch (RecordStoreException exc) {
    }
  }

  
  private void writeRecord(int id, byte[] data) throws RecordStoreException {
    // setRecord needs an existing ID, so IDs at or past the next free one are created first.
    if (id >= store.getNextRecordID()) {
      ensureRecords(id);
    }
    store.setRecord(id, data, 0, data.length);
  }


  public void saveByte(int id, byte data) throws RecordStoreException {
    byte[] tmp = new byte[1];
    tmp[0] = data;
    writeRecord(id, tmp);
  }

  
  public void saveInt(int id, int data) throws RecordStoreException {
    saveString(id, Integer.toString(data));
  }


  public void saveString(int id, String data) throws RecordStoreException {
    writeRecord(id, data.getBytes());
  }


  public void saveBytes(int id, byte[] data) throws RecordStoreException {
    writeRecord(id, data);
  }


  public void saveBoolean(int id, boolean data) throws RecordStoreException {
    saveByte(id, data ? (byte) 1 : (byte) 0);
  }


  private byte[] readRecord(int id) throws RecordStoreException {
    return store.getRecord(id);
  }


  public String readString(int id) throws RecordStoreException {
    byte[] rawBytes = readRecord(id);

    return new String(rawBytes);
  }
  

  public byte[] readBytes(int id) throws RecordStoreException {
    return readRecord(id);
  }


  public byte readByte(int id) throws RecordStoreException {
    byte[] rawBytes = readRecord(id);

    return rawBytes[0];
  }


  public int readInt(int id) throws RecordStoreException {
    return Integer.parseInt(readString(id));
  }


  /**
   * Only the byte 1 reads as true; saveBoolean writes 1 or 0.
   */
  public boolean readBoolean(int id) throws RecordStoreException {
    byte[] rawBytes = readRecord(id);

    return (rawBytes[0] == 1);
  }


  /**
   * Adds filler records until the store's next ID passes newID; with next ID 3 and newID 5 it adds
   * records 3, 4 and 5, relying on RMS handing out IDs in sequence.
   */
  private void ensureRecords(int newID) throws RecordStoreException {
    byte[] dummy = new byte[1];
    int nextID = store.getNextRecordID();

    while (true) { 
      if (newID < nextID++) {
        break;
      }
      store.addRecord(dummy, 0, dummy.length);
    }
  }  
}
