/**
 * 阵亡单位的复活提示。
 */
public class ReviveHandler {
    // 暂无复活界面：直接阵亡
    static void offerRevive(GameScreen game, BattleUnit unit) {
        BattleUnit.die(unit);
    }
}
