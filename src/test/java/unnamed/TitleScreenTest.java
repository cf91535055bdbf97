/*
 * Drives the title screen's gold menu and the pages behind it: sound settings, help, news, save
 * slots, entry 6 and the on-screen pad. open(entry) takes a fresh gold menu from Game and taps the
 * entry once to select it when it is not already selected, then once more to confirm. State 1 is
 * the gold menu; state, selection, scroll and news values are read from private fields by
 * reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleScreenTest {
    /** Centre of gold menu entry i, where the layout draws it when it is not selected. */
    static void tapEntry(int i) throws Exception {
        // Entries lie 44 pixels apart from y 48, all at x 300: entry 2 is tapped at (300, 136).
        Game.tap(300, 48 + 44 * i);
    }

    static MainScreen open(int entry) throws Exception {
        MainScreen title = Game.goldMenu();
        // A tap on an unselected entry only selects it, so it takes two taps, or one when it is
        // already selected.
        if (Game.num(title, "selectedIndex") != entry) {
            tapEntry(entry);
        }
        tapEntry(entry);
        return title;
    }

    @Test
    public void goldMenuWrapsByKeysAndTapsSelectThenConfirm() throws Exception {
        MainScreen title = Game.goldMenu();
        assertEquals(1, Game.num(title, "state"));
        // Up from entry 0 wraps to 6 and down wraps back to 0.
        Game.key(Game.UP);
        assertEquals(6, Game.num(title, "selectedIndex"));
        Game.key(Game.DOWN);
        assertEquals(0, Game.num(title, "selectedIndex"));
        tapEntry(2);
        assertEquals(2, Game.num(title, "selectedIndex"));
        assertEquals(1, Game.num(title, "state"));
        tapEntry(2);
        assertEquals("the entry's part code 2 opens the sound settings", 2, Game.num(title, "state"));
    }

    @Test
    public void soundSettingsStepSaveAndRestore() throws Exception {
        AppController app = Game.start();
        // From 20 and unmuted, two lefts step 20, 10, 0, and reaching 0 mutes; one right then
        // unmutes at 10.
        app.settings.setVolume(20);
        app.settings.setMuted(false);
        MainScreen title = open(2);
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        assertEquals(0, app.settings.volume);
        assertTrue(app.settings.muted);
        Game.key(Game.RIGHT);
        assertEquals(10, app.settings.volume);
        assertFalse(app.settings.muted);
        // Fire saves the settings: the first byte of syscfg record 1 holds the volume.
        Game.key(Game.FIRE);
        assertEquals(1, Game.num(title, "state"));
        RecordStore store = RecordStore.openRecordStore("syscfg", false);
        assertEquals(10, store.getRecord(1)[0]);
        store.closeRecordStore();

        title = open(2);
        // Right would make 20, but back restores the 10 from before the page opened.
        Game.key(Game.RIGHT);
        Game.key(Game.SOFT_RIGHT);
        assertEquals("back restores the volume from before", 10, app.settings.volume);
        assertEquals(1, Game.num(title, "state"));

        app.settings.setVolume(70);
        // With firstRun set, the next gold menu reads the settings again, so the 70 set here gives
        // way to the saved 10.
        MainScreen.firstRun = true;
        Game.goldMenu();
        assertEquals("the next start reads the saved volume", 10, app.settings.volume);
    }

    @Test
    public void helpPageShowsTheFirstTextAndScrolls() throws Exception {
        MainScreen title = open(3);
        assertEquals(3, Game.num(title, "state"));
        PagedTextView view = (PagedTextView) Game.get(title, "helpA");
        assertTrue(((String) Game.get(view, "text")).startsWith("游戏帮助"));
        AppController app = Game.app;
        // Down held for 8 frames scrolls the help view; the tap at (497, 32) hits its up arrow.
        app.keyPressed(Game.DOWN);
        Game.frames(8);
        app.keyReleased(Game.DOWN);
        int down = Game.num(view, "scrollPos");
        assertTrue(down > 0);
        Game.tap(497, 32);
        assertTrue("a tap on the up arrow scrolls back", Game.num(view, "scrollPos") < down);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(1, Game.num(title, "state"));
    }

    @Test
    public void newsRotatesAndStepsAndBackReturns() throws Exception {
        MainScreen title = Game.goldMenu();
        // Soft right on the gold menu opens news in state 7 without exit mode; left wraps from
        // entry 0 to 2 and right from 2 back to 0.
        Game.key(Game.SOFT_RIGHT);
        assertEquals(7, Game.num(title, "state"));
        assertFalse((Boolean) Game.get(title, "exitMode"));
        Game.key(Game.LEFT);
        assertEquals(2, Game.num(title, "newsIndex"));
        Game.key(Game.RIGHT);
        assertEquals(0, Game.num(title, "newsIndex"));
        // A scroll offset of 536 fills the progress bar, so within three frames the next entry, 1,
        // shows.
        synchronized (Game.app) {
            ((java.lang.reflect.Field) field(title, "scrollOffset")).setShort(title, (short) 536);
        }
        Game.frames(3);
        assertEquals("a full progress bar shows the next entry", 1, Game.num(title, "newsIndex"));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(1, Game.num(title, "state"));
        Game.key(Game.SOFT_RIGHT);
        // Closing and opening news again puts entry 0's text back in the view.
        assertEquals("opened again, the text is entry 0's", ((String[]) Game.get(title, "newsTexts"))[0],
                Game.get(Game.get(title, "newsView"), "text"));
    }

    @Test
    public void withoutNewsBackShowsTheShrugAndStays() throws Exception {
        MainScreen title = Game.goldMenu();
        // With no news view, soft right stays on the gold menu and shows a dialog while the
        // program keeps running.
        synchronized (Game.app) {
            ((java.lang.reflect.Field) field(title, "newsView")).set(title, null);
        }
        Game.key(Game.SOFT_RIGHT);
        assertEquals(1, Game.num(title, "state"));
        assertEquals("╮(╯_╰)╭", Game.dialog().text);
        assertTrue(Game.app.running);
    }

    @Test
    public void gameCenterEntryKeepsTheProgramWithoutWapExit() throws Exception {
        // Entry 6 confirms and comes back to state 1 with the program still running.
        MainScreen title = open(6);
        assertEquals(1, Game.num(title, "state"));
        assertTrue(Game.app.running);
    }

    @Test
    public void padTapsBecomeKeysWhereThePadIsActive() throws Exception {
        AppController app = Game.start();
        app.settings.setVolume(30);
        open(2);
        assertTrue(app.core.pointer.active);
        // The pad's arrows sit 80 pixels apart at y 292: right at x 108 raises the volume by 10
        // and left at x 28 lowers it again.
        Game.tap(8 + 80 + 20, 232 + 40 + 20);
        assertEquals("the pad's right arrow raises the volume", 40, app.settings.volume);
        Game.tap(8 + 20, 232 + 40 + 20);
        assertEquals(30, app.settings.volume);
    }

    /**
     * Returns the Field itself rather than its value, so callers can set private fields.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void saveSlotsEmptyAndUnreadable() throws Exception {
        // With no saves, the slot screen in state 5 lists three names ending in text 29, and fire
        // on an empty slot shows text 36.
        MainScreen title = open(1);
        assertEquals(5, Game.num(title, "state"));
        String[] names = (String[]) Game.get(title, "slotNames");
        assertEquals(3, names.length);
        for (int i = 0; i < 3; i++) {
            assertTrue(names[i].endsWith(GraphicsUtil.texts[29]));
        }
        Game.key(Game.FIRE);
        Game.dialogShown();
        assertEquals(GraphicsUtil.texts[36], Game.dialog().text);
        Game.closeDialog();

        // Slot record 1 gets only a writeUTF name, so the name lists but loading it shows text 25.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF("2 broken");
        GameScreen.records.write(1, bytes.toByteArray());
        title = open(1);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // The first fire opens a confirm dialog; the second confirms, and the failed load leaves
        // the screen in state 5.
        assertTrue((Boolean) Game.get(title, "dialogOpen"));
        Game.key(Game.FIRE);
        Game.dialogShown();
        assertEquals("a slot that cannot be read", GraphicsUtil.texts[25], Game.dialog().text);
        assertEquals(5, Game.num(title, "state"));
    }
}
