/*
 * Answers questions about items by id for a GameScreen. An id maps to a group, id / Item.slotSize,
 * which indexes the shared static Item.slots table; that group's per-id info supplies stats,
 * level, weight, craft limits, crafting costs, effect and text. Items nested in an Item's items
 * vector add their stat bonuses, can replace its effect and lengthen its title. describeItem turns
 * this into text where & ends a line. getBaseValue falls back to getPowerRating, which reads
 * bonuses, craft limit and effect. useItem applies a consumable to a Combatant and queues one
 * message on the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemDescriber {
	GameScreen gameScreen;
	
	public ItemDescriber(GameScreen gameScreen) {
		this.gameScreen = gameScreen;
	}

	boolean canUseItem(int id) {
		int groupIndex = getGroupIndex(id);
		
		return Item.slots[groupIndex].getInfo(id).usable;
	}
	
	boolean isCrafted(int id) {
		int groupIndex = getGroupIndex(id);
		
		return Item.slots[groupIndex].crafted;
	}
	
	boolean isHidden(int id) {
		int groupIndex = getGroupIndex(id);
		
		return Item.slots[groupIndex].hidden;
	}
	
	/**
	 * Each group covers Item.slotSize consecutive ids; with a slotSize of 10, for example, id 23
	 * falls in group 2.
	 */
	int getGroupIndex(int id) {
		return id / Item.slotSize;
	}

	/**
	 * The base array is copied first, so adding the nested bonuses index by index leaves the
	 * shared table entry unchanged.
	 */
	int[] getStatBonuses(Item extraItem, int id) {
		int groupIndex = getGroupIndex(id);

		int[] accStats = null;

		// Copy out our base stats
		accStats = new int[Item.slots[groupIndex].getInfo(id).statBonuses.length];
		
		for (int i = 0; i < accStats.length; i++) {
			accStats[i] = Item.slots[groupIndex].getInfo(id).statBonuses[i];
		}

		if (extraItem != null) {
			for (int i = 0, maxi = extraItem.items.size(); i < maxi;i++) {
				// accumulate all the nested stat bonuses:
				Item nested = (Item) extraItem.items.elementAt(i);
				int[] moreStats = Item.getStatBonuses(nested, nested.itemId, gameScreen);
				for (int x = 0; x < moreStats.length; x++) {
					accStats[x] += moreStats[x];
				}
			}
		}

		return accStats;
	}

	int getRequiredLevel(int id) {
		int groupIndex = getGroupIndex(id);

		return Item.slots[groupIndex].getInfo(id).requiredLevel;
	}

	/**
	 * Maps indices 0 to 6, the positions in the bonus arrays, to display names; any other index
	 * gives an empty string.
	 */
	String getStatName(int index) {
		String abilityName = "";
		switch(index) {
		case 0:
		{
			abilityName = "体力";
			break;	
		}
		case 1:
		{
			abilityName = "内力";
			break;	
		}

		case 2:
		{
			abilityName = "武力";
			break;	
		}

		case 3:
		{
			abilityName = "智力";
			break;	
		}

		case 4:
		{
			abilityName = "防御";
			break;	
		}

		case 5:
		{
			abilityName = "敏捷";
			break;	
		}

		case 6:
		{
			abilityName = "爆击";
			break;	
		}
		}

		return abilityName;
	}

	/**
	 * Unlike the other lookups here, the group comes from Item.findSlot rather than id /
	 * Item.slotSize.
	 */
	int getMaxCraftCount(int id) {
		int groupIndex = Item.findSlot(id, gameScreen);
		return Item.slots[groupIndex].getInfo(id).craftLimit;
	}

	/**
	 * Crafted-group or usable items get a header line, an optional effect line, each nonzero stat
	 * as #name/$+n/ or #name/$-n/, then the description; other items get only the effect line and
	 * description. The header picks, in order: usable, not craftable (limit 0), crafts done versus
	 * left for a held item, or the limit alone. Example: a held item with limit 3 and one nested
	 * item reports 1 done and 2 left.
	 */
	String describeItem(Item item, int id) {
		int bonusCount = 0;
		String result = "";

		int groupIndex = getGroupIndex(id);
		ItemInfo info = Item.slots[groupIndex].getInfo(id);

		Effect extraEffect = Item.getEffect(item, id, gameScreen);		
		
		if (Item.slots[groupIndex].crafted || info.usable) {
			int[] v = getStatBonuses(item, id);
			if (info.usable) {
				result += "锻造后能增加装备如下属性：&";				
			}
			else if (getMaxCraftCount(id) == 0) {
				result += "不可锻造&";				
			}
			else if (item != null) {
				int craftedCount = item.items.size();
				result += "已经锻造过#" + craftedCount + "/次，还能锻造#" + 
				(getMaxCraftCount(id) - craftedCount) + "/次&";				
			}
			else {
				result += "此装备能锻造#" + getMaxCraftCount(id) + "/次&";				
			}
			
			if (extraEffect != null) {
				result += Effect.describe(extraEffect) + "&";
			}

			// two stat entries per line
			if (v[0] != 0) {
				// An odd count appends a space and an even count appends &, so three nonzero stats
				// print as first, space, second, line end, third, space.
				bonusCount++;
				result += "#" + getStatName(0) + "/$" + 
				(v[0] > 0 ? "+" : "-") + 
				(Math.abs(v[0])) + "/";
				if (bonusCount % 2 == 0) {
					result += "&";
				} else {
					result += " ";
				}

			}

			if (v[1] != 0) {
				bonusCount++;
				result += "#" + getStatName(1) + "/$" + 
				(v[1] > 0 ? "+" : "-") + 
				(Math.abs(v[1])) + "/";

				if (bonusCount % 2 == 0) {
					result += "&";
				} else {
					result += " ";
				}
			}

			if (v[2] != 0) {
				bonusCount++;
				result += "#" + getStatName(2) + "/$" + 
				(v[2] > 0 ? "+" : "-") + 
				(Math.abs(v[2])) + "/";

				if (bonusCount % 2 == 0) {
					result += "&";
				} else {
					result += " ";
				}
			}

			// Stats are printed in the order 0, 1, 2, 4, 5, 3, 6, the same order getPowerRating
			// adds them.
			if (v[4] != 0) {
				bonusCount++;
				result += "#" + getStatName(4) + "/$" + 
				(v[4] > 0 ? "+" : "-") + 
				(Math.abs(v[4])) + "/";

				if (bonusCount % 2 == 0) {
					result += "&";
				} else {
					result += " ";
				}
			}

			if (v[5] != 0) {
				bonusCount++;
				result += "#" + getStatName(5) + "/$" + 
				(v[5] > 0 ? "+" : "-") + 
				(Math.abs(v[5])) + "/";

				if (bonusCount % 2 == 0) {
					result += "&";
				} else {
					result += " ";
				}
			}

			if (v[3] != 0) {
				bonusCount++;
				result += "#" + getStatName(3) + "/$" + 
				(v[3] > 0 ? "+" : "-") + 
				(Math.abs(v[3])) + "/";

				if (bonusCount % 2 == 0) {
					result += "&";
				} else {
					result += " ";
				}
			}

			if (v[6] != 0) {
				bonusCount++;
				result += "#" + getStatName(6) + "/$" + 
				(v[6] > 0 ? "+" : "-") + 
				(Math.abs(v[6])) + "/";

				if (bonusCount % 2 == 0) {
					result += "&";
				} else {
					result += " ";
				}
			}

			if (bonusCount % 2 == 0) {
				result += "&" + getDescription(id);
			} else {
				result += "&" + getDescription(id);
			}

			v = null;
		}
		else {
			if (extraEffect != null) {
				result += Effect.describe(extraEffect) + "&";
			}
			result += getDescription(id);
		}

		// An item outside the crafted/usable branch with no effect and an empty description would
		// have empty text, so its name is shown instead.
		if (result == null || result.equals("")) {
			result = Item.getName(item, id, gameScreen);
		}

		return result;
	}

	/**
	 * Splits the spread of base values into 5 equal bands and returns the stats whose value falls
	 * in the given band. Example: values 100 to 600 give bands 100 wide, and band 1 covers 200 to
	 * 300. Both ends are inclusive, so a value on a boundary lands in two bands. A spread under 5
	 * makes bandWidth zero, and every band becomes just minVal.
	 */
	int[] getBucketedStats(int id, int bucket) {
		int[] ids = null;

		ids = Item.getBaseStats(id);
		// With an empty id list these starting values remain, the spread is negative and the
		// result is empty.
		int minVal = 9999;
		int maxVal = 0;

		for (int r = 0; r < ids.length; r++) {
			int value = getBaseValue(ids[r]);
			if (value < minVal) {
				minVal = value;
			}
			if (value >= maxVal) {
				maxVal = value;
			}
		}

		int spread = maxVal - minVal;
		int bucketGroups = 5;
		int bandWidth = spread / bucketGroups;

		int lowerBound = minVal + bucket * bandWidth;
		int upperBound = minVal + (bucket + 1) * bandWidth;
		Vector matches = new Vector();


		for (int r = 0; r < ids.length; r++) {
			int value = getBaseValue(ids[r]);

			if (value >= lowerBound && value <= upperBound) {
				// Matches are kept as strings in the Vector and parsed back into ints when the
				// result array is built.
				matches.addElement("" + ids[r]);
			}
		}

		int[] result = new int[matches.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt((String) matches.elementAt(i));
		}
		matches.removeAllElements();
		matches = null;
		return result;
	}	

	/**
	 * Id 11 returns all its base stats unfiltered; every other id is narrowed to the requested
	 * band.
	 */
	int[] getStatsForSlot(int id, int bucket) {
		int[] result = null;
		switch(id) {
		case 11:
		{
			result = Item.getBaseStats(id);
			break;
		}

		default:
		{
			result = getBucketedStats(id, bucket);
			break;	
		}
		}		
		return result;
	}

	/**
	 * Fixed price table: ids 0 to 3 and 4 to 7 each run 200, 400, 700, 1000; 8 to 10 and 16 to 17
	 * cost 1000; 11 costs 1300; 12 costs 1200; 13 to 15 cost 1500; 18 to 22 cost 800; any other id
	 * gives 0.
	 */
	int getCost(int id) {
		int result = 0;

		switch(id) {
		case 0:
		{
			result = 200;
			break;	
		}

		case 1:
		{
			result = 400;
			break;	
		}

		case 2:
		{
			result = 700;
			break;	
		}

		case 3:
		{
			result = 1000;
			break;	
		}

		case 4:
		{
			result = 200;
			break;	
		}

		case 5:
		{
			result = 400;
			break;	
		}

		case 6: 
		{
			result = 700;
			break;	
		}

		case 7: 
		{
			result = 1000;
			break;	
		}

		case 8:
		{
			result = 1000;
			break;	
		}

		case 9:
		{
			result = 1000;
			break;	
		}


		case 10:
		{
			result = 1000;
			break;	
		}


		case 11:
		{
			result = 1300;
			break;	
		}


		case 12:
		{
			result = 1200;
			break;	
		}		

		case 13:
		{
			result = 1500;
			break;	
		}

		case 14:
		{
			result = 1500;
			break;	
		}

		case 15:
		{
			result = 1500;
			break;	
		}

		case 16:
		{
			result = 1000;
			break;	
		}

		case 17:
		{
			result = 1000;
			break;	
		}

		case 19: 
		case 22: case 18:
		case 20:
		case 21:
		{
			result = 800;
			break;	
		}			
		}		

		return result;
	}

	String getDescription(int id) {
		String name = "";

		int groupIndex = getGroupIndex(id);

		name = Item.slots[groupIndex].getInfo(id).description;

		return name;
	}

	int getWeight(int id) {
		int groupIndex = getGroupIndex(id);
		int weight = 1;
		weight = Item.slots[groupIndex].getInfo(id).weight;
		return weight;
	}

	/**
	 * A cached slot icon is returned as is; otherwise the slot's imagePath is loaded and stored on
	 * the slot so later calls skip loading. Groups with no path use gameScreen.weaponIconImage
	 * loaded from Item.defaultImagePath.
	 */
	Image getIcon(int id) {
		Image theImage = null;
		int groupIndex = getGroupIndex(id);
		theImage = Item.slots[groupIndex].icon ;
		String imagePath = Item.slots[groupIndex].imagePath;

		if (theImage != null) {
			return theImage;
		}
		else {
			if (imagePath != null && !imagePath.equals("")) {
				Item.slots[groupIndex].icon = DrawUtil.loadImage(Item.slots[groupIndex].icon, imagePath);
				return Item.slots[groupIndex].icon ;					
			}
			gameScreen.weaponIconImage = DrawUtil.loadImage(gameScreen.weaponIconImage, Item.defaultImagePath);
			return gameScreen.weaponIconImage;
		}
	}

	void useItemNoop(Item item, GameScreen gs) {
		// noop
	}

	/**
	 * Chooses the action by item.itemId and acts on attacker; ids outside 0 to 14 leave str empty,
	 * so no message is queued.
	 */
	void useItem(Item item, GameScreen gs, Combatant attacker) {
		String str = "";

		switch(item.itemId) {
		case 0:
		{
			Combatant combatant = attacker;
			// Integer math runs left to right: maxHp 255 gives 25 * 20 / 10 = 50 rather than 51.
			// The result is then clamped to maxHp.
			combatant.hp += combatant.maxHp / 10 * 20 / 10;
			if (combatant.hp > combatant.maxHp) {
				combatant.hp = combatant.maxHp;
			}
			Combatant actor = attacker;
			str += gs.describeActor(actor, true) + "体力恢复了20%";
			break;
		}
		case 1:
		{
			Combatant combatant = attacker;
			combatant.hp += combatant.maxHp / 10 * 50 / 10;
			if (combatant.hp > combatant.maxHp) {
				combatant.hp = combatant.maxHp;
			}

			Combatant actor = attacker;
			str += gs.describeActor(actor, true) + "体力恢复了50%";
			break;
		}
		case 2:
		{
			Combatant actor = attacker;
			actor.hp += actor.maxHp / 10 * 70 / 10;
			if (actor.hp > actor.maxHp) {
				actor.hp = actor.maxHp;
			}
			actor = attacker;
			str += gs.describeActor(actor, true) + "体力恢复了70%";
			break;
		}
		case 3:
		{
			Combatant actor = attacker;
			actor.hp = actor.maxHp;
			actor = attacker;		
			str += gs.describeActor(actor, true) + "体力全部恢复了";
			break;
		}



		case 4:
		{
			Combatant actor = attacker;

			// Mana uses the same percent-and-clamp scheme as the hp cases above.
			actor.mp += actor.maxMp / 10 * 20 / 10;
			if (actor.mp > actor.maxMp) {
				actor.mp = actor.maxMp;
			}
			actor = attacker;
			str += gs.describeActor(actor, true) + "力气恢复20%";
			break;
		}
		case 5:
		{
			Combatant actor = attacker;

			actor.mp += actor.maxMp / 10 * 50 / 10;
			if (actor.mp > actor.maxMp) {
				actor.mp = actor.maxMp;
			}
			actor = attacker;
			str += gs.describeActor(actor, true) + "力气恢复50%";
			break;
		}
		case 6:
		{
			attacker.mp += attacker.maxMp / 10 * 70 / 10;
			if (attacker.mp > attacker.maxMp) {
				attacker.mp = attacker.maxMp;
			}
			Combatant actor = attacker;
			str += gs.describeActor(actor, true) + "力气恢复70%";
			break;
		}
		case 7:
		{
			Combatant combatant = attacker;
			combatant.mp = combatant.maxMp;
			Combatant actor = attacker;
			str += gs.describeActor(actor, true) + "力气全部恢复";
			break;
		}




		case 8:
		{

			Combatant combatant = attacker;
			// Revives at 70% of maxHp with the same integer math and clears both the item effect
			// and the status effect.
			combatant.alive = true;
			combatant.hp = combatant.maxHp / 10 * 70 / 10;
			combatant.itemEffect = null;
			combatant.statusEffect = null;
			Combatant actor = attacker;
			str += gs.describeActor(actor, true) + "已经复活";
			break;
		}

		case 9:
		{
			// Ids 9 and 10 change nothing and only report that they cannot be used directly.
			str = "钥匙无法直接使用";
			break;
		}

		case 10:
		{
			str = "游戏牌子无法直接使用";
			break;
		}

		case 11:
		{
			Combatant combatant = attacker;

			// Medal ids raise base fields permanently. Id 11 adds 10 to seven fields, including
			// maxHpBase and baseMaxMp. Ids 12 to 14 add 25, 55 or 100 to five fields only.
			combatant.baseDefense = combatant.baseDefense + 10;
			combatant.maxHpBase = combatant.maxHpBase + 10;
			combatant.baseSpeed = combatant.baseSpeed + 10;
			combatant.baseMaxMp = combatant.baseMaxMp + 10;
			combatant.baseAttack = combatant.baseAttack + 10;
			combatant.baseAccuracy = combatant.baseAccuracy + 10;
			combatant.baseEvasion = combatant.baseEvasion + 10;

			str = "已使用抗日三级勋章";

			// Runs after every base field has changed, so the recomputed stats include all the
			// increases.
			Combatant.refreshStats(attacker);	

			break;
		}

		case 12:
		{
			Combatant combatant = attacker;

			combatant.baseDefense = combatant.baseDefense + 25;
			combatant.baseSpeed = combatant.baseSpeed + 25;
			combatant.baseAttack = combatant.baseAttack + 25;
			combatant.baseAccuracy = combatant.baseAccuracy + 25;
			combatant.baseEvasion = combatant.baseEvasion + 25;

			str = "已使用抗日二级勋章";
			Combatant.refreshStats(attacker);
			break;
		}

		case 13:
		{
			Combatant combatant = attacker;

			combatant.baseDefense = combatant.baseDefense + 55;
			combatant.baseSpeed = combatant.baseSpeed + 55;
			combatant.baseAttack = combatant.baseAttack + 55;
			combatant.baseAccuracy = combatant.baseAccuracy + 55;
			combatant.baseEvasion = combatant.baseEvasion + 55;

			str = "已使用抗日一级勋章";
			Combatant.refreshStats(attacker);

			break;
		}

		case 14:
		{
			Combatant combatant = attacker;

			combatant.baseDefense = combatant.baseDefense + 100;
			combatant.baseSpeed = combatant.baseSpeed + 100;
			combatant.baseAttack = combatant.baseAttack + 100;
			combatant.baseAccuracy = combatant.baseAccuracy + 100;
			combatant.baseEvasion = combatant.baseEvasion + 100;

			str = "已使用抗日特级勋章";
			Combatant.refreshStats(attacker);

			break;
		}
		}



		// Only a non-empty message is queued, which filters out ids with no case.
		if (!str.equals("")) {
			gs.queueMessage(str);
		}
	}

	String getLocalizedName(int id) {
		String result = null;
		int groupIndex = getGroupIndex(id);
		// Reduces the id to its offset within its group; with slotSize 10, id 23 becomes 3 before
		// the label lookup.
		id -= groupIndex * Item.slotSize;
		result = TextTable.getLabel(id, gameScreen);
		return result;
	}
	
	/**
	 * Returns three entries in fixed order: stone, gold, then item.
	 */
	int[] getCraftingCosts(int id) {
		int groupIndex = getGroupIndex(id);
		int[] data = new int[3];

		data[0] = Item.slots[groupIndex].getInfo(id).craftStone;
		data[1] = Item.slots[groupIndex].getInfo(id).craftGold;
		data[2] = Item.slots[groupIndex].getInfo(id).craftItem;

		return data;
	}

	/**
	 * Only the last nested item's effect is kept. If that effect is null, or there are no nested
	 * items, the id's template is copied instead, and a missing template gives null.
	 */
	Effect getCraftingRecipe(Item extraItem, int id) {
		Effect effect = null;

		if (extraItem != null && extraItem.items.size() > 0) {
			for (int i = 0, maxi = extraItem.items.size(); i < maxi; i++) {
				// the last nested item's effect wins
				Item nested = (Item) extraItem.items.elementAt(i);
				effect = Item.getEffect(nested, nested.itemId, gameScreen);
			}

			if (effect != null) {
				return effect;
			}
		}

		int groupIndex = getGroupIndex(id);
		Effect template = Item.slots[groupIndex].getInfo(id).effect;
		if (template == null) {
			return null;
		}
		// return a copy of the template effect
		effect = new Effect();
		effect.value = template.value;
		effect.kind = template.kind;
		effect.target = template.target;
		effect.flag = template.flag;

		return effect;
	}

	String getTitle(Item extraItem, int id) {
		String name = "";

		int groupIndex = getGroupIndex(id);

		name = Item.slots[groupIndex].getInfo(id).title;

		if (extraItem != null && extraItem.items.size() > 0) {
			// Appends +n for n nested items; a base title with two nested items ends in +2.
			name += "+".concat(String.valueOf(extraItem.items.size()));
		}

		return name;
	}

	int getItemCount(int id) {
		// Indexes Item.slots by the argument itself, not by id / Item.slotSize as the other
		// lookups do.
		return Item.slots[id].baseValue;
	}

	int getTotalStatValue(Item extraItem, int id) {
		int statValue = 1;

		int[] stats = getStatBonuses(extraItem, id);

		// Stat 0 counts one tenth and the rest count in full before scaling. Bonuses {50, 3, 4, 0,
		// 0, 0, 0} give 5 + 3 + 4 = 12, then times Item.statScale.
		statValue = stats[0] / 10;

		for (int i = 0; i < stats.length; i++) {
			if (i != 0) {
				statValue += stats[i];
			}
		}

		statValue *= Item.statScale;

		return statValue;
	}

	int getPowerRating(int id) {
		int numRatedStats = 7;

		int powerRating = 0;
		int[] stats = getStatBonuses(null, id);

		// the first two stats count a fifth, the rest in full

		powerRating += ((stats[0] * Item.statScale) / (numRatedStats - 2));
		powerRating += ((stats[1] * Item.statScale) / (numRatedStats - 2));
		powerRating += (stats[2] * Item.statScale);
		powerRating += (stats[4] * Item.statScale);
		powerRating += (stats[5] * Item.statScale);
		powerRating += (stats[3] * Item.statScale);
		powerRating += (stats[6] * Item.statScale);
		// Each allowed craft adds 2 and an effect adds 40, all scaled. With stats {10, 5, 3, 0, 0,
		// 0, 0}, limit 1, no effect and statScale 1: 10/5 + 5/5 + 3 + 2 = 8. Scaling happens
		// before the division by 5.
		powerRating += (getMaxCraftCount(id) * 2) * Item.statScale;

		// extra powerRating if the item carries an effect
		if (getCraftingRecipe(null, id) != null) {
			powerRating += 40 * Item.statScale;
		}
		
		return powerRating;
	}

	/**
	 * Uses the table's baseValue when it is nonzero. A zero falls back to getPowerRating for
	 * crafted groups, and outside them only for usable items; otherwise it stays 0.
	 * getBucketedStats ranks ids by this value.
	 */
	int getBaseValue(int id) {
		int groupIndex = getGroupIndex(id);
		int val = 100;
		if (Item.slots[groupIndex].crafted) {
			val = Item.slots[groupIndex].getInfo(id).baseValue;
			if (val == 0) {
				val = this.getPowerRating(id);
			}
		}
		else {
			val = Item.slots[groupIndex].getInfo(id).baseValue;
			if (val == 0) {
				if (Item.slots[groupIndex].getInfo(id).usable) {
					val = this.getPowerRating(id);
				}
			}
		}

		return val;
	}

}
