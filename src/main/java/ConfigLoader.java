/*
 * Parses plain-text resources, read through GameCanvas.readTextResource, into static tables on
 * GameScreen, Skill, Weapon, BattleUnit, MapView, StatTable, TileMap, MainScreen and
 * SkillDescriber. Each loader follows the same pattern. It reads a count from an "@count" header
 * and allocates the target array with that size. It then walks the records with String.indexOf
 * from a cursor that only moves forward, cutting each "@key=value" field at the next "|" or at the
 * "\r\n" line end. Fields must therefore appear in the order they are searched and lines must end
 * in CRLF. If a marker is absent, indexOf returns -1 and the next search starts again from the top
 * of the text, so a wrong value is read or substring or parseInt throws.
 */
import java.util.Vector;

public class ConfigLoader
{
    /**
     * Only loadMapMan and loadMan read this canvas; every other loader uses the GameCanvas passed
     * to it.
     */
    GameCanvas canvas;
    
    public ConfigLoader(final GameCanvas canvas) {
        this.canvas = canvas;
    }
    
    void loadMapMan() {
        final String text = this.canvas.readTextResource("/option/mapman.txt");
        int index = 0;
        // The count is taken from the first "=" after "@count=", which is the one inside the key
        // itself.
        index = text.indexOf("@count=", index);
        final int countEnd = text.indexOf("\r\n", index);
        // The count runs up to the CRLF, so a trailing space on that line makes parseInt throw
        // NumberFormatException.
        GameScreen.spriteDefs = new SkillSlot[Integer.parseInt(text.substring(text.indexOf("=", index) + 1, countEnd))];
        // lineEnd holds the end of the last record parsed, so the next "@mapman" search cannot
        // match an earlier line.
        int lineEnd = countEnd;
        for (int i = 0; i < GameScreen.spriteDefs.length; ++i) {
            // Three nested searches are used: first the record tag, then "@id=" after it, then the
            // "=" inside that key. The value therefore begins at index + 1.
            index = text.indexOf("=", text.indexOf("@id=", text.indexOf("@mapman", lineEnd)));
            final int idEnd = text.indexOf("|", index);
            final int id = Integer.parseInt(text.substring(index + 1, idEnd));
            index = text.indexOf("=", text.indexOf("@src=", idEnd));
            // The src value runs to the line end. That CRLF position is also where the next
            // record's search starts.
            lineEnd = text.indexOf("\r\n", index);
            final String src = text.substring(index + 1, lineEnd);
            GameScreen.spriteDefs[i] = new SkillSlot();
            GameScreen.spriteDefs[i].skillId = id;
            GameScreen.spriteDefs[i].name = src;
        }
    }
    
    /**
     * Fills GameScreen.objectDefs from index 1 upward. Each record holds four fields in a fixed
     * order: id, mapManID, headPath, then name, which runs to the end of the line.
     */
    void loadMan() {
        final String text = this.canvas.readTextResource("/option/man.txt");
        int index = 0;
        index = text.indexOf("@count=", index);
        final int countEnd = text.indexOf("\r\n", index);
        // slot 0 stays empty, entries are stored from index 1
        GameScreen.objectDefs = new SaveInfo[Integer.parseInt(text.substring(text.indexOf("=", index) + 1, countEnd)) + 1];
        int lineEnd = countEnd;
        for (int i = 1; i < GameScreen.objectDefs.length; ++i) {
            // The searched tag includes the pipe, so "@man" must be followed directly by "|" to
            // start a record.
            index = text.indexOf("=", text.indexOf("@id=", text.indexOf("@man|", lineEnd)));
            final int id = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@mapManID=", index));
            final int mapManId = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@headPath=", index));
            // headPath is cut at the next "|", so the value cannot itself contain a pipe.
            final String headPath = text.substring(index + 1, text.indexOf("|", index));
            index = text.indexOf("=", text.indexOf("@name=", index));
            lineEnd = text.indexOf("\r\n", index);
            // name is the last field and may contain pipes, because it is cut at the CRLF rather
            // than at "|".
            final String name = text.substring(index + 1, lineEnd);
            GameScreen.objectDefs[i] = new SaveInfo();
            GameScreen.objectDefs[i].headPath = headPath;
            GameScreen.objectDefs[i].name = name;
            GameScreen.objectDefs[i].id = id;
            GameScreen.objectDefs[i].mapManId = mapManId;
        }
    }
    
