/*
 * Runs one enemy actor through scripted behaviours chosen by the iBehavior code: 0 follows a move
 * path, 1 an attack path, 2 dashes at the monkey, 5 staggers after a hit, 6 dies, and 4 parks it
 * off-screen and paused. The constructor copies the type's properties, picks presentation and
 * collision size, and starts the move path. Paths are rebuilt by getVPath for a facing direction,
 * then stepped one point at a time by actAlongPath. Moving from a path behaviour to another one
 * saves that path's state in aPathInfo so it can later resume. The class reads the shared Monkey
 * position and HP and MK2Game terrain, and spawns smoke, items and weapons through MK2Game.
 */
package mk2;

import com.pellevel.game.Actor;
import com.pellevel.game.Game;
import com.pellevel.game.ImageSet;

import javax.microedition.lcdui.Image;

//运行的敌人

public class Enemies extends Actor {
    public int  iFrameCount;//帧计数器
    /**
     * Path behaviours fire when iFrameCount reaches this value (>=), while dash and death wait
     * until iFrameCount has passed it (>).
     */
    public int  iActFrame;//触发一段行为的帧,如果到了这个帧,则执行一段脚本
    /**
     * Two 4-int slots, slot 0 for the move path and slot 1 for the attack path: saved action,
     * speedX, speedY and frames left until the next point.
     */
    public int[]  aPathInfo        = new int[8];//每种行为的参数
    /**
     * Starts at 100 so the constructor's changeBehaviorTo(0,0) sees a change, saves nothing and
     * sets up the move path.
     */
    public int    iBehavior        = 100;
    /**
     * Read by the stagger behaviour (5), which returns to this behaviour with info 1 so a saved
     * path resumes where it stopped.
     */
    public int    iPreBehavior;//之前的行为
    /**
     * Set in the constructor from the collision table as twice the x offset plus the width; the
     * height is the y offset plus the height.
     */
    public int    iEWidth;
    public int    iEHeight;
    public int    iID;
    public int    iVPathID;//移动轨迹
    public int    iAPathID;//攻击轨迹
    public int    iCurVPoint;//当前移动的轨迹点数
    public int    iCurAPoint;//当前攻击的轨迹点数
    /**
     * Holds +1 or -1 and flips every stagger frame, so m_x shakes back and forth by one pixel.
     */
    public int    iAttDirect;//攻击时方向
    /**
     * 0 means face the monkey each time a path starts; any other value n gives the fixed direction
     * n-1.
     */
    public int    iPathDirect;//默认移动方向(0:面向猴子)
    public int[]  aPath;//当前攻击的路径
    public int[]  vPath;//当前移动的路径
    public int[]  aProperties = new int[CC.PROPERTY_LENGTH];
    /**
     * Adds gravity in step while true; cleared by landing in handleCollideTerrain and set again
     * when nothing lies below.
     */
    public boolean    bInAir;
    /**
     * True while the current path point's attack field, bits 16-23 of its packed word, is
     * non-zero.
     */
    public boolean    bAttack;
    //每种敌人8个值:移动时的碰撞区(x,y,宽,高),攻击时的碰撞区(x,y,宽,高)
    public final static int[] AllEnemy_CollidZones = {
            1,3,13,13,
            -20,-8,65,34,
            5,4,20,28,
            -3,4,36,28,
            4,-3,11,16,
            5,10,9,30,
            5,4,20,23,
            5,4,20,23,
            3,1,20,26,
            3,1,20,26,
            0,0,10,10,
            0,0,10,10,
    };
    /**
     * Flat table with CC.PROPERTY_LENGTH ints per enemy ID, copied from offset ID*PROPERTY_LENGTH;
     * it has to be filled before any Enemies is built.
     */
    public static int[] AllEnemy_Properties;

