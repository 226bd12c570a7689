// A shot, in map pixels: the ship's own (side 0, aimed at the enemies)
// or a hostile one (side 1, aimed at the ship)
public final class Enemy
{
    // ---- Position and look ----
    public int x;
    public int y;
    public byte kind;           // 0 the ship's shot, 2 its special, 3 a turret's or boss's shot
    public int width;
    public int height;
    public int imageOffsetX;    // Frame in /bs
    public int imageOffsetY;

    // ---- Flight ----
    public int damage;
    public boolean dead;
    int side;
    int dx;
    int dy;

    public Enemy(int side, byte kind, int x, int y, int dx, int dy, int damage)
    {
        this.side = side;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.damage = damage;
        width = 8;
        if(kind == 2) width = 16;
        height = width;
        imageOffsetX = kind << 3;
    }

    // ================================================================
    // Move; dead once off the screen
    // ================================================================
    public final void update(int camX, int scrollY, int screenWidth, int screenHeight, ObjectList enemies)
    {
        x += dx;
        y += dy;
        if(x - camX > screenWidth || x + width < camX || y - scrollY > screenHeight || y + height < scrollY)
        {
            dead = true;
        }
    }

    // ================================================================
    // True when the shot is aimed at that side and meets the box; it is then spent
    // ================================================================
    public final boolean overlaps(int boxX, int boxY, int w, int h, int target)
    {
        if(target == side && !dead && x < boxX + w && boxX < x + width && y < boxY + h && boxY < y + height)
        {
            dead = true;
            return true;
        }
        return false;
    }
}