    /**
     * Fills Skill.entries with id, sw, name and intro per record. The sw value is stored as
     * switchId.
     */
    void loadTasks(final GameCanvas gameCanvas) {
        final String text = gameCanvas.readTextResource("/option/task.txt");
        int index;
        int start = index = 0;
        // This key is searched without "=", so the value starts after the first "=" that follows
        // the text "@count".
        index = text.indexOf("=", text.indexOf("@count", start));
        final int countEnd = text.indexOf("\r\n", index);
        // A count of 0 gives an empty array, and the loop below reads nothing.
        Skill.entries = new TaskEntry[Integer.parseInt(text.substring(index + 1, countEnd))];
        int lineEnd = countEnd;
        for (int i = 0; i < Skill.entries.length; ++i) {
            index = text.indexOf("=", text.indexOf("@id=", text.indexOf("@task|", lineEnd)));
            final int id = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@sw=", index));
            final int switchId = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@name=", index));
            // name is cut at "|", but intro, which comes next, runs to the line end.
            final String name = text.substring(index + 1, text.indexOf("|", index));
            index = text.indexOf("=", text.indexOf("@intro=", index));
            lineEnd = text.indexOf("\r\n", index);
            final String intro = text.substring(index + 1, lineEnd);
            Skill.entries[i] = new TaskEntry();
            Skill.entries[i].id = id;
            Skill.entries[i].switchId = switchId;
            Skill.entries[i].name = name;
            Skill.entries[i].intro = intro;
        }
    }
    
