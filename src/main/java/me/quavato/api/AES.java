/*
 * Decrypts hex-encoded data with 128-bit Rijndael in ECB mode, using a hex-encoded 16-byte key,
 * and returns the plaintext as hex with its trailing padding removed. rijndaelDecrypt turns both
 * strings into 0–255 int arrays and builds 44 round-key words with keyExpansion. It then runs
 * decrypt on each 16-byte block independently and strips the padding with padding(). Inside
 * decrypt, each block is packed column-major into a 4x4 state, and the inverse rounds are applied
 * from the last round key down to the first. All tables and sizes are static and read-only after
 * class initialisation, so no instance state is shared between calls.
 */
package me.quavato.api;

public class AES {

    //存放使用的算法的所有参数尺寸，到时候发现算法和这里使用的不一致，则该方法计算后的字符串是不可解密的哦
    private final static int miKeySizeInBits = 128;
    private final static int miBlockSizeInBits = 128;
    /**
     * Indexed as roundsArray[Nk][Nb] with both counted in 32-bit words; only rows 4, 6 and 8 hold
     * values. With Nk and Nb both 4 the lookup reads roundsArray[4][4], which is 10, so 11 round
     * keys are needed.
     */
    private final static int[][] roundsArray = {{}, {}, {}, {}, {0, 0, 0, 0, 10, 0, 12, 0, 14}, {}, {0, 0, 0, 0, 12, 0, 12, 0, 14}, {}, {0, 0, 0, 0, 14, 0, 14, 0, 14}};
    /**
     * Per-row left-shift amounts, indexed by Nb and then by row. Only shiftOffsets[4] = {0, 1, 2,
     * 3} is read, by shiftRow.
     */
    private final static int[][] shiftOffsets = {{}, {}, {}, {}, {0, 1, 2, 3}, {}, {0, 1, 2, 3}, {}, {0, 1, 3, 4}};
    /**
     * keyExpansion reads Rcon[i / Nk - 1] for every fourth word. With 44 words that is i = 4, 8,
     * …, 40, so only indices 0 to 9 are used. Each entry is xtime of the one before: for example,
     * 0x80 shifts to 0x100 and reduces to 0x1b.
     */
    private final static int[] Rcon = new int[]{
            0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x1b, 0x36,
            0x6c, 0xd8, 0xab, 0x4d, 0x9a, 0x2f, 0x5e, 0xbc, 0x63, 0xc6,
            0x97, 0x35, 0x6a, 0xd4, 0xb3, 0x7d, 0xfa, 0xef, 0xc5, 0x91,
    };
    /**
     * Filled by the static block below. Read by keyExpansion and by byteSub in the "encrypt"
     * direction; every entry lies in 0–255.
     */
    private final static int[] SBox = new int[256];