    /**
     * Rows are chosen by the PRESENT_ID property; the column is action*2 plus a facing bit, so
     * each logical action has one frame-set entry per direction.
     */
    public final static int[][] AllActions = {
        {0, 0, 1, 2, 3, 3},
        {0, 1, 2, 3, 4, 5},
        {0, 0, 1, 1, 2, 2},
        {0, 1, 2, 3, 4, 5},
        {0, 1, 2, 3},
        {0, 0, 1, 1, 2, 2},
        {0, 0, 1, 1, 2, 2},
        {0, 1, 2, 3, 4, 5},
        {0, 0, 1, 1},
        {0, 1, 2, 3},
        {0, 0},
    };
    /**
     * Each path is a run of 4-int points: delay in frames, speedX, speedY and a packed control
     * word that getVPath rewrites.
     */
    public static int[][] AllEnemy_vPath;
    //每个图块为(x,y,宽,高)
    public final static short[] cellForImageSetE = {
        0, 0, 30, 32, 30, 0, 30, 32, 60, 0, 35, 32, 0, 32, 33, 32,
        33, 32, 27, 31, 61, 32, 34, 31, 0, 64, 27, 31, 28, 64, 32, 31,
        61, 64, 34, 31, 0, 96, 29, 28, 29, 96, 29, 26, 59, 96, 31, 25,
        0, 124, 30, 27, 30, 123, 29, 28, 59, 121, 31, 25, 0, 204, 29, 28,
        29, 204, 29, 28, 0, 151, 26, 27, 26, 151, 26, 27, 52, 151, 26, 26,
        0, 178, 26, 26, 26, 178, 26, 26, 52, 178, 26, 26, 81, 151, 15, 18,
        81, 169, 15, 16, 73, 210, 23, 5, 68, 204, 13, 6, 83, 185, 13, 22,
        77, 218, 19, 14, 58, 204, 10, 10, 58, 214, 10, 10, 67, 222, 10, 10
    };
    public final static Image imgEnemy             = Game.loadImage("ping.png");
    /**
     * Indexed by the PRESENT_ID property, the same index used for sequences_AllEnemies, AllActions
     * and the collision table.
     */
    public final static ImageSet[] imgeSet_AllEnemies = {
        new ImageSet(imgEnemy, cellForImageSetE, 23, 4),
        new ImageSet(imgEnemy, cellForImageSetE, 0, 9),
        new ImageSet(imgEnemy, cellForImageSetE, 27, 2),
        new ImageSet(imgEnemy, cellForImageSetE, 9, 8),
        new ImageSet(imgEnemy, cellForImageSetE, 17, 6),
        new ImageSet(imgEnemy, cellForImageSetE, 29, 3)
    };
    public final static int[][][] sequences_AllEnemies = {
        {
            {0, 1048577, 0},
            {0, 2097153, 45048},
            {0, 2097153, 40960},
            {0, 1048577, 0, 2, 16769024, 1048577, 0, 2, 16769024, 3145729, 36864}
        },
        {
            {0, 1, 0},
            {0, 1048577, 0},
            {65533, 6291458, 1, 2, 0, 3145730, 4095, 2, 0},
            {3, 4194306, 0, 1048578, 0, 7340034, 4094, 1048578, 0},
            {0, 8388609, 4094, 2097153, 4093, 5242881, 4094, 2097153, 4093},
            {0, 5242881, 0, 2097153, 0, 8388609, 0, 2097153, 0}
        },
        {
            {0, 1, 16740355},
            {0, 1048577, 0},
            {786432, 1048577, 0}
        },
        {
            {0, 1048577, 0},
            {0, 3145729, 0},
            {0, 1048577, 0, 2097155, 8192, 1048577, 0},
            {0, 3145729, 0, 5242883, 12287, 3145729, 0},
            {65533, 1, 16773120, 1048577, 0, 7340033, 16773120, 1048577, 0},
            {3, 4194305, 16773121, 3145729, 0, 6291457, 16773121, 3145729, 0}
        },
        {
            {65533, 2097154, 0, 2, 0},
            {3, 1048578, 0, 3145730, 0},
            {0, 4194305, 0},
            {0, 5242881, 0}
        },
        {
            {0, 1, 0},
            {0, 1048577, 0},
            {0, 2097153, 0}
        }
    };

