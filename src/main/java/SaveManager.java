/*
 * Writes the game's progress to one RMS record per save slot and reads it back into the live game
 * objects. Saving fills the shared chunks vector in a fixed order: a state chunk, then the current
 * and finished task lists, then one group per itemLists entry, then heroes and enemies. Each list
 * is written as a count chunk followed by one chunk per element, and saveGame joins all chunks
 * into a single record as length-prefixed blocks. Loading walks the same blocks through the shared
 * dataIn stream, so every reader must run in exactly the order its writer did. Saving also stores
 * four per-tier unit tallies and the slot button labels in their own stores, and repaintFrame
 * keeps the canvas drawing between steps while active is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * An instance serves one game screen and canvas; chunks and dataIn carry progress between method
 * calls, so a save or load has to finish before another one begins.
 */
public class SaveManager {
    GameScreen game;
    /**
     * Set by readGameState from the state chunk and kept as a field because loadGame needs it
     * after that method returns, to know how many item group blocks follow.
     */
    int groupCount = 0;
    /**
     * Target of repaints, holder of the four tier counters written by saveScore, and source of the
     * progress value that waitForScroll polls.
     */
    GameCanvas canvas;
    /**
     * Wraps the whole slot record during loadGame; dataIn reads through it.
     */
    ByteArrayInputStream recordBytes = null;
    /**
     * Shared read cursor over the slot record; each read method consumes its own length-prefixed
     * blocks from wherever the previous one stopped.
     */
    DataInputStream dataIn = null;
    /**
     * Collects serialized blocks in write order during saveGame; it is null until saveGame creates
     * it, so the write methods only work inside a save.
     */
    Vector chunks = null;
    /**
     * When false, repaintFrame and waitForScroll return at once; loadGame sets it true and
     * saveGame sets it to the opposite of isAuto.
     */
    boolean active = false;

    /**
     * Decodes the state block field by field in the order writeState wrote them, so a changed
     * order or type on either side shifts every later field. An exception stops decoding midway
     * and is swallowed, so fields read before it keep their new values and later ones keep their
     * old values.
     */
    void readGameState() {
        try {
            // The outer length prefix comes from saveGame's joining loop and bounds this block
            // within the record.
            int length = dataIn.readInt();
            byte[] buffer = new byte[length];
            dataIn.read(buffer);
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(buffer);
            DataInputStream dataIn2 = new DataInputStream(arrayIn);
            // Exactly four counts are read, while writeState writes the array's current length, so
            // the two must agree for later fields to line up.
            GameScreen.unitCounts = new int[4];
            for (int i = 0; i < GameScreen.unitCounts.length; i++) {
                GameScreen.unitCounts[i] = dataIn2.readInt();
            }

            // Sized from MapView.regions.length, which therefore must equal the sceneLoaded length
            // at save time.
            GameScreen.sceneLoaded = new boolean[MapView.regions.length];
            for (int i = 0; i < GameScreen.sceneLoaded.length; i++) {
                GameScreen.sceneLoaded[i] = dataIn2.readBoolean();
            }

            // claimedRewards is not reallocated here, so the existing array needs at least five
            // entries.
            GameScreen.claimedRewards[0] = dataIn2.readInt();
            GameScreen.claimedRewards[1] = dataIn2.readInt();
            GameScreen.claimedRewards[2] = dataIn2.readInt();
            GameScreen.claimedRewards[3] = dataIn2.readInt();
            GameScreen.claimedRewards[4] = dataIn2.readInt();
            GameScreen.stage = dataIn2.readInt();
            game.flagSet = dataIn2.readBoolean();
            GameScreen.bonus = dataIn2.readInt();
            GameScreen.lastAction = dataIn2.readInt();
            GameScreen.battleSpeed = dataIn2.readInt();
            GameScreen.multiplier = dataIn2.readInt();
            GameScreen.muted = dataIn2.readBoolean();
            // gold is the only long in this block and takes eight bytes rather than four.
            GameScreen.gold = dataIn2.readLong();
            game.coins = dataIn2.readInt();
            GameScreen.reputation = dataIn2.readInt();
            GameScreen.animIndex = dataIn2.readInt();
            game.showHud = dataIn2.readBoolean();
            game.paused2 = dataIn2.readBoolean();
            game.hasParticles = dataIn2.readBoolean();
            GameScreen.difficulty = dataIn2.readInt();
            game.speed = dataIn2.readInt();
            game.extraTicks = dataIn2.readInt();
            // Uses the current stateLabel length, the same bound writeState loops over.
            for (int i = 0; i < GameScreen.stateLabel.length; i++) {
                GameScreen.stateLabel[i] = dataIn2.readBoolean();
            }

            BattleMenu.menuIndex = dataIn2.readInt();
            game.midScene = dataIn2.readBoolean();
            GameScreen.skipIntro = dataIn2.readBoolean();
            game.currentMapId = dataIn2.readInt();
            groupCount = dataIn2.readInt();
            game.regionIndex = dataIn2.readInt();
            // encodeX and encodeY leave the saved coordinates as they are, so they are read
            // back unchanged.
            game.playerX = dataIn2.readInt();
            game.playerY = dataIn2.readInt();
            game.player.facing = dataIn2.readInt();
            // Each saved fighter contributes only its manId. The follower is added at the
            // restored player position and facing rather than its own position.
            int followerCount = dataIn2.readInt();
            for (int i = 0; i < followerCount; i++) {
                int manId = dataIn2.readInt();
                game.addFollower(manId, game.playerX, game.playerY, game.player.facing, 0);
            }

            // Saved positions are appended; this method does not clear the vector first, so
            // entries already present stay ahead of the loaded ones.
            int positionCount = dataIn2.readInt();
            for (int i = 0; i < positionCount; i++) {
                String position = dataIn2.readUTF();
                game.savedPositions.addElement(position);
            }

            int i;
            // The cellFlags array keeps its current length, which must equal its length when the
            // save was written.
            for (i = 0; i < game.cellFlags.length; i++) {
                game.cellFlags[i] = dataIn2.readInt();
            }

            game.blankText = dataIn2.readUTF();
            game.playerName = dataIn2.readUTF();
            // Like savedPositions, listItems is appended to rather than replaced.
            int listItemCount = dataIn2.readInt();
            for (i = 0; i < listItemCount; i++) {
                String listItem = dataIn2.readUTF();
                game.listItems.addElement(listItem);
            }

            // Each tip has the form id*text: for "12*abc" the star sits at index 2, so idText is
            // "12", text is "abc", and parseRequirementList receives 12 and "abc". A tip without a
            // star gives an index of -1, the substring call throws, and the rest of the block is
            // skipped.
            int tipCount = dataIn2.readInt();
            for (i = 0; i < tipCount; i++) {
                String tip = dataIn2.readUTF();
                game.tipList.addElement(tip);
                int star = tip.indexOf("*", 0);
                String idText = tip.substring(0, star);
                String text = tip.substring(star + 1, tip.length());
                game.parseRequirementList(Integer.parseInt(idText), text);
            }

            // These two strings close the block, matching the last two writeUTF calls in
            // writeState.
            game.activeIds = dataIn2.readUTF();
            game.openedBoxes = dataIn2.readUTF();
            arrayIn.close();
            dataIn2.close();
            arrayIn = null;
            dataIn2 = null;
        } catch (Exception e) {
        }

    }

