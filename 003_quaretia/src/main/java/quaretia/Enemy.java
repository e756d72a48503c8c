/*
 * Runs enemy actors built from a two-digit spawn code: each tick `step` applies gravity, picks an
 * action from range checks against up to three heroes, times out the hurt and dying states, lets
 * the base actor move, and then `moveAndCollide` corrects the position. `setState` is the single
 * place where a state is entered. It picks the animation action from `frameTable` plus `facing`,
 * and it sets the speeds and timers that `step` later compares against the shared `tick` counter.
 * `stateDeadline`, `turnTick`, `recoverUntil` and `nextAttackTick` are all absolute tick numbers.
 * `airborne` links gravity, the AI and collision.
 */
package quaretia;

import com.pellevel.game.Game;
import com.pellevel.game.ImageSet;

public final class Enemy extends com.pellevel.game.Actor {

    // per kind: x, y, width, height of the body box, then the box used while attacking
    public static final int[] hitBox = {
        0, 0, 37, 30, 0, 0, 37, 30,
        0, 0, 10, 10, 0, 0, 10, 10,
        0, 0, 29, 29, 0, 0, 29, 29,
        0, 0, 17, 15, 0, 0, 17, 15,
        0, 0, 20,  7, 0, 0, 20,  7
    };

    /**
     * Indexed by kind and handed to `setActionSequences`. The action number given to
     * `changeAction` is an index into the kind's row.
     */
    public static final int[][][] actionSequences = {
        {
            {65532, 1, 0, 1048578, 0, 2097153, 0},
            {4, 5242881, 0, 6291458, 0, 7340033, 0},
            {65530, 1, 0, 1048578, 0, 2097153, 0},
            {6, 5242881, 0, 6291458, 0, 7340033, 0},
            {65530, 3145729, 16748544, 4194305, 16748544},
            {6, 8388609, 16748544, 9437185, 16748544}
        },
        {
            {65524, 1, 0},
            {12, 1, 0}
        },
        {
            {65533, 2, 0, 1048578, 0, 2097154, 0},
            {3, 4194306, 0, 5242882, 0, 6291458, 0},
            {0, 2, 0, 1048578, 0, 2097154, 0},
            {0, 4194306, 0, 5242882, 0, 6291458, 0},
            {0, 3145729, 4094},
            {0, 7340033, 2}
        },
        {
            {524288, 1, 0, 1048577, 0},
            {-524288, 1, 0}
        },
        {
            {65524, 1, 0},
            {12, 1048577, 0}
        }
    };