    public Enemies(int ID, int x, int y, int vID, int d) {
        iID = ID;
        iPathDirect = d;
        // This is a copy, so hit damage to aProperties[CC.PROPERTY_HP] never touches the shared
        // table. Respawn copies it again.
        System.arraycopy(AllEnemy_Properties, ID * CC.PROPERTY_LENGTH, aProperties, 0, CC.PROPERTY_LENGTH);
        iVPathID = vID;
        iAPathID = aProperties[CC.PROPERTY_ATT_PATHID];
        setPosition(x, y);
        setPresentation(imgeSet_AllEnemies[aProperties[CC.PROPERTY_PRESENT_ID]]);
        setActionSequences(sequences_AllEnemies[aProperties[CC.PROPERTY_PRESENT_ID]]);
        // ID is reused as the start of this presentation's 8-int collision entry; for entry 0
        // (1,3,13,13) the extent becomes 2*1+13 = 15 wide and 3+13 = 16 high.
        ID = aProperties[CC.PROPERTY_PRESENT_ID] << 3;
        iEWidth  = (AllEnemy_CollidZones[ID] << 1) + AllEnemy_CollidZones[ID + 2];
        iEHeight = AllEnemy_CollidZones[ID + 1] + AllEnemy_CollidZones[ID + 3];
        setExtent(iEWidth, iEHeight);
        //改变行为
        changeBehaviorTo(0,0);
        //触发一段轨迹
        actAlongPath();
    }

