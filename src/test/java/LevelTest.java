/*
 * Plays each of the three levels through Play's helpers, reading and writing the anonymous Stage's
 * private fields by reflection to find targets and force cases. Level 1 is tested on its round
 * lengths, pass mark and the keys it accepts. Level 2 is tested on how its bar moves, speeds up
 * and maps to a pose, and level 3 on its one-cell hit window and the count it stacks. Each test
 * ends on screen 11 and checks the score kept there.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelTest extends Play
{
    @Test
    public void cranesStanceRepeatsTheMovesInLongerRounds() throws Exception
    {
        toMainMenu();
        play(1);
        // After a first round of 5 moves, all right, the phase is 5 and the next round is one move
        // longer.
        assertEquals(5, round(5));
        assertEquals(5, canvas.phase);
        // Five of six is 83 percent, which passes.
        assertEquals(6, round(5));
        assertEquals(10, canvas.phase);
        // A round with none right fails: the game is lost (outcome -1) and the saved score is 10,
        // the 5 + 5 moves keyed right before.
        assertEquals(7, round(0));
        untilScreen(11);
        assertEquals(-1, canvas.outcome);
        assertEquals(10, canvas.savedScore);
    }

    @Test
    public void cranesStanceTakesOnlyMoveKeysAndFailsAtEightyPercent() throws Exception
    {
        toMainMenu();
        play(1);
        int[] moves = watch();
        // 48, 57 and 35 lie outside the 49..56 range that key uses for moves, so progress stays 0.
        press(48, 57, 35);
        assertEquals(0, canvas.progress);
        // Five keys, the last one wrong; the extra right key after them is not counted, as
        // progress stays at 5.
        key(moves, 4);
        press(49 + moves[4]);
        assertEquals(5, canvas.progress);
        assertEquals(4, canvas.phase);
        untilScreen(11);
        // Four of five is 80 percent, which fails, so the game ends with the four right moves as
        // its score.
        assertEquals(4, canvas.savedScore);
    }

    @Test
    public void monkeysShadowMovesWhileHeldAndHardensOverTime() throws Exception
    {
        toMainMenu();
        play(2);
        frames(1);
        // Holding the key moves barX by more than 6 in three frames; releasing it clears
        // pendingMove.
        int x = stageField("barX");
        canvas.keyPressed(54);
        frames(3);
        assertTrue(stageField("barX") > x + 6);
        canvas.keyReleased(54);
        assertEquals(0, stageField("pendingMove"));

        // The canvas's clock says four seconds have passed since the last step.
        canvas.seconds = 4;
        frames(1);
        // That step raises phase to 1 and swing to 2.
        assertEquals(1, canvas.phase);
        assertEquals(2, stageField("swing"));

        // With no release the bar runs to the edge, which loses with a score of 1.
        canvas.keyPressed(54);
        untilScreen(11);
        assertEquals(-1, canvas.outcome);
        assertEquals(1, canvas.savedScore);
    }

    @Test
    public void monkeysShadowPoseFollowsTheBandAndTheEdgeLoses() throws Exception
    {
        toMainMenu();
        play(2);
        // Each pair is a barX and the pose update should give; the pairs probe both sides of band
        // edges, such as 24 and 30 both giving 1.
        int[][] bands = {{64, 3}, {50, 2}, {30, 1}, {10, 0}, {80, 4}, {95, 5}, {110, 6}, {105, 6}, {24, 1}};
        for (int[] band : bands)
        {
            stageField("barX", band[0]);
            canvas.stage.update();
            assertEquals("barX " + band[0], band[1], canvas.stage.pose);
        }

        // barX 4 is past the edge: the game is lost and barX is put back to 6.
        stageField("barX", 4);
        canvas.stage.update();
        assertEquals(-1, canvas.outcome);
        assertEquals(6, stageField("barX"));
    }

    // Stops the moving meter on the given cell of six meter steps.
    void stopAt(int cell)
    {
        // Cell = progress / 6, so progress 14 is cell 2; it paints at most 500 frames looking for
        // it.
        for (int i = 0; i < 500 && canvas.progress / 6 != cell; i++)
        {
            canvas.paint(g);
        }
        assertEquals(cell, canvas.progress / 6);
        press(-5);
    }

    @Test
    public void tigersPawStacksOnAHitAndEndsOnAMiss() throws Exception
    {
        toMainMenu();
        play(3);
        // Stopping on both targets hits: outcome 1, then state 1 at phase 2, and count is 2 once
        // state is back to 0.
        stopAt(stageField("powerTarget"));
        stopAt(stageField("focusTarget"));
        assertEquals(1, canvas.outcome);
        until("state", 1);
        assertEquals(2, canvas.phase);
        until("state", 0);
        assertEquals(2, stageField("count"));

        // Two selects without waiting for the targets miss, which ends the game with the count 2
        // as its score.
        press(-5, -5);
        untilScreen(11);
        assertEquals(2, canvas.savedScore);
    }

    @Test
    public void tigersPawHitsWithinOneCellOfBothTargets() throws Exception
    {
        toMainMenu();
        play(3);
        // One cell either side of each target still hits (outcome 1); two cells off the power
        // target misses (outcome 0).
        stopAt(stageField("powerTarget") + 1);
        stopAt(stageField("focusTarget") - 1);
        assertEquals(1, canvas.outcome);
        until("state", 2);
        until("state", 0);

        stopAt(stageField("powerTarget") - 2);
        stopAt(stageField("focusTarget"));
        assertEquals(0, canvas.outcome);
    }
}
