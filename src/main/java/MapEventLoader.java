/*
 * Turns a map's script text into live game state: header settings, roles, sprites, trigger areas,
 * item boxes, enemy encounter settings and the lists of scripted actions attached to objects. The
 * load methods read a text resource and pass it to applyMapHeader, which sets header values and
 * then picks phase blocks by the player's task state. Each chosen block goes to parseBlocks, which
 * hands its sections to parseRole, parseTaskEvents, parseAreaObject, parseBox and parseSprite.
 * parseTaskEvents finds its target through findEntity and builds action groups through
 * buildEventGroup, collectEvents and parseEvent, one entry per "@eid" action. The tutorial path is
 * separate: parseEventList turns "@eid=" lines into entries with createEvent and appends them to
 * tutorialEvents. Parsing is indexOf and substring over "@key=value" fields ended by CRLF or '|',
 * and every result is written straight into the shared GameScreen held in game rather than
 * returned.
 */
import java.util.Vector;

/**
 * Keeps no state but game; every parse works on local cursor indices, so the only state shared
 * between calls is what earlier calls have already written into game, such as the mapObjects that
 * later event sections look up.
 */
public class MapEventLoader {

    /**
     * Receives every parsed result. The loader adds to its lists and arrays and overwrites its
     * settings, but nothing here clears them, so results from earlier loads stay unless the lists
     * are emptied elsewhere.
     */
    GameScreen game;

    public MapEventLoader(GameScreen game) {
        this.game = game;
    }

    /**
     * Builds the path from the map id and the suffix "rs", so map 3 reads "/maps/3rs", and applies
     * the text through applyMapHeader. A null or empty text is skipped without error, and
     * System.gc is requested on both paths.
     */
    void loadRsScript(int mapId) {
        String text = GameScreen.canvas.readTextResource("/maps/" + mapId + "rs");
        if (text != null && !text.equals("")) {
            applyMapHeader(text);
            // Dropping the only local reference first lets the collection requested on the next
            // line reclaim the whole script string.
            text = null;
            System.gc();
        } else {
            System.gc();
        }
    }

    /**
     * Reads the fixed resource "/maps/0bt" and goes through parseEventList instead of
     * applyMapHeader, so its entries land in tutorialEvents and no map objects, areas or boxes are
     * built.
     */
    void loadBattleTutorial(int mapId) {
        String text = GameScreen.canvas.readTextResource("/maps/0bt");
        if (text != null && !text.equals("")) {
            parseEventList(text);
            text = null;
            System.gc();
        } else {
            System.gc();
        }
    }

    void parseEventList(String text) {
        int eidIndex = 0;
        int endIndex = 0;
        String eidStr = "";
        int startIndex = text.indexOf("@eid=", 0);
        while (startIndex != -1) {
            endIndex = text.indexOf("\r\n", startIndex);
            eidStr = text.substring(startIndex + "@eid=".length(), endIndex);
            game.tutorialEvents.addElement(createEvent(eidStr));
            // Resuming the search at the end of the line just read keeps the loop moving forward,
            // so each marker is read exactly once.
            startIndex = text.indexOf("@eid=", endIndex);
        }
    }

    /**
     * Factory that creates a single event entry based on a token before '|'.
     *
     * @param eventData raw event descriptor string
     * @return created entry or null when unrecognized
     */
    BaseEntry createEvent(String eventData) {
        int kindStart = 0;
        int kindEnd = 0;
        BaseEntry result = null;
        String eidStr = "";
        // The kind name is the text before the first '|'. With no '|', the whole string is the
        // kind. An unknown kind returns null, and the caller stores that null in tutorialEvents
        // unchanged.
        kindEnd = eventData.indexOf("|");
        if (kindEnd == -1) {
            kindEnd = eventData.length();
        }
        eidStr = eventData.substring(kindStart, kindEnd);
        // Kind 0 entry built from a speaker and a text. sAtt starts as the kind name, so with no
        // "@str=" field the entry text is "SPEAK_EVENT" itself.
        if (eidStr.equals("SPEAK_EVENT")) {
            String sAtt = eidStr;
            int idx = eventData.indexOf("@mID=");
            ChannelState obj = null;
            if (idx != -1) {
                // The id ends at the next '|', so "SPEAK_EVENT|@mID=1|@str=Hi" gives id 1 and the
                // player as speaker. An id with no '|' after it makes substring throw.
                sAtt = eventData.substring(idx + "@mID=".length(), eventData.indexOf("|", idx));
                // Speakers are looked up in group 16, the map objects; id 1 means player. A
                // speaker that is not found stays null.
                obj = findEntity(Integer.parseInt(sAtt), 16);
            }
            // The text runs to the end of the descriptor, so "@str=" must be the last field or it
            // takes in any fields written after it.
            idx = eventData.indexOf("@str=");
            if (idx != -1) {
                sAtt = eventData.substring(idx + "@str=".length(), eventData.length());
            }
            result = new MenuItem(0, sAtt, obj);
        } else if (eidStr.equals("REJECT_EVENT")) {
            // Only the exact text "@isreject=true" sets the flag; "@isreject=false" and a missing
            // field both give false.
            int idx = eventData.indexOf("@isreject=true");
            boolean flag = false;
            if (idx != -1) {
                flag = true;
            }
            result = new MenuItem(3, flag);
        } else if (eidStr.equals("TIP_EVENT")) {
            String sAtt = eidStr;
            int idx = eventData.indexOf("@key=");
            int keyVal = 0;
            if (idx != -1) {
                // The key runs to the next '|' and must parse as an int; with no "@key=" keyVal
                // stays 0 and the entry still gets built.
                sAtt = eventData.substring(idx + "@key=".length(), eventData.indexOf("|", idx));
                keyVal = Integer.parseInt(sAtt);
            }
            idx = eventData.indexOf("@str=");
            if (idx != -1) {
                sAtt = eventData.substring(idx + "@str=".length(), eventData.length());
            }
            result = new MenuItem(1, sAtt, keyVal);
        } else if (eidStr.equals("POINT_EVENT")) {
            // Reads exactly eight comma-separated ints; "@point=1,2,3,4,5,6,7,8" fills ptsArr in
            // that order and any values after the eighth are ignored. Fewer than eight values make
            // the substring after the last one throw, and with no "@point=" all eight stay 0.
            int idx = eventData.indexOf("@point=");
            int[] ptsArr = new int[8];
            if (idx != -1) {
                String sep = eventData.substring(idx + "@point=".length(), eventData.length());
                int startIdx = 0;
                int count = 0;
                int endIdx = 0;
                for (int i = 0; i < ptsArr.length; i++) {
                    endIdx = sep.indexOf(",", startIdx);
                    if (endIdx == -1) {
                        endIdx = sep.length();
                    }
                    String value = sep.substring(startIdx, endIdx);
                    startIdx = endIdx + ",".length();
                    ptsArr[i] = Integer.parseInt(value);
                }
            }
            result = new MenuItem(4, ptsArr);
        } else if (eidStr.equals("GETMENU_EVENT")) {
            String sAtt = eidStr;
            int idx = eventData.indexOf("@str=");
            if (idx != -1) {
                sAtt = eventData.substring(idx + "@str=".length(), eventData.length());
            }
            result = new Entity(2, sAtt);
        } else if (eidStr.equals("GET_CURRENT_ROUND")) {
            String sAtt = eidStr;
            int idx = eventData.indexOf("@str=");
            if (idx != -1) {
                sAtt = eventData.substring(idx + "@str=".length(), eventData.length());
            }
            result = new Entity(5, sAtt);
        } else if (eidStr.equals("INBATTLE_EVENT")) {
            // Carries no data beyond its kind number 6, so any fields after '|' are ignored.
            result = new BaseEntry(6);
        }
        return result;
    }

