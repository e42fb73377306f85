/*
 * Feeds SpeedBridgePatternMatcher one placement at a time, with features built by
 * PlacementFeatureExtractor inside place(). place() also carries the previous position, so each
 * extract sees the step from the last block. The tests cover direction and jump alignment, how
 * long an existing match is held through off-pattern blocks, and that clicking the same cell twice
 * does not shift the alignment.
 */
package cxwb.bridgelab.features.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cxwb.bridgelab.features.detection.SpeedBridgePatternMatcher.SpeedBridgeMatch;

import java.util.List;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.util.BlockPos;

import org.junit.Test;

public class SpeedBridgePatternMatcherTest {
    private final PlacementFeatureExtractor extractor = new PlacementFeatureExtractor();
    private final SpeedBridgePatternMatcher matcher = new SpeedBridgePatternMatcher();
    /**
     * Null before the first placement; updated after every extract.
     */
    private BlockPos previous;

    @Test
    public void straightPathFedStepByStepMatchesAStraightPatternAlignedWithIt() {
        BlockPos[] path = {new BlockPos(0, 64, 0), new BlockPos(0, 64, -1), new BlockPos(0, 64, -2)};

        // A lone block matches nothing; each later block on the line must give a match.
        assertNull(place(1000L, path[0], false));
        SpeedBridgeMatch match = null;
        for (int i = 1; i < path.length; i++) {
            match = place(1000L + 150L * i, path[i], false);
            assertNotNull(match);
        }

        assertEquals(SpeedBridgePatterns.Direction.BACKWARD, match.pattern.direction);
        assertFalse(match.pattern.isDiagonal);
        assertFalse(match.pattern.isJump);
        // All three blocks of the path are counted in the match.
        assertEquals(path.length, match.matchedPlacements);
        assertSameTail(match.pattern, path);
    }

    @Test
    public void jumpEvidenceOnTheSameLanePicksAJumpVariant() {
        BlockPos[] path = {new BlockPos(0, 64, 0), new BlockPos(0, 64, -1), new BlockPos(0, 64, -2)};
        SpeedBridgeMatch match = null;
        for (int i = 0; i < path.length; i++) {
            // The jump key is down for every placement, which makes the jump variant the one that
            // fits.
            match = place(1000L + 150L * i, path[i], true);
        }

        assertTrue(match.pattern.isJump);
        assertTrue(match.jumpObserved);
        assertEquals(SpeedBridgePatterns.Direction.BACKWARD, match.pattern.direction);
        assertSameTail(match.pattern, path);
    }

    @Test
    public void offPatternPlacementsKeepTheMatchFor250MsFromTheLastMatch() {
        place(1000L, new BlockPos(0, 64, 0), false);
        SpeedBridgeMatch match = place(1100L, new BlockPos(0, 64, -1), false);
        assertNotNull(match);

        // 200 ms after the last match at 1100, an unrelated block returns the very same match
        // object.
        assertSame(match, place(1300L, new BlockPos(7, 70, 9), false));
        assertSame(match, place(1350L, new BlockPos(-9, 80, 20), false));
        // 1350 is exactly 250 ms after the match and still holds it; 1351 is one past, so the
        // match is dropped and the active match is cleared.
        assertNull(place(1351L, new BlockPos(30, 90, -40), false));
        assertNull(matcher.getActiveMatch());
    }

    @Test
    public void clickingTheSameBlockTwiceDoesNotShiftTheAlignment() {
        // Spaced beyond the 250 ms hold, so only a fresh alignment can give a match.
        place(1000L, new BlockPos(0, 64, 0), false);
        place(1400L, new BlockPos(0, 64, -1), false);
        place(1800L, new BlockPos(0, 64, -1), false);
        SpeedBridgeMatch match = place(2200L, new BlockPos(0, 64, -2), false);

        assertNotNull(match);
        // Four clicks give three matched placements, so the repeated cell is not counted.
        assertEquals(3, match.matchedPlacements);
    }

    private SpeedBridgeMatch place(long time, BlockPos pos, boolean jumpKeyDown) {
        PlacementFeatureExtractor.PlacementFeatures features = extractor.extract(time, new EntityPlayerSP("p"), pos,
                previous, null, 0L, 0.0F, null, null, false, false, false, jumpKeyDown, false, false, false, false,
                false);
        // Updated after extract, so the features just built saw the old previous block.
        previous = pos;
        return matcher.recordPlacement(features);
    }

    /** The pattern's real path, anchored at the last block, ends with exactly the given cells. */
    private static void assertSameTail(SpeedBridgePatterns.Pattern pattern, BlockPos[] path) {
        List<SpeedBridgePatterns.BlockOffset> real = pattern.realPath;
        BlockPos anchor = path[path.length - 1];
        for (int i = 0; i < path.length; i++) {
            // Lines the path up with the end of the real path: path cell i is compared with real
            // entry size - length + i, applied from the last block.
            assertEquals(path[i], real.get(real.size() - path.length + i).applyTo(anchor));
        }
    }
}
