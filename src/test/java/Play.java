import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs GameMIDlet in MicroEmulator's headless host, as the host creates and starts it, then stops
 * its frame thread and drives the PlayScreen one frame at a time: keys between frames, one paint a
 * frame into a 176x208 image.
 */
final class Play {
    static GameMIDlet midlet;
    static PlayScreen game;
    static Image screen;

    private Play() {
    }

    /** Starts a new MIDlet in the host (records kept in a folder of this run) and takes its canvas. */
    static PlayScreen launch() throws Exception {
        if (System.getProperty("user.home").indexOf("game-home") < 0)
            System.setProperty("user.home", Files.createTempDirectory("game-home").toString());
        Object old = MIDletBridge.getCurrentMIDlet();
        byte frame = GameCanvas.frameCount;
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "file", "--device", "game/device.xml", "GameMIDlet"});
        await("the host to show the game", () -> shown(old) instanceof PlayScreen);
        await("the first frame", () -> GameCanvas.frameCount != frame);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = (PlayScreen) shown(old);
        stopFrameThread();
        screen = Image.createImage(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        return game;
    }

    /** Stops the game's frame thread and waits for it to end after its current frame. */
    static void stopFrameThread() throws Exception {
        Field thread = GameCanvas.class.getDeclaredField("thread");
        thread.setAccessible(true);
        Thread running = (Thread) thread.get(game);
        game.stopThread();
        running.join(10000);
    }

    private static Object shown(Object old) {
        Object m = MIDletBridge.getCurrentMIDlet();
        if (m == old || !(m instanceof GameMIDlet) || ((GameMIDlet) m).display == null)
            return null;
        return ((GameMIDlet) m).display.getCurrent();
    }

    /** Waits up to ten seconds for the host's own threads. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("waited for " + what, i < 5000);
            Thread.sleep(2);
        }
    }

    /** The running game, started anew when there is none or it has exited. */
    static PlayScreen game() throws Exception {
        if (game == null || MIDletBridge.getCurrentMIDlet() != midlet)
            launch();
        return game;
    }

    /** A new MIDlet taken past its logos and cover with key presses. */
    static PlayScreen launchToMenu() throws Exception {
        launch();
        tap(Canvas.KEY_NUM5);
        tap(Canvas.KEY_NUM5);
        tap(Canvas.KEY_NUM5);
        return game;
    }

    /** A new MIDlet, past logos and cover, that finds no saved ranking. */
    static PlayScreen launchWithoutRanking() throws Exception {
        game();
        try {
            RecordStore.deleteRecordStore("rank");
        } catch (RecordStoreNotFoundException e) {
        }
        return launchToMenu();
    }

    /** One frame as the frame thread runs it. */
    static void frame() {
        GameCanvas.frameCount = (byte) (GameCanvas.frameCount + 1 >= 120 ? 0 : GameCanvas.frameCount + 1);
        game.paint(screen.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            frame();
    }

    /** A key pressed and released before the next frame. */
    static void tap(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frame();
    }

    /** A key held down for n frames. */
    static void hold(int keyCode, int n) {
        game.keyPressed(keyCode);
        frames(n);
        game.keyReleased(keyCode);
    }

    /** The key code the device's button of that name sends. */
    static int button(String name) {
        return find(DeviceFactory.getDevice().getButtons(), name).getKeyCode();
    }

    /** A soft button pressed and released in the host, as a click on it does. */
    static void click(String name) {
        J2SEButton b = find(DeviceFactory.getDevice().getSoftButtons(), name);
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(b, '\0');
        input.buttonReleased(b, '\0');
    }

    private static J2SEButton find(Vector buttons, String name) {
        for (int i = 0; i < buttons.size(); i++)
            if (((J2SEButton) buttons.get(i)).getName().equals(name))
                return (J2SEButton) buttons.get(i);
        throw new IllegalArgumentException(name);
    }

    static int key(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    static void untilScreen(int id) {
        for (int i = 0; game.getScreen() != id; i++) {
            assertTrue("screen " + id + " not reached, at " + game.getScreen(), i < 3000);
            frame();
        }
    }

    /** Back to the menu the way the game leaves a screen for it. */
    static void toMenu() {
        game.setScreen(GameCanvas.STAGE_MENU);
        frame();
    }

    /** Menu highlight moved with the down key. */
    static void highlight(int index) {
        while (game.menuIndex != index)
            tap(key(Canvas.DOWN));
    }

    /** Menu highlight moved with the down key, then FIRE. */
    static void choose(int index) {
        highlight(index);
        tap(key(Canvas.FIRE));
    }

    /** New Game from the menu, until the player has flown in and is controllable. */
    static void newGame() {
        toMenu();
        choose(0);
        untilPlayerControllable();
    }

    static void untilPlayerControllable() {
        for (int i = 0; game.getScreen() != GameCanvas.STAGE_GAME || GameCanvas.player.state != 4; i++) {
            assertTrue("play not reached", i < 300);
            frame();
        }
    }

    static int pixel(int x, int y) {
        return rgb(screen, x, y);
    }

    static int rgb(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    /** The flat colour of a placeholder picture. */
    static int colourOf(String name) {
        return rgb(GameCanvas.loadImage(name), 0, 0);
    }

    /** Pixels of one colour in a box of the last frame. */
    static int count(int colour, int x, int y, int w, int h) {
        return count(colour, x, y, w, h, 0);
    }

    /** Pixels of about one colour, as smoothed text has, in a box of the last frame. */
    static int near(int colour, int x, int y, int w, int h) {
        return count(colour, x, y, w, h, 100);
    }

    private static int count(int colour, int x, int y, int w, int h, int off) {
        int n = 0;
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++) {
                int p = pixel(i, j), d = 0;
                for (int s = 0; s < 24; s += 8)
                    d += Math.abs((p >> s & 0xff) - (colour >> s & 0xff));
                if (d <= off)
                    n++;
            }
        return n;
    }

    /** A pixel of the host's own screen, as the host last painted it. */
    static int hostPixel(int x, int y) throws Exception {
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        int[] data = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
                .getDisplayComponent().getDisplayImage().getData();
        return data[y * GameCanvas.SCREEN_WIDTH + x] & 0xffffff;
    }

    /**
     * Kills what has just spawned, before it moves or shoots, through the damage shots and bombs
     * deal.
     */
    static void killSpawned() {
        for (int i = 0; i < GameCanvas.enemies.length; i++)
            while (GameCanvas.enemies[i] != null && GameCanvas.enemies[i].state == 1)
                GameCanvas.damageEnemy(GameCanvas.enemies[i], (byte) 100);
    }

    /** The last life lost, up to the game-over screen. */
    static void loseLastLife() {
        GameCanvas.lives = 1;
        killPlayer();
        untilScreen(GameCanvas.STAGE_GAME_OVER);
    }

    /** Kills the player through the damage every hit goes through, then plays out the explosion. */
    static void killPlayer() {
        GameCanvas.damagePlayer((byte) 127);
        for (int i = 0; GameCanvas.player.state != 0; i++) {
            assertTrue(i < 50);
            frame();
        }
    }
}
