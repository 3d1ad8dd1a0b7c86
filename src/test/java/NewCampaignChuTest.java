/*
 * Box 0 must give side 1, first speaker 51, stage 彭城之战 and generals 51, 53 and 55.
 */
import java.util.Set;

import org.junit.jupiter.api.Test;

class NewCampaignChuTest extends NewCampaignTest {
    @Test
    void theChuCampaignReachesArmySelectionWithItsGenerals() {
        check(0, 1, 51, "彭城之战", Set.of(51, 53, 55));
    }
}
