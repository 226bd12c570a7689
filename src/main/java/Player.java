// The ship, in map pixels
public final class Player
{
    // ---- Position and movement ----
    public int x;
    public int y;
    public int speedX;
    public int speedY;
    public int maxSpeed;
    public boolean sliding;     // Entering from the left edge

    // ---- Animation ----
    public int thrustFrame;     // Exhaust: 8-pixel rows of /ship
    public int bankFrame;       // Tilt: 16-pixel rows of /ship, 0 climbing, 1 level, 2 diving
    public int hitTimer;
    public int flickerCounter;
    public int phase;           // Counts down while the ship is destroyed

    // ---- Weapons ----
    public int fireTimer;
    public int weaponLevel;
    public int charge;
    public boolean specialActive;
    private Enemy special;
    static final int[] spread = {0, -1, 1, -2, 2}; // Vertical speed of the shot each weapon level adds

    // ---- Progress ----
    public int lives;
    public int health;
    public int score;

    // ================================================================
    // A new game's ship
    // ================================================================
    public final void reset()
    {
        lives = 3;
        health = 100;
        weaponLevel = 0;
        maxSpeed = 1;
        charge = 0;
        phase = 0;
        hitTimer = 0;
        flickerCounter = 0;
        score = 0;
        addScore(0);
    }

    // ================================================================
    // Put the ship at a tile column and row; it slides in from there
    // ================================================================
    public final void place(int column, int row)
    {
        x = column << 4;
        y = row << 4;
        speedX = 0;
        speedY = 0;
        sliding = true;
        // A special still in flight went with the last stage's shots
        special = null;
        specialActive = false;
    }

    // ================================================================
    // Move, animate and count down the timers
    // ================================================================
    public final void update()
    {
        x += speedX;
        y += speedY;
        if(y < 0) y = 0;
        if(y > 128) y = 128;
        // Past the end of the map the ship flies off to the right
        if(x >> 4 > 124) x += 2;
        thrustFrame = (thrustFrame + 1) & 3;
        int tilt = 1;
        if(speedY < 0) tilt = 0;
        if(speedY > 0) tilt = 2;
        if(bankFrame < tilt) bankFrame++;
        if(bankFrame > tilt) bankFrame--;
        if(fireTimer > 0) fireTimer--;
        if(hitTimer > 0) hitTimer--;
        if(flickerCounter > 0) flickerCounter--;
        specialActive = special != null && !special.dead;
        if(phase > 0)
        {
            phase--;
            // With lives left the ship comes back, flickering
            if(phase == 0 && lives > 0)
            {
                health = 100;
                flickerCounter = 40;
            }
        }
    }

    // ================================================================
    // Weapons
    // ================================================================
    public final void fire(ObjectList enemies)
    {
        if(phase == 0)
        {
            for(int i = weaponLevel + 1; --i >= 0;)
            {
                enemies.add(new Enemy(0, (byte)0, x + 20, y + 6, 6, spread[i], 1));
            }
        }
        fireTimer = 6;
    }

    public final void useSpecial()
    {
        charge = 0;
        special = new Enemy(0, (byte)2, x + 16, y, 4, 0, 8);
        GameCanvas.enemies.add(special);
        specialActive = true;
    }

    public final void addGauge(int amount)
    {
        charge += amount;
        if(charge > 72) charge = 72;
    }

    // ================================================================
    // Damage, score
    // ================================================================
    public final void takeDamage(int damage)
    {
        if(phase > 0 || flickerCounter > 0) return;
        health -= damage << 3;
        hitTimer = 4;
        if(health <= 0)
        {
            health = 0;
            lives--;
            phase = 50;
        }
    }

    final void addScore(int points)
    {
        score += points;
        GameCanvas.scoreText = new StringBuffer(Integer.toString(score));
    }
}
