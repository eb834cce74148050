/*
 * Holds public static int fields set to fixed integers. In the first block each name repeats its
 * value, while the lettered block uses names that carry no value. The class has no methods, so
 * other code reads the fields directly. The fields are not final, so they are not compile-time
 * constants. Every read sees the current value, and any code can reassign a field for every reader
 * in the process.
 */
package com.lanterel.app;

public final class ResourceIds {
  /**
   * These two are written in hex, unlike the rest, and secondaryResId is exactly one more than
   * primaryResId.
   */
  public static int primaryResId = 0x7f0604fc;
  public static int secondaryResId = 0x7f0604fd;

  /** Resource identifier values. */
  public static int resourceId2131361936 = 2131361936;
  public static int resourceId2131361989 = 2131361989;
  public static int resourceId2131362042 = 2131362042;
  public static int resourceId2131362114 = 2131362114;
  public static int resourceId2131362488 = 2131362488;
  public static int resourceId2131362734 = 2131362734;
  public static int resourceId2131363205 = 2131363205;
  public static int resourceId2131363330 = 2131363330;
  public static int resourceId2131363462 = 2131363462;
  public static int resourceId2131363575 = 2131363575;
  public static int resourceId2131363633 = 2131363633;
  public static int resourceId2131363686 = 2131363686;
  
  /**
   * Blank lines split the fields into runs. Within this run, as in the first, the values rise from
   * the first line to the last.
   */
  public static int resourceId2131361937 = 2131361937;
  public static int resourceId2131361990 = 2131361990;
  public static int resourceId2131362043 = 2131362043;
  public static int resourceId2131362115 = 2131362115;
  public static int resourceId2131362489 = 2131362489;
  public static int resourceId2131362735 = 2131362735;
  public static int resourceId2131363206 = 2131363206;
  public static int resourceId2131363359 = 2131363359;
  public static int resourceId2131363464 = 2131363464;
  public static int resourceId2131363576 = 2131363576;
  public static int resourceId2131363634 = 2131363634;
  public static int resourceId2131363687 = 2131363687;
  
  public static int resourceId2131361938 = 2131361938;
  public static int resourceId2131361991 = 2131361991;
  public static int resourceId2131362044 = 2131362044;
  public static int resourceId2131362117 = 2131362117;
  public static int resourceId2131362503 = 2131362503;
  public static int resourceId2131362737 = 2131362737;
  public static int resourceId2131363207 = 2131363207;
  public static int resourceId2131363360 = 2131363360;
  public static int resourceId2131363506 = 2131363506;
  public static int resourceId2131363577 = 2131363577;
  public static int resourceId2131363635 = 2131363635;
  public static int resourceId2131363688 = 2131363688;
  
  public static int resourceId2131361939 = 2131361939;
  public static int resourceId2131361992 = 2131361992;
  public static int resourceId2131362045 = 2131362045;
  public static int resourceId2131362118 = 2131362118;
  public static int resourceId2131362512 = 2131362512;
  public static int resourceId2131362738 = 2131362738;
  public static int resourceId2131363208 = 2131363208;
  public static int resourceId2131363361 = 2131363361;
  public static int resourceId2131363508 = 2131363508;
  public static int resourceId2131363578 = 2131363578;
  public static int resourceId2131363636 = 2131363636;
  public static int resourceId2131363689 = 2131363689;
  
  public static int resourceId2131361940 = 2131361940;
  public static int resourceId2131361993 = 2131361993;
  public static int resourceId2131362046 = 2131362046;
  public static int resourceId2131362119 = 2131362119;
  public static int resourceId2131362523 = 2131362523;
  public static int resourceId2131362739 = 2131362739;
  public static int resourceId2131363209 = 2131363209;
  public static int resourceId2131363362 = 2131363362;
  public static int resourceId2131363526 = 2131363526;
  public static int resourceId2131363579 = 2131363579;
  public static int resourceId2131363637 = 2131363637;
  public static int resourceId2131363690 = 2131363690;
  
  public static int resourceId2131361941 = 2131361941;
  public static int resourceId2131361994 = 2131361994;
  public static int resourceId2131362047 = 2131362047;
  public static int resourceId2131362192 = 2131362192;
  public static int resourceId2131362524 = 2131362524;
  public static int resourceId2131362740 = 2131362740;
  public static int resourceId2131363210 = 2131363210;
  public static int resourceId2131363363 = 2131363363;
  public static int resourceId2131363527 = 2131363527;
  public static int resourceId2131363580 = 2131363580;
  public static int resourceId2131363638 = 2131363638;
  public static int resourceId2131363691 = 2131363691;
  
  public static int resourceId2131361942 = 2131361942;
  public static int resourceId2131361995 = 2131361995;
  public static int resourceId2131362048 = 2131362048;
  public static int resourceId2131362243 = 2131362243;
  public static int resourceId2131362525 = 2131362525;
  public static int resourceId2131362741 = 2131362741;
  public static int resourceId2131363211 = 2131363211;
  public static int resourceId2131363364 = 2131363364;
  public static int resourceId2131363528 = 2131363528;
  public static int resourceId2131363581 = 2131363581;
  public static int resourceId2131363639 = 2131363639;
  public static int resourceId2131363692 = 2131363692;
  
