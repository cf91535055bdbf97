/*
 * Checks the message dialog through showDialog: a timed box that opens, types and closes by
 * itself, an option list answered by keys and by taps, and the payment handler's answer and stored
 * record.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessageBoxTest {
    @Test
    public void timedMessageOpensTypesAndClosesByItself() throws Exception {
        AppController app = Game.start();
        Game.closeDialog();
        synchronized (app) {
            // With this flag true the box needs no key: it opens animating, runs, and 25 frames
            // later both dialog and modal counts are back to 0.
            app.core.showDialog(-1, "hello", null, true, 10);
        }
        MessageDialog d = Game.dialog();
        assertTrue(d.animating);
        assertEquals(1, app.core.dialogCount);
        Game.dialogShown();
        assertTrue(d.running);
        Game.frames(25);
        assertTrue(d.isIdle());
        assertEquals(0, app.core.dialogCount);
        assertEquals(0, app.core.modalCount);
    }

    @Test
    public void optionsListByKeysAndTaps() throws Exception {
        AppController app = Game.start();
        Game.closeDialog();
        synchronized (app) {
            // Options come as one string split at |; while they show, the app is in list mode.
            app.core.showDialog(-1, "pick", "A|B|C", false, 0);
        }
        MessageDialog d = Game.dialog();
        assertTrue(app.listMode);
        Game.dialogShown();
        Game.frames(6);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.frames(6);
        assertTrue(d.isIdle());
        assertEquals(1, app.core.selectedOption);
        assertFalse("list mode is restored on close", app.listMode);

        synchronized (app) {
            app.core.showDialog(-1, "pick", "A|B|C", false, 0);
        }
        Game.dialogShown();
        Game.frames(6);
        short[] b = d.list.bounds;
        // A row is the list height split in three, rounded up: a height of 58 gives (58 + 2) / 3 =
        // 20, and the tap lands 4 pixels into the third row.
        int row = (d.list.bounds[3] + 2) / 3;
        Game.tap(b[0] + 40, b[1] + 2 * row + 4);
        Game.tap(b[0] + 40, b[1] + 2 * row + 4);
        Game.frames(6);
        assertTrue(d.isIdle());
        assertEquals("a tap selects a row, a second tap confirms it", 2, app.core.selectedOption);
    }

    @Test
    public void smsPaymentAnswersUnpaidAndKeepsItsRecord() throws Exception {
        Game.start();
        PaySmsHandler sms = PaySmsHandler.instance;
        // For this payment update() answers "3" first and isSend(1) stays false; syncRecord(true)
        // then stores the record so a new handler reads 7 back.
        sms.paySms.doBwPay(10, 1, "item", true, false);
        assertEquals("3", sms.paySms.update()[0]);
        assertFalse(sms.paySms.isSend(1));
        sms.recordData[0] = 7;
        sms.syncRecord(true);
        assertEquals(7, new PaySmsHandler().recordData[0]);
    }
}
