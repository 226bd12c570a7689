// The step that turns the name from the NameForm into the high-score table's entry
public final class TextInput
{
    // ---- Settings ----
    static int mode;
    static String keys;
    static int length;
    static int world;

    // ---- The entry ----
    public static String text;
    static int score;
    static String scoreText;
    public static boolean finished;

    public static final void setMode(int inputMode)
    {
        mode = inputMode;
    }

    public static final void setKeys(String layout)
    {
        keys = layout;
    }

    public static final void setLength(int maxLength)
    {
        length = maxLength;
    }

    public static final void setWorld(int currentWorld)
    {
        world = currentWorld;
    }

    // ================================================================
    // Take the name, with the score it goes with
    // ================================================================
    public static final void start(String name, int entryScore, String entryScoreText)
    {
        text = name;
        score = entryScore;
        scoreText = entryScoreText;
        finished = false;
    }

    // ================================================================
    // Complete the entry
    // ================================================================
    public final void open()
    {
        if(text.length() > length)
        {
            text = text.substring(0, length);
        }
        finished = true;
    }
}
