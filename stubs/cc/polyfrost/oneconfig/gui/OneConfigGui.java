/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.gui.OneConfigGui (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.gui;

import cc.polyfrost.oneconfig.gui.pages.Page;
import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Fonts;
import cc.polyfrost.oneconfig.utils.InputHandler;
import cc.polyfrost.oneconfig.utils.gui.OneUIScreen;

/**
 * The settings screen. It is drawn unscaled from the window's top-left corner: each frame draws
 * the sidebar at (0, 0), the current page's title at (240, 40) and the page at (240, 72).
 */
public class OneConfigGui extends OneUIScreen {
    private static final int PAGE_X = 240;
    private static final int PAGE_Y = 72;

    /** The last settings screen made. */
    public static OneConfigGui INSTANCE;

    private SideBar sideBar = new SideBar();
    protected Page currentPage;

    public OneConfigGui(Page page) {
        INSTANCE = this;
        this.currentPage = page;
    }

    /** Shows page from now on and tells the sidebar its title. */
    public void openPage(Page page) {
        if (page == null) {
            return;
        }
        currentPage = page;
        sideBar.pageOpened(page.getTitle());
    }

    @Override
    public void draw(long vg, float partialTicks, InputHandler inputHandler) {
        sideBar.draw(vg, 0, 0, inputHandler);
        if (currentPage != null) {
            NanoVGHelper.INSTANCE.drawText(vg, currentPage.getTitle(), PAGE_X, 40f, 0xFFFFFFFF, 24f, Fonts.SEMIBOLD);
            currentPage.draw(vg, PAGE_X, PAGE_Y, inputHandler);
        }
    }
}
