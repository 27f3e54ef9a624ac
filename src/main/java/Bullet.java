/*
 * A projectile that isOutside moves one step and draw paints, both switching on mode to pick one
 * of three pairs: a down-left diagonal streak, a white ball swaying on its way down, or a yellow
 * bar moving left. With MODE_UNUSED or any other mode it neither moves nor draws, and isOutside
 * returns false. The constructor sets only the canvas, mode, size and swaySpeed, so speed and the
 * origin fields start at zero here.
 */
import javax.microedition.lcdui.Graphics;

public class Bullet{
	GameCanvas canvas;
	int originX,originY,x, y, 
	 size, swaySpeed;
	static final int MODE_DIAGONAL = 0;/*まっすぐ左下*/
	static final int MODE_WAVE = 1;/*弾が波打ちながらまっすぐ*/
	static final int MODE_STRAIGHT = 2;/*弾がまっすぐ左*/
	static final int MODE_UNUSED = 3;
	int mode,
		speed,
		swayDirection = 1,
		swayRange = 3;

	/**
	 * コンストラクタ
	 * @param canvas ゲームキャンバス
	 * @param type 移動パターンの種類
	 */
	public Bullet(GameCanvas canvas, int type) {
		size = 0;
		swaySpeed = 0;
		this.canvas = canvas;
		mode = type;
	}

	/**
	 * 移動させ、画面外にいったかを調べる
	 */
	boolean isOutside(int x, int y) {
		boolean outside = false;/*画面の端に行ったかどうか*/

		// For MODE_WAVE the y argument reaches moveSway as offsetY; the diagonal and straight
		// moves ignore both arguments.
		switch (mode) {
		case MODE_DIAGONAL:
			/*まっすぐ左下*/
			outside = moveDiagonal(x, y);
			break;
		case MODE_WAVE:
			/*弾が波打ちながらまっすぐ*/
			outside = moveSway(x, y);
			break;
		case MODE_STRAIGHT:
			/*弾がまっすぐ左*/
			outside = moveLeft();
			break;
		}

		return outside;
	}
	/**
	 * 弾を描画する
	 * @param g グラフィックスオブジェクト
	 * @param offsetX 背景X軸
	 * @param offsetY 背景Y軸
	 */
	void draw(Graphics g, int offsetX, int offsetY) {
		switch (mode) {
		case MODE_DIAGONAL:
			drawStreak(g, offsetX, offsetY);
			break;
		case MODE_WAVE:
			drawBall(g, offsetX, offsetY);
			break;
		case MODE_STRAIGHT:
			drawTrail(g);
			break;
		}
	}

	void drawTrail(Graphics g) {
		int oldColor = g.getColor();
		g.setColor(255,255,0);
		g.fillRect(x, y, size, 1);
		g.setColor(oldColor);
	}

	/**
	 * 白い丸を描画
	 */
	void drawBall(Graphics g, int offsetX, int offsetY) {
		int oldColor = g.getColor();
		g.setColor(255, 255, 255);
		// The draw point is shifted by how far the offsets have moved from originX and originY, so
		// the ball scrolls with the background; the other two shapes ignore the offsets.
		g.fillRoundRect(x - (offsetX - originX), y - (offsetY - originY), size, size, 5, 5);
		g.setColor(oldColor);
	}

	void drawStreak(Graphics g, int offsetX, int offsetY) {
		/*元の色保存*/
		int oldColor = g.getColor();
		/*線引く*/
		g.setColor(255, 255, 255);
		g.drawLine(x, y, x - size, y + size);
		/*元に戻す*/
		g.setColor(oldColor);
	}

	/**
	 * 左に向かって進む
	 */
	boolean moveLeft() {
		x -= speed;
		// True only once x has passed the left edge by the full bar length size.
		return x < -1 * size;
	}

	/**
	 * 左右に揺れながら下に進む
	 */
	boolean moveSway(int offsetX, int offsetY) {

		x += swaySpeed;
		// swaySpeed steps by 2 and turns at plus or minus 3: from 0 it goes 2, 4, 2, 0, -2, -4,
		// -2, 0, so x drifts right, then left, in a cycle.
		swaySpeed += 2 * swayDirection;
		if (swaySpeed >= swayRange)
			swayDirection = -1;
		else if (swaySpeed <= -1 * swayRange)
			swayDirection = 1;
		y += speed;
		return y - (offsetY - originY) > canvas.getHeight();
	}
	boolean isMissing(int mode) {
		return mode == -1;
	}
	/**
	 * 左下に45度で進む
	 */
	boolean moveDiagonal(int offsetX, int offsetY) {
		x -= speed;
		y += speed;
		// Both conditions must hold: past the left edge and below the bottom.
		return x < 0 && y > canvas.getHeight();
	}
}
