/*
 * Holds a fixed catalogue of forty speed-bridging block layouts, each made of integer offsets
 * relative to an anchor block, plus a direction enum that gives each layout its step vector.
 * Offsets become world positions through applyTo, or are compared with a known position through
 * matches, so a layout can be checked against blocks around any anchor. Each Pattern copies its
 * offset lists into unmodifiable collections when built, and takes its step components and
 * diagonal flag from its Direction, so nothing changes after class loading. The catalogue is read
 * through all(), and entries are grouped by direction plus jump flag through getFamilyKey or
 * sameFamily.
 */
package cxwb.bridgelab.features.detection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.BlockPos;

/**
 * Not instantiable (see the private constructor); all of its state is the static PATTERNS list,
 * built once when the class loads.
 */
public final class SpeedBridgePatterns {

    /**
     * Immutable integer offset from an anchor block. Value-based equals and hashCode let it serve
     * as an element of realOffsetSet and be compared across patterns.
     */
    public static final class BlockOffset {
        public final int x;
        public final int y;
        public final int z;

        /**
         * Private, so offsets are only created through the o factory below.
         */
        private BlockOffset(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public BlockPos applyTo(BlockPos anchor) {
            // Adds each component to the matching coordinate of the anchor. For example, anchor
            // (10, 64, -5) with offset (2, -1, 2) gives (12, 63, -3).
            return new BlockPos(anchor.func_177958_n() + this.x, anchor.func_177956_o() + this.y, anchor.func_177952_p() + this.z);
        }

        /**
         * Compares coordinate by coordinate instead of building a BlockPos through applyTo. A null
         * actual returns false, but the anchor must not be null or the first coordinate read
         * throws.
         */
        public boolean matches(BlockPos anchor, BlockPos actual) {
            return actual != null
                    && actual.func_177958_n() == anchor.func_177958_n() + this.x
                    && actual.func_177956_o() == anchor.func_177956_o() + this.y
                    && actual.func_177952_p() == anchor.func_177952_p() + this.z;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof BlockOffset)) {
                return false;
            }
            BlockOffset other = (BlockOffset) obj;
            // Equality depends only on the three components, matching hashCode below.
            return this.x == other.x && this.y == other.y && this.z == other.z;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination. For example, (1, -1, 2) gives 1*31 - 1 = 30,
            // then 30*31 + 2 = 932. Distinct offsets can collide, such as (0, 1, 0) and (0, 0,
            // 31), which both give 31, and equals separates them.
            int result = this.x;
            result = 31 * result + this.y;
            result = 31 * result + this.z;
            return result;
        }

