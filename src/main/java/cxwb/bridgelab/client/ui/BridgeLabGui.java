/*
 * Draws the main BridgeLab settings window through OneConfig's NanoVG renderer as a fixed 1280x800
 * layout, scaled to fit and centred: a sidebar, a header with the page title and a search box, and
 * a scrollable content area for the current page. The default constructor builds four placeholder
 * pages and reopens the page last remembered in BridgeLabUiSettingsBridge, while openPage switches
 * between pages. Per-page scroll and the last open page are written back through
 * BridgeLabUiSettingsBridge on change, page switch and close, and restored when a page is shown.
 * Search text is held here and pushed to whichever page is current, and key presses go first to a
 * focused search box, then to the page, then to closing.
 */
package cxwb.bridgelab.client.ui;

import cc.polyfrost.oneconfig.libs.universal.UKeyboard;
import cc.polyfrost.oneconfig.libs.universal.UResolution;
import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Fonts;
import cc.polyfrost.oneconfig.renderer.scissor.ScissorHelper;
import cc.polyfrost.oneconfig.utils.InputHandler;
import cc.polyfrost.oneconfig.utils.gui.OneUIScreen;

import cxwb.bridgelab.client.ui.pages.BridgeLabPage;
import cxwb.bridgelab.client.ui.pages.BridgeLabPlaceholderPage;
import cxwb.bridgelab.client.ui.theme.BridgeLabColors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Mouse;

public class BridgeLabGui extends OneUIScreen {
    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");
    private static final int WINDOW_WIDTH = 1280;
    private static final int WINDOW_HEIGHT = 800;
    private static final int SIDEBAR_WIDTH = 224;
    private static final int HEADER_HEIGHT = 72;
    private static final int CONTENT_PADDING = 32;
    private static final int SEARCH_WIDTH = 248;
    private static final int SEARCH_HEIGHT = 40;
    /**
     * Equals WINDOW_WIDTH - SIDEBAR_WIDTH (1280 - 224).
     */
    private static final int CONTENT_WIDTH = 1056;
    /**
     * Equals WINDOW_HEIGHT - HEADER_HEIGHT - 2 * CONTENT_PADDING (800 - 72 - 64); scroll is
     * clamped and restored against this height.
     */
    private static final int CONTENT_VIEWPORT_HEIGHT = 664;
    /**
     * Set by each constructor, so it refers to the most recently created window, not necessarily
     * the one on screen.
     */
    public static BridgeLabGui INSTANCE;

    private final BridgeLabSideBarOwned sideBar;
    /**
     * Owned by the window rather than a page, so the query survives page switches and is handed to
     * each page as it opens.
     */
    private final BridgeLabTextInputState searchInput = BridgeLabTextInputState.plain(32);
    protected BridgeLabPage currentPage;