    void loadItemTypes(final GameCanvas gameCanvas) {
        final String text = gameCanvas.readTextResource("/option/itemType.txt");
        int index;
        int start = index = 0;
        index = text.indexOf("=", text.indexOf("@count", start));
        Weapon.itemTypes = new StageInfo[Integer.parseInt(text.substring(index + 1, text.indexOf("\r\n", index)))];
        // Each item type gets one empty Vector at the same index, so itemLists and itemTypes
        // always have equal length.
        GameScreen.itemLists = new Vector[Weapon.itemTypes.length];
        for (int i = 0; i < GameScreen.itemLists.length; ++i) {
            GameScreen.itemLists[i] = new Vector<Object>();
        }
        // The header @imgPath is searched from the count's "=". The per-record key is searched as
        // "|@imgPath=", so it must follow a pipe.
        final int imgPathIndex = text.indexOf("=", text.indexOf("@imgPath", index));
        // The default icon path runs to the line end.
        Weapon.defaultIconPath = text.substring(imgPathIndex + 1, text.indexOf("\r\n", imgPathIndex));
        // The @onePrice value is stored as Weapon.onePrice. Record parsing starts after its line
        // end.
        index = text.indexOf("=", text.indexOf("@onePrice", imgPathIndex));
        final int priceEnd = text.indexOf("\r\n", index);
        Weapon.onePrice = Integer.parseInt(text.substring(index + 1, priceEnd));
        int lineEnd = priceEnd;
        for (int j = 0; j < Weapon.itemTypes.length; ++j) {
            // The "@id" key is matched without "=". Its value ends at the next pipe.
            index = text.indexOf("=", text.indexOf("@id", text.indexOf("@itemType|", lineEnd)));
            final int id = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@isU=", index));
            final String isUText = text.substring(index + 1, text.indexOf("|", index));
            // Only the exact text "true" sets isU. "false" and any other text, such as "True",
            // leave it false.
            boolean isU = false;
            if (isUText.equals("false")) {
                isU = false;
            }
            else if (isUText.equals("true")) {
                isU = true;
            }
            index = text.indexOf("=", text.indexOf("@isE=", index));
            final String isEText = text.substring(index + 1, text.indexOf("|", index));
            // isE follows the same rule: only "true" gives true.
            boolean isE = false;
            if (isEText.equals("false")) {
                isE = false;
            }
            else if (isEText.equals("true")) {
                isE = true;
            }
            index = text.indexOf("=", text.indexOf("@isW=", index));
            final String isWText = text.substring(index + 1, text.indexOf("|", index));
            // isW follows the same rule as isU and isE.
            boolean isW = false;
            if (isWText.equals("false")) {
                isW = false;
            }
            else if (isWText.equals("true")) {
                isW = true;
            }
            index = text.indexOf("=", text.indexOf("@isDrop=", index));
            // Any text other than "true" leaves isDrop false.
            boolean isDrop = false;
            if (text.substring(index + 1, text.indexOf("|", index)).equals("true")) {
                isDrop = true;
            }
            index = text.indexOf("=", text.indexOf("@isShopShow=", index));
            final String isShopShowText = text.substring(index + 1, text.indexOf("|", index));
            // This flag defaults to true, so only the exact text "false" clears it. Unknown text
            // counts as shown.
            boolean isShopShow = true;
            if (isShopShowText.equals("false")) {
                isShopShow = false;
            }
            else if (isShopShowText.equals("true")) {
                isShopShow = true;
            }
            index = text.indexOf("=", text.indexOf("@imgID=", index));
            final int imgId = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            // The key includes a leading pipe, so "@name=" must come directly after a "|".
            index = text.indexOf("=", text.indexOf("|@name=", index));
            final String name = text.substring(index + 1, text.indexOf("|", index));
            index = text.indexOf("=", text.indexOf("|@imgPath=", index));
            final String imgPath = text.substring(index + 1, text.indexOf("|", index));
            index = text.indexOf("=", text.indexOf("|@itemCount", index));
            // itemCount is the last field on the type line. lineEnd moves to that line's end here.
            // The detail loop then moves it further, so the next type search starts after the last
            // detail. With itemCount 0 it stays at this line's end.
            final int countEnd = lineEnd = text.indexOf("\r\n", index);
            final int itemCount = Integer.parseInt(text.substring(index + 1, countEnd));
            Weapon.itemTypes[j] = new StageInfo();
            Weapon.itemTypes[j].id = id;
            Weapon.itemTypes[j].imgPath = imgPath;
            Weapon.itemTypes[j].isEquip = isE;
            Weapon.itemTypes[j].name = name;
            Weapon.itemTypes[j].imgId = imgId;
            Weapon.itemTypes[j].isWeapon = isW;
            // The items array has itemCount slots, and the loop below reads exactly that many
            // detail records.
            Weapon.itemTypes[j].items = new ItemData[itemCount];
            Weapon.itemTypes[j].isShopShow = isShopShow;
            Weapon.itemTypes[j].isUsable = isU;
            Weapon.itemTypes[j].isDrop = isDrop;
            for (int k = 0; k < Weapon.itemTypes[j].items.length; ++k) {
                // For k = 0 this search starts from the "=" of @itemCount. For later k it starts
                // from the "=" of the previous detail's @intro.
                index = text.indexOf("=", text.indexOf("@id=", text.indexOf("@itemDetail|", index)));
                final int detailId = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
                index = text.indexOf("=", text.indexOf("|@isShow=", index));
                final String isShowText = text.substring(index + 1, text.indexOf("|", index));
                // isShow defaults to true, so only "false" hides the detail.
                boolean isShow = true;
                if (isShowText.equals("true")) {
                    isShow = true;
                }
                else if (isShowText.equals("false")) {
                    isShow = false;
                }
                index = text.indexOf("=", text.indexOf("|@isStone=", index));
                final String isStoneText = text.substring(index + 1, text.indexOf("|", index));
                // isStone becomes true only for the exact text "true".
                boolean isStone = false;
                if (isStoneText.equals("true")) {
                    isStone = true;
                }
                index = text.indexOf("=", text.indexOf("|@duanCount=", index));
                // duanCount is stored below as forgeCount.
                final int duanCount = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
                index = text.indexOf("=", text.indexOf("@att=", index));
                final String attText = text.substring(index + 1, text.indexOf("|", index));
                // A new array is made for each detail, so no two ItemData objects share an att
                // array.
                final int[] att = new int[6];
                int comma = 0;
                int valueStart = 0;
                // Exactly six values are needed. For "1,2,3,4,5,6" each value is read in turn. For
                // "1,2", the third pass finds no comma and calls substring(4, 3) on a string of
                // length 3, which throws. With more than six values, the extras are ignored,
                // because the sixth value stops at the next comma.
                for (int l = 0; l < att.length; ++l) {
                    comma = attText.indexOf(",", valueStart);
                    if (comma == -1) {
                        comma = attText.length();
                    }
                    final String value = attText.substring(valueStart, comma);
                    valueStart = ++comma;
                    att[l] = Integer.parseInt(value);
                }
                index = text.indexOf("=", text.indexOf("|@lev=", index));
                // lev is kept as text here and parsed only when it is stored as level, so a bad
                // value throws there.
                final String lev = text.substring(index + 1, text.indexOf("|", index));
                // "@useCount" is matched without "=". Its value ends at the next pipe.
                index = text.indexOf("=", text.indexOf("@useCount", index));
                final int useCount = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
                // The leading pipe is required before "@imgID=". The value becomes the detail's
                // imgId, separate from the type's imgId.
                index = text.indexOf("=", text.indexOf("|@imgID=", index));
                final int detailImgId = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
                index = text.indexOf("=", text.indexOf("@r=", index));
                // The "@r", "@g" and "@b" values are stored as red, green and blue.
                final int red = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
                index = text.indexOf("=", text.indexOf("@g=", index));
                final int green = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
                index = text.indexOf("=", text.indexOf("@b=", index));
                final int blue = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
                index = text.indexOf("=", text.indexOf("@price=", index));
                final int price = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
                index = text.indexOf("=", text.indexOf("@name=", index));
                final String detailName = text.substring(index + 1, text.indexOf("|", index));
                index = text.indexOf("=", text.indexOf("@intro=", index));
                lineEnd = text.indexOf("\r\n", index);
                // intro is the last detail field and runs to the line end. This also sets lineEnd
                // for the type loop.
                final String intro = text.substring(index + 1, lineEnd);
                Weapon.itemTypes[j].items[k] = new ItemData();
                Weapon.itemTypes[j].items[k].id = detailId;
                Weapon.itemTypes[j].items[k].red = red;
                Weapon.itemTypes[j].items[k].green = green;
                Weapon.itemTypes[j].items[k].blue = blue;
                Weapon.itemTypes[j].items[k].forgeCount = duanCount;
                Weapon.itemTypes[j].items[k].att = att;
                Weapon.itemTypes[j].items[k].intro = intro;
                Weapon.itemTypes[j].items[k].isStone = isStone;
                Weapon.itemTypes[j].items[k].name = detailName;
                Weapon.itemTypes[j].items[k].level = Integer.parseInt(lev);
                Weapon.itemTypes[j].items[k].useCount = useCount;
                Weapon.itemTypes[j].items[k].price = price;
                Weapon.itemTypes[j].items[k].imgId = detailImgId;
                Weapon.itemTypes[j].items[k].isShow = isShow;
            }
        }
    }
    
