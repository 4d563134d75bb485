package ru.dalrovel.ghost.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import j.a.a_2;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.Task;
import ru.tecel.fancontrol.R;

/**
 * Sends every command by opening the messaging app with a prefilled SMS to phoneNumber. Provider
 * operations with no SMS form are empty and send nothing.
 */
public class SmsIntentProvider implements BaseProvider, SmsSender {
    private Context context;
    private String phoneNumber;
    private String commandPrefix;

    public SmsIntentProvider(Context context, String phoneNumber, String commandPrefix) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.commandPrefix = commandPrefix;
    }

    private void log(String msg) {
        a_2.a(msg);


    }

    private void sendSms(String phone, String smsBody) {
        Uri uri = Uri.parse("smsto:" + phone);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // Required because context need not be an Activity, and Android only lets a non-Activity
        // context start an activity with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("sms_body", smsBody);
        intent.putExtra("exit_on_sent", true);
        log(intent.toString());
        context.startActivity(intent);
        // The toast and the "sent" broadcast fire as soon as the composer is launched, so they
        // mark a hand-off to the messaging app, not a delivered SMS.
        Toast.makeText(context, R.string.sms_toast_notice, Toast.LENGTH_LONG).show();
        String sentString = AppHelper.getStringResource("sms_command_sent");
        broadcastMessage(sentString);
    }

    private void broadcastMessage(String message) {
        Intent callback = new Intent(BCTags.uiIntentAction);
        callback.putExtra(BCTags.extraMessage, 154);
        callback.putExtra(BCTags.extraAttach, message);
        b.l.a.a_2.b(GhostApp.getAppContext()).d(callback);
    }

    private void sendCode(int code) {
        sendCodeWithArgs(code, null, null);
    }

    private void sendCodeWithArgs(int code, Integer messageId, String codeStr) {
        try {
            // The body is prefix, "*0", code and "#", then messageId with no separator, then " "
            // and codeStr. With prefix "P" and code 5 this gives "P*05#"; code 42 gives "P*042#".
            String message = commandPrefix + "*0" + code + "#";

            if (messageId != null)
                message += messageId;

            if (codeStr != null)
                message += " " + codeStr;

            log("Message: " + message);
            sendSms(this.phoneNumber, message);
        } catch (Exception e) {
            a_2.b(e);
            String errorString = AppHelper.getStringResource("sms_send_error");
            broadcastMessage(errorString);
        }
    }


    @Override
    public void setEnabledC(boolean initial) {
        // Stores the requested on/off in the shared SmsToasts.lastState before sending. Commands
        // that carry no on/off value set it to null instead.
        SmsToasts.lastState = initial;
        sendCode(initial ? 1 : 2);
    }

    @Override
    public void sendParams(int face, int param) {
        try {
            // Parameter form: prefix, "*00#", then face, param and this provider's own phone
            // number, separated by single spaces.
            String message = commandPrefix + "*00#" + face + " " + param + " " + phoneNumber;
            sendSms(this.phoneNumber, message);
        } catch (Exception e) {
            a_2.b(e);
            String errorString = AppHelper.getStringResource("sms_send_error");
            broadcastMessage(errorString);
        }
    }

    @Override
    public void reset2() {
        SmsToasts.lastState = null;
        sendCode(42);
    }

    @Override
    public void setFlagC(boolean on) {
        SmsToasts.lastState = on;
        sendCode(on ? 5 : 6);
    }

    @Override
    public void stop() {
        SmsToasts.lastState = null;
        sendCode(3);
    }

    @Override
    public void sendParamsWithText(int face, int param, String text) {
        try {
            String message = commandPrefix + "*00#" + face + " " + param + " " + phoneNumber + " " + text;
            sendSms(this.phoneNumber, message);
        } catch (Exception e) {
            a_2.b(e);
            String errorString = AppHelper.getStringResource("sms_send_error");
            broadcastMessage(errorString);
        }
    }

    @Override
    public void disconnect() {
        SmsToasts.lastState = null;
        sendCode(47);
    }

    @Override
    public void clearState() {
        SmsToasts.lastState = null;
        sendCode(4);
    }

    @Override
    public void setFlagR(boolean on) {
        SmsToasts.lastState = on;
        sendCode(on ? 63 : 64);
    }

    @Override
    public void resume() {
        SmsToasts.lastState = null;
        sendCode(43);
    }

    @Override
    public void setFlagX(boolean on) {
        SmsToasts.lastState = on;
        sendCode(on ? 7 : 8);
    }

    @Override
    public void setFlagZ(boolean on) {
        SmsToasts.lastState = on;
        sendCode(on ? 60 : 65);
    }

    // ================= Provider operations without an SMS equivalent ================= //

    @Override
    public void startSession(int model, Listener changeStatusCallback, Listener changeStateCallback, boolean initSettings) {

    }

    @Override
    public void setMode(int mode) {

    }

    @Override
    public void sendRawD(byte[] message) {

    }

    /**
     * SmsSender.reset() ends up here and sends nothing. The SMS reset command, code 42, is sent by
     * reset2().
     */
    @Override
    public void reset() {

    }

    @Override
    public void sendPacketD(byte[] message) {

    }

    @Override
    public void sendPacketE(byte[] message) {

    }

    @Override
    public void sendPacketF(byte[] message) {

    }

    @Override
    public void sendPacketG(byte[] message) {

    }

    @Override
    public void handleResponseI(byte[] data) {

    }

    @Override
    public void start2() {

    }

    @Override
    public void runTask(Task task, Listener onStart, Listener onStop) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void setFlagP(boolean on) {

    }

    @Override
    public void writeDataQ(byte[] data) {

    }

    @Override
    public void scheduleTask(Task task, Listener onSchedule, Listener onStart) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void configure(boolean reset, int face, int param, Listener onConfigure) {

    }

    @Override
    public void setFlagW(boolean on) {

    }

    @Override
    public void sendCommandY(byte[] ddd) {

    }


}