    static {

        SBox[0x00] = 0x63;
        SBox[0x01] = 0x7c;
        SBox[0x02] = 0x77;
        SBox[0x03] = 0x7b;
        SBox[0x04] = 0xf2;
        SBox[0x05] = 0x6b;
        SBox[0x06] = 0x6f;
        SBox[0x07] = 0xc5;
        SBox[0x08] = 0x30;
        SBox[0x09] = 0x01;
        SBox[0x0a] = 0x67;
        SBox[0x0b] = 0x2b;
        SBox[0x0c] = 0xfe;
        SBox[0x0d] = 0xd7;
        SBox[0x0e] = 0xab;
        SBox[0x0f] = 0x76;
        SBox[0x10] = 0xca;
        SBox[0x11] = 0x82;
        SBox[0x12] = 0xc9;
        SBox[0x13] = 0x7d;
        SBox[0x14] = 0xfa;
        SBox[0x15] = 0x59;
        SBox[0x16] = 0x47;
        SBox[0x17] = 0xf0;
        SBox[0x18] = 0xad;
        SBox[0x19] = 0xd4;
        SBox[0x1a] = 0xa2;
        SBox[0x1b] = 0xaf;
        SBox[0x1c] = 0x9c;
        SBox[0x1d] = 0xa4;
        SBox[0x1e] = 0x72;
        SBox[0x1f] = 0xc0;
        SBox[0x20] = 0xb7;
        SBox[0x21] = 0xfd;
        SBox[0x22] = 0x93;
        SBox[0x23] = 0x26;
        SBox[0x24] = 0x36;
        SBox[0x25] = 0x3f;
        SBox[0x26] = 0xf7;
        SBox[0x27] = 0xcc;
        SBox[0x28] = 0x34;
        SBox[0x29] = 0xa5;
        SBox[0x2a] = 0xe5;
        SBox[0x2b] = 0xf1;
        SBox[0x2c] = 0x71;
        SBox[0x2d] = 0xd8;
        SBox[0x2e] = 0x31;
        SBox[0x2f] = 0x15;
        SBox[0x30] = 0x04;
        SBox[0x31] = 0xc7;
        SBox[0x32] = 0x23;
        SBox[0x33] = 0xc3;
        SBox[0x34] = 0x18;
        SBox[0x35] = 0x96;
        SBox[0x36] = 0x05;
        SBox[0x37] = 0x9a;
        SBox[0x38] = 0x07;
        SBox[0x39] = 0x12;
        SBox[0x3a] = 0x80;
        SBox[0x3b] = 0xe2;
        SBox[0x3c] = 0xeb;
        SBox[0x3d] = 0x27;
        SBox[0x3e] = 0xb2;
        SBox[0x3f] = 0x75;
        SBox[0x40] = 0x09;
        SBox[0x41] = 0x83;
        SBox[0x42] = 0x2c;
        SBox[0x43] = 0x1a;
        SBox[0x44] = 0x1b;
        SBox[0x45] = 0x6e;
        SBox[0x46] = 0x5a;
        SBox[0x47] = 0xa0;
        SBox[0x48] = 0x52;
        SBox[0x49] = 0x3b;
        SBox[0x4a] = 0xd6;
        SBox[0x4b] = 0xb3;
        SBox[0x4c] = 0x29;
        SBox[0x4d] = 0xe3;
        SBox[0x4e] = 0x2f;
        SBox[0x4f] = 0x84;
        SBox[0x50] = 0x53;
        SBox[0x51] = 0xd1;
        SBox[0x52] = 0x00;
        SBox[0x53] = 0xed;
        SBox[0x54] = 0x20;
        SBox[0x55] = 0xfc;
        SBox[0x56] = 0xb1;
        SBox[0x57] = 0x5b;
        SBox[0x58] = 0x6a;
        SBox[0x59] = 0xcb;
        SBox[0x5a] = 0xbe;
        SBox[0x5b] = 0x39;
        SBox[0x5c] = 0x4a;
        SBox[0x5d] = 0x4c;
        SBox[0x5e] = 0x58;
        SBox[0x5f] = 0xcf;
        SBox[0x60] = 0xd0;
        SBox[0x61] = 0xef;
        SBox[0x62] = 0xaa;
        SBox[0x63] = 0xfb;
        SBox[0x64] = 0x43;
        SBox[0x65] = 0x4d;
        SBox[0x66] = 0x33;
        SBox[0x67] = 0x85;
        SBox[0x68] = 0x45;
        SBox[0x69] = 0xf9;
        SBox[0x6a] = 0x02;
        SBox[0x6b] = 0x7f;
        SBox[0x6c] = 0x50;
        SBox[0x6d] = 0x3c;
        SBox[0x6e] = 0x9f;
        SBox[0x6f] = 0xa8;
        SBox[0x70] = 0x51;
        SBox[0x71] = 0xa3;
        SBox[0x72] = 0x40;
        SBox[0x73] = 0x8f;
        SBox[0x74] = 0x92;
        SBox[0x75] = 0x9d;
        SBox[0x76] = 0x38;
        SBox[0x77] = 0xf5;
        SBox[0x78] = 0xbc;
        SBox[0x79] = 0xb6;
        SBox[0x7a] = 0xda;
        SBox[0x7b] = 0x21;
        SBox[0x7c] = 0x10;
        SBox[0x7d] = 0xff;
        SBox[0x7e] = 0xf3;
        SBox[0x7f] = 0xd2;
        SBox[0x80] = 0xcd;
        SBox[0x81] = 0x0c;
        SBox[0x82] = 0x13;
        SBox[0x83] = 0xec;
        SBox[0x84] = 0x5f;
        SBox[0x85] = 0x97;
        SBox[0x86] = 0x44;
        SBox[0x87] = 0x17;
        SBox[0x88] = 0xc4;
        SBox[0x89] = 0xa7;
        SBox[0x8a] = 0x7e;
        SBox[0x8b] = 0x3d;
        SBox[0x8c] = 0x64;
        SBox[0x8d] = 0x5d;
        SBox[0x8e] = 0x19;
        SBox[0x8f] = 0x73;
        SBox[0x90] = 0x60;
        SBox[0x91] = 0x81;
        SBox[0x92] = 0x4f;
        SBox[0x93] = 0xdc;
        SBox[0x94] = 0x22;
        SBox[0x95] = 0x2a;
        SBox[0x96] = 0x90;
        SBox[0x97] = 0x88;
        SBox[0x98] = 0x46;
        SBox[0x99] = 0xee;
        SBox[0x9a] = 0xb8;
        SBox[0x9b] = 0x14;
        SBox[0x9c] = 0xde;
        SBox[0x9d] = 0x5e;
        SBox[0x9e] = 0x0b;
        SBox[0x9f] = 0xdb;
        SBox[0xa0] = 0xe0;
        SBox[0xa1] = 0x32;
        SBox[0xa2] = 0x3a;
        SBox[0xa3] = 0x0a;
        SBox[0xa4] = 0x49;
        SBox[0xa5] = 0x06;
        SBox[0xa6] = 0x24;
        SBox[0xa7] = 0x5c;
        SBox[0xa8] = 0xc2;
        SBox[0xa9] = 0xd3;
        SBox[0xaa] = 0xac;
        SBox[0xab] = 0x62;
        SBox[0xac] = 0x91;
        SBox[0xad] = 0x95;
        SBox[0xae] = 0xe4;
        SBox[0xaf] = 0x79;
        SBox[0xb0] = 0xe7;
        SBox[0xb1] = 0xc8;
        SBox[0xb2] = 0x37;
        SBox[0xb3] = 0x6d;
        SBox[0xb4] = 0x8d;
        SBox[0xb5] = 0xd5;
        SBox[0xb6] = 0x4e;
        SBox[0xb7] = 0xa9;
        SBox[0xb8] = 0x6c;
        SBox[0xb9] = 0x56;
        SBox[0xba] = 0xf4;
        SBox[0xbb] = 0xea;
        SBox[0xbc] = 0x65;
        SBox[0xbd] = 0x7a;
        SBox[0xbe] = 0xae;
        SBox[0xbf] = 0x08;
        SBox[0xc0] = 0xba;
        SBox[0xc1] = 0x78;
        SBox[0xc2] = 0x25;
        SBox[0xc3] = 0x2e;
        SBox[0xc4] = 0x1c;
        SBox[0xc5] = 0xa6;
        SBox[0xc6] = 0xb4;
        SBox[0xc7] = 0xc6;
        SBox[0xc8] = 0xe8;
        SBox[0xc9] = 0xdd;
        SBox[0xca] = 0x74;
        SBox[0xcb] = 0x1f;
        SBox[0xcc] = 0x4b;
        SBox[0xcd] = 0xbd;
        SBox[0xce] = 0x8b;
        SBox[0xcf] = 0x8a;
        SBox[0xd0] = 0x70;
        SBox[0xd1] = 0x3e;
        SBox[0xd2] = 0xb5;
        SBox[0xd3] = 0x66;
        SBox[0xd4] = 0x48;
        SBox[0xd5] = 0x03;
        SBox[0xd6] = 0xf6;
        SBox[0xd7] = 0x0e;
        SBox[0xd8] = 0x61;
        SBox[0xd9] = 0x35;
        SBox[0xda] = 0x57;
        SBox[0xdb] = 0xb9;
        SBox[0xdc] = 0x86;
        SBox[0xdd] = 0xc1;
        SBox[0xde] = 0x1d;
        SBox[0xdf] = 0x9e;
        SBox[0xe0] = 0xe1;
        SBox[0xe1] = 0xf8;
        SBox[0xe2] = 0x98;
        SBox[0xe3] = 0x11;
        SBox[0xe4] = 0x69;
        SBox[0xe5] = 0xd9;
        SBox[0xe6] = 0x8e;
        SBox[0xe7] = 0x94;
        SBox[0xe8] = 0x9b;
        SBox[0xe9] = 0x1e;
        SBox[0xea] = 0x87;
        SBox[0xeb] = 0xe9;
        SBox[0xec] = 0xce;
        SBox[0xed] = 0x55;
        SBox[0xee] = 0x28;
        SBox[0xef] = 0xdf;
        SBox[0xf0] = 0x8c;
        SBox[0xf1] = 0xa1;
        SBox[0xf2] = 0x89;
        SBox[0xf3] = 0x0d;
        SBox[0xf4] = 0xbf;
        SBox[0xf5] = 0xe6;
        SBox[0xf6] = 0x42;
        SBox[0xf7] = 0x68;
        SBox[0xf8] = 0x41;
        SBox[0xf9] = 0x99;
        SBox[0xfa] = 0x2d;
        SBox[0xfb] = 0x0f;
        SBox[0xfc] = 0xb0;
        SBox[0xfd] = 0x54;
        SBox[0xfe] = 0xbb;
        SBox[0xff] = 0x16;
    }


