/*
 * Defeats the 1-strength type-51 enemy in the last chapter, saved as chapter 7 in slot 2. The
 * ending screen (mode 16) follows, with chapter 8, side 10 and text containing 2004. DOWN is
 * pressed until the ending leaves mode 16, after which the title screen must appear.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EndingTest {
    @Test
    void winningTheLastChapterShowsTheEndingThenTheTitle() throws Exception {
        Game.mainMenu();
        Unit xiangYu = Game.unit(51, 1, 14, 4);
        xiangYu.strength = 1;
        Game.save(2, 0, 7, 3, 0, Game.unit(1, 0, 13, 4), xiangYu);
        Game.load(2);
        Game.move(13, 4, 13, 4);
        Game.act(0, 14, 4);
        Game.waitFor(() -> BattleCanvas.screenMode == 16);
        assertEquals(8, Game.num("chapter"));
        assertEquals(10, Game.num("side"));
        assertTrue(Game.text().contains("2004"));
        // Each press runs the full settle delay of Game.press, and the loop stops as soon as the
        // mode changes.
        while (BattleCanvas.screenMode == 16)
            Game.press(Game.DOWN);
        Game.waitFor(() -> BattleCanvas.screenMode == 3);
    }
}
