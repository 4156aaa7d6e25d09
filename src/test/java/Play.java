/*
 * Each test boots the real MIDlet in MicroEmulator and makes a Form current, so the canvas does
 * not paint on its own. The test then steps frames by calling paint on an offscreen image. press,
 * frames and untilScreen are the primitives. toMainMenu and play walk the menus. stageField reads
 * or writes the current level's fields by reflection. watch, key and round play one level 1 round.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * Starts the game as the phone does, in MicroEmulator's headless mode, then plays it by hand:
 * keys go to the canvas and each frame is painted onto an image of the screen's size.
 */
abstract class Play
{
    /**
     * A subclass may replace this in an instance initializer, which runs before startGame, as
     * ScoreTest does.
     */
    String jad = "game.jad";
    GameMIDlet midlet;
    GameCanvas canvas;
    Graphics g;

    @Before
    public void startGame() throws Exception
    {
        // --propertiesjad supplies the JAD's properties to getAppProperty; the system class loader
        // lets the cast below see the same GameMIDlet class the tests use.
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet", "--propertiesjad", jad});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // A canvas that is not current is not repainted by its own loop, so these frames are the only ones.
        midlet.display.setCurrent(new Form(""));
        // The pause gives the display's thread time to switch away before the test paints.
        Thread.sleep(100);
        g = Image.createImage(128, 128).getGraphics();
    }

    // The display changes screens on its own thread.
    void shows(Displayable screen) throws Exception
    {
        // Polls up to 100 times at 20 ms, about two seconds, before asserting.
        for (int i = 0; i < 100 && midlet.display.getCurrent() != screen; i++)
        {
            Thread.sleep(20);
        }
        assertSame(screen, midlet.display.getCurrent());
    }

    void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            canvas.paint(g);
        }
    }

    void press(int... keys)
    {
        for (int key : keys)
        {
            // Every press is followed by its release, so levels that react to releases see one
            // too.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    void untilScreen(int screen)
    {
        // Up to 2000 frames; the assert reports the screen reached if the wanted one never
        // arrives.
        for (int i = 0; i < 2000 && canvas.screen != screen; i++)
        {
            canvas.paint(g);
        }
        assertEquals(screen, canvas.screen);
    }

    // The intro, the story once its curtain is open, and the title picture.
    void toMainMenu()
    {
        untilScreen(0);
        frames(25);
        press(-5, -5);
        assertEquals(1, canvas.screen);
    }

    // From the main menu: Start Game, the level, and play once loading has settled.
    void play(int level)
    {
        // Select opens Start Game, and each down moves one level further, so level 3 takes two
        // downs.
        press(-5);
        for (int i = 1; i < level; i++)
        {
            press(-2);
        }
        press(-5);
        // Twelve frames let loading reach 10 before the select that starts play.
        frames(12);
        press(-5);
        assertEquals(3, canvas.screen);
    }

    // A field of the level being played, which is an anonymous Stage.
    int stageField(String name) throws Exception
    {
        return stageField(name, null);
    }

    int stageField(String name, Integer value) throws Exception
    {
        // getDeclaredField on the runtime class reaches the anonymous subclass's own fields, not
        // Stage's; a missing name throws NoSuchFieldException.
        Field field = canvas.stage.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (value != null)
        {
            field.setInt(canvas.stage, value);
        }
        return field.getInt(canvas.stage);
    }

    void until(String stageState, int value) throws Exception
    {
        for (int i = 0; i < 2000; i++)
        {
            if (stageField(stageState) == value)
            {
                return;
            }
            canvas.paint(g);
        }
        fail(stageState + " never became " + value);
    }

    // Watches the moves of a level 1 round as they are shown, until input opens.
    int[] watch() throws Exception
    {
        // One slot for each move of the round, sized from the level's maxMoves.
        int[] moves = new int[stageField("maxMoves")];
        int shown = 0;
        for (int i = 0; i < 2000 && stageField("state") != 4; i++)
        {
            canvas.paint(g);
            // Records pose once each time progress passes the number recorded so far, and never
            // while state is 0.
            if (stageField("state") > 0 && canvas.progress > shown)
            {
                moves[shown++] = canvas.stage.pose;
            }
        }
        // Fails if a move went by without a painted frame that sampled it.
        assertEquals(moves.length, shown);
        return moves;
    }

    // Keys the moves in, the first `right` of them right.
    void key(int[] moves, int right)
    {
        for (int i = 0; i < moves.length; i++)
        {
            // A move's key is 49 plus its index, and a wrong move is the next index mod 8, so move
            // 7 is keyed wrong as 49.
            press(49 + (i < right ? moves[i] : (moves[i] + 1) % 8));
        }
    }

    // A whole level 1 round, played until it is judged.
    int round(int right) throws Exception
    {
        int[] moves = watch();
        key(moves, right);
        // Paints until the level leaves state 4, that is, until the round is judged, for at most
        // 100 frames.
        for (int i = 0; i < 100 && stageField("state") == 4; i++)
        {
            canvas.paint(g);
        }
        // Returns the round's length, not how many moves were right.
        return moves.length;
    }
}
