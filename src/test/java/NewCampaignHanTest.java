/*
 * Box 1 must give side 0, first speaker 1, stage 暗渡陈仓 and generals 1, 5 and 9.
 */
import java.util.Set;

import org.junit.jupiter.api.Test;

class NewCampaignHanTest extends NewCampaignTest {
    @Test
    void theHanCampaignReachesArmySelectionWithItsGenerals() {
        check(1, 0, 1, "暗渡陈仓", Set.of(1, 5, 9));
    }
}
