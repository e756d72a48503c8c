/*
 * Moves a sprite over a grid of 16-pixel tiles, either from a direction code written to the shared
 * static state or from a path of direction and step-count pairs given to setPath. The codes are 0
 * up, 1 left, 2 down, 3 right and -1 stop. updateMove runs each tick and applies state, but while
 * the sprite is between tiles it lets snapMove finish the step to the next tile edge first. When
 * animationType is 1, notifyFinished hands each call to advanceFrame, which counts down the
 * current path pair and writes its direction to state. state and queuedState are static, so every
 * instance shares them.
 */
package rpg;

/***
 * PathMover
 * Instances of this class can be moved along a path of directions or
 * by setting the movement state.
 */
public final class PathMover extends com.pellevel.game.AnimatedSprite {
    /**
     * Path that is currently followed: pairs of direction and number of moves.
     */
    public int[] animation;
    /**
     * 1 makes notifyFinished follow the path; any other value makes it set state to -1.
     */
    public int animationType;
    /**
     * Number of direction pairs in the path.
     */
    public int frameTotal;
    public int pathIndex;
    /**
     * Calls to advanceFrame left for the current pair, set from its converted step count.
     */
    public int frameTicks;
    public int lastTile;
    public byte objectIndex;
    public byte flags;
    public int encounterSteps;
    public boolean enabled;
    /**
     * Pixels per movement step; setPath divides 16 by these speeds.
     */
    public int speedX = 4;
    public int speedY = 4;
    public static int state;
    /**
     * advanceFrame sets this to -1 when it moves to the next pair, and updateMove compares it with
     * state.
     */
    public static int queuedState;

    public PathMover() {
        enabled = true;
    }

    public final boolean isAligned() {
        // Java's % keeps the sign, so an edge of -16 also counts as aligned.
        return (getLeftEdge() % 16 == 0 &&
                getTopEdge() % 16 == 0);
    }

    public final void notifyFinished(int step) {
        switch (this.animationType) {
            case 1:
                // step 0 marks a path that ends after its last pair instead of wrapping.
                this.advanceFrame(step);
                break;
            default:
                state = -1;
                break;
        }

    }

    /**
     * Advance along the current path.
     *
     * @param step
     */
    private void advanceFrame(final int step) {
        // Example: pair {3, 2} at speedX 4 becomes {3, 9} in setPath; the first 8 calls set state
        // 3 and the ninth sets -1, so state reads -1 on the last call of each pair.
        if (this.frameTotal != 0) {
            if (this.frameTicks > 1) {
                state = this.animation[this.pathIndex * 2];
            } else {
                state = -1;
            }
            if (--this.frameTicks == 0) {
                // With step 0 the path ends after its last pair, and setPath(null, 0) also sets
                // animationType to 0, so later notifications only set state to -1; otherwise
                // pathIndex wraps to 0 and the path repeats.
                if (step == 0 && this.pathIndex + 1 == this.frameTotal) {
                    this.setPath(null, 0);
                } else {
                    this.pathIndex = ++this.pathIndex % this.frameTotal;
                    this.frameTicks = this.animation[this.pathIndex * 2 + 1];
                    queuedState = -1;
                }
            }
        }
    }

    /**
     * data[0] is the first frame id, data[1] the sequence to play, and each later byte the frame
     * count of one sequence. Every sequence array starts with 0, then per frame holds 2 combined
     * with the frame id shifted left by 20, followed by 0; frame ids run on from one sequence to
     * the next.
     */
    public final void setAnimation(byte[] data) {
        int count = data.length - 2;
        int nextId = data[0];
        int start = data[1];
        int[][] frames = new int[count][];
        int[] lastFrames = null;

        for (int idx = 0; idx < count; ++idx) {
            byte len = data[idx + 2];
            frames[idx] = new int[len * 2 + 1];
            frames[idx][0] = 0;
            for (int i = 0; i < len * 2; i += 2) {
                frames[idx][i + 1] = 2 | (nextId) << 20;
                ++nextId;
                frames[idx][i + 2] = 0;
            }
            if (len > 0) {
                lastFrames = frames[idx];
            }
        }

        // A sequence of length 0 takes the array of the last non-empty sequence in data, not the
        // previous one: lengths 2, 0, 1 from id 10 give sequence 1 the frame-12 array of sequence
        // 2.
        for (int idx = 0; idx < count; ++idx) {
            byte len = data[idx + 2];
            if (len == 0) {
                frames[idx] = lastFrames;
            }
        }

        this.setFrames(frames);
        this.play(start, true);
    }

