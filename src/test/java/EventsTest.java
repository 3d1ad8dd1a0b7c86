/*
 * Checks stage events shown as popups in battleState 47. The Han campaign's opening event appears
 * after army selection, and a saved chapter-0 battle shows its day-3 event on each load. Defeating
 * the type-53 general brings its farewell, then the post-victory event, then the victory text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EventsTest {
    /**
     * Waits for either an event popup (47) or the player's phase (0), and returns the popup text,
     * or "" if the phase came first.
     */
    private static String event() {
        Game.waitFor(() -> Game.num("battleState") == 47 || Game.num("battleState") == 0);
        return Game.num("battleState") == 47 ? Game.text() : "";
    }

    @Test
    void eventsShowOnTheirDayAndAfterTheVictoryAndFallenGeneralsSayFarewell() throws Exception {
        Game.mainMenu();
        Game.newCampaign(1);
        Game.toArmySelection();
        Game.press(Game.BACK);
        // State 22 is the one that follows the day popup, as in EnemyPhaseTest.
        Game.waitFor(() -> Game.num("battleState") == 22);
        assertEquals("韩信: 敌军不多，速战速决！", event());
        Game.waitFor(() -> Game.num("battleState") == 0);

        Unit zhongLiMei = Game.unit(53, 1, 6, 1);
        zhongLiMei.strength = 1;
        zhongLiMei.moved = 1;
        Game.save(1, 0, 0, 2, 0, Game.unit(1, 0, 6, 2), zhongLiMei);
        // loaded twice in the same run, the save shows the day-3 event each time
        for (int load = 0; load < 2; load++) {
            Game.load(1);
            Game.endTurn();
            Game.waitFor(() -> Game.num("dayCount") == 3);
            assertEquals("刘邦: 坚持住，胜利就在眼前！", event());
            Game.waitFor(() -> Game.num("battleState") == 0);
        }

        Game.move(6, 2, 6, 2);
        Game.act(0, 6, 1);
        Game.waitFor(() -> Game.num("battleState") == 47);
        assertEquals("钟离昧:" + MIDMain.getBattleMessage(53), Game.text());
        // dayCount 255 marks the event shown after the victory.
        Game.waitFor(() -> Game.num("battleState") == 47 && Game.num("dayCount") == 255);
        assertEquals("韩信: 陈仓已下，关中可图。", Game.text());
        assertEquals("汉军胜利！", Game.outcome());
    }
}
