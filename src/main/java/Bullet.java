// A map object: an enemy (kinds 0-7), a pickup (8 weapon, 9 speed) or a world's boss (11-14).
// Enemies and pickups are in map pixels; a boss's x is in screen pixels.
public final class Bullet
{
    // ---- Position and state ----
    public int x;
    public int y;
    public byte kind;
    public boolean visible;
    public boolean done;        // Destroyed or picked up
    public int animCounter;
    int baseY;
    int param;                  // Place in a formation: spacing and phase
    int health;

    // ---- Look ----
    // Kinds 0-6: frame size + imageOffset of /a<world>; kinds 7-10: (imageOffset, size) of /ship.
    // A boss: the band (hitOffsetY, size) of its left half, which takes hits,
    // and the band (offsetY, imageOffset) of its right half, the wreck above it.
    public int size;
    public int imageOffset;
    public int hitOffsetY;
    public int offsetY;

    public Bullet(int x, int y, byte kind, int param)
    {
        this.kind = kind;
        this.param = param;
        if(kind >= 11)
        {
            this.x = x;
            this.y = baseY = y;
            size = 80;
            return;
        }
        // Tile column and row
        this.x = (x << 4) + (param << 1);
        this.y = baseY = y << 4;
        health = 1 + (kind >> 1);
        if(kind < 7)
        {
            imageOffset = kind * 3;
        } else
        {
            imageOffset = 48;
            size = kind - 7 << 4;
        }
    }

    // ================================================================
    // Move and animate; meet the ship. False while off screen.
    // ================================================================
    public final boolean update(int camX, int scrollY, Player player)
    {
        animCounter++;
        int screenX = x;
        int w = 16;
        int h = 16;
        if(kind >= 11)
        {
            w = 64;
            h = size;
            y = baseY + wave(animCounter);
            // Fire at the ship
            if(animCounter % 24 == 0)
            {
                int aimY = y + hitOffsetY + (size >> 1);
                int dy = -1;
                if(player.y > aimY) dy = 1;
                GameCanvas.enemies.add(new Enemy(1, (byte)3, x + camX, aimY, -3, dy, 1));
            }
        } else
        {
            screenX -= camX;
            if(kind < 8)
            {
                x -= 1 + (kind & 1);
                // Odd kinds fly in waves
                if((kind & 1) == 1) y = baseY + wave(animCounter + param);
                if(kind < 7) size = (animCounter >> 2) % 3;
            }
        }
        // Meeting the ship
        int shipX = player.x - camX;
        if(shipX < screenX + w && screenX < shipX + 20 && player.y + 2 < y + hitOffsetY + h
            && y + hitOffsetY < player.y + 12)
        {
            if(kind == 8)
            {
                if(player.weaponLevel < 4) player.weaponLevel++;
                done = true;
                GameCanvas.redrawNeeded = true;
            } else if(kind == 9)
            {
                player.maxSpeed = 2;
                done = true;
                GameCanvas.redrawNeeded = true;
            } else
            {
                player.takeDamage(1);
            }
        }
        visible = screenX > -w && screenX < GameCanvas.screenWidth;
        return visible;
    }

    // Triangle wave, -16 to 16 and back every 64 frames
    static final int wave(int t)
    {
        t &= 63;
        if(t < 32) return t - 16;
        return 48 - t;
    }

    // ================================================================
    // Hit by one of the ship's shots
    // ================================================================
    public final void hit(int damage)
    {
        health -= damage;
        if(health <= 0)
        {
            done = true;
            GameCanvas.particles.add(new Particle(x, y, (byte)0));
            GameCanvas.player.addScore(100);
        }
    }

    // A boss is worn away from the top of its band
    public final void hit(int damage, int shotX, int shotY, int shotHeight)
    {
        hitOffsetY += damage;
        size -= damage;
        imageOffset = hitOffsetY;
        if(size <= 0)
        {
            done = true;
            GameCanvas.player.addScore(5000);
        }
    }
}
