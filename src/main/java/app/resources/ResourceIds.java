/*
 * Holds fixed integer tables for styled views: int arrays of attribute ids, and int constants that
 * name positions within such arrays. No methods run here; the arrays are built once when the class
 * is initialized, and the int constants are compile-time values. A caller pairs an array with an
 * index constant to pick out one attribute. An index is only meaningful for the array it was
 * numbered against, because the same id sits at different positions in different arrays:
 * 2130969225 is at position 8 in styleablew but at 12 in styleabley.
 */
package app.resources;

// Attribute id arrays for styled views and the indices into them.
public final class ResourceIds {
  /**
   * Every int field here has a constant initializer, so Java copies its value into each class that
   * reads it at that class's compile time; a changed value reaches those readers only after they
   * are recompiled. The plain upper-case run resA through resP counts 1 to 16 with no gaps, and no
   * name in that run takes position 0.
   */
  public static final int resA = 1;

  /**
   * resA0 is 33 because the digit-0 run counts from resJ0 = 0 through the lower-case letters to
   * resz0 = 32 and then carries on into upper-case letters. It ends at resH0 = 41, so an array
   * read with this run needs at least 42 entries.
   */
  public static final int resA0 = 33;

  /**
   * resA2, resB2 and resC2 give 7, 8 and 9, the same values as resL2, resM2 and resN2. Read
   * against one array, resA2 and resL2 would fetch the same slot.
   */
  public static final int resA2 = 7;

  /**
   * The digit-3 run from resA3 = 3 steps by one per letter up to resR3 = 20 with no gap, so an
   * array read with it needs at least 21 entries. Positions 0 to 2 are named by the separate short
   * runs resY3/resa3/resb3, resd3/rese3/resf3, resi3/resj3/resk3 and resx3/resy3/resz3, each
   * counting 0, 1, 2.
   */
  public static final int resA3 = 3;

  /**
   * resA4 to resD4 count 4 to 7. The longer digit-4 run starts again at resO4 = 0, so resA4 and
   * resS4 both hold 4.
   */
  public static final int resA4 = 4;

  /**
   * This is the middle of one long index sequence. resf5 = 1 through resz5 = 21 comes first, resA5
   * = 22 through resZ5 = 47 continues it, and resa6 = 48 through reso6 = 64 ends it, so an array
   * read with the whole sequence needs at least 65 entries.
   */
  public static final int resA5 = 22;

  public static final int resB = 2;

  public static final int resB0 = 34;

  public static final int resB2 = 8;

  public static final int resB3 = 4;

  public static final int resB4 = 5;

  public static final int resB5 = 23;

  public static final int resC = 3;

  public static final int resC0 = 35;

  public static final int resC2 = 9;

  public static final int resC3 = 5;

  public static final int resC4 = 6;

  public static final int resC5 = 24;

  public static final int resD = 4;

  public static final int resD0 = 36;

  public static final int resD3 = 6;

  public static final int resD4 = 7;

  public static final int resD5 = 25;

  public static final int resE = 5;

  public static final int resE0 = 37;

  /**
   * The digit-2 run resE2 through resN2 counts 0 to 9, one per letter. The values of resA2 to
   * resC2 overlap its upper end.
   */
  public static final int resE2 = 0;

  public static final int resE3 = 7;

  public static final int resE5 = 26;

  public static final int resF = 6;

  /**
   * resF0 jumps from resE0 = 37 to 39, so no constant here names position 38 of the digit-0 run.
   */
  public static final int resF0 = 39;

  public static final int resF2 = 1;

  public static final int resF3 = 8;

  public static final int resF5 = 27;

  public static final int resG = 7;

  public static final int resG0 = 40;

  public static final int resG2 = 2;

  public static final int resG3 = 9;

  public static final int resG5 = 28;

  public static final int resH = 8;

  public static final int resH0 = 41;

  public static final int resH2 = 3;

  public static final int resH3 = 10;

  public static final int resH5 = 29;

  public static final int resI = 9;

  public static final int resI2 = 4;

  public static final int resI3 = 11;

  public static final int resI5 = 30;

  public static final int resJ = 10;

  /**
   * resJ0 = 0 starts the long digit-0 run. It goes from J0 to P0 (0 to 6), skips the upper-case
   * letters Q to Z, and resumes at resa0 = 7. resS0, resT0, resV0, resW0 and resX0 are outside it
   * and form their own short counts.
   */
  public static final int resJ0 = 0;

  public static final int resJ2 = 5;

  public static final int resJ3 = 12;

  public static final int resJ5 = 31;

  public static final int resK = 11;

  public static final int resK0 = 1;

  public static final int resK2 = 6;

  public static final int resK3 = 13;

  public static final int resK5 = 32;

  public static final int resL = 12;

  public static final int resL0 = 2;

  public static final int resL2 = 7;

  public static final int resL3 = 14;

