/*
 * Holds fixed integer identifiers grouped by kind into nested holder classes, plus integer arrays
 * of attribute identifiers with a named constant for every position. Each identifier's name
 * repeats its own value in hexadecimal, so a name can be checked against its number by converting
 * one to the other. The outer class and every nested class have private constructors, so all of
 * them act only as namespaces for static fields. The Styleable arrays repeat several Attr values
 * as literals rather than referring to those fields, so a value changed in one place is not
 * updated in the other.
 */
package app.res;

/**
 * Final with a private constructor, so it can be neither subclassed nor instantiated; members are
 * reached as ResourceIds.Kind.NAME.
 */
public final class ResourceIds {
    private ResourceIds() { }

    public static final class Attr {
        /**
         * The name's hex suffix equals the value: 0x7F040030 is 2130706432 plus 262192, which
         * gives 2130968624.
         */
        public static final int ATTR_7F040030 = 2130968624;
        public static final int ATTR_7F040111 = 2130968849;
        public static final int ATTR_7F040113 = 2130968851;
        /**
         * The constants from 7F040113 to 7F040119 reappear as literals at positions 0, 1, 3, 4, 5
         * and 6 of ATTRS_7F040113_7F04011A.
         */
        public static final int ATTR_7F040114 = 2130968852;
        public static final int ATTR_7F040116 = 2130968854;
        public static final int ATTR_7F040117 = 2130968855;
        public static final int ATTR_7F040118 = 2130968856;
        public static final int ATTR_7F040119 = 2130968857;
        public static final int ATTR_7F04011B = 2130968859;
        public static final int ATTR_7F04011C = 2130968860;
        public static final int ATTR_7F04011D = 2130968861;
        /**
         * The same value ends ATTRS_01010532_7F040298, so the two must be changed together.
         */
        public static final int ATTR_7F040298 = 2130969240;

        private Attr() { }
    }

    /**
     * Like the other holders, it has only int constants and a private constructor; the values run
     * in ascending order, with gaps between some entries.
     */
    public static final class Color {
        public static final int COLOR_7F0601D3 = 2131100115;
        public static final int COLOR_7F0601D4 = 2131100116;
        public static final int COLOR_7F0601DF = 2131100127;
        public static final int COLOR_7F0601E1 = 2131100129;

        private Color() { }
    }

    public static final class Dimen {
        /**
         * The entries from 7F0700A4 to 7F0700AA and from 7F0700D4 to 7F0700E2 are each
         * consecutive, increasing by one per name.
         */
        public static final int DIMEN_7F0700A4 = 2131165348;
        public static final int DIMEN_7F0700A5 = 2131165349;
        public static final int DIMEN_7F0700A6 = 2131165350;
        public static final int DIMEN_7F0700A7 = 2131165351;
        public static final int DIMEN_7F0700A8 = 2131165352;
        public static final int DIMEN_7F0700A9 = 2131165353;
        public static final int DIMEN_7F0700AA = 2131165354;
        public static final int DIMEN_7F0700D4 = 2131165396;
        public static final int DIMEN_7F0700D5 = 2131165397;
        public static final int DIMEN_7F0700D6 = 2131165398;
        public static final int DIMEN_7F0700D7 = 2131165399;
        public static final int DIMEN_7F0700D8 = 2131165400;
        public static final int DIMEN_7F0700D9 = 2131165401;
        public static final int DIMEN_7F0700DA = 2131165402;
        public static final int DIMEN_7F0700DB = 2131165403;
        public static final int DIMEN_7F0700DC = 2131165404;
        public static final int DIMEN_7F0700DD = 2131165405;
        public static final int DIMEN_7F0700DE = 2131165406;
        public static final int DIMEN_7F0700DF = 2131165407;
        public static final int DIMEN_7F0700E0 = 2131165408;
        public static final int DIMEN_7F0700E1 = 2131165409;
        public static final int DIMEN_7F0700E2 = 2131165410;

        private Dimen() { }
    }