        @Override
        public String toString() {
            // Produces text such as "(2,-1,2)" with no spaces.
            return "(" + this.x + "," + this.y + "," + this.z + ")";
        }
    }

    /**
     * One catalogue entry: an ordered path of offsets plus a set of ghost offsets, tagged with a
     * direction and a jump flag. Everything is final, and the collections cannot be modified.
     */
    public static final class Pattern {
        /**
         * In the catalogue this runs 1 to 40 in list order, so it identifies an entry even where
         * two entries share offsets and direction.
         */
        public final int sourceComponent;
        public final String name;
        public final String family;
        public final Direction direction;
        public final boolean isDiagonal;
        public final boolean isJump;
        public final int stepDx;
        public final int stepDy;
        public final int stepDz;
        public final List<BlockOffset> realPath;
        public final List<BlockOffset> ghostOffsets;
        public final Set<BlockOffset> realOffsetSet;

        private Pattern(int sourceComponent, String name, Direction direction, boolean isJump, List<BlockOffset> realPath, List<BlockOffset> ghostOffsets) {
            this.sourceComponent = sourceComponent;
            this.name = name;
            // Fixed for every instance; the constructor takes no family argument.
            this.family = "speed";
            this.direction = direction;
            // Derived from the direction rather than passed in, so these fields always agree with
            // direction. A null direction throws here.
            this.isDiagonal = direction.isDiagonal();
            this.isJump = isJump;
            this.stepDx = direction.getStepDx();
            this.stepDy = direction.getStepDy();
            this.stepDz = direction.getStepDz();
            // Copies before wrapping, so the Arrays.asList views made by offsets() are not shared
            // with the pattern.
            this.realPath = Collections.unmodifiableList(new ArrayList<BlockOffset>(realPath));
            this.ghostOffsets = Collections.unmodifiableList(new ArrayList<BlockOffset>(ghostOffsets));
            // Same offsets as realPath, held as a hash set for membership checks without scanning
            // the list. Duplicate offsets would collapse here, which relies on BlockOffset
            // equality.
            this.realOffsetSet = Collections.unmodifiableSet(new HashSet<BlockOffset>(realPath));
        }

        public String getFamilyKey() {
            // Joins the direction id and the jump flag, for example "diagonal_back_left:true" or
            // "forward:false". Name, sourceComponent and offsets play no part.
            return this.direction.getId() + ":" + this.isJump;
        }

        public String getDisplayName() {
            // For example, a LEFT pattern yields "Left Jump" when isJump is set, and plain "Left"
            // otherwise.
            return this.direction.getDisplayName() + (this.isJump ? " Jump" : "");
        }

        /**
         * Same grouping as getFamilyKey, compared on the fields directly; a null other gives
         * false.
         */
        public boolean sameFamily(Pattern other) {
            return other != null
                    && this.direction == other.direction
                    && this.isJump == other.isJump;
        }
    }

    /**
     * In every entry, realPath is listed from the farthest block to (0, 0, 0), the anchor itself.
     * Consecutive offsets differ by one block along a single axis, and the path lies against the
     * direction's step. Each entry has exactly three ghost offsets, placed toward the step or
     * above the anchor, with y equal to 0 or 1. Flat entries keep the path at y = 0; jump entries
     * either run at y = -1 and rise to the anchor at the end, or stay level with ghosts at y = 1.
     */
    private static final List<Pattern> PATTERNS = Collections.unmodifiableList(Arrays.asList(
            pattern(1, "speed_diagonal_back_left_jump_v01", Direction.DIAGONAL_BACK_LEFT, true,
                    offsets(o(2, -1, 2), o(1, -1, 2), o(1, -1, 1), o(0, -1, 1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(-1, 0, 0), o(-1, 0, -1), o(-2, 0, -1))),
            pattern(2, "speed_diagonal_back_right_jump_v01", Direction.DIAGONAL_BACK_RIGHT, true,
                    offsets(o(-2, -1, 2), o(-1, -1, 2), o(-1, -1, 1), o(0, -1, 1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(1, 0, 0), o(1, 0, -1), o(2, 0, -1))),
            pattern(3, "speed_diagonal_back_left_jump_v02", Direction.DIAGONAL_BACK_LEFT, true,
                    offsets(o(2, -1, 2), o(1, -1, 2), o(1, -1, 1), o(0, -1, 1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(-1, 0, 0), o(-1, 0, -1), o(-2, 0, -1))),
            pattern(4, "speed_diagonal_back_right_jump_v02", Direction.DIAGONAL_BACK_RIGHT, true,
                    offsets(o(-2, -1, 2), o(-1, -1, 2), o(-1, -1, 1), o(0, -1, 1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(1, 0, 0), o(1, 0, -1), o(2, 0, -1))),
            pattern(5, "speed_diagonal_back_left_flat_v01", Direction.DIAGONAL_BACK_LEFT, false,
                    offsets(o(2, 0, 2), o(1, 0, 2), o(1, 0, 1), o(0, 0, 1), o(0, 0, 0)),
                    offsets(o(-1, 0, 0), o(-1, 0, -1), o(-2, 0, -1))),
            pattern(6, "speed_diagonal_back_right_flat_v01", Direction.DIAGONAL_BACK_RIGHT, false,
                    offsets(o(-2, 0, 2), o(-1, 0, 2), o(-1, 0, 1), o(0, 0, 1), o(0, 0, 0)),
                    offsets(o(1, 0, 0), o(1, 0, -1), o(2, 0, -1))),
            pattern(7, "speed_backward_jump_v01", Direction.BACKWARD, true,
                    offsets(o(0, -1, 4), o(0, -1, 3), o(0, -1, 2), o(0, -1, 1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(0, 0, -1), o(0, 0, -2), o(0, 0, -3))),
            pattern(8, "speed_backward_jump_v02", Direction.BACKWARD, true,
                    offsets(o(0, 0, 4), o(0, 0, 3), o(0, 0, 2), o(0, 0, 1), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(0, 1, -1), o(0, 1, -2))),
            pattern(9, "speed_backward_jump_v03", Direction.BACKWARD, true,
                    offsets(o(0, -1, 3), o(0, -1, 2), o(0, -1, 1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(0, 0, -1), o(0, 0, -2), o(0, 0, -3))),
            pattern(10, "speed_left_flat_v01", Direction.LEFT, false,
                    offsets(o(2, 0, 0), o(1, 0, 0), o(0, 0, 0)),
                    offsets(o(-1, 0, 0), o(-2, 0, 0), o(-3, 0, 0))),
            pattern(11, "speed_backward_jump_v04", Direction.BACKWARD, true,
                    offsets(o(0, 0, 3), o(0, 0, 2), o(0, 0, 1), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(0, 1, -1), o(0, 1, -2))),
            pattern(12, "speed_backward_jump_v05", Direction.BACKWARD, true,
                    offsets(o(0, -1, 2), o(0, -1, 1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(0, 0, -1), o(0, 0, -2), o(0, 0, -3))),
            pattern(13, "speed_backward_flat_v01", Direction.BACKWARD, false,
                    offsets(o(0, 0, 2), o(0, 0, 1), o(0, 0, 0)),
                    offsets(o(0, 0, -1), o(0, 0, -2), o(0, 0, -3))),
            pattern(14, "speed_right_flat_v01", Direction.RIGHT, false,
                    offsets(o(-2, 0, 0), o(-1, 0, 0), o(0, 0, 0)),
                    offsets(o(1, 0, 0), o(2, 0, 0), o(3, 0, 0))),
            pattern(15, "speed_backward_jump_v06", Direction.BACKWARD, true,
                    offsets(o(0, 0, 2), o(0, 0, 1), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(0, 1, -1), o(0, 1, -2))),
            pattern(16, "speed_left_jump_v01", Direction.LEFT, true,
                    offsets(o(2, 0, 0), o(1, 0, 0), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(-1, 1, 0), o(-2, 1, 0))),
            pattern(17, "speed_right_jump_v01", Direction.RIGHT, true,
                    offsets(o(-2, 0, 0), o(-1, 0, 0), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(1, 1, 0), o(2, 1, 0))),
            pattern(18, "speed_left_jump_v02", Direction.LEFT, true,
                    offsets(o(2, -1, 0), o(1, -1, 0), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(-1, 0, 0), o(-2, 0, 0), o(-3, 0, 0))),
            pattern(19, "speed_right_jump_v02", Direction.RIGHT, true,
                    offsets(o(-2, -1, 0), o(-1, -1, 0), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(1, 0, 0), o(2, 0, 0), o(3, 0, 0))),
            pattern(20, "speed_left_jump_v03", Direction.LEFT, true,
                    offsets(o(3, 0, 0), o(2, 0, 0), o(1, 0, 0), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(-1, 1, 0), o(-2, 1, 0))),
            pattern(21, "speed_right_jump_v03", Direction.RIGHT, true,
                    offsets(o(-3, 0, 0), o(-2, 0, 0), o(-1, 0, 0), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(1, 1, 0), o(2, 1, 0))),
            pattern(22, "speed_forward_jump_v01", Direction.FORWARD, true,
                    offsets(o(0, -1, -4), o(0, -1, -3), o(0, -1, -2), o(0, -1, -1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(0, 0, 1), o(0, 0, 2), o(0, 0, 3))),
            pattern(23, "speed_forward_jump_v02", Direction.FORWARD, true,
                    offsets(o(0, 0, -4), o(0, 0, -3), o(0, 0, -2), o(0, 0, -1), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(0, 1, 1), o(0, 1, 2))),
            pattern(24, "speed_forward_jump_v03", Direction.FORWARD, true,
                    offsets(o(0, -1, -3), o(0, -1, -2), o(0, -1, -1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(0, 0, 1), o(0, 0, 2), o(0, 0, 3))),
            pattern(25, "speed_forward_jump_v04", Direction.FORWARD, true,
                    offsets(o(0, 0, -3), o(0, 0, -2), o(0, 0, -1), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(0, 1, 1), o(0, 1, 2))),
            pattern(26, "speed_forward_jump_v05", Direction.FORWARD, true,
                    offsets(o(0, -1, -2), o(0, -1, -1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(0, 0, 1), o(0, 0, 2), o(0, 0, 3))),
            pattern(27, "speed_forward_jump_v06", Direction.FORWARD, true,
                    offsets(o(0, 0, -2), o(0, 0, -1), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(0, 1, 1), o(0, 1, 2))),
            pattern(28, "speed_forward_flat_v01", Direction.FORWARD, false,
                    offsets(o(0, 0, -2), o(0, 0, -1), o(0, 0, 0)),
                    offsets(o(0, 0, 1), o(0, 0, 2), o(0, 0, 3))),
            pattern(29, "speed_left_jump_v04", Direction.LEFT, true,
                    offsets(o(3, -1, 0), o(2, -1, 0), o(1, -1, 0), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(-1, 0, 0), o(-2, 0, 0), o(-3, 0, 0))),
            pattern(30, "speed_right_jump_v04", Direction.RIGHT, true,
                    offsets(o(-3, -1, 0), o(-2, -1, 0), o(-1, -1, 0), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(1, 0, 0), o(2, 0, 0), o(3, 0, 0))),
            pattern(31, "speed_left_jump_v05", Direction.LEFT, true,
                    offsets(o(4, 0, 0), o(3, 0, 0), o(2, 0, 0), o(1, 0, 0), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(-1, 1, 0), o(-2, 1, 0))),
            pattern(32, "speed_right_jump_v05", Direction.RIGHT, true,
                    offsets(o(-4, 0, 0), o(-3, 0, 0), o(-2, 0, 0), o(-1, 0, 0), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(1, 1, 0), o(2, 1, 0))),
            pattern(33, "speed_left_jump_v06", Direction.LEFT, true,
                    offsets(o(4, -1, 0), o(3, -1, 0), o(2, -1, 0), o(1, -1, 0), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(-1, 0, 0), o(-2, 0, 0), o(-3, 0, 0))),
            pattern(34, "speed_right_jump_v06", Direction.RIGHT, true,
                    offsets(o(-4, -1, 0), o(-3, -1, 0), o(-2, -1, 0), o(-1, -1, 0), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(1, 0, 0), o(2, 0, 0), o(3, 0, 0))),
            pattern(35, "speed_diagonal_forward_left_flat_v01", Direction.DIAGONAL_FORWARD_LEFT, false,
                    offsets(o(2, 0, -2), o(1, 0, -2), o(1, 0, -1), o(0, 0, -1), o(0, 0, 0)),
                    offsets(o(-1, 0, 0), o(-1, 0, 1), o(-2, 0, 1))),
            pattern(36, "speed_diagonal_forward_right_flat_v01", Direction.DIAGONAL_FORWARD_RIGHT, false,
                    offsets(o(-2, 0, -2), o(-1, 0, -2), o(-1, 0, -1), o(0, 0, -1), o(0, 0, 0)),
                    offsets(o(1, 0, 0), o(1, 0, 1), o(2, 0, 1))),
            pattern(37, "speed_diagonal_forward_left_jump_v01", Direction.DIAGONAL_FORWARD_LEFT, true,
                    offsets(o(2, -1, -2), o(1, -1, -2), o(1, -1, -1), o(0, -1, -1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(-1, 0, 0), o(-1, 0, 1), o(-2, 0, 1))),
            pattern(38, "speed_diagonal_forward_right_jump_v01", Direction.DIAGONAL_FORWARD_RIGHT, true,
                    offsets(o(-2, -1, -2), o(-1, -1, -2), o(-1, -1, -1), o(0, -1, -1), o(0, -1, 0), o(0, 0, 0)),
                    offsets(o(1, 0, 0), o(1, 0, 1), o(2, 0, 1))),
            pattern(39, "speed_diagonal_forward_left_jump_v02", Direction.DIAGONAL_FORWARD_LEFT, true,
                    offsets(o(3, 0, -3), o(2, 0, -3), o(2, 0, -2), o(1, 0, -2), o(1, 0, -1), o(0, 0, -1), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(0, 1, 1), o(-1, 1, 1))),
            pattern(40, "speed_diagonal_forward_right_jump_v02", Direction.DIAGONAL_FORWARD_RIGHT, true,
                    offsets(o(-3, 0, -3), o(-2, 0, -3), o(-2, 0, -2), o(-1, 0, -2), o(-1, 0, -1), o(0, 0, -1), o(0, 0, 0)),
                    offsets(o(0, 1, 0), o(0, 1, 1), o(1, 1, 1)))
    ));

    /**
     * Blocks instantiation; the class only exposes the static catalogue.
     */
    private SpeedBridgePatterns() {
    }

    /**
     * Returns the shared unmodifiable list in declaration order, so callers cannot add, remove or
     * reorder entries.
     */
    public static List<Pattern> all() {
        return PATTERNS;
    }

    private static Pattern pattern(
            int sourceComponent,
            String name,
            Direction direction,
            boolean isJump,
            List<BlockOffset> realPath,
            List<BlockOffset> ghostOffsets
    ) {
        // Plain forwarding to the private Pattern constructor, which keeps the catalogue entries
        // readable.
        return new Pattern(sourceComponent, name, direction, isJump, realPath, ghostOffsets);
    }

    /**
     * The returned list is a fixed-size view over the varargs array; Pattern copies it, so the
     * view is not kept.
     */
    private static List<BlockOffset> offsets(BlockOffset... offsets) {
        return Arrays.asList(offsets);
    }

    /**
     * Short factory, because the BlockOffset constructor is private to that class.
     */
    private static BlockOffset o(int x, int y, int z) {
        return new BlockOffset(x, y, z);
    }

    /**
     * Horizontal step vectors, with forward as +z and left as -x. Every constant has a y step of
     * 0.
     */
    public enum Direction {
        FORWARD("forward", "Forward", 0, 0, 1),
        BACKWARD("backward", "Backward", 0, 0, -1),
        LEFT("left", "Left", -1, 0, 0),
        RIGHT("right", "Right", 1, 0, 0),
        DIAGONAL_FORWARD_LEFT("diagonal_forward_left", "Diagonal Forward Left", -1, 0, 1),
        DIAGONAL_FORWARD_RIGHT("diagonal_forward_right", "Diagonal Forward Right", 1, 0, 1),
        DIAGONAL_BACK_LEFT("diagonal_back_left", "Diagonal Back Left", -1, 0, -1),
        DIAGONAL_BACK_RIGHT("diagonal_back_right", "Diagonal Back Right", 1, 0, -1);

        private final String id;
        private final String displayName;
        private final int stepDx;
        private final int stepDy;
        private final int stepDz;

        Direction(String id, String displayName, int stepDx, int stepDy, int stepDz) {
            this.id = id;
            this.displayName = displayName;
            this.stepDx = stepDx;
            this.stepDy = stepDy;
            this.stepDz = stepDz;
        }

        public String getId() {
            return this.id;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public int getStepDx() {
            return this.stepDx;
        }

        public int getStepDy() {
            return this.stepDy;
        }

        public int getStepDz() {
            return this.stepDz;
        }

        /**
         * True only when both horizontal components are non-zero, which holds for the four
         * DIAGONAL_ constants.
         */
        public boolean isDiagonal() {
            return this.stepDx != 0 && this.stepDz != 0;
        }

        /**
         * Classifies by sign alone and ignores magnitude. For example, (3, -7) fails the axis
         * checks and reaches DIAGONAL_BACK_RIGHT, while (0, 5) gives FORWARD. Passing any
         * constant's own stepDx and stepDz returns that constant.
         */
        public static Direction fromStep(int dx, int dz) {
            if (dx == 0 && dz > 0) {
                return FORWARD;
            }
            if (dx == 0 && dz < 0) {
                return BACKWARD;
            }
            if (dx > 0 && dz == 0) {
                return RIGHT;
            }
            if (dx < 0 && dz == 0) {
                return LEFT;
            }
            // Reached only when both components are non-zero, since every case with a zero
            // component returned above.
            if (dx > 0 && dz > 0) {
                return DIAGONAL_FORWARD_RIGHT;
            }
            if (dx < 0 && dz > 0) {
                return DIAGONAL_FORWARD_LEFT;
            }
            if (dx > 0 && dz < 0) {
                return DIAGONAL_BACK_RIGHT;
            }
            if (dx < 0 && dz < 0) {
                return DIAGONAL_BACK_LEFT;
            }
            // Only (0, 0) gets here, because every other sign combination is covered above;
            // callers must handle the null.
            return null;
        }
    }
}
