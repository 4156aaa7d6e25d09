/*
 * Tests the Top Score table and the Global Scorecard end to end. A lost level 1 game leads to name
 * entry, and the ranked table is checked in memory and again after the MIDlet restarts from its
 * record store. Submissions go through InfoCanvas to a ScoreServer on a free loopback port. The
 * JAD is copied with its port swapped once per class, and the instance initializer points Play at
 * the copy before each test starts the game.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ScoreTest extends Play
{
    static int port;
    static String scorecardJad;

    // The project's JAD, with Scorecard-URL on a free port of this machine.
    @BeforeClass
    public static void pointScorecardAtAFreePort() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so
        // ScoreServer can bind that port later.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Path copy = Files.createTempFile("scorecard", ".jad");
        // Only the text localhost:8765 in game.jad is replaced, and the copy goes to a temporary
        // file.
        Files.writeString(copy, Files.readString(Path.of("game.jad")).replace("localhost:8765", "localhost:" + port));
        scorecardJad = copy.toString();
    }

    {
        // Runs when the test instance is built, before Play's @Before method, so startGame loads
        // the copied JAD.
        jad = scorecardJad;
    }

    // A level 1 game lost in its first round, then any key on the results.
    void loseWithScore(int right) throws Exception
    {
        toMainMenu();
        play(1);
        // Fewer than five right of the first five moves fails the round, so the score is the
        // number right, here the value of right.
        round(right);
        untilScreen(11);
        frames(1);
        // One frame, then select leaves the results for screen 6, where the test chooses what
        // happens to the score.
        press(-5);
        assertEquals(6, canvas.screen);
    }

    void enter(MenuScreen names, String name)
    {
        names.setString(name);
        // Calls commandAction directly with a new OK command; MenuScreen does not check which
        // command arrived.
        names.commandAction(new Command("OK", Command.OK, 1), names);
    }

    String[] scorecard() throws Exception
    {
        InfoCanvas info = canvas.infoCanvas;
        shows(info);
        // Waits up to 250 × 20 ms for run to replace the "Connecting..." title.
        for (int i = 0; i < 250 && info.title.equals("Connecting..."); i++)
        {
            Thread.sleep(20);
        }
        return info.rows;
    }

    @Test
    public void nameEntryPutsTheScoreInTopScoreAndKeepsIt() throws Exception
    {
        loseWithScore(3);
        frames(1);
        // 35 on screen 6 goes to name entry without submitting.
        press(35);
        shows(canvas.nameEntry);
        enter(canvas.nameEntry, "ANNA");
        shows(canvas);
        assertEquals(1, canvas.screen);
        press(-2, -2, -5);
        assertEquals(2, canvas.menu.state);
        frames(1);
        // ANNA's 3 beat the placeholder 0s, so it went to the top and the rest moved down one row.
        assertEquals("ANNA", midlet.topNames[0]);
        assertEquals(3, midlet.topScores[0]);
        assertEquals("---", midlet.topNames[1]);

        // A new GameMIDlet started after quit shows the table came back from the record store, not
        // from memory.
        midlet.quit();
        GameMIDlet again = new GameMIDlet();
        again.startApp();
        assertEquals("ANNA", again.topNames[0]);
        assertEquals(3, again.topScores[0]);
    }

    @Test
    public void aScoreEntersAboveTheRowsItBeats()
    {
        MenuScreen names = new MenuScreen(midlet);
        // Each score slides in above the rows it beats, so 5, 9, 2, 7, 4 end sorted as 9, 7, 5, 4,
        // 2.
        for (int score : new int[]{5, 9, 2, 7, 4})
        {
            names.prepare(false, score);
            enter(names, "P" + score);
        }
        assertArrayEquals(new int[]{9, 7, 5, 4, 2}, midlet.topScores);

        // 1 beats no row, not even the fifth, so the table is unchanged.
        names.prepare(false, 1);
        enter(names, "LOW");
        assertArrayEquals(new int[]{9, 7, 5, 4, 2}, midlet.topScores);

        // 8 lands second, and the old fifth row, P2, drops out.
        names.prepare(false, 8);
        enter(names, "NEW");
        assertArrayEquals(new int[]{9, 8, 7, 5, 4}, midlet.topScores);
        assertArrayEquals(new String[]{"P9", "NEW", "P7", "P5", "P4"}, midlet.topNames);
    }

    @Test
    public void submittedScoresAreListedBestFirstWithTheirCountries() throws Exception
    {
        HttpServer server = ScoreServer.start(port);
        try
        {
            loseWithScore(3);
            frames(1);
            // 42 on screen 6 leads to country choice on screen 10; left, two downs and select pick
            // Belgium, and name entry follows.
            press(42);
            assertEquals(10, canvas.screen);
            frames(1);
            press(-4, -2, -2, -5);
            assertEquals("Belgium", midlet.country);
            shows(canvas.nameEntry);
            enter(canvas.nameEntry, "ANNA");
            assertArrayEquals(new String[]{"1. ANNA 3 Belgium"}, scorecard());

            midlet.country = "Japan";
            // prepare is called directly to submit a second score without playing; 9 ranks above
            // ANNA's 3.
            canvas.nameEntry.prepare(true, 9);
            enter(canvas.nameEntry, "BO");
            assertArrayEquals(new String[]{"1. BO 9 Japan", "2. ANNA 3 Belgium"}, scorecard());
            assertEquals("Global Scorecard", canvas.infoCanvas.title);

            canvas.infoCanvas.keyPressed(35);
            shows(canvas);
            assertEquals(1, canvas.screen);
            // Three ups from the first entry wrap to state 4, the scorecard page, where 42 fetches
            // without posting and gets the same two rows.
            press(-1, -1, -1, -5);
            assertEquals(4, canvas.menu.state);
            press(42);
            assertEquals(2, scorecard().length);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void scorecardWithoutItsServerShowsAnErrorAndGoesBack() throws Exception
    {
        toMainMenu();
        press(-1, -1, -1, -5);
        press(42);
        // With no server on the port the fetch fails, and rows stay the empty array set by reset.
        assertEquals(0, scorecard().length);
        assertEquals("Connection failed", canvas.infoCanvas.title);
        canvas.infoCanvas.keyPressed(-7);
        shows(canvas);
        // Back on the scorecard page, 35 returns to the main menu, state 0.
        press(35);
        assertEquals(0, canvas.menu.state);
    }
}