  public static final int resL5 = 33;

  public static final int resM = 13;

  public static final int resM0 = 3;

  public static final int resM2 = 8;

  public static final int resM3 = 15;

  public static final int resM5 = 34;

  public static final int resN = 14;

  public static final int resN0 = 4;

  public static final int resN2 = 9;

  public static final int resN3 = 16;

  public static final int resN5 = 35;

  public static final int resO = 15;

  public static final int resO0 = 5;

  public static final int resO3 = 17;

  /**
   * resO4 = 0 opens the main digit-4 run, which rises by one per letter to resY4 = 10. resd4,
   * resf4, resi4 and resw4 all hold 0 as well, because they start their own counts.
   */
  public static final int resO4 = 0;

  public static final int resO5 = 36;

  public static final int resP = 16;

  public static final int resP0 = 6;

  /**
   * resP1 through resS1 count 0 to 3. Later digit-1 names restart at 0 several times (resV1,
   * resX1, resm1, resq1, ress1, resx1), so most digit-1 values are small and repeat across groups.
   */
  public static final int resP1 = 0;

  public static final int resP3 = 18;

  public static final int resP4 = 1;

  public static final int resP5 = 37;

  public static final int resQ1 = 1;

  /**
   * resQ2 and resR2 count 0 and 1. resT2/resU2, resr2/ress2/rest2 and resv2 through resy2 form
   * further small digit-2 counts. Equal values, such as the zeros in resQ2, resT2, resW2, resZ2
   * and resr2, select the same slot of any single array.
   */
  public static final int resQ2 = 0;

  public static final int resQ3 = 19;

  public static final int resQ4 = 2;

  public static final int resQ5 = 38;

  public static final int resR1 = 2;

  public static final int resR2 = 1;

  public static final int resR3 = 20;

  public static final int resR4 = 3;

  public static final int resR5 = 39;

  /**
   * resS0 and resT0 give 0 and 1, the same values as resJ0 and resK0, so they sit outside the long
   * digit-0 run.
   */
  public static final int resS0 = 0;

  public static final int resS1 = 3;

  public static final int resS4 = 4;

  public static final int resS5 = 40;

  /**
   * The plain-letter names resT through resZ count 0 to 6, a second plain run that does start at
   * 0. resn, reso and resz give 0, 1 and 0, which are further starts.
   */
  public static final int resT = 0;

  public static final int resT0 = 1;

  public static final int resT2 = 0;

  public static final int resT4 = 5;

  public static final int resT5 = 41;

  public static final int resU = 1;

  public static final int resU2 = 1;

  public static final int resU4 = 6;

  public static final int resU5 = 42;

  public static final int resV = 2;

  /**
   * resV0, resW0 and resX0 count 0, 1, 2, another separate start among the digit-0 names.
   */
  public static final int resV0 = 0;

  public static final int resV1 = 0;

  public static final int resV4 = 7;

  public static final int resV5 = 43;

  public static final int resW = 3;

  public static final int resW0 = 1;

  public static final int resW2 = 0;

  public static final int resW4 = 8;

  public static final int resW5 = 44;

  public static final int resX = 4;

  public static final int resX0 = 2;

  public static final int resX1 = 0;

  public static final int resX2 = 1;

  public static final int resX4 = 9;

  public static final int resX5 = 45;

  public static final int resY = 5;

  public static final int resY1 = 1;

  public static final int resY3 = 0;

  public static final int resY4 = 10;

  public static final int resY5 = 46;

  public static final int resZ = 6;

  public static final int resZ1 = 2;

  public static final int resZ2 = 0;

  /**
   * resZ4 jumps from resY4 = 10 to 12, so position 11 of that run has no name.
   */
  public static final int resZ4 = 12;

  public static final int resZ5 = 47;

  public static final int resa0 = 7;

  public static final int resa2 = 3;

  public static final int resa3 = 1;

  /**
   * resa5 is 14, the same value as ress5. In the steady run resf5 = 1 to resz5 = 21, position 14
   * is held by ress5, so resa5 lies outside that run. Against one array, the two names read the
   * same slot.
   */
  public static final int resa5 = 14;

  /**
   * resa6 = 48 picks up directly after resZ5 = 47, so the digit-5 and digit-6 names form one
   * continuous index sequence.
   */
  public static final int resa6 = 48;

  public static final int resb0 = 8;

  public static final int resb2 = 4;

  public static final int resb3 = 2;

  public static final int resb6 = 49;

  public static final int resc0 = 9;

  public static final int resc2 = 5;

  /**
   * resc5 and rese5 are both 0, the slot just before resf5 = 1, so either can name position 0 of
   * that sequence. Read against one array, both give the same entry.
   */
  public static final int resc5 = 0;

  public static final int resc6 = 50;

  public static final int resd0 = 10;

  public static final int resd2 = 6;

  public static final int resd3 = 0;

