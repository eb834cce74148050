/*
 * Holds a table of int values under one- and two-character names, with no methods.
 */
package com.lanterel.app;

/**
 * The fields are public static but not final, so they are set when the class initialises, any code
 * can reassign them, and readers get the current value at run time rather than an inlined
 * constant.
 */
public final class ResourceIds4 {
    /**
     * Every value has the high half 0x7f12 and differs only in the low 16 bits; a, 0x7f120000, is
     * the lowest.
     */
    public static int a = 0x7f120000;
    public static int b = 0x7f120001;
    public static int c = 0x7f120002;
    public static int d = 0x7f120003;
    public static int e = 0x7f120004;
    public static int f = 0x7f120005;
    public static int g = 0x7f120006;
    public static int h = 0x7f120007;
    public static int i = 0x7f120008;
    public static int j = 0x7f120009;
    public static int k = 0x7f12000a;
    public static int l = 0x7f12000b;
    public static int m = 0x7f12000c;
    public static int n = 0x7f12000d;
    public static int o = 0x7f12000e;
    public static int p = 0x7f12000f;
    public static int q = 0x7f120010;
    public static int r = 0x7f120011;
    public static int s = 0x7f120012;
    public static int t = 0x7f120013;
    public static int u = 0x7f120014;
    public static int v = 0x7f120015;
    public static int w = 0x7f120016;
    public static int x = 0x7f120017;
    public static int y = 0x7f120018;
    public static int z = 0x7f120019;
    public static int A = 0x7f12001a;
    public static int B = 0x7f12001b;
    /**
     * a through C are consecutive, each name adding 1, so C = 0x7f120000 + 28 = 0x7f12001c.
     */
    public static int C = 0x7f12001c;
    /**
     * The run jumps here, leaving 0x7f12001d to 0x7f120051 unused, and later steps skip values
     * too, e.g. F 0x7f120054 to G 0x7f120056.
     */
    public static int D = 0x7f120052;
    public static int E = 0x7f120053;
    public static int F = 0x7f120054;
    public static int G = 0x7f120056;
    public static int H = 0x7f120057;
    public static int I = 0x7f120058;
    public static int J = 0x7f120059;
    public static int K = 0x7f12005b;
    public static int L = 0x7f12005c;
    public static int M = 0x7f12005d;
    public static int N = 0x7f12005e;
    public static int O = 0x7f12005f;
    public static int P = 0x7f120061;
    public static int Q = 0x7f120063;
    public static int R = 0x7f120068;
    public static int S = 0x7f120069;
    public static int T = 0x7f12006a;
    public static int U = 0x7f12006b;
    public static int V = 0x7f12006c;
    public static int W = 0x7f12006d;
    public static int X = 0x7f12006e;
    public static int Y = 0x7f12006f;
    /**
     * Z, 0x7f120070, is the last single-letter value, and a0 is exactly one more.
     */
    public static int Z = 0x7f120070;
    /**
     * Two-character names are written row by row (a0 to a5, then b0 to b5), but values ascend
     * column by column: all suffix-0 names from a0 to Z0 come first, then suffix 1, and so on, so
     * across any row the values rise from suffix 0 to 5.
     */
    public static int a0 = 0x7f120071;
    /**
     * Each column starts one past the end of the one before: Z0 0x7f120122 to a1 0x7f120123, Z1
     * 0x7f120183 to a2 0x7f120184, Z2 0x7f1201cd to a3 0x7f1201ce, Z3 0x7f12022c to a4 0x7f12022d,
     * Z4 0x7f120278 to a5 0x7f120279.
     */
    public static int a1 = 0x7f120123;
    public static int a2 = 0x7f120184;
    public static int a3 = 0x7f1201ce;
    public static int a4 = 0x7f12022d;
    public static int a5 = 0x7f120279;
    /**
     * Each column ascends strictly and no two columns overlap, so no two fields in the class share
     * a value.
     */
    public static int b0 = 0x7f120072;
    public static int b1 = 0x7f120124;
    public static int b2 = 0x7f120185;
    public static int b3 = 0x7f1201cf;
    public static int b4 = 0x7f12022e;
    public static int b5 = 0x7f12027a;
    public static int c0 = 0x7f120073;
    public static int c1 = 0x7f120125;
    public static int c2 = 0x7f120186;
    public static int c3 = 0x7f1201d0;
    public static int c4 = 0x7f12022f;
    public static int c5 = 0x7f120280;
    public static int d0 = 0x7f120074;
    public static int d1 = 0x7f120126;
    public static int d2 = 0x7f120187;
    public static int d3 = 0x7f1201d1;
    public static int d4 = 0x7f120230;
    public static int d5 = 0x7f120281;
    public static int e0 = 0x7f120075;
    public static int e1 = 0x7f120127;
    public static int e2 = 0x7f120188;
    public static int e3 = 0x7f1201d2;
    public static int e4 = 0x7f120232;
    public static int e5 = 0x7f120282;
    public static int f0 = 0x7f120076;
    public static int f1 = 0x7f120128;
    public static int f2 = 0x7f120189;
    public static int f3 = 0x7f1201d3;
    public static int f4 = 0x7f120239;
    public static int f5 = 0x7f120283;
    public static int g0 = 0x7f120077;
    public static int g1 = 0x7f120129;
    public static int g2 = 0x7f12018a;
    public static int g3 = 0x7f1201d4;
    public static int g4 = 0x7f12023a;
    public static int g5 = 0x7f120285;
    public static int h0 = 0x7f120078;
    public static int h1 = 0x7f12012a;
    public static int h2 = 0x7f12018b;
    public static int h3 = 0x7f1201d5;
    public static int h4 = 0x7f12023b;
    public static int h5 = 0x7f120287;
    public static int i0 = 0x7f120079;
    /**
     * The suffix-1 column skips from h1 0x7f12012a to i1 0x7f120158, then runs on by ones to Z1.
     */
    public static int i1 = 0x7f120158;
    public static int i2 = 0x7f12018c;
    public static int i3 = 0x7f1201d6;
    public static int i4 = 0x7f12023c;
    public static int i5 = 0x7f120289;
    public static int j0 = 0x7f12007a;
    public static int j1 = 0x7f120159;
    public static int j2 = 0x7f12018d;
    public static int j3 = 0x7f1201d7;
    public static int j4 = 0x7f12023d;
    public static int j5 = 0x7f12028a;
    public static int k0 = 0x7f12007b;
    public static int k1 = 0x7f12015a;
    public static int k2 = 0x7f12018e;
    public static int k3 = 0x7f1201d8;
    public static int k4 = 0x7f12023e;
    public static int k5 = 0x7f12028b;
    public static int l0 = 0x7f12007c;
    public static int l1 = 0x7f12015b;
    public static int l2 = 0x7f12018f;
    public static int l3 = 0x7f1201d9;
    public static int l4 = 0x7f12023f;
    public static int l5 = 0x7f12028c;
    public static int m0 = 0x7f12007e;
    public static int m1 = 0x7f12015c;
    public static int m2 = 0x7f120192;
    public static int m3 = 0x7f1201da;
    public static int m4 = 0x7f120240;
    public static int m5 = 0x7f12028d;
    public static int n0 = 0x7f12007f;
    public static int n1 = 0x7f12015d;
    public static int n2 = 0x7f120193;
    public static int n3 = 0x7f1201db;
    public static int n4 = 0x7f120241;
    public static int n5 = 0x7f12028e;
    public static int o0 = 0x7f120080;
    public static int o1 = 0x7f12015e;
    public static int o2 = 0x7f120194;
    public static int o3 = 0x7f1201dc;
    public static int o4 = 0x7f120242;
    public static int o5 = 0x7f12028f;
    public static int p0 = 0x7f120081;
    public static int p1 = 0x7f12015f;
    public static int p2 = 0x7f1201a1;
    public static int p3 = 0x7f1201dd;
    public static int p4 = 0x7f120243;
    public static int p5 = 0x7f120290;
    public static int q0 = 0x7f120082;
    public static int q1 = 0x7f120160;
    public static int q2 = 0x7f1201a2;
    public static int q3 = 0x7f1201de;
    public static int q4 = 0x7f120244;
    public static int q5 = 0x7f120291;
    public static int r0 = 0x7f120083;
    public static int r1 = 0x7f120161;
    public static int r2 = 0x7f1201a3;
    public static int r3 = 0x7f1201df;
    public static int r4 = 0x7f120245;
    public static int r5 = 0x7f120292;
    public static int s0 = 0x7f120085;
    public static int s1 = 0x7f120162;
    public static int s2 = 0x7f1201a4;
    public static int s3 = 0x7f1201e0;
    public static int s4 = 0x7f120246;
    public static int s5 = 0x7f120293;
    public static int t0 = 0x7f120087;
    public static int t1 = 0x7f120163;
    public static int t2 = 0x7f1201a5;
    public static int t3 = 0x7f1201e1;
    public static int t4 = 0x7f120247;
    public static int t5 = 0x7f120294;
    public static int u0 = 0x7f120089;
    public static int u1 = 0x7f120164;
    public static int u2 = 0x7f1201a6;
    public static int u3 = 0x7f1201e2;
    public static int u4 = 0x7f120248;
    public static int u5 = 0x7f120295;
    public static int v0 = 0x7f12008a;
    public static int v1 = 0x7f120165;
    public static int v2 = 0x7f1201a7;
    public static int v3 = 0x7f1201e3;
    public static int v4 = 0x7f120249;
    public static int v5 = 0x7f120296;
    public static int w0 = 0x7f12008b;
    public static int w1 = 0x7f120166;
    public static int w2 = 0x7f1201a9;
    public static int w3 = 0x7f1201e4;
    public static int w4 = 0x7f12024a;
    public static int w5 = 0x7f120297;
    public static int x0 = 0x7f12008c;
    public static int x1 = 0x7f120167;
    public static int x2 = 0x7f1201ac;
    public static int x3 = 0x7f1201e5;
    public static int x4 = 0x7f12024b;
    public static int x5 = 0x7f120298;
    public static int y0 = 0x7f12008f;
    public static int y1 = 0x7f120168;
    public static int y2 = 0x7f1201ad;
    public static int y3 = 0x7f1201e6;
    public static int y4 = 0x7f12024c;
    public static int y5 = 0x7f120299;
    public static int z0 = 0x7f12009a;
    public static int z1 = 0x7f120169;
    public static int z2 = 0x7f1201ae;
    public static int z3 = 0x7f1201e8;
    public static int z4 = 0x7f12024d;
    public static int z5 = 0x7f12029a;
    public static int A0 = 0x7f12009b;
    public static int A1 = 0x7f12016a;
    public static int A2 = 0x7f1201af;
    public static int A3 = 0x7f1201e9;
    public static int A4 = 0x7f12024e;
    public static int A5 = 0x7f12029b;
    public static int B0 = 0x7f120108;
    public static int B1 = 0x7f12016b;
    public static int B2 = 0x7f1201b0;
    public static int B3 = 0x7f1201ea;
    public static int B4 = 0x7f12024f;
    public static int B5 = 0x7f12029c;
    public static int C0 = 0x7f120109;
    public static int C1 = 0x7f12016c;
    public static int C2 = 0x7f1201b1;
    public static int C3 = 0x7f1201eb;
    public static int C4 = 0x7f120250;
    public static int C5 = 0x7f12029d;
    public static int D0 = 0x7f12010b;
    public static int D1 = 0x7f12016d;
    public static int D2 = 0x7f1201b2;
    public static int D3 = 0x7f1201ec;
    public static int D4 = 0x7f120251;
    public static int D5 = 0x7f12029e;
    /**
     * From E to Z rows carry only suffixes 0 to 4, so the suffix-5 column ends at D5, 0x7f12029e,
     * the highest value in the class.
     */
    public static int E0 = 0x7f12010c;
    public static int E1 = 0x7f12016e;
    public static int E2 = 0x7f1201b3;
    public static int E3 = 0x7f1201ed;
    public static int E4 = 0x7f120253;
    public static int F0 = 0x7f12010d;
    public static int F1 = 0x7f12016f;
    public static int F2 = 0x7f1201b4;
    public static int F3 = 0x7f1201ee;
    public static int F4 = 0x7f120257;
    public static int G0 = 0x7f12010e;
    public static int G1 = 0x7f120170;
    public static int G2 = 0x7f1201b5;
    public static int G3 = 0x7f1201ef;
    public static int G4 = 0x7f120259;
    public static int H0 = 0x7f12010f;
    public static int H1 = 0x7f120171;
    public static int H2 = 0x7f1201b6;
    public static int H3 = 0x7f1201f0;
    public static int H4 = 0x7f12025d;
    public static int I0 = 0x7f120110;
    public static int I1 = 0x7f120172;
    public static int I2 = 0x7f1201b7;
    public static int I3 = 0x7f1201f1;
    public static int I4 = 0x7f12025e;
    public static int J0 = 0x7f120112;
    public static int J1 = 0x7f120173;
    public static int J2 = 0x7f1201b9;
    public static int J3 = 0x7f1201f2;
    public static int J4 = 0x7f12025f;
    public static int K0 = 0x7f120113;
    public static int K1 = 0x7f120174;
    public static int K2 = 0x7f1201ba;
    /**
     * The suffix-3 column skips from J3 0x7f1201f2 to K3 0x7f12021d, then runs by ones to Z3
     * 0x7f12022c.
     */
    public static int K3 = 0x7f12021d;
    public static int K4 = 0x7f120260;
    public static int L0 = 0x7f120114;
    public static int L1 = 0x7f120175;
    public static int L2 = 0x7f1201bd;
    public static int L3 = 0x7f12021e;
    public static int L4 = 0x7f120261;
    public static int M0 = 0x7f120115;
    public static int M1 = 0x7f120176;
    public static int M2 = 0x7f1201bf;
    public static int M3 = 0x7f12021f;
    public static int M4 = 0x7f120263;
    public static int N0 = 0x7f120116;
    public static int N1 = 0x7f120177;
    public static int N2 = 0x7f1201c1;
    public static int N3 = 0x7f120220;
    public static int N4 = 0x7f120265;
    public static int O0 = 0x7f120117;
    public static int O1 = 0x7f120178;
    public static int O2 = 0x7f1201c2;
    public static int O3 = 0x7f120221;
    public static int O4 = 0x7f120266;
    public static int P0 = 0x7f120118;
    public static int P1 = 0x7f120179;
    public static int P2 = 0x7f1201c3;
    public static int P3 = 0x7f120222;
    public static int P4 = 0x7f120267;
    public static int Q0 = 0x7f120119;
    public static int Q1 = 0x7f12017a;
    public static int Q2 = 0x7f1201c4;
    public static int Q3 = 0x7f120223;
    public static int Q4 = 0x7f12026c;
    public static int R0 = 0x7f12011a;
    public static int R1 = 0x7f12017b;
    public static int R2 = 0x7f1201c5;
    public static int R3 = 0x7f120224;
    public static int R4 = 0x7f12026e;
    public static int S0 = 0x7f12011b;
    public static int S1 = 0x7f12017c;
    public static int S2 = 0x7f1201c6;
    public static int S3 = 0x7f120225;
    public static int S4 = 0x7f12026f;
    public static int T0 = 0x7f12011c;
    public static int T1 = 0x7f12017d;
    public static int T2 = 0x7f1201c7;
    public static int T3 = 0x7f120226;
    public static int T4 = 0x7f120271;
    public static int U0 = 0x7f12011d;
    public static int U1 = 0x7f12017e;
    public static int U2 = 0x7f1201c8;
    public static int U3 = 0x7f120227;
    public static int U4 = 0x7f120272;
    public static int V0 = 0x7f12011e;
    public static int V1 = 0x7f12017f;
    public static int V2 = 0x7f1201c9;
    public static int V3 = 0x7f120228;
    public static int V4 = 0x7f120273;
    public static int W0 = 0x7f12011f;
    public static int W1 = 0x7f120180;
    public static int W2 = 0x7f1201ca;
    public static int W3 = 0x7f120229;
    public static int W4 = 0x7f120274;
    public static int X0 = 0x7f120120;
    public static int X1 = 0x7f120181;
    public static int X2 = 0x7f1201cb;
    public static int X3 = 0x7f12022a;
    public static int X4 = 0x7f120275;
    public static int Y0 = 0x7f120121;
    public static int Y1 = 0x7f120182;
    public static int Y2 = 0x7f1201cc;
    public static int Y3 = 0x7f12022b;
    public static int Y4 = 0x7f120277;
    public static int Z0 = 0x7f120122;
    public static int Z1 = 0x7f120183;
    public static int Z2 = 0x7f1201cd;
    public static int Z3 = 0x7f12022c;
    /**
     * Z4 closes the suffix-4 column, which spans 0x7f12022d to 0x7f120278 with gaps.
     */
    public static int Z4 = 0x7f120278;
}
