/*
 * A scrollable, centred menu of text entries that can link to child menus, forming a tree whose
 * active node is owner.menu. Each entry carries packed bit flags (type, group, level, index) set
 * by setFlags, and type -1 marks an entry the cursor skips and cannot confirm. layout must run
 * before a menu is shown or driven, since it sets the visible window, size, position and cursor.
 * handleInput passes a key to handleKey, then reads the finished and inSubmenu flags it leaves to
 * move owner.menu to a child or parent or to report the menu done.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 菜单类
 *
 */
public final class Menu {

    /**
     * width, height, left and top are set by layout, and paint draws the panel at them.
     */
    int width;
    int height;
    int left;
    int top;
    /**
     * 游戏实例
     */
    Battle owner;
    /**
     * 父菜单
     */
    Menu parent;
    /**
     * 子菜单数组
     */
    Menu[] children;
    /**
     * 标签列表
     */
    String[] labels;
    /**
     * 过滤后的标签列表
     */
    String[] filteredLabels;
    /**
     * 滚动顶部索引
     */
    byte scrollTop;
    /**
     * 可见结束索引
     */
    byte visibleEnd;
    /**
     * 选项可见数量
     */
    byte visibleCount;
    /**
     * 索引映射
     */
    byte[] indexMap;
    /**
     * 选项标志
     */
    int[] flags;
    /**
     * 是否允许选中禁用项
     */
    boolean allowDisabled;
    /**
     * 锁定状态
     */
    boolean locked;

    /**
     * Position of the highlighted row in the list being shown; handleKey moves scrollTop and
     * visibleEnd together, so the window keeps visibleCount rows.
     */
    int cursor;
    /**
     * 小字体
     */
    Font smallFont;
    /**
     * 大字体
     */
    Font largeFont;
    /**
     * 中等字体
     */
    Font mediumFont;
    /**
     * 是否进入子菜单
     */
    boolean inSubmenu;
    /**
     * 是否完成
     */
    boolean finished;

    /**
     * 构造函数
     *
     * @param labels 标签列表
     * @param owner 游戏实例
     */
    public Menu(String[] labels, Battle owner, byte unused) {
        // Every field gets its default first, then smallFont is replaced by the screen's font,
        // which layout and paint use for row heights. children and flags get one slot per label,
        // so labels must be non-null and owner.screen set.
        this.labels = null;
        this.children = null;
        this.parent = null;
        this.scrollTop = 0;
        this.visibleEnd = 0;
        this.visibleCount = 5;
        this.flags = null;
        this.allowDisabled = false;
        this.locked = false;
        this.width = 0;
        this.height = 0;
        this.cursor = 0;
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.inSubmenu = false;
        this.finished = false;
        this.filteredLabels = null;
        this.labels = labels;
        this.owner = owner;
        this.smallFont = this.owner.screen.font;
        this.children = new Menu[this.labels.length];
        this.flags = new int[this.labels.length];
    }

    /**
     * 处理按键输入
     *
     * @param keyCode 按键码
     */
    final void handleKey(int keyCode) {
        // Rows come from filteredLabels when the parent's current entry has index 1 or 2, matching
        // the list that layout built; otherwise they come from labels.
        String[] shown = this.labels;
        if (this.parent != null && (this.parent.getIndex(this.parent.cursor) == 1 || this.parent.getIndex(this.parent.cursor) == 2)) {
            shown = this.filteredLabels;
        }
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2:
                // Nothing moves unless an entry of the list being shown can be chosen.
                if (!canChoose(shown.length)) {
                    return;
                }
                // Up, for example with 8 rows and 5 visible: cursor 0 wraps to 7 with window 3..8,
                // and from window 3..8 the cursor going from 3 to 2 shifts the window to 2..7.
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = shown.length - 1;
                    visibleEnd = (byte) shown.length;
                    this.scrollTop = (byte) (visibleEnd - this.visibleCount);
                } else if (this.cursor < shown.length - this.visibleCount && shown.length > this.visibleCount && this.cursor < this.scrollTop) {
                    this.scrollTop--;
                    visibleEnd--;
                }
                // An entry of type -1 is skipped by repeating the move; canChoose above guarantees
                // that a choosable row exists, so the recursion ends. getType reads flags by row
                // position and gives -1 past the end of flags.
                if (getType(this.cursor) == -1 && !this.allowDisabled) {
                    handleKey(keyCode);
                }
                owner.screen.resetInput();
                return;

