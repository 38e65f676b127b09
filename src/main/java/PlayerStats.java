/*
 * An item record with a type, level, four stat values, seven flags and a count. It can be rolled
 * at random for a tier, priced, painted through DialogueView and saved as a short string. roll
 * picks the type from chances, the level from levelWeights and each flag from thresholds, then
 * sums flagBonus rows into the stat values. calculateValue works out the price from the flags and
 * level, not from the stored values. random, renderer and scratch are static and shared by every
 * instance, and each constructor call replaces random.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PlayerStats {
	public boolean flags[] = new boolean[7];
	public int valueH;
	public int valueF;
	public int valueE;
	public int valueG;
	public int type;
	public int level;
	public int count;
	/**
	 * Index 0 stays 0, so a zero bonus adds or removes nothing in calculateValue.
	 */
	private static int powers[];
	public int armorBonusByLevel[] = {1,2,3,4};
	static{
		powers = new int[16];
		powers[1] = 3;
		powers[2] = 6;
		powers[3] = 12;
		powers[4] = 24;
		powers[5] = 50;
		powers[6] = 100;
		powers[7] = 200;
		powers[8] = 400;
		powers[9] = 800;
		powers[10] = 1600;
		powers[11] = 4000;
		powers[12] = 8000;
		powers[13] = 16000;
		powers[14] = 32000;
		powers[15] = 64000;
	}
	/**
	 * One row per flag; roll adds the columns to the first bonus, valueH and valueG, and
	 * calculateValue adds them to its first, second and third bonuses.
	 */
	public int flagBonus[][] = {
			{-1,0,0},
			{-1,1,0},
			{1,0,4},
			{6,-2,0},
			{3,1,0},
			{5,-1,-4},
			{0,2,6}
		};
	private static int baseValues[] = {0, 50, 200, 800};
	/**
	 * One row per tier and one column per type; each row sums to 100, so a roll of 0..99 always
	 * picks a type.
	 */
	private int[][] chances = {
			{5, 5, 5, 45, 40},
			{5, 20, 15, 40, 20},
			{5, 20, 15, 35, 25},
			{8, 16, 16, 30, 30},
			{0, 100, 0, 0, 0}};
	/**
	 * Percent chance for each level from 1 up; the levels are tried in order and the last one that
	 * passes wins, so column 0 is not read.
	 */
	private int[][] levelWeights = {
			{100, 0, 0, 0},
			{100, 20, 3, 1},
			{100, 30, 30, 10},
			{100, 50, 50, 50},
			{0, 0, 0, 100}};
	/**
	 * Percent chance of each flag per tier; the row length also sets how many flags are rolled and
	 * summed.
	 */
	public int[][] thresholds = {
			{50, 3, 0, 0, 0, 0, 0},
			{5, 25, 5, 3, 1, 3, 0},
			{0, 10, 8, 6, 7, 5, 0},
			{0, 7, 9, 20, 20, 20, 0},
			{0, 0, 0, 0, 0, 0, 100}};
	public int[] weaponBonusByLevel = {1, 2, 3, 4};
	public static DialogueView renderer = null;
	public static Random random = null;
	public static PlayerStats scratch =
		new PlayerStats(PlayerStats.random);
	public PlayerStats(Random r){
		count = 0;
		type = 0;
		valueF = 0;
		valueE = 0;
		valueH = 0;
		valueG = 0;
		level = 0;
		random = r;
		type = 0;
	}
	// Swaps the contents of the two objects
	public static void swap (
			PlayerStats p1, PlayerStats p2){
		// scratch is overwritten. Neither argument may be scratch itself, or the swap is lost.
		scratch.copyFrom(p1);
		p1.copyFrom(p2);
		p2.copyFrom(scratch);
	}
	/**
	 * A threshold of 0 never passes and a threshold of 100 always does.
	 */
	private boolean rollChance(int stat, int tier){
		if(thresholds[tier][stat] > randomPercent())
			return true;
		else
			return false;
	}
	private static int randomPercent(){
		// The remainder lies in -99..99, so the result is 0..99.
		return Math.abs(random.nextInt() % 100);
	}
	public final String encode(){
		String s = "";
		// Adding 65 turns type and level 0 into 'A', and stat values are offset by 74, so 0
		// becomes 'J'. The string is 13 characters long and does not hold count.
		s = s + (char)(65 + type);
		s = s + (char)(65 + level);
		s = s + (char)(74 + valueE);
		s = s + (char)(74 + valueF);
		s = s + (char)(74 + valueG);
		s = s + (char)(74 + valueH);
		for(int i = 0; i < flags.length; i++){
			if(flags[i])
				s += "T";
			else
				s += "F";
		}
		return s;
	}
	public final int calculateValue(boolean selling){
		// Type 0 is worth nothing and type 4 always 1, with no markup applied.
		if(type == 0)
			return 0;
		if(type == 4)
			return 1;
		int value = baseValues[level];
		int attackBonus = 0;
		int defenseBonus = 0;
		int secondBonus = 0;
		int thirdBonus = 0;
		int firstBonus = 0;
		for(int i = 0; i < thresholds[0].length; i++){
			if(flags[i]){
				firstBonus += flagBonus[i][0];
				secondBonus += flagBonus[i][1];
				thirdBonus += flagBonus[i][2];
			}
		}
		if(type == 1){
			attackBonus = firstBonus;
		}
		if(type == 2)
			defenseBonus = firstBonus;
		// Every powers index must stay within 0..15, and powers[0] is 0. A positive secondBonus is
		// doubled, so it can be at most 7.
		if(defenseBonus > 0)
			value += 20 * powers[defenseBonus];
		else
			value -= 8 * powers[-defenseBonus];
		if(attackBonus > 0)
			value += 20 * powers[attackBonus];
		else
			value -= 8 * powers[-attackBonus];
		if(secondBonus > 0)
			value += 30 * powers[secondBonus * 2];
		else
			value -= 10 * powers[-secondBonus];
		if(thirdBonus > 0)
			value += 8 * powers[thirdBonus];
		else
			value -= 2 * powers[-thirdBonus];
		if(value <= 0)
			value = 2;
		if(value < 5 && !selling)
			value = 5;
		// As an example, type 1, level 1, with only flag 2 set: 50 + 20*3 + 8*24 = 302. When buying
		// this becomes 453.
		if(!selling)
			value = value * 3 >> 1;
		if(type == 2 && !selling)
			value = value * 3 >> 1;
		return value;
	}
	public final void roll(int tier){
		valueF = 0;
		valueE = 0;
		valueH = 0;
		valueG = 0;
		level = 0;
		int roll = randomPercent();
		int sum = 0;
		// Walks the tier's row as a running sum: for tier 0, a roll of 12 passes the sums 5, 10
		// and 15 and picks type 2. Setting t to the length ends the loop.
		for(int t = 0; t < chances[0].length; t++){
			sum += chances[tier][t];
			if(roll < sum){
				type = t;
				t = chances[0].length;
			}
		}
		if(type == 3){
			// Type 3 only gets a count, from 1 up to 7*(tier+1)^2; for tier 1 that is 1..28.
			count = 1 + Math.abs(random.nextInt() % (7 * (tier + 1) * (tier + 1)));
			return;
		}
		if(type == 0 || type == 4)
			return;
		level = 0;
		//loop to get item level
		for(int j = 1; j < levelWeights[0].length; j++)
			if(randomPercent() < levelWeights[tier][j])
				level = j;
		//loop to determine stats
		int statCount = thresholds[0].length;
		for(int j = 0; j < statCount; j++){//for each stat
			flags[j] = rollChance(j, tier);
		}
		int firstBonus = 0;
		for(int j = 0; j < statCount; j++)
			if(flags[j]){
				firstBonus += flagBonus[j][0];
				valueH += flagBonus[j][1];
				valueG += flagBonus[j][2];
			}
		if(type == 1){
			// Weapons keep only the first-bonus total plus the level bonus, in valueF; armor does
			// the same in valueE.
			valueF += firstBonus + weaponBonusByLevel[level];
			valueE = 0;
		}
		if(type == 2){
			valueE += firstBonus + armorBonusByLevel[level];
			valueF = 0;
		}
	}
	public final void paint(Graphics g, int x, int y){
		if(renderer == null)
			return;
		renderer.drawDialogueLine(g, x, y, 337 + type, 2);
		// Only weapons and armor list their four values, starting two lines below the title, with
		// each number drawn 25 pixels left of its label.
		if(type == 2 || type == 1){
			y += renderer.lineHeight << 1;
			x += 130;
			renderer.drawDialogueLineAt(g, x, y, 346);
			renderer.drawNumber(g, x - 25, y, valueG);
			y += renderer.lineHeight;
			renderer.drawDialogueLineAt(g, x, y, 347);
			renderer.drawNumber(g, x - 25, y, valueH);
			y += renderer.lineHeight;
			renderer.drawDialogueLineAt(g, x, y, 348);
			renderer.drawNumber(g, x - 25, y, valueF);
			y += renderer.lineHeight;
			renderer.drawDialogueLineAt(g, x, y, 349);
			renderer.drawNumber(g, x - 25, y, valueE);
		}
	}
	public final void decode(String s){
		int i = 0;
		// Reverses encode; the string needs at least 13 characters, and count is left unchanged.
		type = s.charAt(i++) - 65;
		level = s.charAt(i++) - 65;
		valueE = s.charAt(i++) - 74;
		valueF = s.charAt(i++) - 74;
		valueG = s.charAt(i++) - 74;
		valueH = s.charAt(i++) - 74;
		for(int j = 0; j < flags.length; j++){
			if(s.charAt(i++) == 'T')
				flags[j] = true;
			else
				flags[j] = false;
		}
	}
	/**
	 * Flags are copied element by element, so the two objects keep separate arrays.
	 */
	private void copyFrom (PlayerStats p){
		type = p.type;
		valueF = p.valueF;
		valueE = p.valueE;
		valueH = p.valueH;
		valueG = p.valueG;
		level = p.level;
		count = p.count;
		for(int i = 0; i < flags.length; i++)
			flags[i] = p.flags[i];
	}
}
