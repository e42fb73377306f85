/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.gui.pages.Page (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.gui.pages;

import cc.polyfrost.oneconfig.utils.InputHandler;

/** A page of the settings screen, drawn at a given origin each frame. */
public abstract class Page {
    protected String title;

    public Page(String title) {
        this.title = title;
    }

    public abstract void draw(long vg, int x, int y, InputHandler inputHandler);

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** A base page is a top-level page rather than a sub-page. */
    public boolean isBase() {
        return false;
    }
}
