/*
 * Uploads the local notes, copies, folders and note-to-folder links to the signed-in user's area
 * under the CloudSync2 root reference. The user id is read once at construction, so an instance
 * created before sign-in keeps refusing to sync. Each section catches its own exceptions and logs
 * them to Crashlytics, so a failure in one section does not stop syncAll from running the next.
 */
package com.cv.valtenix.service;

import android.content.Context;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.views.CloudSync2;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncService {
    private Context context;
    private String userId;

    public CloudSyncService(Context context) {
        this.context = context;
        userId = CloudSync2.getInstance().getUserId();
    }

    public void syncAll() {
        if (userId == null) {
            Toast.makeText(context, "User not logged in", Toast.LENGTH_SHORT).show();
            return;
        }
        // Listening is started before any upload; the sections then run in the order notes,
        // copies, folders, links.
        CloudSync2.getInstance().startListening();
        syncNotes();
        syncCopies();
        syncFolders();
        syncLinks();
    }

    /**
     * Notes are sent in partitions of 50, one updateChildren call per partition, keyed by the note
     * id as a string; 120 notes give calls of 50, 50 and 20 entries.
     */
    public void syncNotes() {
        try {
            // Uploaded in chunks of 50 entries
            for (List list : Lists.partition(ClipboardDatabase.getInstance().getAllTemplates(), 50)) {
                Map<String, Object> map = new HashMap<>();
                for (TemplateTextBean note : (List<TemplateTextBean>) list) {
                    map.put("" + note.getId(), note);
                }
                CloudSync2.getInstance().getRootRef().child("users").child(userId).child("notes").updateChildren(map);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void syncCopies() {
        try {
            // Copies follow the same partition-of-50 scheme under copy, keyed by copy id.
            for (List list : Lists.partition(ClipboardDatabase.getInstance().getAllCopies(), 50)) {
                Map<String, Object> map = new HashMap<>();
                for (CopyBean copy : (List<CopyBean>) list) {
                    map.put("" + copy.getId(), copy);
                }
                CloudSync2.getInstance().getRootRef().child("users").child(userId).child("copy").updateChildren(map);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void syncLinks() {
        try {
            JSONArray jsonArray = ClipboardDatabase.getInstance().exportTagLinksJson();
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Each link becomes a key of template and tag id with an empty value, so
                    // template 7 in tag 3 yields the key 7__3; entries missing either field are
                    // skipped and the rest still go out in a single call.
                    String linkKey = jsonObject.get("template_id") + "__" + jsonObject.get("tag_id");
                    map.put(linkKey, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (map.size() > 0) {
                CloudSync2.getInstance().getRootRef().child("users").child(userId).child("link").updateChildren(map);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void syncFolders() {
        try {
            // Deleted tags are included as well, keyed by tag id under folder.
            for (List list : Lists.partition(ClipboardDatabase.getInstance().getAllTagsIncludingDeleted(), 50)) {
                Map<String, Object> map = new HashMap<>();
                for (TagBean tag : (List<TagBean>) list) {
                    map.put("" + tag.getTagId(), tag);
                }
                CloudSync2.getInstance().getRootRef().child("users").child(userId).child("folder").updateChildren(map);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

}
