/*
 * Runs a shop and inventory screen as a state machine held in the int field state. handleKey sends
 * each key press to the handler for the current state, and paintState draws the matching view, so
 * the two switches must be changed together. The show methods build categoryIds from
 * Weapon.itemTypes, reset the cursors and set state. The key handlers then move categoryCursor
 * while subState is 0, or itemSelection within the chosen category while subState is 1. Healing,
 * buying, selling, discarding and forging use GameScreen.confirmMode as a two-press confirmation
 * before they change GameScreen.gold or the game's item lists. Forging keeps the earlier selection
 * in the saved fields so it can be restored.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All cursor and list state lives in instance fields that every paint and key method reads. Any
 * method that changes state must leave categoryIds, categoryCursor, subState and itemSelection
 * consistent for the next paint.
 */
public class ItemShopScreen {
    GameScreen game;        // 主游戏画布引用
    GameCanvas canvas;      // LCDUI 底层画布
    int menuIndex = 0; // 主菜单光标位置，0-4: 买装备,买药品,卖物品,生命恢复,退出商店
    int returnState = 0; // 构造时传入的状态值
    int[] categoryIds = null; // 当前分类ID列表（购买/出售界面）
    int categoryCursor; // 分类光标位置
    int subState; // 购买/出售界面子状态: 0=选择分类, 1=选择物品
    int itemSelection; // 物品列表光标位置
    int pageOffset; // 偏移量，进入列表时清零
    int state; // 当前界面状态
    /**
     * Grows by 2 on frames where frameCount % 3 is non-zero and stops once it reaches the row
     * height. handleListKey sets it back to 0 when the selection moves, which restarts the
     * highlight. paintItemList and paintIdList both use this one field.
     */
    int scrollPixels = 0; // 光标高亮动画滚动像素偏移

    // 界面状态常量:
    final int STATE_MAIN = 0; // 商店主菜单
    final int STATE_BUY_EQUIP = 1; // 购买装备浏览界面
    final int STATE_BUY_MEDICINE = 2; // 购买药品浏览界面
    final int STATE_SELL = 4; // 出售物品界面
    final int STATE_EQUIP_LIST = 5; // 装备/物品浏览列表界面
    final int STATE_ITEM_MENU = 6; // 物品弹出操作菜单界面
    final int STATE_RESERVED = 7; // 保留状态
    final int STATE_FORGE = 8; // 武器锻造选择装备界面
    final int STATE_FORGE_MENU = 9; // 锻造操作确认弹出界面
    String[] popupOptions = null; // 弹出菜单操作选项
    Weapon selectedItem = null; // 当前选中的物品对象
    String[] descLines = null; // 物品描述分行文本数组
    int descScroll = 0; // 描述文本滚动偏移
    /**
     * showForgeList fills these six fields together before it resets the cursors. The soft-right
     * handlers read them back on cancel, and runPopupAction uses savedItem as the forging
     * material.
     */
    int savedState; // 锻造时保存的原界面状态
    int savedSelection; // 锻造时保存的物品列表光标
    int savedCategoryCursor; // 锻造时保存的分类光标
    Weapon savedItem; // 锻造时保存的物品对象
    int savedSubState; // 锻造时保存的子状态
    String[] savedOptions; // 锻造时保存的弹出菜单选项

    /**
     * categoryIds stays null until a show method builds it, and every list paint and list key
     * handler indexes it. Only the main menu works before one of those methods has run.
     */
    public ItemShopScreen(GameScreen game, GameCanvas canvas, int returnState) {
        this.game = game;
        this.canvas = canvas;
        this.returnState = returnState;
        this.state = STATE_MAIN;
        this.menuIndex = 0;
    }

    // ==================== 弹出菜单操作 ====================

    // 关闭当前弹出菜单（根据锻造状态返回不同界面）
    void closeMenu() {
        popupOptions = null;
        selectedItem = null;
        // The popup returns to the list that opened it: STATE_FORGE_MENU goes back to the forge
        // list, and any other state goes to the item list. categoryCursor, subState and
        // itemSelection are not touched, so the list reappears at the same row.
        if (state == STATE_FORGE_MENU) {
            state = STATE_FORGE;
        } else {
            state = STATE_EQUIP_LIST;
        }
    }

    // 打开锻造确认弹出菜单
    void openForgeMenu(Weapon item) {
        popupOptions = null;
        selectedItem = item;
        // The labels go into a Vector first because their number is only known after the checks.
        // The Vector is then copied into an array of that exact size. For an item that cannot be
        // equipped, the only option is 取消.
        Vector options = new Vector();
        // 可装备的物品才显示锻造选项
        if (Weapon.isEquip(item.itemId, game)) {
            options.addElement("开始锻造");
        }
        options.addElement("取消");
        popupOptions = new String[options.size()];
        options.copyInto(popupOptions);
        options.removeAllElements();
        // menuIndex is shared with the main menu and now serves as the popup cursor. It is reset
        // so that it points inside the new, possibly shorter, array.
        menuIndex = 0;
        options = null;
        state = STATE_FORGE_MENU;
        // Clearing descLines makes the next paint that needs the description wrap it again from
        // the current selection.
        descLines = null;
    }

    // 打开物品使用弹出菜单（根据物品性质动态显示可用操作）
    void openItemMenu(Weapon item) {
        // Options are added in a fixed order: equip, use, forge, discard, cancel. menuIndex 0
        // therefore selects the first action that applies to this item.
        popupOptions = null;
        selectedItem = item;
        Vector options = new Vector();

        if (Weapon.isEquip(item.itemId, game)) {
            options.addElement("给予装备");
        }
        if (Weapon.isUsable(item.itemId, game)) {
            options.addElement("给予使用");
        }
        // 锻造材料（@isStone）可以锻造装备
        if (Weapon.isStone(item.itemId, game)) {
            options.addElement("锻造装备");
        }
        // The category index returned by getGroup is used directly as an index into itemTypes, so
        // it must be below itemTypes.length.
        if (Weapon.itemTypes[Weapon.getGroup(item.itemId, game)].isDrop) {
            options.addElement("丢弃");
        }
        // 取消 is always added, so popupOptions is never empty and menuIndex 0 is always a valid
        // index.
        options.addElement("取消");
        popupOptions = new String[options.size()];
        options.copyInto(popupOptions);
        options.removeAllElements();
        menuIndex = 0;
        options = null;
        state = STATE_ITEM_MENU;
        descLines = null;
    }

    // ==================== 列表切换 ====================

    // 切换到物品浏览列表（全部分类）
    void showAllItems() {
        // The cursors are reset before categoryIds is replaced, because their old values may point
        // past the end of the new array.
        menuIndex = 0;
        categoryCursor = 0;
        subState = 0;
        itemSelection = 0;
        pageOffset = 0;
        // Every type is listed, by its id field. This fills categoryIds and,
        // unlike the other list builders, applies no isEquip or isShopShow filter.
        categoryIds = new int[Weapon.itemTypes.length];
        for (int i = 0; i < categoryIds.length; i++) {
            categoryIds[i] = Weapon.itemTypes[i].id;
        }
        descLines = null;
        state = STATE_EQUIP_LIST;
    }

