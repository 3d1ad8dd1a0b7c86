/*
 * Saves a chapter-0 battle in which the type-1 unit has 1 strength and stands beside an enemy,
 * then ends the turn. The popups are followed in order: the fallen general's farewell (state 47
 * leading to 43), then the loss text (state 21 leading to 49), then the title screen (mode 3).
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BattleLostTest {
    @Test
    void aLostBattleShowsTheFarewellThenReturnsToTheTitle() throws Exception {
        Game.mainMenu();
        Unit liuBang = Game.unit(1, 0, 2, 4);
        liuBang.strength = 1;
        Game.save(1, 0, 0, 2, 0, liuBang, Game.unit(101, 1, 3, 4));
        Game.load(1);
        Game.press(Game.MENU);
        // Battle menu entry 1 ends the player's phase, as Game.endTurn does.
        Game.choose(1);
        Game.waitFor(() -> Game.num("battleState") == 47 && Game.num("nextBattleState") == 43);
        assertEquals("刘邦:" + MIDMain.getBattleMessage(1), Game.text());
        Game.waitFor(() -> Game.num("battleState") == 21 && Game.num("nextBattleState") == 49);
        assertEquals("汉军失败", Game.text());
        Game.waitFor(() -> BattleCanvas.screenMode == 3);
    }
}