    /**
     * Read by byteSub in the "decrypt" direction, which is the direction every inverse round uses.
     */
    private final static int[] SBoxInverse = new int[256];

    static {

        SBoxInverse[0x00] = 82;
        SBoxInverse[0x01] = 9;
        SBoxInverse[0x02] = 106;
        SBoxInverse[0x03] = 213;
        SBoxInverse[0x04] = 48;
        SBoxInverse[0x05] = 54;
        SBoxInverse[0x06] = 165;
        SBoxInverse[0x07] = 56;
        SBoxInverse[0x08] = 191;
        SBoxInverse[0x09] = 64;
        SBoxInverse[0x0a] = 163;
        SBoxInverse[0x0b] = 158;
        SBoxInverse[0x0c] = 129;
        SBoxInverse[0x0d] = 243;
        SBoxInverse[0x0e] = 215;
        SBoxInverse[0x0f] = 251;
        SBoxInverse[0x10] = 124;
        SBoxInverse[0x11] = 227;
        SBoxInverse[0x12] = 57;
        SBoxInverse[0x13] = 130;
        SBoxInverse[0x14] = 155;
        SBoxInverse[0x15] = 47;
        SBoxInverse[0x16] = 255;
        SBoxInverse[0x17] = 135;
        SBoxInverse[0x18] = 52;
        SBoxInverse[0x19] = 142;
        SBoxInverse[0x1a] = 67;
        SBoxInverse[0x1b] = 68;
        SBoxInverse[0x1c] = 196;
        SBoxInverse[0x1d] = 222;
        SBoxInverse[0x1e] = 233;
        SBoxInverse[0x1f] = 203;
        SBoxInverse[0x20] = 84;
        SBoxInverse[0x21] = 123;
        SBoxInverse[0x22] = 148;
        SBoxInverse[0x23] = 50;
        SBoxInverse[0x24] = 166;
        SBoxInverse[0x25] = 194;
        SBoxInverse[0x26] = 35;
        SBoxInverse[0x27] = 61;
        SBoxInverse[0x28] = 238;
        SBoxInverse[0x29] = 76;
        SBoxInverse[0x2a] = 149;
        SBoxInverse[0x2b] = 11;
        SBoxInverse[0x2c] = 66;
        SBoxInverse[0x2d] = 250;
        SBoxInverse[0x2e] = 195;
        SBoxInverse[0x2f] = 78;
        SBoxInverse[0x30] = 8;
        SBoxInverse[0x31] = 46;
        SBoxInverse[0x32] = 161;
        SBoxInverse[0x33] = 102;
        SBoxInverse[0x34] = 40;
        SBoxInverse[0x35] = 217;
        SBoxInverse[0x36] = 36;
        SBoxInverse[0x37] = 178;
        SBoxInverse[0x38] = 118;
        SBoxInverse[0x39] = 91;
        SBoxInverse[0x3a] = 162;
        SBoxInverse[0x3b] = 73;
        SBoxInverse[0x3c] = 109;
        SBoxInverse[0x3d] = 139;
        SBoxInverse[0x3e] = 209;
        SBoxInverse[0x3f] = 37;
        SBoxInverse[0x40] = 114;
        SBoxInverse[0x41] = 248;
        SBoxInverse[0x42] = 246;
        SBoxInverse[0x43] = 100;
        SBoxInverse[0x44] = 134;
        SBoxInverse[0x45] = 104;
        SBoxInverse[0x46] = 152;
        SBoxInverse[0x47] = 22;
        SBoxInverse[0x48] = 212;
        SBoxInverse[0x49] = 164;
        SBoxInverse[0x4a] = 92;
        SBoxInverse[0x4b] = 204;
        SBoxInverse[0x4c] = 93;
        SBoxInverse[0x4d] = 101;
        SBoxInverse[0x4e] = 182;
        SBoxInverse[0x4f] = 146;
        SBoxInverse[0x50] = 108;
        SBoxInverse[0x51] = 112;
        SBoxInverse[0x52] = 72;
        SBoxInverse[0x53] = 80;
        SBoxInverse[0x54] = 253;
        SBoxInverse[0x55] = 237;
        SBoxInverse[0x56] = 185;
        SBoxInverse[0x57] = 218;
        SBoxInverse[0x58] = 94;
        SBoxInverse[0x59] = 21;
        SBoxInverse[0x5a] = 70;
        SBoxInverse[0x5b] = 87;
        SBoxInverse[0x5c] = 167;
        SBoxInverse[0x5d] = 141;
        SBoxInverse[0x5e] = 157;
        SBoxInverse[0x5f] = 132;
        SBoxInverse[0x60] = 144;
        SBoxInverse[0x61] = 216;
        SBoxInverse[0x62] = 171;
        SBoxInverse[0x64] = 140;
        SBoxInverse[0x65] = 188;
        SBoxInverse[0x66] = 211;
        SBoxInverse[0x67] = 10;
        SBoxInverse[0x68] = 247;
        SBoxInverse[0x69] = 228;
        SBoxInverse[0x6a] = 88;
        SBoxInverse[0x6b] = 5;
        SBoxInverse[0x6c] = 184;
        SBoxInverse[0x6d] = 179;
        SBoxInverse[0x6e] = 69;
        SBoxInverse[0x6f] = 6;
        SBoxInverse[0x70] = 208;
        SBoxInverse[0x71] = 44;
        SBoxInverse[0x72] = 30;
        SBoxInverse[0x73] = 143;
        SBoxInverse[0x74] = 202;
        SBoxInverse[0x75] = 63;
        SBoxInverse[0x76] = 15;
        SBoxInverse[0x77] = 2;
        SBoxInverse[0x78] = 193;
        SBoxInverse[0x79] = 175;
        SBoxInverse[0x7a] = 189;
        SBoxInverse[0x7b] = 3;
        SBoxInverse[0x7c] = 1;
        SBoxInverse[0x7d] = 19;
        SBoxInverse[0x7e] = 138;
        SBoxInverse[0x7f] = 107;
        SBoxInverse[0x80] = 58;
        SBoxInverse[0x81] = 145;
        SBoxInverse[0x82] = 17;
        SBoxInverse[0x83] = 65;
        SBoxInverse[0x84] = 79;
        SBoxInverse[0x85] = 103;
        SBoxInverse[0x86] = 220;
        SBoxInverse[0x87] = 234;
        SBoxInverse[0x88] = 151;
        SBoxInverse[0x89] = 242;
        SBoxInverse[0x8a] = 207;
        SBoxInverse[0x8b] = 206;
        SBoxInverse[0x8c] = 240;
        SBoxInverse[0x8d] = 180;
        SBoxInverse[0x8e] = 230;
        SBoxInverse[0x8f] = 115;
        SBoxInverse[0x90] = 150;
        SBoxInverse[0x91] = 172;
        SBoxInverse[0x92] = 116;
        SBoxInverse[0x93] = 34;
        SBoxInverse[0x94] = 231;
        SBoxInverse[0x95] = 173;
        SBoxInverse[0x96] = 53;
        SBoxInverse[0x97] = 133;
        SBoxInverse[0x98] = 226;
        SBoxInverse[0x99] = 249;
        SBoxInverse[0x9a] = 55;
        SBoxInverse[0x9b] = 232;
        SBoxInverse[0x9c] = 28;
        SBoxInverse[0x9d] = 117;
        SBoxInverse[0x9e] = 223;
        SBoxInverse[0x9f] = 110;
        SBoxInverse[0xa0] = 71;
        SBoxInverse[0xa1] = 241;
        SBoxInverse[0xa2] = 26;
        SBoxInverse[0xa3] = 113;
        SBoxInverse[0xa4] = 29;
        SBoxInverse[0xa5] = 41;
        SBoxInverse[0xa6] = 197;
        SBoxInverse[0xa7] = 137;
        SBoxInverse[0xa8] = 111;
        SBoxInverse[0xa9] = 183;
        SBoxInverse[0xaa] = 98;
        SBoxInverse[0xab] = 14;
        SBoxInverse[0xac] = 170;
        SBoxInverse[0xad] = 24;
        SBoxInverse[0xae] = 190;
        SBoxInverse[0xaf] = 27;
        SBoxInverse[0xb0] = 252;
        SBoxInverse[0xb1] = 86;
        SBoxInverse[0xb2] = 62;
        SBoxInverse[0xb3] = 75;
        SBoxInverse[0xb4] = 198;
        SBoxInverse[0xb5] = 210;
        SBoxInverse[0xb6] = 121;
        SBoxInverse[0xb7] = 32;
        SBoxInverse[0xb8] = 154;
        SBoxInverse[0xb9] = 219;
        SBoxInverse[0xba] = 192;
        SBoxInverse[0xbb] = 254;
        SBoxInverse[0xbc] = 120;
        SBoxInverse[0xbd] = 205;
        SBoxInverse[0xbe] = 90;
        SBoxInverse[0xbf] = 244;
        SBoxInverse[0xc0] = 31;
        SBoxInverse[0xc1] = 221;
        SBoxInverse[0xc2] = 168;
        SBoxInverse[0xc3] = 51;
        SBoxInverse[0xc4] = 136;
        SBoxInverse[0xc5] = 7;
        SBoxInverse[0xc6] = 199;
        SBoxInverse[0xc7] = 49;
        SBoxInverse[0xc8] = 177;
        SBoxInverse[0xc9] = 18;
        SBoxInverse[0xca] = 16;
        SBoxInverse[0xcb] = 89;
        SBoxInverse[0xcc] = 39;
        SBoxInverse[0xcd] = 128;
        SBoxInverse[0xce] = 236;
        SBoxInverse[0xcf] = 95;
        SBoxInverse[0xd0] = 96;
        SBoxInverse[0xd1] = 81;
        SBoxInverse[0xd2] = 127;
        SBoxInverse[0xd3] = 169;
        SBoxInverse[0xd4] = 25;
        SBoxInverse[0xd5] = 181;
        SBoxInverse[0xd6] = 74;
        SBoxInverse[0xd7] = 13;
        SBoxInverse[0xd8] = 45;
        SBoxInverse[0xd9] = 229;
        SBoxInverse[0xda] = 122;
        SBoxInverse[0xdb] = 159;
        SBoxInverse[0xdc] = 147;
        SBoxInverse[0xdd] = 201;
        SBoxInverse[0xde] = 156;
        SBoxInverse[0xdf] = 239;
        SBoxInverse[0xe0] = 160;
        SBoxInverse[0xe1] = 224;
        SBoxInverse[0xe2] = 59;
        SBoxInverse[0xe3] = 77;
        SBoxInverse[0xe4] = 174;
        SBoxInverse[0xe5] = 42;
        SBoxInverse[0xe6] = 245;
        SBoxInverse[0xe7] = 176;
        SBoxInverse[0xe8] = 200;
        SBoxInverse[0xe9] = 235;
        SBoxInverse[0xea] = 187;
        SBoxInverse[0xeb] = 60;
        SBoxInverse[0xec] = 131;
        SBoxInverse[0xed] = 83;
        SBoxInverse[0xee] = 153;
        SBoxInverse[0xef] = 97;
        SBoxInverse[0xf0] = 23;
        SBoxInverse[0xf1] = 43;
        SBoxInverse[0xf2] = 4;
        SBoxInverse[0xf3] = 126;
        SBoxInverse[0xf4] = 186;
        SBoxInverse[0xf5] = 119;
        SBoxInverse[0xf6] = 214;
        SBoxInverse[0xf7] = 38;
        SBoxInverse[0xf8] = 225;
        SBoxInverse[0xf9] = 105;
        SBoxInverse[0xfa] = 20;
        SBoxInverse[0xfb] = 99;
        SBoxInverse[0xfc] = 85;
        SBoxInverse[0xfd] = 33;
        SBoxInverse[0xfe] = 12;
        SBoxInverse[0xff] = 125;
    }

