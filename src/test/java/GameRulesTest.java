/*
 * Checks the single rules behind the jobs by calling the game's methods directly on the running
 * MIDlet, instead of through whole screens. These rules cover ranking storage, the record store
 * helper, wave spawning, pool limits, damage and scoring, pickups, name-entry and key state, and
 * fixed-point geometry. Play.game() reuses one MIDlet, so each test that needs play starts with
 * newGame, which resets lives, stage and waves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules the jobs rest on, in the running game. */
public class GameRulesTest {

    @Test
    public void rankingSortsDescendingAndRoundTripsThroughTheRecordStore() throws Exception {
        PlayScreen game = Play.game();
        game.rankNames = new String[]{"AAA", "BBB", "CCC", "DDD", "EEE", "FFF"};
        game.rankScores = new int[]{5, 30, 5, 100, 0, 30};
        // saveRankings sorts all six entries by descending score. Equal scores may come out in
        // either order, hence the alternatives in the pattern.
        game.saveRankings();
        assertArrayEquals(new int[]{100, 30, 30, 5, 5, 0}, game.rankScores);
        String names = String.join(",", game.rankNames);
        assertTrue(names, names.matches("DDD,(BBB,FFF|FFF,BBB),(AAA,CCC|CCC,AAA),EEE"));
        String[] saved = game.rankNames.clone();
        // loadRankings reads back only five entries, so slot 5 becomes null.
        assertTrue(game.loadRankings());
        for (int i = 0; i < 5; i++)
            assertEquals(saved[i], game.rankNames[i]);
        assertArrayEquals(new int[]{100, 30, 30, 5, 5, 0}, game.rankScores);
        assertNull(game.rankNames[5]);
        // a score below all five stays sixth and is not saved
        game.rankNames[5] = "LOW";
        game.rankScores[5] = 4;
        game.saveRankings();
        assertEquals("LOW", game.rankNames[5]);
        game.loadRankings();
        assertEquals(5, game.rankScores[4]);
        assertFalse(String.join(",", game.rankNames).contains("LOW"));
    }

    @Test
    public void recordStoreKeepsOneRecordPerName() throws Exception {
        Play.game();
        // With true the helper reads the named store and returns its bytes, or null when it holds
        // nothing. With false it writes and returns null. A write of null leaves nothing to read,
        // and each later write replaces the earlier record.
        assertNull(GameData.recordStore(true, null, "probe"));
        assertNull(GameData.recordStore(false, null, "probe"));
        assertNull(GameData.recordStore(true, null, "probe"));
        assertNull(GameData.recordStore(false, new byte[]{1, 2, 3}, "probe"));
        assertArrayEquals(new byte[]{1, 2, 3}, GameData.recordStore(true, null, "probe"));
        GameData.recordStore(false, new byte[]{4}, "probe");
        assertArrayEquals(new byte[]{4}, GameData.recordStore(true, null, "probe"));
    }

    @Test
    public void waveSpawnerFollowsTheLevelMapThenEndsTheStage() throws Exception {
        PlayScreen game = Play.game();
        Play.newGame(); // 17 frames of stage 1 have run, of the first wave's 20 frames of delay
        // The first wave's 20-frame delay ends with 17 + 3 frames, and the next frame spawns its
        // first enemy.
        Play.frames(3);
        assertEquals(0, game.spawnedCount);
        // Each pass runs one frame and then 10 more, so the eight enemies of the first wave appear
        // one every 11 frames.
        for (int n = 1; n <= 8; n++) {
            Play.frame();
            assertEquals(n, game.spawnedCount);
            Play.killSpawned();
            if (n < 8)
                Play.frames(10);
        }
        // Spawning stops after the eighth enemy, but the wave index only advances on the frame
        // that leaves no enemy alive.
        assertFalse(game.spawning);
        assertEquals(0, game.waveIndex); // until the last enemy of the wave is gone
        while (GameCanvas.enemyCount > 0)
            Play.frame();
        assertEquals(1, game.waveIndex);
        assertEquals(10 - 1, game.spawnDelay); // its 10 frames of delay count from the frame it loads
        // The stage's remaining waves run, each spawned enemy killed at once, until the wave index
        // passes the last wave.
        while (game.waveIndex < GameCanvas.levelMap.length) {
            Play.frame();
            Play.killSpawned();
        }
        Play.frames(14); // 15 frames with the one that cleared the last wave
        // The player starts flying out (state 5) on the 15th frame after the last wave is cleared.
        // Stage 1 has 7 waves, and stages 0 and 4 have no map.
        assertEquals(4, GameCanvas.player.state);
        Play.frame();
        assertEquals(5, GameCanvas.player.state);
        assertEquals(7, GameCanvas.levelMap.length);
        assertNull(GameData.getLevelMap(0));
        assertNull(GameData.getLevelMap(4));
    }

