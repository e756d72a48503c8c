/*
 * Drives the game's screens from one set of static fields. setState runs the entry work for a
 * state, update runs once per tick and branches on state, and onKeyPressed/onKeyReleased feed it
 * through px, direction and lastKey. A press sets px only while px is 0, and update clears px and
 * lastKey for most states, so each press is acted on once. New games and loads both end in
 * spawnUnit, which loads a map and places the player, then enter state 0, which pauses before
 * state 1 accepts movement. updateMenu handles state 3, where subSelect chooses the sub-page.
 */
package rpg;

public final class GameController {

    public static int counter; // 프레임 카운터

    /**
     * Current screen state read by update. Change it through setState so the entry work runs; a
     * few branches assign it directly to go back without redoing that work.
     */
    public static int state;

    /**
     * Sub-page of state 3 handled by updateMenu: 0 for the party and equipment slots, 1 for a
     * two-entry choice, 2 for the stock list.
     */
    public static int subSelect = 0;
    /**
     * Raw key value of the latest press. It is zeroed at the end of every update, so checks
     * against -6 and -7 fire on one tick only.
     */
    public static int lastKey;

    public static int px; // 현재 눌린 게임 액션
    /**
     * Direction 0..3 taken from the first directional action pressed in state 1, or -1 when none
     * is held.
     */
    public static int direction = -1;

    /**
     * State before the last setState call. State 10 returns to it on key -7.
     */
    public static int oldState;
    public static int nextState;
    public static int nextSelect;

    /**
     * Switches the state-3 sub-page and resets the list cursor. For the stock list (2), element 0
     * of the chosen stock is its count; a count of 0 starts the cursor at -1, which updateMenu
     * treats as an empty list.
     */
    private static void setSubState(int subState) {
        switch (subState) {
            case 0:
                ScreenPainter.listCursor = 0;
                subSelect = 0;
                break;
            case 1:
                ScreenPainter.listCursor = 0;
                subSelect = 1;
                break;
            case 2:
                if(ScreenPainter.itemType==1)ScreenPainter.listCursor=GameLoader.weaponStock[0]>0?0:-1;
                else ScreenPainter.listCursor=GameLoader.bookStock[0]>0?0:-1;
                subSelect = 2;
                break;
        }
    }

    /**
     * Records the previous state, then runs the entry work for the new one; states without a case
     * only change the number. Several paths call setState(0) from inside case 11, so oldState then
     * holds 11.
     */
    public static void setState(int state) {
        oldState = GameController.state;
        GameController.state = state;
        switch (state) {
            case 0:
                // update counts waitTimer down in state 0 before switching to state 1.
                MapScene.waitTimer = 20;
                counter=0;
            	px = 0x0000;
                break;
            case 1:
                break;
            case 2:
                resetInput();
                MapScene.resetScript();
                break;
            case 3:
                subSelect = 0;
                ScreenPainter.selectedIndex = 1;
                break;
            case 4:
                break;
            case 5:
                // When MapScene.command is 25, the battle is released and the command reset before
                // the map data is dropped.
                if (MapScene.command == 25) {
                    MapScene.command = 0;
                    BattleScene.releaseResources();
                    MapScene.battle = null;
                }
                // Map tiles, tile images and map objects are freed and the collector is run before
                // the menu images load, so both sets are not held at once.
                TileMap.unloadImages();
                TileMap.unloadMap();
                MapScene.clearMap();
                System.gc();
                loadMenuImages();
                ScreenPainter.menuCursor = 0;
                break;
            case 6:
                // Reads byte 0 of both save slots. Confirm in state 6 ignores a slot whose value
                // is below 0.
                ScreenPainter.saveLevels = new int[2];
                ScreenPainter.saveLevels[0] = GameLoader.readSavedByte(0, 0);
                ScreenPainter.saveLevels[1] = GameLoader.readSavedByte(1, 0);
                ScreenPainter.selectedIndex = 0;
                break;
            case 7:
                ScreenPainter.selectedIndex = 0;
                break;
            case 8:
                clearCache();
                // Loading runs in a GameLoader on a new thread. update has no case for 8, so input
                // is ignored until the state changes again.
                new Thread(new GameLoader()).start();
                break;
            case 11:
                // On map 29, when the first byte of record 1 is 2 (episode 2 downloaded from the
                // ending), the game starts on map 13 at tile (2, 13) with difficulty 2 instead of
                // starting or loading normally.
                if (TileMap.currentMap == 29 && GameLoader.readGameRecord(1)[0] == 2) {
                    clearCache();
                    TileMap.loadTileset();
                    GameLoader.difficulty = 2;
                    spawnUnit(13, 2, 13);
                    MapScene.player.play(0, true);
                    MapScene.player.setVisible(true);
                    setState(0);
                } else if (ScreenPainter.menuCursor == 0) {
                    startNewGame();
                } else {
                    loadLevel();
                }
                break;
        }
    }

