/*
 * Exposes a fixed site skin id of 75 through a static getter, with no instances allowed.
 */
package com.belrelia.sdk.core;

public final class Configs {

    private static final int FLASH_SEATS_SITE_SKIN_ID = 75;

    private Configs() {
    }

    public static int getFlashSeatsSiteSkinId() {
        return FLASH_SEATS_SITE_SKIN_ID;
    }
}
