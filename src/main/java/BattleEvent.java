public class BattleEvent {

    int offsetX;
    int offsetY;
    int amount;
    int stepIndex;
    BattleUnit unit;
    int[][] offsetTable = {{0, 0}, {0, 3}, {0, 10}, {0, 15}, {2, 20}, {5, 22}, {9, 20}, {13, 15}, {16, 10}, {18, 3}, {20, 0}, {22, -5}, {24, -10}};

    public BattleEvent() {
        offsetX = 0;
        offsetY = 0;
        stepIndex = 0;
        unit = null;
        amount = 0;
    }

    // Advances one entry of the offset table; the x offset is scaled by the direction
    void step(int direction) {
        // Once the 13 entries are used up, the offsets keep their last values.
        if (stepIndex >= offsetTable.length) {
            return;
        }
        offsetY = offsetTable[stepIndex][1];
        // With direction = -1, the entry {5, 22} gives x = -5, y = 22.
        offsetX = offsetTable[stepIndex][0] * direction;
        stepIndex++;
    }
}
