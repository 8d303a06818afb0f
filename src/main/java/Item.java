/*
 * Holds one inventory item whose properties are read from the shared itemData table at itemId*15,
 * and applies it to the hero's shared ActionData.stats array. equip branches on the item's slot
 * entry: slots 0 to 2 are consumed through useItem, while slots 3 to 6 first revert the item in
 * the matching GameScreen.equipSlots entry with applyItem and then add the new item's modifiers
 * with useItem. unequip reverts and empties a slot chosen by category, and pickUp adds to the bag
 * held by GameCanvas.instance. The calc helpers rebuild derived stats from base stats plus the
 * percentage bonuses of the other equipped items.
 */
import java.util.Vector;

public final class Item {
	/**
	 * Stays -1 unless the three-argument constructor sets it; nothing in this class reads it.
	 */
	public int rank = -1;
	public int itemId = -1;
	/**
	 * Stack size; useItem lowers it for consumables and pickUp raises it when a held item is
	 * picked up again.
	 */
	public int count;
	/**
	 * Cached from the template by loadTemplate and read only by equip to choose a branch.
	 */
	private short slot;

	/**
	 * Used by pickUp for a newly held item, so a new bag entry starts with a count of one.
	 */
	private Item(int itemId) {
		this.itemId = itemId;
		this.count = 1;
		this.loadTemplate();
	}

	/**
	 * Starts a stack of ten; the first argument is ignored.
	 */
	Item(int unused, int itemId) {
		this.count = 10;
		this.itemId = itemId;
		this.loadTemplate();
	}

	Item(int count, int itemId, int rank) {
		this.count = count;
		this.itemId = itemId;
		this.rank = rank;
		this.loadTemplate();
	}

	// each item template occupies 15 entries in itemData
	private void loadTemplate() {
		// Only the slot entry is cached, and every other property is read from itemData on each
		// getter call.
		int base = this.itemId * 15;
		this.slot = GameCanvas.instance.itemData[base + 4];
	}

	/**
	 * Sums the spell modifiers of equipped slots other than the one the category occupies
	 * (categories 1 to 3 use slots 2 and 3, 5 uses 0 and 3, 7 uses 0 and 2). An empty slot or a -1
	 * entry is skipped, and any other category gets no bonus.
	 */
	private static final int[] calcSpellStat(int[] stats, boolean flag, int category) {
		int bonus = 0;
		if (category == 1 || category == 2 || category == 3) {
			if (GameScreen.equipSlots[2] != null && GameScreen.equipSlots[2].getSpellMod() != -1) {
				bonus += GameScreen.equipSlots[2].getSpellMod();
			}

			if (GameScreen.equipSlots[3] != null && GameScreen.equipSlots[3].getSpellMod() != -1) {
				bonus += GameScreen.equipSlots[3].getSpellMod();
			}
		}

		if (category == 5) {
			if (GameScreen.equipSlots[0] != null && GameScreen.equipSlots[0].getSpellMod() != -1) {
				bonus += GameScreen.equipSlots[0].getSpellMod();
			}

			if (GameScreen.equipSlots[3] != null && GameScreen.equipSlots[3].getSpellMod() != -1) {
				bonus += GameScreen.equipSlots[3].getSpellMod();
			}
		}

		if (category == 7) {
			if (GameScreen.equipSlots[0] != null && GameScreen.equipSlots[0].getSpellMod() != -1) {
				bonus += GameScreen.equipSlots[0].getSpellMod();
			}

			if (GameScreen.equipSlots[2] != null && GameScreen.equipSlots[2].getSpellMod() != -1) {
				bonus += GameScreen.equipSlots[2].getSpellMod();
			}
		}

		// Spell damage is rebuilt from scratch as four times stats[2], then raised by bonus tenths
		// of a percent from the other equipped slots, e.g. stats[2]=5, bonus=10 gives 20 +
		// ceilDiv10(20) = 22.
		stats[7] = stats[2] << 2;
		stats[7] += ceilDiv10(stats[7] * bonus / 10);
		return stats;
	}