  public static final int resd4 = 0;

  public static final int resd6 = 51;

  public static final int rese0 = 11;

  public static final int rese2 = 7;

  public static final int rese3 = 1;

  public static final int rese5 = 0;

  public static final int rese6 = 52;

  public static final int resf0 = 12;

  public static final int resf2 = 8;

  public static final int resf3 = 2;

  public static final int resf4 = 0;

  public static final int resf5 = 1;

  public static final int resf6 = 53;

  public static final int resg0 = 13;

  public static final int resg2 = 9;

  public static final int resg5 = 2;

  public static final int resg6 = 54;

  public static final int resh0 = 14;

  public static final int resh2 = 10;

  public static final int resh5 = 3;

  /**
   * resh6 = 57 follows resg6 = 54, so positions 55 and 56 of the sequence have no name.
   */
  public static final int resh6 = 57;

  public static final int resi0 = 15;

  public static final int resi2 = 11;

  public static final int resi3 = 0;

  public static final int resi4 = 0;

  public static final int resi5 = 4;

  public static final int resi6 = 58;

  public static final int resj0 = 16;

  public static final int resj2 = 12;

  public static final int resj3 = 1;

  public static final int resj4 = 1;

  public static final int resj5 = 5;

  public static final int resj6 = 59;

  public static final int resk0 = 17;

  public static final int resk2 = 13;

  public static final int resk3 = 2;

  public static final int resk4 = 2;

  public static final int resk5 = 6;

  public static final int resk6 = 60;

  public static final int resl0 = 18;

  public static final int resl2 = 14;

  public static final int resl4 = 3;

  public static final int resl5 = 7;

  public static final int resl6 = 61;

  public static final int resm0 = 19;

  public static final int resm1 = 0;

  public static final int resm2 = 15;

  public static final int resm4 = 4;

  public static final int resm5 = 8;

  public static final int resm6 = 62;

  public static final int resn = 0;

  public static final int resn0 = 20;

  public static final int resn1 = 1;

  public static final int resn2 = 16;

  public static final int resn4 = 5;

  public static final int resn5 = 9;

  public static final int resn6 = 63;

  public static final int reso = 1;

  public static final int reso0 = 21;

  /**
   * reso2 = 19 follows resn2 = 16, so positions 17 and 18 of the lower-case digit-2 run (resa2 = 3
   * up to resp2 = 20) have no name.
   */
  public static final int reso2 = 19;

  public static final int reso4 = 6;

  public static final int reso5 = 10;

  public static final int reso6 = 64;

  public static final int resp0 = 22;

  public static final int resp2 = 20;

  public static final int resp4 = 7;

  public static final int resp5 = 11;

  public static final int resq0 = 23;

  public static final int resq1 = 0;

  public static final int resq4 = 8;

  public static final int resq5 = 12;

  /**
   * resq6, resr6 and ress6 restart at 0, 1 and 2, so they do not continue the digit-6 run that
   * ended at reso6 = 64.
   */
  public static final int resq6 = 0;

  public static final int resr0 = 24;

  public static final int resr2 = 0;

  public static final int resr4 = 9;

  public static final int resr5 = 13;

  public static final int resr6 = 1;

  public static final int ress0 = 25;

  public static final int ress1 = 0;

  public static final int ress2 = 1;

  public static final int ress5 = 14;

  public static final int ress6 = 2;

  public static final int rest0 = 26;

  public static final int rest1 = 1;

  public static final int rest2 = 2;

  public static final int rest5 = 15;

  public static final int resu0 = 27;

  public static final int resu5 = 16;

  public static final int resv0 = 28;

  public static final int resv2 = 1;

  public static final int resv5 = 17;

  public static final int resw0 = 29;

  public static final int resw2 = 2;

  public static final int resw4 = 0;

  public static final int resw5 = 18;

  public static final int resx0 = 30;

  public static final int resx1 = 0;

  public static final int resx2 = 3;

  public static final int resx3 = 0;

  public static final int resx4 = 1;

  public static final int resx5 = 19;

  public static final int resy0 = 31;

  public static final int resy1 = 1;

  public static final int resy2 = 4;

  public static final int resy3 = 1;

  public static final int resy4 = 2;

  public static final int resy5 = 20;

  public static final int resz = 0;

  public static final int resz0 = 32;

  public static final int resz1 = 2;

  public static final int resz2 = 6;

  public static final int resz3 = 2;

  public static final int resz4 = 3;

  /**
   * resz5 = 21 is one below resA5 = 22, where the same sequence carries on with upper-case
   * letters.
   */
  public static final int resz5 = 21;