    /**
     * Reads a count block, then that many unit blocks, turning each into a BattleUnit with
     * parseUnit. On failure it returns whatever it built so far, never null. A unit block that
     * fails to parse adds a null element, because parseUnit returns null.
     */
    Vector readUnits() {
        Vector list = new Vector();

        try {
            int length = dataIn.readInt();
            byte[] buffer = new byte[length];
            dataIn.read(buffer);
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(buffer);
            DataInputStream dataIn2 = new DataInputStream(arrayIn);
            // The count block holds only this int; writeUnits writes 0 for a null list, so an
            // absent list comes back as an empty vector.
            int unitCount = dataIn2.readInt();
            arrayIn.close();
            arrayIn = null;
            dataIn2.close();
            dataIn2 = null;

            // Each unit block carries its own length prefix, so the buffer is sized to exactly one
            // unit.
            for (int i = 0; i < unitCount; i++) {
                length = dataIn.readInt();
                buffer = new byte[length];
                dataIn.read(buffer);
                BattleUnit u = this.parseUnit(buffer);
                buffer = null;
                list.addElement(u);
                u = null;
            }
        } catch (Exception e) {
        }

        return list;
    }

    /**
     * Rebuilds one unit from a block written by writeUnit, reading fields in the same order.
     * BattleUnit.debugMode is static, so each unit read overwrites it and the last unit loaded
     * decides its value. Any exception returns null.
     */
    BattleUnit parseUnit(byte[] data) {
        try {
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(data);
            DataInputStream dataIn2 = new DataInputStream(arrayIn);
            data = null;

            BattleUnit u = new BattleUnit(game, 5);

            u.title = dataIn2.readUTF();
            u.isPaused = dataIn2.readBoolean();
            u.level = dataIn2.readInt();
            BattleUnit.debugMode = dataIn2.readBoolean();
            u.unitType = dataIn2.readInt();
            u.hp = dataIn2.readInt();
            u.maxHp = dataIn2.readInt();
            u.maxHpCap = dataIn2.readInt();
            u.attackPower = dataIn2.readInt();
            u.baseAttack = dataIn2.readInt();
            u.potential = dataIn2.readInt();
            u.basePotential = dataIn2.readInt();
            u.defense = dataIn2.readInt();
            u.baseDefense = dataIn2.readInt();
            u.agility = dataIn2.readInt();
            u.baseAgility = dataIn2.readInt();
            u.mpValue = dataIn2.readInt();
            u.maxMp = dataIn2.readInt();
            u.maxMpCap = dataIn2.readInt();
            u.experience = dataIn2.readInt();
            u.requiredExp = dataIn2.readInt();
            u.alive = dataIn2.readBoolean();
            u.counterCount = dataIn2.readInt();
            u.activeSkillCount = dataIn2.readInt();
            u.buffCount = dataIn2.readInt();
            // SKILL_SLOT_COUNT rows of three ints, the same shape writeUnit loops over; changing
            // either size on one side only misaligns every field after it.
            int[][] skills = new int[BattleUnit.SKILL_SLOT_COUNT][3];

            int ist1;
            int ist2;
            for (ist1 = 0; ist1 < BattleUnit.SKILL_SLOT_COUNT; ++ist1) {
                for (ist2 = 0; ist2 < 3; ++ist2) {
                    skills[ist1][ist2] = dataIn2.readInt();
                }
            }

            u.skillSlots = skills;
            skills = null;
            // Exactly two flags are read, while writeUnit writes u.flags.length of them, so that
            // array must hold two.
            boolean[] flags = new boolean[2];

            for (ist1 = 0; ist1 < flags.length; ++ist1) {
                flags[ist1] = dataIn2.readBoolean();
            }

            u.flags = flags;
            flags = null;
            // Seven base stats, matching writeUnit's fixed loop of seven.
            int[] baseStats = new int[7];

            for (byte i = 0; i < baseStats.length; ++i) {
                baseStats[i] = dataIn2.readInt();
            }

            u.baseStats = baseStats;
            baseStats = null;
            // The writer stores 1 or -1 as a presence marker. The weapon record then carries id,
            // count and part count, with no cost.
            ist1 = dataIn2.readInt();
            int partCount = 0;
            ist2 = 0;
            // Only -1 means empty; writeUnit writes 1 for a stored weapon.
            if (ist1 != -1) {
                ist1 = dataIn2.readInt();
                ist2 = dataIn2.readInt();
                partCount = dataIn2.readInt();
                // Parts are looked up by id through createObject, so part objects come from game
                // rather than being read back from the record.
                Weapon weapon = new Weapon(game, ist1, ist2);

                for (int i = 0; i < partCount; ++i) {
                    ist1 = dataIn2.readInt();
                    Weapon part = game.createObject(ist1);
                    weapon.parts.addElement(part);
                    part = null;
                }

                u.weaponItem = weapon;
                weapon = null;
            }

            // One marker per equip slot, using the current equipItems length; a slot marked -1 is
            // left as the constructor set it. A stored slot reads id, count, part count and part
            // ids, the same layout as the weapon.
            for (ist2 = 0; ist2 < u.equipItems.length; ++ist2) {
                ist1 = dataIn2.readInt();
                if (ist1 != -1) {
                    ist1 = dataIn2.readInt();
                    int count = dataIn2.readInt();
                    partCount = dataIn2.readInt();
                    Weapon equip = new Weapon(game, ist1, count);

                    for (int j = 0; j < partCount; ++j) {
                        ist1 = dataIn2.readInt();
                        Weapon part = game.createObject(ist1);
                        equip.parts.addElement(part);
                        part = null;
                    }

                    u.equipItems[ist2] = equip;
                    equip = null;
                }
            }

            arrayIn.close();
            arrayIn = null;
            dataIn2.close();
            dataIn2 = null;
            return u;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads back what saveGame wrote, in the same chunk order: state, current tasks, finished tasks,
     * groupCount item groups, heroes, then enemies. Any exception ends loading silently, leaving
     * whatever was already assigned. The active flag is set so repaintFrame keeps the screen
     * updating between steps.
     */
    void loadGame() {
        RecordStore store = null;
        try {
            this.active = true;
            this.repaintFrame();
            // The store name joins gameName, "Game" and the slot number, so slot 2 opens
            // "<gameName>Game2". With create set to true, an unused slot opens as an empty store,
            // and getRecord(1) then throws into the catch below.
            store = RecordStore.openRecordStore(GameCanvas.gameName + "Game" + GameScreen.saveSlot, true);
            this.repaintFrame();
            store.getNumRecords();
            this.repaintFrame();
            byte[] record = store.getRecord(1);
            this.repaintFrame();
            // Kept in fields so every read method shares one cursor over the record.
            recordBytes = new ByteArrayInputStream(record);
            dataIn = new DataInputStream(recordBytes);
            this.repaintFrame();
            // State comes first because it sets groupCount, which the group loop below needs.
            this.readGameState();
            this.repaintFrame();
            this.readTasks(true);
            this.repaintFrame();
            this.readTasks(false);
            this.repaintFrame();

            // groupCount comes from the saved state chunk, which held itemLists.length at save
            // time. It must not exceed the current itemLists length, or the assignment throws and
            // loading stops.
            for (int i = 0; i < groupCount; i++) {
                GameScreen.itemLists[i] = this.readGroups();
                this.repaintFrame();
            }

            this.repaintFrame();
            // Heroes before enemies, the order saveGame calls writeUnits in.
            game.heroList = this.readUnits();
            game.enemyUnits = this.readUnits();
            this.repaintFrame();
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            // An empty slot (no record 1) or a failed read still closes the store, or it could
            // not be deleted by the next save
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e2) {
            }
        }

    }

    /**
     * Layout: id, count, cost, part count, part ids, then exactly 2 restore amounts,
     * the same order writeWeapon uses.
     */
    Weapon parseWeapon(byte[] data) {
        try {
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(data);
            DataInputStream dataIn2 = new DataInputStream(arrayIn);
            int id = dataIn2.readInt();
            int count = dataIn2.readInt();
            int cost = dataIn2.readInt();
            int partCount = dataIn2.readInt();
            Weapon item = new Weapon(game, id, count);
            // A fresh vector is assigned before the part ids are resolved, so the item's parts
            // come only from this block.
            item.parts = new Vector();

            for (int i = 0; i < partCount; i++) {
                int partId = dataIn2.readInt();
                Weapon part = game.createObject(partId);
                item.parts.addElement(part);
            }

            // restoreAmounts must already have at least two entries; writeWeapon writes exactly
            // two.
            for (int i = 0; i < 2; i++) {
                item.restoreAmounts[i] = dataIn2.readInt();
            }

            // Assigned after construction, so the item ends with the saved count and cost whatever
            // the constructor set.
            item.count = count;
            item.cost = cost;
            arrayIn.close();
            arrayIn = null;
            dataIn2.close();
            dataIn2 = null;
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same framing as readUnits: a count block, then one block per item decoded by parseWeapon. It
     * returns a partial or empty vector on failure, and items that fail to parse appear as null
     * entries.
     */
    Vector readGroups() {
        Vector list = new Vector();

        try {
            int length = dataIn.readInt();
            byte[] buffer = new byte[length];
            dataIn.read(buffer);
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(buffer);
            DataInputStream dataIn2 = new DataInputStream(arrayIn);
            int count = dataIn2.readInt();
            arrayIn.close();
            arrayIn = null;
            dataIn2.close();
            dataIn2 = null;

            for (int i = 0; i < count; i++) {
                length = dataIn.readInt();
                buffer = new byte[length];
                dataIn.read(buffer);
                Weapon item = this.parseWeapon(buffer);
                buffer = null;
                list.addElement(item);
                item = null;
            }
        } catch (Exception e) {
        }

        return list;
    }

    /**
     * The flag picks the target list: true fills currentTasks and false fills finishedTasks. It must
     * match the writeTasks call order used when saving.
     */
    void readTasks(boolean active) {
        try {
            int length = dataIn.readInt();
            byte[] buffer = new byte[length];
            dataIn.read(buffer);
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(buffer);
            DataInputStream dataIn2 = new DataInputStream(arrayIn);
            // Count block written by writeTasks, 0 when the list was null.
            int count = dataIn2.readInt();
            arrayIn.close();
            arrayIn = null;
            dataIn2.close();
            dataIn2 = null;

            // Tasks are appended to the existing vectors without clearing them, and a task that
            // fails to parse is added as null.
            for (int i = 0; i < count; i++) {
                length = dataIn.readInt();
                buffer = new byte[length];
                dataIn.read(buffer);
                Skill task = this.parseTask(buffer);
                buffer = null;
                if (active) {
                    this.game.currentTasks.addElement(task);
                } else {
                    this.game.finishedTasks.addElement(task);
                }
                task = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * A task block holds only id, finished and allFinished; anything else the task has comes from
     * the Skill constructor for that id. Returns null on any exception.
     */
    Skill parseTask(byte[] data) {
        try {
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(data);
            DataInputStream dataIn2 = new DataInputStream(arrayIn);
            int taskId = dataIn2.readInt();
            boolean finished = dataIn2.readBoolean();
            boolean allFinished = dataIn2.readBoolean();
            Skill task = new Skill(game, taskId);
            task.finished = finished;
            task.allFinished = allFinished;
            arrayIn.close();
            arrayIn = null;
            dataIn2.close();
            dataIn2 = null;
            return task;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores both references only; chunks stays null until saveGame creates it.
     */
    public SaveManager(GameScreen game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
    }

    /**
     * Appends one item block laid out as parseWeapon expects. Parts are saved by itemId only and
     * are rebuilt through createObject when loading.
     */
    void writeWeapon(Weapon item) {
        try {
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(arrayOut);
            dataOut.writeInt(item.itemId);
            dataOut.writeInt(item.count);
            dataOut.writeInt(item.cost);
            int count = item.parts.size();
            dataOut.writeInt(count);

            for (int i = 0; i < count; i++) {
                dataOut.writeInt(((Weapon) item.parts.elementAt(i)).itemId);
            }

            // Exactly two restore amounts, the fixed count parseWeapon reads back.
            for (int i = 0; i < 2; i++) {
                dataOut.writeInt(item.restoreAmounts[i]);
            }

            dataOut.flush();
            byte[] tmp = arrayOut.toByteArray();
            arrayOut.close();
            arrayOut = null;
            dataOut.close();
            dataOut = null;
            // The block is added only after every field was written, so an exception leaves chunks
            // without it.
            this.chunks.addElement(tmp);
            tmp = null;
        } catch (Exception e) {
        }

    }

    /**
     * Writes a count block and then one block per unit through writeUnit. A null list still
     * produces a count block of 0, so readUnits always finds one to read.
     */
    void writeUnits(Vector list) {
        try {
            byte[] tmp = null;
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(arrayOut);
            if (list == null) {
                dataOut.writeInt(0);
                tmp = arrayOut.toByteArray();
                this.chunks.addElement(tmp);
                arrayOut.close();
                arrayOut = null;
                dataOut.close();
                dataOut = null;
                tmp = null;
                return;
            }

            int count = list.size();
            dataOut.writeInt(count);
            tmp = arrayOut.toByteArray();
            this.chunks.addElement(tmp);
            tmp = null;
            arrayOut.close();
            arrayOut = null;
            dataOut.close();
            dataOut = null;

            for (int i = 0; i < count; i++) {
                this.writeUnit((BattleUnit) list.elementAt(i));
            }
        } catch (Exception e) {
        }

    }

    // Tallies saved units per category into the score counters
    void countUnit(BattleUnit u) {
        // getTier results 0 to 3 map to counterA to counterD, so a tier 2 unit adds one to
        // counterC; any other tier is not counted.
        switch (BattleUnit.getTier(u.unitType, game)) {
            case 0:
                this.canvas.counterA++;
                break;
            case 1:
                this.canvas.counterB++;
                break;
            case 2:
                this.canvas.counterC++;
                break;
            case 3:
                this.canvas.counterD++;
                break;
            default:
                break;
        }
    }

    /**
     * Field order must match parseUnit exactly. countUnit runs during the write, so every saved
     * unit adds to the tier tallies, enemies as well as heroes.
     */
    void writeUnit(BattleUnit u) {
        try {
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(arrayOut);
            dataOut.writeUTF(u.title);
            dataOut.writeBoolean(u.isPaused);
            dataOut.writeInt(u.level);
            this.countUnit(u);
            // debugMode is static, yet it is written into every unit block; parseUnit reads it
            // back from each one.
            dataOut.writeBoolean(BattleUnit.debugMode);
            dataOut.writeInt(u.unitType);
            dataOut.writeInt(u.hp);
            dataOut.writeInt(u.maxHp);
            dataOut.writeInt(u.maxHpCap);
            dataOut.writeInt(u.attackPower);
            dataOut.writeInt(u.baseAttack);
            dataOut.writeInt(u.potential);
            dataOut.writeInt(u.basePotential);
            dataOut.writeInt(u.defense);
            dataOut.writeInt(u.baseDefense);
            dataOut.writeInt(u.agility);
            dataOut.writeInt(u.baseAgility);
            dataOut.writeInt(u.mpValue);
            dataOut.writeInt(u.maxMp);
            dataOut.writeInt(u.maxMpCap);
            dataOut.writeInt(u.experience);
            dataOut.writeInt(u.requiredExp);
            dataOut.writeBoolean(u.alive);
            dataOut.writeInt(u.counterCount);
            dataOut.writeInt(u.activeSkillCount);
            dataOut.writeInt(u.buffCount);

            // Assumes skillSlots has SKILL_SLOT_COUNT rows of at least three ints.
            for (int i = 0; i < BattleUnit.SKILL_SLOT_COUNT; i++) {
                for (int j = 0; j < 3; j++) {
                    dataOut.writeInt(u.skillSlots[i][j]);
                }
            }

            for (int i = 0; i < u.flags.length; i++) {
                dataOut.writeBoolean(u.flags[i]);
            }

            // Seven stats are written whatever the baseStats length, matching parseUnit's fixed
            // count.
            for (int i = 0; i < 7; i++) {
                dataOut.writeInt(u.baseStats[i]);
            }

            // -1 marks an empty slot, 1 a stored item
            if (u.weaponItem != null) {
                dataOut.writeInt(1);
                dataOut.writeInt(u.weaponItem.itemId);
                dataOut.writeInt(u.weaponItem.count);
                int count = u.weaponItem.parts.size();
                dataOut.writeInt(count);

                for (int i = 0; i < count; i++) {
                    dataOut.writeInt(((Weapon) u.weaponItem.parts.elementAt(i)).itemId);
                }
            } else {
                dataOut.writeInt(-1);
            }

            // One marker per equip slot, so the equipItems length when loading must match its
            // length here.
            for (int i = 0; i < u.equipItems.length; i++) {
                if (u.equipItems[i] != null) {
                    dataOut.writeInt(1);
                    dataOut.writeInt(u.equipItems[i].itemId);
                    dataOut.writeInt(u.equipItems[i].count);
                    int count = u.equipItems[i].parts.size();
                    dataOut.writeInt(count);

                    for (int j = 0; j < count; j++) {
                        dataOut.writeInt(((Weapon) u.equipItems[i].parts.elementAt(j)).itemId);
                    }
                } else {
                    dataOut.writeInt(-1);
                }
            }

            // The block joins chunks only after the whole unit was written.
            dataOut.flush();
            byte[] tmp = arrayOut.toByteArray();
            arrayOut.close();
            arrayOut = null;
            dataOut.close();
            dataOut = null;
            this.chunks.addElement(tmp);
            tmp = null;
        } catch (Exception e) {
        }

    }

    /**
     * Same framing as writeUnits, for item groups through writeWeapon. A null group still writes a
     * count of 0, so each itemLists entry yields exactly one group for loadGame's groupCount loop.
     */
    void writeGroups(Vector list) {
        try {
            byte[] tmp = null;
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(arrayOut);
            if (list == null) {
                dataOut.writeInt(0);
                tmp = arrayOut.toByteArray();
                this.chunks.addElement(tmp);
                arrayOut.close();
                arrayOut = null;
                dataOut.close();
                dataOut = null;
                tmp = null;
                return;
            }

            int count = list.size();
            dataOut.writeInt(count);
            tmp = arrayOut.toByteArray();
            this.chunks.addElement(tmp);
            tmp = null;
            arrayOut.close();
            arrayOut = null;
            dataOut.close();
            dataOut = null;

            for (int i = 0; i < count; i++) {
                this.writeWeapon((Weapon) list.elementAt(i));
            }
        } catch (Exception e) {
        }

    }

    /**
     * repaint queues a paint, and serviceRepaints blocks until it has run, so the progress screen
     * redraws even while save or load holds the calling thread.
     */
    void repaintFrame() {
        if (!this.active) {
            return;
        }
        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }

    // Keeps repainting until the canvas progress reaches the width-dependent limit
    void waitForScroll() {
        if (!this.active) {
            return;
        }
        // With a width of 176, the limit is 203 - (240 - 176) = 139, and the loop runs until
        // progress reaches 129; at 240 or wider the loop stops at 193. The loop has no other way
        // out, so it depends on painting advancing canvas.progress.
        int limit = 203;
        if (this.canvas.getWidth() < 240) {
            limit = 203 - (240 - this.canvas.getWidth());
        }
        while (this.canvas.progress < limit - 10) {
            this.repaintFrame();
        }
    }

    /**
     * Saves to the current slot, or to slot 2 when isAuto is true. active is set before the battle
     * check, so an early return still leaves it changed. The steps are: reset the tallies, write
     * all blocks, store them as one record, then save the scores and labels and wait for the
     * progress display.
     */
    void saveGame(boolean isAuto) {
        this.active = !isAuto;
        // No saving while a battle is in progress
        if (game != null && (game.reinforcements != null && game.reinforcements.size() > 0 || game.rightTarget != null)) return;

        RecordStore store = null;
        try {
            // Kept so screenId can be restored once the save completes; after an exception it is
            // left as it is.
            int scene = GameScreen.screenId;
            // Zeroed because writeUnit adds to these counters, so after the save they count only
            // the units in this save.
            this.canvas.counterA = 0;
            this.canvas.counterB = 0;
            this.canvas.counterC = 0;
            this.canvas.counterD = 0;
            if (!isAuto) {
                // Saves from the save screen show the progress screen; the caller has set the
                // slot and its label. Automatic saves go into slot 2 and relabel it.
                GameScreen.resetScreen(false);
            } else {
                GameScreen.saveSlot = 2;
                // The slot label is built from the map name and the current date and time.
                GameScreen.buttonLabels[GameScreen.saveSlot] = "自动存档:&#" + game.mapName + "/&  " + game.currentDate() + "  " + game.currentTime();
            }

            // The old store is deleted before reopening with create=true, so the new save always
            // lands as record 1, which loadGame reads. A first save finds no store to delete.
            try {
                RecordStore.deleteRecordStore(GameCanvas.gameName + "Game" + GameScreen.saveSlot);
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore(GameCanvas.gameName + "Game" + GameScreen.saveSlot, true);
            this.repaintFrame();
            // A new vector for each save, so no blocks remain from an earlier one.
            this.chunks = new Vector();
            this.writeState();
            this.repaintFrame();
            this.writeTasks(true);
            this.writeTasks(false);
            this.repaintFrame();

            // One writeGroups call per itemLists entry; writeState stored the same length, which
            // readGameState reads back as groupCount.
            for (int i = 0; i < GameScreen.itemLists.length; ++i) {
                this.writeGroups(GameScreen.itemLists[i]);
            }

            this.repaintFrame();
            // Heroes then enemies, the order loadGame reads them back.
            this.writeUnits(game.heroList);
            this.writeUnits(game.enemyUnits);
            int count = this.chunks.size();
            this.repaintFrame();
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(arrayOut);
            byte[] tmp = null;

            // Each chunk is stored length-prefixed in a single record
            int i1;
            // A 12-byte block is stored as the int 12 followed by its 12 bytes; each read method
            // consumes exactly this framing through dataIn.
            for (i1 = 0; i1 < count; ++i1) {
                tmp = (byte[]) this.chunks.elementAt(i1);
                dataOut.writeInt(tmp.length);
                dataOut.write(tmp);
                tmp = null;
                this.repaintFrame();
            }

            // Blocks are dropped once copied into the output buffer.
            this.chunks.removeAllElements();
            this.repaintFrame();
            tmp = arrayOut.toByteArray();
            // The store was recreated empty, so this first record gets id 1, which loadGame
            // fetches.
            count = store.addRecord(tmp, 0, tmp.length);
            dataOut.close();
            dataOut = null;
            arrayOut.close();
            arrayOut = null;
            tmp = null;
            this.repaintFrame();
            store.closeRecordStore();
            store = null;
            // The scores and labels are written only after the slot record was stored; an earlier
            // exception skips them.
            this.saveScore();
            this.saveStrings();
            this.waitForScroll();
            GameScreen.screenId = scene;
        } catch (Exception e) {
            System.out.println(e.toString());
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e2) {
            }
        }

    }

    /**
     * Rewrites the store "<gameName>save" as a single record holding every button label as a UTF
     * string, in array order.
     */
    private void saveStrings() {
        try {
            RecordStore.deleteRecordStore(GameCanvas.gameName + "save");
            RecordStore store = RecordStore.openRecordStore(GameCanvas.gameName + "save", true);
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(arrayOut);
            byte[] tmp = null;

            for (byte i = 0; i < GameScreen.buttonLabels.length; ++i) {
                dataOut.writeUTF(GameScreen.buttonLabels[i]);
            }

            tmp = arrayOut.toByteArray();
            store.addRecord(tmp, 0, tmp.length);
            dataOut.close();
            dataOut = null;
            arrayOut.close();
            arrayOut = null;
            tmp = null;
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            System.out.println(e.toString());
        }

    }

    /**
     * true selects currentTasks and false selects finishedTasks. A null list writes a count of 0,
     * so readTasks still finds its count block; otherwise each task follows as its own block
     * through writeTask.
     */
    void writeTasks(boolean active) {
        try {
            byte[] tmp = null;
            Vector list;
            if (active) {
                list = this.game.currentTasks;
            } else {
                list = this.game.finishedTasks;
            }

            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(arrayOut);
            if (list == null) {
                dataOut.writeInt(0);
                tmp = arrayOut.toByteArray();
                this.chunks.addElement(tmp);
                tmp = null;
                arrayOut.close();
                arrayOut = null;
                dataOut.close();
                dataOut = null;
            } else {
                int count = list.size();
                dataOut.writeInt(count);
                tmp = arrayOut.toByteArray();
                this.chunks.addElement(tmp);
                tmp = null;
                arrayOut.close();
                arrayOut = null;
                dataOut.close();
                dataOut = null;

                for (int i = 0; i < count; ++i) {
                    this.writeTask((Skill) list.elementAt(i));
                }

                list = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Stores only taskId, finished and allFinished, the three fields parseTask reads back.
     */
    void writeTask(Skill task) {
        try {
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(arrayOut);
            dataOut.writeInt(task.taskId);
            dataOut.writeBoolean(task.finished);
            dataOut.writeBoolean(task.allFinished);
            dataOut.flush();
            byte[] tmp = arrayOut.toByteArray();
            arrayOut.close();
            arrayOut = null;
            dataOut.close();
            dataOut = null;
            this.chunks.addElement(tmp);
            tmp = null;
        } catch (Exception e) {
        }

    }

    /**
     * Produces the state block; the order and types here must mirror readGameState line for line.
     * Arrays are written at their current lengths, while the reader uses a fixed four for
     * unitCounts and region count for sceneLoaded.
     */
    void writeState() {
        try {
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(arrayOut);

            int i;
            for (i = 0; i < GameScreen.unitCounts.length; i++) {
                dataOut.writeInt(GameScreen.unitCounts[i]);
            }

            for (i = 0; i < GameScreen.sceneLoaded.length; i++) {
                dataOut.writeBoolean(GameScreen.sceneLoaded[i]);
            }

            dataOut.writeInt(GameScreen.claimedRewards[0]);
            dataOut.writeInt(GameScreen.claimedRewards[1]);
            dataOut.writeInt(GameScreen.claimedRewards[2]);
            dataOut.writeInt(GameScreen.claimedRewards[3]);
            dataOut.writeInt(GameScreen.claimedRewards[4]);
            dataOut.writeInt(GameScreen.stage);
            dataOut.writeBoolean(this.game.flagSet);
            dataOut.writeInt(GameScreen.bonus);
            dataOut.writeInt(GameScreen.lastAction);
            dataOut.writeInt(GameScreen.battleSpeed);
            dataOut.writeInt(GameScreen.multiplier);
            dataOut.writeBoolean(GameScreen.muted);
            dataOut.writeLong(GameScreen.gold);
            dataOut.writeInt(this.game.coins);
            dataOut.writeInt(GameScreen.reputation);
            dataOut.writeInt(GameScreen.animIndex);
            dataOut.writeBoolean(this.game.showHud);
            dataOut.writeBoolean(this.game.paused2);
            dataOut.writeBoolean(this.game.hasParticles);
            dataOut.writeInt(GameScreen.difficulty);
            dataOut.writeInt(this.game.speed);
            dataOut.writeInt(this.game.extraTicks);

            for (i = 0; i < GameScreen.stateLabel.length; i++) {
                dataOut.writeBoolean(GameScreen.stateLabel[i]);
            }

            dataOut.writeInt(BattleMenu.menuIndex);
            dataOut.writeBoolean(this.game.midScene);
            dataOut.writeBoolean(GameScreen.skipIntro);
            dataOut.writeInt(this.game.currentMapId);
            // The number of item groups written after this block, read back into groupCount.
            dataOut.writeInt(GameScreen.itemLists.length);
            dataOut.writeInt(this.game.regionIndex);
            // The player's coordinates pass through encodeX and encodeY before storing.
            dataOut.writeInt(GameScreen.encodeX(this.game.playerX));
            dataOut.writeInt(GameScreen.encodeY(this.game.playerY));
            dataOut.writeInt(this.game.player.facing);
            // Only each fighter's manId is stored; loading places followers at the player's
            // position.
            i = this.game.fighters.size();
            dataOut.writeInt(i);

            for (int i2 = 0; i2 < i; i2++) {
                dataOut.writeInt(((Fighter)this.game.fighters.elementAt(i2)).manId);
            }

            i = this.game.savedPositions.size();
            dataOut.writeInt(i);

            for (int i2 = 0; i2 < i; i2++) {
                dataOut.writeUTF((String)this.game.savedPositions.elementAt(i2));
            }

            int i2;
            for (i2 = 0; i2 < this.game.cellFlags.length; i2++) {
                dataOut.writeInt(this.game.cellFlags[i2]);
            }

            dataOut.writeUTF(this.game.blankText);
            dataOut.writeUTF(this.game.playerName);
            i = this.game.listItems.size();
            dataOut.writeInt(i);

            for (i2 = 0; i2 < i; i2++) {
                dataOut.writeUTF((String)this.game.listItems.elementAt(i2));
            }

            i = this.game.tipList.size();
            dataOut.writeInt(i);

            for (i2 = 0; i2 < i; i2++) {
                dataOut.writeUTF((String)this.game.tipList.elementAt(i2));
            }

            // Written as the last two strings, so readGameState ends its block with them.
            dataOut.writeUTF(this.game.activeIds);
            dataOut.writeUTF(this.game.openedBoxes);
            byte[] tmp = arrayOut.toByteArray();
            arrayOut.close();
            arrayOut = null;
            dataOut.close();
            dataOut = null;
            this.chunks.addElement(tmp);
            tmp = null;
        } catch (Exception e) {
        }

    }

    /**
     * Reads the four tier counters from "score" plus gameName. Each one is a single byte, so read
     * returns 0 to 255. An empty store leaves the counters unchanged.
     */
    void loadScore() {
        try {
            RecordStore store = RecordStore.openRecordStore("score" + GameCanvas.gameName, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream arrayIn = new ByteArrayInputStream(data);
                DataInputStream dataIn2 = new DataInputStream(arrayIn);
                data = null;
                this.canvas.counterA = dataIn2.read();
                this.canvas.counterB = dataIn2.read();
                this.canvas.counterC = dataIn2.read();
                this.canvas.counterD = dataIn2.read();
                arrayIn.close();
                dataIn2.close();
                arrayIn = null;
                dataIn2 = null;
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

    }

    /**
     * Recreates the score store as one four-byte record. write keeps only the low eight bits of
     * each counter, so a tally of 300 is stored as 44 and loadScore reads back 44.
     */
    void saveScore() {
        try {
            RecordStore.deleteRecordStore("score" + GameCanvas.gameName);
            RecordStore store = RecordStore.openRecordStore("score" + GameCanvas.gameName, true);
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(arrayOut);
            byte[] tmp = null;
            dataOut.write(this.canvas.counterA);
            dataOut.write(this.canvas.counterB);
            dataOut.write(this.canvas.counterC);
            dataOut.write(this.canvas.counterD);
            tmp = arrayOut.toByteArray();
            store.addRecord(tmp, 0, tmp.length);
            dataOut.close();
            dataOut = null;
            arrayOut.close();
            arrayOut = null;
            tmp = null;
            store.closeRecordStore();
            store = null;
        } catch (Exception ignored) {
        }

    }
}