	/**
	 * For hero types 0 and 1, max energy is fixed at 100 and stats[11] is left as is. Otherwise it
	 * is rebuilt as stats[2]*7 + stats[0] + 10 and raised by the summed max energy percentages.
	 * When unequipping, only the other slots of categories 4, 5 and 7 count; otherwise slots 1 to
	 * 3 all count. Example: stats[2]=4, stats[0]=3 and bonus 10 give 41 + ceilDiv10(41) = 46, and
	 * stats[11] becomes 2.
	 */
	private static final int[] calcMaxEnergyStat(int[] stats, boolean unequipping, int category) {
		int bonus = 0;
		switch(ActionData.instance.heroType) {
		case 0:
		case 1:
			stats[10] = 100;
			break;
		default:
			if (unequipping) {
				if (category == 4) {
					if (GameScreen.equipSlots[2] != null && GameScreen.equipSlots[2].getMaxEnergyMod() != -1) {
						bonus += GameScreen.equipSlots[2].getMaxEnergyMod();
					}

					if (GameScreen.equipSlots[3] != null && GameScreen.equipSlots[3].getMaxEnergyMod() != -1) {
						bonus += GameScreen.equipSlots[3].getMaxEnergyMod();
					}
				}

				if (category == 5) {
					if (GameScreen.equipSlots[1] != null && GameScreen.equipSlots[1].getMaxEnergyMod() != -1) {
						bonus += GameScreen.equipSlots[1].getMaxEnergyMod();
					}

					if (GameScreen.equipSlots[3] != null && GameScreen.equipSlots[3].getMaxEnergyMod() != -1) {
						bonus += GameScreen.equipSlots[3].getMaxEnergyMod();
					}
				}

				if (category == 7) {
					if (GameScreen.equipSlots[2] != null && GameScreen.equipSlots[2].getMaxEnergyMod() != -1) {
						bonus += GameScreen.equipSlots[2].getMaxEnergyMod();
					}

					if (GameScreen.equipSlots[1] != null && GameScreen.equipSlots[1].getMaxEnergyMod() != -1) {
						bonus += GameScreen.equipSlots[1].getMaxEnergyMod();
					}
				}
			} else {
				if (GameScreen.equipSlots[1] != null && GameScreen.equipSlots[1].getMaxEnergyMod() != -1) {
					bonus += GameScreen.equipSlots[1].getMaxEnergyMod();
				}

				if (GameScreen.equipSlots[2] != null && GameScreen.equipSlots[2].getMaxEnergyMod() != -1) {
					bonus += GameScreen.equipSlots[2].getMaxEnergyMod();
				}

				if (GameScreen.equipSlots[3] != null && GameScreen.equipSlots[3].getMaxEnergyMod() != -1) {
					bonus += GameScreen.equipSlots[3].getMaxEnergyMod();
				}
			}

			stats[10] = stats[2] * 7 + stats[0] + 10;
			stats[10] += ceilDiv10(stats[10] * bonus / 10);
			stats[11] = stats[2] / 2;
		}

		return stats;
	}

	private static final int[] calcDefenceStat(int[] stats, int oldConstitution) {
		int diff;
		// The absolute difference between stats[6] and half the old constitution is kept on top of
		// the new half, so a defence bonus survives a constitution change.
		if ((diff = stats[6] - oldConstitution / 2) < 0) {
			diff = -diff;
		}

		// Example: stats[6]=12 with old constitution 10 gives diff 7, so a new constitution of 14
		// makes stats[6] 14 and stats[9] 7.
		stats[6] = stats[1] / 2 + diff;
		stats[9] = stats[1] / 2;
		return stats;
	}

	/**
	 * Max hp is rebuilt as twenty times constitution plus the hp percentages of the other equipped
	 * slots, using the same slot pairs as calcMaxEnergyStat. Example: constitution 14 and bonus 10
	 * give 280 + 28 = 308.
	 */
	private static final int[] calcMaxHpStat(int[] stats, boolean flag, int category) {
		int bonus = 0;
		if (category == 4) {
			if (GameScreen.equipSlots[2] != null && GameScreen.equipSlots[2].getHpMod() != -1) {
				bonus += GameScreen.equipSlots[2].getHpMod();
			}

			if (GameScreen.equipSlots[3] != null && GameScreen.equipSlots[3].getHpMod() != -1) {
				bonus += GameScreen.equipSlots[3].getHpMod();
			}
		}

		if (category == 5) {
			if (GameScreen.equipSlots[1] != null && GameScreen.equipSlots[1].getHpMod() != -1) {
				bonus += GameScreen.equipSlots[1].getHpMod();
			}

			if (GameScreen.equipSlots[3] != null && GameScreen.equipSlots[3].getHpMod() != -1) {
				bonus += GameScreen.equipSlots[3].getHpMod();
			}
		}

		if (category == 7) {
			if (GameScreen.equipSlots[2] != null && GameScreen.equipSlots[2].getHpMod() != -1) {
				bonus += GameScreen.equipSlots[2].getHpMod();
			}

			if (GameScreen.equipSlots[1] != null && GameScreen.equipSlots[1].getHpMod() != -1) {
				bonus += GameScreen.equipSlots[1].getHpMod();
			}
		}

		stats[3] = stats[1] * 20;
		stats[3] += ceilDiv10(stats[3] * bonus / 10);
		return stats;
	}