    // 切换到出售物品列表
    void showSellList() {
        // All cursors are reset first, for the same reason as in showAllItems.
        menuIndex = 0;
        categoryCursor = 0;
        subState = 0;
        itemSelection = 0;
        pageOffset = 0;
        Vector list = new Vector();

        // Only isEquip is tested here. The sell list therefore also shows types that the buy lists
        // hide through isShopShow.
        for (int i = 0; i < Weapon.itemTypes.length; i++) {
            if (Weapon.itemTypes[i].isEquip) {
                String buffer = "";
                buffer = buffer.concat(String.valueOf(Weapon.itemTypes[i].id));
                list.addElement(buffer);
            }
        }

        // The second loop copies the collected ids into an int array of exactly the number found.
        int itemCount = list.size();
        categoryIds = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            categoryIds[i] = Integer.parseInt((String) list.elementAt(i));
        }
        descLines = null;
        // STATE_SELL makes paintInventory put 卖 in front of the caption and sends keys to
        // handleSellKey.
        state = STATE_SELL;
    }

    // 切换到锻造选择装备列表（保存当前状态以便取消后返回）
    void showForgeList() {
        // The snapshot has to be taken before the resets below, or the material picked in the item
        // popup would be lost. selectedItem is that material at this point, since the popup set
        // it.
        savedState = state;
        savedItem = selectedItem;
        savedSelection = itemSelection;
        savedSubState = subState;
        savedCategoryCursor = categoryCursor;
        // popupOptions is kept so that handleForgeKey can reopen the item popup with its options
        // when forging is cancelled.
        savedOptions = popupOptions;
        menuIndex = 0;
        categoryCursor = 0;
        subState = 0;
        itemSelection = 0;
        pageOffset = 0;
        Vector list = new Vector();

        // Only types with isEquip and isShopShow set are listed, and each type's id field is
        // used as a category id. The numbers go through a String and are parsed back, so the
        // result is a plain int[].
        for (int i = 0; i < Weapon.itemTypes.length; i++) {
            if (Weapon.itemTypes[i].isEquip) {
                if (Weapon.itemTypes[i].isShopShow) {
                    String buffer = "";
                    buffer = buffer.concat(String.valueOf(Weapon.itemTypes[i].id));
                    list.addElement(buffer);
                }
            }
        }

        int itemCount = list.size();
        categoryIds = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            categoryIds[i] = Integer.parseInt((String) list.elementAt(i));
        }
        descLines = null;
        // In STATE_FORGE, keys go to handleForgeKey and the screen is drawn by paintItemView. In
        // that state paintItemView lists owned items rather than shop stock.
        state = STATE_FORGE;
    }

    // 切换到购买装备列表（按物品类型标志筛选）
    void showBuyEquipList() {
        menuIndex = 0;
        categoryCursor = 0;
        subState = 0;
        itemSelection = 0;
        pageOffset = 0;

        Vector list = new Vector();
        // The filter is the same as in showForgeList: both isEquip and isShopShow must be set.
        for (int i = 0; i < Weapon.itemTypes.length; i++) {
            if (Weapon.itemTypes[i].isEquip) {
                if (Weapon.itemTypes[i].isShopShow) {
                    String buffer = "";
                    buffer = buffer.concat(String.valueOf(Weapon.itemTypes[i].id));
                    list.addElement(buffer);
                }
            }
        }

        int itemCount = list.size();
        categoryIds = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            categoryIds[i] = Integer.parseInt((String) list.elementAt(i));
        }
        descLines = null;
        // The buy screens list stock from Weapon.getShownItemIds for each category id, not the
        // player's items, and take keys in handleBuyKey.
        state = STATE_BUY_EQUIP;
    }

    // 切换到购买药品列表（按物品类型标志筛选，另含第10类）
    void showBuyMedicineList() {
        // The resets match those of the other list builders, so nothing from an earlier screen
        // carries over.
        menuIndex = 0;
        categoryCursor = 0;
        subState = 0;
        itemSelection = 0;
        pageOffset = 0;

        Vector list = new Vector();
        for (int i = 0; i < Weapon.itemTypes.length; i++) {
            // Because && binds tighter than ||, this means (isUsable and isShopShow) or the index is
            // 10. Entry 10 is always listed, whatever its flags are.
            if (Weapon.itemTypes[i].isUsable && Weapon.itemTypes[i].isShopShow || i == 10) {
                String buffer = "";
                buffer = buffer.concat(String.valueOf(Weapon.itemTypes[i].id));
                list.addElement(buffer);
            }
        }

        int itemCount = list.size();
        categoryIds = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            categoryIds[i] = Integer.parseInt((String) list.elementAt(i));
        }
        descLines = null;
        // STATE_BUY_MEDICINE shares handleBuyKey and paintItemDetail with the equipment shop. Only
        // the category list differs.
        state = STATE_BUY_MEDICINE;
    }

    // ==================== 绘制 ====================

    void paintMainMenu(Graphics g) {
        GameScreen.drawMenuBackground(g);
        String widthRef = "修理装备";
        // The box width is twice the pixel width of a fixed reference string, not the width of the
        // longest option.
        int menuWidth = GameCanvas.smallFont.stringWidth(widthRef) * 2;
        int lineHeight = GameCanvas.smallFont.getHeight();

        String[] options = new String[5];
        String popupTitle = "";
        options[0] = "购买装备";
        options[1] = "购买药品";
        options[2] = "卖出物品";
        options[3] = "生命恢复";
        options[4] = "退出商店";
        // This adds 20 pixels of padding to the option rows, and paintMenuBox adds another 20 for
        // its title.
        int optionsHeight = options.length * lineHeight + 20;
        // Shifting right by one halves the free space, which centers the box. A 240-pixel canvas
        // with a 128-pixel menu gives startX 56.
        int startX = (GameScreen.canvas.getWidth() - menuWidth) >> 1;
        int startY = (GameScreen.canvas.getHeight() - optionsHeight) >> 1;
        // menuIndex is passed as the row where the cursor is drawn.
        paintMenuBox(g, options, startX, startY, menuWidth, optionsHeight, menuIndex);
        popupTitle = null;
        GameScreen.drawCornerButtons(g, true, true);
    }

    void paintMenuBox(Graphics g, String[] options, int startX, int startY, int width, int height, int selected) {
        // The extra 20 pixels make room for the 商店 title above the option rows.
        height += 20;
        // The panel grows from its center. Its size is scaled by animStep/5, and it is offset by
        // half the missing size. With width 128 and animStep 2, the width is 128*2/5 = 51 and the
        // x offset is (128-51)/2 = 38.
        GameScreen.drawFramedPanel(g, startX + ((width - width * GameScreen.animStep / 5) / 2), startY
                + ((height - height * GameScreen.animStep / 5) / 2), width * GameScreen.animStep / 5, height * GameScreen.animStep / 5);
        // The title x is the canvas width minus 24, halved, so a 24-pixel span sits in the middle
        // of the canvas.
        GameScreen.drawText(g, "商店", (canvas.getWidth() - 24) / 2, startY + 9 + 3);

        // animStep rises by one on each paint until it reaches 5, which is full size, so the box
        // opens over several frames.
        if (GameScreen.animStep < 5) {
            GameScreen.animStep += 1;
        }
        int savedColor = g.getColor();
        g.setColor(0xfff288);
        int lineHeight = GameCanvas.smallFont.getHeight();
        for (int i = 0; i < options.length; i++) {
            // Each option is centered on its own width, and rows are lineHeight apart starting 29
            // pixels below startY.
            g.drawString(options[i], (canvas.getWidth() - GameCanvas.smallFont.stringWidth(options[i])) / 2,
                    startY + 29 + i * lineHeight, 0);
        }
        int cursorX = startX + 5;
        // The cursor is offset by (lineHeight - 11) / 2 inside the selected row. With a 15-pixel
        // font this is 2.
        int cursorY = startY + 29 + selected * lineHeight + (lineHeight - 11) / 2;
        g.drawImage(GameScreen.cursorImage, cursorX, cursorY, 0);
        // The caller's color is restored so later drawing is not tinted by the option color.
        g.setColor(savedColor);
        height += -20;
    }

    // ==================== 按键处理 ====================

    void handleMainKey(int keyCode) {
        // Up and down wrap around the five options: up from 0 goes to 4, and down from 4 goes to
        // 0.
        switch (keyCode) {
            case KeyCodes.KEY_UP:
            case Canvas.KEY_NUM2:
                menuIndex -= 1;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case Canvas.KEY_NUM8:
                menuIndex += 1;
                if (menuIndex >= 5) {
                    menuIndex = 0;
                }
                break;
            // Soft-right leaves the shop whatever option is highlighted.
            case KeyCodes.KEY_SOFT_RIGHT:
                exitShop();
                break;
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_SOFT_LEFT:
            case Canvas.KEY_NUM5:
                switch (menuIndex) {
                    case 0:
                        showBuyEquipList();
                        break;
                    case 1:
                        showBuyMedicineList();
                        break;
                    case 2:
                        showSellList();
                        break;
                    case 3:
                        // Healing takes two presses. Without confirmMode set, the press only shows
                        // the price question. The press that arrives with confirmMode set clears
                        // it and charges.
                        if (!GameScreen.confirmMode) {
                            String healCost = "队伍生命全部恢复，收费500银两，是否确定";
                            GameScreen.askQuestion(healCost);
                        } else {
                            GameScreen.confirmMode = false;
                            // The subtraction is done in long so a shortfall is caught before gold
                            // changes. With 300 gold, remaining is -200 and nothing is charged.
                            long remaining = GameScreen.gold - 500L;
                            if (remaining < 0L) {
                                // When there is too little gold, BattleMenu.clear is called, and
                                // gold and party health stay as they were.
                                BattleMenu.clear();
                                GameScreen.isBusy = true;
                            } else {
                                GameScreen.gold = remaining;
                                // Gold is taken before the party is restored, and both happen only
                                // when the balance covers the full 500.
                                game.resetAllMembers();
                                String msg = "队伍已经恢复到最佳状态";
                                GameScreen.showNotice(msg, null);
                                GameScreen.isBusy = true;
                            }
                        }
                        break;
                    case 4:
                        exitShop();
                }
        }
    }

    void handleBuyKey(int keyCode) {
        // resetCounters runs on every key before the switch, whatever key it is.
        game.resetCounters();
        switch (keyCode) {
            case KeyCodes.KEY_LEFT:
            case Canvas.KEY_NUM4:
                // In subState 0, left and right move between categories. In subState 1 they scroll
                // the description lines. Both wrap at either end.
                if (subState == 0) {
                    categoryCursor -= 1;
                    if (categoryCursor < 0) {
                        categoryCursor = categoryIds.length - 1;
                    }
                } else if (subState == 1) {
                    descScroll -= 1;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case Canvas.KEY_NUM6:
                if (subState == 0) {
                    categoryCursor += 1;
                    if (categoryCursor >= categoryIds.length) {
                        categoryCursor = 0;
                    }
                } else if (subState == 1) {
                    descScroll += 1;
                    if (descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case KeyCodes.KEY_DOWN:
            case Canvas.KEY_NUM8:
                if (subState == 1) {
                    // Clearing descLines makes paintItemDetail wrap the description again for the
                    // newly selected row.
                    descLines = null;
                    // The row count comes from getShownItemIds for the current category id. A null
                    // result leaves the cursor where it was.
                    int[] itemIds = Weapon.getShownItemIds(this.categoryIds[categoryCursor]);
                    if (itemIds != null) {
                        itemSelection += 1;
                        if (itemSelection >= itemIds.length) {
                            itemSelection = 0;
                        }
                    } else {
                        return;
                    }
                }
                break;
            case KeyCodes.KEY_UP:
            case Canvas.KEY_NUM2:
                if (subState == 1) {
                    descLines = null;
                    int[] itemIds = Weapon.getShownItemIds(this.categoryIds[categoryCursor]);
                    if (itemIds != null) {
                        itemSelection -= 1;
                        if (itemSelection < 0) {
                            itemSelection = itemIds.length - 1;
                        }
                    } else {
                        return;
                    }
                }
                break;
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_SOFT_LEFT:
            case Canvas.KEY_NUM5:
                // The list is entered only when the category has at least one item for sale, and
                // the cursor starts on the first row.
                if (subState == 0) {
                    int[] itemIds = Weapon.getShownItemIds(this.categoryIds[categoryCursor]);
                    // This reads length without a null check, but the subState 1 branches here do
                    // check for null. A null from getShownItemIds would therefore throw here.
                    if (itemIds.length == 0) {
                        return;
                    }
                    subState = 1;
                    itemSelection = 0;
                } else if (subState == 1) {
                    int[] itemIds = Weapon.getShownItemIds(this.categoryIds[categoryCursor]);
                    if (itemIds == null) {
                        return;
                    }
                    // The item list is re-fetched with getShownItemIds on every press instead of
                    // being cached. itemSelection is assumed to still be inside that array.
                    int targetId = itemIds[itemSelection];
                    // The second press pays and hands over the item. The first press, in the else
                    // branch, only asks.
                    if (GameScreen.confirmMode) {
                        GameScreen.confirmMode = false;
                        int cost = Weapon.getPrice(targetId, game);
                        // The balance is checked in long before anything changes. With 100 gold
                        // and a cost of 250, remaining is -150, so the purchase is refused and
                        // gold is untouched.
                        long remaining = GameScreen.gold - cost;
                        if (remaining < 0L) {
                            BattleMenu.clear();
                            return;
                        }
                        // Gold is deducted first. Then a new object is built for the id and put in
                        // the player's items, so each purchase adds one new entry.
                        GameScreen.gold -= cost;
                        Weapon newItem = game.createObject(targetId);
                        game.addItem(newItem);
                        String msg = "购买成功！已经放入行囊";
                        game.showNotice(msg,
                                null);
                    } else {
                        // A null object is passed because the item is not owned yet, so the title
                        // is looked up from the id alone.
                        String itemName = Weapon.getTitle(null, targetId, game);
                        int price = Weapon.getPrice(targetId, game);
                        String confirm = "是否确定购买 ".concat(String.valueOf(String.valueOf(itemName)))
                                .concat(" ? 价格 ").concat(String.valueOf(String.valueOf(price))).concat(" 金币!");
                        GameScreen.askQuestion(confirm);
                    }
                }
                break;
            case KeyCodes.KEY_SOFT_RIGHT:
                // In subState 0, soft-right either restores the forge snapshot or leaves the buy
                // screen. In subState 1 it only returns to category selection.
                if (subState == 0) {
                    if (state == STATE_FORGE) {
                        showAllItems();
                        // showAllItems runs first to rebuild categoryIds and reset the cursors. The
                        // saved values are then written over its defaults, so this order matters.
                        state = savedState;
                        itemSelection = savedSelection;
                        categoryCursor = savedCategoryCursor;
                        subState = savedSubState;
                        selectedItem = savedItem;
                    } else {
                        // Outside forging, advanceMessage is called and menuIndex goes back to the
                        // first main-menu option.
                        GameScreen.advanceMessage();
                        menuIndex = 0;
                    }
                } else if (subState == 1) {
                    // Going back keeps categoryCursor, so the same category stays highlighted.
                    subState = 0;
                    itemSelection = 0;
                    descLines = null;
                }
        }
    }

    // 计算物品出售价格（半价除以 getUseCount 再乘堆叠数量，最低10金币）
    int computePrice(Weapon item) {
        // The sell price depends on the item's id and its stack count, not on parts added by
        // forging.
        int id = item.itemId;
        // The count field is read as the stack count here and in paintItemList's quantity column.
        int stackCount = item.count;
        int price = Weapon.getPrice(id, game);
        int useCount = Weapon.getUseCount(id, game);
        // Integer division is done left to right, so rounding happens before the multiply. For
        // example, price 250, use count 3 and a stack of 2 give 250/2=125, 125/3=41, 41*2=82. Any
        // result below 10, including 0, is raised to 10. A use count of 0 would throw
        // ArithmeticException.
        int sellPrice = price / 2 / useCount * stackCount;
        if (sellPrice < 10) {
            sellPrice = 10;
        }
        return sellPrice;
    }

    void handleListKey(int keyCode) {
        // currentCategory holds an item count in the up and down branches and a category id in the
        // fire branch.
        int currentCategory;
        switch (keyCode) {
            case KeyCodes.KEY_LEFT:
            case Canvas.KEY_NUM4:
                if (subState == 0) {
                    // While game.game is set, the category cannot change, so left and right do
                    // nothing in subState 0.
                    if (game.game != null) {
                        return;
                    }
                    categoryCursor -= 1;
                    if (categoryCursor < 0) {
                        categoryCursor = categoryIds.length - 1;
                    }
                    // The image cache is cleared on every category change.
                    Weapon.clearImageCache();
                } else if (subState == 1) {
                    descScroll -= 1;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case Canvas.KEY_NUM6:
                if (subState == 0) {
                    if (game.game != null) {
                        return;
                    }
                    categoryCursor += 1;
                    if (categoryCursor >= categoryIds.length) {
                        categoryCursor = 0;
                    }
                    Weapon.clearImageCache();
                } else if (subState == 1) {
                    descScroll += 1;
                    if (descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case KeyCodes.KEY_DOWN:
            case Canvas.KEY_NUM8:
                if (subState == 1) {
                    // Setting scrollPixels to 0 replays the highlight slide-in on the newly
                    // selected row.
                    scrollPixels = 0;
                    descLines = null;
                    Vector items = game.getItemList(categoryIds[categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    // The size is re-read on each press, so the wrap stays correct after items are
                    // added or removed.
                    currentCategory = items.size();
                    if (currentCategory <= 0) {
                        return;
                    }
                    itemSelection += 1;
                    if (itemSelection >= currentCategory) {
                        itemSelection = 0;
                    }
                    items = null;
                }
                break;
            case KeyCodes.KEY_UP:
            case Canvas.KEY_NUM2:
                if (subState == 1) {
                    scrollPixels = 0;
                    descLines = null;
                    Vector items = game.getItemList(categoryIds[categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    currentCategory = items.size();
                    if (currentCategory <= 0) {
                        return;
                    }
                    itemSelection -= 1;
                    if (itemSelection < 0) {
                        itemSelection = currentCategory - 1;
                    }
                    items = null;
                }
                break;
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_SOFT_LEFT:
            case Canvas.KEY_NUM5:
                if (subState == 0) {
                    // The player's list for the category is read through getItemList, and the list
                    // is entered only when it has items.
                    currentCategory = categoryIds[categoryCursor];
                    Vector items = game.getItemList(currentCategory);
                    if (items == null || items.size() <= 0) {
                        return;
                    }
                    subState = 1;
                    itemSelection = 0;
                } else if (subState == 1) {
                    currentCategory = categoryIds[categoryCursor];
                    Vector items = game.getItemList(currentCategory);
                    // No null check is made here. subState 1 is only reached after the subState 0
                    // branch found a non-empty list for this category.
                    Weapon selItem = (Weapon) items.elementAt(itemSelection);

                    // Item id 8 cannot be used while a battle runs. runPopupAction
                    // treats ids 8 and 11 the same way in a battle.
                    if (game.game != null && selItem.itemId == 8) {
                        String msg = "战斗中无法使用复活药";
                        GameScreen.showNotice(msg, null);
                    } else {
                        openItemMenu(selItem);
                    }
                    selItem = null;
                    items = null;
                }
                break;
            case KeyCodes.KEY_SOFT_RIGHT:
                // Soft-right is ignored while game.currentTarget is set.
                if (game.currentTarget != null) {
                    return;
                }
                if (subState == 0) {
                    // Leaving from category selection closes the whole shop, not just this list.
                    exitShop();
                    menuIndex = 0;
                } else if (subState == 1) {
                    // Going back keeps categoryCursor and clears the cached description.
                    descLines = null;
                    itemSelection = 0;
                    subState = 0;
                } else if (subState == 2) {
                    subState = 1;
                }
        }
    }

    // 消耗物品：堆叠数量减1，若减到0则从列表移除
    int consumeItem(Weapon item) {
        // Usable items, and items whose category name contains "任务道具", lose one unit from the
        // stack in count and leave the list only when that reaches 0. Every other item is removed
        // whole. The return value is the number of items left in the category, which
        // runPopupAction uses to move its cursor.
        int category = Weapon.getGroup(item.itemId, this.game);
        // items is the same Vector that the list screens draw, so a removal shows on the next
        // paint.
        Vector items = this.game.getItemList(category);
        if (Weapon.isUsable(item.itemId, this.game)
                || Weapon.getCaption(category).indexOf("\u4efb\u52a1\u9053\u5177") != -1) {
            item.count -= 1;
            if (item.count <= 0) {
                // Vector.removeElement removes the first element equal to item.
                items.removeElement(item);
            }
        } else {
            items.removeElement(item);
        }
        return items.size();
    }

    // ==================== 弹出菜单操作执行 ====================

    void runPopupAction() {
        // The chosen action is matched by its label text, so each string compared below must
        // equal, character for character, the label added by openItemMenu or openForgeMenu.
        String selected = popupOptions[menuIndex];
        if (selected.equals("开始锻造")) {
            if (GameScreen.confirmMode) {
                GameScreen.confirmMode = false;
                // Confirm mode is a two-press flow. The first press calls askQuestion with the
                // prompt. The second press arrives with confirmMode set, clears it, and does the
                // work. Clearing it first means any early return below still ends the
                // confirmation.
                if (selectedItem.getPartCount() >= Weapon.getForgeCount(selectedItem.itemId, game)) {
                    String msg = "此装备已经达到锻造次数上限，无法继续锻造！";
                    GameScreen.showNotice(msg,
                            null);
                    return;
                } else {
                    // At this point savedItem is the item chosen before entering the forge list,
                    // and selectedItem is the equipment picked in the forge list. savedItem is
                    // added to the target's parts and then consumed from the inventory, in that
                    // order. Because getPartCount is compared to the forge limit above, each forge
                    // raises the target's count by one.
                    selectedItem.parts.addElement(savedItem);
                    consumeItem(savedItem);
                    // showAllItems rebuilds the full category list and sets STATE_EQUIP_LIST.
                    // categoryCursor is then put back to the material's category, and
                    // itemSelection stays at 0.
                    showAllItems();
                    categoryCursor = savedCategoryCursor;
                    subState = 0;
                    // savedItem is cleared because it has just been added to the target's parts
                    // and taken out of the inventory.
                    savedItem = null;
                    String msg = "已经锻造完成！";
                    GameScreen.showNotice(msg, null);
                }
            } else {
                // The first press names the material (savedItem) and the target (selectedItem) in
                // the question. Nothing is changed until the second press.
                String materialName = Weapon.getTitle(savedItem, savedItem.itemId, game);
                String targetName = Weapon.getTitle(selectedItem, selectedItem.itemId, game);
                String prompt = "是否确定用 ".concat(String.valueOf(materialName))
                        .concat(" 对 ").concat(String.valueOf(targetName)).concat(" 进行锻造?");
                GameScreen.askQuestion(prompt);
            }
        } else if (selected.equals("丢弃")) {
            // Discarding is refused while game.game is set and inTutorial is true. This check runs
            // before confirmMode is looked at.
            if (game.game != null && game.inTutorial) {
                String msg = "战斗教学不可丢弃";
                GameScreen.showNotice(msg, null);
                return;
            }
            if (GameScreen.confirmMode) {
                GameScreen.confirmMode = false;
                int remaining = consumeItem(selectedItem);
                if (remaining <= 0) {
                    // Once the category is empty, the list returns to category selection, because
                    // there is no row left to select.
                    closeMenu();
                    itemSelection = 0;
                    subState = 0;
                    descLines = null;
                } else {
                    // The cursor is kept in range after a removal. For example, deleting the last
                    // of 3 rows with itemSelection 2 leaves it at 1; one unit off a stack keeps it.
                    if (itemSelection >= remaining) {
                        itemSelection = remaining - 1;
                    }
                    closeMenu();
                }
                // The notice is shown after both branches, so it appears whether or not the
                // category emptied.
                String msg = "已经丢弃";
                GameScreen.showNotice(msg, null);
            } else {
                String itemName = Weapon.getTitle(selectedItem, selectedItem.itemId, game);
                String confirm = "是否确定丢弃 ".concat(String.valueOf(itemName)).concat(" ?");
                GameScreen.askQuestion(confirm);
            }
        } else if (selected.equals("取消")) {
            closeMenu();
        } else if (selected.equals("给予装备")) {
            game.equipItem();
        } else if (selected.equals("锻造装备")) {
            // showForgeList takes its snapshot while state is still the item popup, so cancelling
            // from the forge list returns to this popup.
            showForgeList();
            String msg = "选择您要锻造的装备!";
            GameScreen.showNotice(msg, null);
        } else if (selected.equals("给予使用")) {
            // Items with id 8 or 11 are refused while a battle runs. handleListKey also
            // blocks id 8 in a battle.
            boolean refusedInBattle = selectedItem.itemId == 8
                    || selectedItem.itemId == 11;
            if (refusedInBattle && game.game != null) {
                String msg = "不能在战斗中使用";
                GameScreen.showNotice(msg, null);
            } else {
                // history must not be empty here, because its size minus one is used as an index.
                // The else branch also uses game.game, which must then be set.
                String lastHistory = (String) GameScreen.history
                        .elementAt(GameScreen.history.size() - 1);
                if (!lastHistory.equals("16@0")) {
                    game.enterSaveScreen();
                } else {
                    GameScreen.advanceMessage();
                    game.game.startTargeting(3, false);
                }
            }
        }
    }

    // ==================== 武器锻造按键处理 ====================

    void handleForgeKey(int keyCode) {
        // Works like handleListKey on the forge categories, without the game.game checks or the
        // image-cache clearing.
        switch (keyCode) {
            case KeyCodes.KEY_LEFT:
            case Canvas.KEY_NUM4:
                if (subState == 0) {
                    categoryCursor -= 1;
                    if (categoryCursor < 0) {
                        categoryCursor = categoryIds.length - 1;
                    }
                } else if (subState == 1) {
                    descScroll -= 1;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case Canvas.KEY_NUM6:
                if (subState == 0) {
                    categoryCursor += 1;
                    if (categoryCursor >= categoryIds.length) {
                        categoryCursor = 0;
                    }
                } else if (subState == 1) {
                    descScroll += 1;
                    if (descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case KeyCodes.KEY_DOWN:
            case Canvas.KEY_NUM8:
                if (subState == 1) {
                    descLines = null;
                    // The list is re-fetched so the wrap point matches the current number of owned
                    // items.
                    Vector items = game.getItemList(categoryIds[categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    int itemCount = items.size();
                    if (itemCount <= 0) {
                        return;
                    }
                    itemSelection += 1;
                    if (itemSelection >= itemCount) {
                        itemSelection = 0;
                    }
                    items = null;
                }
                break;
            case KeyCodes.KEY_UP:
            case Canvas.KEY_NUM2:
                if (subState == 1) {
                    descLines = null;
                    Vector items = game.getItemList(categoryIds[categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    int itemCount = items.size();
                    if (itemCount <= 0) {
                        return;
                    }
                    itemSelection -= 1;
                    if (itemSelection < 0) {
                        itemSelection = itemCount - 1;
                    }
                    items = null;
                }
                break;
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_SOFT_LEFT:
            case Canvas.KEY_NUM5:
                if (subState == 0) {
                    int category = categoryIds[categoryCursor];
                    Vector items = game.getItemList(category);
                    if (items == null || items.size() <= 0) {
                        return;
                    }
                    subState = 1;
                    itemSelection = 0;
                } else if (subState == 1) {
                    int category = categoryIds[categoryCursor];
                    Vector items = game.getItemList(category);
                    // The chosen item becomes the forge target through openForgeMenu, while
                    // savedItem still holds the material.
                    Weapon selItem = (Weapon) items.elementAt(itemSelection);
                    openForgeMenu(selItem);
                    selItem = null;
                    items = null;
                }
                break;
            case KeyCodes.KEY_SOFT_RIGHT:
                if (subState == 0) {
                    // In the restore below, showAllItems runs first so its resets do not overwrite
                    // the saved values.
                    if (state == STATE_FORGE) {
                        showAllItems();
                        state = savedState;
                        itemSelection = savedSelection;
                        categoryCursor = savedCategoryCursor;
                        subState = savedSubState;
                        selectedItem = savedItem;
                        // popupOptions is restored as well, so returning to savedState (the item
                        // popup that started forging) brings its options back.
                        popupOptions = savedOptions;
                    }
                } else if (subState == 1) {
                    subState = 0;
                    itemSelection = 0;
                    descLines = null;
                }
        }
    }

    // ==================== 按键分发 ====================

    void handleKey(int keyCode) {
        // State 3 is not handled and STATE_RESERVED (7) has no handler, so keys pressed in those
        // states are ignored.
        switch (state) {
            case STATE_MAIN:
                handleMainKey(keyCode);
                break;
            case STATE_BUY_EQUIP:
            case STATE_BUY_MEDICINE:
                handleBuyKey(keyCode);
                break;
            case STATE_SELL:
                handleSellKey(keyCode);
                break;
            case STATE_EQUIP_LIST:
                handleListKey(keyCode);
                break;
            case STATE_ITEM_MENU:
            case STATE_FORGE_MENU:
                handlePopupKey(keyCode);
                break;
            case STATE_FORGE:
                handleForgeKey(keyCode);
        }
    }

    // ==================== 商店退出与数据清理 ====================

    // 退出商店：返回之前的场景（若有），并释放商店相关状态
    void exitShop() {
        // With no previous scene, advanceMessage is called. Otherwise that scene is entered and
        // then resumed, in that order.
        if (GameScreen.previousScene == null) {
            GameScreen.advanceMessage();
        } else {
            game.enterScene(GameScreen.previousScene);
            game.resumeScene();
        }
        // This releases and then clears game.itemCtx after either exit path, so itemCtx must be
        // set when the shop exits.
        game.itemCtx.resetShopData();
        game.itemCtx = null;
    }

    // 清理商店临时数据（释放图片缓存）
    void resetShopData() {
        // Only Weapon's image cache is cleared. The cursors, categoryIds and saved fields keep
        // their values.
        Weapon.clearImageCache();
    }

    // ==================== 扩展绘制 ====================

    void paintPurchaseView(Graphics g) {
        // Both buy views go through paintItemDetail, which uses state to choose between shop stock
        // and owned items.
        paintItemDetail(g);
    }

    void paintItemView(Graphics g) {
        // paintState also uses this for STATE_FORGE. In that state paintItemDetail shows owned
        // items with the 锻造 prefix.
        paintItemDetail(g);
    }

    // 绘制物品浏览/出售列表界面（顶部标题+金币栏、底部描述面板、中间物品列表）
    void paintInventory(Graphics g) {
        // Draws the owned-item list: the title, two wood frames, the side arrows, the gold bar,
        // then either the caption or two description lines, and finally the list.
        int lineHeight = GameCanvas.smallFont.getHeight();
        int marginX = 30;
        int marginY = 30;
        int screenW = GameScreen.canvas.getWidth();
        int screenH = GameScreen.canvas.getHeight();
        int halfW = screenW / 2;
        // 屏幕较窄时不留边
        if (screenW < game.clipHeight) {
            marginX = 0;
            marginY = 0;
        }
        String headerText = "";
        // 绘制边框+羊皮纸背景+标题
        GameScreen.drawFramedPanel(g, marginX, marginY, screenW - marginX * 2, screenH - marginY * 2);
        GameScreen.drawParchment(g, marginX, marginY, screenW - marginX * 2, screenH - marginY * 2);
        // This needs a non-empty categoryIds. An empty sell or forge list makes the
        // categoryIds[categoryCursor] index throw.
        headerText = Weapon.getCaption(categoryIds[categoryCursor]);
        if (state == STATE_SELL) {
            headerText = "卖 ".concat(String.valueOf(headerText));
        }
        g.setColor(249, 220, 119);
        // The title is centered vertically in an 18-pixel band that starts 11 pixels below the top
        // margin.
        int titleY = marginY + 11 + ((18 - GameCanvas.smallFont.getHeight()) / 2);
        g.drawString(headerText, (screenW - GameCanvas.smallFont.stringWidth(headerText)) / 2, titleY, 0);
        // 底部描述文本区域+两侧导航箭头
        GameScreen.drawWoodFrame(g, marginX + 12, marginY + 36, screenW - marginX * 2 - 24,
                screenH - marginY * 2 - 56 - lineHeight * 2 - 10);
        GameScreen.drawWoodFrame(g, marginX + 12, marginY + screenH - marginY * 2 - 25 - lineHeight * 2,
                screenW - marginX * 2 - 24, lineHeight * 2 + 10);
        // frameCount / 3 % 2 switches between 0 and 1 every three frames, so the side arrows move
        // one pixel back and forth.
        Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, marginX - GameScreen.frameCount / 3 % 2,
                screenH / 2, 8, 14, 0);
        Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, screenW - marginX - 8 + GameScreen.frameCount / 3 % 2,
                screenH / 2, 8, 14, 1);
        int savedColor = g.getColor();
        // 绘制顶部金币栏
        paintGoldBar(g);
        if (subState == 0) {
            // 列表模式：显示物品分类标题
            GameScreen.drawColoredText(g, headerText, marginX + 15, screenH - marginY - 45, 0xfff288, 0x3a2231);
        } else {
            if (descLines == null) {
                // 选择物品后生成描述文本行
                Weapon item = (Weapon) game.getItemList(categoryIds[categoryCursor]).elementAt(itemSelection);
                String description = Weapon.describe(item, item.itemId, game);
                int wrapWidth = screenW - marginX * 2 - 30;
                // The text is wrapped to the panel width minus 30, and the width of one CJK
                // character is passed in for measuring.
                String[] wrapped = Util.wrapText(description, wrapWidth, canvas,
                        GameCanvas.smallFont.stringWidth("一"));
                descLines = wrapped;
                descScroll = 0;
                wrapped = null;
                description = null;
                item = null;
            }
            // 描述区域滚动箭头
            if (descScroll > 0) {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, marginX - 4 + (GameScreen.frameCount / 4 % 2) * 2,
                        screenH - marginY - 34, 8, 14, 0);
            }
            // The right arrow shows while later lines remain, and the left arrow shows once the
            // view has scrolled.
            if (descScroll < descLines.length - 1) {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2,
                        screenW + 4 - marginX - 15 - (GameScreen.frameCount / 4 % 2) * 2, screenH - marginY - 34,
                        8, 14, 1);
            }
            // 绘制描述文本的两行
            for (int line = 0; line < 2; line++) {
                if (descScroll + line < descLines.length) {
                    g.setColor(0xfff288);
                    Util.drawMarkedText(GameScreen.canvas, g, descLines[descScroll + line], marginX + 15,
                            marginY + screenH - marginY * 2 - 23 - lineHeight * 2 + line * lineHeight, 0,
                            GameCanvas.smallFont);
                }
            }
        }
        // 绘制物品列表（带滚动）
        boolean hasFocus = subState == 1;
        // The list gets the size of the upper frame. Rows are highlighted only while subState is
        // 1.
        paintItemList(g, game.getItemList(categoryIds[categoryCursor]), marginX + 15, marginY + 35,
                screenW - marginX * 2 - 30, screenH - marginY * 2 - 56 - lineHeight * 2 - 10, itemSelection,
                hasFocus, 16, 16);
        GameScreen.drawCornerButtons(g, true, true);
        g.setColor(savedColor);
    }

    // 绘制顶部金币显示栏
    static void paintGoldBar(Graphics g) {
        // The 61 by 17 panel in the top-left corner shows the current gold.
        int barWidth = 61;
        int barHeight = 17;
        GameScreen.drawPanel(g, 0, 0, barWidth, barHeight);
        int goldStartX = 11;
        int goldY = 3;
        GameScreen.drawSmallNumber(g, GameScreen.gold, goldStartX, goldY);
    }

    // 绘制锻造/购买界面（含描述+物品列表）
    void paintItemDetail(Graphics g) {
        // Draws the same layout as paintInventory. In STATE_FORGE the rows are owned items in the
        // category; in any other state they are shop ids from getShownItemIds.
        int savedColor = g.getColor();
        int lineHeight = GameCanvas.smallFont.getHeight();
        int marginX = 30;
        int marginY = 30;
        int screenW = GameScreen.canvas.getWidth();
        int screenH = GameScreen.canvas.getHeight();
        int halfW = screenW / 2;
        // 屏幕较窄时不留边
        if (screenW < game.clipHeight) {
            marginX = 0;
            marginY = 0;
        }
        String headerText = "";
        // 绘制边框+羊皮纸背景
        GameScreen.drawFramedPanel(g, marginX, marginY, screenW - marginX * 2, screenH - marginY * 2);
        GameScreen.drawParchment(g, marginX, marginY, screenW - marginX * 2, screenH - marginY * 2);
        // 标题前缀：锻造模式为"锻造 "，购买模式为"买 "
        String prefix;
        if (state == STATE_FORGE) {
            prefix = "锻造 ";
        } else {
            prefix = "买 ";
        }
        headerText = String.valueOf(prefix)
                .concat(String.valueOf(Weapon.getCaption(categoryIds[categoryCursor])));
        g.setColor(249, 220, 119);
        int titleY = marginY + 11 + ((18 - GameCanvas.smallFont.getHeight()) / 2);
        g.drawString(headerText, (screenW - GameCanvas.smallFont.stringWidth(headerText)) / 2, titleY, 0);
        // 底部描述区域+导航箭头
        GameScreen.drawWoodFrame(g, marginX + 12, marginY + 36, screenW - marginX * 2 - 24,
                screenH - marginY * 2 - 56 - lineHeight * 2 - 10);
        GameScreen.drawWoodFrame(g, marginX + 12, marginY + screenH - marginY * 2 - 25 - lineHeight * 2,
                screenW - marginX * 2 - 24, lineHeight * 2 + 10);
        Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, marginX - GameScreen.frameCount / 3 % 2,
                screenH / 2, 8, 14, 0);
        Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, screenW - marginX - 8 + GameScreen.frameCount / 3 % 2,
                screenH / 2, 8, 14, 1);
        paintGoldBar(g);
        if (subState == 0) {
            // 列表模式：显示分类标题
            GameScreen.drawColoredText(g, headerText, marginX + 15, screenH - marginY - 45, 0xfff288, 0x3a2231);
        } else {
            if (descLines == null) {
                int[] candidateIds = Weapon.getShownItemIds(categoryIds[categoryCursor]);
                String description;
                // Forge mode describes the owned object at itemSelection. Buy mode passes a null
                // object and the shop id, since nothing is owned yet.
                if (state == STATE_FORGE) {
                    // 锻造模式：从已选该装备获取描述
                    Weapon forgeItem = (Weapon) game.getItemList(categoryIds[categoryCursor]).elementAt(itemSelection);
                    description = Weapon.describe(forgeItem, forgeItem.itemId, game);
                } else {
                    // 购买模式：从可购买目标获取描述
                    description = Weapon.describe(null, candidateIds[itemSelection], game);
                }
                int wrapWidth = screenW - marginX * 2 - 30;
                String[] wrapped = Util.wrapText(description, wrapWidth, canvas,
                        GameCanvas.smallFont.stringWidth("一"));
                descLines = wrapped;
                descScroll = 0;
                description = null;
                wrapped = null;
            }
            // 描述区域滚动箭头
            if (descScroll > 0) {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, marginX + (GameScreen.frameCount / 4 % 2) * 2,
                        screenH - marginY - 34, 8, 14, 0);
            }
            if (descScroll < descLines.length - 1) {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2,
                        screenW - marginX - 15 - (GameScreen.frameCount / 4 % 2) * 2, screenH - marginY - 34,
                        8, 14, 1);
            }
            // 绘制描述文本的两行
            for (int line = 0; line < 2; line++) {
                if (descScroll + line < descLines.length) {
                    g.setColor(0xfff288);
                    // The description lines are drawn 3 pixels higher than in paintInventory.
                    Util.drawMarkedText(GameScreen.canvas, g, descLines[descScroll + line], marginX + 15,
                            marginY - 3 + screenH - marginY * 2 - 23 - lineHeight * 2 + line * lineHeight, 0,
                            GameCanvas.smallFont);
                }
            }
        }
        // 列表行的图标尺寸与行高
        int iconSize = 16;
        int rowHeight = 16;
        // 锻造模式显示已选装备列表，其他模式显示可购买目标列表
        boolean focused = subState == 1;
        // Forge mode draws Weapon objects with paintItemList. Buy mode draws bare ids with prices
        // through paintIdList.
        if (state == STATE_FORGE) {
            paintItemList(g, game.getItemList(categoryIds[categoryCursor]), marginX + 15, marginY + 40,
                    screenW - marginX * 2 - 30, screenH - marginY * 2 - 56 - lineHeight * 2 - 10,
                    itemSelection, focused, iconSize, rowHeight);
        } else {
            paintIdList(g, Weapon.getShownItemIds(categoryIds[categoryCursor]), marginX + 15, marginY + 40,
                    screenW - marginX * 2 - 30, screenH - marginY * 2 - 56 - lineHeight * 2 - 10,
                    itemSelection, focused, iconSize, rowHeight);
        }
        GameScreen.drawCornerButtons(g, true, true);
        g.setColor(savedColor);
    }

    void paintPopup(Graphics g) {
        // The inventory is painted first so the popup sits on top of it. Both popup states use
        // paintInventory as their background.
        paintInventory(g);
        String menuWidthRef = "一二三四";
        int lineHeight = GameCanvas.smallFont.getHeight();
        // The popup is the width of a four-character reference string plus 40 pixels, and is as
        // tall as its options plus 10.
        int menuWidth = GameCanvas.smallFont.stringWidth(menuWidthRef) + 40;
        int menuHeight = popupOptions.length * lineHeight + 10;
        int menuX = (canvas.getWidth() - menuWidth) >> 1;
        int menuY = (canvas.getHeight() - menuHeight) >> 1;
        game.drawPopup(g, popupOptions, menuX, menuY, menuWidth, menuHeight, menuIndex);
    }

    // LCDUI 绘制入口（根据当前状态调用对应的绘制方法）
    void paintState(Graphics g) {
        // Each state that handleKey handles has a branch here. The buy, medicine and forge views
        // all end in paintItemDetail.
        switch (state) {
            case STATE_MAIN:
                paintMainMenu(g);
                break;
            case STATE_BUY_EQUIP:
                paintItemView(g);
                break;
            case STATE_BUY_MEDICINE:
                paintPurchaseView(g);
                break;
            case STATE_SELL:
            case STATE_EQUIP_LIST:
                paintInventory(g);
                break;
            case STATE_ITEM_MENU:
                paintPopup(g);
                break;
            case STATE_FORGE:
                paintItemView(g);
                break;
            case STATE_FORGE_MENU:
                paintPopup(g);
        }
    }

    // 绘制物品列表（每行：图标+名称+等级或堆叠数量，支持滚动）
    void paintItemList(Graphics g, Vector items, int startX, int startY, int width, int height,
                       int selectedIndex, boolean focused,
                       int iconSize, int rowHeight) {
        int savedColor = g.getColor();
        g.setColor(0xffffff);
        // An empty list shows a centered "无物品" instead of rows, and no scroll arrows.
        if (items.size() <= 0) {
            String emptyMsg = "无物品";
            GameScreen.drawColoredText(g, emptyMsg,
                    startX + ((width - GameCanvas.smallFont.stringWidth(emptyMsg)) >> 1), startY + 20, 0xfff288, 0x291923);
        } else {
            int lineHeight = GameCanvas.smallFont.getHeight();
            // The row step is the larger of the font height and rowHeight, so text never overlaps
            // the next row.
            int rowStep = lineHeight > rowHeight ? lineHeight : rowHeight;
            int totalItems = items.size();
            // visibleRows is computed from the row step, which is the larger of the font height
            // and rowHeight, minus 3 pixels of top padding. The window starts at 0 until the
            // selection reaches the last visible row, then scrolls so the selection stays on the
            // bottom row. For example, with 5 visible rows and selection 7, rows 3 to 7 are shown.
            int visibleRows = (height - 3) / rowStep;
            int firstItem = 0;
            int lastItem = 0;
            if (selectedIndex < visibleRows) {
                firstItem = 0;
                lastItem = firstItem + visibleRows < totalItems ? firstItem + visibleRows : totalItems;
            } else {
                firstItem = selectedIndex - (visibleRows - 1);
                lastItem = firstItem + visibleRows < totalItems ? firstItem + visibleRows : totalItems;
            }
            int drawY = startY + 3;
            // 选中项高亮条滚入动画
            if (GameScreen.frameCount % 3 > 0 && scrollPixels < rowHeight) {
                scrollPixels += 2;
            }

            for (int i = firstItem; i < lastItem; i++) {
                Weapon item = (Weapon) items.elementAt(i);
                // 选中项绘制棕色高亮条
                if (selectedIndex == i && focused) {
                    g.setColor(0x97694c);
                    // The bar reaches across the canvas, minus startX on each side plus 3 pixels
                    // of overhang at each end.
                    game.fillRectCenteredY(g, startX - 3, drawY, canvas.getWidth() - 2 * startX + 6, rowHeight,
                            scrollPixels);
                    g.drawImage(GameScreen.cursorImage, startX - 3, drawY + ((rowHeight - GameScreen.cursorImage.getHeight()) / 2),
                            0);
                }

                int slotIconSize = 16;
                // rowHeight is overwritten with 16 inside the loop, so from then on the row
                // step and all vertical offsets use 16 whatever value the caller passed.
                rowHeight = 16;
                // Each icon is the frame selected by getImgId, with game.shadowImage drawn over
                // it.
                Util.drawFrame(GameScreen.canvas, g, Weapon.getIcon(item.itemId, game),
                        startX + slotIconSize, drawY, slotIconSize, rowHeight, Weapon.getImgId(item.itemId, game));
                g.drawImage(game.shadowImage, startX + slotIconSize, drawY, 0);
                String itemName = Weapon.getTitle(item, item.itemId, game);
                int nameX = startX + 19 + slotIconSize;
                // The name width leaves 19+16 pixels for the icon on the left and 8+17+24 for the
                // level or count column on the right.
                int nameWidth = width - (19 + slotIconSize) - 8 - 17 - 24;
                GameScreen.drawColoredText(g, itemName, nameX, drawY + ((rowHeight - lineHeight) / 2) + 1, 0xfff288,
                        nameWidth, i == selectedIndex);
                // 部分分类显示等级，其余显示堆叠数量
                if (Weapon.getGroup(item.itemId, game) != 0 && Weapon.getGroup(item.itemId, game) != 7
                        && Weapon.getGroup(item.itemId, game) != 9 && Weapon.getGroup(item.itemId, game) != 10) {
                    GameScreen.drawText(g, "LV", startX + width - 14 - 8 - 20 - 8,
                            drawY + ((rowHeight - lineHeight) / 2) + ((lineHeight - 12) >> 1));
                    Util.drawFrame(canvas, g, GameScreen.lightImage, startX + width - 15 - 16,
                            drawY + ((rowHeight - lineHeight) / 2) + ((lineHeight - 10) >> 1), 8, 10, 15);
                    GameScreen.drawSmallNumber(g, Weapon.getLevel(item.itemId, game),
                            startX + width - 8 - 15,
                            drawY + ((rowHeight - lineHeight) / 2) + ((lineHeight - 10) >> 1));
                } else {
                    Util.drawFrame(canvas, g, GameScreen.lightImage, startX + width - 15 - 17,
                            drawY + ((rowHeight - lineHeight) / 2) + ((lineHeight - 10) >> 1), 8, 10, 14);
                    GameScreen.drawSmallNumber(g, item.count, startX + width - 12 - 15,
                            drawY + ((rowHeight - lineHeight) / 2) + ((lineHeight - 10) >> 1));
                }
                // The row step is taken again here, after rowHeight was set to 16 inside the loop.
                drawY = drawY + (lineHeight > rowHeight ? lineHeight : rowHeight);
            }

            // 绘制上下滚动箭头指示
            if (firstItem > 0) {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage3, (canvas.getWidth() - 14) >> 1,
                        startY - 6 - (GameScreen.frameCount / 6 % 2) * 2, 14, 8, 0);
            }
            if (lastItem < totalItems) {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage3, (canvas.getWidth() - 14) >> 1,
                        startY + height - (GameScreen.frameCount / 6 % 2) * 2, 14, 8, 1);
            }
        }
        g.setColor(savedColor);
    }

    // 绘制分类图标行（当前分类加高亮框）
    void paintIconRow(Graphics g, int startX, int width, int startY, int height) {
        // Fits width/16 category icons in the row. With width 100 that is 6 icons, and 4 pixels of
        // leftover space put 2+4 pixels before the first icon. The window scrolls like the item
        // list so that categoryCursor stays visible.
        int iconWidth = 16;
        int iconGap = width % iconWidth;
        int iconPerRow = width / iconWidth;
        int visibleIcons = 0;
        visibleIcons = categoryIds.length > iconPerRow ? iconPerRow : categoryIds.length;
        int firstVisible = 0;
        int lastVisible = 0;
        if (categoryCursor < iconPerRow) {
            firstVisible = 0;
            lastVisible = firstVisible + iconPerRow < categoryIds.length ? firstVisible + iconPerRow : categoryIds.length;
        } else {
            firstVisible = categoryCursor - (iconPerRow - 1);
            lastVisible = firstVisible + iconPerRow < categoryIds.length
                    ? firstVisible + iconPerRow
                    : categoryIds.length;
        }
        int col = 0;
        for (int i = firstVisible; i < lastVisible; i++) {
            int iconX = startX + col * iconWidth + (iconGap / 2) + 4;
            int iconY = startY + 3;
            int iconFrame = Weapon.getTypeImgId(categoryIds[i], game);
            Util.drawFrame(GameScreen.canvas, g, game.slotImage, iconX, iconY, 16, 16, iconFrame);
            if (i == categoryCursor) {
                // The selected category gets the slotSelectImage frame drawn over its normal icon.
                Util.drawFrame(GameScreen.canvas, g, game.slotSelectImage, iconX, iconY, 16, 16,
                        iconFrame);
            }
            col++;
        }
        if (subState == 0) {
            // 列表模式下不额外处理
        }
    }

    // 绘制ID列表（购买界面，每行：图标+名称+价格）
    void paintIdList(Graphics g, int[] ids, int startX, int startY, int width, int height, int selectedIndex,
                     boolean focused, int iconSize, int rowHeight) {
        // Works like paintItemList, but for bare ids. A price replaces the level or count column,
        // and rowHeight is used as the caller passed it.
        int savedColor = g.getColor();
        if (ids.length > 0) {
            int lineHeight = GameCanvas.smallFont.getHeight();
            int lineStep = lineHeight > rowHeight ? lineHeight : rowHeight;
            int visibleRows = (height - 3) / lineStep;
            int totalRows = ids.length;
            int firstRow = 0;
            int lastRow = 0;
            if (selectedIndex < visibleRows) {
                firstRow = 0;
                lastRow = firstRow + visibleRows < totalRows ? firstRow + visibleRows : totalRows;
            } else {
                firstRow = selectedIndex - (visibleRows - 1);
                lastRow = firstRow + visibleRows < totalRows ? firstRow + visibleRows : totalRows;
            }

            int drawY = startY + 3;
            // 光标滚入动画
            if (GameScreen.frameCount % 3 > 0 && scrollPixels < rowHeight) {
                scrollPixels += 2;
            }

            for (int i = firstRow; i < lastRow; i++) {
                int targetId = ids[i];
                if (selectedIndex == i && focused) {
                    g.setColor(0x97694c);
                    game.fillRectCenteredY(g, startX - 3, drawY, canvas.getWidth() - 2 * startX + 6,
                            rowHeight, scrollPixels);
                    g.drawImage(GameScreen.cursorImage, startX - 3, drawY + (rowHeight - GameScreen.cursorImage.getHeight()) / 2,
                            0);
                }
                Util.drawFrame(GameScreen.canvas, g, Weapon.getIcon(targetId, game),
                        startX + 17, drawY, iconSize, rowHeight,
                        Weapon.getImgId(targetId, game));
                g.drawImage(game.shadowImage, startX + 16, drawY, 0);
                String buyName = Weapon.getTitle(null, targetId, game);
                GameScreen.drawColoredText(g, buyName,
                        startX + 19 + iconSize, drawY + (rowHeight - lineHeight) / 2 + 1, 0xfff288,
                        width - (19 + iconSize) - 33, i == selectedIndex);
                // 右侧显示价格
                int price = Weapon.getPrice(targetId, game);
                GameScreen.drawSmallNumber(g, price,
                        startX + width - 33, drawY + ((rowHeight - lineHeight) / 2) + ((lineHeight - 10) >> 1));
                drawY = drawY + (lineHeight > rowHeight ? lineHeight : rowHeight);
            }

            // 上下滚动箭头
            if (firstRow > 0) {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage3, (canvas.getWidth() - 14) >> 1,
                        startY - 6 - (GameScreen.frameCount / 6 % 2) * 2, 14, 8, 0);
            }
            if (lastRow < totalRows) {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage3, (canvas.getWidth() - 14) >> 1,
                        startY + height - (GameScreen.frameCount / 6 % 2) * 2, 14, 8, 1);
            }
        } else {
            String noItems = "无物品";
            GameScreen.drawColoredText(g, noItems,
                    startX + ((width - GameCanvas.smallFont.stringWidth(noItems)) >> 1), startY + 20, 0xfff288, 0x291923);
        }
        g.setColor(savedColor);
    }

    // ==================== 出售按键处理 ====================

    void handleSellKey(int keyCode) {
        // resetCounters runs on every key, as it does in handleBuyKey.
        game.resetCounters();
        switch (keyCode) {
            case KeyCodes.KEY_LEFT:
            case Canvas.KEY_NUM4:
                if (subState == 0) {
                    categoryCursor -= 1;
                    if (categoryCursor < 0) {
                        categoryCursor = categoryIds.length - 1;
                    }
                } else if (subState == 1) {
                    descScroll -= 1;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case Canvas.KEY_NUM6:
                if (subState == 0) {
                    categoryCursor += 1;
                    if (categoryCursor >= categoryIds.length) {
                        categoryCursor = 0;
                    }
                } else if (subState == 1) {
                    descScroll += 1;
                    if (descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case KeyCodes.KEY_UP:
            case Canvas.KEY_NUM2:
                if (subState == 1) {
                    descLines = null;
                    Vector items = game.getItemList(categoryIds[categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    int itemCount = items.size();
                    if (itemCount <= 0) {
                        return;
                    }
                    itemSelection -= 1;
                    if (itemSelection < 0) {
                        itemSelection = itemCount - 1;
                    }
                    items = null;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case Canvas.KEY_NUM8:
                if (subState == 1) {
                    descLines = null;
                    Vector items = game.getItemList(categoryIds[categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    int itemCount = items.size();
                    if (itemCount <= 0) {
                        return;
                    }
                    itemSelection += 1;
                    if (itemSelection >= itemCount) {
                        itemSelection = 0;
                    }
                    items = null;
                }
                break;
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_SOFT_LEFT:
            case Canvas.KEY_NUM5:
                if (subState == 0) {
                    // A category can be entered only when the player holds at least one item in
                    // it.
                    int category = categoryIds[categoryCursor];
                    Vector items = game.getItemList(category);
                    if (items == null || items.size() <= 0) {
                        return;
                    }
                    subState = 1;
                    itemSelection = 0;
                } else if (subState == 1) {
                    int category = categoryIds[categoryCursor];
                    // 分类 11、9、7 的物品不能出售
                    if (category != 11 && category != 9 && category != 7) {
                        Vector items = game.getItemList(category);
                        Weapon sellItem = (Weapon) items.elementAt(itemSelection);
                        // The price is worked out again on each press, so the question and the
                        // final sale use the same computePrice result for this item.
                        int sellPrice = computePrice(sellItem);
                        if (GameScreen.confirmMode) {
                            GameScreen.confirmMode = false;
                            // The whole entry is removed, and since computePrice multiplies by the
                            // stack count, the full stack is paid for.
                            GameScreen.gold += sellPrice;
                            items.removeElement(sellItem);
                            // The cursor moves up one row; selling row 0 returns to category
                            // selection. The success popup shows either way.
                            itemSelection -= 1;
                            if (itemSelection < 0) {
                                itemSelection = 0;
                                subState = 0;
                            }
                            String sellResult = "金币增加 ".concat(String.valueOf(sellPrice)).concat(" !");
                            game.showNotice(sellResult,
                                    null);
                            // Clearing descLines makes the next paint describe the item that is
                            // now under the cursor.
                            descLines = null;
                        } else {
                            String sellName = Weapon.getTitle(sellItem, sellItem.itemId, game);
                            String sellConfirm = "是否确定出售 ".concat(String.valueOf(sellName))
                                    .concat(" ").concat(String.valueOf(sellPrice)).concat("?");
                            GameScreen.askQuestion(sellConfirm);
                        }
                        sellItem = null;
                        items = null;
                    } else {
                        String reason = "此道具不能出售";
                        GameScreen.showNotice(reason, null);
                        return;
                    }
                }
                break;
            case KeyCodes.KEY_SOFT_RIGHT:
                if (subState == 0) {
                    // Soft-right from category selection goes straight back to the shop's main
                    // menu.
                    state = STATE_MAIN;
                    menuIndex = 0;
                } else if (subState == 1) {
                    subState = 0;
                    itemSelection = 0;
                    descLines = null;
                } else if (subState == 2) {
                    subState = 1;
                }
        }
    }

    /**
     * Up and down wrap using the current popup's length, which openItemMenu and openForgeMenu set.
     */
    void handlePopupKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_DOWN:
            case Canvas.KEY_NUM8:
                menuIndex += 1;
                if (menuIndex >= popupOptions.length) {
                    menuIndex = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case Canvas.KEY_NUM2:
                menuIndex -= 1;
                if (menuIndex < 0) {
                    menuIndex = popupOptions.length - 1;
                }
                break;
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_SOFT_LEFT:
            case Canvas.KEY_NUM5:
                // The action is chosen by the label under menuIndex. Soft-right below has the same
                // effect as choosing 取消.
                runPopupAction();
                break;
            case KeyCodes.KEY_SOFT_RIGHT:
                closeMenu();
        }
    }
}