  public static int resourceId2131361943 = 2131361943;
  public static int resourceId2131361996 = 2131361996;
  public static int resourceId2131362049 = 2131362049;
  public static int resourceId2131362324 = 2131362324;
  public static int resourceId2131362526 = 2131362526;
  public static int resourceId2131362742 = 2131362742;
  public static int resourceId2131363212 = 2131363212;
  public static int resourceId2131363365 = 2131363365;
  public static int resourceId2131363529 = 2131363529;
  public static int resourceId2131363582 = 2131363582;
  public static int resourceId2131363640 = 2131363640;
  public static int resourceId2131363693 = 2131363693;
  
  public static int resourceId2131361944 = 2131361944;
  public static int resourceId2131361997 = 2131361997;
  public static int resourceId2131362050 = 2131362050;
  public static int resourceId2131362325 = 2131362325;
  public static int resourceId2131362527 = 2131362527;
  public static int resourceId2131362743 = 2131362743;
  public static int resourceId2131363213 = 2131363213;
  public static int resourceId2131363366 = 2131363366;
  public static int resourceId2131363530 = 2131363530;
  public static int resourceId2131363583 = 2131363583;
  public static int resourceId2131363641 = 2131363641;
  public static int resourceId2131363876 = 2131363876;
  
  public static int resourceId2131361945 = 2131361945;
  public static int resourceId2131361998 = 2131361998;
  public static int resourceId2131362051 = 2131362051;
  public static int resourceId2131362326 = 2131362326;
  public static int resourceId2131362528 = 2131362528;
  public static int resourceId2131362744 = 2131362744;
  public static int resourceId2131363214 = 2131363214;
  public static int resourceId2131363367 = 2131363367;
  public static int resourceId2131363531 = 2131363531;
  public static int resourceId2131363584 = 2131363584;
  public static int resourceId2131363642 = 2131363642;
  public static int resourceId2131363889 = 2131363889;
  
  public static int resourceId2131361946 = 2131361946;
  public static int resourceId2131361999 = 2131361999;
  public static int resourceId2131362052 = 2131362052;
  public static int resourceId2131362327 = 2131362327;
  public static int resourceId2131362529 = 2131362529;
  public static int resourceId2131362745 = 2131362745;
  public static int resourceId2131363215 = 2131363215;
  public static int resourceId2131363368 = 2131363368;
  public static int resourceId2131363532 = 2131363532;
  public static int resourceId2131363585 = 2131363585;
  public static int resourceId2131363643 = 2131363643;
  public static int resourceId2131363893 = 2131363893;
  
  public static int resourceId2131361947 = 2131361947;
  public static int resourceId2131362000 = 2131362000;
  public static int resourceId2131362053 = 2131362053;
  public static int resourceId2131362328 = 2131362328;
  public static int resourceId2131362530 = 2131362530;
  public static int resourceId2131362746 = 2131362746;
  public static int resourceId2131363216 = 2131363216;
  public static int resourceId2131363369 = 2131363369;
  public static int resourceId2131363533 = 2131363533;
  public static int resourceId2131363586 = 2131363586;
  public static int resourceId2131363644 = 2131363644;
  public static int resourceId2131363905 = 2131363905;
  
  public static int resourceId2131361948 = 2131361948;
  public static int resourceId2131362001 = 2131362001;
  public static int resourceId2131362054 = 2131362054;
  public static int resourceId2131362329 = 2131362329;
  public static int resourceId2131362607 = 2131362607;
  public static int resourceId2131362747 = 2131362747;
  public static int resourceId2131363217 = 2131363217;
  public static int resourceId2131363370 = 2131363370;
  public static int resourceId2131363534 = 2131363534;
  public static int resourceId2131363587 = 2131363587;
  public static int resourceId2131363645 = 2131363645;
  public static int resourceId2131363906 = 2131363906;
  
  public static int resourceId2131361949 = 2131361949;
  public static int resourceId2131362002 = 2131362002;
  public static int resourceId2131362055 = 2131362055;
  public static int resourceId2131362330 = 2131362330;
  public static int resourceId2131362608 = 2131362608;
  public static int resourceId2131362748 = 2131362748;
  public static int resourceId2131363218 = 2131363218;
  public static int resourceId2131363371 = 2131363371;
  public static int resourceId2131363535 = 2131363535;
  public static int resourceId2131363588 = 2131363588;
  public static int resourceId2131363646 = 2131363646;
  public static int resourceId2131363907 = 2131363907;
  
  /**
   * This run has eleven fields, while each run above it has twelve, so code that steps through the
   * runs cannot assume a fixed length.
   */
  public static int resourceId2131361950 = 2131361950;
  public static int resourceId2131362003 = 2131362003;
  public static int resourceId2131362056 = 2131362056;
  public static int resourceId2131362331 = 2131362331;
  public static int resourceId2131362610 = 2131362610;
  public static int resourceId2131362749 = 2131362749;
  public static int resourceId2131363220 = 2131363220;
  public static int resourceId2131363372 = 2131363372;
  public static int resourceId2131363536 = 2131363536;
  public static int resourceId2131363589 = 2131363589;
  public static int resourceId2131363647 = 2131363647;
  
  public static int resourceId2131361951 = 2131361951;
  public static int resourceId2131362004 = 2131362004;
  public static int resourceId2131362057 = 2131362057;
  public static int resourceId2131362332 = 2131362332;
  public static int resourceId2131362611 = 2131362611;
  public static int resourceId2131362750 = 2131362750;
  public static int resourceId2131363221 = 2131363221;
  public static int resourceId2131363373 = 2131363373;
  public static int resourceId2131363537 = 2131363537;
  public static int resourceId2131363590 = 2131363590;
  public static int resourceId2131363648 = 2131363648;
  