	/**
	 * Item does not override equals, so the check compares identity and refuses the very object
	 * already in the slot. Slots 0 to 2 return whether the stack ran out, and slots 3 to 6 always
	 * return false. Slot 3 applies only the primary modifiers (spirit, attack, spell, crit), slot
	 * 4 only the secondary ones (constitution, hp, defence, max energy), and slots 5 and 6 both.
	 * The previous item, possibly null, is reverted first so its percentages are divided out
	 * before new ones are added.
	 */
	public static final boolean equip(Item item, boolean flag) {
		ActionData data = ActionData.instance;
		Item previous = null;
		switch(item.slot) {
		case 0:
		case 1:
		case 2:
			return useItem(data, item, true, false, false);
		case 3:
			if (item.equals(previous = GameScreen.equipSlots[0])) {
				return false;
			}

			applyItem(previous, true, false);
			// In this branch the new modifiers are added while slot 0 still holds the old item;
			// the other branches store the item first.
			useItem(data, item, false, true, false);
			GameScreen.equipSlots[0] = item;
			break;
		case 4:
			if (item.equals(previous = GameScreen.equipSlots[1])) {
				return false;
			}

			applyItem(previous, false, true);
			GameScreen.equipSlots[1] = item;
			useItem(data, item, false, false, true);
			break;
		case 5:
			if (item.equals(previous = GameScreen.equipSlots[2])) {
				return false;
			}

			applyItem(previous, true, true);
			GameScreen.equipSlots[2] = item;
			useItem(data, item, false, true, true);
			break;
		case 6:
			if (item.equals(previous = GameScreen.equipSlots[3])) {
				return false;
			}

			applyItem(previous, true, true);
			GameScreen.equipSlots[3] = item;
			useItem(data, item, false, true, true);
		}

		return false;
	}

	/**
	 * Picks the slot by category (1 to 3 slot 0, 4 slot 1, 5 slot 2, 7 slot 3) rather than by the
	 * slot entry, and reverts with the same primary and secondary flags equip uses for that slot.
	 * Nothing changes unless that slot holds this exact object.
	 */
	public static final void unequip(Item item, boolean flag) {
		// Only items held in the bag are taken off; categories 0 and 6 are never worn and
		// are ignored.
		if (GameCanvas.instance.bag.contains(item) && item.getCategory() != 0 && item.getCategory() != 6) {
			switch(item.getCategory()) {
			case 1:
			case 2:
			case 3:
				if (GameScreen.equipSlots[0] != null && GameScreen.equipSlots[0].equals(item)) {
					applyItem(item, true, false);
					GameScreen.equipSlots[0] = null;
				}

				return;
			case 4:
				if (GameScreen.equipSlots[1] != null && GameScreen.equipSlots[1].equals(item)) {
					applyItem(item, false, true);
					GameScreen.equipSlots[1] = null;
				}

				return;
			case 5:
				if (GameScreen.equipSlots[2] != null && GameScreen.equipSlots[2].equals(item)) {
					applyItem(item, true, true);
					GameScreen.equipSlots[2] = null;
				}

				return;
			case 6:
			default:
				return;
			case 7:
				if (GameScreen.equipSlots[3] != null && GameScreen.equipSlots[3].equals(item)) {
					applyItem(item, true, true);
					GameScreen.equipSlots[3] = null;
				}

			}
		}
	}