    @Test
    public void fullPoolsDropNewSpawns() throws Exception {
        Play.game();
        Play.newGame();
        // Once every enemy or item slot is full, a further spawn is dropped, and the count stays
        // at the pool size.
        while (GameCanvas.enemyCount < GameCanvas.enemies.length)
            GameCanvas.spawnEnemy(-1, (byte) 0);
        GameCanvas.spawnEnemy(-1, (byte) 0);
        assertEquals(GameCanvas.enemies.length, GameCanvas.enemyCount);
        while (GameCanvas.itemCount < GameCanvas.items.length)
            GameCanvas.spawnItem(0, 0, 3, 200);
        GameCanvas.spawnItem(0, 0, 3, 200);
        assertEquals(GameCanvas.items.length, GameCanvas.itemCount);
    }

    @Test
    public void unitsOfKinds21And23FlyInThenHoldTheirColumn() throws Exception {
        Play.game();
        Play.newGame();
        for (int[] kind : new int[][]{{23, 6}, {21, 8}}) {
            GameCanvas.enemies[0] = null; // spawned into slot 0, which kind 21's escorts start from
            GameCanvas.spawnEnemy(kind[0], (byte) kind[1]);
            EnemyUnit unit = GameCanvas.enemies[0];
            int x = unit.x;
            // 30 updates run longer than the 20-tick entry, so a unit that kept moving would end
            // past x - 6000.
            for (int i = 0; i < 30; i++)
                unit.updateUnit();
            assertEquals(x - 6000, unit.x); // 300 a tick for the 20 ticks of entry, then no further
        }
    }

    @Test
    public void hitsTakeHitPointsWithImmunityAfterwards() throws Exception {
        Play.game();
        Play.newGame();
        EnemyUnit p = GameCanvas.player;
        p.cooldown = 0;
        // A hit on a player with no cooldown spends the bullet (state 2), takes its 3 points (20
        // to 17) and sets 9 ticks of immunity. A second bullet during those ticks is spent without
        // damage.
        Bullet shot = new Bullet(p.x, p.y, (byte) 4, (byte) 3, 0, 180, false);
        shot.update();
        assertEquals(2, shot.state);
        assertEquals(17, p.pointCount);
        assertEquals(9, p.cooldown);
        Bullet second = new Bullet(p.x, p.y, (byte) 4, (byte) 3, 0, 180, false);
        second.update();
        assertEquals(2, second.state); // spent on the immune player
        assertEquals(17, p.pointCount);
        // contact hurts both, the player by the enemy's kind, the enemy by the player's
        GameCanvas.spawnEnemy(0, (byte) 0);
        EnemyUnit enemy = GameCanvas.enemies[0];
        enemy.x = p.x;
        enemy.y = p.y;
        p.cooldown = 0;
        // One contact update costs the player 2 points (17 to 15), leaves the enemy at 15 points,
        // and gives the enemy a cooldown of 3.
        enemy.updateUnit();
        assertEquals(15, p.pointCount);
        assertEquals(15, enemy.pointCount);
        assertEquals(3, enemy.cooldown);
        // a running bomb shields the player, a fatal hit leaves 0 HP and the player exploding
        p.cooldown = 0;
        // While bombTimer is above 0 the player takes no damage. Damage beyond the player's points
        // leaves exactly 0 and sets state 6.
        GameCanvas.bombTimer = 5;
        GameCanvas.damagePlayer((byte) 3);
        assertEquals(15, p.pointCount);
        GameCanvas.bombTimer = 0;
        GameCanvas.damagePlayer((byte) 30);
        assertEquals(0, p.pointCount);
        assertEquals(6, p.state);
    }

