/*
 * Robolectric test of the SMS path from start to finish. deliverPdu packs text into an SMS-DELIVER
 * PDU. receiveSms broadcasts it as an incoming-SMS intent, checks that the receiver started
 * OtpService with the full message, runs that service by hand and returns whatever OtpLayoutView
 * overlay it added. card() finds that overlay among the windows the shadow window manager
 * recorded, and touch() feeds raw motion events to it. The test checks the code highlighted in
 * red, copy on tap without a new stored clip, dismissal on a sideways swipe, and that text with no
 * code leaves no card.
 */
package com.cv.valtenix.service;

import com.valtenix.app.FreshProcess;
import org.junit.Before;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.views.OtpLayoutView;
import com.valtenix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IncomingMSGServiceTest {

    /**
     * Runs FreshProcess.reset() before every test, so whatever it resets does not carry over from
     * a previous test into the clip count or window list read here.
     */
    @Before
    public void freshProcess() {
        FreshProcess.reset();
    }
    private final Application app = RuntimeEnvironment.getApplication();

    /** A GSM SMS-DELIVER PDU with the text in the 7-bit alphabet (plain letters, digits, space, '.'). */
    private static byte[] deliverPdu(String text) {
        // The fixed header bytes are used exactly as given. Only the last one is computed: it
        // holds the number of characters, and the packed body below must contain exactly that many
        // seven-bit values.
        byte[] header = {0x00, 0x04, 0x0B, (byte) 0x91, 0x21, 0x43, 0x65, (byte) 0x87, 0x09, (byte) 0xF1,
                0x00, 0x00, 0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00, (byte) text.length()};
        // Rounds 7 bits per character up to whole bytes, for example 8 characters give (56 + 7) /
        // 8 = 7 bytes and 1 character gives (7 + 7) / 8 = 1 byte.
        byte[] body = new byte[(text.length() * 7 + 7) / 8];
        // bit runs across all characters without restarting, so bit b of character i lands at
        // overall position 7 * i + b, and characters straddle byte boundaries.
        for (int i = 0, bit = 0; i < text.length(); i++) {
            for (int b = 0; b < 7; b++, bit++) {
                // The shift binds tighter than &, so this tests bit b of the character. For
                // example, bit 0 of the second character is overall bit 7 and sets the top bit of
                // body[0]. Each character's own low seven bits are packed unchanged, with no table
                // lookup.
                if ((text.charAt(i) >> b & 1) != 0) body[bit / 8] |= 1 << (bit % 8);
            }
        }
        // Header then body, copied back to back into one array of the combined length.
        byte[] pdu = new byte[header.length + body.length];
        System.arraycopy(header, 0, pdu, 0, header.length);
        System.arraycopy(body, 0, pdu, header.length, body.length);
        return pdu;
    }

    /** The SMS arrives; returns the card on screen afterwards, or null. */
    private OtpLayoutView receiveSms(String text) {
        // The PDU travels as an Object[] under "pdus" with format "3gpp", as the platform delivers
        // received SMS.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu(text)}).putExtra("format", "3gpp");
        // The broadcast only reaches receivers when the main looper runs, which the next line
        // does.
        app.sendBroadcast(sms);
        ShadowLooper.idleMainLooper();
        // These checks run for every message, including the plain one at the end of the test. The
        // receiver therefore starts OtpService for any SMS, and the service alone decides whether
        // a card appears.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OtpService.class.getName(), started.getComponent().getClassName());
        assertEquals(text, started.getStringExtra("message"));
        // Robolectric queues started services without running them, so the service is built from
        // the queued intent and given one start command with flags 0 and start id 1.
        Robolectric.buildService(OtpService.class, started).create().startCommand(0, 1);
        // Lets the work the service posted run, so an added card is in the window list before
        // card() looks.
        ShadowLooper.idleMainLooper();
        return card();
    }

    private OtpLayoutView card() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow records every view added through the window manager. The card is one of those
        // overlay windows, and the first OtpLayoutView is returned, or null when there is none.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof OtpLayoutView) return (OtpLayoutView) view;
        }
        return null;
    }

    private static void touch(View view, int action, float x) {
        // A single-pointer event at (x, 100) with metaState 0, whose down time equals its event
        // time.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 100, 0);
        event.setLocation(x, 100);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool only after dispatch and is not used again.
        event.recycle();
    }

    @Test
    public void smsWithCodeShowsCardTapCopiesCodeSwipeDismissesPlainSmsShowsNothing() {
        // Overlay permission is granted so the service is allowed to add its card window.
        ShadowSettings.setCanDrawOverlays(true);
        // This also lets the clip-count check below show that the tapped code was not stored as a
        // new clip.
        Robolectric.setupService(ClipboardControllerService.class); // clipboard capture running
        // Empties the queue of services started by the setup, so the next getNextStartedService in
        // receiveSms returns the one started by the SMS.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Baseline count of stored clips, compared again after the tap.
        int clips = ClipboardDatabase.getInstance().getRecentCopies(-1).size();

        OtpLayoutView card = receiveSms("Your OTP is 482913. Do not share it");
        assertNotNull(card);
        TextView text = (TextView) card.findViewById(R.id.otpText);
        assertEquals("Your OTP is 482913. Do not share it", text.getText().toString());
        Spanned shown = (Spanned) text.getText();
        // Exactly one foreground-colour span must exist, so the rest of the message stays in the
        // default colour.
        ForegroundColorSpan[] spans = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        // The span's start and end must cover exactly the six digits of the code.
        assertEquals("482913", shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString());

        // Tap: the code is copied, as the app's own clip, so it is not saved as a clip.
        touch(card, MotionEvent.ACTION_DOWN, 100);
        // Down and up at the same x with no move in between are read as a tap.
        touch(card, MotionEvent.ACTION_UP, 100);
        // One second of clock lets delayed or posted work from the tap run, such as the toast.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("482913", clip.getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.otp_copied), ShadowToast.getTextOfLatestToast());
        // An unchanged count means the copied code was not saved as a new clip.
        assertEquals(clips, ClipboardDatabase.getInstance().getRecentCopies(-1).size());
        // The card stays on screen after a tap; only a swipe removes it.
        assertNotNull(card());

        // Swipe sideways: the card goes.
        touch(card, MotionEvent.ACTION_DOWN, 100);
        // The move spans 1400 px sideways from x 100, and the up is at 2000 px, far beyond the
        // card's start.
        touch(card, MotionEvent.ACTION_MOVE, 1500);
        touch(card, MotionEvent.ACTION_UP, 2000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the swipe and one idle second the card window is removed, not just hidden.
        assertNull(card());

        // A message without a code shows nothing.
        assertNull(receiveSms("See you at the station at 5 pm"));
    }
}
