/*
 * Holds one app-wide BillingService, created when the class loads.
 */
package com.zenvizo.xtreamproiptv.utils;

import billing.BillingService;

public final class AppConfig {
    public static final BillingService billing = new BillingService();

    private AppConfig() {
    }
}
