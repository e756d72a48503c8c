/*
 * Drives one of three playable heroes, picked by kind, each with its own hitbox, animation table
 * and sprite sheet. Each step runs timed state changes in updateState, applies a pending strike,
 * advances the base actor, then resolves contacts in updatePhysics against actors, the level's
 * collision records, enemies and pickups. handleKey turns key presses and releases into setState
 * transitions and into kind-specific actions such as opening locks, disarming traps, grabbing
 * blocks or lifting a partner. settleAt is the shared landing path. Much of the coordination runs
 * through static fields of LegendGame, including bit masks, the hero array and the actor layers.
 */
package quaretia;

import com.pellevel.game.Control;
import com.pellevel.game.Game;
import com.pellevel.game.ImageSet;

public final class Player2 extends com.pellevel.game.Actor {
    /**
     * Five item slots. addSlot fills the first entry equal to -1 and removeSlot writes -1 back.
     * useKey matches an entry against a lock's animIndex.
     */
    public int[] slots;
    public int centerX;
    public int centerY;
    /**
     * Four ints per kind, indexed from kind * 4: x offset, y offset, width and height of the body
     * box relative to m_x and m_y. Several helpers index one kind's box directly, whatever this
     * hero's kind is.
     */
    public static final int[] hitBoxes;
    /**
     * Set in the constructor from kind 0's box: 3 + 26 = 29, for every kind.
     */
    public int height;
    /**
     * Built from kind 0's box as 2 * 3 + 18 = 24. It is used for attack reach, map clamping and
     * broad-phase ranges.
     */
    public int width = (hitBoxes[0] << 1) + hitBoxes[2];
    /**
     * Per-kind speed. handleKey uses it as the climbing speed, and as the sideways speed when
     * leaving state 6 for state 7.
     */
    public static final int[] jumpSpeeds;
    /**
     * These per-kind tables hold action indices that setState hands to changeAction, some with
     * facing (0 or 1) added: fallAnims for state 7, dieAnims for 10, jumpAnims for 3, attackAnims
     * for 9, hurtAnims for 6, standAnims for 4 and walkAnims for 1.
     */
    public static final int[] fallAnims;
    public static final int[] dieAnims;
    public static final int[] jumpAnims;
    public static final int[] attackAnims;
    public static final int[] hurtAnims;
    public static final int[] standAnims;
    public static final int[] walkAnims;
    /**
     * Only the width (18) and height (32) at indices 2 and 3 are read, as the size of the strike
     * rectangle in hitEnemies.
     */
    public static final int[] bodySize;
    /**
     * Cleared at the start of every step. The enemy-contact code sets it for kind 1 while
     * guarding, and handleKey then refuses to start walking from states 4 and 22.
     */
    public boolean attacking;
    /**
     * While true and no vertical push or state 20 is active, step adds gravity to m_speedY.
     */
    public boolean inAir;
    /**
     * Records that the current push has already been added to m_speedX, so updatePhysics adds it
     * once on entry and removes it once on exit.
     */
    boolean onSlope;
    /**
     * Set in the last tick of attack state 5. The next step then calls hitEnemies, which clears
     * it.
     */
    public boolean strikePending;
    /**
     * Tick at which the current timed state ends. updateState compares it against tick.
     */
    public int stateEnd;
    /**
     * Static, shared by all heroes: the kind of the hero standing on the third hero when the lift
     * starts. updateState reads it in state 35 to launch that hero.
     */
    public static int partnerIndex;
    /**
     * Bit 0 is set on a top landing (collisionSide result 0) or when resting on the ground, and
     * bit 1 on a result of 1. step clears it after updateState, so updateState always sees the
     * previous tick's flags. A value of 3 means crushed.
     */
    public int collisionFlags;
    /**
     * Counts ticks spent falling, and settleAt turns large counts into landing damage.
     */
    public int fallTicks;
    /**
     * 0 is left and 1 is right, as shown by the speeds chosen in states 32 and 33 and in key
     * handling.
     */
    public int facing;
    /**
     * Per-hero frame counter, advanced only in steps that run the full update.
     */
    public int tick;
    /**
     * End of the blink period after a hit. Most damage sources check tick against it before
     * hurting again.
     */
    public int cooldownEnd;
    /**
     * Kind 1 only: the tick after which a fall turns into state 20, set three ticks after entering
     * state 3.
     */
    public int nextTick;
    /**
     * Which side of the grabbed block the hero stands on: 0 when the hero is right of it, 1 when
     * left.
     */
    public int side;
    /**
     * Index into LegendGame.actorLayer of the block being pushed. Integer.MAX_VALUE means none,
     * and the same sentinel is used by targetIndex, trapIndex and climbIndex.
     */
    public int blockIndex;
    public int targetIndex;
    /**
     * Starts at 3 and is capped at 6 by pickups. Damage can drive it below zero. State 9 clamps it
     * to 0 on entry, and settleAt skips landing logic only while it is negative.
     */
    public int health;
    /**
     * Push velocities from active zone tiles. slopeX is added to m_speedX once, and slopeY is
     * added on each state change and pins vertical speed in step when negative.
     */
    public int slopeX;
    public int slopeY;
    public int prevState;
    public int state;
    /**
     * Index into actorLayer of the trap found by findTrap, which is activated when state 21 ends.
     */
    public int trapIndex;
    /**
     * Start index of a five-int record in LegendGame.collisionList for the climbable tile being
     * touched. It is reset every updatePhysics call.
     */
    public int climbIndex;
    public int kind;
    /**
     * Filled by loadSprites, which must run before any hero is built because the constructor reads
     * sprites[kind].
     */
    public static ImageSet[] sprites = new ImageSet[3];
    /**
     * Last key event packed as type << 16 | key. A press has type 1 and a release type 2. Releases
     * clear it to 0, and settleAt reads it to resume walking after landing.
     */
    public int lastKey;

    static {
        // Every table has one entry per kind, indexed by kind.
        standAnims = new int[]{0, 0, 0};
        walkAnims = new int[]{2, 2, 2};
        hurtAnims = new int[]{15, 8, 12};
        fallAnims = new int[]{16, 9, 13};
        jumpAnims = new int[]{6, 0, 0};
        dieAnims = new int[]{14, 14, 18};
        attackAnims = new int[]{12, 6, 10};
        jumpSpeeds = new int[]{6, 4, 4};
        hitBoxes = new int[]{3, 3, 18, 26, 3, 3, 21, 26, 3, 3, 21, 26};
        bodySize = new int[]{0, 0, 18, 32};
    }

    /**
     * kind must be 0, 1 or 2, since it indexes sprites, animations and all per-kind tables.
     */
    public Player2(int kind) {
        height = hitBoxes[1] + hitBoxes[3];
        facing = 1;
        slots = new int[5];
        // These indexes start as "none" so that no lookup uses a stale actor or tile.
        trapIndex = Integer.MAX_VALUE;
        attacking = false;
        targetIndex = Integer.MAX_VALUE;
        blockIndex = Integer.MAX_VALUE;
        climbIndex = Integer.MAX_VALUE;
        inAir = false;
        onSlope = false;
        slopeX = 0;
        slopeY = 0;
        // One table of action sequences per kind. Only animations[kind] is kept, and every
        // changeAction index in this class refers to a position in that table.
        int[][][] animations = {{{0, 3145729, 0}, {0, 1, 0}, {65530, 5242881, 1, 3145729, 0, 4194305, 0, 3145729, 0},
                {6, 2097153, 4095, 1, 0, 1048577, 0, 1, 0},
                {65530, 4194305, 0, 8388609, 1, 19922945, 4095, 9437185, 1, 16777217, 0},
                {6, 1048577, 0, 6291457, 4095, 17825793, 4094, 7340033, 4095, 18874369, 4095}, {0, 4194305, 0},
                {0, 1048577, 0}, {0, 10485762, 1, 12582913, 16756714, 14680065, 4083},
                {0, 15728642, 4093, 11534337, 16752643, 13631489, 3}, {0, 23068673, 0}, {0, 24117249, 0},
                {5, 25165825, 7}, {65531, 26214401, 4084}, {0, 27262977, 40958}, {0, 20971521, 0},
                {0, 20971522, 0, 22020098, 0}},
                {{0, 1, 0}, {0, 3145729, 0}, {65532, 1, 0, 1048577, 0, 1, 0, 2097153, 0},
                {4, 3145729, 0, 4194305, 0, 3145729, 0, 5242881, 0}, {65532, 6291457, 0}, {4, 7340033, 0},
                {5, 14680065, 7}, {65531, 15728641, 4084}, {0, 10485761, 0}, {0, 10485762, 0, 11534338, 0},
                {0, 8388610, 16756736, 8388610, 12288, 8388609, 4096},
                {0, 9437186, 16756736, 9437186, 12288, 9437185, 4096}, {0, 12582914, 16760832, 12582913, 16769024},
                {0, 13631490, 16760832, 13631489, 16769024}, {0, 16777218, 36864}},
                {{0, 1, 0}, {0, 3145729, 0}, {65532, 1, 0, 1048577, 0, 1, 0, 2097153, 0},
                {4, 3145729, 0, 4194305, 0, 3145729, 0, 5242881, 0}, {0, 2, 0, 6291459, 4090, 2, 0},
                {0, 3145730, 0, 7340035, 6, 3145730, 0}, {0, 8388610, 0, 9437186, 0}, {0, 10485762, 0, 11534338, 0},
                {0, 14680066, 0, 15728642, 0}, {0, 12582914, 0, 13631490, 0}, {5, 23068673, 7}, {65531, 24117249, 4084},
                {0, 16777217, 0}, {0, 16777218, 0, 17825794, 0}, {0, 18874369, 0}, {0, 19922945, 0}, {0, 20971521, 0},
                {0, 22020101, 0}, {0, 25165826, 36864}, {0, 23068673, 7}, {0, 24117249, 4084}}};
        this.kind = kind;
        // Fails unless loadSprites has already filled this slot.
        setPresentation(sprites[this.kind]);
        setActionSequences(animations[this.kind]);
        // width was set by its field initializer before this body ran, and height a few lines
        // above, so both are ready here.
        setExtent(width, height);
        health = 3;
        // Shows the opening action directly. state stays at its default 0 until setState is first
        // called.
        changeAction(5, true);
    }

