package com.talbeza.android.sh_naruto.preference;

/**
 * The adapter of the subscriptions tab of PurchaseHistoryView. The view keeps a field of this type
 * but never creates one, so it has no members.
 */
class SubscriptionAdapter {
}