    /**
     * Applies the runtime theme before any page is built, then creates four placeholder pages
     * whose rows give label, value, control type and key; the Preset Info row has no key.
     */
    public BridgeLabGui() {
        INSTANCE = this;
        BridgeLabUiSettingsBridge.applyBridgeLabThemeFromRuntime();
        BridgeLabPage bridgeLab = new BridgeLabPlaceholderPage("BridgeLab", "Training command center",
            BridgeLabPlaceholderPage.section("Coach",
                BridgeLabPlaceholderPage.row("Coaching Mode", "Live Coach", "dropdown", "coachingMode"),
                BridgeLabPlaceholderPage.row("Server Safe Mode", "On", "switch", "serverSafeMode")),
            BridgeLabPlaceholderPage.section("Practice Actions",
                BridgeLabPlaceholderPage.row("Mark Start", "Mark", "button", "markStart"),
                BridgeLabPlaceholderPage.row("Reset / Clear Placed Blocks", "Clear", "button", "clearPlacedBlocks"),
                BridgeLabPlaceholderPage.row("Setup World", "Setup", "button", "setupWorld")),
            BridgeLabPlaceholderPage.section("Guided Speed",
                BridgeLabPlaceholderPage.row("Speed Profile", "Straight", "dropdown", "speedProfile"),
                BridgeLabPlaceholderPage.row("Diagonal Face", "Face A", "dropdown", "diagonalFace"),
                BridgeLabPlaceholderPage.row("Jump Pattern", "Normal", "dropdown", "jumpPattern"),
                BridgeLabPlaceholderPage.row("Blocks Before Jump", "2 Blocks", "dropdown", "blocksBeforeJump")),
            BridgeLabPlaceholderPage.section("Timing",
                BridgeLabPlaceholderPage.row("Cue Sound", "On", "switch", "cueSound"),
                BridgeLabPlaceholderPage.row("Target Interval", "250 ms", "slider", "targetInterval"),
                BridgeLabPlaceholderPage.row("Tolerance", "20%", "slider", "tolerance")));
        BridgeLabPage hud = new BridgeLabPlaceholderPage("HUD", "BridgeLab HUD",
            BridgeLabPlaceholderPage.section("Live HUD",
                BridgeLabPlaceholderPage.row("Show BridgeLab HUD", "Off", "switch", "hudEnabled"),
                BridgeLabPlaceholderPage.row("HUD Scale", "1.00x", "slider", "hudScale"),
                BridgeLabPlaceholderPage.row("Edit HUD", "Open", "button", "editHud"),
                BridgeLabPlaceholderPage.row("Reset HUD", "Reset", "button", "resetHud")));
        BridgeLabPage presets = new BridgeLabPlaceholderPage("Presets", "BridgeLab Presets",
            BridgeLabPlaceholderPage.section("Guide",
                BridgeLabPlaceholderPage.row("Preset Info", "Static preview", "label")),
            BridgeLabPlaceholderPage.section("Profiles",
                BridgeLabPlaceholderPage.row("Straight Bridging Profile", "Apply", "button", "presetStraight"),
                BridgeLabPlaceholderPage.row("Diagonal Bridging Profile", "Apply", "button", "presetDiagonal"),
                BridgeLabPlaceholderPage.row("Straight Jump Profile", "Apply", "button", "presetStraightJump")));
        BridgeLabPage appearance = new BridgeLabPlaceholderPage("Appearance", "BridgeLab Appearance",
            BridgeLabPlaceholderPage.section("Theme Mode",
                BridgeLabPlaceholderPage.row("Theme Mode", "Dark", "dropdown", "themeMode")),
            BridgeLabPlaceholderPage.section("Custom Accent Color",
                BridgeLabPlaceholderPage.row("Accent", "#22C55E", "color", "accent"),
                BridgeLabPlaceholderPage.row("Open Color Picker", "Edit", "button", "accentPicker")),
            BridgeLabPlaceholderPage.section("Reset Appearance",
                BridgeLabPlaceholderPage.row("Reset Appearance", "Reset", "button", "resetAppearance")));
        sideBar = new BridgeLabSideBarOwned(bridgeLab, hud, presets, appearance);
        // pageByTitle falls back to the BridgeLab page for any stored title other than HUD,
        // Presets or Appearance, null included. Scroll is restored only after setInitialPage has
        // made the page current, because restoreCurrentPageScroll acts on currentPage.
        BridgeLabPage initialPage = pageByTitle(BridgeLabUiSettingsBridge.lastBridgeLabUiPage(), bridgeLab, hud, presets, appearance);
        setInitialPage(initialPage);
        restoreCurrentPageScroll();
        BridgeLabUiSettingsBridge.logPageRestored(initialPage.getTitle());
    }

    /**
     * Shows one given page with no other sidebar entries, and neither applies the runtime theme
     * nor restores saved scroll or page. A null page leaves currentPage null, which draw,
     * drawHeader and the key handler all check for.
     */
    public BridgeLabGui(BridgeLabPage currentPage) {
        INSTANCE = this;
        this.sideBar = new BridgeLabSideBarOwned(currentPage, null, null, null);
        setInitialPage(currentPage);
    }

    public static boolean prepareRenderer(Logger logger) {
        return BridgeLabUiBootstrap.prepareRenderer(logger);
    }

