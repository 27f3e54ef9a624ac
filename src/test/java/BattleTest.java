/*
 * Drives whole battles through the simulated phone. Every test calls newGame, starts a fight the
 * way the world does, then presses keys and waits on game state until an expected screen, phase or
 * unit state appears. The helpers share the field g, which newGame sets and the save test replaces
 * after its reload, so each helper must run after one of them. heroTurn is the point where each
 * step syncs: attack and command both wait for it before pressing, so their key presses always
 * land on a hero's command menu. tearDown stops the phone after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Battles started as the world would start them (startFight, startNormalFight, checkEncounter), played through the canvas. */
public class BattleTest {
    /**
     * Game under test; it is reassigned by newGame and again after the reload in the save test.
     */
    GameScreen g;

    @After
    public void tearDown() throws Exception {
        // Stops the phone so the next test does not run against the same game.
        Phone.stop();
    }

    /** A new game with the party the world builds from the hero templates (each with its basic skill type*7). */
    WorldTest world = new WorldTest();

    void newGame() throws Exception {
        // animIndex is static, so without this reset it would keep a value from an earlier test
        // and the tactics test could not expect exactly 1 after a single step.
        GameScreen.animIndex = 0;
        world.newGame(-7);
        g = world.game;
    }

    BattleUnit hero(int i) {
        // Party order from heroList, not the agility order kept in partyUnits.
        return (BattleUnit) g.heroList.elementAt(i);
    }

    Vector enemies(int... ids) {
        Vector v = new Vector();
        for (int id : ids) {
            // One member per id, each built by createMember with 1, null and -1 as the other
            // arguments.
            v.addElement(g.createMember(id, 1, null, -1));
        }
        return v;
    }

    BattleUnit enemy(Vector v, int i) {
        return (BattleUnit) v.elementAt(i);
    }

    /** GOTO_FIGHT_EVENT's entity: members, win record, lose record, needHint, no tutorial. */
    void fight(Vector members, int win, int lose) {
        // Tests pass -1 for a side that has no record; a loss with lose -1 ends at the title
        // screen, as the defeat test shows.
        g.startFight(new Entity(38, members, win, lose, true, true));
    }

    /** Waits for a hero's command menu and returns that hero. */
    BattleUnit heroTurn() throws InterruptedException {
        // Screen 16 at phase 1 with no tip target, and the unit at selectedIndex on side -1, so
        // monsters' turns and tutorial tips do not satisfy the wait.
        Phone.waitFor("a hero's turn", () -> GameScreen.screenId == 16 && g.phase == 1 && g.currentTarget == null
                && g.partyUnits[g.game.selectedIndex].side == -1);
        return g.partyUnits[g.game.selectedIndex];
    }

