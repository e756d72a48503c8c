/*
 * Runs the field mode. Per-map records supply an encounter rate, 14-byte object records, 6-byte
 * script entries and text, and these become walking NPCs and tile-bound portal entries drawn
 * around the player. Choosing an object stores its index. resetScript then copies that object's
 * script range, and updateScript, called each tick, drives the command in progress and fetches the
 * next entry through command 100 until the script ends and GameController returns to state 1.
 * paintScreen draws the map plus the overlay of the current command. All state is static and order
 * matters: loadImages and initTables come before buildObjects or initPlayer, and clearMap comes
 * before loadMapData, whose counts only accumulate.
 */
package rpg;

import com.pellevel.game.GameCanvas;
import com.pellevel.game.TileSet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {

    public static Image playerImage;
    public static PathMover player;
    public static PathMover[] npcs;
    /**
     * Tiles between random encounters, where 0 turns encounters off. It comes from the map record,
     * or is redrawn with randomInt(5, 12) on the maps listed in loadMapData and after each
     * encounter.
     */
    private static int encounterRate;
    /**
     * Number of 14-byte records in objects, taken from byte 2 of the map record.
     */
    private static int objectCount;
    /**
     * Wrapped lines of the message on screen. updateScript pages through them two at a time, with
     * textScroll as the first line shown.
     */
    public static String[] textLines;
    public static int textScroll;
    /**
     * Top of the message box in pixels. Each message command resets it to 128 and updateScript
     * pulls it up.
     */
    public static int textY;
    public static int speaker;
    /**
     * Object that command 30 moves when the player is not the one walking.
     */
    private static int targetIndex;
    /**
     * Object picked by findEventObject or findObjectOfType. resetScript takes the script range
     * from it, and command 30 with argument 1 moves it.
     */
    private static int foundIndex;
    /**
     * Shared by commands 29 and 30: the direction code, with stepsLeft counting pixels for 29 and
     * tiles for 30.
     */
    private static int direction;
    private static int stepsLeft;
    /**
     * 0 when command 30 moves the player; otherwise the group number of the moved object, used
     * only as a non-zero marker.
     */
    private static int moveMode;
    public static Image npcImage;
    private static int scriptCount;
    /**
     * All 6-byte script entries of the current map. script holds the slice being run, scriptPos
     * the next entry and scriptLength their count.
     */
    private static byte[] scriptData;
    private static byte[] script;
    private static int scriptPos;
    /**
     * Command in progress; updateScript and paintScreen switch on it, and 100 means the next entry
     * is to be fetched.
     */
    public static int command;
    private static int scriptLength;
    public static BattleScene battle;
    /**
     * Ten result slots for the running script; a battle writes its result into the slot named by
     * byte 1 of its entry.
     */
    private static int[] counters;
    private static int portalCount;
    private static int npcCount;
    /**
     * Object records of the current map. buildObjects rewrites byte 9 to a 1-based index into
     * npcs, or to 0x80 plus a 1-based index into portals.
     */
    private static byte[] objects;
    /**
     * Five bytes per portal: tile set in bit 7 with the tile id, column, row, state (bit 0
     * blocking, bit 1 active) and the owning object index.
     */
    private static byte[] portals;
    /**
     * Built by initTables: per sprite number, the first animation byte and a 9-byte block of frame
     * data that buildObjects copies into each NPC's animation.
     */
    private static byte[] spriteIndexTable;
    private static byte[] animFrames;
    /**
     * Tick countdown used by several commands. updateScript ends a wait once it has gone below
     * zero, and paintScreen holds back overlays until it is 10 or less.
     */
    public static int waitTimer;
    public static String[] mapText;
    /**
     * Has two uses: pixels per tick while command 29 pans the camera, and the saved top two tile
     * flag bits while command 30 moves an object.
     */
    private static int moveStep;

    /**
     * Starts the command of script entry i by copying its four argument bytes and storing cmd in
     * command, so updateScript handles the ticks that follow. Commands that show text, change
     * stock or party, or open a menu set up the shared ScreenPainter fields here and finish later
     * in updateScript. Command 100 reads no arguments, so its entry index is ignored; it only
     * makes the next updateScript fetch an entry.
     */
    private static void runCommand(int cmd, int i) {
        // a script entry is 6 bytes: command, result slot, then four arguments
        byte[] arg = new byte[4];
        if (cmd != 100) {
            arg[0] = script[i * 6 + 2];
            arg[1] = script[i * 6 + 3];
            arg[2] = script[i * 6 + 4];
            arg[3] = script[i * 6 + 5];
        }
        command = cmd;
        switch (cmd) {
            case 1:
                try {
                    // Text ids are 1-based. If mapText is missing or the id is out of range, the
                    // exception is swallowed and textLines keeps its earlier value; 112 is the
                    // wrap width in pixels.
                    textLines = wrapText(mapText[arg[0] - 1], 112);
                } catch (Exception ex) {
                }
                speaker = arg[1];
                textScroll = 0;
                // The box starts at y 128 and updateScript slides it up.
                textY = 128;
                break;

            case 6:
                // The wait ends once the countdown has passed below zero, so an argument of 3
                // takes five ticks (3, 2, 1, 0, -1).
                waitTimer = arg[0];
                break;

            case 16: {
                // Flag numbers are 1-based as in flagsHold, so flag 5 sets index 4. arg[2] equal
                // to 1 sets the flag and any other value clears it.
                int flagId = arg[0] & 0xff;
                GameLoader.setFlag(flagId - 1, arg[2] == 1);
                // Objects with the same group byte are alternatives, and the first one whose flags
                // hold is the one shown. Each object whose conditions mention the changed flag is
                // re-checked, and the actors or portals of its group are toggled to match. Objects
                // with byte 9 zero have nothing to show and are left untouched.
                if (objects != null) {
                    for (int obj = 0; obj < objectCount; obj++) {
                        int flag1 = getObjectField(obj, 3) & 0xff;
                        int flag2 = getObjectField(obj, 4) & 0xff;
                        if (flag1 == flagId || flag2 == flagId) {
                            int first = findNthObject(getObjectField(obj, 0), 1);
                            // This object now qualifies. If it is the group's first, the object
                            // that now ranks second is hidden and this one shown.
                            if (flagsHold(flag1, flag2)) {
                                if (first == obj) {
                                    int second = findNthObject(getObjectField(obj, 0), 2);
                                    if (second != -1 && getObjectField(second, 9) != 0) {
                                        setObjectActive(second, false);
                                    }
                                    if (getObjectField(obj, 9) != 0) {
                                        setObjectActive(obj, true);
                                    }
                                }
                            } else if (first != -1) {
                                // This object no longer qualifies but another does. When this one
                                // lies before the new first, this one is hidden and the first is
                                // shown.
                                if (obj < first) {
                                    if (getObjectField(obj, 9) != 0) {
                                        setObjectActive(obj, false);
                                    }
                                    if (getObjectField(first, 9) != 0) {
                                        setObjectActive(first, true);
                                    }
                                }
                            } else if (getObjectField(obj, 9) != 0) {
                                setObjectActive(obj, false);
                            }
                        }
                    }
                }
                break;
            }

            case 20: {
                // Little-endian 16-bit amount; for example, bytes 0x2C and 0x01 give 300.
                int amount = combineBytes(arg[2], arg[3]);
                String message = new StringBuffer().append(GameLoader.actionNames[0]).append(": +").append(amount).toString();
                GameLoader.gold += amount;
                textLines = wrapText(message, 112);
                textScroll = 0;
                textY = 128;
                break;
            }

            case 22: {
                arg[0] &= 0xff;
                // Only arg[3] counts, so the amount is 0 to 255 pieces. arg[1] 0 adds them to
                // weaponStock and any other value removes them.
                int amount = combineBytes(arg[3], (byte) 0);
                // Each items record is 11 bytes; byte 0 indexes weaponNames.
                byte nameIndex = GameLoader.items[arg[0] * 11 + 0];
                updateStock(arg[1], (short) arg[0], amount, GameLoader.weaponStock);
                String message = new StringBuffer().append(GameLoader.weaponNames[nameIndex]).append(": ").append(arg[1] == 0 ? "+" : "-").append(amount).toString();
                textLines = wrapText(message, 112);
                textScroll = 0;
                textY = 128;
                break;
            }

            case 23: {
                arg[0] &= 0xff;
                int amount = combineBytes(arg[3], (byte) 0);
                // Same stock update on bookStock; the shown text is a constant rather than built
                // from the amount.
                updateStock(arg[1], (short) arg[0], amount, GameLoader.bookStock);
                String message = "\u5175\u4e66: + 1";
                textLines = wrapText(message, 112);
                textScroll = 0;
                textY = 128;
                break;
            }

            case 24: {
                String message;
                // arg[0] is a unit id whose 27-byte stat row has byte 0 indexing heroNames. A
                // non-zero arg[1] removes the unit and zero adds it.
                if (arg[1] != 0) {
                    message = new StringBuffer().append(GameLoader.heroNames[GameLoader.unitStats[arg[0] * 27 + 0]]).append("  \u79bb\u5f00").toString();
                    for (int slot = 0; slot < GameLoader.partySize; slot++) {
                        if (GameLoader.partyMembers[slot] == arg[0]) {
                            // The last member is moved into the freed slot and the last slot is
                            // cleared, so the party order changes.
                            GameLoader.partyMembers[slot] = GameLoader.partyMembers[GameLoader.partySize - 1];
                            GameLoader.partyMembers[GameLoader.partySize - 1] = 0;
                            GameLoader.partySize--;
                        }
                    }
                } else {
                    message = new StringBuffer().append(GameLoader.heroNames[GameLoader.unitStats[arg[0] * 27 + 0]]).append("  \u52a0\u5165").toString();
                    // The party holds at most six; when it is full the unit is not added but the
                    // message still shows.
                    if (GameLoader.partySize < 6) {
                        GameLoader.partyMembers[GameLoader.partySize++] = arg[0];
                    }
                }
                textLines = wrapText(message, 112);
                textScroll = 0;
                textY = 128;
                break;
            }

            case 25:
                // Map images and text are dropped before the battle loads, and updateScript
                // reloads them when the battle ends.
                moveStep = 1;
                try {
                    TileMap.unloadImages();
                    mapText = null;
                    battle = new BattleScene();
                    BattleScene.loadImages();
                    battle.loadStage(arg[0]);
                    battle.startBattle();
                    break;
                } catch (Exception ex) {
                    break;
                }

            case 26: {
                // Shop, with nextState 0 as its top menu. itemList becomes {count, id, 99, id, 99,
                // ...} from the non-zero ids in arg[1..3], taken from the front; for arg[1]=5,
                // arg[2]=7, arg[3]=0 it is {2, 5, 99, 7, 99}.
                int itemCount = 0;
                GameController.nextState = 0;
                for (int slot = 1; slot < 4; slot++) {
                    if (arg[slot] != 0) {
                        itemCount++;
                    }
                }
                ScreenPainter.itemList = new short[1 + itemCount * 2];
                ScreenPainter.itemList[0] = (short) itemCount;
                for (int slot = 0; slot < itemCount; slot++) {
                    ScreenPainter.itemList[1 + slot * 2] = (short) arg[slot + 1];
                    ScreenPainter.itemList[1 + slot * 2 + 1] = 99;
                }
                ScreenPainter.selectedIndex = 0;
                // Transition length: paintScreen draws the shop once this is 10 or less, and
                // updateScript takes keys after it runs out.
                waitTimer = 20;
                break;
            }

            case 27:
                // Map change. clearMap must precede loadMapData because the NPC and portal counts
                // only accumulate. buildObjects comes last because it needs those counts and
                // writes flag bits into the newly loaded tileGrid.
                TileMap.unloadMap();
                clearMap();
                TileMap.loadMap(arg[0]);
                TileMap.applyTileFlags();
                player.setTilePosition(arg[1], arg[2]);
                // Bit 31 of a tileGrid entry is set under the player and under blocking actors and
                // portals. Command 30 clears it at the player's tile before walking and sets it at
                // the new tile.
                TileMap.tileGrid[arg[1] + arg[2] * TileMap.mapCols] |= Integer.MIN_VALUE;
                // Facing codes 2 and 3 are swapped, then the 1-based code becomes an animation
                // index: 2 gives 2, 3 gives 1, 1 gives 0, and 0 stays 0.
                if (arg[3] == 2) {
                    arg[3]++;
                } else if (arg[3] == 3) {
                    arg[3]--;
                }
                player.play(arg[3] > 0 ? arg[3] - 1 : 0, true);
                // encounterSteps counts steps towards an encounter, so a map change restarts the
                // count.
                player.encounterSteps = 0;
                TileMap.centerCamera(player);
                loadMapData(arg[0]);
                loadMapText(arg[0]);
                buildObjects();
                // The map title stays up while this counts down, and the map itself is drawn once
                // it is 10 or less.
                waitTimer = 20;
                break;

            case 29:
                // Camera pan of arg[1] tiles of 16 pixels at 2^arg[2] pixels per tick; 3 tiles
                // with arg[2] equal to 2 is 48 pixels at 4 per tick, or 12 ticks. Directions 0 and
                // 1 move the camera up and down, 2 and 3 left and right.
                direction = arg[0];
                stepsLeft = arg[1] * 16;
                moveStep = 1;
                for (int n = 0; n < arg[2]; n++) {
                    moveStep *= 2;
                }
                break;

            case 30:
                // Walk. arg[0] 0 moves the player, 1 the object found last, and any other value
                // the first qualifying object of group arg[1]. arg[2] is the direction and arg[3]
                // the number of tiles.
                if (arg[0] == 0) {
                    moveMode = 0;
                } else if (arg[0] == 1) {
                    moveMode = getObjectField(foundIndex, 0);
                    targetIndex = foundIndex;
                } else {
                    moveMode = arg[1];
                    targetIndex = findNthObject(moveMode, 1);
                }
                direction = arg[2];
                stepsLeft = arg[3];
                if (stepsLeft > 0) {
                    int[] path;
                    (path = new int[2])[1] = stepsLeft;
                    if (direction == 1) {
                        path[0] = 0;
                    } else if (direction == 3) {
                        path[0] = 2;
                    } else if (direction == 4) {
                        path[0] = 1;
                    } else if (direction == 2) {
                        path[0] = 3;
                    }
                    if (moveMode == 0) {
                        // The player's tile loses its bit 31 while the player walks, and
                        // updateScript sets it again where the walk ends.
                        TileMap.tileGrid[TileMap.tileIndexAt(player.getLeftEdge(), player.getTopEdge())] &= Integer.MAX_VALUE;
                        player.setPath(path, 1);
                    } else {
                        byte col = getObjectField(targetIndex, 1);
                        byte row = getObjectField(targetIndex, 2);
                        // keep the two top tile flags so they can be restored where the object stops
                        moveStep = TileMap.tileGrid[col + row * TileMap.mapCols] & 0xc0000000;
                        TileMap.tileGrid[col + row * TileMap.mapCols] &= 0x3fffffff;
                        byte npcRef;
                        // Only a plain NPC reference walks; a portal reference has bit 7 set.
                        if ((npcRef = getObjectField(targetIndex, 9)) != 0 && (npcRef & 0x80) == 0) {
                            npcs[npcRef - 1].setPath(path, 1);
                        }
                    }
                } else if (moveMode == 0) {
                    // With no steps the player only changes animation, to index direction - 15.
                    player.play(direction - 15, true);
                }
                break;

            case 41:
                // Save menu: shows byte 0 read from each of the two save slots and starts on slot
                // 0.
                ScreenPainter.saveLevels = new int[2];
                ScreenPainter.saveLevels[0] = GameLoader.readSavedByte(0, 0);
                ScreenPainter.saveLevels[1] = GameLoader.readSavedByte(1, 0);
                ScreenPainter.selectedIndex = 0;
                break;

            case 42:
                waitTimer = 20;
                break;

            case 44:
                // Healer at one gold per point. List rows are 1-based, so row 1 is the first party
                // member.
                ScreenPainter.unitCost = 1;
                ScreenPainter.selectedIndex = 1;
                ScreenPainter.actionTarget = 0;
                ScreenPainter.listCursor = 0;
                ScreenPainter.scrollOffset = 0;
                waitTimer = 20;
                break;

            case 47:
                player.setVisible(arg[0] != 0);
                break;

            case 100:
                break;

            case 101: {
                int amount = combineBytes(arg[2], arg[3]);
                String message = new StringBuffer().append("\u5175: +").append(amount).toString();
                // Troops grow by the 16-bit amount and the message shows it.
                GameLoader.troops += amount;
                textLines = wrapText(message, 112);
                textScroll = 0;
                textY = 128;
                break;
            }

            case 102:
                // Recruiting. soldierCount is the number of soldiers on offer, as a little-endian
                // 16-bit value, and recruitPool is the number chosen so far.
                ScreenPainter.soldierCount = arg[0] & 0xff | (arg[1] & 0xff) << 8;
                ScreenPainter.recruitPool = 0;
                ScreenPainter.selectedIndex = 0;
                ScreenPainter.actionTarget = 0;
                ScreenPainter.listCursor = 0;
                waitTimer = 20;
                break;

            default:
                break;
        }
    }

    /**
     * Called with a moving actor; returns true when a random encounter should start.
     * encounterSteps rises once per tile entered. When it is a positive multiple of encounterRate
     * it is set back to 1 and a new rate is drawn, so a new rate of 6 fires again after five more
     * tiles. While encounters are on, entering a tile also runs the recovery below.
     */
    public static boolean updateSprite(PathMover mover) {
        int tile = TileMap.tileIndexAt(mover.getLeftEdge(), mover.getTopEdge());
        // lastTile holds the last tile index, so counting happens once per tile entered, not once
        // per tick.
        if (mover.lastTile != tile) {
            mover.encounterSteps++;
            mover.lastTile = tile;
            if (encounterRate > 0) {
                // members with trait 11 recover 3 points of stat 21 per step
                for (int member = 0; member < GameLoader.partySize; member++) {
                    if (GameLoader.getStat(member, 18) == 11) {
                        int level = GameLoader.getStat(member, 3);
                        int unitType = GameLoader.getStat(member, 7);
                        int maxValue = GameLoader.computeIndex(unitType, level);
                        int current;
                        // The value is capped at computeIndex(unit type, level): with a cap of 50,
                        // 40 becomes 43 and 48 becomes 50.
                        GameLoader.setStat(member, 21, (current = GameLoader.getStat(member, 21)) < maxValue - 3 ? current + 3 : maxValue);
                    }
                }
            }
        }
        if (encounterRate != 0 && (mover.encounterSteps % encounterRate == 0 && mover.encounterSteps > 0)) {
            mover.encounterSteps = 1;
            encounterRate = GameCanvas.randomInt(5, 12);
            return true;
        }
        return false;
    }

    /**
     * Returns the object on the given tile index for the given layer, or -1. Visible NPCs standing
     * on whole tiles are checked first, then active portals, then, for layer 0 only, qualifying
     * objects with no actor. Layer is bit 0 of an NPC's flags or of a portal's state byte.
     */
    public static int findObjectAt(int tile, int layer) {
        if (objects != null) {
            if (npcs != null) {
                // The scan stops at the first empty NPC slot.
                for (int n = 0; n < npcs.length && npcs[n] != null; n++) {
                    // The NPC's tile comes from its object record, which command 30 updates when a
                    // walk ends, not from its pixel position.
                    byte col = getObjectField(npcs[n].objectIndex, 1);
                    byte row = getObjectField(npcs[n].objectIndex, 2);
                    if (npcs[n].isVisible() && (npcs[n].flags & 1) == layer && TileMap.tileIndexAt(col * 16, row * 16) == tile && npcs[n].isAligned()) {
                        return npcs[n].objectIndex;
                    }
                }
            }
            if (portals != null) {
                for (int n = 0; n < portals.length / 5; n++) {
                    byte col = portals[n * 5 + 1];
                    byte row = portals[n * 5 + 2];
                    byte state;
                    if (((state = portals[n * 5 + 3]) & 2) != 0 &&
                            (state & 1) == layer &&
                            TileMap.tileIndexAt(col * 16, row * 16) == tile) {
                        // A portal answers with the index of the object that owns it.
                        return portals[n * 5 + 4];
                    }
                }
            }
            if (layer == 0) {
                for (int obj = 0; obj < objectCount; obj++) {
                    int flag1 = getObjectField(obj, 3) & 0xff;
                    int flag2 = getObjectField(obj, 4) & 0xff;
                    byte col = getObjectField(obj, 1);
                    byte row = getObjectField(obj, 2);
                    if (getObjectField(obj, 9) == 0 &&
                            TileMap.tileIndexAt(col * 16, row * 16) == tile &&
                            flagsHold(flag1, flag2)) {
                        return obj;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Flag numbers are 1-based, with 0 meaning no condition. The result is true when each non-zero
     * flag is set, so (0, 5) holds exactly when flag index 4 is set.
     */
    private static boolean flagsHold(int flag1, int flag2) {
        if ((flag1 == 0 || GameLoader.isFlagSet(flag1 - 1)) &&
                (flag2 == 0 || GameLoader.isFlagSet(flag2 - 1))) {
            return true;
        }
        return false;
    }

    /**
     * Loads the script of foundIndex, where byte 12 is the first entry and byte 13 the count;
     * start 4 with count 3 copies bytes 24 to 41 of scriptData. foundIndex must be set and the
     * map's scripts loaded. Command 100 makes the next updateScript run entry 0.
     */
    public static void resetScript() {
        int start = getObjectField(foundIndex, 12) & 0xff;
        scriptLength = getObjectField(foundIndex, 13) & 0xff;
        scriptPos = 0;
        script = new byte[scriptLength * 6];
        System.arraycopy(scriptData, start * 6, script, 0, script.length);
        counters = new int[10];
        runCommand(100, 0);
    }

    /**
     * Advances the command in progress by one tick. GameController.px is this tick's key code and
     * is cleared at the end. Finished commands call runCommand(100, 0), and the next tick fetches
     * and starts the following entry. The menu commands 26, 44 and 102 ignore keys until waitTimer
     * runs out.
     */
    public static void updateScript(long time) {
        int fontHeight = ScreenPainter.defaultFont.getHeight();
        switch (command) {
            case 1:
            case 20:
            case 22:
            case 23:
            case 24:
            case 101:
                // The box moves in one step to two font lines plus 12 pixels above y 128 and is
                // clamped there; with a 12-pixel font that is y 92.
                if (textY > 128 - fontHeight * 2 - 8 - 4) {
                    textY -= fontHeight * 2 + 8 + 4;
                }
                if (textY < 128 - fontHeight * 2 - 8 - 4) {
                    textY = 128 - fontHeight * 2 - 8 - 4;
                }
                if (GameController.px == 8) {
                    // Each key 8 turns a page of two lines. Past the last page the text is cleared
                    // and the next entry fetched, so five lines take three presses.
                    if (textScroll + 2 < textLines.length) {
                        textScroll += 2;
                    } else {
                        textLines = null;
                        speaker = 0;
                        runCommand(100, 0);
                    }
                }
                break;

            case 6:
            case 27:
                // Commands 6 and 27 only wait for the countdown.
                if (waitTimer-- < 0) {
                    runCommand(100, 0);
                }
                break;

            case 25:
                try {
                    if (battle != null) {
                        battle.animate(time);
                        int result;
                        // A positive phase ends the battle. scriptPos was already advanced past
                        // the battle entry, so scriptPos - 1 is its index, and byte 1 of that
                        // entry names the counter that gets the result. Result 2 replaces the rest
                        // of the script with a single command 42 entry, which the following fetch
                        // runs.
                        if ((result = BattleScene.phase) > 0) {
                            BattleScene.setFlag(2, 0);
                            counters[script[(scriptPos - 1) * 6 + 1]] = result;
                            BattleScene.releaseResources();
                            battle = null;
                            // Tiles and text released for the battle are loaded again for the
                            // current map.
                            TileMap.loadTileset();
                            loadMapText(TileMap.currentMap);
                            if (result == 2) {
                                startEndScript();
                            }
                            runCommand(100, 0);
                        } else {
                            // While the battle runs, it receives this tick's key.
                            BattleScene.setKey(GameController.px);
                        }
                    }
                    break;
                } catch (Exception ex) {
                    break;
                }

            // Shop. In the top menu (nextState 0), key 9 leaves, keys 2 and 5 switch between the
            // two choices, and key 8 opens the buy list (state 1) or the sell list of weaponStock
            // (state 2). Inside a list, key 8 first picks the row, then confirms or cancels
            // according to listCursor. Keys 1 and 6 move the row or, while a row is picked, the
            // confirm choice.
            case 26:
                if (waitTimer-- < 0) {
                    if (GameController.nextState == 0) {
                        if (GameController.px == 9) {
                            ScreenPainter.itemList = null;
                            runCommand(100, 0);
                        } else if (GameController.px == 8) {
                            if (ScreenPainter.listCursor == 0) {
                                GameController.nextState = 1;
                                ScreenPainter.selectedIndex = 1;
                            } else {
                                GameController.nextState = 2;
                                // An empty stock leaves no row selected.
                                ScreenPainter.selectedIndex = GameLoader.weaponStock[0] > 0 ? 1 : 0;
                            }
                        } else if (GameController.px == 2 || GameController.px == 5) {
                            ScreenPainter.listCursor = ScreenPainter.listCursor == 0 ? 1 : 0;
                        }
                    } else if (GameController.nextState == 1 || GameController.nextState == 2) {
                        if (GameController.px == 9) {
                            GameController.nextState = 0;
                            ScreenPainter.selectedIndex = 0;
                            ScreenPainter.actionTarget = 0;
                            ScreenPainter.scrollOffset = 0;
                        } else if (GameController.px == 8) {
                            short itemId;
                            if (GameController.nextState == 1) {
                                // Rows are 1-based pairs of id and count after the count at index
                                // 0. With no gold, or an empty stock when selling, the id is 0 and
                                // nothing can be picked.
                                itemId = GameLoader.gold > 0 ? ScreenPainter.itemList[1 + (ScreenPainter.selectedIndex - 1) * 2] : 0;
                            } else {
                                itemId = GameLoader.weaponStock[0] > 0 ? GameLoader.weaponStock[1 + (ScreenPainter.selectedIndex - 1) * 2] : 0;
                            }
                            if (ScreenPainter.actionTarget == 0) {
                                // Only items with a non-zero price, held in bytes 5 and 6 of their
                                // 11-byte record, can be picked.
                                if (itemId > 0 &&
                                        (GameLoader.items[itemId * 11 + 6] != 0 ||
                                                GameLoader.items[itemId * 11 + 5] != 0)) {
                                    ScreenPainter.actionTarget = ScreenPainter.selectedIndex;
                                    ScreenPainter.listCursor = 0;
                                }
                            } else if (ScreenPainter.listCursor == 0) {
                                // Price has byte 6 high and byte 5 low; for example, 0x01 and 0x2C
                                // give 300.
                                int price = ((GameLoader.items[itemId * 11 + 6] & 0xff) << 8) + (GameLoader.items[itemId * 11 + 5] & 0xff);
                                if (GameController.nextState == 1) {
                                    // A new item that finds no free pair in the list is not bought.
                                    if (GameLoader.gold >= price && updateStock((byte) 0, (short) itemId, 1, GameLoader.weaponStock)) {
                                        GameLoader.gold -= price;
                                        ScreenPainter.actionTarget = 0;
                                    }
                                } else {
                                    // Selling returns half the price rounded down (301 gives 150),
                                    // removes one piece and keeps the selected row within the
                                    // shortened list.
                                    int refund = price >> 1;
                                    updateStock((byte) 1, (short) itemId, 1, GameLoader.weaponStock);
                                    GameLoader.gold += refund;
                                    if (ScreenPainter.selectedIndex > GameLoader.weaponStock[0]) {
                                        ScreenPainter.selectedIndex = GameLoader.weaponStock[0];
                                    }
                                    ScreenPainter.actionTarget = 0;
                                }
                                // When fewer than three rows remain below the scroll offset after
                                // a change, the view moves up one row.
                                if (ScreenPainter.scrollOffset > 0 && GameLoader.weaponStock[0] - ScreenPainter.scrollOffset < 3) {
                                    ScreenPainter.scrollOffset--;
                                }
                            } else {
                                ScreenPainter.actionTarget = 0;
                            }
                        } else if (GameController.px == 1) {
                            if (ScreenPainter.actionTarget == 0) {
                                short total;
                                if (GameController.nextState == 1) {
                                    total = ScreenPainter.itemList[0];
                                } else {
                                    total = GameLoader.weaponStock[0];
                                }
                                // Moving up from row 1 wraps to the last row and scrolls so the
                                // last three rows show; with 5 rows the offset becomes 2. Moving
                                // above the window scrolls up one.
                                if (--ScreenPainter.selectedIndex < 1) {
                                    ScreenPainter.selectedIndex = total;
                                }
                                if (ScreenPainter.selectedIndex < ScreenPainter.scrollOffset + 1) {
                                    ScreenPainter.scrollOffset--;
                                } else if (ScreenPainter.selectedIndex == total) {
                                    ScreenPainter.scrollOffset = total - 3;
                                    if (ScreenPainter.scrollOffset < 0) {
                                        ScreenPainter.scrollOffset = 0;
                                    }
                                }
                            } else {
                                ScreenPainter.listCursor = ScreenPainter.listCursor == 0 ? 1 : 0;
                            }
                        } else if (GameController.px == 6) {
                            if (ScreenPainter.actionTarget == 0) {
                                short total;
                                if (GameController.nextState == 1) {
                                    total = ScreenPainter.itemList[0];
                                } else {
                                    total = GameLoader.weaponStock[0];
                                }
                                // Moving down past the three visible rows scrolls by one, and
                                // wrapping back to row 1 resets the scroll.
                                if (++ScreenPainter.selectedIndex > total) {
                                    ScreenPainter.selectedIndex = 1;
                                }
                                if (ScreenPainter.selectedIndex > ScreenPainter.scrollOffset + 3) {
                                    ScreenPainter.scrollOffset++;
                                } else if (ScreenPainter.selectedIndex == 1) {
                                    ScreenPainter.scrollOffset = 0;
                                }
                            } else {
                                ScreenPainter.listCursor = ScreenPainter.listCursor == 0 ? 1 : 0;
                            }
                        }
                    }
                }
                break;

            case 29:
                // The camera moves by moveStep each tick and is kept between 0 and the map size
                // minus the 128-pixel view. stepsLeft drops by moveStep even when clamped, so the
                // pan lasts the same number of ticks.
                if (stepsLeft > 0) {
                    if (direction == 0) {
                        TileMap.cameraY = TileMap.cameraY - moveStep > 0 ? TileMap.cameraY - moveStep : 0;
                    } else if (direction == 1) {
                        TileMap.cameraY = TileMap.cameraY + moveStep + 128 < TileMap.pixelHeight ? TileMap.cameraY + moveStep : TileMap.pixelHeight - 128;
                    } else if (direction == 2) {
                        TileMap.cameraX = TileMap.cameraX - moveStep > 0 ? TileMap.cameraX - moveStep : 0;
                    } else if (direction == 3) {
                        TileMap.cameraX = TileMap.cameraX + moveStep + 128 < TileMap.pixelWidth ? TileMap.cameraX + moveStep : TileMap.pixelWidth - 128;
                    }
                    stepsLeft -= moveStep;
                } else {
                    runCommand(100, 0);
                }
                break;

            case 30:
                // The walk ends once the mover has stopped (animationType 0) and is aligned to a
                // tile.
                if (stepsLeft > 0) {
                    if (moveMode == 0) {
                        if (player.animationType == 0 && player.isAligned()) {
                            // The player's tile gets bit 31 back at its new position.
                            TileMap.tileGrid[TileMap.tileIndexAt(player.getLeftEdge(), player.getTopEdge())] |= Integer.MIN_VALUE;
                            runCommand(100, 0);
                        } else {
                            TileMap.moveActor(player, null, 0, time);
                            TileMap.centerCamera(player);
                        }
                    } else {
                        byte npcRef;
                        if ((npcRef = getObjectField(targetIndex, 9)) != 0 && (npcRef & 0x80) == 0) {
                            if (npcs[npcRef - 1].animationType == 0 && npcs[npcRef - 1].isAligned()) {
                                // The object record takes the NPC's new tile so lookups by tile
                                // find it there, and the flag bits saved in moveStep are put back
                                // on that tile.
                                objects[targetIndex * 14 + 1] = (byte) (npcs[npcRef - 1].getLeftEdge() / 16);
                                objects[targetIndex * 14 + 2] = (byte) (npcs[npcRef - 1].getTopEdge() / 16);
                                TileMap.tileGrid[TileMap.tileIndexAt(npcs[npcRef - 1].getLeftEdge(), npcs[npcRef - 1].getTopEdge())] |= moveStep;
                                runCommand(100, 0);
                            } else {
                                TileMap.moveActor(npcs[npcRef - 1], null, 0, time);
                            }
                        } else {
                            // An object with no NPC (none or a tile object) cannot walk: its flags
                            // go back on its tile and the walk ends.
                            TileMap.tileGrid[getObjectField(targetIndex, 1) + getObjectField(targetIndex, 2) * TileMap.mapCols] |= moveStep;
                            runCommand(100, 0);
                        }
                    }
                } else {
                    runCommand(100, 0);
                }
                break;

            case 41:
                // Keys 1 and 6 toggle between slots 0 and 1. Key 8 stores the current map and the
                // player's tile and saves into the chosen slot.
                if (GameController.px == 1 || GameController.px == 6) {
                    ScreenPainter.selectedIndex = ScreenPainter.selectedIndex % 2 == 0 ? 1 : 0;
                } else if (GameController.px == 9) {
                    runCommand(100, 0);
                } else if (GameController.px == 8) {
                    GameLoader.loadStage();
                    GameLoader.setPosition(TileMap.currentMap, player.getLeftEdge() / 16, player.getTopEdge() / 16);
                    GameLoader.saveState(ScreenPainter.selectedIndex);
                    runCommand(100, 0);
                }
                break;

            case 42:
                // After the wait, the scene leaves the script and GameController switches to state
                // 5.
                if (waitTimer-- < 0) {
                    command = 0;
                    GameController.setState(5);
                }
                break;

            case 44:
                // Healer. Key 8 first picks a member when there is gold and
                // ScreenPainter.missingAmount is non-zero, then confirms or cancels according to
                // listCursor. Keys 1 and 6 move the row or the confirm choice, and key 9 backs out
                // of a pick or ends the command.
                if (waitTimer-- < 0) {
                    if (GameController.px == 9) {
                        if (ScreenPainter.actionTarget == 0) {
                            runCommand(100, 0);
                        } else {
                            ScreenPainter.actionTarget = 0;
                        }
                    } else if (GameController.px == 8) {
                        if (ScreenPainter.actionTarget == 0) {
                            ScreenPainter.actionTarget = GameLoader.gold > 0&&ScreenPainter.missingAmount!=0 ? ScreenPainter.selectedIndex : 0;
                        } else if (ScreenPainter.listCursor == 0) {
                            // Full payment adds missingAmount to stat 21 of that member. Otherwise
                            // gold buys what it can: with cost 1, gold 30 and 50 missing, 30
                            // points are added and gold drops to 0.
                            if (GameLoader.gold >= ScreenPainter.missingAmount * ScreenPainter.unitCost) {
                                GameLoader.gold -= ScreenPainter.missingAmount * ScreenPainter.unitCost;
                                GameLoader.unitStats[GameLoader.partyMembers[ScreenPainter.selectedIndex - 1] * 27 + 21] += ScreenPainter.missingAmount;
                            } else {
                                GameLoader.unitStats[GameLoader.partyMembers[ScreenPainter.selectedIndex - 1] * 27 + 21] += GameLoader.gold / ScreenPainter.unitCost;
                                GameLoader.gold %= ScreenPainter.unitCost;
                            }
                            ScreenPainter.actionTarget = 0;
                        } else {
                            ScreenPainter.listCursor = 0;
                            ScreenPainter.actionTarget = 0;
                        }
                    } else if (GameController.px == 6) {
                        if (ScreenPainter.actionTarget == 0) {
                            if (++ScreenPainter.selectedIndex > GameLoader.partySize) {
                                ScreenPainter.selectedIndex = 1;
                                ScreenPainter.scrollOffset = 0;
                            }
                            // Three rows are visible. Going past the window scrolls by one, and
                            // wrapping to row 1 resets the scroll.
                            if (ScreenPainter.selectedIndex - ScreenPainter.scrollOffset > 3) {
                                ScreenPainter.scrollOffset++;
                            }
                        } else {
                            ScreenPainter.listCursor = ScreenPainter.listCursor == 0 ? 1 : 0;
                        }
                    } else if (GameController.px == 1) {
                        if (ScreenPainter.actionTarget == 0) {
                            // Wrapping up from row 1 goes to the last member, with the offset at
                            // party size minus 3.
                            if (--ScreenPainter.selectedIndex == 0) {
                                ScreenPainter.selectedIndex = GameLoader.partySize;
                                ScreenPainter.scrollOffset = GameLoader.partySize - 3;
                            }
                            if (ScreenPainter.selectedIndex == ScreenPainter.scrollOffset) {
                                ScreenPainter.scrollOffset--;
                            }
                        } else {
                            ScreenPainter.listCursor = ScreenPainter.listCursor == 0 ? 1 : 0;
                        }
                    }
                }
                break;

            case 100:
                // Fetch: starts entry scriptPos, reading its command byte as unsigned, then moves
                // on. When all entries have run, the counters are dropped and GameController goes
                // to state 1.
                if (scriptPos < scriptLength) {
                    runCommand(script[scriptPos * 6 + 0] & 0xff, scriptPos);
                    scriptPos++;
                } else {
                    counters = null;
                    GameController.setState(1);
                }
                break;

            case 102:
                // Recruiting. selectedIndex 0 to 2 picks the ones, tens or hundreds place, and
                // keys 2 and 5 cycle it. Key 1 adds 10^selectedIndex to recruitPool and key 6
                // removes it. Key 8 picks, then confirms or cancels.
                if (waitTimer-- < 0) {
                    if (GameController.px == 9) {
                        if (ScreenPainter.actionTarget == 0) {
                            runCommand(100, 0);
                        } else {
                            ScreenPainter.actionTarget = 0;
                        }
                    } else if (GameController.px == 8) {
                        if (ScreenPainter.actionTarget == 0) {
                            ScreenPainter.actionTarget = GameLoader.gold > 0 ? 1 : 0;
                        } else if (ScreenPainter.listCursor == 0) {
                            // Confirming moves the pool into troops, takes it from the soldiers on
                            // offer and charges one gold per soldier.
                            GameLoader.troops += ScreenPainter.recruitPool;
                            ScreenPainter.soldierCount -= ScreenPainter.recruitPool;
                            GameLoader.gold -= ScreenPainter.recruitPool * 1;
                            ScreenPainter.recruitPool = 0;
                            ScreenPainter.actionTarget = 0;
                        } else {
                            ScreenPainter.listCursor = 0;
                            ScreenPainter.actionTarget = 0;
                        }
                    } else if (GameController.px == 6) {
                        if (ScreenPainter.actionTarget == 0) {
                            int digit = 1;
                            for (int n = 0; n < ScreenPainter.selectedIndex; n++) {
                                digit *= 10;
                            }
                            // Removal needs that place to be covered. With a pool of 120 and the
                            // tens place, 120 / 10 = 12, so the pool becomes 110; a pool of 5
                            // cannot lose 10.
                            if (ScreenPainter.recruitPool / digit > 0) {
                                ScreenPainter.recruitPool -= digit;
                            }
                        } else {
                            ScreenPainter.listCursor = ScreenPainter.listCursor == 0 ? 1 : 0;
                        }
                    } else if (GameController.px == 1) {
                        if (ScreenPainter.actionTarget == 0) {
                            int digit = 1;
                            for (int n = 0; n < ScreenPainter.selectedIndex; n++) {
                                digit *= 10;
                            }
                            // Adding stays within the soldiers on offer, the gold at one per
                            // soldier and a limit of 999.
                            if (ScreenPainter.recruitPool + digit <= ScreenPainter.soldierCount &&
                                    (ScreenPainter.recruitPool + digit) * 1 <= GameLoader.gold&&
                                    ScreenPainter.recruitPool + digit <= 999) {
                                ScreenPainter.recruitPool += digit;
                            }
                        } else {
                            ScreenPainter.listCursor = ScreenPainter.listCursor == 0 ? 1 : 0;
                        }
                    } else if (GameController.px == 2) {
                        if (ScreenPainter.actionTarget == 0) {
                            if (++ScreenPainter.selectedIndex > 2) {
                                ScreenPainter.selectedIndex = 0;
                            }
                        }
                    } else if (GameController.px == 5) {
                        if (ScreenPainter.actionTarget == 0) {
                            if (--ScreenPainter.selectedIndex < 0) {
                                ScreenPainter.selectedIndex = 2;
                            }
                        }
                    }
                }
                break;

            default:
                // Any other command is skipped by fetching the next entry.
                runCommand(100, 0);
        }
        // The key is consumed here so that it acts only once.
        GameController.px = 0;
    }

    /**
     * Draws map layer 0, the actors in camera space, then layer 1 over them. Map 29 shows a
     * message screen instead, whose texts depend on GameLoader.difficulty. Nothing is drawn while
     * the tile images are unloaded, as during a battle.
     */
    public static void renderMap(Graphics graphics) {
        if (TileMap.currentMap == 29) {
            ScreenPainter.drawMessage(graphics, "新英雄传说", GameLoader.difficulty == 1 ? "下载后续" : "完", "返回", GameLoader.difficulty == 1 ? "下载" : "");
        } else {
            if (TileMap.tileImages == null) {
                return;
            }
            TileMap.drawLayer(graphics, 0);
            graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
            // actors above the player are drawn first, the ones below it after
            if (npcs != null) {
                for (int n = 0; n < npcs.length; n++) {
                    if (npcs[n] != null && npcs[n].getTopEdge() <= player.getTopEdge()) {
                        TileMap.drawActor(graphics, npcs[n]);
                    }
                }
            }
            if (portals != null) {
                // Portals are drawn between the two NPC passes, just before the player.
                TileMap.drawSprites(graphics, portals);
            }
            TileMap.drawActor(graphics, player);
            if (npcs != null) {
                for (int n = 0; n < npcs.length; n++) {
                    if (npcs[n] != null && npcs[n].getTopEdge() > player.getTopEdge()) {
                        TileMap.drawActor(graphics, npcs[n]);
                    }
                }
            }
            // Layer 1 is drawn after the actors, with the camera translation undone as for layer
            // 0.
            graphics.translate(TileMap.cameraX, TileMap.cameraY);
            TileMap.drawLayer(graphics, 1);
        }
    }

    /**
     * Draws the map except during a battle. For the map change, shop, recruit and healer commands,
     * the map is drawn only once waitTimer is 10 or less, so their transitions start without it.
     * The overlay for the current command follows, and the menus get the transition effect drawn
     * with the current waitTimer.
     */
    public static void paintScreen(Graphics graphics) {
        if ((command != 27 && command != 26 && command != 102 && command != 44 ||
                waitTimer <= 10) &&
                command != 25) {
            renderMap(graphics);
        }
        switch (command) {
            case 1:
                ScreenPainter.drawDialog(graphics);
                break;

            case 20:
            case 22:
            case 23:
            case 24:
            case 101:
                ScreenPainter.drawCenteredMessage(graphics);
                break;

            case 25:
                if (battle != null) {
                    battle.paint(graphics);
                }
                break;

            case 26:
                if (waitTimer <= 10) {
                    ScreenPainter.drawTileBackground(graphics);
                    ScreenPainter.drawShop(graphics, 0, 0);
                }
                ScreenPainter.drawTransition(graphics, waitTimer);
                break;

            case 27:
                ScreenPainter.drawMapTitle(graphics);
                break;

            case 44:
                if (waitTimer <= 10) {
                    ScreenPainter.drawTileBackground(graphics);
                    ScreenPainter.drawHealer(graphics);
                }
                ScreenPainter.drawTransition(graphics, waitTimer);
                break;

            case 41:
                ScreenPainter.drawSaveSlots(graphics);
                break;

            case 42:
                ScreenPainter.drawMessage(graphics, "游戏结束", "", "", "");
                break;

            case 102:
                if (waitTimer <= 10) {
                    ScreenPainter.drawTileBackground(graphics);
                    ScreenPainter.drawRecruit(graphics, 0, 0);
                }
                ScreenPainter.drawTransition(graphics, waitTimer);
                break;

            case 100:
            default:
        }
    }

    /**
     * Returns the nth (1-based) object of the group whose flags hold, or -1. With group members at
     * 2, 5 and 9 and only 5 failing, nth 2 gives 9.
     */
    private static int findNthObject(int group, int nth) {
        int found = 0;
        for (int obj = 0; obj < objectCount; obj++) {
            int flag1 = getObjectField(obj, 3) & 0xff;
            int flag2 = getObjectField(obj, 4) & 0xff;
            if (getObjectField(obj, 0) == group && flagsHold(flag1, flag2)) {
                found++;
                if (found == nth) {
                    return obj;
                }
            }
        }
        return -1;
    }

    /**
     * Replaces the script with one command 42 entry and rewinds scriptPos. The next fetch runs
     * command 42, which waits and then sets GameController state 5.
     */
    private static void startEndScript() {
        scriptLength = 1;
        scriptPos = 0;
        script = new byte[]{42, 0, 0, 0, 0, 0};
    }

    /**
     * Unsigned little-endian 16-bit value: low 0x2C and high 0x01 give 300.
     */
    private static int combineBytes(byte low, byte high) {
        return low & 0xff | (high & 0xff) << 8;
    }

    /**
     * Object records are 14 bytes: 0 group, 1 and 2 column and row, 3 and 4 flags, 8 type, 9 actor
     * reference, 10 speed exponent, 11 options, 12 and 13 script start and length.
     */
    private static byte getObjectField(int obj, int field) {
        return objects[obj * 14 + field];
    }

    /**
     * Counts the visible NPCs and active portals whose object record sits at the given column and
     * row. setObjectActive clears a tile's bit 31 only when this count is 0. Byte 9 must already
     * be rewritten by buildObjects.
     */
    private static int countNpcsAt(int col, int row) {
        int count = 0;
        for (int obj = 0; obj < objectCount; obj++) {
            byte objCol = getObjectField(obj, 1);
            byte objRow = getObjectField(obj, 2);
            byte ref = getObjectField(obj, 9);
            if (objCol == col && objRow == row && ref != 0) {
                if ((ref & 0x80) == 0) {
                    if (npcs[ref - 1].isVisible()) {
                        count++;
                    }
                } else if ((portals[((ref & 0x7f) - 1) * 5 + 3] & 2) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Picks the first object of type 3 (byte 8) whose flags hold and which has script entries,
     * storing it in foundIndex for resetScript. Returns false when there is none or no objects are
     * loaded.
     */
    public static boolean findEventObject() {
        if (objects != null) {
            for (int obj = 0; obj < objectCount; obj++) {
                int flag1 = getObjectField(obj, 3) & 0xff;
                int flag2 = getObjectField(obj, 4) & 0xff;
                if (getObjectField(obj, 8) == 3 && flagsHold(flag1, flag2) && getObjectField(obj, 13) != 0) {
                    foundIndex = obj;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the 14 animation blocks and the sprite table that buildObjects reads: 9 blocks from
     * value 3, 1 from 4 and 4 from 3. A block gets value - 1 at its start and 1 at offset value,
     * so value 3 gives {2, 0, 0, 1, 0, 0, 0, 0, 0}. Sprite numbers 1 to 14 select block and table
     * entry n - 1.
     */
    public static void initTables() {
        // pairs of (value, repeat count); each repeat fills one 9-byte animation block
        int[] groups = {3, 9,
            4, 1,
            3, 4};
        int offset = 0;
        animFrames = new byte[9 * 14];
        for (int g = 0; g < groups.length; g += 2) {
            for (int rep = 0; rep < groups[g + 1]; rep++) {
                if (groups[g] != 0) {
                    animFrames[offset] = (byte) (groups[g] - 1);
                    animFrames[offset + groups[g]] = 1;
                    offset += 9;
                }
            }
        }
        spriteIndexTable = new byte[14];
        for (int n = 0; n < 14; n++) {
            spriteIndexTable[n] = (byte) n;
        }
    }

    /**
     * Creates the NPC movers and portal entries counted by loadMapData and marks their tiles.
     * Objects are read in group order, and in each group only the first whose flags hold is shown.
     * nextOrder is the group awaiting a shown member; it rises by one per record while behind and
     * moves past a group once that group is shown. With groups 1, 1, 2 and all flags holding, the
     * first and third are shown. Because byte 9 is rewritten, this runs once per loadMapData.
     */
    public static void buildObjects() {
        int nextOrder = 1;
        if (portalCount > 0) {
            portals = new byte[portalCount * 5];
        }
        if (npcCount > 0) {
            npcs = new PathMover[npcCount];
        }
        int npcIndex = 0;
        int portalIndex = 0;
        if (objects != null) {
            for (int obj = 0; obj < objectCount; obj++) {
                if (nextOrder < getObjectField(obj, 0)) {
                    nextOrder++;
                }
                byte ref = getObjectField(obj, 9);
                int flag1 = getObjectField(obj, 3) & 0xff;
                int flag2 = getObjectField(obj, 4) & 0xff;
                if (ref != 0) {
                    byte col = getObjectField(obj, 1);
                    byte row = getObjectField(obj, 2);
                    byte speed = (byte) (getObjectField(obj, 10) & 7);
                    byte options = getObjectField(obj, 11);
                    // Portal reference: bit 6 is the tile set and bits 0 to 5 the tile id,
                    // repacked with the set in bit 7.
                    if ((ref & 0x80) != 0) {
                        byte tileSet = (byte) (ref >> 6 & 1);
                        byte tileId = (byte) (ref & 0x3f);
                        portals[portalIndex * 5 + 0] = (byte) (tileSet << 7 | tileId);
                        portals[portalIndex * 5 + 1] = col;
                        portals[portalIndex * 5 + 2] = row;
                        portals[portalIndex * 5 + 4] = (byte) obj;
                        // When option bit 0 is clear, the portal's blocking bit comes from bit 0
                        // of its tile's byte; otherwise the state starts at 0 and the portal does
                        // not block.
                        if ((options & 1) == 0) {
                            portals[portalIndex * 5 + 3] = (byte) (TileMap.getTileByte(tileSet, tileId) & 1);
                        }
                        if (flagsHold(flag1, flag2) && nextOrder == getObjectField(obj, 0)) {
                            nextOrder++;
                            portals[portalIndex * 5 + 3] |= 2;
                            if ((options & 1) == 0) {
                                // Bit 30 marks a tile holding an active object whose option bit 0
                                // is clear, and bit 31 marks a blocking one.
                                TileMap.tileGrid[col + row * TileMap.mapCols] |= 1 << 30;
                            }
                            if ((portals[portalIndex * 5 + 3] & 1) == 1) {
                                TileMap.tileGrid[col + row * TileMap.mapCols] |= Integer.MIN_VALUE;
                            }
                        }
                        portalIndex++;
                        // From here on, byte 9 points to the portal as 0x80 plus its 1-based
                        // index.
                        objects[obj * 14 + 9] = (byte) (0x80 | portalIndex & 0xff);
                    } else {
                        byte[] anim = new byte[10];
                        // NPC reference: a sprite number from 1 to 14 that chooses the first
                        // animation byte and a 9-byte block from initTables.
                        byte sprite = (byte) (ref & 0x7f);
                        anim[0] = spriteIndexTable[sprite - 1];
                        System.arraycopy(animFrames, (sprite - 1) * 9, anim, 1, 9);
                        npcs[npcIndex] = new PathMover();
                        TileSet tiles = new TileSet(npcImage, 12, 20);
                        npcs[npcIndex].setContent(tiles);
                        npcs[npcIndex].setAnimation(anim);
                        npcs[npcIndex].setTilePosition(getObjectField(obj, 1), getObjectField(obj, 2));
                        npcs[npcIndex].objectIndex = (byte) obj;
                        // Option bit 0 clear makes the NPC block its tile and puts it on layer 1
                        // for findObjectAt.
                        if ((options & 1) == 0) {
                            npcs[npcIndex].flags |= 1;
                        }
                        npcs[npcIndex].setSpeed(speed);
                        // NPCs start hidden; only the one shown for its group is made visible
                        // below.
                        npcs[npcIndex].setVisible(false);
                        if (flagsHold(flag1, flag2) && nextOrder == getObjectField(obj, 0)) {
                            nextOrder++;
                            npcs[npcIndex].setVisible(true);
                            if ((options & 1) == 0) {
                                TileMap.tileGrid[col + row * TileMap.mapCols] |= 1 << 30;
                            }
                            if ((npcs[npcIndex].flags & 1) == 1) {
                                TileMap.tileGrid[col + row * TileMap.mapCols] |= Integer.MIN_VALUE;
                            }
                        }
                        npcIndex++;
                        // Byte 9 now holds the 1-based NPC index.
                        objects[obj * 14 + 9] = (byte) npcIndex;
                    }
                } else if (flagsHold(flag1, flag2) && nextOrder == getObjectField(obj, 0)) {
                    nextOrder++;
                }
            }
        }
    }

    /**
     * Creates the player mover from playerImage, so loadImages must come first, with frame as its
     * second animation byte. The player starts hidden and disabled.
     */
    public static void initPlayer(int frame) {
        byte[] anim = {0, (byte) frame, 1, 1, 1, 1, 2, 2, 2, 2};
        player = new PathMover();
        TileSet tiles = new TileSet(playerImage, 12, 20);
        player.setContent(tiles);
        player.setAnimation(anim);
        player.setVisible(false);
        player.enabled = false;
    }

    /**
     * Starts a random encounter, drawing the stage from a range chosen by the current map; other
     * maps use stage 0. The script becomes one command 25 entry with the stage as its first
     * argument and counter slot 0 for the result. Fetching through command 100 then starts the
     * battle on the next update.
     */
    public static void startBattle() {
        byte stage = 0;
        switch (TileMap.currentMap) {
            case 5:
            case 7:
            case 11:
                stage = (byte) GameCanvas.randomInt(5, 13);
                break;

            case 13:
            case 15:
            case 17:
                stage = (byte) GameCanvas.randomInt(13, 22);
                break;

            case 2:
                stage = (byte) GameCanvas.randomInt(6, 9);
        }
        TileMap.unloadImages();
        GameController.state = 2;
        scriptLength = 1;
        scriptPos = 0;
        script = new byte[]{25, 0, stage, 0, 0, 0};
        counters = new int[10];
        BattleScene.setFlag(3, 0);
        runCommand(100, 0);
    }

    /**
     * Maps 1 to 28 read part 3 of game record map + 1; any other map passes null to parseStrings.
     */
    public static void loadMapText(int map) {
        mapText = GameLoader.parseStrings(map > 0 && map < 29 ? GameLoader.getPart(GameLoader.readGameRecord(map + 1), 3) : null);
    }

    /**
     * Reads part 1 of game record map + 1 for maps 1 to 28: byte 0 is the encounter rate, byte 2
     * the object count, and the 14-byte records start at byte 3. Part 2 gives the script count at
     * byte 0 and the 6-byte entries from byte 1. The counts are added to portalCount and npcCount,
     * so clearMap must reset them first. With no objects, earlier records also stay unless
     * cleared.
     */
    public static void loadMapData(int map) {
        byte[] data;
        if ((data = map > 0 && map < 29 ? GameLoader.getPart(GameLoader.readGameRecord(map + 1), 1) : null) != null) {
            encounterRate = data[0];
            if (map == 5 || map == 7 || map == 11 || map == 2 || map == 13 || map == 15 || map == 17) {
                encounterRate = GameCanvas.randomInt(5, 12);
            }
            objectCount = data[2];
            if (objectCount > 0) {
                objects = new byte[objectCount * 14];
                System.arraycopy(data, 3, objects, 0, objects.length);
            }
            if (objects != null) {
                for (int pos = 0; pos < objects.length; pos += 14) {
                    byte ref;
                    if ((ref = objects[pos + 9]) != 0) {
                        // The byte is sign-extended, so a set bit 7 makes it negative and this
                        // test matches the 0x80 portal bit.
                        if ((ref & Integer.MIN_VALUE) != 0) {
                            portalCount++;
                        } else {
                            npcCount++;
                        }
                    }
                }
            }
            byte[] scripts;
            if ((scripts = map > 0 && map < 29 ? GameLoader.getPart(GameLoader.readGameRecord(map + 1), 2) : null) != null) {
                scriptCount = scripts[0] & 0xff;
                scriptData = null;
                if (scriptCount > 0) {
                    scriptData = new byte[scriptCount * 6];
                    System.arraycopy(scripts, 1, scriptData, 0, scriptData.length);
                }
            }
        }
    }

    public static void loadImages() {
        playerImage = GameLoader.loadImage("player.png");
        npcImage = GameLoader.loadImage("npc.png");
    }

    /**
     * Splits text into at most 20 lines for a box width in pixels. Characters from space to 'z'
     * count as the width of 'A' and any other as 12 pixels. A line ends before the character that
     * brings the sum to width - 12, so with width 112 and 12-pixel characters, eight fit per line.
     * A leading space on a line is dropped, and empty text gives no lines.
     */
    private static String[] wrapText(String text, int width) {
        int charWidth = ScreenPainter.defaultFont.charWidth('A');
        String[] lines = new String[20];
        int lineCount = 0;
        int end;
        for (int start = 0; start < text.length() && lineCount < 20; start = end) {
            end = start;
            int lineWidth;
            for (lineWidth = 0; end < text.length(); end++) {
                char ch = text.charAt(end);
                lineWidth += ch >= ' ' && ch < 123 ? charWidth : 12;
                if (lineWidth >= width - 12) {
                    break;
                }
            }
            lines[lineCount] = text.substring(start, end);
            lineCount++;
        }
        String[] result = new String[lineCount];
        for (int n = 0; n < lineCount; n++) {
            result[n] = lines[n].charAt(0) == 32 ? lines[n].substring(1) : lines[n];
        }
        return result;
    }

    /**
     * Drops the current map's objects, scripts, actors, portals and text, and zeroes the counts
     * that loadMapData adds to.
     */
    public static void clearMap() {
        objects = null;
        scriptData = null;
        portalCount = 0;
        npcCount = 0;
        if (npcs != null) {
            for (int n = 0; n < npcs.length; n++) {
                npcs[n] = null;
            }
        }
        npcs = null;
        portals = null;
        mapText = null;
    }

    /**
     * Selects obj as foundIndex when its type byte equals type and it has script entries; flags
     * are not checked here.
     */
    public static boolean findObjectOfType(int obj, int type) {
        if (getObjectField(obj, 8) == type && getObjectField(obj, 13) != 0) {
            foundIndex = obj;
            return true;
        }
        return false;
    }

    /**
     * Shows or hides the actor or portal of an object and keeps the tile bits in step; objects
     * without one are left alone. Showing sets bit 31 for an NPC, or copies the portal's blocking
     * bit into bit 31, and sets bit 30 when option bit 0 is clear. Hiding clears bit 30 in the
     * same case and clears bit 31 only when no other visible NPC or active portal shares the tile.
     */
    private static void setObjectActive(int obj, boolean active) {
        byte col = getObjectField(obj, 1);
        byte row = getObjectField(obj, 2);
        byte options = getObjectField(obj, 11);
        byte ref;
        if (((ref = getObjectField(obj, 9)) & 0x7f) > 0) {
            if (active) {
                // As in loadMapData, the sign-extended byte makes this a test of bit 7.
                if ((ref & Integer.MIN_VALUE) == 0) {
                    npcs[ref - 1].setVisible(true);
                    TileMap.tileGrid[col + row * TileMap.mapCols] |= Integer.MIN_VALUE;
                } else {
                    portals[((ref & 0x7f) - 1) * 5 + 3] |= 2;
                    TileMap.tileGrid[col + row * TileMap.mapCols] &= Integer.MAX_VALUE;
                    int blocked = portals[((ref & 0x7f) - 1) * 5 + 3] & 1;
                    TileMap.tileGrid[col + row * TileMap.mapCols] |= blocked << 31;
                }
                if ((options & 1) == 0) {
                    TileMap.tileGrid[col + row * TileMap.mapCols] |= 1 << 30;
                }
            } else {
                if ((ref & Integer.MIN_VALUE) == 0) {
                    npcs[ref - 1].setVisible(false);
                } else {
                    portals[((ref & 0x7f) - 1) * 5 + 3] &= ~2;
                }
                if ((options & 1) == 0) {
                    TileMap.tileGrid[col + row * TileMap.mapCols] &= 0xbfffffff;
                }
                if (countNpcsAt(col, row) == 0) {
                    TileMap.tileGrid[col + row * TileMap.mapCols] &= Integer.MAX_VALUE;
                }
            }
        }
    }

    /**
     * stock holds a count at index 0 followed by (id, quantity) pairs, with room for (length - 1)
     * / 2 pairs. Mode 0 adds amount, capped at 99, to an existing pair or appends a new pair, and
     * returns false only when the list is full. Any other mode subtracts: a pair at 0 or below is
     * replaced by the last pair and the tail cleared, so {2, 5,3, 7,1} losing 3 of item 5 becomes
     * {1, 7,1}. Removing an absent item returns false.
     */
    public static boolean updateStock(byte mode, short itemId, int amount, short[] stock) {
        int found = 0;
        boolean changed = false;
        if (mode == 0) {
            for (int pos = 0; pos < stock[0] << 1; pos += 2) {
                if (stock[1 + pos] == itemId) {
                    if ((stock[1 + pos + 1] += amount) > 99) {
                        stock[1 + pos + 1] = 99;
                    }
                    found = 1;
                    changed = true;
                    break;
                }
            }
            if (found == 0) {
                if (stock[0] < (stock.length - 1) / 2) {
                    stock[1 + stock[0] * 2] = itemId;
                    // The new quantity is capped at 99 too.
                    stock[1 + stock[0] * 2 + 1] = (short) (amount > 99 ? 99 : amount);
                    stock[0]++;
                    changed = true;
                } else {
                    changed = false;
                }
            }
        } else {
            for (int pos = 0; pos < stock[0] << 1; pos += 2) {
                if (stock[1 + pos] == itemId) {
                    if ((stock[1 + pos + 1] -= amount) <= 0) {
                        --stock[0];
                        stock[1 + pos] = stock[1 + stock[0] * 2];
                        stock[1 + pos + 1] = stock[1 + stock[0] * 2 + 1];
                        stock[1 + stock[0] * 2] = 0;
                        stock[1 + stock[0] * 2 + 1] = 0;
                    }
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    /**
     * Calls update on each visible NPC whose offsetX and offsetY are both 0; hidden NPCs and empty
     * slots are skipped.
     */
    public static void updateNpcs(long time) {
        if (npcs != null) {
            for (int n = 0; n < npcs.length; n++) {
                if (npcs[n] != null && npcs[n].isVisible() && npcs[n].offsetX == 0 && npcs[n].offsetY == 0) {
                    npcs[n].update(time);
                }
            }
        }
    }
}
