/*
 * A player actor that holds item counts for 50 kinds and money alongside the Actor state, and
 * turns key events into turning, walking and interacting with whatever lies in front. addItem
 * gains or spends items and money, with kind 63 meaning money; gains show a message, and item
 * gains also report to world.updateTasks. buildItemList turns the counts into labelled menu rows
 * and fills world.menu.indexMap so each row maps back to an item kind. save and load stream the
 * fields in one fixed order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

/**
 *角色类
 *
 */
public final class ShopScreen extends Actor {

    private GameCanvas view;
    /**
     * 物品数量
     */
    byte[] itemCounts;
    int money;

    /**
     * 构造函数，初始化角色
     *
     * @param world 游戏世界实例
     */
    public ShopScreen(Battle world) {
        super(world, 0, 0);
        // One slot per item kind 0 to 49; money is kept separately in money.
        itemCounts = new byte[50];
        money = 0;
        view = world.screen;
    }

    /**
     * 添加或扣除物品/金钱
     *
     * @param kind 物品类型 (63 为金钱)
     * @param amount 数量
     * @param silent 是否静默模式
     * @return 是否成功
     */
    final boolean addItem(int kind, int amount, boolean silent) {
        // Kind 63 is money: a gain always succeeds with a message, while a spend succeeds silently
        // only if money stays at or above 0.
        if (kind == 63) {
            if (amount > 0) {
                money = money + amount;
                view.showMessage("得到" + amount + "金钱", null);
                return true;
            }
            if (money + amount >= 0) {
                money = money + amount;
                return true;
            }
            return false;
        }

        if (amount > 0) {
            // Item gains are refused at 99 or more; otherwise the count is raised and capped at
            // 99, so for example 95 + 10 gives 99.
            if (itemCounts[kind] >= 99) {
                return false;
            }
            this.itemCounts[kind] = (byte) (this.itemCounts[kind] + amount);
            if (itemCounts[kind] > 99) {
                itemCounts[kind] = 99;
            }
            String[] itemName = new String[1];
            view.accessField(world.tables[0], kind, 0, 0, itemName, false);
            view.showMessage("得到" + amount + "个" + itemName[0], null);
            // Each accepted item gain is reported as event type 1 with the item kind.
            this.world.updateTasks(1, kind);
            return true;
        }
        // A spend fails and leaves the count unchanged if it would drop below 0; no message is
        // shown.
        if (itemCounts[kind] + amount < 0) {
            return false;
        }
        this.itemCounts[kind] = (byte) (this.itemCounts[kind] + amount);
        return true;
    }

    final void kill() {
    }

    /**
     * 处理事件
     *
     * @param keyCode 按键码
     * @param isKeyDown 是否按下
     */
    final void onEvent(int keyCode, boolean isKeyDown) {
        int moveDir = -1;
        short probeX, probeY;

        // All input is ignored while world.viewLocked is set, and every key but 0 is ignored while
        // state[10] is 4.
        if (world.viewLocked) {
            return;
        }
        if (keyCode == 0) {
            // Key code 0 with isKeyDown set and a nonzero state[10] sets action state 0, keeping
            // direction state[9].
            if (isKeyDown && state[10] != 0) {
                setAction(state[9], 0);
            }
            return;
        }
        if (state[10] == 4) {
            return;
        }

        // 处理移动与交互按键
        switch (keyCode) {
            // Keys map to directions 0 to 3, matching the probe offsets below: 0 is +y, 1 is +x, 2
            // is -y and 3 is -x.
            case -2:
            case Canvas.KEY_NUM8:
                moveDir = 0;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                moveDir = 3;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                moveDir = 2;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                moveDir = 1;
                break;
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM5: {
                probeX = this.pos[0];
                probeY = this.pos[1];

                // The probe point lies 5 units from pos, on the side the actor faces (state[9]).
                switch (state[9]) {
                    case 0:
                        probeY = (short) (probeY + 5);
                        break;
                    case 1:
                        probeX = (short) (probeX + 5);
                        break;
                    case 2:
                        probeY = (short) (probeY - 5);
                        break;
                    case 3:
                        probeX = (short) (probeX - 5);
                        break;
                }

                Actor targetActor;
                // Bits 16–23 and 24–31 of packedInfo go to findBlocker; a hit on this actor
                // itself is ignored.
                if ((targetActor = world.findBlocker(probeX, probeY, this.packedInfo >> 16 & 255, this.packedInfo >> 24 & 255, this, false)) != null && targetActor != this) {
                    targetActor.updateAction(7, 0);
                }
                view.resetInput();
                break;
            }
        }

        if (moveDir >= 0) {
            // A direction different from the facing only turns the actor and keeps state[10].
            // Pressing the same direction again starts walking with state 1, sets state[6] to 1
            // and sets bit 0 of redrawFlags, while an actor already walking is left as is.
            if (state[9] != moveDir) {
                setAction(moveDir, state[10]);
                return;
            }

            if (state[10] != 1) {
                setAction(moveDir, 1);
                state[6] = 1;
                world.redrawFlags |= 1;
            }
        }
    }