    /**
     * Builds a fresh facing-adjusted copy of the move path (behaviour 0) or of the attack path
     * (any other behaviour) and restarts it from its first point.
     */
    public void reWind(int dir) {
        int[] vP = getVPath(dir, (iBehavior == 0) ? iVPathID : iAPathID, aProperties[CC.PROPERTY_PRESENT_ID]);
        if (iBehavior == 0) {
            iCurVPoint  = 0;
            vPath = vP;
        }else {
            iCurAPoint  = 0;
            aPath = vP;
        }
        // Setting iActFrame to now makes the next actAlongPath fire the first point at once.
        iActFrame   = iFrameCount;
    }
    /**
     * Returns a copy of path pathId for direction dir (0 or non-zero), with speedX negated for
     * non-zero dir and each control word resolved to a concrete frame-set action through row actId
     * of AllActions.
     */
    public static int[] getVPath(int dir, int pathId, int actId) {
        int i = 0,actDir=0;
        int[] aOrigin = AllEnemy_vPath[pathId];
        int[] vP = new int[aOrigin.length];
        System.arraycopy(aOrigin, 0, vP, 0, aOrigin.length);
        for (;i < vP.length; i++) {
            if ((i & 1)==1) {
                // From the raw control word: d is bits 8-11 (becomes the attack field), e is bits
                // 12-15 (facing for dir 0), and the action ID sits in bits 16-23.
                int a=vP[i],b=(vP[i]>>8&0xff),d=b&0xf,e=b>>4&0xf;
                if ((i%4)==1) {
                    vP[i] = (dir!=0)?-a:a;
                }else {
                    int actionId = a>>16&0xff;
                    if (actionId<100) {
                        // For dir 0 the facing bit is e, otherwise it is 1 when e is 0 and 0 when
                        // it is not; e.g. action 1, e 0, dir 1 gives column 3, row {0,1,2,3,4,5}
                        // yields action 3 and facing 1. Action codes of 100 or more skip this, so
                        // actDir keeps its value from the previous point.
                        actDir = (actionId<<1) + ((dir==0)?e:((e==0)?1:0));
                        actionId =AllActions[actId][actDir];
                        actDir = actDir&1;
                    }
                    // Output layout read by actAlongPath: bits 25 and up hold the raw bits 24 and
                    // up (weapon code), bit 24 the facing, bits 16-23 the attack field, bits 8-15
                    // the action code, and bits 0-7 the jump target.
                    vP[i]
                        = ((a&~0xffffff)<<1)
                        | (actDir<<24)
                        | (d<<16)
                        | (actionId<<8)
                        | (a&0xff);
                }
            }
        }
        return vP;
    }
    /**
     * 改变行为
     * @param newBehavior
     * @param info
     */
    public void changeBehaviorTo(int newBehavior, int info) {
        // Does nothing when newBehavior equals the current one. Otherwise it first saves the state
        // of an active path behaviour, then sets up the new one. For 0 and 1, info 0 restarts the
        // path and any other value resumes the saved slot.
        if (newBehavior != iBehavior) {
            iPreBehavior = iBehavior;
            if (iBehavior==0 || iBehavior==1) {
                int slot = iBehavior<<2;
                aPathInfo[slot]   = m_curAction;
                aPathInfo[slot+1] = m_speedX;
                aPathInfo[slot+2] = m_speedY;
                aPathInfo[slot+3] = (iActFrame-iFrameCount)-1;//由于触发了新才动作马上会切换到下一帧,所以要减一
            }
            iBehavior = newBehavior;
            switch (iBehavior) {
            case 0://移动轨迹
            case 1://攻击轨迹
                m_visible = true;
                m_paused = false;
                if (info==0) {
                    int dir = iPathDirect;
                    // Facing the monkey picks dir 0 when the enemy's centre is right of
                    // Monkey.MK_X, else 1.
                    if (dir==0) {
                        dir = (((m_x+(iEWidth>>1))>Monkey.MK_X)?0:1);
                    }else {
                        dir =iPathDirect-1;
                    }
                    reWind(dir);
                }else {
                    // Resuming restores action, speeds and the remaining delay stored when this
                    // path was left.
                    int slot = iBehavior<<2;
                    changeAction(aPathInfo[slot], true);
                    m_speedX = aPathInfo[slot+1];
                    m_speedY = aPathInfo[slot+2];
                    iActFrame = iFrameCount+aPathInfo[slot+3];
                }
                break;
            case 2://冲击
                // step first re-aims the dash when iFrameCount exceeds iActFrame, which happens
                // two steps after this call.
                iActFrame = iFrameCount+1;
                break;
            case 4://重生
                // Parks the actor far off-screen and paused; step returns at once while paused, so
                // it stays there until a path behaviour is set again.
                setPosition(0x7fffffff, 0x7fffffff);
                m_paused = true;
                System.arraycopy(AllEnemy_Properties, iID * 14, aProperties, 0, 14);
                break;
            case 5://受击
                // iAttDirect is -1 when the monkey is right of the centre, else +1; it sets the
                // knock-back direction on a killing hit.
                iAttDirect = (Monkey.MK_X > m_x+(iEWidth>>1))?-1:1;
                aProperties[CC.PROPERTY_HP] -= info;
                if (aProperties[CC.PROPERTY_HP]<=0) {
                    m_speedX = 15*(iAttDirect);
                    m_speedY = -5;
                }
                // Presentation 4 turns actions 0 and 1 into 2 and 3 for the hit. With a later
                // action it returns before setting iActFrame, so the earlier iActFrame stays in
                // force.
                if (aProperties[CC.PROPERTY_PRESENT_ID]==4) {
                    if (m_curAction>1) {
                        return;
                    }
                    iActFrame = iFrameCount+(aProperties[CC.PROPERTY_HP]>0?14:2);
                    changeAction(m_curAction+2, true);
                }else{
                    iActFrame = iFrameCount+2;
                }
                break;
            case 6://死亡
                iActFrame = iFrameCount+1;
                m_visible = false;
                // Only info 0 spawns smoke at the centre and may drop an item.
                if (info==0) {
                    int x = m_x+(iEWidth>>1);
                    int y = m_y+(iEHeight>>1);
                    MK2Game.addSomke(x, y, 0);
                    if (Monkey.iHP < (Monkey.iMaxHP>>1)) {
                        // When the monkey is below half its max HP, rolls of 0 to 3 drop item 10
                        // (even roll) or 11 (odd roll).
                        int lucky = Game.rand(0, 9);
                        if (lucky<4) {
                            MK2Game.addItem((lucky&1)+10, x, y);
                        }
                    }
                }
                m_speedY = 0;
                m_speedX = 0;
                break;
            default:
                break;
            }
        }
    }
    /**
     * Fires the current point of the move or attack path once its delay has run out. It then sets
     * speeds, action, smoke and weapon from that point's packed word and picks the next point. On
     * the move path it also checks every step whether the monkey is close enough to switch
     * behaviour.
     */
    public void actAlongPath() {
        boolean onVPath = (iBehavior == 0);
        int iActionDirect = 0;
        if (iFrameCount >= iActFrame) {//如果达到时间
            int[] vP;
            int pointIndex;
            if (onVPath) {
                vP = vPath;
                pointIndex = iCurVPoint;
            }else {
                // An attack path that has run past its last point returns to the move path with
                // info 1, resuming it instead of restarting.
                if (iCurAPoint>=aPath.length) {
                    changeBehaviorTo(0, 1);
                    return;
                }
                vP = aPath;
                pointIndex = iCurAPoint;
            }
            iActFrame = iFrameCount+vP[pointIndex];//触发下一帧
            bAttack = (((vP[pointIndex+3]>>16)&0xff)!=0);//开始攻击
            int code = (vP[pointIndex+3]>>8)&0xff;//动作码
            // Codes below 100 are actions, 100 means no change, and higher codes spawn smoke of
            // type code-100 at the actor's position.
            if (code<100) {
                iActionDirect = (vP[pointIndex+3]>>24)&1;
                changeAction(code, true);
            }else 
            if (code!=100){
                MK2Game.addSomke(m_x, m_y, code-100);
            }
            m_speedX = vP[pointIndex+1];//速度
            // speedY values of 120 or more are replaced by Integer.MAX_VALUE.
            m_speedY = (vP[pointIndex+2]<120)?vP[pointIndex+2]:0x7fffffff;
            //如果是轨迹移动下一个开关地址(如果为0说明就只是往前走一格路,否则就是指定跳做)
            if (onVPath) {
                // Jump byte 0 steps to the next point, and n jumps to point n-1; e.g. 3 gives
                // index 8. An index past the end wraps to the first point, so move paths loop.
                code = vP[pointIndex+3]&0xff;
                if (code==0) {
                    iCurVPoint+=4;
                }else {
                    iCurVPoint = (code-1)<<2;
                }
                if (iCurVPoint>=vPath.length) {
                    iCurVPoint = 0;
                }
            }else {
                iCurAPoint+=4;
            }
            // A non-zero weapon code spawns a weapon. After the decrement, 0 gives weapon
            // direction 0; other codes give 1 for facing 0 and 2 for facing 1.
            code = vP[pointIndex+3]>>25;
            if (code!=0) {
                code--;
                // The offsets pack two directions: facing 0 uses bits 8-15 sign-extended, facing 1
                // the low byte unsigned; e.g. 0xF605 gives -10 or 5.
                MK2Game.addWeapon(
                    //attr
                    (aProperties[CC.PROPERTY_WEAPON]>>16)&0xffff,
                    //type
                    aProperties[CC.PROPERTY_WEAPON]&0xffff,
                    //x
                    m_x+((iActionDirect==0)?(aProperties[CC.PROPERTY_WEAPON_OFFX]<<16>>24):(aProperties[CC.PROPERTY_WEAPON_OFFX]&0xff)),
                    //y
                    m_y+((iActionDirect==0)?(aProperties[CC.PROPERTY_WEAPON_OFFY]<<16>>24):(aProperties[CC.PROPERTY_WEAPON_OFFY]&0xff)),
                    //pow
                    0,
                    //dir
                    (code == 0) ? 0 : ((iActionDirect==0) ? 1 : 2));
            }
        }
        // This runs every step on the move path, not only when a point fires, and a hit starts the
        // new behaviour from its path's beginning.
        if (onVPath) {
            int code = distanceJudgement();
            if (code!=0) {
                changeBehaviorTo(code, 0);
            }
        }
    }
    //距离判断
    public int distanceJudgement(){
        // Returns 1 for attack when the monkey is within the attack box and 2 for dash when within
        // the dash box, else 0. Attack is tested first, so it wins when both match.
        int x = m_x+(iEWidth>>1);
        int y = m_y+(iEHeight>>1);
        //跟着猴
        if (aProperties[CC.PROPERTY_ATT_DISTANCE]>0) {
            // The high 16 bits are the horizontal range and the low 16 the vertical one, both
            // strict, e.g. 0x00300020 needs |dx| < 48 and |dy| < 32. Only positive values are
            // tested.
            int disX = aProperties[CC.PROPERTY_ATT_DISTANCE]>>16&0xffff;
            int disY = aProperties[CC.PROPERTY_ATT_DISTANCE]&0xffff;
            if ((Game.abs(x-Monkey.MK_X)<disX)
                &&(Game.abs(y-Monkey.MK_Y)<disY)){
                return 1;
            }
        }
        //冲刺
        if (aProperties[CC.PROPERTY_CHS_DISTANCE]!=0) {
            // Dash ranges are bits 8-15 horizontal and bits 0-7 vertical.
            if ((Game.abs(x-Monkey.MK_X)<((aProperties[CC.PROPERTY_CHS_DISTANCE]>>8)&0xff))
                &&(Game.abs(y-Monkey.MK_Y)<(aProperties[CC.PROPERTY_CHS_DISTANCE]&0xff))){
                return 2;
            }
        }
        return 0;
    }

