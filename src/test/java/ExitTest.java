/*
 * Wraps the main menu cursor up with 2 to the exit entry in phase 5, picks it, and checks that the
 * current MIDlet changes and runningGame turns false.
 */
import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        GameView view = Phone.boot();
        Phone.press('2');
        assertEquals(5, view.phase);
        // The key goes straight to the view instead of through Phone.press, because Phone.press
        // waits for frames that a closed MIDlet no longer paints.
        view.keyPressed('5');
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        view.keyReleased('5');
        assertFalse(view.runningGame);
    }
}
