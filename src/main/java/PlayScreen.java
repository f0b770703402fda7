/*
 * Runs the game's screens from one paint method, which dispatches on the current screen id and, in
 * every case, clears keysPressed afterwards. On the play screen each frame reads input and updates
 * bullets, enemies, player and items. It then draws background, items, enemies, player and bombs,
 * bullets and HUD in that order. The lists enemies, bullets, playerShots and items are fixed
 * arrays shared through GameCanvas, each paired with a count of non-null slots that every scan
 * uses to stop early, so a slot and its count always change together. A stage starts at the intro
 * screen, which raises backgroundIndex and calls resetStage to load the level map and its first
 * wave. updateEnemies then spawns from the wave table and moves to the next wave when the field
 * empties. After the last wave the player flies off toward the next stage or the win screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends GameCanvas {
    /**
     * Background offset in pixels, moved 2 left per frame and kept from 0 to 174 by
     * drawBackground.
     */
    int scrollX2;
    /**
     * Spawns made so far in the current wave. Spawning stops once this reaches totalSpawns.
     */
    byte spawnedCount;
    /**
     * Frames to wait before the current wave's first spawn, taken from entry 0 of its levelMap
     * row.
     */
    short spawnDelay;
    /**
     * One row per bomb sprite: pixel x, pixel y, index into bombSprites, and the step added to
     * both x and y each frame, so each sprite moves down and right.
     */
    int[][] slots;
    /**
     * Index of the current wave in levelMap. After the last wave it equals levelMap.length, which
     * starts the end-of-stage countdown.
     */
    byte waveIndex;
    /**
     * Per wave entry: frames until its next spawn, the interval that countdown is reloaded with,
     * and spawns made so far. Row 0 stays idle because entry 0 holds the wave's start delay.
     */
    byte[][] waveState;
    boolean spawning;
    /**
     * Number of entries in the current wave, entry 0 included, so spawn loops run from 1 to
     * waveCount - 1.
     */
    byte waveCount;
    /**
     * Sum of the spawn counts in entries 1 onward of the current wave.
     */
    byte totalSpawns;
    /**
     * Frames left after the last wave before the player is sent off. While it is above 0, state 5
     * in updatePlayer acts as a fly-in rather than an exit.
     */
    byte endTimer;
    AnimatedImage[] bulletSprites;
    AnimatedImage[] enemySprites;
    AnimatedImage[] itemSprites;
    AnimatedImage[] bombSprites;
    AnimatedImage burstSprite;
    AnimatedImage playerSprite;
    AnimatedImage superPlayerSprite;
    Image hpFrame;
    Image bombIcon;
    Image lifeIcon;

    public PlayScreen(GameMIDlet midlet) {
        super(midlet);
        this.enemySprites = new AnimatedImage[11];
        this.bulletSprites = new AnimatedImage[9];
        this.itemSprites = new AnimatedImage[6];
        this.bombSprites = new AnimatedImage[2];
        this.slots = new int[15][4];
        this.scrollX2 = 0;
        this.spawnDelay = 0;
        this.waveIndex = 0;
        this.spawning = true;
        this.waveState = null;
        this.spawnedCount = 0;
        this.totalSpawns = 0;
        this.waveCount = 0;
        this.endTimer = 30;
    }

    private void drawBackground(Graphics g) {
        // Example: from 0 the offset drops to -2 and wraps to 174. Anchor 20 is TOP|LEFT and 24 is
        // TOP|RIGHT, so one copy starts and the other ends at scrollX2, covering the 176-pixel
        // width when the image is that wide.
        this.scrollX2 -= 2;
        if (this.scrollX2 < 0) {
            this.scrollX2 += 176;
        }
        g.drawImage(this.bgImage, this.scrollX2, 0, 20);
        g.drawImage(this.bgImage, this.scrollX2, 0, 24);
    }

    /**
     * Explosion for frames 8 to 10. Four bursts are drawn at the given pixel offsets, each one
     * animation frame behind the previous, so they don't flash together. burstFrame also drives
     * the blink, and at 50 frames state 0 ends the sequence.
     */
    private void drawBossExplosion(Graphics g, int[][] offsets, EnemyUnit enemy) {
        // the enemy sprite blinks while the bursts play around it
        if (enemy.burstFrame % 2 == 0) {
            enemy.render(g, this.enemySprites[enemy.frame]);
        }

        // Offsets are in pixels and are added after x and y are reduced from hundredths.
        for(int i = 0; i < offsets.length; ++i) {
            // Example: with burstFrame 5 and a six-frame burst, the four bursts show frames 5, 0,
            // 1 and 2.
            this.burstSprite.drawFrame((enemy.burstFrame + i) % this.burstSprite.frames,
                    g, enemy.x / 100 + offsets[i][0], enemy.y / 100 + offsets[i][1]);
        }

        ++enemy.burstFrame;
        // Fifty paints make the sequence length. State 0 lets updateEnemies remove the unit on its
        // next pass.
        if (enemy.burstFrame == 50) {
            enemy.state = 0;
        }

    }

    /**
     * Each loop stops once it has seen as many live entries as its count. So playerShotCount and
     * bulletCount must equal the number of non-null slots, or later entries go undrawn.
     */
    private void drawBullets(Graphics g) {
        byte drawn = 0;

        int i;
        int j;
        for(j = 0; j < playerShots.length; ++j) {
            if (playerShots[j] != null) {
                playerShots[j].draw(g, this.bulletSprites[playerShots[j].frame]);
                ++drawn;
            }

            // The count check follows each slot, so with a count of 0 the loop stops after the
            // first slot.
            if (drawn >= playerShotCount) {
                break;
            }
        }

        drawn = 0;

        for(i = 0; i < bullets.length; ++i) {
            if (bullets[i] != null) {
                bullets[i].draw(g, this.bulletSprites[bullets[i].frame]);
                ++drawn;
            }

            if (drawn >= bulletCount) {
                break;
            }
        }

    }

    /**
     * Frames 8, 9 and 10 are the per-stage sprites loaded by loadBossSprite and get the
     * four-burst sequence. Any other unit plays one burst, one frame per paint, and ends when
     * every burst frame has been shown.
     */
    private void drawExplosion(Graphics g, EnemyUnit enemy) {
        switch(enemy.frame) {
        case 8:
            drawBossExplosion(g, new int[][]{{-13, -11}, {8, -8}, {-7, 8}, {10, 11}}, enemy);
            break;
        case 9:
            drawBossExplosion(g, new int[][]{{-2, -15}, {2, 0}, {-9, 15}, {3, 19}}, enemy);
            break;
        case 10:
            drawBossExplosion(g, new int[][]{{-13, -11}, {8, -8}, {-7, 8}, {10, 11}}, enemy);
            break;
        default:
            // The current burstFrame is drawn before it is raised, and reaching the frame total
            // sets state 0. For the player, that state starts the death countdown in updatePlayer.
            this.burstSprite.drawFrame(enemy.burstFrame, g, enemy.x / 100, enemy.y / 100);
            ++enemy.burstFrame;
            if (enemy.burstFrame == this.burstSprite.frames) {
                enemy.state = 0;
            }
        }

    }

    /**
     * Screen 6 only scrolls the background; nothing is updated.
     */
    private void drawBackgroundOnly(Graphics g) {
        this.drawBackground(g);
    }

    private void drawEnemies(Graphics g) {
        byte drawn = 0;

        for(int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                // State 6 marks a unit that is exploding, so it is drawn from the burst sequence
                // instead of its sprite.
                if (enemies[i].state == 6) {
                    this.drawExplosion(g, enemies[i]);
                } else {
                    enemies[i].render(g, this.enemySprites[enemies[i].frame]);
                    // drawHurt also lowers cooldown, so an enemy's hurt timer only runs while the
                    // enemy is being drawn.
                    if (enemies[i].cooldown > 0) {
                        drawHurt(g, enemies[i]);
                    }
                }

                ++drawn;
            }

            if (drawn >= enemyCount) {
                break;
            }
        }

    }

    /**
     * flag counts paints from 10 down to 0. The picture loads on the first paint, and the prompt
     * and key check only appear once flag reaches 0.
     */
    private void drawGameOver(Graphics g) {
        if (super.flag == 10) {
            super.coverImage = loadImage("/gameover.png");
        }

        super.drawBackground(g, true);
        g.drawImage(super.coverImage, 88, 40, 17);
        // Beating the fifth entry of rankScores earns a place.
        if (score > super.rankScores[4]) {
            g.setColor(65280);
            g.drawString("Your score entered Rank", 88, 140, 17);
        } else {
            g.setColor(16776960);
            g.drawString("Your score does not enter Rank", 88, 140, 17);
        }

        if (super.flag == 0) {
            g.setColor(16711680);
            g.drawString(GameData.getText(11), 88, 170, 17);
            // Any key leaves. Resetting backgroundIndex, flag and coverImage readies the next game
            // and the next use of this screen.
            if (super.keysPressed != 0) {
                backgroundIndex = 0;
                if (score > super.rankScores[4]) {
                    // Name entry for a ranked score, otherwise the menu.
                    super.setScreen(STAGE_NAME);
                } else {
                    super.setScreen(STAGE_MENU);
                }

                super.menuIndex = 0;
                super.flag = 10;
                super.coverImage = null;
            }

        } else {
            --super.flag;
        }
    }

    /**
     * Input runs first, and a screen change there skips the frame. All updates run before any
     * drawing, and when updatePlayer changes screen nothing is drawn this frame.
     */
    private void drawPlaying(Graphics g) {
        if (!this.handleInput()) {
            this.updateBullets();
            this.updateEnemies();
            if (!this.updatePlayer()) {
                this.updateItems();
                this.drawBackground(g);
                this.drawItems(g);
                this.drawEnemies(g);
                this.drawPlayerAndBombs(g);
                this.drawBullets(g);
                this.drawHud(g);
            }
        }
    }

    /**
     * Plays hurtSprites[1] forward as cooldown falls: with 3 frames, cooldown 3, 2, 1 shows frames
     * 0, 1, 2. cooldown must start no higher than frames, as clearBullets ensures.
     */
    private static void drawHurt(Graphics g, EnemyUnit enemy) {
        hurtSprites[1].drawFrame(hurtSprites[1].frames - enemy.cooldown, g, enemy.x / 100, enemy.y / 100);
        --enemy.cooldown;
    }

    private void drawItems(Graphics g) {
        byte drawn = 0;

        for(int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                items[i].draw(g, this.itemSprites[items[i].frame]);
                ++drawn;
            }

            if (drawn >= itemCount) {
                break;
            }
        }

    }

    /**
     * One step loads per paint. loadStep is passed and then raised, so after step 3 the bar is 40
     * pixels wide, and it caps at 100 once loadStep passes 10. After step 12 sets initialized, the
     * next paint resets loadStep, creates the player and passes triggerShake the id 7, the stage
     * intro screen in paint.
     */
    private void drawLoading(Graphics g) {
        if (super.initialized) {
            super.loadStep = 0;
            this.initPlayer();
            super.flag = 10;
            super.triggerShake((byte)7);
        } else {
            this.loadSprites(super.loadStep++);
            super.drawBackground(g, false);
            g.setColor(16777215);
            g.fillRect(38, 100, super.loadStep > 10 ? 100 : super.loadStep * 10, 5);
        }
    }

    /**
     * On the first of ten paints the screen is blacked out and the stage picture is drawn once.
     * Its name uses backgroundIndex + 1, the value backgroundIndex takes when the countdown ends.
     */
    private void drawStageIntro(Graphics g) {
        if (super.flag == 10) {
            super.clearBgImage();
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            super.coverImage = loadImage("/stage" + (backgroundIndex + 1) + ".png");
            g.drawImage(super.coverImage, 88, 104, 3);
            super.coverImage = null;
        }

        --super.flag;
        if (super.flag == 0) {
            // From here on backgroundIndex is the one-based stage number used by getLevelMap,
            // loadBossSprite and the win check in updatePlayer.
            ++backgroundIndex;
            // resetStage must follow the increment, since it loads the level map and boss sprite
            // for the new value.
            this.resetStage();
            super.triggerShake(STAGE_GAME);
            super.flag = 10;
        }

    }

    /**
     * Soft key 1 returns to the menu with entry 1 selected, and soft key 2 resumes play. clearKeys
     * runs after both checks on every paint.
     */
    private void drawPause(Graphics g) {
        if (super.consumeKey(KEY_SOFT1_INDEX)) {
            super.setScreen(STAGE_MENU);
            super.menuIndex = 1;
        } else if (super.consumeKey(KEY_SOFT2_INDEX)) {
            super.setScreen(STAGE_GAME);
        }
        super.clearKeys();

        g.setColor(16777215);
        g.fillRect(50, 60, 76, 25);
        g.fillRect(0, 185, 176, 1);
        g.setColor(12303291);
        g.fillRect(0, 186, 176, 22);
        g.setColor(0);
        // PAUSE blinks by being drawn on even frameCount values only.
        if (frameCount % 2 == 0) {
            g.drawString("PAUSE", 88, 64, 17);
        }

        // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the labels in the bottom bar at the
        // two corners.
        g.drawString("Return", 0, 206, 36);
        g.drawString("Continue", 176, 206, 40);
    }

    private void drawPlayerAndBombs(Graphics g) {
        int i;
        // While a bomb runs, each sprite is drawn at its slot position and then stepped by
        // slots[i][3] on both axes, so the sprites sweep diagonally. bombTimer itself is lowered
        // in updatePlayer or clearBullets.
        if (bombTimer > 0) {
            g.setClip(0, 0, 176, 208);

            for(i = 0; i < this.slots.length; ++i) {
                this.bombSprites[this.slots[i][2]].drawAt(g, this.slots[i][0], this.slots[i][1]);
                this.slots[i][0] += this.slots[i][3];
                this.slots[i][1] += this.slots[i][3];
            }
        }

        if (player.state != 0) {
            // While cooldown runs, the player alternates between its two sprites each frame. A
            // player in state 6 with cooldown left is drawn as a sprite, and the explosion only
            // starts once cooldown reaches 0.
            if (player.cooldown == 0) {
                if (player.state == 6) {
                    this.drawExplosion(g, player);
                } else {
                    player.render(g, this.playerSprite);
                }
            } else if (player.cooldown % 2 == 0) {
                player.render(g, this.playerSprite);
            } else {
                player.render(g, this.superPlayerSprite);
            }
        }

    }

    private void drawHud(Graphics g) {
        // The HP bar is 3 px per point. hpBarWidth holds the previous bar width; the excess is
        // drawn in a second colour and shrinks 1 px per frame, so lost HP drains visibly.
        int hpWidth = player.pointCount * 3;
        g.setClip(0, 0, 176, 208);
        g.setColor(16711680);
        g.fillRect(6, 6, hpWidth, 5);
        g.setColor(16711680);
        // The score is drawn twice, one pixel apart, as a shadow. Anchor 40 is BOTTOM|RIGHT.
        g.drawString("" + score, 166, 204, 40);
        g.setColor(16776960);
        g.drawString("" + score, 165, 204, 40);
        if (hpBarWidth > hpWidth) {
            g.setColor(10357518);
            g.fillRect(6 + hpWidth, 6, hpBarWidth - hpWidth, 5);
            --hpBarWidth;
        }

        int i;
        // One bomb icon is drawn per bombCount, at most six, since the loop stops after index 5.
        for(i = 0; i < bombCount; ++i) {
            g.drawImage(this.bombIcon, 75 + i * 15, 0, 20);
            if (i >= 5) {
                break;
            }
        }

        // Draws lives - 1 icons, leaving out the life in play, so 5 lives show 4 icons.
        for(i = 0; i < lives - 1; ++i) {
            g.drawImage(this.lifeIcon, i * 24, 204, 36);
        }

        g.drawImage(this.hpFrame, 0, 0, 20);
    }

    /**
     * Same flow as drawGameOver, with the win picture.
     */
    private void drawWin(Graphics g) {
        if (super.flag == 10) {
            super.coverImage = loadImage("/win.png");
        }

        super.drawBackground(g, true);
        g.drawImage(super.coverImage, 88, 40, 17);
        if (score > super.rankScores[4]) {
            g.setColor(65280);
            g.drawString("Your score entered Rank", 88, 140, 17);
        } else {
            g.setColor(16776960);
            g.drawString("Your score does not enter Rank", 88, 140, 17);
        }

        if (super.flag == 0) {
            g.setColor(16711680);
            g.drawString(GameData.getText(11), 88, 170, 17);
            if (super.keysPressed != 0) {
                backgroundIndex = 0;
                if (score > super.rankScores[4]) {
                    super.setScreen(STAGE_NAME);
                } else {
                    super.setScreen(STAGE_MENU);
                }

                super.menuIndex = 0;
                super.flag = 10;
                super.coverImage = null;
            }

        } else {
            --super.flag;
        }
    }

    /**
     * Slot i takes a position from the band i*20 to (i+1)*20, measured along the top edge and then
     * down the left edge. Up to 130 it becomes x on the top row; beyond that it becomes y on the
     * left column. Example: 165 gives x 0, y 35. Even slots use bombSprites[0] and a step of 10 to
     * 15, odd slots bombSprites[1] and 15 to 20.
     */
    private void seedBombSprites() {
        for(int i = 0; i < this.slots.length; ++i) {
            int pos = randomRange(i * 20, (i + 1) * 20);
            this.slots[i][0] = pos > 130 ? 0 : pos;
            this.slots[i][1] = pos > 130 ? pos - 130 : 0;
            this.slots[i][2] = i % 2;
            if (this.slots[i][2] == 0) {
                this.slots[i][3] = randomRange(10, 15);
            } else {
                this.slots[i][3] = randomRange(15, 20);
            }
        }

    }

    /**
     * All three boss slots are cleared first, so only the current stage's sprite stays loaded.
     * Stages other than 1 to 3 leave all three null.
     */
    private void loadBossSprite() {
        this.enemySprites[8] = null;
        this.enemySprites[9] = null;
        this.enemySprites[10] = null;
        switch(backgroundIndex) {
        case 1:
            this.enemySprites[8] = new AnimatedImage("/enemy8.png", 2, 32, 22);
            break;
        case 2:
            this.enemySprites[9] = new AnimatedImage("/enemy9.png", 2, 23, 29);
            break;
        case 3:
            this.enemySprites[10] = new AnimatedImage("/enemy10.png", 2, 22, 22);
        }

    }

    private void resetScroll() {
        this.scrollX2 = 0;
    }

    /**
     * The player starts left of the screen at x -2000 in state 5 with cooldown 40. Since endTimer
     * is 15, updatePlayer moves it 500 per frame and switches it to state 4 once x passes 6000,
     * which takes 17 frames (-2000 + 17 × 500 = 6500).
     */
    private void resetStage() {
        player.cooldown = 40;
        player.x = -2000;
        player.y = 8000;
        bossActive = false;
        itemCount = 0;
        enemyCount = 0;
        bulletCount = 0;
        playerShotCount = 0;
        this.waveIndex = 0;
        this.endTimer = 15;
        player.state = 5;
        bombTimer = 0;

        // Each list and its count are cleared together, keeping each count equal to its non-null
        // slots.
        int i;
        for(i = 0; i < enemies.length; ++i) {
            enemies[i] = null;
        }

        for(i = 0; i < bullets.length; ++i) {
            bullets[i] = null;
        }

        for(i = 0; i < playerShots.length; ++i) {
            playerShots[i] = null;
        }

        for(i = 0; i < items.length; ++i) {
            items[i] = null;
        }

        levelMap = GameData.getLevelMap(backgroundIndex);

        // waveState is sized by the longest wave so that loadWave can index any entry of any wave
        // in this stage.
        byte maxLength = 0;

        for(i = 0; i < levelMap.length; ++i) {
            if (levelMap[i].length > maxLength) {
                maxLength = (byte)levelMap[i].length;
            }
        }

        this.waveState = new byte[maxLength][3];
        // waveState must exist before loadWave fills its rows.
        this.loadWave(this.waveIndex);
        this.resetScroll();
        this.loadBossSprite();
    }

    /**
     * Each levelMap row holds the start delay in entry 0. Entries 1 onward hold a value passed to
     * getSpawnInterval and spawnEnemy, a spawn count, a second spawnEnemy argument and,
     * optionally, an initial delay in tens of frames. Example: counts of 3 and 2 give totalSpawns
     * 5.
     */
    private void loadWave(byte index) {
        this.spawning = true;
        this.spawnedCount = 0;
        this.waveCount = (byte)levelMap[index].length;
        this.totalSpawns = 0;

        byte entry;
        for(entry = 1; entry < this.waveCount; ++entry) {
            this.totalSpawns += levelMap[index][entry][1];
        }

        this.spawnDelay = levelMap[index][0][0];

        for(entry = 1; entry < this.waveCount; ++entry) {
            if (levelMap[index][entry].length == 4) {
                // A fourth value of 2 holds the entry back 20 frames once the start delay is over,
                // and it spawns on the 21st.
                this.waveState[entry][0] = (byte)(levelMap[index][entry][3] * 10);
            } else {
                this.waveState[entry][0] = 0;
            }

            this.waveState[entry][1] = getSpawnInterval(levelMap[index][entry][0]);
            // Rows are rewritten for every entry of the new wave, so counts from the previous wave
            // never carry over.
            this.waveState[entry][2] = 0;
        }

    }

    /**
     * Steps 1, 3, 5 and 8 to 11 load nothing, but the bar still moves one notch on those paints.
     * Step 12 ends the load.
     */
    private void loadSprites(int step) {
        switch(step) {
        case 0:
            this.playerSprite = new AnimatedImage("/player.png", 3, 29, 14);
            this.superPlayerSprite = new AnimatedImage("/superplayer.png", 3, 29, 14);
            break;
        case 1:
        case 3:
        case 5:
        case 8:
        default:
            break;
        case 2:
            this.enemySprites[0] = new AnimatedImage("/enemy0.png", 2, 19, 17);
            this.enemySprites[1] = new AnimatedImage("/enemy1.png", 2, 10, 15);
            this.enemySprites[2] = new AnimatedImage("/enemy2.png", 3, 14, 17);
            this.enemySprites[3] = new AnimatedImage("/enemy3.png", 2, 16, 9);
            this.enemySprites[4] = new AnimatedImage("/enemy4.png", 2, 10, 16);
            this.enemySprites[5] = new AnimatedImage("/enemy5.png", 2, 10, 15);
            this.enemySprites[6] = new AnimatedImage("/enemy6.png", 2, 10, 25);
            this.enemySprites[7] = new AnimatedImage("/enemy7.png", 2, 10, 25);
            break;
        case 4:
            this.bulletSprites[0] = new AnimatedImage("/playerbullet1.png", 3, 22, 5);
            this.bulletSprites[1] = new AnimatedImage("/playerbullet2.png", 3, 33, 8);
            this.bulletSprites[2] = new AnimatedImage("/playerbullet3.png", 3, 45, 11);
            this.bulletSprites[3] = new AnimatedImage("/playerbullet4.png", 3, 51, 14);
            this.bulletSprites[4] = new AnimatedImage("/enemybullet1.png", 2, 3, 3);
            this.bulletSprites[5] = new AnimatedImage("/enemybullet2.png", 2, 3, 3);
            this.bulletSprites[6] = new AnimatedImage("/enemybullet3.png", 2, 4, 4);
            this.bulletSprites[7] = new AnimatedImage("/enemybullet4.png", 4, 7, 7);
            this.bulletSprites[8] = new AnimatedImage("/enemybullet5.png", 4, 5, 5);
            break;
        case 6:
            this.itemSprites[0] = new AnimatedImage("/addhp.png", 4, 9, 10);
            this.itemSprites[1] = new AnimatedImage("/addbomb.png", 2, 8, 12);
            this.itemSprites[2] = new AnimatedImage("/lvup.png", 4, 9, 9);
            this.itemSprites[3] = new AnimatedImage("/addscore1.png", 2, 5, 9);
            this.itemSprites[4] = new AnimatedImage("/addscore2.png", 2, 5, 9);
            this.itemSprites[5] = new AnimatedImage("/addscore3.png", 2, 5, 9);
            break;
        case 7:
            this.burstSprite = new AnimatedImage("/burst.png", 6, 22, 22);
            hurtSprites[0] = new AnimatedImage("/hurt0.png", 4, 15, 15);
            hurtSprites[1] = new AnimatedImage("/hurt1.png", 3, 9, 9);
            this.bombSprites[0] = new AnimatedImage("/bomb0.png", 2, 0, 0);
            this.bombSprites[1] = new AnimatedImage("/bomb1.png", 2, 0, 0);
            this.hpFrame = loadImage("/hpframe.png");
            this.bombIcon = loadImage("/havebomb.png");
            this.lifeIcon = loadImage("/life.png");
            break;
        case 12:
            super.initialized = true;
        }

    }

    /**
     * backgroundIndex is set one below the chosen level because drawStageIntro raises it before
     * the stage loads.
     */
    private void initPlayer() {
        super.confirmed = true;
        player = new EnemyUnit(-20, 80);
        lives = 5;
        score = 0;
        backgroundIndex = (byte)(GameData.currentLevel - 1);
    }

    /**
     * Returns true only when the play screen is left. Bomb key 9 works only while the player is
     * controllable, no bomb is running and bombCount is above 0.
     */
    private boolean handleInput() {
        if (super.keysPressed == 0) {
            return false;
        } else {
            // handled reports only screen changes. Firing a bomb keeps the frame running.
            boolean handled = false;
            if (super.consumeKeyBoth(KEY_SOFT1_INDEX)) {
                super.setScreen(STAGE_MENU);
                super.menuIndex = 1;
                handled = true;
            } else if (super.consumeKeyBoth(KEY_SOFT2_INDEX)) {
                super.setScreen((byte)17);
                handled = true;
            } else if (player.state == 4 && super.consumeKeyBoth((byte)9)
                    && bombTimer == 0 && bombCount > 0) {
                // The bomb lasts 10 frames, and seeding here gives drawPlayerAndBombs fresh
                // positions from its first frame.
                bombTimer = 10;
                this.seedBombSprites();
                --bombCount;
            }

            return handled;
        }
    }

    /**
     * Any exception ends that paint silently. finally still clears keysPressed, so each press is
     * offered to one paint only.
     */
    public final void paint(Graphics g) {
        try {
            g.setClip(0, 0, 176, 208);
            g.setFont(super.font);
            switch(super.getScreen()) {
            case 2: {
                this.drawLoading(g);
                break;
            }
            case 3: {
                super.drawLogo(g);
                break;
            }
            case 4: {
                super.drawMenu(g);
                break;
            }
            case 5: {
                this.drawPlaying(g);
                break;
            }
            case 6: {
                this.drawBackgroundOnly(g);
                break;
            }
            case 7: {
                this.drawStageIntro(g);
                break;
            }
            case 8: {
                super.showHelp();
                break;
            }
            case 11: {
                super.drawCover(g);
                break;
            }
            case 12: {
                this.drawWin(g);
                break;
            }
            case 13: {
                super.drawShake(g);
                break;
            }
            case 14: {
                super.drawRank(g);
                break;
            }
            case 15: {
                super.drawNameEntry(g);
                break;
            }
            case 16: {
                this.drawGameOver(g);
                break;
            }
            case 17: {
                this.drawPause(g);
            }
            }
        } catch (Exception e) {
            return;
        } finally {
            super.keysPressed = 0;
        }

    }

    /**
     * Each removal lowers playerShotCount or bulletCount along with the slot, keeping the early
     * exit in step with the live entries.
     */
    private static void updateBullets() {
        byte alive = 0;

        int i;
        for(i = 0; i < playerShots.length; ++i) {
            if (playerShots[i] != null) {
                playerShots[i].update();
                if (playerShots[i].state == 0) {
                    // Nulling the slot and lowering the count together keeps the scan limit
                    // correct for the other loops this frame.
                    playerShots[i] = null;
                    --playerShotCount;
                } else {
                    ++alive;
                }
            }

            if (alive >= playerShotCount) {
                break;
            }
        }

        alive = 0;

        for(i = 0; i < bullets.length; ++i) {
            if (bullets[i] != null) {
                bullets[i].update();
                if (bullets[i].state == 0) {
                    bullets[i] = null;
                    --bulletCount;
                } else {
                    ++alive;
                }
            }

            if (alive >= bulletCount) {
                break;
            }
        }

    }

    private void updateEnemies() {
        byte alive = 0;

        int i;
        for(i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                enemies[i].updateUnit();
                if (enemies[i].state == 0) {
                    enemies[i] = null;
                    --enemyCount;
                    // The next wave loads only when the last enemy goes and the wave has finished
                    // spawning. After the last wave, waveIndex equals levelMap.length and nothing
                    // loads, which starts the countdown below.
                    if (enemyCount == 0 && !this.spawning) {
                        ++this.waveIndex;
                        if (this.waveIndex < levelMap.length) {
                            this.loadWave(this.waveIndex);
                        }
                    }
                } else {
                    ++alive;
                }
            }

            if (alive >= enemyCount) {
                break;
            }
        }

        if (this.spawning) {
            // Each entry whose countdown is 0 spawns if it has spawns left and reloads its
            // countdown from the interval; otherwise the countdown falls by one. With interval 3
            // an entry spawns every fourth frame: it reloads to 3, then counts 2, 1, 0, then
            // spawns.
            if (this.spawnDelay == 0) {
                for(i = 1; i < this.waveCount; ++i) {
                    if (this.waveState[i][0] == 0) {
                        if (this.waveState[i][2] < levelMap[this.waveIndex][i][1]) {
                            this.waveState[i][0] = this.waveState[i][1];
                            this.waveState[i][2]++;
                            ++this.spawnedCount;
                            spawnEnemy(levelMap[this.waveIndex][i][0],
                                    levelMap[this.waveIndex][i][2]);
                        }
                    } else {
                        this.waveState[i][0]--;
                    }
                }

                // Ending the spawning lets the wave-advance check above fire once the field is
                // empty.
                if (this.spawnedCount >= this.totalSpawns) {
                    this.spawning = false;
                }
            } else {
                --this.spawnDelay;
            }
        }

        // after the last wave the player flies off once the end timer runs out
        if (this.waveIndex == levelMap.length) {
            if (this.endTimer == 0) {
                if (player.state == 4) {
                    player.state = 5;
                }
            } else {
                --this.endTimer;
            }
        }

    }

    private static void updateItems() {
        byte alive = 0;

        for(int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                items[i].update();
                if (items[i].state == 0) {
                    items[i] = null;
                    // The count drops with the slot, as in updateBullets.
                    --itemCount;
                } else {
                    ++alive;
                }
            }

            if (alive >= itemCount) {
                break;
            }
        }

    }

    /**
     * Returns true when the game leaves the play screen. shotCooldown counts down to the next
     * shot and is reloaded from shotInterval after each shot.
     */
    private boolean updatePlayer() {
        boolean screenChanged = false;
        // Both timers stop at 0.
        if (shotCooldown > 0) {
            --shotCooldown;
        }

        if (player.cooldown > 0) {
            --player.cooldown;
        }

        switch(player.state) {
        case 0:
            // State 0 is dead, and deathDelay counts the delay before a life is taken. Losing the
            // last life leads to screen 16, game over.
            --deathDelay;
            if (deathDelay == 0) {
                --lives;
                // Game over on the last life. Otherwise a new player is created at (-20, 80).
                if (lives == 0) {
                    super.triggerShake(STAGE_GAME_OVER);
                    super.menuIndex = 0;
                    screenChanged = true;
                } else {
                    player = null;
                    player = new EnemyUnit(-20, 80);
                }
            }
            break;
        case 4:
            // Up wins over down and left over right, and player.velX is the step on both axes. A
            // move is only made while y is above 3500 or below 17300, and x above 1000 or below
            // 16600.
            if (super.consumeKey(KEY_UP_INDEX)) {
                if (player.y > 3500) {
                    player.y -= player.velX;
                }
            } else if (super.consumeKey(KEY_DOWN_INDEX) && player.y < 17300) {
                player.y += player.velX;
            }

            if (super.consumeKey(KEY_LEFT_INDEX)) {
                if (player.x > 1000) {
                    player.x -= player.velX;
                }
            } else if (super.consumeKey(KEY_RIGHT_INDEX) && player.x < 16600) {
                player.x += player.velX;
            }

            // Fires automatically. With shotInterval 3 a shot leaves every third frame, since the
            // countdown is lowered at the top of each call.
            if (shotCooldown <= 0) {
                player.fireStraight();
                shotCooldown = shotInterval;
            }

            // While a bomb runs, clearBullets is called each frame: it damages enemies, clears
            // enemy bullets and lowers bombTimer.
            if (bombTimer > 0) {
                clearBullets();
            }
            break;
        case 5:
            // In state 5 bombTimer is run down here, as clearBullets is only called in state 4.
            if (bombTimer > 0) {
                --bombTimer;
            }

            if (bossActive) {
                bossActive = false;
            }

            // The player moves right 500 per frame. Once endTimer is 0, passing 19600 leaves the
            // stage: screen 7 starts the next level, or the win screen follows the last one.
            player.x += 500;
            if (this.endTimer == 0) {
                if (player.x > 19600) {
                    super.triggerShake(backgroundIndex < GameData.levelCount ? 7 : STAGE_WIN);
                    screenChanged = true;
                }
            } else if (player.x > 6000) {
                player.state = 4;
            }
        }

        return screenChanged;
    }

    /**
     * Runs one frame of a bomb. It lowers bombTimer and deals 5 damage to each enemy in state 1,
     * starting its hurt animation unless one is playing. Then it drops every entry of bullets and
     * zeroes bulletCount to match.
     */
    private static void clearBullets() {
        --bombTimer;

        byte counted = 0;

        int i;
        for(i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                if (enemies[i].state == 1) {
                    damageEnemy(enemies[i], (byte)5);
                    if (enemies[i].cooldown == 0) {
                        // Setting cooldown to the frame count makes drawHurt start at frame 0,
                        // since frames - cooldown = 0.
                        enemies[i].cooldown = hurtSprites[1].frames;
                    }
                }

                ++counted;
            }

            if (counted >= enemyCount) {
                break;
            }
        }

        counted = 0;
        for(i = 0; i < bullets.length; ++i) {
            if (bullets[i] != null) {
                bullets[i] = null;
                ++counted;
            }

            if (counted >= bulletCount) {
                break;
            }
        }

        // The scan stops once bulletCount entries are cleared, and zeroing the count afterwards
        // matches the now empty list.
        bulletCount = 0;
    }
}
