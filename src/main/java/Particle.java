/**
 * Spawns at a random point on the top edge (x below 240) or left edge (y below 320), as chosen by
 * Util.randomInt, then moves 6 right and 12 down per step until finished, after which
 * finishedTicks counts steps. Each step may finish it: a randomInt draw from 100 below 3 before
 * reaching (80, 120), below 5 beyond that, and certainly once at (240, 320).
 */
public class Particle {
    int posX;
    int posY;
    boolean finished;
    int finishedTicks;

    public Particle() {
        if (Util.randomInt(GameScreen.random, 2) == 0) {
            posX = Util.randomInt(GameScreen.random, 240);
            posY = 0;
        } else {
            posX = 0;
            posY = Util.randomInt(GameScreen.random, 320);
        }
        finished = false;
        finishedTicks = 0;
    }

    void step() {
        if (!finished) {
            posY += 12;
            posX += 6;
        }
        if (posX >= 80 && posY >= 120) {
            if (posX >= 160 && posY >= 240) {
                if (posX >= 240 && posY >= 320) {
                    finished = true;
                } else if (Util.randomInt(GameScreen.random, 100) < 5) {
                    finished = true;
                }
            } else if (Util.randomInt(GameScreen.random, 100) < 5) {
                finished = true;
            }
        } else if (Util.randomInt(GameScreen.random, 100) < 3) {
            finished = true;
        }
        if (finished) {
            finishedTicks++;
        }
    }
}