    void loadMonsters(final GameCanvas gameCanvas) {
        final String text = gameCanvas.readTextResource("/option/monster.txt");
        int index;
        int start = index = 0;
        index = text.indexOf("=", text.indexOf("@count", start));
        final int countEnd = text.indexOf("\r\n", index);
        BattleUnit.templates = new LevelData[Integer.parseInt(text.substring(index + 1, countEnd))];
        int lineEnd = countEnd;
        for (int i = 0; i < BattleUnit.templates.length; ++i) {
            // The "@monster" search finds the record's leading tag before any "@monsterimgID" key,
            // because it starts from the previous line end.
            index = text.indexOf("=", text.indexOf("@id", text.indexOf("@monster", lineEnd)));
            final int id = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            // "@type", "@name" and "@useWID" are matched without "=". Each value ends at the next
            // pipe.
            index = text.indexOf("=", text.indexOf("@type", index));
            final int type = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@name", index));
            final String name = text.substring(index + 1, text.indexOf("|", index));
            index = text.indexOf("=", text.indexOf("@useWID", index));
            final int useWid = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@monsterimgID=", index));
            final int monsterImgId = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@baseAtt=", index));
            final int baseAttEnd = text.indexOf("|", index);
            final String baseAttText = text.substring(index + 1, baseAttEnd);
            // baseAtt follows the same six-value rule as @att in loadItemTypes: fewer values
            // throw, and extra values are ignored.
            final int[] baseAtt = new int[6];
            // fieldEnd marks the end of the last field read. It starts after baseAtt and moves
            // past each optional field that is present. The @aciverange and @item searches start
            // from it.
            int fieldEnd = baseAttEnd;
            int comma = 0;
            int valueStart = 0;
            for (int j = 0; j < baseAtt.length; ++j) {
                comma = baseAttText.indexOf(",", valueStart);
                if (comma == -1) {
                    comma = baseAttText.length();
                }
                final String value = baseAttText.substring(valueStart, comma);
                valueStart = ++comma;
                baseAtt[j] = Integer.parseInt(value);
            }
            // @point and @aciverange are optional, and only this record's line is searched for them
            int rangeIndex;
            // Because index still points at baseAtt's "=", this is the CRLF that ends the current
            // record. A match found beyond it belongs to a later record.
            final int recordEnd = text.indexOf("\r\n", index);
            int pointIndex = text.indexOf("@point=", index);
            // If @point is absent, point keeps its four zero values. "@point=1,2,3,4|" gives
            // {1,2,3,4}.
            final int[] point = new int[4];
            if (pointIndex != -1 && pointIndex < recordEnd) {
                pointIndex = text.indexOf("=", pointIndex);
                final int pointEnd = fieldEnd = text.indexOf("|", pointIndex);
                final String pointText = text.substring(pointIndex + 1, pointEnd);
                int pointComma = 0;
                int pointStart = 0;
                for (int k = 0; k < point.length; ++k) {
                    pointComma = pointText.indexOf(",", pointStart);
                    if (pointComma == -1) {
                        pointComma = pointText.length();
                    }
                    final String value = pointText.substring(pointStart, pointComma);
                    pointStart = ++pointComma;
                    point[k] = Integer.parseInt(value);
                }
            }
            final int[] aciveRange = new int[4];
            // This search starts from fieldEnd, so @aciverange is found only if it comes after
            // @point, or after baseAtt when there is no @point. If it is absent, all four values
            // stay 0.
            if ((rangeIndex = text.indexOf("@aciverange=", fieldEnd)) != -1 && rangeIndex < recordEnd) {
                rangeIndex = text.indexOf("=", rangeIndex);
                final String rangeText = text.substring(rangeIndex + 1, fieldEnd = text.indexOf("|", rangeIndex));
                int rangeComma = 0;
                int rangeStart = 0;
                for (int l = 0; l < 4; ++l) {
                    rangeComma = rangeText.indexOf(",", rangeStart);
                    if (rangeComma == -1) {
                        rangeComma = rangeText.length();
                    }
                    final String value = rangeText.substring(rangeStart, rangeComma);
                    rangeStart = ++rangeComma;
                    aciveRange[l] = Integer.parseInt(value);
                }
            }
            // lineEnd first holds the "=" of "@item=". Java evaluates lineEnd + 1 before the
            // assignment inside the second argument, so the substring starts after that "=" and
            // lineEnd then becomes the record's CRLF.
            lineEnd = text.indexOf("=", text.indexOf("@item=", fieldEnd));
            final String itemText = text.substring(lineEnd + 1, lineEnd = text.indexOf("\r\n", lineEnd));
            // items are "id&value" pairs separated by commas
            int[][] items = null;
            // An empty @item value leaves drops null, not an empty array.
            if (itemText != null && !itemText.equals("")) {
                final Vector<Object> vector = new Vector<Object>();
                int itemStart = 0;
                int amp = 0;
                int itemComma;
                // With "5&2,7&1", the loop takes "5&2" as {5,2}. It ends when no comma is left,
                // and the block below takes the tail "7&1". A trailing comma, as in "5&2,", leaves
                // an empty pair. There indexOf("&") is -1, and substring(0, -1) throws.
                for (itemComma = itemText.indexOf(",", itemStart); itemComma != -1; itemComma = itemText.indexOf(",", itemStart)) {
                    final String pair = itemText.substring(itemStart, itemComma);
                    final int[] entry = new int[2];
                    amp = pair.indexOf("&", 0);
                    entry[0] = Integer.parseInt(pair.substring(0, amp));
                    entry[1] = Integer.parseInt(pair.substring(amp + 1, pair.length()));
                    itemStart = ++itemComma;
                    vector.addElement(entry);
                }
                // The loop above exits only when itemComma is -1, so this block always adds the
                // last pair.
                if (itemComma == -1) {
                    final String pair = itemText.substring(itemStart, itemText.length());
                    final int[] entry = new int[2];
                    amp = pair.indexOf("&", 0);
                    entry[0] = Integer.parseInt(pair.substring(0, amp));
                    entry[1] = Integer.parseInt(pair.substring(amp + 1, pair.length()));
                    vector.addElement(entry);
                }
                // size is at least 1 here, because the tail pair is always added.
                final int size = vector.size();
                if (size > 0) {
                    items = new int[size][2];
                    for (int n = 0; n < size; ++n) {
                        items[n] = (int[]) vector.elementAt(n);
                    }
                }
            }
            BattleUnit.templates[i] = new LevelData();
            BattleUnit.templates[i].name = name;
            BattleUnit.templates[i].type = type;
            BattleUnit.templates[i].id = id;
            BattleUnit.templates[i].imageId = monsterImgId;
            BattleUnit.templates[i].useWid = useWid;
            BattleUnit.templates[i].baseStats = baseAtt;
            BattleUnit.templates[i].points = point;
            BattleUnit.templates[i].activeRange = aciveRange;
            BattleUnit.templates[i].drops = items;
        }
    }
    