  public static int resourceId2131361952 = 2131361952;
  public static int resourceId2131362005 = 2131362005;
  public static int resourceId2131362058 = 2131362058;
  public static int resourceId2131362333 = 2131362333;
  public static int resourceId2131362612 = 2131362612;
  public static int resourceId2131362751 = 2131362751;
  public static int resourceId2131363222 = 2131363222;
  public static int resourceId2131363374 = 2131363374;
  public static int resourceId2131363538 = 2131363538;
  public static int resourceId2131363591 = 2131363591;
  public static int resourceId2131363649 = 2131363649;
  
  public static int resourceId2131361953 = 2131361953;
  public static int resourceId2131362006 = 2131362006;
  public static int resourceId2131362059 = 2131362059;
  public static int resourceId2131362334 = 2131362334;
  public static int resourceId2131362613 = 2131362613;
  public static int resourceId2131362752 = 2131362752;
  public static int resourceId2131363223 = 2131363223;
  public static int resourceId2131363375 = 2131363375;
  public static int resourceId2131363539 = 2131363539;
  public static int resourceId2131363592 = 2131363592;
  public static int resourceId2131363650 = 2131363650;
  
  public static int resourceId2131361954 = 2131361954;
  public static int resourceId2131362007 = 2131362007;
  public static int resourceId2131362060 = 2131362060;
  public static int resourceId2131362335 = 2131362335;
  public static int resourceId2131362614 = 2131362614;
  public static int resourceId2131362753 = 2131362753;
  public static int resourceId2131363224 = 2131363224;
  public static int resourceId2131363376 = 2131363376;
  public static int resourceId2131363540 = 2131363540;
  public static int resourceId2131363593 = 2131363593;
  public static int resourceId2131363651 = 2131363651;
  
  public static int resourceId2131361955 = 2131361955;
  public static int resourceId2131362008 = 2131362008;
  public static int resourceId2131362061 = 2131362061;
  public static int resourceId2131362336 = 2131362336;
  public static int resourceId2131362615 = 2131362615;
  public static int resourceId2131362754 = 2131362754;
  public static int resourceId2131363225 = 2131363225;
  public static int resourceId2131363377 = 2131363377;
  public static int resourceId2131363541 = 2131363541;
  public static int resourceId2131363594 = 2131363594;
  public static int resourceId2131363652 = 2131363652;
  
  public static int resourceId2131361956 = 2131361956;
  public static int resourceId2131362009 = 2131362009;
  public static int resourceId2131362062 = 2131362062;
  public static int resourceId2131362337 = 2131362337;
  public static int resourceId2131362642 = 2131362642;
  public static int resourceId2131362755 = 2131362755;
  public static int resourceId2131363226 = 2131363226;
  public static int resourceId2131363378 = 2131363378;
  public static int resourceId2131363542 = 2131363542;
  public static int resourceId2131363596 = 2131363596;
  public static int resourceId2131363653 = 2131363653;
  
  public static int resourceId2131361957 = 2131361957;
  public static int resourceId2131362010 = 2131362010;
  public static int resourceId2131362064 = 2131362064;
  public static int resourceId2131362338 = 2131362338;
  public static int resourceId2131362643 = 2131362643;
  public static int resourceId2131362756 = 2131362756;
  public static int resourceId2131363227 = 2131363227;
  public static int resourceId2131363379 = 2131363379;
  public static int resourceId2131363543 = 2131363543;
  public static int resourceId2131363597 = 2131363597;
  public static int resourceId2131363654 = 2131363654;
  
  public static int resourceId2131361958 = 2131361958;
  public static int resourceId2131362011 = 2131362011;
  public static int resourceId2131362065 = 2131362065;
  public static int resourceId2131362339 = 2131362339;
  public static int resourceId2131362644 = 2131362644;
  public static int resourceId2131362757 = 2131362757;
  public static int resourceId2131363228 = 2131363228;
  public static int resourceId2131363380 = 2131363380;
  public static int resourceId2131363544 = 2131363544;
  public static int resourceId2131363598 = 2131363598;
  public static int resourceId2131363655 = 2131363655;
  
  public static int resourceId2131361959 = 2131361959;
  public static int resourceId2131362012 = 2131362012;
  public static int resourceId2131362066 = 2131362066;
  public static int resourceId2131362340 = 2131362340;
  public static int resourceId2131362645 = 2131362645;
  public static int resourceId2131362758 = 2131362758;
  public static int resourceId2131363229 = 2131363229;
  public static int resourceId2131363381 = 2131363381;
  public static int resourceId2131363545 = 2131363545;
  public static int resourceId2131363599 = 2131363599;
  public static int resourceId2131363656 = 2131363656;
  
  public static int resourceId2131361960 = 2131361960;
  public static int resourceId2131362013 = 2131362013;
  public static int resourceId2131362067 = 2131362067;
  public static int resourceId2131362341 = 2131362341;
  public static int resourceId2131362646 = 2131362646;
  public static int resourceId2131362759 = 2131362759;
  public static int resourceId2131363230 = 2131363230;
  public static int resourceId2131363382 = 2131363382;
  public static int resourceId2131363546 = 2131363546;
  public static int resourceId2131363600 = 2131363600;
  public static int resourceId2131363657 = 2131363657;
  