  /**
   * final fixes only the array reference. Elements can still be written, and every reader shares
   * this one array object. styleablea holds 29 ids in ascending order, so valid indices are 0 to
   * 28. Its six consecutive ids 2130968790 to 2130968795, at positions 3 to 8, also fill positions
   * 5 to 10 of styleablet6.
   */
  public static final int[] styleablea = new int[] {
      2130968636, 2130968643, 2130968644, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968833, 2130968853, 2130968854, 2130968879, 2130968969, 2130968976, 2130968982, 2130968983, 2130968986, 2130968999, 2130969017, 2130969127, 2130969207, 2130969258, 2130969265, 2130969266, 2130969347, 2130969351, 2130969442, 2130969454
  };

  /**
   * A one-entry array such as this one has only index 0. Its id 16842931 is also the first entry
   * of styleableh1 and styleableL1.
   */
  public static final int[] styleableb = new int[] {
     16842931
  };

  /**
   * The only id here is also the first entry of styleableR.
   */
  public static final int[] styleablec = new int[] {
     16843071
  };

  /**
   * This array has length 0, so no index is valid for it, and reading any element throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final int[] styleabled = new int[] {

  };

  /**
   * Five of these six ids also appear in styleablea; only 2130968751 does not. Shared ids sit at
   * different positions: 2130968969 is at position 3 here and at 13 in styleablea.
   */
  public static final int[] styleablee = new int[] {
      2130968636, 2130968643, 2130968751, 2130968969, 2130969351, 2130969454
  };

  public static final int[] styleablef = new int[] {
      2130968901, 2130969005
  };

  public static final int[] styleableg = new int[] {
      16842994, 2130968690, 2130968691, 2130969116, 2130969117, 2130969202, 2130969310, 2130969312
  };

  /**
   * styleableh and styleableG4 hold the same six ids in the same order, but they are separate
   * array objects, so writing an element of one does not change the other.
   */
  public static final int[] styleableh = new int[] {
      16843036, 16843156, 16843157, 16843158, 16843532, 16843533
  };

  /**
   * The last id here, 16843161, is also the first entry of styleablej and the only entry of
   * styleableH4. The first id, 16842960, also leads styleableF4, styleablew6 and styleableB6.
   */
  public static final int[] styleablei = new int[] {
      16842960, 16843161
  };

  public static final int[] styleablej = new int[] {
      16843161, 16843849, 16843850, 16843851
  };

  public static final int[] styleablek = new int[] {
      16842964, 16843919, 16844096, 2130968879, 2130968902, 2130969106, 2130969107, 2130969341
  };

  public static final int[] styleablel = new int[] {
      2130969335, 2130969336, 2130969338, 2130969339
  };

  public static final int[] styleablem = new int[] {
      2130969104, 2130969105
  };

  public static final int[] styleablep = new int[] {
      16843033, 2130969325, 2130969440, 2130969441
  };

  public static final int[] styleableq = new int[] {
      16843074, 2130969436, 2130969437, 2130969438
  };

  public static final int[] styleabler = new int[] {
      16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
  };

  /**
   * styleables has 21 entries, indices 0 to 20. Its ids 2130968948, 2130968957, 2130969392 and
   * 2130969420 are also the last four entries of styleableN4.
   */
  public static final int[] styleables = new int[] {
      16842804, 2130968630, 2130968631, 2130968632, 2130968633, 2130968634, 2130968862, 2130968863, 2130968864, 2130968865, 2130968867, 2130968868, 2130968869, 2130968870, 2130968926, 2130968948, 2130968957, 2130969039, 2130969109, 2130969392, 2130969420
  };

  /**
   * Positions in styleablet, as in every table here, are dense. Inserting or removing one id
   * shifts every later position, so each index constant numbered against this array from that
   * point on would have to shift with it.
   */
  public static final int[] styleablet = new int[] {
      16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968629, 2130968666, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968693, 2130968694, 2130968706, 2130968715, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968772, 2130968773, 2130968780, 2130968805, 2130968850, 2130968851, 2130968852, 2130968855, 2130968857, 2130968873, 2130968874, 2130968876, 2130968877, 2130968878, 2130968982, 2130968997, 2130969112, 2130969113, 2130969114, 2130969115, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969232, 2130969233, 2130969234, 2130969257, 2130969259, 2130969270, 2130969272, 2130969273, 2130969274, 2130969291, 2130969292, 2130969293, 2130969294, 2130969322, 2130969323, 2130969358, 2130969403, 2130969405, 2130969406, 2130969407, 2130969409, 2130969410, 2130969411, 2130969412, 2130969415, 2130969416, 2130969456, 2130969457, 2130969458, 2130969459, 2130969488, 2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969506
  };

  public static final int[] styleableu = new int[] {
      2130968637, 2130968647, 2130968649, 2130968984, 2130969160, 2130969214, 2130969487
  };

  public static final int[] styleablev = new int[] {
      16843065, 2130968974, 2130969000, 2130969171, 2130969303, 2130969305, 2130969466, 2130969469, 2130969471
  };

  public static final int[] styleablew = new int[] {
      2130968645, 2130968879, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968977, 2130969225, 2130969227, 2130969228
  };

