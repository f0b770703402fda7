/*
 * Moves, fires and collides one sprite each update, with positions and speeds kept in hundredths
 * of a pixel. Both constructors call loadUnitData, which reads the size, speed, kind, point count,
 * muzzle offsets and shot types for the current frame value. The first constructor then places the
 * unit by its kind, while the second resets GameCanvas shot, bomb and health-bar settings and
 * fills GameCanvas.playerShots through fireStraight. updateUnit picks a movement and firing
 * pattern from moveType and then calls attackPlayer, so contact damage is checked after the move.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyUnit extends Sprite {

    /**
     * Shot parameters loaded from getPatterns(frame); the spawn methods read entry 0, and
     * applyShotLevel rewrites entry 0.
     */
    WaveEntry[] shotTypes;
    /**
     * shots counts down from maxShots as the simple movers fire, so it caps their shots over the
     * unit's lifetime.
     */
    public byte maxShots, shots, cooldown, moveType, burstFrame;
    public int health;
    /**
     * Muzzle offsets in hundredths of a pixel, paired by index; the spawn methods read index 0.
     */
    public short[] xOffsets, yOffsets;
    public short pointCount, tick;

    public EnemyUnit(int enemyKind, byte enemySide) {
        tick = 0;
        moveType = (byte)enemyKind;
        frame = enemySide;
        state = 1;
        // frame must already be set here, because loadUnitData uses it as the table key.
        loadUnitData();
        // Runs after loadUnitData because pointCount and maxShots are only valid once the table is
        // read.
        health = pointCount * 10;
        shots = maxShots;
        switch(enemyKind) {
            case 0:
            case 1:
            case -1:
                // Simple movers start at x 196 pixels and a random y of 40 to 158 pixels.
                x = 19600;
                y = GameCanvas.randomRange(40, 158) * 100;
                // Units below y 104 pixels get an upward or zero vertical speed, others a downward
                // or zero one; for y 15000, velY falls between -300 and 0.
                if(y > 10400) {
                    velY = (short)GameCanvas.randomRange(-300, 0);
                } else {
                    velY = (short)GameCanvas.randomRange(0, 300);
                }
                break;
            case 23:
                // A negative tick marks an entry phase; updateUnit slides the unit left until tick
                // reaches 0.
                tick = -20;
                x = 19600;
                y = 10400;
                break;
            case 21:
                tick = -20;
                x = 17600 + halfWidth;
                y = 16500;
                break;
            case 22:
                tick = -20;
                x = 17600 + halfWidth;
                y = 10400;
                break;
            case 5:
                // Needs GameCanvas.enemies[0] to be non-null, since the new unit spawns at that
                // enemy's position.
                x = GameCanvas.enemies[0].x;
                y = GameCanvas.enemies[0].y;
                velX = -300;
                velY = (short)GameCanvas.randomRange(-200, 200);
                break;
            case 10:
                x = 14600;
                y = 20800;
                break;
        }
    }

    public EnemyUnit(int pixelX, int pixelY) {
        // Pixel arguments are scaled to the hundredths used by every position field.
        x = pixelX * 100;
        y = pixelY * 100;
        frame = 100;
        // shotLevel is reset before applyShotLevel runs, so this unit always starts with the level
        // 0 shot parameters.
        GameCanvas.shotLevel = 0;
        loadUnitData();
        state = 5;
        // The bar is three pixels per point, while the first constructor gives enemies ten health
        // per point.
        GameCanvas.hpBarWidth = (byte)(pointCount * 3);
        GameCanvas.bombCount = 5;
        GameCanvas.deathDelay = 20;
        cooldown = 40;
        GameCanvas.shotCooldown = 0;
        GameCanvas.shotInterval = 4;
        applyShotLevel();
    }

    private int spawnShot(int xIndex, int angle, int startIndex) {
        int i;
        // Returns the slot it filled, or playerShots.length when every slot is taken, so chained
        // calls stop spawning once the array is full.
        for(i = startIndex; i < GameCanvas.playerShots.length; i++) {
            if(GameCanvas.playerShots[i] == null) {
                GameCanvas.playerShots[i] = new Bullet(
                                              x + xOffsets[xIndex] + getShotOffset(shotTypes[0].frame),
                                              y + yOffsets[xIndex],
                                              shotTypes[0].frame, shotTypes[0].kind, shotTypes[0].speed,
                                              angle, true);
                GameCanvas.playerShotCount++;
                break;
            }
        }
        return i;
    }

    /**
     * Each spawnAt call starts its search at the slot the previous call returned. Once the bullet
     * array is full, each later call returns its length at once.
     */
    private void fireSpread(int[] angles) {
        int i = 0;
        if(angles != null) {
            for(int j = 0; j < angles.length; j++) {
                i = spawnAt(angles[j], i);
            }
        } else {
            // eight shots in 45-degree steps
            spawnAt(315, spawnAt(270, spawnAt(225, spawnAt(180, spawnAt(135, spawnAt(90,
                         spawnAt(45, spawnAt(0, 0))))))));
        }
    }

    /**
     * Same slot search as spawnShot, but it writes to GameCanvas.bullets, uses the given shot
     * type, and subtracts the shot offset instead of adding it.
     */
    private int spawnEnemyShot(int xIndex, int typeIndex, int angle, int startIndex) {
        int i;
        for(i = startIndex; i < GameCanvas.bullets.length; i++) {
            if(GameCanvas.bullets[i] == null) {
                GameCanvas.bullets[i] = new Bullet(
                                              x + xOffsets[xIndex]
                                                  - getShotOffset(shotTypes[typeIndex].frame),
                                              y + yOffsets[xIndex],
                                              shotTypes[typeIndex].frame, shotTypes[typeIndex].kind,
                                              shotTypes[typeIndex].speed, angle, false);
                GameCanvas.bulletCount++;
                break;
            }
        }
        return i;
    }

    private int spawnAt(int angle, int startIndex) {
        return spawnEnemyShot(0, 0, angle, startIndex);
    }

    private int spawnFirst(int angle) {
        return spawnEnemyShot(0, 0, angle, 0);
    }

    /**
     * With add false, base 330, delta 15 and fromTick 140, tick 150 gives 330 - 10 * 15 = 180.
     */
    private void fireAngled(int base, boolean add, int deltaPerTick, int fromTick) {
        int angle;
        if(add) {
            // The angle changes linearly with elapsed ticks. With base 30, delta 15 and fromTick
            // 120, tick 138 gives 30 + 18 * 15 = 300.
            angle = (tick - fromTick) * deltaPerTick + base;
        } else {
            angle = base - (tick - fromTick) * deltaPerTick;
        }
        spawnFirst(angle);
    }

    public final void fireStraight() {
        spawnShot(0, 0, 0);
    }

    public final void raiseShotLevel() {
        // Capped at 3 because applyShotLevel only handles levels 0 to 3.
        if(GameCanvas.shotLevel < 3) {
            GameCanvas.shotLevel++;
            applyShotLevel();
        }
    }

    public final void render(Graphics g, AnimatedImage image) {
        // Converts hundredths back to whole pixels for drawing.
        image.drawAt(g, x / 100, y / 100);
    }

    private void applyShotLevel() {
        // Levels outside 0 to 3 leave the current shot parameters unchanged.
        switch(GameCanvas.shotLevel) {
            case 0:
                shotTypes[0].frame = 0;
                shotTypes[0].kind = 10;
                shotTypes[0].speed = 1200;
                break;
            case 1:
                shotTypes[0].frame = 1;
                shotTypes[0].kind = 13;
                shotTypes[0].speed = 1300;
                break;
            case 2:
                shotTypes[0].frame = 2;
                shotTypes[0].kind = 16;
                shotTypes[0].speed = 1500;
                break;
            case 3:
                shotTypes[0].frame = 3;
                shotTypes[0].kind = 20;
                shotTypes[0].speed = 1600;
                break;
        }
    }

    private void attackPlayer() {
        if(state != 1) {
            return;
        }
        // No contact is checked while the player's state is 0 or 6.
        if(GameCanvas.player.state == 0 || GameCanvas.player.state == 6) {
            return;
        }
        if(overlaps(GameCanvas.player)) {
            // The player is only hurt when its own cooldown has run out, and the damage uses this
            // unit's kind.
            if(GameCanvas.player.cooldown == 0) {
                GameCanvas.damagePlayer(kind);
            }
            // While a bomb timer runs, the unit takes no contact damage. Its cooldown is only
            // restarted when it is already zero.
            if(GameCanvas.bombTimer == 0) {
                GameCanvas.damageEnemy(this, GameCanvas.player.kind);
                if(cooldown == 0) {
                    cooldown = GameCanvas.hurtSprites[1].frames;
                }
            }
        }
    }

    private void loadUnitData() {
        try {
            // A frame 4 unit gets no shots, so the random firing in updateUnit never runs for it.
            if(frame == 4) {
                maxShots = 0;
            } else {
                maxShots = 1;
            }
            burstFrame = 0;
            // Table layout: half width, half height, x speed, y speed, kind, point count, then x,y
            // offset pairs in pixels.
            int[] data = getLevelData(frame);
            halfWidth = (short)(data[0] * 100);
            halfHeight = (short)(data[1] * 100);
            velX = (short)(data[2] * 100);
            velY = (short)(data[3] * 100);
            kind = (byte)data[4];
            pointCount = (short)data[5];
            // A trailing unpaired value is dropped; a table of 11 values gives 2 offset pairs.
            int dataLength = (data.length - 6) / 2;
            xOffsets = new short[dataLength];
            yOffsets = new short[dataLength];
            for(int i = 0; i < dataLength; i++) {
                xOffsets[i] = (short)(data[6 + i * 2] * 100);
                yOffsets[i] = (short)(data[7 + i * 2] * 100);
            }
            loadShotTypes();
        } catch(Exception e) {
            System.out.println("Load unit data error.");
        }
    }

    private void loadShotTypes() {
        byte[][] patterns = getPatterns(frame);
        shotTypes = new WaveEntry[patterns.length];
        for(int index = 0; index < patterns.length; index++) {
            shotTypes[index] = new WaveEntry(patterns[index][0],
                                             patterns[index][1],
                                             patterns[index][2]);
        }
    }

    public final void updateUnit() {
        if(state == 6 || state == 0) {
            return;
        }
        switch(moveType) {
            case 0:
            case 1:
            case -1:
                // velX is subtracted here but added in case 5, so the same sign moves the two
                // kinds opposite ways.
                x -= velX;
                y += velY;
                // About one tick in ten fires while shots remain. shots starts at maxShots, so a
                // unit with frame 4 never fires here.
                if(GameCanvas.nextRandom() % 10 == 0 && shots > 0) {
                    spawnFirst(moveType == 0 ? 180 : -1);
                    shots--;
                }
                // State 0 makes later updateUnit calls return at once.
                if(isOutsideEdges(7)) {
                    state = 0;
                }
                tick++;
                break;
            case 5:
                x += velX;
                y += velY;
                if(GameCanvas.nextRandom() % 9 == 0 && shots > 0) {
                    spawnFirst(-1);
                    shots--;
                }
                if(isOutOfBounds()) {
                    state = 0;
                }
                break;
            case 10:
            case 23:
                if(tick < 0) {
                    // Only kind 23 starts with a negative tick. Over 20 ticks it moves 60 pixels,
                    // while kind 10 starts tracking at once.
                    x -= 300;
                } else {
                    // Every 10 ticks the vertical speed is re-aimed toward the player's y at 2
                    // pixels per tick.
                    if(tick % 10 == 0) {
                        if(y < GameCanvas.player.y) {
                            velY = 200;
                        } else {
                            velY = -200;
                        }
                    }
                    y += velY;
                    if(tick % 12 == 0) {
                        switch(frame) {
                            case 6:
                                spawnFirst(-1);
                                break;
                            case 7:
                                fireSpread(new int[] {
                                               180,
                                               225,
                                               135
                                           });
                                break;
                        }
                    }
                }
                tick++;
                // Wrapping at 120 keeps the 12-tick firing rhythm. The entry phase never repeats,
                // because tick never goes negative again.
                if(tick == 120) {
                    tick = 0;
                }
                break;
            case 21:
            case 22:
                if(tick < 0) {
                    x -= 300;
                } else if(tick < 120) {
                    if(tick % 10 == 0) {
                        if(y < GameCanvas.player.y) {
                            velY = 200;
                        } else {
                            velY = -200;
                        }
                    }
                    y += velY;
                    if(tick % 12 == 0) {
                        // Two of the four outcomes spawn a kind 5 unit, which appears at the
                        // position of GameCanvas.enemies[0].
                        switch(GameCanvas.nextRandom() % 4) {
                            case 0:
                                spawnFirst(-1);
                                break;
                            case 1:
                                fireSpread(new int[] {
                                               180,
                                               120,
                                               240,
                                               210,
                                               150
                                           });
                                break;
                            case 2:
                            case 3:
                                switch(frame) {
                                    case 8:
                                        GameCanvas.spawnEnemy(5, (byte)2);
                                        break;
                                    case 9:
                                        GameCanvas.spawnEnemy(5, (byte)1);
                                        break;
                                    case 10:
                                        GameCanvas.spawnEnemy(5, (byte)3);
                                        break;
                                }
                                break;
                        }
                    }
                } else if(tick >= 120 && tick < 140) {
                    x -= 500;
                    // Firing on even ticks gives ten shots per dash; the angle grows from 30 to
                    // 300 in steps of 30.
                    if(tick % 2 == 0) {
                        fireAngled(30, true, 15, 120);
                    }
                } else if(tick >= 140 && tick < 160) {
                    x += 500;
                    if(tick % 2 == 0) {
                        fireAngled(330, false, 15, 140);
                    }
                }
                tick++;
                if(tick == 170) {
                    tick = 0;
                }
                break;
        }
        // Runs after the move, so collision uses this tick's new position.
        attackPlayer();
    }
}