    /**
     * Its values increase by one from 7F080194 to 7F08019B and from 7F08019D to 7F0801A0, so
     * 7F08019C has no constant here.
     */
    public static final class Drawable2 {
        public static final int DRAWABLE_7F080194 = 2131231124;
        public static final int DRAWABLE_7F080195 = 2131231125;
        public static final int DRAWABLE_7F080196 = 2131231126;
        public static final int DRAWABLE_7F080197 = 2131231127;
        public static final int DRAWABLE_7F080198 = 2131231128;
        public static final int DRAWABLE_7F080199 = 2131231129;
        public static final int DRAWABLE_7F08019A = 2131231130;
        public static final int DRAWABLE_7F08019B = 2131231131;
        public static final int DRAWABLE_7F08019D = 2131231133;
        public static final int DRAWABLE_7F08019E = 2131231134;
        public static final int DRAWABLE_7F08019F = 2131231135;
        public static final int DRAWABLE_7F0801A0 = 2131231136;

        private Drawable2() { }
    }

    /**
     * Only the listed values are defined; gaps between them mean that consecutive names do not
     * imply consecutive numbers.
     */
    public static final class Id {
        public static final int ID_7F090041 = 2131296321;
        public static final int ID_7F090043 = 2131296323;
        public static final int ID_7F090044 = 2131296324;
        public static final int ID_7F09004A = 2131296330;
        public static final int ID_7F09004B = 2131296331;
        public static final int ID_7F090065 = 2131296357;
        public static final int ID_7F090079 = 2131296377;
        public static final int ID_7F0900A4 = 2131296420;
        public static final int ID_7F09011D = 2131296541;
        public static final int ID_7F090147 = 2131296583;
        public static final int ID_7F090148 = 2131296584;
        public static final int ID_7F09015C = 2131296604;
        public static final int ID_7F09015F = 2131296607;
        public static final int ID_7F0901A9 = 2131296681;
        public static final int ID_7F0901AA = 2131296682;
        public static final int ID_7F090208 = 2131296776;
        public static final int ID_7F09020A = 2131296778;
        public static final int ID_7F09020B = 2131296779;
        public static final int ID_7F09020C = 2131296780;
        public static final int ID_7F090242 = 2131296834;
        public static final int ID_7F090243 = 2131296835;
        public static final int ID_7F0902CF = 2131296975;
        public static final int ID_7F0902D0 = 2131296976;
        public static final int ID_7F0902D1 = 2131296977;
        public static final int ID_7F0902D8 = 2131296984;
        public static final int ID_7F0902D9 = 2131296985;
        public static final int ID_7F0902DC = 2131296988;
        public static final int ID_7F0902DD = 2131296989;

        private Id() { }
    }

    /**
     * Holds a single identifier, 0x7F0A000C, which is 2131361804.
     */
    public static final class Animation2 {
        public static final int ANIMATION_7F0A000C = 2131361804;

        private Animation2() { }
    }

    public static final class Layout {
        public static final int LAYOUT_7F0C0080 = 2131492992;
        public static final int LAYOUT_7F0C0081 = 2131492993;
        public static final int LAYOUT_7F0C0088 = 2131493000;
        public static final int LAYOUT_7F0C0089 = 2131493001;
        public static final int LAYOUT_7F0C008D = 2131493005;
        public static final int LAYOUT_7F0C008E = 2131493006;

        private Layout() { }
    }

    /**
     * Holds a single identifier whose hex name 7F0F01AB matches the decimal 2131689899.
     */
    public static final class Menu {
        public static final int MENU_7F0F01AB = 2131689899;

        private Menu() { }
    }

    /**
     * The values increase with the hex in each name; for example, STRINGS_7F100109 is 2131755273
     * and STRINGS_7F10010A is one more.
     */
    public static final class Strings {
        public static final int STRINGS_7F100109 = 2131755273;
        public static final int STRINGS_7F10010A = 2131755274;
        public static final int STRINGS_7F10010C = 2131755276;
        public static final int STRINGS_7F10010F = 2131755279;
        public static final int STRINGS_7F100111 = 2131755281;
        public static final int STRINGS_7F100180 = 2131755392;
        public static final int STRINGS_7F100181 = 2131755393;

        private Strings() { }
    }

    // Each attribute array is followed by the indices into it.
    public static final class Styleable {
        /**
         * The array's name gives its first and last elements in hex: 16843173 is 0x010101A5 and
         * 2130968889 is 0x7F040139; element 3 equals Attr.ATTR_7F040030.
         */
        public static final int[] ATTRS_010101A5_7F040139 = { 16843173, 16843551, 16844359, 2130968624, 2130968889 };

