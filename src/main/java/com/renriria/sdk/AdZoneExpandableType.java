package com.renriria.sdk;

public enum AdZoneExpandableType {
    /** Expandable BANNER - width 320 height 50. */
    BANNER(320, 50),
    /** Expandable MRECT - width 300 height 250. */
    MRECT(300, 250),
    /** Expandable banner - width 728 height 90. */
    LEADERBOARD(728, 90),
    /** Expandable banner - width 160 height 600. */
    SKYSCRAPER(160, 600);

    /**
     * Cached copy of values() in declaration order: index 0 is BANNER, 1 MRECT, 2 LEADERBOARD and
     * 3 SKYSCRAPER.
     */
    private static final AdZoneExpandableType[] VALUES = AdZoneExpandableType.values();
    private final int width;
    private final int height;

    AdZoneExpandableType(int width, int height){
        this.width = width;
        this.height = height;
    }

    /**
     * Get AdZone Ad unit size from the actual ad units size.
     *
     * <p>
     * Useful for getting ad size for Ad unit size.
     *
     * @param width actual width of ad unit
     * @param height actual height of ad unit
     *
     * @return AdZoneExpandableType valid for width and height, else null.
     */
    public static AdZoneExpandableType expandableFromSize(int width, int height) {
        // BANNER needs an exact 320x50. The others match on width and accept any height up to
        // their own, so 300x100 gives MRECT while 320x40 gives null.
        if ((width == BANNER.getWidth()) && (height == BANNER.getHeight()))
            return BANNER;

        if ((width == LEADERBOARD.getWidth()) && (height <= LEADERBOARD.getHeight()))
            return LEADERBOARD;

        if ((width == MRECT.getWidth()) && (height <= MRECT.getHeight()))
            return MRECT;

        if ((width == SKYSCRAPER.getWidth()) && (height <= SKYSCRAPER.getHeight()))
            return SKYSCRAPER;

        return null;
    }

    /**
     * Convert from integer to Ad size type.
     *
     * @param index integer to convert to AdZoneExpandableType.
     */
    public static AdZoneExpandableType expandableTypeFromInt(int index) {
        // Indexes 4 and above return null.
        if (index >= VALUES.length) {
            return null;
        }
        switch (VALUES[index]) {
            case BANNER:
                return BANNER;
            case MRECT:
                return MRECT;
            case LEADERBOARD:
                return LEADERBOARD;
            case SKYSCRAPER:
                return SKYSCRAPER;
        }
        return null;
    }

    /**
     * Return Height of the Ad size.
     * @return height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Return width of the Ad size.
     * @return width
     */
    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        // MRECT gives "300x250".
        return Integer.toString(width) + "x" + Integer.toString(height);
    }
}