    /**
     * Per kind, entries 0, 2, 4 and 6 are the base action for states 0, 1, 2 and 7, and `facing`
     * (0 or 1) is added to them. Kind 3's row is all zeros, so every state of that kind shows
     * action 0 or 1.
     */
    public static final int[][] frameTable = {
        {0, 1, 2, 3, 4, 5, 0, 1},
        {0, 1, 0, 1, 0, 1, 0, 1},
        {0, 1, 2, 3, 4, 5, 0, 1},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 1, 0, 1, 0, 1, 0, 1}
    };

    // per kind: chase range x, y, then attack range x, y
    public static final int[] rangeTable = {
        80, 20, 40, 20, 0, 0, 0, 0, 0, 0,
        80, 20, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Four values (x, y, width, height) per rectangle. The last argument of each `ImageSet` below
     * equals the rectangle count of its row, for example 10 for kind 0 and 1 for kind 1.
     */
    public static final short[][] frameRects = {
        {0, 0, 37, 30, 37, 0, 37, 30, 74, 0, 37, 30, 111, 0, 37, 37, 148, 0, 37, 37,
         185, 0, 37, 30, 222, 0, 37, 30, 259, 0, 37, 30, 296, 0, 37, 37, 333, 0, 37, 37},
        {0, 0, 10, 10},
        {0, 0, 29, 29, 29, 0, 29, 29, 58, 0, 29, 29, 87, 0, 29, 29, 116, 0, 29, 29,
         145, 0, 29, 29, 174, 0, 29, 29, 203, 0, 29, 29},
        {0, 0, 17, 15, 17, 0, 17, 15},
        {0, 0, 20, 7, 0, 7, 20, 7}
    };

    /**
     * 0 idle or patrol, 1 chase, 2 attack, 3 hurt, 4 dead, 5 launched upward, 6 knocked sideways
     * while falling, 7 falling. Once 4 is reached, `setState` accepts no other state.
     */
    public int state;
    /**
     * 0 moves left and 1 moves right (see the -4/4 speeds in `setState`). Turning around is always
     * done as 1 - facing.
     */
    public int facing;
    public int width;
    public int height;
    public int kind;
    /**
     * Starts as the ones digit of the spawn code. A hit in state 3 that brings it to 0 or below
     * switches to state 4.
     */
    public int hitsLeft;
    public int nextAttackTick;
    public int recoverUntil;
    public int stateDeadline;
    /**
     * Set by `isTargetInRange` to 0 when the hero is to the left of the enemy's center and to 1
     * otherwise. `chooseAttack` resets it to `facing` first.
     */
    public int targetSide;
    public int turnTick;
    public int tick;
    public boolean airborne;
    /**
     * -1 means no remembered hero. `chooseAttack` tests this hero first when the value is not
     * negative, and clears it when nothing is in range.
     */
    public int lastTargetIndex = -1;

    /**
     * Indexed by kind, so the order must match frameRects, actionSequences and frameTable.
     */
    public static ImageSet[] animations = {
        new ImageSet(Game.loadImage("s.png"), frameRects[0], 0, 10),
        new ImageSet(Game.loadImage("a.png"), frameRects[1], 0, 1),
        new ImageSet(Game.loadImage("k.png"), frameRects[2], 0, 8),
        new ImageSet(Game.loadImage("ee.png"), frameRects[3], 0, 2),
        new ImageSet(Game.loadImage("ka.png"), frameRects[4], 0, 2)
    };

    /**
     * The tens digit chooses the kind and the ones digit the hits. Code 23 gives kind 2 with 3
     * hits, and code 41 gives kind 4 with 1 hit.
     */
    public Enemy(int spawnCode, int posX, int posY) {
        hitsLeft = spawnCode % 10;
        kind = spawnCode / 10;
        setPosition(posX, posY);
        setPresentation(animations[kind]);
        setActionSequences(actionSequences[kind]);
        int offset = kind << 3;
        // The x offset is counted on both sides so the box stays centered. Every offset in
        // `hitBox` is 0, so for kind 0 this gives width 37 and height 30.
        width = hitBox[offset] * 2 + hitBox[offset + 2];
        m_width = width;
        height = hitBox[offset + 1] + hitBox[offset + 3];
        m_height = height;
        changeAction(frameTable[kind][0], true);
    }

    /**
     * The early return when neither state nor side changes keeps repeated calls from restarting
     * timers or animations. `moveAndCollide` relies on this when it calls `setState(7, facing)` on
     * every airborne tick.
     */
    public final void setState(int newState, int side) {
        if (state == 4) return;
        boolean changed = newState != state || side != facing;
        if (!changed) return;

    	facing = side;
    	state = newState;

    	switch (state) {
        case 0:
        	// `step` flips `facing` when `tick` reaches this value, so an idle enemy turns around
        	// every 16 ticks.
        	turnTick = tick + 16;
        	changeAction(frameTable[kind][0] + facing, true);
            break;

        case 1:
        	changeAction(frameTable[kind][2] + facing, true);
            break;

        case 2:
        	changeAction(frameTable[kind][4] + facing, true);
        	stateDeadline = tick + 1;
        	if (kind == 2) {
                // Kind 2 fires a kind 4 projectile with one hit. It spawns at `m_x` when facing
                // left and 10 px further right when facing right, and it is offset 7 px down. Its
                // action is 0 or 1 according to `facing`.
                Enemy turretBullet = new Enemy(41, m_x + 10 * facing, m_y + 7);
                turretBullet.changeAction(facing, true);
                LegendGame.bulletList.addChild(turretBullet);
            }
            break;

        case 7:
        	airborne = true;
            // m_speedY is kept so falling speed carries over; each entry adds 4 and caps at 12, like
            // the gravity in step.
            int savedY = m_speedY;
        	changeAction(frameTable[kind][6] + facing, true);
            m_speedY = savedY + 4;
            m_speedX = 0;
            if (m_speedY > 12) m_speedY = 12;
            break;

        // `stateDeadline` set to 100 ticks ahead also serves as the death clock. `step` matches it
        // against tick + 99 on the next tick to throw the body and against tick + 97 two ticks
        // later to deactivate it.
        case 4:
        	stateDeadline = tick + 100;
            int playerSide = (LegendGame.heroes[0].centerX > m_x + m_width / 2) ? -1 : 1;
            // Kinds 1 and 3 get no knockback here. `step` launches them on the next tick instead.
            if (kind == 1 || kind == 3) break;
            // If hero 0 is to the right of the enemy's center, `playerSide` is -1, so the body
            // flies left at 15 px per tick and upward at 5.
            m_speedX = 15 * playerSide;
            m_speedY = -5;
            break;

        case 6:
        	airborne = true;
            int vy2 = m_speedY;
            // Uses action 4 + facing directly instead of a `frameTable` entry.
            changeAction(4 + facing, true);
            m_speedX = (facing == 0) ? -4 : 4;
            m_speedY = vy2 + 4;
            if (m_speedY > 12) m_speedY = 12;
            break;

        case 3:
        	// Gives two ticks of stun. `step` returns to state 0 once `tick` passes this value.
        	stateDeadline = tick + 2;
            int hurtDir = (LegendGame.heroes[0].centerX > m_x + m_width / 2) ? -1 : 1;
            hitsLeft--;
            if (hitsLeft <= 0) {
            	// The recursive call gets past the state 4 guard because `state` is still 3 at
            	// this point. With `hitsLeft` 1, the hit brings it to 0 and the enemy dies.
            	setState(4, targetSide);
            } else {
                m_speedX = 8 * hurtDir;
            }
            break;

        case 5:
        	changeAction(2 + facing, true);
            m_speedX = (facing == 0) ? -4 : 4;
            // Launches upward at -16 px per tick plus a random term between -8 and 8.
            m_speedY = -16 + Game.rand(-8, 8);
            break;
        }
    }

    /**
     * Compares box centers on both axes using strict less-than. A hero exactly `rangeX` away is
     * out of range. `targetSide` changes only when the check succeeds.
     */
    private boolean isTargetInRange(int playerIdx, int rangeX, int rangeY) {
        int selfCenterX = m_x + (width >> 1);
        int selfCenterY = m_y + (height >> 1);
        if (Game.abs(selfCenterX - LegendGame.heroes[playerIdx].centerX) < rangeX &&
                Game.abs(selfCenterY - LegendGame.heroes[playerIdx].centerY) < rangeY) {
            targetSide = (selfCenterX - LegendGame.heroes[playerIdx].centerX > 0) ? 0 : 1;
            return true;
        }
        return false;
    }

    /**
     * The attack range (values 2 and 3 of the kind's `rangeTable` group) is tried before the chase
     * range (values 0 and 1), and a zero on either axis disables that range. Kind 0 with a hero 30
     * px away horizontally and 10 px vertically returns 2, and with the hero 60 px away returns 1.
     * Kind 2 has only an 80 by 20 attack range, so it returns 2 or 0.
     */
    private int chooseAttack() {
        targetSide = facing;

        int attackRangeX = rangeTable[kind * 4 + 2];
        int attackRangeY = rangeTable[kind * 4 + 3];
        if (attackRangeX != 0 && attackRangeY != 0) {
            if (lastTargetIndex >= 0 && isTargetInRange(lastTargetIndex, attackRangeX, attackRangeY)) {
                return 2;
            }
            // The first hero in index order that is in range wins, and its side is left in
            // `targetSide`.
            for (int idx = 0; idx < 3; idx++) {
                if (isTargetInRange(idx, attackRangeX, attackRangeY)) {
                	return 2;
                }
            }
        }

        attackRangeX = rangeTable[kind * 4];
        attackRangeY = rangeTable[kind * 4 + 1];
        if (attackRangeX != 0 && attackRangeY != 0) {
            if (lastTargetIndex >= 0 && isTargetInRange(lastTargetIndex, attackRangeX, attackRangeY)) {
                return 1;
            }
            for (int idx = 0; idx < 3; idx++) {
                if (isTargetInRange(idx, attackRangeX, attackRangeY)) {
                	return 1;
                }
            }
        }

        lastTargetIndex = -1;
        return 0;
    }

    private void moveAndCollide() {
        boolean landed = false;
        int collisionResult = -1;
        // In the attack state, the second box of the kind's `hitBox` group is used.
        int shapeOffset = (kind << 3) + ((state == 2) ? 4 : 0);

        // Kinds 1, 3 and 4 skip all collision and can never become airborne here.
        if (kind != 1 && kind != 3 && kind != 4) {
            int platformCount = LegendGame.actorLayer.numberOfChild();
            if (platformCount > 0) {
                int extendedLeft = m_x - 20;
                int extendedRight = m_x + width + 20;
                for (int pi = 0; pi < platformCount; pi++) {
                    Actor platform = (Actor) LegendGame.actorLayer.getChild(pi);
                    int pLeft = platform.getX();
                    int pWidth = platform.getWidth();
                    // A cheap horizontal test widened by 20 px on each side removes actors that
                    // cannot touch the enemy.
                    if (platform.kind == 4 || pLeft + pWidth <= extendedLeft || extendedRight <= pLeft) continue;

                    int pCurY = platform.getY();
                    int pPrevY = pCurY - platform.stepY;
                    if ((platform.kind == 3 || platform.kind == 8 || platform.kind == 15 || platform.kind == 12) &&
                            platform.mode == 0) continue;

                    if (!platform.isSolid()) continue;

                    int pRefY, pHeight;
                    // For kinds 0 and 1, the box spans the whole step. With `stepY` 6, it starts
                    // at the previous y and is 16 px tall, so a fast platform cannot skip past the
                    // enemy.
                    if (platform.kind <= 1) {
                        pRefY = (platform.stepY < 0) ? pCurY : pPrevY;
                        pHeight = 10 + Game.abs(platform.stepY);
                    } else {
                        pRefY = pCurY;
                        pHeight = platform.getHeight();
                    }

                    // The enemy box is tested at y advanced by `m_speedY`, which predicts the next
                    // vertical position.
                    collisionResult = LegendGame.collisionSide(
                            m_speedX, m_speedY,
                            m_x + hitBox[shapeOffset], m_y + hitBox[shapeOffset + 1] + m_speedY,
                            hitBox[shapeOffset + 2], hitBox[shapeOffset + 3],
                            pLeft, pRefY, pWidth, pHeight);

                    if (collisionResult != -1) {
                        int snapY = pCurY - height;
                        int prevSnapY = pPrevY - height;
                        if (platform.kind >= 2) {
                            // The enemy lands only if its previous y was above the platform's
                            // previous top and it is now at or below the current top. Coming from
                            // below undoes the vertical move, and any other contact is a side hit.
                            // A side hit steps back, turns around and forces 16 ticks of idling.
                            if (m_y - m_speedY <= prevSnapY && m_y >= snapY) {
                            	m_y = platform.getY() - height;
                            	airborne = false;
                                m_speedY = 0;
                                landed = true;
                            } else if (m_y - m_speedY >= prevSnapY + pHeight + height &&
                                    m_y <= snapY + pHeight + height) {
                                m_y -= m_speedY;
                            } else {
                                m_x -= m_speedX;
                                setState(0, 1 - facing);
                                recoverUntil = tick + 16;
                            }
                        } else {
                            // A moving platform is only landed on while the enemy is falling. Its
                            // `stepX` is carried along, and the break stops any other actor from
                            // moving the enemy again this tick.
                            if (m_y - m_speedY <= prevSnapY && m_y >= snapY && m_speedY > 0) {
                                // ride along with the moving platform
                            	m_y = pCurY - height;
                            	airborne = false;
                                m_speedY = 0;
                                landed = true;
                            	m_x += platform.stepX;
                                break;
                            }
                        }
                    }
                }
            }

            int extendedLeft;
            int extendedRight;
            // `scrollAxis` picks x (0) or y (1) for the broad phase. The break at the first entry
            // beyond the window relies on `collisionList` being ordered by start along that axis.
            if (LegendGame.scrollAxis == 0) {
                extendedLeft = m_x - 10;
                extendedRight = m_x + width + 10;
            } else {
                extendedLeft = m_y - 20;
                extendedRight = m_y + height + 20;
            }

            for (int ci = 0; ci < LegendGame.collisionList.length; ci += 5) {
                int pAxisStart = LegendGame.collisionList[ci + LegendGame.scrollAxis];
                int pAxisEnd = pAxisStart + LegendGame.collisionList[ci + 2 + LegendGame.scrollAxis];
                // Entries are five ints: x, y, width, height and flags. The type is bits 3 to 7 of
                // the low flag byte, so a flag value of 0x0B gives type 1.
                int pType = ((LegendGame.collisionList[ci + 4] & 0xFF) >> 3);
                if (pAxisEnd <= extendedLeft || extendedRight <= pAxisStart) {
                    if (pAxisStart > extendedRight) break;
                    continue;
                }

                if (pType == 0 || pType == 9) {
                    collisionResult = LegendGame.collisionSide(
                            m_speedX, m_speedY,
                            m_x + hitBox[shapeOffset], m_y + hitBox[shapeOffset + 1],
                            hitBox[shapeOffset + 2], hitBox[shapeOffset + 3],
                            LegendGame.collisionList[ci], LegendGame.collisionList[ci + 1],
                            LegendGame.collisionList[ci + 2], LegendGame.collisionList[ci + 3]);

                    switch (collisionResult) {
                    case 0:
                    	// Result 0 is handled as standing on the block: the enemy is snapped onto
                    	// its top and its fall stops.
                    	m_y = LegendGame.collisionList[ci + 1] - height;
                        m_speedY = 0;
                        airborne = false;
                        int wallPlat = LegendGame.findCollision(
                                m_x + hitBox[shapeOffset], m_y + hitBox[shapeOffset + 1],
                                hitBox[shapeOffset + 2], hitBox[shapeOffset + 3], 0);
                        if (wallPlat != -1) {
                            int wpLeft = LegendGame.collisionList[wallPlat];
                            int wpRight = wpLeft + LegendGame.collisionList[wallPlat + 2];
                            int bodyRight = m_x + width;
                            int bodyLeft = m_x + hitBox[shapeOffset];
                            // If the snapped body still overlaps a block, it is pushed out to the
                            // nearer edge plus one pixel. With `bodyRight` 105, `wpLeft` 100,
                            // `bodyLeft` 68 and `wpRight` 164, the left gap (5) is smaller than
                            // the right gap (96), so the move is -6.
                            if (Game.abs(bodyRight - wpLeft) < Game.abs(bodyLeft - wpRight)) {
                                move(wpLeft - bodyRight - 1, 0);
                            } else {
                                move(wpRight - bodyLeft + 1, 0);
                            }
                        }
                        break;

                    case 1:
                    	m_y -= m_speedY;
                        break;

                    case 2:
                    case 3:
                    	m_x -= m_speedX;
                        if (state != 4) setState(0, 1 - facing);
                        break;
                    }
                } else {
                    // Types 1 and 4 only hold a falling enemy whose previous y was at or above the
                    // snap position, so these blocks can be crossed from below or from the side.
                    if (pType != 1 && pType != 4) continue;

                    int tileTop = LegendGame.collisionList[ci + 1];
                    boolean touching = Game.isRectIntersect(
                            m_x + hitBox[shapeOffset], m_y + hitBox[shapeOffset + 1],
                            hitBox[shapeOffset + 2], hitBox[shapeOffset + 3],
                            LegendGame.collisionList[ci], LegendGame.collisionList[ci + 1],
                            LegendGame.collisionList[ci + 2], LegendGame.collisionList[ci + 3]);

                    if ((pType == 1 || pType == 4) && m_speedY > 0 && touching) {
                        int snapY = tileTop - height;
                        if (m_y - m_speedY <= snapY && m_y >= snapY) {
                        	m_y = tileTop - height;
                        	airborne = false;
                            m_speedY = 0;
                            landed = true;
                            break;
                        }
                    }
                }
            }

            // Start falling when nothing is underneath
            if (collisionResult == -1 && !landed &&
                LegendGame.findCollision(m_x + hitBox[shapeOffset], m_y + hitBox[shapeOffset + 1],
                       hitBox[shapeOffset + 2], hitBox[shapeOffset + 3] + 1, 0) == -1 &&
                LegendGame.findCollision(m_x + hitBox[shapeOffset], m_y + hitBox[shapeOffset + 1],
                       hitBox[shapeOffset + 2], hitBox[shapeOffset + 3] + 1, 4) == -1) {
                airborne = true;
            }

            // On entering state 7, `setState` adds another 4 to the fall speed on top of the
            // gravity applied in `step`, keeping the same cap of 12.
            if (airborne) {
                setState(7, facing);
            }
        }
    }

    @Override
    public final void step(long dt) {
        // A paused enemy also stops its `tick`, so all timers stay aligned.
        if (m_paused) return;

        // `tick` is incremented before the deadline checks, so the offsets 99 and 97 count ticks
        // since `stateDeadline` was set in state 4.
        tick++;

        if (stateDeadline == tick + 99) {
            // First tick after dying: throw the body clear
            if (kind == 1 || kind == 4) {
                // In state 4, kinds 1 and 4 are thrown 15 px per tick away from hero 0 and upward
                // at 20. Kind 3 is thrown at 20 away and its vertical speed is reversed and
                // doubled. The early return skips the AI and collision for this tick.
                m_speedX = (state != 4) ? -2 * m_speedX :
                    15 * ((LegendGame.heroes[0].centerX > m_x + m_width / 2) ? -1 : 1);
                m_speedY = -20;
            } else if (kind == 3) {
                m_speedX = (state != 4) ? -20 :
                    20 * ((LegendGame.heroes[0].centerX > m_x + m_width / 2) ? -1 : 1);
                m_speedY = -2 * m_speedY;
            }
            super.step(dt);
            return;
        }

        if (stateDeadline == tick + 97) {
        	active = false;
            if (kind != 1 && kind != 3 && kind != 4) {
                LegendGame.spawnEffect(8, m_x, m_y);
            }
        }

        if (!active) {
        	// Inactive enemies are parked far off-screen on every tick so they cannot overlap
        	// anything.
        	setPosition(Integer.MAX_VALUE, Integer.MAX_VALUE);
            return;
        }

        // Gravity adds 4 per tick and caps the fall speed at 12 px per tick.
        if (airborne) {
            m_speedY += 4;
            if (m_speedY > 12) m_speedY = 12;
        }

        // AI decision
        if (state != 4 && state != 3 && !airborne) {
            // After bumping into a wall, the enemy idles until `recoverUntil`. Kind 2 ignores this
            // and keeps attacking.
            if (recoverUntil > tick && kind != 2) {
            	setState(0, facing);
            } else {
                switch (chooseAttack()) {
                case 0:
                    if (state != 0) {
                    	turnTick = tick + 16;
                    	setState(0, targetSide);
                    } else if (turnTick == tick) {
                    	turnTick = tick + 16;
                    	setState(0, 1 - facing);
                    }
                    break;

                case 1:
                	setState(1, targetSide);
                    break;

                case 2:
                    if (state == 2) {
                        // `nextAttackTick` is set 10 ticks plus a delay ahead, so the attack drops
                        // back to chase after that delay. For kind 0 attacking at tick 50,
                        // `nextAttackTick` is 62, the enemy chases from tick 52, and the next
                        // attack is allowed after tick 62.
                        if (nextAttackTick - tick == 10) {
                        	setState(1, targetSide);
                        }
                    } else if (state == 1 || state == 0 || state == 7) {
                        if (tick > nextAttackTick) {
                            int attackDelay;
                            if (kind == 0) {
                                attackDelay = 2;
                            } else if (kind == 2) {
                                attackDelay = 4;
                            } else {
                                attackDelay = 0;
                            }
                            nextAttackTick = tick + 10 + attackDelay;
                            setState(2, targetSide);
                        } else {
                        	setState(1, targetSide);
                        }
                    }
                    break;
                }
            }
        }

        // Runs after the AI so a hurt enemy recovers only once its two-tick stun has passed.
        switch (state) {
        case 3:
            if (tick > stateDeadline) {
            	setState(0, targetSide);
            }
            break;
        case 4:
            if (tick > stateDeadline) {
            	active = false;
                m_speedX = m_speedY = 0;
                m_x = m_y = Integer.MIN_VALUE;
            }
            // Returning here skips movement and collision, so a dead body moves only on its throw
            // tick.
            return;
        }

        // `moveAndCollide` runs after the base step and backs out blocked moves by subtracting the
        // current `m_speedX` or `m_speedY`.
        super.step(dt);
        moveAndCollide();
    }
}