    /**
     * Paused actors skip everything, including the frame count, so all timers freeze while parked.
     */
    public void step(long time) {
        if (m_paused) {
            return;
        }
        iFrameCount++;
        if (bInAir) {
            m_speedY += 4;//重力
            if (m_speedY > 14) {
                m_speedY = 14;//终极下落速度
            }
        }
        switch (iBehavior) {
        case 0:
        case 1:
            actAlongPath();//按轨迹走
            break;
        case 2://冲击
            // Every delay frames the dash re-aims at the monkey, picking the frame-set action for
            // CHS_ACTION and the side the monkey is on, as AllActions does.
            if (iFrameCount > iActFrame) {
                // Bits 24-31 of aProperties[CC.PROPERTY_CHS_DISTANCE] are the frames per dash step and
                // must not be zero, since they divide below.
                int delay = aProperties[CC.PROPERTY_CHS_DISTANCE]>>24&0xff;
                int maxSpeed = aProperties[CC.PROPERTY_CHS_DISTANCE]>>16&0xff;
                iActFrame = iFrameCount+delay;
                changeAction(AllActions[aProperties[CC.PROPERTY_PRESENT_ID]][((aProperties[CC.PROPERTY_CHS_ACTION]<<1)+((m_x>Monkey.MK_X)?0:1))], true);
                // Speed is distance over delay so the centre would reach the monkey in delay
                // frames, then clamped per axis; e.g. 60 px with delay 4 gives 15, cut to 8 if
                // maxSpeed is 8.
                m_speedX = (Monkey.MK_X-(m_x+(iEWidth>>1)))/delay;
                m_speedY = (Monkey.MK_Y-(m_y+(iEHeight>>1)))/delay;
                if (Game.abs(m_speedX)>maxSpeed) {
                    m_speedX = maxSpeed*((m_speedX>0)?1:-1);
                }
                if (Game.abs(m_speedY)>maxSpeed) {
                    m_speedY = maxSpeed*((m_speedY>0)?1:-1);
                }
            }
            break;
        case 5: //受击
            // A stagger ends after iActFrame: death (6) with one experience point if HP is gone,
            // else a return to the previous behaviour.
            m_x+=iAttDirect;
            if (iFrameCount>=iActFrame) {
                if (aProperties[CC.PROPERTY_HP]<=0) {
                    Monkey.iExperience++;
                    changeBehaviorTo(6, 0);
                }else
                    //恢复
                    changeBehaviorTo(iPreBehavior, 1);
            }
            iAttDirect = -iAttDirect;
            // A living staggered enemy skips super.step and terrain handling, so it stays in place
            // apart from the one-pixel shake; a dead one falls through so its knock-back speed
            // applies.
            if (aProperties[CC.PROPERTY_HP]>0) {
                return;
            }
            break;
        case 6: //消失
            // After the death delay the enemy moves to respawn (4), which resets its properties.
            if (iFrameCount>iActFrame) {
                changeBehaviorTo(4, 0);
            }
            break;
        default:
            break;
        }
        super.step(time);
        // Terrain collision runs only for types whose COLLIDE_TER property is 1.
        if (aProperties[CC.PROPERTY_COLLIDE_TER]==1) {
            handleCollideTerrain();
        }
    }
    /**
     * Resolves the actor against the current map's terrain, snapping it onto surfaces, undoing
     * blocked moves and setting bInAir.
     */
    public void handleCollideTerrain() {
        // index selects the type's 8-int collision entry, plus 4 to use the attack box while on
        // the attack path.
        int i = 0, result = -1, start, end, tType, index = (aProperties[CC.PROPERTY_PRESENT_ID] << 3) + ((iBehavior == 1) ? 4 : 0);
        boolean bStaticPlat = false, bTemp;
        int minX, maxX;
        // iCurMapSroll, added to the record index, picks which axis is scanned: 0 reads x and
        // width with a ±10 margin, 1 reads y and height with ±20.
        if (MK2Game.iCurMapSroll==0) {
            minX = m_x - 10;
            maxX = m_x + iEWidth + 10;
        }else {
            minX = m_y - 20;
            maxX = m_y + iEHeight + 20;
        }
        // Terrain records are 5 ints each: x, y, width, height and a flags word whose bits 3-7
        // give the terrain type.
        for (;i<MK2Game.aCurTerrain.length;i+=5) {
            start = MK2Game.aCurTerrain[i+MK2Game.iCurMapSroll];
            end = start+MK2Game.aCurTerrain[i+2+MK2Game.iCurMapSroll];
            tType = (MK2Game.aCurTerrain[i+4]&0xff)>>3;
            if (end>minX && maxX>start) {
                // Type 0 is solid and tested by which side was hit; result keeps only the last
                // solid block tested.
                if (tType==0) {
                    result = MK2Game.detectCollideWhichLine(m_speedX, m_speedY,
                        m_x+AllEnemy_CollidZones[index],m_y+AllEnemy_CollidZones[index+1],
                        AllEnemy_CollidZones[index+2],AllEnemy_CollidZones[index+3],
                        MK2Game.aCurTerrain[i], MK2Game.aCurTerrain[i+1], MK2Game.aCurTerrain[i+2], MK2Game.aCurTerrain[i+3]);
                    switch (result) {
                        case 0: //top of platform
                            // The top snap uses iEHeight rather than the collision box, and the
                            // loop stops as soon as the actor lands.
                            m_y = MK2Game.aCurTerrain[i+1] - iEHeight;
                            m_speedY = 0;
                            bInAir = false;
                            break;
                        case 1:	//bottom of platform
                            m_y -= m_speedY;
                            break;
                        case 2:
                        case 3:
                            m_x -= m_speedX;
                            break;
                    }
                    if (result==0) {
                        break;
                    }
                }else
                if (tType == 1 || tType == 4) {// static/dynamic platform
                    bTemp = Game.isRectIntersect(
                        m_x+AllEnemy_CollidZones[index],m_y+AllEnemy_CollidZones[index+1],AllEnemy_CollidZones[index+2],AllEnemy_CollidZones[index+3],
                        MK2Game.aCurTerrain[i], MK2Game.aCurTerrain[i+1], MK2Game.aCurTerrain[i+2], MK2Game.aCurTerrain[i+3]);
                    // Type 1 is one-way: the actor lands only while falling and only if its bottom
                    // crossed the top during this frame, so it can pass up through from below.
                    if (tType == 1 && m_speedY > 0 && bTemp) {
                        int platY = MK2Game.aCurTerrain[i+1] - iEHeight;
                        // bottom was above the platform's top in the last frame
                        // and now the bottom is below the platform's top
                        if (m_y - m_speedY <= platY && m_y >= platY) {
                            //now the bottom is on the platform
                            m_y = MK2Game.aCurTerrain[i+1] - iEHeight;
                            bInAir = false;
                            m_speedY = 0;
                            //now standing on the platform
                            bStaticPlat = true;
                            break;
                        }
                    }
                }
            }else if (start>maxX) {
                // the terrain Array is going from small to large
                break;
            }
        }
        // With no solid contact and no platform landing, a probe one pixel below the box decides
        // whether the actor is now airborne.
        if (result==-1 && !bStaticPlat) {//已经是0的话直接没事了
            result = MK2Game.isCollideTerrain(m_x+AllEnemy_CollidZones[index], m_y+AllEnemy_CollidZones[index+1], AllEnemy_CollidZones[index+2], AllEnemy_CollidZones[index+3]+1, 0);
            if (result == -1) {
                //如果没有
                bInAir = true;
            }
        }
    }
}
