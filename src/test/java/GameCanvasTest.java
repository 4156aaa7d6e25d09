/*
 * Walks the game canvas's screens by sending raw key codes through Play, checking the screen,
 * phase, menu state and level fields after each step. The tests cover the intro running into the
 * menu, wrap-around in the main menu, Top Score, starting a level through its instructions and
 * loading, the pause menu, the instructions and About pages, and Exit. They depend on exact frame
 * counts, such as 25 frames for the story curtain and 12 for loading.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GameCanvasTest extends Play
{
    @Test
    public void startRunsIntroStoryAndTitleIntoTheMenu()
    {
        // -1 is the screen the canvas starts on, before its intro reaches screen 0.
        assertEquals(-1, canvas.screen);
        untilScreen(0);
        assertEquals(1, canvas.phase);
        // The curtain is still opening.
        press(-5);
        assertEquals(0, canvas.screen);
        press(-2);
        assertEquals(2, canvas.phase);
        press(56);
        assertEquals(3, canvas.phase);
        press(50);
        assertEquals(2, canvas.phase);

        // After 25 frames the curtain is open, so select moves on to screen -10, and one frame
        // later a second select reaches the menu.
        frames(25);
        press(-5);
        assertEquals(-10, canvas.screen);
        frames(1);
        press(-5);
        assertEquals(1, canvas.screen);
        assertEquals(0, canvas.menu.state);
    }

    @Test
    public void mainMenuCursorWrapsAndOpensTopScore()
    {
        toMainMenu();
        press(-1);
        // Up from the first entry wraps to index 5, so the main menu has six entries, and down
        // from there wraps back to 0.
        assertEquals(5, canvas.menu.selected);
        press(-2);
        assertEquals(0, canvas.menu.selected);

        press(-2, -2, -5);
        assertEquals(2, canvas.menu.state);
        frames(1);
        press(-5);
        assertEquals(0, canvas.menu.state);
    }

    @Test
    public void startGameShowsInstructionsUntilLoadingSettles()
    {
        toMainMenu();
        press(-5, -2, -2, -5);
        // Select, two downs and select pick level 3, whose instructions show on screen -3; select
        // is ignored there while loading runs, but paging still works.
        assertEquals(-3, canvas.screen);
        assertEquals(3, canvas.level);
        press(-5);
        assertEquals(-3, canvas.screen);
        press(-2);
        assertEquals(2, canvas.phase);
        press(-1);
        assertEquals(1, canvas.phase);

        // Twelve frames take progress to 10, after which select starts the level on screen 3 at
        // phase 0.
        frames(12);
        assertEquals(10, canvas.progress);
        press(-5);
        assertEquals(3, canvas.screen);
        assertEquals(0, canvas.phase);
    }

    @Test
    public void pauseMenuContinuesRestartsLeavesAndExits() throws Exception
    {
        toMainMenu();
        play(1);
        press(-7);
        assertTrue(canvas.paused);
        // ticks stays the same over three paused frames, so the level is not updated while paused.
        int ticks = stageField("ticks");
        frames(3);
        assertEquals(ticks, stageField("ticks"));
        press(-7);
        assertFalse(canvas.paused);

        // 42 opens the pause menu, state 99 on screen 1, and select resumes the level.
        press(42);
        assertEquals(1, canvas.screen);
        assertEquals(99, canvas.menu.state);
        press(-5);
        assertEquals(3, canvas.screen);
        assertFalse(canvas.paused);

        Stage first = canvas.stage;
        // -6, down and select restart: the instructions and loading run again and a fresh Stage is
        // built.
        press(-6, -2, -5);
        assertEquals(-3, canvas.screen);
        frames(12);
        press(-5);
        assertEquals(3, canvas.screen);
        assertNotSame(first, canvas.stage);

        // The third entry leaves to the main menu and drops the stage.
        press(42, -2, -2, -5);
        assertEquals(1, canvas.screen);
        assertEquals(0, canvas.menu.state);
        assertNull(canvas.stage);

        play(1);
        // Up from the first pause entry wraps to exit, which ends the MIDlet, so MIDletBridge no
        // longer reports it as current.
        press(42, -1, -5);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void instructionsShowEachLevelsPages()
    {
        toMainMenu();
        press(-2, -5);
        assertEquals(-20, canvas.menu.state);
        // Three downs and select on the level list (state -20) open level 3's pages as state -200;
        // each select then steps back one state.
        press(-2, -2, -2, -5);
        assertEquals(-200, canvas.menu.state);
        assertEquals(3, canvas.level);
        press(-2);
        frames(1);
        assertEquals(2, canvas.phase);
        press(-5);
        assertEquals(-20, canvas.menu.state);
        press(-5);
        assertEquals(0, canvas.menu.state);
    }

    @Test
    public void aboutPagesTurnAndSelectGoesBack()
    {
        toMainMenu();
        // Two ups wrap to the entry above Exit, About, which is state 5.
        press(-1, -1, -5);
        assertEquals(5, canvas.menu.state);
        press(-2);
        frames(1);
        assertEquals(2, canvas.phase);
        press(-1);
        assertEquals(1, canvas.phase);
        press(-5);
        assertEquals(0, canvas.menu.state);
    }

    @Test
    public void exitEndsTheMidlet()
    {
        toMainMenu();
        // Up once wraps to the last entry, which quits.
        press(-1, -5);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
