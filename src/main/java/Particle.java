// An explosion, in map pixels, drawn from /fx: column frameX (16 px), row frameY (px)
public final class Particle
{
    public int x;
    public int y;
    public int frameX;
    public int frameY;
    int age;

    public Particle(int x, int y, byte type)
    {
        this.x = x;
        this.y = y;
        frameY = type << 4;
    }

    // ================================================================
    // Four frames of two ticks each; false when it is over
    // ================================================================
    public final boolean update(int camX, int scrollY)
    {
        frameX = ++age >> 1;
        return frameX < 4;
    }
}
