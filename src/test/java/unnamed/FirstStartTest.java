/*
 * Checks the first title screen: a sound prompt in state 0, then state 8 after the answer, then
 * state 1 after key 49.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void soundPromptThenContentThenGoldMenu() throws Exception {
        AppController app = Game.start();
        MainScreen title = (MainScreen) app.screen;
        assertEquals(0, Game.num(title, "state"));
        assertEquals(50, app.settings.volume);
        assertNotNull(PaySmsHandler.instance);
        // Soft right on the prompt both mutes and drops the volume from the starting 50 to 0.
        Game.key(Game.SOFT_RIGHT);
        assertTrue(app.settings.muted);
        assertEquals(0, app.settings.volume);
        assertEquals(8, Game.num(title, "state"));
        Game.key(49);
        assertEquals(1, Game.num(title, "state"));
    }
}
