/*
 * Builds a dialog fragment whose whole layout is made in code: a title, a body container and two
 * buttons, with the content added to the body as a child fragment. The Builder writes everything
 * except the listeners into the arguments. onCreate reads them to create the content once,
 * onCreateView reads them to build the view, and onAttachFragment links any HostedScreen content
 * back to the dialog. Button presses and cancels go through confirm() and cancelByUser(), which
 * ask the content first and otherwise close through dismiss() or closeDialog().
 */
package com.cv.valtenix.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cv.valtenix.host.HostedScreen;
import com.cv.valtenix.host.ScreenHost;

/**
 * A dialog with a title, a body holding a content fragment (for example TagEditFragment) and a
 * negative and a positive button. Title, positive text, content class and content arguments are
 * kept in the fragment arguments, so the dialog rebuilds itself after recreation; the listeners are
 * not kept and are set again by the activity.
 * <p>
 * The positive button asks the content ({@link HostedScreen#onConfirm}); unless the content handled
 * it, the dialog closes and the confirm listener gets the content's arguments (where the content
 * may leave its result). The negative button, Back and a tap outside ask the content
 * ({@link HostedScreen#onCancel}); unless it handled it, the dialog closes as cancelled.
 */
public class BaseDialogFragment extends DialogFragment implements ScreenHost {

    /**
     * The Builder writes these keys and onCreate and onCreateView read them; a key changed on one
     * side only makes its value read back as 0 or null.
     */
    private static final String ARG_TITLE = "base_dialog_title";
    private static final String ARG_POSITIVE_TEXT = "base_dialog_positive_text";
    private static final String ARG_CONTENT_CLASS = "base_dialog_content_class";
    private static final String ARG_CONTENT_ARGS = "base_dialog_content_args";
    /**
     * The content is added under this tag, so getContent() finds the same fragment again after
     * recreation.
     */
    private static final String CONTENT_TAG = "base_dialog_content";
    /** The body's id; looked up only inside this dialog's own view. */
    private static final int CONTENT_ID = android.R.id.custom;

    public interface ConfirmListener {
        void onTagDialogSaved(@Nullable Bundle args);
    }

    public interface CancelListener {
        void onTagDialogCancelled();
    }