    private final static int Nb = 4;
    private final static int Nk = 4;
    /**
     * Resolves to 10. decrypt relies on this static value to find the last round key at word Nr *
     * 4 = 40.
     */
    private final static int Nr = roundsArray[Nk][Nb];

    /**
     * Produces a sub-array out of the one provided, going from the start index
     * to the end index
     *
     * @param {Array}   the initial array
     * @param {int}   the starting point to slice
     * @param {int} the end point to slice
     * @returns {Array} the resulting array computed using the provide indexes
     */
    private static int[] subArray(int[] array, int start, int end) {
        // An empty source array gives null, whatever the indexes are. Otherwise the copy covers
        // start inclusive to end exclusive, so end must be at least start and at most
        // array.length.
        if (array.length > 0) {
            int arraySize = end - start;
            int[] returnArray = new int[arraySize];
            for (int i = 0; i < arraySize; i++) {
                returnArray[i] = array[start + i];
            }
            return returnArray;
        } else
            return null;
    }

    /**
     * Takes a key and expands it into a larger key for use in Rijndael
     * decryption
     *
     * @param key
     * @returns {Array}
     */
    private static int[] keyExpansion(int[] key) {
        int temp;


        // These locals shadow the static fields but hold the same values, derived here from the
        // bit sizes. The schedule length Nb * (Nr + 1) therefore works out to 4 * 11 = 44 words.
        int Nk = miKeySizeInBits / 32;  // Nk = 4;
        int Nb = miBlockSizeInBits / 32;  // Nb = 4;
        int Nr = roundsArray[Nk][Nb];
        //copy the first 4 words(4 x 32 bits) to the key Schedules
        //  128位密钥的前128为密钥拷贝到keySchedules前4个元素中，同样64为密钥只拷贝到前两个，192位密钥拷贝到前6个
        int[] expandedKey = new int[Nb * (Nr + 1)];
        // The key must have at least 4 * Nk = 16 entries. rijndaelDecrypt checks for exactly 16
        // before calling.
        for (int j = 0; j < Nk; j++) {
            // little-endian: key byte 4*j goes to the lowest 8 bits of the word
            expandedKey[j] = (key[j * 4] | (key[j * 4 + 1] << 8) | (key[j * 4 + 2] << 16) | (key[j * 4 + 3] << 24));
        }

        // Each new word is derived only from the word before it and the word Nk positions back, so
        // the words must be filled strictly in increasing order.
        for (int i = Nk; i < (Nb * (Nr + 1)); i++) {
            temp = expandedKey[i - 1];
            // Every Nk-th word gets the rotate, substitute and round-constant step. The i % Nk ==
            // 0 test is true at i = 4, 8, …, 40.
            if ((i % Nk) == 0) {
                // The word is little-endian, with byte 0 in the low 8 bits. This line maps bytes
                // (b0, b1, b2, b3) to (S[b1], S[b2], S[b3], S[b0]), which rotates by one byte and
                // substitutes in a single step. Because each SBox value is at most 0xFF, the top
                // byte is placed cleanly by << 24.
                temp = (SBox[(temp >> 8) & 0xFF]) | (SBox[(temp >> 16) & 0xFF] << 8) | (SBox[(temp >> 24) & 0xFF] << 16) | (SBox[temp & 0xFF] << 24);
                // The round constant lands in the low byte, which is key byte 0 of the word under
                // the little-endian packing. For i = 8 this XORs in Rcon[1].
                temp = temp ^ Rcon[i / Nk - 1];
            } else if ((Nk > 6) && (i % Nk == 4)) {
                temp = (SBox[(temp >> 24) & 0xFF] << 24) | (SBox[(temp >> 16) & 0xFF] << 16)
                        | (SBox[(temp >> 8) & 0xFF] << 8) | SBox[temp & 0xFF];
            }
            //W[i] = W[i − N k]⊕temp
            expandedKey[i] = expandedKey[i - Nk] ^ temp;

        }
        // Word 4r + c is the round key for column c of round r. decrypt slices the array in groups
        // of four words.
        return expandedKey;
    }

