/*
 * Runs one side's new campaign from the main menu. It checks the side and the story's start at
 * slot type 101, then waits for the speaker's line, the stage title screen, and the conditions box
 * titled with the stage's name. At army selection it gathers the generals offered.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/** A new campaign for one side: intro, story scene, stage title, conditions box, army selection. */
abstract class NewCampaignTest {
    /**
     * box is the lord chosen on mode 26, side the side it must set, and speaker the slot type of
     * the first story line. title is the stage's name, and generals the unit types expected at
     * selection.
     */
    static void check(int box, int side, int speaker, String title, Set<Integer> generals) {
        Game.mainMenu();
        Game.newCampaign(box);
        assertEquals(side, Game.num("side"));
        assertEquals(101, Game.num("currentSlotType"));
        Game.waitFor(() -> Game.num("currentSlotType") == speaker);
        assertTrue(Game.text().contains(":"));
        Game.waitFor(() -> BattleCanvas.screenMode == 19 && Game.num("nextMode") == 13);
        assertEquals(title, Game.get("stageTitle"));
        Game.waitFor(() -> BattleCanvas.screenMode == 18);
        assertEquals(title, Game.get("message"));
        assertTrue(Game.text().startsWith("胜利条件:"));
        Game.toArmySelection();
        Set<Integer> offered = new TreeSet<>();
        for (Object o : (Vector<?>) Game.get("units")) {
            Unit u = (Unit) o;
            // A unit is counted when it is on the player's side, is not a type-100 troop and has
            // strength. itemCount must match, so each such unit is listed.
            if (u.side == side && u.type != 100 && u.strength > 0)
                offered.add((int) u.type);
        }
        assertEquals(generals, offered);
        assertEquals(generals.size(), Game.num("itemCount"));
    }
}
