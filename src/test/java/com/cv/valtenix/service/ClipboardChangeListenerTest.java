/*
 * Robolectric tests of clipboard capture. A ClipboardControllerService is created before each test
 * and destroyed after it, and each copy sets the primary clip and idles the looper so the
 * service's listener can save the clip through ClipboardDatabase. The tests check that text, HTML
 * and URI clips are stored with types 1, 2 and 3, and that the app's own AppUtils.copyToClipboard
 * is not saved. They also check that HTML is stored as plain text unless KEEP_SOURCE_FORMATING is
 * set, that nothing is kept with smartCopyEnable off, and that past 1000 clips the oldest one goes
 * to the trash.
 */
package com.cv.valtenix.service;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TrashBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Clipboard capture: ClipboardControllerService runs, the user copies in other apps. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardChangeListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    private ServiceController<ClipboardControllerService> service;

    @Before
    public void startService() {
        FreshProcess.reset();
        service = Robolectric.buildService(ClipboardControllerService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private void copy(ClipData clip) throws InterruptedException {
        // Waiting more than a second gives each clip a later creation time than the one before, so
        // getRecentCopies(1) returns the clip just copied instead of one with the same time.
        Thread.sleep(1100); // clips are dated to the second
        clipboard.setPrimaryClip(clip);
        ShadowLooper.idleMainLooper();
    }

    private CopyBean newest() {
        return ClipboardDatabase.getInstance().getRecentCopies(1).get(0);
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        // A limit of -1 returns every clip, so this proves a text was never saved at all, not
        // merely that it is no longer newest.
        for (CopyBean bean : ClipboardDatabase.getInstance().getRecentCopies(-1)) texts.add(bean.getCopyText());
        return texts;
    }

    @Test
    public void copiesBecomeNewestClipByTypeButNotTheAppsOwn() throws Exception {
        // With formatting kept, the HTML markup itself is stored and the clip gets type 2. The
        // second test shows plain text and type 1 without this setting.
        AppUtils.getPreferences().putBoolean("KEEP_SOURCE_FORMATING", true);

        copy(ClipData.newPlainText("chat", "meet at noon"));
        assertEquals("meet at noon", newest().getCopyText());
        assertEquals(1, newest().getCopyItemType());

        copy(ClipData.newHtmlText("web", "Big sale", "<b>Big</b> sale"));
        assertEquals("<b>Big</b> sale", newest().getCopyText());
        assertEquals(2, newest().getCopyItemType());

        copy(ClipData.newRawUri("link", Uri.parse("https://example.com/page")));
        assertEquals("https://example.com/page", newest().getCopyText());
        assertEquals(3, newest().getCopyItemType());

        Thread.sleep(1100);
        // The app's own copy reaches the same clipboard listener, so the URI clip staying newest
        // shows the service skips copies made by the app.
        AppUtils.copyToClipboard(app, "copied by the app");
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.com/page", newest().getCopyText());
        assertFalse(texts().contains("copied by the app"));
    }

    @Test
    public void htmlIsPlainWithoutKeepFormattingAndNothingIsSavedWithSmartCopyOff() throws Exception {
        copy(ClipData.newHtmlText("web", "Big sale", "<b>Big</b> sale"));
        assertEquals("Big sale", newest().getCopyText());
        assertEquals(1, newest().getCopyItemType());

        AppUtils.getPreferences().putString(AppSettings.KEY, "{\"smartCopyEnable\":false}");
        copy(ClipData.newPlainText("chat", "not kept"));
        assertFalse(texts().contains("not kept"));
    }

    @Test
    public void beyondThousandClipsTheOldestGoToTheTrash() throws Exception {
        ClipboardDatabase db = ClipboardDatabase.getInstance();
        // The database already holds sample clips after the reset, so filling starts at their
        // count to end at exactly 1000 rows.
        int first = db.getRecentCopies(-1).size(); // the sample clips
        for (int i = first; i < 1000; i++) {
            CopyBean old = new CopyBean("old " + i, 1);
            // Ids continue after the sample rows, and times step one second apart as minutes and
            // seconds; for example i = 61 gives 00:01:01. The assertion below expects row "old
            // first" to be the oldest clip overall.
            old.setId(i + 1);
            old.setCreateDate(String.format(Locale.US, "2020-01-01 00:%02d:%02d", i / 60, i % 60));
            db.insertCopyRow(old);
        }
        assertEquals(1000, db.getRecentCopies(-1).size());

        // The 1001st clip goes over the limit, so exactly one clip, "old first", must be on trash
        // page 1 while the new clip becomes newest.
        copy(ClipData.newPlainText("chat", "clip 1001"));
        List<String> trashed = new ArrayList<>();
        for (TrashBean item : db.getTrashItems(1)) trashed.add(item.getContent());
        assertEquals("[old " + first + "]", trashed.toString());
        assertEquals("clip 1001", newest().getCopyText());
    }
}