    /**
     * Pack bytes into a 2 dimensional array
     *
     * @param {Array} octets array of integers (0-255) to pack into bytes
     * @returns {int[4][Nb]}
     */
    private static int[][] packBytes(int[] octets) {
        // Column-major packing: input byte j goes to row j % 4, column j / 4. For 16 bytes, byte 5
        // lands in row 1, column 1.
        int iColCount = octets.length / 4;
        // Input whose length is not a multiple of 4 gives null. decrypt only passes 16-byte
        // blocks.
        if (octets.length % 4 == 0) {
            int[][] state = new int[4][iColCount];
            for (int j = 0; j < octets.length; j += 4) {
                state[0][j / 4] = octets[j];
                state[1][j / 4] = octets[j + 1];
                state[2][j / 4] = octets[j + 2];
                state[3][j / 4] = octets[j + 3];
            }
            return state;
        } else {
            return null;
        }
    }

    /**
     * Unpacks bytes from a 2 dimensional array
     *
     * @param {Object} a 2D array produced by packBytes
     * @returns {Array} array of integers (0-255) unpacked from the array
     */
    private static int[] unpackBytes(int[][] packed) {

        // Assumes exactly four rows, since only rows 0–3 are read. With a 4x4 state this returns
        // 16 values in the same column-major order packBytes used, so it exactly reverses
        // packBytes.
        int iUnpackLength = packed.length * packed[0].length;
        int[] result = new int[iUnpackLength];


        // Steps one column per iteration, writing the column's four rows to consecutive output
        // positions.
        for (int j = 0; j < iUnpackLength; j += 4) {
            result[j] = packed[0][j / 4];
            result[j + 1] = packed[1][j / 4];
            result[j + 2] = packed[2][j / 4];
            result[j + 3] = packed[3][j / 4];
        }

        return result;
    }

