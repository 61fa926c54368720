/*
 * A quest whose definition is read from row index of game.tables[3] and whose progress counts
 * matching events. advance is called with an event type and parameter. When progress reaches the
 * goal, it runs scripts for any bonus items, shows a completion message, grants experience and a
 * reward, and removes itself from game.tasks. Only index and progress are saved; load reads them
 * back and reloads the rest from the table.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * 任务类
 *
 */
public final class Quest {

    /**
     * 奖励数量
     */
    int rewardAmount;
    /**
     * 条目
     */
    byte index;
    /**
     * 子类型
     */
    byte subtype;
    /**
     * 任务进度
     */
    byte progress;
    /**
     * 任务目标数量
     */
    byte goal;
    /**
     * 奖励类型
     */
    byte rewardKind;
    /**
     * 任务类型
     */
    byte type;
    /**
     * 额外物品奖励1
     */
    int bonusItem1;
    /**
     * 额外物品奖励2
     */
    int bonusItem2;
    /**
     * 任务描述
     */
    String description;
    /**
     * 任务名称
     */
    String title;
    /**
     * 经验奖励
     */
    int rewardExp;
    /**
     * 游戏实例引用
     */
    Battle game;

    /**
     * 构造函数
     *
     * @param gameInstance 游戏实例
     * @param index 条目
     */
    public Quest(Battle gameInstance, byte index) {
        // game must be set before loadConfig, which reads through game.screen; progress starts at
        // 0.
        this.game = gameInstance;
        this.index = index;
        loadConfig();
    }

    /**
     * 推进任务
     *
     * @param type 任务类型
     * @param param 参数
     * @return 是否推进成功
     */
    public final boolean advance(int type, int param) {
        boolean advanced = false;
        // Only an event whose type and parameter match this quest's type and subtype counts.
        if (this.type != type || this.subtype != param) {
            return advanced;
        }
        // Progress never passes goal, so once the quest is complete, further matching events
        // return false.
        if (this.progress < this.goal) {
            this.progress++;
            advanced = true;
            if (this.progress == this.goal) {
                // A nonzero bonus value is passed to runScript as a one-element array.
                if (bonusItem1 != 0) {
                    int[] triggerData = {bonusItem1};
                    game.runScript(triggerData, 12, 1, 0, game.textTables[0], game.player);
                }
                if (bonusItem2 != 0) {
                    int[] triggerData = {bonusItem2};
                    game.runScript(triggerData, 12, 1, 0, game.textTables[0], game.player);
                }

                game.screen.showMessage(title + "完成", null);
                game.awardExp(rewardExp);

                // Reward kind -1 pays rewardAmount as money through kind 63 of addItem; any other
                // kind is given as that item.
                switch (rewardKind) {
                    case -1:
                        game.player.addItem(63, rewardAmount, false);
                        break;
                    default:
                        game.player.addItem(rewardKind, rewardAmount, false);
                        break;
                }
                game.tasks.removeElement(this);
                // Completing quest 16 also sets game.fresh and shows strings[12].
                if (index == 16) {
                    game.fresh = true;
                    game.screen.showMessage(game.screen.strings[12], null);
                }
            }
        }
        return advanced;
    }

    /**
     * 获取任务进度文本
     *
     * @return 进度文本
     */
    public final String getProgressText() {
        String[] textBuffer = new String[1];
        Vector itemSlot = game.tables[0];

        // Types 0 and 2 take line type of strings[9] plus line subtype of strings[11]; type 1 puts
        // the name from tables[0] row subtype before that label; type 3 uses the title.
        switch (type) {
            case 0:
            case 2: {
                String progressLabel = game.screen.splitLines(game.screen.strings[9])[type];
                String progressDetail = game.screen.splitLines(game.screen.strings[11])[subtype];
                textBuffer[0] = progressLabel + progressDetail;
                break;
            }
            case 1: {
                game.screen.accessField(itemSlot, subtype, 0, 0, textBuffer, false);
                String progressLabel = game.screen.splitLines(game.screen.strings[9])[type];
                textBuffer[0] = textBuffer[0] + progressLabel;
                break;
            }
            case 3:
                textBuffer[0] = title;
                break;
        }
        // For example, progress 2 with goal 5 ends the text with two spaces and 2/5.
        return textBuffer[0] + "  " + progress + "/" + goal;
    }

    /**
     * 获取任务完整描述
     *
     * @return 完整描述
     */
    public final String getFullText() {
        String fullDescription = "  任务描述:" + description;
        return fullDescription + "\n\n  完成情况:" + getProgressText();
    }

    /**
     * 从输入流加载任务
     *
     * @param inputStream 数据输入流
     * @throws Exception 读取过程中出现异常
     */
    final void load(DataInputStream inputStream) throws Exception {
        // Reads in the same order save writes. loadConfig follows because the table row depends on
        // index, and it leaves progress untouched.
        this.index = inputStream.readByte();
        this.progress = inputStream.readByte();
        loadConfig();
    }

    /**
     * 保存任务到输出流
     *
     * @param outputStream 数据输出流
     * @throws Exception 写入过程中出现异常
     */
    final void save(DataOutputStream outputStream) throws Exception {
        outputStream.writeByte(this.index);
        outputStream.writeByte(this.progress);
    }

    /**
     * 加载任务配置
     */
    public final void loadConfig() {
        String[] textBuffer = new String[1];

        // Row index of tables[3] holds columns 0 to 9; textBuffer is shared, so each text
        // column is copied right after its call.
        bonusItem1 = game.screen.accessField(game.tables[3], index, 0, 0, textBuffer, false);
        game.screen.accessField(game.tables[3], index, 1, 0, textBuffer, false);
        title = textBuffer[0];
        game.screen.accessField(game.tables[3], index, 2, 0, textBuffer, false);
        description = textBuffer[0];
        subtype = (byte) game.screen.accessField(game.tables[3], index, 3, 0, textBuffer, false);
        goal = (byte) game.screen.accessField(game.tables[3], index, 4, 0, textBuffer, false);
        rewardKind = (byte) game.screen.accessField(game.tables[3], index, 5, 0, textBuffer, false);
        // The byte cast keeps rewardAmount within -128 to 127.
        rewardAmount = (byte) game.screen.accessField(game.tables[3], index, 6, 0, textBuffer, false);
        type = (byte) game.screen.accessField(game.tables[3], index, 7, 0, textBuffer, false);
        // Column 8 counts hundreds of experience, so a value of 5 gives 500.
        rewardExp = game.screen.accessField(game.tables[3], index, 8, 0, textBuffer, false) * 100;
        bonusItem2 = game.screen.accessField(game.tables[3], index, 9, 0, textBuffer, false);
    }
}
