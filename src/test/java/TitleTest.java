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
        assertEquals(1, GameCanvas.selection); // Continue hidden
        assertEquals("HIGH SCORES", GameCanvas.texts[19].toString());
        for(int i = 0; i < 5; i++)
        {
            assertEquals(1000, GameCanvas.highScores[i]);
            assertEquals("pix", GameCanvas.highScoreNames[i]);
        }
    }
}