  public static int resourceId2131361961 = 2131361961;
  public static int resourceId2131362014 = 2131362014;
  public static int resourceId2131362068 = 2131362068;
  public static int resourceId2131362342 = 2131362342;
  public static int resourceId2131362647 = 2131362647;
  public static int resourceId2131362760 = 2131362760;
  public static int resourceId2131363231 = 2131363231;
  public static int resourceId2131363383 = 2131363383;
  public static int resourceId2131363547 = 2131363547;
  public static int resourceId2131363601 = 2131363601;
  public static int resourceId2131363658 = 2131363658;
  
  /**
   * This run starts at a lower value, 2131361901, than the runs above, so the runs are not in
   * increasing order of their first values.
   */
  public static int resourceId2131361901 = 2131361901;
  public static int resourceId2131361962 = 2131361962;
  public static int resourceId2131362015 = 2131362015;
  public static int resourceId2131362069 = 2131362069;
  public static int resourceId2131362343 = 2131362343;
  public static int resourceId2131362648 = 2131362648;
  public static int resourceId2131362761 = 2131362761;
  public static int resourceId2131363232 = 2131363232;
  public static int resourceId2131363384 = 2131363384;
  public static int resourceId2131363548 = 2131363548;
  public static int resourceId2131363602 = 2131363602;
  public static int resourceId2131363659 = 2131363659;
  
  public static int resourceId2131361902 = 2131361902;
  public static int resourceId2131361963 = 2131361963;
  public static int resourceId2131362016 = 2131362016;
  public static int resourceId2131362070 = 2131362070;
  public static int resourceId2131362344 = 2131362344;
  public static int resourceId2131362649 = 2131362649;
  public static int resourceId2131362762 = 2131362762;
  public static int resourceId2131363233 = 2131363233;
  public static int resourceId2131363385 = 2131363385;
  public static int resourceId2131363549 = 2131363549;
  public static int resourceId2131363603 = 2131363603;
  public static int resourceId2131363660 = 2131363660;
  
  public static int resourceId2131361903 = 2131361903;
  public static int resourceId2131361964 = 2131361964;
  public static int resourceId2131362017 = 2131362017;
  public static int resourceId2131362071 = 2131362071;
  public static int resourceId2131362345 = 2131362345;
  public static int resourceId2131362650 = 2131362650;
  public static int resourceId2131362763 = 2131362763;
  public static int resourceId2131363234 = 2131363234;
  public static int resourceId2131363386 = 2131363386;
  public static int resourceId2131363550 = 2131363550;
  public static int resourceId2131363605 = 2131363605;
  public static int resourceId2131363661 = 2131363661;
  
  public static int resourceId2131361904 = 2131361904;
  public static int resourceId2131361965 = 2131361965;
  public static int resourceId2131362018 = 2131362018;
  public static int resourceId2131362072 = 2131362072;
  public static int resourceId2131362346 = 2131362346;
  public static int resourceId2131362651 = 2131362651;
  public static int resourceId2131362764 = 2131362764;
  public static int resourceId2131363235 = 2131363235;
  public static int resourceId2131363387 = 2131363387;
  public static int resourceId2131363551 = 2131363551;
  public static int resourceId2131363606 = 2131363606;
  public static int resourceId2131363662 = 2131363662;
  
  public static int resourceId2131361909 = 2131361909;
  public static int resourceId2131361966 = 2131361966;
  public static int resourceId2131362020 = 2131362020;
  public static int resourceId2131362073 = 2131362073;
  public static int resourceId2131362347 = 2131362347;
  public static int resourceId2131362652 = 2131362652;
  public static int resourceId2131362765 = 2131362765;
  public static int resourceId2131363236 = 2131363236;
  public static int resourceId2131363399 = 2131363399;
  public static int resourceId2131363552 = 2131363552;
  public static int resourceId2131363607 = 2131363607;
  public static int resourceId2131363663 = 2131363663;
  
  public static int resourceId2131361915 = 2131361915;
  public static int resourceId2131361967 = 2131361967;
  public static int resourceId2131362021 = 2131362021;
  public static int resourceId2131362074 = 2131362074;
  public static int resourceId2131362348 = 2131362348;
  public static int resourceId2131362654 = 2131362654;
  public static int resourceId2131362766 = 2131362766;
  public static int resourceId2131363237 = 2131363237;
  public static int resourceId2131363400 = 2131363400;
  public static int resourceId2131363553 = 2131363553;
  public static int resourceId2131363609 = 2131363609;
  public static int resourceId2131363664 = 2131363664;
  
  public static int resourceId2131361916 = 2131361916;
  public static int resourceId2131361968 = 2131361968;
  public static int resourceId2131362022 = 2131362022;
  public static int resourceId2131362075 = 2131362075;
  public static int resourceId2131362349 = 2131362349;
  public static int resourceId2131362655 = 2131362655;
  public static int resourceId2131363090 = 2131363090;
  public static int resourceId2131363238 = 2131363238;
  public static int resourceId2131363401 = 2131363401;
  public static int resourceId2131363554 = 2131363554;
  public static int resourceId2131363610 = 2131363610;
  public static int resourceId2131363665 = 2131363665;
  
  public static int resourceId2131361917 = 2131361917;
  public static int resourceId2131361969 = 2131361969;
  public static int resourceId2131362023 = 2131362023;
  public static int resourceId2131362076 = 2131362076;
  public static int resourceId2131362350 = 2131362350;
  public static int resourceId2131362658 = 2131362658;
  public static int resourceId2131363091 = 2131363091;
  public static int resourceId2131363239 = 2131363239;
  public static int resourceId2131363402 = 2131363402;
  public static int resourceId2131363555 = 2131363555;
  public static int resourceId2131363611 = 2131363611;
  public static int resourceId2131363666 = 2131363666;
  
