package com.dratalia.inspections.weex.Utils;

import android.content.Intent;

/**
 * Carries an Intent on EventBus to the page that ActivityStackManager.navigateUpTo goes back to.
 */
public class MessageIntent {

    public Intent intent;

    public MessageIntent(Intent intent) {
        this.intent = intent;
    }
}
