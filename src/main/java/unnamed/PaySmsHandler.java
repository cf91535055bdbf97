/*
 * Sets up a bwPaySMS object on construction and keeps a 10-byte recordData buffer in step with
 * record 1 of the "message" record store. The identifier given to bwPaySMS comes from the bw_cpid
 * application property, run through decodeConfig, or from a fixed string when the property is
 * absent. The constructor reads the stored record last, after the payment object exists, and
 * syncRecord(true) writes the buffer back.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.rms.RecordStore;

import calvirex.bwPaySMS;

public final class PaySmsHandler
{
  static PaySmsHandler instance;
  private byte[] decodedBytes;
  private int decodedLength;
  /**
   * Persisted bytes: syncRecord copies record 1 into this buffer or writes the buffer out as
   * record 1.
   */
  public byte[] recordData;
  int lastStatus;
  int pendingState;
  int retryCount;
  String cpId;
  String text;
  bwPaySMS paySms;
  public boolean initialized;
  boolean loaded;
  boolean saved;
  
  PaySmsHandler()
  {
    this.decodedBytes = null;
    this.decodedLength = 0;
    this.recordData = new byte[10];
    this.lastStatus = -1;
    this.pendingState = 0;
    this.retryCount = 0;
    String str1;
    String str2;
    // When the property is set, decodeConfig also fills text, which the constructor does not pass
    // on.
    if ((str1 = Midlet.getProperty("bw_cpid")) != null)
    {
      decodeConfig(str1);
      str2 = this.cpId;
    }
    else
    {
      str2 = "CP_ID_PLACEHOLDER";
    }
    this.paySms = new bwPaySMS(
      str2, 
      50, 
      640, 
      360, 
      Midlet.canvas, 
      Midlet.game, 
      -6, 
      -7, 
      AppController.config, 
      false);
    int[] colors = { 4210752, 16777215, 16711680, 16777215 };
    this.paySms.setColorGroup(colors);
    
    // Loads any saved record into recordData; if the store has no records, the buffer stays
    // zero-filled.
    syncRecord(false);
  }
  
  /**
   * Decodes a base64-like string (alphabet 0-9, A-Z, a-z, '+', '/'), then undoes a
   * rolling XOR. The first decoded byte is the id length; the id bytes follow, then
   * the text as little-endian UTF-16 characters.
   */
  public final void decodeConfig(String paramString)
  {
    // Both results are reset first, so an early return leaves them empty.
    this.cpId = "";
    this.text = "";
    char[] chars;
    int last = (chars = paramString.toCharArray()).length - 1;
    int padding = 0;
    // Trailing '=' characters are counted, and more than two of them end decoding.
    while ((last > 0) && (chars[last] == '='))
    {
      last--;
      padding++;
    }
    if (padding > 2) {
      return;
    }
    int pos;
    for (pos = 0; pos <= last; pos++) {}
    if (pos < last) {
      return;
    }
    int padCount = 0;
    // Only whole groups of four characters are decoded, because the length is rounded down to a
    // multiple of 4; for example, 10 becomes 8.
    int usable = chars.length & 0xfffc;
    if (chars[usable - 2] == '=') {
      padCount = 2;
    } else if (chars[usable - 1] == '=') {
      padCount = 1;
    }
    int end;
    // end is three bytes per group plus one, and the array has one more slot. decodedLength is the
    // real byte count, groups × 3 minus padCount: 8 characters with one '=' give end 7, an 8-byte
    // array and decodedLength 5. The zeroed slots past the data keep the pairwise text read below
    // in bounds.
    byte[] bytes = new byte[(end = usable / 4 * 3 + 1) + 1];
    for (int i = 0; i <= padCount; i++) {
      bytes[end - i] = 0;
    }
    int dataEnd = end - padCount;
    this.decodedBytes = bytes;
    this.decodedLength = dataEnd - 1;
    int out = 0;
    for (int group = 0; group < usable; group += 4)
    {
      int bits = 0;
      // Characters are combined last to first, so a group's first character fills the lowest six
      // bits and the three bytes come out low byte first; for example, '1000' yields bytes 1, 0,
      // 0. Any other character, '=' included, counts as 0.
      for (int j = group + 3; j >= group; j--)
      {
        byte value = 0;
        if (chars[j] == '/') {
          value = 63;
        } else if (chars[j] == '+') {
          value = 62;
        } else if ((chars[j] >= '0') && (chars[j] <= '9')) {
          value = (byte)(chars[j] - 48);
        } else if ((chars[j] >= 'A') && (chars[j] <= 'Z')) {
          value = (byte)(chars[j] - 65 + 10);
        } else if ((chars[j] >= 'a') && (chars[j] <= 'z')) {
          value = (byte)(chars[j] - 97 + 36);
        }
        bits = bits << 6 | value & 0xff;
      }
      bytes[out] = (byte)bits;
      bytes[(out + 1)] = (byte)(bits >>> 8);
      bytes[(out + 2)] = (byte)(bits >>> 16);
      out += 3;
    }
    // Byte 0 is left as it is and seeds the key. Each later byte is XORed with the key, and the
    // key then becomes itself rotated right by one bit, XOR the decoded byte. Example: key 3 and
    // stored 0x41 give 0x42, and the next key is 0x81 ^ 0x42 = 0xC3.
    int key = this.decodedBytes[0] & 0xff;
    for (int i = 1; i < this.decodedLength; i++)
    {
      this.decodedBytes[i] = (byte)(this.decodedBytes[i] & 0xff ^ key);
      key = ((key >>> 1 | key << 7) & 0xff ^ this.decodedBytes[i] & 0xff) & 0xff;
    }
    byte idLength = this.decodedBytes[0];
    StringBuffer idBuffer = new StringBuffer();
    StringBuffer textBuffer = new StringBuffer();
    for (int i = 0; i < idLength; i++) {
      idBuffer.append((char)this.decodedBytes[(i + 1)]);
    }
    // Text characters are pairs of bytes, low byte first, running from just after the id up to
    // decodedLength.
    for (int i = idLength + 1; i < this.decodedLength; i += 2) {
      textBuffer.append((char)(this.decodedBytes[(i + 1)] << 8 & 0xff00 | this.decodedBytes[i] & 0xff));
    }
    this.cpId = idBuffer.toString();
    this.text = textBuffer.toString();
  }
  
  /**
   * true writes recordData as record 1, adding it when the store is empty; false reads record 1
   * into recordData when one exists. Any exception is caught and ignored.
   */
  public final void syncRecord(boolean paramBoolean)
  {
    try
    {
      RecordStore localRecordStore;
      int i = (localRecordStore = RecordStore.openRecordStore("message", true)).getNumRecords();
      if (paramBoolean)
      {
        if (i == 0) {
          localRecordStore.addRecord(this.recordData, 0, this.recordData.length);
        } else {
          localRecordStore.setRecord(1, this.recordData, 0, this.recordData.length);
        }
      }
      else if (i > 0) {
        localRecordStore.getRecord(1, this.recordData, 0);
      }
      localRecordStore.closeRecordStore();
      return;
    }
    catch (Exception localException) {}
  }
}
