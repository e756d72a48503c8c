/*
 * Runs a turn-based battle: up to three party members in partySlots 0..2 face up to three enemies
 * in slots 6..8, and the entry three past each fighter holds a shield value. Each round, handleKey
 * and handleSelection take one command for every able front member while advanceRecord walks the
 * front row. startTurn then appends the enemy choices, shuffles all records and hands them to the
 * state machine in tickState. enterState and tickState take each record through preparation,
 * animation, damage display and applyActions, then check for victory, defeat or a new round.
 * animate runs one state tick per call and paint draws from the same static state; loadImages,
 * loadStage and startBattle must run in that order.
 */
package rpg;

import com.pellevel.game.AnimatedSprite;
import com.pellevel.game.EventListener;
import com.pellevel.game.GameCanvas;
import com.pellevel.game.SpriteGroup;
import com.pellevel.game.TileSet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements EventListener {
    /**
     * Bits of this byte disable command tabs: getFlag(menuIndex) must be 0 for handleKey to accept
     * a tab, and drawTabs draws set bits in another colour. advanceRecord rewrites bits 1 and 2
     * for each actor.
     */
    public static byte flags;
    /**
     * Outcome read outside this class: 1 when the reward list finishes scrolling, 2 on defeat, 3
     * on a successful escape, and back to 0 in releaseResources.
     */
    public static int phase;
    /**
     * Pairs of ints (kind, value) built by buildRewards: kind 0 is gold, 1 a weapon drop, 2 a book
     * drop, 3 a member who gained a level. drawRewards reads it two ints at a time.
     */
    private static int[] rewardList;
    /**
     * Party index of the member leaving during a swap; finishMove looks up its slot to hand it to
     * the incoming member.
     */
    private static int pendingSlot;
    /**
     * Markers that drawPartyUnits paints over shield slots 3..5 and 9..11 respectively.
     */
    private static AnimatedSprite frontRowSprite;
    private static AnimatedSprite backRowSprite;
    public static boolean active = false;
    /**
     * Current step: 1 command input, 10 action start, 21 acting, 22 target marker, 20 damage
     * numbers, 24 applying, 11 next record, 23 dispatch, 12 rewards.
     */
    private static int state;
    /**
     * Enemy ids for the stage's three enemy positions, where 0 leaves a position empty;
     * placeEnemySprites uses it to map positions to compacted enemy indexes.
     */
    private static byte[] teamIds;
    /**
     * Only its length of 3 is read, as the number of front slots advanceRecord steps through.
     */
    private static byte[] rosterIds;
    /**
     * Incremented each time a command round starts through enterState(1).
     */
    public static int battleCount;
    // six ints per record: actor, side, kind, skill, target, target side
    private static int[] actionRecords;
    /**
     * Child 0 is the target marker played in state 22. Child 1 is the looping status marker drawn
     * over fighters with a countdown status.
     */
    private static SpriteGroup leftPanel;
    /**
     * One sprite per loaded enemy with a nonzero sprite index, indexed like unitStats.
     */
    private static SpriteGroup enemyPanel;
    /**
     * One sprite per party member, indexed by party index, so currentSprite and unitSpriteAt take
     * party indexes, not slots.
     */
    private static SpriteGroup unitPanel;
    /**
     * Child 0 is the projectile aimed at the enemy side and child 1 the one aimed at the party;
     * animate updates them only while uiFlags bit 0x200 is set.
     */
    private static SpriteGroup rightPanel;
    /**
     * Index of the record being filled in state 1 or run in later states; enterState(1) starts it
     * at -1 so the first advanceRecord makes it 0.
     */
    private static int recordIndex;
    /**
     * Enemy index under the target cursor; -1 before a search so moveSelection(6) begins at enemy
     * 0.
     */
    private static int selected = -1;
    /**
     * Bits shared by the state handlers, handleEvent and paint: 1 menu input, 2 target picking, 4
     * slot cursor drawn, 8 action in progress, 0x10 target marker running, 0x200 projectile
     * flying, 0x400 skill wind-up, 0x800 fleeing, 0x1000 swap running, 0x2000 skill banner
     * showing.
     */
    private static int uiFlags;
    /**
     * Front slot of the member choosing a command in state 1. During a swap beginSwap reuses it
     * for the incoming member's party index, and enterState(1) resets it.
     */
    private static int slotCursor = -1;
    /**
     * Frames per animation for each sprite index, one row per sprite; createSprite sums the rows
     * before its index to find where that sprite's frames begin.
     */
    private final int[][] frameCounts = {{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1},
            {1, 1}, {1, 1}, {1, 1, 1}, {2}, {2}, {2}, {2}, {1}, {1}};
    /**
     * Twelve entries: 0..2 party indexes, 3..5 party shield values, 6..8 enemy indexes, 9..11
     * enemy shield values. -1 marks an empty entry, and fighter slot s pairs with shield entry s +
     * 3.
     */
    private static int[] partySlots;
    private static Image spriteSheet;
    private static Image background;
    /**
     * Last key stored by setKey during state 1; tickState clears it after each tick, so one press
     * acts once.
     */
    private static int keyCode;
    /**
     * Highlighted command tab, kept within 0..3.
     */
    private static int menuIndex;
    /**
     * Counts ticks; state 12 uses it to pace reward scrolling.
     */
    private static int tick;
    /**
     * Ticks since a skill banner appeared; updateActionPhase ends the banner once it passes 8, and
     * drawBannerLabel widens its clip with it.
     */
    private static int timer;
    /**
     * Seventeen shorts per loaded enemy. Fields read here: 0 name index, 1 experience, 2 health, 3
     * skill power, 4 attack power, 5 defense, 8 gold, 9 drop kind, 10 drop id, 11 drop chance
     * percent, 12 sprite index, 13 skill id, 14 skill uses left, 15 starting health, 16 status (0
     * ready, 1..9 countdown, 10 defeated).
     */
    public static short[] unitStats;
    /**
     * Projectile trail patterns picked by byte 3 of the skill's tactics entry; each row is x,y
     * pairs and every row starts with 0,0.
     */
    private final int[][] drawOffsets = {{0, 0, -10, 0, -20, 0, -30, 0, -40, 0, -50, 0, -60, 0, -70, 0, -80, 0, -75, 10, -75, -10, -100, 0},
        {0, 0, -10, 10, -20, 0, -30, -10, -40, 0, -50, 10, -60, 0, -70, -10, -80, 0, -90, 10, -100, 0},
        {0, 0, -20, 5, -20, -5, -30, 5, -30, -5, -40, 5, -40, -5, -50, 5, -50, -5, -60, 5, -60, -5, -70, 5, -70, -5, -80, 5, -80, -5, -90, 0, -100, 0, -25, 20, -25, -20},
        {0, 0, 0, -40, -10, -40, -5, -30, -15, -30, 0, -20, -10, -20, -5, -10, -15, -10, -10, 0, -5, 10, -15, 10, 0, 20, -10, 20, -5, 30, -15, 30, 0, 40, -10, 40},
        {0, 0, 0, 40, 0, -40, -40, 40, -40, -40, -80, 40, -80, -40, -80, 0, -30, 0, -40, 0, -50, 0, -30, 10, -40, 10, -50, 10, -30, -10, -40, -10, -50, -10},
        {0, 0, -10, 0, -20, 0, -30, 0, -40, 0, -50, 0, -60, 0, -30, 20, -30, 30, -30, 40, -30, -20, -30, -30, -30, -40, -10, -20, -10, 20, -50, -20, -50, 20}};
    // five ints per entry: target, side, marker, change, effect
    private static int[] actions;
    /**
     * Shared coordinates: the projectile start point and the swap target x. In state 20 anchorY
     * also holds the 0 to -8 rise of the damage numbers.
     */
    private static int anchorX;
    private static int anchorY;

    private static int getFlag(int bit) {
        return flags >> bit & 1;
    }

    /**
     * Must run before loadStage, because createSprite builds each TileSet from spriteSheet.
     */
    public static void loadImages() {
        spriteSheet = GameLoader.loadImage("ani.png");
        background = GameLoader.loadImage("bbg.png");
    }

    /**
     * An actor may act only when its status is 0, stat 18 for the party and field 16 for enemies.
     * A countdown of 1..9 or a defeat value of 10 makes enterState(10) go straight to state 11.
     */
    private static boolean isReady() {
        int unit = actionRecords[recordIndex * 6 + 0];
        if (1 == actionRecords[recordIndex * 6 + 1]) {
            if (GameLoader.getStat(unit, 18) != 10 && GameLoader.getStat(unit, 18) == 0) {
                return true;
            }
            return false;
        }
        if (unitStats[unit * 17 + 16] != 10 && unitStats[unit * 17 + 16] == 0) {
            return true;
        }
        return false;
    }

    private static final boolean isPlayerSide() {
        if (actionRecords[recordIndex * 6 + 1] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Field 1 picks the panel and field 0 indexes into it: a party index for unitPanel or an enemy
     * index for enemyPanel.
     */
    private static final AnimatedSprite currentSprite() {
        int unit = actionRecords[recordIndex * 6 + 0];
        return actionRecords[recordIndex * 6 + 1] == 1 ? (AnimatedSprite) unitPanel.getChild(unit) : (AnimatedSprite) enemyPanel.getChild(unit);
    }

    /**
     * Collects occupied ids in slot order, from slots 0..2 for the party or 6..8 for enemies.
     * Example: enemy slots holding -1, 0, 1 give {0, 1}; an empty side gives a zero-length array.
     */
    private static int[] getSlotIds(boolean playerSide) {
        int[] fighters = new int[3];
        int count = 0;
        int start = playerSide ? 0 : 6, end = playerSide ? 2 : 8;
        for (int i = start; i <= end; i++) if (partySlots[i] != -1) {
            fighters[count++] = partySlots[i];
        }
        int[] out;
        if (count > 0) {out = new int[count]; System.arraycopy(fighters, 0, out, 0, count);}
        else out = new int[0];
        return out;
    }

    /**
     * Side 1 is a party target, whose defense is stat 24 plus item bonus 4; side 0 reads enemy
     * field 5. Example: amount 60 against defense 25 gives (60 - 5) / 5 = 11. A defense high
     * enough to push the result below 1 still yields 1.
     */
    private static int calcDamage(int amount, int target, int side) {
        int defense = 0;
        if (side == 1) defense = GameLoader.getStat(target, 24) + GameLoader.getItemBonus(target, 4);
        else if (side == 0) defense = unitStats[target * 17 + 5];
        return Math.max((amount - (defense / 5)) / 5, 1);
    }

    /**
     * Searches only the fighter slots of one side, so shield entries are never matched; returns -1
     * when the unit is not placed.
     */
    private static int findSlot(int unit, boolean playerSide) {
        int start = playerSide ? 0 : 6, end = playerSide ? 2 : 8;
        for (int i = start; i <= end; i++) if (unit == partySlots[i]) return i;
        return -1;
    }

    private static int calcDamageFromSlot(int amount, int target, int side) {
        // Used when the target has something in its +3 slot. That slot's value plus 3, scaled by
        // battleTable[2] / 5, takes the place of the defense. Example: slot value 7 with
        // battleTable[2] equal to 10 gives (amount - 20) / 5, and the result is never below 1.
        return Math.max((amount - (partySlots[findSlot(target, side == 1)] + 3) * GameLoader.battleTable[2] / 5) / 5, 1);
    }

    /**
     * Redraws until the drawn party slot is occupied, so at least one front member must be present
     * for this to return.
     */
    private static int pickRandomSlot() {
        int slot;
        while (true) {
            slot = GameCanvas.randomInt(0, 3);
            if (partySlots[slot] != -1) {
                break;
            }
        }
        return partySlots[slot];
    }

    /**
     * Direction 1 scans downward from selected and 6 scans upward, stopping at the first index
     * isValidTarget accepts. If none is found, selected is restored and returned unchanged.
     * Example: selected -1, enemy 0 defeated, enemy 1 alive: direction 6 rejects 0 and returns 1.
     */
    private static int moveSelection(int direction) {
        int old = selected;
        if (direction == 1) {
            do {
                if (isValidTarget(--selected)) return selected;
            } while (selected >= 0);
            selected = old;
        }
        else if (direction == 6) {
            do {
                if (isValidTarget(++selected)) return selected;
            } while (selected < unitStats.length / 17);
            selected = old;
        }
        return selected;
    }

    /**
     * Moves to the next front member able to act and bumps recordIndex so each command gets its
     * own record. When no member remains, recordIndex is bumped once more so it equals the number
     * of party records, menu input closes, and startTurn queues the enemies. Example: members in
     * slots 0 and 1 only leave recordIndex at 2 before enemy records are written.
     */
    private static void advanceRecord() {
        if (slotCursor == rosterIds.length - 1) {
            recordIndex++;
            uiFlags &= ~1;
            startTurn();
            return;
        }
        do {
            // The loop increments slotCursor before checking it against the roster, so the shield
            // values from slot 3 on are never read as units.
            if (++slotCursor < rosterIds.length && isValidUnit(partySlots[slotCursor])) {
                recordIndex++;
                menuIndex = 0;
                // Tab flag bit 2 is set when findNextIdle finds no one after nextSelect. Tabs
                // with a set bit are greyed out and ignored by handleKey.
                if (GameLoader.findNextIdle(GameController.nextSelect) == -1) setFlag(2, 1);
                else setFlag(2, 0);
                // Tab flag bit 1 is cleared only when stats 22 and 17 are nonzero and troops
                // are positive. Otherwise it is set and that tab is disabled.
                if (GameLoader.getStat(partySlots[slotCursor], 22) > 0 && GameLoader.getStat(partySlots[slotCursor], 17) != 0 && GameLoader.troops > 0) {
                    setFlag(1, 0);
                    return;
                }
                setFlag(1, 1);
                return;
            }
        } while (slotCursor < rosterIds.length);
        // The loop exits with slotCursor at 3; stepping back returns it to the last front slot.
        slotCursor--;
        recordIndex++;
        uiFlags &= ~1;
        startTurn();
    }

    /**
     * 0 loops the first animation, 1 and 2 play once, and 8 hides the sprite; other values do
     * nothing.
     */
    private static void setSpriteState(AnimatedSprite sprite, int newState) {
        switch (newState) {
            case 0:
                sprite.play(newState, true);
                break;
            case 1:
            case 2:
                sprite.play(newState, false);
                break;
            case 8:
                sprite.setVisible(false);
                break;
        }
    }

    /**
     * Accepts an in-range enemy index whose health field is nonzero and whose status is below 10.
     */
    private static boolean isValidTarget(int unit) {
        return unit >= 0 && unit < unitStats.length / 17 && unitStats[unit * 17 + 2] != 0 && unitStats[unit * 17 + 16] < 10;
    }

    /**
     * Swaps record i with a random record r for every i, using b as a six-int buffer; drawing r
     * equal to i leaves that record in place.
     */
    private static final void shuffleRecords() {
        int b[] = new int[6];
        for (int i = 0; i < actionRecords.length / 6; i++) {
            int r = GameCanvas.randomInt(0, actionRecords.length / 6 - 1 + 1);
            System.arraycopy(actionRecords, r * 6, b, 0, 6);
            System.arraycopy(actionRecords, i * 6, actionRecords, r * 6, 6);
            System.arraycopy(b, 0, actionRecords, i * 6, 6);
        }
    }

    /**
     * Confirm key 8 on an enabled tab writes actor and side into the current record, then its
     * kind: 0 attack and 1 skill may open target picking, while 2 swap and 3 flee move on to the
     * next member at once. Keys 2 and 5 step the tab left and right.
     */
    private static void handleKey() {
        if (keyCode == 8 && getFlag(menuIndex) == 0) {
            actionRecords[recordIndex * 6 + 0] = partySlots[slotCursor];
            actionRecords[recordIndex * 6 + 1] = 1;
            switch (menuIndex) {
                case 0:
                    selectNextEnemy();
                    menuIndex = 0;
                    actionRecords[recordIndex * 6 + 2] = 0;
                    break;
                case 1:
                    int skill = GameLoader.getStat(partySlots[slotCursor], 17);
                    menuIndex = 0;
                    actionRecords[recordIndex * 6 + 1] = 1;
                    actionRecords[recordIndex * 6 + 2] = 1;
                    actionRecords[recordIndex * 6 + 3] = skill;
                    // A skill whose tactics range is 0 needs a single enemy picked first. Any
                    // other range goes straight to the next actor.
                    if (GameLoader.tactics[skill * 4 + 1] == 0) selectNextEnemy();
                    else advanceRecord();
                    break;
                case 2:
                    // nextSelect moves on only when findNextIdle returns a reserve. The record is
                    // kind 2 either way, and enterState(21) checks findNextIdle again, skipping
                    // the swap when it returns -1.
                    if (GameLoader.findNextIdle(GameController.nextSelect) != -1) {GameController.nextSelect++;}
                    actionRecords[recordIndex * 6 + 2] = 2;
                    advanceRecord();
                    break;
                case 3:
                    actionRecords[recordIndex * 6 + 2] = 3;
                    advanceRecord();
                    break;
            }
        }
        else if (keyCode == 2) {
            // Pre-decrement then clamp, so at tab 0 this stays 0.
            menuIndex = --menuIndex < 0 ? 0 : menuIndex;
        }
        else if (keyCode == 5) {
            menuIndex = ++menuIndex > 3 ? 3 : menuIndex;
        }
    }

    /**
     * Appends one record per enemy not defeated, starting at recordIndex, with the party as target
     * side. The skill chance grows as health falls: 100 - health * 100 / starting health. Example:
     * 30 of 120 health gives 75, so a draw below 75 uses skill field 13 and spends one use from
     * field 14. At full health the threshold is 0.
     */
    private static final void queueEnemyTurns() {
        // skill is not reset inside the loop, so an enemy with kind 0 can still carry the previous
        // enemy's skill in field 3. Only field 2 decides whether it is used.
        short skill = -1;
        for (int i = 0; i < unitStats.length / 17; i++) {
            if (unitStats[i * 17 + 16] == 10) continue;
            // Field 15 takes the current health the first time an enemy is queued and becomes the
            // base of the skill chance below.
            if (unitStats[i * 17 + 15] == 0) unitStats[i * 17 + 15] = unitStats[i * 17 + 2];
            int kind = 0;
            if (unitStats[i * 17 + 13] != 0 && unitStats[i * 17 + 14] > 0) {
                if (GameCanvas.randomInt(0, 101) < 100 - unitStats[i * 17 + 2] * 100 / unitStats[i * 17 + 15] && unitStats[i * 17 + 14] > 0) {
                    kind = 1;
                    skill = unitStats[i * 17 + 13];
                    unitStats[i * 17 + 14]--;
                }
            }
            // Field 4 stays unwritten for enemies, because prepareActions picks a random party
            // target for them.
            actionRecords[recordIndex * 6 + 0] = i;
            actionRecords[recordIndex * 6 + 1] = 0;
            actionRecords[recordIndex * 6 + 2] = kind;
            actionRecords[recordIndex * 6 + 3] = skill;
            actionRecords[recordIndex * 6 + 5] = 1;
            recordIndex++;
        }
    }

    private static void startTurn() {
        queueEnemyTurns();
        // Members who could not act wrote no record, so only the recordIndex records written are
        // kept; zero-filled ones would run as attacks by enemy 0 on itself.
        int[] written = new int[recordIndex * 6];
        System.arraycopy(actionRecords, 0, written, 0, written.length);
        actionRecords = written;
        shuffleRecords();
        recordIndex = 0;
        enterState(23);
    }

    /**
     * Event 9 from any sprite clears the bit the current state is waiting on: 0x400 in state 10,
     * bit 8 in state 21 unless a swap is running, and 0x10 in state 22. Always returns 1.
     */
    public final int handleEvent(int event, int arg) {
        if (event == 9) switch (state) {
            case 10:
                uiFlags &= ~0x400;
                break;
            case 21:
                if ((uiFlags & 0x1000) == 0) uiFlags &= ~8;
                break;
            case 22:
                uiFlags &= ~0x10;
                break;
            default: {}
        }
        return 1;
    }

    /**
     * Tiles the background in 16-pixel steps from y 44 down across the 128-pixel width; anchor 20
     * is TOP | LEFT.
     */
    private static final void drawBackground(Graphics g) {
        for (int i = 44; i < 128; i += 16) {
            for (int h = 0; h < 128; h += 16) {
                g.drawImage(background, h, i, 20);
            }
        }

    }

    /**
     * Each branch sets up one state. Several branches divert to state 11 when the record cannot
     * run, and nextRecord then moves past it.
     */
    private static void enterState(int newState) {
        if (newState == 1) {
            resetRecords();
            battleCount++;
            recordIndex = -1;
            slotCursor = -1;
            GameController.nextSelect = ScreenPainter.selectedIndex;
            state = 1;
            uiFlags |= 1;
            uiFlags |= 4;
            // Runs last: when no front member can act it starts the turn at once (state 23).
            advanceRecord();
        }
        else if (newState == 23) {
            state = 23;
        }
        else if (newState == 10) {
            if (!isReady()) {enterState(11); return;}
            prepareActions();
            // A skill plays animation 2 once and waits on 0x400 until handleEvent clears it. Other
            // kinds leave 0x400 clear, so state 21 begins on the next tick.
            if (actionRecords[recordIndex * 6 + 2] == 1) {setSpriteState(currentSprite(), 2); uiFlags |= 0x400;}
            state = 10;
        }
        else if (newState == 21) {
            // For a skill, bit 0x2000 and a zeroed timer start the banner reveal.
            // startMoveAnimation returns false for own-side ranges after writing their effect at
            // once, so that record ends in state 11 with no damage step.
            if (actionRecords[recordIndex * 6 + 2] == 1) {
                int skill;
                if (isPlayerSide()) skill = GameLoader.getStat(actionRecords[recordIndex * 6 + 0], 17);
                else {
                    // selected is reused here to hold the enemy actor's index.
                    selected = actionRecords[recordIndex * 6 + 0];
                    skill = unitStats[selected * 17 + 13];
                }
                if (!startMoveAnimation(skill, actions[0], actionRecords[recordIndex * 6 + 5] == 1)) {enterState(11); return;}
                uiFlags |= 0x2000;
                timer = 0;
            }
            else if (3 == actionRecords[recordIndex * 6 + 2]) {
                currentSprite().offsetX = 4;
                uiFlags |= 0x800;
            }
            else if (2 == actionRecords[recordIndex * 6 + 2]) {
                // A swap is skipped when no reserve is left.
                if (GameLoader.findNextIdle(ScreenPainter.selectedIndex) == -1) {enterState(11); return;}
                beginSwap(actionRecords[recordIndex * 6 + 0]);
            }
            else setSpriteState(currentSprite(), 1);
            uiFlags |= 8;
            state = 21;
        }
        else if (newState == 22) {
            // The target marker, leftPanel child 0, plays until event 9 clears 0x10.
            setSpriteState(currentSprite(), 0);
            setSpriteAnimation(11);
            uiFlags |= 0x10;
            state = 22;
        }
        else if (newState == 20) {
            // tickCountdown lowers anchorY from 0 to -8 to lift the damage numbers.
            anchorY = 0;
            uiFlags |= 0x80;
            state = 20;
        }
        else if (newState == 24) {
            // Damage and statuses land only here, after the numbers have been shown.
            applyActions();
            state = 24;
        }
        else if (newState == 11) {
            state = 11;
        }
        else if (newState == 12) {
            // Clearing uiFlags stops leftover action bits from affecting paint during rewards, and
            // tick restarts at 1 to pace the scroll.
            uiFlags = 0;
            buildRewards();
            MapScene.textScroll = 0;
            tick = 1;
            state = 12;
        }
        else if (newState == 13) {
            uiFlags = 0;
            phase = 2;
        }
        else if (newState == 14) {
            // Escape resets party statuses through updateStatuses before phase 3 is set.
            updateStatuses();
            uiFlags = 0;
            phase = 3;
        }
    }

    /**
     * Checks the running sub-action in priority order: flee, swap, skill banner, then projectile
     * or attack completion. When bit 8 is clear the record moves to state 22.
     */
    private static void updateActionPhase() {
        if ((uiFlags & 0x800) != 0) {
            if (currentSprite().getX() > 128) {
                // A member who has run past x 128 escapes on a draw below 80; otherwise it goes
                // back to its slot and the record ends.
                if (GameCanvas.randomInt(0, 101) < 80) {enterState(14);}
                else {placeSprite(currentSprite(), findSlot(actionRecords[recordIndex * 6 + 0], isPlayerSide())); enterState(11);}
                uiFlags &= ~0x800;
            }
        }
        else if ((uiFlags & 0x1000) != 0) {finishMove();}
        else if ((uiFlags & 0x2000) != 0 && ++timer > 8) {uiFlags &= ~0x2000; uiFlags |= 0x200;}
        else {
            // The flight ends once hasExited sees the projectile past the far edge; clearing bit 8
            // then sends the record to state 22.
            if ((uiFlags & 0x200) != 0 && hasExited()) {
                uiFlags &= ~0x200;
                uiFlags &= ~8;
            }
            if ((uiFlags & 8) == 0) {
                enterState(22);
            }
        }
    }

    /**
     * Once handleEvent clears 0x10, hides the target marker and moves to the damage-number state
     * 20.
     */
    private static void updateMenu() {
        if ((uiFlags & 0x10) == 0) {
            AnimatedSprite sprite = (AnimatedSprite) leftPanel.getChild(0);
            sprite.pause(); sprite.setVisible(false);
            enterState(20);
        }

    }

    /**
     * Called once per animate; tick rises first, so state 12 sees a fresh count.
     */
    private static void tickState() {
        tick++;
        switch (state) {
            case 1:
                if ((uiFlags & 2) != 0)
                    handleSelection();
                else if ((uiFlags & 1) != 0)
                    handleKey();
                keyCode = 0;
                break;
            case 10:
                if ((uiFlags & 0x400) == 0) {
                    setSpriteState(currentSprite(), 0);
                    enterState(21);
                }
                break;
            case 11:
                nextRecord();
                break;
            case 12:
                // Rewards scroll on two of every ten ticks while more than three ints exist and
                // textScroll is below length - 6; then phase becomes 1 and rewardList is dropped.
                // Example: five rows are ten ints, so textScroll climbs to 4, a 32-pixel shift in
                // drawRewards.
                if (tick % 10 == 0 || tick % 10 == 9) {
                    if (rewardList.length > 3 && MapScene.textScroll < rewardList.length - 6) {MapScene.textScroll++;}
                    else {
                        phase = 1;
                        state = 11;
                        rewardList = null;
                    }
                }
                break;
            case 20:
                tickCountdown();
                break;
            case 21:
                updateActionPhase();
                break;
            case 22:
                updateMenu();
                break;
            case 23:
                // Victory is checked before defeat, so a state with both sides empty counts as a
                // win.
                if (isAllEnemiesDead()) {
                    enterState(12);
                    break;
                } else if (isPartyEmpty()) {
                    enterState(13);
                    break;
                }
                // With every record run, countdown statuses drop and a new command round starts;
                // otherwise the next record begins.
                if (recordIndex >= (actionRecords.length / 6)) {
                    decayCooldowns();
                    enterState(1);
                }
                else enterState(10);
                break;
            case 24:
                // A fall during applyActions may have started a swap; this state waits until
                // finishMove completes it.
                if ((uiFlags & 0x1000) != 0) {
                    finishMove();
                    break;
                } else {
                    enterState(11);
                    break;
                }
        }
    }

    /**
     * Countdown statuses 1..9 on both sides drop by one at each round's end, so a status of 3
     * reaches 0 after three round ends. The defeat value 10 is left alone.
     */
    private static void decayCooldowns() {
        for (int i = 0; i <= 2; i++) {
            if (partySlots[i] != -1 && GameLoader.getStat(partySlots[i], 18) >= 1 && GameLoader.getStat(partySlots[i], 18) < 10) {
                GameLoader.setStat(partySlots[i], 18, GameLoader.getStat(partySlots[i], 18) - 1);}
        }
        for (int i = 6; i <= 8; i++) {
            if (partySlots[i] != -1 && unitStats[partySlots[i] * 17 + 16] >= 1 && unitStats[partySlots[i] * 17 + 16] < 10) {
                unitStats[partySlots[i] * 17 + 16] = (short) (unitStats[partySlots[i] * 17 + 16] - 1);}
        }
    }

    /**
     * Keys 1 and 6 move the cursor and 8 confirms. The record then gets target side 0 and the
     * selected enemy, and advanceRecord moves to the next member; other keys do nothing.
     */
    private static void handleSelection() {
        if (keyCode != 1 && keyCode != 6) {
            if (keyCode == 8) {
                actionRecords[recordIndex * 6 + 5] = 0;
                actionRecords[recordIndex * 6 + 4] = selected;
                uiFlags &= ~2;
                advanceRecord();
            }
            return;
        }
        moveSelection(keyCode);
    }

    private static void nextRecord() {
        recordIndex++;
        enterState(23);
    }

    /**
     * Revives each fallen party member, status 10, with stat 21 at 1, and clears countdown
     * statuses. Status is read before being rewritten, so a revived member does not also match the
     * second check.
     */
    private static void updateStatuses() {
        for (int i = 0; i < GameLoader.partySize; i++) {
            int status;
            if ((status = GameLoader.getStat(i, 18)) == 10) {GameLoader.setStat(i, 21, 1); GameLoader.setStat(i, 18, 0);}
            if (status >= 1 && status < 10) GameLoader.setStat(i, 18, 0);
        }
    }


    /**
     * Resetting selected to -1 makes the search start from enemy 0 before target picking turns on.
     */
    private static void selectNextEnemy() {
        selected = -1;
        moveSelection(6);
        uiFlags |= 2;
    }

    /**
     * Builds actions, five ints per hit, for the current record. Kind 0 makes one hit; kind 1
     * reads the skill's range byte: 0 one foe, 1 every foe, 2 one unit of the actor's side, 3
     * every unit of that side. Damage is stored as a negative change, and the marker field is 11
     * for hits drawTargets marks. Other kinds leave actions as it was.
     */
    private static final void prepareActions() {
        switch (actionRecords[recordIndex * 6 + 2]) {
            case 0:
                int unit = actionRecords[recordIndex * 6 + 0];
                int side = actionRecords[recordIndex * 6 + 5];
                actions = new int[5];
                if (side == 1) {
                    // Side 1 means the party is the target, so the attacker is an enemy and hits a
                    // random front member. A party attacker uses its chosen enemy, or the first
                    // living one if that enemy has been defeated.
                    actions[0] = pickRandomSlot();
                } else {
                    actions[0] = actionRecords[recordIndex * 6 + 4];
                    if (unitStats[actions[0] * 17 + 16] == 10) {selected = -1; actions[0] = moveSelection(6);}
                }
                actions[2] = 11;
                actions[1] = side;
                int power;
                // On a draw below 5 the attack misses: change 0 with effect 1, which drawTargets
                // skips and which applyActions only reads for skills.
                if (GameCanvas.randomInt(0, 101) < 5) {
                    actions[4] = 1;
                    actions[3] = 0;
                    return;
                }
                // The attacker stands opposite the target: an enemy attacker uses field 4, a party
                // attacker stat 23 plus item bonus 3.
                if (side == 1) power = unitStats[unit * 17 + 4];
                else power = GameLoader.getStat(unit, 23) + GameLoader.getItemBonus(unit, 3);
                // A target with a shield value has its damage worked out from that shield instead
                // of its own defense.
                if (hasUnitInSlot(actions[0], actions[1] == 1)) actions[3] = -calcDamageFromSlot(power, actions[0], actions[1]);
                else actions[3] = -calcDamage(power, actions[0], actions[1]);
                actions[4] = 0;
                actions[2] = 11;
                break;
            case 1:
                int actor = actionRecords[recordIndex * 6 + 0];
                int actorSide = actionRecords[recordIndex * 6 + 1];
                int skill = actionRecords[recordIndex * 6 + 3];
                int skillPower;
                byte level;
                if (1 == actorSide) {
                    // Party skill power is clampToLimit of the actor times battleTable[1]; enemy
                    // skill power is field 3. Byte 2 of the actor's skill entry gives the effect
                    // level.
                    skillPower = GameLoader.clampToLimit(actor) * GameLoader.battleTable[1];
                    level = GameLoader.tactics[GameLoader.getStat(actor, 17) * 4 + 2];
                }
                else {
                    skillPower = unitStats[actor * 17 + 3];
                    level = GameLoader.tactics[unitStats[actor * 17 + 13] * 4 + 2];
                }
                if (1 == GameLoader.tactics[skill * 4 + 1] || 0 == GameLoader.tactics[skill * 4 + 1]) {
                    int count;
                    // Offensive ranges rewrite field 5 to the opposite side, which enterState(21)
                    // reads to aim the projectile.
                    actionRecords[recordIndex * 6 + 5] = (actorSide == 1) ? 0 : 1;
                    if (1 == GameLoader.tactics[skill * 4 + 1]) count = getSlotIds(actorSide == 0).length;
                    else count = 1;
                    actions = new int[count * 5];
                    // Power is split evenly among targets. Example: 90 power against three enemies
                    // gives 30 each before calcDamage.
                    int powerEach = skillPower / count;
                    for (int i = 0; i < count; i++) {
                        if (1 == GameLoader.tactics[skill * 4 + 1]) actions[i * 5 + 0] = getSlotIds(0 == actorSide)[i];
                        else if (actorSide == 0) actions[0] = pickRandomSlot();
                        else {
                            actions[0] = actionRecords[recordIndex * 6 + 4];
                            if (unitStats[actions[0] * 17 + 16] == 10) {selected = -1; actions[0] = moveSelection(6);}
                        }
                        actions[i * 5 + 1] = (actorSide == 1) ? 0 : 1;
                        actions[i * 5 + 2] = 11;
                        if (hasUnitInSlot(actions[i * 5 + 0], actions[i * 5 + 1] == 1)) actions[i * 5 + 3] = -calcDamageFromSlot(powerEach, actions[i * 5 + 0], actions[i * 5 + 1]);
                        else actions[i * 5 + 3] = -calcDamage(powerEach, actions[i * 5 + 0], actions[i * 5 + 1]);
                        // A nonzero level adds an effect with chance 30 for level 1 and 20
                        // otherwise. applyActions turns effect 1 into a random countdown status
                        // and effect 2 into a defeat.
                        if (level != 0 && GameCanvas.randomInt(0, 101) < (level == 1 ? 30 : 20)) actions[i * 5 + 4] = level;
                    }
                }
                else if (3 == GameLoader.tactics[skill * 4 + 1] || 2 == GameLoader.tactics[skill * 4 + 1]) {
                    int count;
                    if (2 == GameLoader.tactics[skill * 4 + 1]) {count = 1;}
                    else {count = getSlotIds(isPlayerSide()).length;}

                    actions = new int[(count) * 5];
                    for (int i = 0; i < count; i++) {
                        if (2 == GameLoader.tactics[skill * 4 + 1]) {
                            int[] foes = getSlotIds(false);
                            do {
                                // a random unit of the actor's own side
                                actions[0] = actorSide == 1 ? pickRandomSlot() : foes[GameCanvas.randomInt(0, foes.length)];
                            } while (++i < 3 && hasUnitInSlot(actions[0], actorSide == 1));
                            // The retry loop used i as its counter, so i goes back to 0 before
                            // entry 0 is written; with count 1 the outer loop then ends.
                            i = 0;
                        }
                        else actions[i * 5 + 0] = getSlotIds(isPlayerSide())[i];
                        actions[i * 5 + 1] = actorSide;
                        if (isPlayerSide()) {
                            // The support amount is positive and is later stored whole as the
                            // shield value: battleTable[0] times clampToLimit for the party, field
                            // 3 for enemies, divided among the targets.
                            actions[i * 5 + 3] = GameLoader.battleTable[0] * GameLoader.clampToLimit(actor) / count;
                        } else {
                            actions[i * 5 + 3] = unitStats[actor * 17 + 3] / count;
                        }
                    }
                }

                break;
            default: {}
        }
    }

    /**
     * Party slots sit on the right and enemy slots on the left, in three rows 22 pixels apart from
     * y 54. Example: slot 4 gives x 118 - 20 - 20 = 78 and y 54 + 22 = 76; slot 7 gives x 10, y
     * 76.
     */
    private static final int[] getSlotPosition(int slot) {
        int[] pos = new int[2];
        if (slot >= 0 && slot <= 5) pos[0] = 118 - slot / 3 * 20 - 20;
        else pos[0] = 10 + (slot - 6) / 3 * 20;
        pos[1] = 54 + (slot % 3) * 66 / 3;
        return pos;
    }

    /**
     * With no enemies loaded this returns true at once.
     */
    private static boolean isAllEnemiesDead() {
        for (int i = 0; i < unitStats.length / 17; i++) {
            if (unitStats[i * 17 + 16] != 10) return false;
        }
        return true;
    }

    private static boolean isPartyEmpty() {
        for (int i = 0; i <= 2; i++) {
            if (partySlots[i] != -1) return false;
        }
        return true;
    }

    /**
     * Keys are accepted only during command input; in any other state they are dropped.
     */
    public static void setKey(int keyCode) {
        switch (state) {
            case 1:
                BattleScene.keyCode = keyCode;
                break;
            default: {}
        }
    }

    /**
     * Builds twelve empty slots, places enemies and front members, and starts the first command
     * round. loadStage must already have filled teamIds, unitStats and the panels.
     */
    public final void startBattle() {
        partySlots = null;
        partySlots = new int[12];
        for (int i = 0; i < partySlots.length; i++) {
            partySlots[i] = -1;
        }
        active = true;
        placeEnemySprites();
        placePartySprites();
        resetRecords();
        enterState(1);
    }

    /**
     * Party sprites come first, then enemies from the stage table, then the marker and projectile
     * sprites.
     */
    public final void loadStage(int stage) {
        buildRosters();
        loadUnits(stage);
        initPanels();
    }

    private final void initPanels() {
        leftPanel = new SpriteGroup();
        rightPanel = new SpriteGroup();
        leftPanel.addChild(createSprite(11));
        leftPanel.addChild(createSprite(12));
        rightPanel.addChild(createSprite(13));
        rightPanel.addChild(createSprite(14));
        frontRowSprite = createSprite(15);
        frontRowSprite.setVisible(true);
        backRowSprite = createSprite(16);
        backRowSprite.setVisible(true);
        setSpriteAnimation(12);
    }

    /**
     * Returns null for an index past frameCounts. Each animation gets a frame list with a leading
     * 0 and one pair per frame, taking consecutive 20-by-20 tiles. Example: index 11 follows rows
     * totalling 30 frames, so its one animation uses frames 30 and 31. The sprite starts hidden
     * and paused and reports its events to this scene.
     */
    private AnimatedSprite createSprite(final int spriteIndex) {
        int frameTicker = 0;
        int frame = 0;
        if (spriteIndex >= frameCounts.length) return null;
        for (int i = 0; i < spriteIndex; i++) {
            for (int j = 0; j < frameCounts[i].length; j++) {
                frame += frameCounts[i][j];
            }
        }
        int num = frameCounts[spriteIndex].length;

        int[][] frames = new int[num][];
        for (int j = 0; j < num; j++) {
            frameTicker = frameCounts[spriteIndex][j];
            frames[j] = new int[1 + 2 * frameTicker];
            frames[j][0] = 0;
            for (int c = 0; c < frameTicker * 2; c += 2) {
                // frame index goes into the high bits
                frames[j][c + 1] = 2 | frame << 20;
                frames[j][c + 2] = 0;
                frame++;
            }
        }
        TileSet images = new TileSet(spriteSheet, 20, 20);
        AnimatedSprite animatedSprite;
        (animatedSprite = new AnimatedSprite()).setContent(images);
        animatedSprite.setFrames(frames);
        animatedSprite.play(0, false);
        animatedSprite.pause();
        animatedSprite.setVisible(false);
        animatedSprite.setListener(this);
        return animatedSprite;
    }

    /**
     * Copies 17 shorts from enemyData for each nonzero id in battleTable[stage * 3 .. stage * 3 +
     * 2], packed into unitStats. Example: ids 0, 5, 7 give enemy 0 from entry 5 and enemy 1 from
     * entry 7, which placeEnemySprites puts in slots 7 and 8.
     */
    private final void loadUnits(int stage) {
        teamIds = new byte[3];
        short[] tempStats = new short[51];
        int enemyCount = 0;
        for (int i = 0; i < 3; i++) {
            teamIds[i] = GameLoader.battleTable[stage * 3 + i];
            byte id;
            if ((id = teamIds[i]) > 0) {System.arraycopy(GameLoader.enemyData, id * 17, tempStats, enemyCount * 17, 17); enemyCount++;}
        }
        unitStats = null;
        unitStats = new short[enemyCount * 17];
        System.arraycopy(tempStats, 0, unitStats, 0, enemyCount * 17);
        int enemies = unitStats.length / 17;
        enemyPanel = new SpriteGroup();
        for (int i = 0; i < enemies; i++) {
            short spriteIndex;
            if ((spriteIndex = unitStats[i * 17 + 12]) > 0) {
                enemyPanel.addChild(createSprite(spriteIndex));
            }
        }
    }

    /**
     * Creates one sprite per party member, chosen by stat 19.
     */
    private final void buildRosters() {
        rosterIds = new byte[3];
        unitPanel = new SpriteGroup();
        for (int i = 0; i < GameLoader.partySize; i++) {
            int actorId = GameLoader.getStat(i, 19);
            unitPanel.addChild(createSprite(actorId));
        }
    }

    /**
     * Counts anchorY from 0 to -8, one step per tick, then applies the actions through state 24.
     */
    private static void tickCountdown() {
        if (anchorY != -8) {anchorY--;}
        else {anchorY = 0; enterState(24);}

    }

    /**
     * The argument is the leaving member's party index. Its sprite takes offsetX 4 while the next
     * reserve from findNextIdle is placed at x 128 with offsetX -4. anchorX keeps the leaver's x
     * so finishMove knows when the newcomer has arrived.
     */
    private static void beginSwap(int slot) {
        uiFlags |= 0x1000;
        slotCursor = GameLoader.findNextIdle(ScreenPainter.selectedIndex);
        AnimatedSprite unit;
        anchorX = (unit = unitSpriteAt(slot)).getX();
        anchorY = unit.getY();
        pendingSlot = slot;
        unit.offsetX = 4;
        (unit = unitSpriteAt(slotCursor)).setPosition(128, anchorY);
        unit.play(0, true);
        unit.setVisible(true);
        unit.resume();
        unit.offsetX = -4;
    }

    private static AnimatedSprite enemySpriteAt(final int index) {
        return (AnimatedSprite) enemyPanel.getChild(index);
    }

    private static AnimatedSprite unitSpriteAt(final int index) {
        return (AnimatedSprite) unitPanel.getChild(index);
    }

    /**
     * True when the fighter is placed and the entry three slots past it is not -1; a shield worn
     * down to 0 still counts.
     */
    private static boolean hasUnitInSlot(int unit, boolean side) {
        int slot;
        if ((slot = findSlot(unit, side)) == -1) return false;
        if (partySlots[slot + 3] != -1) return true;
        return false;
    }

    /**
     * Makes one six-int record per occupied fighter slot on both sides.
     */
    private static void resetRecords() {
        recordIndex = 0;
        slotCursor = 0;
        actionRecords = null;
        actionRecords = new int[(getSlotIds(true).length + getSlotIds(false).length) * 6];
    }

    /**
     * Removes child 0 until the group is empty.
     */
    private static final void clearPanel(SpriteGroup spriteGroup) {
        while (spriteGroup.getChildCount() > 0) {
            spriteGroup.removeChild(0);
        }
    }

    /**
     * Totals gold and experience over all enemies, rolls each enemy's drop against its percent
     * field, adds drops to stock, shares experience, then revives the party. temp fits one gold
     * row, three weapon rows, three book rows and one row per member.
     */
    private static void buildRewards() {
        int[] temp = new int[(7 + GameLoader.partySize) * 2];
        int size = 0;
        int goldTotal = 0;
        int expTotal = 0;
        int[] weaponDrops = new int[3];
        int[] bookDrops = new int[3];
        for (int a = 0; a < unitStats.length / 17; a++) {
            goldTotal += unitStats[a * 17 + 8];
            expTotal += unitStats[a * 17 + 1];
            if (GameCanvas.randomInt(0, 101) < unitStats[a * 17 + 11]) {
                short dropId = unitStats[a * 17 + 10];
                short kind;
                if ((kind = unitStats[a * 17 + 9]) == 1) {
                    weaponDrops[a] = dropId;
                } else if (kind == 2) {
                    bookDrops[a] = dropId;
                }
            }
        }
        // The share is half the total divided by party size. Example: 120 experience and four
        // members give 15.
        int expShare = expTotal / (2 * GameLoader.partySize);
        GameLoader.gold += goldTotal;
        temp[0] = 0;
        temp[1] = goldTotal;
        size += 2;
        for (int e = 0; e < weaponDrops.length; e++) if (weaponDrops[e] > 0) {
            temp[size] = 1;
            temp[size + 1] = weaponDrops[e];
            MapScene.updateStock((byte) 0, (short) weaponDrops[e], 1, GameLoader.weaponStock);
            size += 2;
        }
        for (int e = 0; e < bookDrops.length; e++) if (bookDrops[e] > 0) {
            temp[size] = 2;
            temp[size + 1] = bookDrops[e];
            MapScene.updateStock((byte) 0, (short) bookDrops[e], 1, GameLoader.bookStock);
            size += 2;
        }
        for (int a = 0; a < GameLoader.partySize; a++) {
            int exp = 0;
            int status = GameLoader.getStat(a, 18);
            // A member below ScreenPainter.selectedIndex gets double the share when its status is
            // 0 and stat 21 is above 1. A member from selectedIndex on gets a single share when
            // its status is 0.
            if (a < ScreenPainter.selectedIndex && status == 0 && GameLoader.getStat(a, 21) > 1) exp = 2 * expShare;
            else if (a >= ScreenPainter.selectedIndex && status == 0) exp = expShare;
            GameLoader.setStat(a, 20, exp + GameLoader.getStat(a, 20));
            if (tryUpgrade(a)) {
                temp[size] = 3;
                temp[size + 1] = a;
                size += 2;
            }
        }
        // updateStatuses runs after experience is handed out, so members still at status 10 get
        // none before being revived.
        updateStatuses();
        rewardList = new int[size];
        System.arraycopy(temp, 0, rewardList, 0, size);
    }

    /**
     * Raises the level from stat 3 while threshold computeIndex(stat 6, level) is within stat 20
     * and the level is at most stat 4. Example: thresholds 100, 200, 350 for levels 3, 4, 5 and
     * 250 experience stop the loop at 5, so level 4 is stored. On a gain, stats 21..24 are
     * recomputed from stats 7..10 at the new level.
     */
    private static boolean tryUpgrade(int i) {
        boolean upgraded = false;
        int growth = GameLoader.getStat(i, 6);
        int exp = GameLoader.getStat(i, 20);
        int maxLevel = GameLoader.getStat(i, 4);
        int baseLevel;
        int level = baseLevel = GameLoader.getStat(i, 3);
        int required = GameLoader.computeIndex(growth, baseLevel);
        for (; required <= exp && level <= maxLevel; level++, required = GameLoader.computeIndex(growth, level)) {}
        if (level - 1 > baseLevel) {
            int newLevel = level - 1;
            GameLoader.setStat(i, 3, newLevel);
            for (int j = 0; j < 4; j++) GameLoader.setStat(i, j + 21, GameLoader.computeIndex(GameLoader.getStat(i, j + 7), newLevel));
            return true;
        }
        return upgraded;
    }


    /**
     * A target with a shield takes the change on the shield; otherwise the change goes to health,
     * stat 21 for the party or field 2 for enemies. Health at 0 or below defeats the unit. Effects
     * apply only when the current record is a skill.
     */
    private static void applyActions() {
        boolean paid = false;
        for (int i = 0; i < actions.length / 5; i++) {
            int target = actions[i * 5 + 0];
            int change = actions[i * 5 + 3];
            int side = actions[i * 5 + 1];
            if (hasUnitInSlot(target, side == 1)) {
                int slot = findSlot(target, side == 1) + 3;
                partySlots[slot] += change;
                // Example: shield 5 hit for -8 gives -3, which becomes -1 and empties it; a hit
                // for -5 leaves 0, which still counts as a shield.
                partySlots[slot] = partySlots[slot] < -1 ? -1 : partySlots[slot];
            }
            else if (side == 1) {
                GameLoader.setStat(target, 21, GameLoader.getStat(target, 21) + change);
                if (actionRecords[recordIndex * 6 + 2] == 1) {
                    if (actions[i * 5 + 4] == 1) GameLoader.setStat(target, 18, GameCanvas.randomInt(1, 5));
                    // Effect 2 sets health to -1 after the change, so the check below treats the
                    // member as fallen.
                    if (actions[i * 5 + 4] == 2) GameLoader.setStat(target, 21, -1);
                }
                if (GameLoader.getStat(target, 21) <= 0) {
                    GameLoader.setStat(target, 18, 10);
                    // A fallen member is replaced by the next idle reserve if there is one and no
                    // swap is running yet. Otherwise that slot is emptied.
                    setSpriteState(unitSpriteAt(target), 8);
                    if ((uiFlags & 0x1000) == 0 && GameLoader.findNextIdle(GameController.nextSelect) != -1) {
                        GameController.nextSelect++;
                        beginSwap(target);
                    }
                    else partySlots[findSlot(target, true)] = -1;
                }
            }
            else {
                if (1 == actionRecords[recordIndex * 6 + 2]) {
                    // A skill used against enemies costs the actor's clampToLimit amount of
                    // troops, a shared pool shown as 兵力, once however many it hits.
                    if (!paid) GameLoader.troops -= GameLoader.clampToLimit(actionRecords[recordIndex * 6 + 0]);
                    paid = true;
                    if (actions[i * 5 + 4] == 1) unitStats[target * 17 + 16] = (short) GameCanvas.randomInt(1, 5);
                    // For enemies, effect 2 sets health to -1 before the change is added, with the
                    // same result.
                    if (actions[i * 5 + 4] == 2) unitStats[target * 17 + 2] = -1;
                }
                unitStats[target * 17 + 2] += change;
                if (unitStats[target * 17 + 2] <= 0) {
                    unitStats[target * 17 + 16] = 10;
                    setSpriteState(enemySpriteAt(target), 8);
                    // Emptying the slot keeps getSlotIds and later targeting from offering the
                    // defeated enemy.
                    if (findSlot(target, false) >= 0) partySlots[findSlot(target, false)] = -1;
                }
            }

        }
    }

    /**
     * Projectiles aimed at side 0 are done past x -30; those aimed at the party are done past x
     * 128.
     */
    private static boolean hasExited() {
        if (actions[1] == 0) return ((AnimatedSprite) rightPanel.getChild(0)).getX() < -30 ? true : false;
        return ((AnimatedSprite) rightPanel.getChild(1)).getX() > 128 ? true : false;
    }

    /**
     * 11 restarts the target marker; 12 also sets the status marker looping. Only these two
     * indexes are handled.
     */
    private static final void setSpriteAnimation(int index) {
        AnimatedSprite sprite = null;
        if (index == 11) sprite = (AnimatedSprite) leftPanel.getChild(0);
        else if (index == 12) {sprite = (AnimatedSprite) leftPanel.getChild(1); sprite.play(0, true);}
        sprite.reset();
        sprite.setVisible(true);
        sprite.resume();
    }

    /**
     * GameLoader.unitStats holds 27 entries per member. A member counts when its index is in range
     * and its status is 0, so the -1 of an empty slot fails.
     */
    private static boolean isValidUnit(int index) {
        if (index >= 0 && index < GameLoader.unitStats.length / 27 && GameLoader.getStat(index, 18) == 0) return true;
        return false;
    }

    /**
     * Sprites update before tickState, so state checks see this frame's positions.
     */
    public final void animate(long elapsedTime) {
        if (active) {
            unitPanel.update(elapsedTime);
            enemyPanel.update(elapsedTime);
            leftPanel.update(elapsedTime);
            if ((uiFlags & 0x200) != 0) rightPanel.update(elapsedTime);
            tickState();
        }
    }

    /**
     * Waits until the incoming member reaches the leaver's x, then gives it the leaver's slot,
     * advances ScreenPainter.selectedIndex, hides the leaver and ends the record.
     */
    private static void finishMove() {
        AnimatedSprite hero;
        if ((hero = unitSpriteAt(slotCursor)).getX() <= anchorX) {
            hero.pause();
            hero.play(0, true);
            int slot = findSlot(pendingSlot, true);
            partySlots[slot] = slotCursor;
            ScreenPainter.selectedIndex++;
            placeSprite(hero, slot);
            AnimatedSprite leaving = unitSpriteAt(pendingSlot);
            leaving.pause();
            leaving.setVisible(false);
            uiFlags &= ~0x1000;
            enterState(11);
        }
    }

    /**
     * Shows and resumes the sprite, looping its first animation at the slot's position.
     */
    private static final void placeSprite(AnimatedSprite hero, int slot) {
        int[] a = getSlotPosition(slot);
        hero.setVisible(true);
        hero.resume();
        hero.play(0, true);
        hero.setPosition(a[0], a[1]);
    }

    /**
     * Layers from back to front: fill, tiles, party and enemy sprites, status markers, shield
     * markers, banner, projectile trail, tabs, then the current state's overlay. An exception is
     * printed and ends that frame's drawing.
     */
    public final void paint(Graphics graphics) {
        try {
            if (active) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(765917);
                graphics.fillRect(0, 0, 128, 128);
                drawBackground(graphics);
                unitPanel.paint(graphics);
                enemyPanel.paint(graphics);
                drawUnitSprites(graphics);
                drawPartyUnits(graphics);
                if ((uiFlags & 0x2000) != 0) drawBannerLabel(graphics);
                if ((uiFlags & 0x200) != 0) drawActionPath(graphics);
                drawTabs(graphics);
                switch (state) {
                    case 1:
                        if ((uiFlags & 4) != 0) drawSlotCursor(graphics);
                        if ((uiFlags & 2) != 0) drawSelectedInfo(graphics);
                        drawStatsPanel(graphics);
                        break;
                    case 12:
                        drawRewards(graphics);
                        break;
                    case 20:
                        drawDamageNumbers(graphics);
                        break;
                    case 22:
                        if ((uiFlags & 0x10) != 0) drawTargets(graphics);
                        break;
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only after loadStage, since clearPanel calls methods on each panel and a null panel
     * would throw.
     */
    public static void releaseResources() {
        partySlots = null;
        unitStats = null;
        teamIds = null;
        phase = 0;
        menuIndex = 0;
        actionRecords = null;
        rewardList = null;
        active = false;
        frontRowSprite = null;
        backRowSprite = null;
        clearPanel(leftPanel);
        clearPanel(unitPanel);
        clearPanel(enemyPanel);
        clearPanel(rightPanel);
        rightPanel = null;
        enemyPanel = null;
        unitPanel = null;
        leftPanel = null;
        spriteSheet = null;
        background = null;
    }

    public static void setFlag(int bit, int value) {
        if (value == 1) flags |= (1 << bit);
        else flags &= ~(1 << bit);
    }

    /**
     * Each nonzero team id takes the next compacted enemy index in order, matching the packing in
     * loadUnits.
     */
    private static void placeEnemySprites() {
        int index = 0;
        for (int i = 0; i < 3; i++) {
            if (teamIds[i] != 0) {
                partySlots[6 + i] = index;
                placeSprite(enemySpriteAt(index), 6 + i);
                index++;
            }
        }
    }

    /**
     * Fills front slots with up to three members present in partyMembers and at status 0.
     * ScreenPainter.selectedIndex ends at the last index scanned, the third member placed or the
     * last member. Bit 2 is only set here; advanceRecord recomputes it before any input.
     */
    private static void placePartySprites() {
        int count = 0;
        ScreenPainter.selectedIndex = 0;
        for (int i = 0; i < GameLoader.partySize; i++) {
            if (GameLoader.partyMembers[i] != 0 && GameLoader.getStat(i, 18) == 0) {
                partySlots[count] = i;
                placeSprite(unitSpriteAt(i), count);
                count++;
            }
            ScreenPainter.selectedIndex = i;
            if (count > 2) {
                break;
            }
        }
        if (GameLoader.findNextIdle(ScreenPainter.selectedIndex) == -1) {
            setFlag(2, 1);
        }
    }

    /**
     * Range 0 aims at the target's row and range 1 at the middle row. Ranges 2 and 3 write each
     * entry's change into the target's shield slot, replacing any old value, and return false
     * without a flight. Otherwise the projectile starts off screen, at x -100 with offsetX 12 for
     * party targets or x 198 with offsetX -12 for enemy targets.
     */
    private static boolean startMoveAnimation(int skill, int target, boolean playerSide) {
        byte range;
        if ((range = GameLoader.tactics[skill * 4 + 1]) == 0) {
            anchorY = getSlotPosition(findSlot(target, playerSide))[1];
        } else if (range == 1) {
            anchorY = getSlotPosition(1)[1];
        } else if (range == 3 || range == 2) {
            for (int i = 0; i < actions.length / 5; i++) {
                int slot = findSlot(actions[i * 5 + 0], actions[i * 5 + 1] == 1);
                partySlots[slot + 3] = actions[i * 5 + 3];
            }
            return false;
        }
        anchorX = playerSide ? -100 : 198;
        AnimatedSprite sprite;
        (sprite = (AnimatedSprite) rightPanel.getChild(playerSide ? 1 : 0)).setVisible(true);
        sprite.play(0, true);
        sprite.offsetX = playerSide ? 12 : -12;
        sprite.offsetY = 0;
        sprite.setPosition(anchorX, anchorY);
        sprite.resume();
        return true;
    }

    /**
     * Every pattern's first pair is 0,0 and the loop ends on it, so the sprite is left at its true
     * position for the next update.
     */
    private final void drawActionPath(Graphics graphics) {
        byte pattern = GameLoader.tactics[actionRecords[recordIndex * 6 + 3] * 4 + 3];
        AnimatedSprite unit = (AnimatedSprite) rightPanel.getChild(actions[1] == 1 ? 1 : 0);
        anchorX = unit.getX();
        anchorY = unit.getY();
        // Draws copies of the projectile along the path pattern from tactics, last to first.
        // Horizontal offsets are mirrored when it travels right.
        for (int j = drawOffsets[pattern].length / 2 - 1; j >= 0; j--) {
            int h = drawOffsets[pattern][j * 2];
            int v = drawOffsets[pattern][j * 2 + 1];
            if (actions[1] == 1) h = -h;
            unit.setPosition(anchorX + h, anchorY + v);
            unit.paint(graphics);
        }
    }

    /**
     * Four tabs 32 pixels wide, labelled from statusNames[6..9]; the outline marks menuIndex only
     * in state 1.
     */
    private static void drawTabs(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        for (int i = 0; i < 4; i++) {
            graphics.setColor(4086645);
            graphics.fillRect(0 + i * 32 + 1, 1, 31, 15);
            graphics.setColor(16777215);
            if (getFlag(i) == 1) {graphics.setColor(78951604);}
            graphics.drawString(GameLoader.statusNames[6 + i], 0 + i * 32 + 4, 2, 20);
        }
        if (state == 1) {
            graphics.setColor(16777215);
            graphics.drawRect(0 + menuIndex * 32, 0, 32, 16);
        }
    }

    private static void drawSlotCursor(Graphics graphics) {
        int[] a = getSlotPosition(slotCursor);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawRect(a[0], a[1], 20, 20);
    }

    /**
     * Shows the name of the current record's skill, taken from byte 0 of its tactics entry.
     * Example: timer 0 gives a 12-pixel clip and timer 8 gives 60.
     */
    private static final void drawBannerLabel(Graphics graphics) {
        int textHeight = ScreenPainter.defaultFont.getHeight();
        int action = actionRecords[recordIndex * 6 + 3];
        String label = GameLoader.actionNames[GameLoader.tactics[action * 4 + 0]];
        graphics.setColor(16777215);
        // the clip widens as the timer runs, revealing the label
        graphics.setClip((128 - ScreenPainter.defaultFont.stringWidth(label)) / 2, 54 - textHeight + 8, 12 * ((timer >> 1) + 1), textHeight + 8);
        graphics.drawString(label, (128 - ScreenPainter.defaultFont.stringWidth(label)) / 2, 62, 36);
    }

    /**
     * Right-aligned at x 128 with anchor 24: the troop pool, then the current member's name and
     * stat 21.
     */
    private static void drawStatsPanel(Graphics graphics) {
        int unit = partySlots[slotCursor];
        int hp = GameLoader.getStat(unit, 21);
        int name = GameLoader.getStat(unit, 0);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("兵力 ").append(GameLoader.troops).toString(), 128, 16, 24);
        graphics.drawString(new StringBuffer().append(GameLoader.heroNames[name]).append(" ").append(hp).toString(), 128, 31, 24);
    }

    /**
     * Draws a box at the slot of the enemy under the cursor, with its name from field 0.
     */
    private static void drawSelectedInfo(Graphics graphics) {
        int[] a = getSlotPosition(findSlot(selected, false));

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawRect(a[0], a[1], 20, 20);
        graphics.drawString(GameLoader.heroNames[unitStats[selected * 17 + 0]], 0, 31, 20);
    }

    /**
     * Rows sit 16 pixels apart and each textScroll step lifts them 8 pixels. Kind 1 rows name the
     * weapon through items field 0, kind 2 through the skill's tactics name byte, and any other
     * kind shows a member name with statusNames[10].
     */
    private static void drawRewards(Graphics graphics) {
        ScreenPainter.drawPanel(graphics, 16777215, 0, 30, 40, 64, 48);
        graphics.setClip(0, 40, 128, 48);
        graphics.setColor(16777215);
        for (int i = 0; i < rewardList.length; i += 2) {
            int a = rewardList[i];
            int b = rewardList[i + 1];
            String text = "";
            int y = 40 + (i >> 1) * 16 - MapScene.textScroll * 16 / 2;
            switch (a) {
                case 0:
                    text = new StringBuffer().append("钱").append(b).toString();
                    graphics.drawString(text, 46, y, 20);
                    break;
                case 1:
                    b = GameLoader.items[b * 11 + 0];
                    text = new StringBuffer().append(" ").append(GameLoader.weaponNames[b]).toString();
                    graphics.drawString(text, 30, y, 20);
                    break;
                case 2:
                    b = GameLoader.tactics[b * 4 + 0];
                    text = new StringBuffer().append(" ").append(GameLoader.actionNames[b]).toString();
                    graphics.drawString(text, 46, y, 20);
                    break;
                default:
                    int h = GameLoader.getStat(b, 0);
                    text = new StringBuffer().append(" ").append(GameLoader.heroNames[h]).append(" ").append(GameLoader.statusNames[10]).toString();
                    graphics.drawString(text, 30, y, 20);
                    break;
            }
        }
    }

    /**
     * Numbers appear at the shield slot when one is present, where applyActions will put the
     * change; anchorY lifts them by up to 8 pixels. Effect 2 entries show no number.
     */
    private static void drawDamageNumbers(Graphics graphics) {
        int[] a;
        graphics.setClip(0, 0, 128, 128);
        for (int i = 0; i < actions.length / 5; i++) {
            int slot;
            if (actions[i * 5 + 4] != 2) {
                slot = findSlot(actions[i * 5 + 0], actions[i * 5 + 1] == 1);
                if (hasUnitInSlot(actions[i * 5 + 0], actions[i * 5 + 1] == 1)) slot += 3;
                a = getSlotPosition(slot);
                graphics.setColor(16711680);
                graphics.drawString(new StringBuffer().append("").append(actions[i * 5 + 3]).toString(), a[0], a[1] + anchorY - 6, 0);
            }
        }
    }

    private static void drawPartyUnits(Graphics graphics) {
        int[] pos;
        // Slots 3..5 and 9..11 have a marker drawn wherever the +3 slot holds a value.
        for (int i = 3; i <= 5; i++) {
            if (partySlots[i] != -1) {
                pos = getSlotPosition(i);
                frontRowSprite.setPosition(pos[0], pos[1]);
                frontRowSprite.paint(graphics);}
        }
        for (int i = 9; i <= 11; i++) {
            if (partySlots[i] != -1) {
                pos = getSlotPosition(i);
                backRowSprite.setPosition(pos[0], pos[1]);
                backRowSprite.paint(graphics);
            }
        }
    }

    /**
     * Draws leftPanel child 1 over every fighter with a countdown status of 1..9.
     */
    private static void drawUnitSprites(Graphics graphics) {
        final AnimatedSprite marker = (AnimatedSprite) leftPanel.getChild(1);
        for (int i = 0; i <= 2; i++) {
            int unit;
            if ((unit = partySlots[i]) != -1 && GameLoader.getStat(unit, 18) >= 1 && GameLoader.getStat(unit, 18) < 10) {
                int[] pos = getSlotPosition(i);
                marker.setPosition(pos[0], pos[1]);
                marker.paint(graphics);}
        }
        for (int i = 6; i <= 8; i++) {
            int unit;
            if ((unit = partySlots[i]) != -1 && unitStats[unit * 17 + 16] >= 1 && unitStats[unit * 17 + 16] < 10) {
                int[] pos = getSlotPosition(i);
                marker.setPosition(pos[0], pos[1]);
                marker.paint(graphics);}
        }

    }

    /**
     * Marks each hit whose marker field is 11, except effect 1 entries, on the shield slot when
     * one is present.
     */
    private static void drawTargets(Graphics graphics) {
        final AnimatedSprite marker = (AnimatedSprite) leftPanel.getChild(0);
        int[] pos = null;
        for (int i = 0; i < actions.length / 5; i++) if (actions[i * 5 + 2] == 11) {
            if (actions[i * 5 + 4] == 1) continue;
            int index = findSlot(actions[i * 5 + 0], actions[i * 5 + 1] == 1);
            if (hasUnitInSlot(actions[i * 5 + 0], actions[i * 5 + 1] == 1)) index += 3;
            pos = getSlotPosition(index);
            marker.setPosition(pos[0], pos[1]);
            marker.paint(graphics);
        }
    }

}
