public class Wanderer {
    int x;
    int y;
    int dir;

    int baseX = 84;
    int step;

    public Wanderer() {
        // The start x falls in [84, 156) and y in [277, 330).
        this.x = this.baseX + Util.randomInt(GameScreen.random, 72);
        this.y = 277 + Util.randomInt(GameScreen.random, 53);
        this.dir = 0;
        // The step is 1 or 2, so each one rises at its own rate.
        this.step = Util.randomInt(GameScreen.random, 2) + 1;
    }

    // 左右往返移动并上升，y 归零后重新随机
    void tick() {
        if (this.y > 0) {
            this.y -= this.step;
        } else {
            this.y = 277 + Util.randomInt(GameScreen.random, 53);
        }
        if (this.dir == 0) {
            if (this.x < 240 - this.baseX) {
                this.x += 2;
            } else {
                this.dir = 1;
            }
        } else if (this.dir == 1) {
            if (this.x > this.baseX) {
                this.x -= 2;
            } else {
                this.dir = 0;
            }
        }
    }
}
