/*
 * Draws and drives a multi-page character sheet for one hero. It covers a status view with stat
 * allocation, a skill list, an equipment list, a skill description popup and an item action menu.
 * The page field picks both the painter in paintPage and the key handler in handleKey, and the
 * handlers change page, cursor and scrollOffset, so the next paint shows the new state.
 * Unconfirmed stat points stay in pendingGains until the allocation page commits or refunds them.
 * The popup and the menu share the static descLines cache, which is built on first paint and set
 * to null by the handlers that leave those pages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class CharacterScreen 
{
    /**
     * Owning screen. It supplies skill counts, labels, item lists, images and
     * closeCharacterScreen.
     */
    GameScreen screen;
    /**
     * Unit shown on every page; it must be assigned before any paint or key handling. reset sets
     * it back to null.
     */
    BattleUnit hero = null;
    /**
     * Page values used by the code: 0 status, 1 skills, 2 equipment, 4 stat allocation, 8 skill
     * description over the list, 9 item action menu.
     */
    int page = 0;

    /**
     * Animation whose track 0 frame count drives hero.actionFrame in updateFrame.
     */
    Animation heroAnimation = null;

    /**
     * Item the page 9 menu acts on. openItemMenu sets it and resetToEquip clears it.
     */
    Weapon selectedItem = null;
    /**
     * Grow-in step from 0 to 5. Each panel drawer sizes its frame to animStep/5 of the screen and
     * adds one per paint until it reaches 5, then draws the contents.
     */
    int animStep;
    /**
     * Labels for the page 9 popup, built by openItemMenu with two or three entries.
     */
    String[] menuItems = null;

    int[][] layoutTable = {
        {33, 5},
        {59, 25},
        {49, 55},
        {16, 55},
        {6, 25}
    };

    /**
     * Row index whose meaning depends on the page: stat rows 0..5 on page 4, skill index on pages
     * 1 and 8, and equipment rows 0..equipGroups.length on page 2.
     */
    int cursor = 0;
    /**
     * Index into menuItems; it wraps in both directions in handleKeyMenu.
     */
    int menuCursor = 0;
    static int[] attrOrder = {3, 4, 5, 7, 6};
    /**
     * Wrapped lines of the text on pages 8 and 9. null means the next paint rebuilds them from the
     * current skill or item. Being static, the cache is shared by every instance.
     */
    static String[] descLines = null;
    /**
     * Set by left or right on the allocation page. The next status paint then draws the cursor
     * row's slot icon from the second 12-pixel cell of slotImage, and that paint clears it.
     */
    private boolean dirty; // allocate dirty flag
    /**
     * Index of the first description line shown; handlers wrap it within 0..descLines.length-1.
     */
    static int scrollOffset = 0;
    /**
     * Indices 0..5 hold points added to each base stat but not yet committed. Index 6 mirrors the
     * unspent pool in hero.baseStats[6]. While allocating, baseStats[6] plus the sum of entries
     * 0..5 stays constant.
     */
    private int[] pendingGains = new int[7]; // pending stat allocations

    /**
     * Only stores the screen; hero and heroAnimation are assigned from outside before use.
     */
    public CharacterScreen(GameScreen gs)
    {
        screen = gs;
    }

    // -----------------------------------------------------------------------
    // Animation / draw
    // -----------------------------------------------------------------------

    void updateFrame() 
    {
        // The hero's actionFrame advances one animation frame every 4 ticks and wraps at the frame
        // count of track 0. For example, at frameCount 37 with 6 frames, the result is 9 % 6 = 3.
        // heroAnimation must be loaded and have at least one frame.
        hero.actionFrame = GameScreen.frameCount / 4
                     % Animation.getFrameCount(heroAnimation, 0);
    }

    /**
     * Only screenId 20 paints the character sheet; any other id draws nothing here.
     */
    void paintOverlay(Graphics g) 
    {
        switch (GameScreen.screenId) 
        {
	        case 20:
	            paintPage(g);
	            break;
        }
    }

    // -----------------------------------------------------------------------
    // Status panel (pages 0 and 4)
    // -----------------------------------------------------------------------

    void drawStatusPanel(Graphics g) 
    {
       int color = g.getColor();
        int blockH = 15;
        int colW = GameScreen.canvas.getWidth() / 5 * 2;
        int h = GameScreen.canvas.getHeight();
        int rowH = 15;
        int w = GameScreen.canvas.getWidth();
        int rightX = w / 2 + 5;
        int scrollH = 0;

        // The pool is copied into pendingGains[6] on every paint, so the right-key check in
        // handleKeyAllocate sees the value the handlers last left in baseStats[6].
        pendingGains[6] = hero.baseStats[6];

        int bottomPad = 0;

        if (GameScreen.canvas.getWidth() > screen.clipHeight) 
        {
            bottomPad = 40;
        }

        int panelX;
        int panelY;

        // Centered grow-in. On a 240-wide screen at animStep 2 the panel is 240*2/5 = 96 wide at x
        // = (240-96)/2 = 72; at step 5 it fills the width.
        panelX = (w - w * animStep / 5) / 2;
        panelY = (h - h * animStep / 5) / 2;
        GameScreen.drawFramedPanel(g, panelX, panelY, w * animStep / 5, h * animStep / 5);

        GameScreen.drawText(g, "\u72b6\u6001", (w - 24) / 2, 12);
        GameScreen.drawParchment(g, (w - w * animStep / 5) / 2, (h - h * animStep / 5) / 2, w * animStep / 5, h * animStep / 5);

        // While the panel grows, only the frame, title and parchment are drawn, one step per
        // paint; the stats appear once animStep reaches 5.
        if (animStep < 5) 
        {
            animStep++;
        } else 
        {
            // Draw left and right info panels
            int infoH = drawInfoPanel(g, 0);

            // drawInfoPanel returns the bottom edge of the name panel. Two wood frames below it
            // split the rest into a left column of base stats and a right column of derived
            // attributes.
            GameScreen.drawWoodFrame(g, 15, infoH + 5, w / 2 - 20, h - infoH - 20);
            GameScreen.drawWoodFrame(g, w / 2 + 5, infoH + 5, w / 2 - 20, h - infoH - 20);


            int lineH = rowH;
            if (colW / 2 < 2) 
            {
                int minLineH = 2;
            }

            int spare = 0;
            int spare2 = 0;
            int valueX = w / 2 + 10; // rightX + 5
            int rowsY = infoH + 10;
            int labelW = 20;

            // Draw cursor
            if (page == 4) {
                // The cursor image appears only in allocation mode. Its y centers the 12-pixel
                // image in a 15-pixel row: with cursor 2 it lands at rowsY + 3 + 1 + 30 = rowsY +
                // 34.
                g.drawImage(GameScreen.cursorImage, 3, rowsY + 3 + (lineH - 12) / 2 + cursor * lineH, 0);
            }


            // Six slot icons sit at the right edge of the left column, one per allocatable stat.
            // The seventh row has none because it is not selectable.
            for (int i = 0; i < 6; i++) 
            {
                if (dirty && cursor == i)
                {
                	 // The alternate cell is used only for the cursor row, and only on the paint
                	 // right after a point moved.
                	 Util.drawClippedRegion(g, screen.slotImage, 12, 0, 12, 12, 0, w / 2 - 20, rowsY + 3 + (lineH - 12) / 2 + cursor * lineH, 0);
                }
                else
                	 Util.drawClippedRegion(g, screen.slotImage, 0, 0, 12, 12, 0, w / 2 - 20, rowsY + 3 + (lineH - 12) / 2 + i * lineH, 0);
            }
            // Clearing here makes the alternate icon a one-paint flash after each change.
            dirty = false;
            // draw the 6 base stats
            int attrColor = 0xfff288;

            // 每行的颜色，当前选中行高亮
            int[] statColors = {attrColor, attrColor, attrColor, attrColor, attrColor, attrColor};

            // Marks the cursor row with a lighter color. cursor must be within 0..5, which
            // handleKeyAllocate keeps.
            statColors[cursor] = 0xfffcb5;

            // Each shown value is the base stat plus its pending gain, so points preview before
            // they are committed. The seventh row shows the unspent pool itself.
            drawStatRow(g, "\u6839\u9aa8", hero.baseStats[0] + pendingGains[0], 0, labelW, rowsY + 3, statColors[0], 0x3a2231, false);
            drawStatRow(g, "\u667a\u6167", hero.baseStats[1] + pendingGains[1], 0, labelW, rowsY + 3 + lineH, statColors[1], 0x3a2231, false);
            drawStatRow(g, "\u529b\u91cf", hero.baseStats[2] + pendingGains[2], 0, labelW, rowsY + 3 + lineH * 2, statColors[2], 0x3a2231, false);
            drawStatRow(g, "\u8010\u529b", hero.baseStats[3] + pendingGains[3], 0, labelW, rowsY + 3 + lineH * 3, statColors[3], 0x3a2231, false);
            drawStatRow(g, "\u654f\u6377", hero.baseStats[4] + pendingGains[4], 0, labelW, rowsY + 3 + lineH * 4, statColors[4], 0x3a2231, false);
            drawStatRow(g, "\u6f5c\u529b", hero.baseStats[5] + pendingGains[5], 0, labelW, rowsY + 3 + lineH * 5, statColors[5], 0x3a2231, false);
            
            // 第7行：未用 (额外行)
            drawStatRow(g, "\u672a\u7528", hero.baseStats[6], 0, labelW, rowsY + 3 + lineH * 6, attrColor, 0x3a2231, false);

            //draw playerstats
            int hpX = drawAttrEntry(g, valueX + 3, rowsY + 3, hero.maxHpCap, 10);
            drawAttrEntry(g, valueX + 3, rowsY + 3 + lineH, hero.maxMp, 4);
            // The returned width places any bonus just after the number.
            int attackX = drawAttrEntry(g, valueX + 3, rowsY + 3 + lineH * 2, hero.attackPower, 1);

            // A difference between current and base attack below zero is drawn as a signed number.
            // Above zero, an 8-pixel cell (frame 11 of lightImage) comes first; zero draws
            // nothing. For example, attackPower 30 with baseAttack 25 draws the cell, then 5.
            int diff = hero.attackPower - hero.baseAttack;
            if (diff < 0) 
            {
                GameScreen.drawSignedValue(g, diff, valueX + 6 + attackX, rowsY + 3 + lineH * 2 + (lineH - 10) / 2);
            } else if (diff > 0) 
            {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.lightImage, valueX + 6 + attackX, rowsY + 3 + lineH * 2 + (lineH - 10) / 2, 8, 10, 11);
                GameScreen.drawSignedValue(g, diff, valueX + 6 + attackX + 8, rowsY + 3 + lineH * 2 + (lineH - 10) / 2);
            }

            // Same current-minus-base display as attack, for defense.
            int defenseX = drawAttrEntry(g, valueX + 3, rowsY + 3 + lineH * 3, hero.defense, 2);
            diff = hero.defense - hero.baseDefense;
            if (diff < 0) 
            {
                GameScreen.drawSignedValue(g, diff, valueX + 6 + defenseX, rowsY + 3 + lineH * 3 + (lineH - 10) / 2);
            } else if (diff > 0) 
            {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.lightImage, valueX + 6 + defenseX, rowsY + 3 + lineH * 3 + (lineH - 10) / 2, 8, 10, 11);
                GameScreen.drawSignedValue(g, diff, valueX + 6 + defenseX + 8, rowsY + 3 + lineH * 3 + (lineH - 10) / 2);
            }

            // Same display for agility against baseAgility.
            int agilityX = drawAttrEntry(g, valueX + 3, rowsY + 3 + lineH * 4, hero.agility, 6);
            diff = hero.agility - hero.baseAgility;
            if (diff < 0) 
            {
                GameScreen.drawSignedValue(g, diff, valueX + 6 + agilityX, rowsY + 3 + lineH * 4 + (lineH - 10) / 2);
            } else if (diff > 0) 
            {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.lightImage, valueX + 6 + agilityX, rowsY + 3 + lineH * 4 + (lineH - 10) / 2, 8, 10, 11);
                GameScreen.drawSignedValue(g, diff, valueX + 6 + agilityX + 8, rowsY + 3 + lineH * 4 + (lineH - 10) / 2);
            }

            // Same display for potential against basePotential.
            int potentialX = drawAttrEntry(g, valueX + 3, rowsY + 3 + lineH * 5, hero.potential, 7);
            diff = hero.potential - hero.basePotential;
            if (diff < 0) 
            {
                GameScreen.drawSignedValue(g, diff, valueX + 6 + potentialX, rowsY + 3 + lineH * 5 + (lineH - 10) / 2);
            } else if (diff > 0) 
            {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.lightImage, valueX + 6 + potentialX, rowsY + 3 + lineH * 5 + (lineH - 10) / 2, 8, 10, 11);
                GameScreen.drawSignedValue(g, diff, valueX + 6 + potentialX + 8, rowsY + 3 + lineH * 5 + (lineH - 10) / 2);
            }


            // arrowFrame alternates 0 and 1 every 3 ticks, moving both side page arrows one pixel
            // inward on alternate phases.
            int arrowFrame = 0 + GameScreen.frameCount / 3 % 2;
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, 0 + arrowFrame, (GameScreen.canvas.getHeight() - 14) >> 1, 8, 14, 0);
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, GameScreen.canvas.getWidth() - 8 - arrowFrame, (GameScreen.canvas.getHeight() - 14) >> 1, 8, 14, 1);
            GameScreen.drawCornerButtons(g, true, true);


        }
    }


    /**
     * 绘制单行属性条 (支持单数值或双数值)
     */
    void drawStatRow(Graphics g, String label, int value, int maxValue, int x, int y, int labelColor, int valueColor, boolean hasSlash) 
    {
        // x is the label's left edge; the value follows at label width plus an 8-pixel cell.
        int startX = x;
        
        // 1. 绘制 标签
        int labelW = GameScreen.drawText(g, label, startX, y);
        int currentX = startX + labelW;
        // An 8-pixel cell (frame 15 of lightImage) separates label and number, the same spacing
        // drawStatPair and drawAttrEntry use.
        Util.drawFrame(GameScreen.canvas, g, GameScreen.lightImage, currentX, y + 1, 8, 10, 15);
        currentX += 8;
        

        // 2. 绘制 数值 (根据 hasSlash 决定显示格式)
        int valueW = GameScreen.drawSignedValue(g, value, currentX, y + 1);
        currentX += valueW;

        // With hasSlash, frame 10 of lightImage and then maxValue follow the value, giving a
        // current/max layout.
        if (hasSlash) 
        {
            // 格式: "当前/最大"
        	
            Util.drawFrame(GameScreen.canvas, g, GameScreen.lightImage, currentX, y + 1, 8, 10, 10);
            currentX+=8;
            int maxW = GameScreen.drawSignedValue(g, maxValue, currentX, y + 1);
          
        }
    }

    /**
     * Fills a background rect, then the share curVal/maxVal of its width. For example, w 40,
     * maxVal 200 and curVal 50 give 50*40/200 = 10 pixels. Multiplying before dividing keeps
     * integer precision, and maxVal 0 draws an empty bar instead of dividing by zero.
     */
    void drawBar(Graphics g, int x, int y, int w, int maxVal, int curVal, int h, int bgColor, int color) 
    {
        // Bar background
        g.setColor(bgColor);
        g.fillRect(x, y, w, h);
        // Filled portion
        g.setColor(color);
        int filledW = maxVal > 0 ? curVal * w / maxVal : 0;
        g.fillRect(x, y, filledW, h);
    }

    /**
     * The hero animation is released only when no session is loaded; otherwise it is kept for
     * reuse. animStep is reset to 0 so the next opening replays the grow-in.
     */
    void reset() {
        if (screen.loadedSession == null) 
        {
            Animation.release(heroAnimation);
            heroAnimation = null;
        }
        // With hero null, a new unit must be assigned before the screen is painted again.
        hero = null;
        animStep = 0;
        // Clears Weapon's image cache and asks the VM to collect, after the equipment page may
        // have loaded item icons.
        Weapon.clearImageCache();
        System.gc();
    }

    // -----------------------------------------------------------------------
    // Info panel (name/level/EXP/HP/MP)
    // -----------------------------------------------------------------------

    int drawInfoPanel(Graphics g, int page) 
    {
        int color = g.getColor();

        int blockH = 15;
        int pad = 10;
        // Three 15-pixel rows make h 45, and the frame is h plus 10 padding.
        int h = blockH * 3;
        g.setFont(GameCanvas.smallFont);
        // Nothing is drawn until the grow-in finishes, but the same height is still returned so
        // callers lay out consistently.
        if (animStep > 4) {
            int panelX = 15;
            int panelY = 36;
            int panelW = GameScreen.canvas.getWidth() - 30;
            int panelH = h + pad;

            GameScreen.drawWoodFrame(g, panelX, panelY, panelW, panelH);

            int textY = panelY;
            // First row is the unit label; the next two rows hold two stat pairs each, split at
            // half the screen width.
            GameScreen.drawText(g, screen.unitLabel(hero, true), panelX + 5, textY + 5);

            int rightColX = GameScreen.canvas.getWidth() / 2 + 10;
            int lineH = blockH;

            drawStatPair(g, panelX + 5, textY + 5 + lineH, hero.maxHpCap, hero.hp, 0, true);
            drawStatPair(g, rightColX, textY + 5 + lineH, hero.maxMp, hero.mpValue, 1, true);
            drawStatPair(g, panelX + 5, textY + 5 + lineH * 2, hero.requiredExp, hero.experience, 8, true);
            // Level is drawn without a slash, so the requiredExp passed as max is not displayed.
            drawStatPair(g, rightColX, textY + 5 + lineH * 2, hero.requiredExp, hero.level, 9, false);
            g.setColor(color);
            g.setFont(GameCanvas.smallFont);
        }
        // 46 + 45 = 91, equal to panelY 36 plus panelH 55, the bottom edge of the frame drawn
        // above.
        return 46 + h;
    }

    /**
     * type indexes the local name table, so it must be in 0..9. value is drawn first and maxValue
     * after the slash, which makes the call order (max, current).
     */
    static int drawStatPair(Graphics g, int x, int y, int maxValue, int value, int type, boolean hasSlash) 
    {
        int color = g.getColor();
        int labelW = 0;
        // Labels and numbers use this color; the caller's color is restored before returning.
        g.setColor(0xfff288);

        String[] typeNames = {"\u6c14\u8840", "\u5185\u529b", "\u529b\u91cf", "\u667a\u6167", "\u8010\u529b",
                "\u97e7\u6027", "\u654f\u6377", "\u6f5c\u529b", "EXP", "LV"};
        labelW += GameScreen.drawText(g, typeNames[type], x, y);
        Util.drawFrame(GameScreen.canvas, g, GameScreen.lightImage, x + labelW, y + 1, 8, 10, 15);
        labelW += 8;
        labelW += GameScreen.drawSignedValue(g, value, x + labelW, y + 1);

        if (hasSlash) 
        {
            Util.drawFrame(GameScreen.canvas, g, GameScreen.lightImage, x + labelW, y + 1, 8, 10, 10);
            labelW += 8;
            labelW += GameScreen.drawSignedValue(g, maxValue, x + labelW, y + 1);
        }
        g.setColor(color);
        // The width covers label, separator, value and optional max, plus 10 pixels of gap so a
        // caller can chain entries.
        return labelW + 10;
    }

    // -----------------------------------------------------------------------
    // Skill list (page 1)
    // -----------------------------------------------------------------------

	void drawSkillList(Graphics g) 
	{
        int color = g.getColor();
        int itemH = GameCanvas.smallFont.getHeight();
        int startY = 20;
        int screenH = GameScreen.canvas.getHeight();
        int rowY = 0;

        g.setColor(255, 255, 255);
        // The count of learned skills sets both the scroll range and whether the empty text is
        // shown.
        int skillCount = screen.countSkills(hero);
        int w = GameScreen.canvas.getWidth();
        int startCol = 0;

        // Same centered grow-in as the status panel.
        int px = (w - w * animStep / 5) / 2;
        int py = (screenH - screenH * animStep / 5) / 2;
        GameScreen.drawFramedPanel(g, px, py, w * animStep / 5, screenH * animStep / 5);
        GameScreen.drawText(g, "\u6280\u80fd", (w - 24) / 2, 12);
        GameScreen.drawParchment(g, (w - w * animStep / 5) / 2, (screenH - screenH * animStep / 5) / 2, w * animStep / 5, screenH * animStep / 5);
        if (animStep < 5) 
        {
            animStep++;
        } else 
        {
            int infoH = drawInfoPanel(g, 0);
            GameScreen.drawWoodFrame(g, startCol + 15, infoH + 5, w - 30, screenH - infoH - 20);

            if (skillCount > 0) 
            {
                // Rows that fit below the info panel. For example, screenH 320, infoH 91 and itemH
                // 16 give (320-91-30)/16 = 12 rows.
                int maxVisible = ((screenH - infoH - 30 - 0 - 0) / itemH);
                int visibleCount = skillCount;
                int firstItem = 0;
                int scrollThumb = 0;

                if (visibleCount > maxVisible) 
                {
                    visibleCount = maxVisible;
                }

                int firstVisible;
                int lastVisible;

                // The window starts at the top until the cursor passes the first page, then keeps
                // the cursor on the last visible row. With maxVisible 12 and cursor 15,
                // firstVisible is 4 and lastVisible is 16 or skillCount, whichever is smaller.
                if (cursor < maxVisible) 
                {
                    firstVisible = 0;
                    lastVisible = firstVisible + maxVisible < skillCount ? firstVisible + maxVisible : skillCount;
                } else 
                {
                    firstVisible = cursor - (maxVisible - 1);
                    int r2 = maxVisible - 1;
                    lastVisible = firstVisible + maxVisible < skillCount ? firstVisible + maxVisible : skillCount;
                }

                String skillName;

                int curY = infoH + 10;
                for (int i = firstVisible; i < lastVisible; i++) 
                {
                    // Skills are read from skillSlots by index up to the count from countSkills.
                    // The learned skills are assumed to occupy the leading slots.
                    int skillId = hero.skillSlots[i][0];

                    if (cursor == i) 
                    {
                        // The cursor image x alternates between startCol and startCol + 3 every 6
                        // ticks, making it bob.
                        int cursorX = startCol + (GameScreen.frameCount / 6 % 2) * 3;
                        g.drawImage(GameScreen.cursorImage, cursorX, rowY + curY + ((itemH - GameScreen.cursorImage.getHeight()) / 2), 0);
                    }

                    // The name is looked up from the skill id stored in the first column of the
                    // slot.
                    skillName = SpriteLayout.getName(skillId, screen);

                    g.setColor(255, 255, 255);
                    
                    GameScreen.drawColoredText(g, skillName, startCol + 30 + 20, rowY + curY, 0xfff288, 0x085965);

                    curY += itemH;
                }

                // An up arrow shows while rows above the window are hidden.
                if (firstVisible > 0) 
                {
                    int triFrame = 0 + (GameScreen.frameCount / 6 % 2) * 2;
                    Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage3, (GameScreen.canvas.getWidth() - 14) >> 1, 20 - 6 - triFrame, 14, 8, 0);
                }
                // A down arrow shows while skills remain below lastVisible.
                if (lastVisible < skillCount) 
                {
                    int triFrame = 0 + (GameScreen.frameCount / 6 % 2) * 2;
                    Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage3, (GameScreen.canvas.getWidth() - 14) >> 1, 20 + screenH - triFrame, 14, 8, 1);
                }
            } else 
            {
                // Without skills, a centered fixed text replaces the list. The side arrows and
                // corner buttons below are still drawn.
                String emptyText = "\u65e0\u7279\u6280";
                g.drawString(emptyText, startCol + ((w - GameCanvas.smallFont.stringWidth(emptyText)) >> 1), startY + 20, 0);
            }

            int arrowFrame = 0 + (GameScreen.frameCount / 3 % 2);
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, 0 + arrowFrame, (GameScreen.canvas.getHeight() - 14) >> 1, 8, 14, 0);
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, GameScreen.canvas.getWidth() - 8 - arrowFrame, (GameScreen.canvas.getHeight() - 14) >> 1, 8, 14, 1);
            GameScreen.drawCornerButtons(g, true, true);
            
            // Restores the caller's color so later overlays start from it.
            g.setColor(color);
        }
    }

    // -----------------------------------------------------------------------
    // Equip panel (page 2)
    // -----------------------------------------------------------------------

    void drawEquipPanel(Graphics g) {
        int color = g.getColor();
        int itemH = GameCanvas.smallFont.getHeight();
        int startY = 20;
        int screenH = GameScreen.canvas.getHeight();
        int startCol = 0;
        int w = GameScreen.canvas.getWidth();

        int px = (w - w * animStep / 5) / 2;
        int py = (screenH - screenH * animStep / 5) / 2;
        GameScreen.drawFramedPanel(g, px, py, w * animStep / 5, screenH * animStep / 5);
        
        GameScreen.drawText(g, "\u88c5\u5907", (w - 24) / 2, 12);
        GameScreen.drawParchment(g, (w - w * animStep / 5) / 2, (screenH - screenH * animStep / 5) / 2, w * animStep / 5, screenH * animStep / 5);
        if (animStep < 5) 
        {
            animStep++;
        } else 
        {
            int infoH = drawInfoPanel(g, 0);
            GameScreen.drawWoodFrame(g, startCol + 15, infoH + 5, w - 30, screenH - infoH - 20);


            g.setColor(255, 255, 255);

            int nameX = 50;
            int y = infoH + 10;
            // The local copy of the field keeps the long item expressions below shorter.
            BattleUnit hero = this.hero;
            GameScreen.drawColoredText(g, "\u6b66\u5668\uff1a", nameX, y, 0xfff288, 0);
            nameX += 5;
            // The label is drawn with a full-width colon but measured with an ASCII colon, and the
            // result only positions the icon.
            nameX += GameCanvas.smallFont.stringWidth("\u6b66\u5668:");

            // An equipped weapon shows a 16x16 icon with screen.itemFrame over it, then its title
            // in the item's RGB color. An empty slot shows a fixed white text instead.
            if (hero.weaponItem != null) 
            {
                Util.drawFrame(GameScreen.canvas, g, Weapon.getIcon(hero.weaponItem.itemId, screen), nameX, y, 16, 16, Weapon.getImgId(hero.weaponItem.itemId, screen));
                g.drawImage(screen.itemFrame, nameX, y, 0);
                nameX += 18;
                int[] rgb = Weapon.getColor(hero.weaponItem.itemId, screen);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                g.drawString(Weapon.getTitle(hero.weaponItem, hero.weaponItem.itemId, screen), nameX, y, 0);
                g.setColor(255, 255, 255);
                nameX+=5;
                nameX += GameCanvas.smallFont.stringWidth(Weapon.getTitle(hero.weaponItem, hero.weaponItem.itemId, screen));
            } else 
            {
                GameScreen.drawColoredText(g, "\u65e0\u88c5\u5907", nameX, y, 0x0ffffff, 0);
            }


            // Row 0 is the weapon, and each following row is one equipGroups entry. This matches the
            // cursor range 0..equipGroups.length in handleKeyEquip.
            for(int i =0 ;i < hero.equipGroups.length; i ++)
            {
            	nameX = 50 ;
            	y+=itemH;
            	GameScreen.drawColoredText(g, String.valueOf(Weapon.getCaption(hero.equipGroups[i])).concat("\uff1a"), nameX, y, 0xfff288, 0);
                nameX+=5;
                
                nameX += GameCanvas.smallFont.stringWidth(String.valueOf(Weapon.getCaption(hero.equipGroups[i])).concat(":"));
                
                // The equipment slot for each group is found through indexOfSlot instead of the
                // loop index, so equipGroups order sets the row order.
                int slot = BattleUnit.indexOfSlot(hero, hero.equipGroups[i]);
                
				// The same icon, frame and colored title layout as the weapon row, with the empty
				// text when the slot is null.
				if(hero.equipItems[slot]!=null)
				{
					 Util.drawFrame(GameScreen.canvas, g, Weapon.getIcon(hero.equipItems[slot].itemId, screen), nameX, y, 16, 16, Weapon.getImgId(hero.equipItems[slot].itemId, screen));
		                g.drawImage(screen.itemFrame, nameX, y, 0);
		                nameX += 18;
		                int[] rgb = Weapon.getColor(hero.equipItems[slot].itemId, screen);
		                g.setColor(rgb[0], rgb[1], rgb[2]);
		                g.drawString(Weapon.getTitle(hero.equipItems[slot], hero.equipItems[slot].itemId, screen), nameX, y, 0);
		                g.setColor(255, 255, 255);
		                nameX+=5;
		                nameX += GameCanvas.smallFont.stringWidth(Weapon.getTitle(hero.equipItems[slot], hero.equipItems[slot].itemId, screen));
				}
				else
					GameScreen.drawColoredText(g, "\u65e0\u88c5\u5907", nameX, y, 0x0ffffff, 0);
				
            	
            }
            
            // Row 0 sits at infoH + 10 and each row adds itemH, so cursor k points at the weapon
            // row when k is 0 and at equipGroups[k-1] otherwise.
            g.drawImage(GameScreen.cursorImage, 3 + GameScreen.frameCount / 3 % 2, infoH + 10 + cursor * itemH, 0);


            int arrowFrame = 0 + (GameScreen.frameCount / 3 % 2);
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, 0 + arrowFrame, (GameScreen.canvas.getHeight() - 14) >> 1, 8, 14, 0);
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, GameScreen.canvas.getWidth() - 8 - arrowFrame, (GameScreen.canvas.getHeight() - 14) >> 1, 8, 14, 1);
            GameScreen.drawCornerButtons(g, true, true);
            g.setColor(color);
        }
    }

  
    // -----------------------------------------------------------------------
    // Page router
    // -----------------------------------------------------------------------

    void paintPage(Graphics g) 
    {
        // Forcing animStep to 5 makes every panel drawn through here skip the grow-in and show its
        // contents at once.
        animStep = 5;

        switch (page) 
        {
	        // Status and allocation share one drawer; page 4 differs only by showing the row
	        // cursor.
	        case 0:
	        case 4:
	            drawStatusPanel(g);
	            break;
	
	        case 1:
	            drawSkillList(g);
	            break;
	
	        case 2:
	            drawEquipPanel(g);
	            break;
	
	        // The skill list is drawn first so the description popup lands on top of it.
	        case 8: 
	            drawSkillList(g);
	            drawDescription(g);
	            break;
	
	        // The action menu is drawn alone, with the item description strip at the bottom.
	        case 9:
	            drawMenu(g);
	            break;
        }
    }

    void drawDescription(Graphics g) 
    {
        int itemH = GameCanvas.smallFont.getHeight();
        int canvasW = GameScreen.canvas.getWidth();

        int panelW = canvasW - 10;
        // Room for three text rows plus 10 pixels, centered on the screen.
        int panelH = itemH * 3 + 10;
        int panelX = (canvasW - panelW) >> 1;
        int panelY = (GameScreen.canvas.getHeight() - panelH) >> 1;
        int afterEffectLabel = panelY - 20;

        GameScreen.drawPanel(g, panelX, panelY, panelW, panelH);

        int color = g.getColor();
        String displayText = "";
        
        // The skill under cursor is wrapped once and cached. handleKeyList and handleKeyScroll set
        // descLines to null so the next opening rebuilds it.
        if (descLines == null) 
        {
        	// 获取技能描述并按行拆分
            String desc = SpriteLayout.getDescription(hero.skillSlots[cursor][0], screen);
            int lineW = GameScreen.canvas.getWidth() - 10;
            int charW = GameCanvas.smallFont.stringWidth("\u4e00");
            // Wraps to the canvas width minus 10, passing the width of a single sample character
            // as the per-character width.
            descLines = Util.wrapText(desc, lineW, GameScreen.canvas, charW);
            scrollOffset = 0;
        }

        // A left arrow shows while earlier lines exist; its x bobs 2 pixels every 4 ticks.
        if (scrollOffset > 0) 
        {
            int arrowY = panelY + (panelH - GameScreen.arrowImage2.getHeight() >> 1);
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, panelX + (GameScreen.frameCount / 4 % 2) * 2, arrowY, 8, 14, 0);
        }

        // A right arrow shows until the last line is at the top of the window.
        if (scrollOffset < descLines.length - 1) 
        {
            int arrowY = panelY + (panelH - GameScreen.arrowImage2.getHeight() >> 1);
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, GameScreen.canvas.getWidth() - 8 - (GameScreen.frameCount / 4 % 2) * 2, arrowY, 8, 14, 1);
        }

        // For example, itemH 16 and panelH 58 give (58-3)/16 = 3 visible lines. The leftover 55-48
        // = 7 pixels are split, so text moves down by 3.
        int linesVisible = (panelH - 3) / itemH;
        int spareH = panelH - 3 - linesVisible * itemH;
        int startX = panelX;
        int pad = 3;
        int startY = panelY + pad;

        for (int i = 0; i < linesVisible; i++) 
        {
            if (scrollOffset + i < descLines.length) 
            {
                // Lines are taken from scrollOffset on; the bounds check leaves rows blank past
                // the end.
                Util.drawMarkedText(GameScreen.canvas, g, descLines[scrollOffset + i], startX + 5, startY + pad + i * itemH + spareH / 2, 0, GameCanvas.smallFont);
            }
        }
        g.setColor(color);
        GameScreen.drawCornerButtons(g, true, true);
    }

    // -----------------------------------------------------------------------
    // Item actions menu (page 9) — unequip / discard / back
    // -----------------------------------------------------------------------

    void drawMenu(Graphics g) 
    {
        int itemH = GameCanvas.smallFont.getHeight();
        // menuItems must be set by openItemMenu before page 9 is painted.
        int rowCount = menuItems.length;

        // Width comes from the first entry's text width plus 40 margin.
        int menuW = GameCanvas.smallFont.stringWidth(menuItems[0]) + 40 ;
        int menuH = itemH * rowCount + 10;
        int menuX = (GameScreen.canvas.getWidth() - menuW) >> 1;
        // Centered in the area above the 40-pixel description strip.
        int menuY = (GameScreen.canvas.getHeight() - 40 - menuH) >> 1;
        int pad = 3;
        int stripH = 40;

        screen.drawPopup(g, menuItems, menuX, menuY, menuW, menuH, menuCursor);
        
        GameScreen.drawPanel(g, 0, GameScreen.canvas.getHeight() - stripH, GameScreen.canvas.getWidth(), stripH);

        // The selected item's description is wrapped once; resetToEquip sets descLines to null so
        // the next item rebuilds it.
        if (descLines == null) 
        {
            String desc = Weapon.describe(selectedItem, selectedItem.itemId, screen);
            int lineW = GameScreen.canvas.getWidth() - 10;
            int charW = GameCanvas.smallFont.stringWidth("\u4e00");
            descLines = Util.wrapText(desc, lineW, GameScreen.canvas, charW);
            scrollOffset = 0;
        }

        if (scrollOffset > 0) 
        {
            // Arrows are vertically centered in the bottom strip and bob 2 pixels every 4 ticks.
            int arrowY = GameScreen.canvas.getHeight() - stripH + (stripH - GameScreen.arrowImage2.getHeight() >> 1);
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, 5 + (GameScreen.frameCount / 4 % 2) * 2, arrowY, 8, 14, 0);
        }

        if (scrollOffset < descLines.length - 1) 
        {
            int arrowY = GameScreen.canvas.getHeight() - stripH + (stripH - GameScreen.arrowImage2.getHeight() >> 1);
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, GameScreen.canvas.getWidth() - 3 - (GameScreen.frameCount / 4 % 2) * 2, arrowY, 8, 14, 1);
        }

        // For example, itemH 16 gives (40-3)/16 = 2 lines, with 37-32 = 5 spare pixels.
        int linesVisible = (stripH - pad) / itemH;
        int spareH = stripH - pad - linesVisible * itemH;
        int startX = 5;
        int startY = GameScreen.canvas.getHeight() - stripH;

        g.setColor(255, 255, 255);
        for (int i = 0; i < linesVisible; i++) 
        {
            if (scrollOffset + i < descLines.length) 
            {
                // The strip starts at the top of the bottom panel, with the text 10 pixels in from
                // the left edge.
                Util.drawMarkedText(GameScreen.canvas, g, descLines[scrollOffset + i], startX + 5, startY + pad + i * itemH + spareH / 2, 0, GameCanvas.smallFont);
            }
        }

    }

    // -----------------------------------------------------------------------
    // Draw one attribute number entry
    // -----------------------------------------------------------------------

    static int drawAttrEntry(Graphics g, int px, int py, int value, int type) 
    {
        int totalW = 0;
        int labelW = 0;

        g.setColor(0xfff288);
        // Supported types are 1, 2, 4, 5, 6, 7, 10 and 30. Any other type draws no label but still
        // draws the number.
        switch (type) 
        {
	        case 1:
	            labelW = GameScreen.drawText(g, "\u653b\u51fb", px, py);
	            break;
	
	        case 2:
	            labelW = GameScreen.drawText(g, "\u9632\u5fa1", px, py);
	            break;
	
	        case 4:
	            labelW = GameScreen.drawText(g, "\u5185\u529b", px, py);
	            break;
	
	        case 5:
	            labelW = GameScreen.drawText(g, "\u667a\u6167", px, py);
	            break;
	
	        case 6:
	            labelW = GameScreen.drawText(g, "\u654f\u6377", px, py);
	            break;
	
	        case 7:
	            labelW = GameScreen.drawText(g, "\u6f5c\u529b", px, py);
	            break;
	
	        case 10:
	            labelW = GameScreen.drawText(g, "\u6c14\u8840", px, py);
	            break;
	
	        case 30:
	            labelW = GameScreen.drawText(g, "\u97e7\u6027", px, py);
	            break;
        }

        // The number starts 24 pixels right of px whatever the label width, so values line up in
        // one column. The returned width is 24 + 8 + the number's width.
        totalW += 24;
        Util.drawFrame(GameScreen.canvas, g, GameScreen.lightImage, px + totalW, py + 1, 8, 10, 15);
        totalW += 8;
        totalW += GameScreen.drawSignedValue(g, value, px + totalW, py + 1);

        return totalW;
    }

    // -----------------------------------------------------------------------
    // Input handlers
    // -----------------------------------------------------------------------

    void handleKeyMain(int keyCode) 
    {
        // Page 0 key handling.
        switch (keyCode) 
        {
	        case KeyCodes.KEY_NUM5: // Action key
	        case KeyCodes.KEY_SOFT_LEFT:
	        case KeyCodes.KEY_FIRE:
	            // Action keys enter allocation on page 4 with the cursor on the first stat.
	            scrollOffset = 0;
	            page = 4;
	            cursor = 0;
	            break;
	
	        case KeyCodes.KEY_SOFT_RIGHT:
	            screen.closeCharacterScreen();
	            break;
	
	        case KeyCodes.KEY_NUM6: // Right / 6
	        case KeyCodes.KEY_RIGHT:
	            scrollOffset = 0;
	            // Right cycles pages 0, 1, 2 and back to 0, resetting the row cursor.
	            page++;
	            if (page >= 3) {
	                page = 0;
	            }
	            cursor = 0;
	            break;
	
	        case KeyCodes.KEY_NUM4: // Left / 4
	        case KeyCodes.KEY_LEFT:
	            scrollOffset = 0;
	            // Left cycles the same three pages in reverse, from 0 to 2.
	            page--;
	            if (page < 0) {
	                page = 2;
	            }
	            cursor = 0;
	            break;
        }
    }

    void handleKeyList(int keyCode) {
        // The skill count is read on each key, so it reflects the current unit.
        int skillCount = screen.countSkills(hero);
        switch (keyCode) {
	        case KeyCodes.KEY_NUM4: // Left / 4
	        case KeyCodes.KEY_LEFT:
	            page--;
	            if (page < 0) {
	                page = 2;
	            }
	            cursor = 0;
	            break;
	
	        case KeyCodes.KEY_NUM5: // Action key
	        case KeyCodes.KEY_SOFT_LEFT:
	        case KeyCodes.KEY_FIRE:
	            // With no skills, the action key closes the whole screen instead of opening an
	            // empty description.
	            if (skillCount <= 0) 
	            {
	                screen.closeCharacterScreen();
	                return;
	            }
	            // Opens the description popup for the skill under cursor; the null cache makes the
	            // next paint wrap it.
	            page = 8;
	            descLines = null;
	            break;
	
	        case KeyCodes.KEY_NUM6: // Right / 6
	        case KeyCodes.KEY_RIGHT:
	            page++;
	            if (page >= 3) {
	                page = 0;
	            }
	            cursor = 0;
	            break;
	
	        case KeyCodes.KEY_NUM2: // Up / 2
	        case KeyCodes.KEY_UP:
	            if (skillCount == 0) {
	                return;
	            }
	            // Up and down wrap within 0..skillCount-1 and are ignored when the list is empty.
	            cursor--;
	            if (cursor < 0) 
		        {
	                cursor = skillCount - 1;
		        }
	            break;
	
	        case KeyCodes.KEY_NUM8: // Down / 8
	        case KeyCodes.KEY_DOWN:
	            if (skillCount == 0) {
	                return;
        	}
        	cursor++;
        	if (cursor >= skillCount) 
        	{
				cursor = 0;
        	}
        	break;

	        case KeyCodes.KEY_SOFT_RIGHT:
	        	 screen.closeCharacterScreen();
	            break;
        }
    }

    /**
     * The back entry is always last and the unequip entry always first. The discard entry appears
     * only when the item's type has isDrop set, so menuItems holds two or three entries.
     */
    void openItemMenu(Weapon item) 
    {
        selectedItem = item;
        Vector items = new Vector();
        items.addElement("\u5378\u4e0b\u88c5\u5907");
        // The item's group indexes Weapon.itemTypes, and that entry's isDrop decides whether the
        // discard entry is offered.
        StageInfo itemType = Weapon.itemTypes[Weapon.getGroup(item.itemId, screen)];
        if (itemType.isDrop) 
        {
            items.addElement("\u4e22\u5f03\u88c5\u5907");
        }
        items.addElement("\u8fd4\u56de");
        // The Vector is copied into a fixed array for drawMenu and handleKeyMenu.
        menuItems = new String[items.size()];
        items.copyInto(menuItems);
        items.removeAllElements();
        // Switches to the action menu; descLines must be null here for the item text to be
        // wrapped.
        page = 9;
    }

    void openSelectedItem() 
    {
        // Each menu opens with its first entry selected.
        menuCursor = 0;
        Weapon item;
        switch (cursor) 
        {
	        // Row 0 is the weapon; any other row k reads equipItems[k - 1].
	        case 0:
	            item = hero.weaponItem;
	            break;
	
	        default:
	            item = hero.equipItems[cursor - 1];
	            break;
        }
        // Pressing action on an empty row does nothing.
        if (item == null) 
        {
            return;
        }
        openItemMenu(item);
    }

    void handleKeyEquip(int keyCode) 
    {
        int onSel = 0;
        switch (keyCode) 
        {
	        case KeyCodes.KEY_NUM4: // Left / 4
	        case KeyCodes.KEY_LEFT:
	            // From page 2, left goes to page 1 and right wraps to page 0.
	            page--;
	            if (page < 0) {
	                page = 1;
	            }
	            cursor = 0;
	            break;
	
	        case KeyCodes.KEY_NUM5: // Action key
	        case KeyCodes.KEY_SOFT_LEFT:
	        case KeyCodes.KEY_FIRE:
	            openSelectedItem();
	            break;
	
	        case KeyCodes.KEY_NUM6: // Right / 6
	        case KeyCodes.KEY_RIGHT:
	            page++;
	            if (page >= 2) {
	                page = 0;
	            }
	            cursor = 0;
	            break;
	
	        case KeyCodes.KEY_NUM2: // Up / 2
	        case KeyCodes.KEY_UP:
	            cursor--;
	            if (cursor < 0) 
	            {
	                // Rows run 0..equipGroups.length, one more than the group count because of the
	                // weapon row. With three groups, up from row 0 goes to row 3.
	                cursor = hero.equipGroups.length;
	            }
	            break;
	
	        case KeyCodes.KEY_NUM8: // Down / 8
	        case KeyCodes.KEY_DOWN:
	            cursor++;
	            if (cursor >= hero.equipGroups.length + 1) 
	            {
	                cursor = 0;
	            }
	            break;
	
	        case KeyCodes.KEY_SOFT_RIGHT:
	            screen.closeCharacterScreen();
	            break;
        }
    }

    /**
     * Routes keys by page; a page with no case here ignores keys.
     */
    void handleKey(int key) 
    {
        switch (page) 
        {
	        case 0:
	            handleKeyMain(key);
	            break;
	
	        case 1:
	            handleKeyList(key);
	            break;
	
	        case 2:
	            handleKeyEquip(key);
	            break;
	
	        case 4:
	            handleKeyAllocate(key);
	            break;
	
	        case 8: // Description scroll
	            handleKeyScroll(key);
	            break;
	
	        case 9: // Item actions menu
	            handleKeyMenu(key);
	            break;
        }
    }

    void handleKeyAllocate(int keyCode) {
        // The allocation page is 4 above the status page, so subtracting this step returns to page
        // 0.
        int step = 4;
        switch (keyCode) {
	        case KeyCodes.KEY_SOFT_RIGHT:
		        dirty = false;
		        page -= step;
        		cursor = 0;
		        // Cancel refunds every pending point of stats 0..5 to the pool in baseStats[6] and
		        // zeroes them. For example, pool 3 with two points pending on row 1 returns to 3.
		        for (int i = 0; i < pendingGains.length - 1; i++) 
		        {
		            hero.baseStats[6] += pendingGains[i];
		            pendingGains[i] = 0;
		        }
		        pendingGains[6] = 0;
		        break;
		        
	        case KeyCodes.KEY_NUM5: // Action key
	        case KeyCodes.KEY_SOFT_LEFT:
	        case KeyCodes.KEY_FIRE:
		        // Confirm adds each pending gain to its base stat, leaving the pool at its already
		        // reduced value.
		        for (int i = 0; i < pendingGains.length - 1; i++) 
		        {
		            hero.baseStats[i] += pendingGains[i];
		            pendingGains[i] = 0;
		        }
		        pendingGains[6] = 0;
		        dirty = false;
		        page = 0;
		        cursor = 0;
		
		        // Recomputes the unit's derived values from the new base stats at its current
		        // level.
		        BattleUnit.resetState(hero, hero.level, false);
	            break;
	            		        
	        case KeyCodes.KEY_RIGHT:
	        case KeyCodes.KEY_NUM6: // Right / 6
	            // Moves one point from the pool to the cursor stat and lowers the pool in
	            // baseStats[6] at the same time. For example, pool 3 and two presses on row 1
	            // leave pendingGains[1] 2 and pool 1.
	            if (pendingGains[6] > 0) {
	                pendingGains[6]--;
	                pendingGains[cursor]++;
	                hero.baseStats[6]--;
	                dirty = true;
	            } else {
	                // With no points left, the key creates a BattleMenu and calls show instead.
	                new BattleMenu();
	                BattleMenu.show();
	            }
	            break;
	
	        case KeyCodes.KEY_LEFT:
	        case KeyCodes.KEY_NUM4: // Left / 4
	            // Only points pending on this row can be taken back, so a stat never drops below
	            // its committed value.
	            if (pendingGains[cursor] == 0) {
	                return;
	            }
	            pendingGains[cursor]--;
	            hero.baseStats[6]++;
	            pendingGains[6]++;
	            dirty = true;
	            break;
	
	        case KeyCodes.KEY_NUM2: // Up / 2
	        case KeyCodes.KEY_UP:
	            // Moving the cursor clears the flash flag; rows wrap within 0..5, leaving out the
	            // pool row.
	            dirty = false;
	            cursor--;
	            if (cursor < 0) {
	                cursor = 5;
	            }
	            break;
	
	        case KeyCodes.KEY_DOWN:
	        case KeyCodes.KEY_NUM8: // Down / 8
	            dirty = false;
	            cursor++;
	            if (cursor >= 6) {
	                cursor = 0;
	            }
	            break;
        }
    }

    /**
     * Leaves the action menu for the equipment page. cursor is kept, so the same row stays
     * selected.
     */
    void resetToEquip() {
        menuItems = null;
        selectedItem = null;
        descLines = null;
        page = 2;
    }

    /**
     * Description popup keys. Any confirm or back key returns to the skill list at the same
     * cursor.
     */
    void handleKeyScroll(int key) {
        switch (key) {
	        case KeyCodes.KEY_SOFT_LEFT:
	        case KeyCodes.KEY_FIRE:
	        case KeyCodes.KEY_NUM5:
	        case KeyCodes.KEY_SOFT_RIGHT:
		            page = 1;
		            descLines = null;
            	break;
	        case KeyCodes.KEY_RIGHT: // Right / 6
	        case KeyCodes.KEY_NUM6:
	            // Left and right scroll one line and wrap at both ends. descLines must have been
	            // built by a paint first.
	            scrollOffset++;
	            if (scrollOffset >= descLines.length) {
	                scrollOffset = 0;
	            }
	            break;
	
	        case KeyCodes.KEY_LEFT:
	        case KeyCodes.KEY_NUM4: // Left / 4
	            scrollOffset--;
	            if (scrollOffset < 0) {
	                scrollOffset = descLines.length - 1;
	            }
	            break;


        }
    }

    /**
     * In the action menu, left and right scroll the item description and up and down move between
     * the entries.
     */
    void handleKeyMenu(int key) {
        switch (key) {
	        case KeyCodes.KEY_NUM5: // Action key
	        case KeyCodes.KEY_SOFT_LEFT:
	        case KeyCodes.KEY_FIRE:
	            executeMenuAction();
	            break;
	
	        case KeyCodes.KEY_SOFT_RIGHT:
	            resetToEquip();
	            break;
	
	        case KeyCodes.KEY_NUM6: // Right / 6
	        case KeyCodes.KEY_RIGHT:
	            scrollOffset++;
	            if (scrollOffset >= descLines.length) {
	                scrollOffset = 0;
	            }
	            break;
	
	        case KeyCodes.KEY_NUM4: // Left / 4
	        case KeyCodes.KEY_LEFT:
	            scrollOffset--;
	            if (scrollOffset < 0) {
	                scrollOffset = descLines.length - 1;
	            }
	            break;
	
	        case KeyCodes.KEY_NUM2: // Up / 2
	        case KeyCodes.KEY_UP:
	            menuCursor--;
	            if (menuCursor < 0) 
	            {
	                menuCursor = menuItems.length - 1;
	            }
	            break;
	
	        case KeyCodes.KEY_NUM8: // Down / 8
	        case KeyCodes.KEY_DOWN:
	            menuCursor++;
	            if (menuCursor >= menuItems.length) 
	            {
	                menuCursor = 0;
	            }
	            break;

        }
    }

    void executeMenuAction() 
    {
        // The action is chosen by comparing label text, so these strings must match the ones added
        // in openItemMenu.
        String action = menuItems[menuCursor];
        if (action.equals("\u8fd4\u56de")) {
            resetToEquip();
            return;
        }

        // Each destructive action takes two presses. The first press opens a confirmation prompt
        // through askQuestion. Once GameScreen.confirmMode is true, the next press performs the
        // action and clears the flag, so a third press prompts again.
        if (action.equals("\u5378\u4e0b\u88c5\u5907")) {
            if (!GameScreen.confirmMode) {
                String name = Weapon.getTitle(selectedItem, selectedItem.itemId, screen);
                GameScreen.askQuestion(String.valueOf(new StringBuffer("\u662f\u5426\u786e\u5b9a\u5378\u4e0b ").append(name).append(" ?")));
            } else {
                GameScreen.confirmMode = false;
                // The weapon lives in its own field. Other items are cleared from the slot
                // indexOfSlot finds for their group.
                int category = Weapon.getGroup(selectedItem.itemId, screen);

                if(Weapon.isWeapon(selectedItem.itemId, screen))
                	hero.weaponItem = null;
                else
                {
                	 int slot = BattleUnit.indexOfSlot(hero, category);
                	hero.equipItems[slot] = null;
                }
                
                // Recomputes the unit's stats without the removed item.
                BattleUnit.refresh(hero);

                // An unequipped item goes back to the inventory list for its group. The discard
                // path below skips this step, so that item is gone.
                screen.getItemList(Weapon.getGroup(selectedItem.itemId, screen)).addElement(selectedItem);

                resetToEquip();
                // Shows a notice after returning to the equipment page.
                GameScreen.showNotice("\u5df2\u7ecf\u5378\u4e0b\u653e\u56de\u884c\u56ca", null);
            }
            return;
        }

        if (action.equals("\u4e22\u5f03\u88c5\u5907")) {
            if (!GameScreen.confirmMode) {
                String name = Weapon.getTitle(selectedItem, selectedItem.itemId, screen);
                GameScreen.askQuestion(String.valueOf(new StringBuffer("\u662f\u5426\u786e\u5b9a\u4e22\u5f03 ").append(name).append(" ?")));
            } else {
                GameScreen.confirmMode = false;
                int category = Weapon.getGroup(selectedItem.itemId, screen);

                if(Weapon.isWeapon(selectedItem.itemId, screen))
                	hero.weaponItem = null;
                else
                {
                	 int slot = BattleUnit.indexOfSlot(hero, category);
                	 hero.equipItems[slot] = null;
                }
                // Same slot clearing and stat refresh as unequip, without returning the item to
                // any list.
                BattleUnit.refresh(hero);
                resetToEquip();
                GameScreen.showNotice("\u5df2\u7ecf\u4e22\u5f03", null);
            }
            return;
        }
    }
}
