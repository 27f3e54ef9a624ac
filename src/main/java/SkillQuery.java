/*
 * Answers per-item questions by numeric id. Each lookup divides the id by Weapon.idsPerType to
 * pick a group, then reads that group's ItemData through Weapon.itemTypes[group].findItem(id).
 * When a Weapon is given, stat totals, effects and titles also take in its parts, going through
 * Weapon's static helpers. describe combines getTotalStats, the effect, getAttrName, getIntro and
 * the base's restoreAmounts into one string marked with '#', '/', '$' and '&'. Price banding, heal
 * previews and heal application are built on these lookups, and the only instance state is the
 * GameScreen held in game.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

// 物品数据查询辅助类，按物品ID读取分组数据并生成属性、效果和描述信息
public class SkillQuery {
    // 游戏屏幕引用，提供必要的上下文环境
    GameScreen game; 
    
    // 构造函数，初始化游戏屏幕引用
    public SkillQuery(GameScreen game) {
        // game is the only instance field; all item data comes from the static Weapon.itemTypes
        // table. game is passed to Weapon helpers and SpriteLayout.getName, used for unitLabel and
        // queueMessage, and holds the shared fallbackImage.
        this.game = game;
    }
    
    // 检查物品是否为锻造材料（@isStone）
    boolean isStone(int id) {
        // 计算物品所属分组
        int group = getGroup(id); 
        // 返回该物品的锻造材料标志
        return Weapon.itemTypes[group].findItem(id).isStone; 
    }
    
    // 检查物品所属分组是否为装备（@isE）
    boolean isEquip(int id) { 
        // 计算物品所属分组
        int group = getGroup(id); 
        // 返回该物品分组是否为装备
        return Weapon.itemTypes[group].isEquip; 
    }
    
    // 检查物品所属分组是否为可使用物品（@isU）
    boolean isUsable(int id) { 
        // 计算物品所属分组
        int group = getGroup(id); 
        // 返回该物品分组是否为可使用物品
        return Weapon.itemTypes[group].isUsable; 
    }
    
    // 获取物品的分组索引（用于确定物品属于哪个分类）
    int getGroup(int id) {
        // 通过ID除以常量得到分组索引
        return id / Weapon.idsPerType;
    }

    // 计算物品的总属性加成，包括基础属性和子物品的属性加成
    int[] getTotalStats(Weapon base, int id) {
        // 获取物品所属的分组
        int group = getGroup(id);
        // 创建结果数组，大小与物品的属性加成数组相同
        int[] totalStats = new int[Weapon.itemTypes[group].findItem(id).att.length];
        // 复制基础属性到结果数组
        for (int i = 0; i < totalStats.length; i++) {
            // Each read goes through findItem on the group that id / Weapon.idsPerType selects, so an
            // id whose group index falls outside Weapon.itemTypes throws here; the same holds for
            // every getGroup-based lookup in this class.
            totalStats[i] = Weapon.itemTypes[group].findItem(id).att[i];
        }
        // 如果存在基础装备，加上其子物品的属性加成
        if (base != null) {
            // 获取基础装备的子物品数量
            int subCount = base.parts.size();
            // 遍历所有子物品
            for (int i = 0; i < subCount; i++) {
                // 获取第i个子物品
                Weapon subItem = (Weapon) base.parts.elementAt(i);
                // 计算子物品的属性加成
                int[] subBonuses = Weapon.getTotalStats(subItem, subItem.itemId, game);
                // 将子物品的属性加成累加到总属性中
                for (int j = 0; j < subBonuses.length; j++) {
                    // Part totals are added slot by slot over each part's own array length, so a
                    // part's array must be no longer than totalStats. For example, an item with HP
                    // 100 and one part whose totals give HP 20 ends with 120 in slot 0. Each part
                    // is totalled by its own itemId, not by the outer id.
                    totalStats[j] += subBonuses[j];
                }
            }
        }
        // 返回总属性加成数组
        return totalStats;
    }

    // 获取物品的图标帧号（@imgID）
    int getImgId(int id) {
        // 计算物品所属分组
        int group = getGroup(id);
        // 返回物品的图标帧号
        return Weapon.itemTypes[group].findItem(id).imgId; 
    }
    
    // 获取属性名称字符串，用于界面显示
    String getAttrName(int attrIndex) {
        // 根据属性索引返回对应的中文名称
        switch (attrIndex) {
            // Slots 0 through 5 follow the order of the att arrays, which describe and
            // computePower index directly. Any index outside 0..5 returns an empty label instead
            // of throwing.
            case 0:
                return "\u6c14\u8840"; // 气血
            case 1:
                return "\u5185\u529b"; // 内力
            case 2:
                return "\u529b\u91cf"; // 力量
            case 3:
                return "\u8010\u529b"; // 耐力
            case 4:
                return "\u654f\u6377"; // 敏捷
            case 5:
                return "\u6f5c\u529b"; // 潜力
            default:
                return ""; // 默认返回空字符串
        }
    }
    
    // 获取物品的可锻造次数（@duanCount）
    int getForgeCount(int id) {
        // 获取物品所属的分组索引
        int groupIndex = Weapon.getGroup(id, game);
        // 返回物品的可锻造次数
        return Weapon.itemTypes[groupIndex].findItem(id).forgeCount; 
    }
    
    // 获取物品的详细描述信息，包括属性、效果和名称
    String describe(Weapon base, int id) {
        // 初始化描述字符串
        String description = "";

        // 获取物品所属的分组
        int group = getGroup(id);
        // 获取物品对象
        ItemData item = Weapon.itemTypes[group].findItem(id);

        // 初始化结果字符串
        String result;
        // 查找物品的状态效果
        StatusEffect effect = Weapon.findEffect(base, id, game);

        // 如果是装备或锻造材料
        if (Weapon.itemTypes[group].isEquip || item.isStone) {
            // 获取物品的总属性加成
            int[] totalStats = getTotalStats(base, id);

            // 获取物品的限制值
            int limit = Weapon.getLevel(id, game);
            // 定义限制描述字符串
            String limitDesc = "";

            // 如果限制值小于等于0，表示无限制
            if (limit <= 0) {
                // limit comes from Weapon.getLevel. Zero or a negative value shows the
                // unrestricted label, while 15, for example, is appended to the empty limitDesc as
                // "15".
                limitDesc = "\u65e0\u9650\u5236"; // 无限制
            } else {
                // 否则显示具体的限制值
                limitDesc = limitDesc.concat(String.valueOf(limit));
            }

            // 构建限制描述信息
            description = String.valueOf(String.valueOf(new StringBuffer(String
                            .valueOf(String.valueOf(description)))
                    .append("\u643a\u5e26\u7b49\u7ea7\uff1a#").append(limitDesc)
                    .append("/&")));


            // 如果存在状态效果，添加效果描述
            if (effect != null) {
                // The effect comes from Weapon.findEffect(base, id, game), which runs findEffect of
                // this class on a fresh SkillQuery.
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(description))).append(
                        StatusEffect.describeEnemyEffect(effect))
                        .append("&")));
            }
            // 定义列数计数器
            int colCount = 0;
            // 定义格式化字符串变量
            Object format = null;
            // 处理非零属性（仅显示激活的属性）
            if (totalStats[0] != 0) { // 气血
                // colCount counts only printed stats, and its parity picks the separator. For
                // example, if HP, strength and agility are nonzero, HP ends with a space, strength
                // with '&' and agility with a space again.
                colCount++;
                // 获取属性值
                int value = totalStats[0];
                // 构建属性描述字符串
                format = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(description))).append(
                        "#").append(getAttrName(0)).append("/$").append(
                        value <= 0 ? "-" : "+").append(Math.abs(value))
                        .append("/")));
                // 根据列数确定分隔符（双列用&，单列用空格）
                if (colCount % 2 == 0) {
                    // An even count closes the pair with '&' and an odd count leaves a space for
                    // the next stat. Each block reassigns description from format, so every later
                    // block builds on the earlier text.
                    description = String.valueOf(String.valueOf(format)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(format)).concat(" ");
                }
            }
            
            // 以下属性显示逻辑与气血相同，只修改属性索引和变量名
            if (totalStats[1] != 0) { // 内力
                // Slot 1 uses the same template, and its separator depends on whether slot 0 was
                // printed. For example, if slot 0 is zero and slot 1 is nonzero, slot 1 is the
                // first item printed and ends with a space.
                colCount++;
                int value = totalStats[1];
                // The sign is '-' for values at or below zero and '+' above zero, followed by the
                // absolute value. The guard above keeps zero out, so -7 prints as "-7" and 12 as
                // "+12".
                format = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(description)))
                        .append("#").append(getAttrName(1)).append("/$")
                        .append(value <= 0 ? "-" : "+").append(Math.abs(value)).append("/")));
                if (colCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(format)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(format)).concat(" ");
                }
            }

            // Stats are printed in the order 0, 1, 2, 4, 5, 3, so slot 3 always comes last when it
            // is nonzero.
            if (totalStats[2] != 0) { // 力量
                colCount++;
                int value = totalStats[2];
                format = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(description))).append(
                        "#").append(getAttrName(2))
                        .append("/$").append(value <= 0 ? "-" : "+").append(Math.abs(value)).append("/")));
                if (colCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(format)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(format)).concat(" ");
                }
            }

            // Slot 4 comes right after slot 2 and ahead of slot 3, so its parity counts whichever
            // of slots 0, 1 and 2 were printed before it.
            if (totalStats[4] != 0) { // 敏捷
                colCount++;
                int value = totalStats[4];
                format = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(description))).append(
                        "#").append(getAttrName(4))
                        .append("/$").append(value <= 0 ? "-" : "+").append(Math.abs(value)).append("/")));
                if (colCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(format)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(format)).concat(" ");
                }
            }

            // Slot 5 follows slot 4. For example, if only slots 4 and 5 are nonzero, slot 4 ends
            // with a space and slot 5 with '&'.
            if (totalStats[5] != 0) { // 潜力
                colCount++;
                int value = totalStats[5];
                format = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(description))).append(
                        "#").append(getAttrName(5))
                        .append("/$").append(value <= 0 ? "-" : "+").append(Math.abs(value)).append("/")));
                if (colCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(format)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(format)).concat(" ");
                }
            }

            // Slot 3 is printed last, so with all six slots nonzero it is the sixth item and ends
            // with '&'.
            if (totalStats[3] != 0) { // 耐力
                colCount++;
                int value = totalStats[3];
                format = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(description))).append(
                        "#").append(getAttrName(3))
                        .append("/$").append(value <= 0 ? "-" : "+").append(Math.abs(value)).append("/")));
                if (colCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(format)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(format)).concat(" ");
                }
            }
            // 添加名称字符串
            if (colCount % 2 == 0) {
                // Both parity branches append the same '&' and getIntro text, so the intro follows
                // the stats the same way whatever colCount is.
                result = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(description)))
                        .append("&").append(getIntro(id))));
            } else {
                result = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(description)))
                        .append("&").append(getIntro(id))));
            }

            // 添加额外的特殊效果
            if (base != null && base.restoreAmounts[0] > 0) { // 恢复体力
                // restoreAmounts[0] and [1] are added only when positive, and only after the name,
                // so they always follow it.
                result = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(result)))
                        .append("\u6062\u590d\u4f53\u529b#").append(base.restoreAmounts[0])
                        .append("/&")));
            }

            // A restore line is added only when base is non-null and the amount is positive. A
            // zero or negative amount is left out, and so is every restore line when describe gets
            // a null base.
            if (base != null && base.restoreAmounts[1] > 0) { // 恢复内力
                result = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(result)))
                        .append("\u6062\u590d\u5185\u529b#").append(base.restoreAmounts[1])
                        .append("/&")));
            }
            // 清空临时变量
            format = null;
        } else {
            // 普通物品：效果描述加名称
            if (effect != null) {
                // For non-equipment, no level, stat or restore text is built, and the only prefix
                // is the effect text plus '&' when an effect exists.
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(description))).append(
                        StatusEffect.describeEnemyEffect(effect))
                        .append("&")));
            }
            // For example, with no effect and an intro of "A", the result is just "A".
            result = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(getIntro(id))));
        }

        // 如果结果为空，使用简单显示名称
        if (result == null || result.equals("")) {
            // An empty result falls back to Weapon.getTitle; with the branches above this
            // happens only when the name and every prefix are empty.
            result = Weapon.getTitle(base, id, game);
        }

        return result;
    }
    
    // 按带区过滤物品ID，将ID数组按价格范围分组
    int[] filterByBand(int type, int band) {
        // 定义整数数组（初始为空）
        int[] ids = null;
        // 获取与基础ID关联的ID列表
        ids = Weapon.getItemIds(type);
        // 初始化最小价格和最大价格
        int minPrice = 9999; // 设置较大的初始值
        // The min starts at 9999 and the max at 0, so prices above 9999 or below 0 are not tracked
        // correctly; with an empty id list the width becomes (0 - 9999) / 5 + 1.
        int maxPrice = 0;
        
        // 遍历所有ID，找出最小和最大价格
        for (int i = 0; i < ids.length; i++) {
            // 获取当前物品的价格
            int price = getPrice(ids[i]);
            // 更新最小价格
            if (price < minPrice) {
                // The first pass only finds the price range. The second pass calls getPrice again
                // for each id instead of caching prices, so getPrice runs twice per id.
                minPrice = price;
            }
            // 更新最大价格
            if (price >= maxPrice) {
                // The band width is the integer range divided by 5, plus 1, e.g. prices 10..33
                // give width 5, so bands are 10-14, 15-19 and so on up to 30-34: each price falls
                // into exactly one band. A band past the last price, as with a range under 5 or
                // prices 10..17 (width 2, band 4 at 18-19), takes the last band's prices.
                maxPrice = price;
            }
        }
        
        // 计算每个价格带的宽度（分为5个带）
        int bandWidth = (maxPrice - minPrice) / 5 + 1;
        // This clamps band to the last band that can hold a price. For example, prices 100..160
        // give width 60/5+1 = 13 and a last band of 60/13 = 4, so a requested band of 9 becomes 4
        // and covers 152..164.
        band = Math.min(band, (maxPrice - minPrice) / bandWidth);
        // 计算当前带的起始价格
        int startPrice = minPrice + band * bandWidth;
        // 计算当前带的结束价格
        int endPrice = minPrice + (band + 1) * bandWidth;
        
        // 创建一个向量来存储当前带内的ID
        Vector bandIds = new Vector();
        
        // 遍历所有ID，将属于当前价格带的ID添加到向量中
        for (int i = 0; i < ids.length; i++) {
            // 获取当前物品的价格
            int price = getPrice(ids[i]);
            // 如果价格在当前带范围内
            if (price >= startPrice && price < endPrice) {
                // 将ID添加到向量中
                bandIds.addElement(String.valueOf(String.valueOf(ids[i])));
            }
        }
        
        // 创建一个数组来存储带内的ID
        ids = new int[bandIds.size()];
        // 将向量中的ID复制到数组中
        for (int i = 0; i < ids.length; i++) {
            // Ids were stored in the Vector as strings and are parsed back here, so the output
            // keeps the input order of the ids that fall in the band.
            ids[i] = Integer.parseInt((String) bandIds.elementAt(i));
        }
        // 清空临时向量
        bandIds.removeAllElements();
        // 返回过滤后的ID数组
        return ids;
    }

    // 根据基础ID和带区选择ID数组
    int[] selectItemIds(int type, int band) {
        // 定义整数数组
        int[] ids = null;
        
        // 根据基础ID选择不同的ID来源
        switch (type) {
            // Type 1 returns the full id list unfiltered, so band has no effect for it.
            case 1:
                // 对于ID为1，直接获取所有相关ID
                ids = Weapon.getItemIds(1);
                break;
            // Every other type, including 0 and negative values, is filtered by price band through
            // filterByBand.
            default:
                // 对于其他ID，按带区过滤ID
                ids = filterByBand(type, band);
                break;
        }
        return ids;
    }
    
    // 获取物品的基础成本
    int getBaseCost(int id) {
        // 初始化成本
        int cost = 0;
        
        // 根据物品ID分配不同的成本
        switch (id) {
            // Ids 0..22 map to fixed costs. Ids 0 to 3 take 200, 400, 700 and 1000.
            case 0:
                cost = 200;
                break;
            case 1:
                cost = 400;
                break;
            case 2:
                cost = 700;
                break;
            case 3:
                cost = 1000;
                break;
            // Ids 4 to 7 repeat the costs of ids 0 to 3 in the same order.
            case 4:
                cost = 200;
                break;
            case 5:
                cost = 400;
                break;
            case 6:
                cost = 700;
                break;
            case 7:
                cost = 1000;
                break;
            // Ids 8, 9, 10, 16 and 17 cost 1000 like ids 3 and 7. Id 11 costs 1300, id 12 costs
            // 1200, and ids 13 to 15 cost 1500.
            case 8:
                cost = 1000;
                break;
            case 9:
                cost = 1000;
                break;
            case 10:
                cost = 1000;
                break;
            case 11:
                cost = 1300;
                break;
            case 12:
                cost = 1200;
                break;
            case 13:
                cost = 1500;
                break;
            case 14:
                cost = 1500;
                break;
            case 15:
                cost = 1500;
                break;
            case 16:
                cost = 1000;
                break;
            case 17:
                cost = 1000;
                break;
            // Ids 18 to 22 fall through to one shared case costing 800.
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                cost = 800;
                break;
        }
        
        // Any id without a case, negative ids included, returns 0 because the switch has no
        // default branch.
        return cost;
    }
    
    // 获取物品的介绍（@intro）
    String getIntro(int id) {
        // 获取物品所属的分组
        int group = getGroup(id);
        // 返回物品的介绍
        return Weapon.itemTypes[group].findItem(id).intro; 
    }
    
    // 获取物品的使用次数（@useCount）
    int getUseCount(int id) {
        // 获取物品所属的分组
        int group = getGroup(id);
        // 返回物品的使用次数
        return Weapon.itemTypes[group].findItem(id).useCount;
    }

    // 获取物品的图标
    Image getIcon(int id) {
        // 获取物品所属的分组
        int group = getGroup(id);
        // 获取分组的图片
        Image image = Weapon.itemTypes[group].icon;
        // 获取分组的图片路径
        String imagePath = Weapon.itemTypes[group].imgPath;
        
        // 如果图片已加载，直接返回
        if (image != null) {
            // A group's icon is loaded at most once through its imgPath and then cached in
            // itemTypes[group].icon, so later calls take this early return.
            return image;
        } else {
            // 如果图片路径不为空，加载图片
            if (imagePath != null && !imagePath.equals("")) {
                // 使用工具类加载图片
                Weapon.itemTypes[group].icon = Util.loadImage(
                        Weapon.itemTypes[group].icon, imagePath);
                // The freshly assigned field is returned, so the next call for this group returns
                // early above whenever loading produced an image.
                return Weapon.itemTypes[group].icon;
            } else {
                // 使用默认图片
                game.fallbackImage = Util.loadImage(game.fallbackImage,
                        Weapon.defaultIconPath);
                // Groups with no path share game.fallbackImage, loaded from Weapon.defaultIconPath.
                return game.fallbackImage;
            }
        }
    }
    
    // 计算物品的治疗量（仅计算，不应用）
    int computeHealAmount(Weapon base, GameScreen game,
            BattleUnit target) {
        // 初始化治疗量
        int healAmount = 0;

        // 根据物品ID计算不同的治疗量
        switch (base.itemId) {
            // The amount is clamped so hp never exceeds maxHpCap; e.g. maxHpCap 400, hp 300 at
            // id 0 gives 300+130 = 430, capped to 400, so the heal is 100; 4..7 give the mp gain.
            // Other ids return 0.
            case 0:
                // 基础治疗：基于最大体力的1/4 + 30
                healAmount = target.hp + (target.maxHpCap / 4 + 30);
                // 确保治疗后不超过最大体力
                if (healAmount > target.maxHpCap) {
                    healAmount = target.maxHpCap;
                }
                // Subtracting the old hp turns the clamped total into the gain, so a target
                // already at maxHpCap gets 0.
                healAmount = healAmount - target.hp;
                break;
            case 1:
                // 中等治疗：基于最大体力的一半 + 100
                healAmount = target.hp + (target.maxHpCap / 2 + 100);
                // For example, maxHpCap 600 and hp 100 give 100 + 400 = 500, which stays below the
                // cap, so the preview is 400.
                if (healAmount > target.maxHpCap) {
                    healAmount = target.maxHpCap;
                }
                healAmount = healAmount - target.hp;
                break;
            case 2:
                // 高级治疗：基于最大体力的3/4 + 240
                healAmount = target.hp + (target.maxHpCap * 3 / 4 + 240);
                // For example, with maxHpCap 400 the bonus is 300 + 240 = 540, which alone exceeds
                // the cap, so from any hp of zero or more the preview fills hp to 400.
                if (healAmount > target.maxHpCap) {
                    healAmount = target.maxHpCap;
                }
                healAmount = healAmount - target.hp;
                break;
            case 3:
                // 完全治疗：恢复到最大体力
                healAmount = target.maxHpCap - target.hp;
                break;
            case 4:
                // 基础法力恢复：基于最大法力的3/10 + 20（与 applyRecovery 相同）
                healAmount = target.mpValue + (target.maxMp * 3 / 10 + 20);
                if (healAmount > target.maxMp) {
                    healAmount = target.maxMp;
                }
                // For example, maxMp 200 and mpValue 150 give 150 + 80 = 230, capped to 200, so
                // the preview is 50.
                healAmount = healAmount - target.mpValue;
                break;
            case 5:
                // 中等法力恢复：基于最大法力的一半 + 75
                healAmount = target.mpValue + (target.maxMp / 2 + 75);
                // maxMp / 2 uses integer division, so maxMp 125 contributes 62 before the +75 is
                // added.
                if (healAmount > target.maxMp) {
                    healAmount = target.maxMp;
                }
                healAmount = healAmount - target.mpValue;
                break;
            case 6:
                // 高级法力恢复：基于最大法力的3/4 + 180
                healAmount = target.mpValue + (target.maxMp * 3 / 4 + 180);
                // The multiplication comes before the division, so maxMp 10 gives 30/4 = 7 rather
                // than 0.
                if (healAmount > target.maxMp) {
                    healAmount = target.maxMp;
                }
                healAmount = healAmount - target.mpValue;
                break;
            case 7:
                // 完全法力恢复：恢复到最大法力
                healAmount = target.maxMp - target.mpValue;
                break;
        }
        
        // Ids 8, 9, 10 and any other id leave healAmount at 0, so revival and the restoreAmounts
        // items show no preview here even though applyRecovery handles them.
        return healAmount;
    }

    // 应用恢复效果，修改单位状态
    void applyRecovery(Weapon base, GameScreen game,
            BattleUnit target) {
        // 初始化治疗量和消息
        int healAmount = 0;
        // msg stays empty unless a case builds it, and the check at the end relies on that empty
        // default to queue nothing.
        String msg = "";

        // Ids 0..3 restore hp and 4..7 restore mp with the same clamp as computeHealAmount; 8
        // revives; 9 and 10 use base.restoreAmounts. Any other id queues no message.
        switch (base.itemId) {
            case 0:
                // 基础体力恢复：基于最大体力的1/4 + 30
                healAmount = target.hp;
                // hp is raised first and clamped after, and the gain is the new hp minus the value
                // saved above. For example, maxHpCap 400 and hp 300 add 130 to reach 430, clamp to
                // 400 and report 100.
                target.hp += target.maxHpCap / 4 + 30;
                if (target.hp > target.maxHpCap) {
                    target.hp = target.maxHpCap;
                }
                // The message reports the clamped gain; e.g. mp at id 4 with maxMp 100 adds
                // 30+20 = 50.
                healAmount = target.hp - healAmount;
                // Each message is unitLabel(target, true) followed by fixed text and the gain. It
                // is queued only at the end of the method, after the unit has already changed.
                msg = String.valueOf(String.valueOf(new StringBuffer(
                        String.valueOf(String.valueOf(
                                        game.unitLabel(target, true)))).append(
                                        "\u4f53\u529b\u6062\u590d\u4e86").append(healAmount)));
                break;
            case 1:
                // 中等体力恢复：基于最大体力的一半 + 100
                healAmount = target.hp;
                // For example, maxHpCap 600 and hp 550 add 400 to reach 950, which is clamped to
                // 600, so the message reports 50.
                target.hp += target.maxHpCap / 2 + 100;
                if (target.hp > target.maxHpCap) {
                    target.hp = target.maxHpCap;
                }
                healAmount = target.hp - healAmount;
                msg = String.valueOf(String.valueOf(new StringBuffer(
                        String.valueOf(String.valueOf(
                                        game.unitLabel(target, true)))).append(
                                        "\u4f53\u529b\u6062\u590d\u4e86").append(healAmount)));
                break;
            case 2:
                // 高级体力恢复：基于最大体力的3/4 + 240
                healAmount = target.hp;
                // For example, maxHpCap 1000 and hp 0 add 750 + 240 = 990, which stays under the
                // cap, so the message reports 990.
                target.hp += target.maxHpCap * 3 / 4 + 240;
                if (target.hp > target.maxHpCap) {
                    target.hp = target.maxHpCap;
                }
                healAmount = target.hp - healAmount;
                msg = String.valueOf(String.valueOf(new StringBuffer(
                        String.valueOf(String.valueOf(
                                        game.unitLabel(target, true)))).append(
                                        "\u4f53\u529b\u6062\u590d\u4e86").append(healAmount)));
                break;
            case 3:
                // 完全体力恢复：恢复到最大体力
                target.hp = target.maxHpCap;
                msg = String.valueOf(String.valueOf(game.unitLabel(target, true)))
                        .concat("\u4f53\u529b\u5168\u90e8\u6062\u590d");
                break;
            case 4:
                // 基础法力恢复：基于最大法力的3/10 + 20
                healAmount = target.mpValue;
                // Integer math applies here, so maxMp 100 gives 300/10 = 30, plus 20.
                target.mpValue += target.maxMp * 3 / 10 + 20;
                if (target.mpValue > target.maxMp) {
                    target.mpValue = target.maxMp;
                }
                healAmount = target.mpValue - healAmount;
                msg = String.valueOf(String.valueOf(new StringBuffer(
                        String.valueOf(String.valueOf(
                                        game.unitLabel(target, true)))).append(
                                        "\u6cd5\u529b\u6062\u590d\u4e86").append(healAmount)));
                break;
            case 5:
                // 中等法力恢复：基于最大法力的一半 + 75
                healAmount = target.mpValue;
                target.mpValue += target.maxMp / 2 + 75;
                if (target.mpValue > target.maxMp) {
                    target.mpValue = target.maxMp;
                }
                healAmount = target.mpValue - healAmount;
                msg = String.valueOf(String.valueOf(new StringBuffer(
                        String.valueOf(String.valueOf(
                                        game.unitLabel(target, true)))).append(
                                        "\u6cd5\u529b\u6062\u590d\u4e86").append(healAmount)));
                break;
            case 6:
                // 高级法力恢复：基于最大法力的3/4 + 180
                healAmount = target.mpValue;
                // For example, with maxMp 400 the bonus is 1200/4 = 300 plus 180, or 480, which is
                // above the cap, so mp ends at 400 from any start of zero or more.
                target.mpValue += target.maxMp * 3 / 4 + 180;
                if (target.mpValue > target.maxMp) {
                    target.mpValue = target.maxMp;
                }
                healAmount = target.mpValue - healAmount;
                msg = String.valueOf(String.valueOf(new StringBuffer(
                        String.valueOf(String.valueOf(
                                        game.unitLabel(target, true)))).append(
                                        "\u6cd5\u529b\u6062\u590d\u4e86").append(healAmount)));
                break;
            case 7:
                // 完全法力恢复：恢复到最大法力
                target.mpValue = target.maxMp;
                // This mirrors case 3 for mp: the fixed full-restore text carries no number.
                msg = String.valueOf(String.valueOf(game.unitLabel(target, true)))
                        .concat("\u6cd5\u529b\u5168\u90e8\u6062\u590d");
                break;
            case 8:
                // 完全复活：恢复体力和法力并清除状态效果
                target.alive = true;
                target.hp = target.maxHpCap;
                target.mpValue = target.maxMp;
                // Reviving also clears statEffect and condition, so the unit starts with no status
                // effect.
                target.statEffect = null;
                target.condition = null;
                msg = String.valueOf(String.valueOf(game.unitLabel(target, true)))
                        .concat("\u5df2\u7ecf\u590d\u6d3b");
                break;
            case 9:
                // 基于物品恢复参数的体力恢复
                healAmount = target.hp;
                // The amount comes from this Weapon instance's restoreAmounts, the same values
                // describe prints. The result is still clamped to maxHpCap.
                target.hp += base.restoreAmounts[0];
                if (target.hp > target.maxHpCap) {
                    target.hp = target.maxHpCap;
                }
                healAmount = target.hp - healAmount;
                msg = String.valueOf(String.valueOf(new StringBuffer(
                                String.valueOf(String.valueOf(game
                                                .unitLabel(target, true))))
                                .append("\u4f53\u529b\u6062\u590d\u4e86").append(healAmount)));
                break;
            case 10:
                // 基于物品恢复参数的法力恢复
                healAmount = target.mpValue;
                // This works like case 9 but uses restoreAmounts[1], clamped against maxMp.
                target.mpValue += base.restoreAmounts[1];
                if (target.mpValue > target.maxMp) {
                    target.mpValue = target.maxMp;
                }
                healAmount = target.mpValue - healAmount;
                msg = String.valueOf(String.valueOf(new StringBuffer(
                                String.valueOf(String.valueOf(game
                                                .unitLabel(target, true))))
                                .append("\u6cd5\u529b\u6062\u590d\u4e86").append(healAmount)));
                break;
        }

        // 如果有消息要显示，将其加入消息队列
        if (!msg.equals("")) {
            // Only ids that built a message queue one, so unhandled ids stay silent.
            game.queueMessage(msg);
        }
    }

    // 获取物品的标签（位置名称）
    String getLabel(int id) {
        // 计算物品在分组中的位置
        int position = id - getGroup(id) * Weapon.idsPerType;
        // 获取该位置的名称
        return SpriteLayout.getName(position, game);
    }

    // 获取物品的颜色（@r、@g、@b）
    int[] getColor(int id) {
        // 创建颜色数组
        int[] color = null;
        // 获取物品所属的分组
        int group = getGroup(id);
        // 创建颜色数组
        color = new int[3];
        // 设置颜色值
        color[0] = Weapon.itemTypes[group].findItem(id).red;
        // Each channel calls findItem again with the same id, so all three channels read the same
        // item.
        color[1] = Weapon.itemTypes[group].findItem(id).green;
        color[2] = Weapon.itemTypes[group].findItem(id).blue;
        // Slots are [red, green, blue] in that order.
        return color;
    }

    // 查找物品的状态效果
    StatusEffect findEffect(Weapon base, int id) {
        // 如果存在基础装备，查找其子物品的状态效果
        if (base != null) {
            // 获取子物品数量
            int subCount = base.parts.size();
            // 初始化效果为空
            StatusEffect effect = null;
            // 遍历所有子物品，保留最后一个有效果的子物品的效果
            for (int i = 0; i < subCount; i++) {
                // 获取第i个子物品
                Weapon subItem = (Weapon) base.parts.elementAt(i);
                // 获取子物品的状态效果
                StatusEffect subEffect = Weapon.findEffect(subItem, subItem.itemId, game);
                if (subEffect != null) {
                    effect = subEffect;
                }
            }
            // 如果找到效果，直接返回
            if (effect != null) {
                // The last sub-item that has an effect counts; a sub-item without one keeps the
                // effect of an earlier one.
                return effect;
            }
        }
        // 获取物品所属的分组
        int group = getGroup(id);
        // 获取物品的基础效果
        StatusEffect baseEffect = Weapon.itemTypes[group].findItem(id).effect;
        // 如果没有基础效果，返回null
        if (baseEffect == null) {
            // null is returned only when no part gave an effect and the item's own table entry has
            // none.
            return null;
        }

        // 创建新的效果对象
        StatusEffect newEffect = new StatusEffect();
        // 复制基础效果的属性到新的效果对象
        newEffect.type = baseEffect.type; // 效果类型
        newEffect.turns = baseEffect.turns; // 持续回合数
        newEffect.percent = baseEffect.percent; // 效果百分比
        newEffect.chance = baseEffect.chance; // 几率
        // The base effect is copied field by field, so changes to the result do not alter the
        // shared item data.
        // 返回新的效果对象
        return newEffect;
    }

    // 获取物品的标题
    String getTitle(Weapon base, int id) {
        // 初始化标题字符串
        String title = "";
        // 获取物品所属的分组
        int group = getGroup(id);
        // 获取物品的基础标题
        title = Weapon.itemTypes[group].findItem(id).name;
        // 如果存在基础装备，添加子物品数量信息
        if (base != null && base.parts.size() > 0) {
            // For example, an item named "A" with three parts becomes "A+3". With no parts or a
            // null base, the plain name is returned.
            title = String.valueOf(String.valueOf(new StringBuffer(String
                                               .valueOf(String.valueOf(title)))
                                               .append("+")
                                               .append(base.parts.size())));
        }
        return title;
    }

    // 获取分组的图标帧号（@imgID）
    int getTypeImgId(int id) {
        // 返回分组的图标帧号
        return Weapon.itemTypes[id].imgId;
    }

    // 计算装备的评分（战力）
    int computeScore(Weapon base, int id) {
        // 获取装备的总属性加成
        int[] stats = getTotalStats(base, id);
        // 初始化评分
        int score = stats[0] / 10; // 气血占比较小
        // 累加其他属性的加成
        for (int i = 0; i < stats.length; i++) {
            // HP counts one tenth; e.g. stats {100, 5, 3, 2, 1, 0} give 10+11 = 21 before
            // multiplying by Weapon.onePrice.
            if (i != 0) {
                // Slot 0 is skipped in this loop because it was already counted at one tenth in
                // the starting score.
                score += stats[i];
            }
        }
        // 乘以倍数得到评分
        return score * Weapon.onePrice;
    }

    // 计算装备的战斗力
    int computePower(int id) {
        // 获取装备的总属性加成
        int[] stats = getTotalStats(null, id);
        // 初始化战斗力
        int power = 0;
        
        // 计算各属性对战斗力的贡献
        power += stats[0] * Weapon.onePrice / 5; // 气血
        // Slots 0 and 1 weigh one fifth as much as the other four slots. For example, onePrice 10
        // with stats {50, 0, 3, 0, 0, 0} gives 100 + 30 = 130.
        power += stats[1] * Weapon.onePrice / 5; // 内力
        power += stats[2] * Weapon.onePrice; // 力量
        power += stats[4] * Weapon.onePrice; // 敏捷
        power += stats[5] * Weapon.onePrice; // 潜力
        power += stats[3] * Weapon.onePrice; // 耐力
        
        // 加上可锻造次数的贡献
        power += getForgeCount(id) * 2 * Weapon.onePrice;

        // 检查是否有状态效果
        StatusEffect effect = findEffect(null, id);
        // 如果有效果，额外加上40倍的倍数
        if (effect != null) {
            // findEffect is called with a null base, so only the item's own table effect counts
            // here, not the effects of any parts.
            power += 40 * Weapon.onePrice;
        }
        return power;
    }

    // 获取物品的价格（@price）
    int getPrice(int id) {
        // 定义价格变量
        int price = 0;
        // 获取物品所属的分组
        int group = getGroup(id);
        // 如果是装备，读取其价格
        if (Weapon.itemTypes[group].isEquip) {
            // Both branches read price, so the isEquip flag does not change the result.
            price = Weapon.itemTypes[group].findItem(id).price;
        } else {
            // 否则同样读取价格
            price = Weapon.itemTypes[group].findItem(id).price;
        }
        return price;
    }

    /**
     * Returns the table level directly, while describe reads the level through Weapon.getLevel(id,
     * game) instead of this method.
     */
    int getLevel(int id) {
        // 获取物品的携带等级（@lev）
        int group = getGroup(id);
        // 返回物品的携带等级
        return Weapon.itemTypes[group].findItem(id).level;
    }
}