    /**
     * Loads the slot chosen in state 6. initGame resets the data before loadState fills it from
     * the slot, and the saved map and tile then go to spawnUnit.
     */
    private static void loadLevel() {
        clearCache();
        System.gc();
        TileMap.loadTileset();
        GameLoader.initGame();
        GameLoader.loadState(ScreenPainter.selectedIndex);
        // The low byte of mapId is the map to spawn on.
        spawnUnit(GameLoader.mapId & 0xff, GameLoader.mapX, GameLoader.mapY);
        setState(0);
    }

    /**
     * Replaces the current map with mapId and puts the player at (col, row). The player's cell
     * gets bit 31, the occupied bit that TileMap.processTouch tests and moves with the player;
     * e.g. col 14, row 5 on a 20-column map marks cell 14 + 5 * 20 = 114.
     */
    private static void spawnUnit(int mapId, int col, int row) {
        TileMap.unloadMap();
        MapScene.clearMap();
        TileMap.loadMap(mapId);
        TileMap.applyTileFlags();
        MapScene.player.setTilePosition(col, row);
        int index=col+row*TileMap.mapCols;
        TileMap.tileGrid[index] |= 0x80000000;
        MapScene.player.play(2, true);
        // The player starts hidden unless menuCursor is 1; the map-29 branch of setState shows it
        // afterwards.
        MapScene.player.setVisible(ScreenPainter.menuCursor == 1);
        MapScene.player.encounterSteps = 0;
        TileMap.centerCamera(MapScene.player);
        MapScene.loadMapData(mapId);
        MapScene.loadMapText(mapId);
        MapScene.buildObjects();
    }

    /**
     * Resets the selection, battle count and MapScene tables and sets up the player. It does not
     * change state.
     */
    public static void enterMenu() {
        ScreenPainter.selectedIndex = 1;
        ScreenPainter.actionTarget = 0;
        BattleScene.battleCount = 0;
        MapScene.initTables();
        MapScene.initPlayer(2);
    }

    public static void loadMenuImages() {
        ScreenPainter.tileImage = GameLoader.loadImage("mbg.png");
        ScreenPainter.logoImage = GameLoader.loadImage("cover.png");
        // Set directly rather than through setState, because setState(5) itself calls this method
        // and would recurse.
        GameController.state = 5;
    }

    /**
     * Key value -10 maps to action 0 without asking for a game action. px is taken only while it
     * is 0, so the first held action wins. In state 1, actions 1, 5, 6 and 2 map to directions 0,
     * 3, 2 and 1, and only when no direction is already held.
     */
    public static void onKeyPressed(int keyValue) {
        int action = keyValue != -10 ? GameLet.game.getGameAction(keyValue) : 0;
        lastKey = keyValue;
        if (px == 0) {
            px = action;
            if (state == 1 && direction == -1) {
                switch (action) {
                    case 1:
                        direction = 0;
                        break;
                    case 5:
                        direction = 3;
                        break;
                    case 6:
                        direction = 2;
                        break;
                    case 2:
                        direction = 1;
                        break;
                    default:
                        direction = -1;
                        break;
                }
            }
        }
    }

    /**
     * In state 1 a release clears px only for actions other than 8, 9, 1, 2, 6 and 5. The
     * direction actions are cleared by the block below, and 8 and 9 by the code that handles them.
     */
    public static void onKeyReleased(int keyValue) {
        int action = keyValue != -10 ? GameLet.game.getGameAction(keyValue) : 0;
        if (px == action && state == 1 && px != 8 && px != 9 && px != 1 && px != 2 && px != 6 && px != 5) {
            px = 0;
        }
        // Any release while a direction is held stops movement, even if it is a different key.
        if (state == 1 && direction != -1) {
            direction = -1;
            px = 0;
        }
    }

    public static void loadResources() {
        MapScene.loadImages();
        GameLoader.loadAllData();
    }

    
    /**
     * Begins a new game on map 1 at tile (14, 5).
     */
    private static void startNewGame() {
        clearCache();
        TileMap.loadTileset();
        GameLoader.initGame();
        spawnUnit(1, 0x0e, 5);
        setState(0);
    }