    /**
     * Reads the settings and the phase blocks of a map script.
     */
    void applyMapHeader(String text) {
        // Order matters here. Header settings come first, then the "@phaseAllStart" block, then
        // the blocks for every task id not held, then the blocks for currentTasks, and last the
        // blocks for finishedTasks. Every block is fed to parseBlocks, which appends objects, so later
        // blocks add to what earlier ones built.
        int index = 0;
        int endIndex = 0;
        // The name is the text between the first '=' after "@name" and the next CRLF, so
        // "@name=Old Town\r\n" sets mapName to "Old Town". A header ending without CRLF makes
        // substring throw.
        index = text.indexOf("@name", 0);
        String value = "";
        if (index != -1) {
            index = text.indexOf("=", index);
            endIndex = text.indexOf("\r\n", index);
            game.mapName = text.substring(index + 1, endIndex);
        }
        // Only the presence of "@noAttack" counts, not a value. It sets game.noAttack to true.
        index = text.indexOf("@noAttack", 0);
        if (index != -1) {
            game.noAttack = true;
        }
        // Presence alone sets showShadow; nothing here sets it back to false when the marker is
        // absent from a later script.
        index = text.indexOf("@shadowScreen", 0);
        if (index != -1) {
            game.showShadow = true;
        }
        // The weather value must be an int; particles are started at once through spawnParticles,
        // with null as its second argument.
        index = text.indexOf("@weather=", 0);
        if (index != -1) {
            index = text.indexOf("=", index);
            endIndex = text.indexOf("\r\n", index);
            value = text.substring(index + 1, endIndex);
            int type = Integer.parseInt(value);
            game.spawnParticles(type, null);
        }
        // Unlike the other header fields this one takes the text after the first '|' following the
        // marker, so "@appearEnemy|@maxCount=3|@mID=...|@level=2,5\r\n" hands
        // "@maxCount=3|@mID=...|@level=2,5" to parseMapConfig.
        index = text.indexOf("@appearEnemy", 0);
        if (index != -1) {
            index = text.indexOf("|", index);
            endIndex = text.indexOf("\r\n", index);
            value = text.substring(index + 1, endIndex);
            parseMapConfig(value.trim());
        }
        // The battle background is kept as the raw text up to CRLF, with no parsing.
        index = text.indexOf("@attackPath=", 0);
        if (index != -1) {
            index = text.indexOf("=", index);
            endIndex = text.indexOf("\r\n", index);
            game.battleBackground = text.substring(index + 1, endIndex);
        }
        // The block body starts after the marker's own line and ends just before "@phaseEnd". The
        // CRLF search lands on '\r', so endIndex + 1 keeps a leading '\n' that trim removes. A
        // missing "@phaseEnd" gives -1 and makes substring throw.
        int phaseStart = text.indexOf("@phaseAllStart", 0);
        if (phaseStart != -1) {
            endIndex = text.indexOf("\r\n", phaseStart);
            int pEnd = text.indexOf("@phaseEnd", endIndex);
            String pBlock = text.substring(endIndex + 1, pEnd).trim();
            parseBlocks(pBlock);
        }
        // Walks every task id Skill reports, so a task the player has never received can still add
        // its "UnGet" block.
        int[] allIds = Skill.allTaskIds();
        for (int i = 0; i < allIds.length; i++) {
            int currentId = allIds[i];
            if (currentId == 223) {
                int debugEnd = 0;
                debugEnd++;
            }
            // Tasks that are in neither currentTasks nor finishedTasks get their
            // "@phase<id>UnGetStart" block, for example "@phase12UnGetStart".
            if (!hasTask(currentId)) {
                String keyName = "@phase" + currentId + "UnGetStart";
                // The search starts at 0 on every pass, so only the first block with a given key
                // is applied and a repeated key is never read.
                phaseStart = text.indexOf(keyName, 0);
                if (phaseStart != -1) {
                    endIndex = text.indexOf("\r\n", phaseStart);
                    int pEnd = text.indexOf("@phaseEnd", endIndex);
                    String pBlock = text.substring(endIndex + 1, pEnd).trim();
                    parseBlocks(pBlock);
                }
            }
        }
        int metaRes = 0;
        // Walks currentTasks from last to first, so blocks for later-listed tasks are applied, and
        // their objects added, before those of earlier ones.
        int count = game.currentTasks.size();
        if (count > 0) {
            for (int i = count - 1; i >= 0; i--) {
                Skill skill = (Skill) game.currentTasks.elementAt(i);
                String type = "";
                // Picks the suffix from the two flags. Both set gives "AllFinish", only finished
                // gives "Finish", anything else gives "UnFinish". For example, task 12 with only
                // finished set looks for "@phase12FinishStart".
                if (skill.finished && skill.allFinished) {
                    type = "AllFinish";
                } else if (skill.finished) {
                    type = "Finish";
                } else {
                    type = "UnFinish";
                }
                int startIdx = 0;
                String keyName = "@phase" + skill.taskId + type + "Start";
                // A task with no matching block adds nothing. The type word follows the id in the
                // key, so task 12 does not match the block of task 123.
                startIdx = text.indexOf(keyName, startIdx);
                if (startIdx != -1) {
                    endIndex = text.indexOf("\r\n", startIdx);
                    int pEnd = text.indexOf("@phaseEnd", endIndex);
                    String pBlock = text.substring(endIndex + 1, pEnd).trim();
                    parseBlocks(pBlock);
                }
                type = null;
            }
        }
        // Same reverse walk over finishedTasks; a task id that sits in both lists has its blocks
        // applied once for each list.
        for (int i = game.finishedTasks.size() - 1; i >= 0; i--) {
            Skill skill = (Skill) game.finishedTasks.elementAt(i);
            String type = "";
            if (skill.finished && skill.allFinished) {
                type = "AllFinish";
            } else if (skill.finished) {
                type = "Finish";
            } else {
                type = "UnFinish";
            }
            int startIdx = 0;
            int failIdx = 0;
            String keyName = "@phase" + skill.taskId + type + "Start";
            startIdx = text.indexOf(keyName, startIdx);
            if (startIdx != -1) {
                endIndex = text.indexOf("\r\n", startIdx);
                failIdx = text.indexOf("@phaseEnd", endIndex);
                String pBlock = text.substring(endIndex + 1, failIdx).trim();
                parseBlocks(pBlock);
            }
            // When both flags are set, a second block "@phase<id>FinishAndAllFinishStart" is
            // applied after the "AllFinish" one. This happens only for finishedTasks, not for
            // currentTasks.
            if (skill.finished && skill.allFinished) {
                keyName = "@phase" + skill.taskId + "FinishAndAllFinish" + "Start";
                // This second search starts at 0 again, so it does not depend on where the first
                // block for the task was found.
                startIdx = text.indexOf(keyName, 0);
                if (startIdx != -1) {
                    endIndex = text.indexOf("\r\n", startIdx);
                    failIdx = text.indexOf("@phaseEnd", endIndex);
                    String pBlock = text.substring(endIndex + 1, failIdx).trim();
                    parseBlocks(pBlock);
                }
            }
            type = null;
        }
    }

    /**
     * Same as loadRsScript with the suffix "ss". These loaders all append to the same game state,
     * so applying several scripts to one map stacks their objects.
     */
    void loadSsScript(int mapId) {
        String text = GameScreen.canvas.readTextResource("/maps/" + mapId + "ss");
        if (text != null && !text.equals("")) {
            applyMapHeader(text);
            text = null;
            System.gc();
        } else {
            System.gc();
        }
    }

    /**
     * Same path with the suffix "es", so map 3 reads "/maps/3es" and applies it through
     * applyMapHeader.
     */
    void loadEsScript(int mapId) {
        String text = GameScreen.canvas.readTextResource("/maps/" + mapId + "es");
        if (text != null && !text.equals("")) {
            applyMapHeader(text);
            text = null;
            System.gc();
        } else {
            System.gc();
        }
    }

    /**
     * Handles one phase block and only adds to game, so calling it for several blocks stacks their
     * roles, areas, boxes and sprites.
     */
    void parseBlocks(String block) {
        int sIdx = 0;
        int eIdx = 0;
        String txt = "";
        // Presence anywhere in the block clears canRelive; no block sets it back to true here.
        if (block.indexOf("@unRelive", 0) != -1) {
            game.canRelive = false;
        }
        // Roles are built before role events because parseTaskEvents looks up its target in
        // mapObjects. Areas come before area events for the same reason with areas. Each
        // substring starts one past the '@', so it begins with "roleStart", "areaStart" and so on.
        int start = block.indexOf("@roleStart", 0);
        while (start != -1) {
            // A "@roleStart" with no later "@roleEnd" gives -1 here and makes the substring below
            // throw. The next search starts from this end, so sections are read in file order and
            // none twice.
            int end = block.indexOf("@roleEnd", start);
            parseRole(block.substring(start + 1, end));
            start = block.indexOf("@roleStart", end);
        }
        start = block.indexOf("@roleEventStart", 0);
        while (start != -1) {
            int end = block.indexOf("@roleEventEnd", start);
            // Group 16 tells findEntity to search mapObjects, where id 1 resolves to the player
            // rather than to a role.
            parseTaskEvents(block.substring(start + 1, end), 16);
            start = block.indexOf("@roleEventStart", end);
        }
        sIdx = 0;
        eIdx = 0;
        start = block.indexOf("@areaStart", sIdx);
        while (start != -1) {
            eIdx = block.indexOf("@areaEnd", start);
            parseAreaObject(block.substring(start + 1, eIdx));
            start = block.indexOf("@areaStart", eIdx);
        }
        start = block.indexOf("@areaEventStart", 0);
        while (start != -1) {
            int end = block.indexOf("@areaEventEnd", start);
            // Group 50 makes area events resolve their target in areas.
            parseTaskEvents(block.substring(start + 1, end), 50);
            start = block.indexOf("@areaEventStart", end);
        }
        sIdx = 0;
        eIdx = 0;
        // Boxes and sprites come last; neither depends on the objects built above, and parseBox
        // drops boxes already opened.
        start = block.indexOf("@boxStart", sIdx);
        while (start != -1) {
            eIdx = block.indexOf("@boxEnd", start);
            parseBox(block.substring(start + 1, eIdx));
            start = block.indexOf("@boxStart", eIdx);
        }
        start = block.indexOf("@spriteStart", 0);
        while (start != -1) {
            int end = block.indexOf("@spriteEnd", start);
            parseSprite(block.substring(start + 1, end));
            start = block.indexOf("@spriteStart", end);
        }
    }

    void parseRole(String block) {
        int start = 0;
        int eIdx = 0;
        int idIdx = 0;
        int idVal = 0;
        int x = 0;
        int y = 0;
        int objID = 0;
        String idStr = "";
        start = block.indexOf("@objID", 0);
        if (start != -1) {
            eIdx = block.indexOf("=", start);
            idStr = block.substring(eIdx + 1, block.indexOf("\r\n", eIdx));
            objID = Integer.parseInt(idStr);
        }
        // Without "@id" nothing is built. The match is case-sensitive, so "@objID" is not taken
        // for "@id".
        start = block.indexOf("@id", 0);
        if (start != -1) {
            eIdx = block.indexOf("=", start);
            idStr = block.substring(eIdx + 1, block.indexOf("\r\n", eIdx));
            idVal = Integer.parseInt(idStr);
            start = block.indexOf("@x", 0);
            if (start != -1) {
                eIdx = block.indexOf("=", start);
                idStr = block.substring(eIdx + 1, block.indexOf("\r\n", eIdx));
                x = Integer.parseInt(idStr);
            }
            start = block.indexOf("@y", 0);
            if (start != -1) {
                eIdx = block.indexOf("=", start);
                idStr = block.substring(eIdx + 1, block.indexOf("\r\n", eIdx));
                y = Integer.parseInt(idStr);
            }
            eIdx = 0;
            idIdx = -1;
            String match = "";
            idStr = "";
            // a stored position for this object on the current map replaces the script's one
            for (int i = 0; i < game.savedPositions.size(); i++) {
                match = (String) game.savedPositions.elementAt(i);
                // The key ends with a comma so that object 5 on map 2 matches "&5&2," but not an
                // entry for object 55 or for map 22. The loop stops at the first matching entry
                // and leaves it in match.
                idIdx = match.indexOf("&" + objID + "&" + game.currentMapId + ",");
                if (idIdx != -1) {
                    break;
                }
            }
            // A stored entry gives the position as the text after its first comma and after its
            // second comma. For example "&5&2,10,20" for object 5 on map 2 gives x=10 and y=20.
            if (idIdx != -1) {
                eIdx = match.indexOf(",");
                idIdx = match.indexOf(",", eIdx + 1);
                idStr = match.substring(eIdx + 1, idIdx);
                x = Integer.parseInt(idStr);
                idStr = match.substring(idIdx + 1, match.length());
                y = Integer.parseInt(idStr);
            }
            // Tile coordinates pass through GameScreen.tileX and tileY; the size is unitSize times
            // GameScreen.multiplier, and the two ids come from "@objID" and "@id".
            Fighter member = new Fighter(game, GameScreen.tileX(x), GameScreen.tileY(y), 0, game.unitSize * GameScreen.multiplier, objID, idVal, 1);
            start = block.indexOf("@walk", 0);
            if (start != -1) {
                // The walk settings expect "@speed=<n>|" followed by another "=<m>" ending at
                // CRLF. n becomes moveStep and m becomes wanderPeriod.
                int valueIdx = block.indexOf("@speed", start);
                valueIdx = block.indexOf("=", valueIdx);
                idIdx = block.indexOf("|", valueIdx);
                idStr = block.substring(valueIdx + 1, idIdx);
                member.moveStep = Integer.parseInt(idStr);
                valueIdx = block.indexOf("=", idIdx);
                idStr = block.substring(valueIdx + 1, block.indexOf("\r\n", valueIdx));
                // Only a role with "@walk" gets actionState 1; others keep the value the
                // constructor gave.
                member.actionState = 1;
                member.wanderPeriod = Integer.parseInt(idStr);
            }
            // Directions map as up 0, down 2, left -1, right 1. An unknown word leaves facing as
            // constructed, while a role with no "@dir" faces 0.
            start = block.indexOf("@dir", 0);
            if (start != -1) {
                eIdx = block.indexOf("=", start);
                idStr = block.substring(eIdx + 1, block.indexOf("\r\n", eIdx));
                if (idStr.equals("up")) {
                    member.facing = 0;
                } else if (idStr.equals("down")) {
                    member.facing = 2;
                } else if (idStr.equals("left")) {
                    member.facing = -1;
                } else if (idStr.equals("right")) {
                    member.facing = 1;
                }
            } else {
                member.facing = 0;
            }
            // Either a global deletion or one recorded for this map disables the role; it is still
            // built and added, only with enabled false.
            if (game.isRoleDeleted(member.objId)) {
                member.enabled = false;
            }
            if (game.isRoleDeletedOnMap(member.objId, game.currentMapId)) {
                member.enabled = false;
            }
            // Called after facing and actionState are final, so the walk animation matches them.
            Fighter.updateWalkAnim(member);
            // The new Fighter is added to mapObjects with the flag true. Sprites are added to
            // mapSprites with the flag false.
            game.mapObjects = game.addGroup(game.mapObjects, member, true);
            member = null;
        }
    }

