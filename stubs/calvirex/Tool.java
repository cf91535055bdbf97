/*
 * Stand-in for the SMS payment kit's helper class, which cannot be had here. It reads JAD keys
 * and keeps the per-SMS sent flags in a record store for real. The kit's id strings are hidden
 * (encoded) and stay hidden: Decode and decodeText decode nothing and leave smsNumber and
 * smsContent unset, which bwPaySMS's own catch blocks handle.
 */
package calvirex;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Tool {
    public static MIDlet midlet;
    public static byte[] sentFlags;
    public static String smsContent;
    public static String smsNumber;

    public static String getJadInfo(String key) {
        return midlet == null ? null : midlet.getAppProperty(key);
    }

    public static void Decode(String encoded) {
    }

    public static void decodeText(String encoded) {
    }

    /** true writes the sent flags to record 1 of "smssent", false reads them back. */
    public static void syncSentFlags(boolean save) {
        try {
            RecordStore store = RecordStore.openRecordStore("smssent", true);
            if (save) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(sentFlags, 0, sentFlags.length);
                } else {
                    store.setRecord(1, sentFlags, 0, sentFlags.length);
                }
            } else if (store.getNumRecords() > 0) {
                byte[] saved = store.getRecord(1);
                System.arraycopy(saved, 0, sentFlags, 0, Math.min(saved.length, sentFlags.length));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // flags stay as they are
        }
    }
}