  public static final int[] styleablex = new int[] {
      2130969012
  };

  public static final int[] styleabley = new int[] {
      16843039, 16843840, 2130968645, 2130968656, 2130968657, 2130968658, 2130968659, 2130968660, 2130968662, 2130968663, 2130968664, 2130968963, 2130969225, 2130969227, 2130969228, 2130969231, 2130969297, 2130969300
  };

  public static final int[] styleableQ = new int[] {
      2130968616
  };

  public static final int[] styleableR = new int[] {
      16843071, 16843072, 2130968697, 2130968698, 2130968699, 2130968701, 2130968702, 2130968703, 2130968796, 2130968797, 2130968799, 2130968800, 2130968802
  };

  /**
   * styleableS has exactly 42 entries, indices 0 to 41, with 2130969297 and 2130969300 at
   * positions 37 and 38. That pair recurs in many tables here, and styleableV2 consists of just
   * those two ids.
   */
  public static final int[] styleableS = new int[] {
      16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968709, 2130968710, 2130968713, 2130968714, 2130968716, 2130968717, 2130968718, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968731, 2130968732, 2130968733, 2130968735, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968891, 2130968975, 2130968987, 2130968991, 2130969281, 2130969297, 2130969300, 2130969307, 2130969417, 2130969421
  };

  public static final int[] styleableI0 = new int[] {
      2130968708, 2130968727, 2130968728, 2130968729, 2130969295, 2130969313, 2130969314
  };

  public static final int[] styleableQ0 = new int[] {
      2130969001, 2130969003, 2130969004
  };

  public static final int[] styleableR0 = new int[] {
      2130968740, 2130968743
  };

  public static final int[] styleableU0 = new int[] {
      2130968741, 2130969152, 2130969296
  };

  public static final int[] styleableY0 = new int[] {
      2130968755, 2130968756, 2130968803, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968913, 2130968959, 2130969163, 2130969286, 2130969288, 2130969342, 2130969442, 2130969444, 2130969445, 2130969455
  };

  public static final int[] styleableZ0 = new int[] {
      2130969048, 2130969049
  };

  public static final int[] styleablea1 = new int[] {
      16843173, 16843551, 2130968617
  };

  public static final int[] styleableb1 = new int[] {
      16843015, 2130968688, 2130968695, 2130968696
  };

  public static final int[] styleablec1 = new int[] {
      16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968620, 2130968651, 2130968652, 2130968653, 2130968705, 2130968785, 2130968786, 2130968861, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969196, 2130969197, 2130969240, 2130969247, 2130969475, 2130969477, 2130969489
  };

  public static final int[] styleabled1 = new int[] {
      16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968651, 2130968652, 2130968653, 2130968705, 2130968782, 2130968785, 2130968786, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130969042, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969103
  };

  public static final int[] styleablee1 = new int[] {
      2130968788, 2130969251
  };

  /**
   * styleablef1 matches styleablec1 entry for entry, except that it adds 16843189, 16843190 and
   * 2130968848 and lacks styleablec1's final id, 2130969489. Because of the additions, a shared id
   * sits two places higher here from 16843551 onward and three places higher from 2130968861
   * onward. For example, 16843551 is at position 13 in styleablec1 and at 15 here.
   */
  public static final int[] styleablef1 = new int[] {
      16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968620, 2130968651, 2130968652, 2130968653, 2130968705, 2130968785, 2130968786, 2130968848, 2130968861, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969196, 2130969197, 2130969240, 2130969247, 2130969475, 2130969477
  };

  public static final int[] styleableg1 = new int[] {
      2130969035, 2130969340
  };

  public static final int[] styleableh1 = new int[] {
      16842931, 2130969045, 2130969046, 2130969047, 2130969092, 2130969101, 2130969102
  };

  public static final int[] styleablei1 = new int[] {
      2130968628, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130968834, 2130968835
  };

  public static final int[] styleablej1 = new int[] {
      2130968626, 2130968627, 2130968650, 2130968758, 2130968866, 2130968962, 2130969321, 2130969424
  };

  public static final int[] styleablek1 = new int[] {
      2130968754, 2130968879, 2130968911, 2130968975, 2130969307, 2130969311
  };

  public static final int[] styleablel1 = new int[] {
      2130968654, 2130968655
  };

  public static final int[] styleableo1 = new int[] {
      16842766, 2130968645, 2130968646, 2130968665, 2130968879, 2130968891, 2130968919, 2130968920, 2130968975, 2130968985, 2130969162, 2130969264, 2130969281, 2130969297, 2130969300, 2130969307, 2130969484
  };

  public static final int[] styleablep1 = new int[] {
      2130968654
  };

  public static final int[] styleabler1 = new int[] {
      2130969026, 2130969110
  };