    /**
     * When all five slots are taken the item is not stored, though the caller still removes the
     * pickup.
     */
    private void addSlot(int itemType) {
        for (int i = 0; i < 5; i++) {
            if (slots[i] == -1) {
                slots[i] = itemType;
                return;
            }
        }
    }

    /**
     * Central state switch. It does nothing when newState equals the current state, so repeated
     * calls from per-tick code are harmless. On a real change it records prevState, shows the
     * hero, picks the action for the new state, sets timers, velocities, effects and sounds, and
     * finally adds the zone push to the velocity.
     */
    public final void setState(int newState, int direction) {
        int savedSpeedX = 0;
        // Only in these game states does the passed direction become the new facing. In other
        // states callers pass 0 and facing is kept.
        if (LegendGame.gameState == 1 || LegendGame.gameState == 8 || LegendGame.gameState == 10 || LegendGame.gameState == 13) {
            facing = direction;
        }
        // A dying hero in game state 2 cannot be moved into any other state.
        if (state == 10 && LegendGame.gameState == 2) return;
        if (newState != state) {
            // Leaving or entering the attack state keeps fallTicks, so a fall interrupted by an
            // attack still counts toward fall damage.
            if (state != 5 && newState != 5) fallTicks = 0;
            m_visible = true;
            // Horizontal speed is remembered when leaving walk, jump or climb, so that a fall
            // entered from them keeps its momentum.
            if (state == 2 || state == 1 || state == 7) {
                savedSpeedX = m_speedX;
            }
            prevState = state;
            state = newState;
            switch (newState) {
                // Slow descent at speed 4. updateState keeps this speed while the state lasts
                // unless an upward push is active.
                case 20:
                    changeAction(facing + 4, true);
                    m_speedY = 4;
                    break;
                case 2:
                    inAir = true;
                    changeAction(facing + 4, true);
                    // Jump impulse. updateState moves to state 3 once m_speedY reaches 0 at the
                    // top of the arc.
                    m_speedY = -20;
                    break;
                case 3: {
                    if (kind == 1) {
                        // Kind 1 turns a fall into state 20 after three ticks, as checked in
                        // updateState.
                        nextTick = tick + 3;
                    }
                    inAir = true;
                    // velY is saved and restored around changeAction so the current fall speed
                    // carries into the falling state.
                    int velY = this.m_speedY;
                    changeAction(facing + jumpAnims[kind], true);
                    this.m_speedY = velY;
                    if (prevState == 2 || prevState == 1 || prevState == 7) {
                        m_speedX = savedSpeedX;
                    } else if (prevState == 4) {
                        m_speedX = 0;
                    }
                    break;
                }
                case 1:
                    changeAction(direction + walkAnims[kind], true);
                    break;
                case 4:
                    if (prevState != 9) {
                        // Entering state 4 from the hit bounce of state 9 leaves inAir set, so
                        // gravity keeps acting until a real landing.
                        inAir = false;
                    }
                    changeAction(facing + standAnims[kind], true);
                    break;
                case 12:
                    // Runs for six ticks, and updateState then returns to state 4.
                    stateEnd = tick + 6;
                    changeAction(facing + 10, true);
                    LegendGame.spawnEffect(5 + facing, m_x, m_y);
                    if (LegendGame.soundOn) {
                        MusicPlayer.play(5);
                    }
                    break;
                case 5: {
                    // A ground attack stops vertical motion, while an attack in the air keeps the
                    // current vertical speed. The state lasts three ticks.
                    int v = 0;
                    if (inAir) v = this.m_speedY;
                    stateEnd = tick + 3;
                    changeAction(facing + 8, true);
                    this.m_speedY = v;
                    if (LegendGame.soundOn) {
                        MusicPlayer.play(4);
                    }
                }
                break;
                case 6:
                    changeAction(hurtAnims[kind], true);
                    break;
                case 7:
                    // Climbing: inAir is cleared so gravity does not act while on the climbable
                    // tile.
                    changeAction(fallAnims[kind], true);
                    inAir = false;
                    break;
                case 21:
                    // Runs for five ticks, and when it ends updateState activates the trap at
                    // trapIndex.
                    stateEnd = tick + 5;
                    changeAction(facing + 10, true);
                    LegendGame.spawnEffect(0, m_x, m_y);
                    if (LegendGame.soundOn) {
                        MusicPlayer.play(7);
                    }
                    break;
                case 22:
                    // States 22 and 23 last two ticks, and updateState ends them through settleAt.
                    // Only the effect position differs between them: 34 px times facing ahead, or
                    // 20 px times facing ahead and 10 px higher.
                    stateEnd = tick + 2;
                    changeAction(facing + 0, true);
                    LegendGame.spawnEffect(1, m_x + facing * 34, m_y);
                    if (LegendGame.soundOn) {
                        MusicPlayer.play(6);
                    }
                    break;
                case 23:
                    stateEnd = tick + 2;
                    changeAction(facing + 12, true);
                    LegendGame.spawnEffect(1, m_x + facing * 20, m_y - 10);
                    if (LegendGame.soundOn) {
                        MusicPlayer.play(6);
                    }
                    break;
                case 9:
                    // Hit reaction: 20 ticks of blinking cooldown, a small upward bounce at -10,
                    // and three ticks before updateState picks state 4 or state 10 from the
                    // remaining health.
                    cooldownEnd = tick + 20;
                    inAir = true;
                    stateEnd = tick + 3;
                    changeAction(facing + attackAnims[kind], true);
                    m_speedY = -10;
                    if (health < 0) {
                        health = 0;
                    }
                    break;
                case 10:
                    // After 20 ticks updateState asks the game to change to state 10, passing this
                    // hero's kind.
                    stateEnd = tick + 20;
                    changeAction(dieAnims[kind], true);
                    if (LegendGame.soundOn) {
                        MusicPlayer.play(1);
                    }
                    break;
                case 30:
                    // Lasts 14 ticks, and updateState then removes the actor at targetIndex.
                    stateEnd = tick + 14;
                    changeAction(facing + 4, true);
                    LegendGame.spawnEffect(2 + facing, m_x, m_y);
                    if (LegendGame.soundOn) {
                        MusicPlayer.play(8);
                    }
                    break;
                case 31:
                    changeAction(facing + 14, true);
                    break;
                case 32:
                    stateEnd = tick + 8;
                    changeAction(facing + 6, true);
                    // States 32 and 33 move one pixel per tick toward the current facing.
                    // updateState copies this speed into the grabbed block's stepX.
                    m_speedX = facing == 0 ? -1 : 1;
                    break;
                case 33:
                    stateEnd = tick + 8;
                    changeAction(facing + 8, true);
                    m_speedX = facing == 0 ? -1 : 1;
                    break;
                case 34:
                    changeAction(16, true);
                    break;
                case 35:
                    // Lasts three ticks. updateState launches the partner one tick before the end
                    // and then returns to state 34.
                    stateEnd = tick + 3;
                    changeAction(17, true);
                    if (LegendGame.soundOn) {
                        MusicPlayer.play(9);
                    }
                    break;
                case 36:
                    changeAction(facing + 19, true);
                    break;
                default:
                    break;
            }
            // The slope push is added to the new state's velocity. This is skipped for attack
            // transitions on a vertical push, and for walk-to-fall, which has already inherited
            // m_speedX from savedSpeedX.
            if ((state != 5 && prevState != 5 || slopeY == 0) && (prevState != 1 || state != 3)) {
                m_speedX += slopeX;
                m_speedY += slopeY;
            }
        }
    }