  public static int resourceId2131361918 = 2131361918;
  public static int resourceId2131361970 = 2131361970;
  public static int resourceId2131362024 = 2131362024;
  public static int resourceId2131362077 = 2131362077;
  public static int resourceId2131362351 = 2131362351;
  public static int resourceId2131362659 = 2131362659;
  public static int resourceId2131363092 = 2131363092;
  public static int resourceId2131363240 = 2131363240;
  public static int resourceId2131363403 = 2131363403;
  public static int resourceId2131363556 = 2131363556;
  public static int resourceId2131363612 = 2131363612;
  public static int resourceId2131363667 = 2131363667;
  
  public static int resourceId2131361919 = 2131361919;
  public static int resourceId2131361971 = 2131361971;
  public static int resourceId2131362025 = 2131362025;
  public static int resourceId2131362078 = 2131362078;
  public static int resourceId2131362352 = 2131362352;
  public static int resourceId2131362660 = 2131362660;
  public static int resourceId2131363101 = 2131363101;
  public static int resourceId2131363244 = 2131363244;
  public static int resourceId2131363404 = 2131363404;
  public static int resourceId2131363557 = 2131363557;
  public static int resourceId2131363613 = 2131363613;
  public static int resourceId2131363668 = 2131363668;
  
  public static int resourceId2131361920 = 2131361920;
  public static int resourceId2131361972 = 2131361972;
  public static int resourceId2131362026 = 2131362026;
  public static int resourceId2131362079 = 2131362079;
  public static int resourceId2131362353 = 2131362353;
  public static int resourceId2131362661 = 2131362661;
  public static int resourceId2131363108 = 2131363108;
  public static int resourceId2131363245 = 2131363245;
  public static int resourceId2131363405 = 2131363405;
  public static int resourceId2131363558 = 2131363558;
  public static int resourceId2131363614 = 2131363614;
  public static int resourceId2131363669 = 2131363669;
  
  public static int resourceId2131361921 = 2131361921;
  public static int resourceId2131361973 = 2131361973;
  public static int resourceId2131362027 = 2131362027;
  public static int resourceId2131362080 = 2131362080;
  public static int resourceId2131362354 = 2131362354;
  public static int resourceId2131362663 = 2131362663;
  public static int resourceId2131363110 = 2131363110;
  public static int resourceId2131363256 = 2131363256;
  public static int resourceId2131363406 = 2131363406;
  public static int resourceId2131363559 = 2131363559;
  public static int resourceId2131363615 = 2131363615;
  public static int resourceId2131363671 = 2131363671;
  
  public static int resourceId2131361922 = 2131361922;
  public static int resourceId2131361974 = 2131361974;
  public static int resourceId2131362028 = 2131362028;
  public static int resourceId2131362081 = 2131362081;
  public static int resourceId2131362355 = 2131362355;
  public static int resourceId2131362664 = 2131362664;
  public static int resourceId2131363111 = 2131363111;
  public static int resourceId2131363257 = 2131363257;
  public static int resourceId2131363407 = 2131363407;
  public static int resourceId2131363560 = 2131363560;
  public static int resourceId2131363617 = 2131363617;
  public static int resourceId2131363672 = 2131363672;
  
  public static int resourceId2131361923 = 2131361923;
  public static int resourceId2131361975 = 2131361975;
  public static int resourceId2131362029 = 2131362029;
  public static int resourceId2131362082 = 2131362082;
  public static int resourceId2131362356 = 2131362356;
  public static int resourceId2131362665 = 2131362665;
  public static int resourceId2131363112 = 2131363112;
  public static int resourceId2131363258 = 2131363258;
  public static int resourceId2131363408 = 2131363408;
  public static int resourceId2131363561 = 2131363561;
  public static int resourceId2131363618 = 2131363618;
  public static int resourceId2131363673 = 2131363673;
  
  public static int resourceId2131361924 = 2131361924;
  public static int resourceId2131361976 = 2131361976;
  public static int resourceId2131362030 = 2131362030;
  public static int resourceId2131362083 = 2131362083;
  public static int resourceId2131362357 = 2131362357;
  public static int resourceId2131362666 = 2131362666;
  public static int resourceId2131363138 = 2131363138;
  public static int resourceId2131363281 = 2131363281;
  public static int resourceId2131363409 = 2131363409;
  public static int resourceId2131363563 = 2131363563;
  public static int resourceId2131363619 = 2131363619;
  public static int resourceId2131363674 = 2131363674;
  
  public static int resourceId2131361925 = 2131361925;
  public static int resourceId2131361977 = 2131361977;
  public static int resourceId2131362031 = 2131362031;
  public static int resourceId2131362084 = 2131362084;
  public static int resourceId2131362358 = 2131362358;
  public static int resourceId2131362668 = 2131362668;
  public static int resourceId2131363144 = 2131363144;
  public static int resourceId2131363282 = 2131363282;
  public static int resourceId2131363410 = 2131363410;
  public static int resourceId2131363564 = 2131363564;
  public static int resourceId2131363620 = 2131363620;
  public static int resourceId2131363675 = 2131363675;
  
