/*
 * Holds one game unit's stats, position, animation state and overhead text, read from a
 * fixed-layout record in GameScreen.spriteData that the unit type selects. tick advances the
 * action and hp bar timers by frameDelay. draw advances the animation counter and picks a sprite
 * frame from state, frame count and pose. It then paints the shadow, hp bar, sprite and spell
 * overlays, and stores the position so the next call can detect movement. walk moves the unit
 * within bounds through stepInDirection, setFacing and applyMove set the pose and the nudge
 * offsets that draw uses during an action, and startAction begins attacks and spells, charging mp
 * and adding a SkillEffect to GameScreen.effects. The heal and spark frames and the three status
 * icons are static and are loaded once for all units.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit
{

    int level;
    int experience;
    int gold = 300;
    int hp;
    int maxHp;
    int mp = 100;
    int maxMp = 100;
    int stamina = 100;
    int maxStamina = 100;
    int attack;
    int defense;
    int hitRate = 70;
    int attributePoints;
    int skillPoints;
    int strength;
    int agility;
    int vitality;
    int energy;
    int id;
    /**
     * Selects the record the constructor reads; types 2, 14 and 17 get special drawing in draw.
     */
    int unitType;
    int resistKind;
    String actionScript;
    /**
     * Spell used by action 3: slot 0 restarts the heal overlay, slot 1 the spark overlay, and
     * slots 2 to 4 and 5 to 7 choose the sound.
     */
    int spellSlot;
    boolean alive;
    boolean clickable;
    /**
     * Team 1 pays mana, plays spell sounds, uses the smaller nudge offsets and gets the standing
     * frames of 10-frame sprites.
     */
    int team;
    private boolean showingText;
    /**
     * textTimer sums frameDelay in draw until it passes textDuration.
     */
    int textDuration;
    int textTimer;
    String[] textLines;
    boolean ready = true;

    /**
     * Set to 1 by startAction and back to 0 by tick; draw applies the nudge offsets only while it
     * is 1.
     */
    public int actionState = 0;
    public byte actionId = 0;
    /**
     * Sums frameDelay in tick; a new action can start only once it has reached actionDuration.
     */
    int actionTimer;
    int actionDuration;
    int width;
    int height;
    int frameCount;
    int moveStep;
    public boolean flipped;
    /**
     * Drawing mode from the record: 0 uses pose-by-pose frame strips, 1 picks a layout by the
     * number of frames.
     */
    int state;
    /**
     * Two cardinal directions that applyMove stores for diagonal moves.
     */
    byte[] facingPair = new byte[2];
    int moveDirection;
    String imagePath;
    String bumpScript;
    /**
     * Accumulated shift compared against walk's bounds; it moves together with posX and posY.
     */
    int shiftX;
    int shiftY;
    int posX;
    int posY;
    /**
     * Column within the pose strip used by state 0; stepInDirection advances it.
     */
    int frameIndex;
    byte pose;
    Image[] frames;
    static Image[] healFrames;
    static Image[] sparkFrames;
    static Image iconFriendly;
    static Image iconWarm;
    static Image iconCool;
    /**
     * Counts draws since the last cast: startAction sets it to 0 and resetState to 200.
     */
    int healTimer;
    int sparkTimer;
    /**
     * Toggled on each draw, so the extra layer of type 17 sprites appears on every other draw.
     */
    boolean blink;
    int hitOffsetX;
    int hitOffsetY;
    int hitWidth;               // 碰撞盒 (像素 x, y, w, h)
    int hitHeight;
    /**
     * Incremented on each draw and zeroed when an action starts; it drives frame cycling and the
     * length of the action nudge.
     */
    int animTick;
    /**
     * Position at the end of the previous draw, used to tell whether the unit moved.
     */
    int lastX;
    int lastY;
    int frameNo;
    /**
     * draw shows the hp bar while this is at least 0 and below 1000; starting at 2000 keeps the
     * bar hidden until hideHpBar sets it to 0.
     */
    int hpBarTimer = 2000;
    /**
     * Set by setFacing and added to the sprite position during the first draws of an action.
     */
    byte drawOffsetX;
    byte drawOffsetY;

    /**
     * Walk-cycle frame indices for 9-frame sprites.
     * The row is chosen by pose, the column by the step phase.
     */
    int[][] frameMap = new int[][]
    {
        {
            2, 5, 8, 5
        },
        {
            0, 3, 6, 3
        },
        {
            1, 4, 7, 4
        }
    };
    /**
     * Cursor into spriteData for the read helpers; it advances only while the constructor reads
     * the record.
     */
    int readPos;
    ResourceArchive imageSource;

    /**
     * Reads the record field by field in a fixed order, so the order here must match the data
     * layout. The fields read take 44 bytes: 20 bytes of numbers and three 8-byte names.
     * unitRecordSize must therefore be at least 44, or one record's reads run into the next
     * record.
     */
    public Unit(int type, int id, int resistKind)
    {
        this.resistKind = resistKind;
        unitType = type;
        this.id = id;
        readPos = 2 + type * GameScreen.unitRecordSize;

        readByte(); // skip
        state = readByte();
        hp = readShort();
        maxHp = readShort();
        attack = readShort();
        defense = readShort();
        width = readByte();
        height = readByte();
        readByte(); // skip
        frameCount = readByte();
        moveStep = readByte();
        byte flipFlag;
        // Only a flag byte of exactly 1 sets flipped; any other value leaves it false.
        if((flipFlag = readByte()) == 1)
            flipped = true;
        hitOffsetX = readByte();
        hitOffsetY = readByte();
        hitWidth = readByte();
        hitHeight = readByte();
        // The record's hit box is raised 4 pixels and made 2 taller, so y 10 with height 12
        // becomes y 6 with height 14; draw derives the shadow from this adjusted box.
        hitOffsetY -= 4;
        hitHeight += 2;
        // A name field of only padding comes back null, and imagePath is then passed on to indexOf
        // and loadTiles as null.
        imagePath = readString();
        bumpScript = readString();
        actionScript = readString();
        // Images that backgroundLoader's indexOf reports come from it; all others come from
        // assetLoader.
        if(GameScreen.backgroundLoader.indexOf(imagePath) >= 0)
            imageSource = GameScreen.backgroundLoader;
        else
            imageSource = GameScreen.assetLoader;
        frames = GameScreen.loadTiles(imageSource, imagePath, width, height, false);
        // These images are static, so the first unit built loads them and later units reuse them.
        if(healFrames == null)
            healFrames = GameScreen.splitImages(GameScreen.assetLoader.loadImage("/m0.png"), 50, 40);
        if(sparkFrames == null)
            sparkFrames = GameScreen.splitImages(GameScreen.assetLoader.loadImage("/m1.png"), 30, 43);
        if(iconFriendly == null)
            iconFriendly = GameScreen.assetLoader.loadImage("/hth.png");
        if(iconWarm == null)
            iconWarm = GameScreen.assetLoader.loadImage("/hwh.png");
        if(iconCool == null)
            iconCool = GameScreen.assetLoader.loadImage("/huiw.png");
        // Timers start at 200 so that the heal overlay (below 50) and the spark overlay stay
        // hidden until a cast restarts them.
        resetState();
    }

    /**
     * Copies only team, position, hit box, step and pose; stats, frames and images stay unset.
     * clickable stays false here, so isInHitBox and isInBody return false for the copy until it is
     * set.
     */
    public Unit(Unit unit)
    {
        team = unit.team;
        posX = unit.posX;
        posY = unit.posY;
        hitOffsetX = unit.hitOffsetX;
        hitOffsetY = unit.hitOffsetY;
        hitWidth = unit.hitWidth;
        hitHeight = unit.hitHeight;
        moveStep = unit.moveStep;
        pose = unit.pose;
    }

    private byte readByte()
    {
        byte value = GameScreen.spriteData[readPos];
        readPos++;
        return value;
    }

    /**
     * Big-endian and unsigned: bytes 0x01 and 0x2C give 300, and the 0xff masks stop sign
     * extension, so 0xFF 0xFF gives 65535 rather than -1.
     */
    private int readShort()
    {
        byte high = GameScreen.spriteData[readPos];
        readPos++;
        byte low = GameScreen.spriteData[readPos];
        readPos++;
        return (high & 0xff) << 8 | low & 0xff;
    }

    /**
     * Each name is a fixed 8-byte field decoded with the platform's default encoding. trim drops
     * padding spaces and control bytes, and a non-empty result gets a leading slash, so "hero"
     * padded to 8 bytes becomes "/hero".
     */
    private String readString()
    {
        String s = new String(GameScreen.spriteData, readPos, 8);
        readPos += 8;
        s = s.trim();
        if(s.length() > 0)
            return "/".concat(s);
        else
            return null;
    }

    /**
     * Puts the unit back at the origin with zero shift, pose 1, alive and clickable; stats, mp and
     * action fields are left as they are.
     */
    public final void resetState()
    {
        shiftY = 0;
        shiftX = 0;
        posY = 0;
        posX = 0;
        pose = 1;
        clickable = true;
        alive = true;
        sparkTimer = 200;
        healTimer = 200;
    }

    /**
     * Setting 0 opens the window in which draw shows the hp bar; the window closes once tick has
     * added 1000 of frameDelay.
     */
    public final void hideHpBar()
    {
        hpBarTimer = 0;
    }

    /**
     * Wraps the message to two thirds of the screen width. textTimer is not reset here, so a
     * message shown while another is up keeps the elapsed time of the old one.
     */
    public final void showText(String msg, int duration)
    {
        textLines = GameScreen.wrapText(msg, 2 * GameCanvas.screenWidth / 3);
        textDuration = duration;
        showingText = true;
    }

    /**
     * Also sets GameScreen.gameMode to 3, so the expiry of any unit's text changes the game mode.
     */
    public final void hideText()
    {
        showingText = false;
        GameScreen.gameMode = 3;
    }

    /**
     * Does nothing while an action runs or before the previous duration has passed. It zeroes
     * actionTimer and animTick, so tick's timing and draw's nudge window both count from this
     * start.
     */
    public final void startAction(byte actionId, int duration)
    {
        if(this.actionId == 0 && actionTimer >= actionDuration)
        {
            this.actionId = actionId;
            actionDuration = duration;
            actionTimer = 0;
            actionState = 1;
            animTick = 0;
            switch(this.actionId)
            {
            // Action 1 resolves the attack at once through the game screen.
            case 1:
                GameMidlet.game.applyMonsterAttack(this);
                break;

            case 3:
                int manaCost = GameScreen.getSkillValue(spellSlot, 5);  // 技能消耗
                int castMode = GameScreen.getSkillValue(GameScreen.selectedSpell, 1);       // 技能释放方式
                
                // Units not on team 1 cast for free and always as slot 2, which overwrites their
                // spellSlot.
                if (team != 1){
                manaCost = 0;
                spellSlot = 2;}
                
                // MP pays the cost. With 100 mp, a cost of 30 leaves 70 after a cast.
                if(mp >= manaCost)
                {
                    // The overlay timers restart as soon as mp covers the cost, before castMode is
                    // checked, so they run even when no effect is spawned.
                    if(spellSlot == 0)
                        healTimer = 0;
                    else if(spellSlot == 1)
                        sparkTimer = 0;
                    // Spell sounds play only for team 1 and only when configData[0] is 1.
                    if(team == 1 && GameScreen.configData[0] == 1)
                    {
                        if(GameCanvas.music != null)
                            GameCanvas.music.stopPlayback();
                        // Each branch stops the other two spell sounds before playing its own. A
                        // heal when the hero's hp is already full matches no branch and plays no
                        // sound.
                        if(spellSlot == 0 && GameScreen.hero.hp < GameScreen.hero.maxHp || spellSlot == 1)
                        {
                            GameCanvas.spellSound2.stopPlayback();
                            GameCanvas.spellSound3.stopPlayback();
                            GameCanvas.spellSound1.play(false);
                        } 
                        else if(spellSlot >= 2 && spellSlot <= 4)
                        {
                            GameCanvas.spellSound1.stopPlayback();
                            GameCanvas.spellSound3.stopPlayback();
                            GameCanvas.spellSound2.play(false);
                        } 
                        else if(spellSlot >= 5 && spellSlot <= 7)
                        {
                            GameCanvas.spellSound2.stopPlayback();
                            GameCanvas.spellSound1.stopPlayback();
                            GameCanvas.spellSound3.play(false);
                        }
                    }
                    // Only cast modes 1 and 2 spawn an effect and charge mp; any other mode ends
                    // here with mp untouched.
                    if(castMode != 2 && castMode != 1)
                        break;
                    // A heal when the hero's hp is full returns before the effect is added and
                    // before mp is charged.
                    if (spellSlot == 0 && GameScreen.hero.hp >= GameScreen.hero.maxHp)
                        return;
                    // The effect is created with kind 0, this unit as its source, and the caster's
                    // position.
                    SkillEffect u_surgingFlame = new SkillEffect((byte)0, this, GameMidlet.game, posX, posY);
                    GameScreen.effects.addElement(u_surgingFlame);
                    mp -= manaCost;
                } 
                else
                {
                    // When mp is short, nothing is charged or spawned, and the caster shows a
                    // message with a duration of 500.
                    showText("魔法不足", 500);
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Once actionTimer reaches actionDuration, the action clears and game.attacked is reset, which
     * lets startAction begin the next action.
     */
    public final void tick()
    {
        actionTimer += GameScreen.frameDelay;
        hpBarTimer += GameScreen.frameDelay;
        if(actionId != 0)
        {
            if(actionTimer == GameScreen.frameDelay * 5 || actionTimer == GameScreen.frameDelay * 10)
                startAction(actionId, 0);
            if(actionTimer >= actionDuration)
            {
                actionId = 0;
                actionState = 0;
                GameMidlet.game.attacked = false;
            }
        }
    }

    /**
     * Stacks the lines above the unit: the top sits 15 pixels per line above posY plus cameraY, so
     * two lines start 30 pixels up, and each line is 14 pixels below the previous one. Each line
     * is centered on the screen, then shifted by half the distance from the unit's center to the
     * screen center, and drawn in 0xFFFF00.
     */
    public final void drawText(Graphics graphics)
    {
        if(showingText)
        {
            int top = posY + GameMidlet.game.cameraY - textLines.length * 15;
            graphics.setColor(0);
            for(int line = 0; line < textLines.length; line++)
                GameScreen.drawOutlinedString(graphics, textLines[line], (GameCanvas.screenWidth - GameScreen.measureText(textLines[line], GameCanvas.font)) / 2 + (GameMidlet.game.cameraX + posX + width / 2 - GameCanvas.screenWidth / 2) / 2, top + line * 14, 0, 16776960);
        }
    }

    /**
     * Each call is one animation step. It updates the text and overlay counters, checks whether
     * the unit moved since the last draw, draws the shadow, hp bar and sprite, then the overlays,
     * and finally stores the position for the next check.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY)
    {
        int stepParity = 0;
        int stepPhase = 0;
        int moving = 0;
        // Text expiry is counted here rather than in tick, so the text stays up while the unit is
        // not drawn.
        if(showingText)
        {
            textTimer += GameScreen.frameDelay;
            if(textTimer > textDuration)
            {
                hideText();
                textLines = null;
                textTimer = 0;
            }
        }
        animTick++;
        healTimer++;
        sparkTimer++;
        blink = !blink;
        int screenX = posX + offsetX;
        int screenY = posY + offsetY;
        int dx;
        byte dy;
        // During an action the sprite is nudged by the offsets from setFacing: for the first 2
        // draws for other teams and the first 5 for team 1, counted by animTick from the start of
        // the action.
        if(actionState == 1 && animTick <= 2 && team != 1)
        {
            dx = drawOffsetX;
            dy = drawOffsetY;
        } else
        {
            dy = 0;
            dx = 0;
        }
        if(actionState == 1 && animTick <= 5 && team == 1)
        {
            dx = drawOffsetX;
            dy = drawOffsetY;
        }
        // draw shadow
        graphics.setColor(0);
        graphics.fillArc(posX + offsetX + hitOffsetX, posY + offsetY + hitOffsetY + 6, hitWidth, hitHeight - 3, 0, 360);
        // While the heal overlay runs, a mapBuffer layer is drawn first, beneath the hp bar and
        // the sprite.
        if(healTimer < 50)
            GameScreen.drawCameraOffset(graphics, GameScreen.mapBuffer, null, screenX - 14, screenY + 25, 0, 0, GameCanvas.lightEnabled);
        if(hpBarTimer >= 0 && hpBarTimer < 1000)
        {
            graphics.setColor(16711680);
            // The bar is 20 pixels wide at full hp and scales linearly, so hp 30 of maxHp 60 fills
            // 10 pixels; maxHp must not be 0. It starts (20 - width) / 2 pixels to the left of the
            // sprite, for example 6 pixels for width 8.
            graphics.fillRect(screenX - (20 - width) / 2, screenY - 3, (hp * 20) / maxHp, 3);
            graphics.setColor(0);
            graphics.drawRect((screenX - (20 - width) / 2) - 1, screenY - 4, 21, 4);
        }
        // When the unit has not moved, stepParity and stepPhase stay 0, which selects the standing
        // frames below.
        if(lastX != posX || lastY != posY)
        {
            stepParity = animTick % 2;
            stepPhase = animTick % 4;
            moving = 1;
        }
        // draw sprite
        switch(state)
        {
        case 0:
            // Frames are stored pose by pose, frameCount per pose, so pose 3 with frameCount 4 and
            // frameIndex 1 picks frame 9. The clamp keeps the diagonal poses 5 to 8 from reading
            // past the array.
            frameNo = (pose - 1) * frameCount + frameIndex;
            if(frameNo >= frames.length)
                frameNo = frames.length - 1;
            // Type 17 loops three frames, with offsets for the unit ids 4 to 9.
            if(unitType != 17)
            {
                 GameScreen.drawImageIfPresent(graphics, frames[frameNo], screenX + dx, screenY + dy);
                // Types 2 and 14 get a status icon 17 pixels above the sprite, chosen by
                // game.stateValue; type 14 shows only the icon for value 0.
                if(unitType == 2)
                {
                    if(GameMidlet.game.stateValue == 0)
                        GameScreen.drawImageIfPresent(graphics, iconFriendly, screenX + dx + 4, (screenY + dy) - 17);
                    else if(GameMidlet.game.stateValue == 1)
                        GameScreen.drawImageIfPresent(graphics, iconWarm, screenX + dx + 1, (screenY + dy) - 17);
                    else if(GameMidlet.game.stateValue == 2)
                        GameScreen.drawImageIfPresent(graphics, iconCool, screenX + dx + 2, (screenY + dy) - 17);
                }
                if(unitType == 14 && GameMidlet.game.stateValue == 0)
                    GameScreen.drawImageIfPresent(graphics, iconFriendly, screenX + dx + 4, (screenY + dy) - 17);
            } else
            {
                // Type 17 needs at least 3 frames, and each id from 4 to 9 has its own offsets.
                // Ids outside 4 to 9 draw nothing.
                if(id == 4)
                {
                    if(blink)
                        GameScreen.drawCameraOffset(graphics, GameScreen.mapBuffer, null, screenX - 2, screenY + 2, 0, 3, GameCanvas.lightEnabled);
                    GameScreen.drawImageIfPresent(graphics, frames[animTick % 3], screenX + dx, screenY + dy + 5);
                } else if(id == 5)
                {
                    if(blink)
                        GameScreen.drawCameraOffset(graphics, GameScreen.mapBuffer, null, screenX + 2, screenY + 3, 0, 3, GameCanvas.lightEnabled);
                    GameScreen.drawImageIfPresent(graphics, frames[animTick % 3], (screenX + dx) + 4, screenY + dy + 5);
                } else if(id == 6)
                {
                    if(blink)
                        GameScreen.drawCameraOffset(graphics, GameScreen.mapBuffer, null, screenX, screenY, 0, 3, GameCanvas.lightEnabled);
                    GameScreen.drawImageIfPresent(graphics, frames[animTick % 3], screenX + dx + 2, screenY + dy + 3);
                } else if(id == 7)
                {
                    if(blink)
                        GameScreen.drawCameraOffset(graphics, GameScreen.mapBuffer, null, screenX - 2, screenY - 2, 5, 3, GameCanvas.lightEnabled);
                    GameScreen.drawImageIfPresent(graphics, frames[animTick % 3], screenX + dx, screenY + dy + 4);
                } else if(id == 8)
                {
                    if(blink)
                        GameScreen.drawCameraOffset(graphics, GameScreen.mapBuffer, null, screenX + 2, screenY + 1, 5, 3, GameCanvas.lightEnabled);
                    GameScreen.drawImageIfPresent(graphics, frames[animTick % 3], (screenX + dx) + 4, screenY + dy + 4);
                } else if(id == 9)
                {
                    if(blink)
                        GameScreen.drawCameraOffset(graphics, GameScreen.mapBuffer, null, screenX, screenY - 1, 5, 3, GameCanvas.lightEnabled);
                    GameScreen.drawImageIfPresent(graphics, frames[animTick % 3], screenX + dx + 2, screenY + dy + 2);
                }
            }
            break;
            
        case 1:
            int frame = 0;
            int idleFrame = 0;
            int transform = 0;
            
            // In state 1 the layout depends on the frame count. Counts other than 3, 4, 9 and 10
            // draw nothing, and poses outside 1 to 4 keep frame 0 with no transform.
            switch(frames.length)
            {
            case 3:
                switch(pose)
                {
                case 1:
                    frame = 0;
                    break;

                case 2:
                    frame = 1;
                    break;

                case 3:
                    frame = 2;
                    break;

                case 4:
                    frame = 1;
                    // Pose 4 reuses the pose 2 frame with transform 8192.
                    transform = 8192;
                    break;

                default:
                    break;
                }
                GameScreen.drawRotatedImage(graphics, frames[frame], (screenX + dx), (screenY + dy), transform);
                break;

            case 4:
                switch(pose)
                {
                case 1:
                    frame = 0;
                    // With 4 frames, poses 1 and 3 have one frame each and animate by switching to
                    // transform 8192 on odd ticks while moving; poses 2 and 4 alternate frames 1
                    // and 2.
                    if(stepParity == 0)
                        transform = 0;
                    else
                        transform = 8192;
                    break;

                case 2:
                    frame = 1 + stepParity;
                    break;

                case 3:
                    frame = 3;
                    if(stepParity == 0)
                        transform = 0;
                    else
                        transform = 8192;
                    break;

                case 4:
                    frame = 1 + stepParity;
                    transform = 8192;
                    break;

                default:
                    break;
                }
                GameScreen.drawRotatedImage(graphics, frames[frame], screenX + dx, screenY + dy, transform);
                break;

            case 9:
                switch(pose)
                {
                case 1:
                    // When walking, pose 1 at stepPhase 2 uses frameMap[1][2], which is frame 6,
                    // and its idle frame is frameMap[1][0], frame 0; poses 2 and 4 idle on frame
                    // 4, and pose 3 on frame 8.
                    frame = frameMap[1][stepPhase];
                    idleFrame = frameMap[1][0];
                    break;

                case 2:
                    frame = frameMap[2][stepPhase];
                    idleFrame = frameMap[2][1];
                    break;

                case 3:
                    frame = frameMap[0][stepPhase];
                    idleFrame = frameMap[0][2];
                    break;

                case 4:
                    frame = frameMap[2][stepPhase];
                    idleFrame = frameMap[2][1];
                    transform = 8192;
                    break;

                default:
                    break;
                }
                    // The idle frame is used only after game.actionCounter reaches 10 with no
                    // direction, fire or other key held and input not locked; otherwise the walk
                    // frame is drawn even when the unit stands still.
                    if(GameMidlet.game.actionCounter >= 10 && !GameScreen.upHeld && !GameScreen.downHeld && !GameScreen.leftHeld && !GameScreen.rightHeld && !GameScreen.inputLocked && !GameScreen.fireHeld && GameScreen.anyKeyHeld == false)
                    {                    
                        GameScreen.drawRotatedImage(graphics, frames[idleFrame], screenX + dx, screenY + dy, transform);
                    } else
                    {
                        GameScreen.drawRotatedImage(graphics, frames[frame], screenX + dx, screenY + dy, transform);
                    }
                break;

            case 10: 
                switch(pose)
                {
                // With 10 frames, walking alternates two frames for poses 1 and 3 and cycles
                // frames 2 to 4 for poses 2 and 4, with pose 4 drawn under transform 8192.
                case 1:
                    if(animTick % 2 == 0)
                        frame = 0;
                    else
                        frame = 1;
                    break;

                case 2:
                    if (animTick % 3 == 0)
                        frame = 2;
                    else if(animTick % 3 == 1)
                        frame = 3;
                    else
                        frame = 4;
                    break;

                case 3:
                    if(animTick % 2 == 0)
                        frame = 5;
                    else
                        frame = 6;
                    break;

                case 4:
                    if(animTick % 3 == 0)
                        frame = 2;
                    else if(animTick % 3 == 1)
                        frame = 3;
                    else
                        frame = 4;
                    transform = 8192;
                    break;

                default:
                    break;
                }
                if (moving == 0 && actionId == 0 && team == 1)  // standing still, no action
                {
                    // Team 1 uses frames 7, 8 and 9 when standing, and pose 4 reuses frame 8 under
                    // transform 8192; poses 2 and 4 are moved 2 pixels right.
                    if(pose == 1)
                        frame = 7;        
                    else if(pose == 2)
                        frame = 8;
                    else if(pose == 3)
                        frame = 9;
                    else if(pose == 4)
                        { frame = 8;  transform = 8192; }
                    if(pose == 2 || pose == 4)
                        dx += 2;
                    GameScreen.drawRotatedImage(graphics, frames[frame], screenX + dx, screenY + dy, transform);
                } else if(moving == 0 && actionId != 0 && team == 1) // standing still during an action
                {
                    // When team 1 stands still during an action, each pose holds one walk frame:
                    // 1, 4 or 6.
                    if(pose == 1)
                        frame = 1;
                    else if (pose == 3)
                        frame = 6;
                    else if(pose == 2)
                        frame = 4; 
                    else if(pose == 4){
                        frame = 4;
                        transform = 8192;
                    }
                    GameScreen.drawRotatedImage(graphics, frames[frame], screenX + dx, screenY + dy, transform);
                } else if(moving != 0) /*walk*/
                {
                    // Walking with pose 4 shifts the sprite 10 pixels left, and frame 4 is moved
                    // back 7, a net 3 pixels left. Units not on team 1 that stand still match no
                    // branch and are not drawn in this layout.
                    if(pose == 4)
                        dx -= 10;
                    if(pose == 4 && frame == 4)
                        GameScreen.drawRotatedImage(graphics, frames[frame], (screenX + dx) + 7, screenY + dy, transform);
                    else
                        GameScreen.drawRotatedImage(graphics, frames[frame], screenX + dx, screenY + dy, transform);
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        // The heal overlay cycles 7 frames for 50 draws after a slot 0 cast.
        if(healTimer < 50)
            graphics.drawImage(healFrames[animTick % 7], (screenX + dx) - 15, screenY + dy, Graphics.TOP | Graphics.LEFT);
        // The spark overlay lasts 30 draws per point of skillLevels[1], so a value of 2 gives 60
        // draws, and only during combat.
        if(sparkTimer < 30 * GameScreen.skillLevels[1] && GameScreen.inCombat)
        {
            GameScreen.drawCameraOffset(graphics, GameScreen.mapBuffer, null, screenX - 7, screenY - 7, 5, 4, GameCanvas.lightEnabled);
            graphics.drawImage(sparkFrames[animTick % 2], (screenX + dx) - 6, (screenY + dy) - 8, Graphics.TOP | Graphics.LEFT);
        }
        // Stored only at the end, so the next draw sees any movement made between the two draws.
        lastX = posX;
        lastY = posY;
    }

    /**
     * Bounds are checked before moving, so the shift can overshoot by one step: shiftY 3 with minY
     * 0 and step 5 ends at -2. Vertical steps are halved (moveStep 5 becomes 2) when moveDirection
     * exceeds 4, while horizontal steps use moveStep.
     */
    public final void walk(int dir, int minX, int minY, int maxX, int maxY)
    {
        int step = moveStep;
        if(moveDirection > 4)
            step /= 2;
        // Each direction checks only its own bound: 1 against minY, 2 against maxX, 3 against maxY
        // and 4 against minX. stepInDirection then moves posX or posY by the same amount as the
        // shift, and other dir values do nothing.
        switch(dir)
        {
        case 1:
            if(shiftY > minY)
            {
                shiftY -= step;
                stepInDirection(dir);
            }
            break;

        case 2:
            if(shiftX < maxX)
            {
                shiftX += moveStep;
                stepInDirection(dir);
            }
            break;

        case 3:
            if(shiftY < maxY)
            {
                shiftY += step;
                stepInDirection(dir);
            }
            break;

        case 4:
            if(shiftX > minX)
            {
                shiftX -= moveStep;
                stepInDirection(dir);
            }
            break;
        }
    }

    public final void stepInDirection(int dir)
    {
        // frameIndex advances only on even animTick values, and with frameCount 4 it runs 0, 1, 2,
        // 3 and wraps to 0; a frameCount of 0 keeps it at 0.
        if(animTick % 2 == 0)
        {
            frameIndex++;
        }

        if(frameIndex >= frameCount)
            frameIndex = 0;
        // Integer halving turns moveStep 3 into 1 and moveStep 1 into 0, so a unit with moveStep 1
        // cannot move vertically while moveDirection is above 4.
        int step = moveStep;
        if(moveDirection > 4)
            step /= 2;
        switch(dir)
        {
        case 1: // up
            posY -= step;
            break;

        case 2: // right
            posX += moveStep;
            break;
            
        case 3: // down
            posY += step;
            break;

        case 4: // left
            posX -= moveStep;
            break;
        }
    }

    public final boolean isInHitBox(int px, int py)
    {
        // Both bounds are inclusive: posX 100, hitOffsetX 5 and hitWidth 20 accept px from 105 to
        // 125. A unit with clickable false never matches.
        if(clickable && px >= posX + hitOffsetX && py >= posY + hitOffsetY && px <= posX + hitOffsetX + hitWidth && py <= posY + hitOffsetY + hitHeight)
            return true;
        else
            return false;
    }

    public final boolean isInBody(int px, int py)
    {
        // Tests the full sprite rectangle from posX and posY over width and height, inclusive,
        // rather than the hit box.
        if(clickable && px >= posX && py >= posY && px <= posX + width && py <= posY + height)
            return true;
        else
            return false;
    }

    /**
     * Sets pose to the direction and sets the offset that draw adds during an action. Cardinal
     * directions nudge 2 pixels for team 1 and 4 for others, and diagonals nudge 2 on each axis
     * for every team. The offsets are cleared first, so a direction outside 1 to 8 leaves pose
     * unchanged with no nudge.
     */
    public final void setFacing(int direction)
    {
        drawOffsetY = 0;
        drawOffsetX = 0;
        switch(direction)
        {
        case 1:
            pose = 1;
            if(team == 1)
                drawOffsetY = 2;
            else
                drawOffsetY = 4;
            break;

        case 2:
            pose = 2;
            if(team == 1)
                drawOffsetX = -2;
            else
                drawOffsetX = -4;
            break;

        case 3:
            pose = 3;
            if(team == 1)
                drawOffsetY = -2;
            else
                drawOffsetY = -4;
            break;

        case 4:
            pose = 4;
            if(team == 1)
                drawOffsetX = 2;
            else
                drawOffsetX = 4;
            break;

        case 5:
            pose = 5;
            drawOffsetX = -2;
            drawOffsetY = -2;
            break;

        case 6:
            pose = 6;
            drawOffsetX = 2;
            drawOffsetY = -2;
            break;

        case 7:
            pose = 7;
            drawOffsetX = -2;
            drawOffsetY = 2;
            break;

        case 8:
            pose = 8;
            drawOffsetX = 2;
            drawOffsetY = 2;
            break;
        }
    }

    /**
     * Maps move codes to facings in reverse: 1 to 3, 2 to 4, 3 to 1, 4 to 2, and 5 to 8 through 8
     * to 5. Diagonal codes also store two cardinal directions in facingPair, while cardinal codes
     * leave facingPair as it was.
     */
    public final void applyMove(int move)
    {
        switch(move)
        {
        case 1:
            setFacing(3);
            return;

        case 2:
            setFacing(4);
            return;

        case 3:
            setFacing(1);
            return;

        case 4:
            setFacing(2);
            return;

        case 5:
            setFacing(8);
            facingPair[0] = 1;
            facingPair[1] = 4;
            return;

        case 6:
            setFacing(7);
            facingPair[0] = 1;
            facingPair[1] = 2;
            return;

        case 7:
            setFacing(6);
            facingPair[0] = 3;
            facingPair[1] = 4;
            return;

        case 8:
            setFacing(5);
            facingPair[0] = 3;
            facingPair[1] = 2;
            return;
        }
    }
}
