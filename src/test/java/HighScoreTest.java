/*
 * Drives the game-over flow in the emulator through Phone's keys and clock. gameOver starts a game
 * from the title menu, then sets the ship's score and its last life so the game ends, and waits
 * for state 9. enter fills the NameForm's field, sends its OK command and waits for the title,
 * state 1. The tests expect a score that qualifies to reach the table and survive loadScores, a
 * low score to go straight to the title, and the right soft key to reach the title keeping the
 * stage reached.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class HighScoreTest
{
    // The game-over screen after a game that scored this much
    static void gameOver(int score) throws Exception
    {
        Phone.play(1);
        GameCanvas.player.score = score;
        GameCanvas.player.lives = 0;
        // With phase 1 and no lives, Player.update counts phase to 0 on its next tick and skips
        // restoring health, so the ship stays destroyed.
        GameCanvas.player.phase = 1;
        // waitState returns without failing after about 200 frames, so a state never reached shows
        // up only in the asserts that follow.
        Phone.waitState(9);
    }

    // The name form's OK with this name
    static void enter(String name) throws Exception
    {
        // The SOFT1 press made before this call must already have opened the form.
        assertSame(NameForm.class, GameCanvas.midlet.display.getCurrent().getClass());
        NameForm.nameField.setString(name);
        Phone.canvas().commandAction(NameForm.okCommand, GameCanvas.midlet.display.getCurrent());
        Phone.waitState(1);
    }

    @Test
    public void aHighScoreTakesTheNameIntoTheTableAndTheSave() throws Exception
    {
        gameOver(5000);
        Phone.press(Phone.SOFT1);
        enter("ace");
        assertSame(Phone.canvas(), GameCanvas.midlet.display.getCurrent());
        assertEquals("ace", GameCanvas.highScoreNames[0]);
        assertEquals(5000, GameCanvas.highScores[0]);
        // The default table holds 1000 in each of its five places, so 5000 pushes one of them out
        // and the fifth place still holds 1000.
        assertEquals(1000, GameCanvas.highScores[4]);
        GameCanvas.loadScores(); // as a new start does
        assertEquals("ace", GameCanvas.highScoreNames[0]);
        assertEquals(5000, GameCanvas.highScores[0]);
        gameOver(3000);
        Phone.frames(5);
        assertEquals(9, GameCanvas.state); // waits for a key again
        Phone.press(Phone.SOFT1);
        assertEquals("ace", NameForm.nameField.getString()); // the last name entered
        // An empty name is accepted and stored as it is.
        enter("");
        assertEquals("", GameCanvas.highScoreNames[1]);
        assertEquals(3000, GameCanvas.highScores[1]);
    }

    @Test
    public void aLowScoreGoesStraightToTheTitle() throws Exception
    {
        gameOver(10);
        Phone.press(Phone.SOFT1);
        assertEquals(1, GameCanvas.state);
        assertSame(Phone.canvas(), GameCanvas.midlet.display.getCurrent());
        assertTrue(GameCanvas.highScores[4] > 10);
    }

    @Test
    public void rightSoftKeyGoesToTheTitleAndKeepsTheProgress() throws Exception
    {
        gameOver(5000);
        GameCanvas.stage = 3;
        Phone.press(Phone.SOFT2);
        assertEquals(1, GameCanvas.state);
        assertEquals(3, GameCanvas.bestStage);
        assertEquals(0, GameCanvas.minSelection); // Continue offered
        gameOver(5000);
        Phone.frames(5);
        assertEquals(9, GameCanvas.state); // waits for a key again
    }
}