        /**
         * Each index constant is the position of one element, so reordering the array without
         * updating these constants makes lookups by name read the wrong attribute.
         */
        public static final int ATTRS_010101A5_7F040139_INDEX_0 = 0;
        public static final int ATTRS_010101A5_7F040139_INDEX_1 = 1;
        public static final int ATTRS_010101A5_7F040139_INDEX_2 = 2;
        public static final int ATTRS_010101A5_7F040139_INDEX_3 = 3;
        public static final int ATTRS_010101A5_7F040139_INDEX_4 = 4;
        /**
         * The array holds eight consecutive values, 0x7F040113 through 0x7F04011A; two of them,
         * 2130968853 and 2130968858, have no matching Attr constant.
         */
        public static final int[] ATTRS_7F040113_7F04011A = { 2130968851, 2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130968857, 2130968858 };

        public static final int ATTRS_7F040113_7F04011A_INDEX_0 = 0;
        public static final int ATTRS_7F040113_7F04011A_INDEX_1 = 1;
        public static final int ATTRS_7F040113_7F04011A_INDEX_2 = 2;
        public static final int ATTRS_7F040113_7F04011A_INDEX_3 = 3;
        public static final int ATTRS_7F040113_7F04011A_INDEX_4 = 4;
        public static final int ATTRS_7F040113_7F04011A_INDEX_5 = 5;
        public static final int ATTRS_7F040113_7F04011A_INDEX_6 = 6;
        public static final int ATTRS_7F040113_7F04011A_INDEX_7 = 7;
        /**
         * The first five elements lie below 2130706432, and the last five equal Attr's 7F040111,
         * 7F04011B, 7F04011C, 7F04011D and 7F040298, in ascending order.
         */
        public static final int[] ATTRS_01010532_7F040298 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968849, 2130968859, 2130968860, 2130968861, 2130969240 };

        public static final int ATTRS_01010532_7F040298_INDEX_0 = 0;
        public static final int ATTRS_01010532_7F040298_INDEX_1 = 1;
        public static final int ATTRS_01010532_7F040298_INDEX_2 = 2;
        public static final int ATTRS_01010532_7F040298_INDEX_3 = 3;
        public static final int ATTRS_01010532_7F040298_INDEX_4 = 4;
        public static final int ATTRS_01010532_7F040298_INDEX_5 = 5;
        public static final int ATTRS_01010532_7F040298_INDEX_6 = 6;
        public static final int ATTRS_01010532_7F040298_INDEX_7 = 7;
        public static final int ATTRS_01010532_7F040298_INDEX_8 = 8;
        public static final int ATTRS_01010532_7F040298_INDEX_9 = 9;
        /**
         * All twelve values lie below 2130706432, so none of them matches an Attr constant; the
         * name gives the first (0x0101019D, 16843165) and the last (0x01010513, 16844051).
         */
        public static final int[] ATTRS_0101019D_01010513 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

        /**
         * Index 11 is the last valid position; the array has twelve elements, so its length is one
         * more than the highest index.
         */
        public static final int ATTRS_0101019D_01010513_INDEX_0 = 0;
        public static final int ATTRS_0101019D_01010513_INDEX_1 = 1;
        public static final int ATTRS_0101019D_01010513_INDEX_2 = 2;
        public static final int ATTRS_0101019D_01010513_INDEX_3 = 3;
        public static final int ATTRS_0101019D_01010513_INDEX_4 = 4;
        public static final int ATTRS_0101019D_01010513_INDEX_5 = 5;
        public static final int ATTRS_0101019D_01010513_INDEX_6 = 6;
        public static final int ATTRS_0101019D_01010513_INDEX_7 = 7;
        public static final int ATTRS_0101019D_01010513_INDEX_8 = 8;
        public static final int ATTRS_0101019D_01010513_INDEX_9 = 9;
        public static final int ATTRS_0101019D_01010513_INDEX_10 = 10;
        public static final int ATTRS_0101019D_01010513_INDEX_11 = 11;
        /**
         * Holds just two values, 0x010101A5 (16843173) and 0x01010514 (16844052), so only indices
         * 0 and 1 exist.
         */
        public static final int[] ATTRS_010101A5_01010514 = { 16843173, 16844052 };

        public static final int ATTRS_010101A5_01010514_INDEX_0 = 0;
        public static final int ATTRS_010101A5_01010514_INDEX_1 = 1;

        /**
         * A private constructor, as in every holder here, so Styleable serves only as a namespace
         * for its arrays and indices.
         */
        private Styleable() { }
    }
}