  /**
   * These seven ids are consecutive, 2130968949 to 2130968955, so position k holds 2130968949 + k.
   */
  public static final int[] styleableu1 = new int[] {
      2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955
  };

  public static final int[] styleablev1 = new int[] {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130968947, 2130968956, 2130968957, 2130968958, 2130969482
  };

  public static final int[] styleablew1 = new int[] {
      16843017, 16843264, 2130968960
  };

  public static final int[] styleableA1 = new int[] {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
  };

  public static final int[] styleableB1 = new int[] {
      16843173, 16844052
  };

  public static final int[] styleableC1 = new int[] {
      2130968619, 2130968682, 2130968804, 2130968824, 2130969223, 2130969282, 2130969283, 2130969284, 2130969491
  };

  /**
   * styleableD1's four ids are positions 12 to 15 of styleabley, and its first three are positions
   * 8 to 10 of styleablew. An index built for one of these arrays therefore picks a different id
   * in the others.
   */
  public static final int[] styleableD1 = new int[] {
      2130969225, 2130969227, 2130969228, 2130969231
  };

  /**
   * styleableE1 has 18 entries: the ten consecutive ids 16843551 to 16843560, then 16843770,
   * 16843840 and six larger ids.
   */
  public static final int[] styleableE1 = new int[] {
      16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968826, 2130968961, 2130969196, 2130969198, 2130969475, 2130969477
  };

  /**
   * styleableF1 and styleableH1 both have 20 entries and agree on their first 16, which are
   * styleableE1 without 16843552 and 16843553. They differ only at the end: F1 holds 2130969493 to
   * 2130969496, while H1 holds 2130969492 to 2130969495.
   */
  public static final int[] styleableF1 = new int[] {
      16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968826, 2130968961, 2130969196, 2130969198, 2130969475, 2130969477, 2130969493, 2130969494, 2130969495, 2130969496
  };

  public static final int[] styleableG1 = new int[] {
      2130968826, 2130968861, 2130968961, 2130969033, 2130969198, 2130969240, 2130969242, 2130969243, 2130969244, 2130969245, 2130969315, 2130969475
  };

  public static final int[] styleableH1 = new int[] {
      16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968826, 2130968961, 2130969196, 2130969198, 2130969475, 2130969477, 2130969492, 2130969493, 2130969494, 2130969495
  };

  public static final int[] styleableI1 = new int[] {
      2130968961, 2130969198, 2130969199, 2130969200, 2130969216, 2130969218, 2130969219, 2130969479, 2130969480, 2130969481
  };

  public static final int[] styleableJ1 = new int[] {
      16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968651, 2130968652, 2130968653, 2130968705, 2130968785, 2130968786, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969161, 2130969165, 2130969170, 2130969174
  };

  public static final int[] styleableK1 = new int[] {
      16842927, 16842948, 16843046, 16843047, 16843048, 2130968854, 2130968856, 2130969166, 2130969306
  };

  public static final int[] styleableL1 = new int[] {
      16842931, 16842996, 16842997, 16843137
  };

  public static final int[] styleableM1 = new int[] {
      2130968998, 2130969002
  };

  public static final int[] styleableN1 = new int[] {
      16843436, 16843437
  };

  /**
   * The four consecutive ids 2130968638 to 2130968641 fill positions 0 to 3.
   */
  public static final int[] styleableO1 = new int[] {
      2130968638, 2130968639, 2130968640, 2130968641
  };

  /**
   * The five consecutive ids 2130969129 to 2130969133 fill positions 0 to 4.
   */
  public static final int[] styleableT1 = new int[] {
      2130969129, 2130969130, 2130969131, 2130969132, 2130969133
  };

  public static final int[] styleableU1 = new int[] {
      16843296
  };

  public static final int[] styleableW1 = new int[] {
      16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968645, 2130968646, 2130968812, 2130968879, 2130968986, 2130968988, 2130968989, 2130968990, 2130968992, 2130968993, 2130969281, 2130969297, 2130969300, 2130969343, 2130969344
  };

  public static final int[] styleableq2 = new int[] {
      2130968707, 2130969295, 2130969314
  };

  public static final int[] styleableu2 = new int[] {
      16843277, 2130968838, 2130968839, 2130968840, 2130968841, 2130969212, 2130969271, 2130969507, 2130969508, 2130969509
  };

  public static final int[] styleableD2 = new int[] {
      16843191, 16843192, 16843193, 16843194, 2130969010, 2130969019, 2130969020, 2130969027, 2130969028, 2130969032
  };

  public static final int[] styleableO2 = new int[] {
      16843237, 2130968700, 2130968709, 2130968711, 2130968712, 2130968713, 2130969281, 2130969297, 2130969300, 2130969337, 2130969343, 2130969344
  };

  /**
   * styleableP2 and styleableS2 are separate arrays with identical contents. Their second id,
   * 2130969485, is also the only entry of styleableK4.
   */
  public static final int[] styleableP2 = new int[] {
      2130968695, 2130969485
  };

