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
        assertEquals(0, view.phase);
        assertFalse("no save yet", view.unlocked);
        int frames = view.frameCount;
        Phone.frames(3);
        assertTrue(view.frameCount > frames);
    }
}