    void loadBigWorldMap(final GameCanvas gameCanvas) {
        final String text = gameCanvas.readTextResource("/option/bigWorldMap.txt");
        int index;
        int start = index = 0;
        index = text.indexOf("=", text.indexOf("@count=", start));
        final int countEnd = text.indexOf("\r\n", index);
        MapView.regions = new Region[Integer.parseInt(text.substring(index + 1, countEnd))];
        int lineEnd = countEnd;
        for (int i = 0; i < MapView.regions.length; ++i) {
            index = text.indexOf("=", text.indexOf("@id=", text.indexOf("@world|", lineEnd)));
            final int id = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@x=", index));
            final int x = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@y=", index));
            final int y = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@name=", index));
            final String name = text.substring(index + 1, text.indexOf("|", index));
            index = text.indexOf("=", text.indexOf("@sID=", index));
            final int sceneId = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@dx=", index));
            final int dx = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@dy=", index));
            final int dy = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("@dir=", index));
            // dir is the last field, and reading it moves lineEnd to this record's CRLF.
            final String dirText = text.substring(index + 1, lineEnd = text.indexOf("\r\n", index));
            // up = 0, left = -1, right = 1, down = 2
            int dir = 0;
            if (dirText.equals("up")) {
                dir = 0;
            }
            else if (dirText.equals("left")) {
                dir = -1;
            }
            else if (dirText.equals("right")) {
                dir = 1;
            }
            else if (dirText.equals("down")) {
                dir = 2;
            }
            MapView.regions[i] = new Region();
            MapView.regions[i].name = name;
            MapView.regions[i].id = id;
            MapView.regions[i].x = x;
            MapView.regions[i].y = y;
            MapView.regions[i].sceneId = sceneId;
            MapView.regions[i].dx = dx;
            MapView.regions[i].dy = dy;
            MapView.regions[i].dir = dir;
        }
    }
    
    /**
     * Builds StatTable.entries. The next record's search starts from the current position,
     * which is past this record's src.
     */
    void loadMonsterImages(final GameCanvas gameCanvas) {
        final String text = gameCanvas.readTextResource("/option/monsterimg.txt");
        int index = 0;
        // The first record search begins at the count's "=", so records are found only after the
        // header key.
        index = text.indexOf("=", text.indexOf("@count", 0));
        StatTable.entries = new Entry[Integer.parseInt(text.substring(index + 1, text.indexOf("\r\n", index)))];
        for (int i = 0; i < StatTable.entries.length; ++i) {
            index = text.indexOf("=", text.indexOf("@id=", text.indexOf("@monsterimg", index)));
            final int id = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("|@src=", index));
            // src runs to the CRLF. The cursor stays at src's "=", which is why the next record
            // search goes over this text again.
            final String src = text.substring(index + 1, text.indexOf("\r\n", index));
            final Entry entry = new Entry();
            entry.id = id;
            entry.path = src;
            StatTable.entries[i] = entry;
        }
    }
    
    void loadMapValues(final GameCanvas gameCanvas) {
        final String text = gameCanvas.readTextResource("/option/mapValue.txt");
        int index;
        int lineEnd = index = 0;
        index = text.indexOf("=", text.indexOf("@count", lineEnd));
        // The chained assignment starts the first map search after the count line.
        final int countEnd = lineEnd = text.indexOf("\r\n", index);
        final int count = Integer.parseInt(text.substring(index + 1, countEnd));
        TileMap.mapNames = new String[count];
        TileMap.mapTileIndexes = new int[count][];
        for (int i = 0; i < count; ++i) {
            index = text.indexOf("=", text.indexOf("@mapName=", lineEnd));
            final String mapName = text.substring(index + 1, text.indexOf("\r\n", index));
            TileMap.mapNames[i] = mapName;
            index = text.indexOf("=", text.indexOf("@mapTileCount=", index));
            final int tileCount = Integer.parseInt(text.substring(index + 1, text.indexOf("\r\n", index)));
            // The array size comes from @mapTileCount, not from the number of entries in @detail.
            TileMap.mapTileIndexes[i] = new int[tileCount];
            index = text.indexOf("=", text.indexOf("@detail=", index));
            lineEnd = text.indexOf("\r\n", index);
            final String detail = text.substring(index + 1, lineEnd);
            // each entry is "key:value", only the value is kept
            int comma;
            int entryStart = comma = 0;
            // With tileCount 2 and detail "0:12,1:7", the result is {12, 7}. If detail has fewer
            // entries, for example "0:12", the second pass calls substring(5, 4) and throws. A
            // tileCount of 0 leaves an empty array.
            for (int j = 0; j < tileCount; ++j) {
                comma = detail.indexOf(",", entryStart);
                if (comma == -1) {
                    comma = detail.length();
                }
                final String entry = detail.substring(entryStart, comma);
                entryStart = comma + 1;
                // An entry without ":" gives colon -1, so the whole entry is parsed as the value.
                final int colon = entry.indexOf(":", 0);
                TileMap.mapTileIndexes[i][j] = Integer.parseInt(entry.substring(colon + 1, entry.length()));
            }
        }
    }
    
    void loadHints(final GameCanvas gameCanvas) {
        final String text = gameCanvas.readTextResource("/option/hinttxt.txt");
        int index;
        int start = index = 0;
        index = text.indexOf("=", text.indexOf("@count=", start));
        final int countEnd = text.indexOf("\r\n", index);
        GameScreen.tips = new String[Integer.parseInt(text.substring(index + 1, countEnd))];
        for (int i = 0; i < GameScreen.tips.length; ++i) {
            // The search resumes from the previous tip's "=", so the tips are read in file order.
            index = text.indexOf("=", text.indexOf("@hinttxt=", index));
            GameScreen.tips[i] = text.substring(index + 1, text.indexOf("\r\n", index));
        }
    }
    
    void loadExitUrls(final GameCanvas gameCanvas) {
        // This resource is read from the root path, not from /option like the other loaders.
        final String text = gameCanvas.readTextResource("/exiturl.txt");
        int index;
        int start = index = 0;
        index = text.indexOf("=", text.indexOf("@count", start));
        final int countEnd = text.indexOf("\r\n", index);
        final int count = Integer.parseInt(text.substring(index + 1, countEnd));
        // The three arrays are parallel: index i in each one describes the same entry.
        MainScreen.linkLabels = new String[count];
        MainScreen.linkUrls = new String[count];
        MainScreen.linkTexts = new String[count];
        int lineEnd = countEnd;
        for (int i = 0; i < count; ++i) {
            // Each entry takes three lines in order: @img=, @url= and @intro=. The search for an
            // entry starts after the previous entry's intro line.
            index = text.indexOf("=", text.indexOf("@img=", lineEnd));
            final String img = text.substring(index + 1, text.indexOf("\r\n", index));
            index = text.indexOf("=", text.indexOf("@url=", index));
            final String url = text.substring(index + 1, text.indexOf("\r\n", index));
            index = text.indexOf("=", text.indexOf("@intro=", index));
            final String intro = text.substring(index + 1, lineEnd = text.indexOf("\r\n", index));
            // The @img value is stored as the label text.
            MainScreen.linkLabels[i] = img;
            MainScreen.linkUrls[i] = url;
            MainScreen.linkTexts[i] = intro;
        }
    }
    
    void loadMagic(final GameCanvas gameCanvas) {
        final String text = gameCanvas.readTextResource("/option/magic.txt");
        int index;
        int start = index = 0;
        index = text.indexOf("=", text.indexOf("@count=", start));
        final int countEnd = text.indexOf("\r\n", index);
        SkillDescriber.magics = new MagicData[Integer.parseInt(text.substring(index + 1, countEnd))];
        for (int i = 0; i < SkillDescriber.magics.length; ++i) {
            // The next record's search starts from the "=" of the previous intro. The "@id=" key
            // here needs a leading pipe.
            index = text.indexOf("=", text.indexOf("|@id=", text.indexOf("@magic", index)));
            final int id = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("|@atID=", index));
            final int atId = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("|@useType=", index));
            final int useType = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("|@mApp=", index));
            final int mApp = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            // "@attack" is matched without "=", and the whole value must be one integer.
            index = text.indexOf("=", text.indexOf("@attack", index));
            final String attackText = text.substring(index + 1, text.indexOf("|", index));
            // If @value has only one part, the second part keeps its default of 0.
            int firstValue = 0;
            int secondValue = 0;
            int attack = Integer.parseInt(attackText);
            index = text.indexOf("=", text.indexOf("|@value=", index));
            final String valueText = text.substring(index + 1, text.indexOf("|", index));
            // value is "a", "a&b" or "a&b&c"; the third part defaults to 10
            int thirdValue = 10;
            // Examples: "30" gives percent 30, turns 0, chance 10. "30&2" gives 30, 2, 10.
            // "30&2&50" gives 30, 2, 50. Any text after a third "&" is left in the third part, so
            // parseInt throws.
            final int firstAmp = valueText.indexOf("&");
            if (firstAmp != -1) {
                firstValue = Integer.parseInt(valueText.substring(0, firstAmp));
                final int secondAmp = valueText.indexOf("&", firstAmp + 1);
                if (secondAmp == -1) {
                    secondValue = Integer.parseInt(valueText.substring(firstAmp + 1, valueText.length()));
                }
                else {
                    secondValue = Integer.parseInt(valueText.substring(firstAmp + 1, secondAmp));
                    thirdValue = Integer.parseInt(valueText.substring(secondAmp + 1, valueText.length()));
                }
            }
            else {
                firstValue = Integer.parseInt(valueText);
            }
            index = text.indexOf("=", text.indexOf("|@name=", index));
            final String name = text.substring(index + 1, text.indexOf("|", index));
            index = text.indexOf("=", text.indexOf("|@script=", index));
            // The script value is cut at "|", so it cannot contain a pipe.
            final String script = text.substring(index + 1, text.indexOf("|", index));
            // "|@magicCost" is matched without "=". Its value ends at the next pipe.
            index = text.indexOf("=", text.indexOf("|@magicCost", index));
            final int magicCost = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            index = text.indexOf("=", text.indexOf("|@intro=", index));
            // This lineEnd is local and only ends the intro. The next record's search continues
            // from index.
            final int lineEnd = text.indexOf("\r\n", index);
            final String intro = text.substring(index + 1, lineEnd);
            final MagicData magic = new MagicData();
            magic.power = attack;
            magic.id = id;
            magic.group = atId;
            magic.percent = firstValue;
            magic.turns = secondValue;
            magic.intro = intro;
            magic.chance = thirdValue;
            magic.name = name;
            magic.script = script;
            magic.effectType = mApp;
            magic.targetType = useType;
            magic.mpCost = magicCost;
            SkillDescriber.magics[i] = magic;
        }
    }
}
