/*
 * Checks RecordStoreHelper on stores of its own, in one emulator started for the whole class.
 * Writing id 4 to an empty store first adds one-byte records 1 to 3. Typed values read back as
 * written, and an int also reads as its decimal text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records addressed by fixed ids: missing ids are filled with placeholders, values are typed.
 */
public class RecordStoreHelperTest {

  @BeforeClass
  public static void startPhone() {
    Phone.start();
  }

  @AfterClass
  public static void stop() {
    Phone.stop();
  }

  @Test
  public void writingPastTheEndAddsOneBytePlaceholdersFirst() throws Exception {
    RecordStoreHelper helper = new RecordStoreHelper("placeholders");
    helper.saveInt(4, 1234);
    assertEquals(1234, helper.readInt(4));
    assertEquals("1234", helper.readString(4));
    // Opened directly to count the records: the placeholders plus the written one make four.
    RecordStore store = RecordStore.openRecordStore("placeholders", false);
    assertEquals(4, store.getNumRecords());
    assertEquals(1, store.getRecord(1).length);
    assertEquals(1, store.getRecord(3).length);
    store.closeRecordStore();
    helper.close();
  }

  @Test
  public void typedValuesReadBackAndOverwrite() throws Exception {
    RecordStoreHelper helper = new RecordStoreHelper("typed");
    helper.saveBoolean(1, true);
    helper.saveByte(2, (byte) -3);
    helper.saveBytes(3, new byte[] {5, 6, 7});
    assertTrue(helper.readBoolean(1));
    assertEquals(-3, helper.readByte(2));
    assertEquals(7, helper.readBytes(3)[2]);
    helper.saveBoolean(1, false);
    assertFalse(helper.readBoolean(1));
    // A boolean takes one byte, and overwriting replaces the value in place.
    assertEquals(1, helper.readBytes(1).length);
    helper.close();
    // Values survive a close and reopen of the same store.
    helper.reopen();
    assertEquals(-3, helper.readByte(2));
    helper.close();
  }
}