    // Uses a carried item on a matching lock in front of the player.
    private boolean useKey() {
        int cnt;
        if ((cnt = LegendGame.actorLayer.numberOfChild()) > 0) {
            targetIndex = Integer.MAX_VALUE;
            for (int i = 0; i < cnt; i++) {
                Actor item;
                // Locks are actors of kind 12 in mode 0. The hit area is widened by 12 px on each
                // side and starts 12 px below the lock's top.
                if ((item = (Actor) LegendGame.actorLayer.getChild(i)).kind == 12 && item.mode == 0) {
                    int ax = item.getX();
                    int aw = item.getWidth();
                    int ay = item.getY();
                    int ah = item.getHeight();
                    if (Game.isRectIntersect(this.m_x + hitBoxes[this.kind * 4], this.m_y + hitBoxes[1 + this.kind * 4],
                            hitBoxes[2 + this.kind * 4], hitBoxes[3 + this.kind * 4], ax - 12, ay + 12, aw + 24, ah)) {
                        // The lock must lie on the side the hero faces: past the body's left edge
                        // when facing left, or beyond its right edge when facing right.
                        if (facing == 0 && ax + aw - 12 < m_x + hitBoxes[this.kind * 4]
                                || facing == 1 && m_x + hitBoxes[this.kind * 4] + hitBoxes[2 + this.kind * 4] < ax + 12) {
                            // Integer.MAX_VALUE marks an idle lock. Setting nextActionTick also
                            // stops a second opening while the first runs.
                            if (item.nextActionTick == Integer.MAX_VALUE) {
                                for (int j = 0; j < 5; j++) {
                                    // A slot opens the lock only when its value equals the lock's
                                    // animIndex. The first matching slot is used up.
                                    if (slots[j] == item.animIndex) {
                                        removeSlot(j);
                                        item.nextActionTick = item.ticks + 4;
                                        // Each lock owns one mask bit and four timedSpawns
                                        // entries: frame, x, y and item.
                                        LegendGame.openedMask |= 1 << item.dir;
                                        LegendGame.timedSpawns[item.dir * 4 + 0] = LegendGame.frameCounter;
                                        LegendGame.timedSpawns[item.dir * 4 + 1] = item.getX() + 7;
                                        LegendGame.timedSpawns[item.dir * 4 + 2] = item.getY() - 28;
                                        LegendGame.timedSpawns[item.dir * 4 + 3] = item.animIndex;
                                        setState(4, 0);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    // Finds a pushable block in front of the player and moves the player next to it.
    private void findBlock() {
        // Uses the third kind's body box at hitBoxes[8..11] for every caller. When several blocks
        // match, the last one in the layer wins. blockIndex stays at Integer.MAX_VALUE when none
        // does, and callers read that as "no block".
        int cnt;
        if ((cnt = LegendGame.actorLayer.numberOfChild()) <= 0) {
            return;
        }
        this.blockIndex = Integer.MAX_VALUE;
        Actor item;
        for (int i = 0; i < cnt; i++) {
            item = (Actor) LegendGame.actorLayer.getChild(i);
            if (item.kind == 11) {
                int x = item.getX();
                int w = item.getWidth();
                int y = item.getY();
                int h = item.getHeight();
                // The block's rectangle is widened by 5 px on each side and trimmed by 6 px at top
                // and bottom, so only side contact counts.
                if (Game.isRectIntersect(this.m_x + hitBoxes[8], this.m_y + hitBoxes[9], hitBoxes[10], hitBoxes[11], x - 5, y + 6, w + 10, h - 12)) {
                    if (facing == 0 && this.m_x + hitBoxes[8] > x - 1
                            || facing == 1 && this.m_x + hitBoxes[8] + hitBoxes[10] < x - 5 + w + 10) {
                        this.blockIndex = i;
                        // The hero is snapped flush against the block. For a block at x 100 with
                        // width 30, a hero on its right goes to x 129, and a hero on its left goes
                        // to 100 - 21 - 3 - 1 = 75.
                        if (this.m_x > x) {
                            this.side = 0;
                            setPosition(x + w - 1, getY());
                        } else {
                            this.side = 1;
                            setPosition(x - hitBoxes[10] - hitBoxes[9] - 1, getY());
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds a kind 10 actor touching the front of the third kind's body box and stores its layer
     * index in targetIndex. The last match wins, and targetIndex stays at Integer.MAX_VALUE when
     * nothing matches.
     */
    private void checkBoxPickup() {
        int cnt;
        if ((cnt = LegendGame.actorLayer.numberOfChild()) <= 0) {
            return;
        }
        this.targetIndex = Integer.MAX_VALUE;
        Actor item;
        for (int i = 0; i < cnt; i++) {
            item = (Actor) LegendGame.actorLayer.getChild(i);
            if (item.kind == 10) {
                int x = item.getX();
                int w = item.getWidth();
                int y = item.getY();
                int h = item.getHeight();
                if (Game.isRectIntersect(this.m_x + hitBoxes[8], this.m_y + hitBoxes[9], hitBoxes[10], hitBoxes[11], x - 10, y + 12, w + 15, h)) {
                    if (facing == 0 && this.m_x + hitBoxes[8] > x - 10
                            || facing == 1 && this.m_x + hitBoxes[8] + hitBoxes[10] < x - 10 + w + 15) {
                        this.targetIndex = i;
                    }
                }
            }
        }
    }

    /**
     * Triggers each idle kind 8 actor, in mode 0 with nextActionTick at Integer.MAX_VALUE, that
     * lies just in front of kind 0's body box. It sets that actor's bit in
     * LegendGame.activatedMask and puts the hero into state 12.
     */
    private void activateObject() {
        int cnt;
        if ((cnt = LegendGame.actorLayer.numberOfChild()) <= 0) {
            return;
        }
        this.targetIndex = Integer.MAX_VALUE;
        for (int i = 0; i < cnt; i++) {
            Actor item;
            if ((item = (Actor) LegendGame.actorLayer.getChild(i)).kind == 8 && item.mode == 0) {
                int x = item.getX();
                int w = item.getWidth();
                int y = item.getY();
                int h = item.getHeight();
                // The object's box is widened by 15 px on each side. It must also lie beyond the
                // body edge the hero faces, with 5 px of tolerance.
                if (Game.isRectIntersect(this.m_x + hitBoxes[0], this.m_y + hitBoxes[1], hitBoxes[2], hitBoxes[3], x - 15, y + 12, w + 30, h)
                        && (facing == 0 && x + w - 5 < this.m_x + hitBoxes[0] || facing == 1 && this.m_x + hitBoxes[0] + hitBoxes[2] < x + 5)
                        && item.nextActionTick == Integer.MAX_VALUE) {
                    item.nextActionTick = item.ticks + 4;
                    LegendGame.activatedMask |= 1 << item.dir;
                    // If several objects match, each is triggered, but the state only changes once
                    // because setState ignores a repeat of the same state.
                    setState(12, 0);
                }
            }
        }
    }

    /**
     * Stores in trapIndex the last kind 9 actor touched by kind 1's body box, which is extended
     * one pixel down to reach the floor. Only the trap's middle counts, 20 px in from each side,
     * so a trap 60 px wide is touched only within its central 20 px.
     */
    private void findTrap() {
        final int cnt;
        if ((cnt = LegendGame.actorLayer.numberOfChild()) <= 0) {
            return;
        }
        this.trapIndex = Integer.MAX_VALUE;
        Actor item;
        for (int i = 0; i < cnt; i++) {
            item = (Actor) LegendGame.actorLayer.getChild(i);
            if (item.kind == 9) {
                int x = item.getX();
                int w = item.getWidth();
                int y = item.getY();
                int h = item.getHeight();
                if (Game.isRectIntersect(this.m_x + hitBoxes[4], this.m_y + hitBoxes[5], hitBoxes[6], hitBoxes[7] + 1, x + 20, y, w - 40, h)) {
                    this.trapIndex = i;
                }
            }
        }
    }

    /**
     * Resolves the strike from attack state 5 against every enemy not in state 4. The strike
     * rectangle is 18 by 32. It starts 30 px left of m_x when facing left, or at m_x + 24 when
     * facing right. Each enemy hit is put into state 3, and strikePending is cleared even when
     * nothing was hit.
     */
    private void hitEnemies(Control enemies) {
        int cnt;
        if ((cnt = enemies.numberOfChild()) < 0) return;
        int attackX = m_x + (facing == 0 ? -30 : width),
                attackY = m_y;

        Enemy enemy;
        for (int i = 0; i < cnt; i++) {
            enemy = (Enemy) enemies.getChild(i);
            if (enemy.state != 4) {
                // Enemy.hitBox holds eight ints per type, and the second four are used in enemy
                // state 2.
                int m = (enemy.kind << 3) + (enemy.state == 2 ? 4 : 0);
                final int enemyX = enemy.getX() + Enemy.hitBox[m];
                final int enemyY = enemy.getY() + Enemy.hitBox[m + 1];
                final int enemyW = Enemy.hitBox[m + 2];
                final int enemyH = Enemy.hitBox[m + 3];
                if (Game.isRectIntersect(attackX, attackY, bodySize[2], bodySize[3], enemyX, enemyY, enemyW, enemyH)) {
                    LegendGame.spawnEffect(4, m_x + facing * 45, m_y);
                    enemy.setState(3, 0);
                }
            }
        }
        strikePending = false;
    }

    /**
     * health drops before the state change. Because setState ignores a repeat, a second hit during
     * state 9 still costs health but does not restart the bounce or cooldown.
     */
    private void takeDamage(int sourceX, int amount) {
        health -= amount;
        // Integer.MIN_VALUE means no source position, so the current facing is kept. Otherwise the
        // hero faces the source: 1 when it lies to the right of m_x.
        setState(9, sourceX != Integer.MIN_VALUE ?
                sourceX > m_x ? 1 : 0 :
                facing);
        if (LegendGame.soundOn) {
            MusicPlayer.play(3);
        }
    }

    /**
     * Resolves one tick of contacts in a fixed order: riding the lifting third hero, actor
     * triggers and solid actors, the collision records, the start of a fall, enemy contact,
     * pickups, and finally the zone push. The three local flags record whether any support was
     * found. Only when none was found, and nothing sits under the body box, does a fall begin.
     */
    private void updatePhysics() {
        // Start of this hero's four-int entry in hitBoxes.
        int base = kind << 2;
        boolean landedOnTile = false;
        boolean supported = false;
        boolean onGround = false;
        // standing on the third hero while it lifts
        if (kind != 2 && LegendGame.heroes[2].state == 34) {
            if (m_speedY > 0) {
                if (LegendGame.collisionSide(m_speedX, m_speedY, this.m_x + hitBoxes[base], this.m_y + height, hitBoxes[2 + base], 1,
                        LegendGame.heroes[2].m_x + hitBoxes[8], LegendGame.heroes[2].m_y + hitBoxes[9],
                        hitBoxes[10], hitBoxes[11] / 2) == 0) {
                    final int tempHeroY = LegendGame.heroes[2].m_y + hitBoxes[9] - hitBoxes[11];
                    fallTicks = 0;
                    settleAt(this.m_x, tempHeroY);
                    this.m_x += getGroundOffset(0);
                    supported = true;
                }
            } else if (m_speedY == 0 && Game.isRectIntersect(this.m_x + hitBoxes[base], this.m_y + height, hitBoxes[2 + base], 1,
                    LegendGame.heroes[2].m_x + hitBoxes[8], LegendGame.heroes[2].m_y + hitBoxes[9], hitBoxes[10], hitBoxes[11] / 2)) {
                supported = true;
                LegendGame.heroes[2].setState(35, 0);
                partnerIndex = this.kind;
                LegendGame.spawnEffect(5, LegendGame.heroes[2].m_x + 12, LegendGame.heroes[2].m_y - 3);
                LegendGame.spawnEffect(6, LegendGame.heroes[2].m_x - 12, LegendGame.heroes[2].m_y - 3);
            }
        }
        int cnt;
        // Actors are only considered when they overlap a band 20 px wider than the hero on each
        // side, and never for a dying hero.
        if ((cnt = LegendGame.actorLayer.numberOfChild()) > 0 && state != 10) {
            int x1 = this.m_x - 20,
                    x2 = this.m_x + width + 20;

            Actor item;
            for (int i = 0; i < cnt; i++) {
                (item = (Actor) LegendGame.actorLayer.getChild(i)).scrolling = true;
                final int ax = item.getX();
                final int aw = item.getWidth();
                if (ax + aw <= x1 || x2 <= ax) {
                    continue;
                }
                final int ay = item.getY();
                final int py1 = ay - item.stepY;
                // A hero with no health is not checked against any actor. Each actor is still
                // marked as scrolling before this check.
                if (health <= 0) continue;
                if (!(item.isSolid())) {
                    continue;
                }
                if (item.kind == 4) continue;
                if ((item.kind == 14 || item.kind == 13) && item.mode == 1) continue;
                // Plain actors collide with their full box. Kinds 0 and 1, and idle trigger kinds,
                // use the short strip described below.
                final boolean plainShape = item.kind > 1 && (item.kind != 3 && item.kind != 8 && item.kind != 14
                        && item.kind != 13 && item.kind != 15 && item.kind != 12 || item.mode != 0);
                // Non-plain actors use a collision strip 10 + |stepY| tall, starting stepY
                // above their y when stepY is positive. For example, stepY 6 gives a 16-px
                // strip from y - 6.
                final int ah = plainShape ? item.getHeight() : 10 + Game.abs(item.stepY);
                final int ay1 = plainShape ? ay : item.stepY < 0 ? ay : py1;
                // Touch triggers for idle actors of kinds 3, 13, 14 and 15. Kind 3 fires only when
                // the body crosses its one-pixel centre column. Kinds 13 and 14 toggle a lever
                // bit, and kind 15 toggles a bit in activeZones.
                if (item.kind == 3 || item.kind == 14 || item.kind == 13 || item.kind == 15) {
                    if (item.mode == 0 && Game.isRectIntersect(this.m_x + hitBoxes[base], this.m_y + hitBoxes[1 + base], hitBoxes[2 + base], hitBoxes[3 + base] + 1, ax, ay1, aw, ah)) {
                        if (item.kind == 3 && item.nextActionTick == Integer.MAX_VALUE) {
                            if (Game.isRectIntersect(this.m_x + hitBoxes[base], this.m_y + hitBoxes[1 + base], hitBoxes[2 + base], hitBoxes[3 + base] + 1, ax + item.getWidth() / 2, ay1, 1, ah)) {
                                item.nextActionTick = item.ticks + 4;
                                item.fireTick = item.ticks + 4;
                            }
                        } else if (item.kind == 14 || item.kind == 13) {
                            // nextActionTick set to ticks + 4 stops the same contact from toggling
                            // again every frame.
                            if (item.nextActionTick == Integer.MAX_VALUE) {
                                item.nextActionTick = item.ticks + 4;
                                // The lever bit is toggled, and nextFlashTick is set only when the bit
                                // turns on.
                                LegendGame.leverMask ^= 1 << item.dir;
                                if (((LegendGame.leverMask >> item.dir) & 1) == 1) {
                                    item.nextFlashTick = item.ticks + 15;
                                }
                            }
                        } else if (item.kind == 15) {
                            if (item.nextActionTick == Integer.MAX_VALUE) {
                                item.nextActionTick = item.ticks + 4;
                                LegendGame.activeZones ^= 1 << item.dir;
                            }
                        }
                    }
                }
                // Kind 2 actors only hurt: one point of damage on any contact once the cooldown
                // has passed, and they never block.
                if (item.kind == 2) {
                    if (LegendGame.collisionSide(this.m_speedX, this.m_speedY, this.m_x + hitBoxes[base],
                            this.m_y + hitBoxes[1 + base] + this.m_speedY, hitBoxes[2 + base], hitBoxes[3 + base],
                            ax, ay1, aw, ah) != -1) {
                        if (tick > cooldownEnd) {
                            takeDamage(Integer.MIN_VALUE, 1);
                        }
                    }
                    continue;
                }
                // Idle trigger actors never block movement.
                if ((item.kind == 3 || item.kind == 8 || item.kind == 14 || item.kind == 13 || item.kind == 15 || item.kind == 12) && item.mode == 0) {
                    continue;
                }
                if (LegendGame.collisionSide(this.m_speedX, this.m_speedY, this.m_x + hitBoxes[base],
                        this.m_y + hitBoxes[1 + base] + this.m_speedY, hitBoxes[2 + base], hitBoxes[3 + base],
                        ax, ay1, aw, ah) != -1) {
                    // newCell and cell are the y positions the hero would rest at on the actor's
                    // top before and after the actor's vertical step.
                    int newCell = py1 - height;
                    final int cell = ay - height;
                    // For kinds 2 and up (kind 3 only when not idle), a contact that is not a
                    // clean landing is undone. If the hero came from fully below the actor, the
                    // vertical move is reverted. Otherwise the horizontal move is reverted, and a
                    // block being pushed in state 32 or 33 is stepped back so it stays beside the
                    // hero.
                    if (item.kind >= 2 && ((item.kind != 3) || item.mode != 0) && (this.m_y - this.m_speedY > newCell || this.m_y < cell)) {
                        if (this.m_y - this.m_speedY >= newCell + height + ah && this.m_y <= cell + ah + height) {
                            this.m_y -= this.m_speedY;
                        } else {
                            this.m_x -= this.m_speedX;
                            if (state == 33 || state == 32) {
                                if (this.blockIndex != Integer.MAX_VALUE) {
                                    (item = (Actor) LegendGame.actorLayer.getChild(blockIndex)).scrolling = false;
                                    item.move(-item.stepX, 0);
                                }
                            }
                        }
                    }
                    // Landing requires the feet to have been at or above the top before this step
                    // and at or below it after. The first such actor wins and carries the hero by
                    // its stepX.
                    if (this.m_y - this.m_speedY <= newCell && this.m_y >= cell && this.m_speedY > 0) {
                        if (health > 0) {
                            settleAt(this.m_x, cell);
                        }
                        onGround = true;
                        this.m_x += item.stepX;
                        this.m_x += getGroundOffset(0);
                        break;
                    }
                }
            }
            // Fallback when the main actor pass found no landing.
            if (!(onGround)) {
                for (int ii = 0; ii < cnt; ii++) {
                    Actor platform;
                    final int ax = (platform = (Actor) LegendGame.actorLayer.getChild(ii)).getX();
                    final int aw = platform.getWidth();
                    // The fallback floor probe checks only non-moving solid actors, using a 10-px
                    // strip under the feet shifted by stepY.
                    if (ax + aw <= x1 || x2 <= ax || platform.stepY != 0 || !(platform.isSolid()) || platform.kind == 4) {
                        continue;
                    }
                    final int ay = platform.getY();
                    if (!(onGround = Game.isRectIntersect(this.m_x + hitBoxes[base], this.m_y + height + platform.stepY, hitBoxes[2 + base],
                            1, ax, ay, aw, 10))) {
                        continue;
                    }
                    if (!(platform.kind != 3 && platform.kind != 8 && platform.kind != 14 && platform.kind != 13 && platform.kind != 15 && platform.kind != 12) && platform.mode == 0) {
                        continue;
                    }
                    // A match snaps the feet to the platform top and carries the hero by the
                    // platform's stepX. Idle trigger kinds are skipped even when solid.
                    this.m_y = ay - height;
                    this.m_x += platform.stepX;
                    this.m_x += getGroundOffset(0);
                    break;
                }
            }
        }
        int tilesX1, tilesX2;
        // Broad-phase range along the scroll axis: x widened by 10 px, or y widened by 20 px.
        if (LegendGame.scrollAxis == 0) {
            // Scenario HORIZONTAL
            tilesX1 = this.m_x - 10;
            tilesX2 = this.m_x + width + 10;
        } else {
            // Scenario VERTICAL
            tilesX1 = this.m_y - 20;
            tilesX2 = this.m_y + height + 20;
        }
        this.climbIndex = Integer.MAX_VALUE;
        // packed push offsets from active slope tiles
        int slopeBits = 0;
        // Each record in LegendGame.collisionList has five ints: x, y, width, height and a flag
        // word. The low byte of the flags holds the tile type in its upper five bits and a subtype
        // in its low three bits. The loop stops at the first record that starts past the range, so
        // later records are never examined. The list must therefore be ordered by start along the
        // scroll axis.
        scan:
        for (int i = 0; i < LegendGame.collisionList.length; i += 5) {
            int start;
            int end = (start = LegendGame.collisionList[i + LegendGame.scrollAxis]) + LegendGame.collisionList[i + 2 + LegendGame.scrollAxis];
            int tileType = (LegendGame.collisionList[i + 4] & 0xff) >> 3;
            if (end > tilesX1 && tilesX2 > start) {
                // Type 0 tiles are fully solid. Result 0 lands the hero on top, result 1 reverts
                // the vertical move, and results 2 and 3 revert the horizontal move and step back
                // any pushed block.
                if (tileType == 0) {
                    int res;
                    if ((res = LegendGame.collisionSide(m_speedX, m_speedY, this.m_x + hitBoxes[base], this.m_y + hitBoxes[1 + base],
                            hitBoxes[2 + base], hitBoxes[3 + base],
                            LegendGame.collisionList[i], LegendGame.collisionList[i + 1], LegendGame.collisionList[i + 2], LegendGame.collisionList[i + 3])) == 0 || res == 1) {
                        collisionFlags |= 1 << res;
                    }
                    switch (res) {
                        case 0:
                            settleAt(this.m_x, LegendGame.collisionList[i + 1] - height);
                            this.m_x += getGroundOffset(0);
                            landedOnTile = true;
                            break;
                        case 1:
                            this.m_y -= m_speedY;
                            break;
                        case 2:
                        case 3: {
                            this.m_x -= m_speedX;
                            if (this.state != 33 && this.state != 32 || this.blockIndex == Integer.MAX_VALUE) {
                                break;
                            }
                            Actor pushed;
                            (pushed = (Actor) LegendGame.actorLayer.getChild(blockIndex)).scrolling = false;
                            pushed.move(-pushed.stepX, 0);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    boolean touching = Game.isRectIntersect(this.m_x + hitBoxes[base], this.m_y + hitBoxes[1 + base],
                            hitBoxes[2 + base], hitBoxes[3 + base], LegendGame.collisionList[i], LegendGame.collisionList[i + 1], LegendGame.collisionList[i + 2], LegendGame.collisionList[i + 3]);
                    switch (tileType) {
                        case 1:
                            // Type 1 tiles can only be landed on from above, between the previous
                            // and current feet positions. A hero resting on the top at zero
                            // vertical speed also counts as supported. A landing ends the whole
                            // scan.
                            if (m_speedY > 0 && touching) {
                                int tv = LegendGame.collisionList[i + 1] - height;
                                if (this.m_y - this.m_speedY <= tv && this.m_y >= tv) {
                                    if (health > 0) {
                                        settleAt(m_x, tv);
                                        m_x += getGroundOffset(0);
                                    }
                                    supported = true;
                                    break scan;
                                }
                                break;
                            }
                            if (m_speedY == 0 && Game.isRectIntersect(m_x + hitBoxes[base], m_y + height, hitBoxes[2 + base], 1,
                                    LegendGame.collisionList[i], LegendGame.collisionList[i + 1], LegendGame.collisionList[i + 2], LegendGame.collisionList[i + 3])) {
                                supported = true;
                            }
                            break;
                        case 2:
                            // Type 2 hazards hurt only with subtype 0, for 8 points, once the
                            // cooldown has passed.
                            if (touching && state != 10 && (LegendGame.collisionList[i + 4] & 0xff & 7) == 0 && tick > cooldownEnd) {
                                takeDamage(Integer.MIN_VALUE, 8);
                            }
                            break;
                        case 3: {
                            // Type 3 zones pack a lane (bits 24 and 25), an amount (bits 16 to 19)
                            // and a switch bit number (bits 8 to 11). The amount is ORed into byte
                            // lane of slopeBits only while that switch bit is set in activeZones.
                            // Two zones in one lane therefore combine bitwise: amounts 3 and 4
                            // give 7.
                            int lane = (LegendGame.collisionList[i + 4] >> 24) & 3;
                            int amount = (LegendGame.collisionList[i + 4] >> 16) & 15;
                            int switchBit = (LegendGame.collisionList[i + 4] >> 8) & 15;
                            if (touching && (LegendGame.activeZones >> switchBit & 1) == 1) {
                                slopeBits |= amount << lane * 8;
                            }
                            break;
                        }
                        case 4:
                            // Type 4 tiles are climbable and can also be stood on from above.
                            // Standing support counts only when the feet are exactly on the top,
                            // or while in state 6 or 7.
                            if (touching) {
                                climbIndex = i;
                            }
                            if (m_speedY > 0 && touching) {
                                int tv = LegendGame.collisionList[i + 1] - height;
                                if (this.m_y - this.m_speedY <= tv && this.m_y >= tv) {
                                    if (health > 0) {
                                        settleAt(m_x, tv);
                                        m_x += getGroundOffset(0);
                                    }
                                    supported = true;
                                    break scan;
                                }
                                break;
                            }
                            if (m_speedY == 0 && Game.isRectIntersect(m_x + hitBoxes[base], m_y + height, hitBoxes[2 + base], 1,
                                    LegendGame.collisionList[i], LegendGame.collisionList[i + 1], LegendGame.collisionList[i + 2], LegendGame.collisionList[i + 3])) {
                                if (LegendGame.collisionList[i + 1] == m_y + height || state == 6 || state == 7) {
                                    supported = true;
                                }
                                climbIndex = i;
                            }
                            break;
                        case 5:
                        case 6:
                        case 7: {
                            // Types 5 to 7 give 24 message indexes: subtype plus 8 per type, so
                            // type 6 with subtype 2 gives 10. An unseen message wraps
                            // strings[index + 17] at width 130 and opens dialog 17 + index.
                            // Nothing shown here sets the seen flag, so the message is raised on
                            // every tick of contact until something else does.
                            int subtype = LegendGame.collisionList[i + 4] & 0xff & 7;
                            int index = subtype + (tileType - 5) * 8;
                            if (touching && index <= 24 && LegendGame.seenFlags[index] == 0) {
                                LegendGame.textOffset = 0;
                                LegendGame.pageBreaks = LegendGame.wrapText(LegendGame.strings[index + 17], 130);
                                MKMidlet.game.showDialog(17 + index);
                            }
                            break;
                        }
                        case 10:
                            // Each kind sets its own exit bit. step switches the game to state 9
                            // once all three bits are set (value 7).
                            if (touching) {
                                LegendGame.exitMask |= 1 << kind;
                            }
                            break;
                        case 11:
                        case 12:
                        case 13: {
                            // Types 11 to 13 map to event ids in the same way, and pass the hero's
                            // kind bit and the tile's position to triggerEvent while the event is
                            // still locked.
                            int subtype = LegendGame.collisionList[i + 4] & 0xff & 7;
                            int id = subtype + (tileType - 11) * 8;
                            if (touching && id <= 24 && LegendGame.unlockedFlags[id] == 0) {
                                LegendGame.triggerEvent(id, 1 << kind, LegendGame.collisionList[i], LegendGame.collisionList[i + 1]);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else if (start > tilesX2) {
                break;
            }
        }
        // A fall starts only when nothing supports the hero, nothing overlaps the body box
        // extended one pixel down, and the hero is not already moving vertically.
        if (!landedOnTile && !supported && !onGround
                && LegendGame.findCollision(this.m_x + hitBoxes[base], this.m_y + hitBoxes[1 + base], hitBoxes[2 + base], hitBoxes[3 + base] + 1, 0) == -1
                && m_speedY == 0) {
            // States 3, 5, 8 and 20, or a hero with no health, only set inAir, so gravity resumes
            // without changing the state.
            if (state != 5 && state != 8 && state != 20 && health > 0 && state != 3) {
                setState(3, facing);
            } else {
                inAir = true;
            }
        }
        Enemy enemy;
        // Contact with enemies in the bullet list, using the same eight-ints-per-kind hitBox
        // layout as hitEnemies. Kinds 1, 3 and 4 are ignored while their stateDeadline lies ahead,
        // which the guard below sets 100 ticks out.
        if ((cnt = LegendGame.bulletList.numberOfChild()) > 0) {
            int x1 = this.m_x - 20, x2 = this.m_x + width + 20;
            for (int i = 0; i < cnt; i++) {
                int m = ((enemy = (Enemy) LegendGame.bulletList.getChild(i)).kind << 3) + (enemy.state == 2 ? 4 : 0);
                final int enemyX = enemy.getX() + Enemy.hitBox[m];
                final int enemyW = Enemy.hitBox[m + 2];
                if ((enemy.kind == 1 || enemy.kind == 3 || enemy.kind == 4) && enemy.stateDeadline > enemy.tick) {
                    continue;
                }
                if (enemyX + enemyW <= x1 || x2 <= enemyX) {
                    continue;
                }
                int res;
                // The test uses the enemy's velocity relative to the hero, so two bodies moving
                // together count as still.
                if ((res = LegendGame.collisionSide(enemy.m_speedX - m_speedX, enemy.m_speedY - m_speedY, enemyX,
                        enemy.getY() + Enemy.hitBox[1 + m], enemyW, Enemy.hitBox[3 + m],
                        this.m_x + hitBoxes[base], this.m_y + hitBoxes[1 + base], hitBoxes[2 + base], hitBoxes[3 + base])) == -1) {
                    continue;
                }
                // Kind 1 guards while standing, walking or already guarding. A frontal contact
                // within 20 px of the facing edge enters state 22, and contact with enemy kind 3
                // from result 0 enters state 23. Any other contact hurts once the cooldown has
                // passed and makes the enemy recover for 16 ticks.
                if (this.kind == 1 && (this.state == 4 || this.state == 1 || this.state == 22)) {
                    this.attacking = true;
                    stateEnd = tick + 2;
                    if (enemy.kind == 1 || enemy.kind == 4) {
                        LegendGame.spawnEffect(1, this.m_x + facing * 34, this.m_y);
                        if (LegendGame.soundOn) {
                            MusicPlayer.play(6);
                        }
                    }
                    switch (res) {
                        case 0:
                            if (enemy.kind == 3) {
                                setState(23, 0);
                                enemy.stateDeadline = enemy.tick + 100;
                            }
                            break;
                        case 2:
                            if (facing == 0 && enemyX + enemyW - this.m_x < 20) {
                                setState(22, 0);
                                if (enemy.kind == 1 || enemy.kind == 4) {
                                    enemy.stateDeadline = enemy.tick + 100;
                                }
                                // A guarded kind 2 enemy that is still active pushes the hero out
                                // beside it. Other enemies are stepped back by their own speed.
                                if (enemy.kind == 2 && enemy.state != 3 && enemy.state != 4) {
                                    setPosition(enemyX + enemyW, m_y);
                                } else {
                                    enemy.setPosition(enemy.getX() - enemy.m_speedX, enemy.getY());
                                }
                            } else if (this.cooldownEnd < tick) {
                                takeDamage(Integer.MIN_VALUE, 1);
                                enemy.recoverUntil = enemy.tick + 16;
                            }
                            break;
                        case 3:
                            if (facing == 1 && this.m_x + hitBoxes[base] + hitBoxes[base + 2] - enemyX < 20) {
                                setState(22, 0);
                                if (enemy.kind == 1 || enemy.kind == 4) {
                                    enemy.stateDeadline = enemy.tick + 100;
                                }
                                if (enemy.kind == 2 && enemy.state != 3 && enemy.state != 4) {
                                    setPosition(enemyX - hitBoxes[base] - hitBoxes[2 + base], m_y);
                                } else {
                                    enemy.setPosition(enemy.getX() - enemy.m_speedX, enemy.getY());
                                }
                            } else if (this.cooldownEnd < tick) {
                                takeDamage(Integer.MIN_VALUE, 1);
                                enemy.recoverUntil = enemy.tick + 16;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (this.cooldownEnd < tick) {
                    takeDamage(Integer.MIN_VALUE, 1);
                    enemy.recoverUntil = enemy.tick + 16;
                }
            }
        }
        // Pickups are 12 by 12. The z value packs the pickup code in its low byte and an object
        // index in the next byte.
        cnt = LegendGame.particleLayer.numberOfChild();
        if (cnt > 0 && health > 0) {
            final int bodyX = m_x + hitBoxes[base],
                    bodyY = m_y + hitBoxes[1 + base],
                    bodyW = hitBoxes[2 + base],
                    bodyH = hitBoxes[3 + base];

            Control pickup;
            for (int i = 0; i < cnt; i++) {
                final int pickupX = (pickup = LegendGame.particleLayer.getChild(i)).getX(),
                        pickupY = pickup.getY(),
                        pickupW = 12,
                        pickupH = 12;
                if (Game.isRectIntersect(bodyX, bodyY, bodyW, bodyH, pickupX, pickupY, pickupW, pickupH)) {
                    final int k = pickup.getZ();
                    final int code = k & 255;
                    final int objType = (k >> 8) & 255;
                    // Codes below 10 are marked collected and removed. Code 3 heals 1 and code 4
                    // heals 3, up to 6, while codes 0 to 2 go into a slot. Only one pickup is
                    // taken per tick, because the loop stops after a removal. Codes of 10 and up
                    // are never removed here.
                    if (code < 10) {
                        // Each object has five mapTiles entries, and the fifth marks it
                        // collected.
                        LegendGame.mapTiles[objType * 5 + 4] = 1;
                    }
                    if (code < 10) {
                        switch (code % 10) {
                            case 3:
                            case 4: {
                                health += (code % 10 == 3) ? 1 : 3;
                                if (health > 6) health = 6;
                            }
                            break;
                            case 0:
                            case 1:
                            case 2: {
                                addSlot(code % 10);
                            }
                            break;
                            default:
                                break;
                        }
                        LegendGame.particleLayer.removeChild(i);
                        break;
                    }
                }
            }
        }
        // The packed bytes are unpacked into signed pushes: slopeY is byte 1 minus byte 0, and
        // slopeX is byte 3 minus byte 2. For example, slopeBits 0x400 gives slopeY 4 and slopeX 0,
        // and 0x30000 gives slopeX -3.
        if (slopeBits != 0 && !onSlope) {
            onSlope = true;
            slopeY = (slopeBits >> 8 & 255);
            slopeY -= slopeBits & 255;
            slopeX = (slopeBits >> 24 & 255);
            slopeX -= (slopeBits >> 16 & 255);
            // m_speedX gets slopeX once on entry and loses it again on exit, so walking speed is
            // restored when the push area is left.
            m_speedX += slopeX;
        } else if (slopeBits == 0) {
            m_speedX -= slopeX;
            onSlope = false;
            slopeX = 0;
            slopeY = 0;
        }
        // Resting on the ground counts as a bottom contact, so a simultaneous head hit on the next
        // tick reads as being crushed.
        if (!(inAir) && m_speedY == 0) {
            collisionFlags |= 1;
        }
    }

    /**
     * Key codes as handled here: 1 up, 2 left, 5 right, 6 down and 8 action. Type 1 is a press and
     * type 2 a release, and lastKey is updated before any check.
     */
    public final void handleKey(int type, int key) {
        lastKey = (type & 0xFFFF) << 16 | key & 0xFFFF;
        if (type == 1) {
            // Presses are ignored while an attack, activation, disarm, box pickup or state 13 is
            // running.
            if (state == 5 || state == 12 || state == 13 || state == 21 || state == 30)
                return;
            keys:
            switch (key) {
                case 1:
                    // Up starts climbing only when a climbable tile is touched and the feet are
                    // not already on its top. Otherwise only kind 0 standing on flat or downward
                    // ground jumps, and it keeps the zone's horizontal push.
                    if (climbIndex != Integer.MAX_VALUE && m_y + height != LegendGame.collisionList[climbIndex + 1] && state != 31 && health > 0) {
                        setState(7, 0);
                        m_speedY = -jumpSpeeds[kind];
                        break;
                    }
                    if (state == 4 && kind == 0 && slopeY <= 0) {
                        setState(2, 0);
                        m_speedX = slopeX;
                    }
                    break;
                case 2:
                case 5:
                    facing = key == 5 ? 1 : 0;
                    // States 4, 6, 20, 22, 31 and all unlisted states leave through the labelled
                    // break. Only states 2 and 3 reach the steering code after this switch.
                    switch (state) {
                        case 2:
                            break;
                        case 3:
                            if (m_curAction != facing + jumpAnims[kind]) {
                                int velY = this.m_speedY;
                                changeAction(facing + jumpAnims[kind], true);
                                this.m_speedY = velY;
                            }
                            break;
                        case 4:
                        case 22:
                            if (!attacking) {
                                setState(1, facing);
                            }
                            break keys;
                        case 6:
                            setState(7, 0);
                            m_speedX = key == 5 ? jumpSpeeds[kind] : -jumpSpeeds[kind];
                            break keys;
                        case 20:
                            changeAction(facing + 4, true);
                            break keys;
                        case 31:
                            // Grabbing a block turns a side press into state 32 when the press
                            // points from the hero toward the block, and into state 33 when it
                            // points away. For state 33 the speed follows the pressed direction,
                            // then facing is flipped back toward the block.
                            setState((side ^ facing) == 0 ? 32 : 33, 0);
                            if (state == 33) {
                                facing = 1 - facing;
                            }
                            break keys;
                        default:
                            break keys;
                    }
                    // steering while jumping or falling
                    if (!onSlope) {
                        m_speedX = key == 5 ? m_speedX + 7 : m_speedX - 7;
                        if (Game.abs(m_speedX) >= 7) {
                            m_speedX = facing == 0 ? -7 : 7;
                        }
                        break;
                    }
                    m_speedX = slopeX;
                    m_speedX += facing == 0 ? -7 : 7;
                    break;
                case 6:
                    // Down starts climbing downward. From standing, the hero moves one pixel down
                    // so the foot check no longer treats it as standing on the top.
                    if (climbIndex != Integer.MAX_VALUE && health > 0 && state != 31) {
                        setState(7, 0);
                        m_speedY = jumpSpeeds[kind];
                        if (prevState == 4) {
                            m_y++;
                        }
                    }
                    break;
                case 8: {
                    // A successful lock opening uses up the action press. Otherwise the press goes
                    // to the kind's own action.
                    if (state == 4 && useKey()) {
                        break;
                    }
                    switch (kind) {
                        case 0: {
                            if (state == 4) {
                                // If an object was activated, state 12 is at least 8, so the
                                // attack below is skipped.
                                activateObject();
                            }
                            if (state < 8) {
                                setState(5, 0);
                            }
                        }
                        break;
                        case 1: {
                            if (state == 4) {
                                findTrap();
                                if (trapIndex != Integer.MAX_VALUE) {
                                    setState(21, 0);
                                }
                            }
                        }
                        break;
                        case 2:
                            // Kind 2 while standing tries a box pickup first, then grabbing a
                            // block, and lifts (state 34) when there is neither. Pressing again
                            // while grabbing or lifting returns to standing.
                            if (state == 4) {
                                checkBoxPickup();
                                if (targetIndex != Integer.MAX_VALUE) {
                                    setState(30, 0);
                                } else {
                                    findBlock();
                                    if (blockIndex != Integer.MAX_VALUE) {
                                        setState(31, 0);
                                    } else {
                                        setState(34, 0);
                                    }
                                }
                            } else if (state == 31 || state == 34) {
                                setState(4, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
            return;
        }
        // Releasing a side key stops a walk through settleAt, stops climbing, and turns a push or
        // pull back into a plain grab. Because lastKey still holds this release, settleAt does not
        // restart walking.
        if (type == 2) {
            if (key == 2 || key == 5) {
                if (state == 1) {
                    settleAt(m_x, m_y);
                } else if (state == 7) {
                    setState(6, 0);
                } else if (state == 32 || state == 33) {
                    setState(31, 0);
                }
            } else {
                // Releasing any other key also stops climbing.
                if (state == 7) {
                    setState(6, 0);
                }
            }
            lastKey = 0;
        }
    }

    public static void loadSprites() {
        // Each row holds four shorts per frame: x, y, width and height within that kind's image.
        // The frame count passed to ImageSet is the row length divided by four.
        short[][] s = {{0, 0, 24, 29, 24, 0, 24, 29, 49, 0, 22, 29, 72, 0, 24, 29, 96, 0, 23, 29, 121, 0, 22, 29, 143,
                0, 24, 25, 167, 0, 24, 24, 191, 0, 24, 25, 215, 0, 24, 24, 239, 0, 26, 29, 265, 0, 43, 37, 308, 0, 43,
                37, 351, 6, 34, 31, 385, 0, 34, 31, 419, 3, 26, 29, 445, 6, 25, 21, 470, 6, 25, 22, 495, 6, 25, 21, 520,
                6, 25, 22, 545, 0, 22, 29, 567, 0, 22, 29, 589, 0, 26, 29, 615, 0, 26, 29, 641, 0, 29, 26, 670, 0, 29,
                26, 699, 6, 25, 20},
                {0, 0, 29, 29, 29, 0, 29, 29, 58, 0, 29, 29, 87, 0, 29, 29, 116, 0, 29, 29, 145, 0, 29, 29, 174, 0, 29,
                        29, 203, 0, 29, 29, 232, 0, 29, 29, 261, 0, 29, 29, 290, 0, 29, 29, 319, 0, 29, 29, 348, 0, 26, 29, 374,
                        0, 26, 29, 400, 0, 26, 29, 429, 0, 26, 29, 459, 5, 26, 19},
                {0, 0, 26, 29, 26, 0, 26, 29, 52, 0, 26, 29, 78, 0, 26, 29, 104, 0, 26, 29, 130, 0, 26, 29, 156, 0, 26,
                        29, 182, 0, 26, 29, 208, 0, 26, 29, 234, 0, 26, 29, 260, 0, 26, 29, 286, 0, 26, 29, 312, 0, 26, 29, 338,
                        0, 26, 29, 364, 0, 26, 29, 390, 0, 26, 29, 416, 0, 26, 29, 442, 0, 26, 29, 468, 0, 26, 29, 494, 0, 26,
                        29, 520, 0, 26, 29, 546, 0, 26, 29, 572, 0, 26, 29, 598, 0, 26, 29, 624, 8, 25, 21}};
        for (int i = 0; i < 3; i++) {
            // Loads p0.png, p1.png and p2.png, in kind order.
            sprites[i] = new ImageSet(Game.loadImage(new StringBuffer().append("p").append(i).append(".png").toString()), s[i], 0, s[i].length / 4);
        }
    }

    private void removeSlot(int index) {
        slots[index] = -1;
    }

    // Distance needed to push the player out of the overlapping solid tile along the given axis.
    private int getGroundOffset(int axis) {
        int val;
        // Tests kind 0's body box against the collision records. It returns 0 when nothing
        // overlaps.
        if ((val = LegendGame.findCollision(this.m_x + hitBoxes[0], this.m_y + hitBoxes[1], hitBoxes[2], hitBoxes[3], 0)) != -1) {
            int sx = LegendGame.collisionList[val + axis], ex = sx + LegendGame.collisionList[val + 2 + axis];
            int plx1, plx2;
            if (axis == 0) {
                plx1 = m_x;
                plx2 = m_x + width;
            } else {
                plx1 = m_y;
                plx2 = m_y + height;
            }
            // rx is how far the hero's far edge reaches into the tile, and lx how far the tile's
            // far edge reaches past the body's near edge. The smaller one wins, plus one pixel of
            // clearance. For a tile spanning 100 to 132 and m_x 80, rx is 4 and lx is 49, so the
            // result is -5.
            int rx = plx2 - sx, lx = ex - (plx1 + hitBoxes[axis]);
            if (Game.abs(rx) < Game.abs(lx)) {
                return -(rx) - 1;
            }
            return lx + 1;
        }
        return 0;
    }

    @Override
    public final void step(long t) {
        // In these game states only the base actor advances, without ticking, physics or input
        // effects.
        if (LegendGame.gameState == 1 || LegendGame.gameState == 8 || LegendGame.gameState == 9 || LegendGame.gameState == 10 || LegendGame.gameState == 7
                || LegendGame.gameState == 11 || LegendGame.gameState == 12 || LegendGame.gameState == 13 || LegendGame.gameState == 14 || LegendGame.gameState == 6) {
            super.step(t);
            return;
        }
        tick++;
        attacking = false;
        // Gravity adds 4 per tick up to a fall speed of 12. Standing, hovering or being pushed
        // vertically resets the fall counter.
        if (inAir && state != 20 && slopeY == 0) {
            m_speedY += 4;
            if (m_speedY > 12) {
                m_speedY = 12;
            }
        } else {
            fallTicks = 0;
        }
        // updateState runs before collisionFlags is cleared, so it sees the flags from the
        // previous tick's physics.
        updateState();
        collisionFlags = 0;
        if (state != 10) {
            if (strikePending) {
                hitEnemies(LegendGame.bulletList);
            }
            // blink while invulnerable
            if (tick <= cooldownEnd) {
                if (tick < cooldownEnd && health > 0) {
                    m_visible = (tick & 1) == 1;
                } else {
                    m_visible = true;
                }
            }
        }
        super.step(t);
        updatePhysics();
        centerX = m_x + m_width / 2;
        centerY = m_y + m_height / 2;
        // The position is clamped inside the map using the shared width and height. For a map 640
        // px wide, m_x 630 becomes 616.
        if (m_x < 0 || m_x + width > LegendGame.mapWidth) {
            m_x = (m_x < 0) ? 0 : LegendGame.mapWidth - width;
        }
        if (m_y < 0 || m_y + height > LegendGame.mapHeight) {
            m_y = (m_y < 0) ? 0 : LegendGame.mapHeight - height;
        }
        if (LegendGame.exitMask == 7) {
            MKMidlet.game.changeState(9, 0);
        }
        // Any held key marks a pending dialog as skippable.
        if (LegendGame.pendingDialog != Integer.MAX_VALUE && lastKey != 0) {
            LegendGame.dialogSkip = true;
        }
        // An upward push lifts the hero into the air. Kind 1 switches to state 20, the others
        // fall. m_speedY is then pinned to the push every tick.
        if (slopeY < 0 && state != 5 && state != 9) {
            if (kind == 1) {
                setState(20, 0);
            } else {
                setState(3, 0);
            }
        }
        if (slopeY < 0) {
            m_speedY = slopeY;
        }
    }

    public final void settleAt(int px, int py) {
        setPosition(px, py);
        if (health < 0) return;
        // A hero still attacking in state 5 keeps that state when landing.
        if (fallTicks >= 9) {
            takeDamage(Integer.MIN_VALUE, (fallTicks - 9) / 6 + 1);
        } else if (state != 5) {
            setState(4, this.facing);
            int key = lastKey & 0xFFFF;
            // settleAt doubles as the landing handler. fallTicks counts ticks spent in state 3,
            // so a fall of 9 or more ticks deals (fallTicks - 9) / 6 + 1 damage instead of
            // standing. For example, 9 ticks deals 1, 15 deals 2 and 21 deals 3. The position is
            // always set, even when the method returns early.
            if ((lastKey & -(1 << 16)) == (1 << 16)) {
                // If the last event was a press of a side key, the hero resumes walking that way
                // right after landing.
                if (key == 2 || key == 5) {
                    setState(1, key == 2 ? 0 : 1);
                }
            }
        }
    }

    /**
     * Runs each non-paused step before physics. A crush (collisionFlags 3) costs 8 health at once,
     * with no cooldown check, unless the hero is climbing or jumping. Otherwise the current
     * state's timer or condition decides the next state.
     */
    private void updateState() {
        if (collisionFlags == 3 && !(state == 7 || state == 6 || state == 2)) {
            takeDamage(Integer.MIN_VALUE, 8);
            return;
        }
        switch (state) {
            case 9:
                if (tick > stateEnd) {
                    setState((health > 0) ? 4 : 10, 0);
                }
                break;
            case 10:
                m_visible = true;
                if (tick > stateEnd) {
                    MKMidlet.game.changeState(10, kind);
                }
                break;
            case 2:
                if (m_speedY == 0) {
                    setState(3, 0);
                }
                break;
            case 3:
                if (kind == 1 && tick > nextTick) {
                    setState(20, 0);
                    return;
                }
                fallTicks++;
                break;
            case 5:
                // strikePending turns on for the last attack tick only. hitEnemies clears it, so
                // each attack hits once.
                if ((stateEnd - tick) < 1) strikePending = true;
                if (tick > stateEnd) {
                    // After an attack the hero returns to the state it came from. Walk becomes
                    // stand, and jump or state 6 become a fall.
                    setState(prevState == 1 ? 4 : prevState
                            == 2 ? 3 : prevState == 6 ? 3 : prevState, 0);
                }
                // An attack in mid-fall keeps counting fall ticks, so it does not avoid fall
                // damage.
                if (prevState == 3) fallTicks++;
                break;
            case 7:
            case 6:
                // Climbing or holding ends in a fall once no climbable tile is touched.
                if (climbIndex == Integer.MAX_VALUE) {
                    setState(3, 0);
                }
                break;
            case 12:
                if (tick > stateEnd) {
                    setState(4, 0);
                }
                break;
            case 20:
                // Drift down at 4, or follow an upward push while one is active.
                m_speedY = slopeY >= 0 ? 4 : slopeY;
                break;
            case 21:
                if (kind == 1) {
                    if (tick > stateEnd) {
                        ((Actor) LegendGame.actorLayer.getChild(trapIndex)).activate();
                        trapIndex = Integer.MAX_VALUE;
                        setState(4, 0);
                    }
                }
                break;
            case 23:
            case 22:
                if (kind == 1) {
                    if (tick > stateEnd) {
                        settleAt(m_x, m_y);
                    }
                }
                break;
            case 30:
                if (kind == 2) {
                    if (tick > stateEnd) {
                        // Removing the actor shifts the layer indexes after it, so blockIndex and
                        // other stored indexes may then point elsewhere.
                        LegendGame.actorLayer.removeChild(targetIndex);
                        targetIndex = Integer.MAX_VALUE;
                        setState(4, 0);
                    }
                }
                break;
            case 31:
                if (kind == 2) {
                    // The grab lasts only while findBlock still finds a block in front.
                    findBlock();
                    if (blockIndex == Integer.MAX_VALUE) {
                        setState(4, 0);
                    }
                }
                break;
            case 32:
            case 33:
                Actor pushed;
                findBlock();
                if (kind == 2) {
                    if (blockIndex == Integer.MAX_VALUE) {
                        setState(4, 0);
                    } else {
                        pushed = (Actor) LegendGame.actorLayer.getChild(blockIndex);
                        // The block moves at the hero's speed, and updatePhysics steps it back
                        // when the hero is blocked.
                        pushed.stepX = m_speedX;
                    }
                }
                break;
            case 35:
                // launch the hero standing on top
                if (stateEnd - tick == 1) {
                    // A partner not yet jumping is put into state 2 with no sideways speed. A
                    // partner already jumping gets an extra -12 of upward speed.
                    if (LegendGame.heroes[partnerIndex].state != 2) {
                        LegendGame.heroes[partnerIndex].setState(2, 0);
                        LegendGame.heroes[partnerIndex].m_speedX = 0;
                    } else {
                        LegendGame.heroes[partnerIndex].m_speedY -= 12;
                    }
                } else if (tick > stateEnd) {
                    setState(34, 0);
                }
                break;
            default:
                break;
        }
    }

}
