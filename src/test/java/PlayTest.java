/*
 * Plays through the game loop running on its own thread, so each test sets fields of GameCanvas
 * and the ship directly and then waits in 50 ms frames for the result instead of stepping frames.
 * Phone.play first goes through the title menu into state 3. Tile indexes take the form column +
 * (row << 8), one row of 256 columns after another. Bullets are built from tile columns and rows,
 * and shots from map pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class PlayTest
{
    /**
     * Read once when the class loads, so the tests rely on GameCanvas.player staying the same
     * object from one game to the next.
     */
    static Player ship = GameCanvas.player;

    @Test
    public void newGameStartsWorldOneWithTheMap() throws Exception
    {
        Phone.play(1);
        assertEquals(3, GameCanvas.state);
        assertEquals(1, GameCanvas.world);
        assertEquals(1, GameCanvas.stage);
        assertFalse(GameCanvas.endlessMode);
        assertEquals(3, ship.lives);
        assertEquals("0", GameCanvas.scoreText.toString());
        // Column 20 of row 7 is index 20 + 7 * 256 = 1812; turret tiles are 27 to 29.
        int turret = GameCanvas.tileMap[20 + (7 << 8)];
        assertTrue(turret >= 27 && turret <= 29);
    }

    @Test
    public void arrowsAndDiagonalKeysMoveTheShip() throws Exception
    {
        Phone.play(1);
        // 40 frames are about two seconds, enough for the slide-in to end before the keys take
        // effect.
        Phone.frames(40); // slide in
        int y = ship.y;
        Phone.press(Phone.UP);
        assertTrue(ship.y < y);
        y = ship.y;
        // The position on screen is compared rather than the map x, because the camera keeps
        // scrolling while the key is held.
        int screenX = ship.x - (GameCanvas.scrollColumn << 4) + GameCanvas.scrollOffset;
        Phone.press(GameCanvas.KEY_NUM9); // right and down
        assertTrue(ship.y > y);
        assertTrue(ship.x - (GameCanvas.scrollColumn << 4) + GameCanvas.scrollOffset > screenX);
    }

    @Test
    public void shipAndTurretsFire() throws Exception
    {
        Phone.play(1);
        GameCanvas.scrollColumn = 10; // turret at column 20 in view
        // 200 is tile column 12, two columns left of the turret's column 20 in view.
        ship.x = 200;
        boolean own = false, hostile = false;
        // Polls for up to 200 frames until both a ship's shot (kind 0) and a turret's shot (kind
        // 3) have been seen.
        for(int i = 0; i < 200 && !(own && hostile); i++)
        {
            Phone.frames(1);
            // get may return null for an empty slot, which the checks below skip.
            for(int j = GameCanvas.enemies.size; --j >= 0;)
            {
                Enemy shot = (Enemy)GameCanvas.enemies.get(j);
                if(shot != null && shot.kind == 0) own = true;
                if(shot != null && shot.kind == 3) hostile = true;
            }
        }
        assertTrue(own);
        assertTrue(hostile);
    }

    @Test
    public void spawnTilesBecomeEnemiesThatShotsDestroy() throws Exception
    {
        Phone.play(1);
        GameCanvas.scrollColumn = 0; // spawn tile 45 at column 8, row 3
        // 48 is tile column 3, so the spawn tile at column 8 is in view.
        ship.x = 48;
        for(int i = 100; --i >= 0 && GameCanvas.bullets.size == 0;) Phone.frames(1);
        assertEquals(0, GameCanvas.tileMap[8 + (3 << 8)]);
        Bullet enemy = (Bullet)GameCanvas.bullets.get(0);
        assertEquals(0, enemy.kind);
        // A kind 0 enemy has health 1 + (0 >> 1) = 1, so one shot of damage 1 destroys it, and
        // Bullet.hit adds 100 through addScore, which also rebuilds scoreText.
        enemy.y = ship.y; // in the line of fire
        Phone.frames(30);
        assertTrue(enemy.done);
        assertEquals(0, GameCanvas.bullets.size);
        assertEquals(100, ship.score);
        assertEquals("100", GameCanvas.scoreText.toString());
        // The test expects one destroyed enemy to add 25 to the charge gauge.
        assertEquals(25, ship.charge);
    }

    @Test
    public void enemiesHurtTheShipAndPickupsPowerItUp() throws Exception
    {
        Phone.play(1);
        Phone.frames(10);
        // One tile column ahead of the ship; a kind 0 enemy moves 1 pixel left a frame into it,
        // and meeting it calls takeDamage(1), which costs 1 << 3 = 8 health.
        GameCanvas.bullets.add(new Bullet((ship.x >> 4) + 1, ship.y >> 4, (byte)0, 0));
        Phone.frames(5);
        assertTrue(ship.health < 100);
        GameCanvas.bullets.clear();
        // Pickups (kinds 8 and 9) do not move in Bullet.update, so they are collected as soon as
        // their box meets the ship's box.
        GameCanvas.bullets.add(new Bullet((ship.x >> 4) + 1, ship.y >> 4, (byte)8, 0));
        GameCanvas.bullets.add(new Bullet((ship.x >> 4) + 1, ship.y >> 4, (byte)9, 0));
        Phone.frames(5);
        assertEquals(1, ship.weaponLevel);
        assertEquals(2, ship.maxSpeed);
        assertEquals(0, GameCanvas.bullets.size);
        assertEquals(50, ship.charge);
        ship.weaponLevel = 4;
        // At weapon level 4 the pickup is still collected, but the level stays, because it rises
        // only while below 4.
        GameCanvas.bullets.add(new Bullet((ship.x >> 4) + 1, ship.y >> 4, (byte)8, 0));
        Phone.frames(5);
        assertEquals(4, ship.weaponLevel);
    }

    @Test
    public void fireSendsTheSpecialOnlyAtFullCharge() throws Exception
    {
        Phone.play(1);
        // 72 is the cap in addGauge; 71 is one short of it, and FIRE must then send only ordinary
        // shots.
        ship.charge = 71;
        Phone.press(Phone.FIRE);
        assertFalse(ship.specialActive);
        ship.charge = 72;
        Phone.press(Phone.FIRE);
        assertTrue(ship.specialActive);
        assertEquals(0, ship.charge);
        // The special, kind 2, flies 4 pixels a frame and dies off screen; specialActive follows
        // its dead flag on each Player.update.
        for(int i = 200; --i >= 0 && ship.specialActive;) Phone.frames(1);
        assertFalse(ship.specialActive);
        ship.charge = 72;
        Phone.press(Phone.FIRE);
        // Player.place drops the special, so specialActive is false after a new stage begins.
        Phone.play(1); // a new stage clears the special still in flight
        assertFalse(ship.specialActive);
    }

    @Test
    public void losingAllHealthCostsALifeAndTheShipComesBack() throws Exception
    {
        Phone.play(1);
        // With health 8, one damage of 1 << 3 = 8 brings health to 0, costs a life and sets phase
        // to 50.
        ship.health = 8;
        // A still hostile shot (side 1, dx and dy 0) placed on the ship, so it meets the ship on
        // the next frames.
        GameCanvas.enemies.add(new Enemy(1, (byte)3, ship.x, ship.y + 4, 0, 0, 1));
        Phone.frames(3);
        assertEquals(2, ship.lives);
        assertTrue(ship.phase > 0);
        // Phase counts down 50 ticks; at 0 with lives left health returns to 100 and
        // flickerCounter to 40, and during that time takeDamage returns early.
        for(int i = 200; --i >= 0 && ship.phase > 0;) Phone.frames(1);
        assertEquals(0, ship.phase);
        assertEquals(100, ship.health);
        GameCanvas.enemies.add(new Enemy(1, (byte)3, ship.x, ship.y + 4, 0, 0, 1));
        Phone.frames(3);
        assertEquals(100, ship.health); // flickering: not hurt
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception
    {
        Phone.play(1);
        // With one life, losing it leaves lives at 0, so the ship does not come back when phase
        // runs out.
        ship.lives = 1;
        ship.health = 8;
        GameCanvas.enemies.add(new Enemy(1, (byte)3, ship.x, ship.y + 4, 0, 0, 1));
        Phone.waitState(9);
        assertEquals(9, GameCanvas.state);
        assertFalse(GameCanvas.gameActive);
    }

    @Test
    public void flyingOffTheMapEndsTheStageStageFourIsTheBossThenTheNextWorld() throws Exception
    {
        Phone.play(1);
        GameCanvas.stage = 3;
        GameCanvas.scrollColumn = 120;
        // 125 << 4 = 2000; 2000 >> 4 = 125 is past 124, so Player.update moves the ship 2 pixels
        // right each tick and it flies off the map.
        ship.x = 125 << 4;
        for(int i = 100; --i >= 0 && GameCanvas.stage == 3;) Phone.frames(1);
        Phone.waitState(3);
        assertEquals(4, GameCanvas.stage);
        assertTrue(GameCanvas.scrollColumn < 0); // the next map scrolls in
        Bullet boss = (Bullet)GameCanvas.bullets.get(0);
        assertEquals(11, boss.kind);
        ship.y = boss.y + 30;
        // The boss, kind 11, starts with size 80; each damage that wears it adds the same amount
        // to hitOffsetY.
        for(int i = 200; --i >= 0 && boss.hitOffsetY == 0;) Phone.frames(1);
        assertTrue(boss.hitOffsetY > 0); // worn by the ship's shots
        // Ten hits of 8 take 80 off size, more than what is left of it, so size falls to 0 or
        // below, done is set and 5000 points are added.
        for(int i = 10; --i >= 0;) boss.hit(8, 0, 0, 8);
        Phone.frames(2);
        assertEquals(0, GameCanvas.bullets.size);
        GameCanvas.scrollColumn = 120;
        ship.x = 125 << 4;
        for(int i = 100; --i >= 0 && GameCanvas.stage == 4;) Phone.frames(1);
        Phone.waitState(3);
        assertEquals(2, GameCanvas.world);
        assertEquals(1, GameCanvas.stage);
        // The test expects the end of world 1 to leave unlockedWorlds at 4.
        assertEquals(4, GameCanvas.unlockedWorlds);
        GameCanvas.world = 4;
        GameCanvas.stage = 3;
        GameCanvas.scrollColumn = 120;
        ship.x = 125 << 4;
        for(int i = 100; --i >= 0 && GameCanvas.stage == 3;) Phone.frames(1);
        Phone.frames(10);
        // Ending stage 3 of world 4 is expected to lead to the title with no game going on.
        assertEquals(1, GameCanvas.state); // the last world ends at the title
        assertFalse(GameCanvas.gameActive);
    }

    @Test
    public void endlessModePlaysRandomSections() throws Exception
    {
        // Menu entry 2 starts endless mode.
        Phone.play(2);
        assertEquals(3, GameCanvas.state);
        assertTrue(GameCanvas.endlessMode);
    }

    @Test
    public void starReturnsToTheTitleWhereResumeGoesOn() throws Exception
    {
        Phone.play(1);
        // The star key is expected to reach the title with Resume selected, and FIRE then goes on
        // with the stage as it now stands.
        Phone.press(GameCanvas.KEY_STAR);
        assertEquals(1, GameCanvas.state);
        assertEquals(0, GameCanvas.selection); // Resume
        GameCanvas.stage = 2;
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.state);
        assertEquals(2, GameCanvas.stage);
    }

    @Test
    public void continueAfterARestartStartsAtTheSavedStage() throws Exception
    {
        Phone.play(1);
        GameCanvas.world = 2;
        GameCanvas.stage = 3;
        // saveScores keeps world and stage with the scores, and loadScores reads them back, so the
        // reset to world 1 stage 1 in between is overwritten.
        GameCanvas.saveScores();
        GameCanvas.world = 1;
        GameCanvas.stage = 1;
        GameCanvas.loadScores(); // as a new start does
        // With no game going on, the title offers Continue as entry 0 rather than Resume.
        GameCanvas.gameActive = false;
        Phone.title();
        assertEquals(0, GameCanvas.selection); // Continue
        Phone.press(Phone.FIRE);
        Phone.waitState(3);
        assertEquals(2, GameCanvas.world);
        assertEquals(3, GameCanvas.stage);
    }
}
