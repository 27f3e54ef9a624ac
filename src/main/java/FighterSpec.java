/**
 * Bundles the values needed to place a fighter: canvas, kind, start position, a Weapon stage, a
 * target id and a post action, each copied from the constructor arguments.
 */
public class FighterSpec {
    GameScreen canvas;
    int kind;
    int startX;
    int startY;
    Weapon stage;
    int targetId;
    int postAction;

    FighterSpec(GameScreen canvas, int kind, int startX, int startY,
            Weapon stage, int target, int postAction) {
        this.targetId = -1;
        this.postAction = -1;
        this.canvas = canvas;
        this.kind = kind;
        this.startX = startX;
        this.startY = startY;
        this.stage = stage;
        targetId = target;
        this.postAction = postAction;
    }
}
