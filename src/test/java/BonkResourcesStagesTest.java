import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.BonkGame;

public class BonkResourcesStagesTest {

    /** The stages of worlds 1 to 5 in the order a game runs through them. */
    private static final int[][] STAGES = {{1, 1}, {1, 2}, {1, 3}, {1, 4}, {2, 1}, {2, 2}, {2, 3}, {2, 4},
            {3, 1}, {3, 2}, {3, 3}, {4, 1}, {4, 2}, {4, 3}, {5, 1}, {5, 2}, {5, 3}, {5, 4}, {5, 5}};

    @Test
    public void everyStageLeadsToTheNextUpToTheBossStage() throws Exception {
        final BonkGame game = BonkResources.newGame();
        for (int i = 0; i < STAGES.length; i++) {
            BonkResources.waitFor("stage " + STAGES[i][0] + "-" + STAGES[i][1],
                    BonkResources.level(STAGES[i][0], STAGES[i][1]));
            assertEquals(19 - i, BonkGame.messageId);
            if (i == STAGES.length - 1) {
                break;
            }
            // a few steps before the level-end tiles, or the trigger into the next world, and walk on
            game.player.xPos = 23 << 20;
            BonkResources.walk(54, new Emulator.Condition() {
                public boolean holds() {
                    return BonkGame.currentScreen != 7;
                }
            });
            if (STAGES[i + 1][1] == 1) {
                BonkResources.screen(27);
                BonkResources.readStory(game);
            }
        }
        assertNotNull(game.boss);
        assertTrue(BonkResources.thrown.toString(), BonkResources.thrown.isEmpty());
    }
}
