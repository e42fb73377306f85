/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.gui.SideBar (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.gui;

import cc.polyfrost.oneconfig.gui.elements.BasicButton;
import cc.polyfrost.oneconfig.utils.InputHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * The settings screen's sidebar: five page buttons (192x36, blank and without pages until someone
 * configures them) drawn from (x + 16, y + 142) every 44 px, and a Close button at (x + 16, y + 748)
 * that closes the screen.
 */
public class SideBar {
    private static final int BUTTON_WIDTH = 192;
    private static final int BUTTON_HEIGHT = 36;

    private final List<BasicButton> buttons = new ArrayList<BasicButton>();
    private final BasicButton closeButton = new BasicButton(BUTTON_WIDTH, BUTTON_HEIGHT, "Close", new Runnable() {
        @Override
        public void run() {
            Minecraft.func_71410_x().func_147108_a(null);
        }
    });

    public SideBar() {
        for (int i = 0; i < 5; i++) {
            buttons.add(new BasicButton(BUTTON_WIDTH, BUTTON_HEIGHT, "", null));
        }
    }

    public void draw(long vg, int x, int y, InputHandler inputHandler) {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).draw(vg, x + 16, y + 142 + 44 * i, inputHandler);
        }
        closeButton.draw(vg, x + 16, y + 748, inputHandler);
    }

    /** Called when the screen opens a page (the stock sidebar does nothing with it). */
    public void pageOpened(String title) {
    }
}
