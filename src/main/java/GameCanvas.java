/*
 * Runs a full-screen MIDP canvas with its own thread, which repaints about every 100 ms and steps
 * through numbered stages. setScreen records the stage in screenId, clears the key state and loads
 * or frees the images that stage needs. The draw methods read input, draw, and call setScreen to
 * move on. keyPressed and keyReleased keep keysHeld as a bitmask and copy it into keysPressed,
 * which consumeKey drains. Static arrays and counters hold the shared play state that the spawn,
 * drop and damage methods update. Rankings sit in six parallel name and score slots, and the top
 * five are saved to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Stage ids kept in screenId; setScreen has setup work only for LOADING, MENU, GAME, WIN,
     * GAME_OVER and NAME, and every other id just clears the keys.
     */
    public static final byte STAGE_MAIN   = 0;
    public static final byte STAGE_LOADING = 2;
    public static final byte STAGE_LOGO   = 3;
    public static final byte STAGE_MENU   = 4;
    public static final byte STAGE_GAME   = 5;
    public static final byte STAGE_HELP   = 8;
    public static final byte STAGE_COVER  = 11;
    public static final byte STAGE_WIN    = 12;
    public static final byte STAGE_SHAKE  = 13;
    public static final byte STAGE_RANK   = 14;
    public static final byte STAGE_NAME   = 15;
    public static final byte STAGE_GAME_OVER = 16;
    /**
     * Bit 5 matches the 0x20 that keyPressed sets for KEY_NUM5, so consumeKey(KEY5_INDEX) tests
     * the 5 key.
     */
    public static final byte KEY5_INDEX   = 5; // number 5 key

    /**
     * Bit positions in keysHeld and keysPressed: 0x400 is bit 10, 0x800 bit 11, 0x1000 bit 12,
     * 0x2000 bit 13 and 0x4000 bit 14, and the raw codes use 0x20000, 0x40000 and 0x80000, which
     * are bits 17, 18 and 19.
     */
    public static final byte KEY_LEFT_INDEX = 10; // left
    public static final byte KEY_UP_INDEX = 11; // up
    public static final byte KEY_RIGHT_INDEX = 12; // right
    public static final byte KEY_DOWN_INDEX = 13; // down
    public static final byte KEY_SELECT_INDEX = 14; // fire/select
    public static final byte KEY_SOFT1_INDEX = 17; // key code -21
    public static final byte KEY_SOFT2_INDEX = 18; // key code -22
    public static final byte KEY_CENTER_INDEX = 19; // key code -20

    /**
     * Number of frames a shake lasts; drawShake shifts its bars by (SHAKE_TIME - shakeTimer) * 2,
     * so the offset runs from 0 up to 18 pixels.
     */
    public static final byte SHAKE_TIME = 10;
    /**
     * Sprite's bounds checks use these sizes scaled by 100, as 17600 and 20800.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;

    /**
     * 20 is Graphics.TOP (16) plus Graphics.LEFT (4), the anchor for top-left placement.
     */
    protected static final byte STRING_ANCHOR = 20;
    public static byte hpBarWidth;
    /**
     * Wraps back to 0 in run once it reaches 120; the blinking text and cursor test whether it is
     * even.
     */
    public static byte frameCount = 0;
    public static Bullet[] bullets = new Bullet[40];
    /**
     * Fixed pool of 20 slots; spawnEnemy fills the first null slot and drops the spawn when none
     * is free.
     */
    public static EnemyUnit[] enemies = new EnemyUnit[20];
    public static byte bombCount = 3;
    public static byte bulletCount;
    public static byte enemyCount;
    public static byte itemCount;
    public static byte playerShotCount;
    public static int score = 0;
    public static byte levelIndex;
    public static byte backgroundIndex = 0;
    public static byte shotInterval;
    /**
     * Ten slots filled by spawnItem on the same first-free-slot rule.
     */
    public static Enemy[] items = new Enemy[10];
    public static AnimatedImage[] hurtSprites = new AnimatedImage[2];
    public static byte shotLevel;
    public static Bullet[] playerShots = new Bullet[30];
    public static boolean bossActive;
    public static byte lives;
    public static EnemyUnit player;
    /**
     * While this is positive, damagePlayer ignores all damage.
     */
    public static byte bombTimer = 0;
    public static byte deathDelay;
    public static byte shotCooldown;
    private static Random random = new Random();
    /**
     * Counts down from SHAKE_TIME in drawShake; at 0 the stage in nextScreen is entered.
     */
    public byte shakeTimer = 0;
    /**
     * Bit 0 draws vertical bars and bit 1 horizontal bars; triggerShake picks 1 to 3, so at least
     * one bit is set.
     */
    public byte shakeDir = 1;
    /**
     * Continue in the menu only resumes play while this is true; WIN and GAME_OVER set it back to
     * false.
     */
    public boolean confirmed = false;
    public Font font;
    public GameMIDlet midlet = null;
    public byte nextScreen;
    /**
     * Index 0 to 2 of the character being edited in nameBuffer.
     */
    byte cursorCol;
    /**
     * Grid cell 0 to 27 in the name-entry screen: 0 to 25 are A to Z, 26 is '_' and 27 is Back,
     * laid out 7 to a row.
     */
    byte cursorRow;
    byte flag;
    /**
     * Six parallel slots; the last one takes the newest entry before sorting and is never saved or
     * drawn.
     */
    protected String[] rankNames;
    protected int[] rankScores;
    char[] nameBuffer;    // name entry buffer
    /**
     * Bits for keys that are down now; keysPressed is a copy made on each key press, and
     * consumeKey removes bits from it.
     */
    int keysHeld;
    int keysPressed;
    protected boolean initialized;    // initialized flag
    private byte screenId = STAGE_MAIN;
    /**
     * run keeps looping only while this still refers to the running thread, so setting it to null
     * ends the loop.
     */
    private volatile Thread thread;
    /**
     * Holds the start time of a frame, then the milliseconds that frame's paint took.
     */
    long frameTime;
    Image bgImage = null;
    /**
     * Point where the two copies of the background meet; it drops by 2 per scrolled frame and
     * wraps from 0 or below to 176.
     */
    int scrollX;          // background scroll position
    Form helpForm;    // help form
    protected Image backImage = null;    // background image
    protected Image coverImage = null;    // cover image
    private Image logoImage = null;    // logo image
    /**
     * Frame count for the logo sequence: step 0 loads logo_0, step 25 loads logo_1, and step 50
     * moves on to the cover.
     */
    private byte logoStep = 0;          // logo animation
    protected Image wordImage = null;    // word image
    private Image selectImage = null;    // selection image
    private Image rankImage = null;    // rank image
    protected byte menuIndex = 0;    // menu selection index
    protected byte loadStep = 0;    // sprite loading step

    public static byte[][][] levelMap;

    /**
     * Shows the logo stage first and loads the saved rankings, falling back to six AAA entries
     * scored 30000, 20000, 10000, 5000, 2000 and 1000 when no record exists.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        // load background image
        backImage = loadImage("/back.png");
        setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.initialized = false;
        // No setup runs for the logo stage; the call still clears the key state.
        setScreen(STAGE_LOGO);
        if (!loadRankings()) {
            rankNames = new String[]{"AAA", "AAA", "AAA", "AAA", "AAA", "AAA"};
            rankScores = new int[]{30, 20, 10, 5, 2, 1};
            // Multiplying by 1000 turns {30, 20, 10, 5, 2, 1} into the default scores.
            for (byte i = 0; i < rankScores.length; i++)
                rankScores[i] *= 1000;
        }
    }

    // spawns an enemy unit; type -1 picks a random kind
    public static void spawnEnemy(int enemyType, byte spawnKind) {
        // With enemyType -1, the spawnKind passed in is replaced by a value from 0 to 5.
        if (enemyType == -1) {
            spawnKind = (byte) (nextRandom() % 6);
        }
        //find a free slot to place the enemy in
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == null) {
                enemies[i] = new EnemyUnit(enemyType, spawnKind);
                // enemyCount grows only when a slot was found; a full pool leaves it unchanged.
                enemyCount++;
                return;
            }
        }
    }

    /**
     * Puts a new item at (x, y) into the first free slot of items and counts it; with all ten
     * slots taken, nothing is spawned.
     */
    public static void spawnItem(int x, int y, int type, int amount) {
        //find a free slot to place the item in
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = new Enemy(x, y, type, amount);
                itemCount++;
                return;
            }
        }
    }

    public static void addScore(int points) {
        score += points;
    }

    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public void commandAction(Command c, Displayable d) {
        if ((d == helpForm) && (c.getCommandType() == Command.BACK)) {
            midlet.display.setCurrent(this);
            helpForm = null;
        }
    }

    /**
     * Draws one frame of a shake transition: black bars 16 pixels apart that slide 2 pixels per
     * frame. For example, at shakeTimer 7 the offset is 6, so the vertical bars sit at x = 6, 22,
     * ... 166. When the timer reaches 0 it enters nextScreen instead of drawing.
     */
    protected final void drawShake(Graphics g) {
        if (shakeTimer == 0) {
            setScreen(nextScreen);
            return;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        if ((shakeDir & 1) == 1) {
            // Eleven bars 16 pixels apart span the 176-pixel width, and the thirteen horizontal
            // bars below span the 208-pixel height.
            for (int i = 0; i < 11; i++) {
                g.fillRect(i * 16 + (SHAKE_TIME - shakeTimer) * 2, 0, 2, SCREEN_HEIGHT);
            } // end of for (int i = 0; i < 11; i++)
        } // end of if ((shakeDir & 1) == 1)
        // Shift binds tighter than &, so this tests bit 1 of shakeDir; a shakeDir of 3 draws both
        // grids.
        if ((shakeDir >> 1 & 1) == 1) {
            for (int i = 0; i < 13; i++) {
                g.fillRect(0, i * 16 + (SHAKE_TIME - shakeTimer) * 2, SCREEN_WIDTH, 2);
            } // end of for (int i = 0; i < 13; i++)
        } // end of if ((shakeDir >> 1 & 1) == 1)
        shakeTimer--;
    }

    protected final void drawCover(Graphics g) {
        // Any new key press leaves for the menu and drops the cover image so it can be freed.
        if (keysPressed != 0) {
            setScreen(STAGE_MENU);
            coverImage = null;
            return;
        }
        if (coverImage == null)
            coverImage = loadImage("/cover.png");
        // loadImage returns null on failure, so the draw is skipped rather than failing.
        if (coverImage != null)
            g.drawImage(coverImage, 0, 0, STRING_ANCHOR);
        // Drawn only on even frames, which makes the prompt blink.
        if (frameCount % 2 == 0) {
            g.setColor(0xFFFFFF);
            g.drawString(GameData.getText(11), 88,
                    10, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the three-letter name-entry screen after handling input.
     */
    protected final void drawNameEntry(Graphics g) {
        //clear screen
        drawBackground(g, true);
        // A true result means the name was confirmed, the stage has changed and nameBuffer is now
        // null, so drawing must stop here.
        if (updateNameEntry())
            return;
        //draw title
        g.setColor(0xff9d11);
        g.drawString(GameData.getText(21), 15, 15, STRING_ANCHOR);
        //nameBuffer
        for (int i = 0; i < 3; i++) {
            // The character at the cursor is hidden on odd frames, so it blinks.
            if ((i != cursorCol || frameCount % 2 == 0))
                g.drawChar(nameBuffer[i], 100 + i * 15, 15,
                        STRING_ANCHOR);
        }
        //draw A-Z, '_' and Back; the selected one in white
        for (int i = 0; i < 28; i++) {
            // The selected cell is drawn in white, and the color goes back to orange right after
            // it.
            if (i == cursorRow)
                g.setColor(0xFFFFFF);
            // A cell sits at column i % 7 and row i / 7, 22 pixels and 30 pixels apart. For
            // example, 'J' (i = 9) is drawn at x 59 and y 80.
            switch (i) {
                case 26:// _
                    g.drawChar('_', 15 + (i % 7) * 22, 50 + (i /
                            7) * 30, STRING_ANCHOR);
                    break;
                case 27: //BACK
                    g.drawString("Back", 9 + (i % 7) * 22, 50 + (i /
                            7) * 30, STRING_ANCHOR);
                    break;
                default:
                    // Adding 65 maps 0 to 25 onto the characters 'A' to 'Z'.
                    g.drawChar((char) (i + 65), 15 + (i % 7) * 22, 50 + (i /
                            7) * 30, STRING_ANCHOR);
                    break;
            }
            if (i == cursorRow)
                g.setColor(0xff9d11);
        }
        g.setColor(0xFFFF00);
        g.drawString("Select", 12, 200, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("OK", 164, 200, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected final void drawLogo(Graphics g) {
        // The first key press jumps to the second logo at step 25, and a press during the second
        // logo jumps to 50, which ends the sequence.
        if (keysPressed != 0 || keysHeld != 0) {
            // skip to next stage
            if (logoStep < 25)
                logoStep = 25;
            else
                logoStep = 50;
        }
        // On leaving, the step resets to 0 so the sequence can run again, and the image is dropped
        // before System.gc().
        if (logoStep >= 50) {
            if (logoImage != null) {
                logoImage = null;
                System.gc();
            } // end of if (logoImage != null)
            logoStep = 0;
            setScreen(STAGE_COVER);
            return;
        }
        // Images load only at steps 0 and 25 and are set to null right after drawing, so the other
        // steps paint nothing here and only count time.
        switch (logoStep) {
            case 0:
                logoImage = loadImage("/logo_0.png");
                break;
            case 25:
                logoImage = loadImage("/logo_1.png");
                break;
        }
        if (logoImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(logoImage, SCREEN_WIDTH >> 1,
                    SCREEN_HEIGHT >> 1, Graphics.VCENTER | Graphics.HCENTER);
            logoImage = null;
        }
        logoStep++;
    }

    protected final void drawMenu(Graphics g) {
        //clean screen
        drawBackground(g, true);
        // A true result means a selection may have left the menu and cleared its images, so
        // nothing is drawn this frame.
        if (updateMenu())
            return;
        g.drawImage(wordImage, 88, 50, Graphics.HCENTER | Graphics.TOP); // draw menu words
        // draw focus image
        g.drawImage(selectImage, 88, 50 + menuIndex * 20,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the background twice at scrollX: anchor 20 (TOP|LEFT) puts one copy to the right of
     * that point, and anchor 24 (TOP|RIGHT) puts one to its left. When scroll is true, the point
     * then moves 2 pixels left.
     */
    protected final void drawBackground(Graphics g, boolean scroll) {
        if (backImage == null)
            backImage = loadImage("/back.png");
        g.drawImage(backImage, scrollX, 0, 20);
        g.drawImage(backImage, scrollX, 0, 24);
        if (!scroll)
            return;
        scrollX -= 2;
        // Starting from 0, the first scroll gives -2, which wraps to 176; after that it runs 174,
        // 172, ... 2, 0 and wraps again.
        if (scrollX <= 0)
            scrollX = SCREEN_WIDTH;
    }

    protected final void drawRank(Graphics g) {
        //clean screen
        drawBackground(g, true);
        // consumeKey also reports keys that are still held, but setScreen clears all key bits on
        // the way out.
        if (consumeKey(KEY_SOFT2_INDEX) || consumeKey(KEY_SOFT1_INDEX) ||
                consumeKey(KEY_SELECT_INDEX)) {
            setScreen(STAGE_MENU);
            return;
        }
        if (rankImage == null)
            rankImage = loadImage("/rank.png");
        g.drawImage(rankImage, 20, 10, STRING_ANCHOR);
        g.setColor(0xFFFFFF); // white color
        // Only the first five slots are shown; the sixth is the unsaved scratch slot.
        for (int i = 0; i < 5; i++) {
            g.drawString("" + (i + 1), 28, 65 + i * 25, STRING_ANCHOR);
            g.drawString(rankNames[i], 57, 65 + i * 25, STRING_ANCHOR);
            g.drawString("" + rankScores[i], 151, 65 + i * 25, Graphics.TOP | Graphics.RIGHT);
        } // end of for (int i = 0; i < 5; i++)
    }

    /**
     * At zero points or below, health is added to the score, state becomes 6 and dropItem
     * spawns items for the unit's frame.
     */
    public static void damageEnemy(EnemyUnit caster, byte value) {
        // A unit hit again after dropping to zero or below passes this test again.
        caster.pointCount -= value;
        if (caster.pointCount <= 0) {
            addScore(caster.health);
            caster.state = 6;
            dropItem(caster);
        }
    }

    /**
     * Frames between two spawns of one wave entry: 10 for enemy type -1 and 9 for any other type.
     */
    public static byte getSpawnInterval(int enemyType) {
        byte result = 9;
        switch (enemyType) {
            case -1:
                result = 10;
                break;
        }
        return result;
    }

    /**
     * Chooses what a destroyed unit drops from its frame: frames 0 to 4 roll for a chance, 5 drops
     * item 1 two times in three, 6 and 7 always drop items 0 and 2, and any other frame drops
     * nothing.
     */
    public static void dropItem(EnemyUnit enemy) {
        switch (enemy.frame) {

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // A roll from 0 to 99: 99, 89 and 79 each give a fixed item, below 50 gives a
                // random type from 3 to 5, and anything else spawns nothing.
                int roll = nextRandom() % 100;
                switch (roll) {
                    case 99:
                        spawnItem(enemy.x, enemy.y, 0, 10);
                        break;
                    case 89:
                        spawnItem(enemy.x, enemy.y, 1, 1);
                        break;
                    case 79:
                        spawnItem(enemy.x, enemy.y, 2, 0);
                        break;
                    default:
                        if (roll < 50) {
                            // A roll below 50 happens half the time, and the amount grows with
                            // frame: 200 for frame 0 and up to 1000 for frame 4.
                            spawnItem(enemy.x, enemy.y, randomRange(3, 5), 200 + 200 * enemy.frame);
                        }
                }
                break;
            case 5:
                // nextRandom() % 3 is 0, 1 or 2, so two of the three outcomes drop an item.
                if (nextRandom() % 3 < 2) {
                    spawnItem(enemy.x, enemy.y, 1, 1);
                } // end of if (nextRandom() % 3 < 2)
                break;
            case 6:
                spawnItem(enemy.x, enemy.y, 0, 10);
                break;
            case 7:
                spawnItem(enemy.x, enemy.y, 2, 0);
                break;
        } // end of switch (enemy.frame)
    }

    /**
     * The name comes from backgroundIndex, so index 0 loads "/back0.png". Because it only loads
     * while bgImage is null, clearBgImage must run before a new index takes effect.
     */
    protected final void loadBackground() {
        // load background image
        if (bgImage == null)
            bgImage = loadImage("/back" + backgroundIndex + ".png");
    }

    /**
     * Each image loads only while null, so returning to the menu reuses what is already held.
     * clearImages never drops wordImage, so it stays loaded once read.
     */
    private void loadImages() {
        // load common images
        if (backImage == null)
            backImage = loadImage("/back.png");
        // load menu word images
        if (wordImage == null)
            wordImage = loadImage("/word.png");
        // load selection image
        if (selectImage == null)
            selectImage = loadImage("/select.png");
        // load rank image
        if (rankImage == null)
            rankImage = loadImage("/rank.png");
    }

    public static int nextRandom() {
        // Shifting left and then unsigned right clears the sign bit, so the result is 0 to 2^31 -
        // 1 and later % results are never negative; -1 becomes 0x7FFFFFFF.
        return random.nextInt() << 1 >>> 1;
    } // end of nextRandom()

    // make sure the random number between min and max
    public static int randomRange(int min, int max) {
        // Both ends are included, and max must be at least min; randomRange(3, 5) is n % 3 + 3,
        // giving 3, 4 or 5.
        return nextRandom() % (max - min + 1) + min;
    } // end of randomRange(int min, int max)

    public final byte getScreen() {
        return screenId;
    }

    /**
     * Called when the canvas stops being shown, for example when the help form replaces it. Any
     * stage falls back to the menu, and leaving a game pre-selects the Continue entry.
     */
    protected void hideNotify() {
        if (getScreen() == STAGE_GAME) {
            menuIndex = 1;    // highlight the continue entry
        }
        setScreen(STAGE_MENU);
    } // end of hideNotify()

    /**
     * A new press is reported once and its pressed bit cleared. A key still held keeps returning
     * true on every call until it is released or clearKeys runs.
     */
    public final boolean consumeKey(byte index) {
        if (((keysPressed >>> index) & 1) == 1) {
            keysPressed &= ~(1 << index);
            return true;
        } // end of if (((keysPressed >>> index) & 1) == 1)
        if (((keysHeld >>> index) & 1) == 1)
            return true;
        return false;
    } // end of consumeKey(byte index)

    /**
     * Reports only a new press and clears both bits, so a key held down is not seen again until it
     * is pressed anew.
     */
    public final boolean consumeKeyBoth(byte index) {
        if (((keysPressed >>> index) & 1) == 1) {
            keysPressed &= ~(1 << index);
            keysHeld &= ~(1 << index);
            return true;
        } // end of if (((keysPressed >>> index) & 1) == 1)
        return false;
    } // end of consumeKeyBoth(byte index)

    /**
     * Number keys set bits 0 to 9, star 15, pound 16 and raw codes -21, -22 and -20 set bits 17 to
     * 19. The game action of the same code then adds bits 10 to 14, so one key can set two bits.
     */
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:// 0
                keysHeld |= 1;
                break;
            case Canvas.KEY_NUM1:
                keysHeld |= 2;
                break;
            case Canvas.KEY_NUM2:
                keysHeld |= 4;
                break;
            case Canvas.KEY_NUM3:
                keysHeld |= 8;
                break;
            case Canvas.KEY_NUM4:
                keysHeld |= 0x10;
                break;
            case Canvas.KEY_NUM5:
                keysHeld |= 0x20;
                break;
            case Canvas.KEY_NUM6:
                keysHeld |= 0x40;
                break;
            case Canvas.KEY_NUM7:
                keysHeld |= 0x80;
                break;
            case Canvas.KEY_NUM8:
                keysHeld |= 0x100;
                break;
            case Canvas.KEY_NUM9:
                keysHeld |= 0x200;
                break;
            case Canvas.KEY_STAR:
                keysHeld |= 0x8000;
                break;
            case Canvas.KEY_POUND:
                keysHeld |= 0x10000;
                break;
            case -21:
                keysHeld |= 0x20000;
                break;
            case -22:
                keysHeld |= 0x40000;
                break;
            case -20:
                keysHeld |= 0x80000;
                break;
        } // end of switch (keyCode)
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                keysHeld |= 0x800;
                break;
            case Canvas.LEFT:
                keysHeld |= 0x400;
                break;
            case Canvas.RIGHT:
                keysHeld |= 0x1000;
                break;
            case Canvas.DOWN:
                keysHeld |= 0x2000;
                break;
            case Canvas.FIRE:
                keysHeld |= 0x4000;
                break;

        } // end of switch (getGameAction(keyCode))
        // The whole held mask is copied, so keys still down from earlier count as newly pressed
        // again.
        keysPressed = keysHeld;
    } // end of keyPressed(int keyCode)

    /**
     * Clears the same bits keyPressed sets but leaves keysPressed alone, so a quick press and
     * release is still seen once through consumeKey.
     */
    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                keysHeld &= ~1;
                break;
            case Canvas.KEY_NUM1:
                keysHeld &= ~2;
                break;
            case Canvas.KEY_NUM2:
                keysHeld &= ~4;
                break;
            case Canvas.KEY_NUM3:
                keysHeld &= ~8;
                break;
            case Canvas.KEY_NUM4:
                keysHeld &= ~0x10;
                break;
            case Canvas.KEY_NUM5:
                keysHeld &= ~0x20;
                break;
            case Canvas.KEY_NUM6:
                keysHeld &= ~0x40;
                break;
            case Canvas.KEY_NUM7:
                keysHeld &= ~0x80;
                break;
            case Canvas.KEY_NUM8:
                keysHeld &= ~0x100;
                break;
            case Canvas.KEY_NUM9:
                keysHeld &= ~0x200;
                break;
            case Canvas.KEY_STAR:
                keysHeld &= ~0x8000;
                break;
            case Canvas.KEY_POUND:
                keysHeld &= ~0x10000;
                break;
            case -21:
                keysHeld &= ~0x20000;
                break;
            case -22:
                keysHeld &= ~0x40000;
                break;
            case -20:
                keysHeld &= ~0x80000;
                break;
        } // end of switch (keyCode)
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                keysHeld &= ~0x800;
                break;
            case Canvas.LEFT:
                keysHeld &= ~0x400;
                break;
            case Canvas.RIGHT:
                keysHeld &= ~0x1000;
                break;
            case Canvas.DOWN:
                keysHeld &= ~0x2000;
                break;
            case Canvas.FIRE:
                keysHeld &= ~0x4000;
                break;

        } // end of switch (getGameAction(keyCode))
    } // end of keyReleased(int keyCode)

    /**
     * Any failure while loading gives null instead of an exception, so every caller must allow for
     * a missing image.
     */
    public static final Image loadImage(String imageName) {
        Image image = null;
        try {
            image = Image.createImage(imageName);
        } catch (Exception e) {
        }
        return image;
    }

    protected final boolean loadRankings() {
        DataInputStream dataIn = null;
        ByteArrayInputStream byteIn = null;
        // The call with true is treated as fetching the saved record, and null means none exists,
        // so the method returns false and the constructor fills in defaults.
        byte[] data = GameData.recordStore(true, null, "rank");
        if (data != null) {
            rankNames = new String[6];
            rankScores = new int[6];
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                // Only five pairs are read, which leaves slot 5 as null and 0; an exception part
                // way through still returns true, with the unread slots left the same way.
                for (int i = 0; i < rankNames.length - 1; i++) {
                    rankNames[i] = dataIn.readUTF();
                    rankScores[i] = dataIn.readInt();
                } // end of for (int i = 0; i < rankNames.length - 1; i++)
                byteIn.close();
                dataIn.close();
            } catch (Exception ex) {
            }
            return true;
        }
        return false;
    }

    private void handleMenuSelect() {
        switch (menuIndex) {
            case 0:// game start
                // A new game always starts from background 0.
                backgroundIndex = 0;
                setScreen(STAGE_LOADING);
                break;
            case 1:// continue
                // Continue does nothing unless a game is still running.
                if (confirmed) {
                    setScreen(STAGE_GAME);
                }
                break;
            case 2:// rank
                setScreen(STAGE_RANK);
                break;
            case 3:// help
                setScreen(STAGE_HELP);
                break;
            case 4:// exit
                // The frame thread is stopped before the MIDlet is told to exit.
                stopThread();
                midlet.exitApp();
                break;
        } // end of switch (menuIndex)
    }

    private boolean updateMenu() {
        // Only fresh presses are handled; held keys alone leave the menu unchanged.
        if (keysPressed == 0)
            return false;
        // select an option
        boolean needFix = false;
        if (consumeKey(KEY_SELECT_INDEX) || consumeKey(KEY_SOFT2_INDEX)) {
            handleMenuSelect();
            // Only a Continue with no game to resume still draws the menu this frame; the
            // others may have left the menu and cleared its images.
            if (menuIndex != 1 || confirmed)
                needFix = true;
        } // end of if (consumeKey(KEY_SELECT_INDEX) || consumeKey
        else if (consumeKey(KEY_UP_INDEX)) {// up
            // select option index
            menuIndex--;
            // menuIndex is a byte, so moving up from 0 gives -1, which wraps to the last entry;
            // moving down past the last entry wraps to 0.
            if (menuIndex < 0)
                menuIndex = (byte) (GameData.menuIds.length - 1);
        } else if (consumeKey(KEY_DOWN_INDEX)) {// down
            // select option index
            menuIndex++;
            if (menuIndex == GameData.menuIds.length)
                menuIndex = 0;
        }
        //clear keys
        clearKeys();
        if (needFix)
            return true;
        return false;
    }

    /**
     * Handles one key press on the name grid and returns true only after the name is confirmed and
     * the stage has changed.
     */
    protected final boolean updateNameEntry() {
        if (keysPressed == 0)
            return false;
        boolean needFix = false;
        //A-Z
        if (consumeKey(KEY_SOFT1_INDEX) || consumeKey(KEY_CENTER_INDEX) ||
                consumeKey(KEY5_INDEX)) {
            switch (cursorRow) {
                case 26:// _
                    // Writing stops advancing at index 2, so further letters overwrite the last
                    // character; Back only moves the cursor left and does not erase.
                    nameBuffer[cursorCol] = '_';
                    if (cursorCol < 2)
                        cursorCol++;
                    break;
                case 27:// back
                    if (cursorCol > 0)
                        cursorCol--;
                    break;
                default: // a-z
                    nameBuffer[cursorCol] = (char) (cursorRow + 65);
                    if (cursorCol < 2)
                        cursorCol++;
                    break;
            } // end of switch (cursorRow)
        } // end of if (consumeKey(KEY_SOFT1_INDEX) || consumeKey
        else if (consumeKey(KEY_SOFT2_INDEX)) {// confirm
            // The entry goes into the spare slot 5; saveRankings then sorts all six and keeps the
            // top five, so a score below all five is dropped.
            setScreen(STAGE_RANK);    // show rankings after input
            rankNames[rankNames.length - 1] = String.valueOf(nameBuffer);
            rankScores[rankScores.length - 1] = score;
            saveRankings();    // save rankings to record store
            nameBuffer = null;
            needFix = true;
        } else if (consumeKey(KEY_LEFT_INDEX)) {// left
            // move left
            cursorRow--;
            if (cursorRow < 0)
                cursorRow = 27;
        } else if (consumeKey(KEY_RIGHT_INDEX)) { // right
            // move right
            cursorRow++;
            // Left and right wrap between 0 and 27.
            if (cursorRow >= 28)
                cursorRow = 0;
        } else if (consumeKey(KEY_UP_INDEX)) {//up
            // move up one line
            cursorRow -= 7;
            // Up and down move 7 cells and wrap modulo 28: from cell 3, up gives -4 and then 24
            // ('Y'); from 24, down gives 31 and then 3.
            if (cursorRow < 0)
                cursorRow += 28;
        } else if (consumeKey(KEY_DOWN_INDEX)) {// down
            // move down one line
            cursorRow += 7;
            if (cursorRow >= 28)
                cursorRow -= 28;
        }
        //clear keys
        clearKeys();
        if (needFix)
            return true;
        return false;
    }

    /**
     * Lowers player.pointCount; a surviving player gets a cooldown of 9, and at zero or below the
     * points are held at 0, state becomes 6 and bossActive is cleared.
     */
    public static void damagePlayer(byte value) {
        // The player takes no damage while bombTimer is positive.
        if (bombTimer > 0)
            return;
        player.pointCount -= value;
        if (player.pointCount > 0) {
            player.cooldown = 9;
        } else {
            player.pointCount = 0;
            player.state = 6;
            bossActive = false;
        }
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        while (currentThread == thread) {
            try {
                frameCount ++;
                // frameCount runs 0 to 119: after 119 the increment gives 120, which is reset to
                // 0.
                frameCount = frameCount >= 120 ? 0 : frameCount;
                frameTime = System.currentTimeMillis();
                if (isShown()) {
                    repaint();
                    // serviceRepaints waits for the paint to finish, so frameTime measures the
                    // paint itself.
                    serviceRepaints();
                } // end of if (isShown())
                frameTime = System.currentTimeMillis() - frameTime;
                // Each frame is padded to 100 ms: a 30 ms paint waits 70 ms, and a paint of 100 ms
                // or more only yields.
                if (frameTime < 100) {
                    synchronized (this) {
                        // wait needs the monitor of this, hence the synchronized block.
                        wait(100 - frameTime);
                    } // end of synchronized (this)
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
            }
        } // end of while (currentThread == thread)
    } // end of run()

    protected final void saveRankings() {
        // Sorting first puts the lowest of the six entries in the last slot, which the loop below
        // leaves out.
        sortRankings(0, rankNames.length - 1);
        DataOutputStream dataOut = null;
        ByteArrayOutputStream byteOut = null;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < rankNames.length - 1; i++) {
                dataOut.writeUTF(rankNames[i]);
                dataOut.writeInt(rankScores[i]);
            } // end of for (int i = 0; i < rankNames.length - 1; i++)
            // The call with false is used to write the serialized five entries under the same
            // "rank" name that loadRankings reads.
            GameData.recordStore(false, byteOut.toByteArray(), "rank");
            dataOut.close();
            byteOut.close();
        } catch (Exception ex) {
        } // end of try-catch
    }

    /**
     * Sets screenId directly rather than through setScreen, so no stage setup runs and keys stay
     * as they are; the target's setup runs when drawShake calls setScreen(nextScreen).
     */
    public final void triggerShake(byte stage) {
        screenId = STAGE_SHAKE;
        nextScreen = stage;
        shakeTimer = SHAKE_TIME;
        shakeDir = (byte) (nextRandom() % 3 + 1);
    }

    /**
     * Runs each stage's setup on entry: loading and game free the menu images, the menu drops the
     * level background and loads its own images, win and game over disable Continue, and name
     * entry resets the buffer to "___".
     */
    public final void setScreen(byte index) {
        // init stage before entering
        screenId = index;
        switch (screenId) {
            case STAGE_LOADING:
                clearImages();
                break;
            case STAGE_MENU:
                clearBgImage();
                loadImages();
                break;
            case STAGE_GAME:
                clearImages();
                loadBackground();
                break;
            case STAGE_WIN:
            case STAGE_GAME_OVER:
                clearBgImage();
                confirmed = false;
                break;
            case STAGE_NAME:
                // init name buffer
                nameBuffer = new char[]{'_', '_', '_'};
                cursorCol = 0;
                cursorRow = 0;
                break;
        } // end of switch (screenId)
        // Clearing keys on every switch keeps the press that changed the stage from acting again
        // in the new one.
        clearKeys();
    } // end of setScreen(byte index)

    public final void clearKeys() {
        keysPressed = keysHeld = 0;
    } // end of clearKeys()

    /**
     * wordImage is kept; only the other three menu images are dropped.
     */
    private void clearImages() {
        backImage = null;    // background image
        selectImage = null;    // selection image
        rankImage = null;    // rank image
    } // end of clearImages()

    protected final void clearBgImage() {
        bgImage = null;
    } // end of clearBgImage()

    /**
     * Builds the help form when none exists and shows it. commandAction sets helpForm back to null
     * on BACK, so each visit builds a new form. The stage is set to the menu so that is what
     * returns.
     */
    protected final void showHelp() {
        if (helpForm == null) {
            // help text
            helpForm = new Form(GameData.getText(6));
            helpForm.append(GameData.getText(7));
            // set soft key
            helpForm.addCommand(new Command(GameData.getText(16), Command.BACK, 0));
            helpForm.setCommandListener(this);
        } // end of if (helpForm == null)
        // set current display
        midlet.display.setCurrent(helpForm);
        setScreen(STAGE_MENU);
    }

    /**
     * The loop in run sees the null on its next check and ends; synchronized like startThread.
     */
    public final synchronized void stopThread() {
        thread = null;
    }

    /**
     * Sorts scores from p to r in descending order, swapping names along with them; the pivot is
     * the score at p. For example, {30000, 20000, 10000, 5000, 2000, 25000} becomes {30000, 25000,
     * 20000, 10000, 5000, 2000}.
     */
    protected final void sortRankings(int p, int r) {
        int i = p, j = r;
        int x = rankScores[i];
        while (i < j) {
            while (rankScores[i] > x)
                i++;
            while (rankScores[j] < x)
                j--;
            if (i <= j) {
                int t = rankScores[i];
                rankScores[i] = rankScores[j];
                rankScores[j] = t;
                String s = rankNames[i];
                rankNames[i] = rankNames[j];
                rankNames[j] = s;
                i++;
                j--;
            } // end of if (i <= j)
        } // end of while (i < j)
        if (j > p)
            sortRankings(p, j);
        if (i < r)
            sortRankings(i, r);
    } // end of sortRankings(int p, int r)

    // integer square root, computed bit by bit with shifts
    public static int isqrt(int n) {
        // g collects the root one bit at a time from 2^15 down, and sq holds g squared. temp is (g
        // + c) squared, because g << (i + 1) is 2gc and c << i is c squared when c = 2^i.
        int c = 0x8000, g = 0, sq = 0;
        for (int i = 15; i >= 0; i--) {
            int temp;
            // For n = 50, the bits 4, 2 and 1 pass (sq goes 16, 36, 49) and 8 fails at 64, so the
            // result is 7; a negative n gives 0.
            if ((temp = sq + (g << (i + 1)) + (c << i)) <= n) {
                g |= c;
                sq = temp;
            }
            c >>= 1;
        }
        return g;
    }

}
