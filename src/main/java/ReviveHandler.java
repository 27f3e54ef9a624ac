/*
 * Marks the fallen unit dead first, then looks through bag list 0 for the first item with id 8; if
 * one is found, it stores the unit and that item on the game and asks the yes/no question, and
 * otherwise it ends with no prompt.
 */
import java.util.Vector;

/**
 * 阵亡单位的复活提示。
 */
public class ReviveHandler {
    // 阵亡；行囊里有回魂丹（物品 8）时问是否使用，选“是”则本回合结束时复活（见 GameScreen 画面 16 的按键）
    static void offerRevive(GameScreen game, BattleUnit unit) {
        BattleUnit.die(unit);
        Vector bag = game.getItemList(0);
        for (int i = 0; i < bag.size(); i++) {
            if (((Weapon) bag.elementAt(i)).itemId == 8) {
                game.selectedUnit = unit;
                game.reviveItem = (Weapon) bag.elementAt(i);
                GameScreen.askQuestion(game.unitLabel(unit, true) + "阵亡，是否使用回魂丹？");
                return;
            }
        }
    }
}
