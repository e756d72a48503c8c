/*
 * Keeps one MIDI Player per entry of paths, built one track per loadNext call so that a caller can
 * spread loading across several calls. play restarts a loaded track from the beginning only when
 * no track is playing, and stop halts one track or all of them. The class also holds key, font and
 * position tables that its methods do not use.
 */
package quaretia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
    public static final String[] paths;
    public static final int[] loopCounts;
    public static final byte[][] indexTable;
    public static final int[] lineupX;
    public static final Player[] players;
    public static final int[][] keyMap;
    public static final Font smallFont;
    public static final Font largeFont;
    public static int current;

    static {
        indexTable = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76}};
        // The rows are paired by column: each character in the first row pairs with the code below
        // it, so '4' gives 2, and the last two columns pair 0 with -6 and -7.
        keyMap = new int[][]{{'4', '6', '2', '8', '5', '*', '0', '#', 0, 0}, {2, 5, 1, 6, 8, 0, 0, 0, -6, -7}};
        lineupX = new int[]{47, 17, 85};
        // Face 0, style 1 and sizes 8 and 0 are the MIDP constants for system face, bold, small
        // and medium.
        smallFont = Font.getFont(0, 1, 8);
        largeFont = Font.getFont(0, 1, 0);
        paths = new String[]{"/res/menu.mid", "/res/dead.mid", "/res/clear.mid", "/res/injure.mid", "/res/mk_a.mid", "/res/mk_b.mid", "/res/pg_d.mid", "/res/pg_s.mid", "/res/pg_s.mid", "/res/hm_l.mid"};
        // Parallel to paths: only index 8 plays twice, and every other track plays once.
        loopCounts = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 2, 1};
        players = new Player[MusicPlayer.paths.length];
    }

    // loads one track per call; returns true once every track has been tried
    public static boolean loadNext() {
        try {
            if (MusicPlayer.current >= MusicPlayer.paths.length) {
                return true;
            }
            InputStream stream = MusicPlayer.paths.getClass().getResourceAsStream(MusicPlayer.paths[MusicPlayer.current]);
            Player player = Manager.createPlayer(stream, "audio/midi");
            MusicPlayer.players[MusicPlayer.current] = player;
            player.setLoopCount(MusicPlayer.loopCounts[MusicPlayer.current]);
            player.realize();
            player.prefetch();
        }
        catch(IOException ignored) {
        }
        catch(MediaException ignored) {
        }
        ++MusicPlayer.current;
        return false;
    }

    public static final void play(int id) {
        try {
            if (id < 0 || id >= MusicPlayer.paths.length) {
                return;
            }
            Player p;
            if((p = MusicPlayer.players[id]) != null) {
                boolean found = false;
                // If any track is already started, the request is dropped, not queued.
                for(int i = 0; i < MusicPlayer.paths.length; ++i) {
                    if(MusicPlayer.players[i] != null && MusicPlayer.players[i].getState() == Player.STARTED) {
                        found = true;
                    }
                }

                if(!found) {
                    p.setMediaTime(0);
                    p.start();
                }
            }
        }catch (MediaException ignored) {
        }
    }

    public static void stop(int id) {
        try {
            if (id >= MusicPlayer.paths.length) {
                return;
            }
            // A negative id stops every loaded track; an id at or beyond the track count is
            // ignored.
            if(id < 0) {
                for(int i = 0; i < MusicPlayer.paths.length; ++i) {
                    if(MusicPlayer.players[i] != null) {
                        MusicPlayer.players[i].stop();
                    }
                }
            }else {
                Player p;
                if((p = MusicPlayer.players[id]) != null) {
                    p.stop();
                }
            }
        }catch (MediaException ignored) {
        }
    }
}
