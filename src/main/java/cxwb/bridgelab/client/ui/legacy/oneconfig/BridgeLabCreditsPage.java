/*
 * Draws a fixed credits page with a banner image, a logo under it and one line of credit text to
 * the logo's right. Everything is placed at offsets from the x and y passed to draw.
 */
package cxwb.bridgelab.client.ui.legacy.oneconfig;

import cc.polyfrost.oneconfig.gui.pages.Page;
import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Fonts;
import cc.polyfrost.oneconfig.utils.InputHandler;

final class BridgeLabCreditsPage extends Page {
    private static final String BANNER = "/assets/bridgelab/textures/gui/bridgelab_banner.png";
    private static final String LOGO = "/assets/bridgelab/textures/gui/bridgelab_logo.png";

    BridgeLabCreditsPage() {
        super("Credits");
    }

    @Override
    public void draw(long vg, int x, int y, InputHandler inputHandler) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        renderer.drawImage(vg, BANNER, x + 16f, y + 20f, 260f, 56f);
        renderer.drawImage(vg, LOGO, x + 20f, y + 112f, 48f, 48f);
        // The text sits at y+142, inside the logo's vertical span of y+112 to y+160. It starts 14
        // units past the logo's right edge: 20+48 is 68, and the text starts at 82. It is drawn in
        // opaque white at size 24.
        renderer.drawText(
                vg,
                "BridgeLab - Created by Example Dev",
                x + 82f,
                y + 142f,
                0xFFFFFFFF,
                24f,
                Fonts.SEMIBOLD
        );
    }

    @Override
    public boolean isBase() {
        return true;
    }
}