    @Test
    public void killsScoreTheEnemysHealthAndLevelsStrengthenShots() throws Exception {
        Play.game();
        Play.newGame();
        GameCanvas.spawnEnemy(0, (byte) 3);
        EnemyUnit enemy = GameCanvas.enemies[0];
        // Damage comes off the points, but a kill scores the enemy's health. Two hits of 10 kill
        // this kind-3 unit, and the score rises by its health of 200.
        assertEquals(200, enemy.health);
        int score = GameCanvas.score;
        GameCanvas.damageEnemy(enemy, (byte) 10);
        assertEquals(1, enemy.state);
        assertEquals(score, GameCanvas.score);
        GameCanvas.damageEnemy(enemy, (byte) 10);
        assertEquals(6, enemy.state);
        assertEquals(score + 200, GameCanvas.score);
        // Shot damage per level is 10, 13, 16, 20, then stays 20.
        int[] damage = {10, 13, 16, 20, 20};
        for (int level = 0; level < damage.length; level++) {
            assertEquals(damage[level], GameCanvas.player.shotTypes[0].kind);
            GameCanvas.player.raiseShotLevel();
        }
    }

    @Test
    public void shotCooldownIsTheShotRateAndNotTheStartStage() throws Exception {
        PlayScreen game = Play.game();
        Play.newGame();
        Set<Bullet> seen = new HashSet<Bullet>(Arrays.asList(GameCanvas.playerShots));
        int shots = 0;
        // 20 frames bring 5 new player shots, one every 4 frames. The stage stays at 1 because the
        // level number does not set the shot rate.
        for (int i = 0; i < 20; i++) {
            Play.frame();
            for (int j = 0; j < GameCanvas.playerShots.length; j++)
                if (GameCanvas.playerShots[j] != null && seen.add(GameCanvas.playerShots[j]))
                    shots++;
        }
        assertEquals(5, shots);
        assertEquals(1, GameData.currentLevel);
        // After a game over, a new game restarts at stage 1, wave 0, with the stage 1 boss in the
        // map.
        Play.loseLastLife();
        Play.newGame();
        assertEquals(1, GameCanvas.backgroundIndex);
        assertEquals(8, GameCanvas.levelMap[6][1][2]);
        assertEquals(0, game.waveIndex);
    }

    @Test
    public void pickupsBounceAFewTimesThenLeave() throws Exception {
        Play.game();
        Play.newGame();
        // While the player is down nothing is collected, so the pickup plays out its bounces
        // alone.
        Play.killPlayer(); // nothing is collected while the player is down
        Enemy item = new Enemy(9000, 10000, 0, 10);
        int flips = 0, updates = 0;
        // Counts the updates that change the velocity. The item must turn 3 to 6 times and leave
        // within 2000 updates, with its hits used up.
        while (item.state != 0) {
            int vx = item.velX, vy = item.velY;
            item.update();
            if (vx != item.velX || vy != item.velY)
                flips++;
            assertTrue(++updates < 2000);
        }
        assertTrue(flips >= 3 && flips <= 6);
        assertTrue(item.hits <= 0);
        // A score pickup that starts past the left edge moves left at 200 and is removed on its
        // first update.
        Enemy score = new Enemy(-300, 10000, 4, 600);
        score.update();
        assertEquals(-200, score.velX);
        assertEquals(0, score.state);
    }

    @Test
    public void nameEntryCursorWrapsAndBackStopsAtTheFirstLetter() throws Exception {
        PlayScreen game = Play.game();
        game.setScreen(GameCanvas.STAGE_NAME);
        // The cursor has 28 positions, 0 to 27, in rows of 7. LEFT from 0 wraps to 27, and DOWN
        // adds 7 modulo 28, so 27 + 7 = 34 becomes 6. Three LEFT moves give 3, UP gives 3 - 7 =
        // -4, which becomes 24, and four RIGHT moves wrap 24 round to 0.
        Play.tap(Play.key(Canvas.LEFT));
        assertEquals(27, game.cursorRow);
        // Position 27 is Back, and at the first letter it leaves the column at 0 with the buffer
        // unchanged.
        Play.tap(Canvas.KEY_NUM5); // Back at the first letter
        assertEquals(0, game.cursorCol);
        assertEquals("___", new String(game.nameBuffer));
        Play.tap(Play.key(Canvas.DOWN));
        assertEquals(6, game.cursorRow);
        Play.tap(Play.key(Canvas.LEFT));
        Play.tap(Play.key(Canvas.LEFT));
        Play.tap(Play.key(Canvas.LEFT));
        Play.tap(Play.key(Canvas.UP));
        assertEquals(24, game.cursorRow);
        Play.tap(Play.key(Canvas.RIGHT));
        Play.tap(Play.key(Canvas.RIGHT));
        Play.tap(Play.key(Canvas.RIGHT));
        Play.tap(Play.key(Canvas.RIGHT));
        assertEquals(0, game.cursorRow);
        // The fourth press overwrites the last letter instead of moving past column 2.
        for (int i = 0; i < 4; i++)
            Play.tap(Canvas.KEY_NUM5);
        assertEquals("AAA", new String(game.nameBuffer));
        assertEquals(2, game.cursorCol);
    }

