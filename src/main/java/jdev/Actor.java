/*
 * Models one unit that exists both on the field map and in turn-based battle, holding its
 * position, animation state, stats, skills and equipment. On the field, updateAction advances the
 * sprite frame on a timer tick and, by the movement mode in state[10], walks, pauses or calls act
 * to pick a new direction; a non-negative trigger instead runs the actor's script through the
 * world. In battle, takeTurn picks a skill, an item or a plain hit, attack and useItem apply it,
 * and updateAction plays the action row to its end, where tickHurt finishes the floating damage
 * number and passes control on through selectNextUnit. Stats are filled from the world's tables by
 * recalcStats and changed by levelUp, equip and useItem, and save and load must stay
 * field-for-field in the same order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Last result of the bounds test in updateVisibility; act keeps an actor that is off screen
     * and has no forced direction standing instead of wandering.
     */
    protected boolean visible;
    protected Battle world;
    /**
     * Sprite groups indexed by action row. On the field the row is the facing direction 0–3 set by
     * setAction; in battle takeTurn uses row 1 for a plain hit, attack uses row 2, and row 0 is
     * the resting row. When more than five rows exist, battle drawing adds camp*3 to pick the
     * camp's own set.
     */
    protected int[][] frames;
    /**
     * Bit fields: bits 0–3 are the frame delay, bits 4–9 the behavior code, bits 10–15 the type
     * copied by spawn, and bits 16–23 and 24–31 the two extents passed to findBlocker and used as
     * half-sizes of the box in inRange.
     */
    protected int packedInfo;
    /**
     * Overlay drawn by paintWeapon at the body's frame index; setAction and spawn clear it, and
     * when it has more frames than the body row it lengthens the field animation cycle.
     */
    protected int[] extraFrames;
    /**
     * Indices 0 and 1 hold the screen position; in battle a plain hit parks the home position in 2
     * and 3 while the actor stands on its target, and updateAction copies it back when row 1 ends.
     */
    protected short[] pos;
    /**
     * Index 0 and 1 are grid column and row, 2 and 3 the spawn cell, 4 the hurt counter (negative
     * while a damage number floats, positive as a field pause), 6 the frame index, 7 the action
     * row (-1 hides and disables the actor), 8 the trigger table id, 9 the facing direction, 10
     * the movement mode and 11 a wait counter used by act.
     */
    protected byte[] state;
    /**
     * Row of tables[1] read by recalcStats; also compared with an item's column 10 and a skill's
     * column 8.
     */
    byte type;
    /**
     * Read from tables[1] column 8; equip compares it with the item kind and skill learning
     * compares it with the skill kind, and 0 skips equip's kind checks.
     */
    byte kind;
    /**
     * Item ids for three slots, -1 when empty; equip chooses the slot from the item kind.
     */
    byte[] equipped;
    int exp;
    byte level;
    /**
     * Current hp and mp; the battle code clamps hp to 0..maxStats[0] after each change, and
     * addStat caps both at their maximum.
     */
    short hp;
    short mp;
    byte[] baseStats;
    /**
     * Index 0 is max hp, 1 max mp, and 2–5 the four further stats that equipment, growth and
     * statuses raise.
     */
    short[] maxStats;
    /**
     * One row per maxStats index: [0] is the bonus currently added to that stat and [1] the turns
     * left before tickStatuses removes it.
     */
    byte[][] statuses;
    byte[] growths;
    /**
     * Flag per skill id, above zero when the skill is known; its length of 40 bounds the skill ids
     * this actor can hold.
     */
    byte[] learned;
    /**
     * When non-negative, takeTurn uses this item instead of attacking; useItem sets it back to -1
     * first.
     */
    byte pendingItem;
    /**
     * Skill for the next turn, -1 for none; attack resets it after each use.
     */
    byte selectedSkill;
    /**
     * Amount shown above the actor while state[4] is negative: positive is drawn in the damage
     * colour, negative in the healing colour.
     */
    short damage;
    /**
     * A non-negative value is a fixed walking direction used by act; the value 5 also stops field
     * animation in updateAction.
     */
    byte forcedDirection;
    /**
     * Index into world.unitLists of the list holding the current target.
     */
    byte group;
    /**
     * Target index inside unitLists[group]; negative values make takeTurn skip the turn.
     */
    byte slot;
    /**
     * Index of the actor's own list in world.unitLists; camp 1 is driven by the choices in
     * takeTurn and camp above 0 pays a reward on removal.
     */
    byte camp;
    /**
     * Script run by updateAction for actors whose state[8] is 0.
     */
    static int[] DEFAULT_TRIGGERS;

    static {
        Actor.DEFAULT_TRIGGERS = new int[] { 273678753, 689963808, -1991245422 };
    }

    /**
     * Non-positive lengths fall back to 4 position slots and 12 state bytes, the indices the rest
     * of the class relies on; state[7] starts at -1 so the actor is neither drawn nor updated
     * until setAction or place gives it a row.
     */
    public Actor(final Battle world, int posLength, int stateLength) {
        this.baseStats = new byte[4];
        this.growths = new byte[4];
        this.exp = 0;
        this.level = 0;
        this.forcedDirection = -1;
        this.maxStats = new short[6];
        this.learned = new byte[40];
        this.equipped = new byte[3];
        this.statuses = new byte[this.maxStats.length][2];
        this.world = world;
        if (posLength <= 0) {
            posLength = 4;
        }
        if (stateLength <= 0) {
            stateLength = 12;
        }
        this.pos = new short[posLength];
        this.state = new byte[stateLength];
        this.state[7] = -1;
        for (int i = 0; i < this.equipped.length; ++i) {
            this.equipped[i] = -1;
        }
        this.level = 0;
        this.exp = 0;
    }

    /**
     * Stats 0 and 1 change current hp or mp and start the floating number with the amount negated,
     * so a gain of 30 shows as -30 in the healing colour; any other stat raises its maximum,
     * capped at 999. Neither branch floors the result at zero.
     */
    final void addStat(final int stat, final int amount) {
        if (stat == 0) {
            this.hp += amount;
            if (this.hp > this.maxStats[0]) {
                this.hp = this.maxStats[0];
            }
            this.damage = (short)(byte)(-1 * amount);
            // -20 starts the float; tickHurt raises it by 4 per call until it reaches zero.
            this.state[4] = -20;
            return;
        }
        if (stat == 1) {
            this.mp += amount;
            if (this.mp > this.maxStats[1]) {
                this.mp = this.maxStats[1];
            }
            this.damage = (short)(byte)(-1 * amount);
            this.state[4] = -20;
            return;
        }
        this.maxStats[stat] += amount;
        if (this.maxStats[stat] > 999) {
            this.maxStats[stat] = 999;
        }
    }

    /**
     * A new bonus is added only when the stat has none active, so repeating a status does not
     * stack; the duration always resets to 5 ticks of tickStatuses.
     */
    public final void addStatus(final int stat, final int amount) {
        if (this.statuses[stat][0] <= 0) {
            this.statuses[stat][0] = (byte)amount;
            this.maxStats[stat] += amount;
        }
        this.statuses[stat][1] = 5;
    }

    final void addExp(final int amount) {
        this.exp += amount;
        // the experience needed per level grows like a Fibonacci sequence starting at 100, 100
        final int[] fibs = new int[2];
        fibs[0] = 100;
        fibs[1] = 100;
        // For level 0 to 2 the loop leaves a threshold of 100, 200 at level 2 is wrong only if
        // traced: level 2 gives fibs [100,200] so 200, level 3 gives 300 and level 4 gives 500.
        for (int i = 2; i <= this.level; ++i) {
            final int next = fibs[0] + fibs[1];
            fibs[0] = fibs[1];
            fibs[1] = next;
        }
        // Exp must exceed the threshold strictly, and only one levelUp happens per call even if
        // the surplus would cover more; the surplus carries over.
        if (this.exp > fibs[1]) {
            this.exp -= fibs[1];
            this.levelUp(true);
        }
    }

    /**
     * Runs only for actors with at least four rows, because each choice sets a direction as the
     * action row. Behavior 0 just stands; any other value waits two cycles after spawning or
     * leaving the screen, then wanders or walks its forced direction.
     */
    private void act(final int behavior) {
        if (this.frames == null || this.frames.length < 4) {
            return;
        }
        switch (behavior) {
            case 0: {
                this.setAction(this.state[9], 0);
                break;
            }
            default: {
                // An off-screen wanderer stands and re-arms the two-cycle wait so it pauses again
                // when it comes back into view.
                if (!this.visible && this.forcedDirection < 0) {
                    this.setAction(this.state[9], 0);
                    this.state[11] = 2;
                    break;
                }
                if (this.state[11] > 0) {
                    --this.state[11];
                    break;
                }
                final byte[] directions = { 0, 1, 2, 3 };
                if (this.forcedDirection < 0) {
                    // try random directions until one is free
                    for (int i = 0; i < directions.length; ++i) {
                        final byte direction = directions[this.world.randomInt(directions.length)];
                        final short[] next = this.world.cellToScreen(this.pos[0], this.pos[1], 4, direction);
                        final short nextX = next[0];
                        final short nextY = next[1];
                        final Actor blocker = this.world.findBlocker(nextX, nextY, this.packedInfo >> 16 & 0xFF, this.packedInfo >> 24 & 0xFF, this, true);
                        // A step is accepted when nothing is there, when the only thing there is
                        // the player, or when the blocker is hidden (row -1).
                        if (blocker == null || blocker == this.world.player || blocker.state[7] < 0) {
                            this.setAction(direction, 1);
                            break;
                        }
                    }
                    break;
                }
                // A non-negative forcedDirection is a fixed walking direction, and the view follows
                // it.
                final short[] next = this.world.cellToScreen(this.pos[0], this.pos[1], 4, this.forcedDirection);
                final short nextX = next[0];
                final short nextY = next[1];
                final Actor blocker = this.world.findBlocker(nextX, nextY, this.packedInfo >> 16 & 0xFF, this.packedInfo >> 24 & 0xFF, this, true);
                // The view is centred on the next position even when the step is refused.
                this.world.centerView(nextX, nextY, false, false);
                if (blocker == null || blocker.state[7] < 0) {
                    this.setAction(this.forcedDirection, 1);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Acts only when the action row is 0, so an actor still playing a hit or skill row is skipped.
     * The chosen target is then hit by a skill, helped by an item or struck plainly, and
     * world.activeUnit is set so the battle waits on this actor.
     */
    public final void takeTurn() {
        if (this.state[7] != 0) {
            return;
        }
        if (this.slot < 0) {
            // Slot -2 has a half chance of emptying unitLists[1] and world.units before the turn
            // passes on.
            if (this.slot == -2 && this.world.randomInt(100) < 50) {
                this.world.unitLists[1].removeAllElements();
                this.world.units.removeAllElements();
            }
            this.world.activeUnit = this;
            this.world.selectNextUnit();
            return;
        }
        // Camp 1 chooses its own move: by default it aims at slot 0 of list 0.
        if (this.camp == 1) {
            this.slot = 0;
            this.group = 0;
            // Below a third of max hp, knowing skill 3 or 4, holding at least 65 mp and winning a
            // one-in-three roll, it targets itself in list 1; skill 4 wins when both are known
            // because it is checked second.
            if (this.hp < this.maxStats[0] / 3 && (this.learned[3] > 0 || this.learned[4] > 0) && this.mp >= 65 && this.world.randomInt(3) == 1) {
                if (this.learned[3] > 0) {
                    this.selectedSkill = 3;
                    this.group = 1;
                    this.slot = (byte)this.world.unitLists[1].indexOf(this);
                }
                if (this.learned[4] > 0) {
                    this.selectedSkill = 4;
                    this.slot = (byte)this.world.unitLists[1].indexOf(this);
                    this.group = 1;
                }
            }
            else {
                // Otherwise it takes the highest skill id that is known, costs less than the
                // current mp and has positive power in column 2.
                for (int i = this.learned.length - 1; i >= 0; --i) {
                    if (this.learned[i] > 0) {
                        final int cost = this.world.screen.accessField(this.world.tables[2], i, 9, 0, null, false);
                        final short power = (short)this.world.screen.accessField(this.world.tables[2], i, 2, 0, null, false);
                        if (this.mp > cost && power > 0) {
                            this.selectedSkill = (byte)i;
                            break;
                        }
                    }
                }
                // target the weakest opponent
                for (int j = 0; j < this.world.unitLists[0].size(); ++j) {
                    // The comparison is strict, so among equal hp the earliest index stays chosen.
                    if (((Actor)this.world.unitLists[0].elementAt(j)).hp < ((Actor)this.world.unitLists[0].elementAt(this.slot)).hp) {
                        this.slot = (byte)j;
                    }
                }
            }
        }
        // The slot is clamped to the last index, so slot 5 in a list of 3 picks index 2.
        final Actor target = (Actor)this.world.unitLists[this.group].elementAt((this.slot < this.world.unitLists[this.group].size() - 1) ? this.slot : (this.world.unitLists[this.group].size() - 1));
        if (this.selectedSkill >= 0) {
            final int scope = this.world.screen.accessField(this.world.tables[2], this.selectedSkill, 3, 0, null, false);
            // Scope 2 hits every unit in the target's camp with the same skill, for one charge of
            // its cost: attack clears selectedSkill and charges mp, so both are kept here.
            if (scope == 2) {
                final int skill = this.selectedSkill;
                final short mp = this.mp;
                for (int k = 0; k < this.world.unitLists[target.camp].size(); ++k) {
                    this.mp = mp;
                    this.attack(skill, (Actor)this.world.unitLists[target.camp].elementAt(k));
                }
            }
            else {
                this.attack(this.selectedSkill, target);
            }
            this.world.activeUnit = this;
            return;
        }
        if (this.pendingItem >= 0) {
            // A negative hurt counter makes tickHurt run when the action row ends.
            this.state[4] = -1;
            this.useItem(this.pendingItem);
            this.world.activeUnit = this;
            return;
        }
        // Plain hit: the world computes damage with zero power, hp is floored at 0 and the
        // attacker jumps onto the target, saving its own spot for updateAction to restore.
        target.damage = (short)this.world.calcDamage(0, 0, this, target);
        target.hp -= target.damage;
        if (target.hp <= 0) {
            target.hp = 0;
        }
        target.state[4] = -20;
        this.pos[2] = this.pos[0];
        this.pos[3] = this.pos[1];
        this.pos[0] = target.pos[0];
        this.pos[1] = target.pos[1];
        this.state[6] = 0;
        this.state[7] = 1;
        this.world.activeUnit = this;
    }

    /**
     * Plays row 2, charges the cost from column 9 (floored at zero mp) and reads power from column
     * 2. Positive power goes through calcDamage; zero or negative power may grant a status
     * instead.
     */
    final void attack(final int skill, final Actor target) {
        this.state[7] = 2;
        short amount = (short)this.world.screen.accessField(this.world.tables[2], skill, 2, 0, null, false);
        final int cost = this.world.screen.accessField(this.world.tables[2], skill, 9, 0, null, false);
        this.mp -= cost;
        if (this.mp < 0) {
            this.mp = 0;
        }
        if (amount > 0) {
            amount = (short)this.world.calcDamage(amount, 1, this, target);
        }
        else {
            final byte status = (byte)this.world.screen.accessField(this.world.tables[2], skill, 4, 0, null, false);
            switch (status) {
                case 2:
                case 3:
                case 4: {
                    // The status bonus goes on the caster; the target gets +50 hp here and -50
                    // below, so its hp is unchanged while 50 is shown.
                    this.addStatus(status, 50);
                    amount = 50;
                    target.hp += 50;
                    break;
                }
            }
        }
        // A negative amount heals, and the clamp to maxStats[0] keeps the heal within the maximum.
        target.damage = amount;
        target.hp -= target.damage;
        if (target.hp <= 0) {
            target.hp = 0;
        }
        if (target.hp >= target.maxStats[0]) {
            target.hp = target.maxStats[0];
        }
        target.state[4] = -20;
        final short[] xs = { 0 };
        final short[] ys = { 0 };
        xs[0] = target.pos[0];
        ys[0] = target.pos[1];
        // Animation ids for skills start at 20, one per skill id.
        this.world.startAnimation(skill + 20, 0, xs, ys);
        this.selectedSkill = -1;
    }

    /**
     * Puts the actor at a battle position with the given frames and resets it to row 0 in standing
     * mode.
     */
    public final void place(final int x, final int y, final int[][] frames) {
        this.frames = frames;
        this.pos[0] = (short)x;
        this.pos[1] = (short)y;
        this.setAction(0, 0);
    }

    /**
     * Each active bonus is taken back through clearStatus, so maxStats returns to its unboosted
     * value.
     */
    public final void clearAllStatuses() {
        for (int i = 0; i < this.statuses.length; ++i) {
            if (this.statuses[i][0] > 0) {
                this.clearStatus(i);
            }
        }
    }

    /**
     * Only camps above 0 pay out. The reward is (level + 1) times the sum of max hp, max mp and
     * the four base stats, divided by 20: level 2 with 100, 40 and base 10, 20, 30, 40 gives
     * 3*240/20 = 36 exp and 72 money.
     */
    public final void removeFromWorld() {
        if (this.camp > 0) {
            final int reward = (this.level + 1) * (this.maxStats[0] + this.maxStats[1] + this.baseStats[0] + this.baseStats[1] + this.baseStats[2] + this.baseStats[3]) / 20;
            this.world.awardExp(reward);
            this.world.player.money += reward * 2;
            this.world.updateTasks(2, this.type);
        }
        // After leaving both lists and hiding the row the actor is no longer drawn, sorted or
        // given turns.
        this.world.unitLists[this.camp].removeElement(this);
        this.world.drawList.removeElement(this);
        this.state[7] = -1;
    }

    void kill() {
        this.state[7] = -1;
    }

    /**
     * Called by updateAction for movement modes below 3 with whether the frame advanced; empty
     * here, and not final, so a subclass may override it.
     */
    void onEvent(final int event, final boolean advanced) {
    }

    /**
     * Hidden actors draw nothing. The sprite is placed at pos plus the view offset in viewInfo[6]
     * and [7], with the frame index clamped to the row's last frame.
     */
    final void paint(final Graphics graphics, final short[] clip) {
        if (this.state[7] < 0) {
            return;
        }
        final int x = this.pos[0] + this.world.viewInfo[6];
        final int y = this.pos[1] + this.world.viewInfo[7];
        if (this.world.inBattle && this.frames.length > 5) {
            this.world.screen.drawSpriteGroup(graphics, this.frames[this.state[7] + this.camp * 3], x, y, Math.min(this.state[6], this.frames[this.state[7] + this.camp * 3].length - 1), -1, clip);
        }
        else {
            this.world.screen.drawSpriteGroup(graphics, this.frames[this.state[7]], x, y, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
        }
        if (this.world.inBattle && this.world.activeUnit != this) {
            // hp and mp bars above the unit
            final int barX = this.pos[0] - Battle.barWidth / 2;
            graphics.setColor(0);
            graphics.fillRect(barX, this.pos[1] - 40, Battle.barWidth, Battle.barHeight);
            graphics.setColor(16777215);
            graphics.fillRect(barX + 1, this.pos[1] + 1 - 40, Battle.barWidth - 2, Battle.barHeight - 2);
            if (this.hp > 0) {
                graphics.setColor(14811393);
                // The fill is proportional: hp 50 of 100 with barWidth 32 fills 50*30/100 = 15
                // pixels.
                graphics.fillRect(barX + 1, this.pos[1] + 1 - 40, this.hp * (Battle.barWidth - 2) / this.maxStats[0], Battle.barHeight - 2);
            }
            graphics.setColor(0);
            graphics.fillRect(barX, this.pos[1] - 40 + Battle.barHeight, Battle.barWidth, Battle.barHeight);
            graphics.setColor(16777215);
            graphics.fillRect(barX + 1, this.pos[1] + 1 - 40 + Battle.barHeight, Battle.barWidth - 2, Battle.barHeight - 2);
            if (this.mp > 0) {
                graphics.setColor(96984);
                graphics.fillRect(barX + 1, this.pos[1] + 1 - 40 + Battle.barHeight, this.mp * (Battle.barWidth - 2) / this.maxStats[1], Battle.barHeight - 2);
            }
        }
        if (this.world.inBattle && this.state[4] < 0) {
            if (this.damage >= 0) {
                // The number rises as state[4] goes from -20 to 0: it starts 20 pixels above pos
                // and ends 40 above.
                GameCanvas.drawShadowText(Math.abs(this.damage) + "", this.pos[0] - 10, this.pos[1] - 40 - this.state[4], graphics, 16774656, 176177152);
            }
            else {
                GameCanvas.drawShadowText(Math.abs(this.damage) + "", this.pos[0] - 10, this.pos[1] - 40 - this.state[4], graphics, 2424576, 168916224);
            }
        }
    }

    /**
     * Drawn with the same position and frame index as the body so the overlay stays in step.
     */
    final void paintWeapon(final Graphics graphics, final short[] clip) {
        if (this.extraFrames != null) {
            this.world.screen.drawSpriteGroup(graphics, this.extraFrames, this.pos[0] + this.world.viewInfo[6], this.pos[1] + this.world.viewInfo[7], Math.min(this.state[6], this.extraFrames.length - 1), -1, clip);
        }
    }

    /**
     * Fails with a message when the item's column 10 names another type, or when the item kind
     * does not fit the actor kind; kind-0 actors skip the kind test. Returns false with no message
     * when none is in inventory.
     */
    final boolean equip(final int itemId) {
        final byte requiredType = (byte)this.world.screen.accessField(this.world.tables[0], itemId, 10, 0, null, false);
        if (requiredType >= 0 && this.type != requiredType) {
            this.world.screen.showMessage("\u4e0d\u80fd\u88c5\u5907", null);
            return false;
        }
        boolean allowed = true;
        final byte itemKind = (byte)this.world.screen.accessField(this.world.tables[0], itemId, 1, 0, null, false);
        if (this.kind != 0) {
            // Items of the actor's own kind or of kind 4 and up pass, except kind 4 for actor kind
            // 1 and kinds 5 and 7 for actor kinds 2 and 3.
            if (itemKind == this.kind || itemKind >= 4) {
                switch (itemKind) {
                    case 4: {
                        if (this.kind == 1) {
                            allowed = false;
                            break;
                        }
                        break;
                    }
                    case 5:
                    case 7: {
                        if (this.kind == 2 || this.kind == 3) {
                            allowed = false;
                            break;
                        }
                        break;
                    }
                }
            }
            else {
                allowed = false;
            }
            if (!allowed) {
                this.world.screen.showMessage("\u4e0d\u80fd\u88c5\u5907", null);
                return false;
            }
        }
        if (this.world.player.itemCounts[itemId] > 0) {
            int slotIndex = 0;
            // Kinds 4 and 5 use slot 1, kinds 6 and 7 slot 2, every other kind slot 0.
            switch (itemKind) {
                case 4:
                case 5: {
                    slotIndex = 1;
                    break;
                }
                case 6:
                case 7: {
                    slotIndex = 2;
                    break;
                }
            }
            if (this.equipped[slotIndex] >= 0) {
                // take off the item currently in this slot; a kind 8 item gave no bonus to take back
                for (int i = 2; i < 8 && this.world.screen.accessField(this.world.tables[0], this.equipped[slotIndex], 1, 0, null, false) != 8; ++i) {
                    int value = this.world.screen.accessField(this.world.tables[0], this.equipped[slotIndex], i, 0, null, false);
                    // Columns 2 to 7 map to stats 0 to 5 through addStat; hp and mp columns are
                    // scaled by 10, so column 2 holding 5 means 50 hp. Hp and mp bonuses change
                    // the current values, not the maximums.
                    if (i == 2 || i == 3) {
                        value *= 10;
                    }
                    if (value > 0) {
                        this.addStat(i - 2, -1 * value);
                    }
                }
                // The replaced item returns to inventory before the new one is taken out.
                ++this.world.player.itemCounts[this.equipped[slotIndex]];
            }
            this.equipped[slotIndex] = (byte)itemId;
            --this.world.player.itemCounts[itemId];
            // Kind 8 items occupy the slot but grant no stat bonus.
            if (this.world.screen.accessField(this.world.tables[0], itemId, 1, 0, null, false) != 8) {
                for (int j = 2; j < 8; ++j) {
                    int value = this.world.screen.accessField(this.world.tables[0], itemId, j, 0, null, false);
                    if (j == 2 || j == 3) {
                        value *= 10;
                    }
                    if (value > 0) {
                        this.addStat(j - 2, value);
                    }
                }
                return true;
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the names of known skills in skill-id order and fills world.menu.indexMap so menu
     * row n maps back to its skill id. With nothing learned, one placeholder entry maps to -1.
     */
    final String[] skillNames(final String[] names) {
        final byte[] learned = this.learned;
        int count = 0;
        for (int i = 0; i < learned.length; ++i) {
            if (learned[i] > 0) {
                ++count;
            }
        }
        if (count == 0) {
            final String[] empty = new String[1];
            this.world.menu.indexMap = new byte[1];
            empty[0] = "\u7a7a";
            this.world.menu.indexMap[0] = -1;
            return empty;
        }
        final String[] result = new String[count];
        this.world.menu.indexMap = new byte[count];
        int index = 0;
        for (int i = 0; i < names.length; ++i) {
            if (learned[i] > 0) {
                result[index] = names[i];
                this.world.menu.indexMap[index] = (byte)i;
                ++index;
            }
        }
        return result;
    }

    /**
     * Returns the final row of frames, or null for a frameless actor.
     */
    final int[] lastFrame() {
        if (this.frames == null) {
            return null;
        }
        return this.frames[this.frames.length - 1];
    }

    /**
     * Modes below 2 sort by screen y; others by grid cell as row*100 + 100 - column, so row 3
     * column 5 gives 395.
     */
    final int getSortKey(final int mode) {
        if (mode < 2) {
            return this.pos[1];
        }
        return this.state[1] * 100 + 100 - this.state[0];
    }

    /**
     * Tests a box around the actor's grid cell against bounds. Frameless actors use half the map
     * tile size from mapConfig plus 2; framed actors that isBlocked reports are never in range.
     */
    final boolean inRange(final short[] bounds, final int reserved, final int reserved2) {
        int halfWidth = this.packedInfo >> 16 & 0xFF;
        int halfHeight = this.packedInfo >> 24 & 0xFF;
        if (this.frames == null) {
            halfWidth = (this.world.mapConfig[10] >> 1) + 2;
            halfHeight = (this.world.mapConfig[11] >> 1) + 2;
        }
        else if (this.isBlocked(false)) {
            return false;
        }
        final short[] gridPos = this.world.screenToGrid(this.pos[0], this.pos[1], null, false);
        return GameCanvas.intersect(bounds, new short[] { (short)(gridPos[0] - halfWidth), (short)(gridPos[1] - halfHeight), (short)(gridPos[0] + halfWidth), (short)(gridPos[1] + halfHeight) });
    }

    /**
     * Hidden actors and actors in mode 5 always count; with checkBehavior a behavior code of 6 or
     * more also counts.
     */
    final boolean isBlocked(final boolean checkBehavior) {
        if (this.state[7] < 0) {
            return true;
        }
        if (this.state[10] == 5) {
            return true;
        }
        if (checkBehavior) {
            final int behavior = this.packedInfo >> 4 & 0x3F;
            if (behavior >= 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frameless actors are shown while their grid cell lies within the viewInfo[2..5] cell range
     * widened by one; framed actors test their current frame's bounds against bounds, and hidden
     * framed actors are never shown.
     */
    final boolean updateVisibility(final short[] bounds) {
        boolean shown;
        if (shown = (this.state[7] >= 0 || this.frames == null)) {
            if (this.frames == null) {
                shown = (this.state[0] >= this.world.viewInfo[2] - 1 && this.state[0] < this.world.viewInfo[4] + 1 && this.state[1] >= this.world.viewInfo[3] - 1 && this.state[1] < this.world.viewInfo[5] + 1);
            }
            else {
                final short[] frameBounds = { 0, 0, 0, 0 };
                final int x = this.pos[0] + this.world.viewInfo[6];
                final int y = this.pos[1] + this.world.viewInfo[7];
                int[] frame = null;
                int index = 0;
                try {
                    frame = this.frames[this.state[7]];
                }
                catch (final Exception ex) {
                    System.out.println(this.state[7]);
                    System.out.println(this.type);
                }
                index = Math.min(this.state[6], frame.length - 1);
                this.world.screen.unionBounds(x, y, frame[index], frameBounds, -1);
                shown = GameCanvas.intersect(bounds, frameBounds);
            }
        }
        // On a change, actors with a row above 0 get trigger 5 when appearing and 12 when leaving,
        // and redraw bit 4 is raised.
        if (this.visible != shown) {
            if (this.state[7] > 0) {
                if (shown) {
                    this.updateAction(5, 0);
                }
                else {
                    this.updateAction(12, 0);
                }
            }
            this.world.redrawFlags |= 0x4;
            this.visible = shown;
        }
        // The return value is forced true for forcedDirection > 0, while visible keeps the real
        // result.
        if (this.forcedDirection > 0) {
            shown = true;
        }
        return shown;
    }

    /**
     * Counts the float from -20 by 4 per call, so five calls end it; at zero a dead actor is
     * removed, the number is cleared and the next unit is chosen.
     */
    final void tickHurt() {
        if (this.state[4] < 0) {
            this.state[4] += 4;
            if (this.state[4] == 0) {
                if (this.hp <= 0) {
                    this.hp = 0;
                    this.removeFromWorld();
                }
                this.damage = 0;
                this.world.selectNextUnit();
            }
        }
    }

    /**
     * Returns false only when the skill was already known and announce is set; a quiet repeat
     * returns true.
     */
    final boolean tryLearnSkill(final int skill, final boolean announce) {
        if (this.learned[skill] == 0) {
            this.learned[skill] = 1;
            if (announce) {
                this.world.screen.showMessage("\u5b66\u4f1a" + this.world.menus[3].labels[skill], null);
            }
        }
        else if (announce) {
            this.world.screen.showMessage("\u5df2\u7ecf\u5b66\u4f1a\u4e86" + this.world.menus[3].labels[skill], null);
            return false;
        }
        return true;
    }

    /**
     * Always announces, so useItem can refund the item when this returns false.
     */
    final boolean learnSkill(final int skill) {
        return this.tryLearnSkill(skill, true);
    }

    /**
     * Reads in exactly the order save writes; learned, state and equipped are filled to their
     * current lengths, so the actor must be built with the same state length as the one saved.
     */
    void load(final DataInputStream in) throws Exception {
        this.pos = (short[])this.world.screen.readArray(in, 0, 2);
        this.baseStats = (byte[])this.world.screen.readArray(in, 0, 3);
        this.maxStats = (short[])this.world.screen.readArray(in, 0, 2);
        this.growths = (byte[])this.world.screen.readArray(in, 0, 3);
        in.read(this.learned);
        in.read(this.state);
        in.read(this.equipped);
        this.type = in.readByte();
        this.forcedDirection = in.readByte();
        this.level = in.readByte();
        this.exp = in.readInt();
        this.kind = in.readByte();
        this.hp = in.readShort();
        this.mp = in.readShort();
    }

    /**
     * Raises the level, teaches the first skill whose learn level equals the new level plus one
     * for this kind and type, then grows stats and refills hp and mp.
     */
    final void levelUp(final boolean announce) {
        if (announce) {
            this.world.screen.showMessage(this.world.screen.splitLines(this.world.screen.strings[11])[this.type] + "\u5347\u7ea7\u4e86", null);
        }
        ++this.level;
        for (int i = 0; i < this.world.tables[2].size() / 2 - 1; ++i) {
            final byte learnLevel = (byte)this.world.screen.accessField(this.world.tables[2], i, 6, 0, null, false);
            final byte skillKind = (byte)this.world.screen.accessField(this.world.tables[2], i, 7, 0, null, false);
            final byte skillType = (byte)this.world.screen.accessField(this.world.tables[2], i, 8, 0, null, false);
            if (learnLevel == this.level + 1 && skillKind == this.kind && (skillType == this.type || skillType < 0)) {
                this.learnSkill(i);
                break;
            }
        }
        // Growth uses the new level: with growths [1,2,3,4] reaching level 3, stats 2–5 gain 3, 6,
        // 9 and 12, max hp gains 2 and max mp gains 8.
        for (int j = 0; j < 4; ++j) {
            this.maxStats[2 + j] += this.growths[j] * this.level;
        }
        this.maxStats[0] += this.growths[0] * 2;
        this.maxStats[1] += this.growths[3] * 2;
        this.hp = this.maxStats[0];
        this.mp = this.maxStats[1];
    }

    /**
     * Removes the stored bonus from the maximum and marks the status inactive; the remaining-turns
     * byte is left as is.
     */
    public final void clearStatus(final int stat) {
        this.maxStats[stat] -= this.statuses[stat][0];
        this.statuses[stat][0] = 0;
    }

    /**
     * Battle: advances the frame until the row ends, then returns a hit to its home position, ends
     * skill and resting rows with tickHurt, and restarts at frame 0. Field: a non-negative trigger
     * runs a script and returns its result, otherwise the frame and movement step are advanced.
     */
    final boolean updateAction(final int trigger, final int event) {
        if (this.world.inBattle) {
            if (this.state[7] < 0) {
                return false;
            }
            if (this.state[6] < this.frames[this.state[7]].length - 1) {
                ++this.state[6];
            }
            else {
                switch (this.state[7]) {
                    case 0: {
                        if (this.state[4] < 0) {
                            this.tickHurt();
                        }
                        // Camp 1 units re-aim at slot 0 of list 0 while both sides still have
                        // members.
                        if (this.slot >= 0 && this.world.unitLists[0].size() > 0 && this.world.unitLists[1].size() > 0 && this.camp == 1) {
                            this.slot = 0;
                            this.group = 0;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.pos[0] = this.pos[2];
                        this.pos[1] = this.pos[3];
                        this.state[7] = 0;
                        break;
                    }
                    case 2: {
                        if (this.state[4] < 0) {
                            this.tickHurt();
                        }
                        this.state[7] = 0;
                        break;
                    }
                }
                this.state[6] = 0;
            }
        }
        else {
            final int behavior = this.packedInfo >> 4 & 0x3F;
            if (trigger >= 0) {
                // Framed actors with no behavior do not answer triggers.
                if (behavior <= 0 && this.frames != null) {
                    return false;
                }
                if (this.state[8] > 0) {
                    return this.world.runScript(this.world.triggers[this.state[8]], trigger, this.world.slotByte(-1, this.state[8], 0, false), this.world.slotByte(-1, 0, 0, false), this.world.textTables[this.state[8]], this);
                }
                // Actors without their own trigger table use DEFAULT_TRIGGERS.
                return this.world.runScript(Actor.DEFAULT_TRIGGERS, trigger, 1, this.world.slotByte(-1, 0, 0, false), this.world.textTables[0], this);
            }
            else if (this.forcedDirection == 5) {
                return false;
            }
            else {
                boolean advanced = false;
                boolean cycleDone = false;
                int frameDelay = 0;
                // A delay below 2 advances every tick; a delay of 3 advances only when
                // bitFields[0] is a multiple of 3.
                if (this.state[7] >= 0 && this.frames != null && ((frameDelay = (this.packedInfo & 0xF)) < 2 || this.world.bitFields[0] % frameDelay == 0)) {
                    int length = this.frames[this.state[7]].length;
                    if (this.extraFrames != null && length < this.extraFrames.length) {
                        length = this.extraFrames.length;
                    }
                    if (this.state[10] != 0) {
                        if (this.state[6] + 1 < length) {
                            ++this.state[6];
                        }
                        else {
                            this.state[6] = 0;
                            cycleDone = true;
                        }
                    }
                    else {
                        this.state[6] = 1;
                        cycleDone = true;
                    }
                    this.world.redrawFlags |= 0x1;
                    advanced = true;
                }
                switch (this.state[10]) {
                    case 0: {
                        if (this.state[4] > 0) {
                            --this.state[4];
                        }
                        if (!cycleDone) {
                            break;
                        }
                        // A positive pause restarts standing in mode 4, which has no case below,
                        // so the actor only cycles frames there until something sets a new mode.
                        if (this.state[4] > 0) {
                            this.setAction(this.state[9], 4);
                            break;
                        }
                        if (behavior > 0) {
                            this.act(behavior);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.frames == null) {
                            cycleDone = true;
                        }
                        else {
                            // Steps from pos toward state[9]; the grid cell in state[0] and [1] is
                            // updated only when the step is taken.
                            final short[] next = this.world.cellToScreen(this.pos[0], this.pos[1], 4, this.state[9]);
                            final short nextX = next[0];
                            final short nextY = next[1];
                            Actor blocker = this.world.findBlocker(nextX, nextY, this.packedInfo >> 16 & 0xFF, this.packedInfo >> 24 & 0xFF, this, true);
                            if (blocker != null && blocker != this) {
                                // Wanderers ignore frameless blockers; other walkers stop at them,
                                // and when the view is locked or this is the player a framed
                                // blocker receives trigger 4, whose true result stops the update.
                                if (behavior != 0 && this.forcedDirection < 0) {
                                    // wandering units walk over actors without frames
                                    if (blocker.frames == null) {
                                        blocker = null;
                                    }
                                }
                                else {
                                    if (blocker.frames == null) {
                                        return true;
                                    }
                                    if ((this.world.viewLocked || this == this.world.player) && blocker.updateAction(4, 0)) {
                                        return true;
                                    }
                                }
                            }
                            if (blocker == null) {
                                this.pos[0] = nextX;
                                this.pos[1] = nextY;
                                final short[] gridPos = this.world.screenToGrid(this.pos[0], this.pos[1], null, true);
                                this.state[0] = (byte)gridPos[0];
                                this.state[1] = (byte)gridPos[1];
                                // The view follows only non-wandering actors and forced walkers.
                                if (behavior == 0 || this.forcedDirection >= 0) {
                                    this.world.centerView(this.pos[0], this.pos[1], false, false);
                                }
                                this.world.redrawFlags |= 0x2;
                            }
                        }
                        if (cycleDone && behavior != 0) {
                            this.act(behavior);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (cycleDone) {
                            this.act(behavior);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (!cycleDone) {
                            break;
                        }
                        this.act(behavior);
                        break;
                    }
                    case 5: {
                        // Mode 5 hides the actor when its cycle completes.
                        if (cycleDone) {
                            this.kill();
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (cycleDone) {
                            this.act(behavior);
                            break;
                        }
                        break;
                    }
                }
                // Modes 3 and above skip onEvent.
                if (this.state[10] < 3) {
                    this.onEvent(event, advanced);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Counts down active statuses once per call and clears each when its count reaches zero, five
     * calls after addStatus.
     */
    public final void tickStatuses() {
        for (int i = 0; i < this.statuses.length; ++i) {
            if (this.statuses[i][0] > 0) {
                --this.statuses[i][1];
                if (this.statuses[i][1] <= 0) {
                    this.clearStatus(i);
                }
            }
        }
    }

    /**
     * The type codes given to writeArray must match the ones load passes to readArray; statuses,
     * packedInfo, frames and the battle fields are not written.
     */
    void save(final DataOutputStream out) throws Exception {
        this.world.screen.writeArray(out, this.pos, 2);
        this.world.screen.writeArray(out, this.baseStats, 3);
        this.world.screen.writeArray(out, this.maxStats, 2);
        this.world.screen.writeArray(out, this.growths, 3);
        out.write(this.learned);
        out.write(this.state);
        out.write(this.equipped);
        out.writeByte(this.type);
        out.writeByte(this.forcedDirection);
        out.writeByte(this.level);
        out.writeInt(this.exp);
        out.writeByte(this.kind);
        out.writeShort(this.hp);
        out.writeShort(this.mp);
    }

    /**
     * Directions above 3 become a random one of 0–3. The direction is also the action row, so
     * frame 0 of that row is shown; frameless actors get row -1 and stay hidden.
     */
    final void setAction(final int direction, final int mode) {
        byte dir = (byte)direction;
        if (direction > 3) {
            dir = (byte)this.world.randomInt(4);
        }
        this.state[9] = dir;
        this.state[10] = (byte)mode;
        this.extraFrames = null;
        if (this.frames == null) {
            this.state[7] = -1;
            return;
        }
        this.state[6] = 0;
        this.state[7] = dir;
    }

    /**
     * Places the actor on a grid cell and records it as the spawn cell, leaving it hidden until
     * setAction gives it a row. Frameless actors keep their previous packedInfo and type; framed
     * ones wait two act cycles before wandering.
     */
    final void spawn(final int col, final int row, final int[][] frames, final int packedInfo, final int triggerId, final boolean flag) {
        this.state[0] = this.state[2] = (byte)col;
        this.state[1] = this.state[3] = (byte)row;
        this.visible = false;
        this.extraFrames = null;
        this.world.gridPosition(this.state[2], this.state[3], this.pos);
        this.state[8] = (byte)triggerId;
        this.state[7] = -1;
        if (frames == null) {
            return;
        }
        this.packedInfo = packedInfo;
        this.type = (byte)(this.packedInfo >> 10 & 0x3F);
        this.frames = frames;
        this.state[11] = 2;
    }

    /**
     * Stores one less than the requested level, so setLevel(1) means level 0, then rebuilds stats
     * from the tables.
     */
    final void setLevel(final int newLevel, final int reserved, final int reserved2) {
        this.level = (byte)(newLevel - 1);
        this.recalcStats();
    }

    final void recalcStats() {
        for (int i = 0; i < this.baseStats.length; ++i) {
            this.baseStats[i] = (byte)this.world.screen.accessField(this.world.tables[1], this.type, i, 0, null, false);
        }
        for (int j = 0; j < this.growths.length; ++j) {
            this.growths[j] = (byte)this.world.screen.accessField(this.world.tables[1], this.type, j + 4, 0, null, false);
        }
        this.kind = (byte)this.world.screen.accessField(this.world.tables[1], this.type, 8, 0, null, false);
        // With base [10,20,30,40], growths [1,2,3,4] and level 2: hp 40+4 = 44, mp 60+8 = 68, and
        // stats 2–5 are 5+2, 10+4, 40+6 and 15+8.
        this.maxStats[0] = (short)(this.baseStats[1] * 2);
        this.maxStats[1] = (short)(this.baseStats[2] * 2);
        this.maxStats[2] = (short)(this.baseStats[0] / 2);
        this.maxStats[3] = (short)(this.baseStats[1] / 2);
        this.maxStats[4] = this.baseStats[3];
        this.maxStats[5] = (short)(this.baseStats[2] / 2);
        for (int k = 0; k < 2; ++k) {
            this.maxStats[k] += this.growths[k] * this.level * 2;
        }
        for (int l = 0; l < 4; ++l) {
            this.maxStats[2 + l] += this.growths[l] * this.level;
        }
        // Only the first matching skill with a learn level at or below the current level is
        // learned, silently.
        for (int skill = 0; skill < this.world.tables[2].size() / 2 - 1; ++skill) {
            final byte learnLevel = (byte)this.world.screen.accessField(this.world.tables[2], skill, 6, 0, null, false);
            final byte skillKind = (byte)this.world.screen.accessField(this.world.tables[2], skill, 7, 0, null, false);
            final byte skillType = (byte)this.world.screen.accessField(this.world.tables[2], skill, 8, 0, null, false);
            if (learnLevel <= this.level && skillKind == this.kind && (skillType == this.type || skillType < 0)) {
                this.tryLearnSkill(skill, false);
                break;
            }
        }
        this.hp = this.maxStats[0];
        this.mp = this.maxStats[1];
    }

    /**
     * Out of battle it needs stock and consumes it; in battle it neither checks nor reduces the
     * count. Items with positive column 12 act only in battle, where ten times that value comes
     * off the targeted member of list 1, so a negative result heals up to its maximum.
     */
    final boolean useItem(final int itemId) {
        if (itemId < 0) {
            return false;
        }
        this.pendingItem = -1;
        final byte requiredType = (byte)this.world.screen.accessField(this.world.tables[0], itemId, 10, 0, null, false);
        if (requiredType >= 0 && this.type != requiredType) {
            this.world.screen.showMessage("\u4e0d\u80fd\u4f7f\u7528", null);
            return false;
        }
        if (this.world.player.itemCounts[itemId] <= 0 && !this.world.inBattle) {
            return false;
        }
        if (this.world.inBattle) {
            final int amount = this.world.screen.accessField(this.world.tables[0], itemId, 12, 0, null, false) * 10;
            if (amount > 0) {
                final Actor target = (Actor)this.world.unitLists[1].elementAt(this.slot);
                target.damage = (short)amount;
                target.hp -= target.damage;
                if (target.hp <= 0) {
                    target.hp = 0;
                }
                if (target.hp >= target.maxStats[0]) {
                    target.hp = target.maxStats[0];
                }
                target.state[4] = -20;
                final short[] xs = { 0 };
                final short[] ys = { 0 };
                xs[0] = target.pos[0];
                ys[0] = target.pos[1];
                // Item id 26 plays animation 20; every other item plays 23.
                if (itemId == 26) {
                    this.world.startAnimation(20, 0, xs, ys);
                }
                else {
                    this.world.startAnimation(23, 0, xs, ys);
                }
            }
        }
        else {
            final int amount = this.world.screen.accessField(this.world.tables[0], itemId, 12, 0, null, false) * 10;
            if (amount > 0) {
                this.world.screen.showMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", null);
                return false;
            }
        }
        if (!this.world.inBattle) {
            --this.world.player.itemCounts[itemId];
        }
        // Kind 8 bonuses are permanent: hp and mp raise current values, the other columns raise
        // maxStats. In battle they go to the member chosen in unitLists[0] (slot, clamped as
        // takeTurn clamps its target).
        if (this.world.screen.accessField(this.world.tables[0], itemId, 1, 0, null, false) == 8) {
            final int last = this.world.unitLists[0].size() - 1;
            final Actor user = this.world.inBattle ? (Actor)this.world.unitLists[0].elementAt(Math.min(this.slot, last)) : this;
            for (int i = 2; i < 8; ++i) {
                int value = this.world.screen.accessField(this.world.tables[0], itemId, i, 0, null, false);
                if (i == 2 || i == 3) {
                    value *= 10;
                }
                if (value > 0) {
                    user.addStat(i - 2, value);
                }
            }
            // items of this kind may teach a skill
            final byte skill = (byte)this.world.screen.accessField(this.world.tables[0], itemId, 8, 0, null, false);
            if (skill >= 0) {
                final byte skillKind = (byte)this.world.screen.accessField(this.world.tables[2], skill, 7, 0, null, false);
                // A matching kind teaches the skill and refunds the item when it was already
                // known.
                if (this.kind == skillKind) {
                    if (!this.learnSkill(skill)) {
                        ++this.world.player.itemCounts[itemId];
                    }
                    return true;
                }
                // A skill of another non-negative kind is refused with a message and the item
                // refunded; a negative kind falls through to matching by type.
                if (skillKind >= 0) {
                    this.world.screen.showMessage("\u4e0d\u80fd\u5b66\u4e60\u8fd9\u79cd\u6280\u80fd", null);
                    ++this.world.player.itemCounts[itemId];
                    return true;
                }
                final int skillType = this.world.screen.accessField(this.world.tables[2], skill, 8, 0, null, false);
                if (this.type == skillType) {
                    this.learnSkill(skill);
                }
                else {
                    this.world.screen.showMessage("\u4e0d\u80fd\u5b66\u4e60\u8fd9\u79cd\u6280\u80fd", null);
                    ++this.world.player.itemCounts[itemId];
                }
            }
            return true;
        }
        return true;
    }
}
