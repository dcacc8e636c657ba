/*
 * Robolectric tests of cloud sync for a signed-in user with an owned purchase. Each test writes
 * rows through ClipboardDatabase and lets them sync in one of three ways: in bulk through
 * CloudSyncService.syncAll, one by one while CloudSync2 listens, or at AppMainActivity start. It
 * then reads firebase-database.json from the files directory to see what reached users/<uid>.
 * signInPaidUser has to run before syncing; without a purchase, CloudSync2 has no user id and no
 * users node is written. Other checks cover remote writes arriving in the local table and in the
 * open BubblePopupView, and the refreshes posted when the connection changes.
 */
package com.cv.valtenix.service;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.donation.DonationManager;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.views.BubblePopupView;
import com.cv.valtenix.views.CloudSync2;
import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cloud sync of a paid user against the Firebase Realtime Database stand-in (the JSON file
 * firebase-database.json in the app's files dir). A purchase is marked owned through the billing
 * stand-in and read by DonationManager; without one nothing is synced.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncServiceTest {

    private Application app;
    private ClipboardDatabase db;
    /**
     * Only the link test builds the activity, so tearDown destroys it only when it is set.
     */
    private ActivityController<AppMainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        db = ClipboardDatabase.getInstance();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void syncAllUploadsNotesClipsFoldersAndLinksInChunksOf50() throws Exception {
        // 60 clips and 55 notes each go past one chunk of 50, so losing the rest after the first
        // chunk would leave fewer remote entries than local rows.
        for (int i = 0; i < 60; i++) clip("clip " + i);
        long noteId = 0;
        for (int i = 0; i < 55; i++) noteId = note("note " + i);
        long tagId = db.insertTag(tag("work"));
        // Only the last note gets the tag, so exactly one link keyed noteId__tagId is expected.
        db.addTagToTemplate(noteId, tagId);

        String uid = signInPaidUser();
        new CloudSyncService(app).syncAll();
        ShadowLooper.idleMainLooper();

        JSONObject user = remote().getJSONObject("users").getJSONObject(uid);
        // The remote count must equal all local copies, sample rows included, which is why the 60
        // added here are checked only as a lower bound.
        assertEquals(db.getAllCopies().size(), user.getJSONObject("copy").length());
        assertTrue(user.getJSONObject("copy").length() >= 60);
        assertEquals(db.getAllTemplates().size(), user.getJSONObject("notes").length());
        assertTrue(user.getJSONObject("notes").length() >= 55);
        assertEquals("work", user.getJSONObject("folder").getJSONObject("" + tagId).getString("tagName"));
        assertTrue(user.getJSONObject("link").has(noteId + "__" + tagId));
    }

    @Test
    public void localSavesDeletesRestoresTrashAllAndPurgesReachTheDatabase() throws Exception {
        String uid = signInPaidUser();
        // While listening, each local insert, delete and restore is pushed without syncAll; node()
        // idles the looper before reading the file.
        CloudSync2.getInstance().startListening();
        long clipId = clip("hello");
        long noteId = note("my note");
        ShadowLooper.idleMainLooper();
        assertEquals("hello", node(uid, "copy", clipId).getString("copyText"));
        assertEquals("my note", node(uid, "notes", noteId).getString("templateText"));

        CopyBean copy = new CopyBean();
        copy.setId(clipId);
        // Setting only the id is enough for the soft delete and restore to reach the row, and the
        // remote isDeleted flag must go to 1 and back to 0.
        db.softDeleteCopy(copy);
        assertEquals(1, node(uid, "copy", clipId).getInt("isDeleted"));
        db.restoreCopy(copy);
        assertEquals(0, node(uid, "copy", clipId).getInt("isDeleted"));

        db.trashAllTemplates();
        assertEquals(1, node(uid, "notes", noteId).getInt("isDeleted"));
        db.restoreAllTemplates();
        assertEquals(0, node(uid, "notes", noteId).getInt("isDeleted"));

        db.softDeleteCopy(copy);
        // Emptying the trash purges the clip, so its key must disappear from copy entirely, while
        // the note keeps its node with a timestamp.
        db.emptyCopyTrash();
        ShadowLooper.idleMainLooper();
        assertFalse(remote().getJSONObject("users").getJSONObject(uid).getJSONObject("copy").has("" + clipId));
        assertTrue(node(uid, "notes", noteId).has("timestamp"));
    }

    @Test
    public void remoteChangeArrivesInLocalTableAndOpenList() {
        String uid = signInPaidUser();
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<ClipboardControllerService> service = Robolectric.buildService(ClipboardControllerService.class).create();
        // Asks the service to show its action window, so the incoming clip can be looked for in an
        // open list.
        EventBus.getDefault().post(new EventMessages.ActionWindowMessage(BusEvents.ActionWindowEvent.SHOW_ACTION_WINDOW));
        CloudSync2.getInstance().startListening();
        ShadowLooper.idleMainLooper();

        Map<String, Object> clip = new HashMap<>();
        clip.put("copyText", "from another device");
        clip.put("copyItemType", 1);
        clip.put("isDeleted", 0);
        clip.put("createDate", AppUtils.getUtcTimestamp());
        clip.put("updateDate", AppUtils.getUtcTimestamp());
        clip.put("timestamp", ServerValue.TIMESTAMP);
        // Writing straight to the remote path under key 9001 acts as another device; the listener
        // must store the clip locally with that same id.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/copy/9001").setValue(clip);
        ShadowLooper.idleMainLooper();

        boolean local = false;
        for (CopyBean c : db.getAllCopies()) local |= c.getId() == 9001 && "from another device".equals(c.getCopyText());
        assertTrue(local);
        List<String> shown = new ArrayList<>();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof BubblePopupView) {
                // The popup is measured and laid out at 720 by 1280 so its list creates child rows
                // whose TextViews can be collected.
                view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, 720, 1280);
                shown.addAll(texts(view));
            }
        }
        // The service is destroyed here, because no @After handles it, before the assertion can
        // throw.
        service.destroy();
        assertTrue(shown.contains("from another device"));
    }

    /** Counts the list refreshes that cloud sync posts when the connection changes. */
    public static class Refreshes {
        /**
         * Keeps every refresh type in arrival order, duplicates included, so a list refreshed
         * twice counts twice.
         */
        final List<BusEvents.ListRefreshEvent> seen = new ArrayList<>();

        @Subscribe
        public void onRefresh(EventMessages.ListRefreshMessage message) {
            seen.add(message.refreshType);
        }
    }

    @Test
    public void connectionChangeRefreshesEachListOnceAndNotAfterStopListening() {
        signInPaidUser();
        Refreshes refreshes = new Refreshes();
        EventBus.getDefault().register(refreshes);
        CloudSync2.getInstance().startListening();
        ShadowLooper.idleMainLooper();
        // Two clips and two notes, each pair in its own idle, so refreshing per item instead of
        // per list would produce more than two events.
        clip("one");
        note("one");
        ShadowLooper.idleMainLooper();
        clip("two");
        note("two");
        ShadowLooper.idleMainLooper();

        // Drops the refreshes caused by the inserts, so only those from going offline are counted.
        refreshes.seen.clear();
        CloudSync2.getInstance().goOffline();
        ShadowLooper.idleMainLooper();
        assertEquals(2, refreshes.seen.size());
        assertTrue(refreshes.seen.contains(BusEvents.ListRefreshEvent.REFRESH_NOTES_EXISTING_CRITERIA));
        assertTrue(refreshes.seen.contains(BusEvents.ListRefreshEvent.REFRESH_CLIPBOARD_EXISTING_CRITERIA));

        refreshes.seen.clear();
        // Once listening has stopped, going online must post no refresh for either list.
        CloudSync2.getInstance().stopListening();
        CloudSync2.getInstance().goOnline();
        ShadowLooper.idleMainLooper();
        assertEquals(0, refreshes.seen.size());
    }

    @Test
    public void linkSyncRunsOnceAtStartWhenEmailIsStored() throws Exception {
        long noteId = note("linked note");
        long tagId = db.insertTag(tag("home"));
        db.addTagToTemplate(noteId, tagId);
        String uid = signInPaidUser();
        // The link sync at start runs only when an email is stored; it then writes syncLink as
        // false, which keeps it from running again.
        AppUtils.getPreferences().putString("email", "paid@example.com");

        main = Robolectric.buildActivity(AppMainActivity.class).setup();
        ShadowLooper.idleMainLooper();

        assertTrue(remote().getJSONObject("users").getJSONObject(uid).getJSONObject("link").has(noteId + "__" + tagId));
        // The default here is true, so false can only come from a value that was written.
        assertFalse(AppUtils.getPreferences().getBoolean("syncLink", true));
    }

    @Test
    public void nothingIsSyncedForAUserWithoutPurchase() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("free@example.com", "secret1");
        // Billing starts with no product marked owned, so this user counts as unpaid.
        new DonationManager(app).startBilling();
        ShadowLooper.idleMainLooper();
        clip("not synced");
        note("not synced either");
        new CloudSyncService(app).syncAll();
        ShadowLooper.idleMainLooper();

        assertNull(CloudSync2.getInstance().getUserId());
        // hasUsers is false both when the file was never written and when it has no users node.
        assertFalse(hasUsers());
    }

    private String signInPaidUser() {
        // The product must be owned before startBilling so that DonationManager sees the purchase
        // and isDonated is true before sign-up.
        InAppBillingService.setOwned("com.cv.medium_amount");
        new DonationManager(app).startBilling();
        ShadowLooper.idleMainLooper();
        assertTrue(AppUtils.isDonated());
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("paid@example.com", "secret1");
        ShadowLooper.idleMainLooper();
        // This uid names the users/<uid> node that every remote check reads.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private long clip(String text) {
        CopyBean bean = new CopyBean();
        bean.setCopyText(text);
        bean.setCopyItemType(1);
        // Returns the new row id, which is the key under copy in the remote file.
        return db.insertCopy(bean);
    }

    private long note(String text) {
        TemplateTextBean bean = new TemplateTextBean();
        bean.setTemplateText(text);
        bean.setTemplateTextHeader("");
        // Returns the note id, which is the key under notes.
        return db.saveTemplate(bean);
    }

    private static TagBean tag(String name) {
        TagBean bean = new TagBean();
        bean.setTagName(name);
        return bean;
    }

    private JSONObject node(String uid, String section, long id) throws Exception {
        ShadowLooper.idleMainLooper();
        // Idles first so that pending uploads are written to the file before it is read.
        return remote().getJSONObject("users").getJSONObject(uid).getJSONObject(section).getJSONObject("" + id);
    }

    private File databaseFile() {
        return new File(app.getFilesDir(), "firebase-database.json");
    }

    private boolean hasUsers() throws Exception {
        return databaseFile().exists() && remote().has("users");
    }

    private JSONObject remote() throws Exception {
        // Parses the whole file on every call, so each check sees the latest written state.
        return new JSONObject(new String(Files.readAllBytes(databaseFile().toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Collects the text of every TextView in the tree, depth-first in child order.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