  public static final int[] styleableS2 = new int[] {
      2130968695, 2130969485
  };

  public static final int[] styleableV2 = new int[] {
      2130969297, 2130969300
  };

  /**
   * styleableY2 and styleablec3 differ only in their first id. Both hold 16844159 and 2130969109
   * at positions 1 and 2.
   */
  public static final int[] styleableY2 = new int[] {
      16843958, 16844159, 2130969109
  };

  public static final int[] styleablec3 = new int[] {
      16842804, 16844159, 2130969109
  };

  public static final int[] styleableg3 = new int[] {
      2130968742, 2130969034
  };

  public static final int[] styleableh3 = new int[] {
      2130969206, 2130969348, 2130969443
  };

  public static final int[] styleablel3 = new int[] {
      16842766, 16842960, 16843156, 16843230, 16843231, 16843232
  };

  /**
   * styleablem3 has 23 entries: 13 ids up to 16843375, then ten larger ones from 2130968590 to
   * 2130969461.
   */
  public static final int[] styleablem3 = new int[] {
      16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968590, 2130968608, 2130968610, 2130968618, 2130968789, 2130968992, 2130968993, 2130969215, 2130969304, 2130969461
  };

  public static final int[] styleablen3 = new int[] {
      16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969263, 2130969345
  };

  /**
   * Six consecutive ids, 2130969175 to 2130969180, so position k holds 2130969175 + k.
   */
  public static final int[] styleableo3 = new int[] {
      2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180
  };

  public static final int[] styleablep3 = new int[] {
      2130968620, 2130968861, 2130969195, 2130969197, 2130969240, 2130969475
  };

  public static final int[] styleableq3 = new int[] {
      2130969217, 2130969220
  };

  public static final int[] styleabler3 = new int[] {
      2130968623, 2130968825, 2130969042, 2130969181, 2130969196, 2130969308
  };

  public static final int[] styleables3 = new int[] {
      2130968842, 2130969043
  };

  /**
   * Three consecutive ids, 2130969389 to 2130969391.
   */
  public static final int[] styleablet3 = new int[] {
      2130969389, 2130969390, 2130969391
  };

  public static final int[] styleableu3 = new int[] {
      2130968645, 2130968879, 2130969009, 2130969014, 2130969015, 2130969018, 2130969030, 2130969031, 2130969032, 2130969038, 2130969167
  };

  public static final int[] styleablev3 = new int[] {
      2130968968, 2130969168
  };

  /**
   * styleablew3 has 23 entries. It shares 2130968879, 2130969009, 2130969014, 2130969015,
   * 2130969032 and 2130969167 with styleableu3, always at different positions; for example,
   * 2130969009 is at position 5 here and at 2 there.
   */
  public static final int[] styleablew3 = new int[] {
      16842964, 16842973, 16843039, 2130968879, 2130968968, 2130969009, 2130969011, 2130969013, 2130969014, 2130969015, 2130969016, 2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969029, 2130969032, 2130969167, 2130969297, 2130969300
  };

  public static final int[] styleableS3 = new int[] {
      2130968739, 2130969387
  };

  public static final int[] styleableT3 = new int[] {
      2130968858, 2130968859, 2130968860, 2130969108, 2130969157, 2130969164, 2130969201, 2130969210, 2130969221, 2130969462, 2130969463, 2130969464
  };

  public static final int[] styleableU3 = new int[] {
      16843126, 16843465, 2130969222
  };

  public static final int[] styleableV3 = new int[] {
      2130969334
  };

  public static final int[] styleableW3 = new int[] {
      16842972, 16843551, 2130969081, 2130969196, 2130969489
  };

  public static final int[] styleableX3 = new int[] {
      2130969152
  };

  public static final int[] styleableZ3 = new int[] {
      2130969172, 2130969486
  };

  public static final int[] styleablea4 = new int[] {
      2130969224, 2130969230
  };

  public static final int[] styleableb4 = new int[] {
      16842948, 16842987, 16842993, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130969044, 2130969280, 2130969320, 2130969326
  };

  public static final int[] styleablec4 = new int[] {
      2130969006
  };

  public static final int[] styleablee4 = new int[] {
      2130968661
  };

  public static final int[] styleableg4 = new int[] {
      16842970, 16843039, 16843296, 16843364, 2130968744, 2130968781, 2130968844, 2130968964, 2130968994, 2130969041, 2130969267, 2130969268, 2130969289, 2130969290, 2130969346, 2130969355, 2130969490
  };

  /**
   * These ten ids run from 2130968807 to 2130968817 with 2130968812 absent. Position k holds
   * 2130968807 + k for k up to 4, and 2130968808 + k from position 5 on.
   */
  public static final int[] styleableh4 = new int[] {
      2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817
  };

