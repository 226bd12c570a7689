/*
 * Drives the title screen through Phone's keys: it checks the first start (no Continue and the
 * default high-score table), moving within the menu and its limits, the help screen and back,
 * switching the background tiling, and that saveScores followed by loadScores keeps that setting.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class TitleTest
{
    @Test
    public void firstStartShowsTitleWithDefaultScoresAndNoContinue() throws Exception
    {
        Phone.title();
        assertEquals(1, GameCanvas.state);
        // With no saved progress the Continue entry 0 is hidden, so the selection starts at 1.
        assertEquals(1, GameCanvas.selection); // Continue hidden
        assertEquals("HIGH SCORES", GameCanvas.texts[19].toString());
        for(int i = 0; i < 5; i++)
        {
            assertEquals(1000, GameCanvas.highScores[i]);
            assertEquals("pix", GameCanvas.highScoreNames[i]);
        }
    }

    @Test
    public void upAndDownMoveWithinTheMenu() throws Exception
    {
        Phone.title();
        Phone.press(Phone.UP);
        // UP from 1 stays at 1, the top of the menu when Continue is hidden.
        assertEquals(1, GameCanvas.selection);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(3, GameCanvas.selection);
        // Four more DOWN presses from 3 stop at 5, the last entry.
        for(int i = 4; --i >= 0;) Phone.press(Phone.DOWN);
        assertEquals(5, GameCanvas.selection);
    }

    @Test
    public void helpOpensAndFireReturns() throws Exception
    {
        Phone.title();
        GameCanvas.selection = 3;
        // Entry 3 opens help, state 5; FIRE leads back to the title, state 1.
        Phone.press(Phone.FIRE);
        assertEquals(5, GameCanvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void backgroundEntrySwitchesTiling() throws Exception
    {
        Phone.title();
        boolean tiled = GameCanvas.tiledBackground;
        GameCanvas.selection = 4;
        Phone.press(Phone.FIRE);
        assertEquals(!tiled, GameCanvas.tiledBackground);
        Phone.press(Phone.FIRE);
        assertEquals(tiled, GameCanvas.tiledBackground);
    }

    @Test
    public void aRestartKeepsTheSaveRecord() throws Exception
    {
        Phone.title();
        // Flipped first, so the value read back differs from the setting the title started with.
        GameCanvas.tiledBackground = !GameCanvas.tiledBackground;
        boolean tiled = GameCanvas.tiledBackground;
        GameCanvas.saveScores();
        GameCanvas.loadScores(); // as a new start does
        assertEquals(tiled, GameCanvas.tiledBackground);
    }
}