            case -2:
            case Canvas.KEY_NUM8:
                if (!canChoose(shown.length)) {
                    return;
                }
                // Down: from cursor 7 of 8 the cursor wraps to 0 with window 0..5, and from window
                // 0..5 the cursor going from 4 to 5 shifts the window to 1..6.
                this.cursor++;
                if (this.cursor > shown.length - 1) {
                    this.cursor = 0;
                    this.scrollTop = 0;
                    visibleEnd = visibleCount;
                } else if (this.cursor >= this.visibleCount && shown.length > this.visibleCount && this.cursor >= visibleEnd) {
                    this.scrollTop++;
                    visibleEnd++;
                }
                if (getType(this.cursor) == -1 && !this.allowDisabled) {
                    handleKey(keyCode);
                }
                owner.screen.resetInput();
                return;

            case -5:
            case -6:
            case Canvas.KEY_NUM5:
                // Confirming a type -1 entry does nothing; otherwise inSubmenu and finished tell
                // handleInput to descend into children[cursor] or to finish.
                if (getType(this.cursor) != -1) {
                    this.inSubmenu = true;
                    this.finished = true;
                }
                owner.screen.resetInput();
                return;

            case -8:
            case -7:
                owner.screen.resetInput();
                // Back sets finished without inSubmenu, so handleInput returns to the parent, or
                // ends the menu in battle or at the root.
                this.inSubmenu = false;
                this.finished = true;
                return;

