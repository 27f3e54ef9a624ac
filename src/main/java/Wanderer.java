public class Wanderer {
    int x;
    int timer;
    int dir;

    int baseX = 84;
    int step;

    public Wanderer() {
        // The start x falls in [84, 156) and the timer in [277, 330).
        this.x = this.baseX + Util.randomInt(GameScreen.random, 72);
        this.timer = 277 + Util.randomInt(GameScreen.random, 53);
        this.dir = 0;
        // The step is 1 or 2, so the timer drains at a random rate.
        this.step = Util.randomInt(GameScreen.random, 2) + 1;
    }

    // 左右往返移动，计时器归零后重新随机
    void tick() {
        if (this.timer > 0) {
            this.timer -= this.step;
        } else {
            this.timer = 277 + Util.randomInt(GameScreen.random, 53);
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
