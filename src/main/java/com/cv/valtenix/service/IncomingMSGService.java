/*
 * Broadcast receiver for incoming SMS. When the OTP SMS reader setting is on, it takes the display
 * body of the first message part and starts OtpService with that text in the "message" extra. On
 * KitKat and later the body is parsed through Telephony.Sms.Intents; on earlier versions the first
 * raw PDU is decoded directly.
 */
package com.cv.valtenix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.cv.valtenix.model.AppSettings;

public class IncomingMSGService extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (AppSettings.getInstance().isOtpSmsReader()) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                //---retrieve the SMS message received---
                try {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    StringBuilder message = new StringBuilder();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Only index 0 is read, so for a message split across several parts only
                        // the first part's text is passed on.
                        message.append(Telephony.Sms.Intents.getMessagesFromIntent(intent)[0].getDisplayMessageBody());
                    } else {
                        message.append(SmsMessage.createFromPdu((byte[]) pdus[0]).getDisplayMessageBody());
                    }
                    // The setting is checked a second time before starting the service, and an
                    // empty body starts nothing.
                    if (message.length() != 0 && AppSettings.getInstance().isOtpSmsReader()) {
                        Intent otpIntent = new Intent(context, OtpService.class);
                        otpIntent.putExtra("message", message.toString());
                        context.startService(otpIntent);
                    }
                } catch (Exception e) {
                    // A missing pdus extra or an empty message array ends up here, and the
                    // broadcast is dropped after the stack trace.
                    e.printStackTrace();
                }
            }
        }
    }

}