    /** 攻击 → skill in the given slot → (one target) the n-th live target further down. */
    void attack(int slot, int down) throws InterruptedException {
        heroTurn();
        Phone.press(-5);
        // Waits for the help text as well as screen 19, so the slot presses move through a list
        // that is already filled.
        Phone.waitFor("the skill list", () -> GameScreen.screenId == 19 && MainScreen.helpLines != null);
        for (int i = 0; i < slot; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        // Only a one-target skill reaches screen 88; an all-target skill or an MP failure skips
        // these presses. For example, attack(0, 1) picks slot 0 and then the second live target.
        if (GameScreen.screenId == 88) {
            for (int i = 0; i < down; i++) {
                Phone.press(-2);
            }
            Phone.press(-5);
        }
    }

    void command(int index) throws InterruptedException {
        heroTurn();
        // Counts down from the top entry of g.commands, so command(3) is 必杀 and command(4) is 逃跑.
        for (int i = 0; i < index; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
    }

    /** 镖局's choice answered: 2 比武, 3 去野外. */
    void escort(int answer) throws Exception {
        world.escortChoice();
        // Starting from the first option, 2 presses reach 比武 and 3 reach 去野外; the loop then talks
        // until the battle screen 16 opens.
        for (int i = 0; i < answer; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        world.talkUntil("the fight", () -> GameScreen.screenId == 16);
    }

    @Test
    public void theEscortChiefsBoutTeachesTheFirstFightAndRunsItsWinRecord() throws Exception {
        newGame();
        escort(2);
        // 比武 is a fixed fight against a type-3 unit, and it opens the tutorial with its dialog
        // showing.
        assertTrue(g.fixedBattle);
        assertEquals(3, enemy(g.fightEnemies, 0).unitType);
        assertTrue(g.inTutorial);
        assertNotNull(GameScreen.dialogLines);
        // Two selects clear the tutorial dialog before the menu tip appears.
        Phone.press(-5);
        Phone.press(-5);
        assertNull(GameScreen.dialogLines);
        // The tip shows a target with id 2 at phase 1 and carries the 攻击 label.
        Phone.waitFor("the menu tip", () -> g.currentTarget != null && g.currentTarget.id == 2 && g.phase == 1);
        assertEquals("攻击", g.messageText);
        // Down then select while the tip is showing keeps the battle screen in place.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(16, GameScreen.screenId);
        // Up and select move the tip to id 1; the next select opens the skill list and clears the
        // tip.
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(1, g.currentTarget.id);
        Phone.press(-5);
        assertEquals(19, GameScreen.screenId);
        assertNull(g.currentTarget);
        // Backs out of the skill list, then 必杀 wins the fight outright.
        Phone.press(-7);
        command(3);
        Phone.waitFor("the victory", () -> g.phase == 12);
        // Gold is read at the victory, so the +50 afterwards comes from the win record alone.
        long gold = GameScreen.gold;
        Phone.press(-5);
        world.talkUntil("the win record", () -> GameScreen.screenId == 2 && g.record == null);
        assertEquals(gold + 50, GameScreen.gold);
    }

    @Test
    public void encountersStartRandomFightsFromTheTableAndFixedFightsWithTheirMembers() throws Exception {
        newGame();
        int before = GameScreen.screenId;
        assertEquals(1, g.encounters.size());
        // Two hundred checks on the first map never change the screen, even though it has one
        // encounter entry.
        for (int i = 0; i < 200; i++) {
            g.checkEncounter();
        }
        assertEquals(before, GameScreen.screenId);
        world.toSecondMap(true);
        assertEquals(2, g.encounters.size());
        // Alternates down and up on the second map; the bound of 400 presses keeps a run without a
        // fight from hanging.
        for (int i = 0; GameScreen.screenId != 16; i++) {
            assertTrue(i < 400);
            Phone.press(i % 2 == 0 ? -2 : -1);
            // Each press waits until either a battle has opened or the step has finished, so
            // presses do not stack up during a step.
            Phone.waitFor("a step or a fight", () -> GameScreen.screenId == 16 || !g.stepping && g.player.actionState == 0);
        }
        assertFalse(g.fixedBattle);
        assertTrue(g.fightEnemies.size() >= 1 && g.fightEnemies.size() <= 2);
        for (int i = 0; i < g.fightEnemies.size(); i++) {
            // A random fight has one or two members, each of type 4 or 5 at level 1 or 2.
            assertTrue(enemy(g.fightEnemies, i).unitType == 4 || enemy(g.fightEnemies, i).unitType == 5);
            assertTrue(enemy(g.fightEnemies, i).level >= 1 && enemy(g.fightEnemies, i).level <= 2);
        }
        assertNotNull(g.backgroundImage);
        Phone.waitFor("the slide-in", () -> g.phase == 11 || g.phase == 1);
        // During the slide-in the first hero stands to the left of the first monster.
        assertTrue(hero(0).screenX < enemy(g.fightEnemies, 0).screenX);
        Phone.waitFor("the screen to settle", () -> GameScreen.screenId == 16);
        // endBattle(-1) goes straight back to the map screen that was open before.
        g.endBattle(-1);
        assertEquals(before, GameScreen.screenId);

        Vector members = enemies(3, 5);
        fight(members, 4, 5);
        assertTrue(g.fixedBattle);
        // A fixed fight keeps the given members in rightLine order and stores both record numbers.
        assertSame(members.elementAt(0), g.rightLine[0]);
        assertSame(members.elementAt(1), g.rightLine[1]);
        assertEquals(4, g.winRecord);
        assertEquals(5, g.loseRecord);
    }

    @Test
    public void aMemberFromTheBenchTakesTheActingMembersPlaceOnTheField() throws Exception {
        newGame();
        // Walks to 灵狐 and recruits it; as the fourth hero it starts on the bench, which is why
        // indexOfUnit returns -1.
        world.walk(-2, 1);
        world.walk(-3, 1);
        world.walk(-2, 1);
        Phone.press(-5);
        world.talkUntil("灵狐's status", () -> GameScreen.screenId == 20);
        Phone.press(-7);
        world.idle();
        BattleUnit fox = hero(3);
        assertEquals("灵狐", fox.title);
        world.walk(-1, 1);
        escort(3);
        assertFalse(g.fixedBattle);
        assertEquals(-1, g.indexOfUnit(fox, true));
        BattleUnit acting = heroTurn();
        int slot = g.indexOfUnit(acting, true);
        // From the command menu, -7 opens screen 17, and another -7 returns to screen 16.
        Phone.press(-7);
        assertEquals(17, GameScreen.screenId);
        MenuTest.keys(-7);
        assertEquals(16, GameScreen.screenId);
        // Three downs from the top of this menu reach the benched fox, whose menu offers exchange,
        // status and cancel.
        MenuTest.keys(-7, -2, -2, -2, -5);
        assertEquals("更换出战,状态属性,取消", String.join(",", g.menuLabels));
        MenuTest.keys(-2, -5);
        assertEquals(20, GameScreen.screenId);
        assertSame(fox, g.charScreen.hero);
        // Back from status, then up and select choose 更换出战; the fox takes the acting hero's slot
        // on the field and in the turn order.
        MenuTest.keys(-7, -1, -5);
        assertEquals(16, GameScreen.screenId);
        Phone.waitFor("the exchange", () -> g.heroes[slot] == fox);
        assertEquals(-1, g.indexOfUnit(acting, true));
        assertTrue(java.util.Arrays.asList(g.partyUnits).contains(fox));
        heroTurn();
    }

    @Test
    public void theTurnBarFollowsAgilityAndMonstersPickTheirOwnAction() throws Exception {
        newGame();
        Vector members = enemies(4, 3);
        // Agility 100 puts this monster at the head of the agility-sorted partyUnits.
        enemy(members, 0).agility = 100;
        fight(members, -1, -1);
        assertSame(members.elementAt(0), g.partyUnits[0]);
        for (int i = 1; i < g.partyUnits.length; i++) {
            assertTrue(g.partyUnits[i - 1].agility >= g.partyUnits[i].agility);
        }
        BattleUnit first = heroTurn();
        // The monster acts first, so the first hero turn is partyUnits[1] and some hero is already
        // hurt.
        assertSame(g.partyUnits[1], first);
        assertTrue(hero(0).hp < hero(0).maxHpCap || hero(1).hp < hero(1).maxHpCap || hero(2).hp < hero(2).maxHpCap);
        assertEquals("攻击,战术,物品,必杀,逃跑,商城", String.join(",", g.commands));
        // Up from entry 0 wraps to the last of the six commands, index 5.
        Phone.press(-1);
        assertEquals(5, g.menuIndex);
    }

    @Test
    public void attackOpensTheSkillListTargetsAndStrikesWithTheCombo() throws Exception {
        newGame();
        Vector members = enemies(5);
        fight(members, -1, -1);
        BattleUnit su = heroTurn();
        // A type-5 member has 80 HP when built this way.
        assertEquals(80, enemy(members, 0).hp);
        // Skill 8 goes in slot 1 with MP at 0, so choosing it brings up the 内力不够 notice and then
        // returns to the list.
        BattleUnit.addSkill(su, 8, 1);
        su.mpValue = 0;
        su.attackPower = 100;
        enemy(members, 0).defense = 50;
        attack(1, 0);
        Phone.waitFor("the MP notice", () -> GameScreen.screenId == 7);
        assertEquals("内力不够!", GameScreen.noticeText);
        Phone.waitFor("the skill list again", () -> GameScreen.screenId == 19);
        // Up returns to slot 0, and two selects confirm the skill and its target.
        Phone.press(-1);
        Phone.press(-5);
        Phone.pressOn(88, -5);
        assertEquals(16, GameScreen.screenId);
        assertTrue(GameScreen.promptActive);
        Phone.waitFor("the combo prompt", () -> GameScreen.autoMode);
        // One select during the combo prompt raises gradeLevel to 1.
        Phone.press(-5);
        assertEquals(1, GameScreen.gradeLevel);
        Phone.waitFor("the hit", () -> enemy(members, 0).hp < 80);
        // The hit must take some HP while leaving at least 20 of the 80.
        assertTrue(enemy(members, 0).hp >= 20);
        assertTrue(String.valueOf(g.actions).indexOf("使用特技 流云掌") != -1);
    }

    @Test
    public void tacticsChangeThePartysTactic() throws Exception {
        newGame();
        fight(enemies(3), -1, -1);
        command(1);
        // Tactics opens screen 118; one down and select set animIndex from 0 to 1, and hero 1's
        // agility becomes 14.
        assertEquals(118, GameScreen.screenId);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(16, GameScreen.screenId);
        assertEquals(1, GameScreen.animIndex);
        assertEquals(14, hero(1).agility);
    }

    @Test
    public void anItemFromTheBagGoesToATargetAndIsUsedUp() throws Exception {
        newGame();
        // The bag holds only item 0, so using it must leave list 0 empty.
        g.addItem(g.createObject(0));
        hero(0).hp = 20;
        fight(enemies(3), -1, -1);
        command(2);
        assertEquals(74, GameScreen.screenId);
        // Three selects lead through screen 74 to the target screen 88, and the fourth one uses
        // the item.
        Phone.press(-5);
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(88, GameScreen.screenId);
        Phone.press(-5);
        assertEquals(0, g.getItemList(0).size());
        Phone.waitFor("the item's turn", () -> hero(0).state == 11);
        Phone.waitFor("the turn to end", () -> hero(0).state == 0);
        // HP goes up by a quarter of maxHpCap plus 30; with maxHpCap 100 that is 20 + 25 + 30 =
        // 75.
        assertEquals(20 + hero(0).maxHpCap / 4 + 30, hero(0).hp);
    }

    @Test
    public void theUltimateKillsEveryMonsterOnceThenAsksForThePurchase() throws Exception {
        newGame();
        int before = GameScreen.screenId;
        Vector members = enemies(3, 4);
        fight(members, -1, -1);
        command(3);
        // The first 必杀 ends the battle at once and kills both monsters.
        assertFalse(g.battleActive);
        Phone.waitFor("the victory", () -> g.phase == 12);
        assertFalse(enemy(members, 0).alive || enemy(members, 1).alive);
        Phone.press(-5);
        assertEquals(before, GameScreen.screenId);
        assertNull(g.game);

        // A second use in a new fight opens the purchase screen 83; backing out returns to phase 1
        // with the monster alive.
        fight(members = enemies(3), -1, -1);
        command(3);
        assertEquals(83, GameScreen.screenId);
        Phone.press(-7);
        assertEquals(16, GameScreen.screenId);
        assertEquals(1, g.phase);
        assertTrue(enemy(members, 0).alive);
    }

    @Test
    public void afterARestartTheLoadedGameAsksToBuyTheUltimateAndUnpaidKillsNobody() throws Exception {
        newGame();
        SaveTest save = new SaveTest();
        save.world = world;
        // Saves from the menu and reloads on the next run, so g must be taken again from world.
        save.saveFromMenu(0);
        save.loadOnNextRun();
        g = world.game;
        escort(3);
        command(3);
        assertEquals(83, GameScreen.screenId);
        // Confirming the purchase in the reloaded game fails with the notice, and no enemy dies.
        Phone.press(-5);
        assertEquals("购买失败，短信没有发送成功", GameScreen.noticeText);
        Phone.waitFor("the battle", () -> GameScreen.screenId == 16);
        assertEquals(1, g.phase);
        for (int i = 0; i < g.fightEnemies.size(); i++) {
            assertTrue(enemy(g.fightEnemies, i).alive);
        }
    }

    @Test
    public void fleeingAsksThenFailsInAFixedFightAndRollsInARandomOne() throws Exception {
        newGame();
        int before = GameScreen.screenId;
        fight(enemies(3), -1, -1);
        command(4);
        // Flee asks first on screen 9; in a fixed fight, yes only logs the failure.
        assertEquals(9, GameScreen.screenId);
        Phone.press(-5);
        assertEquals("固定战斗中不能逃脱！", g.actions.lastElement());
        assertEquals(16, GameScreen.screenId);
        g.endBattle(-1);
        g.startNormalFight();
        // A random fight either logs 逃跑失败! or shows the success notice on screen 7; the loop keeps
        // trying until it succeeds.
        while (GameScreen.screenId != 7) {
            command(4);
            Phone.press(-5);
            assertTrue(GameScreen.screenId == 7 || "逃跑失败!".equals(g.actions.lastElement()));
        }
        assertEquals("逃跑成功", GameScreen.noticeText);
        Phone.waitFor("the map", () -> GameScreen.screenId == before);
        assertNull(g.game);
    }

    @Test
    public void theShopOpensFromBattleAndReturnsToIt() throws Exception {
        newGame();
        fight(enemies(3), -1, -1);
        command(5);
        assertEquals(74, GameScreen.screenId);
        // From battle the shop opens in itemCtx state 0, and -7 returns to screen 16.
        assertEquals(0, g.itemCtx.state);
        Phone.press(-7);
        assertEquals(16, GameScreen.screenId);
    }

    @Test
    public void poisonCountsDownTheDeadFallAndReinforcementsStepIn() throws Exception {
        newGame();
        // Skill 1 in slot 1 is the poisoning attack used below.
        BattleUnit.addSkill(hero(0), 1, 1);
        Vector members = enemies(3, 3, 3, 4);
        // Members 0 and 2 have 1 HP, so any hit kills them.
        enemy(members, 0).hp = 1;
        enemy(members, 2).hp = 1;
        fight(members, -1, -1);
        attack(0, 0);
        Phone.waitFor("the first death", () -> enemy(members, 0).state == 3);
        attack(1, 0);
        Phone.waitFor("the poisoned blade", () -> hero(0).state == 6);
        assertFalse(hero(0).isCritical);
        Phone.waitFor("the poison", () -> enemy(members, 1).condition != null);
        // The poison is condition type 5 lasting 3 turns.
        assertEquals(5, enemy(members, 1).condition.type);
        assertEquals(3, enemy(members, 1).condition.turns);
        // With member 0 dead, one step down from the first live target selects member 2.
        attack(0, 1);
        Phone.waitFor("the second death", () -> !enemy(members, 2).alive);
        // The poison's turn lowers its count to 2 and costs HP.
        Phone.waitFor("the poison's turn", () -> enemy(members, 1).condition.turns == 2);
        assertTrue(enemy(members, 1).hp < enemy(members, 1).maxHpCap);
        enemy(members, 1).hp = 1;
        attack(0, 0);
        // Once the front members fall, the fourth member leaves reinforcements and takes
        // rightLine[0], joining the turn order.
        Phone.waitFor("the reinforcement", () -> g.rightLine[0] == members.elementAt(3));
        assertEquals(0, g.reinforcements.size());
        assertTrue(java.util.Arrays.asList(g.partyUnits).contains(members.elementAt(3)));
    }

    /** Passes the heroes' turns (a fixed fight cannot be fled) until the monster casts its skill. */
    void untilCast(BattleUnit m) throws Exception {
        // Capped at 30 rounds; on each hero turn the test flees, which in a fixed fight only
        // passes the turn.
        for (int i = 0; m.state != 6; i++) {
            assertTrue(i < 30);
            Phone.waitFor("a turn", () -> m.state == 6 || g.phase == 1 && g.partyUnits[g.game.selectedIndex].side == -1);
            if (m.state != 6) {
                command(4);
                Phone.press(-5);
            }
        }
    }

    @Test
    public void monstersCastOnEveryHeroAndHealTheirWeakestAlly() throws Exception {
        newGame();
        Vector members = new Vector();
        // Each member gets one skill, 2 or 4; high defense and agility with attack 1 let them act
        // first and survive until they cast.
        members.addElement(g.createMember(3, 1, new int[]{2}, -1));
        members.addElement(g.createMember(3, 1, new int[]{4}, -1));
        for (int i = 0; i < 2; i++) {
            enemy(members, i).agility = 100;
            enemy(members, i).attackPower = 1;
            enemy(members, i).defense = 200;
        }
        BattleUnit sweeper = enemy(members, 0);
        BattleUnit healer = enemy(members, 1);
        sweeper.hp = 20;
        fight(members, -1, -1);
        untilCast(healer);
        // The healer targets its weakest ally, the sweeper at 20 HP.
        assertSame(sweeper, g.selectedTargets[0]);
        Phone.waitFor("the heal", () -> healer.state == 0);
        assertTrue(sweeper.hp > 20);
        untilCast(sweeper);
        // The sweeper's skill hits all three heroes at once.
        assertEquals(3, g.selectedTargets.length);
        Phone.waitFor("the sweep", () -> sweeper.state == 0);
        for (int i = 0; i < 3; i++) {
            assertTrue(hero(i).hp < hero(i).maxHpCap);
        }
    }

    @Test
    public void whenNobodyCanActTheSleepersTimersRunOutOnTheTurnBar() throws Exception {
        newGame();
        fight(enemies(3), -1, -1);
        heroTurn();
        for (int i = 0; i < g.partyUnits.length; i++) {
            // Every unit, the monster included, gets condition 3 for 2 turns.
            g.partyUnits[i].condition = new StatusEffect();
            g.partyUnits[i].condition.type = 3;
            g.partyUnits[i].condition.turns = 2;
        }
        command(4);
        Phone.press(-5);
        // With nobody able to act, the turn bar has to run the timers out before a hero gets a
        // turn, which is why its condition is null by then.
        assertNull(heroTurn().condition);
    }

    @Test
    public void victoryGivesExperienceLevelsMoneyDropsAndCaptures() throws Exception {
        newGame();
        g.addItem(g.createObject(160));
        long gold = GameScreen.gold;
        int before = GameScreen.screenId;
        Vector members = enemies(5);
        enemy(members, 0).hp = 1;
        fight(members, 7, -1);
        BattleUnit su = heroTurn();
        // One experience point short of the next level, so this win brings level 2.
        su.experience = su.requiredExp - 1;
        attack(0, 0);
        Phone.waitFor("the victory poses", () -> su.state == 12);
        Phone.waitFor("the rewards", () -> g.phase == 12);
        assertEquals(2, su.level);
        assertEquals(6, su.baseStats[6]);
        assertEquals(gold + 10, GameScreen.gold);
        assertEquals(1, g.getItemList(0).size());
        assertEquals(0, g.getItemList(1).size());
        // The capture line appears exactly when enemyUnits holds one entry afterwards.
        assertEquals(g.enemyUnits.size() == 1, String.join(",", GameScreen.dialogLines).indexOf("收服了 蛇妖") != -1);
        assertEquals("战斗胜利！", GameScreen.dialogLines[0]);
        Phone.press(-5);
        assertEquals(before, GameScreen.screenId);
        assertNull(g.rightTarget);
    }

    @Test
    public void defeatRunsTheLoseRecordOrEndsTheGame() throws Exception {
        newGame();
        int before = GameScreen.screenId;
        for (int round = 0; round < 2; round++) {
            Vector members = enemies(4, 4, 4);
            for (int i = 0; i < 3; i++) {
                // Every hero has 1 HP and faces faster monsters, so each round ends in defeat.
                hero(i).hp = 1;
                enemy(members, i).agility = 100;
            }
            // Round 0 runs lose record 9; round 1 uses -1 and ends at the title screen.
            fight(members, -1, round == 0 ? 9 : -1);
            if (round == 0) {
                // Adding the revive item before the first death lets ReviveHandler offer it.
                g.addItem(g.createObject(8));
                Phone.waitFor("the revive offer", () -> GameScreen.screenId == 9);
                assertTrue(GameScreen.question.endsWith("阵亡，是否使用回魂丹？"));
                Phone.press(-5);
                BattleUnit fallen = g.selectedUnit;
                // Saying yes marks the unit for revival and uses up the item; the unit returns
                // alive with full HP.
                assertTrue(fallen.revivePending);
                assertEquals(0, g.getItemList(0).size());
                Phone.waitFor("the revival", () -> fallen.alive && fallen.hp == fallen.maxHp);
                fallen.hp = 1;
                // A failed flee lets the monsters finish the party, and the lose record brings
                // everyone back on the map.
                command(4);
                Phone.press(-5);
                Phone.waitFor("the lose record", () -> GameScreen.screenId == before);
                assertTrue(hero(0).alive && hero(1).alive && hero(2).alive);
            }
        }
        Phone.waitFor("the title", () -> Phone.canvas.currentScreen instanceof MainScreen);
    }
}
