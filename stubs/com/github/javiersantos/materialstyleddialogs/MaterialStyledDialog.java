/*
 * Stand-in for com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog (the
 * MaterialStyledDialogs library: a material-dialogs dialog with a coloured header holding an
 * icon). That library is not served by a registry; this keeps the builder calls the app makes and
 * hands title, text, icon, header colour and the three buttons on to material-dialogs (served).
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The header painted here is just the parent view of material-dialogs' title, and the icon from
 * setIcon stays material-dialogs' icon beside the title; the library draws its own coloured header
 * with the icon inside it.
 */
public class MaterialStyledDialog extends MaterialDialog {
    private final Builder styledBuilder;

    protected MaterialStyledDialog(Builder builder) {
        super(builder.dialogBuilder);
        this.styledBuilder = builder;
        applyHeader();
        if (builder.dialogAnimation && getWindow() != null) {
            getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    /** Paints the title area (the header) with the header colour. */
    private void applyHeader() {
        if (styledBuilder.headerColor == 0 || getTitleView() == null) {
            return;
        }
        View header = (View) getTitleView().getParent();
        if (header != null) {
            header.setBackgroundColor(styledBuilder.headerColor);
            // withDivider only adds 8 dp of padding above and below that header here, where the
            // library draws a divider line between header and content.
            if (styledBuilder.divider) {
                int pad = (int) (8 * getContext().getResources().getDisplayMetrics().density);
                header.setPadding(header.getPaddingLeft(), header.getPaddingTop() + pad,
                        header.getPaddingRight(), header.getPaddingBottom() + pad);
            }
        }
    }

    @Override
    public void show() {
        super.show();
        if (styledBuilder.iconAnimation && getIconView() != null && getIconView().getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(500);
            getIconView().startAnimation(fadeIn);
        }
    }

    public static class Builder {
        final Context context;
        final MaterialDialog.Builder dialogBuilder;
        int headerColor;
        boolean iconAnimation = true;
        boolean dialogAnimation = false;
        boolean divider = false;

        public Builder(Context context) {
            this.context = context;
            this.dialogBuilder = new MaterialDialog.Builder(context);
        }

        public Builder setTitle(@StringRes int titleRes) {
            dialogBuilder.title(titleRes);
            return this;
        }

        public Builder setDescription(@StringRes int descriptionRes) {
            dialogBuilder.content(descriptionRes);
            return this;
        }

        public Builder setHeaderColor(@ColorRes int colorRes) {
            this.headerColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder setIcon(@NonNull @DrawableRes Integer iconRes) {
            dialogBuilder.iconRes(iconRes);
            return this;
        }

        public Builder withIconAnimation(Boolean withAnimation) {
            this.iconAnimation = withAnimation;
            return this;
        }

        public Builder withDialogAnimation(Boolean withAnimation) {
            this.dialogAnimation = withAnimation;
            return this;
        }

        public Builder withDivider(Boolean withDivider) {
            this.divider = withDivider;
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            dialogBuilder.cancelable(cancelable);
            return this;
        }

        public Builder setPositiveText(@StringRes int textRes) {
            dialogBuilder.positiveText(textRes);
            return this;
        }

        public Builder setNegativeText(@StringRes int textRes) {
            dialogBuilder.negativeText(textRes);
            return this;
        }

        public Builder setNeutralText(@StringRes int textRes) {
            dialogBuilder.neutralText(textRes);
            return this;
        }

        public Builder onPositive(@NonNull MaterialDialog.SingleButtonCallback callback) {
            dialogBuilder.onPositive(callback);
            return this;
        }

        public Builder onNegative(@NonNull MaterialDialog.SingleButtonCallback callback) {
            dialogBuilder.onNegative(callback);
            return this;
        }

        public Builder onNeutral(@NonNull MaterialDialog.SingleButtonCallback callback) {
            dialogBuilder.onNeutral(callback);
            return this;
        }

        public MaterialStyledDialog build() {
            return new MaterialStyledDialog(this);
        }
    }
}
