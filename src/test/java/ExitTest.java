/*
 * Main menu entry 5 exits. The test waits until MIDletBridge reports a different current MIDlet
 * from the one captured before the choice.
 */
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest {
    @Test
    void exitDestroysTheMidlet() {
        Game.mainMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.choose(5);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
