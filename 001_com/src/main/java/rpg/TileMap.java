/*
 * Holds the loaded map as one int per cell, and draws and walks it in a 128-by-128 view of
 * 16-pixel tiles. Each cell keeps the layer-0 tile id in bits 0-7, the layer-1 id in bits 8-15 and
 * a flag byte in bits 24-31. loadMap fills the ids, applyTileFlags ORs in each tile's flag byte
 * from the tileData read by loadTileset, and bit 31 marks the cell an actor stands on.
 * processTouch reads those flags to decide whether a step is taken or an object is inspected.
 * centerCamera sets cameraX and cameraY, from which drawLayer and drawSprites paint.
 */
package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Number of flag entries per layer in tileData, read from the first two bytes of the tileset.
     */
    public static byte[] tileCounts;
    public static int currentMap;
    public static int previousMap;
    public static int[] tileGrid;
    public static byte[] tileData;
    public static Image[] tileImages;
    public static int mapCols;
    public static int mapRows;
    public static byte[] layerSizes;
    public static byte[] rowCounts;
    public static int pixelWidth;
    public static int cameraX;
    public static int pixelHeight;
    public static int cameraY;

    /**
     * Handles one tick of input for npc; with key 0 it only keeps the current move going. On a
     * tile boundary, a direction turns the actor and tries a step, while action 8 inspects the
     * current or facing tile. Returns findObjectOfType's result when an object is found, else
     * false.
     */
    public static boolean processTouch(PathMover npc, int key, int direction, long t) {
        if (key == 0) {
            setActorTarget(direction, npc, t);
            return false;}

            int objType = 0;
            int objIndex = -1;
            if (npc.isAligned()) {
            	int currentIndex = tileIndexAt(npc.getLeftEdge(), npc.getTopEdge());
                int mapIndex=npc.getTileIndex(direction,mapCols,mapRows);

                if (direction != -1) {
                    npc.play(direction, true);
                    if (mapIndex != -1) {
                        // The facing cell blocks when flag bit 0 is set without bit 0x40, or when
                        // bit 0x80 (occupied) is set. Flags 0x41 can be walked on; 0x01 cannot.
                        if ((((tileGrid[mapIndex] >> 24) & 1) != 0 && ((tileGrid[mapIndex] >> 24) & 0x40) == 0) || ((tileGrid[mapIndex] >> 24) & 0x80) != 0) {
                            // 막힌 타일: 오브젝트가 있으면 그쪽을 조사한다
                            if (((tileGrid[mapIndex] >> 24) & 0x80) != 0) {
                                objType = 1;
                                objIndex = MapScene.findObjectAt(mapIndex, 1);
                            }
                        } else {
                            // The occupied bit moves from the current cell to the target as the
                            // step starts, so other actors see the target as blocked.
                            tileGrid[mapIndex] |= 0x80000000;
                            tileGrid[currentIndex] &= 0x7fffffff;
                            setActorTarget(direction, npc, t);
                            if ((objIndex = MapScene.findObjectAt(mapIndex, 0)) != -1) {
                                objType = 1;
                            }
                        }
                    }
                }
                else if (key == 8) {//키값이 엔터라면
                    // Search order: kind 0 on the actor's own cell, then kind 0 on the facing cell
                    // if its bit 0 is set, then kind 1 on the facing cell.
                    if ((objIndex = MapScene.findObjectAt(currentIndex, 0)) == -1 && mapIndex != -1 && (tileGrid[mapIndex] >> 24 & 1) == 1) {
                        objIndex = MapScene.findObjectAt(mapIndex, 0);
                    }
                    if (objIndex == -1) {
                        objIndex = MapScene.findObjectAt(mapIndex, 1);
                    }
                    if (objIndex != -1) {
                        objType = 0;
                    }
                    // Clears the action so one press inspects only once.
                    GameController.px = 0;
                }
            } else {
                // Between tiles the current step continues; a new direction waits for alignment.
                setActorTarget(direction, npc, t);
            }

            if (objIndex != -1) {
                return MapScene.findObjectOfType(objIndex, objType);
            }
            return false;
        }

    /**
     * Draws one pass into the 128-pixel view. Pass 0 clears to black, then draws every layer-0
     * tile plus the layer-1 tiles whose flag bit 1 is clear. Pass 1 draws only the layer-1 tiles
     * with that bit set, so they cover whatever is painted between the two passes.
     */
    public static void drawLayer(Graphics g, int layer) {
        int numCols;
        int numRows;
        int row;
        int col;
        int dx;
        int dy;
        // On a map wider than the view, drawing starts at the tile under cameraX, offset by the
        // remainder. cameraX 40 gives col 2, dx -8 and, away from the right edge, (128 + 8) / 16 +
        // 1 = 9 columns. A narrower map has a negative cameraX from centerCamera, and dx then
        // shifts the whole map right.
        if (pixelWidth > 128 || cameraX > 0) {
            col = cameraX / 16;
            dx = -cameraX % 16;
            numCols = pixelWidth - cameraX > 128 ? ((128 - dx) / 16) + 1 : mapCols - col;
        } else {
            col = 0;
            dx = -cameraX;
            numCols = mapCols;
        }
        if (pixelHeight > 128 || cameraY > 0) {
            row = cameraY / 16;
            dy = -cameraY % 16;
            numRows = pixelHeight - cameraY > 128 ? ((128 - dy) / 16) + 1 : mapRows - row;
        } else {
            row = 0;
            dy = -cameraY;
            numRows = mapRows;
        }
        if (layer == 0) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
        }
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                g.setClip(dx + (j * 16), dy + (i * 16), 16, 16);
                int flags = (tileGrid[(col + j) + ((row + i) * mapCols)] >> 24) & 0xff;
                for (int h = 0; h < 2; h++) {
                    int tileid = (tileGrid[(col + j) + ((row + i) * mapCols)] >> (h * 8)) & 0xff;
                    if (tileid != 0 && h >= layer) {
                        if (h == 0 || ((flags >> 1) & 1) == layer) {
                            // Sheets hold 4 tiles per row and ids start at 1. Id 6 is index 5, at
                            // column 1, row 1, so the sheet is drawn 16 pixels up and left under a
                            // 16-pixel clip. Anchor 20 is Graphics TOP | LEFT.
                            g.drawImage(tileImages[h],
                                    (dx + (j * 16)) - (((tileid - 1) % 4) * 16),
                                    (dy + (i * 16)) - (((tileid - 1) / 4) * 16), 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Entries are 5 bytes. Byte 0 is the tile id, with bit 7 choosing the sheet and bits 0-5 the
     * id; bytes 1 and 2 are the column and row; byte 3 is a flag byte whose bit 1 must be set. The
     * fifth byte is not read here.
     */
    public static void drawSprites(Graphics g, byte[] sprites) {
        for (int i = 0; i < sprites.length / 5; i++) {
            int z = sprites[(i * 5) + 3];
            if ((z & 2) != 0) {
                int tid = sprites[(i * 5) + 0];
                int ent = (tid >> 7) & 1;
                tid &= 0x3f;
                int left = sprites[(i * 5) + 1];
                int top = sprites[(i * 5) + 2];
                g.setClip((left * 16) , top * 16, 16, 16);
                g.drawImage(getTileImages()[ent], (left * 16) - ((tileFrameOffset(tid, ent) - 1) % 4) * 16,
                     (top * 16) - ((tileFrameOffset(tid, ent) - 1) / 4) * 16, 20);
            }
        }
    }

    /**
     * Skips hidden actors and those placed past the right or bottom edge of the view, then clips
     * to 12 by 20 pixels at the actor's position.
     */
    public static void drawActor(Graphics g, PathMover npc) {
        if (npc.isVisible()) {
            if (npc.getX() < cameraX + 128) {
                if (npc.getY() < cameraY + 128) {
                    g.setClip(npc.getX() , npc.getY() , 12, 20);
                    npc.paint(g);
                }
            }
        }
    }

    private static Image[] getTileImages() {
        if (tileCounts == null) {
            return null;
        }
        return tileImages;
    }

    /**
     * Ids beyond a layer's count wrap back by that count: count 20 and id 23 give 3.
     */
    private static int tileFrameOffset(int rawIndex, int layer) {
        if (rawIndex <= tileCounts[layer]) {
            return rawIndex;
        }
        return rawIndex - tileCounts[layer];
    }

    /**
     * Pixel to cell index: (40, 20) on a 20-column map gives 2 + 1 * 20 = 22.
     */
    public static int tileIndexAt(int px, int py) {
        return (px / 16) + ((py / 16) * mapCols);
    }

    /**
     * tileData lists the flag bytes of layer 0, then layer 1, and ids start at 1, hence offset - 1
     * + id. Counts {20, 15} with layer 1 and id 3 read tileData[22].
     */
    public static byte getTileByte(int layer, int id) {
        int offset = 0;
        
        byte rows = layerSizes[layer];
        if (id <= tileCounts[layer]) {
            for (int i = 0; i < layer; i++) {
                offset += tileCounts[i];
            }
        } else {
            // Ids past this layer's count take the flags of the layer's own tiles from the start,
            // as tileFrameOffset draws them.
            id -= tileCounts[layer];
            for (int i = 0; i < layer; i++) {
                offset += tileCounts[i];
            }
            for (int i = 0; i < rows - 1; i++) {
                offset += rowCounts[i];
            }
        }
        return tileData[offset - 1 + id];
    }

   
    /**
     * Only maps 1 to 28 read data, from game record index + 1; any other index gives an empty
     * 11-by-13 grid with zero layer sizes. The header is two layer bytes, then columns and rows as
     * 16-bit little-endian values (bytes 0x20, 0x00 give 32), then two bytes per cell. The flag
     * byte stays 0 until applyTileFlags runs.
     */
    public static void loadMap(int index) {
        byte[] mapData;
        previousMap = currentMap;
        currentMap = index;
        if (currentMap <= 0 || currentMap >= 29) {
            mapData = null;
        } else {
            mapData = GameLoader.getPart(GameLoader.readGameRecord(currentMap + 1), 0);
        }
        byte[] tileGridBytes;
        if (mapData != null) {
            layerSizes = new byte[2];
            for (int i = 0; i < 2; i++) {
                layerSizes[i] = mapData[i];
            }
            mapCols = (mapData[2] & 0xff) + ((mapData[3] & 0xff) << 8);
            mapRows = (mapData[4] & 0xff) + ((mapData[5] & 0xff) << 8);
            tileGridBytes = new byte[mapCols * mapRows * 2];
            System.arraycopy(mapData, 6, tileGridBytes, 0, tileGridBytes.length);
        } else {
            layerSizes = new byte[2];
            mapCols = 11;
            mapRows = 13;
            tileGridBytes = new byte[mapCols * mapRows * 2];
        }
        
        pixelWidth = mapCols * 16;
        pixelHeight = mapRows * 16;
        int[] tempGrid = new int[mapCols * mapRows];
        for (int i = 0; i < tileGridBytes.length / 2; i++) {
            for (int byteIndex = 0; byteIndex < 2; byteIndex++) {
                // Each cell is two little-endian bytes, read unsigned so that ids of 0x80 or more
                // stay within their own byte.
                tempGrid[i] = tempGrid[i] + ((tileGridBytes[(i * 2) + byteIndex] & 0xff) << (8 * byteIndex));
            }
        }
        tileGrid = tempGrid;
    }

    /**
     * Reads the two per-layer counts, then as many flag bytes as the two counts add up to, then
     * the sheets c0.png and c1.png.
     */
    public static void loadTileset() {
        tileCounts = null;
        tileCounts = new byte[2];
        byte[] tileSetData = GameLoader.loadPackedResource("dc.bin", "r.bin");
        System.arraycopy(tileSetData, 0, tileCounts, 0, 2);
        int totalTileBytes = 0;
        for (int i = 0; i < 2; i++) {
            totalTileBytes += tileCounts[i];
        }
        tileData = new byte[totalTileBytes];
        System.arraycopy(tileSetData, 2, tileData, 0, tileData.length);
        tileImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            tileImages[i] = GameLoader.loadImage("c" + i + ".png");
        }
    }

    /**
     * Notifies the actor with direction, then, like setActorTarget, copies whatever
     * PathMover.state already holds into queuedState on a tile boundary and advances the move.
     */
    public static void moveActor(PathMover a, PathMover target, int direction, long t) {
        a.notifyFinished(direction);
        if (a.isAligned()) {
            PathMover.queuedState = PathMover.state;
        }
        a.updateMove(t);
    }

    /**
     * Writes the direction to PathMover.state, which all actors share. It reaches queuedState only
     * on a tile boundary, so a new direction takes effect at the next tile.
     */
    public static void setActorTarget(int direction, PathMover a, long t) {
        PathMover.state = direction;
        if (a.isAligned()) {
            PathMover.queuedState = PathMover.state;
        }
        a.updateMove(t);
    }

    public static void unloadImages() {
        tileCounts = null;
        tileData = null;
        if (tileImages == null) {
            return;
        }
        tileImages = null;
    }

    public static void unloadMap() {
        tileGrid = null;
        layerSizes = null;
        mapCols = 0;
        mapRows = 0;
    }

    // 应用图块标志
    public static void applyTileFlags() {
        // ORs the flag byte of each nonzero tile id into bits 24-31, so a cell's flags are the
        // union of both layers' flags. Once the byte is exactly 1, the next layer adds nothing:
        // layer flags 1 then 2 give 1, while 2 then 1 give 3.
        for (int i = 0; i < tileGrid.length; i++) {
            int[] tids = new int[2];
            for (int layer = 0; layer < 2; layer++) {
                tids[layer] = (tileGrid[i] >> (layer * 8)) & 0xff;
                if (tids[layer] != 0) {
                    byte z = getTileByte(layer, tids[layer]);
                    if (((tileGrid[i] >> 24) & 0xff) != 1) {
                        tileGrid[i] = tileGrid[i] | 0;
                        tileGrid[i] = tileGrid[i] | (z << 24);
                    }
                }
            }
        }
    }

    /**
     * While the map is wider or taller than 128 pixels, keeps the actor 64 pixels from the view's
     * left or top, clamped at the edges: width 320 with left edge 300 gives 320 - 128 = 192. A
     * smaller map gets a negative camera that centers it: width 96 gives -(128 - 96) / 2 = -16.
     */
    public static void centerCamera(PathMover npc) {
        if (pixelWidth > 128) {
            if (npc.getLeftEdge() > 64 && npc.getLeftEdge() < pixelWidth - 64) {
                cameraX = npc.getLeftEdge() - 64;
            } else if (npc.getLeftEdge() <= 64) {
                cameraX = 0;
            } else {
                cameraX = pixelWidth - 128;
            }
        } else {
            cameraX = -(128 - pixelWidth) / 2;
        }
        if (pixelHeight > 128) {
            if (npc.getTopEdge() > 64 && npc.getTopEdge() < pixelHeight - 64) {
                cameraY = npc.getTopEdge() - 64;
            } else if (npc.getTopEdge() <= 64) {
                cameraY = 0;
            } else {
                cameraY = pixelHeight - 128;
            }
        } else {
            cameraY = -(128 - pixelHeight) / 2;
        }
    }
}
