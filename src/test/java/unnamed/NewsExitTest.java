/*
 * Checks that gold menu entry 5, tapped once to select and once to confirm, opens news in exit
 * mode, where fire ends the program.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewsExitTest {
    @Test
    public void exitActionShowsNewsAndOkEndsTheProgram() throws Exception {
        MainScreen title = Game.goldMenu();
        TitleScreenTest.tapEntry(5);
        TitleScreenTest.tapEntry(5);
        assertEquals(7, Game.num(title, "state"));
        assertTrue((Boolean) Game.get(title, "exitMode"));
        Game.key(Game.FIRE);
        assertFalse(Game.app.running);
    }
}