    private static void resetInput() {
        px = 0;
        direction = -1;
    }

    private static void clearCache() {
        ScreenPainter.logoImage = null;
        System.gc();
    }

    /**
     * Runs one tick for the current state. counterValue is passed on to the NPC, script and
     * movement updates, while counter only counts calls.
     */
    public static void update(long counterValue) {
    	counter++;
        switch (state) {
            case 0:
                if (lastKey == -6) {
                    setState(10);
                    px = 0;
                }
                // Post-decrement: with waitTimer set to 20, state 1 begins after 22 updates.
                if (MapScene.waitTimer-- < 0) {
                    setState(1);
                }
                px = 0;
                break;
            case 1:
                // flag records that an event or script took over this tick, which skips the battle
                // check at the end.
                boolean flag = false;
                if (MapScene.findEventObject()) {
                    flag = true;
                    setState(2);
                }
                if (px == 9) {
                    // Action 9 opens the menu (state 3), except on map 29.
                    if (TileMap.currentMap != 29) {
                        setState(3);
                    }
                    px = 0;
                } else if (lastKey == -6) {
                    setState(10);
                    px = 0;
                } else if (lastKey == -7) {
                    // On map 29, key -7 acts only when record 1's first byte is 1: it loads the
                    // stage, sets difficulty 2 and hands over to the loader thread. flag is set in
                    // that case too, blocking the battle check.
                    if (TileMap.currentMap == 29) {
                        byte episode = GameLoader.readGameRecord(1)[0];
                        flag = episode == 1;
                        if (episode == 1) {
                            GameLoader.loadStage();
                            GameLoader.difficulty = 2;
                            setState(8);
                        }
                    }
                    px = 0;
                }
                MapScene.updateNpcs(counterValue);
                // processTouch either moves the player or inspects a tile. A true result sets
                // BattleScene flag 3 to 1 and runs a script in state 2.
                if (TileMap.processTouch(MapScene.player, px, direction, counterValue)) {
                    BattleScene.setFlag(3, 1);
                    flag = true;
                    setState(2);
                }
                TileMap.centerCamera(MapScene.player);
                // A true result from updateSprite starts a battle, but only on a tick with no
                // event. Input is reset first so the held direction is dropped.
                if (!flag && MapScene.updateSprite(MapScene.player)) {
                    resetInput();
                    MapScene.startBattle();
                }
                break;
            case 2:
                if (lastKey == -6) {
                    setState(10);
                    px = 0;
                }
                // While a script runs, a player caught between tiles still finishes the step in
                // the held direction.
                if (!MapScene.player.isAligned() && MapScene.player.animationType == 0) {
                    TileMap.setActorTarget(direction, MapScene.player, counterValue);
                    TileMap.centerCamera(MapScene.player);
                }
                MapScene.updateNpcs(counterValue);
                MapScene.updateScript(counterValue);
                break;
            case 3:
                updateMenu();
                px = 0;
                break;
            case 4:
                if (lastKey == -6) {
                    setState(5);
                } else if (lastKey == -7) {
                    GameLet.shutdown();
                }
                px = 0;
                break;
            case 5:
                if (px == 1) {
                    // The cursor wraps over entries 0..3: action 1 from 0 goes to 3, and action 6
                    // from 3 goes to 0.
                    ScreenPainter.menuCursor = ScreenPainter.menuCursor <= 0 ? 3 : ScreenPainter.menuCursor - 1;
                } else if (px == 6) {
                    ScreenPainter.menuCursor = ScreenPainter.menuCursor >= 3 ? 0 : ScreenPainter.menuCursor + 1;
                } else if (px == 8 || lastKey == -6) {
                	int choice=ScreenPainter.menuCursor;
                	if(choice==0) {
                        // A new game goes straight to startNewGame only when record 1 exists and
                        // its first byte is 1; otherwise the loader thread runs first.
                        if (GameLoader.readGameRecord(1) != null && GameLoader.readGameRecord(1)[0] == 1) {
                          startNewGame();
                        } else {setState(8);}
                	}
                	else if(choice==3) {setState(4);}
                	else if(choice==2) {setState(7);}
                	else if(choice==1) {setState(6);}

                }
                px = 0;
                break;
            case 6:
                if (px == 1 || px == 6) {
                    // There are two save slots, so action 1 or 6 flips selectedIndex between 0 and
                    // 1.
                    ScreenPainter.selectedIndex = ScreenPainter.selectedIndex % 2 == 0 ? 1 : 0;
                } else if (px == 9 || lastKey == -7) {
                    // Assigned directly so setState(5) does not unload the map and reload the menu
                    // images again.
                    state = 5;
                } else if (px == 8 || lastKey == -6) {
                    if (ScreenPainter.saveLevels[ScreenPainter.selectedIndex] > -1) {
                        // A slot loads at once only when its byte 10 matches the first byte of
                        // record 1; otherwise state 8 runs the loader first.
                        if (GameLoader.readGameRecord(1) != null && GameLoader.readGameRecord(1)[0] == GameLoader.readSavedByte(ScreenPainter.selectedIndex, 10)) {
                            loadLevel();
                        } else {
                            setState(8);
                        }
                    }
                }
                px = 0;
                break;
            case 7:
                if (px == 1) {
                    // Pre-decrement, then clamp: 1 becomes 0, and 0 goes to -1 and is clamped back
                    // to 0. With the upper clamp below, the index stays in 0..2.
                    ScreenPainter.selectedIndex = --ScreenPainter.selectedIndex <= 0 ? 0 : ScreenPainter.selectedIndex;
                } else if (px == 6) {
                    ScreenPainter.selectedIndex = ScreenPainter.selectedIndex >= 2 ? 2 : ScreenPainter.selectedIndex + 1;
                } else if (px == 9 || lastKey == -6) {
                    state = 5;
                }
                px = 0;
                break;
            case 9:
                if (lastKey == -6) {
                    setState(8);
                } else if (lastKey == -7) {
                    GameLet.shutdown();
                }
                px = 0;
                break;
            case 10:
                if (lastKey == -6) {
                    setState(5);
                } else if (lastKey == -7) {
                    // Plain assignment returns to the state saved by setState(10) without
                    // rerunning its entry work, so a map or script resumes where it was.
                    state = oldState;
                }
                px = 0;
                break;

        }
        lastKey = 0;
    }