	// reverts the stat bonuses of an item that is taken off
	private static final void applyItem(Item item, boolean primary, boolean secondary) {
		int oldConstitution = 0;
		if (item != null) {
			if (secondary) {
				if (item.getHpMod() != -1) {
					// stat*10000/(mod+100)/10 is stat*100/(mod+100) kept in tenths, then rounded
					// by roundDiv10. Example: hp 60 with mod 20 gives 600000/120/10 = 500, rounded
					// to 50, which undoes useItem's raise from 50 to 60.
					ActionData.stats[3] = ActionData.stats[3] * 10000 / (item.getHpMod() + 100) / 10;
					ActionData.stats[3] = roundDiv10(ActionData.stats[3]);
				}

				if (item.getDefenceMod() != -1) {
					ActionData.stats[6] -= item.getDefenceMod();
				}

				if (item.getConstitutionMod() != -1) {
					oldConstitution = ActionData.stats[1];
					ActionData.stats[1] -= item.getConstitutionMod();
					ActionData.stats = calcDefenceStat(ActionData.stats, oldConstitution);
					ActionData.stats = calcMaxHpStat(ActionData.stats, true, item.getCategory());
				}

				if (item.getMaxEnergyMod() != -1) {
					ActionData.stats[10] = ActionData.stats[10] * 10000 / (item.getMaxEnergyMod() + 100) / 10;
					ActionData.stats[10] = roundDiv10(ActionData.stats[10]);
				}

				// Max energy is recomputed from base stats and the remaining slots' bonuses
				// whenever the secondary part is reverted.
				ActionData.stats = calcMaxEnergyStat(ActionData.stats, true, item.getCategory());
			}

			if (primary) {
				if (item.getSpellMod() != -1) {
					ActionData.stats[7] = ActionData.stats[7] * 10000 / (item.getSpellMod() + 100) / 10;
					ActionData.stats[7] = roundDiv10(ActionData.stats[7]);
				}

				if (item.getSpiritMod() != -1) {
					ActionData.stats[2] -= item.getSpiritMod();
					ActionData.stats = calcSpellStat(ActionData.stats, true, item.getCategory());
					ActionData.stats = calcMaxEnergyStat(ActionData.stats, true, item.getCategory());
				}

				if (item.getAttackMod() != -1) {
					ActionData.stats[5] = ActionData.stats[5] * 10000 / (item.getAttackMod() + 100) / 10;
					ActionData.stats[5] = roundDiv10(ActionData.stats[5]);
				}

				if (item.getCritMod() != -1) {
					ActionData.stats[8] = ActionData.stats[8] * 10000 / (item.getCritMod() + 100) / 10;
					ActionData.stats[8] = roundDiv10(ActionData.stats[8]);
				}

				if (!secondary) {
					clampStats();
					return;
				}

			}
			// For a non-null item, clampStats runs once, either here or in the primary-only return
			// above, after every maximum has been lowered.
			clampStats();
		}
	}

	/**
	 * Caps the current hero's life at max hp (stats[3]) and energy at max energy (stats[10]) once
	 * the maxima shrink; lower values are left alone.
	 */
	private static final void clampStats() {
		if (ActionData.life[ActionData.instance.heroType] > ActionData.stats[3]) {
			ActionData.life[ActionData.instance.heroType] = ActionData.stats[3];
		}

		if (ActionData.instance.energy[ActionData.instance.heroType] > ActionData.stats[10]) {
			ActionData.instance.energy[ActionData.instance.heroType] = ActionData.stats[10];
		}
	}

	// returns true when a consumed item has run out
	private static final boolean useItem(ActionData data, Item item, boolean consume, boolean primary, boolean secondary) {
		int value = 0;
		if (consume) {
			if (item.getHealPercent() != -1) {
				// A consumable heals its heal percentage of max hp, capped at max hp.
				ActionData.life[ActionData.instance.heroType] += ActionData.stats[3] * item.getHealPercent() / 100;
				if (ActionData.life[ActionData.instance.heroType] > ActionData.stats[3]) {
					ActionData.life[ActionData.instance.heroType] = ActionData.stats[3];
				}
			}

			if (item.getEnergyGain() != -1) {
				data.changeEnergy(item.getEnergyGain());
			}

			// Each use lowers the count by one, and true at zero or below lets equip report that
			// the stack is used up.
			--item.count;
			if (item.count <= 0) {
				return true;
			}
		} else {
			if (primary) {
				if (item.getSpiritMod() != -1) {
					ActionData.stats[2] += item.getSpiritMod();
					ActionData.stats = calcSpellStat(ActionData.stats, true, item.getCategory());
					ActionData.stats = calcMaxEnergyStat(ActionData.stats, false, item.getCategory());
				}

				if (item.getAttackMod() != -1) {
					// A percentage modifier adds ceilDiv10(stat*mod/10), which is mod percent
					// rounded up. Example: attack 50 with mod 20 gives 100, so 10 is added for 60.
					value = ActionData.stats[5] * item.getAttackMod() / 10;
					ActionData.stats[5] += ceilDiv10(value);
				}

				if (item.getSpellMod() != -1) {
					value = ActionData.stats[7] * item.getSpellMod() / 10;
					ActionData.stats[7] += ceilDiv10(value);
				}

				if (item.getCritMod() != -1) {
					value = ActionData.stats[8] * item.getCritMod() / 10;
					ActionData.stats[8] += ceilDiv10(value);
				}

				// Items with only a primary part stop here and skip the constitution, hp, defence
				// and energy updates.
				if (!secondary) {
					return false;
				}
			}

			// Constitution is applied before the hp percentage, so the hp modifier scales the
			// rebuilt max hp.
			if (item.getConstitutionMod() != -1) {
				value = ActionData.stats[1];
				ActionData.stats[1] += item.getConstitutionMod();
				ActionData.stats = calcDefenceStat(ActionData.stats, value);
				ActionData.stats = calcMaxHpStat(ActionData.stats, true, item.getCategory());
			}

			if (item.getHpMod() != -1) {
				value = ActionData.stats[3] * item.getHpMod() / 10;
				ActionData.stats[3] += ceilDiv10(value);
			}

			if (item.getDefenceMod() != -1) {
				ActionData.stats[6] += item.getDefenceMod();
			}

			if (item.getMaxEnergyMod() != -1) {
				value = ActionData.stats[10] * item.getMaxEnergyMod() / 10;
				ActionData.stats[10] += ceilDiv10(value);
			}

			ActionData.stats = calcMaxEnergyStat(ActionData.stats, false, item.getCategory());
		}

		return false;
	}