  /**
   * Positions 0 to 6 hold the consecutive ids 2130968796 to 2130968802. Five of them, all but
   * 2130968798 and 2130968801, also appear in styleableR.
   */
  public static final int[] styleables4 = new int[] {
      2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130969297, 2130969300, 2130969343, 2130969344
  };

  public static final int[] styleablet4 = new int[] {
      16842766, 16842788, 16843078, 16843486, 16843487, 2130968966, 2130968967, 2130969036, 2130969037, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969433, 2130969434, 2130969435, 2130969439, 2130969466, 2130969467, 2130969468, 2130969470
  };

  public static final int[] styleableu4 = new int[] {
      2130969317, 2130969318, 2130969319
  };

  public static final int[] styleablev4 = new int[] {
      16843039, 2130968609, 2130968621, 2130968642, 2130968645, 2130968646, 2130968879, 2130969158
  };

  public static final int[] styleableE4 = new int[] {
      16842930, 16843126, 16843131, 16843362, 2130969258
  };

  public static final int[] styleableF4 = new int[] {
      16842960, 2130968787
  };

  public static final int[] styleableG4 = new int[] {
      16843036, 16843156, 16843157, 16843158, 16843532, 16843533
  };

  public static final int[] styleableH4 = new int[] {
      16843161
  };

  public static final int[] styleableI4 = new int[] {
      2130968845
  };

  public static final int[] styleableJ4 = new int[] {
      16843044, 16843045, 16843074, 2130969309, 2130969324, 2130969356, 2130969357, 2130969359, 2130969430, 2130969431, 2130969432, 2130969465, 2130969472, 2130969473
  };

  public static final int[] styleableK4 = new int[] {
     2130969485
  };

  public static final int[] styleableL4 = new int[] {
      16842754, 16842994, 16843087
  };

  /**
   * styleableM4 has 26 entries. Ids 2130969360 to 2130969382 fill positions 0 to 22; 2130969383 is
   * absent, so positions 23 to 25 hold 2130969384 to 2130969386.
   */
  public static final int[] styleableM4 = new int[] {
      2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969384, 2130969385, 2130969386
  };

  public static final int[] styleableN4 = new int[] {
      16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968948, 2130968957, 2130969392, 2130969420
  };

  public static final int[] styleableb5 = new int[] {
     2130969418
  };

  /**
   * styleabled5 has exactly 65 entries, indices 0 to 64. Positions 55 and 56 hold 2130969297 and
   * 2130969300.
   */
  public static final int[] styleabled5 = new int[] {
      16842766, 16842906, 16843039, 16843071, 16843088, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130968888, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130968903, 2130968970, 2130968971, 2130968972, 2130968973, 2130968978, 2130968979, 2130968980, 2130968981, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969248, 2130969249, 2130969250, 2130969260, 2130969261, 2130969262, 2130969297, 2130969300, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969352, 2130969353, 2130969354
  };

  public static final int[] styleablep6 = new int[] {
      16842804, 2130968889, 2130968890
  };

  /**
   * styleablet6 has 30 entries, indices 0 to 29. Positions 5 to 10 hold 2130968790 to 2130968795.
   */
  public static final int[] styleablet6 = new int[] {
      16842927, 16843072, 2130968689, 2130968752, 2130968753, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130969127, 2130969128, 2130969159, 2130969167, 2130969204, 2130969205, 2130969258, 2130969347, 2130969349, 2130969350, 2130969442, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969451, 2130969452, 2130969453
  };

  public static final int[] styleableu6 = new int[] {
      16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968645
  };

  /**
   * These 11 ids are styleableE1's first twelve without its first, 16843551: 16843552 to 16843560,
   * then 16843770 and 16843840.
   */
  public static final int[] styleablev6 = new int[] {
      16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840
  };

  public static final int[] styleablew6 = new int[] {
      16842960, 2130968635, 2130968783, 2130968784, 2130968875, 2130969043, 2130969193, 2130969240, 2130969327, 2130969474, 2130969476
  };

  /**
   * The first id here, 2130968787, is also the second entry of styleableF4.
   */
  public static final int[] styleablex6 = new int[] {
      2130968787, 2130969276, 2130969277, 2130969278, 2130969279
  };

  public static final int[] styleabley6 = new int[] {
      16842752, 16842970, 2130969226, 2130969229, 2130969422
  };

  public static final int[] styleablez6 = new int[] {
      16842964, 2130968645, 2130968646
  };

  /**
   * The only id here, 16842948, also heads styleablec1, styleabled1, styleablef1, styleableJ1 and
   * styleableb4.
   */
  public static final int[] styleableA6 = new int[] {
     16842948
  };

  /**
   * Three ids whose first, 16842960, also appears in styleablei, styleablel3, styleableF4 and
   * styleablew6. It is at position 0 in three of those and at position 2 in styleablel3.
   */
  public static final int[] styleableB6 = new int[] {
      16842960, 16842994, 16842995
  };
}