    @Override
    public void draw(long vg, float partialTicks, InputHandler inputHandler) {
        // A null handler is replaced by a fresh one with all input blocked, so the sidebar, header
        // and page always receive a non-null handler.
        if (inputHandler == null) {
            inputHandler = new InputHandler();
            inputHandler.blockAllInput();
        }
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        float scale = getScaleFactor();
        // Centring is computed in unscaled units because the scale transform is applied
        // afterwards. For a 1000-px-wide window at scale 0.75: (1000 - 960) / 2 / 0.75 = 26.67,
        // truncated to 26.
        int x = (int) ((UResolution.getWindowWidth() - WINDOW_WIDTH * scale) / 2 / scale);
        int y = (int) ((UResolution.getWindowHeight() - WINDOW_HEIGHT * scale) / 2 / scale);
        // Everything after this is drawn in layout units, and inputHandler is scaled the same way
        // so hit tests line up with what is drawn. resetTransform at the end undoes the scale.
        renderer.scale(vg, scale, scale);
        inputHandler.scale(scale, scale);
        BridgeLabMouseState mouseState = BridgeLabMouseState.capture(inputHandler);

        renderer.drawDropShadow(vg, x, y, WINDOW_WIDTH, WINDOW_HEIGHT, 56f, 0f, 16f);
        renderer.drawRoundedRect(vg, x, y, WINDOW_WIDTH, WINDOW_HEIGHT, BridgeLabColors.PANEL, 20f);
        renderer.drawRoundedRect(vg, x, y, SIDEBAR_WIDTH, WINDOW_HEIGHT, BridgeLabColors.SIDEBAR, 20f);
        // Paints a square 20-px strip over the sidebar's rounded right-hand corners so it meets
        // the content panel with a straight edge.
        renderer.drawRoundedRect(vg, x + SIDEBAR_WIDTH - 20, y, 20, WINDOW_HEIGHT, BridgeLabColors.SIDEBAR, 0f);
        renderer.drawRoundedRect(vg, x + SIDEBAR_WIDTH, y, CONTENT_WIDTH, WINDOW_HEIGHT, BridgeLabColors.PANEL, 0f);
        renderer.drawRoundedRect(vg, x + SIDEBAR_WIDTH, y, CONTENT_WIDTH, HEADER_HEIGHT, BridgeLabColors.TOP_BAR, 0f);
        renderer.drawLine(vg, x + SIDEBAR_WIDTH, y + HEADER_HEIGHT, x + WINDOW_WIDTH, y + HEADER_HEIGHT, 1f, BridgeLabColors.BORDER_SOFT);
        renderer.drawLine(vg, x + SIDEBAR_WIDTH, y, x + SIDEBAR_WIDTH, y + WINDOW_HEIGHT, 1f, BridgeLabColors.BORDER_SOFT);

        // The sidebar gets mouseState before the header and the page, so it sees a click first.
        sideBar.draw(vg, x, y, WINDOW_HEIGHT, inputHandler, mouseState);
        drawHeader(vg, x + SIDEBAR_WIDTH, y, mouseState);

        if (currentPage != null) {
            // Mouse.getDWheel returns the wheel movement since its previous call, so reading it
            // here drops any scroll made while the pointer is off the content area. In frames
            // without wheel input over the content, the page clamps its scroll to the viewport
            // instead. Either path saves the scroll only when the page method returns true.
            int wheelDelta = Mouse.getDWheel();
            boolean contentHovered = mouseState.isHovered(x + SIDEBAR_WIDTH, y + HEADER_HEIGHT, CONTENT_WIDTH, WINDOW_HEIGHT - HEADER_HEIGHT);
            if (contentHovered && wheelDelta != 0) {
                if (currentPage.handleMouseWheel(wheelDelta, CONTENT_VIEWPORT_HEIGHT)) {
                    rememberCurrentPageScroll();
                }
            } else if (currentPage.clampScrollToViewport(CONTENT_VIEWPORT_HEIGHT)) {
                rememberCurrentPageScroll();
            }
        }

        // Clips page drawing to the area below the header so scrolled rows cannot paint over the
        // header or sidebar; the page origin is inset by CONTENT_PADDING on both axes.
        ScissorHelper.INSTANCE.scissor(vg, x + SIDEBAR_WIDTH, y + HEADER_HEIGHT, CONTENT_WIDTH, WINDOW_HEIGHT - HEADER_HEIGHT);
        if (currentPage != null) {
            currentPage.scrollWithDraw(vg, x + SIDEBAR_WIDTH + CONTENT_PADDING, y + HEADER_HEIGHT + CONTENT_PADDING, inputHandler, mouseState);
        }
        ScissorHelper.INSTANCE.clearScissors(vg);
        renderer.resetTransform(vg);
    }

    /**
     * Null is ignored. The outgoing page's scroll is saved before finishUpAndClose. A page with an
     * empty parents list is made its own root, so parents.get(0) gives the top-level title the
     * sidebar highlights. The new page receives the current search text and its saved scroll. The
     * change is logged and stored as the last page only when the title differs, so reopening the
     * same page writes nothing.
     */
    public void openPage(BridgeLabPage page) {
        if (page == null) {
            return;
        }
        String previousTitle = currentPage == null ? "" : currentPage.getTitle();
        if (currentPage != null) {
            rememberCurrentPageScroll();
            currentPage.finishUpAndClose();
        }
        if (page.parents.isEmpty()) {
            page.parents.add(page);
        }
        currentPage = page;
        currentPage.setSearchQuery(searchInput.getText());
        restoreCurrentPageScroll();
        sideBar.pageOpened(page.parents.get(0).getTitle());
        if (!previousTitle.equals(page.getTitle())) {
            LOGGER.info("[BRIDGELAB_UI] Page changed -> {}", page.getTitle());
            BridgeLabUiSettingsBridge.rememberBridgeLabUiPage(page.getTitle());
        }
    }