	/**
	 * Divides by ten, rounding up for non-negative input: 23 gives 3 and 20 gives 2.
	 */
	private static final int ceilDiv10(int value) {
		int result;
		if (value % 10 == 0) {
			result = value / 10;
		} else {
			result = value / 10 + 1;
		}

		return result;
	}

	/**
	 * Divides by ten, rounding halves up for non-negative input: 44 gives 4 and 45 gives 5.
	 */
	private static final int roundDiv10(int value) {
		int result;
		if (value % 10 < 5) {
			result = value / 10;
		} else {
			result = value / 10 + 1;
		}

		return result;
	}

	/**
	 * Returns false only when the bag is full. Each outcome appends the item's name, taken from
	 * the even entry of itemTexts, to any pending message text.
	 */
	public static final boolean pickUp(int itemId) {
		Vector items;
		int size;
		Item item;
		size = (items = GameCanvas.instance.bag).size();
		for(int i = 0; i < size; ++i) {
			// Picking up an item already held only raises its count, even with a full bag.
			if ((item = (Item)items.elementAt(i)).itemId == itemId) {
				++item.count;
				GameCanvas.messageText = String.valueOf(GameCanvas.messageText) + "拾取 " + GameCanvas.itemTexts[itemId << 1];
				return true;
			}
		}

		// The bag holds at most 15 distinct entries; a new item with 15 or more already held fails
		// with a message.
		if (size > 14) {
			GameCanvas.messageText = String.valueOf(GameCanvas.messageText) + "拾取 " + GameCanvas.itemTexts[itemId << 1] + "失败，背包已满.";
			return false;
		} else {
			GameCanvas.messageText = String.valueOf(GameCanvas.messageText) + "拾取 " + GameCanvas.itemTexts[itemId << 1];
			// Item id 3 reports success with a message but is not added to the bag.
			if (itemId == 3) {
				return true;
			} else {
				items.addElement(new Item(itemId));
				return true;
			}
		}
	}

	/**
	 * Names and descriptions are interleaved in itemTexts, with the name at 2*itemId and the
	 * description at 2*itemId+1.
	 */
	public final String getName() {
		return GameCanvas.itemTexts[this.itemId << 1];
	}

	public final String getDescription() {
		return GameCanvas.itemTexts[(this.itemId << 1) + 1];
	}

	private int getCategory() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 3];
	}

	/**
	 * Template entries 5 to 14 hold effects, and -1 means the item lacks that effect, which every
	 * caller checks before use.
	 */
	private int getHealPercent() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 5];
	}

	private int getEnergyGain() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 6];
	}

	private int getAttackMod() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 7];
	}

	private int getSpellMod() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 8];
	}

	private int getCritMod() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 9];
	}

	private int getSpiritMod() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 10];
	}

	private int getHpMod() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 11];
	}

	private int getDefenceMod() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 12];
	}

	private int getConstitutionMod() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 13];
	}

	private int getMaxEnergyMod() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 14];
	}

	public final int getIconIndex() {
		return GameCanvas.instance.itemData[this.itemId * 15 + 1];
	}
}