  public static int resourceId2131361926 = 2131361926;
  public static int resourceId2131361978 = 2131361978;
  public static int resourceId2131362032 = 2131362032;
  public static int resourceId2131362085 = 2131362085;
  public static int resourceId2131362359 = 2131362359;
  public static int resourceId2131362669 = 2131362669;
  public static int resourceId2131363145 = 2131363145;
  public static int resourceId2131363283 = 2131363283;
  public static int resourceId2131363412 = 2131363412;
  public static int resourceId2131363565 = 2131363565;
  public static int resourceId2131363621 = 2131363621;
  public static int resourceId2131363676 = 2131363676;
  
  public static int resourceId2131361927 = 2131361927;
  public static int resourceId2131361979 = 2131361979;
  public static int resourceId2131362033 = 2131362033;
  public static int resourceId2131362086 = 2131362086;
  public static int resourceId2131362360 = 2131362360;
  public static int resourceId2131362670 = 2131362670;
  public static int resourceId2131363147 = 2131363147;
  public static int resourceId2131363284 = 2131363284;
  public static int resourceId2131363413 = 2131363413;
  public static int resourceId2131363566 = 2131363566;
  public static int resourceId2131363622 = 2131363622;
  public static int resourceId2131363677 = 2131363677;
  
  public static int resourceId2131361928 = 2131361928;
  public static int resourceId2131361980 = 2131361980;
  public static int resourceId2131362034 = 2131362034;
  public static int resourceId2131362087 = 2131362087;
  public static int resourceId2131362361 = 2131362361;
  public static int resourceId2131362725 = 2131362725;
  public static int resourceId2131363166 = 2131363166;
  public static int resourceId2131363294 = 2131363294;
  public static int resourceId2131363414 = 2131363414;
  public static int resourceId2131363567 = 2131363567;
  public static int resourceId2131363623 = 2131363623;
  public static int resourceId2131363678 = 2131363678;
  
  public static int resourceId2131361929 = 2131361929;
  public static int resourceId2131361981 = 2131361981;
  public static int resourceId2131362035 = 2131362035;
  public static int resourceId2131362088 = 2131362088;
  public static int resourceId2131362455 = 2131362455;
  public static int resourceId2131362726 = 2131362726;
  public static int resourceId2131363179 = 2131363179;
  public static int resourceId2131363307 = 2131363307;
  public static int resourceId2131363415 = 2131363415;
  public static int resourceId2131363568 = 2131363568;
  public static int resourceId2131363624 = 2131363624;
  public static int resourceId2131363679 = 2131363679;
  
  public static int resourceId2131361930 = 2131361930;
  public static int resourceId2131361982 = 2131361982;
  public static int resourceId2131362036 = 2131362036;
  public static int resourceId2131362089 = 2131362089;
  public static int resourceId2131362456 = 2131362456;
  public static int resourceId2131362727 = 2131362727;
  public static int resourceId2131363180 = 2131363180;
  public static int resourceId2131363314 = 2131363314;
  public static int resourceId2131363416 = 2131363416;
  public static int resourceId2131363569 = 2131363569;
  public static int resourceId2131363625 = 2131363625;
  public static int resourceId2131363680 = 2131363680;
  
  public static int resourceId2131361931 = 2131361931;
  public static int resourceId2131361983 = 2131361983;
  public static int resourceId2131362037 = 2131362037;
  public static int resourceId2131362090 = 2131362090;
  public static int resourceId2131362481 = 2131362481;
  public static int resourceId2131362729 = 2131362729;
  public static int resourceId2131363181 = 2131363181;
  public static int resourceId2131363315 = 2131363315;
  public static int resourceId2131363417 = 2131363417;
  public static int resourceId2131363570 = 2131363570;
  public static int resourceId2131363626 = 2131363626;
  public static int resourceId2131363681 = 2131363681;
  
  public static int resourceId2131361932 = 2131361932;
  public static int resourceId2131361985 = 2131361985;
  public static int resourceId2131362038 = 2131362038;
  public static int resourceId2131362091 = 2131362091;
  public static int resourceId2131362482 = 2131362482;
  public static int resourceId2131362730 = 2131362730;
  public static int resourceId2131363198 = 2131363198;
  public static int resourceId2131363316 = 2131363316;
  public static int resourceId2131363418 = 2131363418;
  public static int resourceId2131363571 = 2131363571;
  public static int resourceId2131363627 = 2131363627;
  public static int resourceId2131363682 = 2131363682;
  
  public static int resourceId2131361933 = 2131361933;
  public static int resourceId2131361986 = 2131361986;
  public static int resourceId2131362039 = 2131362039;
  public static int resourceId2131362095 = 2131362095;
  public static int resourceId2131362483 = 2131362483;
  public static int resourceId2131362731 = 2131362731;
  public static int resourceId2131363199 = 2131363199;
  public static int resourceId2131363317 = 2131363317;
  public static int resourceId2131363419 = 2131363419;
  public static int resourceId2131363572 = 2131363572;
  public static int resourceId2131363629 = 2131363629;
  public static int resourceId2131363683 = 2131363683;
  
  public static int resourceId2131361934 = 2131361934;
  public static int resourceId2131361987 = 2131361987;
  public static int resourceId2131362040 = 2131362040;
  public static int resourceId2131362100 = 2131362100;
  public static int resourceId2131362484 = 2131362484;
  public static int resourceId2131362732 = 2131362732;
  public static int resourceId2131363203 = 2131363203;
  public static int resourceId2131363328 = 2131363328;
  public static int resourceId2131363448 = 2131363448;
  public static int resourceId2131363573 = 2131363573;
  public static int resourceId2131363630 = 2131363630;
  public static int resourceId2131363684 = 2131363684;
  