    /**
     * For a 1000x700 window: min(0.78125, 0.875) = 0.78125, which stays inside the clamp; 0.78125
     * / 0.05 = 15.625 floors to 15, giving 0.75. At 1920x1080 the ratio 1.35 is clamped to 1.
     */
    public static float getScaleFactor() {
        // Fit the window to the screen, clamped to [0.65, 1] and snapped down to 0.05 steps
        float scale = Math.min(UResolution.getWindowWidth() / (float) WINDOW_WIDTH,
            UResolution.getWindowHeight() / (float) WINDOW_HEIGHT);
        if (scale > 1f) {
            scale = 1f;
        }
        if (scale < 0.65f) {
            scale = 0.65f;
        }
        // The small epsilon keeps float error from snapping a whole step such as 0.65 down to 0.60.
        return (float) (Math.floor(scale / 0.05f + 1.0E-4f) * 0.05f);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void onKeyPressed(int keyCode, char typedChar, UKeyboard.Modifiers modifiers) {
        // A focused search box takes every key. Key code 15 drops focus and moves to the page's
        // next control, passing the result of GuiScreen.func_146272_n(); other keys edit the text,
        // and a successful edit re-syncs the page. Only when the box is unfocused does the page
        // get the key, then key code 1 closes the window, then the OneConfig default handling
        // runs.
        if (searchInput.isFocused()) {
            if (keyCode == 15) {
                searchInput.setFocused(false);
                if (currentPage != null) {
                    currentPage.focusNextControl(GuiScreen.func_146272_n());
                }
            } else if (searchInput.handleKey(keyCode, typedChar)) {
                syncSearchText();
            }
            return;
        }
        if (currentPage != null && currentPage.handleKeyPressed(keyCode, typedChar)) {
            return;
        }
        if (keyCode == 1) {
            closeBridgeLabUi();
            return;
        }
        super.onKeyPressed(keyCode, typedChar, modifiers);
    }

    /**
     * Saves the current page's scroll before passing null to func_147108_a. Any Throwable from the
     * following func_71381_h call is swallowed, so closing completes even if that call fails.
     */
    void closeBridgeLabUi() {
        rememberCurrentPageScroll();
        Minecraft minecraft = Minecraft.func_71410_x();
        minecraft.func_147108_a(null);
        try {
            minecraft.func_71381_h();
        } catch (Throwable ignored) {
        }
    }

    private void drawHeader(long vg, float x, float y, BridgeLabMouseState mouseState) {
        String title = currentPage == null ? "BridgeLab" : currentPage.getTitle();
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        renderer.drawText(vg, title, x + CONTENT_PADDING, y + 42f, BridgeLabColors.TEXT, 24f, Fonts.SEMIBOLD);
        float searchX = x + CONTENT_WIDTH - CONTENT_PADDING - SEARCH_WIDTH;
        float searchY = y + 16f;
        boolean searchHovered = mouseState != null && mouseState.isHovered(searchX, searchY, SEARCH_WIDTH, SEARCH_HEIGHT);
        // A click consumed on the box focuses it and re-sends the query to the page. A
        // still-unclaimed click outside the box unfocuses it, while a click already consumed
        // earlier in the frame leaves focus unchanged.
        if (mouseState != null && mouseState.consumeClick("Search", searchX, searchY, SEARCH_WIDTH, SEARCH_HEIGHT)) {
            searchInput.setFocused(true);
            if (currentPage != null) {
                currentPage.setSearchQuery(searchInput.getText());
            }
        } else if (mouseState != null && mouseState.hasAvailableClick() && !searchHovered) {
            searchInput.setFocused(false);
        }
        // motion tracks a value under each string key for the target 1 or 0. Focus counts 65%
        // toward the hover fill and 72% toward the accent border, so a focused but unhovered box
        // sits 65% of the way to FIELD_HOVER.
        float focusProgress = BridgeLabVisuals.motion("search-focus", searchInput.isFocused() ? 1f : 0f);
        float hoverProgress = BridgeLabVisuals.motion("search-hover", searchHovered ? 1f : 0f);
        int fieldColor = BridgeLabVisuals.mix(BridgeLabColors.FIELD, BridgeLabColors.FIELD_HOVER, Math.max(hoverProgress, focusProgress * 0.65f));
        int borderColor = BridgeLabVisuals.mix(BridgeLabColors.BORDER_SOFT, BridgeLabColors.ACCENT, focusProgress * 0.72f);
        renderer.drawRoundedRect(vg, searchX, searchY, SEARCH_WIDTH, SEARCH_HEIGHT, fieldColor, 12f);
        renderer.drawHollowRoundRect(vg, searchX, searchY, SEARCH_WIDTH, SEARCH_HEIGHT, borderColor, 12f, searchInput.isFocused() ? 1.35f : 1f);
        float iconSize = 18f;
        BridgeLabVisuals.drawSearchIcon(vg, searchX + 16f, searchY + (SEARCH_HEIGHT - iconSize) / 2f, iconSize,
            searchInput.isFocused() ? BridgeLabColors.TEXT_MUTED : BridgeLabColors.TEXT_DISABLED);
        String searchText = searchInput.getText();
        // An empty query shows the Search... placeholder in the disabled colour. The selection
        // highlight is drawn only for real text, and before the text so it sits beneath it.
        String text = searchText.length() == 0 ? "Search..." : searchText;
        int textColor = searchText.length() == 0 ? BridgeLabColors.TEXT_DISABLED : BridgeLabColors.TEXT;
        float textX = searchX + 44f;
        if (searchText.length() > 0) {
            searchInput.drawSelection(vg, textX, searchY, SEARCH_HEIGHT, 12f, Fonts.MEDIUM,
                BridgeLabVisuals.withAlpha(BridgeLabColors.ACCENT, 72));
        }
        renderer.drawText(vg, text, textX, BridgeLabVisuals.textBaseline(searchY, SEARCH_HEIGHT, 12f), textColor, 12f, Fonts.MEDIUM);
        // The caret blinks in 520 ms phases and shows while currentTimeMillis / 520 is even. Its x
        // is capped 16 px short of the box's right edge, so a long query cannot push it outside
        // the box.
        if (searchInput.isFocused() && System.currentTimeMillis() / 520L % 2L == 0L) {
            float cursorX = Math.min(searchX + SEARCH_WIDTH - 16f, searchInput.caretX(vg, textX, 12f, Fonts.MEDIUM));
            renderer.drawLine(vg, cursorX, searchY + 12f, cursorX, searchY + 28f, 1f, BridgeLabColors.TEXT_MUTED);
        }
    }

    /**
     * Does the same root-parent and search setup as openPage, but without saving or closing a
     * previous page, restoring scroll or logging.
     */
    private void setInitialPage(BridgeLabPage page) {
        currentPage = page;
        if (currentPage != null && currentPage.parents.isEmpty()) {
            currentPage.parents.add(currentPage);
        }
        if (currentPage != null) {
            sideBar.pageOpened(currentPage.getTitle());
            currentPage.setSearchQuery(searchInput.getText());
        }
    }

    private void syncSearchText() {
        String searchText = searchInput.getText();
        if (currentPage != null) {
            currentPage.setSearchQuery(searchText);
            // After each edit, the page's saved scroll for its title is re-applied with
            // CONTENT_VIEWPORT_HEIGHT rather than keeping the position from before the edit.
            currentPage.setScrollTarget(BridgeLabUiSettingsBridge.bridgeLabUiScroll(currentPage.getTitle()), CONTENT_VIEWPORT_HEIGHT);
        }
        LOGGER.info("[BRIDGELAB_UI] Search changed -> {}", searchText);
    }

    private void rememberCurrentPageScroll() {
        if (currentPage == null) {
            return;
        }
        BridgeLabUiSettingsBridge.rememberBridgeLabUiScroll(currentPage.getTitle(), currentPage.getScrollTarget());
    }

    private void restoreCurrentPageScroll() {
        if (currentPage == null) {
            return;
        }
        int scroll = BridgeLabUiSettingsBridge.bridgeLabUiScroll(currentPage.getTitle());
        currentPage.setScrollTarget(scroll, CONTENT_VIEWPORT_HEIGHT);
        // Logs getScrollTarget() as read back from the page after setScrollTarget, not the raw
        // stored number.
        BridgeLabUiSettingsBridge.logScrollRestored(currentPage.getTitle(), currentPage.getScrollTarget());
    }

    private static BridgeLabPage pageByTitle(String title, BridgeLabPage bridgeLab, BridgeLabPage hud, BridgeLabPage presets, BridgeLabPage appearance) {
        if ("HUD".equals(title)) {
            return hud;
        }
        if ("Presets".equals(title)) {
            return presets;
        }
        if ("Appearance".equals(title)) {
            return appearance;
        }
        return bridgeLab;
    }
}
