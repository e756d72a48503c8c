/*
 * Drives level objects whose kind and mode, unpacked from a code, select their behaviour in step.
 * Each step counts a tick, follows duration and x/y step triples from the shared frameTables, and
 * moves the actor. Actors signal one another through bitmasks in LegendGame indexed by dir: a kind
 * 3 mode 0 actor sets a pressedMask bit that starts kind 3 mode 1 actors with that dir, while
 * activatedMask, openedMask and leverMask start kinds 8, 12 and 13/14. Kind 3 mode 1 actors also
 * take and release the camera focus, kinds 13 and 14 spawn Enemy bullets near heroes, and kind 11
 * resolves collisions and gravity against other actors and collisionList.
 */
package quaretia;

import com.pellevel.game.Game;
import com.pellevel.game.Senery;

public final class Actor extends Senery {
    /**
     * Indexed by animIndex; each row is a flat run of triples that step reads three at a time.
     */
    public static int[][] frameTables;
    public int mode;
    public int dir;
    public int id;
    public int kind;
    public int code;
    /**
     * Only read for kind 11: while false, the horizontal step is cleared at the end of each
     * update.
     */
    public boolean scrolling = false;
    public int stage;
    public boolean dying = false;
    public int nextFlashTick;
    public int animIndex;
    public int frameCursor;
    public int nextActionTick;
    public int deathPhase = 0;
    public int expireTick;
    public int fireTick;
    public int ticks = 0;
    public int stepX;
    public int stepY;

    public Actor(int code, int id) {
        // code packs kind, mode, animation index, stage and direction bits
        this.code = code;
        this.id = id;
        // kind takes every bit from 12 upward, and bit 11 is a separate flag used by kinds 13 to
        // 15. Example: 13394 gives kind 3, mode 1, animIndex 5, stage 0 and dir 2.
        this.kind = this.code >> 12;
        this.mode = this.code >> 10 & 1;
        this.animIndex = this.code >> 4 & 63;
        this.stage = this.code >> 3 & 1;
        this.dir = this.code & 7;
        // Of these, only kinds 3, 8 and 12 in mode 1 later get a real tick, from findTargetDelay
        // or from the activatedMask and openedMask rules in step.
        if (this.kind == 3 || this.kind == 8 || this.kind == 14 || this.kind == 13 || this.kind == 15 || this.kind == 12) {
            this.nextActionTick = Integer.MAX_VALUE;
        }
        if ((this.kind == 14 || this.kind == 13) && this.mode == 1) {
            // ticks is still 0 here, so an actor with bit 11 set first fires at tick 15. With the
            // bit clear, nextFlashTick stays 0, which step never matches after its first
            // increment.
            LegendGame.leverMask |= (this.code >> 11 & 1) << this.dir;
            if ((this.code >> 11 & 1) == 1) {
                this.nextFlashTick = this.ticks + 15;
            }
        }
        if (this.kind == 15) {
            LegendGame.activeZones |= (this.code >> 11 & 1) << this.dir;
        }
    }

    /**
     * True when the given rectangle meets the bounding box of any of the three heroes.
     */
    private static boolean hitTest(int x, int y, int w, int h) {
        for (int i = 0; i < 3; ++i) {
            if (!Game.isRectIntersect(x, y, w, h, LegendGame.heroes[i].getX(), LegendGame.heroes[i].getY(), LegendGame.heroes[i].getWidth(), LegendGame.heroes[i].getHeight())) continue;
            return true;
        }
        return false;
    }

    /**
     * Finds the first kind 3 mode 0 actor whose id equals targetId and turns its distance into a
     * tick delay: the Game.distance result divided by 20, plus 2. Example: a result of 130 gives
     * 8. With no match, or an empty layer, the delay is 2.
     */
    private int findTargetDelay(int targetId) {
        int count;
        int delay = 0;
        if ((count = LegendGame.actorLayer.numberOfChild()) > 0) {
            int i = 0;
            while (i < count) {
                Actor actor;
                if ((actor = (Actor)LegendGame.actorLayer.getChild(i)).id == targetId && actor.kind == 3 && actor.mode == 0) {
                    int dx = Game.abs(this.m_x - actor.m_x);
                    int dy = Game.abs(this.m_y - actor.m_y);
                    delay = Game.distance(dx, dy);
                    break;
                }
                ++i;
            }
            return delay / 20 + 2;
        }
        return 2;
    }

    /**
     * Starts the timed removal in step: deathPhase 1 raises stepY by 5 per step up to 20, and once
     * 50 ticks have passed the actor is parked and deactivated.
     */
    public final void activate() {
        this.deathPhase = 1;
        this.expireTick = this.ticks + 50;
    }

