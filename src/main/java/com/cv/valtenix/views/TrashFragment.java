/*
 * Shows trashed clipboard copies and templates in a list, with menu actions that restore or delete
 * all of them after confirmation. Each time its view is created, it asks ClipboardDatabase to
 * purge expired trash and empty all trash before the adapter loads. Both confirmation dialogs are
 * given the overlay window type and the full screen size through AppUtils, so they can be shown
 * from contexts that allow overlays. If showing the dialog is refused with a SecurityException,
 * the draw-over-apps error is shown instead. After each confirmed action, the adapter reloads from
 * the database.
 */
package com.cv.valtenix.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valtenix.app.R;
import com.cv.valtenix.adapter.TrashListAdapter;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.font.RobotoTextView;

public class TrashFragment extends Fragment {
    TrashListAdapter trashAdapter;
    ListView trashListView;
    /**
     * Holds the most recently built confirmation dialog. Each show call replaces it.
     */
    private AlertDialog confirmDialog;

    /**
     * The dialog cannot be cancelled, so only its two buttons close it. The destructive action
     * sits on the negative button and cancel on the neutral one.
     */
    public void showDeleteAllDialog(Context ctx){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.app_name_trash);
        builder.setCancelable(false);
        builder.setMessage(R.string.confirm_delete_Trash);
        builder.setNegativeButton(R.string.delete_all, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Template trash and copy trash are emptied separately. The adapter then reloads,
                // so the list reflects both changes.
                ClipboardDatabase.getInstance().emptyTemplateTrash();
                ClipboardDatabase.getInstance().emptyCopyTrash();
                trashAdapter.reload();

            }

        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        confirmDialog = builder.create();

        AppUtils.setDialogOverlayType(ctx, confirmDialog);

        // The window attributes are copied first, so that only the width and height are overridden
        // with the screen size.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(confirmDialog.getWindow().getAttributes());
        Point size = AppUtils.getScreenSize(ctx);

        params.width = size.x;
        params.height = size.y;

        confirmDialog.getWindow().setAttributes(params);
        // SecurityException is the only failure caught here. It leads to the error about the
        // missing permission to draw over other apps.
        try {
            confirmDialog.show();
        } catch (SecurityException e) {
            AppUtils.showDrawOverAppsError(ctx);
        }
    }
    /**
     * Follows the same build, overlay, sizing and show steps as the delete dialog. Only the
     * message, the button and the database calls differ.
     */
    public void showRestoreAllDialog(Context ctx){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.app_name_trash);
        builder.setCancelable(false);
        builder.setMessage(R.string.confirm_restore_Trash);
        builder.setNegativeButton(R.string.restore_all, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copies are restored first and then templates, followed by a reload of the
                // adapter.
                ClipboardDatabase.getInstance().restoreAllCopies();
                ClipboardDatabase.getInstance().restoreAllTemplates();
                trashAdapter.reload();

            }

        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        confirmDialog = builder.create();

        AppUtils.setDialogOverlayType(ctx, confirmDialog);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(confirmDialog.getWindow().getAttributes());
        Point size = AppUtils.getScreenSize(ctx);

        params.width = size.x;
        params.height = size.y;

        confirmDialog.getWindow().setAttributes(params);
        try {
            confirmDialog.show();
        } catch (SecurityException e) {
            AppUtils.showDrawOverAppsError(ctx);
        }
    }

    /**
     * Fragments are recreated by the framework through this no-argument constructor.
     */
    public TrashFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater menuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.trash_main, menu);
    }

    /**
     * Either menu item only opens a dialog, and the real work happens when the dialog's button is
     * pressed. The superclass result is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.all_restore) {
            showRestoreAllDialog(getContext());
        } else if (id == R.id.all_delete) {
            showDeleteAllDialog(getContext());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This call enables onCreateOptionsMenu, so the restore and delete items appear.
        setHasOptionsMenu(true);

        // purge
        ClipboardDatabase.getInstance().purgeExpiredTrash();
        // Runs on every view creation, before the adapter below reads the trash, so the list shows
        // what is left after this cleanup.
        ClipboardDatabase.getInstance().emptyAllTrash();

        if(getActivity() != null) {
            getActivity().setTitle("Trash");
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.trash, container, false);
        trashListView = (ListView) view.findViewById(R.id.trash_listView);
        trashAdapter = new TrashListAdapter(getContext());
        trashListView.setAdapter(trashAdapter);

        // The empty-state view is attached to the list's parent so that setEmptyView can switch
        // between it and the list.
        LinearLayout emptyView = (LinearLayout) inflater.inflate(R.layout.trash_empty_text, null);
        RobotoTextView emptyText = (RobotoTextView) emptyView.findViewById(R.id.trash_text);
        emptyText.setText(R.string.trash_message);
        ((ViewGroup)trashListView.getParent()).addView(emptyView);
        trashListView.setEmptyView(emptyView);

        return view;
    }


}