            // Key 7 closes the whole menu tree by clearing owner.menu.
            case Canvas.KEY_NUM7:
                owner.menu = null;
                this.finished = true;
                return;
        }
    }

    /**
     * 绘制菜单
     *
     * @param g 图形上下文
     */
    final void paint(Graphics g) {
        // Nothing is drawn while owner.selecting is set.
        if (owner.selecting) {
            return;
        }
        int curX = this.left;
        int curY = this.top;
        this.owner.screen.drawPanel(g, curX, curY, this.width, this.height);
        curY += 2;
        String[] shown = this.labels;
        if (this.parent != null && (this.parent.getIndex(this.parent.cursor) == 1 || this.parent.getIndex(this.parent.cursor) == 2)) {
            shown = this.filteredLabels;
        }
        // The scrollbar appears only when the window shows fewer rows than the list has. Its x is
        // screenWidth - left - 5, which is about 5 pixels inside the right edge of the centred
        // panel; for example, screen 176 and width 100 give left 38 and x 133.
        if ((this.visibleEnd - this.scrollTop) < shown.length) {
            owner.screen.drawScrollbar(g, (GameCanvas.screenWidth - curX) - 5, curY, 1, this.height - 6, this.scrollTop, this.visibleEnd, shown.length, 0, 0);
        }
        // Only rows scrollTop to visibleEnd - 1 are drawn, each placed smallFont height plus 2
        // below the last, and the cursor row gets its own colour.
        for (int j = this.scrollTop; j < this.visibleEnd; j++) {
            if (j != this.cursor) {
                g.setColor(4529182);
            } else {
                g.setColor(12845056);
            }

            // Each label is centred on the screen.
            g.drawString(shown[j], GameCanvas.screenWidth >> 1, curY, Graphics.TOP | Graphics.HCENTER);
            curY += 2 + this.smallFont.getHeight();
        }
    }

    /**
     * 获取菜单项数量
     *
     * @return 数量
     */
    final int count() {
        // Counts labels, even when a filtered list is being shown.
        return this.labels.length;
    }

    /**
     * Whether one of the first n entries can be chosen: any entry when disabled entries are
     * allowed, else one not of type -1.
     */
    private boolean canChoose(int n) {
        for (int i = 0; i < n; i++) {
            if (this.allowDisabled || getType(i) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取菜单项组号
     *
     * @param index 索引
     * @return 组号
     */
    final int getGroup(int index) {
        // Bits 20 to 25 of the packed flags; see setFlags.
        return this.flags[index] >> 20 & 63;
    }

    /**
     * 获取菜单项层级
     *
     * @param index 索引
     * @return 层级
     */
    final int getLevel(int index) {
        // Bits 10 to 19 of the packed flags.
        return this.flags[index] >> 10 & 1023;
    }

    /**
     * 获取菜单项索引
     *
     * @param index 索引
     * @return 菜单项索引
     */
    final int getIndex(int index) {
        // Bits 0 to 9; handleKey, paint and layout compare the parent's value here with 1 and 2 to
        // pick a filtered list.
        return this.flags[index] & 1023;
    }

    /**
     * 获取菜单项类型
     *
     * @param index 索引
     * @return 类型
     */
    final byte getType(int index) {
        // Positions outside flags count as type -1. The signed shift reads bits 26 to 31 as a
        // signed value, so a stored -1 reads back as -1.
        if (index < 0 | index > flags.length - 1) {
            return -1;
        }
        return (byte) (this.flags[index] >> 26);
    }

    /**
     * 布局菜单
     */
    final void layout() {
        String[] itemNames = this.labels;

        // Resetting finished and inSubmenu lets the menu be driven again after control returns to
        // it.
        this.inSubmenu = false;
        this.visibleCount = 5;
        this.finished = false;
        // Parent entry index 1 lists the player's items of category parent.cursor with their
        // counts. buildItemList also writes owner.menu.indexMap, which is this menu because
        // handleInput sets owner.menu before calling layout.
        if (this.parent != null && this.parent.getIndex(this.parent.cursor) == 1) {
            itemNames = owner.player.buildItemList(this.parent.cursor, this.labels);
            this.filteredLabels = itemNames;
        } else if (this.parent != null && this.parent.getIndex(this.parent.cursor) == 2) {
            // Parent entry index 2 lists skill names of the player, or in battle those of the unit
            // at selectedIndex in unitLists[0].
            Actor character = owner.player;
            if (owner.inBattle) {
                character = (Actor) owner.unitLists[0].elementAt(owner.selectedIndex);
            }
            itemNames = character.skillNames(this.labels);
            this.filteredLabels = itemNames;
        }
        int[] slideValues = new int[itemNames.length];
        // Rows that fit below a 22-pixel margin; for example, screen height 208 and font height 14
        // give (208 - 22) / 16 = 11.
        int maxVisibleCount = (GameCanvas.screenHeight - 20 - 2) / (this.smallFont.getHeight() + 2);

        // visibleCount ends as the least of 5, the row count and the rows that fit.
        if (this.visibleCount > itemNames.length) {
            this.visibleCount = (byte) itemNames.length;
        }
        if (this.visibleCount > maxVisibleCount) {
            this.visibleCount = (byte) maxVisibleCount;
        }
        // The panel is sized to the visible rows and to the widest label plus 16, then centred.
        this.height = this.visibleCount * (this.smallFont.getHeight() + 2);
        this.width = owner.screen.measureWidths(itemNames, slideValues) + 16;
        this.left = (GameCanvas.screenWidth - this.width) / 2;
        this.top = (GameCanvas.screenHeight - this.height) / 2;
        // The window restarts at the top, and the cursor moves to the first entry whose type is
        // not -1, staying 0 if there is none.
        this.scrollTop = 0;
        this.visibleEnd = this.visibleCount;
        this.cursor = 0;

        if (this.cursor == 0) {
            for (int i = 0; i < this.flags.length; i++) {
                if (getType(i) != -1) {
                    this.cursor = i;
                    break;
                }
            }
        }
    }

    /**
     * 处理输入
     *
     * @param keyCode 按键码
     * @return 是否处理完成
     */
    final boolean handleInput(int keyCode) {
        boolean done = false;
        // A locked menu ignores keys and never reports done.
        if (this.locked) {
            return done;
        }
        handleKey(keyCode);
        if (this.finished) {
            if (owner.menu == null) {
                // Key 7 cleared owner.menu: the whole tree closes.
                done = true;
            } else if (!this.inSubmenu) {
                // Going back in battle or from a root menu ends the menu. Otherwise the parent
                // becomes active and is laid out again, which also resets its cursor.
                if (owner.inBattle) {
                    done = true;
                } else if (this.parent != null) {
                    owner.menu = this.parent;
                    this.owner.menu.layout();
                    owner.screen.resetInput();
                } else {
                    done = true;
                }
            } else if (this.children[this.cursor] == null) {
                done = true;
            } else {
                // Otherwise the child becomes owner.menu and is laid out, and a child with
                // allowDisabled set also reports done at once.
                this.inSubmenu = false;
                owner.menu = this.children[this.cursor];
                this.owner.menu.layout();
                if (this.owner.menu.allowDisabled) {
                    done = true;
                }
            }
        }

        return done;
    }

    /**
     * 设置菜单项标志
     *
     * @param index 索引
     * @param type 类型
     * @param group 组号
     * @param level 层级
     * @param itemIndex 菜单项索引
     */
    final void setFlags(int index, int type, int group, int level, int itemIndex) {
        // Packs type into bits 26 to 31, group from bit 20, level into bits 10 to 19 and itemIndex
        // into bits 0 to 9. For example, (2, 1, 3, 4) reads back as type 2, group 1, level 3 and
        // index 4, and type -1 keeps six set bits that read back as -1.
        this.flags[index] = ((type & 255) << 26 | (group & 255) << 20 | (level & 1023) << 10 | itemIndex & 1023);
    }

    /**
     * 设置菜单标签
     *
     * @param index 索引
     * @param label 标签
     */
    final void setLabel(int index, String label) {
        // Writes into the array passed to the constructor, which the menu holds by reference.
        this.labels[index] = label;
    }

    /**
     * 设置子菜单
     *
     * @param index 索引
     * @param child 子菜单
     */
    final void setChild(int index, Menu child) {
        // Out-of-range indexes are ignored. The parent back-link lets the child pick a filtered
        // list and return to the parent when going back.
        if (index > this.children.length - 1 || index < 0) {
            return;
        }
        this.children[index] = child;
        child.parent = this;
    }
}
