import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.BonkGame;

public class BonkResourcesBonusTest {

    @Test
    public void aBonusStageLoadsAndItsTimeIsRecorded() throws Exception {
        BonkResources.start();
        BonkResources.toMenuWithoutHints();
        BonkResources.chooseMenu(2);
        BonkResources.screen(10);
        BonkResources.choose(0);
        BonkResources.waitFor("bonus stage 1", BonkResources.level(9, 1));
        assertEquals(50, BonkGame.currentSegment.rowCount);
        // to the trigger at its end, which leads to the time result
        BonkResources.walk(54, new Emulator.Condition() {
            public boolean holds() {
                return BonkGame.nextScreen == 17;
            }
        });
        BonkResources.screen(17);
        int seconds = BonkGame.elapsedSeconds;
        assertTrue(seconds > 0);
        byte[] scores = BonkResources.record(3);
        assertEquals(seconds, scores[16] & 255 | (scores[17] & 255) << 8);
        String ss = (seconds < 10 ? ":0" : ":") + seconds;
        assertEquals("00" + ss, BonkGame.texts[44]);
        // the best times list shows it
        BonkResources.key(53);
        BonkResources.screen(10);
        BonkResources.choose(4);
        BonkResources.screen(16);
        assertEquals("Bonus stage 1 0" + ss, BonkGame.texts[38]);
        assertTrue(BonkResources.thrown.toString(), BonkResources.thrown.isEmpty());
    }
}