  public static int resourceId2131361935 = 2131361935;
  public static int resourceId2131361988 = 2131361988;
  public static int resourceId2131362041 = 2131362041;
  public static int resourceId2131362113 = 2131362113;
  public static int resourceId2131362485 = 2131362485;
  public static int resourceId2131362733 = 2131362733;
  public static int resourceId2131363204 = 2131363204;
  public static int resourceId2131363329 = 2131363329;
  public static int resourceId2131363457 = 2131363457;
  public static int resourceId2131363574 = 2131363574;
  public static int resourceId2131363632 = 2131363632;
  public static int resourceId2131363685 = 2131363685;

  /**
   * Here the value cannot be read from the name. Each capital letter has a base, a 0 and a 1
   * field, for example resourceIdA = 2131558468, resourceIdA0 = 2131558531 and resourceIdA1 =
   * 2131558603.
   */
  public static int resourceIdA = 2131558468;
  public static int resourceIdA0 = 2131558531;
  public static int resourceIdA1 = 2131558603;
  public static int resourceIdB = 2131558470;
  public static int resourceIdB0 = 2131558532;
  public static int resourceIdB1 = 2131558604;
  public static int resourceIdC = 2131558471;
  public static int resourceIdC0 = 2131558533;
  public static int resourceIdC1 = 2131558605;
  public static int resourceIdD = 2131558472;
  public static int resourceIdD0 = 2131558534;
  public static int resourceIdD1 = 2131558606;
  public static int resourceIdE = 2131558473;
  public static int resourceIdE0 = 2131558536;
  public static int resourceIdE1 = 2131558634;
  public static int resourceIdF = 2131558474;
  public static int resourceIdF0 = 2131558537;
  public static int resourceIdF1 = 2131558661;
  public static int resourceIdG = 2131558475;
  public static int resourceIdG0 = 2131558538;
  public static int resourceIdG1 = 2131558665;
  public static int resourceIdH = 2131558476;
  public static int resourceIdH0 = 2131558540;
  public static int resourceIdH1 = 2131558666;
  public static int resourceIdI = 2131558478;
  public static int resourceIdI0 = 2131558541;
  public static int resourceIdI1 = 2131558667;
  public static int resourceIdJ = 2131558479;
  public static int resourceIdJ0 = 2131558542;
  public static int resourceIdJ1 = 2131558668;
  public static int resourceIdK = 2131558481;
  public static int resourceIdK0 = 2131558543;
  public static int resourceIdK1 = 2131558673;
  public static int resourceIdL = 2131558483;
  public static int resourceIdL0 = 2131558545;
  public static int resourceIdL1 = 2131558679;
  public static int resourceIdM = 2131558484;
  public static int resourceIdM0 = 2131558546;
  public static int resourceIdM1 = 2131558680;
  public static int resourceIdN = 2131558485;
  public static int resourceIdN0 = 2131558547;
  public static int resourceIdN1 = 2131558685;
  public static int resourceIdO = 2131558486;
  public static int resourceIdO0 = 2131558548;
  public static int resourceIdO1 = 2131558692;
  public static int resourceIdP = 2131558490;
  public static int resourceIdP0 = 2131558549;
  public static int resourceIdP1 = 2131558693;
  public static int resourceIdQ = 2131558492;
  public static int resourceIdQ0 = 2131558550;
  public static int resourceIdQ1 = 2131558729;
  public static int resourceIdR = 2131558493;
  public static int resourceIdR0 = 2131558551;
  public static int resourceIdR1 = 2131558730;
  public static int resourceIdS = 2131558494;
  public static int resourceIdS0 = 2131558553;
  public static int resourceIdS1 = 2131558731;
  public static int resourceIdT = 2131558495;
  public static int resourceIdT0 = 2131558554;
  public static int resourceIdT1 = 2131558733;
  public static int resourceIdU = 2131558496;
  public static int resourceIdU0 = 2131558555;
  public static int resourceIdU1 = 2131558744;
  public static int resourceIdV = 2131558497;
  public static int resourceIdV0 = 2131558563;
  public static int resourceIdV1 = 2131558745;
  public static int resourceIdW = 2131558498;
  public static int resourceIdW0 = 2131558565;
  public static int resourceIdW1 = 2131558748;
  public static int resourceIdX = 2131558499;
  public static int resourceIdX0 = 2131558567;
  public static int resourceIdX1 = 2131558751;
  public static int resourceIdY = 2131558500;
  public static int resourceIdY0 = 2131558568;
  public static int resourceIdY1 = 2131558753;
  public static int resourceIdZ = 2131558501;
  public static int resourceIdZ0 = 2131558569;
  public static int resourceIdZ1 = 2131558763;
  /**
   * The lower-case series use the same pattern with one more field, suffixed 2, per letter.
   */
  public static int resourceIdSmallA = 2131558430;
  public static int resourceIdSmallA0 = 2131558502;
  public static int resourceIdSmallA1 = 2131558570;
  public static int resourceIdSmallA2 = 2131558764;

  public static int resourceIdSmallB = 2131558433;
  public static int resourceIdSmallB0 = 2131558503;
  public static int resourceIdSmallB1 = 2131558571;
  public static int resourceIdSmallB2 = 2131558767;