    /**
     * Update the animation status, depending on the time passed.
     * @param timeElased
     */
    public final void updateMove(final long timeElased) {
        // Between tiles the sprite keeps going through snapMove unless queuedState equals state
        // and is not -1. Otherwise state is applied only once the sprite is aligned, so a turn or
        // stop takes effect at a tile edge. Codes outside -1 to 3 do nothing.
        if (!this.isAligned() && (queuedState != state || queuedState == -1)) {
            this.snapMove(timeElased);
        } else {
            switch (state) {
                case -1:
                    stopMoving();
                    break;
                case 0:
                    moveUp(timeElased);
                    break;
                case 1:
                    this.moveLeft(timeElased);
                    break;
                case 2:
                    this.moveDown(timeElased);
                    break;
                case 3:
                    this.moveRight(timeElased);
                    break;
            }
        }
    }

    /**
     * Move down.
     * @param timeElased
     */
    private void moveDown(final long timeElased) {
        // Only when the sprite is not already moving down does it switch to sequence 6 and set the
        // offsets, so repeated calls keep the running animation.
        if (offsetY <= 0) {
            play(6, true);
            offsetX = 0;
            offsetY = speedY;
        }
        update(timeElased);
        /*
         * Bottom of map?
         */
        if (getTopEdge() > TileMap.pixelHeight - 16) {
            // Past the bottom, the top edge is pinned at pixelHeight - 16 (y = pixelHeight - 20)
            // and sequence 2 plays; with pixelHeight 160 that is y = 140.
            if (!enabled) {
                setPosition(getX(), TileMap.pixelHeight - 16 - 4);
            } else {
                setPosition(getX(), TileMap.pixelHeight - 16 - 4);
            }

            play(2, true);
        }
    }

    /**
     * Move up.
     * @param timeElased
     */
    private void moveUp(final long timeElased) {
        if (offsetY >= 0) {
            play(4, true);
            offsetX = 0;
            offsetY = -speedY;
        }
        update(timeElased);
        // y = -4 puts the top edge at 0.
        if (getTopEdge() < 0) {
            if (!enabled) {
                setPosition(getX(), -4);
            } else {
                setPosition(getX(), -4);
            }
            play(0, true);
        }
    }

    private void moveLeft(final long timeElased) {
        if (offsetX >= 0) {
            play(5, true);
            offsetX = -speedX;
            offsetY = 0;
        }
        update(timeElased);
        // x = 2 puts the left edge at 0.
        if (getLeftEdge() < 0) {
            if (!enabled) {
                setPosition(2, getY());
            } else {
                setPosition(2, getY());
            }
            play(1, true);
        }
    }

    private void moveRight(final long timeElased) {
        if (offsetX <= 0) {
            play(7, true);
            offsetX = speedX;
            offsetY = 0;
        }
        update(timeElased);
        // x = pixelWidth - 14 puts the left edge at pixelWidth - 16.
        if (getLeftEdge() > TileMap.pixelWidth - 16) {
            if (!enabled) {
                setPosition(TileMap.pixelWidth - 16 + 2, getY());
            } else {
                setPosition(TileMap.pixelWidth - 16 + 2, getY());
            }
            play(3, true);
        }
    }

    private void stopMoving() {
        // Plays the one of sequences 0 to 3 that the move methods use at a map edge for the last
        // direction; the horizontal check comes last, so it wins if both offsets are set.
        if (offsetY > 0) {
            this.play(2, true);
        } else if (offsetY < 0) {
            this.play(0, true);
        }
        if (offsetX > 0) {
            this.play(3, true);
        } else if (offsetX < 0) {
            this.play(1, true);
        }
        offsetX = offsetY = 0;
    }

    /**
     * Place the sprite on the given tile.
     */
    public final void setTilePosition(final int x, final int y) {
        // Inverse of getLeftEdge and getTopEdge: tile (3, 2) gives position (50, 28), whose edges
        // are (48, 32).
        setPosition(x * 16 + 2,
                y * 16 - 4);
    }

