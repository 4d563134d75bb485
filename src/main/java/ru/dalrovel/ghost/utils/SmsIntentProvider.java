/*
 * Implements the provider and SMS-sender interfaces by turning each supported command into a text
 * message and handing it to the device's messaging app through an ACTION_SENDTO intent. Each
 * command method first stores the expected on/off result in the shared SmsToasts.lastState (null
 * for one-shot commands), then calls sendCode. sendCode builds "prefix*0<code>#" and passes it to
 * sendSms. sendSms opens the composer, shows a toast and posts a local "sent" broadcast.
 * Exceptions while building or sending are logged and reported through the same broadcast with an
 * error string.
 */
package ru.dalrovel.ghost.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.log.Logger;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.Task;
import ru.tecel.fancontrol.R;

public class SmsIntentProvider implements BaseProvider, SmsSender {
    private Context context;
    private String phoneNumber;
    private String commandPrefix;

    /**
     * The context is used to start the messaging activity and to show the toast. phoneNumber is
     * both the recipient and, for parameter messages, part of the body.
     */
    public SmsIntentProvider(Context context, String phoneNumber, String commandPrefix) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.commandPrefix = commandPrefix;
    }

    private void log(String msg) {
        Logger.debug(msg);


    }

    /**
     * The "smsto:" URI addresses the composer to phone, and "sms_body" prefills the text.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity. The toast and the
     * "sent" broadcast follow as soon as startActivity returns, so they mark the composer being
     * opened, not delivery.
     */
    private void sendSms(String phone, String smsBody) {
        Uri uri = Uri.parse("smsto:" + phone);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("sms_body", smsBody);
        intent.putExtra("exit_on_sent", true);
        log(intent.toString());
        context.startActivity(intent);
        Toast.makeText(context, R.string.sms_toast_notice, Toast.LENGTH_LONG).show();
        String sentString = AppHelper.getStringResource("sms_command_sent");
        broadcastMessage(sentString);
    }

    /**
     * Receivers of uiIntentAction tell this message apart by the extraMessage value 154 and read
     * the text from extraAttach. It uses the application context rather than the stored one.
     */
    private void broadcastMessage(String message) {
        Intent callback = new Intent(BCTags.uiIntentAction);
        callback.putExtra(BCTags.extraMessage, 154);
        callback.putExtra(BCTags.extraAttach, message);
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).sendBroadcast(callback);
    }

    private void sendCode(int code) {
        sendCodeWithArgs(code, null, null);
    }

    /**
     * Every code is preceded by "0", so with prefix "P", code 5 gives "P*05#" and code 42 gives
     * "P*042#". A messageId follows '#' directly and codeStr follows a space: code 5, id 7, text
     * "x" gives "P*05#7 x". sendCode passes null for both.
     */
    private void sendCodeWithArgs(int code, Integer messageId, String codeStr) {
        try {
            String message = commandPrefix + "*0" + code + "#";

            if (messageId != null)
                message += messageId;

            if (codeStr != null)
                message += " " + codeStr;

            log("Message: " + message);
            sendSms(this.phoneNumber, message);
        } catch (Exception e) {
            Logger.error(e);
            String errorString = AppHelper.getStringResource("sms_send_error");
            broadcastMessage(errorString);
        }
    }


    /**
     * Enabled sends code 1 and disabled sends code 2. The same numbers key the texts in SmsToasts.
     */
    @Override
    public void setServiceMode(boolean enabled) {
        SmsToasts.lastState = enabled;
        sendCode(enabled ? 1 : 2);
    }

    @Override
    public void sendParams(int face, int param) {
        try {
            String message = commandPrefix + "*00#" + face + " " + param + " " + phoneNumber;
            sendSms(this.phoneNumber, message);
        } catch (Exception e) {
            Logger.error(e);
            String errorString = AppHelper.getStringResource("sms_send_error");
            broadcastMessage(errorString);
        }
    }

    @Override
    public void startHeater() {
        // One-shot commands set lastState to null because there is no on/off outcome to report.
        SmsToasts.lastState = null;
        sendCode(42);
    }

    @Override
    public void setSearchMode(boolean on) {
        SmsToasts.lastState = on;
        sendCode(on ? 5 : 6);
    }

    @Override
    public void protectionOn() {
        SmsToasts.lastState = null;
        sendCode(3);
    }

    @Override
    public void sendParamsWithText(int face, int param, String text) {
        try {
            // Same layout as sendParams with a space and the text appended, e.g. "P*00#3 10 +100
            // hi".
            String message = commandPrefix + "*00#" + face + " " + param + " " + phoneNumber + " " + text;
            sendSms(this.phoneNumber, message);
        } catch (Exception e) {
            Logger.error(e);
            String errorString = AppHelper.getStringResource("sms_send_error");
            broadcastMessage(errorString);
        }
    }

    @Override
    public void startEngine() {
        SmsToasts.lastState = null;
        sendCode(46);
    }

    @Override
    public void stopEngine() {
        SmsToasts.lastState = null;
        sendCode(47);
    }

    @Override
    public void protectionOff() {
        SmsToasts.lastState = null;
        sendCode(4);
    }

    @Override
    public void setEngineBlocking(boolean on) {
        SmsToasts.lastState = on;
        // On sends 63 and off sends 64.
        sendCode(on ? 63 : 64);
    }

    @Override
    public void stopHeater() {
        SmsToasts.lastState = null;
        sendCode(43);
    }

    @Override
    public void setAnxiety(boolean on) {
        SmsToasts.lastState = on;
        sendCode(on ? 7 : 8);
    }

    @Override
    public void setTrunkOpen(boolean on) {
        SmsToasts.lastState = on;
        // The off code is 65, not the next number after 60.
        sendCode(on ? 60 : 65);
    }

    // ================= Provider operations without an SMS equivalent ================= //

    @Override
    public void deleteTask(int queueIndex, Listener okListener, Listener errorListener, boolean moreToDelete) {

    }

    @Override
    public void sendFuelTankCapacity(int capacity) {

    }

    @Override
    public void sendRawD(byte[] message) {

    }

    /**
     * SmsSender.reset() ends up here and sends nothing. Code 42 is the heater start, sent by
     * startHeater().
     */
    @Override
    public void reset() {

    }

    @Override
    public void sendPacketD(byte[] message) {

    }

    @Override
    public void sendEngineOffCommand(byte[] message) {

    }

    @Override
    public void sendPacketF(byte[] message) {

    }

    @Override
    public void setHeaterOffParameters(byte[] message) {

    }

    @Override
    public void handleResponseI(byte[] data) {

    }

    @Override
    public void startMalfunctionDiagnostic() {

    }

    /**
     * Neither listener is called, so a caller waiting for okListener or errorListener gets no
     * callback.
     */
    @Override
    public void createTask(Task task, Listener okListener, Listener errorListener) {

    }

    @Override
    public void continueHeater() {

    }

    @Override
    public void setFlagP(boolean on) {

    }

    @Override
    public void writeDataQ(byte[] data) {

    }

    @Override
    public void updateTask(Task task, Listener okListener, Listener errorListener) {

    }

    @Override
    public void startMalfunctionClear() {

    }

    /**
     * The listener is never invoked and nothing is sent.
     */
    @Override
    public void setServiceModeWithCode(boolean enable, int code, int mode, Listener listener) {

    }

    @Override
    public void setSirenEnabled(boolean on) {

    }

    @Override
    public void sendCommandY(byte[] data) {

    }

    /**
     * Nothing to do: each SMS goes through a fresh intent, so there is no connection to open.
     */
    @Override
    public void connect() {

    }

    @Override
    public void requestLocation() {

    }

    @Override
    public void requestManualCoordinates() {

    }

    @Override
    public void setImpactSensors(byte[] values) {

    }

    @Override
    public void setLeanMoveSensors(byte[] values) {

    }

    @Override
    public void setAdd1Sensors(byte[] values) {

    }

    @Override
    public void setAdd2Sensors(byte[] values) {

    }

    @Override
    public void sendEngineStartThresholds(byte[] data) {

    }

    @Override
    public void sendClimateSystemOffMode(byte[] data) {

    }


}
