/*
 * Keeps a signed-in user's notes, clipboard copies, folders and folder-to-note links in step
 * between the local ClipboardDatabase and a Firebase Realtime Database tree under users/<uid>. A
 * lazily created singleton: getAuth builds the database with disk persistence and the root
 * reference on first use, and every public read or write method first checks getUserId and returns
 * early when it is null. startListening attaches child listeners whose callbacks copy each remote
 * change into the local database and post EventBus row messages. The notes and copy queries start
 * at a timestamp kept in preferences, which the connection and server-offset listeners move
 * forward whenever the client connects. Outgoing methods write whole beans with setValue or
 * batches of paths with updateChildren, soft-deleting by setting isDeleted plus a server timestamp
 * and hard-deleting by writing null.
 */
package com.cv.valtenix.views;

import android.util.Log;

import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.model.TrashBean;
import com.google.common.collect.Lists;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudSync2 {

    public static int STATUS_ENABLED = 1;
    public static int STATUS_DISABLED = 2;
    private static String TAG = "SMC";
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static CloudSync2 instance;
    /**
     * Last uid handed out by getUserId; it is static and is kept as is while a signed-in user
     * lacks donation or subscription status.
     */
    private static String userId;

    /**
     * auth, database and rootRef are all set by getAuth; getDatabase reads database directly, so
     * it stays null until getAuth or getRootRef has run.
     */
    private FirebaseAuth auth;
    private DatabaseReference rootRef;
    private FirebaseDatabase database;

    /**
     * Live queries made by startListening and cleared by removeListeners; a non-null query means
     * its listeners are currently attached.
     */
    private Query notesRef;
    private Query copyRef;
    private Query folderRef;
    private Query linkRef;

    // The listeners on ".info/connected" that the two connection listeners below attach.
    private ValueEventListener notesConnectedListener;
    private ValueEventListener copyConnectedListener;

    /**
     * Value listener on the notes query that ignores the snapshot's content and uses the query's
     * value events only as the trigger to (re)attach a watcher on the connection flag.
     */
    private ValueEventListener notesConnectionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // This runs when the query's value event fires, which comes after its first full load.
            // Each such event replaces the listener on the connection flag, so only one stays
            // attached; removeListeners detaches it.
            DatabaseReference connectedRef = getDatabase().getReference(".info/connected");
            if (notesConnectedListener != null) connectedRef.removeEventListener(notesConnectedListener);
            notesConnectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean connected = (Boolean) snapshot.getValue();
                    if (connected) {
                        // The offset reference is created once and reused; on each later reconnect
                        // the earlier registration of notesTimeOffsetListener is removed before it
                        // is added again, so only one stays active.
                        if (notesOffsetRef == null) {
                            notesOffsetRef = getDatabase().getReference(".info/serverTimeOffset");
                        } else {
                            notesOffsetRef.removeEventListener(notesTimeOffsetListener);
                        }
                        notesOffsetRef.addValueEventListener(notesTimeOffsetListener);
                    }
                    // The refresh is posted on both connect and disconnect, so note lists reload
                    // with their current criteria whenever the connection state flips.
                    EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_NOTES_EXISTING_CRITERIA));
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });

        }

        @Override
        public void onCancelled(DatabaseError error) {
        }

    };
    /**
     * Same flow as the notes connection listener for the copy query, using copyConnectedListener,
     * copyOffsetRef and copyTimeOffsetListener and posting a clipboard refresh instead.
     */
    private ValueEventListener copyConnectionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            DatabaseReference connectedRef = getDatabase().getReference(".info/connected");
            if (copyConnectedListener != null) connectedRef.removeEventListener(copyConnectedListener);
            copyConnectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean connected = (Boolean) snapshot.getValue();
                    if (connected) {
                        if (copyOffsetRef == null) {
                            copyOffsetRef = getDatabase().getReference(".info/serverTimeOffset");
                        } else {
                            copyOffsetRef.removeEventListener(copyTimeOffsetListener);
                        }
                        copyOffsetRef.addValueEventListener(copyTimeOffsetListener);
                    }
                    EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_CLIPBOARD_EXISTING_CRITERIA));
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };
    /**
     * Estimates server time as the local clock plus the server offset and saves it as the lower
     * bound for the next notes query built in startListening. Example: local time 1,000,000 ms
     * with offset -250 saves 999,750, so a later startAt query skips notes whose timestamp is
     * below 999,750.
     */
    private ValueEventListener notesTimeOffsetListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            double offset = snapshot.getValue(Double.class);
            long estimatedServerTimeMs = (long) (System.currentTimeMillis() + offset);
            AppUtils.getPreferences().putLong("last_read_key", estimatedServerTimeMs);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            System.err.println("Listener was cancelled");
        }
    };
    /**
     * Created on the first connection and kept so the offset listener can be detached before it is
     * re-added.
     */
    private DatabaseReference notesOffsetRef;
    /**
     * Copy counterpart of the notes offset listener; the value it saves feeds the startAt bound of
     * the copy query.
     */
    private ValueEventListener copyTimeOffsetListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            double offset = snapshot.getValue(Double.class);
            long estimatedServerTimeMs = (long) (System.currentTimeMillis() + offset);
            AppUtils.getPreferences().putLong("last_copy_read_key", estimatedServerTimeMs);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            System.err.println("Listener was cancelled");
        }
    };
    private DatabaseReference copyOffsetRef;
    /**
     * Mirrors the notes node into local templates: adds and changes both go through
     * insertTemplateRow and are announced with an ADD_UPDATE_ROW message so lists can update that
     * row.
     */
    private ChildEventListener notesListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
            TemplateTextBean data = dataSnapshot.getValue(TemplateTextBean.class);
            // The id is parsed from the child key, which saveNote sets to the note's id, so keys
            // must be numeric text.
            data.setId(Long.valueOf(dataSnapshot.getKey()));
            getLocalDb().insertTemplateRow(data);
            EventBus.getDefault().post(new EventMessages.TemplateRowMessage(data, BusEvents.RowAction.ADD_UPDATE_ROW));
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChild) {
            TemplateTextBean data = dataSnapshot.getValue(TemplateTextBean.class);
            data.setId(Long.valueOf(dataSnapshot.getKey()));
            getLocalDb().insertTemplateRow(data);
            EventBus.getDefault().post(new EventMessages.TemplateRowMessage(data, BusEvents.RowAction.ADD_UPDATE_ROW));
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // The local row is deleted first, then a bean carrying only the id is posted as a
            // DELETE_ROW message.
            String key = dataSnapshot.getKey();
            getLocalDb().deleteTemplateItem(key);
            TemplateTextBean aTemplateTextBean = new TemplateTextBean();
            aTemplateTextBean.setId(Long.valueOf(key));

            if (key != null) {
                EventBus.getDefault().post(new EventMessages.TemplateRowMessage(aTemplateTextBean, BusEvents.RowAction.DELETE_ROW));
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }

    };
    /**
     * Mirrors the copy node into local copy rows the same way, parsing the key as the id and
     * posting CopyRowMessage events; moved children are only logged.
     */
    private ChildEventListener copyListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
            CopyBean data = dataSnapshot.getValue(CopyBean.class);
            data.setId(Long.valueOf(dataSnapshot.getKey()));
            getLocalDb().insertCopyRow(data);
            EventBus.getDefault().post(new EventMessages.CopyRowMessage(data, BusEvents.RowAction.ADD_UPDATE_ROW));
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChild) {
            CopyBean data = dataSnapshot.getValue(CopyBean.class);
            data.setId(Long.valueOf(dataSnapshot.getKey()));
            getLocalDb().insertCopyRow(data);
            EventBus.getDefault().post(new EventMessages.CopyRowMessage(data, BusEvents.RowAction.ADD_UPDATE_ROW));
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {

            Log.d(TAG, "onChildMoved:" + dataSnapshot.getKey());


        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            String key = dataSnapshot.getKey();
            getLocalDb().deleteCopyItem(key);
            CopyBean bean = new CopyBean();
            bean.setId(Long.valueOf(key));

            EventBus.getDefault().post(new EventMessages.CopyRowMessage(bean, BusEvents.RowAction.DELETE_ROW));
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }

    };
    /**
     * Folder adds and changes update the local tag straight from the stored bean, whose id comes
     * from the bean and not the key, and post no bus message; a removal parses the key as the tag
     * id and drops the tag together with its links.
     */
    private ChildEventListener folderListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
            TagBean data = dataSnapshot.getValue(TagBean.class);
            getLocalDb().updateTag(data);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChild) {
            TagBean data = dataSnapshot.getValue(TagBean.class);
            getLocalDb().updateTag(data);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {


        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            String key = dataSnapshot.getKey();
            getLocalDb().deleteTagAndLinks(Long.valueOf(key));
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }

    };
    // link keys have the form "<tagId>__<noteId>"
    private ChildEventListener linkListener = new ChildEventListener() {
        // The key alone carries the data: split on "__", key "12__345" gives ["12", "345"] and
        // links tag 12 to template 345, while the stored value is never read.
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
            String tagId_noteId = dataSnapshot.getKey();

            String[] tagNoteId = tagId_noteId.split("__");
            if (tagNoteId.length > 0) {
                getLocalDb().linkTagToTemplate(Long.valueOf(tagNoteId[0]), Long.valueOf(tagNoteId[1]));
            }
        }

        // A change re-applies the same link, since only the key matters.
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChild) {
            String tagId_noteId = dataSnapshot.getKey();

            String[] tagNoteId = tagId_noteId.split("__");
            if (tagNoteId.length > 0) {
                getLocalDb().linkTagToTemplate(Long.valueOf(tagNoteId[0]), Long.valueOf(tagNoteId[1]));
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // Removal decodes the key the same way and unlinks that tag-template pair locally.
            String tagId_noteId = dataSnapshot.getKey();

            String[] tagNoteId = tagId_noteId.split("__");
            if (tagNoteId.length > 0) {
                getLocalDb().unlinkTagFromTemplate(Long.valueOf(tagNoteId[0]), Long.valueOf(tagNoteId[1]));
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }

    };

    /**
     * Private so callers go through getInstance; building the instance only creates the listener
     * objects and touches no database.
     */
    private CloudSync2() {
    }

    public static CloudSync2 getInstance() {
        if (instance == null) {
            instance = new CloudSync2();

        }
        return instance;
    }

    /**
     * Static, so every listener and method reaches the same ClipboardDatabase singleton.
     */
    private static ClipboardDatabase getLocalDb() {
        return ClipboardDatabase.getInstance();
    }

    /**
     * Detaches each query's listeners and nulls the query, so startListening can attach fresh ones
     * without doubling callbacks; each block runs only when its query is set, and the
     * server-offset listeners are not touched here.
     */
    private void removeListeners() {
        if (notesRef != null && notesListener != null) {
            notesRef.removeEventListener(notesListener);
            // The connection listener is attached to the same query, so it is detached here as
            // well, with the listener it put on the connection flag.
            notesRef.removeEventListener(notesConnectionListener);
            // getDatabase is set here because notesRef can only be non-null after getRootRef has
            // run getAuth.
            if (notesConnectedListener != null) getDatabase().getReference(".info/connected").removeEventListener(notesConnectedListener);
            notesRef = null;
        }
        if (copyRef != null && copyListener != null) {
            copyRef.removeEventListener(copyListener);
            copyRef.removeEventListener(copyConnectionListener);
            if (copyConnectedListener != null) getDatabase().getReference(".info/connected").removeEventListener(copyConnectedListener);
            copyRef = null;
        }
        if (folderRef != null && folderListener != null) {
            folderRef.removeEventListener(folderListener);
            folderRef = null;
        }
        if (linkRef != null && linkListener != null) {
            linkRef.removeEventListener(linkListener);
            linkRef = null;
        }
    }

    /**
     * Returns the field without initialising it; callers depend on getAuth having run first.
     */
    private FirebaseDatabase getDatabase() {
        return database;
    }

    /**
     * Permanently removes trashed clipboard entries: it passes RETENTION_PERIOD to getTrashItems,
     * skips notes, and for each batch of 50 maps "/<id>" to null, which updateChildren treats as a
     * delete. Example: 120 items give chunks of 50, 50 and 20, and a chunk holding only notes
     * yields an empty map that is not sent.
     */
    public void deleteTrashedCopies(int RETENTION_PERIOD) {
        if (getUserId() == null) return;

        List<TrashBean> aTrashBean = getLocalDb().getTrashItems(RETENTION_PERIOD);
        List<List<TrashBean>> chunked = Lists.partition(aTrashBean, 50);
        for (List<TrashBean> aChunk : chunked) {

            Map<String, Object> toRemove = new HashMap<>();
            for (TrashBean aBean : aChunk) {
                if (aBean.getType() == TrashBean.NOTES)
                    continue;

                toRemove.put("/" + aBean.getId(), null);
            }

            // Anything thrown while building or queuing the write is logged, and the loop goes on
            // with the next chunk.
            try {
                if (toRemove.size() > 0)
                    getRootRef().child("users").child(getUserId()).child("copy").updateChildren(toRemove);
            } catch (Exception t) {
                AppUtils.logError(t.getMessage());
            }
        }
    }

    /**
     * Removes the folder node keyed by the tag id; folderListener's removal callback then deletes
     * the local tag and its links.
     */
    public void deleteFolder(long tagId) {
        if (getUserId() == null) return;

        try {
            getRootRef().child("users").child(getUserId()).child("folder").child(tagId + "").removeValue();

        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }
    }

    /**
     * Writes the whole bean under copy/<id>, replacing the node; that key is what copyListener
     * parses back with Long.valueOf.
     */
    public void saveCopy(CopyBean aCopyBean) {
        if (getUserId() == null) return;
        long copyId = aCopyBean.getId();

        try {
            getRootRef().child("users").child(getUserId()).child("copy").child(copyId + "").setValue(aCopyBean);

        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }
    }

    /**
     * Writes the whole tag under folder/<tagId>, keyed by getTagId rather than any key
     * folderListener reads back.
     */
    public void saveFolder(TagBean aTagBean) {
        if (getUserId() == null) return;
        long tagId = aTagBean.getTagId();

        try {
            getRootRef().child("users").child(getUserId()).child("folder").child(tagId + "").setValue(aTagBean);

        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }
    }

    /**
     * Writes the whole note under notes/<id>, the key notesListener turns back into the id.
     */
    public void saveNote(TemplateTextBean aTemplateTextBean) {
        if (getUserId() == null) return;
        long noteId = aTemplateTextBean.getId();

        try {
            getRootRef().child("users").child(getUserId()).child("notes").child(noteId + "").setValue(aTemplateTextBean);

        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }
    }

    /**
     * The link exists only as a key with an empty string as its value; the argument must have the
     * "<tagId>__<noteId>" form for linkListener to split it.
     */
    public void saveLink(String tagId_noteId) {
        if (getUserId() == null) return;

        try {
            getRootRef().child("users").child(getUserId()).child("link").child(tagId_noteId + "").setValue("");

        } catch (Exception t) {
            AppUtils.logError(t.getMessage());

        }
    }

    /**
     * Soft-deletes many copies in one updateChildren call with three paths per id: isDeleted 1, a
     * UTC updateDate from AppUtils and a server-side timestamp. Example: ids [7, null] give
     * "/7/isDeleted", "/7/updateDate" and "/7/timestamp"; null ids are skipped, and an empty map
     * is not sent.
     */
    public void markCopiesDeleted(List<Long> aCopyIdList) {
        if (getUserId() == null) return;

        Map<String, Object> markDeleted = new HashMap<>();
        for (Long copyId : aCopyIdList) {
            if (copyId != null) {

                markDeleted.put("/" + copyId + "/isDeleted", 1);
                markDeleted.put("/" + copyId + "/updateDate", AppUtils.getUtcTimestamp());
                markDeleted.put("/" + copyId + "/timestamp", ServerValue.TIMESTAMP);
            }
        }

        try {
            if (markDeleted.size() > 0)
                getRootRef().child("users").child(getUserId()).child("copy").updateChildren(markDeleted);

        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }


    }

    /**
     * Only detaches listeners; the connection itself stays up, unlike goOffline.
     */
    public void stopListening() {
        removeListeners();
    }

    /**
     * Same batching as deleteTrashedCopies, aimed at the notes node and skipping clipboard
     * entries.
     */
    public void deleteTrashedNotes(int RETENTION_PERIOD) {
        if (getUserId() == null) return;

        List<TrashBean> aTrashBean = getLocalDb().getTrashItems(RETENTION_PERIOD);

        List<List<TrashBean>> chunked = Lists.partition(aTrashBean, 50);
        for (List<TrashBean> aChunk : chunked) {

            Map<String, Object> toRemove = new HashMap<>();
            for (TrashBean aBean : aChunk) {
                if (aBean.getType() == TrashBean.CLIPBOARD)
                    continue;

                toRemove.put("/" + aBean.getId(), null);
            }

            try {
                if (toRemove.size() > 0)
                    getRootRef().child("users").child(getUserId()).child("notes").updateChildren(toRemove);
            } catch (Exception t) {
                AppUtils.logError(t.getMessage());
            }
        }
    }

    /**
     * Soft-deletes one copy using the bean's own updateDate instead of a fresh one; only these
     * three fields are written, so the rest of the node keeps its values.
     */
    public void deleteCopy(CopyBean copyBean) {
        if (getUserId() == null) return;
        copyBean.getId();

        try {
            Map<String, Object> markDeleted = new HashMap<>();
            markDeleted.put("/" + copyBean.getId() + "/isDeleted", 1);
            markDeleted.put("/" + copyBean.getId() + "/updateDate", copyBean.getUpdateDate());
            markDeleted.put("/" + copyBean.getId() + "/timestamp", ServerValue.TIMESTAMP);
            getRootRef().child("users").child(getUserId()).child("copy").updateChildren(markDeleted);


        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }
    }

    /**
     * Soft-deletes one note the same way, under the notes node.
     */
    public void deleteNote(TemplateTextBean noteBean) {
        if (getUserId() == null) return;
        noteBean.getId();

        try {

            Map<String, Object> markDeleted = new HashMap<>();
            markDeleted.put("/" + noteBean.getId() + "/isDeleted", 1);
            markDeleted.put("/" + noteBean.getId() + "/updateDate", noteBean.getUpdateDate());
            markDeleted.put("/" + noteBean.getId() + "/timestamp", ServerValue.TIMESTAMP);
            getRootRef().child("users").child(getUserId()).child("notes").updateChildren(markDeleted);

        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }

    }

    /**
     * Removes the link node for the given "<tagId>__<noteId>" key, which fires linkListener's
     * removal callback.
     */
    public void deleteLink(String tagId_noteId) {
        if (getUserId() == null) return;

        try {
            getRootRef().child("users").child(getUserId()).child("link").child(tagId_noteId + "").removeValue();


        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }

    }

    /**
     * DatabaseReference.goOffline is static, so it cuts the connection of the whole default
     * database client, not just this class's queries.
     */
    public void goOffline() {
        DatabaseReference.goOffline();
    }

    /**
     * Sets isDeleted back to 0, with the bean's updateDate and a fresh server timestamp, leaving
     * the rest of the node untouched.
     */
    public void restoreCopy(CopyBean copyBean) {
        if (getUserId() == null) return;

        try {
            Map<String, Object> markDeleted = new HashMap<>();
            markDeleted.put("/" + copyBean.getId() + "/isDeleted", 0);
            markDeleted.put("/" + copyBean.getId() + "/updateDate", copyBean.getUpdateDate());
            markDeleted.put("/" + copyBean.getId() + "/timestamp", ServerValue.TIMESTAMP);
            getRootRef().child("users").child(getUserId()).child("copy").updateChildren(markDeleted);


        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }
    }

    /**
     * Note counterpart of restoreCopy, writing under the notes node.
     */
    public void restoreNote(TemplateTextBean noteBean) {
        if (getUserId() == null) return;

        try {

            Map<String, Object> markDeleted = new HashMap<>();
            markDeleted.put("/" + noteBean.getId() + "/isDeleted", 0);
            markDeleted.put("/" + noteBean.getId() + "/updateDate", noteBean.getUpdateDate());
            markDeleted.put("/" + noteBean.getId() + "/timestamp", ServerValue.TIMESTAMP);
            getRootRef().child("users").child(getUserId()).child("notes").updateChildren(markDeleted);

        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }

    }

    /**
     * Static like goOffline, so it reconnects the whole default database client.
     */
    public void goOnline() {
        DatabaseReference.goOnline();

    }

    /**
     * A null value in updateChildren deletes copy/<id> outright, which fires copyListener's
     * removal callback.
     */
    public void hardDeleteCopy(CopyBean copyBean) {
        if (getUserId() == null) return;

        try {
            Map<String, Object> toRemove = new HashMap<>();
            toRemove.put("/" + copyBean.getId(), null);
            getRootRef().child("users").child(getUserId()).child("copy").updateChildren(toRemove);


        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }
    }

    /**
     * Deletes notes/<id> outright the same way, reaching notesListener's removal callback.
     */
    public void hardDeleteNote(TemplateTextBean noteBean) {
        if (getUserId() == null) return;

        try {
            Map<String, Object> toRemove = new HashMap<>();
            toRemove.put("/" + noteBean.getId(), null);
            getRootRef().child("users").child(getUserId()).child("notes").updateChildren(toRemove);

        } catch (Exception t) {
            AppUtils.logError(t.getMessage());
        }

    }

    /**
     * Needs a uid, clears earlier listeners so repeated calls don't duplicate callbacks, and
     * forces the client online. Notes and copies are ordered by timestamp and start at the saved
     * bound, which is 0 when none is stored, so the first run loads every child; folders and links
     * are watched whole.
     */
    public void startListening() {
        if (getUserId() == null) {
            return;
        }
        removeListeners();

        DatabaseReference.goOnline();

        notesRef = getRootRef().child("users").child(getUserId()).child("notes").orderByChild("timestamp")
                .startAt(AppUtils.getPreferences().getLong("last_read_key", 0L));

        notesRef.addChildEventListener(notesListener);
        // Removing before adding keeps exactly one registration of the value listener on this
        // query.
        notesRef.removeEventListener(notesConnectionListener);
        notesRef.addValueEventListener(notesConnectionListener);


        copyRef = getRootRef().child("users").child(getUserId()).child("copy").orderByChild("timestamp")
                .startAt(AppUtils.getPreferences().getLong("last_copy_read_key", 0L));
        copyRef.addChildEventListener(copyListener);
        copyRef.removeEventListener(copyConnectionListener);
        copyRef.addValueEventListener(copyConnectionListener);

        folderRef = getRootRef().child("users").child(getUserId()).child("folder");
        folderRef.addChildEventListener(folderListener);

        linkRef = getRootRef().child("users").child(getUserId()).child("link");
        linkRef.addChildEventListener(linkListener);

    }


    /**
     * Initialises lazily; persistence has to be enabled before the database instance is first
     * used, so setPersistenceEnabled comes before the instance is stored. keepSynced on the root
     * keeps the whole tree cached locally, and later calls with both fields set skip all setup.
     */
    public FirebaseAuth getAuth() {

        if (auth == null || database == null) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            database = FirebaseDatabase.getInstance();
            auth = FirebaseAuth.getInstance();
        }

        if (rootRef == null) {
            rootRef = database.getReference();
            rootRef.keepSynced(true);
        }
        return auth;


    }

    /**
     * Calls getAuth only for its initialising side effect, so the returned root is never null.
     */
    public DatabaseReference getRootRef() {
        getAuth();
        return rootRef;
    }

    /**
     * Reads the signed-in user on every call: with no user the uid is cleared to null; with a user
     * it is refreshed only when AppUtils reports a donation or subscription, otherwise the earlier
     * static value, possibly null, is returned.
     */
    public String getUserId() {
        if (getAuth().getCurrentUser() != null) {
            if (AppUtils.isDonated() || AppUtils.isSubscribed())
                userId = getAuth().getCurrentUser().getUid();
        } else {
            userId = null;
        }

        return userId;
    }

    // move notes to trash, mark as deleted
    public void moveNotesToTrash() {
        // Takes every active item from getActiveItems, skips clipboard entries and sends batches
        // of 50, each item getting the same three soft-delete paths as markCopiesDeleted.
        if (getUserId() == null) return;

        List<TrashBean> aTrashBean = getLocalDb().getActiveItems();
        List<List<TrashBean>> chunked = Lists.partition(aTrashBean, 50);

        for (List<TrashBean> aChunk : chunked) {

            Map<String, Object> markDeleted = new HashMap<>();
            for (TrashBean aBean : aChunk) {
                if (aBean.getType() == TrashBean.CLIPBOARD)
                    continue;

                markDeleted.put("/" + aBean.getId() + "/isDeleted", 1);
                markDeleted.put("/" + aBean.getId() + "/updateDate", AppUtils.getUtcTimestamp());
                markDeleted.put("/" + aBean.getId() + "/timestamp", ServerValue.TIMESTAMP);
            }

            try {
                if (markDeleted.size() > 0)
                    getRootRef().child("users").child(getUserId()).child("notes").updateChildren(markDeleted);
            } catch (Exception t) {
                AppUtils.logError(t.getMessage());
            }
        }
    }

    // move copies to trash, mark as deleted
    public void moveCopiesToTrash() {
        // Same batching as moveNotesToTrash, skipping notes and writing to the copy node.
        if (getUserId() == null) return;

        List<TrashBean> aTrashBean = getLocalDb().getActiveItems();
        List<List<TrashBean>> chunked = Lists.partition(aTrashBean, 50);

        for (List<TrashBean> aChunk : chunked) {

            Map<String, Object> markDeleted = new HashMap<>();
            for (TrashBean aBean : aChunk) {
                if (aBean.getType() == TrashBean.NOTES)
                    continue;

                markDeleted.put("/" + aBean.getId() + "/isDeleted", 1);
                markDeleted.put("/" + aBean.getId() + "/updateDate", AppUtils.getUtcTimestamp());
                markDeleted.put("/" + aBean.getId() + "/timestamp", ServerValue.TIMESTAMP);

            }

            try {
                if (markDeleted.size() > 0)
                    getRootRef().child("users").child(getUserId()).child("copy").updateChildren(markDeleted);

            } catch (Exception t) {
                AppUtils.logError(t.getMessage());
            }

        }
    }

    /**
     * Sets isDeleted to 0 on the non-clipboard items getTrashItems returns for 1, in batches of
     * 50, each with a fresh UTC updateDate and a server timestamp.
     */
    public void restoreNotes() {
        if (getUserId() == null) return;

        List<TrashBean> aTrashBean = getLocalDb().getTrashItems(1);
        List<List<TrashBean>> chunked = Lists.partition(aTrashBean, 50);

        for (List<TrashBean> aChunk : chunked) {

            Map<String, Object> markDeleted = new HashMap<>();
            for (TrashBean aBean : aChunk) {
                if (aBean.getType() == TrashBean.CLIPBOARD)
                    continue;

                markDeleted.put("/" + aBean.getId() + "/isDeleted", 0);
                markDeleted.put("/" + aBean.getId() + "/updateDate", AppUtils.getUtcTimestamp());
                markDeleted.put("/" + aBean.getId() + "/timestamp", ServerValue.TIMESTAMP);
            }


            try {
                if (markDeleted.size() > 0)
                    getRootRef().child("users").child(getUserId()).child("notes").updateChildren(markDeleted);
            } catch (Exception t) {
                AppUtils.logError(t.getMessage());

            }

        }

    }

    /**
     * Same restore batching as restoreNotes, skipping notes and writing to the copy node.
     */
    public void restoreCopies() {
        if (getUserId() == null) return;

        List<TrashBean> aTrashBean = getLocalDb().getTrashItems(1);
        List<List<TrashBean>> chunked = Lists.partition(aTrashBean, 50);

        for (List<TrashBean> aChunk : chunked) {

            Map<String, Object> markDeleted = new HashMap<>();
            for (TrashBean aBean : aChunk) {
                if (aBean.getType() == TrashBean.NOTES)
                    continue;

                markDeleted.put("/" + aBean.getId() + "/isDeleted", 0);
                markDeleted.put("/" + aBean.getId() + "/updateDate", AppUtils.getUtcTimestamp());
                markDeleted.put("/" + aBean.getId() + "/timestamp", ServerValue.TIMESTAMP);

            }

            try {
                if (markDeleted.size() > 0)
                    getRootRef().child("users").child(getUserId()).child("copy").updateChildren(markDeleted);

            } catch (Exception t) {
                AppUtils.logError(t.getMessage());
            }

        }


    }

}
