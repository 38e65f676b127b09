import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Boots the MIDlet game in MicroEmulator's Headless host (record store in memory) once per JVM,
 * and presses keys on the GameView that it shows. Surefire gives every test class its own JVM.
 */
final class Phone {
    static MIDlet midlet;
    static GameView view;

    static synchronized GameView boot() {
        if (view == null) {
            Headless.main(new String[] {"--appclassloader", "system", "game"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameView);
            midlet = MIDletBridge.getCurrentMIDlet();
            view = (GameView) Display.getDisplay(midlet).getCurrent();
            waitFor(() -> view.loaded && view.frameCount > 0);
        }
        return view;
    }

    /**
     * Boots, or quits the running game, and starts a new game from the main menu: item 0 before
     * any save exists, item 1 and its question after.
     */
    static GameScreen newGame() {
        boot();
        if (view.currentGame != null) {
            quitToMenu();
        }
        final int item = view.unlocked ? 1 : 0;
        while (view.phase != item) {
            press('8');
        }
        press('5');
        if (view.phase == 6) {
            press('5');
        }
        waitFor(() -> view.currentGame != null);
        frames(3);
        return view.currentGame;
    }

    /** Picks Quit in the running game's menu. */
    static void quitToMenu() {
        GameScreen game = view.currentGame;
        game.mainMenuIndex = 4;
        game.menuState = 99;
        game.menuOpen = true;
        press(-6);
        waitFor(() -> view.visible && view.phase == 5);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    /** Waits until the view has painted n more frames, so the game loop has run meanwhile. */
    static void frames(int n) {
        final int target = view.frameCount + n;
        waitFor(() -> view.frameCount >= target);
    }

    static void press(int key) {
        view.keyPressed(key);
        frames(2);
        view.keyReleased(key);
        frames(1);
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int key, BooleanSupplier condition) {
        view.keyPressed(key);
        try {
            waitFor(condition);
        } finally {
            view.keyReleased(key);
        }
        frames(1);
    }

    /** Puts the hero at a pixel position and lets the world be painted there. */
    static void standAt(GameScreen game, int x, int y) {
        game.playerX = x;
        game.playerY = y;
        frames(3);
    }

    static Graphics screen() {
        return Image.createImage(176, 208).getGraphics();
    }

    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Phone() {
    }
}