  public static int resourceIdSmallC = 2131558434;
  public static int resourceIdSmallC0 = 2131558504;
  public static int resourceIdSmallC1 = 2131558572;
  public static int resourceIdSmallC2 = 2131558771;

  public static int resourceIdSmallD = 2131558435;
  public static int resourceIdSmallD0 = 2131558505;
  public static int resourceIdSmallD1 = 2131558573;
  public static int resourceIdSmallD2 = 2131558772;

  public static int resourceIdSmallE = 2131558437;
  public static int resourceIdSmallE0 = 2131558506;
  public static int resourceIdSmallE1 = 2131558574;
  public static int resourceIdSmallE2 = 2131558773;

  public static int resourceIdSmallF = 2131558438;
  public static int resourceIdSmallF0 = 2131558507;
  public static int resourceIdSmallF1 = 2131558577;
  public static int resourceIdSmallF2 = 2131558776;

  public static int resourceIdSmallG = 2131558439;
  public static int resourceIdSmallG0 = 2131558508;
  public static int resourceIdSmallG1 = 2131558578;
  public static int resourceIdSmallG2 = 2131558777;

  public static int resourceIdSmallH = 2131558440;
  public static int resourceIdSmallH0 = 2131558509;
  public static int resourceIdSmallH1 = 2131558579;
  public static int resourceIdSmallH2 = 2131558778;

  public static int resourceIdSmallI = 2131558441;
  public static int resourceIdSmallI0 = 2131558510;
  public static int resourceIdSmallI1 = 2131558580;
  public static int resourceIdSmallI2 = 2131558779;

  public static int resourceIdSmallJ = 2131558442;
  public static int resourceIdSmallJ0 = 2131558512;
  public static int resourceIdSmallJ1 = 2131558581;
  public static int resourceIdSmallJ2 = 2131558780;

  public static int resourceIdSmallK = 2131558443;
  public static int resourceIdSmallK0 = 2131558513;
  public static int resourceIdSmallK1 = 2131558582;
  public static int resourceIdSmallK2 = 2131558781;

  public static int resourceIdSmallL = 2131558451;
  public static int resourceIdSmallL0 = 2131558514;
  public static int resourceIdSmallL1 = 2131558583;
  public static int resourceIdSmallL2 = 2131558782;

  public static int resourceIdSmallM = 2131558453;
  public static int resourceIdSmallM0 = 2131558515;
  public static int resourceIdSmallM1 = 2131558584;
  public static int resourceIdSmallM2 = 2131558784;

  public static int resourceIdSmallN = 2131558454;
  public static int resourceIdSmallN0 = 2131558516;
  public static int resourceIdSmallN1 = 2131558585;
  public static int resourceIdSmallN2 = 2131558789;

  public static int resourceIdSmallO = 2131558455;
  public static int resourceIdSmallO0 = 2131558517;
  public static int resourceIdSmallO1 = 2131558586;
  public static int resourceIdSmallO2 = 2131558801;

  public static int resourceIdSmallP = 2131558456;
  public static int resourceIdSmallP0 = 2131558518;
  public static int resourceIdSmallP1 = 2131558587;
  public static int resourceIdSmallP2 = 2131558802;

  public static int resourceIdSmallQ = 2131558457;
  public static int resourceIdSmallQ0 = 2131558519;
  public static int resourceIdSmallQ1 = 2131558588;
  public static int resourceIdSmallQ2 = 2131558806;

  public static int resourceIdSmallR = 2131558458;
  public static int resourceIdSmallR0 = 2131558520;
  public static int resourceIdSmallR1 = 2131558589;
  public static int resourceIdSmallR2 = 2131558900;

  public static int resourceIdSmallS = 2131558459;
  public static int resourceIdSmallS0 = 2131558521;
  public static int resourceIdSmallS1 = 2131558590;
  public static int resourceIdSmallS2 = 2131558901;

  public static int resourceIdSmallT = 2131558460;
  public static int resourceIdSmallT0 = 2131558522;
  public static int resourceIdSmallT1 = 2131558592;
  public static int resourceIdSmallT2 = 2131558905;

  public static int resourceIdSmallU = 2131558461;
  public static int resourceIdSmallU0 = 2131558523;
  public static int resourceIdSmallU1 = 2131558593;
  public static int resourceIdSmallU2 = 2131558907;

  public static int resourceIdSmallV = 2131558462;
  public static int resourceIdSmallV0 = 2131558525;
  public static int resourceIdSmallV1 = 2131558595;
  public static int resourceIdSmallV2 = 2131558908;

  public static int resourceIdSmallW = 2131558463;
  public static int resourceIdSmallW0 = 2131558526;
  public static int resourceIdSmallW1 = 2131558596;
  public static int resourceIdSmallW2 = 2131558909;

  public static int resourceIdSmallX = 2131558464;
  public static int resourceIdSmallX0 = 2131558527;
  public static int resourceIdSmallX1 = 2131558597;
  public static int resourceIdSmallX2 = 2131558911;

  public static int resourceIdSmallY = 2131558466;
  public static int resourceIdSmallY0 = 2131558528;
  public static int resourceIdSmallY1 = 2131558598;
  public static int resourceIdSmallY2 = 2131558913;

  public static int resourceIdSmallZ = 2131558467;
  public static int resourceIdSmallZ0 = 2131558529;
  public static int resourceIdSmallZ1 = 2131558601;
}
