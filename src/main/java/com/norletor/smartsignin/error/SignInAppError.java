/*
 * Lists application error codes as enum constants, grouped by hundreds. The 0000 group runs to
 * 0023, the 0200 group to 0208, 0300 to 0302, 0500 to 0507 and 0600 to 0630, followed by 1008,
 * 1100 and 1101. Ordinals follow declaration order, not the number in the name, so stored ordinals
 * would shift if a constant were inserted.
 */
package com.norletor.smartsignin.error;

public enum SignInAppError {
    SIGNAPP_0000,
    SIGNAPP_0001,
    SIGNAPP_0002,
    SIGNAPP_0003,
    SIGNAPP_0004,
    SIGNAPP_0005,
    SIGNAPP_0006,
    SIGNAPP_0007,
    SIGNAPP_0008,
    SIGNAPP_0009,
    SIGNAPP_0010,
    SIGNAPP_0011,
    SIGNAPP_0012,
    SIGNAPP_0013,
    SIGNAPP_0014,
    SIGNAPP_0015,
    SIGNAPP_0016,
    SIGNAPP_0017,
    SIGNAPP_0018,
    SIGNAPP_0019,
    SIGNAPP_0020,
    SIGNAPP_0021,
    SIGNAPP_0022,
    SIGNAPP_0023,

    SIGNAPP_0200,
    SIGNAPP_0201,
    SIGNAPP_0202,
    SIGNAPP_0203,
    SIGNAPP_0204,
    SIGNAPP_0205,
    SIGNAPP_0206,
    SIGNAPP_0207,
    SIGNAPP_0208,

    SIGNAPP_0300,
    SIGNAPP_0301,
    SIGNAPP_0302,

    SIGNAPP_0400,
    SIGNAPP_0401,
    /**
     * No 0402 constant is declared, so 0401 is followed directly by 0403.
     */
    SIGNAPP_0403,
    SIGNAPP_0404,

    SIGNAPP_0500,
    SIGNAPP_0501,
    SIGNAPP_0502,
    SIGNAPP_0503,
    SIGNAPP_0504,
    SIGNAPP_0505,
    SIGNAPP_0506,
    SIGNAPP_0507,

    SIGNAPP_0600,
    SIGNAPP_0601,
    SIGNAPP_0602,
    SIGNAPP_0603,
    SIGNAPP_0604,
    SIGNAPP_0605,
    SIGNAPP_0606,
    SIGNAPP_0607,
    SIGNAPP_0608,
    SIGNAPP_0609,
    SIGNAPP_0610,
    SIGNAPP_0611,
    SIGNAPP_0612,
    SIGNAPP_0613,
    SIGNAPP_0614,
    SIGNAPP_0615,
    SIGNAPP_0616,
    SIGNAPP_0617,
    SIGNAPP_0618,
    SIGNAPP_0619,
    SIGNAPP_0620,
    SIGNAPP_0621,
    SIGNAPP_0622,
    SIGNAPP_0623,
    SIGNAPP_0624,
    SIGNAPP_0625,
    SIGNAPP_0626,
    SIGNAPP_0627,
    SIGNAPP_0628,
    SIGNAPP_0629,
    SIGNAPP_0630,

    /**
     * These last three stand outside the hundred-based groups above.
     */
    SIGNAPP_1008,
    SIGNAPP_1100,
    SIGNAPP_1101
}
