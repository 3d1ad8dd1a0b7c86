/*
 * Saves chapter 0 with a 1-strength enemy beside the type-1 unit, then attacks it in place: the
 * move's target is the unit's own cell and action code 0 targets the enemy. The victory popup must
 * be followed by the story screen (mode 19 leading to 42) for chapter 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BattleWonTest {
    @Test
    void aWonBattleLeadsToTheNextChaptersStory() throws Exception {
        Game.mainMenu();
        Unit enemy = Game.unit(101, 1, 3, 4);
        enemy.strength = 1;
        Game.save(1, 0, 0, 2, 0, Game.unit(1, 0, 2, 4), enemy);
        Game.load(1);
        Game.move(2, 4, 2, 4);
        Game.act(0, 3, 4);
        Game.waitFor(() -> Game.num("battleState") == 21 && Game.num("nextBattleState") == 48);
        assertEquals("汉军胜利！", Game.text());
        Game.waitFor(() -> BattleCanvas.screenMode == 19 && Game.num("nextMode") == 42);
        assertEquals(1, Game.num("chapter"));
        // 101 is the slot type that NewCampaignTest also sees when a story begins.
        assertEquals(101, Game.num("currentSlotType"));
    }
}