    /**
     * Set the path to follow; each step count is turned into a number of moves
     * for the speed of its direction.
     */
    public final void setPath(int[] path, int type) {
        // The path array is rewritten in place, so passing the same array twice converts its
        // counts twice; a non-null path needs at least one pair.
        this.animationType = type;
        this.animation = path;
        if (this.animation != null) {
            // Each tile count becomes count * 16 / speed + 1 calls, using speedY for up and down
            // and speedX otherwise, so 3 tiles at speed 4 give 13.
            for (int i = 0; i < this.animation.length; i += 2) {
                if (this.animation[i] != 1 && this.animation[i] != 3) {
                    if (this.animation[i] != 0 && this.animation[i] != 2) {
                        this.animation[i + 1] = this.animation[i + 1] * 16 / speedX + 1;
                    } else {
                        this.animation[i + 1] = this.animation[i + 1] * 16 / speedY + 1;
                    }
                } else {
                    this.animation[i + 1] = this.animation[i + 1] * 16 / speedX + 1;
                }
            }
            this.frameTotal = this.animation.length / 2;
            this.pathIndex = 0;
            this.frameTicks = this.animation[1];
        }
    }

    private void snapMove(final long timeElased) {
        // Each branch records the tile row or column before update, and if update crossed into
        // another one, it pulls the sprite back onto the edge it crossed: moving down from top
        // edge 30 to 34 subtracts 2 and lands on 32.
        if (offsetY > 0) {
            int oldY = getTopEdge() / 16;

            update(timeElased);
            int newY = getTopEdge() / 16;
            if (newY > oldY) {
                setPosition(getX(), getY() - getTopEdge() % 16);
            }
        } else if (offsetY < 0) {
            int oldY = getTopEdge() / 16;

            update(timeElased);
            int newY = getTopEdge() / 16;
            if (newY < oldY) {
                setPosition(getX(), getY() + 16 - getTopEdge() %
                        16);
            }

            // Integer division rounds toward zero, so crossing from row 0 to a negative top edge
            // leaves the row at 0; this check snaps an edge of -3 back to 0.
            if (getTopEdge() % 16 < 0) {
                setPosition(getX(), getY() - getTopEdge() % 16);
            }

        }
        if (offsetX < 0) {
            int oldX = getLeftEdge() / 16;

            update(timeElased);
            int newX = getLeftEdge() / 16;
            if (newX < oldX) {
                setPosition(getX() + 16 - getLeftEdge() % 16,
                        getY());
            }

            if (getLeftEdge() % 16 < 0) {
                setPosition(getX() - getLeftEdge() % 16, getY());
            }
        } else if (offsetX > 0) {
            int oldX = getLeftEdge() / 16;

            update(timeElased);
            int newX = getLeftEdge() / 16;
            if (newX > oldX) {
                setPosition(getX() - getLeftEdge() % 16, getY());
            }
        }
    }

    /**
     * Set both speeds to 2 to the power of step.
     */
    public final void setSpeed(final int step) {
        // step 2 gives 4, and step 0 or below gives 1.
        int speed = 1;
        for (int i = 0; i < step; ++i) {
            speed *= 2;
        }
        speedX = speed;
        speedY = speed;
    }

    public final int getTileIndex(final int direction, final int mapWidth, final int mapHeight) {
        int tileX = 0;
        int tileY = 0;
        // direction -1 uses the current sequence index; only its low two bits matter, so sequences
        // 4 to 7 map to the same directions as 0 to 3.
        final int dir = direction == -1 ? sequenceIndex : direction;
        // The formulas give offsets (0, -1), (-1, 0), (0, 1) and (1, 0) for directions 0 to 3.
        // From tile (3, 2) on a map 10 wide, direction 3 gives index 4 + 2 * 10 = 24, and a
        // neighbour off the map gives -1.
        tileX = this.getLeftEdge() / 16 + ((dir & 2) - 1) *
                (dir & 1);
        tileY = this.getTopEdge() / 16 + (1 - (dir & 1)) *
                ((dir & 2) - 1);
        if ((tileX < 0) || (tileX >= mapWidth) || (tileY < 0) || (tileY >= mapHeight)) {
            return -1;
        }
        return tileX + tileY * mapWidth;
    }

    public final int getLeftEdge() {
        // The sprite's position sits 2 pixels right of and 4 pixels above the corner of the tile
        // it stands on, and these edges undo that offset.
        return this.getX() - 2;
    }

    public final int getTopEdge() {
        return this.getY() + 4;
    }
}
