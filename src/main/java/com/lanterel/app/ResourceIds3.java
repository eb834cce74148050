package com.lanterel.app;

/**
 * Fields are public, static and not final, so they can be reassigned at run time, and readers see
 * whatever value is current when they read. The values are plain ints with no ordering guaranteed
 * by name.
 */
public final class ResourceIds3 {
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
