/*
 * Holds integer arrays of attribute identifiers, plus int fields that give positions inside those
 * arrays, so an entry is read as styleableN[styleableN_indexK]. The index fields come first, mixed
 * across many arrays rather than grouped by array, and all the arrays follow at the end. Every
 * member is a public static field that is not final, set by its own initializer when the class is
 * initialized; the class has no methods to read, check or change them. Callers share the same int
 * values and the same array objects, so any reassignment or element write is seen by every later
 * reader.
 */
package app.res;

/**
 * Styleable attribute arrays, each followed by the positions of its attributes within that array.
 */
public final class ResourceIds {
    /**
     * Each index field holds the position its name ends with: styleable4_index10 is 10, so
     * styleable4[styleable4_index10] is the eleventh entry, 2130968686. These fields are static
     * but not final, so they are not compile-time constants. They cannot be used as switch case
     * labels, and a read returns whatever value was last assigned rather than one fixed when the
     * reading code was compiled.
     */
    public static int styleable4_index10 = 10;
    public static int styleable10_index4 = 4;
    public static int styleable31_index11 = 11;
    public static int styleable37_index6 = 6;
    public static int styleable58_index1 = 1;
    public static int styleable67_index18 = 18;
    public static int styleable69_index40 = 40;
    public static int styleable4_index11 = 11;
    public static int styleable10_index5 = 5;
    /**
     * With no initializer, styleable19_index0 takes Java's default int value of 0, the first
     * position in styleable19, which holds 2130968704. The same default applies to every _index0
     * field in this class, because none of them is given an explicit value.
     */
    public static int styleable19_index0;
    public static int styleable31_index12 = 12;
    public static int styleable37_index7 = 7;
    public static int styleable58_index2 = 2;
    public static int styleable67_index19 = 19;
    public static int styleable69_index41 = 41;
    public static int styleable4_index12 = 12;
    public static int styleable10_index6 = 6;
    public static int styleable19_index1 = 1;
    public static int styleable31_index13 = 13;
    public static int styleable37_index8 = 8;
    public static int styleable58_index3 = 3;
    public static int styleable67_index20 = 20;
    public static int styleable69_index42 = 42;
    public static int styleable4_index13 = 13;
    public static int styleable10_index7 = 7;
    public static int styleable31_index14 = 14;
    public static int styleable37_index9 = 9;
    public static int styleable58_index4 = 4;
    public static int styleable67_index21 = 21;
    public static int styleable69_index43 = 43;
    public static int styleable4_index14 = 14;
    public static int styleable10_index8 = 8;
    public static int styleable20_index0;
    public static int styleable31_index15 = 15;
    public static int styleable37_index10 = 10;
    public static int styleable58_index5 = 5;
    public static int styleable67_index22 = 22;
    public static int styleable69_index44 = 44;
    public static int styleable4_index15 = 15;
    public static int styleable10_index9 = 9;
    public static int styleable20_index1 = 1;
    public static int styleable31_index16 = 16;
    public static int styleable58_index6 = 6;
    public static int styleable67_index23 = 23;
    public static int styleable69_index45 = 45;
    public static int styleable4_index16 = 16;
    public static int styleable10_index10 = 10;
    public static int styleable20_index2 = 2;
    public static int styleable31_index17 = 17;
    public static int styleable58_index7 = 7;
    public static int styleable67_index24 = 24;
    public static int styleable69_index46 = 46;
    public static int styleable4_index17 = 17;
    public static int styleable10_index11 = 11;
    public static int styleable20_index3 = 3;
    public static int styleable31_index18 = 18;
    /**
     * styleable39 has five entries, but its index fields shown run only from 0 to 3. Position 3
     * holds 2130969062, and position 4 (2130969387) can be read only with a literal index.
     */
    public static int styleable39_index0;
    public static int styleable58_index8 = 8;
    public static int styleable67_index25 = 25;
    public static int styleable69_index47 = 47;
    public static int styleable4_index18 = 18;
    public static int styleable10_index12 = 12;
    public static int styleable20_index4 = 4;
    public static int styleable31_index19 = 19;
    public static int styleable39_index1 = 1;
    public static int styleable58_index9 = 9;
    public static int styleable67_index26 = 26;
    public static int styleable69_index48 = 48;
    public static int styleable4_index19 = 19;
    public static int styleable10_index13 = 13;
    public static int styleable20_index5 = 5;
    public static int styleable31_index21 = 21;
    public static int styleable39_index2 = 2;
    public static int styleable69_index49 = 49;
    public static int styleable4_index20 = 20;
    public static int styleable10_index14 = 14;
    public static int styleable20_index6 = 6;
    public static int styleable31_index22 = 22;
    public static int styleable39_index3 = 3;
    public static int styleable68_index0;
    public static int styleable69_index50 = 50;
    public static int styleable4_index21 = 21;
    public static int styleable10_index15 = 15;
    public static int styleable20_index7 = 7;
    public static int styleable31_index23 = 23;
    public static int styleable60_index2 = 2;
    public static int styleable69_index51 = 51;
    public static int styleable4_index22 = 22;
    public static int styleable10_index16 = 16;
    public static int styleable20_index8 = 8;
    public static int styleable40_index0;
    public static int styleable60_index3 = 3;
    /**
     * styleable69_index0 is declared among the high styleable69 positions and still resolves to 0.
     * Declaration order among these fields has no effect, because each initializer is a literal or
     * the default and depends on no other field.
     */
    public static int styleable69_index0;
    public static int styleable69_index52 = 52;
    public static int styleable4_index23 = 23;
    public static int styleable10_index17 = 17;
    public static int styleable20_index9 = 9;
    public static int styleable32_index0;
    public static int styleable40_index1 = 1;
    public static int styleable60_index4 = 4;
    public static int styleable69_index1 = 1;
    public static int styleable69_index53 = 53;
    public static int styleable4_index24 = 24;
    public static int styleable10_index18 = 18;
    public static int styleable20_index10 = 10;
    public static int styleable32_index1 = 1;
    public static int styleable60_index5 = 5;
    public static int styleable69_index2 = 2;
    public static int styleable69_index54 = 54;
    public static int styleable4_index25 = 25;
    public static int styleable10_index19 = 19;
    public static int styleable20_index11 = 11;
    public static int styleable32_index2 = 2;
    public static int styleable41_index0;
    public static int styleable60_index6 = 6;
    public static int styleable69_index3 = 3;
    public static int styleable69_index55 = 55;
    public static int styleable4_index26 = 26;
    public static int styleable10_index20 = 20;
    public static int styleable20_index12 = 12;
    public static int styleable32_index3 = 3;
    public static int styleable41_index1 = 1;
    public static int styleable69_index4 = 4;
    public static int styleable69_index56 = 56;
    public static int styleable4_index27 = 27;
    public static int styleable10_index21 = 21;
    public static int styleable20_index15 = 15;
    public static int styleable32_index4 = 4;
    public static int styleable69_index5 = 5;
    public static int styleable69_index57 = 57;
    public static int styleable10_index22 = 22;
    public static int styleable20_index16 = 16;
    public static int styleable32_index5 = 5;
    public static int styleable42_index0;
    public static int styleable69_index6 = 6;
    public static int styleable69_index58 = 58;
    public static int styleable10_index23 = 23;
    public static int styleable42_index1 = 1;
    public static int styleable63_index0;
    public static int styleable69_index7 = 7;
    public static int styleable69_index59 = 59;
    public static int styleable10_index24 = 24;
    public static int styleable21_index0;
    public static int styleable33_index0;
    public static int styleable63_index1 = 1;
    public static int styleable69_index8 = 8;
    public static int styleable69_index60 = 60;
    public static int styleable10_index25 = 25;
    public static int styleable33_index2 = 2;
    public static int styleable63_index2 = 2;
    public static int styleable69_index9 = 9;
    public static int styleable69_index61 = 61;
    public static int styleable8_index0;
    public static int styleable10_index26 = 26;
    public static int styleable33_index4 = 4;
    public static int styleable44_index0;
    public static int styleable63_index3 = 3;
    public static int styleable69_index10 = 10;
    public static int styleable69_index62 = 62;
    public static int styleable8_index1 = 1;
    public static int styleable10_index27 = 27;
    public static int styleable33_index7 = 7;
    public static int styleable44_index1 = 1;
    public static int styleable63_index4 = 4;
    public static int styleable69_index11 = 11;
    /**
     * Finding styleable69[styleable69_index65] means counting across the array's source rows.
     * Positions 0 to 7 sit on the first row and each later row holds nine, so position 65 is the
     * fourth value on the eighth row: 2130969898.
     */
    public static int styleable69_index65 = 65;
    public static int styleable8_index2 = 2;
    public static int styleable10_index28 = 28;
    public static int styleable24_index0;
    public static int styleable44_index2 = 2;
    public static int styleable63_index5 = 5;
    public static int styleable69_index12 = 12;
    public static int styleable69_index66 = 66;
    public static int styleable8_index3 = 3;
    public static int styleable10_index29 = 29;
    public static int styleable24_index1 = 1;
    public static int styleable34_index1 = 1;
    public static int styleable44_index3 = 3;
    public static int styleable63_index6 = 6;
    public static int styleable69_index13 = 13;
    public static int styleable69_index67 = 67;
    public static int styleable8_index4 = 4;
    public static int styleable10_index30 = 30;
    public static int styleable24_index2 = 2;
    public static int styleable34_index2 = 2;
    public static int styleable44_index4 = 4;
    public static int styleable63_index7 = 7;
    public static int styleable69_index14 = 14;
    public static int styleable69_index68 = 68;
    public static int styleable1_index0;
    public static int styleable8_index5 = 5;
    public static int styleable10_index31 = 31;
    public static int styleable34_index3 = 3;
    public static int styleable63_index8 = 8;
    public static int styleable69_index15 = 15;
    public static int styleable69_index69 = 69;
    public static int styleable1_index1 = 1;
    public static int styleable8_index6 = 6;
    public static int styleable10_index32 = 32;
    public static int styleable34_index4 = 4;
    public static int styleable45_index0;
    public static int styleable63_index9 = 9;
    public static int styleable69_index16 = 16;
    public static int styleable69_index70 = 70;
    public static int styleable1_index2 = 2;
    public static int styleable8_index7 = 7;
    public static int styleable10_index33 = 33;
    public static int styleable34_index5 = 5;
    public static int styleable45_index1 = 1;
    public static int styleable69_index17 = 17;
    public static int styleable69_index71 = 71;
    public static int styleable1_index3 = 3;
    public static int styleable8_index8 = 8;
    public static int styleable10_index34 = 34;
    public static int styleable34_index7 = 7;
    public static int styleable45_index2 = 2;
    public static int styleable64_index0;
    public static int styleable69_index18 = 18;
    public static int styleable69_index72 = 72;
    public static int styleable1_index4 = 4;
    public static int styleable8_index9 = 9;
    public static int styleable10_index35 = 35;
    public static int styleable34_index8 = 8;
    public static int styleable69_index19 = 19;
    public static int styleable69_index73 = 73;
    public static int styleable1_index5 = 5;
    public static int styleable8_index10 = 10;
    public static int styleable10_index36 = 36;
    public static int styleable34_index9 = 9;
    public static int styleable69_index20 = 20;
    public static int styleable69_index74 = 74;
    public static int styleable1_index6 = 6;
    public static int styleable8_index11 = 11;
    /**
     * styleable10[styleable10_index37] is 2130969812, and the same value sits at position 0 of
     * styleable41 and at position 22 of styleable8. A position is only meaningful for the array
     * named in its field. Pairing styleable10_index37 with styleable41 would throw, because that
     * array has two entries, and pairing it with a longer array would silently return an unrelated
     * entry.
     */
    public static int styleable10_index37 = 37;
    public static int styleable30_index0;
    public static int styleable34_index10 = 10;
    public static int styleable47_index0;
    public static int styleable69_index21 = 21;
    public static int styleable1_index7 = 7;
    public static int styleable8_index12 = 12;
    public static int styleable10_index39 = 39;
    public static int styleable30_index1 = 1;
    public static int styleable47_index1 = 1;
    public static int styleable67_index0;
    public static int styleable69_index22 = 22;
    public static int styleable70_index0;
    public static int styleable1_index8 = 8;
    public static int styleable8_index13 = 13;
    public static int styleable10_index40 = 40;
    public static int styleable30_index2 = 2;
    public static int styleable35_index0;
    public static int styleable47_index2 = 2;
    public static int styleable67_index1 = 1;
    public static int styleable69_index23 = 23;
    public static int styleable70_index1 = 1;
    public static int styleable8_index14 = 14;
    /**
     * styleable10 has 42 entries, so 41 is its last valid position and reads 2130970067. Any index
     * of 42 or more, or a negative one, makes the array access throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int styleable10_index41 = 41;
    public static int styleable30_index3 = 3;
    public static int styleable35_index1 = 1;
    public static int styleable47_index3 = 3;
    public static int styleable67_index2 = 2;
    public static int styleable69_index24 = 24;
    public static int styleable70_index2 = 2;
    public static int styleable8_index15 = 15;
    public static int styleable30_index4 = 4;
    public static int styleable35_index2 = 2;
    public static int styleable47_index4 = 4;
    public static int styleable67_index3 = 3;
    public static int styleable69_index25 = 25;
    public static int styleable3_index0;
    public static int styleable8_index16 = 16;
    public static int styleable30_index5 = 5;
    public static int styleable35_index3 = 3;
    public static int styleable67_index4 = 4;
    public static int styleable69_index26 = 26;
    public static int styleable71_index0;
    public static int styleable3_index1 = 1;
    public static int styleable8_index17 = 17;
    public static int styleable30_index6 = 6;
    public static int styleable35_index4 = 4;
    public static int styleable67_index5 = 5;
    public static int styleable69_index27 = 27;
    public static int styleable71_index1 = 1;
    public static int styleable3_index2 = 2;
    public static int styleable8_index18 = 18;
    public static int styleable13_index0;
    public static int styleable35_index5 = 5;
    public static int styleable67_index6 = 6;
    public static int styleable69_index28 = 28;
    public static int styleable71_index2 = 2;
    public static int styleable8_index19 = 19;
    public static int styleable13_index1 = 1;
    public static int styleable31_index0;
    public static int styleable35_index6 = 6;
    public static int styleable67_index7 = 7;
    public static int styleable69_index29 = 29;
    public static int styleable71_index3 = 3;
    public static int styleable4_index0;
    public static int styleable8_index20 = 20;
    public static int styleable31_index1 = 1;
    public static int styleable35_index7 = 7;
    public static int styleable67_index8 = 8;
    public static int styleable69_index30 = 30;
    public static int styleable71_index4 = 4;
    public static int styleable4_index1 = 1;
    public static int styleable8_index21 = 21;
    public static int styleable14_index0;
    public static int styleable31_index2 = 2;
    public static int styleable35_index8 = 8;
    public static int styleable52_index0;
    public static int styleable67_index9 = 9;
    public static int styleable69_index31 = 31;
    public static int styleable71_index5 = 5;
    public static int styleable4_index2 = 2;
    public static int styleable8_index22 = 22;
    public static int styleable14_index1 = 1;
    public static int styleable31_index3 = 3;
    public static int styleable35_index9 = 9;
    public static int styleable67_index10 = 10;
    public static int styleable69_index32 = 32;
    public static int styleable71_index6 = 6;
    public static int styleable4_index3 = 3;
    /**
     * styleable8 has 25 entries, so styleable8_index24 selects its last value, 2130969836. Its
     * index fields shown skip position 23, which holds 2130969823.
     */
    public static int styleable8_index24 = 24;
    public static int styleable14_index2 = 2;
    public static int styleable31_index4 = 4;
    public static int styleable67_index11 = 11;
    public static int styleable69_index33 = 33;
    public static int styleable71_index7 = 7;
    public static int styleable4_index4 = 4;
    public static int styleable31_index5 = 5;
    public static int styleable67_index12 = 12;
    public static int styleable69_index34 = 34;
    public static int styleable71_index8 = 8;
    public static int styleable4_index5 = 5;
    public static int styleable9_index0;
    public static int styleable31_index6 = 6;
    public static int styleable37_index0;
    public static int styleable55_index0;
    public static int styleable67_index13 = 13;
    public static int styleable69_index35 = 35;
    public static int styleable4_index6 = 6;
    public static int styleable16_index0;
    public static int styleable31_index7 = 7;
    public static int styleable37_index1 = 1;
    public static int styleable67_index14 = 14;
    public static int styleable69_index36 = 36;
    public static int styleable4_index7 = 7;
    public static int styleable10_index0;
    public static int styleable16_index1 = 1;
    public static int styleable31_index8 = 8;
    public static int styleable37_index2 = 2;
    public static int styleable67_index15 = 15;
    public static int styleable69_index37 = 37;
    public static int styleable4_index8 = 8;
    public static int styleable10_index1 = 1;
    public static int styleable31_index9 = 9;
    public static int styleable37_index3 = 3;
    public static int styleable67_index16 = 16;
    public static int styleable69_index38 = 38;
    public static int styleable4_index9 = 9;
    public static int styleable10_index3 = 3;
    public static int styleable31_index10 = 10;
    public static int styleable37_index4 = 4;
    public static int styleable58_index0;
    public static int styleable67_index17 = 17;
    public static int styleable69_index39 = 39;
    /**
     * The array initializers run in declaration order during class initialization, after the index
     * fields above. No array refers to an index field or to another array, so that order does not
     * change any value. styleable1 has nine entries: styleable1_index3 reads 2130969093 and
     * styleable1_index8 reads the last one, 2130969917.
     */
    public static int[] styleable1 = {16842964, 16843919, 16844096, 2130969093, 2130969131, 2130969476, 2130969477, 2130969478,
            2130969917};
    public static int[] styleable2 = {2130969908, 2130969909, 2130969913, 2130969914};
    public static int[] styleable3 = {2130969469, 2130969470, 2130969471};
    /**
     * styleable4 has 28 entries, and every position from 0 to 27 has its own index field. For
     * example, styleable4_index19 reads 2130969288, the first value after the run from 2130968654
     * to 2130968694. Removing or inserting a value here moves every later position, so each index
     * field past that point would need to move with it.
     */
    public static int[] styleable4 = {2130968654, 2130968667, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681,
            2130968682, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691,
            2130968692, 2130968693, 2130968694, 2130969288, 2130969289, 2130969385, 2130969571, 2130969576, 2130969663,
            2130969665, 2130970181, 2130970182};
    public static int[] styleable5 = {16843065, 2130969271, 2130969314, 2130969317, 2130969322, 2130969588, 2130969837,
            2130969840, 2130970137, 2130970140, 2130970157, 2130970233, 2130970239, 2130970241, 2130970242, 2130970243};
    public static int[] styleable6 = {2130968622, 2130968675, 2130969093, 2130969165, 2130969166, 2130969167, 2130969168,
            2130969169, 2130969170, 2130969171, 2130969275, 2130969583, 2130969653, 2130969679, 2130969681, 2130969682,
            2130969760};
    public static int[] styleable7 = {16843072, 2130968930, 2130969338, 2130969812, 2130969823};
    public static int[] styleable8 = {16843039, 16843040, 16843840, 2130968675, 2130968706, 2130968707, 2130968708, 2130968709,
            2130968710, 2130968711, 2130968713, 2130968714, 2130968715, 2130968716, 2130969247, 2130969508, 2130969509,
            2130969510, 2130969679, 2130969681, 2130969682, 2130969686, 2130969812, 2130969823, 2130969836};
    public static int[] styleable9 = {2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968775, 2130968776,
            2130968777, 2130968778, 2130968779, 2130968780};
    /**
     * styleable10 holds 42 values that rise from 16842804 to 2130970067. The first row has eight
     * entries and the next four rows have nine, seven, nine and nine, so position 8 starts the
     * second row at 2130968792. Inserting a value shifts every later entry by one, and each
     * styleable10 index field at or after that position would then point one entry early.
     */
    public static int[] styleable10 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968791,
            2130968792, 2130968796, 2130968797, 2130968800, 2130968801, 2130968802, 2130968804, 2130968805, 2130968806,
            2130968807, 2130968808, 2130968809, 2130968810, 2130968815, 2130968816, 2130968817, 2130968819, 2130968838,
            2130968839, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130969115, 2130969272, 2130969292,
            2130969298, 2130969770, 2130969812, 2130969823, 2130969846, 2130970052, 2130970067};
    public static int[] styleable11 = {2130968790, 2130968811, 2130968812, 2130968813, 2130969802, 2130969872, 2130969874};
    public static int[] styleable12 = {2130969313, 2130969316, 2130969318, 2130969320, 2130969321};
    public static int[] styleable13 = {2130968834, 2130968837};
    public static int[] styleable14 = {2130968835, 2130969542, 2130969803};
    public static int[] styleable15 = {2130968850, 2130968851, 2130968852, 2130968853, 2130968854, 2130968855, 2130968972,
            2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150,
            2130969151, 2130969152, 2130969164, 2130969239, 2130969575, 2130969777, 2130969779, 2130969918, 2130969930,
            2130969932, 2130970105, 2130970108, 2130970109, 2130970116, 2130970117, 2130970120, 2130970123};
    public static int[] styleable16 = {2130969396, 2130969397};
    public static int[] styleable17 = {2130968675, 2130969679, 2130969686};
    public static int[] styleable18 = {2130968849, 2130969093, 2130969154, 2130969155, 2130969272, 2130969846, 2130969861};
    /**
     * styleable19 has two entries: styleable19_index0 (default 0) reads 2130968704 and
     * styleable19_index1 reads 2130968705.
     */
    public static int[] styleable19 = {2130968704, 2130968705};
    public static int[] styleable20 = {16842766, 2130968675, 2130968676, 2130968722, 2130969093, 2130969115, 2130969172,
            2130969173, 2130969272, 2130969290, 2130969573, 2130969734, 2130969770, 2130969812, 2130969823, 2130969846,
            2130970174};
    /**
     * styleable21 is a separate one-element array whose only value equals styleable19[0]. Writing
     * to one array does not change the other, and styleable21_index0 is the only position that can
     * be read without an exception.
     */
    public static int[] styleable21 = {2130968704};
    public static int[] styleable22 = {2130968675, 2130969506, 2130969508, 2130969509, 2130969510};
    public static int[] styleable23 = {2130969285, 2130969481};
    public static int[] styleable24 = {16843017, 16843264, 2130969241};
    public static int[] styleable25 = {2130969506, 2130969508, 2130969509, 2130969510, 2130969679, 2130969681, 2130969682,
            2130969684, 2130969686};
    public static int[] styleable26 = {2130969312, 2130969319, 2130970153, 2130970155, 2130970156};
    public static int[] styleable27 = {2130968938, 2130968939, 2130968954, 2130969317, 2130969321};
    public static int[] styleable28 = {2130968668, 2130968669, 2130968670, 2130968671, 2130968675};
    public static int[] styleable29 = {2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516};
    /**
     * styleable30 has seven entries, 0 to 6. styleable30_index6 reads the last one, 2130969870,
     * and styleable30_index0 reads 16843296.
     */
    public static int[] styleable30 = {16843296, 16843916, 2130969082, 2130969867, 2130969868, 2130969869, 2130969870};
    /**
     * styleable31 has 24 entries, so styleable31_index23 reads its last value, 2130970122. Its
     * first entry, 16842964, is also styleable1[0], so styleable1_index0 and styleable31_index0
     * both give 0 yet belong to different arrays.
     */
    public static int[] styleable31 = {16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968675,
            2130968676, 2130968983, 2130969093, 2130969291, 2130969293, 2130969295, 2130969296, 2130969299, 2130969300,
            2130969673, 2130969770, 2130969812, 2130969823, 2130969920, 2130969921, 2130970122};
    public static int[] styleable32 = {16842766, 16843027, 2130968757, 2130969325, 2130969812, 2130969823};
    public static int[] styleable33 = {16842766, 16843027, 2130968789, 2130969325, 2130969802, 2130969812, 2130969823,
            2130969874};
    public static int[] styleable34 = {16843277, 2130968675, 2130969027, 2130969028, 2130969029, 2130969030, 2130969661,
            2130969747, 2130970256, 2130970257, 2130970258};
    public static int[] styleable35 = {16843191, 16843192, 16843193, 16843194, 2130969335, 2130969349, 2130969350, 2130969357,
            2130969358, 2130969363};
    public static int[] styleable36 = {16843237, 2130968765, 2130968791, 2130968793, 2130968794, 2130968795, 2130968796,
            2130969770, 2130969812, 2130969823, 2130969910, 2130969920, 2130969921};
    /**
     * styleable37 has eleven entries, and styleable37_index10 reads the last, 2130970176. That
     * same value is styleable40[1] and the single entry of styleable65, so the same value can be
     * reached through different arrays at positions 10, 1 and 0.
     */
    public static int[] styleable37 = {16843015, 2130968750, 2130968752, 2130968754, 2130968755, 2130968760, 2130968781,
            2130968798, 2130969118, 2130969126, 2130970176};
    public static int[] styleable38 = {2130969911, 2130969912};
    public static int[] styleable39 = {2130969054, 2130969059, 2130969060, 2130969062, 2130969387};
    public static int[] styleable40 = {2130968760, 2130970176};
    /**
     * Both values here, 2130969812 and 2130969823, also appear as adjacent entries in many longer
     * arrays. For example, they are at positions 37 and 38 in styleable10 and at 63 and 64 in
     * styleable69, so their position depends entirely on which array is being read.
     */
    public static int[] styleable41 = {2130969812, 2130969823};
    public static int[] styleable42 = {2130969026, 2130969919};
    public static int[] styleable43 = {2130970078, 2130970079, 2130970080, 2130970081, 2130970142, 2130970143, 2130970144};
    public static int[] styleable44 = {16843958, 16844144, 16844159, 2130969236, 2130969480};
    public static int[] styleable45 = {16842804, 16844159, 2130969480};
    public static int[] styleable46 = {2130968675, 2130968836, 2130969369};
    public static int[] styleable47 = {2130969503, 2130969505, 2130969653, 2130969931, 2130970107};
    public static int[] styleable48 = {16843093, 16843097, 16843173, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136,
            2130969139, 2130969153, 2130969507, 2130969812};
    public static int[] styleable49 = {2130968616, 2130968675, 2130969093, 2130969286, 2130969287, 2130969294, 2130969333,
            2130969334, 2130969336, 2130969339, 2130969341, 2130969342, 2130969346, 2130969347, 2130969348, 2130969360,
            2130969361, 2130969362, 2130969363, 2130969373, 2130969374, 2130969377, 2130969580, 2130969582};
    public static int[] styleable50 = {2130968848, 2130968964, 2130969131, 2130969138, 2130969140, 2130969141, 2130969264,
            2130969265, 2130969344, 2130969356, 2130969584, 2130969679, 2130969684, 2130969686, 2130969780, 2130969812,
            2130969823, 2130969928};
    public static int[] styleable51 = {16842931, 16842964, 16842973, 16843039, 2130968725, 2130969059, 2130969060, 2130969080,
            2130969093, 2130969112, 2130969264, 2130969334, 2130969337, 2130969340, 2130969341, 2130969342, 2130969343,
            2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969359,
            2130969361, 2130969363, 2130969364, 2130969582, 2130969812, 2130969823, 2130969905, 2130969924, 2130969925,
            2130969926, 2130969927, 2130970131};
    /**
     * styleable52 has one entry, 2130969542, which is also styleable14[1]. Position 0 is its only
     * valid index, and styleable52_index0 supplies it through the default value.
     */
    public static int[] styleable52 = {2130969542};
    public static int[] styleable53 = {2130969589, 2130970180};
    public static int[] styleable54 = {2130969326};
    public static int[] styleable55 = {2130968712};
    public static int[] styleable56 = {16842804, 16843039, 16843087, 16843088, 2130968675, 2130969032, 2130969034, 2130969093,
            2130969240, 2130969273, 2130969476, 2130969477, 2130969653, 2130969920, 2130969921, 2130970048, 2130970104};
    public static int[] styleable57 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968639,
            2130968640, 2130968657, 2130968665, 2130968675, 2130968838, 2130968929, 2130969033, 2130969248, 2130969264,
            2130969273, 2130969301, 2130969388, 2130969742, 2130969743, 2130969786, 2130969787, 2130969788, 2130969929,
            2130969941, 2130970175, 2130970189};
    /**
     * styleable58 has ten values, 2130968978 through 2130968988, with no 2130968983 among them. A
     * value's position therefore cannot be computed by subtracting the first value:
     * styleable58_index5 reads 2130968984, not 2130968983.
     */
    public static int[] styleable58 = {2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968984, 2130968985,
            2130968986, 2130968987, 2130968988};
    public static int[] styleable59 = {2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971,
            2130969812, 2130969823, 2130969920, 2130969921};
    /**
     * The first five values match the first five of styleable8, so styleable60_index2 and
     * styleable8_index2 both read 16843840. At position 5 the arrays diverge: styleable60_index5
     * reads 2130968977, while styleable8_index5 reads 2130968707.
     */
    public static int[] styleable60 = {16843039, 16843040, 16843840, 2130968675, 2130968706, 2130968977, 2130969812, 2130969823};
    public static int[] styleable61 = {16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968782, 2130969261,
            2130969262, 2130969372, 2130969375, 2130969590, 2130970075, 2130970076, 2130970077, 2130970082, 2130970083,
            2130970084, 2130970088, 2130970089, 2130970090, 2130970091, 2130970092, 2130970096, 2130970097, 2130970098,
            2130970099, 2130970137, 2130970138, 2130970139, 2130970141, 2130970145, 2130970146, 2130970147, 2130970148,
            2130970149, 2130970150, 2130970151, 2130970152, 2130970154, 2130970156};
    public static int[] styleable62 = {2130969877, 2130969878, 2130969879};
    public static int[] styleable63 = {16843039, 2130968614, 2130968642, 2130968672, 2130968675, 2130968676, 2130969093,
            2130969569, 2130969812, 2130969823};
    public static int[] styleable64 = {2130970245};
    public static int[] styleable65 = {2130970176};
    public static int[] styleable66 = {16842754, 16842994, 16843087};
    /**
     * styleable67 has 27 entries, 0 to 26, and each has an index field. The values skip 2130969978
     * and 2130969981. So styleable67_index22 reads 2130969979, one more than the first value plus
     * 22, and positions 25 and 26 read 2130969983 and 2130969984.
     */
    public static int[] styleable67 = {2130969956, 2130969957, 2130969958, 2130969959, 2130969960, 2130969961, 2130969962,
            2130969963, 2130969964, 2130969965, 2130969966, 2130969967, 2130969968, 2130969969, 2130969970, 2130969971,
            2130969972, 2130969973, 2130969974, 2130969975, 2130969976, 2130969977, 2130969979, 2130969980, 2130969982,
            2130969983, 2130969984};
    public static int[] styleable68 = {2130970057};
    /**
     * styleable69 is the longest array, with 75 entries. styleable69_index74 reads its last value,
     * 2130969940, and styleable69_index0 reads 16842766. Its index fields shown stop at 62 and
     * resume at 65, so positions 63 and 64 (2130969812 and 2130969823) are reachable only with
     * literal indexes.
     */
    public static int[] styleable69 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968730,
            2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738, 2130968739,
            2130968740, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130969013, 2130969014,
            2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969119,
            2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969128, 2130969129, 2130969137, 2130969267,
            2130969268, 2130969269, 2130969270, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969690,
            2130969691, 2130969692, 2130969693, 2130969694, 2130969706, 2130969707, 2130969708, 2130969730, 2130969731,
            2130969732, 2130969812, 2130969823, 2130969898, 2130969899, 2130969900, 2130969901, 2130969902, 2130969903,
            2130969904, 2130969938, 2130969939, 2130969940};
    public static int[] styleable70 = {16842804, 2130969113, 2130969114};
    /**
     * styleable71 has nine entries. styleable71_index8 reads the last, 2130969845, and
     * styleable71_index0 reads 16842804, the same first value as styleable10, styleable45,
     * styleable56, styleable57 and styleable70.
     */
    public static int[] styleable71 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968675,
            2130969845};
}
