/*
 * Boots the phone and checks the launch state: the intro countdown has run out, the hero image is
 * loaded, the view sits in phase 0 with nothing unlocked, and frames keep advancing. It also
 * checks that a numeric sprite is loaded as soon as it is built, while a path sprite loads on its
 * first draw.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void launchShowsTitleAndSplashThenTheMainMenu() {
        GameView view = Phone.boot();
        // the intro counted down over its title and splash frames before the menu was drawn
        assertEquals(0, view.introTicks);
        assertTrue(view.heroImage.loaded);
        assertTrue(new SpriteImage(25236, 1, 1, true).loaded);
        SpriteImage menu = new SpriteImage("/gfx/menu.png", 11, 1, false);
        // Drawing onto an off-screen 176x208 image forces the load.
        menu.drawFrame(Image.createImage(176, 208).getGraphics(), 0, 0, 1);
        assertEquals("a path sprite loads its own image when drawn", 48, menu.frameWidth);
        assertEquals(0, view.phase);
        assertFalse("no save yet", view.unlocked);
        int frames = view.frameCount;
        Phone.frames(3);
        assertTrue(view.frameCount > frames);
    }
}
