/*
 * Models one battle combatant: its stats, equipment, learned skills and the per-tick animation
 * state machine that plays attacks, skills, hits, deaths and entrances. Stats come from a template
 * row plus allotted points. applyStats then resets the live values, applyItemEffect adds
 * equipment, and applyStatusBonus and applyClassBonus adjust the result. The start methods set
 * state and timers. update is called each tick and dispatches on state to an update method, and
 * draw dispatches on the same state to a draw method. battlePhase and phaseTimer are static and
 * shared by every unit, so attack, skill, guard, item and victory steps all read the same timers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleUnit {

	/**
	 * Template records indexed by template id. getRank, getTemplateRank, getDrops, getTemplateName
	 * and freeAnimation index it with no null check, so it must be filled before any of them runs.
	 */
	static LevelData[] templates = null;
	public static final int PORTRAIT_X = 187;
	public static final int PORTRAIT_Y = 145;
	public static int baseSpeed = 50;
	public static final int STANCE_FRONT = 0;
	public static final int STANCE_MID = 1;
	public static final int STANCE_BACK = 2;
	public static final int STANCE_REAR = 3;
	public static final int MAX_GAUGE = 100;
	public static final int MAX_SKILLS = 8;
	public static final int SKILL_SLOT_COUNT = 10;
	public static final int ACTION_IDLE = 0;
	public static final int ACTION_MOVE = 1;
	public static final int ACTION_ATTACK = 2;
	public static final int ACTION_SKILL = 3;
	public static final int ACTION_ITEM = 4;
	public static final int ACTION_DEFEND = 5;
	public static final int ACTION_CHARGE = 6;
	public static final int ACTION_FLEE = 7;
	public static final int ACTION_CAST = 8;
	public static final int ACTION_WAIT = 9;
	public static final int ACTION_DIE = 12;
	int animTick = 0;
	static final int[][] SLOT_RECTS =
	{
		{0,0,8,14},{8,0,25,14},{33,0,23,8}
	};
	int screenX;
	int screenY;
	int frameWidth;
	int frameHeight;
	int spriteId;
	int frameIndex = 0;
	String title = "";
	/**
	 * Effects of the current skill, one per selected target. updateSkill reads skillEffects[i] for
	 * each index of game.selectedTargets, so this array must be at least that long.
	 */
	StatusEffect[] skillEffects;
	boolean hasTarget = false;
	boolean hasActed = false;
	boolean ready = false;
	GameScreen game;
	int unitType;
	int hp;
	int maxHp;
	int extraPoints;
	int rank;
	/**
	 * Seven allotted-point counters. initStats turns indices 0 to 5 into hp, mp, attack, defense,
	 * agility and potential, and levelUp adds 6 to index 6 for unit types below 3.
	 */
	int[] baseStats;
	/**
	 * Live hp ceiling: maxHp plus equipment hp bonuses. changeHp and heals clamp to this value,
	 * not to maxHp.
	 */
	int maxHpCap;
	int attackPower;
	int baseAttack;
	int potential;
	int basePotential;
	Vector events;
	int defense;
	int baseDefense;
	int agility;
	int baseAgility;
	/**
	 * mpValue is current mp. The naming is reversed from hp: maxMpCap is the stat-only maximum and
	 * maxMp the live ceiling that equipment raises.
	 */
	int mpValue;
	int maxMp;
	int maxMpCap;
	/**
	 * Selects the update and draw routine: 0 idle, 1 attack, 2 hurt by a hit, 3 dying, 4 walking
	 * in, 5 defending, 6 skill, 7 walking out, 9 waiting, 10 guard, 11 item, 12 victory. Walk out
	 * ends in 8, which neither switch handles.
	 */
	int state;
	boolean wasHit;
	int[] damageTable = new int[2];
	/**
	 * Countdown set to 20 by takeHit, startWait and startDefend. updateHurt ends states 2, 5 and 9
	 * when it reaches 0.
	 */
	int restTimer = 0;
	int deathFrame = 0;
	int shieldValue = 0;
	/**
	 * Amount taken by the last hit. It is drawn as a number while flashTimer is positive and
	 * cleared when the hurt state ends.
	 */
	int lastDamage = 0;
	/**
	 * Amount an attack passes to takeHit on each hit frame, or the amount shown when an item is
	 * used.
	 */
	int pendingValue = 0;
	/**
	 * Ticks since the last hit, capped at 15 by updateHurt. drawHit shows sparks while it is below
	 * 10.
	 */
	int hitTimer = 0;
	/**
	 * Set to 20 by startSkill and counted down while the skill effect is in its windup.
	 * updateSkill sets it to -1 when the windup row ends.
	 */
	int windupTimer = 0;
	/**
	 * Set to 10 by startSkill. updateSkill lowers it once per tick after both the unit and the
	 * skill effect finish, so the skill leaves step 3 after ten such ticks.
	 */
	int eventCount = 0;
	boolean isPaused;
	/**
	 * Effect layout of the skill in progress. startSkill creates it, and updateSkill releases it
	 * and sets it to null when the skill finishes.
	 */
	SpriteLayout action = null;
	int level = 0;
	int experience = 0;
	int requiredExp = 0;
	/**
	 * Ten skill rows of skill id, level and a third value. An id of -1 marks an empty row, and the
	 * constructor sets every id to -1.
	 */
	int[][] skillSlots = new int[10][3];
	StatusEffect[] reserveEffects;
	int targetCount;
	Vector pendingEvents = new Vector();
	boolean alive = true;
	Weapon weaponItem;
	/**
	 * equipItems and equipGroups run in parallel: slot i holds the item worn in the group
	 * equipGroups[i].
	 */
	Weapon[] equipItems;
	int[] equipGroups;
	/**
	 * Damage-number timer. -1 means off, and every start method sets that. update lowers it by 2
	 * while it is 0 or more, and draw shows lastDamage while it is positive, raising the number 2
	 * pixels each tick.
	 */
	int flashTimer = -1;
	int activeSkillCount = 0;
	int itemCount = 0;
	/**
	 * Which line the unit moves on. -1 selects game.heroes and offsetsB in the walk updates; any
	 * other value selects game.rightLine and offsetsA.
	 */
	int side = 0;
	/**
	 * Number of extra combo actions taken in the current skill, from 0 to 4. updateSkill scales
	 * hit damage by it and resets it to 0 when the skill ends.
	 */
	int comboStep = 0;
	int counterCount = 0;
	boolean autoBattle = false;
	int phase;
	String message = null;
	boolean isNew = false;
	boolean isSelected = false;
	static boolean debugMode = false;
	/**
	 * Row of the unit's animation being played; actionFrame is the frame within that row.
	 */
	int actionIndex = 0;
	/**
	 * One frame counter shared by the cast, selection and highlight overlays in drawIdle.
	 */
	int animFrame = 0;
	boolean showEffect;
	boolean playsCastAnim;
	int actionFrame = 0;
	boolean isDone = false;
	boolean isRetreating = false;
	/**
	 * Holds a status such as sleep, freeze, poison, heal or sacrifice, while statEffect holds a
	 * stat raise or lowering. draw shows each with its own overlay.
	 */
	StatusEffect condition = null;
	StatusEffect statEffect = null;
	boolean[] flags = new boolean[2];
	boolean isMarked = false;
	/**
	 * Count of units built so far. Each constructor call gives the new unit the next value as its
	 * instanceId, so ids start at 1.
	 */
	public static int instanceCounter;
	int instanceId = -1;
	int shakeX = 0;
	int shakeY = 0;
	int buffCount = 0;
	boolean isCritical = false;
	// 行动条上图标的 x 坐标及其目标位置
	int barX;
	int barTargetX;
	int statusTimer;
	boolean defending;
	boolean revivePending;
	/**
	 * Shared step of the current attack, skill or victory sequence; phaseTimer counts ticks within
	 * the step. Both are static, so the start methods reset them for the unit that begins acting.
	 */
	static int battlePhase = 0;
	static int phaseTimer = 0;

	/**
	 * Rebuilds every stat from the template and allotted points, resets live values, then adds the
	 * weapon, each equipment item and the class bonus. Unlike refresh, it applies no status bonus
	 * and applies the class bonus whatever the unit type.
	 */
	static void initStats(BattleUnit unit)
	{
		int[] stats = getBaseStats(unit.unitType, unit.game);
		// Each allotted point adds a fixed step on top of the template base: 9 hp, 5 mp, 8 attack,
		// 6 defense, 1 agility and 3 potential. For example, a base hp of 100 with 4 points gives 136.
		unit.maxHp = stats[0] + unit.baseStats[0] * 9;
		unit.maxMpCap = stats[1] + unit.baseStats[1] * 5;
		unit.baseAttack = stats[2] + unit.baseStats[2] * 8;
		unit.baseDefense = stats[3] + unit.baseStats[3] * 6;
		unit.baseAgility = stats[4] + unit.baseStats[4] * 1;
		unit.basePotential = stats[5] + unit.baseStats[5] * 3;

		// With keepCurrent false, a unit at 0 hp (such as a new one) is filled to the new maximum;
		// otherwise its missing hp carries over.
		applyStats(unit, false);

		if (unit.weaponItem != null) {
			applyItemEffect(unit, unit.weaponItem);
		}

		for (int i = 0; i < unit.equipItems.length; i++) {
			applyItemEffect(unit, unit.equipItems[i]);
		}

		applyClassBonus(unit);
	}

	/**
	 * Builds a fresh StatTable on every call and returns the template's animation from it. The
	 * update and draw paths call this several times per tick.
	 */
	public static Animation loadAnimation(int templateId, GameScreen game)
	{
		StatTable loader = new StatTable(game);
		return loader.getAnimation(templateId);
	}

	/**
	 * Returns the first slot whose group equals the given group, or -1 when no slot matches.
	 */
	static int indexOfSlot(BattleUnit unit, int group)
	{
		int slot = -1;
		for (int i = 0; i < unit.equipGroups.length; i++) {
			if (unit.equipGroups[i] == group) {
				slot = i;
				break;
			}
		}
		return slot;
	}

	// Rebuilds the unit's stats for the given level
	static void resetState(BattleUnit unit, int targetLevel, boolean restoreHp)
	{
		// Unit types below 3 keep their allotted points: the level is set directly and initStats
		// rebuilds everything, so restoreHp is not used on this path. Other types restart from the
		// raw template stats at level 1.
		if (unit.unitType < 3) {
			unit.level = targetLevel;
			initStats(unit);
			return;
		}
		unit.level = 1;
		int[] stats = getBaseStats(unit.unitType, unit.game);
		unit.maxHp = stats[0];
		unit.maxMpCap = stats[1];
		unit.baseAttack = stats[2];
		unit.baseDefense = stats[3];
		unit.baseAgility = stats[4];
		unit.basePotential = stats[5];
		// restoreHp true only clamps hp and mp to the new maxima; false carries over the missing
		// amounts.
		applyStats(unit, restoreHp);

		// levelUp raises level by one on each call, so this loop ends at exactly targetLevel. A
		// targetLevel of 1 or less applies no level ups.
		while (unit.level < targetLevel) {
			// For these types levelUp touches no stats, so the loop only advances level,
			// experience and requiredExp.
			levelUp(unit, false);
		}
	}

	/**
	 * Drops the weapon and replaces both equipment arrays with empty ones, one slot per armor type
	 * id. The live stats keep any item bonuses until refresh or initStats runs again.
	 */
	static void clearEquipment(BattleUnit unit) {
		unit.weaponItem = null;
		int[] slotIds = Weapon.getArmorTypeIds();
		// equipGroups and equipItems are created with the same length as the slot id table, so the
		// two arrays index in step.
		unit.equipGroups = new int[slotIds.length];
		unit.equipItems = new Weapon[slotIds.length];
		for (int i = 0; i < slotIds.length; i++) {
			unit.equipGroups[i] = slotIds[i];
		}
	}

	public BattleUnit(GameScreen game, int unitType) {
		// A new object always has instanceId -1 here, so every construction takes the next counter
		// value.
		if (instanceId == -1) {
			instanceCounter++;
			instanceId = instanceCounter;
		}
		events = new Vector();
		isPaused = false;
		isMarked = false;
		counterCount = 0;
		playsCastAnim = false;
		activeSkillCount = 0;
		itemCount = 0;
		extraPoints = 0;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		// The equipment arrays must exist before any stat rebuild, since initStats and refresh
		// loop over equipItems.
		clearEquipment(this);
		this.game = game;
		this.unitType = unitType;
		ready = false;
		this.baseStats = new int[7];
		for (byte b = 0; b < 7; b++) {
			this.baseStats[b] = 0;
		}
		level = 1;
		for (int i = 0; i < skillSlots.length; i++) {
			skillSlots[i][0] = -1;
		}
		this.alive = true;
		wasHit = false;
		experience = 0;
		// game is assigned above, and this call needs it. The result is the threshold for leaving
		// level 1.
		requiredExp = this.game.getRequiredExp(this, level);
	}

	static void addDamageEvent(BattleUnit unit, int amount)
	{
		BattleEvent event = new BattleEvent();
		event.unit = unit;
		event.amount = amount;
		unit.events.addElement(event);
		changeHp(unit, amount);
	}

	// Returns 1 when a learned skill lies outside the ids 18..23
	static int hasNormalSkill(BattleUnit unit)
	{
		int result = 0;
		for (int i = 0; i < unit.skillSlots.length; i++) {
			// Rows with id -1 are empty and skipped. For example, learned ids 18 and 30 return 1
			// because of 30.
			if (unit.skillSlots[i][0] != -1 && (unit.skillSlots[i][0] <= 17 || unit.skillSlots[i][0] >= 24)) {
				return 1;
			}
		}
		return result;
	}

	static boolean isSpecialId(int id)
	{
		// True only for ids 100 and 101.
		if (id != 100 && id != 101) {
			return false;
		}
		return true;
	}

	// Every fifth level up to 30 the first three unit types learn a new skill
	static void checkSkillUnlock(BattleUnit unit)
	{
		// Example: unit type 1 reaching level 10 gets skill 10/5 + 1*7 = 9. Levels 5 to 30 give
		// ids 1 to 6 for type 0, 8 to 13 for type 1 and 15 to 20 for type 2.
		if (unit.level % 5 == 0 && unit.level <= 30 && unit.unitType <= 2) {
			int skillId = unit.level / 5 + unit.unitType * 7;
			if (!hasSkill(unit, skillId)) {
				// A notice built from the template name and the skill name is shown only when the
				// skill is new, and addSkill then stores it at level 1.
				GameScreen.showNotice(new StringBuffer(String.valueOf(getTemplateName(unit.unitType, unit.game)))
						.append("\u83b7\u5f97\u6280\u80fd").append(SpriteLayout.getName(skillId, unit.game)).toString(), null);
				addSkill(unit, skillId, 1);
			}
		}
	}

	static void levelUp(BattleUnit unit, boolean silent)
	{
		// The level rises before checkSkillUnlock, so the unlock check sees the new level.
		unit.level++;
		checkSkillUnlock(unit);
		// Surplus experience carries over: 130 experience with 100 required leaves 30. A negative
		// result becomes 0.
		unit.experience -= unit.requiredExp;
		if (unit.experience < 0) {
			unit.experience = 0;
		}
		// The next threshold is computed for the new level.
		unit.requiredExp = unit.game.getRequiredExp(unit, unit.level);
		if (unit.unitType < 3) {
			unit.baseStats[6] += 6;
		}
	}

	static int getRank(int templateId, GameScreen game)
	{
		// Returns the template's type field, the same value getTemplateRank returns.
		return templates[templateId].type;
	}

	static boolean hasSkill(BattleUnit unit, int skillId)
	{
		// Linear search over all ten rows. Searching for -1 returns true whenever any row is
		// empty.
		for (int i = 0; i < unit.skillSlots.length; i++) {
			if (skillId == unit.skillSlots[i][0]) {
				return true;
			}
		}
		return false;
	}

	static void removeSkill(BattleUnit unit, int skillId, int level) {
		// Every row holding the id is cleared, and each cleared row lowers activeSkillCount.
		for (int i = 0; i < unit.skillSlots.length; i++) {
			if (skillId == unit.skillSlots[i][0]) {
				unit.skillSlots[i][0] = -1;
				unit.skillSlots[i][1] = 0;
				unit.skillSlots[i][2] = 0;
				unit.activeSkillCount--;
			}
		}
	}

	static boolean addSkill(BattleUnit unit, int skillId, int level) {
		// Fails when ten skills are counted or the skill is already known. Otherwise the first
		// empty row takes it, and false means no empty row was found.
		if (unit.activeSkillCount >= 10) {
			return false;
		}

		if (hasSkill(unit, skillId)) {
			return false;
		}
		for (int i = 0; i < unit.skillSlots.length; i++) {
			if (unit.skillSlots[i][0] == -1) {
				unit.skillSlots[i][0] = skillId;
				unit.skillSlots[i][1] = level;
				if (unit.activeSkillCount <= 10) {
					unit.activeSkillCount++;
				}
				return true;
			}
		}
		return false;
	}

	static void startSkill(BattleUnit unit, int skillId, StatusEffect[] effects, int skillLevel, BattleUnit[] units,
			int side, boolean isCritical, boolean isRetreating)
	{
		unit.actionIndex = 0;
		// With a prompt active, the equipSlotC unit stands at actorX, with a lane height taken
		// from the first unit's type: type 0 gives lane 1 and y 182, type 1 gives y 132, type 2
		// gives y 232, and other types keep y 132. Any other unit stands at the target position.
		if (GameScreen.promptActive) {
			if (unit == unit.game.equipSlotC) {
				int lane = 0;
				if (units[0].unitType == 0) {
					lane = 1;
				} else if (units[0].unitType == 1) {
					lane = 0;
				} else if (units[0].unitType == 2) {
					lane = 2;
				}
				unit.screenX = unit.game.actorX;
				unit.screenY = 82 + 50 * lane + 50;
			} else {
				unit.screenX = unit.game.targetX;
				unit.screenY = unit.game.targetY;
			}
		} else if (skillId != 1 && skillId != 4) {
			if (unit.unitType < 3 && !GameScreen.promptActive) {
				unit.actionIndex = Util.randomInt(GameScreen.random,
						Animation.getActionCount(loadAnimation(unit.unitType, unit.game)) - 2) + 1;
			} else {
				unit.actionIndex = 0;
			}
		} else {
			// Skills 1 and 4 always play the last action of the animation.
			unit.actionIndex = Animation.getActionCount(loadAnimation(unit.unitType, unit.game)) - 1;
		}
		unit.isCritical = isCritical;
		unit.action = new SpriteLayout(unit.game, skillId, skillLevel);
		// Effects are laid out toward direction 1 for the equipSlotC unit and -1 for all others.
		unit.action.layoutSprites(unit == unit.game.equipSlotC ? 1 : -1, units, unit);
		// State 6 routes update to updateSkill and draw to drawSkill. Clearing battlePhase and
		// phaseTimer starts the approach step.
		unit.state = 6;
		unit.windupTimer = 20;
		unit.eventCount = 10;
		unit.skillEffects = effects;
		unit.lastDamage = 0;
		unit.actionFrame = 0;
		battlePhase = 0;
		phaseTimer = 0;
		unit.flashTimer = -1;
		unit.isRetreating = isRetreating;
		unit.side = side;
	}

	static void startWalkIn(BattleUnit unit, int side)
	{
		// Starts the slide in (state 4), which updateWalkIn or updateFloatingUnit moves. The
		// shared step counters are left as they are.
		unit.side = side;
		unit.flashTimer = -1;
		unit.state = 4;
	}

	static void resetAll(BattleUnit[] units)
	{
		// Clears the shared counters because updateVictory counts its three plays of the action
		// with battlePhase. Every present unit then enters victory state 12 at row 0.
		battlePhase = 0;
		phaseTimer = 0;
		for (byte i = 0; i < units.length; i++) {
			if (units[i] != null) {
				units[i].state = 12;
				units[i].actionIndex = 0;
				units[i].actionFrame = 0;
			}
		}
	}

	static void startWalkOut(BattleUnit unit, int side)
	{
		// Starts the slide out (state 7); the unit reaches state 8 once its offset passes the
		// frame width.
		unit.side = side;
		unit.flashTimer = -1;
		unit.state = 7;
	}

	static void resetAction(BattleUnit unit)
	{
		// Returns to idle state 0, clears the action's flags and drops queued display events.
		unit.flashTimer = -1;
		unit.windupTimer = 0;
		unit.state = 0;
		unit.actionIndex = 0;
		unit.actionFrame = 0;
		unit.wasHit = false;
		unit.isRetreating = false;
		unit.isCritical = false;
		unit.events.removeAllElements();
	}

	static void startAttack(BattleUnit unit, int pendingValue, boolean isCritical, int side, boolean isRetreating)
	{
		// Starts a normal attack (state 1) from step 0. pendingValue is the amount each hit frame
		// deals.
		battlePhase = 0;
		phaseTimer = 0;
		unit.isCritical = isCritical;
		unit.flashTimer = -1;
		unit.state = 1;
		unit.side = side;
		unit.isRetreating = isRetreating;
		unit.pendingValue = pendingValue;
		unit.actionIndex = 0;
		unit.actionFrame = 0;
	}

	static void startWait(BattleUnit unit)
	{
		unit.flashTimer = -1;
		unit.restTimer = 20;
		// restTimer is always set, but wait state 9 only starts when equipSlotC and rightTarget
		// differ; otherwise the state is left unchanged.
		if (unit.game.equipSlotC != unit.game.rightTarget) {
			unit.state = 9;
		}
	}

	/*
	 * Requests defense action.
	 */
	static void startDefend(BattleUnit unit)
	{
		// Defending wakes a sleeping unit. State 5 then lasts 20 ticks in updateHurt.
		if (unit.condition != null && unit.condition.type == StatusEffect.SLEEP) {
			unit.condition = null;
		}
		unit.flashTimer = -1;
		unit.state = 5;
		unit.restTimer = 20;
	}

	// Rolls the chance of the owner's equipment effects of the given type
	static boolean rollEquipmentEffect(BattleUnit unit, BattleUnit owner, int effectType) {
		// Adds up the chances of every effect of the given type on the owner's weapon and
		// equipment; unit supplies only the game. A total of 100 or more is cut to 98. Example:
		// items with chances 30 and 25 give 55, so a roll of 40 succeeds and a roll of 70 fails. A
		// total of 0 always returns false.
		int totalChance = 0;

		if (owner.weaponItem != null) {
			StatusEffect effect = Weapon.findEffect(owner.weaponItem, owner.weaponItem.itemId, unit.game);
			if (effect != null && effect.type == effectType) {
				totalChance += Weapon.findEffect(owner.weaponItem, owner.weaponItem.itemId, unit.game).chance;
			}
		}

		for (int i = 0; i < owner.equipItems.length; i++) {
			if (owner.equipItems[i] != null) {
				StatusEffect effect = Weapon.findEffect(owner.equipItems[i], owner.equipItems[i].itemId, unit.game);
				if (effect != null && effect.type == effectType) {
					totalChance += Weapon.findEffect(owner.equipItems[i], owner.equipItems[i].itemId, unit.game).chance;
				}
			}
		}

		int roll = Util.randomInt(GameScreen.random, 100);
		if (totalChance > 0) {
			if (totalChance >= 100) {
				totalChance = 98;
			}
			if (roll <= totalChance) {
				return true;
			}
		}
		return false;
	}

	static boolean isValidTarget(BattleUnit unit, BattleUnit attacker, StatusEffect effect)
	{
		return true;
	}

	static void takeHit(BattleUnit unit, int damage, StatusEffect effect, boolean shake)
	{
		// shake becomes the game's screen flash flag, which updateHurt clears when the hurt state
		// ends.
		unit.game.flashScreen = shake;
		// Any hit wakes a sleeping unit.
		if (unit.condition != null && unit.condition.type == StatusEffect.SLEEP) {
			unit.condition = null;
		}
		if (effect != null && isValidTarget(unit, unit, effect)) {
			// The notice appears only when the effect is new. The effect is stored either way, and
			// refresh rebuilds the stats.
			if (unit.condition != effect) {
				GameScreen.showNotice(new StringBuffer("").append(unit.game.unitLabel(unit, true)).append(StatusEffect.describeSelfEffect(effect)).toString(), null);
			}
			unit.condition = effect;
			refresh(unit);
		}

		// The hit puts the unit in hurt state 2 for 20 ticks and restarts the spark timer. The
		// damage is then added to hp through addDamageEvent, so it must be negative to hurt.
		unit.wasHit = true;
		unit.state = 2;
		unit.restTimer = 20;
		unit.hitTimer = 0;
		unit.lastDamage = damage;
		addDamageEvent(unit, unit.lastDamage);
	}

	static boolean canReceive(BattleUnit unit, int effectType)
	{
		return true;
	}

	/*
	 * Kills the unit.
	 */
	static void die(BattleUnit unit)
	{
		// Enters death state 3 from its first frame and queues a message made of the unit's label
		// and fixed text.
		unit.flashTimer = -1;
		unit.state = 3;
		unit.deathFrame = 0;
		unit.game.queueMessage(String.valueOf(unit.game.unitLabel(unit, true)).concat(" \u5df2\u7ecf\u9635\u4ea1"));
	}

	static void updateSkill(BattleUnit unit)
	{
		// Step 0 is the approach: the timer gains 10 per tick, so two ticks reach step 1. Without
		// a prompt the step is set to 3 on the first tick, and the timer reaches only 10, so steps
		// 1 and 2 are skipped.
		if (battlePhase == 0)
		{
			if (!GameScreen.promptActive) {
				battlePhase = 3;
			}
			phaseTimer += 10;
			if (phaseTimer >= 20)
			{
				phaseTimer = 0;
				battlePhase = 1;
			}
		}
		else if (battlePhase == 1)
		{
			// Step 1 lasts seven ticks and step 2 lasts eleven, counting until the timer passes 6
			// and 10.
			phaseTimer++;
			if (phaseTimer > 6)
			{
				phaseTimer = 0;
				battlePhase = 2;
			}
		}
		else if (battlePhase == 2)
		{
			phaseTimer++;
			if (phaseTimer > 10)
			{
				phaseTimer = 0;
				battlePhase = 3;
			}
		}
		else if (battlePhase == 3)
		{
			boolean actionRequested = false;
			// While the skill effect winds up, the unit plays its current row. One-frame rows
			// advance every 15th global frame, and longer rows advance on two of every three
			// frames.
			if (unit.action.state == SpriteLayout.STATE_WINDUP)
			{
				unit.windupTimer--;
				if (unit.windupTimer < 0)
					unit.windupTimer = -1;
				if (Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex) <= 1)
				{
					if (GameScreen.frameCount % 15 == 0)
					{
						unit.actionFrame++;
						actionRequested = true;
					}
				}
				else if (GameScreen.frameCount % 3 > 0)
				{
					unit.actionFrame++;
					actionRequested = true;
				}

				// At the end of the windup row, the unit switches to row 0 (no prompt, types below
				// 3) or row 1, and the skill effect starts.
				if (unit.actionFrame >= Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex))
				{
					if (!GameScreen.promptActive && unit.unitType < 3)
						unit.actionIndex = 0;
					else
						unit.actionIndex = 1;
					unit.actionFrame = 0;
					unit.windupTimer = -1;
					unit.action.start();
				}
			}
			else if (!unit.isDone)
			{
				// After the windup, the row plays on two of every three frames until it ends.
				if (GameScreen.frameCount % 3 > 0)
				{
					unit.actionFrame++;
					actionRequested = true;
				}
				// Offers a combo prompt shortly before the current action ends
				if (actionRequested && unit.side == -1
						&& Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex) - unit.actionFrame < 5
						&& unit.comboStep < 4 && !GameScreen.autoMode && GameScreen.promptActive)
				{
					GameScreen.autoMode = true;
					unit.comboStep++;
				}
				else if (Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex) - unit.actionFrame < 1)
				{
					GameScreen.autoMode = false;
				}

				// At the row's end, a gradeLevel of 1 with a prompt and fewer than four combo
				// steps moves to the next row and consumes the grade. Otherwise the skill is
				// marked done.
				if (unit.actionFrame >= Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex))
				{
					actionRequested = true;
					unit.actionFrame = 0;
					if (GameScreen.gradeLevel == 1 && unit.comboStep < 4 && GameScreen.promptActive) {
						unit.actionIndex++;
						GameScreen.gradeLevel = 0;
					} else {
						unit.isDone = true;
						unit.comboStep = 0;
					}
				}
			}

			// A finished unit rests on row 0, frame 0, while the effect finishes.
			if (unit.isDone)
			{
				unit.actionFrame = 0;
				unit.actionIndex = 0;
			}
			AnimationFrame frame = Animation.getFrame(loadAnimation(unit.unitType, unit.game), unit.actionIndex, unit.actionFrame);
			// Hits land only on ticks that advanced a frame, and only when that frame has a
			// non-empty hit box, one hit per selected target.
			if (actionRequested && !unit.isDone) {
				for (int i = 0; i < unit.game.selectedTargets.length; i++)
				{
					if (frame != null && frame.hitWidth > 0 && frame.hitHeight > 0) {
						// Each further combo step deals less damage
						int damage = 0;
						// Each further combo step deals less damage. For an amount of 40, step 0
						// deals 40, step 1 deals 30, step 2 deals 20, and steps 3 and 4 deal
						// 10.
						if (unit.comboStep == 0) {
							damage = unit.skillEffects[i].amount;
							// Tactic 2 also hits the first-step target with 4/5 of this unit's
							// attack power.
							if (GameScreen.animIndex == 2 && unit.side == -1) {
								takeHit(unit.game.selectedTargets[i], -1 * unit.attackPower * 4 / 5, null, unit.isCritical);
							}
						} else if (unit.comboStep == 1) {
							damage = unit.skillEffects[i].amount * 3 / 4;
						} else if (unit.comboStep == 2) {
							damage = unit.skillEffects[i].amount / 2;
						} else if (unit.comboStep == 3) {
							damage = unit.skillEffects[i].amount / 4;
						} else if (unit.comboStep == 4) {
							damage = unit.skillEffects[i].amount / 4;
						}
						// Hero skills without a prompt deal no hit when the scaled damage is 0.
						// Enemy types and prompted skills always call takeHit.
						if (unit.unitType >= 3 || GameScreen.promptActive || damage != 0)
							takeHit(unit.game.selectedTargets[i], damage, null, unit.isCritical);
					}
				}
			}

			unit.action.update();
			// Effects apply only once the effect layout is idle and the unit is done. This block
			// repeats each tick until eventCount runs out, and the != checks keep each effect from
			// attaching twice.
			if (unit.action.state == SpriteLayout.STATE_IDLE && unit.isDone)
			{
				for (int i = 0; i < unit.game.selectedTargets.length; i++)
				{
					switch (unit.skillEffects[i].type) {
					case StatusEffect.STRENGTH_UP: case StatusEffect.AGILITY_UP: case StatusEffect.DEFENSE_UP: case StatusEffect.INNER_POWER_UP:
					case StatusEffect.STRENGTH_DOWN: case StatusEffect.DEFENSE_DOWN: case StatusEffect.AGILITY_DOWN:
						// Types 1, 2, 7, 8, 18, 19 and 22 go in statEffect. Types 3 to 5 go in
						// condition. The message and refresh only happen when the effect is
						// newly attached.
						if (unit.skillEffects[i].landed && unit.game.selectedTargets[i].statEffect != unit.skillEffects[i])
						{
							GameScreen.showNotice(new StringBuffer("").append(unit.game.unitLabel(unit.game.selectedTargets[i], true)).append(StatusEffect.describeSelfEffect(unit.skillEffects[i])).toString(), null);
							unit.game.selectedTargets[i].statEffect = unit.skillEffects[i];
							refresh(unit.game.selectedTargets[i]);
						}
						break;
					case StatusEffect.SLEEP: case StatusEffect.FREEZE: case StatusEffect.POISON:
						if (unit.skillEffects[i].landed && isValidTarget(unit, unit.game.selectedTargets[i], unit.skillEffects[i])
								&& unit.game.selectedTargets[i].condition != unit.skillEffects[i]) {
							GameScreen.showNotice(new StringBuffer("").append(unit.game.unitLabel(unit.game.selectedTargets[i], true)).append(StatusEffect.describeSelfEffect(unit.skillEffects[i])).toString(), null);
							unit.game.selectedTargets[i].condition = unit.skillEffects[i];
							refresh(unit.game.selectedTargets[i]);
						}
						break;
					// A caster that targets itself gains the amount, capped at maxHpCap, and the
					// amount is zeroed so later ticks add nothing. A target newly given the heal
					// condition gets the effect's percent added to hp as a display event.
					case StatusEffect.HEAL:
						if (unit.game.selectedTargets != null && unit.game.selectedTargets[i] == unit) {
							unit.hp += unit.skillEffects[i].amount;
							if (unit.hp > unit.maxHpCap) {
								unit.hp = unit.maxHpCap;
							}
							unit.skillEffects[i].amount = 0;
						}
						if (unit.game.selectedTargets[i].condition != unit.skillEffects[i]) {
							GameScreen.showNotice(new StringBuffer("").append(unit.game.unitLabel(unit.game.selectedTargets[i], true)).append(StatusEffect.describeSelfEffect(unit.skillEffects[i])).toString(), null);
							unit.game.selectedTargets[i].condition = unit.skillEffects[i];
							addDamageEvent(unit.game.selectedTargets[i], unit.skillEffects[i].percent);
						}
						break;
					// A caster targeting itself falls to 0 hp and is marked dead; any other target
					// is restored to its full maxHpCap. The condition check limits each case to
					// once.
					case StatusEffect.SACRIFICE:
						if (unit.game.selectedTargets[i].condition != unit.skillEffects[i] && unit == unit.game.selectedTargets[i]) {
							unit.hp = 0;
							unit.alive = false;
							GameScreen.showNotice(new StringBuffer("").append(unit.game.unitLabel(unit.game.selectedTargets[i], true)).append(StatusEffect.describeSelfEffect(unit.skillEffects[i])).toString(), null);
						} else if (unit.game.selectedTargets[i].condition != unit.skillEffects[i])
						{
							unit.game.selectedTargets[i].hp = unit.game.selectedTargets[i].maxHpCap;
							GameScreen.showNotice(new StringBuffer("").append(unit.game.unitLabel(unit.game.selectedTargets[i], true)).append(StatusEffect.describeSelfEffect(unit.skillEffects[i])).toString(), null);
						}
						unit.game.selectedTargets[i].condition = unit.skillEffects[i];
						break;
					default:
						break;
					}
				}
				unit.eventCount--;
				if (unit.eventCount <= 0)
					unit.eventCount = 0;
				// After ten finished ticks, the skill goes to step 6 (retreat pause) or step 4
				// (play out), and the effect layout is released.
				if (unit.eventCount == 0)
				{
					unit.isDone = false;
					if (unit.isRetreating)
						battlePhase = 6;
					else
						battlePhase = 4;
					unit.actionIndex = 0;
					unit.action.release();
					unit.action = null;
				}
			}
		}
		else if (battlePhase == 5)
		{
			// Step 5 plays counter hits. At timer 0 it takes the first queued pending hit, or goes
			// straight to step 4 when none are queued.
			if (phaseTimer == 0)
			{
				if (unit.game.pendingHits.size() == 0)
				{
					battlePhase = 4;
					return;
				}
				PendingHit hit = (PendingHit) unit.game.pendingHits.elementAt(0);
				unit.game.pendingHits.removeElementAt(0);
				unit.pendingValue = hit.amount;
				unit.isCritical = hit.critical;
			}
			phaseTimer++;
			// Every fourth tick repeats the hit on rightTarget.
			if (phaseTimer % 4 == 0)
				takeHit(unit.game.rightTarget, unit.pendingValue, null, unit.isCritical);
			// As in updateAttack, the counter phase ends after the counter animation's frame count.
			if (phaseTimer >= Animation.getFrameCount(unit.game.counterAnimation, 0))
			{
				phaseTimer = 0;
				battlePhase = 4;
			}
		}
		else if (battlePhase == 6)
		{
			// Step 6 waits 12 ticks, then starts counter step 5.
			phaseTimer++;
			if (phaseTimer >= 12)
			{
				phaseTimer = 0;
				battlePhase = 5;
			}
		}
		else
		{
			// Step 4, and any other step, plays out the current row and then returns to idle.
			// Single-frame rows advance only every 20th global frame.
			if (Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex) <= 1)
			{
				if (GameScreen.frameCount % 20 == 0)
					unit.actionFrame++;
			}
			else if (GameScreen.frameCount % 3 > 0)
				unit.actionFrame++;
			if (unit.actionFrame >= Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex))
			{
				resetAction(unit);
			}
		}
	}

	static void updateWalkOut(BattleUnit unit)
	{
		// Slides the unit off screen by raising its line's offset each tick. State 8 marks it as
		// gone.
		if (unit.side == -1)
		{
			int i = unit.game.indexOfUnit(unit, true);
			unit.game.offsetsB[i] += 15;
			// The player offset grows 15 per tick until it reaches the frame width plus 30, then
			// the unit enters state 8. For a frame 40 wide, that takes five ticks (75 ≥ 70).
			if (unit.game.offsetsB[i] >= Animation.getFrameSize(loadAnimation(unit.unitType, unit.game),
					unit.game.heroes[i].actionIndex,
					unit.game.heroes[i].actionFrame)[0] + 30)
				unit.state = 8;
		}
		else
		{
			// Right-line units measure the frame of the rightLine entry at the same index.
			int i = unit.game.indexOfUnit(unit, false);
			unit.game.offsetsA[i] += 15;
			if (unit.game.offsetsA[i] >= Animation.getFrameSize(loadAnimation(unit.game.rightLine[i].unitType, unit.game),
					unit.game.rightLine[i].actionIndex,
					unit.game.rightLine[i].actionFrame)[0] + 30)
				unit.state = 8;
		}
	}

	static void updateWalkIn(BattleUnit unit)
	{
		// Slides the unit back in by lowering its line's offset 10 per tick.
		int v = 10;
		if (unit.side == -1)
		{
			int i = unit.game.indexOfUnit(unit, true);
			// The offset shrinks 10 per tick. Going below 0 clamps it to 0 and ends the action.
			unit.game.offsetsB[i] -= v;
			if (unit.game.offsetsB[i] < 0)
			{
				unit.game.offsetsB[i] = 0;
				resetAction(unit);
			}
		}
		else
		{
			int i = unit.game.indexOfUnit(unit, false);
			unit.game.offsetsA[i] -= v;
			if (unit.game.offsetsA[i] < 0)
			{
				unit.game.offsetsA[i] = 0;
				// Only right-line units get hasActed cleared on arrival.
				unit.hasActed = false;
				resetAction(unit);
			}
		}
	}

	public static void updateFloatingUnit(BattleUnit unit)
	{
		// Moves the floating unit through the single shared floatOffset. Only side -1 moves; other
		// sides leave the offset unchanged.
		int v = 10;
		switch (unit.state) {
		// Walk in lowers the offset 10 per tick and returns to idle once it would drop below 0.
		case 4:
			if (unit.side == -1)
			{
				unit.game.floatOffset -= v;
				if (unit.game.floatOffset < 0)
				{
					unit.game.floatOffset = 0;
					resetAction(unit);
				}
			}
			break;
		case 7:
			if (unit.side == -1)
			{
				unit.game.floatOffset += 15;
				// The shared offset grows to the frame width plus 80. On reaching it, the unit's
				// image is freed and the offset is cleared before state 8.
				if (unit.game.floatOffset >= Animation.getFrameSize(loadAnimation(unit.unitType, unit.game),
						unit.actionIndex, unit.actionFrame)[0] + 80)
				{
					freeAnimation(unit.unitType);
					BattleScreen.floatingUnit = null;
					unit.game.floatOffset = 0;
					unit.state = 8;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the unit.
	 */
	public static void update(BattleUnit unit) {
		// States 0 and 8 have no update step.
		switch (unit.state) {
		case 1:
			updateAttack(unit);
			break;
		case 2:
		case 5:
		case 9:
			updateHurt(unit);
			break;
		case 3:
			updateDeath(unit);
			break;
		case 4:
			updateWalkIn(unit);
			break;
		case 6:
			updateSkill(unit);
			break;
		case 7:
			updateWalkOut(unit);
			break;
		case 10:
			updateGuard(unit);
			break;
		case 11:
			updateUseItem(unit);
			break;
		case 12:
			updateVictory(unit);
			break;
		default:
			break;
		}
		// Counts down the damage number. For example, a value of 20 would be drawn for ten ticks:
		// 20, 18, and so on down to 2.
		if (unit.flashTimer >= 0)
			unit.flashTimer -= 2;
	}

	private static void updateGuard(BattleUnit unit) {
		// The guard lasts ten ticks: the timer resets and the unit goes idle when it passes 9.
		phaseTimer++;
		if (phaseTimer > 9) {
			phaseTimer = 0;
			resetAction(unit);
		}
	}

	private static void updateUseItem(BattleUnit unit) {
		phaseTimer++;
		// The item has already healed the unit; tick 4 only shows the positive amount. The state
		// ends after tick 8.
		if (phaseTimer == 4 && unit.pendingValue > 0) {
			BattleEvent event = new BattleEvent();
			event.unit = unit;
			event.amount = unit.pendingValue;
			unit.events.addElement(event);
		}
		if (phaseTimer > 8) {
			phaseTimer = 0;
			resetAction(unit);
		}
	}

	private static void updateVictory(BattleUnit unit) {
		// Frames advance on two of every three global frames. Steps 0, 1 and 2 each wait for the
		// current row to end, so the row plays three times before onBattleWin. battlePhase is
		// shared, so every unit in state 12 advances the same step.
		if (GameScreen.frameCount % 3 > 0) unit.actionFrame++;
		if (battlePhase == 0) {
			if (unit.actionFrame >= Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex)) {
				unit.actionFrame = 0;
				battlePhase = 1;
			}
		} else if (battlePhase == 1) {
			if (unit.actionFrame >= Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex)) {
				unit.actionFrame = 0;
				battlePhase = 2;
			}
		} else if (battlePhase == 2 && unit.actionFrame >= Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex)) {
			battlePhase = 0;
			unit.actionFrame = 0;
			unit.actionIndex = 0;
			unit.game.onBattleWin();
		}
	}

	static void updateDeath(BattleUnit unit)
	{
		// The death animation plays to its frame count, then the unit goes to idle state 0 while
		// still marked dead, so drawIdle draws nothing.
		if (unit.deathFrame < Animation.getFrameCount(unit.game.deathAnimation, 0)) {
			unit.deathFrame++;
		} else {
			unit.deathFrame = 0;
			resetAction(unit);
		}
	}

	static void updateAttack(BattleUnit unit)
	{
		// Same step timing as updateSkill's approach: two ticks in step 0, seven in step 1 and
		// eleven in step 2.
		if (battlePhase == 0) {
			phaseTimer += 10;
			if (phaseTimer >= 20) {
				phaseTimer = 0;
				battlePhase = 1;
			}
		} else if (battlePhase == 1) {
			phaseTimer++;
			if (phaseTimer > 6) {
				phaseTimer = 0;
				battlePhase = 2;
			}
		} else if (battlePhase == 2) {
			phaseTimer++;
			if (phaseTimer > 10) {
				phaseTimer = 0;
				unit.actionFrame = 0;
				battlePhase = 3;
				// At the end of step 2, a random attack row is picked from the animation's action
				// count.
				int actionCount = Animation.getActionCount(loadAnimation(unit.unitType, unit.game));
				unit.actionIndex = Util.randomInt(GameScreen.random, actionCount - 1) + 1;
			}
		} else if (battlePhase == 3) {
			phaseTimer++;
			boolean advanced = false;
			if (GameScreen.frameCount % 3 > 0) {
				unit.actionFrame++;
				advanced = true;
			}
			AnimationFrame frame = Animation.getFrame(loadAnimation(unit.unitType, unit.game), unit.actionIndex, unit.actionFrame);
			// A hit lands on each advanced frame with a hit box. The equipSlotC unit hits
			// rightTarget, and rightTarget hits equipSlotC; any other unit deals nothing.
			if (frame != null && frame.hitWidth > 0 && frame.hitHeight > 0 && advanced) {
				if (unit == unit.game.equipSlotC) {
					// Tactic 2 adds 4/5 of the attack power as a second hit. For example, attack
					// 50 deals 40 more.
					if (GameScreen.animIndex == 2) {
						takeHit(unit.game.rightTarget, -4 * unit.attackPower / 5, null, unit.isCritical);
						unit.game.queueMessage("\u4f7f\u7528\u6218\u672f\u706b\uff0c\u9644\u52a0\u81ea\u8eab\u529b\u91cf80%\u4f24\u5bb3\u3002");
					}
					takeHit(unit.game.rightTarget, unit.pendingValue, null, unit.isCritical);
				} else if (unit == unit.game.rightTarget) {
					takeHit(unit.game.equipSlotC, unit.pendingValue, null, unit.isCritical);
				}
			}
			// After the row ends, a retreating attack pauses in step 6 before the counter hits;
			// otherwise it plays out in step 4.
			if (unit.actionFrame >= Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex)) {
				unit.actionFrame = 0;
				if (unit.isRetreating) {
					battlePhase = 6;
				} else {
					battlePhase = 4;
				}
				unit.actionIndex = 0;
			}
		} else if (battlePhase == 5) {
			// Step 5 takes one queued pending hit and applies it to rightTarget every fourth tick
			// until the counter animation's frame count. An empty queue goes straight to step 4.
			if (phaseTimer == 0) {
				if (unit.game.pendingHits.size() == 0) {
					battlePhase = 4;
					return;
				}
				PendingHit hit = (PendingHit) unit.game.pendingHits.elementAt(0);
				unit.game.pendingHits.removeElementAt(0);
				unit.pendingValue = hit.amount;
				unit.isCritical = hit.critical;
			}
			phaseTimer++;
			if (phaseTimer % 4 == 0) {
				takeHit(unit.game.rightTarget, unit.pendingValue, null, unit.isCritical);
			}
			if (phaseTimer >= Animation.getFrameCount(unit.game.counterAnimation, 0)) {
				phaseTimer = 0;
				battlePhase = 4;
			}
		} else if (battlePhase == 6) {
			phaseTimer++;
			if (phaseTimer >= 12) {
				phaseTimer = 0;
				battlePhase = 5;
			}
		} else {
			// Step 4, and any other step, plays out the row and then returns to idle.
			if (Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex) <= 1) {
				if (GameScreen.frameCount % 20 == 0) {
					unit.actionFrame++;
				}
			} else if (GameScreen.frameCount % 3 > 0) {
				unit.actionFrame++;
			}
			if (unit.actionFrame >= Animation.getFrameCount(loadAnimation(unit.unitType, unit.game), unit.actionIndex)) {
				resetAction(unit);
			}
		}
	}

	// Returns true when the unit dies from the change
	static boolean changeHp(BattleUnit unit, int i)
	{
		// Adds the change, then clamps. Example: hp 90 with cap 100 and +20 gives 100; hp 30 with
		// -45 gives 0, marks the unit dead and returns true. This method never sets alive back to
		// true.
		unit.hp = unit.hp + i;
		if (unit.hp > unit.maxHpCap) {
			unit.hp = unit.maxHpCap;
		}
		if (unit.hp <= 0) {
			unit.hp = 0;
			unit.alive = false;
			return true;
		}
		return false;
	}

	static void updateHurt(BattleUnit unit)
	{
		// Both timers count every tick, so restTimer from 20 ends the state after 20 ticks.
		unit.restTimer--;
		unit.hitTimer++;
		// hitTimer stops at 15. The hit sparks are only drawn while it is below 10.
		if (unit.hitTimer >= 15) {
			unit.hitTimer = 15;
		}
		if (unit.restTimer <= 0)
		{
			// At the end, the screen flash and damage amount clear, and a living unit returns to
			// idle.
			unit.game.flashScreen = false;
			unit.lastDamage = 0;
			if (unit.alive)
				resetAction(unit);
			else if (unit.game.rescuableUnits.indexOf(unit) != -1)
			{
				if (GameScreen.battleType != 8 && unit.game.canRelive)
					ReviveHandler.offerRevive(unit.game, unit);
				else
					die(unit);
			}
			else
				die(unit);
		}
	}

	static void drawSkill(BattleUnit unit, Graphics graphics, Animation anim, int x, int y, int direction)
	{
		// Draws by the shared step. Step 0 slides the unit phaseTimer pixels from x, moving right
		// for direction -1 and left otherwise.
		switch (battlePhase) {
		case 0: {
			int drawX = x + (direction != -1 ? -1 * phaseTimer : phaseTimer);
			int drawY = y;
			graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, drawY - unit.game.shadowImage.getHeight() / 2, 0);
			Animation.draw(anim, graphics, drawX, drawY, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
			break;
		}
		// Step 1 draws only dust and dash effects at x, dust for two frames and dash for three;
		// the unit itself is hidden.
		case 1: {
			if (phaseTimer < 2) {
				Animation.draw(unit.game.dustAnimation, graphics, x, y, 0, phaseTimer, Util.isNone(-1 * direction));
			}
			if (phaseTimer < 3) {
				Animation.draw(unit.game.dashAnimation, graphics, x, y, 0, phaseTimer, Util.isNone(-1 * direction));
			}
			break;
		}
		// The equipSlotC unit is placed from targetX and targetY, and any other unit from actorX
		// and actorY. Step 2 shows the dash 50 pixels off that base for three frames, then the
		// unit at 45.
		case 2: {
			int baseX;
			int baseY;
			if (unit == unit.game.equipSlotC) {
				baseX = unit.game.targetX;
				baseY = unit.game.targetY;
			} else {
				baseX = unit.game.actorX;
				baseY = unit.game.actorY;
			}
			int drawX = baseX - (direction != -1 ? -50 : 50);
			int drawY = baseY;
			if (phaseTimer < 3) {
				Animation.draw(unit.game.dashAnimation, graphics, drawX, drawY, 0, phaseTimer, Util.isNone(direction));
				break;
			}
			drawX = baseX - (direction != -1 ? -45 : 45);
			graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, drawY - unit.game.shadowImage.getHeight() / 2, 0);
			Animation.draw(anim, graphics, drawX, drawY, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
			break;
		}
		case 3: {
			int baseX;
			int baseY;
			if (unit == unit.game.equipSlotC) {
				baseX = unit.game.targetX;
				baseY = unit.game.targetY;
			} else {
				baseX = unit.game.actorX;
				baseY = unit.game.actorY;
			}
			// Step 3 places the unit 40 pixels off the base. Without a prompt, the equipSlotC unit
			// instead uses actorX and actorY and the other uses targetX and targetY. screenX and
			// screenY record where it was drawn.
			int drawX = baseX - (direction != -1 ? -40 : 40);
			int drawY = baseY;
			if (!GameScreen.promptActive) {
				if (unit == unit.game.equipSlotC) {
					drawX = unit.game.actorX;
					drawY = unit.game.actorY;
				} else {
					drawX = unit.game.targetX;
					drawY = unit.game.targetY;
				}
			}
			unit.screenX = drawX;
			unit.screenY = drawY;
			Animation.draw(anim, graphics, drawX, drawY, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
			graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, drawY - unit.game.shadowImage.getHeight() / 2, 0);
			break;
		}
		case 5:
		case 6: {
			int baseX;
			int baseY;
			if (unit == unit.game.equipSlotC) {
				baseX = unit.game.targetX;
				baseY = unit.game.targetY;
			} else {
				baseX = unit.game.actorX;
				baseY = unit.game.actorY;
			}
			// Counter and retreat steps keep the unit 40 pixels off the base.
			int drawX = baseX - (direction == -1 ? 40 : -40);
			int drawY = baseY;
			graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, drawY - unit.game.shadowImage.getHeight() / 2, 0);
			Animation.draw(anim, graphics, drawX, drawY, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
			break;
		}
		default: {
			int baseX;
			int baseY;
			if (unit == unit.game.equipSlotC) {
				baseX = unit.game.targetX;
				baseY = unit.game.targetY;
			} else {
				baseY = unit.game.actorY;
				baseX = unit.game.actorX;
			}
			int drawX = baseX - (direction != -1 ? -45 : 45);
			int drawY = baseY;
			if (!GameScreen.promptActive) {
				if (unit == unit.game.equipSlotC) {
					drawY = unit.game.actorY;
					drawX = unit.game.actorX;
				} else {
					drawX = unit.game.targetX;
					drawY = unit.game.targetY;
				}
			}
			graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, drawY - unit.game.shadowImage.getHeight() / 2, 0);
			Animation.draw(anim, graphics, drawX, drawY, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
			break;
		}
		}
		// All four shared coordinates are zeroed after each skill draw, so they must be set again
		// before the next one or the unit is placed from 0.
		unit.game.actorX = unit.game.actorY = unit.game.targetY = unit.game.targetX = 0;
	}

	public static void draw(BattleUnit unit, Graphics graphics, Animation anim, int x, int y, int direction)
	{
		// No shadow is drawn for dying, walking-out, attacking, skill or dead units. Attack and
		// skill draw their own shadow at the moved position.
		if (unit.state != 3 && unit.state != 7 && unit.alive && unit.state != 1 && unit.state != 6) {
			graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2, y - unit.game.shadowImage.getHeight() / 2, 0);
		}
		switch (unit.state) {
		case 0:
		case 4:
		case 7:
			drawIdle(unit, graphics, anim, x, y, direction);
			break;
		case 1:
			drawAttack(unit, graphics, anim, x, y, direction);
			break;
		case 2:
			drawHit(unit, graphics, anim, x, y, direction);
			break;
		case 3:
			drawDeath(unit, graphics, anim, x, y, direction);
			break;
		case 5:
		case 9:
			drawHurt(unit, graphics, anim, x, y, direction);
			break;
		case 6:
			drawSkill(unit, graphics, anim, x, y, direction);
			break;
		case 10:
			drawGuard(unit, graphics, anim, x, y, direction);
			break;
		case 11:
			drawUseItem(unit, graphics, anim, x, y, direction);
			break;
		case 12:
			drawVictory(unit, graphics, anim, x, y, direction);
			break;
		default:
			break;
		}
		// The damage number starts 15 pixels above half the frame height and climbs 2 pixels per
		// tick as flashTimer falls.
		if (unit.flashTimer > 0) {
			GameScreen.drawSignedScore(graphics, unit.lastDamage, x - 15,
					y - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1] / 2 + 15 - (20 - unit.flashTimer) * 2);
		}
		// Status overlays use the same state test as the shadow.
		if (unit.state != 3 && unit.state != 7 && unit.state != 1 && unit.state != 6 && unit.alive) {
			if (unit.statEffect != null) {
				if (unit.state == 1) {
					x += direction == -1 ? 20 : -20;
				}
				Animation effectAnim = StatusEffect.getAnimation(unit.statEffect.type);
				if (effectAnim != null) {
					switch (unit.statEffect.type) {
					case StatusEffect.STRENGTH_UP:
					case StatusEffect.AGILITY_UP:
					case StatusEffect.DEFENSE_UP:
					case StatusEffect.INNER_POWER_UP:
					case StatusEffect.STRENGTH_DOWN:
					case StatusEffect.DEFENSE_DOWN:
					case StatusEffect.AGILITY_DOWN: {
						// Facing -1 puts the turns count left of the frame at two thirds of its
						// height. Other facings put it 15 pixels right, just above the frame.
						if (direction == -1) {
							Animation.draw(effectAnim, graphics, x, y - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1], 0,
									GameScreen.frameCount / 3 % Animation.getFrameCount(effectAnim, 0), Util.isNone(direction));
							GameScreen.drawSmallNumber(graphics, unit.statEffect.turns, x - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[0] / 2 - 10,
									y - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1] / 3 * 2 - 10);
							break;
						}
						Animation.draw(effectAnim, graphics, x, y - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1], 0,
								GameScreen.frameCount / 3 % Animation.getFrameCount(effectAnim, 0), Util.isNone(direction));
						GameScreen.drawSmallNumber(graphics, unit.statEffect.turns, x + 15, y - 4 - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1]);
						break;
					}
					default:
						break;
					}
				}
			}
			if (unit.condition != null) {
				if (unit.state == 1) {
					x += direction == -1 ? 20 : -20;
				}
				switch (unit.condition.type) {
				case StatusEffect.SLEEP: {
					Animation effectAnim = StatusEffect.getAnimation(unit.condition.type);
					Animation.draw(effectAnim, graphics, x, y - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1], 0,
							GameScreen.frameCount / 3 % Animation.getFrameCount(effectAnim, 0), Util.isNone(direction));
					GameScreen.drawSmallNumber(graphics, unit.condition.turns, x + 10, y - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1] - 10);
					break;
				}
				case StatusEffect.FREEZE: {
					// Freeze shows only the first frame of its overlay, not an animated loop.
					Animation.draw(StatusEffect.getAnimation(unit.condition.type), graphics, x,
							y - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1], 0, 0, Util.isNone(direction));
					GameScreen.drawSmallNumber(graphics, unit.condition.turns, x + 10, y - 10);
					break;
				}
				case StatusEffect.POISON: {
					Animation effectAnim = StatusEffect.getAnimation(unit.condition.type);
					Animation.draw(effectAnim, graphics, x, y - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1], 0,
							GameScreen.frameCount / 3 % Animation.getFrameCount(effectAnim, 0), Util.isNone(direction));
					GameScreen.drawSmallNumber(graphics, unit.condition.turns, x + 15, y - 5 - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1]);
					break;
				}
				case StatusEffect.HEAL: {
					// A heal condition with no turns left ends drawing here.
					if (unit.condition.turns == 0) {
						return;
					}
					Animation effectAnim = StatusEffect.getAnimation(unit.condition.type);
					Animation.draw(effectAnim, graphics, x, y - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1], 0,
							GameScreen.frameCount / 3 % Animation.getFrameCount(effectAnim, 0), Util.isNone(direction));
					GameScreen.drawSmallNumber(graphics, unit.condition.turns, x + 10, y - 10);
					break;
				}
				default:
					break;
				}
			}
		}
	}

	// Draws a signed number from the digit sprite sheet, showing at most the given number of characters
	private static void drawNumber(Graphics graphics, long value, int x, int y, int digits)
	{
		// Positive values get a leading "+", and the first character of the text is always drawn
		// as a sign glyph. The image holds 17 by 21 glyphs: minus at x 0, plus at x 17, and digit
		// d at 34 + 17*d.
		if (digits == 0) {
			return;
		}
		String text;
		if (value > 0) {
			text = "+".concat(String.valueOf(value));
		} else {
			text = String.valueOf(value);
		}
		int length = text.length();
		// When the text has at least digits characters, the sign and middle characters come from
		// the row at y 21 and the last shown character from the row at y 0. A single digit shows
		// only the sign, from row 0. Example: -47 with digits 3 draws minus and 4 from row 21, and
		// 7 from row 0.
		if (digits <= length) {
			if (digits > 1) {
				if (value < 0) {
					Util.drawClippedRegion(graphics, GameScreen.numberImage, 0, 21, 17, 21, 0, x, y, 0);
				} else {
					Util.drawClippedRegion(graphics, GameScreen.numberImage, 17, 21, 17, 21, 0, x, y, 0);
				}
				x += 17;
				for (int i = 1; i < digits - 1; i++) {
					String digit = text.substring(i, i + 1);
					Util.drawClippedRegion(graphics, GameScreen.numberImage, 34 + Integer.parseInt(digit) * 17, 21, 17, 21, 0, x, y, 0);
					x += 17;
				}
			}
			if (digits == 1) {
				if (value < 0) {
					Util.drawClippedRegion(graphics, GameScreen.numberImage, 0, 0, 17, 21, 0, x, y, 0);
				} else {
					Util.drawClippedRegion(graphics, GameScreen.numberImage, 17, 0, 17, 21, 0, x, y, 0);
				}
				x += 17;
			} else {
				String digit = text.substring(digits - 1, digits);
				Util.drawClippedRegion(graphics, GameScreen.numberImage, 34 + Integer.parseInt(digit) * 17, 0, 17, 21, 0, x, y, 0);
				x += 17;
			}
		} else {
			// Shorter text is drawn whole from the row at y 21.
			if (value < 0) {
				Util.drawClippedRegion(graphics, GameScreen.numberImage, 0, 21, 17, 21, 0, x, y, 0);
			} else {
				Util.drawClippedRegion(graphics, GameScreen.numberImage, 17, 21, 17, 21, 0, x, y, 0);
			}
			x += 17;
			for (int i = 1; i < length; i++) {
				String digit = text.substring(i, i + 1);
				Util.drawClippedRegion(graphics, GameScreen.numberImage, 34 + Integer.parseInt(digit) * 17, 21, 17, 21, 0, x, y, 0);
				x += 17;
			}
		}
	}

	private static void drawVictory(BattleUnit unit, Graphics graphics, Animation anim, int x, int y, int direction)
	{
		// Dead units draw nothing in the victory state.
		if (!unit.alive) {
			return;
		}
		graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2, y - unit.game.shadowImage.getHeight() / 2, 0);
		Animation.draw(anim, graphics, x, y, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
	}

	private static void drawUseItem(BattleUnit unit, Graphics graphics, Animation anim, int x, int y, int direction)
	{
		graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2, y - unit.game.shadowImage.getHeight() / 2, 0);
		Animation.draw(anim, graphics, x, y, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
		// The recover animation follows the shared phaseTimer, so its frame matches
		// updateUseItem's tick.
		Animation.draw(unit.game.recoverAnimation, graphics, x, y, 0, phaseTimer, false);
	}

	private static void drawGuard(BattleUnit unit, Graphics graphics, Animation anim, int x, int y, int direction)
	{
		graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2, y - unit.game.shadowImage.getHeight() / 2, 0);
		Animation.draw(anim, graphics, x, y, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
		// On a tick when the guard timer is 0, only the unit is drawn.
		if (phaseTimer == 0) {
			return;
		}
		Animation.draw(unit.game.guardAnimation, graphics, x + (direction != -1 ? -20 : 20), y - 20, 0, phaseTimer, false);
	}

	static void drawDeath(BattleUnit unit, Graphics graphics, Animation anim, int x, int y, int direction)
	{
		// Draws the shared death animation at deathFrame in place of the unit.
		Animation.draw(unit.game.deathAnimation, graphics, x, y, 0, unit.deathFrame, false);
	}

	static void drawHurt(BattleUnit unit, Graphics graphics, Animation anim, int x, int y, int direction)
	{
		// Jitters the unit by a random signed offset on each axis every frame. Wait state 9 stays
		// still.
		int offsetX = (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3);
		int offsetY = (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3);
		if (unit.state == 9) {
			offsetX = 0;
			offsetY = 0;
		}
		Animation.draw(anim, graphics, x + offsetX, y + offsetY, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
	}

	static void drawHit(BattleUnit unit, Graphics g, Animation templateRes, int x, int y, int charDir)
	{
		Animation.draw(templateRes, g, x + (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3),
				y + (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3), unit.actionIndex, unit.actionFrame,
				Util.isNone(-1 * charDir));

		// Facing -1 scatters the sparks over a wider random spread (10 against 5) around half the
		// frame height.
		if (charDir == -1) {
			if (unit.hitTimer < 10) {
				int frame = unit.hitTimer % Animation.getFrameCount(unit.game.hitAnimation, 0);
				int nx = x + Util.randomInt(GameScreen.random, 10) * (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
				int ny = y + Util.randomInt(GameScreen.random, 10) * (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1)
						- Animation.getFrameSize(templateRes, unit.actionIndex, unit.actionFrame)[1] / 2;
				Animation.draw(unit.game.hitAnimation, g, nx, ny, 0, frame, false);
			}
		} else if (unit.hitTimer < 10) {
			int frame = unit.hitTimer % Animation.getFrameCount(unit.game.hitAnimation, 0);
			int nx = x + Util.randomInt(GameScreen.random, 5) * (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
			int ny = y + Util.randomInt(GameScreen.random, 5) * (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1)
					- Animation.getFrameSize(templateRes, unit.actionIndex, unit.actionFrame)[1] / 2;
			Animation.draw(unit.game.hitAnimation, g, nx, ny, 0, frame, false);
		}
		// A 24-pixel hp bar, black outline with red fill, sits 4 pixels above the frame.
		unit.drawBar(g, x - 12, y - 4 - Animation.getFrameSize(templateRes, unit.actionIndex, unit.actionFrame)[1], 24,
				unit.maxHpCap, unit.hp, 3, 0, 0xff0000);
	}

	void drawBar(Graphics g, int x, int y, int width, int maxVal, int curVal, int height, int bgColor, int fgColor) {
		// draw bg border
		g.setColor(bgColor);
		g.drawRect(x, y, width, height);
		g.setColor(fgColor);
		// Fill width is curVal*width/maxVal: 50 of 200 over 24 pixels gives 6. A maxVal of 0
		// throws ArithmeticException.
		g.fillRect(x, y, curVal * width / maxVal, height);
	}

	static void drawAttack(BattleUnit unit, Graphics g, Animation anim, int x, int y, int direction)
	{
		// Same layout as drawSkill, except that step 1 follows the unit's slide and puts the dust
		// 5 pixels behind it, and steps 3, 5 and 6 share the 40-pixel position.
		switch (battlePhase) {
		case 0: {
			int drawX = x + (direction == -1 ? phaseTimer : -1 * phaseTimer);
			int drawY = y;
			g.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, drawY - unit.game.shadowImage.getHeight() / 2, 0);
			Animation.draw(anim, g, drawX, drawY, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
			break;
		}
		case 1: {
			int drawX = x + (direction == -1 ? phaseTimer : -1 * phaseTimer);
			int drawY = y;
			if (phaseTimer < 2) {
				Animation.draw(unit.game.dustAnimation, g, drawX - (direction == -1 ? 5 : -5), drawY, 0, phaseTimer, Util.isNone(-1 * direction));
			}
			if (phaseTimer < 3) {
				Animation.draw(unit.game.dashAnimation, g, drawX, drawY, 0, phaseTimer, Util.isNone(-1 * direction));
			}
			break;
		}
		case 2: {
			int baseX;
			int baseY;
			if (unit == unit.game.equipSlotC) {
				baseX = unit.game.targetX;
				baseY = unit.game.targetY;
			} else {
				baseX = unit.game.actorX;
				baseY = unit.game.actorY;
			}
			int drawX = baseX - (direction == -1 ? 50 : -50);
			int drawY = baseY;
			if (phaseTimer < 3) {
				Animation.draw(unit.game.dashAnimation, g, drawX, drawY, 0, phaseTimer, Util.isNone(direction));
				break;
			}
			drawX = baseX - (direction == -1 ? 45 : -45);
			g.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, drawY - unit.game.shadowImage.getHeight() / 2, 0);
			Animation.draw(anim, g, drawX, drawY, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
			break;
		}
		case 3:
		case 5:
		case 6: {
			int baseX;
			int baseY;
			if (unit == unit.game.equipSlotC) {
				baseX = unit.game.targetX;
				baseY = unit.game.targetY;
			} else {
				baseX = unit.game.actorX;
				baseY = unit.game.actorY;
			}
			int drawX = baseX - (direction == -1 ? 40 : -40);
			int drawY = baseY;
			g.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, drawY - unit.game.shadowImage.getHeight() / 2, 0);
			Animation.draw(anim, g, drawX, drawY, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
			break;
		}
		default: {
			int baseX;
			int baseY;
			if (unit == unit.game.equipSlotC) {
				baseX = unit.game.targetX;
				baseY = unit.game.targetY;
			} else {
				baseX = unit.game.actorX;
				baseY = unit.game.actorY;
			}
			int drawX = baseX - (direction == -1 ? 45 : -45);
			int drawY = baseY;
			g.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, drawY - unit.game.shadowImage.getHeight() / 2, 0);
			Animation.draw(anim, g, drawX, drawY, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * direction));
			break;
		}
		}
	}

	static void drawIdle(BattleUnit unit, Graphics g, Animation res, int x, int y, int charDir)
	{
		if (unit.alive)
		{
			// Idle always shows row 0.
			unit.actionIndex = 0;
			// The cast overlay advances every second frame. When the counter reaches its last
			// frame index, this unit and every right-line unit are marked dead, the overlay is
			// released and the battle is won.
			if (unit.playsCastAnim && unit.animFrame < Animation.getFrameCount(unit.game.game.castAnim, 0))
			{
				Animation.draw(unit.game.game.castAnim, g, x, y, 0, unit.animFrame, false);
				if (GameScreen.frameCount % 2 == 0) unit.animFrame++;
				if (unit.animFrame == Animation.getFrameCount(unit.game.game.castAnim, 0) - 1)
				{
					unit.alive = false;
					unit.playsCastAnim = false;
					unit.animFrame = 0;
					for (byte i = 0; i < unit.game.rightLine.length; i++) {
						if (unit.game.rightLine[i] != null) {
							unit.game.rightLine[i].playsCastAnim = false;
							unit.game.rightLine[i].animFrame = 0;
							unit.game.rightLine[i].alive = false;
						}
					}
					Animation.release(unit.game.game.castAnim);
					unit.game.game.castAnim = null;
					unit.game.onBattleWin();
					return;
				}
			}
			Animation.draw(res, g, x, y, unit.actionIndex, unit.actionFrame, Util.isNone(-1 * charDir));
			// The selection marker under a side -1 unit advances each draw and loops.
			if (unit.game.showSelection && unit.side == -1 && unit.animFrame < Animation.getFrameCount(unit.game.selectAnimation, 0)) {
				Animation.draw(unit.game.selectAnimation, g, x, y + 4, 0, unit.animFrame, false);
				unit.animFrame++;
				if (unit.animFrame == Animation.getFrameCount(unit.game.selectAnimation, 0))
					unit.animFrame = 0;
			}
			// The highlight plays once, advancing every second frame, then switches itself off.
			if (unit.showEffect && unit.side == -1 && unit.animFrame < Animation.getFrameCount(unit.game.highlightAnimation, 0)) {
				Animation.draw(unit.game.highlightAnimation, g, x, y, 0, unit.animFrame, false);
				if (GameScreen.frameCount % 2 == 0) unit.animFrame++;
				if (unit.animFrame == Animation.getFrameCount(unit.game.highlightAnimation, 0)) {
					unit.showEffect = false;
					unit.animFrame = 0;
				}
			}
		}
	}

	static int[] getBaseStats(int templateId, GameScreen game)
	{
		// Returns the template's six stat values in the order initStats reads them: hp, mp,
		// attack, defense, agility and potential.
		StatTable loader = new StatTable(game);
		return loader.getStats(templateId);
	}

	static int getTier(int templateId, GameScreen game) {
		StatTable loader = new StatTable(game);
		return loader.getTier(templateId);
	}

	static int[][] getDrops(int templateId, GameScreen game)
	{
		return templates[templateId].drops;
	}

	static String getTemplateName(int templateId, GameScreen game)
	{
		return templates[templateId].name;
	}

	static void applyStats(BattleUnit unit, boolean keepCurrent)
	{
		// keepCurrent only clamps hp and mp to the new maxima.
		if (keepCurrent)
		{
			unit.maxHpCap = unit.maxHp;
			if (unit.hp > unit.maxHpCap)
			{
				unit.hp = unit.maxHpCap;
			}
			unit.maxMp = unit.maxMpCap;
			if (unit.mpValue > unit.maxMp)
			{
				unit.mpValue = unit.maxMpCap;
			}
		}
		else
		{
			// Keep the missing amount of hp and mp when the maximum changes
			if (unit.hp == 0) {
				unit.hp = unit.maxHp;
				unit.maxHpCap = unit.maxHp;
			} else {
				// Example: 90 of 120 hp with a new maxHp of 150 gives 120. A result of 0 or less
				// becomes 1, so a rebuild never kills; hp of exactly 0 instead fills to full.
				unit.hp = unit.maxHp - (unit.maxHpCap - unit.hp);
				if (unit.hp <= 0) {
					unit.hp = 1;
				}
			}
			unit.maxHpCap = unit.maxHp;
			if (unit.mpValue == 0) {
				unit.mpValue = unit.maxMpCap;
				unit.maxMp = unit.maxMpCap;
			} else {
				// mp follows the same rule, with maxMp as the old ceiling.
				unit.mpValue = unit.maxMpCap - (unit.maxMp - unit.mpValue);
				if (unit.mpValue <= 0) {
					unit.mpValue = 1;
				}
			}
			unit.maxMp = unit.maxMpCap;
		}
		// Live stats restart from base values, so bonuses added after this call do not stack
		// across rebuilds.
		unit.attackPower = unit.baseAttack;
		unit.potential = unit.basePotential;
		unit.agility = unit.baseAgility;
		unit.defense = unit.baseDefense;
	}

	static void applyItemEffect(BattleUnit unit, Weapon item)
	{
		if (item == null) {
			return;
		}
		// Item bonuses come in the same six-stat order. hp and mp bonuses raise both the current
		// value and the live ceiling.
		int[] bonus = Weapon.getTotalStats(item, item.itemId, unit.game);
		if (bonus[0] != 0) {
			unit.hp += bonus[0];
			unit.maxHpCap += bonus[0];
		}
		if (bonus[1] != 0) {
			unit.mpValue += bonus[1];
			unit.maxMp += bonus[1];
		}
		if (bonus[2] != 0) {
			unit.attackPower += bonus[2];
		}
		if (bonus[3] != 0) {
			unit.defense += bonus[3];
		}
		if (bonus[4] != 0) {
			unit.agility += bonus[4];
		}
		if (bonus[5] != 0) {
			unit.potential += bonus[5];
		}
	}

	public static void refresh(BattleUnit unit)
	{
		// Order: base values, weapon, equipment, status bonus, then the class bonus for types
		// below 3, so the class multiplier also scales the status change. Example: defense 50 with
		// a 20 percent raise gives 60, and animIndex 3 makes that 78.
		applyStats(unit, false);
		if (unit.weaponItem != null) {
			applyItemEffect(unit, unit.weaponItem);
		}
		for (int i = 0; i < unit.equipItems.length; i++) {
			applyItemEffect(unit, unit.equipItems[i]);
		}
		applyStatusBonus(unit);
		if (unit.unitType < 3) {
			applyClassBonus(unit);
		}
	}

	private static void applyClassBonus(BattleUnit unit)
	{
		// Picks a bonus by GameScreen.animIndex. Values other than 0 and 3 change nothing.
		switch (GameScreen.animIndex) {
		case 0:
			// Multiplies agility by 6/4, so 10 becomes 15. The multiply comes before the divide so
			// small values are not truncated to zero first.
			unit.agility = 6 * unit.agility / 4;
			break;
		case 3:
			// Multiplies defense by 1.3 in integers, so 50 becomes 65.
			unit.defense = 13 * unit.defense / 10;
			break;
		default:
			break;
		}
	}

	static void applyStatusBonus(BattleUnit unit)
	{
		// Only statEffect is read; a condition changes no stats here. Lowering uses the same
		// percent rule: agility 40 with a 25 percent lowering loses 40/10*25/10 = 10.
		if (unit.statEffect != null) {
			switch (unit.statEffect.type) {
			case StatusEffect.STRENGTH_UP:
				// Adds the effect's percent of attack, dividing by 10 first so the product stays small.
				// For example, attack 250 with percent 20 gives 250/10 = 25, then 25*20/10 = 50, so
				// attack becomes 300. Any remainder of the first division is lost, so 9 attack
				// gains nothing.
				unit.attackPower += unit.attackPower / 10 * unit.statEffect.percent / 10;
				break;
			case StatusEffect.AGILITY_UP:
				unit.agility += unit.agility / 10 * unit.statEffect.percent / 10;
				break;
			case StatusEffect.DEFENSE_UP:
				unit.defense += unit.defense / 10 * unit.statEffect.percent / 10;
				break;
			case StatusEffect.STRENGTH_DOWN:
				unit.attackPower -= unit.attackPower / 10 * unit.statEffect.percent / 10;
				break;
			case StatusEffect.DEFENSE_DOWN:
				unit.defense -= unit.defense / 10 * unit.statEffect.percent / 10;
				break;
			case StatusEffect.AGILITY_DOWN:
				unit.agility -= unit.agility / 10 * unit.statEffect.percent / 10;
				break;
			default:
				break;
			}
		}
	}

	static int getMoveSpeed(int templateId, GameScreen game)
	{
		// Returns 50 for every template.
		return 50;
	}

	static int getTierValue(int templateId, GameScreen game)
	{
		int tier = getTier(templateId, game);
		int value = 300;
		// Tiers 0 to 3 give 400, 800, 1600 and 3200; any other tier gives 300.
		switch (tier) {
		case 0:
			value = 400;
			break;
		case 1:
			value = 800;
			break;
		case 2:
			value = 1600;
			break;
		case 3:
			value = 3200;
			break;
		default:
			break;
		}
		return value;
	}

	static int getTemplateRank(int templateId, GameScreen game)
	{
		return templates[templateId].type;
	}

	static void freeAnimations()
	{
		// Releases each loaded template animation held in StatTable.entries and clears that
		// entry's reference.
		for (int i = 0; i < StatTable.entries.length; i++) {
			if (StatTable.entries[i] != null && StatTable.entries[i].animation != null) {
				Animation.release(StatTable.entries[i].animation);
				StatTable.entries[i].animation = null;
			}
		}
	}

	static void freeAnimation(int templateId)
	{
		// The template's image row must exist, since the found entry is used without a null check.
		Entry entry = StatTable.findRow(templates[templateId].imageId);
		if (entry.animation != null) {
			Animation.release(entry.animation);
			entry.animation = null;
		}
	}

	static void startGuard(BattleUnit unit, int side)
	{
		// Restarts the shared timer, which updateGuard uses to count the guard's ten ticks.
		phaseTimer = 0;
		unit.flashTimer = -1;
		unit.state = 10;
		unit.side = side;
		unit.pendingValue = 0;
		unit.actionIndex = 0;
		unit.actionFrame = 0;
	}

	static void startUseItem(BattleUnit unit, int amount, boolean isCritical, int side)
	{
		// Restarts the shared timer, which updateUseItem and drawUseItem use to count the item
		// frames.
		phaseTimer = 0;
		unit.isCritical = isCritical;
		unit.flashTimer = -1;
		unit.state = 11;
		unit.side = side;
		unit.pendingValue = amount;
		unit.actionIndex = 0;
		unit.actionFrame = 0;
	}
}
