/*
 * Moves one projectile per update by velX and velY, checks it against enemies or the player, and
 * draws it. Its states run 1 (flying), 2 (impact) and 0 (finished). update only acts in state 1,
 * draw advances state 2 to 0, and the owning list drops entries that reach 0. The constructor
 * fixes the hit box from frame and the velocity from an angle and speed, or aims at
 * GameCanvas.player when the angle is -1. A hit reports damage through GameCanvas.damageEnemy or
 * GameCanvas.damagePlayer with the bullet's kind.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A shot that moves in hundredths of a pixel. frame picks the sprite and hit box; frames 0 to 3
 * use impact animation hurtSprites[0], the rest hurtSprites[1]. The player's shots test against
 * enemies, the others against the player.
 */
public final class Bullet extends Sprite {
    public byte hurtIndex;
    public byte impactFrame = 0;
    public boolean playerShot;

    public Bullet(int x, int y, byte frame, byte kind, int speed, int angle, boolean playerShot) {
        // Frames 4 to 8 keep this 1. A frame above 8 matches no case and also keeps whatever half
        // sizes Sprite starts with.
        this.hurtIndex = 1;
        this.x = x;
        this.y = y;
        this.playerShot = playerShot;
        this.state = 1;
        this.setVelocity(angle, speed);
        this.kind = kind;
        this.frame = frame;
        switch(frame) {
        case 0:
            this.halfWidth = 600;
            this.halfHeight = 400;
            this.hurtIndex = 0;
            break;
        case 1:
            this.halfWidth = 900;
            this.halfHeight = 700;
            this.hurtIndex = 0;
            break;
        case 2:
            this.halfWidth = 1000;
            this.halfHeight = 900;
            this.hurtIndex = 0;
            break;
        case 3:
            this.halfWidth = 1400;
            this.halfHeight = 1100;
            this.hurtIndex = 0;
            break;
        case 4:
        case 5:
            this.halfWidth = 300;
            this.halfHeight = 300;
            break;
        case 6:
        case 8:
            this.halfWidth = 400;
            this.halfHeight = 400;
            break;
        case 7:
            this.halfWidth = 500;
            this.halfHeight = 500;
        }

    }

    public final void draw(Graphics g, AnimatedImage image) {
        switch(this.state) {
        case 1:
            image.drawAt(g, this.x / 100, this.y / 100);
            break;
        // State 2 plays the impact animation once from impactFrame, then state 0 lets the owner
        // remove the bullet.
        case 2:
            // impactFrame is drawn and then advanced. With a four-frame animation, frames 0 to 3
            // show over four paints and state 0 follows the last.
            GameCanvas.hurtSprites[this.hurtIndex].drawFrame(this.impactFrame++, g, this.x / 100, this.y / 100);
            if (this.impactFrame == GameCanvas.hurtSprites[this.hurtIndex].frames) {
                this.state = 0;
            }
        }

    }

    // an angle of -1 aims the bullet at the player
    private void setVelocity(int angle, int speed) {
        if (angle == -1) {
            this.aimAt(speed, GameCanvas.player);
        } else {
            // Example: speed 500 with a GameData.cos value of 10000 gives a step of 500, which is
            // five pixels per update once divided by 100 for drawing.
            this.velX = (short)(speed * GameData.cos(angle) / 10000);
            this.velY = (short)(speed * GameData.sin(angle) / 10000);
        }

    }

    private boolean hitEnemy() {
        byte counted = 0;

        for(int i = 0; i < GameCanvas.enemies.length; ++i) {
            if (GameCanvas.enemies[i] != null) {
                if (GameCanvas.enemies[i].state == 1 && this.overlaps(GameCanvas.enemies[i])) {
                    if (this.frame == 3) {
                        // Frame 3 moves 500 right, so its impact is drawn five pixels further on.
                        this.x += 500;
                    }

                    this.state = 2;
                    GameCanvas.damageEnemy(GameCanvas.enemies[i], this.kind);
                    return true;
                }

                // Every non-null slot counts, live or not, so the loop can stop after enemyCount
                // entries.
                ++counted;
            }

            if (counted >= GameCanvas.enemyCount) {
                break;
            }
        }

        return false;
    }

    private boolean hitPlayer() {
        if (GameCanvas.player.state != 0 && GameCanvas.player.state != 6) {
            if (this.overlaps(GameCanvas.player)) {
                this.state = 2;
                // A hit during cooldown still ends the bullet. Only the damage is skipped.
                if (GameCanvas.player.cooldown == 0) {
                    GameCanvas.damagePlayer(this.kind);
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final void update() {
        if (this.state == 1) {
            this.x += this.velX;
            this.y += this.velY;
            if (this.playerShot) {
                this.hitEnemy();
            } else {
                this.hitPlayer();
            }

            // A bullet that hits and leaves the bounds in the same update goes straight to state 0
            // and shows no impact.
            if (this.isOutOfBounds()) {
                this.state = 0;
            }

        }
    }
}
