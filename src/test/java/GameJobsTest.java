/*
 * Checks each job of the game end to end through Play. Play launches the MIDlet in the headless
 * host, stops its frame thread, and then drives the canvas one frame at a time. Keys are pressed
 * and released between frames, and each frame is painted into a 176x208 image that the assertions
 * read pixel by pixel. Tests run in name order, and most reuse the running MIDlet through
 * Play.game(), so GameCanvas's static fields carry over from one test to the next. Each test
 * therefore first brings the game to a known screen with toMenu or newGame. Expected colours are
 * read from the top-left pixel of each picture.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test a job of shared/JOBS.md, each through the MIDlet as the host runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Raw key codes sent to keyPressed for the left and right soft keys, since Canvas defines no
     * constants for them.
     */
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

    @Test
    public void job01LogoThenCoverThenMenu() throws Exception {
        // launch() waits for the host's first frame, then stops the frame thread, so from here on
        // only Play.frame() advances the game.
        PlayScreen game = Play.launch();
        assertEquals(GameCanvas.STAGE_LOGO, game.getScreen());
        // the host's paint on show and the thread's first frames race: the host paints step 0 again
        Field step = GameCanvas.class.getDeclaredField("logoStep");
        step.setAccessible(true);
        step.setByte(game, (byte) 0);
        // serviceRepaints makes the host finish this paint before hostPixel reads the host's own
        // screen rather than Play's image.
        game.repaint();
        game.serviceRepaints();
        assertEquals(Play.colourOf("/logo_0.png"), Play.hostPixel(88, 104));
        // Three more frames turn the centre pixel white, so the first logo is no longer shown
        // there.
        Play.frames(3);
        assertEquals(0xffffff, Play.pixel(88, 104));
        Play.tap(Canvas.KEY_NUM1); // skips to the second logo
        assertEquals(Play.colourOf("/logo_1.png"), Play.pixel(88, 104));
        // The second logo holds for 24 frames, and the 25th frame moves the game to the cover.
        Play.frames(24);
        assertEquals(GameCanvas.STAGE_LOGO, game.getScreen());
        Play.frame();
        assertEquals(GameCanvas.STAGE_COVER, game.getScreen());
        // The prompt blinks with the frame parity: it is on for even frameCount values and off for
        // odd ones. Two consecutive frames fill both slots. More than 20 near-white pixels in the
        // 176x14 box at y 10 counts as shown.
        boolean[] prompt = new boolean[2];
        for (int i = 0; i < 2; i++) {
            Play.frame();
            assertEquals(Play.colourOf("/cover.png"), Play.pixel(5, 100));
            prompt[GameCanvas.frameCount % 2] = Play.near(0xffffff, 0, 10, 176, 14) > 20;
        }
        assertTrue(prompt[0]);
        assertFalse(prompt[1]);
        // Pound leaves the cover for the menu.
        Play.tap(Canvas.KEY_POUND);
        assertEquals(GameCanvas.STAGE_MENU, game.getScreen());
    }

    @Test
    public void job02MenuMovesWithWrapAndChooses() throws Exception {
        PlayScreen game = Play.game();
        Play.toMenu();
        // The menu has five rows, 0 to 4. Down from the last row wraps to 0, and up from 0 wraps
        // back to 4.
        Play.highlight(4);
        Play.tap(Play.key(Canvas.DOWN));
        assertEquals(0, game.menuIndex);
        Play.tap(Play.key(Canvas.UP));
        assertEquals(4, game.menuIndex);
        Play.tap(Play.key(Canvas.UP));
        Play.tap(Play.key(Canvas.UP));
        assertEquals(2, game.menuIndex);
        int select = Play.colourOf("/select.png");
        // Rows start at y 50 and are 20 px apart, so row 2's middle is y 50 + 40 + 10 = 100, which
        // shows the select picture. Row 3's middle, at y 110, does not.
        assertEquals(select, Play.pixel(88, 50 + 2 * 20 + 10));
        assertTrue(select != Play.pixel(88, 50 + 3 * 20 + 10));
        Play.tap(Play.key(Canvas.FIRE));
        assertEquals(GameCanvas.STAGE_RANK, game.getScreen());
        // From rank, the left soft key returns to the menu; from the menu, the right soft key
        // opens rank again.
        Play.tap(SOFT_LEFT);
        assertEquals(GameCanvas.STAGE_MENU, game.getScreen());
        Play.tap(SOFT_RIGHT);
        assertEquals(GameCanvas.STAGE_RANK, game.getScreen());
    }

    @Test
    public void job03NewGameLoadsShowsIntroAndFliesPlayerIn() throws Exception {
        PlayScreen game = Play.launchToMenu();
        Play.choose(0);
        assertEquals(GameCanvas.STAGE_LOADING, game.getScreen());
        // The loading bar on row y 102 grows by 10 white pixels a frame from x 38: 10 after the
        // first frame, 100 after the tenth.
        for (int step = 1; step <= 10; step++) {
            Play.frame();
            assertEquals(step * 10, Play.count(0xffffff, 38, 102, 120, 1));
        }
        // The shake screen begins on the fourth frame after the bar is full, not the third.
        Play.frames(3);
        assertFalse(game.getScreen() == GameCanvas.STAGE_SHAKE);
        Play.frame();
        assertEquals(GameCanvas.STAGE_SHAKE, game.getScreen());
        Play.untilScreen(7);
        Play.frame();
        assertEquals(Play.colourOf("/stage1.png"), Play.pixel(88, 104));
        // Positions are in hundredths of a pixel, as job05 divides by 100 for screen pixels. The
        // player enters at -1500 in state 5 and becomes controllable (state 4) at 6500, that is,
        // pixel 65.
        Play.untilScreen(GameCanvas.STAGE_GAME);
        Play.frame();
        assertEquals(-1500, GameCanvas.player.x);
        assertEquals(5, GameCanvas.player.state);
        Play.untilPlayerControllable();
        assertEquals(6500, GameCanvas.player.x);
        // A new game starts with 5 lives, 5 bombs, 20 HP and no score, on the stage 1 background.
        assertEquals(5, GameCanvas.lives);
        assertEquals(5, GameCanvas.bombCount);
        assertEquals(20, GameCanvas.player.pointCount);
        assertEquals(0, GameCanvas.score);
        assertEquals(Play.colourOf("/back1.png"), Play.rgb(game.bgImage, 0, 0));
    }

    @Test
    public void job04PlayMovesFiresHitsAndShowsHud() throws Exception {
        Play.game();
        Play.newGame();
        // the first enemy, chased up and down until the player's own shots have killed it
        EnemyUnit p = GameCanvas.player, enemy = null;
        // Waits up to 100 frames for enemy slot 0 to be filled.
        for (int f = 0; enemy == null; f++) {
            assertTrue(f < 100);
            Play.frame();
            enemy = GameCanvas.enemies[0];
        }
        int health = enemy.health, firstHit = 0;
        // Each pass presses one key, runs a frame and releases the key. UP is pressed while the
        // enemy is more than 900 above the player, the device button 8 while it is less than 300
        // above, and no key (0) otherwise. firstHit keeps the first non-zero drop in the enemy's
        // points, which is the damage of one shot, asserted to be 10.
        for (int i = 0; enemy.state == 1; i++) {
            assertTrue("enemy not killed", i < 100);
            int key = enemy.y < p.y - 900 ? Play.key(Canvas.UP) : enemy.y > p.y - 300 ? Play.button("8") : 0;
            int points = enemy.pointCount;
            Play.game.keyPressed(key);
            Play.frame();
            Play.game.keyReleased(key);
            if (firstHit == 0)
                firstHit = points - enemy.pointCount;
        }
        assertTrue(GameCanvas.playerShotCount > 0);
        assertEquals(10, firstHit);
        assertEquals(6, enemy.state);
        // A kill scores the enemy's starting health, so the score is at least that.
        assertTrue(GameCanvas.score >= health);
        // moves while a key is held, and no further than the bounds
        Play.hold(Play.button("4"), 14);
        assertEquals(1000, p.x);
        Play.hold(Play.button("2"), 28);
        assertTrue(p.y > 3000 && p.y <= 3500);
        Play.hold(Play.key(Canvas.RIGHT), 34);
        assertEquals(17000, p.x);
        Play.hold(Play.key(Canvas.DOWN), 30);
        assertEquals(17500, p.y);
        // The same object shows the player was never killed and replaced during the holds.
        assertSame(p, GameCanvas.player);
        // HUD: 3 px of bar a hit point, a bomb icon a bomb, a life icon a spare life, the score
        Play.frame();
        // The red bar on row 8 is 3 px per point, so 20 HP gives 60 px.
        assertEquals(3 * p.pointCount, Play.count(0xff0000, 6, 8, 170, 1));
        // Bomb icons are 14 px wide on row 5, and at most 6 are drawn.
        assertEquals(Math.min(GameCanvas.bombCount, 6), Play.count(Play.colourOf("/havebomb.png"), 0, 5, 176, 1) / 14);
        // Life icons are 20 px wide on row 200, one per spare life, so 5 lives show 4.
        assertEquals(4, Play.count(Play.colourOf("/life.png"), 0, 200, 176, 1) / 20);
        assertTrue(Play.near(0xffff00, 100, 190, 76, 14) > 20);
    }

    @Test
    public void job05PickupsDroppedAndCollected() throws Exception {
        Play.game();
        Play.newGame();
        EnemyUnit p = GameCanvas.player;
        // an enemy of kind 6 drops an HP pickup where it dies
        GameCanvas.spawnEnemy(10, (byte) 6);
        EnemyUnit enemy = GameCanvas.enemies[0];
        GameCanvas.damageEnemy(enemy, (byte) 100);
        assertEquals(0, GameCanvas.items[0].frame);
        assertEquals(enemy.x, GameCanvas.items[0].x);
        // HP is lowered to 5 so that the two 10-point HP pickups overflow the cap of 20.
        p.pointCount = 5;
        // Pairs of type and value, all spawned on the player so that one frame collects them. Two
        // HP pickups give 10 each and one bomb pickup gives +1 (5 to 6). Four type-2 pickups leave
        // shotLevel at 3. Types 3 and 5 add 200 + 1000 = 1200 to the score.
        int[][] pickups = {{0, 10}, {0, 10}, {1, 1}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {3, 200}, {5, 1000}};
        for (int i = 0; i < pickups.length; i++)
            GameCanvas.spawnItem(p.x, p.y, pickups[i][0], pickups[i][1]);
        int score = GameCanvas.score;
        Play.frame();
        assertEquals(20, p.pointCount); // 5 + 10 + 10, capped
        assertEquals(6, GameCanvas.bombCount);
        assertEquals(3, GameCanvas.shotLevel);
        assertEquals(score + 1200, GameCanvas.score);
        assertEquals(3, p.shotTypes[0].frame); // the strongest shot
        assertEquals(20, p.shotTypes[0].kind);
        // score pickups show their value in red and yellow by turns, here once the player moved off
        Enemy shown = GameCanvas.items[8];
        assertEquals(2, shown.state);
        // The player moves off first so its sprite does not cover the value drawn above the item.
        Play.hold(Play.key(Canvas.DOWN), 5);
        boolean red = Play.near(0xff0000, shown.x / 100, shown.y / 100 - 10, 32, 16) > 5;
        Play.frame();
        // The red test flips between consecutive frames, which shows the value alternating
        // colours.
        assertTrue(red != Play.near(0xff0000, shown.x / 100, shown.y / 100 - 10, 32, 16) > 5);
    }

    @Test
    public void job06BombDamagesEveryEnemyAndClearsShots() throws Exception {
        PlayScreen game = Play.game();
        Play.newGame();
        Play.hold(Play.key(Canvas.UP), 20); // the player's shots fly along the top
        // Waits up to 400 frames for two live enemies below y 8000 and at least one enemy bullet,
        // so the bomb has something to hit and to clear.
        for (int i = 0; farEnemies().length < 2 || GameCanvas.bulletCount == 0; i++) {
            assertTrue(i < 400);
            Play.frame();
        }
        EnemyUnit[] far = farEnemies();
        int[] before = {far[0].pointCount, far[1].pointCount};
        // KEY_NUM9 drops a bomb: bombs go from 5 to 4, each far enemy loses 5 points, and every
        // bullet slot is emptied.
        Play.tap(Canvas.KEY_NUM9);
        assertEquals(4, GameCanvas.bombCount);
        assertEquals(before[0] - 5, far[0].pointCount);
        assertEquals(before[1] - 5, far[1].pointCount);
        assertEquals(0, GameCanvas.bulletCount);
        for (int i = 0; i < GameCanvas.bullets.length; i++)
            assertEquals(null, GameCanvas.bullets[i]);
        // slots[0][0] + slots[0][1] advances by 2 * slots[0][3] over one frame while the bomb
        // runs.
        int x = game.slots[0][0] + game.slots[0][1];
        Play.frame();
        assertEquals(x + 2 * game.slots[0][3], game.slots[0][0] + game.slots[0][1]);
        Play.frames(10);
        // With no bombs left, KEY_NUM9 starts nothing, so bombTimer stays 0.
        GameCanvas.bombCount = 0;
        Play.tap(Canvas.KEY_NUM9);
        assertEquals(0, GameCanvas.bombTimer);
    }

    /**
     * Returns the first two live (state 1) enemies below y 8000 in slot order, or an empty array
     * when fewer than two exist, so the caller can test the length alone.
     */
    private static EnemyUnit[] farEnemies() {
        EnemyUnit[] far = new EnemyUnit[2];
        int n = 0;
        for (int i = 0; i < GameCanvas.enemies.length && n < 2; i++)
            if (GameCanvas.enemies[i] != null && GameCanvas.enemies[i].state == 1 && GameCanvas.enemies[i].y > 8000)
                far[n++] = GameCanvas.enemies[i];
        return n == 2 ? far : new EnemyUnit[0];
    }

    @Test
    public void job07LivesThenGameOverToNameEntryOrMenu() throws Exception {
        PlayScreen game = Play.game();
        Play.newGame();
        EnemyUnit first = GameCanvas.player;
        Play.killPlayer();
        // The lost life is only counted on the 20th frame after the explosion ends. At that point
        // a new player object flies in from x -2000 with full HP.
        Play.frames(19);
        assertEquals(5, GameCanvas.lives);
        Play.frame();
        assertEquals(4, GameCanvas.lives);
        assertNotSame(first, GameCanvas.player);
        assertEquals(-2000, GameCanvas.player.x);
        Play.untilPlayerControllable();
        assertEquals(20, GameCanvas.player.pointCount);
        // The first pass ties the fifth ranking score, which does not qualify. The second beats it
        // by 1, which qualifies. The prompt at y 140 is green only when the score qualifies and
        // yellow otherwise.
        for (int entered = 0; entered < 2; entered++) {
            Play.loseLastLife();
            GameCanvas.score = entered == 1 ? game.rankScores[4] + 1 : game.rankScores[4];
            Play.frame();
            assertEquals(Play.colourOf("/gameover.png"), Play.pixel(88, 50));
            assertEquals(entered == 1, Play.near(0x00ff00, 0, 140, 176, 14) > 20);
            assertEquals(entered == 0, Play.near(0xffff00, 0, 140, 176, 14) > 20);
            Play.tap(Canvas.KEY_NUM1); // ignored for the first frames
            assertEquals(GameCanvas.STAGE_GAME_OVER, game.getScreen());
            // After 10 frames a key leaves game over, for name entry or the menu depending on the
            // score.
            Play.frames(10);
            Play.tap(Canvas.KEY_NUM1);
            assertEquals(entered == 1 ? GameCanvas.STAGE_NAME : GameCanvas.STAGE_MENU, game.getScreen());
            // A new game restores the lives for the next pass.
            Play.newGame();
        }
    }

    @Test
    public void job08StagesFollowUntilWin() throws Exception {
        PlayScreen game = Play.game();
        Play.newGame();
        // For each stage, the last wave of the level map ends with the boss, whose kind in column
        // 2 is 7 + stage, and its sprite is already loaded. Each spawned enemy is killed until the
        // player's state turns to 5, flying out.
        for (int stage = 1; stage <= 3; stage++) {
            assertEquals(stage, GameCanvas.backgroundIndex);
            assertEquals(Play.colourOf("/back" + stage + ".png"), Play.rgb(game.bgImage, 0, 0));
            byte[][] boss = GameCanvas.levelMap[GameCanvas.levelMap.length - 1];
            assertEquals(7 + stage, boss[boss.length - 1][2]);
            assertNotNull(game.enemySprites[7 + stage]);
            while (GameCanvas.player.state != 5) {
                Play.frame();
                Play.killSpawned();
            }
            assertEquals(GameCanvas.levelMap.length, game.waveIndex);
            int x = GameCanvas.player.x;
            Play.frame();
            // Flying out moves the player 500 to the right per frame.
            assertEquals(x + 500, GameCanvas.player.x);
            // Screen 7 introduces stages 2 and 3, and after stage 3 comes the win screen. One
            // frame later its picture shows at (88, 90).
            Play.untilScreen(stage < 3 ? 7 : GameCanvas.STAGE_WIN);
            Play.frame();
            assertEquals(Play.colourOf(stage < 3 ? "/stage" + (stage + 1) + ".png" : "/win.png"),
                    Play.pixel(88, 90));
            if (stage < 3)
                Play.untilPlayerControllable();
        }
        // As on game over, a key after 10 frames leads to name entry only for a score above the
        // fifth ranking.
        assertFalse(game.confirmed);
        Play.frames(10);
        Play.tap(Canvas.KEY_NUM1);
        assertEquals(GameCanvas.score > game.rankScores[4] ? GameCanvas.STAGE_NAME : GameCanvas.STAGE_MENU,
                game.getScreen());
    }

    @Test
    public void job09PauseContinuesOrReturns() throws Exception {
        PlayScreen game = Play.game();
        Play.newGame();
        // The right soft key during play opens screen 17, the pause screen, with a white pixel at
        // (52, 62).
        Play.tap(SOFT_RIGHT);
        assertEquals(17, game.getScreen());
        int x = GameCanvas.player.x;
        Play.frame();
        assertEquals(0xffffff, Play.pixel(52, 62));
        // Dark text in the 76x20 box appears and disappears between frames.
        boolean pause = Play.near(0, 50, 62, 76, 20) > 10;
        Play.frame();
        assertTrue(pause != Play.near(0, 50, 62, 76, 20) > 10); // PAUSE blinks
        // Movement keys are ignored while paused; after resuming, the released key leaves the
        // player where it was.
        Play.hold(Play.key(Canvas.RIGHT), 5);
        assertEquals(x, GameCanvas.player.x);
        Play.tap(SOFT_RIGHT);
        assertEquals(GameCanvas.STAGE_GAME, game.getScreen());
        Play.frame();
        assertEquals(x, GameCanvas.player.x);
        // Leaving pause with the left soft key goes to the menu with Continue, row 1, highlighted.
        Play.tap(SOFT_RIGHT);
        Play.tap(SOFT_LEFT);
        assertEquals(GameCanvas.STAGE_MENU, game.getScreen());
        assertEquals(1, game.menuIndex);
    }

    @Test
    public void job10ContinueResumesTheSameGameOnly() throws Exception {
        PlayScreen game = Play.launchToMenu();
        // Continue with no game started leaves the menu.
        Play.choose(1);
        Play.frame();
        assertEquals(GameCanvas.STAGE_MENU, game.getScreen());
        Play.newGame();
        Play.hold(Play.key(Canvas.UP), 5);
        EnemyUnit p = GameCanvas.player;
        int x = p.x, y = p.y, wave = game.waveIndex, lives = GameCanvas.lives;
        Play.tap(SOFT_LEFT);
        assertEquals(GameCanvas.STAGE_MENU, game.getScreen());
        // FIRE on the highlighted Continue resumes the same player object, position, wave and
        // lives.
        Play.tap(Play.key(Canvas.FIRE));
        assertEquals(GameCanvas.STAGE_GAME, game.getScreen());
        assertSame(p, GameCanvas.player);
        assertEquals(x, p.x);
        assertEquals(y, p.y);
        assertEquals(wave, game.waveIndex);
        assertEquals(lives, GameCanvas.lives);
        // after a game over there is nothing to continue
        Play.loseLastLife();
        Play.toMenu();
        Play.choose(1);
        Play.frame();
        assertEquals(GameCanvas.STAGE_MENU, game.getScreen());
    }

    @Test
    public void job11NameEntryRanksAndSavesTheScore() throws Exception {
        // With the rank record store deleted, the ranking starts from the defaults, 30000 down to
        // 2000.
        PlayScreen game = Play.launchWithoutRanking();
        Play.newGame();
        Play.loseLastLife();
        GameCanvas.score = 25000;
        // 11 frames pass the game-over key delay before the key that opens name entry.
        Play.frames(11);
        Play.tap(Canvas.KEY_NUM1);
        assertEquals(GameCanvas.STAGE_NAME, game.getScreen());
        Play.tap(Play.key(Canvas.RIGHT)); // B
        Play.tap(Canvas.KEY_NUM5);
        Play.tap(Play.key(Canvas.DOWN)); // I
        Play.tap(SOFT_LEFT);
        Play.tap(Play.key(Canvas.UP));
        Play.tap(Play.key(Canvas.UP)); // W
        // After these keys the name buffer reads BIW.
        Play.tap(-20);
        assertEquals("BIW", new String(game.nameBuffer));
        // Five right moves reach Back. Back steps back one letter, LEFT moves to _, and KEY_NUM5
        // writes it over the I.
        for (int i = 0; i < 5; i++)
            Play.tap(Play.key(Canvas.RIGHT)); // Back
        Play.tap(Canvas.KEY_NUM5);
        Play.tap(Play.key(Canvas.LEFT)); // _
        Play.tap(Canvas.KEY_NUM5);
        assertEquals("B_W", new String(game.nameBuffer));
        // The right soft key confirms the name. 25000 ranks second among 30000, 20000, 10000, 5000
        // and 2000, which pushes 10000 down to index 3.
        Play.tap(SOFT_RIGHT);
        assertEquals(GameCanvas.STAGE_RANK, game.getScreen());
        assertEquals("B_W", game.rankNames[1]);
        assertEquals(25000, game.rankScores[1]);
        assertEquals(10000, game.rankScores[3]);
        // the next start reads the saved ranking back
        PlayScreen next = Play.launch();
        assertEquals("B_W", next.rankNames[1]);
        assertEquals(25000, next.rankScores[1]);
        assertEquals(30000, next.rankScores[0]);
        assertEquals(5000, next.rankScores[4]);
    }

    @Test
    public void job12RankShowsDefaultsAndReturns() throws Exception {
        PlayScreen game = Play.launchWithoutRanking();
        String[] names = {"AAA", "AAA", "AAA", "AAA", "AAA"};
        int[] scores = {30000, 20000, 10000, 5000, 2000};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], game.rankNames[i]);
            assertEquals(scores[i], game.rankScores[i]);
        }
        // Each of the three keys must return from the rank screen to the menu. Each pass also
        // checks the five rows of white text, 25 px apart from y 65.
        int[] keys = {SOFT_LEFT, SOFT_RIGHT, Play.key(Canvas.FIRE)};
        for (int k = 0; k < keys.length; k++) {
            Play.choose(2);
            Play.frame();
            assertEquals(Play.colourOf("/rank.png"), Play.pixel(30, 20));
            for (int i = 0; i < 5; i++)
                assertTrue(Play.near(0xffffff, 20, 65 + i * 25, 140, 12) > 20);
            Play.tap(keys[k]);
            assertEquals(GameCanvas.STAGE_MENU, game.getScreen());
        }
    }

    @Test
    public void job13HelpFormAndItsReturn() throws Exception {
        PlayScreen game = Play.game();
        Play.toMenu();
        Play.choose(3);
        Play.frame();
        Form help = game.helpForm;
        // The host switches the display on its own threads, so the test polls for the switch
        // instead of checking once.
        Play.await("the help form", () -> Play.midlet.display.getCurrent() == help);
        assertEquals("EgyptStorm", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Game instruction:"));
        // the host's left soft key carries the form's Return command
        Play.click("SOFT1");
        Play.await("the game again", () -> Play.midlet.display.getCurrent() == game);
        // A short wait lets the return finish before the screen is checked; afterwards the help
        // form is dropped.
        Thread.sleep(100);
        assertEquals(GameCanvas.STAGE_MENU, game.getScreen());
        assertEquals(null, game.helpForm);
    }

    @Test
    public void job14ExitStopsTheThreadAndEndsTheMidlet() throws Exception {
        PlayScreen game = Play.game();
        Play.toMenu();
        Play.highlight(4);
        // The frame thread is started again so that the test can check it stops when FIRE on Exit
        // ends the MIDlet.
        game.startThread();
        game.keyPressed(Play.key(Canvas.FIRE));
        Play.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Play.midlet);
        byte frame = GameCanvas.frameCount;
        Thread.sleep(400);
        // An unchanged frameCount after 400 ms shows that no frame ran after the exit.
        assertEquals(frame, GameCanvas.frameCount);
    }

    @Test
    public void job15HostPauseAndResume() throws Exception {
        PlayScreen game = Play.game();
        Play.newGame();
        EnemyUnit p = GameCanvas.player;
        MIDletAccess host = MIDletBridge.getMIDletAccess(Play.midlet);
        // startApp from the host starts the frames, and pauseApp must stop them: frameCount stays
        // the same for 400 ms. A second startApp runs frames again on the same canvas.
        host.startApp();
        Thread.sleep(300);
        host.pauseApp();
        Thread.sleep(200);
        byte frame = GameCanvas.frameCount;
        Thread.sleep(400);
        assertEquals(frame, GameCanvas.frameCount);
        host.startApp();
        Thread.sleep(400);
        assertTrue(frame != GameCanvas.frameCount);
        assertSame(game, Play.midlet.display.getCurrent());
        // Stopping the thread again lets the test drive the frames from here on.
        Play.stopFrameThread();
        // the host hid the canvas during play to show it again: the menu, with Continue
        assertEquals(GameCanvas.STAGE_MENU, game.getScreen());
        assertEquals(1, game.menuIndex);
        Play.tap(Play.key(Canvas.FIRE));
        assertEquals(GameCanvas.STAGE_GAME, game.getScreen());
        assertSame(p, GameCanvas.player);
    }
}
