/*
 * Fixed layout sizes and radii, plus one immutable bundle of ARGB colors for panels, cards,
 * controls, text, status and graphs. Only the DARK instance is built, from literal values, and
 * resolve hands it out. Unlike BridgeLabColors, these colors are constants and do not follow apply
 * or accent changes.
 */
package cxwb.bridgelab.client.ui.theme;

public final class UiTheme {
    /**
     * The default size is larger than the minimum in both directions.
     */
    public static final int DEFAULT_PANEL_WIDTH = 1044;
    public static final int DEFAULT_PANEL_HEIGHT = 525;

    public static final int MIN_PANEL_WIDTH = 900;
    public static final int MIN_PANEL_HEIGHT = 452;
    public static final int SECTION_GAP = 19;
    public static final int PADDING = 16;

    public static final int PANEL_RADIUS = 16;
    public static final int CARD_RADIUS = 12;
    public static final int NAV_RADIUS = 7;
    public static final int CONTROL_RADIUS = 6;

    public final Theme theme;
    public final boolean glass;
    public final int overlay;
    public final int panelFill;
    public final int panelShadow;
    public final int panelBorder;
    public final int panelHighlightStart;
    public final int panelHighlightEnd;
    public final int sidebarFill;
    public final int sidebarBorder;
    public final int pageFill;
    public final int pageBorder;
    public final int controlFill;
    public final int controlBorder;
    public final int fieldFill;
    public final int fieldBorder;
    public final int paneFill;
    public final int paneBorder;
    public final int paneHighlightStart;
    public final int paneHighlightEnd;
    public final int cardFill;
    public final int cardBorder;
    public final int cardHighlightStart;
    public final int cardHighlightEnd;
    public final int pill;
    public final int pillHover;
    public final int accentSoft;
    public final int separator;
    public final int accentFill;
    public final int accentStrong;
    public final int text;
    public final int subtle;
    public final int muted;
    public final int success;
    public final int error;
    public final int warning;
    public final int hold;
    public final int toggleOff;
    public final int toggleOn;
    public final int tabIdle;
    public final int tabHover;
    public final int tabActive;
    public final int scrollTrack;
    public final int scrollThumb;
    public final int shadowSoft;
    public final int shadowHard;
    public final int noiseColor;
    public final int hintFill;
    public final int hintBorder;
    public final int graphBackdrop;
    public final int graphInset;

    /**
     * Arguments are positional and follow the constructor's parameter order, where the card colors
     * come before the pane colors, the reverse of the field order. The greens use the same RGB as
     * BridgeLabColors' default accent, e.g. 0x2c22c55e is that green at alpha 0x2c, but they stay
     * fixed if the accent changes.
     */
    private static final UiTheme DARK = new UiTheme(
            Theme.DARK, true,
            0xae06090f,
            0xf411171c,
            0x54000000,
            0x26ffffff,
            0x18ffffff,
            0x00000000,
            0xe6151c22,
            0x1effffff,
            0xf411171c,
            0x1affffff,
            0xf01a2229,
            0x22ffffff,
            0xef1a2229,
            0x22ffffff,
            0x59232d32,
            0x1affffff,
            0x14ffffff,
            0x00000000,
            0x77232d32,
            0x26ffffff,
            0x10ffffff,
            0x001e293b,
            0xb2232d32,
            0xcc2a353d,
            0x2c22c55e,
            0x16ffffff,
            0xd822c55e,
            0xff22c55e,
            0xffffffff,
            0xfff8fafc,
            0xff94a3b8,
            0xff22c55e,
            0xffef4444,
            0xfff59e0b,
            0xff86efac,
            0x66334155,
            0xff22c55e,
            0x14232d32,
            0x901a2229,
            0xb022c55e,
            0x1b0f172a,
            0xff64748b,
            0x1e000000,
            0x38000000,
            0x00000000,
            0xed1a2229,
            0x22ffffff,
            0xff11171c,
            0xff182128
    );

    /**
     * Private, so the DARK constant is the only instance.
     */
    private UiTheme(
            Theme theme,
            boolean glass,
            int overlay,
            int panelFill,
            int panelShadow,
            int panelBorder,
            int panelHighlightStart,
            int panelHighlightEnd,
            int sidebarFill,
            int sidebarBorder,
            int pageFill,
            int pageBorder,
            int controlFill,
            int controlBorder,
            int fieldFill,
            int fieldBorder,
            int cardFill,
            int cardBorder,
            int cardHighlightStart,
            int cardHighlightEnd,
            int paneFill,
            int paneBorder,
            int paneHighlightStart,
            int paneHighlightEnd,
            int pill,
            int pillHover,
            int accentSoft,
            int separator,
            int accentFill,
            int accentStrong,
            int text,
            int subtle,
            int muted,
            int success,
            int error,
            int warning,
            int hold,
            int toggleOff,
            int toggleOn,
            int tabIdle,
            int tabHover,
            int tabActive,
            int scrollTrack,
            int scrollThumb,
            int shadowSoft,
            int shadowHard,
            int noiseColor,
            int hintFill,
            int hintBorder,
            int graphBackdrop,
            int graphInset
    ) {
        // All the colors are plain ints, so two swapped arguments in the DARK call still compile
        // and silently swap colors; only these name-matched assignments tie each value to its
        // field.
        this.theme = theme;
        this.glass = glass;
        this.overlay = overlay;
        this.panelFill = panelFill;
        this.panelShadow = panelShadow;
        this.panelBorder = panelBorder;
        this.panelHighlightStart = panelHighlightStart;
        this.panelHighlightEnd = panelHighlightEnd;
        this.sidebarFill = sidebarFill;
        this.sidebarBorder = sidebarBorder;
        this.pageFill = pageFill;
        this.pageBorder = pageBorder;
        this.controlFill = controlFill;
        this.controlBorder = controlBorder;
        this.fieldFill = fieldFill;
        this.fieldBorder = fieldBorder;
        this.paneFill = paneFill;
        this.paneBorder = paneBorder;
        this.paneHighlightStart = paneHighlightStart;
        this.paneHighlightEnd = paneHighlightEnd;
        this.cardFill = cardFill;
        this.cardBorder = cardBorder;
        this.cardHighlightStart = cardHighlightStart;
        this.cardHighlightEnd = cardHighlightEnd;
        this.pill = pill;
        this.pillHover = pillHover;
        this.accentSoft = accentSoft;
        this.separator = separator;
        this.accentFill = accentFill;
        this.accentStrong = accentStrong;
        this.text = text;
        this.subtle = subtle;
        this.muted = muted;
        this.success = success;
        this.error = error;
        this.warning = warning;
        this.hold = hold;
        this.toggleOff = toggleOff;
        this.toggleOn = toggleOn;
        this.tabIdle = tabIdle;
        this.tabHover = tabHover;
        this.tabActive = tabActive;
        this.scrollTrack = scrollTrack;
        this.scrollThumb = scrollThumb;
        this.shadowSoft = shadowSoft;
        this.shadowHard = shadowHard;
        this.noiseColor = noiseColor;
        this.hintFill = hintFill;
        this.hintBorder = hintBorder;
        this.graphBackdrop = graphBackdrop;
        this.graphInset = graphInset;
    }

    /**
     * The argument is not read: DARK is returned for every input, including LIGHT and null.
     */
    public static UiTheme resolve(Theme theme) {
        return DARK;
    }
}