    /**
     * These are not kept in the arguments, so after recreation both are null until the activity
     * sets them again; every call site checks for null.
     */
    private ConfirmListener confirmListener;
    private CancelListener cancelListener;

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());

        // After recreation the child fragment manager restores the content by itself.
        Bundle args = getArguments();
        // This runs only on first creation and only when a content class was given. Adding the
        // content again after recreation would put a second copy under the same tag.
        if (savedInstanceState == null && args != null && args.getString(ARG_CONTENT_CLASS) != null) {
            Fragment content = Fragment.instantiate(getContext(), args.getString(ARG_CONTENT_CLASS), args.getBundle(ARG_CONTENT_ARGS));
            // The body with CONTENT_ID does not exist yet; the child manager places the content's
            // view into it once onCreateView has built it.
            getChildFragmentManager().beginTransaction().add(CONTENT_ID, content, CONTENT_TAG).commit();
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // This is called for the content on first creation and again after recreation, so the host
        // link is set each time the content attaches.
        if (childFragment instanceof HostedScreen) {
            ((HostedScreen) childFragment).setScreenHost(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Missing arguments are read as an empty bundle, so every key below reads as 0: no title
        // and the default OK text.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // 16dp in pixels, e.g. 32px at density 2.0. It sets the side and top padding, and half of
        // it (8dp) goes under the title.
        int pad = dp(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, dp(context, 8));

        // A title of 0, the Builder's default when setTitle() is never called, leaves the title
        // view out entirely.
        if (args.getInt(ARG_TITLE) != 0) {
            TextView title = new TextView(context);
            title.setText(args.getInt(ARG_TITLE));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setPadding(0, 0, 0, pad / 2);
            root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        FrameLayout body = new FrameLayout(context);
        body.setId(CONTENT_ID);
        // Zero height with weight 1 gives the body whatever height the title and the buttons
        // leave.
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        Button negative = new Button(context, null, android.R.attr.borderlessButtonStyle);
        negative.setId(android.R.id.button2);
        negative.setText(android.R.string.cancel);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelByUser();
            }
        });
        buttons.addView(negative);

        Button positive = new Button(context, null, android.R.attr.borderlessButtonStyle);
        positive.setId(android.R.id.button1);
        // A positive text of 0 falls back to the platform's OK string.
        positive.setText(args.getInt(ARG_POSITIVE_TEXT) != 0 ? args.getInt(ARG_POSITIVE_TEXT) : android.R.string.ok);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        buttons.addView(positive);

        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is applied on every start, after the dialog and its window exist. It widens the
        // dialog to the full width while its height follows the content.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Nullable
    private Fragment getContent() {
        // Returns null without asking the child manager once the dialog is no longer added, and
        // also when no content was given.
        return isAdded() ? getChildFragmentManager().findFragmentByTag(CONTENT_TAG) : null;
    }

    private void confirm() {
        Fragment content = getContent();
        // If the content is not a HostedScreen, or it returns false, the dialog closes and
        // reports.
        if (content instanceof HostedScreen && ((HostedScreen) content).onConfirm(this)) {
            return;
        }
        // The content's own arguments are the result, where it may have left its values; with no
        // content the listener gets null.
        Bundle result = content != null ? content.getArguments() : null;
        dismiss();
        if (confirmListener != null) {
            confirmListener.onTagDialogSaved(result);
        }
    }

    /**
     * The negative button and onCancel() both call this, so every way of cancelling gives the
     * content the same chance to handle it.
     */
    private void cancelByUser() {
        Fragment content = getContent();
        if (content instanceof HostedScreen && ((HostedScreen) content).onCancel(this)) {
            return;
        }
        closeDialog();
    }

    /** Back or a tap outside the dialog. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The default handling runs first, then the same path as the negative button.
        cancelByUser();
    }

    /** Closes the dialog as cancelled and tells the cancel listener. */
    @Override
    public void closeDialog() {
        // dismissAllowingStateLoss() does not throw when the activity's state is already saved.
        // The isAdded() check skips it once the dialog is gone, while the listener is still told
        // on every call.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
        if (cancelListener != null) {
            cancelListener.onTagDialogCancelled();
        }
    }

    private static int dp(Context context, int value) {
        // The float result is truncated, e.g. 8dp at density 1.33 gives 10.64, so 10 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static class Builder {
        /**
         * Zero means unset: no title, and the OK text on the positive button.
         */
        private int title;
        private int positiveText;
        private ConfirmListener confirmListener;
        private CancelListener cancelListener;
        private Class<? extends Fragment> content;
        private Bundle contentArgs;

        public Builder(Context context) {
        }

        public Builder setTitle(@StringRes int title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveText(@StringRes int positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setConfirmListener(ConfirmListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder setCancelListener(CancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        /** The fragment class shown in the body and the arguments it is created with. */
        public Builder setContent(Class<? extends Fragment> content, Bundle args) {
            this.content = content;
            this.contentArgs = args;
            return this;
        }

        /**
         * The listeners go straight onto the new instance and everything else goes into the
         * arguments. Without content no class name is stored, so onCreate adds nothing, the body
         * stays empty and a confirm reports null.
         */
        public BaseDialogFragment build() {
            BaseDialogFragment dialog = new BaseDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_TITLE, title);
            args.putInt(ARG_POSITIVE_TEXT, positiveText);
            if (content != null) {
                args.putString(ARG_CONTENT_CLASS, content.getName());
            }
            args.putBundle(ARG_CONTENT_ARGS, contentArgs);
            dialog.setArguments(args);
            dialog.setConfirmListener(confirmListener);
            dialog.setCancelListener(cancelListener);
            return dialog;
        }
    }
}