    /**
     * XORs the state array with the provided round key
     *
     * @param {int[][]} state    the state to modify
     * @param {Array}   roundKey four words of the expanded key
     */
    private static void addRoundKey(int[][] state, int[] roundKey) {
        // Only the first four words of roundKey are read. This is why decrypt can pass the whole
        // expanded key for round 0.
        for (int j = 0; j < 4; j++) {
            // Word j is applied to column j, with its low byte going to row 0. This mirrors the
            // little-endian packing in keyExpansion, so state row r, column c is combined with key
            // byte 4c + r of that round.
            state[0][j] ^= roundKey[j] & 0xFF;
            state[1][j] ^= (roundKey[j] >> 8) & 0xFF;
            state[2][j] ^= (roundKey[j] >> 16) & 0xFF;
            state[3][j] ^= (roundKey[j] >> 24) & 0xFF;
        }
    }

    /**
     * Performs a cyclic left shift on the row provided
     *
     * @param {Array} theArray  The row to perform the shift on
     * @param {int}   positions number of places to shift the array
     */
    private static void cyclicShiftLeft(int[] theArray, int positions) {
        int arrayLength = theArray.length;
        // The copy is needed because writing in place would overwrite entries that later indexes
        // still have to read. Shifting [a, b, c, d] left by 1 gives [b, c, d, a], and a shift
        // equal to the length leaves the row unchanged.
        int[] temp = theArray.clone();

        for (int i = 0; i < arrayLength; i++) {
            theArray[i] = temp[(i + positions) % arrayLength];
        }
    }

