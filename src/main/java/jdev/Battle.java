/*
 * Runs map exploration and turn-based battles on a MIDP canvas: it owns the packed tile map, its
 * units, the party, quests and per-map slot bytes, paints them, and interprets packed script
 * commands. Each frame, updateGame advances a phase kept in byte 0 of bitFields[1]. After a map
 * loads, phase 1 or 2 (or 3 after loadGame) runs entry scripts before phase 4 feeds keys to the
 * menu, the player and the other units. runScript may switch maps through loadLevel, open a shop,
 * or start battleLoop, a blocking loop that returns once selectNextUnit finds a side empty.
 * gridPosition, screenToGrid and cellToScreen write into the shared viewInfo array, so callers
 * read it before the next call.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Battle {

    /**
     * Index into unitLists[0] of the member whose battle action is being chosen; nextActiveUnit
     * moves it past fallen members and wraps it to 0.
     */
    byte selectedIndex;
    byte frameIndex;
    byte animSprite;
    byte animRow;
    short[] xPositions;
    short[] yPositions;
    Actor activeUnit;
    boolean inBattle;
    boolean inputEnabled;
    private boolean loading;
    /**
     * Frames left to show the map name; loadLevel sets it to 100 and each paint outside battle
     * lowers it by one.
     */
    byte messageTimer;
    /**
     * Battle action picked with the direction keys: 0 attack, 1 defend, 2 flee, 3 skill menu, 4
     * item menu. The confirm keys in battleLoop act on it, and paint uses it to pick the arrow
     * sprite.
     */
    byte keyMode;
    /**
     * While true, updateGame returns at once; resetGame and a successful loadGame clear it, and a
     * failed loadLevel sets it again.
     */
    boolean fresh;
    /**
     * While set, handleKey ignores keys, and a map entry still runs the trigger 1 map scripts;
     * script command 3 with value 6 sets it, while command 0 with text index 255 and
     * removeFromTeam clear it.
     */
    boolean viewLocked;
    boolean soundOn = true;
    /**
     * paint redraws the map and units when bit 1 or bit 2 is set, and updateGame also rebuilds the
     * sorted drawList on bit 2; 127 sets every bit, and paint resets the flags to 0.
     */
    protected byte redrawFlags;
    /**
     * Battle sides: index 0 holds the party in team order, index 1 the enemies built by script
     * command 9, which addToTeam caps at MAX_TEAM.
     */
    Vector[] unitLists;
    public static int barHeight;
    public static int barWidth;
    /**
     * Low byte of the battle-starting script command; when above 0 it replaces the enemy leader's
     * type and the flee action is refused.
     */
    int forcedUnitType;
    /**
     * Record tables: 0 items, 1 unit types, 2 skills, 3 quests.
     */
    Vector[] tables;
    protected short[] imageIds;
    protected GameCanvas screen;
    boolean animating;
    protected Vector drawList;
    /**
     * Size in pixels of one collision cell, used by screenToGrid and findBlocker; loadLevel
     * derives it from the map type, e.g. type 2 with a 44-pixel tile width gives 44 * 24 / 44 =
     * 24.
     */
    protected byte[] tileSize;
    boolean selecting;
    /**
     * Read here as: [0] map type, [1] to [5] bit shifts of the tileMap layers, [6] to [9] pixel
     * steps of the projection per column and per row, [10] and [11] the drawn tile width and
     * height.
     */
    protected byte[] mapConfig;
    /**
     * Two entries per terrain value t: index 2t - 2 is the sprite frame drawBackground draws, and
     * 2t - 1 is the blocking mask findBlocker tests.
     */
    protected short[] tileFrames;
    /**
     * Maps a shop row to its item index; buildShopList rebuilds it and buyItem reads it.
     */
    byte[] shopIndices;
    public static int MAX_TEAM;
    Menu menu;
    Menu[] menus;
    /**
     * Grid steps for directions 0 to 3: +y, +x, -y, -x, used by cellToScreen.
     */
    static byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * [0] counts frames in updateGame and doubles as the tile animation frame; [1] packs the byte
     * fields bitField reads as 0 to 3 (0 phase, 1 script condition, 2 current map index); [2]
     * holds the two 16-bit timers read as fields 4 and 5.
     */
    protected int[] bitFields;
    private int[] counters;
    /**
     * triggers[0] is the map's script passed to runScript; the outer length also sizes the map's
     * slot array in loadLevel.
     */
    protected int[][] triggers;
    /**
     * Indexed [row][column]; each int packs layers, each read as (value >> mapConfig[layer + 1]) &
     * bitMasks[layer]: 0 terrain, 1 tile type, 2 unit kind, 3 unit index.
     */
    protected int[][] tileMap;
    protected int[] bitMasks;
    /**
     * One byte array per map index, created on first visit with every byte 1. Byte 0 is the
     * map-script condition; script commands 3, 8 and 10 write other bytes, which are matched
     * against a unit's state[8].
     */
    private byte[][] slotData;
    /**
     * [0] lists sprite ids for tile types, indexed by tile value minus 1; [1] lists unit sprite
     * ids, and loadLevel uses [1][0] for the player.
     */
    protected byte[][] tileTypes;
    byte levelNumber;
    short[] viewport;
    /**
     * [0] and [1] hold the last output of gridPosition, cellToScreen and screenToGrid; [2] to [5]
     * the visible cells (first column, first row, end column, end row, ends exclusive); [6] and
     * [7] the scroll offset; [8] and [9] the map's pixel extent for clamping; [10] and [11] the
     * map width and height in cells.
     */
    protected short[] viewInfo;
    protected Vector units;
    /**
     * Mover from the last unit collision in findBlocker; runScript checks it so that some touch
     * commands react only when the player is the one touching.
     */
    Actor lastActor;
    /**
     * The player; the constructor, saveGame, loadGame and resetGame all treat team index 0 as this
     * object.
     */
    protected ShopScreen player;
    private Random rng;
    boolean pendingLoad;
    /**
     * Members parked by removeFromTeam, indexed by their type; script command 10 takes them back
     * with their state.
     */
    Actor[] reserveUnits;
    protected String[][] textTables;
    protected String message;
    private String saveStoreName = "firstMyth";
    Actor cursorUnit;
    Vector tasks;
    Vector team;

    static {
        barWidth = 30;
        barHeight = 4;
        // Caps the party and the enemy side; battleLoop's init_y table has rows for one to three
        // units.
        MAX_TEAM = 3;
    }

    /**
     * screen is assigned before the record tables are loaded through it and before the menu text
     * is parsed from its strings.
     */
    public Battle(GameCanvas parent, int slots) {
        tileSize = new byte[]{24, 24};
        redrawFlags = 127;
        fresh = true; // 游戏从初始开始
        counters = new int[32];
        bitFields = new int[3];
        rng = new Random(); // 随机数表
        loading = false;
        menus = null;
        forcedUnitType = 0;
        tables = new Vector[4];
        messageTimer = 0;
        team = new Vector(); // 队伍
        reserveUnits = new Actor[6];
        unitLists = new Vector[2];
        tasks = new Vector();
        levelNumber = 0;
        lastActor = null;
        viewLocked = false;
        shopIndices = null;

        this.screen = parent;

        viewInfo = new short[12];
        tileTypes = new byte[2][];
        viewport = new short[4];
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = GameCanvas.screenWidth;
        viewport[3] = GameCanvas.screenHeight;

        slotData = new byte[slots][];
        units = new Vector();
        drawList = new Vector();

        unitLists[0] = new Vector(MAX_TEAM);
        unitLists[1] = new Vector(MAX_TEAM);

        player = new ShopScreen(this);

        team.addElement(player);
        for (int i = 0; i < tables.length; i++) {
            tables[i] = new Vector();
            screen.loadTable(i, tables[i]);
        }

        // Seeding from the clock gives a different dodge and damage sequence each run.
        rng.setSeed(System.currentTimeMillis());
        // loadMenus opens the root menu as a side effect, so the next line closes it and play
        // starts with no menu.
        loadMenus(screen.splitLines(screen.getString(1, -1)));
        menu = null;
    }

    /**
     * Record layout, which loadGame reads back in exactly this order: sound switch, bitFields, one
     * length byte plus bytes per map slot, counters, player x and y, player data, every map unit
     * with no count, team size, team members from index 1, one presence flag plus data per reserve
     * slot from index 1, then task count and tasks.
     */
    boolean saveGame(int slot) {
        // With no map loaded there is nothing to save and the call returns false.
        if (tileMap == null)
            return false;
        boolean saved = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                // 保存声音开关
                dos.writeBoolean(soundOn);

                // 写入位字段
                screen.writeArray(dos, bitFields, 1);

                // 写入槽数据
                for (int i = 0; i < slotData.length; i++) {
                    // A missing slot array goes out as length 0, which loadGame reads back as
                    // null; the length is a single byte.
                    if (slotData[i] == null)
                        dos.writeByte(0);
                    else {
                        dos.writeByte(slotData[i].length);
                        dos.write(slotData[i]);
                    }
                }

                // 写入计数器
                screen.writeArray(dos, counters, 1);

                // 写入玩家位置
                dos.writeShort(player.pos[0]);
                dos.writeShort(player.pos[1]);
                player.save(dos);

                // Units go out without a count: loadGame rebuilds the same units from the map
                // through loadLevel and reads them back in this order.
                for (int i = 0; i < units.size(); i++)
                    ((Actor) units.elementAt(i)).save(dos);

                dos.writeByte(team.size());
                // Index 0 is the player, already written above, so members start at 1 while the
                // written size still counts the player.
                for (int i = 1; i < team.size(); i++)
                    ((Actor) team.elementAt(i)).save(dos);
                for (int i = 1; i < reserveUnits.length; i++) {
                    dos.writeBoolean(reserveUnits[i] != null);
                    if (reserveUnits[i] != null)
                        reserveUnits[i].save(dos);
                }

                dos.writeByte(tasks.size());
                for (int i = 0; i < tasks.size(); i++) {
                    Quest task = (Quest) tasks.elementAt(i);
                    task.save(dos);
                }

                // Deleting throws when no store exists yet; that is caught here, so the record
                // below is still stored.
                RecordStore.deleteRecordStore(saveStoreName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            dos.close();
            byte[] data = baos.toByteArray();
            // 创建并保存记录
            RecordStore rs = RecordStore.openRecordStore(saveStoreName, true);
            try {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
            saved = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return saved;
    }

    /**
     * Returns true both on success and when the player declines the confirmation, so runMenuAction
     * resets the game only on a real failure.
     */
    final boolean loadGame(boolean confirm) {
        if (confirm && !screen.checkOption(screen.getString(6, -1)))
            return true;
        // The current map is released before reading, and loading blocks paint meanwhile.
        screen.releaseMap(this);
        boolean loaded = false;
        try {
            loading = true;
            // 加载数据
            RecordStore rs = RecordStore.openRecordStore(saveStoreName, true);
            int i = 1;
            // Record ids start at 1; empty ones are skipped, and the loop breaks after the first
            // record it parses, whether or not parsing succeeded.
            while (i < rs.getNextRecordID()) {
                byte[] rec;
                if (rs.getRecordSize(i) <= 0 || (rec = rs.getRecord(i)) == null) {
                    i++;
                    continue;
                }

                // 开始读取数据
                ByteArrayInputStream bais = new ByteArrayInputStream(rec, 0, rec.length);
                DataInputStream dis = new DataInputStream(bais);

                try {
                    soundOn = dis.readBoolean();

                    // 读取位字段
                    bitFields = (int[]) screen.readArray(dis, 0, 1);

                    // 读取槽数据
                    for (int j = 0; j < slotData.length; j++) {
                        // Length 0 restores a null slot array, mirroring saveGame.
                        byte len = dis.readByte();
                        if (len == 0)
                            slotData[j] = null;
                        else {
                            slotData[j] = new byte[len];
                            dis.read(slotData[j]);
                        }
                    }

                    // 读取计数器
                    counters = (int[]) screen.readArray(dis, 0, 1);

                    // 读取主角位置
                    short xx = dis.readShort();
                    short yy = dis.readShort();
                    // Field 2 of bitFields was just restored, so this reloads the saved map with
                    // enterNewMap set and rebuilds its units before their saved state is read; if
                    // the map fails to load, the player and unit data are not read.
                    if (loadLevel(bitField(2, 0, false), xx, yy, 0, true)) {
                        // 读取玩家数据
                        player.load(dis);
                        player.pos[0] = xx;
                        player.pos[1] = yy;

                        // 读取单位
                        for (int j = 0; j < units.size(); j++)
                            ((Actor) units.elementAt(j)).load(dis);

                        centerView(player.pos[0], player.pos[1], false, true);
                        // Phase 3 makes the next updateGame run the map's trigger 1 scripts before
                        // play resumes in phase 4.
                        bitField(0, 3, true);
                        loaded = true;
                        fresh = false;
                    }

                    // 读取队伍
                    byte cnt = dis.readByte();
                    // The party is rebuilt with the player at index 0, matching saveGame, and each
                    // other member is a new Actor filled from the stream.
                    team.removeAllElements();
                    team.addElement(player);
                    for (int j = 1; j < cnt; j++) {
                        Actor unit = new Actor(this, 0, 0);
                        unit.load(dis);
                        team.addElement(unit);
                    }
                    for (int j = 1; j < reserveUnits.length; j++) {
                        reserveUnits[j] = null;
                        boolean has = dis.readBoolean();
                        if (has) {
                            Actor unit = new Actor(this, 0, 0);
                            unit.load(dis);
                            reserveUnits[j] = unit;
                        }
                    }
                    // 读取任务
                    byte taskCount = dis.readByte();
                    tasks.removeAllElements();
                    for (int j = 0; j < taskCount; j++) {
                        Quest task = new Quest(this, (byte) 0);
                        task.load(dis);
                        tasks.addElement(task);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dis.close();
                // Only one record is read.
                break;
            }
            rs.closeRecordStore();
            return loaded;
        } catch (Exception eex) {
            eex.printStackTrace();
        }
        return loaded;
    }

    /**
     * Clears every saved structure, reloads the record tables and resets the player. It then sets
     * phase 4 and runs the global trigger 0 scripts, so a new game starts directly in play.
     */
    final boolean resetGame() {
        for (int i = 0; i < slotData.length; i++)
            slotData[i] = null;
        for (int i = 0; i < counters.length; i++)
            counters[i] = 0;
        for (int i = 0; i < bitFields.length; i++)
            bitFields[i] = 0;

        units.removeAllElements();
        team.removeAllElements();
        for (int i = 0; i < reserveUnits.length; i++)
            reserveUnits[i] = null;
        tasks.removeAllElements();

        team.addElement(player);
        for (int i = 0; i < tables.length; i++) {
            tables[i] = new Vector();
            screen.loadTable(i, tables[i]);
        }

        player.reset(); // 重置玩家
        player.recalcStats();
        fresh = false;
        bitField(0, 4, true);

        // With mapScript false, runMapEvents uses the global scripts with bitField 1 as both
        // conditions.
        runMapEvents(0, false);
        return true;
    }

    /**
     * Runs a whole battle in its own blocking loop: it stores the map state, swaps in a battle map
     * and places both sides. Every 50 ms it polls keys, updates units and repaints until inBattle
     * drops, after which the map, its units and the player's position come back.
     */
    final boolean battleLoop() {
        inBattle = true;
        inputEnabled = true;
        // 战斗结束后恢复的地图单位
        Vector mapUnits = new Vector();
        // These map units are put back after the battle, because loadLevel below replaces units
        // with the battle map's own.
        for (int i = 0; i < units.size(); i++)
            mapUnits.addElement(units.elementAt(i));
        mapUnits.removeElement(player);

        // Tile cell and pixel position of the player, restored after the battle.
        byte tx = player.state[0];
        byte ty = player.state[1];
        short px = player.pos[0];
        short py = player.pos[1];

        byte mapIndex = (byte) bitField(2, 0, false);
        // The battle map depends on the current map: 12 to 32, 35 and 36 use 44, 6 to 11 use 43,
        // all others 41; for example, map 20 fights on map 44.
        int battleMap = 41;
        if (mapIndex >= 12 && mapIndex <= 32 || mapIndex == 35 || mapIndex == 36)
            battleMap = 44;
        if (mapIndex >= 6 && mapIndex <= 11)
            battleMap = 43;

        // tx -1 skips placing the player, and enterNewMap true clears units and spawns the battle
        // map's own.
        loadLevel(battleMap, -1, -1, 0, true);

        // 按队伍人数排列的纵坐标
        int[][] init_y = {{GameCanvas.screenHeight / 2},
                {GameCanvas.screenHeight / 2 - 25, GameCanvas.screenHeight / 2 + 35},
                {GameCanvas.screenHeight / 2 + 25, GameCanvas.screenHeight / 2 - 40, GameCanvas.screenHeight - 20}};

        activeUnit = null;
        unitLists[0].removeAllElements();
        for (int i = 0; i < team.size(); i++)
            unitLists[0].addElement(team.elementAt(i));

        // Each side is placed in the init_y row for its size; on a 320-pixel screen two members
        // stand at y 135 and 195. Party members start at x 20, enemies at screen width minus 20.
        for (int i = 0; i < unitLists[0].size(); i++) {
            Actor a = (Actor) unitLists[0].elementAt(i);
            a.selectedSkill = -1;
            a.pendingItem = -1;
            a.state[4] = 0;
            // Clearing the chosen skill and item keeps an earlier battle's choice from being
            // reused.
            a.place(20, init_y[unitLists[0].size() - 1][i], findAnimFrames(a.type));
            units.addElement(a);
        }

        for (int i = 0; i < unitLists[1].size(); i++) {
            Actor a = (Actor) unitLists[1].elementAt(i);
            a.selectedSkill = -1;
            a.pendingItem = -1;
            a.place(GameCanvas.screenWidth - 20, init_y[unitLists[1].size() - 1][i], findAnimFrames(a.type));
            units.addElement(a);
        }

        drawList.removeAllElements();
        for (int i = 0; i < units.size(); i++)
            drawList.addElement(units.elementAt(i));

        screen.repaintNow();

        // One pass per frame. Keys are read only while inputEnabled, which nextActiveUnit clears
        // once every living member has chosen and selectNextUnit sets again after the enemies act.
        while (inBattle) {
            screen.tick++;

            if (inputEnabled) {
                int key = screen.pollInput();
                // An open menu takes the key; when it finishes on a submenu item the action runs,
                // and key is zeroed so the switch below ignores it.
                if (menu != null) {
                    if (menu.handleInput(key)) {
                        if (menu != null && menu.inSubmenu)
                            runMenuAction(menu.getType(menu.cursor), menu.getGroup(menu.cursor),
                                    menu.getLevel(menu.cursor), menu.getIndex(menu.cursor));
                        menu = null;
                    }
                    key = 0;
                }

                switch (key) {
                case -6:
                case -5:
                    // The confirm keys act on the chosen keyMode; attack, defend and flee store
                    // the choice in the member's slot and hand the choice to the next member.
                    switch (keyMode) {
                    case 0: {
                        // 攻击
                        Actor au = (Actor) unitLists[0].elementAt(selectedIndex);
                        byte targetIndex;
                        // A cancelled target pick returns -1 and leaves the member to choose
                        // again.
                        if ((targetIndex = (byte) selectTarget(0)) >= 0) {
                            // slot holds the target index; it is -1 for defend and -2 for flee.
                            // group 1 means the enemy list.
                            au.slot = targetIndex;
                            au.group = 1;
                            nextActiveUnit();
                        }
                        break;
                    }
                    case 1: {
                        // 防御
                        Actor au = (Actor) unitLists[0].elementAt(selectedIndex);
                        au.slot = -1;
                        nextActiveUnit();
                        break;
                    }
                    case 2: {
                        if (forcedUnitType > 0) {
                            screen.showMessage("不能逃跑", null);
                            break;
                        }
                        // 逃跑
                        Actor au = (Actor) unitLists[0].elementAt(selectedIndex);
                        au.slot = -2;
                        nextActiveUnit();
                        break;
                    }
                    case 3:
                        // 策略菜单
                        if (menu == null && loadMenus(screen.splitLines(screen.getString(1, -1)))) {
                            menu = menus[3];
                            menu.parent.cursor = 2;
                            menu.layout();
                            screen.resetInput();
                        }
                        break;
                    case 4:
                        // 道具菜单
                        if (menu == null && loadMenus(screen.splitLines(screen.getString(1, -1)))) {
                            menu = menus[4];
                            menu.parent.cursor = 1;
                            menu.layout();
                            screen.resetInput();
                        }
                        break;
                    default:
                        break;
                    }
                    screen.resetInput();
                    break;
                case -4:
                case -3:
                case -2:
                case -1:
                    // The first direction key picks a mode; a later one either switches mode or,
                    // for the other key of the same pair, returns to attack.
                    if (keyMode == 0)
                        keyMode = (byte) Math.abs(key);
                    else {
                        int newMode = Math.abs(key);
                        // 同一对方向键中的另一个键取消选择
                        int checkKeyMode = (newMode - 1) / 2 * 2 + newMode % 2 + 1;
                        if (keyMode == checkKeyMode)
                            keyMode = 0;
                        else
                            keyMode = (byte) newMode;
                    }
                    screen.resetInput();
                    break;
                case Canvas.KEY_NUM1:
                    // Key 1 only stops reading keys; the loop keeps updating units.
                    disableInput();
                    break;
                default:
                    break;
                }
            }

            // inBattle is checked again so no update or repaint runs once the battle has ended.
            if (inBattle) {
                updateUnits(-1, 0);

                redrawFlags = 127;
                screen.repaintNow();

                screen.sleepMs(50);
            }
        }

        // 清除单位状态
        for (int i = 0; i < unitLists[0].size(); i++) {
            Actor a = (Actor) unitLists[0].elementAt(i);
            a.clearAllStatuses();
        }
        for (int i = 0; i < unitLists[1].size(); i++) {
            Actor a = (Actor) unitLists[1].elementAt(i);
            a.clearAllStatuses();
        }

        // Back to the stored map with enterNewMap false, so its units are not respawned and the
        // stored list is put back below.
        loadLevel(mapIndex, tx, ty, 0, false);

        units.removeAllElements();
        for (int i = 0; i < mapUnits.size(); i++)
            units.addElement(mapUnits.elementAt(i));
        units.removeElement(player);

        // Placing passes the player's frame table; the stored pixel position is then written over
        // the 0, 0.
        player.place(0, 0, findAnimFrames(player.type));
        player.pos[0] = px;
        player.pos[1] = py;
        for (int i = 0; i < team.size(); i++) {
            Actor a = (Actor) team.elementAt(i);
            // Each member regains a third of max stat 0, which showUnitInfo displays beside hp; a
            // maximum of 90 gives 30.
            a.addStat(0, a.maxStats[0] / 3);
        }
        centerView(player.pos[0], player.pos[1], false, true);
        inBattle = false;
        return true;
    }

    /**
     * Every team member, the player included, gets the full amount rather than a share.
     */
    final void awardExp(int exp) {
        screen.showMessage("得到" + exp + "经验", null);
        for (int i = 0; i < team.size(); i++) {
            Actor actor = (Actor) team.elementAt(i);
            actor.addExp(exp);
        }
    }

    /**
     * Returns false without adding when the list already holds MAX_TEAM units, which script
     * command 10 uses to offer a swap.
     */
    final boolean addToTeam(Actor unit, Vector list) {
        if (list.size() < MAX_TEAM) {
            list.addElement(unit);
            return true;
        }
        return false;
    }

    /**
     * The id is cut to a byte.
     */
    public final void addTask(int id) {
        Quest task = new Quest(this, (byte) id);
        tasks.addElement(task);

        // 显示新任务提示
        screen.showMessage("接到一个新任务", null);
    }

    /**
     * Type 0 is a physical hit with a dodge roll, type 1 a magical hit with an accuracy roll; any
     * other type deals 0. Defending cuts damage to 70 percent, then a random factor of 90 to 109
     * percent applies and negatives become 0.
     */
    final int calcDamage(int strength, int damageType, Actor attacker, Actor defender) {
        int dmg = 0;
        switch (damageType) {
        case 0: {
            // 闪避概率
            int probability = (defender.maxStats[4] - attacker.maxStats[4] / 2) / 10;
            if (randomInt(100) < probability) {
                dmg = 0;
                break;
            }

            // Positive strength scales the stat 2 minus stat 3 gap by a third, otherwise by a
            // half; strength 10, a gap of 30 and level 4 give 10 + 10 + 4 + 25 = 49.
            if (strength > 0)
                dmg = strength + (attacker.maxStats[2] - defender.maxStats[3]) / 3 + attacker.level + 25;
            else
                dmg = strength + (attacker.maxStats[2] - defender.maxStats[3]) / 2 + attacker.level + 25;

            probability = (defender.maxStats[4] - attacker.maxStats[4]) / 100;
            if (randomInt(1000) < probability)
                dmg *= 1;
            break;
        }
        case 1: {
            // 命中概率
            int probability = 90 + (attacker.maxStats[5] - defender.maxStats[5]) * 100 / defender.maxStats[5];
            if (randomInt(100) < probability) {
                dmg = strength + (attacker.maxStats[5] - defender.maxStats[5]) / 3 + attacker.level + 25;
                break;
            }
            dmg = 0;
            break;
        }
        default:
            break;
        }

        // 防御中
        if (defender.slot == -1)
            dmg = dmg * 7 / 10;
        // randomInt(20) - 10 ranges from -10 to 9; 49 with a roll of 15 gives 49 * 105 / 100 = 51.
        int result;
        if ((result = dmg * (100 + randomInt(20) - 10) / 100) < 0)
            result = 0;

        return result;
    }

    final boolean loadMenus(String[] params) {
        menu = null;
        menus = null;

        String[] groups = screen.splitChar(params[0], ',');
        if (groups[0].compareTo("M") != 0)
            return false;
        menus = new Menu[Integer.parseInt(groups[1])];

        int[] info = new int[5];
        // The loop jumps over each header and its item lines; a parent group must come before its
        // children, since setChild reaches the parent by id.
        for (int i = 1; i < params.length; i += info[1] + 1) {
            // 解析分组信息（info数组）
            String[] parts = screen.splitChar(params[i], ',');
            for (int j = 0; j < info.length; j++)
                info[j] = Integer.parseInt(parts[j]);

            String[] labels = new String[info[1]];
            menus[info[0]] = new Menu(labels, this, (byte) info[4]);

            for (int j = 0; j < info[1]; j++) {
                // 读取当前分组下的各个项
                String line = params[i + 1 + j];
                String[] fields = screen.splitChar(line, ',');
                menus[info[0]].setLabel(j, fields[0]);
                menus[info[0]].setFlags(j, Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                        Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
            }
            // 没有父分组 => 当前分组就是根分组
            if (info[2] < 0)
                menu = menus[info[0]];
            else
                menus[info[2]].setChild(info[3], menus[info[0]]);
        }
        // The group with a negative parent became menu, so parsing also leaves the root menu open.
        screen.resetInput();

        return true;
    }

    /**
     * The soft keys and 5 open a freshly parsed root menu; nothing opens while viewLocked.
     */
    final void handleKey(int commands) {
        if (viewLocked)
            return;

        // The 5 key opens the root menu just like the soft keys.
        switch (commands) {
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            if (loadMenus(screen.splitLines(screen.getString(1, -1)))) {
                menu.layout();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Prices and counts come from screen.cells in the layout buildShopList makes: column 0 holds
     * the price times 10, column 1 the owned count as text.
     */
    final void buyItem(int itemIdx) {
        if (!screen.checkOption(describeItem(shopIndices[itemIdx]) + "是否购买"))
            return;
        int price = Integer.parseInt(screen.cells[itemIdx][0]);
        // With too little money nothing changes except the message.
        if (player.money >= price) {
            player.addItem(shopIndices[itemIdx], 1, false);
            // The shown count is updated in place so the open table matches the new stock.
            screen.cells[itemIdx][1] = (Integer.parseInt(screen.cells[itemIdx][1]) + 1) + "";
            player.money -= price;
        } else
            screen.showMessage("钱不够", null);
    }

    /**
     * key is the menu item's type: 0 info screens, 1 system actions, 2 skills, 3 items; group,
     * level and index choose within it.
     */
    final void runMenuAction(int key, int group, int level, int index) {
        switch (key) {
        case 0:
            switch (group) {
            case 1:
                // 信息
                showUnitInfo(0);
                break;
            case 2:
                screen.showQuests();
                break;
            default:
                break;
            }
            return;
        case 1: // 系统选项
            // Levels 1 to 3 save, reload and restart; levels 4 to 6 pass state codes to the
            // screen.
            switch (level) {
            case 1:
                if (saveGame(0))
                    screen.showMessage("保存成功", null);
                else
                    screen.showMessage("保存失败", null);
                break;
            case 2: // 重新读取
                if (!loadGame(true)) {
                    screen.showMessage(screen.getLine(screen.strings[4], 2), null);
                    resetGame();
                }
                break;
            case 3: // 重新开始
                resetGame();
                break;
            case 4:
                screen.handleState(3);
                break;
            case 5:
                screen.handleState(2);
                break;
            case 6:
                screen.handleState(4);
                break;
            default:
                break;
            }
            // With parent cleared, updateGame's menu = menu.parent closes the whole menu after any
            // system action.
            menu.parent = null;
            return;
        case 2:
            // 选择技能
            if (menu.indexMap[level] < 0)
                return;
            // A skill reads its use type, target scope and mana cost from columns 1, 3 and 9 of
            // the skill table; outside battle, skills do nothing here.
            if (inBattle) {
                int useType = screen.accessField(tables[2], menu.indexMap[level], 1, 0, null, false);
                int scope = screen.accessField(tables[2], menu.indexMap[level], 3, 0, null, false);
                int cost = screen.accessField(tables[2], menu.indexMap[level], 9, 0, null, false);

                byte target = 0;
                Actor caster = (Actor) unitLists[0].elementAt(selectedIndex);
                if (caster.mp < cost) {
                    screen.showMessage("法力不足", null);
                    return;
                }
                caster.group = 0;

                // Scope 1 asks for a target: use type 3 aims at the party, anything else at the
                // enemies; other scopes keep target 0 and only set the side.
                if (scope == 1) { // 进入选择
                    if (useType == 3)
                        target = (byte) selectTarget(1);
                    else {
                        target = (byte) selectTarget(0);
                        caster.group = 1;
                    }
                } else if (useType == 3)
                    caster.group = 0;
                else
                    caster.group = 1;
                // Going back from the target cursor leaves the member to choose again.
                if (target < 0)
                    return;

                caster.slot = target;
                caster.selectedSkill = menu.indexMap[level];
                nextActiveUnit();
                return;
            }
            break;
        case 3: {
            // 物品
            if (menu.indexMap[level] < 0) // 物品空槽
                return;
            // Items that teach a skill (column 8 at 0 or more) are refused in battle; column 12
            // above 0 marks a damaging item, which targets the enemies.
            if (inBattle) {
                if ((byte) screen.accessField(tables[0], menu.indexMap[level], 8, 0, null, false) >= 0) {
                    screen.showMessage("现在不能使用", null);
                    return;
                }

                byte value = (byte) screen.accessField(tables[0], menu.indexMap[level], 12, 0, null, false);
                int type = 1;
                if (value > 0)
                    type = 0;

                byte tu;
                if ((tu = (byte) selectTarget(type)) >= 0) {
                    Actor a = (Actor) unitLists[0].elementAt(selectedIndex);
                    a.group = 0;
                    a.pendingItem = menu.indexMap[level];
                    a.slot = tu;

                    // 消耗品
                    player.itemCounts[a.pendingItem]--;
                    nextActiveUnit();
                }
                return;
            }
            // Outside battle the unit info dialog picks the team member; a parent cursor of 0
            // means the equip list, otherwise the item is used.
            int idx;
            if ((idx = showUnitInfo(0)) >= 0) {
                // 装备？装备 : 使用
                if (menu.parent != null && menu.parent.cursor == 0) {
                    if (screen.checkOption(describeItem(menu.getLevel(menu.indexMap[level])) + "是否装备？")) {
                        Actor a = (Actor) team.elementAt(idx);
                        a.equip(menu.indexMap[level]);
                    }
                    return;
                }
                if (screen.checkOption(describeItem(menu.getLevel(menu.indexMap[level])) + "是否使用？")) {
                    Actor a = (Actor) team.elementAt(idx);
                    a.useItem(menu.indexMap[level]);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws nothing while loading. Layers go background, type 2 tiles, remaining tiles with map
     * units, battle units, then the active unit, so later layers cover earlier ones.
     */
    final void paint(Graphics g) {
        if (loading)
            return;

        // 特定需要重绘的状态
        if ((redrawFlags & 3) != 0) {
            // 地图背景
            drawBackground(g);
            drawTiles(g);
            drawUnits(g);

            if (inBattle)
                drawOverlay(g);
            if (inBattle && activeUnit != null)
                activeUnit.paint(g, viewport);

            // 正在战斗，绘制选择箭头
            if (inBattle && inputEnabled && menu == null) {
                // The arrow over the choosing member, at screen centre, shows the chosen mode
                // through sprite keyMode + 3.
                Actor member = (Actor) unitLists[0].elementAt(selectedIndex);
                screen.drawVectorSprites(g, screen.uiSprites, GameCanvas.screenWidth >> 1, member.pos[1] - 20,
                        keyMode + 3, -1);
            }
            // The target cursor shifts by tick % 3, 0 to 2 pixels, and its last sprite argument
            // depends on the target's camp.
            if (inBattle && selecting)
                screen.drawVectorSprites(g, screen.uiSprites, cursorUnit.pos[0] + screen.tick % 3, cursorUnit.pos[1], 1,
                        4 + cursorUnit.camp);

            if (menu != null)
                menu.paint(g);
        }

        // 绘制消息框
        if (!inBattle && messageTimer > 0) {
            // Outside battle, the map name stays up for messageTimer paints.
            screen.drawLabel(5, 5 + screen.font.getHeight(), g, message, false, 14273463);
            messageTimer--;
        }

        // startAnimation's effect is drawn over everything else at each position with the current
        // frame.
        if (animating) {
            for (int j = 0; j < xPositions.length; j++) {
                screen.drawSpriteGroup(g, screen.spriteTiles[tileTypes[1][animSprite]][animRow], xPositions[j],
                        yPositions[j], frameIndex, -1, viewport);
            }
        }

        // Clearing the flags makes the next paint skip the map layers unless something sets bit 1
        // or 2 again.
        redrawFlags = 0;
    }

    /**
     * Draws only tiles whose sprite kind, bits 4 to 9 of spriteInfo, is 2, and runs before
     * drawUnits, so units cover them.
     */
    private void drawTiles(Graphics g) {
        if (tileMap == null)
            return;

        // Starts from the pixel centre of the top-right visible cell plus the scroll offset; each
        // step left adds -mapConfig[6] and +mapConfig[7], and each row adds mapConfig[9] and
        // mapConfig[8], which covers skewed layouts.
        gridPosition(viewInfo[4] - 1, viewInfo[3], viewInfo);
        int x = viewInfo[0] + viewInfo[6];
        int y = viewInfo[1] + viewInfo[7];
        int half_x = mapConfig[10] >> 1;
        int half_y = mapConfig[11] >> 1;

        for (int j = viewInfo[3]; j < viewInfo[5]; j++) {
            int cx = x, cy = y;
            // 画一行
            for (int i = viewInfo[4] - 1; i >= viewInfo[2]; i--) {
                int sy;
                // 在可视区域内
                if ((mapConfig[0] < 2
                        || cx + half_x > viewport[0] && cy + half_y > viewport[1] && cx - half_x < viewport[2]
                                && cy - half_y < viewport[3])
                        && (sy = tileMap[j][i] >> mapConfig[2] & bitMasks[1]) > 0) {
                    // Tile values are 1-based and 0 means no tile. The pixel box test applies only
                    // to map types 2 and up, since centerView already limits types 0 and 1 to the
                    // visible cells.
                    byte tp = tileTypes[0][sy - 1];
                    // 只画类型为 2 的图块
                    if ((screen.spriteInfo[tp] >> 4 & 0x3f) == 2) {
                        screen.drawSpriteGroup(g, screen.spriteTiles[tileTypes[0][sy - 1]][0], cx, cy, bitFields[0], -1,
                                viewport);
                    }
                }
                cx -= mapConfig[6];
                cy += mapConfig[7];
            }
            x += mapConfig[9];
            y += mapConfig[8];
        }
    }

    /**
     * 遍历所有要绘制的对象以及图层，按照 Y ,然后 X 的顺序画出
     */
    private void drawUnits(Graphics g) {
        if (tileMap == null)
            return;

        // The cell range is widened by one cell on each side and clamped to the map, so units at
        // the edge of the view still get drawn.
        int currObj = 0;
        int startY = viewInfo[3] - 1;
        int endY = viewInfo[5] + 1;
        int startX = viewInfo[2] - 1;
        int endX = viewInfo[4] + 1;
        if (startX < 0)
            startX = 0;
        if (startY < 0)
            startY = 0;
        if (endY > tileMap.length)
            endY = tileMap.length;
        if (endX > tileMap[0].length)
            endX = tileMap[0].length;

        gridPosition(endX - 1, startY, viewInfo);
        int x = viewInfo[0] + viewInfo[6];
        int y = viewInfo[1] + viewInfo[7];
        int half_x = mapConfig[10] >> 1;
        int half_y = mapConfig[11] >> 1;

        for (int j = startY; j < endY; j++) {
            int cx = x, cy = y;
            // 画一行
            for (int i = endX - 1; i >= startX; i--) {
                boolean inView = false;
                if (mapConfig[0] < 2
                        || cx + half_x > viewport[0] && cy + half_y > viewport[1] && cx - half_x < viewport[2]
                                && cy - half_y < viewport[3]) {
                    // 在可视区域内
                    inView = true;
                    int sy;
                    if ((sy = tileMap[j][i] >> mapConfig[2] & bitMasks[1]) > 0) {
                        byte tp = tileTypes[0][sy - 1];
                        if ((screen.spriteInfo[tp] >> 4 & 0x3f) != 2)
                            screen.drawSpriteGroup(g, screen.spriteTiles[tileTypes[0][sy - 1]][0], cx, cy,
                                    bitFields[0], -1, viewport);
                    }
                }
                // 画出排在此位置之前的所有对象
                Actor ma;
                // Draws each listed unit whose row is above j, or on row j at column i or to its
                // right; this relies on addToDrawList's order matching this walk. Units out of
                // view are passed over without painting. In battle nothing is drawn here;
                // drawOverlay does it.
                while (currObj < drawList.size()
                        && (!inBattle && (ma = (Actor) drawList.elementAt(currObj)).state[1] <= j
                                && (ma.state[1] != j || ma.state[0] >= i))) {
                    currObj++;
                    if (inView)
                        ma.paint(g, viewport);
                }
                cx -= mapConfig[6];
                cy += mapConfig[7];
            }
            x += mapConfig[9];
            y += mapConfig[8];
        }
    }

    /**
     * Terrain sprites come after the fill, per visible cell, from the terrain layer of tileMap.
     */
    private void drawBackground(Graphics g) {
        if (bitField(2, 0, false) == 39) {
            // 夜空和月亮
            g.setColor(3034999);
            g.fillRect(viewport[0], viewport[1], viewport[2] - viewport[0], viewport[3] - viewport[1]);
            g.setColor(16513696);
            g.fillArc(30, 30, 40, 40, 0, 360);
            g.setColor(3034999);
            g.fillArc(20, 20, 40, 40, 0, 360);
        } else { // 默认为黑色背景
            g.setColor(0);
            g.fillRect(viewport[0], viewport[1], viewport[2] - viewport[0], viewport[3] - viewport[1]);
        }

        if (tileMap == null)
            return;

        gridPosition(viewInfo[4] - 1, viewInfo[3], viewInfo);

        int baseX = viewInfo[0] + viewInfo[6];
        int baseY = viewInfo[1] + viewInfo[7];
        int half_x = mapConfig[10] >> 1;
        int half_y = mapConfig[11] >> 1;
        for (int j = viewInfo[3]; j < viewInfo[5]; j++) {
            int x = baseX;
            int y = baseY;
            // Map type 5 shifts even rows by half a tile width.
            if (mapConfig[0] == 5 && j % 2 == 0) {
                // 向右偏半个图格
                x += mapConfig[10] >> 1;
            }
            for (int i = viewInfo[4] - 1; i >= viewInfo[2]; i--) {
                int frame;
                // Terrain t gives frame 2t, so tileFrames[2t - 2] is drawn; t = 3 draws
                // tileFrames[4]. Terrain beyond the table is skipped.
                if ((mapConfig[0] < 2
                        || x + half_x > viewport[0] && y + half_y > viewport[1] && x - half_x < viewport[2]
                                && y - half_y < viewport[3])
                        && (frame = (tileMap[j][i] >> mapConfig[1] & bitMasks[0]) * 2) > 0
                        && frame <= tileFrames.length) {
                    screen.drawSpriteFrame(g, tileFrames[frame - 2], x, y, viewport, 0);
                }
                x -= mapConfig[6];
                y += mapConfig[7];
            }
            baseX += mapConfig[9];
            baseY += mapConfig[8];
        }
    }

    /**
     * Paints the battle units and then every unit's weapon; paint calls it only in battle.
     */
    private void drawOverlay(Graphics g) {
        if (tileMap == null)
            return;

        gridPosition(viewInfo[4] - 1, viewInfo[3], viewInfo);

        int baseX = viewInfo[0] + viewInfo[6];
        int baseY = viewInfo[1] + viewInfo[7];
        int currObj = 0;
        int half_x = mapConfig[10] >> 1;
        int half_y = mapConfig[11] >> 1;
        for (int j = viewInfo[3]; j < viewInfo[5]; j++) {
            int x = baseX;
            int y = baseY;
            if (mapConfig[0] == 5 && j % 2 == 0) {
                // 向右偏半个图格
                x += mapConfig[10] >> 1;
            }
            for (int i = viewInfo[4] - 1; i >= viewInfo[2]; i--) {
                boolean inView = false;
                if (mapConfig[0] < 2
                        || x + half_x > viewport[0] && y + half_y > viewport[1] && x - half_x < viewport[2]
                                && y - half_y < viewport[3]) {
                    // 在可视区域内
                    inView = true;
                }
                Actor ma;
                // In battle both tests hold, so all units are handled at the first cell visited,
                // in list order; the active unit is skipped because paint draws it afterwards.
                while (currObj < drawList.size()
                        && (((ma = (Actor) drawList.elementAt(currObj)).state[1] <= j || inBattle)
                                && (ma.state[1] != j || ma.state[0] >= i || inBattle))) {
                    currObj++;
                    // 活动单位另外绘制
                    if (inBattle && ma == activeUnit || !inView)
                        continue;
                    ma.paint(g, viewport);
                }
                x -= mapConfig[6];
                y += mapConfig[7];
            }
            baseX += mapConfig[9];
            baseY += mapConfig[8];
        }

        // Weapons go after every body in this pass.
        for (int i = 0; i < drawList.size(); i++) {
            ((Actor) drawList.elementAt(i)).paintWeapon(g, viewport);
        }
    }

    /**
     * Moves the turn on after a unit acts: through the party, then the enemies from index 0; when
     * the last enemy is done, input returns and statuses tick on both sides. It first ends the
     * battle when the enemies are gone, or on defeat loads map 1 and sets screen state 100, which
     * updateGame and script command 9 check.
     */
    final void selectNextUnit() {
        Vector squad = null;
        if (activeUnit == null)
            return;
        switch (activeUnit.camp) {
        case 0:
            squad = unitLists[0];
            break;
        case 1:
            squad = unitLists[1];
            break;
        default:
            break;
        }

        if (unitLists[1].size() <= 0) {
            inBattle = false;
            return;
        }
        if (unitLists[0].size() <= 0) {
            screen.showMessage("请将军重新来过", null);
            inBattle = false;
            screen.loadMap(1, this, true);
            screen.state = 100;
            return;
        }

        int pos;
        // indexOf gives -1 if the active unit has left its list, which moves the turn to index 0.
        if ((pos = squad.indexOf(activeUnit)) < squad.size() - 1)
            pos++;
        else {
            // 敌方行动结束，回到玩家输入
            if (activeUnit.camp == 1) {
                inputEnabled = true;
                activeUnit = null;

                for (int i = 0; i < unitLists[0].size(); i++) {
                    Actor a = (Actor) unitLists[0].elementAt(i);
                    a.tickStatuses();
                }
                for (int i = 0; i < unitLists[1].size(); i++) {
                    Actor a = (Actor) unitLists[1].elementAt(i);
                    a.tickStatuses();
                }
                return;
            }
            pos = 0;
            squad = unitLists[1];
        }
        activeUnit = (Actor) squad.elementAt(pos);

        // A 100 ms pause spaces out the turns.
        screen.sleepMs(100);

        activeUnit.takeTurn();
    }

    /**
     * Returns the frame table of the first unit sprite whose kind, bits 10 to 15 of spriteInfo,
     * equals kind, or null when none matches.
     */
    final int[][] findAnimFrames(int kind) {
        for (int i = 0; i < tileTypes[1].length; i++) {
            byte tp = tileTypes[1][i];
            if (kind == (screen.spriteInfo[tp] >> 10 & 0x3f)) {
                return screen.spriteTiles[tp];
            }
        }
        return null;
    }

    /**
     * Builds an item's text from the item table: columns 2 to 7 are stat bonuses, 8 a skill
     * taught, 10 an owner type, 1 the item type and 12 damage. Values are read as signed bytes, so
     * only 1 to 127 count as present for bonuses and damage.
     */
    final String describeItem(int itemIdx) {
        String desc = "使用:";
        if (screen.accessField(tables[0], itemIdx, 1, 0, null, false) != 8)
            desc = "装备:";
        // Row 0 of the item table holds column names, used as stat labels.
        String[] columnNames = (String[]) tables[0].elementAt(0);
        String[] skillName = new String[1];

        for (int i = 2; i < 8; i++) {
            // Columns 2 and 3 are stored in tens; a stored 5 shows as +50.
            int value = (byte) screen.accessField(tables[0], itemIdx, i, 0, null, false);
            if (i == 2 || i == 3)
                value *= 10;
            if (value > 0)
                desc += columnNames[i] + "+" + value + "，";
        }
        byte skill;
        if ((skill = (byte) screen.accessField(tables[0], itemIdx, 8, 0, null, false)) >= 0) {
            screen.accessField(tables[2], skill, 0, 0, skillName, false);
            desc += "学会" + skillName[0] + "，";
        }
        byte owner;
        // An item with an owner names that unit type's entry from strings[11]; otherwise types 1
        // and 5, and types 2 to 4, each list two user classes from strings[13].
        if ((owner = (byte) screen.accessField(tables[0], itemIdx, 10, 0, null, false)) >= 0) {
            desc += screen.splitLines(screen.strings[11])[owner] + "专用，";
        } else {
            byte type = (byte) screen.accessField(tables[0], itemIdx, 1, 0, null, false);
            String[] t = screen.splitLines(screen.strings[13]);
            switch (type) {
            case 1:
            case 5:
                desc += t[0] + "," + t[1] + "专用，";
                break;
            case 2:
            case 3:
            case 4:
                desc += t[0] + "," + t[2] + "专用，";
                break;
            default:
                break;
            }
        }
        byte damage;
        // Damage is also stored in tens.
        if ((damage = (byte) screen.accessField(tables[0], itemIdx, 12, 0, null, false)) > 0) {
            desc += "对目标造成" + (damage * 10) + "点伤害";
        }
        return desc;
    }

    /**
     * Returns a two-element Vector, item names then rows of price and owned count, for items whose
     * shop id in column 9 is shopStart or shopStart + 1; shopStart 2 takes ids 2 and 3. It also
     * replaces shopIndices for buyItem.
     */
    final Vector buildShopList(int shopStart) {
        Vector vec = new Vector(2);

        // The item count comes from the item menu's labels, so menus must be loaded; those labels
        // double as item names.
        int[] shopIds = new int[menus[4].labels.length];
        int count = 0;
        for (int i = 0; i < menus[4].labels.length; i++) {
            shopIds[i] = screen.accessField(tables[0], i, 9, 0, null, false);
            if (shopIds[i] == shopStart || shopIds[i] == shopStart + 1)
                count++;
        }

        // The second pass fills arrays sized by the first pass's count.
        String[] lstr = new String[count];
        shopIndices = new byte[count];
        String[][] buydata = new String[count][2];
        int index = 0;
        for (int i = 0; i < menus[4].labels.length; i++) {
            if (shopIds[i] == shopStart || shopIds[i] == shopStart + 1) {
                lstr[index] = menus[4].labels[i];
                shopIndices[index] = (byte) i;
                // Prices are stored in tens, matching the price buyItem parses.
                buydata[index][0] = screen.accessField(tables[0], i, 13, 0, null, false) * 10 + "";
                buydata[index][1] = player.itemCounts[i] + "";
                index++;
            }
        }
        vec.addElement(lstr);
        vec.addElement(buydata);
        return vec;
    }

    // 从 (x, y) 沿某方向移动 distance 格后的像素坐标
    final short[] cellToScreen(int tileX, int tileY, int distance, int deltaDirection) {
        // Converts distance grid steps in the direction into pixels using the projection steps
        // over tile height mapConfig[11]; tileX and tileY are added as pixels, and the result
        // lands in viewInfo[0] and [1].
        int dx = distance * DIRECTIONS[deltaDirection][0];
        int dy = distance * DIRECTIONS[deltaDirection][1];
        int sx = dx * mapConfig[6] / mapConfig[11] + dy * mapConfig[9] / mapConfig[11];
        int sy = dy * mapConfig[8] / mapConfig[11] + -dx * mapConfig[7] / mapConfig[11];
        viewInfo[0] = (short) (tileX + sx);
        viewInfo[1] = (short) (tileY + sy);
        return viewInfo;
    }

    // 生成随机数
    protected final int randomInt(int bound) {
        // With a bound of 0 or less the value is returned unreduced.
        int value = Math.abs(rng.nextInt());
        if (bound > 0)
            value %= bound;
        return value;
    }

    /**
     * Reads or writes one byte of a map's slot array; a negative mapIndex means the current map.
     * Returns 7 when the map has no array or slot is out of range, the value runScript treats as
     * skip and script command 10 writes for units that joined; a write returns 0.
     */
    final byte slotByte(int mapIndex, int slot, int value, boolean write) {
        if (mapIndex < 0)
            mapIndex = bitField(2, 0, false);
        byte[] slotArr;
        if ((slotArr = slotData[mapIndex]) == null)
            return 7;
        if (slot >= 0 && slot < slotArr.length) {
            if (slotArr == null)
                return 0;
            if (write) {
                slotArr[slot] = (byte) value;
                return 0;
            }
            return slotArr[slot];
        }
        return 7;
    }

    // 0..3 为 bitFields[1] 中的字节，其余为 bitFields[2] 中的 16 位字段
    final int bitField(int fieldIndex, int value, boolean write) {
        // Byte fields 0 to 3 sit in bitFields[1] at a shift of 8 times the index; for fields 4 and
        // 5 Java takes the shift 64 or 80 mod 32, giving 0 and 16, so they are the low and high
        // halves of bitFields[2].
        int ret = 0;
        if (write) {
            // Writes do not mask value, so callers keep it within the field's width.
            if (fieldIndex < 4) {
                int shift = fieldIndex * 8;
                bitFields[1] &= ~(255 << shift);
                bitFields[1] |= value << shift;
            } else {
                int shift = fieldIndex * 16;
                bitFields[2] &= ~(65535 << shift);
                bitFields[2] |= value << shift;
            }
        } else if (fieldIndex < 4) {
            ret = bitFields[1] >> fieldIndex * 8 & 0xff;
        } else {
            ret = bitFields[2] >> fieldIndex * 16 & 0xffff;
        }
        return ret;
    }

    /**
     * 在战斗中选择目标单位。
     *
     * @param side 0 选择敌方，1 选择己方
     * @return 目标下标，取消时为 -1
     */
    final int selectTarget(int side) {
        // Blocks in its own frame loop while the cursor moves; battle input is off meanwhile, and
        // paint shows the cursor while selecting. The target list must not be empty.
        inputEnabled = false;
        selecting = true;
        boolean cursorLoop = true;
        int targetIdx = 0;
        Vector targetVec = null;

        switch (side) {
        case 0:
            targetVec = unitLists[1];
            break;
        case 1:
            targetVec = unitLists[0];
            break;
        default:
            break;
        }

        // 默认选第一个
        cursorUnit = (Actor) targetVec.elementAt(0);
        while (cursorLoop) {
            screen.tick++;

            int key = screen.pollInput();
            switch (key) {
            // Keys -7 and -8 cancel with -1; -5 and -6 confirm the current index.
            case -8:
            case -7:
                targetIdx = -1;
                cursorLoop = false;
                break;
            case -6:
            case -5:
                screen.resetInput();
                cursorLoop = false;
                break;
            case -2:
                // Key -2 steps forward and -1 back, wrapping: with three targets, forward from 2
                // gives 0.
                targetIdx++;
                if (targetIdx > targetVec.size() - 1) {
                    targetIdx = 0;
                }
                cursorUnit = (Actor) targetVec.elementAt(targetIdx);
                break;
            case -1:
                if (--targetIdx < 0) {
                    targetIdx = targetVec.size() - 1;
                }
                cursorUnit = (Actor) targetVec.elementAt(targetIdx);
                break;
            default:
                break;
            }

            if (cursorLoop) {
                screen.resetInput();
                redrawFlags = 127;
                updateUnits(-1, 0);
                screen.repaintNow();
                screen.sleepMs(50);
            }
        }
        // Battle input is switched back on whatever the outcome.
        selecting = false;
        inputEnabled = true;
        return targetIdx;
    }

    /**
     * 将地图下标转化为图格中心的像素坐标.
     */
    final short[] gridPosition(int globalX, int globalY, short[] out) {
        // The default output is viewInfo, overwriting [0] and [1].
        if (out == null)
            out = viewInfo;
        // The y term mirrors the column as width - x - 1. On a flat 24-pixel map (steps 24, 0, 24,
        // 0), cell 2, 3 gives 48 + 12 = 60 and 72 + 12 = 84.
        out[0] = (short) (mapConfig[6] * globalX + mapConfig[9] * globalY);
        out[1] = (short) (mapConfig[8] * globalY + mapConfig[7] * (viewInfo[10] - globalX - 1));
        // Type 5 maps add a further half tile width.
        if (mapConfig[0] == 5) {
            out[0] += mapConfig[10] >> 1;
        }
        out[0] += mapConfig[10] >> 1;
        out[1] += mapConfig[11] >> 1;
        return out;
    }

    /**
     * Blocks while it plays one row of a unit sprite at every position, one frame per loop of
     * about 50 ms, then clears animating; y must be at least as long as x.
     */
    final void startAnimation(int sprite, int row, short[] x, short[] y) {
        animating = true;
        frameIndex = 0;
        animSprite = (byte) sprite;
        animRow = (byte) row;
        xPositions = x;
        yPositions = y;

        boolean cursorLoop = true;
        while (cursorLoop) {
            screen.tick++;

            redrawFlags = 127;
            updateUnits(-1, 0);
            screen.repaintNow();
            screen.sleepMs(50);

            // Stops after the row's last frame has been shown.
            if (frameIndex < screen.spriteTiles[tileTypes[1][animSprite]][animRow].length - 1)
                frameIndex++;
            else
                cursorLoop = false;
        }
        animating = false;
    }

    /**
     * Inverts gridPosition's projection: with centered set it gives cell indices, otherwise
     * positions in collision pixels scaled by tileSize. On the flat 24-pixel map, pixel 60, 84
     * gives cell 2, 3 when centered, and x 60 in collision pixels otherwise.
     */
    final short[] screenToGrid(int amountX, int amountY, short[] out, boolean centered) {
        if (out == null)
            out = viewInfo;

        int row = mapConfig[7] * amountX + mapConfig[6] * amountY - viewInfo[10] * mapConfig[7] * mapConfig[6];
        if (!centered)
            row *= tileSize[1];
        // When centered, a negative result marks a point off the map with -1; otherwise division
        // truncates toward zero.
        if (row < 0 && centered)
            out[1] = -1;
        else
            out[1] = (short) (row / (mapConfig[7] * mapConfig[9] + mapConfig[6] * mapConfig[8]));

        // Type 5 maps remove the extra half-tile shift before computing x.
        if (mapConfig[0] == 5) {
            amountX -= mapConfig[10] >> 1;
        }

        int xpos = mapConfig[8] * amountX - mapConfig[9] * amountY + mapConfig[9] * mapConfig[7] * viewInfo[10];
        if (!centered)
            xpos *= tileSize[0];
        if (xpos < 0 && centered)
            out[0] = -1;
        else
            out[0] = (short) (xpos / (mapConfig[6] * mapConfig[8] + mapConfig[9] * mapConfig[7]));

        return out;
    }

    /**
     * Scrolls so the point x, y, in pixels or as a cell when isCell, sits at the viewport centre,
     * clamped so the map does not leave the viewport. Returns false if the offset is unchanged and
     * force is off; otherwise it recomputes the visible cells and sets redraw bit 1.
     */
    final boolean centerView(int x, int y, boolean isCell, boolean force) {
        if (isCell) {
            gridPosition(x, y, viewInfo);
            x = viewInfo[0];
            y = viewInfo[1];
        }
        short ox = viewInfo[6], oy = viewInfo[7];
        // With a viewport from 0 to 240 and a 480-pixel map, x 100 gives 20, clamped to 0; x 400
        // gives -280, and since 240 + 280 exceeds 480 it becomes -240.
        viewInfo[6] = (short) ((viewport[2] + viewport[0] >> 1) - x);
        if (viewInfo[6] > viewport[0])
            viewInfo[6] = viewport[0];
        if (viewport[2] - viewInfo[6] > viewInfo[8])
            viewInfo[6] = (short) (viewport[2] - viewInfo[8]);

        viewInfo[7] = (short) ((viewport[3] + viewport[1] >> 1) - y);
        if (viewInfo[7] > viewport[1])
            viewInfo[7] = viewport[1];
        if (viewport[3] - viewInfo[7] > viewInfo[9])
            viewInfo[7] = (short) (viewport[3] - viewInfo[9]);
        if (!force && ox == viewInfo[6] && oy == viewInfo[7])
            return false;

        // Types 0 and 1 narrow the visible range, rounding the right and bottom edges up; other
        // types take the whole map and test each cell while drawing.
        if (mapConfig[0] < 2) {
            // 计算可见的图格范围
            viewInfo[2] = (short) ((viewport[0] - viewInfo[6]) / mapConfig[10]);
            viewInfo[4] = (short) ((viewport[2] - viewInfo[6] + mapConfig[10] - 1) / mapConfig[10]);
            viewInfo[3] = (short) ((viewport[1] - viewInfo[7]) / mapConfig[11]);
            viewInfo[5] = (short) ((viewport[3] - viewInfo[7] + mapConfig[11] - 1) / mapConfig[11]);

            if (viewInfo[2] < 0)
                viewInfo[2] = 0;
            if (viewInfo[3] < 0)
                viewInfo[3] = 0;
            if (viewInfo[5] > viewInfo[11])
                viewInfo[5] = viewInfo[11];
            if (viewInfo[4] > viewInfo[10])
                viewInfo[4] = viewInfo[10];
        } else {
            viewInfo[3] = 0;
            viewInfo[2] = 0;
            viewInfo[4] = viewInfo[10];
            viewInfo[5] = viewInfo[11];
        }

        // 触发地图的重绘
        redrawFlags |= 1;

        return true;
    }

    /**
     * Overwrites one packed layer of a cell; returns false for a layer outside 0 to 4, a layer
     * with mask 0 or a cell off the map. With mask 31 and offset 5, value 3 clears bits 5 to 9 and
     * sets 96.
     */
    final boolean setCellBits(int x, int y, int layer, int value) {
        if (layer >= 0 && layer <= 4) {
            int mask;
            if ((mask = bitMasks[layer]) == 0)
                return false;

            byte offset = mapConfig[layer + 1];
            if (x >= 0 && y >= 0 && y < tileMap.length && x < tileMap[y].length) {
                int bits = value & mask;
                tileMap[y][x] &= ~(mask << offset);
                tileMap[y][x] |= bits << offset;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Fills the unit info dialog for team member unitIndex: level, exp, money, class, base stats,
     * current and max stats, and equipment. If screen.panels[2] is set it only refreshes the data
     * and returns -1; otherwise it returns the dialog's result, which callers use as a team index.
     * An index beyond the team gives -1.
     */
    final int showUnitInfo(int unitIndex) {
        if (unitIndex < team.size() && team.elementAt(unitIndex) != null) {
            Actor currActor = (Actor) team.elementAt(unitIndex);
            String typeName = screen.splitLines(screen.strings[11])[currActor.type];
            String[] infoNames = screen.splitLines(screen.strings[8]);

            String[] iconsName = new String[infoNames.length];
            for (int i = 0; i < iconsName.length; i++)
                iconsName[i] = "";

            String[] iconsContent = new String[infoNames.length];
            // Level is stored from 0 and shown from 1. infoNames needs 4 + base stats + max stats
            // + equipment lines.
            iconsContent[0] = currActor.level + 1 + "";
            iconsContent[1] = currActor.exp + "";
            iconsContent[2] = player.money + "";
            iconsContent[3] = screen.splitLines(screen.strings[13])[currActor.kind];
            // With 5 base and 6 max stats, base values fill rows 4 to 8, max values 9 to 14, and
            // equipment starts at row 15.
            for (int i = 0; i < currActor.baseStats.length; i++)
                iconsContent[i + 4] = currActor.baseStats[i] + "";
            for (int i = 0; i < currActor.maxStats.length; i++) {
                if (i == 0)
                    iconsContent[i + currActor.baseStats.length + 4] = currActor.hp + "/" + currActor.maxStats[i] + "";
                else if (i == 1)
                    iconsContent[i + currActor.baseStats.length + 4] = currActor.mp + "/" + currActor.maxStats[i] + "";
                else
                    iconsContent[i + currActor.baseStats.length + 4] = currActor.maxStats[i] + "";
            }
            for (int i = 0; i < currActor.equipped.length; i++) {
                if (currActor.equipped[i] >= 0)
                    iconsContent[i + currActor.baseStats.length + 4 + currActor.maxStats.length] =
                            menus[4].labels[currActor.equipped[i]];
                else
                    iconsContent[i + currActor.baseStats.length + 4 + currActor.maxStats.length] = "无";
            }

            if (screen.panels[2]) {
                screen.setDialogData(typeName, infoNames, iconsName, iconsContent, currActor.type);
                return -1;
            }

            return screen.openDialog(typeName, infoNames, iconsName, iconsContent, (byte) unitIndex, true);
        }
        return -1;
    }

    /**
     * True whenever the phase is not 4.
     */
    protected final boolean isPaused() {
        if (bitField(0, 0, false) != 4) {
            return true;
        }
        return false;
    }

    /**
     * Moves the choice to the next living party member. Past the end it wraps to 0, turns input
     * off and lets the first living member act, starting the resolution that selectNextUnit
     * continues; with no living member nothing acts.
     */
    final void nextActiveUnit() {
        selectedIndex++;
        Actor a = null;
        if (selectedIndex <= unitLists[0].size() - 1)
            a = (Actor) unitLists[0].elementAt(selectedIndex);
        // Fallen members, hp 0 or less, are skipped.
        while (a != null && a.hp <= 0 && ++selectedIndex <= unitLists[0].size() - 1) {
            a = (Actor) unitLists[0].elementAt(selectedIndex);
        }
        if (selectedIndex > unitLists[0].size() - 1) {
            selectedIndex = 0;
            inputEnabled = false;
            for (int i = 0; i < unitLists[0].size(); i++) {
                Actor cur = (Actor) unitLists[0].elementAt(i);
                if (cur.hp > 0) {
                    cur.takeTurn();
                    return;
                }
            }
        }
    }

    /**
     * 检查以 (x, y) 为中心的矩形是否与单位或地图阻挡相交.
     *
     * @param halfWidth 半宽
     * @param halfHeight 半高
     * @return 相交的单位；被地图阻挡或出界时为 mover；无阻挡时为 null
     */
    final Actor findBlocker(int x, int y, int halfWidth, int halfHeight, Actor mover, boolean collidesWithSelf) {
        // Works in collision pixels from screenToGrid; gx, gy is the centre and cellX, cellY its
        // cell.
        short[] pos = screenToGrid(x, y, null, false);
        int gx = pos[0];
        int gy = pos[1];
        int cellX = pos[0] / tileSize[0];
        int cellY = pos[1] / tileSize[1];
        short[] area = new short[]{(short) (pos[0] - halfWidth), (short) (pos[1] - halfHeight),
                (short) (pos[0] + halfWidth), (short) (pos[1] + halfHeight)};

        // 不能出界
        if (area[0] >= 0 && area[1] >= 0 && area[2] < viewInfo[10] * tileSize[0]
                && area[3] < viewInfo[11] * tileSize[1]) {
            // Another mover touching the player is blocked by the player before anything else.
            if (mover != player && player.inRange(area, cellX, cellY))
                return player;

            // The player checks units first and then the map; other movers check the map first.
            int pass = 1;
            if (mover == player)
                pass = 0;
            for (int count = 0; count < 2; count++) {
                // 检查单位
                if (pass % 2 == 0) {
                    for (int i = 0; i < units.size(); i++) {
                        Actor a;
                        if ((a = (Actor) units.elementAt(i)) != mover && a.inRange(area, cellX, cellY)) {
                            // lastActor records who collided, for runScript's touch commands.
                            lastActor = mover;
                            // With collidesWithSelf off, or a target that has frames, any overlap
                            // blocks. A frameless target blocks only when its updateAction(4, 0)
                            // returns true; that call is made for the player, and for other movers
                            // only while viewLocked and the target's tile type is not 8.
                            if (!collidesWithSelf || a.frames != null)
                                return a;
                            int tile = tileMap[a.state[1]][a.state[0]] >> mapConfig[2] & bitMasks[1];
                            if ((mover == player || tile != 8) && (viewLocked || mover == player) && a.updateAction(4, 0))
                                return a;
                        }
                    }
                }
                // 检查地图
                if (pass % 2 == 1) {
                    // w h 是半宽半高
                    byte w = (byte) (tileSize[0] >> 1);
                    byte h = (byte) (tileSize[1] >> 1);
                    // Picks the 2 by 2 block of cells nearest the point. With 24-pixel cells and
                    // gx 30, cellX is 1 and tx is -6, so columns 0 and 1 are tested.
                    int tx = gx - (cellX * tileSize[0] + w);
                    int ty = gy - (cellY * tileSize[1] + h);
                    int x1 = -1, y1 = -1;
                    int mapX = (cellX - 1) * tileSize[0];
                    int mapY = (cellY - 1) * tileSize[1];
                    if (tx > 0) {
                        x1++;
                        mapX += tileSize[0];
                    }
                    if (ty > 0) {
                        y1++;
                        mapY += tileSize[1];
                    }

                    // 四个四分之一图格的偏移
                    byte[][] quarters = {{0, 0}, {w, 0}, {w, h}, {0, h}};

                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 2; j++) {
                            // xx,yy为图块坐标
                            int xx, yy;
                            if ((xx = cellX + x1 + j) >= 0 && xx < viewInfo[10] && (yy = cellY + y1 + i) >= 0
                                    && yy < viewInfo[11]) {
                                int typeID;
                                // Tile sprites of kind 0 block the whole cell; other kinds block a
                                // box around the cell centre, with half-width from bits 16 to 23
                                // and half-height from bits 24 to 31 of spriteInfo.
                                if ((typeID = tileMap[yy][xx] >> mapConfig[2] & bitMasks[1]) > 0) {
                                    byte type = tileTypes[0][typeID - 1];
                                    int st;
                                    if (((st = screen.spriteInfo[type]) >> 4 & 0x3f) == 0) {
                                        short[] solid = {(short) (mapX + j * tileSize[0]), (short) mapY, 0, 0};
                                        solid[2] = (short) (solid[0] + tileSize[0]);
                                        solid[3] = (short) (solid[1] + tileSize[1]);
                                        if (GameCanvas.intersect(area, solid))
                                            return mover;
                                    } else {
                                        // sprite 范围
                                        int width = st >> 16 & 0xff;
                                        int height = st >> 24 & 0xff;
                                        int cx = mapX + (tileSize[0] >> 1) + j * tileSize[0];
                                        int cy = mapY + (tileSize[1] >> 1);
                                        if (GameCanvas.intersect(area, new short[]{(short) (cx - width),
                                                (short) (cy - height), (short) (cx + width), (short) (cy + height)}))
                                            return mover;
                                    }
                                }

                                short[] cellBox = {(short) (mapX + j * tileSize[0]), (short) mapY, 0, 0};
                                cellBox[2] = (short) (cellBox[0] + tileSize[0]);
                                cellBox[3] = (short) (cellBox[1] + tileSize[1]);
                                if (GameCanvas.intersect(area, cellBox)) {
                                    int frame;
                                    // A cell with no terrain blocks wherever the area overlaps it;
                                    // tileFrames[2t - 1] is terrain t's blocking mask.
                                    if ((frame = (tileMap[yy][xx] >> mapConfig[1] & bitMasks[0]) * 2) < 2)
                                        return mover;
                                    // 当前图块为阻挡块
                                    if (tileFrames[frame - 1] == 15)
                                        return mover;
                                    // Mask 15 blocks the whole cell. Otherwise bit k blocks
                                    // quarter k of quarters: top-left, top-right, bottom-right,
                                    // bottom-left. Each quarter box is inset 2 pixels per side;
                                    // for example, a 24-pixel tile gives a 12-pixel quarter tested
                                    // as 8 by 8.
                                    if (tileFrames[frame - 1] != 0) {
                                        // 每一位标记一个被阻挡的四分之一图格
                                        for (int k = 0; k < 4; k++) {
                                            if ((tileFrames[frame - 1] >> k & 1) != 0) {
                                                short[] part = {(short) (mapX + j * tileSize[0] + quarters[k][0] + 2),
                                                        (short) (mapY + quarters[k][1] + 2), 0, 0};
                                                part[2] = (short) (part[0] + w - 4);
                                                part[3] = (short) (part[1] + h - 4);
                                                if (GameCanvas.intersect(area, part))
                                                    return mover;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Next row of the 2 by 2 block.
                        mapY += tileSize[1];
                    }
                }
                pass++;
            }
            return null;
        }
        // Leaving the map counts as being blocked by the mover itself.
        return mover;
    }

    /**
     * Loads a map through the screen and sets it up: collision cell size, current map index, the
     * player's placement when tx is 0 or more, its slot array and entry phase, and with
     * enterNewMap the units from the map layers. On failure it shows a message with the index,
     * sets fresh and returns false.
     */
    private boolean loadLevel(int mapIndex, int tx, int ty, int tdir, boolean enterNewMap) {
        pendingLoad = enterNewMap;

        if (!screen.loadMap(mapIndex, this, true)) { // 地图加载失败
            String[] str = {"" + mapIndex};
            screen.showMessage(screen.formatText(screen.strings[9], str), null);
            fresh = true;
            return false;
        }

        // 根据地图类型设定单元格大小
        switch (mapConfig[0]) {
        // These map types use collision cells of 24 pixels per 44, 42 or 33 pixels of tile width;
        // type 5 uses the tile width itself.
        case 2:
            tileSize[0] = tileSize[1] = (byte) (mapConfig[10] * 24 / 44);
            break;
        case 3:
            tileSize[0] = tileSize[1] = (byte) (mapConfig[10] * 24 / 42);
            break;
        case 4:
            tileSize[0] = tileSize[1] = (byte) (mapConfig[10] * 24 / 33);
            break;
        case 5:
            tileSize[0] = tileSize[1] = mapConfig[10];
            break;
        default:
            tileSize[0] = mapConfig[10];
            tileSize[1] = mapConfig[11];
            break;
        }

        // Storing the index sets which map runMapEvents and slotByte treat as current; clearing
        // bitFields[2] stops both timers.
        bitField(2, mapIndex, true);
        bitFields[2] = 0;

        if (tileTypes[1].length > 0) {
            byte mob_type = tileTypes[1][0];
            if (tx >= 0) { // 主角重新放置
                player.spawn(tx, ty, screen.spriteTiles[mob_type], screen.spriteInfo[mob_type], 0, enterNewMap);
                player.setAction(tdir, 0);
            }
            // 31 is the largest x that a map switch command can encode.
            if (tx == 31)
                player.state[7] = -1;
        }

        if (enterNewMap)
            units.removeAllElements();

        // First visit: every slot byte starts at 1, and phase 2 runs the map's trigger 0 scripts;
        // a revisit enters at phase 1, which skips them.
        if (slotData[mapIndex] == null) {
            slotData[mapIndex] = new byte[triggers.length + 1];
            for (int i = 0; i < slotData[mapIndex].length; i++) {
                slotData[mapIndex][i] = 1;
            }
            bitField(0, 2, true);
        } else
            bitField(0, 1, true);

        if (enterNewMap) {
            for (int j = 0; j < tileMap.length; j++) {
                for (int i = 0; i < tileMap[j].length; i++) {
                    // A cell with a unit kind or an index spawns an Actor; the kind picks the unit
                    // sprite and the index is passed to spawn.
                    int kind = tileMap[j][i] >> mapConfig[3] & bitMasks[2];
                    int index = tileMap[j][i] >> mapConfig[4] & bitMasks[3];

                    if (kind > 0 || index > 0) {
                        Actor c = new Actor(this, 0, 0);
                        int animSprId = 0;
                        int[][] animMobFrames = null;
                        if (kind > 0) {
                            byte mob_type = tileTypes[1][kind - 1];
                            animSprId = screen.spriteInfo[mob_type];
                            animMobFrames = screen.spriteTiles[mob_type];
                        }
                        c.spawn(i, j, animMobFrames, animSprId, index, enterNewMap);

                        // 地图放置的单位直接置入主队列
                        units.addElement(c);
                    }
                }
            }
        }
        // 地图名的最后一位是关卡编号
        try {
            // If the last character is not a digit, levelNumber keeps its old value, yet the
            // character is still cut off below.
            levelNumber = (byte) Integer.parseInt(message.substring(message.length() - 1, message.length()));
        } catch (NumberFormatException ex) {
        }
        message = message.substring(0, message.length() - 1);
        messageTimer = 100;

        // A forced centre on 0, 0 fills the visible range; runScript's map switch then recentres
        // on the target cell.
        centerView(0, 0, false, true);
        return true;
    }

    /**
     * Inserts an actor into drawList by getSortKey, keeping keys ascending; actors that are not
     * visible are skipped and false is returned. A key no greater than the first goes in front, a
     * key not below the last goes at the end.
     */
    private boolean addToDrawList(Actor actor) {
        if (!actor.updateVisibility(viewport))
            return false;
        if (drawList.size() == 0) {
            drawList.addElement(actor);
        } else {
            // 按绘制顺序二分插入
            int key = actor.getSortKey(mapConfig[0]);
            int low = 0;
            int high = drawList.size() - 1;
            int mid = high / 2;
            if (key <= ((Actor) drawList.elementAt(0)).getSortKey(mapConfig[0])) {
                drawList.insertElementAt(actor, 0);
            } else {
                if (key < ((Actor) drawList.elementAt(high)).getSortKey(mapConfig[0])) {
                    // For keys 10, 20, 30 and key 25, low ends at 1 and the actor goes to index 2;
                    // an equal key stops on that element and goes after it.
                    while (high - low > 1) {
                        int midKey = ((Actor) drawList.elementAt(mid)).getSortKey(mapConfig[0]);
                        if (key == midKey) {
                            low = mid;
                            break;
                        }
                        if (key > midKey)
                            low = mid;
                        else
                            high = mid;
                        mid = (low + high) / 2;
                    }
                    drawList.insertElementAt(actor, low + 1);
                    return true;
                }
                drawList.insertElementAt(actor, high + 1);
            }
        }
        return true;
    }

    /**
     * With confirm accepted it runs the leave events (trigger 3 for global and map scripts and for
     * units) and saves; a failed save keeps the map and returns false. Declining, or no confirm,
     * releases the map without saving.
     */
    final boolean exitGame(boolean confirm) {
        if (confirm && screen.checkOption(screen.getString(7, -1))) {
            runMapEvents(3, false);
            runMapEvents(3, true);
            updateUnits(3, 0);
            if (!saveGame(0)) {
                screen.showMessage(screen.getString(4, 5), null);
                return false;
            }
        }
        screen.releaseMap(this);
        return true;
    }

    final void removeFromTeam(int index) {
        Actor member = (Actor) team.elementAt(index);
        screen.showMessage(screen.splitLines(screen.strings[16])[member.type - 1], null);
        team.removeElementAt(index);
        // Per-type leave scripts for types 1 to 5, run with trigger 12, conditions 1 and 0, and
        // the player as source.
        int[][] leaveScripts = {{-1070546842, -1070546846}, {-1070546826, -1070546830}, {-1070469034, -1070469038},
                {-1070530490, -1070530494}, {-1070493626, -1070493630}};
        // The leaving member is parked by type so script command 10 can restore them with their
        // state.
        reserveUnits[member.type] = member;
        runScript(leaveScripts[member.type - 1], 12, 1, 0, textTables[0], player);
        viewLocked = false;
    }

    public final void disableInput() {
        inputEnabled = false;
    }

    /**
     * One frame of map play; returns true while fresh or after a defeat sets state 100, false
     * otherwise. Phases 1 and 2 finish entering a map, 3 runs the trigger 1 scripts after a load,
     * 4 is play and 5 waits.
     */
    final boolean updateGame(int key) {
        if (fresh)
            return true;
        // Frame counter, also the tile animation frame.
        bitFields[0]++;
        int phase = bitField(0, 0, false);
        // The first frame after a load lifts the paint block between two screen wipes.
        if (loading) {
            screen.runTimedWipe(-1);
            loading = false;
            screen.runTimedWipe(1);
            screen.resetInput();
        }
        finish: {
            enter: {
                switch (phase) {
                case 1:
                    break;
                case 2:
                    // A first visit runs the map's trigger 0 scripts and unit updates and fills
                    // drawList.
                    runMapEvents(0, true);
                    updateUnits(0, 0);
                    for (int i = 0; i < units.size(); i++) {
                        addToDrawList((Actor) units.elementAt(i));
                    }
                    break;
                case 3:
                    break enter;
                case 4: {
                    // A menu takes the key; a finished submenu item runs and the menu returns to
                    // its parent, which is null after system actions.
                    if (menu != null) {
                        if (menu.handleInput(key)) {
                            if (menu != null && menu.inSubmenu) {
                                runMenuAction(menu.getType(menu.cursor), menu.getGroup(menu.cursor),
                                        menu.getLevel(menu.cursor), menu.getIndex(menu.cursor));
                                menu = menu.parent;
                                if (menu != null) {
                                    menu.layout();
                                }
                            } else {
                                menu = null;
                            }
                        }
                        key = 0;
                    } else {
                        handleKey(key);
                    }
                    if (screen.state == 100) {
                        return true;
                    }
                    // When the player's updateAction returns false, the other units update with
                    // the same key; otherwise the frame ends here without running the timers.
                    if (!player.updateAction(-1, key)) {
                        updateUnits(-1, key);
                        break finish;
                    }
                    return false;
                }
                case 5:
                    return false;
                default:
                    break finish;
                }
                // 首条命令为类型 14 时在进入地图时执行
                int[] first;
                if (triggers != null && triggers[0] != null
                        && ((first = new int[]{triggers[0][0]})[0] >> 20 & 0xf) == 14) {
                    // The map's first command runs at entry if its command type is 14 and its
                    // trigger is 1.
                    runScript(first, 1, slotByte(-1, 0, 0, false), bitField(1, 0, false), textTables[0], null);
                }
                // A map entered without a pending load and with the view unlocked goes straight to
                // phase 4.
                if (!pendingLoad && !viewLocked) {
                    bitField(0, 4, true);
                    break finish;
                }
                runMapEvents(1, true);
                updateUnits(1, 0);
                redrawFlags |= 3;
                // The trigger 1 scripts ran once above; the run after this block is for phase 3.
                bitField(0, 4, true);
                break finish;
            }
            runMapEvents(1, true);
            bitField(0, 4, true);
        }
        // 计时器 4 和 5 到时触发事件
        for (int i = 4; i <= 5; i++) {
            int timer;
            // Timers 4 and 5 count down by one per frame; reaching 0 runs trigger 8, from the
            // global scripts for timer 4 and from the map script for timer 5.
            if ((timer = bitField(i, 0, false)) > 0) {
                timer--;
                bitField(i, timer, true);
                if (timer <= 0) {
                    runMapEvents(8, i == 5);
                }
            }
        }
        // Bit 2 rebuilds the sorted draw list from the player and the units before repainting.
        if (redrawFlags != 0) {
            if ((redrawFlags & 2) != 0) {
                drawList.removeAllElements();
                addToDrawList(player);
                for (int i = 0; i < units.size(); i++) {
                    addToDrawList((Actor) units.elementAt(i));
                }
            }
            screen.repaintNow();
        }
        return false;
    }

    /**
     * Each unit in order gets the code and key; the first that returns true ends the pass for this
     * frame.
     */
    private void updateUnits(int code, int key) {
        for (int i = 0; i < units.size(); i++) {
            if (((Actor) units.elementAt(i)).updateAction(code, key)) {
                return;
            }
        }
    }

    /**
     * Walking from the last task means a removal during advance does not shift the tasks still to
     * visit.
     */
    public final void updateTasks(int event, int value) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            Quest task = (Quest) tasks.elementAt(i);
            task.advance(event, value);
        }
    }

    // 执行脚本命令：高 4 位为触发类型，bit 20..23 为命令类型
    final boolean runScript(int[] script, int trigger, int cond1, int cond2, String[] texts, Actor source) {
        // Each int is one command: bits 28 to 31 trigger, 24 to 26 condition (0 runs whatever the
        // conditions), bit 27 compares it with cond2 instead of cond1, 20 to 23 command type. A
        // cond1 of 7, slotByte's missing-slot value, runs nothing. Returns true after a map switch
        // or when a trigger 4 command matched.
        if (script != null && cond1 != 7) {
            boolean handled = false;
            for (int n = 0; n < script.length; n++) {
                int cond;
                // For example, a command with trigger 4, condition 2 and bit 27 clear runs for
                // trigger 4 only when cond1 is 2.
                if ((script[n] >> 28 & 0xf) == trigger && ((cond = script[n] >> 24 & 7) == 0
                        || ((script[n] >> 27 & 1) == 0 ? cond == cond1 : cond == cond2))) {
                    // A matched touch command after the player's collision restores the player's
                    // action from state[9] and drops pending input.
                    if (trigger == 4) {
                        if (lastActor == player) {
                            player.setAction(player.state[9], 0);
                            screen.resetInput();
                        }
                        handled = true;
                    }
                    switch (script[n] >> 20 & 0xf) {
                    case 0: {
                        // 对话
                        int textIdx;
                        // Text index in bits 10 to 17, where 255 only unlocks the view. A line
                        // starting with @ is anchored at the source and one starting with ^ at the
                        // player; an @ line without a source is shown unchanged.
                        if ((textIdx = script[n] >> 10 & 0xff) == 255) {
                            viewLocked = false;
                            break;
                        }
                        String[] lines = screen.splitLines(texts[textIdx]);
                        for (int k = 0; k < lines.length; k++) {
                            int[] anchor = null;
                            char mark;
                            if ((mark = lines[k].charAt(0)) == '@' && source != null) {
                                anchor = source.lastFrame();
                                lines[k] = lines[k].substring(1);
                            } else if (mark == '^') {
                                anchor = player.lastFrame();
                                lines[k] = lines[k].substring(1);
                            }
                            screen.showMessage(lines[k], anchor);
                        }
                        break;
                    }
                    case 1: {
                        // 切换地图
                        int map = script[n] >> 12 & 0xff;
                        int tx = script[n] >> 7 & 0x1f;
                        int ty = script[n] >> 2 & 0x1f;
                        int dir = script[n] & 3;
                        // Skipped when a non-player collided and the source's state[8] is not 12,
                        // or, for a touch, when the player's state[7] differs from the command's
                        // facing.
                        if (lastActor != null && lastActor != player && source != null && source.state[8] != 12
                                || dir != player.state[7] && trigger == 4) {
                            break;
                        }
                        // Leave events (trigger 3) run for the map and units first; loading blocks
                        // paint until the next updateGame, and units respawn only when the map
                        // differs.
                        runMapEvents(3, true);
                        updateUnits(3, 0);
                        loading = true;
                        loadLevel(map, tx, ty, dir, map != bitField(2, 0, false));
                        centerView(tx, ty, true, true);
                        drawList.removeAllElements();
                        addToDrawList(player);
                        redrawFlags = 127;
                        // Returning at once leaves the rest of the script unrun.
                        return true;
                    }
                    case 2: {
                        byte mode;
                        // If the low 20 bits cut to a byte are negative, the player's state[9] is
                        // cleared; otherwise the byte forces the source's direction, so a source
                        // is needed.
                        if ((mode = (byte) (script[n] & 0xfffff)) < 0) {
                            player.state[9] = 0;
                            break;
                        }
                        source.forcedDirection = mode;
                        break;
                    }
                    case 3: {
                        // Map in bits 12 to 19, slot in 4 to 11, value in 0 to 3. On the current
                        // map, value 6 locks the view and adds matching units to the draw list,
                        // and value 8 forces their direction to 5.
                        int map = script[n] >> 12 & 0xff;
                        int slot = script[n] >> 4 & 0xff;
                        int value = script[n] & 0xf;
                        slotByte(map, slot, value, true);
                        if (map == bitField(2, 0, false)) {
                            for (int i = 0; i < units.size(); i++) {
                                Actor a;
                                if ((a = (Actor) units.elementAt(i)).state[8] == slot) {
                                    if (value == 6) {
                                        viewLocked = true;
                                        a.state[7] = 0;
                                        addToDrawList(a);
                                    }
                                    if (value == 8) {
                                        a.forcedDirection = 5;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        // 商店
                        int shopType = script[n] & 0xff;
                        String[] titles = screen.splitLines(screen.strings[14]);
                        Vector list;
                        String[] names = (String[]) (list = buildShopList(shopType)).elementAt(0);
                        String[][] data = (String[][]) list.elementAt(1);
                        screen.openTable(titles, names, data);
                        break;
                    }
                    case 5:
                        if (source != null) {
                            source.setLevel(script[n] >> 12 & 0xff, (script[n] >> 8 & 0xff) - 25, player.state[5]);
                            source.setAction(0, 0);
                        }
                        break;
                    case 6: {
                        // 获得或失去物品
                        int item = script[n] >> 10 & 0x3ff;
                        int count = (script[n] & 0x3ff) - 500;
                        if (lastActor != null && lastActor != player && trigger == 4) {
                            break;
                        }
                        player.addItem(item, count, true);
                        break;
                    }
                    case 7: {
                        // Stat in bits 14 to 19, amount 0 to 1023 from the low 10 bits.
                        int stat = script[n] >> 14 & 0x3f;
                        int amount = script[n] & 0x3ff;
                        player.addStat(stat, amount);
                        break;
                    }
                    case 8: {
                        // Map in bits 10 to 17, slot in 0 to 4, value in 5 to 9. A value over 0 is
                        // written, and on the current map, matching units get state[7] -1; a map
                        // without a slot array is left alone.
                        if (lastActor != null && lastActor != player && trigger == 4 && n == 1) {
                            break;
                        }
                        int current = bitField(2, 0, false);
                        int map = script[n] >> 10 & 0xff;
                        int slot = script[n] & 0x1f;
                        int value = script[n] >> 5 & 0x1f;
                        if (slotData[map] != null) {
                            if (value > 0) {
                                slotData[map][slot] = (byte) value;
                            }
                            if (map == current) {
                                for (int i = 0; i < units.size(); i++) {
                                    Actor a;
                                    if ((a = (Actor) units.elementAt(i)).state[8] == slot) {
                                        a.state[7] = -1;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 9: {
                        // 开始战斗
                        unitLists[1].removeAllElements();
                        int type = source.type;
                        // The enemy leader takes the source's level and type unless the low byte
                        // supplies a type; leader types 5 to 8, 9 and 10, and 11 each bring two
                        // escorts of fixed types.
                        forcedUnitType = script[n] & 0xff;
                        if (forcedUnitType > 0) {
                            type = forcedUnitType;
                        }
                        Actor leader = new Actor(this, 0, 0);
                        leader.level = source.level;
                        leader.type = (byte) type;
                        leader.recalcStats();
                        leader.camp = 1;
                        addToTeam(leader, unitLists[1]);
                        switch (type) {
                        case 5:
                        case 6:
                        case 7:
                        case 8: {
                            Actor first = new Actor(this, 0, 0);
                            first.level = source.level;
                            first.type = 12;
                            first.recalcStats();
                            first.camp = 1;
                            addToTeam(first, unitLists[1]);
                            Actor second = new Actor(this, 0, 0);
                            second.level = source.level;
                            second.type = 13;
                            second.recalcStats();
                            second.camp = 1;
                            addToTeam(second, unitLists[1]);
                            break;
                        }
                        case 9:
                        case 10: {
                            Actor first = new Actor(this, 0, 0);
                            first.level = source.level;
                            first.type = 16;
                            first.recalcStats();
                            first.camp = 1;
                            addToTeam(first, unitLists[1]);
                            Actor second = new Actor(this, 0, 0);
                            second.level = source.level;
                            second.type = 16;
                            second.recalcStats();
                            second.camp = 1;
                            addToTeam(second, unitLists[1]);
                            break;
                        }
                        case 11: {
                            Actor first = new Actor(this, 0, 0);
                            first.level = source.level;
                            first.type = 14;
                            first.recalcStats();
                            first.camp = 1;
                            addToTeam(first, unitLists[1]);
                            Actor second = new Actor(this, 0, 0);
                            second.level = source.level;
                            second.type = 15;
                            second.recalcStats();
                            second.camp = 1;
                            addToTeam(second, unitLists[1]);
                            break;
                        }
                        default:
                            break;
                        }
                        // Blocks until the battle ends; afterwards the source gets state[7] -1 and
                        // the draw list is rebuilt.
                        battleLoop();
                        source.state[7] = -1;
                        drawList.removeAllElements();
                        addToDrawList(player);
                        for (int i = 0; i < units.size(); i++) {
                            addToDrawList((Actor) units.elementAt(i));
                        }
                        // After a defeat the remaining commands are dropped.
                        if (screen.state == 100) {
                            return false;
                        }
                        break;
                    }
                    case 10: {
                        // 加入队伍
                        int type = script[n] >> 1 & 0x3ff;
                        Actor member = new Actor(this, 0, 0);
                        // A member parked by removeFromTeam comes back with their saved state
                        // instead of a new actor, and stays parked until they join.
                        if (reserveUnits[type] != null) {
                            member = reserveUnits[type];
                        } else {
                            member.type = (byte) type;
                            member.level = source.level;
                            member.recalcStats();
                            member.camp = 0;
                        }
                        // On joining, the source's slot on the current map is set to 7, and units
                        // sharing that slot get state[7] -1.
                        if (addToTeam(member, team)) {
                            reserveUnits[type] = null;
                            screen.showMessage(screen.splitLines(screen.strings[11])[type] + "\u52a0\u5165\u961f\u4f0d",
                                    null);
                            int map = bitField(2, 0, false);
                            if (slotData[map] != null) {
                                slotData[map][source.state[8]] = 7;
                                for (int i = 0; i < units.size(); i++) {
                                    Actor a;
                                    if ((a = (Actor) units.elementAt(i)).state[8] == source.state[8]) {
                                        a.state[7] = -1;
                                    }
                                }
                            }
                            break;
                        }
                        screen.showMessage(screen.splitLines(screen.strings[11])[type]
                                + ":\u4f60\u7684\u961f\u4f0d\u6ee1\u4e86\uff0c\u65e0\u6cd5\u52a0\u5165\uff0c\u8bf7\u9009\u62e9\u4e00\u4e2a\u79bb\u5f00\u961f\u4f0d\u7684\u4eba",
                                null);
                        int leaving;
                        // A full party asks which member leaves; index 0, the player, is not
                        // accepted, and declining leaves the party as it was.
                        if ((leaving = showUnitInfo(1)) > 0) {
                            Actor old = (Actor) team.elementAt(leaving);
                            if (screen.checkOption("\u662f\u5426\u8ba9" + screen.splitLines(screen.strings[11])[old.type]
                                    + "\u79bb\u5f00?")) {
                                removeFromTeam(leaving);
                                addToTeam(member, team);
                                reserveUnits[type] = null;
                                int map = bitField(2, 0, false);
                                if (slotData[map] != null) {
                                    slotData[map][source.state[8]] = 7;
                                    for (int i = 0; i < units.size(); i++) {
                                        Actor a;
                                        if ((a = (Actor) units.elementAt(i)).state[8] == source.state[8]) {
                                            a.state[7] = -1;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 11: {
                        // 询问，按回答执行触发类型 9 或 10 的命令
                        int textIdx = script[n] >> 14 & 0x3f;
                        // Text in bits 14 to 19, item in 8 to 13 and cost in the low byte; for
                        // item 63 the refund goes to money.
                        int item = script[n] >> 8 & 0x3f;
                        int cost;
                        // If the cost cannot be paid or the question is declined, commands with
                        // trigger 10 run, and a declined question gives back what it took;
                        // otherwise commands with trigger 9 run, from the same script.
                        boolean paid = (cost = script[n] & 0xff) <= 0 || player.addItem(item, -cost, false);
                        if (!paid || !screen.checkOption(texts[textIdx])) {
                            if (paid && cost > 0) {
                                if (item == 63)
                                    player.money += cost;
                                else
                                    player.itemCounts[item] += cost;
                            }
                            // The same script runs again for trigger 10 or 9 with the same
                            // conditions.
                            runScript(script, 10, cond1, cond2, texts, source);
                            break;
                        }
                        runScript(script, 9, cond1, cond2, texts, source);
                        break;
                    }
                    case 12:
                        // Quest id in bits 14 to 19.
                        addTask(script[n] >> 14 & 0x3f);
                        break;
                    case 13:
                        // Event in bits 10 to 15, value in bits 0 to 5.
                        updateTasks(script[n] >> 10 & 0x3f, script[n] & 0x3f);
                        break;
                    case 14:
                        // Cell x in bits 15 to 19, y in 10 to 14, layer in 7 to 9 and value in 0
                        // to 6.
                        setCellBits(script[n] >> 15 & 0x1f, script[n] >> 10 & 0x1f, script[n] >> 7 & 7,
                                script[n] & 0x7f);
                        break;
                    default:
                        break;
                    }
                }
            }
            // handled stays false unless a trigger 4 command matched.
            return handled;
        }
        return false;
    }

    /**
     * Map scripts use triggers[0], the current map's slot byte 0 as cond1 and field 1 as cond2,
     * with textTables[0]; global scripts use field 1 for both conditions and screen.strings. A
     * slot byte of 7, or a missing slot array, stops the map scripts.
     */
    private void runMapEvents(int trigger, boolean mapScript) {
        int state = bitField(1, 0, false);
        if (mapScript) {
            if (triggers != null) {
                runScript(triggers[0], trigger, slotByte(-1, 0, 0, false), state, textTables[0], null);
            }
            return;
        }
        runScript(screen.globalScripts, trigger, state, state, screen.strings, null);
    }
}