    /**
     * Group 16 searches mapObjects and group 50 searches areas, matching on the field objId. In
     * group 16, id 1 always returns player. Any other group, or no match, returns null.
     */
    ChannelState findEntity(int id, int group) {
        if (group == 16) {
            if (id == 1) {
                return game.player;
            }
            if (game.mapObjects == null || game.mapObjects.length <= 0) {
                return null;
            }
            // The first object with a matching objId wins, so a duplicate id further on is never
            // returned.
            for (int i = 0; i < game.mapObjects.length; i++) {
                ChannelState obj = game.mapObjects[i];
                if (obj.objId == id) {
                    return obj;
                }
            }
        } else if (group == 50) {
            int len = game.areas.size();
            for (int i = 0; i < len; i++) {
                ChannelState obj = (ChannelState) game.areas.elementAt(i);
                if (obj.objId == id) {
                    return obj;
                }
            }
        }
        return null;
    }

    void parseMapConfig(String text) {
        int eIdx = 0;
        int sIdx = 0;
        eIdx = text.indexOf("@maxCount=", sIdx);
        eIdx = text.indexOf("=", eIdx);
        sIdx = text.indexOf("|", eIdx);
        String maxCount = "";
        maxCount = text.substring(eIdx + 1, sIdx);
        game.maxEnemies = Integer.parseInt(maxCount);
        int mIDIdx = text.indexOf("@mID=", 0);
        mIDIdx = text.indexOf("=", mIDIdx);
        eIdx = text.indexOf("|", mIDIdx);
        // The monster list is comma-separated and each entry goes to parseMonsterEntry, so
        // "@mID=4&1#@magic=#@attackID=,9&0#@magic=2#@attackID=5|" adds two Grid entries, the first
        // with no skills and attack id -1.
        String mIDlist = text.substring(mIDIdx + 1, eIdx);
        sIdx = 0;
        eIdx = 0;
        eIdx = mIDlist.indexOf(",", sIdx);
        while (eIdx != -1) {
            Grid monster = parseMonsterEntry(mIDlist.substring(sIdx, eIdx));
            game.encounters.addElement(monster);
            monster = null;
            sIdx = eIdx + 1;
            eIdx = mIDlist.indexOf(",", sIdx);
        }
        // The loop only ends when eIdx is -1, so this branch always runs and adds the last entry,
        // or the only one when the list holds no comma.
        if (eIdx == -1) {
            eIdx = mIDlist.length();
            Grid monster = parseMonsterEntry(mIDlist.substring(sIdx, mIDlist.length()));
            game.encounters.addElement(monster);
            monster = null;
        }
        // Unlike the fields before it, a missing '|' after the levels is allowed and the list runs
        // to the end of the text.
        mIDIdx = text.indexOf("@level", 0);
        mIDIdx = text.indexOf("=", mIDIdx);
        eIdx = text.indexOf("|", mIDIdx);
        if (eIdx == -1) {
            eIdx = text.length();
        }
        String rangeList = text.substring(mIDIdx + 1, eIdx);
        sIdx = 0;
        eIdx = 0;
        eIdx = rangeList.indexOf(",", sIdx);
        // Every level value before the last is written to minEnemyLevel, so only the one before the
        // last remains. The last value goes to maxEnemyLevel. For example "@level=3,7" gives minEnemyLevel
        // 3 and maxEnemyLevel 7. A single value sets only maxEnemyLevel.
        while (eIdx != -1) {
            String min = rangeList.substring(sIdx, eIdx);
            sIdx = eIdx + 1;
            eIdx = rangeList.indexOf(",", sIdx);
            game.minEnemyLevel = Integer.parseInt(min);
        }
        // Always true after the loop; the text after the last comma becomes maxEnemyLevel.
        if (eIdx == -1) {
            String max = rangeList.substring(sIdx, rangeList.length());
            game.maxEnemyLevel = Integer.parseInt(max);
        }
    }

    /**
     * True when the id is present in currentTasks or in finishedTasks.
     */
    boolean hasTask(int id) {
        // currentTasks is checked first; a hit in either list returns at once, and two empty lists
        // give false.
        int len = game.currentTasks.size();
        for (int i = 0; i < len; i++) {
            if (((Skill) game.currentTasks.elementAt(i)).taskId == id) {
                return true;
            }
        }
        len = game.finishedTasks.size();
        for (int i = 0; i < len; i++) {
            if (((Skill) game.finishedTasks.elementAt(i)).taskId == id) {
                return true;
            }
        }
        return false;
    }

    void parseTaskEvents(String block, int type) {
        int start = 0;
        int eIdx = 0;
        String idStr = "";
        start = block.indexOf("@id", 0);
        int objID = 0;
        if (start != -1) {
            eIdx = block.indexOf("=", start);
            idStr = block.substring(eIdx + 1, block.indexOf("\r\n", eIdx));
            objID = Integer.parseInt(idStr);
            // The marker has no '@', so any "noTaskID" text in the section counts. When that task
            // is held in currentTasks or finishedTasks, the section is skipped and no records are
            // attached.
            start = block.indexOf("noTaskID", 0);
            if (start != -1) {
                eIdx = block.indexOf("=", start);
                idStr = block.substring(eIdx + 1, block.indexOf("\r\n", eIdx));
                int noTaskID = Integer.parseInt(idStr);
                if (hasTask(noTaskID)) {
                    return;
                }
            }
            ChannelState target = findEntity(objID, type);
            int sIdx = 0;
            // Each behaviour block runs from "@beS" up to the next "@beE" and is identified by the
            // first "@beid" value after its start.
            start = block.indexOf("@beS", 0);
            String event = "";
            Vector eventBlock = null;
            while (start != -1) {
                int end = block.indexOf("@beE", start);
                event = block.substring(start, end);
                sIdx = start;
                sIdx = block.indexOf("@beid", sIdx);
                eIdx = block.indexOf("=", sIdx);
                idStr = block.substring(eIdx + 1, block.indexOf("\r\n", eIdx));
                objID = Integer.parseInt(idStr);
                // A block whose id is already visited builds nothing, so it adds no record.
                if (!game.isVisited(objID)) {
                    eventBlock = buildEventGroup(event, target, objID);
                }
                start = block.indexOf("@beS", end);
                if (eventBlock != null && eventBlock.size() > 0) {
                    target.addRecord(eventBlock);
                }
                // Resetting here keeps a skipped block from attaching the previous block's group a
                // second time on the next pass.
                eventBlock = null;
            }
            // After every block is attached, the target's records are passed through findUnvisited
            // and the result becomes its items.
            Vector unvisitedRecords = game.findUnvisited(target.records);
            target.setItems(unvisitedRecords);
            unvisitedRecords = null;
        }
    }

