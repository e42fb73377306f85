/*
 * Base class for one scrollable page of the UI: subclasses override draw, drawStatic and
 * getScrollContentHeight, and scrollWithDraw draws the pinned static part first, then draws the
 * content shifted up by scrollTarget below it. The mouse-state overloads delegate to the plain
 * ones by default, so a subclass may override whichever form it needs. The wheel, clamp and set
 * methods keep scrollTarget between 0 and content height minus viewport height, and each reports
 * whether the value changed. The remaining hooks are no-op defaults.
 */
package cxwb.bridgelab.client.ui.pages;

import cc.polyfrost.oneconfig.utils.InputHandler;

import cxwb.bridgelab.client.ui.BridgeLabMouseState;

import java.util.ArrayList;
import java.util.List;

public abstract class BridgeLabPage {
    /**
     * Pages that lead to this one; filled and read by callers, never touched here.
     */
    public final List<BridgeLabPage> parents = new ArrayList<>();

    protected String title;
    protected int scrollTarget;

    protected BridgeLabPage(String title) {
        this.title = title == null ? "" : title;
    }

    public String getTitle() {
        return title;
    }

    /** Draws the scrollable page content at the given position. */
    public void draw(long vg, int x, int y, InputHandler inputHandler) {
    }

    /** Variant with mouse state; by default the state is ignored. */
    public void draw(
            long vg,
            int x,
            int y,
            InputHandler inputHandler,
            BridgeLabMouseState mouseState
    ) {
        // Because of this delegation, a subclass that overrides only the four-argument draw is
        // still reached through the mouse-state path.
        draw(vg, x, y, inputHandler);
    }

    /** Draws content pinned above the scroll area and returns its height. */
    public int drawStatic(long vg, int x, int y, InputHandler inputHandler) {
        return 0;
    }

    /** Variant with mouse state; by default the state is ignored. */
    public int drawStatic(
            long vg,
            int x,
            int y,
            InputHandler inputHandler,
            BridgeLabMouseState mouseState
    ) {
        return drawStatic(vg, x, y, inputHandler);
    }

    /** Draws static chrome, then page content at its current scroll offset. */
    public void scrollWithDraw(long vg, int x, int y, InputHandler inputHandler) {
        // The static height must be known before the content is placed, so drawStatic always runs
        // first.
        int staticHeight = drawStatic(vg, x, y, inputHandler);
        // Content starts under the static part and moves up by the scroll offset, e.g. y 100,
        // static height 40, scroll 56 gives 84.
        draw(vg, x, y + staticHeight - scrollTarget, inputHandler);
    }

    /** Same as above, passing the mouse state through. */
    public void scrollWithDraw(
            long vg,
            int x,
            int y,
            InputHandler inputHandler,
            BridgeLabMouseState mouseState
    ) {
        int staticHeight = drawStatic(vg, x, y, inputHandler, mouseState);
        draw(vg, x, y + staticHeight - scrollTarget, inputHandler, mouseState);
    }

    public boolean handleMouseWheel(int wheelDelta, int viewportHeight) {
        if (wheelDelta == 0)
            return false;

        int before = scrollTarget;
        // Largest allowed offset; a negative viewport counts as 0, and content shorter than the
        // viewport gives 0.
        int maxScroll = Math.max(0, getScrollContentHeight() - Math.max(0, viewportHeight));

        // When everything fits, the offset is reset to 0, and this reports a change only if it was
        // not already 0.
        if (maxScroll <= 0) {
            scrollTarget = 0;
            return before != scrollTarget;
        }

        // One wheel notch is 120 units, so a delta of 240 gives 2 steps, and a small delta such as
        // 30 still moves one step in its direction.
        int steps = wheelDelta / 120;
        if (steps == 0)
            steps = wheelDelta > 0 ? 1 : -1;

        // Each step is 56 pixels, and a positive delta lowers the offset, e.g. 2 steps from 200
        // gives 88 before clamping.
        scrollTarget = clampScroll(scrollTarget - steps * 56, maxScroll);
        return before != scrollTarget;
    }

    public boolean clampScrollToViewport(int viewportHeight) {
        int before = scrollTarget;
        scrollTarget = clampScroll(scrollTarget, Math.max(0, getScrollContentHeight() - Math.max(0, viewportHeight)));
        return before != scrollTarget;
    }

    public int getScrollTarget() {
        return scrollTarget;
    }

    public void setScrollTarget(int scrollTarget, int viewportHeight) {
        // Negative requests become 0 first; the upper bound is then applied against the viewport.
        this.scrollTarget = Math.max(0, scrollTarget);
        clampScrollToViewport(viewportHeight);
    }

    /**
     * The default of 0 makes every page non-scrollable, so the offset is pinned at 0 until a
     * subclass reports its height.
     */
    protected int getScrollContentHeight() {
        return 0;
    }

    public void finishUpAndClose() {
    }

    public boolean isBase() {
        return false;
    }

    public void setSearchQuery(String query) {
    }

    public boolean handleKeyPressed(int keyCode, char typedChar) {
        return false;
    }

    public boolean closeOpenDropdown() {
        return false;
    }

    public void focusNextControl(boolean backwards) {
    }

    /**
     * The lower bound is checked first, so with maxScroll 0 any value ends at 0.
     */
    private static int clampScroll(int value, int maxScroll) {
        if (value < 0)
            return 0;
        return Math.min(value, maxScroll);
    }
}
