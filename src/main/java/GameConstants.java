/**
 * Groups the program's shared integer codes into named families: modes, delays, offsets, sides,
 * turns, limits, pages, flags, events, scales, options, items, switches, actions and codes. Each
 * one is a public static final int, which the Java compiler copies into every class that reads it,
 * so a changed value reaches a caller only after that caller is recompiled. The families reuse the
 * same numbers, so a value alone does not show which family it came from, and each variable or
 * switch should keep to one family.
 */
public class GameConstants {
    /**
     * MODE_0 to MODE_6 run without gaps from 0 to 6, so a mode can be range-checked as 0..6 or
     * used as an index into a seven-slot array.
     */
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;
    public static final int MODE_6 = 6;
    /**
     * MODE_DEFAULT is a separate name that holds the same value as MODE_4, so a test such as mode
     * == MODE_4 is also true for the default; editing one of them does not change the other.
     */
    public static final int MODE_DEFAULT = 4;
    public static final int STEP_SIZE = 25;
    /**
     * DELAY_LONG (1000) is exactly twice DELAY_SHORT (500), but nothing here ties the two
     * together, so tuning one leaves the other as it is.
     */
    public static final int DELAY_LONG = 1000;
    public static final int DELAY_SHORT = 500;
    /**
     * The four OFFSET values are declared out of numeric order as 0, 2, -1 and 1. OFFSET_MINUS_ONE
     * is the only negative value in the class, so it must not be used directly as an array index.
     */
    public static final int OFFSET_ZERO = 0;
    public static final int OFFSET_TWO = 2;
    public static final int OFFSET_MINUS_ONE = -1;
    public static final int OFFSET_ONE = 1;
    /**
     * SIDE values start at 0, but TURN values start at 1, so a TURN value needs 1 subtracted
     * before it can index a two-slot array.
     */
    public static final int SIDE_0 = 0;
    public static final int SIDE_1 = 1;
    public static final int SIDE_2 = 2;
    public static final int TURN_1 = 1;
    public static final int TURN_2 = 2;
    /**
     * LIMIT_HIGH (50) is above LIMIT_LOW (30); any code that uses the pair as a range depends on
     * high staying greater than low.
     */
    public static final int LIMIT_HIGH = 50;
    public static final int LIMIT_LOW = 30;
    /**
     * PAGE_0 to PAGE_6 cover 0..6 without gaps, the same numbers as the MODE family.
     */
    public static final int PAGE_0 = 0;
    public static final int PAGE_1 = 1;
    public static final int PAGE_2 = 2;
    public static final int PAGE_3 = 3;
    public static final int PAGE_4 = 4;
    public static final int PAGE_5 = 5;
    public static final int PAGE_6 = 6;
    /**
     * FLAG_OFF/FLAG_ON and SWITCH_OFF/SWITCH_ON are both 0 and 1, so by value the two pairs are
     * interchangeable.
     */
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;
    /**
     * EVENT codes run from 0 to 106, but 17, 23, 81 and 83 have no constant. A loop over that
     * range meets these four values without a name, and an array indexed by event code needs 107
     * slots.
     */
    public static final int EVENT_0 = 0;
    public static final int EVENT_1 = 1;
    public static final int EVENT_2 = 2;
    public static final int EVENT_3 = 3;
    public static final int EVENT_4 = 4;
    public static final int EVENT_5 = 5;
    public static final int EVENT_6 = 6;
    public static final int EVENT_7 = 7;
    public static final int EVENT_8 = 8;
    public static final int EVENT_9 = 9;
    public static final int EVENT_10 = 10;
    public static final int EVENT_11 = 11;
    public static final int EVENT_12 = 12;
    public static final int EVENT_13 = 13;
    public static final int EVENT_14 = 14;
    public static final int EVENT_15 = 15;
    public static final int EVENT_16 = 16;
    public static final int EVENT_18 = 18;
    public static final int EVENT_19 = 19;
    public static final int EVENT_20 = 20;
    public static final int EVENT_21 = 21;
    public static final int EVENT_22 = 22;
    public static final int EVENT_24 = 24;
    public static final int EVENT_25 = 25;
    public static final int EVENT_26 = 26;
    public static final int EVENT_27 = 27;
    public static final int EVENT_28 = 28;
    public static final int EVENT_29 = 29;
    public static final int EVENT_30 = 30;
    public static final int EVENT_31 = 31;
    public static final int EVENT_32 = 32;
    public static final int EVENT_33 = 33;
    public static final int EVENT_34 = 34;
    public static final int EVENT_35 = 35;
    public static final int EVENT_36 = 36;
    public static final int EVENT_37 = 37;
    public static final int EVENT_38 = 38;
    public static final int EVENT_39 = 39;
    public static final int EVENT_40 = 40;
    public static final int EVENT_41 = 41;
    public static final int EVENT_42 = 42;
    public static final int EVENT_43 = 43;
    public static final int EVENT_44 = 44;
    public static final int EVENT_45 = 45;
    public static final int EVENT_46 = 46;
    public static final int EVENT_47 = 47;
    public static final int EVENT_48 = 48;
    public static final int EVENT_49 = 49;
    public static final int EVENT_50 = 50;
    public static final int EVENT_51 = 51;
    public static final int EVENT_52 = 52;
    public static final int EVENT_53 = 53;
    public static final int EVENT_54 = 54;
    public static final int EVENT_55 = 55;
    public static final int EVENT_56 = 56;
    public static final int EVENT_57 = 57;
    public static final int EVENT_58 = 58;
    public static final int EVENT_59 = 59;
    public static final int EVENT_60 = 60;
    public static final int EVENT_61 = 61;
    public static final int EVENT_62 = 62;
    public static final int EVENT_63 = 63;
    public static final int EVENT_64 = 64;
    public static final int EVENT_65 = 65;
    public static final int EVENT_66 = 66;
    public static final int EVENT_67 = 67;
    public static final int EVENT_68 = 68;
    public static final int EVENT_69 = 69;
    public static final int EVENT_70 = 70;
    public static final int EVENT_71 = 71;
    public static final int EVENT_72 = 72;
    public static final int EVENT_73 = 73;
    public static final int EVENT_74 = 74;
    public static final int EVENT_75 = 75;
    public static final int EVENT_76 = 76;
    public static final int EVENT_77 = 77;
    public static final int EVENT_78 = 78;
    public static final int EVENT_79 = 79;
    public static final int EVENT_80 = 80;
    public static final int EVENT_82 = 82;
    public static final int EVENT_84 = 84;
    public static final int EVENT_85 = 85;
    public static final int EVENT_86 = 86;
    public static final int EVENT_87 = 87;
    public static final int EVENT_88 = 88;
    public static final int EVENT_89 = 89;
    public static final int EVENT_90 = 90;
    public static final int EVENT_91 = 91;
    public static final int EVENT_92 = 92;
    public static final int EVENT_93 = 93;
    public static final int EVENT_94 = 94;
    public static final int EVENT_95 = 95;
    public static final int EVENT_96 = 96;
    public static final int EVENT_97 = 97;
    public static final int EVENT_98 = 98;
    public static final int EVENT_99 = 99;
    public static final int EVENT_100 = 100;
    public static final int EVENT_101 = 101;
    public static final int EVENT_102 = 102;
    public static final int EVENT_103 = 103;
    public static final int EVENT_104 = 104;
    public static final int EVENT_105 = 105;
    public static final int EVENT_106 = 106;
    /**
     * SCALE_4 is twice SCALE_2.
     */
    public static final int SCALE_2 = 2;
    public static final int SCALE_4 = 4;
    /**
     * OPTION values are declared in the order 0, 9, 10, 11, 1, 2, 3, 4, 12, 13. Values 5 to 8 have
     * no constant, so the set is not contiguous.
     */
    public static final int OPTION_0 = 0;
    public static final int OPTION_9 = 9;
    public static final int OPTION_10 = 10;
    public static final int OPTION_11 = 11;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_12 = 12;
    public static final int OPTION_13 = 13;
    /**
     * ITEM constants are sparse between 0 and 124, with values such as 14, 25, 34, 40 and 100
     * missing, so the highest value does not give the number of items.
     */
    public static final int ITEM_0 = 0;
    public static final int ITEM_1 = 1;
    public static final int ITEM_2 = 2;
    public static final int ITEM_3 = 3;
    public static final int ITEM_4 = 4;
    public static final int ITEM_5 = 5;
    public static final int ITEM_6 = 6;
    public static final int ITEM_7 = 7;
    public static final int ITEM_8 = 8;
    public static final int ITEM_9 = 9;
    public static final int ITEM_10 = 10;
    public static final int ITEM_11 = 11;
    public static final int ITEM_12 = 12;
    public static final int ITEM_13 = 13;
    public static final int ITEM_15 = 15;
    public static final int ITEM_16 = 16;
    public static final int ITEM_17 = 17;
    public static final int ITEM_18 = 18;
    public static final int ITEM_19 = 19;
    public static final int ITEM_20 = 20;
    public static final int ITEM_21 = 21;
    /**
     * ITEM_99 is declared between ITEM_21 and ITEM_22, and ITEM_29 comes before ITEM_28; the
     * position of a constant in this file says nothing about its value.
     */
    public static final int ITEM_99 = 99;
    public static final int ITEM_22 = 22;
    public static final int ITEM_23 = 23;
    public static final int ITEM_24 = 24;
    public static final int ITEM_26 = 26;
    public static final int ITEM_27 = 27;
    public static final int ITEM_29 = 29;
    public static final int ITEM_28 = 28;
    public static final int ITEM_30 = 30;
    public static final int ITEM_31 = 31;
    public static final int ITEM_32 = 32;
    public static final int ITEM_33 = 33;
    public static final int ITEM_35 = 35;
    public static final int ITEM_36 = 36;
    public static final int ITEM_37 = 37;
    public static final int ITEM_38 = 38;
    public static final int ITEM_39 = 39;
    public static final int ITEM_41 = 41;
    public static final int ITEM_42 = 42;
    public static final int ITEM_71 = 71;
    public static final int ITEM_72 = 72;
    public static final int ITEM_74 = 74;
    public static final int ITEM_75 = 75;
    public static final int ITEM_77 = 77;
    public static final int ITEM_78 = 78;
    public static final int ITEM_79 = 79;
    public static final int ITEM_80 = 80;
    public static final int ITEM_81 = 81;
    public static final int ITEM_82 = 82;
    public static final int ITEM_83 = 83;
    public static final int ITEM_84 = 84;
    public static final int ITEM_85 = 85;
    public static final int ITEM_86 = 86;
    public static final int ITEM_88 = 88;
    public static final int ITEM_91 = 91;
    public static final int ITEM_92 = 92;
    public static final int ITEM_93 = 93;
    public static final int ITEM_94 = 94;
    public static final int ITEM_95 = 95;
    public static final int ITEM_96 = 96;
    public static final int ITEM_97 = 97;
    public static final int ITEM_98 = 98;
    public static final int ITEM_101 = 101;
    public static final int ITEM_102 = 102;
    public static final int ITEM_103 = 103;
    public static final int ITEM_104 = 104;
    public static final int ITEM_105 = 105;
    public static final int ITEM_109 = 109;
    public static final int ITEM_110 = 110;
    public static final int ITEM_111 = 111;
    public static final int ITEM_112 = 112;
    public static final int ITEM_113 = 113;
    public static final int ITEM_114 = 114;
    public static final int ITEM_117 = 117;
    public static final int ITEM_118 = 118;
    public static final int ITEM_119 = 119;
    public static final int ITEM_120 = 120;
    public static final int ITEM_121 = 121;
    public static final int ITEM_122 = 122;
    public static final int ITEM_123 = 123;
    public static final int ITEM_124 = 124;
    public static final int SWITCH_OFF = 0;
    public static final int SWITCH_ON = 1;
    public static final int BIT_COUNT = 16;
    /**
     * ACTION codes cover 1 to 12 plus 30, with no 0. ACTION_30 is declared between ACTION_6 and
     * ACTION_7, and ACTION_3 after ACTION_11.
     */
    public static final int ACTION_1 = 1;
    public static final int ACTION_2 = 2;
    public static final int ACTION_4 = 4;
    public static final int ACTION_5 = 5;
    public static final int ACTION_6 = 6;
    public static final int ACTION_30 = 30;
    public static final int ACTION_7 = 7;
    public static final int ACTION_8 = 8;
    public static final int ACTION_9 = 9;
    public static final int ACTION_10 = 10;
    public static final int ACTION_11 = 11;
    public static final int ACTION_3 = 3;
    public static final int ACTION_12 = 12;
    /**
     * CODE values are 0, 20, 200, 201 and 202; only the three values from 200 up are consecutive.
     */
    public static final int CODE_0 = 0;
    public static final int CODE_20 = 20;
    public static final int CODE_200 = 200;
    public static final int CODE_201 = 201;
    public static final int CODE_202 = 202;
}