    /**
     * Handles state-3 input for each sub-page. selectedIndex and actionTarget are 1-based member
     * numbers, hence the -1 on every array and stat access. actionTarget 0 means no member is
     * marked.
     */
    private static void updateMenu() {
        int count;
        if (lastKey == -6) {
           setState(10);
        }
        switch (subSelect) {
            case 0:
                // itemType 0 is the party list; 1 and 2 choose which equipment slot the selected
                // member edits.
                if(ScreenPainter.itemType==0)
                {
                    switch (px) {
                        case 1:
                            ScreenPainter.selectedIndex--;
                            if (ScreenPainter.selectedIndex < 1) {
                                ScreenPainter.selectedIndex = GameLoader.partySize;
                            }
                            break;
                        case 6:
                            ScreenPainter.selectedIndex++;
                            if (ScreenPainter.selectedIndex > GameLoader.partySize) {
                                ScreenPainter.selectedIndex = 1;
                            }
                            break;
                        case 8:
                            // The first confirm marks a member, and confirming another swaps the
                            // two in partyMembers: marked 1 and selected 3 exchange entries 0 and
                            // 2. Confirming the marked member again opens sub-page 1.
                            if (ScreenPainter.actionTarget == 0) {
                                ScreenPainter.actionTarget = ScreenPainter.selectedIndex;
                            } else if (ScreenPainter.selectedIndex != ScreenPainter.actionTarget) {
                                int temp = GameLoader.partyMembers[ScreenPainter.actionTarget - 1];
                                GameLoader.partyMembers[ScreenPainter.actionTarget - 1] = GameLoader.partyMembers[ScreenPainter.selectedIndex - 1];
                                GameLoader.partyMembers[ScreenPainter.selectedIndex - 1] = temp;
                                ScreenPainter.actionTarget = 0;
                            } else if (ScreenPainter.selectedIndex == ScreenPainter.actionTarget) {
                                setSubState(1);
                            }
                            break;
                        case 9:
                            // Cancel clears a mark first, and leaves the menu only when nothing is
                            // marked.
                            if (ScreenPainter.actionTarget == 0) {
                                setState(1);
                            } else {
                                ScreenPainter.actionTarget = 0;
                            }
                            break;
                    }
                }
                else{
                switch (px) {
                    case 1:
                        // itemType cycles between 1 and 2 only, wrapping either way.
                        ScreenPainter.itemType--;
                        if (ScreenPainter.itemType < 1) {
                            ScreenPainter.itemType = 2;
                        }
                        break;
                    case 6:
                        ScreenPainter.itemType++;
                        if (ScreenPainter.itemType > 2) {
                            ScreenPainter.itemType = 1;
                        }
                        break;
                    case 8:
                        // Stat 13 holds the id for itemType 1 and stat 17 the id for itemType 2,
                        // with 0 meaning empty. An empty slot opens the stock list; a filled one
                        // is returned to its stock with mode 0, then cleared.
                        int weaponId = GameLoader.getStat(ScreenPainter.selectedIndex - 1, 13);
                        int armorId = GameLoader.getStat(ScreenPainter.selectedIndex - 1, 17);
                        if (ScreenPainter.itemType == 1) {
                            if (weaponId == 0) {
                                setSubState(2);
                            } else {
                                MapScene.updateStock((byte) 0, (short) weaponId, 1, GameLoader.weaponStock);
                                GameLoader.setStat(ScreenPainter.selectedIndex - 1, 13, 0);
                            }
                        } else if (armorId == 0) {
                            setSubState(2);
                        } else {
                            MapScene.updateStock((byte) 0, (short) armorId, 1, GameLoader.bookStock);
                            GameLoader.setStat(ScreenPainter.selectedIndex - 1, 17, 0);
                        }
                        break;
                    case 9:
                        ScreenPainter.itemType=0;
                        break;
                }
                }
                break;
            case 1:
                switch (px) {
                    case 1:
                    case 6:
                        // There are only two entries, so both actions toggle.
                        ScreenPainter.listCursor = ScreenPainter.listCursor == 0 ? 1 : 0;
                        break;
                    case 8:
                        if (ScreenPainter.listCursor == 0) {
                            ScreenPainter.itemType = 1;
                            setSubState(0);
                        } else if (ScreenPainter.listCursor == 1) {
                            // Entry 1 toggles stat 18. A 0 becomes 0xb only if isPartyStillAlive,
                            // otherwise it stays 0; any other value goes back to 0.
                            if (GameLoader.getStat(ScreenPainter.selectedIndex - 1, 18) == 0) {
                                GameLoader.setStat(ScreenPainter.selectedIndex - 1, 18, GameLoader.isPartyStillAlive() ? 0xb : 0);
                            } else {
                                GameLoader.setStat(ScreenPainter.selectedIndex - 1, 18, 0);
                            }
                            setSubState(0);
                        }
                        break;
                    case 9:
                        setSubState(0);
                        break;
                }
                break;
            case 2:
                switch (px) {
                    case 1:
                        // listCursor is -1 when the list is empty; in that case navigation and
                        // confirm do nothing.
                        if (ScreenPainter.listCursor != -1) {
                            ScreenPainter.listCursor--;
                            if (ScreenPainter.listCursor < 0) {
                                // Stock arrays hold the count at element 0 and pairs from element
                                // 1 onward. Moving before the first entry wraps to count - 1.
                                count = ScreenPainter.itemType == 1 ? GameLoader.weaponStock[0] : GameLoader.bookStock[0];
                                ScreenPainter.listCursor = count - 1;
                            }
                        }
                        break;
                    case 6:
                        if (ScreenPainter.listCursor != -1) {
                            ScreenPainter.listCursor++;
                            count = ScreenPainter.itemType == 1 ? GameLoader.weaponStock[0] : GameLoader.bookStock[0];
                            if (ScreenPainter.listCursor > count - 1) {
                                ScreenPainter.listCursor = 0;
                            }
                        }
                        break;
                    case 8:
                        if (ScreenPainter.listCursor != -1) {
                            if (ScreenPainter.itemType == 1) {
                                // The id of entry n is at 1 + n * 2, so cursor 2 reads element 5.
                                // That id is equipped, then taken from the same stock with mode 1.
                                GameLoader.setStat(ScreenPainter.selectedIndex - 1, 13, GameLoader.weaponStock[1 + ScreenPainter.listCursor * 2]);
                                MapScene.updateStock((byte) 1, GameLoader.weaponStock[1 + ScreenPainter.listCursor * 2], 1, GameLoader.weaponStock);
                            } else if (ScreenPainter.itemType == 2) {
                                GameLoader.setStat(ScreenPainter.selectedIndex - 1, 17, GameLoader.bookStock[1 + ScreenPainter.listCursor * 2]);
                                MapScene.updateStock((byte) 1, GameLoader.bookStock[1 + ScreenPainter.listCursor * 2], 1, GameLoader.bookStock);
                            }
                            setSubState(0);
                        }
                        break;
                    case 9:
                        setSubState(0);
                        break;
                }
                break;
        }
        // px is cleared so that one press moves the cursor only once.
        px = 0;
    }

}