    public final void step(long time) {
        if (this.deathPhase != 0) {
            if (this.ticks > this.expireTick) {
                // Parking at MAX_VALUE is what the m_x check further down uses to skip this actor
                // on later updates.
                this.setPosition(Integer.MAX_VALUE, Integer.MAX_VALUE);
                this.active = false;
                this.deathPhase = 0;
                return;
            }
            switch (this.deathPhase) {
                case 1: {
                    if (this.stepY < 20) {
                        this.stepY += 5;
                    }
                }
            }
        }
        // A dying actor, set when its frame table ends with stage 10, hands back the camera focus
        // if it held it and then does nothing more.
        if (this.dying) {
            if (LegendGame.targetKey == this.id) {
                LegendGame.initialized = false;
                this.fireTick = 0;
                LegendGame.cameraPos = 0;
                LegendGame.targetKey = Integer.MAX_VALUE;
                LegendGame.camera.setSpeedLimit(50);
            }
            return;
        }
        if (this.m_x == Integer.MAX_VALUE) {
            return;
        }
        // Kind 12 in mode 0 is static, so its ticks never advance.
        if (this.kind == 12 && this.mode == 0) {
            return;
        }
        ++this.ticks;
        // stage starts as 0 or 1 from the code. A stage of 1 plays the table once, because the
        // wrap below turns it into 10 and the next due action then freezes the actor instead of
        // loading a triple.
        if (this.ticks >= this.nextActionTick) {
            if (this.stage == 10) {
                this.dying = true;
                this.stepX = this.stepY = 0;
                return;
            }
            // each table entry is a triple: duration, step x, step y
            this.nextActionTick = this.ticks + Actor.frameTables[this.animIndex][this.frameCursor];
            this.stepX = Actor.frameTables[this.animIndex][this.frameCursor + 1];
            this.stepY = Actor.frameTables[this.animIndex][this.frameCursor + 2];
            // Example: a row {4, 0, -2, 6, 3, 0} moves by (0, -2) for 4 ticks, then by (3, 0) for
            // 6 ticks, then wraps.
            this.frameCursor += 3;
            if (this.frameCursor >= Actor.frameTables[this.animIndex].length) {
                this.frameCursor = 0;
                if (this.stage == 1) {
                    this.stage = 10;
                }
            }
        }
        // The deathPhase and gravity rules never lift stepY to 100, so only a frame table entry
        // can; such an entry removes the actor without moving it.
        if (this.stepY >= 100) {
            this.active = false;
            return;
        }
        this.move(this.stepX, this.stepY);
        if (this.kind == 3 && this.mode == 0) {
            if (this.fireTick != 0 && this.ticks == this.fireTick) {
                // Sets this dir's bit in pressedMask, which mode 1 kind 3 actors with the same dir
                // wait on.
                LegendGame.pressedMask |= 1 << this.dir;
            }
        } else if (this.kind == 3 && this.mode == 1 && (LegendGame.pressedMask >> this.dir & 1) == 1) {
            // This is the first sighting of the pressed bit, while nextActionTick is still
            // MAX_VALUE. The table starts after the delay from findTargetDelay, called with dir as
            // the id to look for, and a 40-tick focus window opens.
            if (this.nextActionTick == Integer.MAX_VALUE) {
                this.nextActionTick = this.ticks + this.findTargetDelay(this.dir);
                this.fireTick = this.ticks + 40;
            } else if (this.fireTick >= this.ticks) {
                // fireTick - ticks falls from 39 on the next step, so the steps with 33 to 39
                // ticks remaining claim the focus. After that, once LegendGame.initialized is
                // true, fireTick is cleared, which sends the following step to the release branch.
                if (this.fireTick - this.ticks > 32) {
                    LegendGame.targetKey = this.id;
                    LegendGame.initialized = false;
                    if (LegendGame.cameraPos == 0) {
                        // cameraPos packs the centre as x << 16 plus y, so a centre of (100, 50)
                        // gives 6553650. The first claimant keeps it until the focus is released
                        // and it is reset to 0.
                        LegendGame.cameraPos = (this.m_x + this.m_width / 2 << 16) + (this.m_y + this.m_height / 2);
                    }
                } else if (LegendGame.initialized) {
                    this.fireTick = 0;
                }
            } else if (LegendGame.targetKey == this.id) {
                LegendGame.initialized = false;
                this.fireTick = 0;
                LegendGame.cameraPos = 0;
                LegendGame.targetKey = Integer.MAX_VALUE;
                LegendGame.camera.setSpeedLimit(50);
            }
        }
        // ticks was already incremented, so this fires on the step before the next due action: the
        // actor spawns effect 1 and parks itself instead of taking that action.
        if (this.kind == 8 && this.mode == 0 && this.ticks + 1 == this.nextActionTick) {
            LegendGame.spawnEffect(1, this.m_x + 8, this.m_y);
            this.setPosition(Integer.MAX_VALUE, Integer.MAX_VALUE);
            this.active = false;
        }
        // The MAX_VALUE test makes this a one-shot start: the table begins 12 ticks after the bit
        // is seen, and 22 ticks for kind 12 below.
        if (this.kind == 8 && this.mode == 1 && (LegendGame.activatedMask >> this.dir & 1) == 1 && this.nextActionTick == Integer.MAX_VALUE) {
            this.nextActionTick = this.ticks + 12;
        }
        if (this.kind == 12 && this.mode == 1 && (LegendGame.openedMask >> this.dir & 1) == 1 && this.nextActionTick == Integer.MAX_VALUE) {
            this.nextActionTick = this.ticks + 22;
        }
        // Each shot schedules the next one 15 ticks on. Because the test needs an exact match, a
        // due tick that passes with the lever bit clear ends the firing for good.
        if ((this.kind == 14 || this.kind == 13) && this.mode == 1 && (LegendGame.leverMask >> this.dir & 1) == 1 && this.nextFlashTick == this.ticks) {
            this.nextFlashTick = this.ticks + 15;
            if (this.kind == 14) {
                // Bit 0 of dir picks the side: 1 checks a 192 by 40 strip running right from m_x,
                // and 0 checks the strip ending at m_x, both level with the actor's bottom. The
                // bullet starts 20 px right or 3 px left and gets the same bit through
                // changeAction.
                if (hitTest((this.dir & 1) == 1 ? this.m_x : this.m_x - 192, this.m_y + this.m_height - 40, 192, 40)) {
                    Enemy bullet;
                    (bullet = new Enemy(11, this.m_x + ((this.dir & 1) == 1 ? 20 : -3), this.m_y + 11)).changeAction(this.dir & 1, true);
                    LegendGame.bulletList.addChild(bullet);
                }
            } else if (this.kind == 13) {
                // Kind 13 checks a 64 by 112 column centred on the actor: above it when dir bit 0
                // is 1, and starting at its top otherwise.
                if (hitTest(this.m_x + this.m_width / 2 - 32, (this.dir & 1) == 1 ? this.m_y - 112 : this.m_y, 64, 112)) {
                    Enemy bullet;
                    (bullet = new Enemy(31, this.m_x + 3, this.m_y + 12)).changeAction(this.dir & 1, true);
                    LegendGame.bulletList.addChild(bullet);
                }
            }
        }
        // These mode 1 kinds report contact on each hero's hit box, offset by Player2.hitBoxes,
        // and then skip the block logic. Only side 0, or side 1 while stepY is positive, reaches
        // the flag update: side 0 sets bit value 2 in collisionFlags and side 1 sets value 1.
        if ((this.kind == 3 || this.kind == 8 || this.kind == 12) && this.mode == 1 && this.active) {
            for (int i = 0; i < 3; ++i) {
                int collDir;
                if ((collDir = LegendGame.collisionSide(this.stepX, this.stepY, LegendGame.heroes[i].getX() + Player2.hitBoxes[0], LegendGame.heroes[i].getY() + Player2.hitBoxes[1], Player2.hitBoxes[2], Player2.hitBoxes[3], this.m_x, this.m_y, this.m_width, this.m_height)) != 0) {
                    if (collDir != 1 || this.stepY <= 0) continue;
                }
                LegendGame.heroes[i].collisionFlags |= 1 << 1 - collDir;
            }
            return;
        }
        // Kind 11 is moved by the step already applied and then corrected: against heroes first,
        // then other actors, then the static collisionList, then gravity. Side 2 or 3 against a
        // hero undoes the horizontal step and ends the update.
        if (this.kind == 11) {
            for (int i = 0; i < 3; ++i) {
                switch (LegendGame.collisionSide(this.stepX, this.stepY, LegendGame.heroes[i].getX() + Player2.hitBoxes[0], LegendGame.heroes[i].getY() + Player2.hitBoxes[1], Player2.hitBoxes[2], Player2.hitBoxes[3], this.m_x, this.m_y + 3, this.m_width, this.m_height)) {
                    case 0: {
                        LegendGame.heroes[2].setState(4, 0);
                        LegendGame.heroes[i].setState(10, 0);
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: 
                    case 3: {
                        this.m_x -= this.stepX;
                        this.stepX = 0;
                        return;
                    }
                }
            }
            // collided records contact that should stop gravity; side 1 undoes the vertical step
            // without setting it.
            boolean collided = false;
            int count = LegendGame.actorLayer.numberOfChild();
            int i = 0;
            while (i < count) {
                Actor actor = (Actor)LegendGame.actorLayer.getChild(i);
                int actorX = actor.getX();
                int actorY = actor.getY();
                // Kinds 0, 1 and 4 are ignored, and so is any actor at exactly this position,
                // which includes this actor itself.
                if (actor.kind >= 2 && (actorX != this.m_x || actorY != this.m_y) && actor.kind != 4) {
                    int actorW = actor.getWidth();
                    int actorH = actor.getHeight();
                    switch (LegendGame.collisionSide(this.stepX, this.stepY, actorX, actorY, actorW, actorH, this.m_x, this.m_y, this.m_width, this.m_height)) {
                        case 0: {
                            this.stepY = 0;
                            this.m_y = actorY - this.m_height;
                            break;
                        }
                        case 1: {
                            this.m_y -= this.stepY;
                            break;
                        }
                        case 2: 
                        case 3: {
                            this.m_x -= this.stepX;
                            this.stepX = 0;
                            collided = true;
                        }
                    }
                }
                ++i;
            }
            // collisionList is a flat run of five-int records: x, y, width, height and a flag word
            // whose bits 3 to 7 give a type. Only type 0 blocks here.
            for (i = 0; i < LegendGame.collisionList.length; i += 5) {
                if ((LegendGame.collisionList[i + 4] & 255) >> 3 != 0) continue;
                switch (LegendGame.collisionSide(this.stepX, this.stepY, this.m_x, this.m_y, this.m_width, this.m_height, LegendGame.collisionList[i], LegendGame.collisionList[i + 1], LegendGame.collisionList[i + 2], LegendGame.collisionList[i + 3])) {
                    case 0: {
                        this.stepY = 0;
                        this.m_y = LegendGame.collisionList[i + 1] - this.m_height;
                        collided = true;
                        break;
                    }
                    case 1: {
                        this.m_y -= this.stepY;
                        break;
                    }
                    case 2: 
                    case 3: {
                        this.m_x -= this.stepX;
                        this.stepX = 0;
                        collided = true;
                    }
                }
            }
            // check for support one pixel below before applying gravity
            if (!collided) {
                count = LegendGame.actorLayer.numberOfChild();
                for (int i2 = 0; i2 < count; ++i2) {
                    Actor a = (Actor)LegendGame.actorLayer.getChild(i2);
                    int actorX = a.getX();
                    int actorY2 = a.getY();
                    if (a.kind >= 2 && (actorX != this.m_x || actorY2 != this.m_y) && a.kind != 4
                            && Game.isRectIntersect(actorX, actorY2, a.getWidth(), a.getHeight(), this.m_x, this.m_y, this.m_width, this.m_height + 1)) {
                        collided = true;
                        break;
                    }
                }
                // Here every type except 4 can give support, a wider set than the type 0 test
                // above.
                for (int i2 = 0; i2 < LegendGame.collisionList.length; i2 += 5) {
                    if ((LegendGame.collisionList[i2 + 4] & 255) >> 3 == 4) {
                        continue;
                    }
                    if (!Game.isRectIntersect(this.m_x, this.m_y, this.m_width, this.m_height + 1, LegendGame.collisionList[i2], LegendGame.collisionList[i2 + 1], LegendGame.collisionList[i2 + 2], LegendGame.collisionList[i2 + 3])) continue;
                    collided = true;
                    break;
                }
            }
            // Free fall speeds up by 4 per step to at most 12, giving 4, 8, 12, 12.
            if (!collided) {
                this.stepY += 4;
                if (this.stepY > 12) {
                    this.stepY = 12;
                }
            }
            // The horizontal step survives only while heroes[2] is in state 32 or 33.
            if (LegendGame.heroes[2].state != 33 && LegendGame.heroes[2].state != 32) {
                this.stepX = 0;
            }
            // Without scrolling, the remaining stepX is subtracted from m_x and cleared, so
            // horizontal motion has to be supplied again on every step.
            if (!this.scrolling) {
                this.m_x -= this.stepX;
                this.stepX = 0;
            }
        }
    }
}
