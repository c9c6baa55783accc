/*
 * Runs the particles of one skill cast, or of a screen-wide rain or spark layer. The owner
 * constructor takes the caster's spellSlot as the kind, shares that kind's image row from the
 * static frameCache, and has initEntries lay out particles whose count, offsets and velocities
 * depend on kind, level and pose. The count constructor instead makes ownerless particles that
 * updateRain respawns at the top edge and drawSparks draws. Each call to update moves live
 * particles, applies hits to on-screen units or to the hero, and marks the effect finished once
 * every slot is dead or null; after that, drawEntries and drawOverlay draw nothing. update and
 * drawEntries share tick, direction, hitX and hitY: drawEntries resets tick for looping kinds and
 * writes the kind 5 orb positions that the next update tests for hits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillEffect {
    //    0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15
    byte[] frameMap = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    /**
     * Read at (i + phase) % 24, multiplied by a radius and divided by 1000. With radius 40, index
     * 0 gives an x offset of 40 and index 12 gives -40.
     */
    int[] cosTable = {1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966};
    /**
     * Paired with cosTable at the same index for the y offset. With radius 40, index 6 gives +40,
     * which is below the owner in screen coordinates.
     */
    int[] sinTable = { 0, 256, 500, 707, 866, 966,1000, 966, 866, 707, 500, 256, 0,-256,-500,-707,-866,-966,-1000,-966,-866,-707,-500,-256};
    static int[] sheetCellWidths = {10, 9, 15, 32, 18, 33};
    static int[] sheetCellHeights = {18, 20, 14, 32, 18, 54};
    /**
     * Kind 7 frame index by tick % 10: ticks 0-1 show frame 0, 2-4 frame 1, 5-7 frame 2 and 8-9
     * frame 3.
     */
    int[] frameSteps = { 0,  0,  1,  1,  1,  2,  2,  2,  3,  3 };
    /**
     * Set by update once every slot is dead. It stops update, drawEntries and drawOverlay.
     */
    boolean finished;
    Unit owner;
    GameScreen canvas;
    /**
     * Counts updates. drawEntries resets it for kinds 2, 3, 4 and 6 so that it loops through the
     * animation frames.
     */
    int tick;
    /**
     * Static rotation offset added to each kind 5 orbit index, shared by all instances.
     */
    static int phase;
    /**
     * Particle slots. Null slots and slots with life at or below zero both count as dead.
     */
    SkillParticle[] entries;
    Image[] frames;
    /**
     * Facing that picks velocities and the frame block. It is taken from owner.pose, but
     * drawEntries overwrites it for kinds 4, 5 and 7.
     */
    byte direction;
    /**
     * Copied from owner.spellSlot. -1 selects the red spark burst, and 2 to 7 select the
     * image-based skills.
     */
    int kind;
    /**
     * Indexed by the orbit step i, which runs from tick * 2 to tick * 2 + 10. An orb lives 18
     * ticks, so i stays below 18 * 2 + 12.
     */
    int[] hitCounts = new int[48];
    /**
     * Positions of the six kind 5 orbs, without the camera offset. drawEntries writes them and
     * update reads them, so hit tests use the positions from the latest draw.
     */
    int[] hitX = new int[6];
    int[] hitY = new int[6];
    
    /**
     * One image row per kind. The constructor shares a row by reference for kinds 2 to 7, so every
     * effect of the same kind draws from the same array. Each row is created holding a single null
     * slot.
     */
    public static Image[][] frameCache = new Image[8][1];

    /**
     * Builds count particles with no owner. Because nextInt can be negative, x and y start
     * anywhere from minus to plus the screen size. dx and dy are multiples of 200 plus 1, between
     * -1799 and 1801.
     */
    public SkillEffect(int count) {
        this.entries = new SkillParticle[count];
        for (int i = 0; i < count; i++) {
            this.entries[i] = new SkillParticle();
            this.entries[i].x = GameCanvas.random.nextInt() % GameCanvas.screenWidth;
            this.entries[i].y = GameCanvas.random.nextInt() % GameCanvas.screenHeight;
            this.entries[i].dx = (GameCanvas.random.nextInt() % 10) * 200 + 1;
            this.entries[i].dy = (GameCanvas.random.nextInt() % 10) * 200 + 1;
            this.entries[i].accel = 30;
            this.entries[i].life = 20;
            this.entries[i].size = 0;
        }
    }

    /**
     * Binds the effect to its caster. frames stays null for kinds outside 2 to 7, and the kind -1
     * path never reads it.
     */
    public SkillEffect(byte type, Unit owner, GameScreen canvas, int originX, int originY) {
        this.owner = owner;
        this.canvas = canvas;
        this.finished = false;
        this.kind = this.owner.spellSlot;
        if (this.kind >= 0 && this.frames == null) {
            if (this.kind >= 2 && this.kind <= 7) {
                this.frames = frameCache[this.kind];
            }
        }
        this.initEntries(originX, originY);
    }

    /**
     * nextInt % 50 runs from -49 to 49. The particle therefore lands within 49 pixels of posX
     * horizontally, and from 39 above to 59 below posY - shiftY. It drifts 5 down and -1, 0 or 1
     * sideways per update, for 36 updates.
     */
    public final SkillParticle spawnRandom() {
        SkillParticle s = new SkillParticle();
        s.x = this.owner.posX+ GameCanvas.random.nextInt() % 50;
        s.y = this.owner.posY -this.owner.shiftY+ GameCanvas.random.nextInt() % 50+10;
        s.dx = GameCanvas.random.nextInt() % 2;
        s.dy = 5;
        s.accel = 0;
        s.life = 36;
        s.size = 0;
        return s;
    }

    /**
     * Index 0 to 4 picks a fixed 10-pixel offset; any other index keeps ax and ay. The particle
     * never moves and lives 18 updates.
     */
    public final SkillParticle spawnDirected(int index, int ax, int ay) {
        SkillParticle s = new SkillParticle();
        switch (index) {
            case 0:
                ax = 10;
                ay = 0;
                break;
            case 1:
                ax = 10;
                ay = 10;
                break;
            case 2:
                ax = 0;
                ay = 10;
                break;
            case 3:
                ax = -10;
                ay = 10;
                break;
            case 4:
                ax = -10;
                ay = 0;
        }
        s.x = this.owner.posX+ax;
        s.y = this.owner.posY +ay;
        s.dx = 0;
        s.dy = 0;
        s.accel = 0;
        s.life = 18;
        s.size = 0;
        // Clears the per-step orbit counters, so the kind 5 orb animation starts again from frame
        // 1 for this cast.
        for (int i = 0; i < this.hitCounts.length; i++) {
            this.hitCounts[i] = 0;
        }
        return s;
    }

    /**
     * Index picks a velocity: 1 to 4 move 8 pixels along one axis, 5 to 8 move 5 on each axis, and
     * 9 to 16 mix 3 and 7. Any other index leaves dx and dy at 0. The axis cases zero the offset
     * along the line of motion, and some cases negate ax. Example: index 1 with ax 5 and ay 10
     * starts at (posX + 5, posY) and moves 8 down per update, 160 pixels over its 20 updates.
     */
    public final SkillParticle spawnAngled(int index, int ax, int ay) {
        int dx = 0, dy = 0;
        SkillParticle s = new SkillParticle();
        switch (index) {
            case 1:
                dx = 0;
                dy = 8;
                ay = 0;
                break;
            case 2:
                dx = -8;
                dy = 0;
                ax = 0;
                break;
            case 3:
                dx = 0;
                dy = -8;
                ay = 0;
                break;
            case 4:
                dx = 8;
                dy = 0;
                ax = 0;
                break;
            case 5:
                dx = -5;
                dy = -5;
                ax = -ax;
                break;
            case 6:
                dx = 5;
                dy = -5;
                break;
            case 7:
                dx = -5;
                dy = 5;
                break;
            case 8:
                dx = 5;
                dy = 5;
                ax = -ax;
                break;
            case 9:
                dx = -3;
                dy = 7;
                ax = -ax;
                break;
            case 10:
                dx = -7;
                dy = -3;
                break;
            case 11:
                dx = 3;
                dy = -7;
                ax = -ax;
                break;
            case 12:
                dx = 7;
                dy = 3;
                break;
            case 13:
                dx = -7;
                dy = 3;
                ax = -ax;
                break;
            case 14:
                dx = -3;
                dy = -7;
                break;
            case 15:
                dx = 7;
                dy = -3;
                ax = -ax;
                break;
            case 16:
                dx = 3;
                dy = 7;
        }
        s.x = this.owner.posX+ax;
        s.y = this.owner.posY+ay;
        s.dx = dx;
        s.dy = dy;
        s.accel = 0;
        s.life = 20;
        s.size = 0;
        return s;
    }

    /**
     * Index 0 to 3 puts a still particle 20 pixels out on one diagonal of the owner, living 30
     * updates. Other indices keep ax and ay.
     */
    public final SkillParticle spawnDiagonal(int index, int ax, int ay) {
        SkillParticle s = new SkillParticle();
        switch (index) {
            case 0:
                ax = -20;
                ay = -20;
                break;
            case 1:
                ax = 20;
                ay = -20;
                break;
            case 2:
                ax = -20;
                ay = 20;
                break;
            case 3:
                ax = 20;
                ay = 20;
        }
        s.x = this.owner.posX+ax;
        s.y = this.owner.posY+ay;
        s.dx = 0;
        s.dy = 0;
        s.accel =0;
        s.life = 30;
        s.size = 0;
        return s;
    }

    /**
     * Fills entries by kind. Kinds without a case, including 0 and 1, keep eight null slots, so
     * the first update counts them all dead and finishes the effect.
     */
    private void initEntries(int baseX, int baseY) {
        this.direction = this.owner.pose;
        this.entries = new SkillParticle[8];
        // Kind -1 is a burst of eight sparks around the base point rather than the owner. update
        // reads dx in 200ths and dy in 100ths of a pixel.
        if (this.kind == -1) {
            for (int i = 0; i < this.entries.length; i++) {
                this.entries[i] = new SkillParticle();
                this.entries[i].x = GameCanvas.random.nextInt() % 5+baseX;
                this.entries[i].y = GameCanvas.random.nextInt() % 5+baseY;
                this.entries[i].dx = (GameCanvas.random.nextInt() % 10) * 200 + 1;
                this.entries[i].dy = (GameCanvas.random.nextInt() % 10) * 200 + 1;
                this.entries[i].accel = 100;
                this.entries[i].life = 10;
                // Gives a side of 1 or 2 pixels for the square drawn in drawEntries.
                this.entries[i].size = Math.abs(GameCanvas.random.nextInt()) % 2 + 1;
            }
            return;
        }
        switch (this.kind) {
            case 2:{
                this.entries = new SkillParticle[1];
                // One bolt along the caster's pose, from offset (5, 10) before spawnAngled zeroes
                // the offset along its motion.
                this.entries[0] = spawnAngled(this.direction, 5, 10);
                this.direction = this.owner.pose;
                return;
            }
            case 3:{
                // The particle count grows with the caster's level: two up to 5, three up to 15,
                // five above that.
                if (this.owner.level <= 5) {
                    this.entries = new SkillParticle[2];
                    this.entries[0] = spawnAngled(this.direction, -5, 0);
                    this.entries[1] = spawnAngled(this.direction, 2, 5);
                    return;
                } else if (this.owner.level <= 15) {
                    // Three bolts in a fan, where frameMap[pose - 1] is the straight one. For pose
                    // 1 the indices are 9, 1 and 16, giving velocities (-3, 7), (0, 8) and (3, 7)
                    // around straight down. A pose above 8 matches no branch, so the slots stay
                    // null and the first update ends the effect.
                    this.entries = new SkillParticle[3];
                    if (this.owner.pose == 1) {
                        this.entries[0] = spawnAngled(this.frameMap[this.owner.pose + 8 - 1], 0, 0);
                        this.entries[1] = spawnAngled(this.frameMap[this.owner.pose - 1], 0, 0);
                        this.entries[2] = spawnAngled(this.frameMap[this.owner.pose + 15 - 1], 0, 0);
                        return;
                    } else if (this.owner.pose <= 4) {
                        this.entries[0] = spawnAngled(this.frameMap[this.owner.pose + 8 - 1], 0, 0);
                        this.entries[1] = spawnAngled(this.frameMap[this.owner.pose - 1], 0, 0);
                        this.entries[2] = spawnAngled(this.frameMap[this.owner.pose + 11 - 1], 0, 0);
                        return;
                    } else if (this.owner.pose <= 6) {
                        this.entries[0] = spawnAngled(this.frameMap[this.owner.pose + 5 - 1], 0, 0);
                        this.entries[1] = spawnAngled(this.frameMap[this.owner.pose - 1], 0, 0);
                        this.entries[2] = spawnAngled(this.frameMap[this.owner.pose + 9 - 1], 0, 0);
                        return;
                    } else if (this.owner.pose == 7) {
                        this.entries[0] = spawnAngled(this.frameMap[this.owner.pose + 2 - 1], 0, 0);
                        this.entries[1] = spawnAngled(this.frameMap[this.owner.pose - 1], 0, 0);
                        this.entries[2] = spawnAngled(this.frameMap[this.owner.pose + 6 - 1], 0, 0);
                        return;
                    } else if (this.owner.pose == 8) {
                        this.entries[0] = spawnAngled(this.frameMap[this.owner.pose + 4 - 1], 0, 0);
                        this.entries[1] = spawnAngled(this.frameMap[this.owner.pose - 1], 0, 0);
                        this.entries[2] = spawnAngled(this.frameMap[this.owner.pose + 8 - 1], 0, 0);
                        return;
                    }
                    return;
                } else {
                    // Five bolts: the same fan of three plus two more. For pose 1 the extra
                    // indices are 7 and 8, giving velocities (-5, 5) and (5, 5).
                    this.entries = new SkillParticle[5];
                    if (this.owner.pose == 1) {
                        this.entries[0] = spawnAngled(this.frameMap[this.owner.pose + 8 - 1], 0, 0);
                        this.entries[1] = spawnAngled(this.frameMap[this.owner.pose - 1], 0, 0);
                        this.entries[2] = spawnAngled(this.frameMap[this.owner.pose + 15 - 1], 0, 0);
                        this.entries[3] = spawnAngled(this.frameMap[this.owner.pose + 6 - 1], 0, 0);
                        this.entries[4] = spawnAngled(this.frameMap[this.owner.pose + 7 - 1], 0, 0);
                        return;
                    } else if (this.owner.pose <= 4) {
                        this.entries[0] = spawnAngled(this.frameMap[this.owner.pose + 8 - 1], 0, 0);
                        this.entries[1] = spawnAngled(this.frameMap[this.owner.pose - 1], 0, 0);
                        this.entries[2] = spawnAngled(this.frameMap[this.owner.pose + 11 - 1], 0, 0);
                        if (this.owner.pose == 2) {
                            this.entries[3] = spawnAngled(this.frameMap[this.owner.pose + 3 - 1], 0, 0);
                            this.entries[4] = spawnAngled(this.frameMap[this.owner.pose + 5 - 1], 0, 0);
                            return;
                        } else if (this.owner.pose == 3) {
                            this.entries[3] = spawnAngled(this.frameMap[this.owner.pose + 2 - 1], 0, 0);
                            this.entries[4] = spawnAngled(this.frameMap[this.owner.pose + 3 - 1], 0, 0);
                            return;
                        } else if (this.owner.pose == 4) {
                            this.entries[3] = spawnAngled(this.frameMap[this.owner.pose + 2 - 1], 0, 0);
                            this.entries[4] = spawnAngled(this.frameMap[this.owner.pose + 4 - 1], 0, 0);
                            return;
                        }
                        return;
                    } else if (this.owner.pose <= 6) {
                        this.entries[0] = spawnAngled(this.frameMap[this.owner.pose + 5 - 1], 0, 0);
                        this.entries[1] = spawnAngled(this.frameMap[this.owner.pose - 1], 0, 0);
                        this.entries[2] = spawnAngled(this.frameMap[this.owner.pose + 9 - 1], 0, 0);
                        this.entries[3] = spawnAngled(this.frameMap[this.owner.pose - 3 - 1], 0, 0);
                        this.entries[4] = spawnAngled(this.frameMap[this.owner.pose - 2 - 1], 0, 0);
                        return;
                    } else if (this.owner.pose == 7) {
                        this.entries[0] = spawnAngled(this.frameMap[this.owner.pose + 2 - 1], 0, 0);
                        this.entries[1] = spawnAngled(this.frameMap[this.owner.pose - 1], 0, 0);
                        this.entries[2] = spawnAngled(this.frameMap[this.owner.pose + 6 - 1], 0, 0);
                        this.entries[3] = spawnAngled(this.frameMap[this.owner.pose - 5 - 1], 0, 0);
                        this.entries[4] = spawnAngled(this.frameMap[this.owner.pose - 6 - 1], 0, 0);
                        return;
                    } else if (this.owner.pose == 8) {
                        this.entries[0] = spawnAngled(this.frameMap[this.owner.pose + 4 - 1], 0, 0);
                        this.entries[1] = spawnAngled(this.frameMap[this.owner.pose - 1], 0, 0);
                        this.entries[2] = spawnAngled(this.frameMap[this.owner.pose + 8 - 1], 0, 0);
                        this.entries[3] = spawnAngled(this.frameMap[this.owner.pose - 7 - 1], 0, 0);
                        this.entries[4] = spawnAngled(this.frameMap[this.owner.pose - 4 - 1], 0, 0);
                        return;
                    }
                    return;
                }
            }
            case 4:{
                // Kind 4 scatters spawnRandom particles around the caster. Levels up to 7, 8 to
                // 20, and above 20 decide how many.
                if (this.owner.level <= 7) {
                    this.entries = new SkillParticle[4];
                    // Only 3 of the 4 slots are filled here, 6 of 8 and 29 of 30 below. The last
                    // slot stays null, and update counts it as dead.
                    for (int i = 0; i < 3; i++) {
                        this.entries[i] = spawnRandom();
                    }
                } else if (this.owner.level <= 20) {
                    this.entries = new SkillParticle[8];
                    for (int i2 = 0; i2 < 6; i2++) {
                        this.entries[i2] = spawnRandom();
                    }
                } else {
                    this.entries = new SkillParticle[30];
                    for (int i3 = 0; i3 < 29; i3++) {
                        this.entries[i3] = spawnRandom();
                    }
                }
                return;
            }
            case 5:{
                // Kind 5 keeps one still particle at (posX + 10, posY). Its life decides how long
                // the orbit lasts, while drawEntries places the orbs themselves.
                this.entries = new SkillParticle[1];
                for (int i4 = 0; i4 < 1; i4++) {
                    this.entries[i4] = spawnDirected(i4, 0, 0);
                }
                return;
            }
            case 6:{
                // Two parallel bolts, 12 pixels either side of the path. For direction 1, ay is
                // zeroed, so they start at posX - 12 and posX + 12 and both move 8 down.
                this.entries = new SkillParticle[2];
                this.entries[0] = spawnAngled(this.direction, -12, 12);
                this.entries[1] = spawnAngled(this.direction, 12, -12);
                return;
            }
            case 7:{
                // Four still particles on the diagonals. drawEntries pushes each one further out
                // at ticks 10, 20 and 30.
                this.entries = new SkillParticle[4];
                for (int i5 = 0; i5 < 4; i5++) {
                    this.entries[i5] = spawnDiagonal(i5, 0, 0);
                }
                return;
            }
            default:{
                return;
            }
        }
    }

    public final void update() {
        if (this.finished) {
            return;
        }
        this.tick++;
        int deadCount = 0;
        if (this.entries == null || this.entries.length <= 0) {
            return;
        }
        for (int i = 0; i < this.entries.length; i++) {
            if (this.entries[i] != null) {
                if (this.entries[i].life > 0) {
                    if (this.kind == -1) {
                        if (this.entries[i] == null || this.entries[i].life <= 0) {
                            continue;
                        }
                        SkillParticle skillParticle = this.entries[i];
                        // Velocity is kept in fractions. A dx of 1801 moves x by 9 pixels per
                        // update, and a dy of 1801 moves y by 18.
                        skillParticle.x += this.entries[i].dx / 200;
                        SkillParticle skillParticle2 = this.entries[i];
                        skillParticle2.y += this.entries[i].dy / 100;
                        // The divisor runs from 1 to 19, with 0 replaced by 1. dy therefore gains
                        // between 100 / 19 = 5 and 100 per update, and the sparks curve downward
                        // faster and faster.
                        int randomVal = (Math.abs(GameCanvas.random.nextInt()) + 1) % 20;
                        if (randomVal == 0) {
                            randomVal = 1;
                        }
                        SkillParticle skillParticle3 = this.entries[i];
                        skillParticle3.dy += this.entries[i].accel / randomVal;
                        SkillParticle skillParticle4 = this.entries[i];
                        skillParticle4.life--;
                    } else {
                        SkillParticle skillParticle5 = this.entries[i];
                        // Other kinds move whole dx, dy pixels per update and lose one life.
                        skillParticle5.x += this.entries[i].dx;
                        SkillParticle skillParticle6 = this.entries[i];
                        skillParticle6.y += this.entries[i].dy;
                        SkillParticle skillParticle7 = this.entries[i];
                        skillParticle7.life--;
                        // Team 1 casters hit units; casters on any other team hit the hero.
                        if (this.owner.team == 1) {
                            // The scan starts at index 1, so the unit at index 0 of actorList is
                            // never tested. Units count only while on screen and while screenState
                            // is 11.
                            for (int j = 1; j < GameScreen.actorList.size(); j++) {
                                Unit u = (Unit) GameScreen.actorList.elementAt(j);
                                if (!this.canvas.isOnScreen(u) || GameScreen.screenState != 11) {
                                    continue;
                                }
                                if (this.kind == 5) {
                                    // Kind 5 tests the six orb centres: the stored corner plus
                                    // half the size of frames[0]. The first orb that touches a
                                    // unit ends the test for that unit and the scan moves on, so
                                    // several units can each cost the particle 5 life in one
                                    // update.
                                    for (int hit = 0; hit < 6; hit++) {
                                        if (u.isInBody(this.hitX[hit] + (this.frames[0].getWidth() >> 1), this.hitY[hit] + (this.frames[0].getHeight() >> 1))) {
                                            // The roll is 1 to 100, so a hit lands with a chance
                                            // of hero.hitRate percent. A miss still costs the
                                            // particle life below.
                                            if ((Math.abs(GameCanvas.random.nextInt() % 100) + 1) <= GameScreen.hero.hitRate) {
                                                u.hp -= this.canvas.getSkillPower(this.kind) + (GameScreen.hero.maxMp / 10);
                                            }
                                            SkillParticle skillParticle8 = this.entries[i];
                                            skillParticle8.life -= 5;
                                            // Runs on contact, whether the roll hit or missed.
                                            if (u.attack > 0) {
                                                u.hideHpBar();
                                            }
                                            if (u.hp <= 0) {
                                                this.canvas.onMonsterDefeated(u, u.id);
                                            }
                                            break;
                                        }
                                    }
                                    continue;
                                }
                                // Other kinds test one point, the particle corner plus half of
                                // frames[0]. The particle is spent on contact even when the roll
                                // misses, and break stops after the first unit, so each particle
                                // touches at most one unit.
                                if (u.isInBody(this.entries[i].x + (this.frames[0].getWidth() >> 1), this.entries[i].y + (this.frames[0].getHeight() >> 1))) {
                                    if ((Math.abs(GameCanvas.random.nextInt() % 100) + 1) <= GameScreen.hero.hitRate) {
                                        // A unit whose resistKind equals the skill kind takes the
                                        // base damage without the max-MP bonus. The flash position
                                        // is stored as the unit position plus the camera offset.
                                        if (this.kind == u.resistKind) {
                                            u.hp -= this.canvas.getSkillPower(this.kind);
                                            GameMidlet.game.resistFlash = true;
                                            GameMidlet.game.resistX = u.posX + GameMidlet.game.cameraX;
                                            GameMidlet.game.resistY = u.posY + GameMidlet.game.cameraY;
                                        } else {
                                            u.hp -= this.canvas.getSkillPower(this.kind) + (GameScreen.hero.maxMp / 10);
                                        }
                                    }
                                    this.entries[i].life = 0;
                                    if (u.attack > 0) {
                                        u.hideHpBar();
                                    }
                                    if (u.hp <= 0) {
                                        this.canvas.onMonsterDefeated(u, u.id);
                                    }
                                    break;
                                }
                            }
                        } else if (GameScreen.hero.isInBody(this.entries[i].x + (this.frames[0].getWidth() >> 1), this.entries[i].y + (this.frames[0].getHeight() >> 1))) {
                            if ((Math.abs(GameCanvas.random.nextInt() % 100) + 1) <= 80) {
                                this.canvas.attacked = true;
                                if (this.owner.spellSlot == 1) {
                                    // Damage comes from the caster's attack: one fifth for
                                    // spell slot 1, half otherwise.
                                    GameScreen.hero.hp -= this.owner.attack / 5;
                                } else {
                                    GameScreen.hero.hp -= this.owner.attack / 2;
                                }
                                this.entries[i].life = 0;
                            }
                            // This break leaves the particle loop itself. Particles after this one
                            // are not moved this update, and deadCount holds only the slots
                            // checked so far.
                            this.canvas.checkDefeat();
                            break;
                        }
                    }
                } else {
                    deadCount++;
                }
            } else {
                deadCount++;
            }
        }
        // Slots with life at or below zero count here, and so do the slots left null. Clearing
        // frames drops only this instance's reference to the shared cache row.
        if (deadCount >= this.entries.length) {
            this.finished = true;
            this.frames = null;
            this.entries = null;
            System.gc();
        }
    }

    /**
     * A live particle whose started flag is false is respawned at the top edge at a random x. It
     * gets diameter 1 to 5 and moves 3 to 5 left and 5 to 10 down per call. Once it falls past the
     * bottom it is flagged for respawn. Life is never lowered here, so the rain keeps cycling.
     */
    public final void updateRain() {
        for (int i = 0; i < this.entries.length; i++) {
            if (this.entries[i] != null && this.entries[i].life > 0) {
                if (!this.entries[i].started) {
                    this.entries[i].x = Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth);
                    this.entries[i].y = 0;
                    this.entries[i].radius = (Math.abs(GameCanvas.random.nextInt() % 5) + 1);
                    this.entries[i].dx = -(Math.abs(GameCanvas.random.nextInt() % 3) + 3);
                    this.entries[i].dy = (Math.abs(GameCanvas.random.nextInt() % 6) + 5);
                    this.entries[i].started = true;
                } else {
                    SkillParticle skillParticle = this.entries[i];
                    skillParticle.x += this.entries[i].dx;
                    // Leaving the left edge puts the particle back at the right edge.
                    if (this.entries[i].x < 0) {
                        this.entries[i].x = GameCanvas.screenWidth;
                    }
                    SkillParticle skillParticle2 = this.entries[i];
                    skillParticle2.y += this.entries[i].dy;
                    if (this.entries[i].y > GameCanvas.screenHeight) {
                        this.entries[i].started = false;
                    }
                }
            }
        }
    }

    /**
     * effectType 1 draws white filled circles of diameter radius. effectType 2 draws one of two
     * rain images, picked again for each particle on every call. Other values draw nothing.
     */
    public final void drawSparks(Graphics g2, int effectType) {
        g2.setColor(16777215);
        for (int i = 0; i < this.entries.length; i++) {
            if (effectType == 1 && this.entries[i] != null && this.entries[i].life > 0) {
                g2.fillArc(this.entries[i].x, this.entries[i].y, this.entries[i].radius, this.entries[i].radius, 0, 359);
            }
            if (effectType == 2 && this.entries[i] != null && this.entries[i].life > 0) {
                g2.drawImage(GameScreen.rainFrames[Math.abs(GameCanvas.random.nextInt()) % 2], this.entries[i].x, this.entries[i].y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the particles relative to the camera. For the image kinds it turns direction into a
     * facing angle, derives a frame f from tick, then shifts f into that angle's block of frames.
     * Kinds 4 and 5 draw inside their own branches.
     */
    public final void drawEntries(Graphics g2, int camOffX, int camOffY) {
        if (this.entries == null || this.finished) {
            return;
        }
        // Any exception thrown while drawing ends this call quietly, and the remaining particles
        // go undrawn this frame.
        try {
            int ey2 = 0;
            int ex = 0;
            for (int k = 0; k < this.entries.length; k++) {
                if (this.entries[k] != null && this.entries[k].life > 0) {
                    if (this.kind == -1) {
                        // Kind -1 is drawn as red squares 1 or 2 pixels wide.
                        g2.setColor(16711680);
                        g2.fillRect(this.entries[k].x + camOffX, this.entries[k].y + camOffY, this.entries[k].size, this.entries[k].size);
                    } else if (this.kind > 0 && this.kind <= 7) {
                        // Kinds 5 and 7 take the direction k + 1 from frameMap. Kind 7 is then
                        // forced to 3 below, as kind 4 is, so both use angle 0.
                        if (this.kind == 7) {
                            this.direction = this.frameMap[k];
                        }
                        if (this.kind == 5) {
                            this.direction = this.frameMap[k];
                        }
                        if (this.kind == 4) {
                            this.direction = 3;
                        }
                        if (this.kind == 7) {
                            this.direction = 3;
                        }
                        int angle = 0;
                        int f = 0;
                        // Directions 1, 7, 9 and 13 give 180; 2, 5, 10 and 14 give 90; 3, 6, 11
                        // and 15 give 0; 4, 8, 12 and 16 give 270. Any other value keeps 0.
                        switch (this.direction) {
                            case 1:
                                angle = 180;
                                break;
                            case 2:
                                angle = 90;
                                break;
                            case 3:
                                angle = 0;
                                break;
                            case 4:
                                angle = 270;
                                break;
                            case 5:
                                angle = 90;
                                break;
                            case 6:
                                angle = 0;
                                break;
                            case 7:
                                angle = 180;
                                break;
                            case 8:
                                angle = 270;
                                break;
                            case 9:
                                angle = 180;
                                break;
                            case 10:
                                angle = 90;
                                break;
                            case 11:
                                angle = 0;
                                break;
                            case 12:
                                angle = 270;
                                break;
                            case 13:
                                angle = 180;
                                break;
                            case 14:
                                angle = 90;
                                break;
                            case 15:
                                angle = 0;
                                break;
                            case 16:
                                angle = 270;
                                break;
                        }
                        if (0 >= this.frames.length) {
                            f = this.frames.length - 1;
                        }
                        // A row with a single image has no facing blocks, so it is always drawn at
                        // angle 0.
                        if (this.frames.length == 1) {
                            angle = 0;
                        }
                        // Kinds 2 and 6 loop tick back to 0 at frames.length and alternate between
                        // two images.
                        if (this.kind == 2) {
                            if (this.tick >= this.frames.length) {
                                this.tick = 0;
                            }
                            f = this.tick % 2;
                        } else if (this.kind == 3) {
                            // Kind 3 cycles through three images here. A pose above 8 leaves f at
                            // 0.
                            if (this.owner.pose <= 4) {
                                if (this.tick >= this.frames.length) {
                                    this.tick = 0;
                                }
                                f = this.tick % 3;
                            } else if (this.owner.pose <= 8) {
                                if (this.tick >= this.frames.length) {
                                    this.tick = 0;
                                }
                                f = this.tick % 3;
                            }
                        } else if (this.kind == 4) {
                            // Kind 4 loops tick over 36 updates. It draws frame 0 for ticks 0-5,
                            // 12-17 and 24-29, frame 1 for 6-11, frame 2 for 18-23 and frame 3 for
                            // 31-35. Nothing is drawn at tick 30.
                            if (this.tick >= 36) {
                                this.tick = 0;
                            }
                            f = this.tick;
                            if (this.tick % 12 < 6) {
                                GameScreen.drawImageIfPresent(g2, this.frames[0], this.entries[k].x + camOffX, this.entries[k].y + camOffY);
                            } else if (this.tick < 12) {
                                GameScreen.drawImageIfPresent(g2, this.frames[1], this.entries[k].x + camOffX, this.entries[k].y + camOffY);
                            } else if (this.tick < 24 && this.tick > 12) {
                                GameScreen.drawImageIfPresent(g2, this.frames[2], this.entries[k].x + camOffX, this.entries[k].y + camOffY);
                            } else if (this.tick < 36 && this.tick > 30) {
                                GameScreen.drawImageIfPresent(g2, this.frames[3], this.entries[k].x + camOffX, this.entries[k].y + camOffY);
                            }
                        } else if (this.kind == 5) {
                            // Walks six orbit steps, i = 2 * tick, 2 * tick + 2, up to 2 * tick +
                            // 10, each placed 40 pixels from the owner using the tables.
                            f = this.tick % 6;
                            int start = this.tick * 2;
                            int end = start + 12;
                            int i = start;
                            // six orbs circling the owner; their positions are kept for hit tests
                            while (i < end) {
                                int px = this.owner.posX + ((40 * this.cosTable[(i + phase) % 24]) / 1000);
                                int py = this.owner.posY + ((40 * this.sinTable[(i + phase) % 24]) / 1000);
                                // Each step counts the draws it has spent in the window. The
                                // window moves by 2 each update, so with one draw per update step
                                // 20 is drawn from tick 5 to tick 10. Counts 1 to 5 show frames 1
                                // to 5, and the sixth draw shows nothing.
                                this.hitCounts[i] = this.hitCounts[i] + 1;
                                if (this.hitCounts[i] < 6) {
                                    GameScreen.drawImageIfPresent(g2, this.frames[this.hitCounts[i]], px + camOffX + 0, py + camOffY + 0);
                                }
                                // (i - start) / 2 maps the six steps to slots 0 to 5 for the hit
                                // test in update.
                                this.hitX[(i - start) / 2] = px + 0;
                                this.hitY[(i - start) / 2] = py + 0;
                                i += 2;
                            }
                        } else if (this.kind == 7) {
                            f = this.frameSteps[this.tick % 10];
                            // Each corner particle steps 5 pixels further out along its diagonal;
                            // slot 0 goes from (-20, -20) to (-25, -25) around the owner. The
                            // shift is applied on every draw made while tick is 10, 20 or 30.
                            if (this.tick == 10 || this.tick == 20 || this.tick == 30) {
                                SkillParticle skillParticle = this.entries[0];
                                skillParticle.x -= 5;
                                SkillParticle skillParticle2 = this.entries[0];
                                skillParticle2.y -= 5;
                                SkillParticle skillParticle3 = this.entries[1];
                                skillParticle3.x += 5;
                                SkillParticle skillParticle4 = this.entries[1];
                                skillParticle4.y -= 5;
                                SkillParticle skillParticle5 = this.entries[2];
                                skillParticle5.x -= 5;
                                SkillParticle skillParticle6 = this.entries[2];
                                skillParticle6.y += 5;
                                SkillParticle skillParticle7 = this.entries[3];
                                skillParticle7.x += 5;
                                SkillParticle skillParticle8 = this.entries[3];
                                skillParticle8.y += 5;
                            }
                        } else if (this.kind == 6) {
                            if (this.tick >= this.frames.length) {
                                this.tick = 0;
                            }
                            f = this.tick % 2;
                        }
                        // Frames are laid out as four equal blocks, one per angle. With 8 frames
                        // at angle 180, kind 2 draws frame 4 or 5. At angle 0, every kind except 7
                        // resets f to tick % 2, so kind 3 then alternates two images instead of
                        // three.
                        switch (angle) {
                            case 90:
                                f += this.frames.length / 4;
                                break;
                            case 180:
                                f += (this.frames.length / 4) * 2;
                                break;
                            case 270:
                                f += (this.frames.length / 4) * 3;
                                break;
                            default:
                                if (this.kind != 7) {
                                    f = this.tick % 2;
                                    break;
                                } else {
                                    break;
                                }
                        }
                        // Kinds 4 and 5 have already drawn. Kind 7 is drawn 5 pixels left and 15
                        // up from its particle.
                        if (this.kind != 4 && this.kind != 5) {
                            if (this.kind == 7) {
                                GameScreen.drawImageIfPresent(g2, this.frames[f], (this.entries[k].x + camOffX) - 5, this.entries[k].y + camOffY + 0 + -15);
                            } else {
                                GameScreen.drawImageIfPresent(g2, this.frames[f], this.entries[k].x + camOffX, this.entries[k].y + camOffY);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds a second pass for kinds 2, 3, 5 and 6. It makes one GameScreen.drawCameraOffset call
     * per live particle with the kind's tintTable entry, 20 pixels below the particle, or 15 for
     * kind 6. mode ends as 2 for kind 6 and 1 for the others.
     */
    public final void drawOverlay(Graphics g2, int camOffX, int camOffY) {
        if (this.entries != null) {
            if (this.finished) {
                return;
            }
            int oy2 = 0;
            if (this.kind == 6) {
                oy2 = -5;
            }
            if (this.kind >= 2 && this.kind <= 6 && this.kind != 4) {
                int mode = this.kind;
                if (mode == 6) {
                    mode = 2;
                } else if (mode != 1) {
                    mode = 1;
                }
                for (int i = 0; i < this.entries.length; i++) {
                    if (this.entries[i] != null && this.entries[i].life > 0) {
                        GameScreen.drawCameraOffset(g2, GameScreen.mapBuffer, null, this.entries[i].x + camOffX + 0, this.entries[i].y + camOffY + 0 + 20 + oy2, GameScreen.tintTable[this.kind], mode, GameCanvas.lightEnabled);
                    }
                }
            }
        }
    }
}