    /**
     * 构建物品列表
     *
     * @param category 物品分类
     * @param names 物品名称
     * @return 物品列表
     */
    final String[] buildItemList(int category, String[] names) {
        int type = 0;
        int count = 0;

        // Counts are read from world.player rather than from this actor.
        byte[] counts = world.player.itemCounts;

        // The first pass counts matching kinds so the arrays can be sized: category 1 takes kinds
        // whose tables[0] column 1 is 8, category 0 takes all others, and any other category takes
        // none.
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                type = view.accessField(world.tables[0], i, 1, 0, null, false);
                if ((category == 1 && type == 8) || (category == 0 && type != 8)) {
                    count++;
                }
            }
        }
        // With no match, a single 空 row is returned, and its indexMap entry is -1.
        if (count == 0) {
            String[] item = new String[1];
            this.world.menu.indexMap = new byte[1];
            item[0] = "空";
            this.world.menu.indexMap[0] = -1;
            return item;
        }

        String[] items = new String[count];
        this.world.menu.indexMap = new byte[count];
        int index = 0;
        // The second pass writes each row as its name, three spaces, x and the count, and indexMap
        // holds each row's item kind. For example, counts of 2 at kind 3 and 1 at kind 7, both not
        // of type 8, give two rows in category 0 and indexMap {3, 7}; names must cover every kind
        // with a nonzero count.
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                type = view.accessField(world.tables[0], i, 1, 0, null, false);
                if (category == 1 && type == 8) {
                    items[index] = names[i] + "   x" + counts[i];
                    this.world.menu.indexMap[index] = (byte) i;
                    index++;
                } else if (category == 0 && type != 8) {
                    items[index] = names[i] + "   x" + counts[i];
                    this.world.menu.indexMap[index] = (byte) i;
                    index++;
                }
            }
        }
        return items;
    }

    /**
     * 从输入流加载角色数据
     *
     * @param in 数据输入流
     * @throws Exception 读取过程中出现异常
     */
    final void load(DataInputStream in) throws Exception {
        // Reads in exactly the order save writes; byte arrays are read into their existing arrays,
        // so learned, state, equipped and itemCounts must already be allocated.
        this.pos = (short[]) world.screen.readArray(in, 0, 2);
        this.baseStats = (byte[]) world.screen.readArray(in, 0, 3);
        this.maxStats = (short[]) world.screen.readArray(in, 0, 2);
        this.growths = (byte[]) world.screen.readArray(in, 0, 3);
        in.read(this.learned);
        this.type = in.readByte();
        in.read(this.state);
        this.level = in.readByte();
        this.exp = in.readInt();
        this.money = in.readInt();
        in.read(this.equipped);
        this.hp = in.readShort();
        this.mp = in.readShort();
        in.read(this.itemCounts);
    }

    /**
     * 重置角色数据
     */
    final void reset() {
        // Money, every item count, learned entries and exp end at 0, level ends at 0, and every
        // equipped slot is set to -1.
        setLevel(1, 0, 0);
        this.money = 0;

        for (int i = 0; i < this.itemCounts.length; i++) {
            this.itemCounts[i] = 0;
        }
        for (int i = 0; i < this.equipped.length; i++) {
            this.equipped[i] = -1;
        }
        for (int i = 0; i < this.learned.length; i++) {
            this.learned[i] = 0;
        }
        this.money = 0;
        this.level = 0;
        this.exp = 0;
    }

    /**
     * 保存角色数据到输出流
     *
     * @param out 数据输出流
     * @throws Exception 写入过程中出现异常
     */
    final void save(DataOutputStream out) throws Exception {
        // The field order here must match load.
        world.screen.writeArray(out, this.pos, 2);
        world.screen.writeArray(out, this.baseStats, 3);
        world.screen.writeArray(out, this.maxStats, 2);
        world.screen.writeArray(out, this.growths, 3);
        out.write(this.learned);
        out.writeByte(this.type);
        out.write(this.state);
        out.writeByte(this.level);
        out.writeInt(this.exp);
        out.writeInt(this.money);
        out.write(this.equipped);
        out.writeShort(this.hp);
        out.writeShort(this.mp);
        out.write(this.itemCounts);
    }
}
