/*
 * Checks that the title's Quit entry, 5, clears running and stops the game thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class QuitTest
{
    @Test
    public void quitEndsTheGame() throws Exception
    {
        Phone.title();
        GameCanvas.selection = 5;
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.running);
        // frameEndMs stays the same once no frames run.
        long lastFrame = GameCanvas.frameEndMs;
        Phone.frames(5);
        assertEquals(lastFrame, GameCanvas.frameEndMs); // the game thread has stopped
    }
}