    /**
     * Row shift function; direction is "encrypt" or "decrypt"
     */
    private static void shiftRow(int[][] state, String direction) {
        // Row 0 is never shifted, because the loop starts at 1.
        for (int i = 1; i < 4; i++) {
            if (direction.compareTo("encrypt") == 0) {
                cyclicShiftLeft(state[i], shiftOffsets[4][i]);
            } else {
                // A left shift by 4 - k on a four-element row equals a right shift by k. So row 3
                // in decrypt direction is shifted left by 1, turning [a, b, c, d] into [d, a, b,
                // c].
                cyclicShiftLeft(state[i], 4 - shiftOffsets[4][i]);
            }
        }

    }

    /**
     * Byte substitution function; direction is "encrypt" or "decrypt"
     */
    private static void byteSub(int[][] state, String direction) {
        int[] S;
        if (direction.compareTo("encrypt") == 0) {
            S = SBox;
        } else {
            S = SBoxInverse;
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // State values are used directly as table indexes, so they must stay in 0–255.
                // That holds because inputs are masked with & 0xFF and round keys add only
                // byte-sized XORs.
                state[i][j] = S[state[i][j]];
            }
        }

    }

    /**
     * Applies xtime operation to int poly
     *
     * @param {int} poly
     * @returns {int}
     */
    private static int xtime(int poly) {
        // Inputs are bytes, so after the shift the result fits in nine bits.
        poly = poly << 1;
        // When bit 8 is set, XORing with 0x11B clears it and reduces by the field polynomial. For
        // example, 0x80 becomes 0x100 and then 0x1B, while 0x40 simply becomes 0x80.
        return ((poly & 0x100) > 0 ? (poly ^ 0x11B) : poly);
    }

    /**
     * multiply 2 polynomials defined on GF(2^8)
     *
     * @param {int} x
     * @param {int} y
     * @returns {int}
     */
    private static int mult_GF256(int x, int y) {
        // Shift-and-add multiplication: for each set bit of x the current y is XORed in, and y is
        // doubled with xtime after every step. The loop runs eight times, for i = 1, 2, …, 0x80.
        int sum = 0;
        int i = 1;
        //Doing bitwise multiply modulo 2 with the conditionally added x^8+x^4+x^3+x+1
        while (i < 0x100) { //2^8
            // Example: x = 3, y = 0x80. Bit 1 adds 0x80; y then doubles to 0x1B, and bit 2 adds
            // it, giving 0x9B.
            if ((x & i) > 0) sum ^= y;//XOR
            i *= 2; //Next power of 2
            y = xtime(y);
        }
        return sum;
    }

    /**
     * Mix column operation; direction is "encrypt" or "decrypt"
     */
    private static void mixColumn(int[][] state, String direction) {
        // A separate buffer is needed because every output byte of a column reads all four input
        // bytes of that column. Writing straight into state would corrupt the later products.
        int[] b = new int[4];
        for (int j = 0; j < 4; j++) {

            for (int i = 0; i < 4; i++) {
                if (direction == "encrypt") {
                    b[i] = mult_GF256(state[i][j], 2) ^
                            mult_GF256(state[(i + 1) % 4][j], 3) ^
                            state[(i + 2) % 4][j] ^
                            state[(i + 3) % 4][j];
                } else {
                    // Each output byte combines the column with coefficients 14, 11, 13 and 9,
                    // rotated by row. For row 1 these apply to rows 1, 2, 3 and 0 of the same
                    // column.
                    b[i] = mult_GF256(state[i][j], 14) ^
                            mult_GF256(state[(i + 1) % 4][j], 11) ^
                            mult_GF256(state[(i + 2) % 4][j], 13) ^
                            mult_GF256(state[(i + 3) % 4][j], 9);
                }
            }
            // The column is written back only after all four of its new values are computed.
            for (int i = 0; i < 4; i++) {
                state[i][j] = b[i];
            }
        }
    }

    /**
     * Undoes the last round, which has no column mixing. This is why mixColumn is left out here,
     * unlike in InverseRound.
     */
    static private void InverseFinalRound(int[][] state, int[] roundKey) {
        addRoundKey(state, roundKey);
        shiftRow(state, "decrypt");
        byteSub(state, "decrypt");
    }

    /**
     * Undoes one full round by reversing its steps. The key is removed first, then the column
     * mixing, then the row shift and the byte substitution.
     */
    static private void InverseRound(int[][] state, int[] roundKey) {
        addRoundKey(state, roundKey);
        mixColumn(state, "decrypt");
        shiftRow(state, "decrypt");
        byteSub(state, "decrypt");
    }

    /**
     * Decryption cipher function, returns the decrypted block
     *
     * @param {Array} block       a 16-byte block
     * @param {Array} expandedKey the expanded key
     * @returns {Array}
     */
    private static int[] decrypt(int[] block, int[] expandedKey) {


        int[] result = null;
        // The block must be exactly 16 bytes and the expanded key must not be empty; otherwise the
        // result is null. A null block would throw here.
        if (((block.length * 8) == 128) && (expandedKey.length > 0)) {
            int[][] state = packBytes(block);

            // Words 40 to 43, the last round key, are applied first because decryption walks the
            // rounds backwards.
            int[] expandedKey_prePart = subArray(expandedKey, Nr * 4, expandedKey.length);
            InverseFinalRound(state, expandedKey_prePart);
            // Covers rounds 9 down to 1. Round i uses words 4i to 4i + 3, so round 9 reads words
            // 36–39.
            for (int i = Nr - 1; i > 0; i--) {
                int[] tempArray = subArray(expandedKey, i * 4, (i + 1) * 4);
                InverseRound(state, tempArray);
            }
            // Round 0 uses words 0–3. addRoundKey reads only those four words, so the whole array
            // can be passed without slicing.
            addRoundKey(state, expandedKey);
            return unpackBytes(state);
        } else
            return result;

    }

    /**
     * Returns null when the key is not exactly 16 bytes or when the padding check fails. The third
     * parameter has no effect on the result.
     */
    public static String rijndaelDecrypt(String ciphertext1, String key1, String mode) {
        /*mode is not used, ECB only*/

        byte[] _ciphertext = Hex.hex2byte(ciphertext1);
        // Java bytes are signed, so each one is masked with 0xFF to get 0–255. For example, byte
        // -1 becomes 255, which keeps table lookups in range.
        int[] ciphertext = new int[_ciphertext.length];
        for (int i = 0; i < _ciphertext.length; i++) {
            ciphertext[i] = _ciphertext[i] & 0xFF;
        }

        byte[] _key = Hex.hex2byte(key1);
        int[] key = new int[_key.length];
        for (int i = 0; i < _key.length; i++) {
            key[i] = _key[i] & 0xFF;
        }

        // Bytes per block: 128 / 8 = 16.
        int bpb = miBlockSizeInBits / 8;  //bpb = 16

        int[] pt = new int[ciphertext.length];
        // A 16-byte key passes, because 16 * 8 = 128; any other length returns null before any
        // decryption is done.
        if ((key.length * 8) == (miKeySizeInBits)) {

            int[] expandedKey = keyExpansion(key);
            int iPos;
            // The block count truncates. For 40 input bytes, only blocks 1 and 0 (bytes 0–31) are
            // decrypted, and the remaining entries of pt stay 0. Blocks are independent, so the
            // descending order does not change the output.
            for (int block = ciphertext.length / bpb - 1; block >= 0; block--) {
                // Block b covers ciphertext bytes 16b to 16b + 15, and its plaintext is written
                // back at the same offset.
                int[] sectionBlock = subArray(ciphertext, block * bpb, (block + 1) * bpb);
                int[] aBlock = decrypt(sectionBlock, expandedKey);
                iPos = block * bpb;
                for (int i = 0; i < bpb; i++) {
                    pt[iPos + i] = aBlock[i];

                }
            }
        } else {
            return null;
        }

        // The padding check runs on the whole decrypted buffer, so it reads the last byte of the
        // final block. An empty ciphertext leaves pt empty, and then the last-byte read throws.
        int[] _pt = padding(pt);
        if (_pt == null) {
            return null;
        }
        byte[] bytept = new byte[_pt.length];
        for (int i = 0; i < _pt.length; i++) {
            // The cast keeps the low 8 bits, so values 128–255 become negative bytes again before
            // hex encoding.
            bytept[i] = (byte) _pt[i];
        }

        return Hex.byte2HexStr(bytept);
    }


    /**
     * Treats the last byte as a pad count p and requires the bytes before it to also equal p. If
     * they do, it returns the prefix without the padding; on a mismatch it returns null.
     */
    private static int[] padding(int[] decrypted) {
        int padding = decrypted[decrypted.length - 1];
        boolean isPadded = true;
        int[] resultArray = null;
        int i;
        // Example: 16 bytes ending in 03 03 03 give p = 3. The loop checks indexes 14 and 13 and
        // exits with i = 12, so the result keeps indexes 0–12, which is 13 bytes.
        for (i = decrypted.length - 2; i >= decrypted.length - padding; i--) {
            if (decrypted[i] != padding) {
                isPadded = false;
                break;
            }
        }

        // On success, i + 1 equals decrypted.length - p, the index where padding begins.
        // resultArray stays null when any checked byte differs.
        if (isPadded) {
            resultArray = subArray(decrypted, 0, i + 1);
        }
        return resultArray;
    }

}
