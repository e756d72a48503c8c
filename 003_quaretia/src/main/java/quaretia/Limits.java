/*
 * slotCount is four plus the number of music tracks, fixed when the class loads.
 */
package quaretia;

public final class Limits {
    public static final int slotCount;

    static {
        slotCount = 4 + MusicPlayer.paths.length;
    }
}
