package com.mangolee.slots.billing.util;

/**
 * Only the type of a field in BillingUitls, which nothing registers.
 */
public class IabBroadcastReceiver {
}
