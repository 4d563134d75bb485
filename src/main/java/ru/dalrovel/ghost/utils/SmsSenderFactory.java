/*
 * Builds one SmsIntentProvider at construction and returns that same object from both getters, as
 * a BaseProvider or cast to SmsSender.
 */
package ru.dalrovel.ghost.utils;

import android.content.Context;

public class SmsSenderFactory {

    private BaseProvider provider;

    public SmsSenderFactory(Context context, String phoneNumber, String commandPrefix) {
        provider = new SmsIntentProvider(context, phoneNumber, commandPrefix);
    }

    public BaseProvider getProvider() {
        return provider;
    }

    public SmsSender getSender() {
        return (SmsSender) provider;
    }
}