    @Test
    public void keysCountOnceWhenPressedAndAgainWhileHeld() throws Exception {
        PlayScreen game = Play.game();
        game.keyPressed(Canvas.KEY_NUM9);
        // consumeKeyBoth reports a press once. consumeKey stays true while the key is held and
        // turns false only after keyReleased.
        assertTrue(game.consumeKeyBoth((byte) 9));
        assertFalse(game.consumeKeyBoth((byte) 9));
        game.keyPressed(Canvas.KEY_NUM5);
        assertTrue(game.consumeKey(GameCanvas.KEY5_INDEX));
        assertTrue(game.consumeKey(GameCanvas.KEY5_INDEX)); // still held
        game.keyReleased(Canvas.KEY_NUM5);
        assertFalse(game.consumeKey(GameCanvas.KEY5_INDEX));
        // Key state is shared with later tests, so it is cleared at the end.
        game.clearKeys();
    }

    @Test
    public void geometryOnItsEdges() {
        // sin and cos take degrees, wrap negative angles and angles beyond 360, and return values
        // scaled by 10000.
        int[] angles = {0, 30, 90, 180, 270, 360, -30, -360, 450, 720};
        int[] sin = {0, 5000, 10000, 0, -10000, 0, -5000, 0, 10000, 0};
        int[] cos = {10000, 8660, 0, -10000, 0, 10000, 8660, 10000, 0, 10000};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sin[i], GameData.sin(angles[i]));
            assertEquals("cos " + angles[i], cos[i], GameData.cos(angles[i]));
        }
        // Angle 90 points down, because screen y grows downwards.
        Bullet down = new Bullet(0, 0, (byte) 4, (byte) 3, 1000, 90, true); // y grows downwards
        assertEquals(0, down.velX);
        assertEquals(1000, down.velY);
        // isqrt rounds down and returns 0 for negative input. The largest input checked is 2^30 -
        // 1, whose root 32767 still fits.
        int[] n = {-5, 0, 1, 2, 3, 4, 10, 24, 25, 1073741823};
        int[] root = {0, 0, 1, 1, 1, 2, 3, 4, 5, 32767};
        for (int i = 0; i < n.length; i++)
            assertEquals("isqrt " + n[i], root[i], GameCanvas.isqrt(n[i]));
        Bullet a = new Bullet(0, 0, (byte) 4, (byte) 3, 0, 0, true), b = new Bullet(300, 400, (byte) 4, (byte) 3, 0, 0, true);
        // aimAt scales the speed by the offset over the distance. Aiming at (300, 400) is a
        // distance of 500, so 1200 * 300 / 500 = 720 and 1200 * 400 / 500 = 960. Aiming at itself,
        // at distance 0, gives (-1200, 0).
        a.aimAt(1200, b);
        assertEquals(720, a.velX);
        assertEquals(960, a.velY);
        a.aimAt(1200, a);
        assertEquals(-1200, a.velX);
        assertEquals(0, a.velY);
        b.x = 600; // half sizes 300 and 300: touching is not overlapping
        b.y = 0;
        // Centres 600 apart equal the two half sizes added together, which counts as no overlap;
        // at 599 they overlap.
        assertFalse(a.overlaps(b));
        b.x = 599;
        assertTrue(a.overlaps(b));
        // At x -301 the bullet counts as outside for argument 1 but not for argument 14.
        a.x = -301;
        assertTrue(a.isOutsideEdges(1));
        assertFalse(a.isOutsideEdges(14));
    }
}