    /**
     * Parses one @eid action of a behaviour block into an entry.
     */
    BaseEntry parseEvent(String event, ChannelState target) {
        BaseEntry part = null;
        String eidStr = "";
        // The kind is the text between the first '=' after "@eid" and the next '|'. s holds
        // everything after that '=', kind name included, and stays empty when there is no '|'; for
        // "@eid=SPEAK_EVENT|@mID=2|@str=Hi" the kind is "SPEAK_EVENT" and s is
        // "SPEAK_EVENT|@mID=2|@str=Hi".
        int start = event.indexOf("=", event.indexOf("@eid", 0));
        int end = event.indexOf("|", start);
        String s = "";
        if (end == -1) {
            end = event.length();
        } else {
            s = event.substring(start + 1, event.length());
        }
        eidStr = event.substring(start + 1, end);
        // MOVIE_ON and MOVIE_OFF carry only their kind numbers 1 and 2. A kind that matches no
        // branch returns null, which collectEvents leaves out.
        if (eidStr.equals("MOVIE_ON")) {
            part = new BaseEntry(1);
        } else if (eidStr.equals("MOVIE_OFF")) {
            part = new BaseEntry(2);
        } else if (eidStr.equals("AUTOHINT_EVENT")) {
            String string = "";
            int sIdx = s.indexOf("=", 0);
            string = s.substring(sIdx + 1, s.length());
            part = new MenuItem(5, string, null);
        } else if (eidStr.equals("EFFECT_POET_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@str=", 0));
            int endIdx = s.indexOf("|", startIdx);
            String string = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@path=", endIdx));
            endIdx = s.indexOf("|", startIdx);
            String path = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@speed=", startIdx));
            endIdx = s.length();
            int speed = Integer.parseInt(s.substring(startIdx + 1, endIdx));
            part = new MenuItem(69, string, path, speed);
        } else if (eidStr.equals("ADDFRIEND_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.indexOf("|", startIdx);
            String a = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@count=", endIdx));
            endIdx = s.length();
            String count = s.substring(startIdx + 1, endIdx);
            part = new Entity(100, Integer.parseInt(a), Integer.parseInt(count));
        } else if (eidStr.equals("RIGHTOPEN")) {
            int startIdx = s.indexOf("@rightopen=true", 0);
            boolean right = false;
            if (startIdx != -1) {
                right = true;
            }
            part = new Entity(104, (right ? 1 : 0));
        } else if (eidStr.equals("ADDXIUWEI_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.length();
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(101, Integer.parseInt(a));
        } else if (eidStr.equals("NIAOCG_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.length();
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(102, Integer.parseInt(a));
        } else if (eidStr.equals("SET_MONSTER_ITEM_ARRAY")) {
            int startIdx = s.indexOf("=", s.indexOf("@mID=", 0));
            int endIdx = s.indexOf("|", startIdx);
            String mID = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@item=", startIdx));
            endIdx = s.length();
            String item = s.substring(startIdx + 1, endIdx);
            part = new MenuItem(68, Integer.parseInt(mID), item);
        } else if (eidStr.equals("PLAY_BOMB_CG")) {
            part = new BaseEntry(99);
        } else if (eidStr.equals("PLAY_BOMB_CG_END")) {
            part = new BaseEntry(103);
        } else if (eidStr.equals("CHANGEHEAD_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@mID=", 0));
            int endIdx = s.indexOf("|", startIdx);
            String mID = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@path=", startIdx));
            endIdx = s.length();
            String path = s.substring(startIdx + 1, endIdx);
            part = new MenuItem(67, path, findEntity(Integer.parseInt(mID), 16));
        } else if (eidStr.equals("CHANGEMAPMAN_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@mID=", 0));
            int endIdx = s.indexOf("|", startIdx);
            String mID = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("|@mapManID=", startIdx));
            endIdx = s.length();
            String id = s.substring(startIdx + 1, endIdx);
            part = new Entity(66, Integer.parseInt(id), findEntity(Integer.parseInt(mID), 16));
        } else if (eidStr.equals("BAOZHOGN_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@path=", 0));
            int endIdx = s.length();
            String path = s.substring(startIdx + 1, endIdx);
            part = new MenuItem(65, path, null);
        } else if (eidStr.equals("WEATHER_STOP_EVENT")) {
            part = new BaseEntry(64);
        } else if (eidStr.equals("WEATHER_START_EVENT")) {
            // The weather type must be an int running to the end of s; WEATHER_STOP_EVENT above
            // needs no fields.
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.length();
            int type = Integer.parseInt(s.substring(startIdx + 1, endIdx));
            part = new Entity(63, type);
        } else if (eidStr.equals("FLASH_SCREEN_EVENT")) {
            part = new BaseEntry(10);
        } else if (eidStr.equals("SHINE_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@mID", 0));
            int endIdx = s.length();
            String mID = s.substring(startIdx + 1, endIdx);
            ChannelState man = findEntity(Integer.parseInt(mID), 16);
            part = new Entity(59, 0, man);
        } else if (eidStr.equals("TELEPORT_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@mID", 0));
            int endIdx = s.length();
            String mID = s.substring(startIdx + 1, endIdx);
            ChannelState man = findEntity(Integer.parseInt(mID), 16);
            part = new Entity(94, 0, man);
        } else if (eidStr.equals("THRILL_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@mID", 0));
            int endIdx = s.length();
            String mID = s.substring(startIdx + 1, endIdx);
            ChannelState man = findEntity(Integer.parseInt(mID), 16);
            part = new Entity(95, 0, man);
        } else if (eidStr.equals("SHOWEND_EVENT")) {
            part = new BaseEntry(106);
        } else if (eidStr.equals("SET_MANISCANSEE_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@mID=", 0));
            int endIdx = s.indexOf("|", startIdx);
            String mID = s.substring(startIdx + 1, endIdx);
            ChannelState man = findEntity(Integer.parseInt(mID), 16);
            startIdx = s.indexOf("=", s.indexOf("|@is=", startIdx));
            endIdx = s.length();
            boolean flag = false;
            String is = s.substring(startIdx + 1, endIdx);
            if (is.equals("T")) {
                flag = true;
            } else {
                flag = false;
            }
            part = new Entity(60, (flag ? 1 : 0), man);
        } else if (eidStr.equals("DAOGUANG_EVENT")) {
            part = new BaseEntry(61);
        } else if (eidStr.equals("EFFECT_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.length();
            int style = Integer.parseInt(s.substring(startIdx + 1, endIdx));
            part = new Entity(62, style);
        } else if (eidStr.equals("ISFASTER")) {
            int startIdx = s.indexOf("=", s.indexOf("@str=", 0));
            int endIdx = s.length();
            int faster = Integer.parseInt(s.substring(startIdx + 1, endIdx));
            faster *= 4;
            part = new Entity(96, faster);
        } else if (eidStr.equals("ISNIGHT")) {
            int startIdx = s.indexOf("=", s.indexOf("@ISnight=", 0));
            int endIdx = s.length();
            int isNight = Integer.parseInt(s.substring(startIdx + 1, endIdx));
            part = new Entity(97, isNight);
        } else if (eidStr.equals("SPEAK_EVENT")) {
            String string = "";
            int startIdx = s.indexOf("=", s.indexOf("@mID", 0));
            int endIdx = s.indexOf("|", startIdx);
            String mID = s.substring(startIdx + 1, endIdx);
            ChannelState speaker = target;
            if (!mID.trim().equals("")) {
                speaker = findEntity(Integer.parseInt(mID), 16);
            }
            // The text is searched after the id and runs to the end, so "@str=" must be the last
            // field. "@count=" is optional, defaults to 0 and must end with '|'.
            startIdx = s.indexOf("@str=", endIdx);
            endIdx = s.length();
            string = s.substring(startIdx + "@str=".length(), endIdx);
            startIdx = s.indexOf("@count=", 0);
            int imgID = 0;
            if (startIdx != -1) {
                endIdx = s.indexOf("|", startIdx);
                String countStr = s.substring(startIdx + "@count=".length(), endIdx);
                imgID = Integer.parseInt(countStr);
            }
            part = new MenuItem(0, imgID, string, speaker);
            // These three switches are read by presence alone: "@isTurn=F" clears visible,
            // "@blackScreen" sets pressed and "@isskip=T" sets selected.
            if (s.indexOf("@isTurn=F", 0) != -1) {
                ((MenuItem) part).visible = false;
            }
            if (s.indexOf("@blackScreen", 0) != -1) {
                ((MenuItem) part).pressed = true;
            }
            if (s.indexOf("@isskip=T", 0) != -1) {
                ((MenuItem) part).selected = true;
            }
        } else if (eidStr.equals("NPCMOVE_EVENT")) {
            // x, y, "@mID" and "@isT" must each end with '|', and an empty id keeps target as
            // mover. "@isT" and "@isF" give true only for "T"; "@isF" and the optional "@Md"
            // duration may end the text, and duration stays 0 without "@Md".
            int startIdx = s.indexOf("=", s.indexOf("@x=", 0));
            int endIdx = s.indexOf("|", startIdx);
            String sx = s.substring(startIdx + 1, endIdx);
            int x = Integer.parseInt(sx);
            startIdx = s.indexOf("=", s.indexOf("@y=", 0));
            endIdx = s.indexOf("|", startIdx);
            String sy = s.substring(startIdx + 1, endIdx);
            int y = Integer.parseInt(sy);
            startIdx = s.indexOf("=", s.indexOf("@mID=", 0));
            endIdx = s.indexOf("|", startIdx);
            String mID = s.substring(startIdx + 1, endIdx);
            ChannelState mover = target;
            if (!mID.trim().equals("")) {
                mover = findEntity(Integer.parseInt(mID), 16);
            }
            startIdx = s.indexOf("=", s.indexOf("@isT=", 0));
            endIdx = s.indexOf("|", startIdx);
            String st = s.substring(startIdx + 1, endIdx);
            boolean block = false;
            if (st.equals("T")) {
                block = true;
            } else if (st.equals("F")) {
                block = false;
            }
            startIdx = s.indexOf("=", s.indexOf("@isF=", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String sf = s.substring(startIdx + 1, endIdx);
            boolean follow = false;
            if (sf.equals("T")) {
                follow = true;
            } else if (sf.equals("F")) {
                follow = false;
            }
            int duration = 0;
            startIdx = s.indexOf("@Md=", 0);
            if (startIdx != -1) {
                int lengthIdx = s.indexOf("=", startIdx);
                endIdx = s.indexOf("|", lengthIdx);
                if (endIdx == -1) {
                    endIdx = s.length();
                }
                String durationText = s.substring(lengthIdx + 1, endIdx);
                duration = Integer.parseInt(durationText);
            }
            // Flight is set only by the exact text "@Isfly=true".
            startIdx = s.indexOf("@Isfly=true", 0);
            boolean fly = false;
            if (startIdx != -1) {
                fly = true;
            }
            // The target position goes through tileX and tileY, as role positions do.
            part = new SkillEffect(3, GameScreen.tileX(x), GameScreen.tileY(y), mover, block, follow, duration, fly);
        } else if (eidStr.equals("STARTQUAKE_EVENT")) {
            part = new BaseEntry(8);
        } else if (eidStr.equals("FocusMoveEvent")) {
            // x, y and "@speed" must end with '|', while "@isT" may end the text and gives true
            // only for "T". The position goes through tileX and tileY.
            int startIdx = s.indexOf("=", s.indexOf("@x=", 0));
            int endIdx = s.indexOf("|", startIdx);
            String sx = s.substring(startIdx + 1, endIdx);
            int x = Integer.parseInt(sx);
            startIdx = s.indexOf("=", s.indexOf("@y=", 0));
            endIdx = s.indexOf("|", startIdx);
            String sy = s.substring(startIdx + 1, endIdx);
            int y = Integer.parseInt(sy);
            startIdx = s.indexOf("=", s.indexOf("@speed=", 0));
            endIdx = s.indexOf("|", startIdx);
            String speed = s.substring(startIdx + 1, endIdx);
            int speedValue = Integer.parseInt(speed);
            startIdx = s.indexOf("=", s.indexOf("@isT=", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            boolean block = false;
            String st = s.substring(startIdx + 1, endIdx);
            if (st.equals("T")) {
                block = true;
            } else if (st.equals("F")) {
                block = false;
            }
            part = new BlockItem(6, GameScreen.tileX(x), GameScreen.tileY(y), speedValue, block);
        } else if (eidStr.equals("STOPQUAKE_EVENT")) {
            part = new BaseEntry(9);
        } else if (eidStr.equals("RECOVER_MONSTER_EVENT")) {
            // RECOVER_MONSTER_EVENT, REMOVE_MONSTER_EVENT, RECOVER_ROLL_EVENT, DEL_ROLL_EVENT and
            // DEL_EVENT_EVENT read one "@a" int ended by '|' or the end of s, and differ only in
            // kind number 74, 73, 71, 70 and 11.
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String valText = s.substring(startIdx + 1, endIdx);
            int val = Integer.parseInt(valText);
            part = new Entity(74, val);
        } else if (eidStr.equals("REMOVE_MONSTER_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String valText = s.substring(startIdx + 1, endIdx);
            int val = Integer.parseInt(valText);
            part = new Entity(73, val);
        } else if (eidStr.equals("RECOVER_MAP_ROLE_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String valText = s.substring(startIdx + 1, endIdx);
            int val = Integer.parseInt(valText);
            startIdx = s.indexOf("=", s.indexOf("@mapID=", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String mapID = s.substring(startIdx + 1, endIdx);
            int mapNo = Integer.parseInt(mapID);
            part = new Entity(78, val, mapNo);
        } else if (eidStr.equals("RECOVER_ROLL_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String valText = s.substring(startIdx + 1, endIdx);
            int val = Integer.parseInt(valText);
            part = new Entity(71, val);
        } else if (eidStr.equals("SET_FLY_EVENT")) {
            // "0" gives 0, "1" gives 1 and any other text, an empty one included, gives 2; the
            // value runs to the end of s.
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.length();
            String valText = s.substring(startIdx + 1, endIdx);
            int val = 0;
            if (valText.equals("0")) {
                val = 0;
            } else if (valText.equals("1")) {
                val = 1;
            } else {
                val = 2;
            }
            part = new Entity(72, val);
        } else if (eidStr.equals("DEL_MAP_ROLE_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String valText = s.substring(startIdx + 1, endIdx);
            int val = Integer.parseInt(valText);
            startIdx = s.indexOf("=", s.indexOf("@mapID=", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String mapID = s.substring(startIdx + 1, endIdx);
            int mapNo = Integer.parseInt(mapID);
            part = new Entity(77, val, mapNo);
        } else if (eidStr.equals("DEL_ROLL_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String valText = s.substring(startIdx + 1, endIdx);
            int val = Integer.parseInt(valText);
            part = new Entity(70, val);
        } else if (eidStr.equals("DEL_EVENT_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a=", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String valText = s.substring(startIdx + 1, endIdx);
            int val = Integer.parseInt(valText);
            part = new Entity(11, val);
        } else if (eidStr.equals("MOTION_EVENT")) {
            // An empty "@mID" keeps target as the object and needs its '|'; "@motionID" may end
            // the text and must be an int.
            int startIdx = s.indexOf("=", s.indexOf("@mID", 0));
            int endIdx = s.indexOf("|", startIdx);
            String sIndex = s.substring(startIdx + 1, endIdx);
            ChannelState man = target;
            if (!sIndex.trim().equals("")) {
                man = findEntity(Integer.parseInt(sIndex), 16);
            }
            startIdx = s.indexOf("=", s.indexOf("@motionID", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String mID = s.substring(startIdx + 1, endIdx);
            part = new Entity(13, Integer.parseInt(mID), man);
        } else if (eidStr.equals("SET_SHADOW_SCREEN")) {
            // The text "true" gives 0 and any other value gives 1; the value runs to the end of s.
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.length();
            String valText = s.substring(startIdx + 1, endIdx);
            int val = 1;
            if (valText.equals("true")) {
                val = 0;
            } else {
                val = 1;
            }
            part = new Entity(90, val);
        } else if (eidStr.equals("MAN_TURN_EVENT")) {
            // An empty "@mID" keeps target. Directions map as in parseRole, up 0, down 2, left -1,
            // right 1, and an unknown word also gives -1.
            int startIdx = s.indexOf("=", s.indexOf("@mID", 0));
            int endIdx = s.indexOf("|", startIdx);
            String sIndex = s.substring(startIdx + 1, endIdx);
            ChannelState man = target;
            if (!sIndex.trim().equals("")) {
                man = findEntity(Integer.parseInt(sIndex), 16);
            }
            startIdx = s.indexOf("=", s.indexOf("@dir", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String face = s.substring(startIdx + 1, endIdx);
            int faceInt = -1;
            if (face.equals("up")) {
                faceInt = 0;
            } else if (face.equals("down")) {
                faceInt = 2;
            } else if (face.equals("left")) {
                faceInt = -1;
            } else if (face.equals("right")) {
                faceInt = 1;
            }
            part = new Entity(14, faceInt, man);
        } else if (eidStr.equals("DEL_BACKMAN_EVENT")) {
            // DEL_BACKMAN_EVENT, OPEN_MAPPOINT_EVENT, SHOW_MONSTER_EVENT, DEL_FOLLOW_NPC,
            // ADD_FOLLOW_NPC, ADD_EXP_EVENT and ADD_BACKMAN_EVENT take everything after the '='
            // that follows "@a" as one int, so no field may come after it.
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.length();
            String idxText = s.substring(startIdx + 1, endIdx);
            int idx = Integer.parseInt(idxText);
            part = new Entity(85, idx);
        } else if (eidStr.equals("OPEN_MAPPOINT_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.length();
            String idxText = s.substring(startIdx + 1, endIdx);
            int idx = Integer.parseInt(idxText);
            part = new Entity(92, idx);
        } else if (eidStr.equals("SHOW_MONSTER_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.length();
            String idxText = s.substring(startIdx + 1, endIdx);
            int idx = Integer.parseInt(idxText);
            part = new Entity(93, idx);
        } else if (eidStr.equals("SAVE_GAME_EVENT")) {
            part = new BaseEntry(91);
        } else if (eidStr.equals("DEL_FOLLOW_NPC")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.length();
            String idxText = s.substring(startIdx + 1, endIdx);
            int idx = Integer.parseInt(idxText);
            part = new Entity(88, idx);
        } else if (eidStr.equals("SET_ANI_PLAY")) {
            // ani, actID and x must end with '|' and y runs to the end;
            // "|@ani=a1|@actID=2|@x=3|@y=4" gives (89, "a1", 2, 3, 4), with x and y kept as
            // written rather than passed through tileX and tileY.
            int startIdx = s.indexOf("=", s.indexOf("@ani", 0));
            int endIdx = s.indexOf("|", startIdx);
            String string = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@actID", 0));
            endIdx = s.indexOf("|", startIdx);
            String actID = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@x=", 0));
            endIdx = s.indexOf("|", startIdx);
            String x = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@y=", 0));
            endIdx = s.length();
            String y = s.substring(startIdx + 1, endIdx);
            part = new Entity(89, string, Integer.parseInt(actID), Integer.parseInt(x), Integer.parseInt(y));
        } else if (eidStr.equals("ADD_FOLLOW_NPC")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.length();
            String idxText = s.substring(startIdx + 1, endIdx);
            int idx = Integer.parseInt(idxText);
            part = new Entity(87, idx);
        } else if (eidStr.equals("ADD_EXP_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.length();
            String idxText = s.substring(startIdx + 1, endIdx);
            int idx = Integer.parseInt(idxText);
            part = new Entity(86, idx);
        } else if (eidStr.equals("ADD_BACKMAN_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.length();
            String idxText = s.substring(startIdx + 1, endIdx);
            int idx = Integer.parseInt(idxText);
            part = new Entity(84, idx);
        } else if (eidStr.equals("MAN_WAITING_EVENT")) {
            // An empty "@mID" keeps target and needs its '|'; "@frame" may end the text and must
            // be an int.
            int startIdx = s.indexOf("=", s.indexOf("@mID", 0));
            int endIdx = s.indexOf("|", startIdx);
            String sIndex = s.substring(startIdx + 1, endIdx);
            ChannelState man = target;
            if (!sIndex.trim().equals("")) {
                man = findEntity(Integer.parseInt(sIndex), 16);
            }
            startIdx = s.indexOf("=", s.indexOf("@frame", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String frame = s.substring(startIdx + 1, endIdx);
            part = new Entity(15, Integer.parseInt(frame), man);
        } else if (eidStr.equals("AUTO_HINT_INGAME_EVENT")) {
            // The hint ends at the first '|' or the end of s, so unlike AUTOHINT_EVENT it cannot
            // itself contain '|'.
            int startIdx = s.indexOf("=", s.indexOf("@str", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String string = s.substring(startIdx + 1, endIdx);
            part = new MenuItem(16, string, null);
        } else if (eidStr.equals("GOTO_ITEMSHOP_EVENT")) {
            // The three shop kinds carry only their numbers 28, 27 and 29.
            part = new BaseEntry(28);
        } else if (eidStr.equals("GOTO_EQUIPSHOP_EVENT")) {
            part = new BaseEntry(27);
        } else if (eidStr.equals("GOTO_SCROLLSHOP_EVENT")) {
            part = new BaseEntry(29);
        } else if (eidStr.equals("STAGECHANGE_EVENT")) {
            // Fields stage, dir, x and y; stage and y may end the text while dir and x must end
            // with '|'. An unknown direction gives 1, the same as right, and the position goes
            // through tileX and tileY.
            int startIdx = s.indexOf("=", s.indexOf("@stage", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String stage = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@dir", 0));
            endIdx = s.indexOf("|", startIdx);
            String face = s.substring(startIdx + 1, endIdx);
            int faceInt = 1;
            if (face.equals("up")) {
                faceInt = 0;
            } else if (face.equals("down")) {
                faceInt = 2;
            } else if (face.equals("left")) {
                faceInt = -1;
            } else if (face.equals("right")) {
                faceInt = 1;
            }
            startIdx = s.indexOf("=", s.indexOf("@x", 0));
            endIdx = s.indexOf("|", startIdx);
            String sx = s.substring(startIdx + 1, endIdx);
            int x = Integer.parseInt(sx);
            startIdx = s.indexOf("=", s.indexOf("@y", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String sy = s.substring(startIdx + 1, endIdx);
            int y = Integer.parseInt(sy);
            part = new StatEntry(4, Integer.parseInt(stage), faceInt, GameScreen.tileX(x), GameScreen.tileY(y));
        } else if (eidStr.equals("MAGIC_EVENT")) {
            // MAGIC_EVENT reads "@mID", MAP_EVENT "@pID" and GOTO_EVENT "@a", each one int ended
            // by '|' or the end of s, giving kinds 18, 19 and 37.
            int startIdx = s.indexOf("=", s.indexOf("@mID", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String mID = s.substring(startIdx + 1, endIdx);
            part = new Entity(18, Integer.parseInt(mID));
        } else if (eidStr.equals("MAP_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@pID", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String pID = s.substring(startIdx + 1, endIdx);
            part = new Entity(19, Integer.parseInt(pID));
        } else if (eidStr.equals("GOTO_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String val = s.substring(startIdx + 1, endIdx);
            part = new Entity(37, Integer.parseInt(val));
        } else if (eidStr.equals("GOTO_NORMALFIGHT_EVENT")) {
            part = new BaseEntry(105);
        } else if (eidStr.equals("GOTO_FIGHT_EVENT")) {
            // Any "@needHint" marker, whatever its value, turns the hint off. "@win" and "@lose"
            // may end at '|' or the end of s and must be ints.
            boolean needHint = true;
            int startIdx = s.indexOf("@needHint", 0);
            if (startIdx != -1) {
                needHint = false;
            }
            startIdx = s.indexOf("=", s.indexOf("@win", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String winPath = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@lose", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String losePath = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("@mID", 0);
            // One member is built per "@mID"; "@mID=7|@level=5|@magic=1&2|@attackID=9" makes
            // createMember get (7, 5, {1, 2}, 9). "@magic" and "@attackID" are found by their full
            // "|@...=" text after the level, so they must follow it in that order.
            Vector members = new Vector();
            boolean allDown = true;
            while (startIdx != -1) {
                startIdx = s.indexOf("=", startIdx);
                endIdx = s.indexOf("|", startIdx);
                if (endIdx == -1) {
                    endIdx = s.length();
                }
                String mID = s.substring(startIdx + 1, endIdx);
                startIdx = s.indexOf("=", s.indexOf("@level", endIdx));
                endIdx = s.indexOf("|", startIdx);
                if (endIdx == -1) {
                    endIdx = s.length();
                }
                String level = s.substring(startIdx + 1, endIdx);
                // The teach check scans all of s, so one "@teach=true" anywhere turns allDown off
                // for the whole battle.
                if (s.indexOf("@teach=true") != -1) {
                    allDown = false;
                }
                startIdx = s.indexOf("=", s.indexOf("|@magic=", endIdx));
                endIdx = s.indexOf("|", startIdx);
                if (endIdx == -1) {
                    endIdx = s.length();
                }
                String magic = s.substring(startIdx + 1, endIdx);
                startIdx = s.indexOf("=", s.indexOf("|@attackID=", endIdx));
                endIdx = s.indexOf("|", startIdx);
                if (endIdx == -1) {
                    endIdx = s.length();
                }
                int[] skillIds = null;
                if (magic != null && !magic.equals("")) {
                    int nIndex = 0;
                    int count = 0;
                    Vector skills = new Vector();
                    nIndex = 0;
                    count = 0;
                    // The magic list is '&'-separated, so "12&40" gives {12, 40}. An empty list
                    // leaves skillIds null, and an empty attack id gives -1.
                    nIndex = magic.indexOf("&", nIndex);
                    while (nIndex != -1) {
                        String skillID = magic.substring(count, nIndex);
                        skills.addElement(skillID);
                        nIndex++;
                        count = nIndex;
                        nIndex = magic.indexOf("&", nIndex);
                    }
                    String skillID = magic.substring(count, magic.length());
                    skills.addElement(skillID);
                    skillIds = new int[skills.size()];
                    for (int i = 0; i < skillIds.length; i++) {
                        skillIds[i] = Integer.parseInt((String) skills.elementAt(i));
                    }
                }
                String string = s.substring(startIdx + 1, endIdx);
                int attackId = -1;
                if (string != null && !string.equals("")) {
                    attackId = Integer.parseInt(string);
                }
                int mAttack = Integer.parseInt(level);
                BattleUnit m = game.createMember(Integer.parseInt(mID), mAttack, skillIds, attackId);
                members.addElement(m);
                // The next member search starts after this member's attack id, so members are read
                // and added in order.
                startIdx = s.indexOf("@mID", endIdx);
            }
            part = new Entity(38, members, Integer.parseInt(winPath), Integer.parseInt(losePath), needHint, allDown);
        } else if (eidStr.equals("IS_HAVE_ENOUGH_SW")) {
            // Conditional kinds share the layout "@a", "@yes", "@no", each ended by '|' or the end
            // of s; "|@a=10|@yes=3|@no=4" gives (53, 10, 3, 4). The same shape follows under kinds
            // 46, 47, 75, 57, 54 and 42.
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@yes", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String yes = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@no", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String no = s.substring(startIdx + 1, endIdx);
            part = new Entity(53, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eidStr.equals("IS_HAVE_LEVEL_MONSTER")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@yes", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String yes = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@no", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String no = s.substring(startIdx + 1, endIdx);
            part = new Entity(46, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eidStr.equals("IS_HAVE_ENOUGH_MONEY")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@yes", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String yes = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@no", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String no = s.substring(startIdx + 1, endIdx);
            part = new Entity(47, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eidStr.equals("SEND_SMS_EVENT")) {
            // There is no "@a" here and the first number is always 0. "@price" must be an int and
            // "@hints" is kept as text; each field may end the text.
            int startIdx = s.indexOf("=", s.indexOf("@yes", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String yes = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@no", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String no = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("@price=", 0);
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String price = s.substring(s.indexOf("=", startIdx) + 1, endIdx);
            int priceValue = Integer.parseInt(price);
            startIdx = s.indexOf("@hints=", 0);
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String hints = s.substring(s.indexOf("=", startIdx) + 1, endIdx);
            part = new Entity(35, 0, Integer.parseInt(yes), Integer.parseInt(no), priceValue, hints);
        } else if (eidStr.equals("IS_ALLLEVEL_FINE")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@yes", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String yes = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@no", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String no = s.substring(startIdx + 1, endIdx);
            part = new Entity(75, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eidStr.equals("ADD_SW_EVENT")) {
            int startIdx = 0;
            startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String amount = s.substring(startIdx + 1, endIdx);
            part = new Entity(82, Integer.parseInt(amount));
        } else if (eidStr.equals("IS_HAVE_ENOUGH_MONSTER_COUNT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@yes", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String yes = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@no", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String no = s.substring(startIdx + 1, endIdx);
            part = new Entity(57, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eidStr.equals("DEL_DIF_ITEM")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            int curIdx = 0;
            int tmpIdx = 0;
            Vector pairs = new Vector();
            curIdx = 0;
            tmpIdx = a.indexOf(",", curIdx);
            // "@a" lists items as "id&count" separated by commas. For example "3&2,7&1" gives itemIds
            // {3,7} and counts {2,1}. Every entry needs an '&', and the last entry is read after the
            // loop.
            while (tmpIdx != -1) {
                String entry = a.substring(curIdx, tmpIdx);
                int ampIdx = entry.indexOf("&", 0);
                String idText = entry.substring(0, ampIdx);
                int id = Integer.parseInt(idText);
                String countText = entry.substring(ampIdx + 1, entry.length());
                int n = Integer.parseInt(countText);
                pairs.addElement(new int[]{id, n});
                curIdx = tmpIdx + 1;
                tmpIdx = a.indexOf(",", curIdx);
            }
            String entry = a.substring(curIdx, a.length());
            int ampIdx = entry.indexOf("&", 0);
            String idText = entry.substring(0, ampIdx);
            int id = Integer.parseInt(idText);
            String countText = entry.substring(ampIdx + 1, entry.length());
            int n = Integer.parseInt(countText);
            pairs.addElement(new int[]{id, n});
            // The pairs are gathered first and then split into two parallel arrays of equal
            // length, with 0 and 0 passed where IS_HAVE_DIF_ITEM passes its yes and no values.
            int len = pairs.size();
            int[] itemIds = new int[len];
            int[] counts = new int[len];
            for (int i = 0; i < len; i++) {
                int[] pair = (int[]) pairs.elementAt(i);
                itemIds[i] = pair[0];
                counts[i] = pair[1];
                pair = null;
            }
            pairs = null;
            part = new Entity(80, itemIds, counts, 0, 0);
        } else if (eidStr.equals("IS_HAVE_DIF_ITEM")) {
            // Reads the same "id&count" list as DEL_DIF_ITEM, ended by '|' or the end of s, plus
            // "@yes" and "@no" ints.
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@yes", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String yes = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@no", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String no = s.substring(startIdx + 1, endIdx);
            int curIdx = 0;
            int tmpIdx = 0;
            Vector pairs = new Vector();
            curIdx = 0;
            tmpIdx = a.indexOf(",", curIdx);
            while (tmpIdx != -1) {
                String entry = a.substring(curIdx, tmpIdx);
                int ampIdx = entry.indexOf("&", 0);
                String idText = entry.substring(0, ampIdx);
                int id = Integer.parseInt(idText);
                String countText = entry.substring(ampIdx + 1, entry.length());
                int n = Integer.parseInt(countText);
                pairs.addElement(new int[]{id, n});
                curIdx = tmpIdx + 1;
                tmpIdx = a.indexOf(",", curIdx);
            }
            String entry = a.substring(curIdx, a.length());
            int ampIdx = entry.indexOf("&", 0);
            String idText = entry.substring(0, ampIdx);
            int id = Integer.parseInt(idText);
            String countText = entry.substring(ampIdx + 1, entry.length());
            int n = Integer.parseInt(countText);
            pairs.addElement(new int[]{id, n});
            int len = pairs.size();
            int[] itemIds = new int[len];
            int[] counts = new int[len];
            for (int i = 0; i < len; i++) {
                int[] pair = (int[]) pairs.elementAt(i);
                itemIds[i] = pair[0];
                counts[i] = pair[1];
                pair = null;
            }
            pairs = null;
            part = new Entity(79, itemIds, counts, Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eidStr.equals("IS_HAVE_COUNT_ITEM")) {
            // "@count" must be followed by '|', unlike the other fields here, and becomes the
            // second number after the "@a" value.
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@count", 0));
            endIdx = s.indexOf("|", startIdx);
            String n = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@yes", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String yes = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@no", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String no = s.substring(startIdx + 1, endIdx);
            part = new Entity(76, Integer.parseInt(a), Integer.parseInt(n), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eidStr.equals("IS_HAVE_ITEM")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@yes", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String yes = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@no", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String no = s.substring(startIdx + 1, endIdx);
            part = new Entity(54, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eidStr.equals("IS_HAVE_MONSTER")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@yes", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String yes = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@no", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String no = s.substring(startIdx + 1, endIdx);
            part = new Entity(42, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eidStr.equals("LOSE_ITEM")) {
            // From here the single-number kinds read "@a" up to '|' or the end of s and differ
            // only in kind number, so extra fields after the value are allowed.
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(55, Integer.parseInt(a));
        } else if (eidStr.equals("LOSE_MONSTER")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(43, Integer.parseInt(a));
        } else if (eidStr.equals("REINIT_SENCE_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(41, Integer.parseInt(a));
        } else if (eidStr.equals("END_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(98, Integer.parseInt(a));
        } else if (eidStr.equals("ALL_ALIVE_EVENT")) {
            part = new BaseEntry(40);
        } else if (eidStr.equals("FINISH_TASK_EVENT")) {
            int idx = 0;
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(44, Integer.parseInt(a));
        } else if (eidStr.equals("LOSE_MONEY")) {
            int idx = 0;
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(48, Integer.parseInt(a));
        } else if (eidStr.equals("DEL_ALL_MONSTER_EVENT")) {
            part = new BaseEntry(49);
        } else if (eidStr.equals("GAME_START")) {
            part = new BaseEntry(51);
        } else if (eidStr.equals("DEL_TASK_EVENT")) {
            int idx = 0;
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(45, Integer.parseInt(a));
        } else if (eidStr.equals("GOTO_STATE_EVENT")) {
            int idx = 0;
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(39, Integer.parseInt(a));
        } else if (eidStr.equals("GET_MONEY_EVENT")) {
            int idx = 0;
            // Reads "@money" rather than "@a"; the amount must be an int.
            int startIdx = s.indexOf("=", s.indexOf("@money", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(31, Integer.parseInt(a));
        } else if (eidStr.equals("GET_MONSTER_EVENT")) {
            // "@level" and "@mID" are searched from the start of s, while "@magic" and "@attackID"
            // are found after the id. An empty magic list leaves skillIds null and an empty attack
            // id gives -1, as for fight members.
            int startIdx = s.indexOf("=", s.indexOf("@level", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String mLv = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@mID", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String mID = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("|@magic=", endIdx));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String magic = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("|@attackID=", endIdx));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            int[] skillIds = null;
            if (magic != null && !magic.equals("")) {
                int nIndex = 0;
                int count = 0;
                Vector skills = new Vector();
                nIndex = 0;
                count = 0;
                nIndex = magic.indexOf("&", nIndex);
                while (nIndex != -1) {
                    String skillID = magic.substring(count, nIndex);
                    skills.addElement(skillID);
                    nIndex++;
                    count = nIndex;
                    nIndex = magic.indexOf("&", nIndex);
                }
                String skillID = magic.substring(count, magic.length());
                skills.addElement(skillID);
                skillIds = new int[skills.size()];
                for (int i = 0; i < skillIds.length; i++) {
                    skillIds[i] = Integer.parseInt((String) skills.elementAt(i));
                }
            }
            String string = s.substring(startIdx + 1, endIdx);
            int attackId = -1;
            if (string != null && !string.equals("")) {
                attackId = Integer.parseInt(string);
            }
            BattleUnit fual = game.createMember(Integer.parseInt(mID), Integer.parseInt(mLv), skillIds, attackId);
            part = new Entity(36, fual);
        } else if (eidStr.equals("GET_ITEM_EVENT")) {
            String itemID = "";
            // With "@type", the item id comes from Weapon.pickRandomItem using the type, the
            // "@level=" value and the shared GameScreen.random; without it "@itemID" names the
            // item. Either way the id is turned into text and parsed back to an int.
            int startIdx = s.indexOf("@type", 0);
            int endIdx = 0;
            if (startIdx != -1) {
                startIdx = s.indexOf("=", startIdx);
                endIdx = s.indexOf("|", startIdx);
                if (endIdx == -1) {
                    endIdx = s.length();
                }
                int type = Integer.parseInt(s.substring(startIdx + 1, endIdx));
                startIdx = s.indexOf("=", s.indexOf("@level=", 0));
                endIdx = s.indexOf("|", startIdx);
                if (endIdx == -1) {
                    endIdx = s.length();
                }
                int level = Integer.parseInt(s.substring(startIdx + 1, endIdx));
                itemID = itemID + Weapon.pickRandomItem(type, level, GameScreen.random, game);
            } else {
                startIdx = s.indexOf("=", s.indexOf("@itemID", 0));
                endIdx = s.indexOf("|", startIdx);
                if (endIdx == -1) {
                    endIdx = s.length();
                }
                itemID = s.substring(startIdx + 1, endIdx);
            }
            part = new Entity(20, Integer.parseInt(itemID));
        } else if (eidStr.equals("BLACKSCREEN_EVENT")) {
            String string = "";
            // Like AUTOHINT_EVENT, the text after the first '=' in s runs to the end and becomes
            // the entry text.
            int idx = s.indexOf("=", 0);
            string = s.substring(idx + 1, s.length());
            part = new MenuItem(56, string, null);
        } else if (eidStr.equals("GET_TASK_EVENT")) {
            // Only the exact text "@isshowtip=false" hides the tip; otherwise showTip stays true.
            int startIdx = s.indexOf("@isshowtip=false");
            boolean showTip = true;
            if (startIdx != -1) {
                showTip = false;
            }
            startIdx = s.indexOf("=", s.indexOf("@taskID", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String taskID = s.substring(startIdx + 1, endIdx);
            part = new Entity(21, Integer.parseInt(taskID), showTip);
        } else if (eidStr.equals("SET_MAN_POS_EVENT")) {
            // The man is looked up in group 16. "@x" and "@y" must end with '|', "@dir" may end
            // the text and an unknown direction gives -1; the position goes through tileX and
            // tileY.
            int startIdx = s.indexOf("=", s.indexOf("@mID", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String mID = s.substring(startIdx + 1, endIdx);
            ChannelState man = findEntity(Integer.parseInt(mID), 16);
            startIdx = s.indexOf("=", s.indexOf("@x", 0));
            endIdx = s.indexOf("|", startIdx);
            String x = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@y", 0));
            endIdx = s.indexOf("|", startIdx);
            String y = s.substring(startIdx + 1, endIdx);
            startIdx = s.indexOf("=", s.indexOf("@dir", 0));
            endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String face = s.substring(startIdx + 1, endIdx);
            int iface = -1;
            if (face.equals("up")) {
                iface = 0;
            } else if (face.equals("down")) {
                iface = 2;
            } else if (face.equals("left")) {
                iface = -1;
            } else if (face.equals("right")) {
                iface = 1;
            }
            part = new Entity(22, iface, GameScreen.tileX(Integer.parseInt(x)), GameScreen.tileY(Integer.parseInt(y)), man);
        } else if (eidStr.equals("MAP_GOTO_EVENT")) {
            part = new BaseEntry(24);
        } else if (eidStr.equals("LOST_ITEM_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@itemID", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String itemID = s.substring(startIdx + 1, endIdx);
            part = new Entity(25, Integer.parseInt(itemID));
        } else if (eidStr.equals("LOST_ITEM_ALL_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@itemID", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String itemID = s.substring(startIdx + 1, endIdx);
            part = new Entity(30, Integer.parseInt(itemID));
        } else if (eidStr.equals("ALL_FINISH_TASK_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@a", 0));
            int endIdx = s.indexOf("|", startIdx);
            if (endIdx == -1) {
                endIdx = s.length();
            }
            String a = s.substring(startIdx + 1, endIdx);
            part = new Entity(26, Integer.parseInt(a));
        } else if (eidStr.equals("LIFE_COME_EVENT")) {
            part = new BaseEntry(32);
        } else if (eidStr.equals("GAME_WIN_EVENT")) {
            part = new BaseEntry(33);
        } else if (eidStr.equals("REGAME_INIT_DATA")) {
            part = new BaseEntry(58);
        } else if (eidStr.equals("GAME_OVER_EVENT")) {
            part = new BaseEntry(34);
        } else if (eidStr.equals("SEL_EVENT")) {
            int startIdx = s.indexOf("=", s.indexOf("@mid", 0));
            // Values in this kind end at "|@", so a value may itself hold a '|'. The chosen group
            // follows "@t": 0 means map objects (16), anything else means areas (50).
            int endIdx = s.indexOf("|@", startIdx);
            String sMID = s.substring(startIdx + 1, endIdx);
            int mID = Integer.parseInt(sMID);

            // "@endno" is optional and defaults to 0; when present it must be followed by "|@".
            startIdx = s.indexOf("@endno", 0);
            int showIdx = 0;
            if (startIdx != -1) {
                startIdx = s.indexOf("=", startIdx);
                endIdx = s.indexOf("|@", startIdx);
                String show = s.substring(startIdx + 1, endIdx);
                showIdx = Integer.parseInt(show);
            }

            startIdx = s.indexOf("@t", 0);
            int type = 0;
            if (startIdx != -1) {
                startIdx = s.indexOf("=", startIdx);
                endIdx = s.indexOf("|@", startIdx);
                String t = s.substring(startIdx + 1, endIdx);
                type = Integer.parseInt(t);
            }
            ChannelState man = null;
            if (type == 0) {
                man = findEntity(mID, 16);
            } else {
                man = findEntity(mID, 50);
            }
            // The hint, unlike the other fields of this kind, ends at the first '|'.
            startIdx = s.indexOf("=", s.indexOf("@hint", 0));
            endIdx = s.indexOf("|", startIdx);
            String hint = s.substring(startIdx + 1, endIdx);

            // Every "@sel" adds one option and every "@ans" one int, in order;
            // "...|@sel=Yes|@sel=No|@ans=3|@ans=5" gives options {"Yes", "No"} and answers {3, 5}.
            // The last value may run to the end of s.
            startIdx = s.indexOf("@sel", 0);
            Vector temp = new Vector();
            while (startIdx != -1) {
                startIdx = s.indexOf("=", startIdx);
                endIdx = s.indexOf("|@", startIdx);
                if (endIdx == -1) {
                    endIdx = s.length();
                }
                String item = s.substring(startIdx + 1, endIdx);
                temp.addElement(item);
                // Searching on from the '=' just passed moves to the next marker, so each option
                // is read once.
                startIdx = s.indexOf("@sel", startIdx);
            }
            String[] selList = new String[temp.size()];
            temp.copyInto(selList);

            startIdx = s.indexOf("@ans", 0);
            temp = new Vector();
            while (startIdx != -1) {
                startIdx = s.indexOf("=", startIdx);
                endIdx = s.indexOf("|@", startIdx);
                if (endIdx == -1) {
                    endIdx = s.length();
                }
                String item = s.substring(startIdx + 1, endIdx);
                temp.addElement(item);
                startIdx = s.indexOf("@ans", startIdx);
            }
            int[] ansList = new int[temp.size()];

            int len = temp.size();
            int i;
            for (i = 0; i < len; i++) {
                ansList[i] = Integer.parseInt((String) temp.elementAt(i));
            }
            temp = null;

            part = new NamedEntry(12, hint, selList, man, ansList, showIdx);
        }
        return part;
    }

    /**
     * Wraps entries in one new Vector and appends that Vector to bag as a single element. When
     * first is null the rest array supplies the entries in order; when first is set and rest is
     * null, first is the only entry.
     */
    void addEventGroup(BaseEntry first, BaseEntry[] rest, Vector bag) {
        Vector temp = new Vector();
        if (first == null || rest != null) {
            for (int i = 0; i < rest.length; i++) {
                BaseEntry part = rest[i];
                temp.addElement(part);
            }
        } else {
            temp.addElement(first);
        }
        bag.addElement(temp);
        temp = null;
    }

    void collectEvents(String block, Vector bag, ChannelState target) {
        int index = 0;
        int preIndex = 0;
        preIndex = block.indexOf("@eid", 0);
        Vector temp = new Vector();
        while (preIndex != -1) {
            // Searching from preIndex + 1 skips the marker just found, so each piece ends where
            // the next begins and the last piece runs to the end of the line.
            index = block.indexOf("@eid", preIndex + 1);
            BaseEntry part = null;
            if (index != -1) {
                part = parseEvent(block.substring(preIndex, index), target);
            } else {
                part = parseEvent(block.substring(preIndex, block.length()), target);
            }
            if (part != null) {
                temp.addElement(part);
            }
            preIndex = index;
            if (preIndex == -1) {
                break;
            }
            preIndex = block.indexOf("@eid", preIndex);
        }
        int len = temp.size();
        boolean needHold = false;
        int i;
        for (i = 0; i < len; i++) {
            BaseEntry part = (BaseEntry) temp.elementAt(i);
            // One effect group is added when any entry has id 4, 24, 28, 38, 69 or 90; a line with
            // several such entries still gets only one.
            if (part.id == 4 || part.id == 24 || part.id == 28 || part.id == 38 || part.id == 69 || part.id == 90) {
                needHold = true;
            }
        }
        // these actions are preceded by an effect entry with a random style
        if (needHold) {
            Vector aids = new Vector();
            aids.addElement(new Entity(62, Util.randomInt(GameScreen.random, 4)));
            // Added before the line's own group, so it sits ahead of it in bag.
            addEventGroup((BaseEntry) aids.elementAt(0), null, bag);
            aids = null;
        }
        // A line whose pieces all parsed to null adds nothing; one entry is wrapped alone and
        // several go in as an array in line order.
        if (len == 1) {
            BaseEntry part = (BaseEntry) temp.elementAt(0);
            addEventGroup(part, null, bag);
        } else if (len > 1) {
            BaseEntry[] steps = new BaseEntry[len];
            temp.copyInto(steps);
            addEventGroup(null, steps, bag);
            steps = null;
        }
        temp = null;
    }

    Vector buildEventGroup(String ev, ChannelState target, int id) {
        int index = 0;
        Vector result = null;
        index = ev.indexOf("@auto", 0);
        int startIndex = ev.indexOf("@eid", 0);
        result = new Vector();
        int div = 0;
        String value = "";
        result.addElement("" + id);
        if (index != -1) {
            result.addElement("1");
        } else {
            result.addElement("0");
        }
        index = ev.indexOf("@atattack", 0);
        if (index != -1) {
            result.addElement("1");
        } else {
            result.addElement("0");
        }
        index = ev.indexOf("@imgHint=", 0);
        if (index != -1) {
            div = ev.indexOf("\r\n", index);
            // The hint is kept as text up to CRLF and is not parsed as a number.
            value = ev.substring(ev.indexOf("=", index) + 1, div);
            result.addElement(value);
        } else {
            result.addElement("0");
        }
        // Each line starting at an "@eid" is passed whole up to its CRLF, and the next search
        // begins at that CRLF, so every line is handled once; a line with no CRLF makes substring
        // throw.
        while (startIndex != -1) {
            div = ev.indexOf("\r\n", startIndex);
            value = ev.substring(startIndex, div);
            collectEvents(value, result, target);
            startIndex = ev.indexOf("@eid", div);
        }
        return result;
    }

    Grid parseMonsterEntry(String block) {
        int bIndex = 0;
        int eIndex = 0;
        eIndex = block.indexOf("&", bIndex);
        String sLv = "";
        Grid result = new Grid();
        // The first '&' ends the monster id, which is why the skill list, itself '&'-separated,
        // has to come after the first '#'.
        sLv = block.substring(bIndex, eIndex);
        int monsterId = Integer.parseInt(sLv);
        eIndex++;
        bIndex = eIndex;
        eIndex = block.indexOf("#", bIndex);
        sLv = block.substring(bIndex, eIndex);
        int teach = Integer.parseInt(sLv);
        int skillIDs = block.indexOf("=", block.indexOf("@magic=", bIndex));
        eIndex = block.indexOf("#", skillIDs);
        sLv = block.substring(skillIDs + 1, eIndex);
        int[] skillIds = null;
        if (sLv != null && !sLv.equals("")) {
            int ampIdx = 0;
            bIndex = 0;
            Vector ids = new Vector();
            ampIdx = 0;
            bIndex = 0;
            ampIdx = sLv.indexOf("&", bIndex);
            while (ampIdx != -1) {
                String sid = sLv.substring(bIndex, ampIdx);
                ids.addElement(sid);
                ampIdx++;
                bIndex = ampIdx;
                ampIdx = sLv.indexOf("&", bIndex);
            }
            String sid = sLv.substring(bIndex, sLv.length());
            ids.addElement(sid);

            skillIds = new int[ids.size()];
            for (int i = 0; i < skillIds.length; i++) {
                skillIds[i] = Integer.parseInt((String) ids.elementAt(i));
            }
        }
        // The attack id is whatever follows the first '=' after the skill list's closing '#', up
        // to the end of the entry.
        String sAttckID = block.substring(block.indexOf("=", eIndex + 1) + 1, block.length());
        int attackID = -1;
        if (sAttckID != null && !sAttckID.equals("")) {
            attackID = Integer.parseInt(sAttckID);
        }
        result.monsterId = monsterId;
        result.skillIds = skillIds;
        result.attackId = attackID;
        // The second number of the entry goes into width.
        result.width = teach;
        return result;
    }

    void parseAreaObject(String block) {
        int preIndex = 0;
        int index = 0;
        preIndex = block.indexOf("@objID", 0);
        index = 0;
        int id = 0;
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        int objID = 0;
        String obj = "";
        if (preIndex != -1) {
            index = block.indexOf("=", preIndex);
            obj = block.substring(index + 1, block.indexOf("\r\n", index));
            objID = Integer.parseInt(obj);
        }
        preIndex = block.indexOf("@id", 0);
        if (preIndex != -1) {
            index = block.indexOf("=", preIndex);
            obj = block.substring(index + 1, block.indexOf("\r\n", index));
            id = Integer.parseInt(obj);
            preIndex = block.indexOf("noTaskID", 0);
            if (preIndex != -1) {
                index = block.indexOf("=", preIndex);
                obj = block.substring(index + 1, block.indexOf("\r\n", index));
                int nid = Integer.parseInt(obj);
                if (hasTask(nid)) {
                    return;
                }
            }
            preIndex = block.indexOf("@x", 0);
            if (preIndex != -1) {
                index = block.indexOf("=", preIndex);
                obj = block.substring(index + 1, block.indexOf("\r\n", index));
                x = Integer.parseInt(obj);
            }
            preIndex = block.indexOf("@y", 0);
            if (preIndex != -1) {
                index = block.indexOf("=", preIndex);
                obj = block.substring(index + 1, block.indexOf("\r\n", index));
                y = Integer.parseInt(obj);
            }
            preIndex = block.indexOf("@width", 0);
            if (preIndex != -1) {
                index = block.indexOf("=", preIndex);
                obj = block.substring(index + 1, block.indexOf("\r\n", index));
                width = Integer.parseInt(obj);
            }
            preIndex = block.indexOf("@height", 0);
            if (preIndex != -1) {
                index = block.indexOf("=", preIndex);
                obj = block.substring(index + 1, block.indexOf("\r\n", index));
                height = Integer.parseInt(obj);
            }
            // The direction becomes text: up "0", down "2", left "-1", right "1". An unknown word
            // is kept as written and a missing "@dir" gives an empty string.
            preIndex = block.indexOf("@dir", 0);
            String string = "";
            if (preIndex != -1) {
                index = block.indexOf("=", preIndex);
                string = block.substring(index + 1, block.indexOf("\r\n", index));
                if (string.equals("up")) {
                    string = "0";
                } else if (string.equals("down")) {
                    string = "2";
                } else if (string.equals("left")) {
                    string = "-1";
                } else if (string.equals("right")) {
                    string = "1";
                }
            }
            // Width and height are counted in tiles and scaled by TileMap.tileWidth and
            // tileHeight, so a width of 3 becomes 3 * tileWidth; the position goes through tileX
            // and tileY and 50 is passed as the group.
            Trigger t = new Trigger(game, GameScreen.tileX(x), GameScreen.tileY(y), width * TileMap.tileWidth, height * TileMap.tileHeight, objID, id, 50, string);
            game.areas.addElement(t);
            t = null;
        }
    }

    void parseSprite(String block) {
        int preIndex = 0;
        int index = 0;
        preIndex = block.indexOf("@objID", 0);
        index = 0;
        int id = 0;
        int x = 0;
        int y = 0;
        int objID = 0;
        String obj = "";
        if (preIndex != -1) {
            index = block.indexOf("=", preIndex);
            obj = block.substring(index + 1, block.indexOf("\r\n", index));
            objID = Integer.parseInt(obj);
        }
        preIndex = block.indexOf("@id", 0);
        if (preIndex != -1) {
            index = block.indexOf("=", preIndex);
            obj = block.substring(index + 1, block.indexOf("\r\n", index));
            id = Integer.parseInt(obj);
            preIndex = block.indexOf("@x", 0);
            if (preIndex != -1) {
                index = block.indexOf("=", preIndex);
                obj = block.substring(index + 1, block.indexOf("\r\n", index));
                x = Integer.parseInt(obj);
            }
            preIndex = block.indexOf("@y", 0);
            if (preIndex != -1) {
                index = block.indexOf("=", preIndex);
                obj = block.substring(index + 1, block.indexOf("\r\n", index));
                y = Integer.parseInt(obj);
            }
            Fighter man = new Fighter(game, GameScreen.tileX(x), GameScreen.tileY(y), 0, game.unitSize * GameScreen.multiplier, objID, id, 1);
            man.facing = 0;
            game.mapSprites = game.addGroup(game.mapSprites, man, false);
            man = null;
        }
    }

    /**
     * A box counts as opened when openedBoxes contains "*<id>&", for example "*4&".
     */
    boolean isBoxOpened(int id) {
        // The '*' before and '&' after the id keep box 4 from matching a record such as "*14&".
        int index = game.openedBoxes.indexOf("*" + id + "&");
        if (index == -1) {
            return false;
        }
        return true;
    }

    void parseBox(String block) {
        int preIndex = 0;
        int id = 0;
        preIndex = block.indexOf("@boxID", 0);
        preIndex = block.indexOf("=", preIndex);
        int index = block.indexOf("\r\n", preIndex);
        String obj = "";
        obj = block.substring(preIndex + 1, index);
        id = Integer.parseInt(obj);

        if (isBoxOpened(id)) {
            return;
        }
        int x = 0;
        int y = 0;
        int type = 0;
        int item = 0;

        preIndex = block.indexOf("=", block.indexOf("@item", 0));
        index = block.indexOf("\r\n", preIndex);
        obj = block.substring(preIndex + 1, index);
        item = Integer.parseInt(obj);

        preIndex = block.indexOf("=", block.indexOf("@type", 0));
        index = block.indexOf("\r\n", preIndex);
        obj = block.substring(preIndex + 1, index);
        type = Integer.parseInt(obj);

        preIndex = block.indexOf("=", block.indexOf("@x", 0));
        index = block.indexOf("\r\n", preIndex);
        obj = block.substring(preIndex + 1, index);
        x = Integer.parseInt(obj);

        preIndex = block.indexOf("=", block.indexOf("@y", 0));
        index = block.indexOf("\r\n", preIndex);
        obj = block.substring(preIndex + 1, index);
        y = Integer.parseInt(obj);

        // With "@level" the box gets a random item from Weapon.pickRandomItem, using "@itype" and
        // that level, in place of the "@item" value.
        preIndex = block.indexOf("@level", 0);
        if (preIndex != -1) {
            index = block.indexOf("=", preIndex);
            obj = block.substring(index + 1, block.indexOf("\r\n", index));
            int level = Integer.parseInt(obj);
            preIndex = block.indexOf("=", block.indexOf("@itype", 0));
            index = block.indexOf("\r\n", preIndex);
            obj = block.substring(preIndex + 1, index);
            int itype = Integer.parseInt(obj);
            item = Weapon.pickRandomItem(itype, level, GameScreen.random, game);
        }
        // The level handed on is always -1 here; the level read above only chooses the item.
        ItemBox b = createItemBox(item, id, GameScreen.tileX(x), GameScreen.tileY(y), -1, type);
        game.itemBoxes.addElement(b);
        b = null;
    }

    /**
     * A negative item id leaves the contents null, so the box holds no Weapon; otherwise
     * game.createObject makes it.
     */
    ItemBox createItemBox(int item, int boxID, int x, int y, int level, int type) {
        Weapon inst = null;
        if (item >= 0) {
            inst = game.createObject(item);
        }
        return new ItemBox(game, x, y, type, inst, level, boxID);
    }
}
