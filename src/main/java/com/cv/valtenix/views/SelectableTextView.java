/*
 * Adds programmatic selection and draggable handles to an EditText. selectRange sets the selecting
 * flag and the selection. SelectionHandles then places two popup windows under the selection ends,
 * using the text layout. While selecting is set, onSelectionChanged keeps the handles in place,
 * and removeSelection or detaching hides them. Each HandleView turns its touch point back into a
 * text offset and moves only its own end of the selection, which fires onSelectionChanged and
 * repositions both handles.
 */
package com.cv.valtenix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * An EditText whose text can be selected from code (a word on long press, everything with
 * "select all") and whose selection has two drag handles, one at each end. The handles float in
 * small popup windows above the text; {@link SelectionHandles#updatePosition()} moves them to the
 * current selection (the editor calls it while its scroller scrolls).
 */
public class SelectableTextView extends EditText {

    /** The two selection handles. Created with the view, so never null after construction. */
    public final SelectionHandles handles;

    /**
     * The handles use this value from the start. The highlight keeps the EditText's own colour
     * until setDefaultSelectionColor is called.
     */
    private int selectionColor = 0x40FF00FF;
    /** True from selectRange until removeSelection: only then are the handles shown. */
    private boolean selecting;

    public SelectableTextView(Context context) {
        super(context);
        handles = new SelectionHandles();
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handles = new SelectionHandles();
    }

    public SelectableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handles = new SelectionHandles();
    }

    /**
     * Colour of the selection highlight. The handles are drawn in the same colour, fully opaque.
     */
    public void setDefaultSelectionColor(int color) {
        selectionColor = color;
        setHighlightColor(color);
        // The handles read selectionColor in onDraw, so invalidating them is enough to repaint
        // them in the new colour.
        handles.startHandle.invalidate();
        handles.endHandle.invalidate();
    }

    /** The text offset under the point (x, y), given in this view's coordinates. */
    public int getOffsetAt(int x, int y) {
        // Delegates to TextView.getOffsetForPosition, which accounts for padding and scrolling
        // itself.
        return getOffsetForPosition(x, y);
    }

    /**
     * Selects start..end (clamped to the text) and shows the handles. The field is made focusable
     * and focused so the selection is highlighted.
     */
    public void selectRange(int start, int end) {
        Editable text = getText();
        int length = text.length();
        // Clamps both ends to the text: with a length of 10, selectRange(-3, 42) selects 0..10.
        // start may still end up after end.
        start = Math.max(0, Math.min(start, length));
        end = Math.max(0, Math.min(end, length));

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // selecting is set before the selection changes, so the resulting onSelectionChanged
        // already moves the handles. updatePosition is also called directly so the handles appear
        // even if that callback doesn't fire.
        selecting = true;
        Selection.setSelection(text, start, end);
        handles.updatePosition();
    }

    /** Removes the highlight (the cursor stays at the selection end) and hides the handles. */
    public void removeSelection() {
        // Cleared first so the selection change below doesn't bring the handles back.
        selecting = false;
        Editable text = getText();
        int end = getSelectionEnd();
        // getSelectionEnd is -1 without a selection. In that case any leftover selection spans are
        // removed instead of leaving a cursor.
        if (end >= 0 && end <= text.length()) {
            Selection.setSelection(text, end);
        } else {
            Selection.removeSelection(text);
        }
        handles.hide();
    }

    /** The current selection; its start may lie after its end when a handle was dragged past the other. */
    public CursorSelection getCursorSelection() {
        return new CursorSelection(getSelectionStart(), getSelectionEnd());
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // handles is still null while the EditText constructor sets the first text
        if (handles != null && selecting) {
            handles.updatePosition();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The handle windows are dismissed before the base class detaches the view.
        handles.hide();
        super.onDetachedFromWindow();
    }

    /**
     * A selection range with the selected text.
     */
    public class CursorSelection {
        private final int start;
        private final int end;

        CursorSelection(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        /** The text between start and end, or null when nothing is selected. */
        public CharSequence getSelectedText() {
            // Orders the two offsets because a dragged handle can leave start after end: start 7
            // and end 3 return the text 3..7.
            int from = Math.min(start, end);
            int to = Math.max(start, end);
            Editable text = getText();
            // Also returns null for a negative offset or an end beyond the current text, for
            // example after the text was shortened since the selection was read.
            if (from < 0 || from == to || to > text.length()) {
                return null;
            }
            return text.subSequence(from, to);
        }
    }

    /**
     * The start and end handles. Each is a small round view in a popup window placed under the
     * selection end it belongs to; dragging it moves that end of the selection.
     */
    public class SelectionHandles {
        public final View startHandle;
        public final View endHandle;
        private final PopupWindow startWindow;
        private final PopupWindow endWindow;
        private final int size;

        SelectionHandles() {
            // 22 dp in pixels, used as both the width and the height of each handle window; for
            // example 66 px at density 3.0.
            size = (int) (22 * getResources().getDisplayMetrics().density);
            startHandle = new HandleView(true);
            endHandle = new HandleView(false);
            startWindow = createWindow(startHandle);
            endWindow = createWindow(endHandle);
        }

        private PopupWindow createWindow(View handle) {
            PopupWindow window = new PopupWindow(handle, size, size, false);
            // Clipping is disabled so a handle near the screen edge can extend past it instead of
            // being pushed inside.
            window.setClippingEnabled(false);
            window.setTouchable(true);
            return window;
        }

        /**
         * Moves both handles under their selection ends, or hides them when there is no selection
         * or the text is not laid out in a window yet.
         */
        public void updatePosition() {
            int start = getSelectionStart();
            int end = getSelectionEnd();
            Layout layout = getLayout();
            // An empty selection, where start equals end, is just a cursor and shows no handles.
            if (!selecting || start < 0 || end < 0 || start == end || layout == null || getWindowToken() == null) {
                hide();
                return;
            }
            place(startWindow, layout, start);
            place(endWindow, layout, end);
        }

        private void place(PopupWindow window, Layout layout, int offset) {
            int[] location = new int[2];
            // Positions are computed in window coordinates, the frame that showAtLocation with
            // NO_GRAVITY uses.
            getLocationInWindow(location);
            int line = layout.getLineForOffset(offset);
            // Centres the handle on the character edge. For example, a view at x 100 with padding
            // 16, no scroll, the edge at 40 px and a size of 66 gives 100 + 16 + 40 - 33 = 123.
            int x = location[0] + getTotalPaddingLeft() - getScrollX() + (int) layout.getPrimaryHorizontal(offset) - size / 2;
            // Uses the bottom of the offset's line, so the handle hangs just below the text.
            // Scrolling inside the field shifts it through getScrollY.
            int y = location[1] + getTotalPaddingTop() - getScrollY() + layout.getLineBottom(line);
            try {
                if (window.isShowing()) {
                    // A window that is already showing is moved in place, avoiding a dismiss and
                    // re-show on every scroll or drag step.
                    window.update(x, y, size, size);
                } else {
                    window.showAtLocation(SelectableTextView.this, Gravity.NO_GRAVITY, x, y);
                }
            } catch (RuntimeException noWindow) {
                // the host window is gone (for example the overlay closed): no handles then
            }
        }

        void hide() {
            if (startWindow.isShowing()) startWindow.dismiss();
            if (endWindow.isShowing()) endWindow.dismiss();
        }
    }

    /**
     * A round handle in the selection colour. Dragging it sets its end of the selection to the text
     * offset just above the finger.
     */
    private class HandleView extends View {
        private final boolean isStart;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HandleView(boolean isStart) {
            super(SelectableTextView.this.getContext());
            this.isStart = isStart;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Rebuilt from the red, green and blue parts alone, which drops the alpha of
            // selectionColor.
            paint.setColor(Color.rgb(Color.red(selectionColor), Color.green(selectionColor), Color.blue(selectionColor)));
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
            // the half towards the text is square, pointing at the selection end
            canvas.drawRect(isStart ? getWidth() / 2f : 0, 0, isStart ? getWidth() : getWidth() / 2f, getHeight() / 2f, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                int[] location = new int[2];
                // Subtracting the text view's screen position from the raw screen coordinates
                // gives view-local coordinates, independent of the handle's own popup window.
                SelectableTextView.this.getLocationOnScreen(location);
                int x = (int) event.getRawX() - location[0];
                // Moving up by the handle's height reads the text above the finger, because the
                // handle sits below its line.
                int y = (int) event.getRawY() - location[1] - getHeight();
                int offset = getOffsetForPosition(x, y);
                // the selection is never dragged down to nothing: the handles would vanish under the finger
                if (offset >= 0 && offset != (isStart ? getSelectionEnd() : getSelectionStart())) {
                    Editable text = getText();
                    if (isStart) {
                        // Only this handle's end changes. The resulting onSelectionChanged moves
                        // both handle windows.
                        Selection.setSelection(text, offset, getSelectionEnd());
                    } else {
                        Selection.setSelection(text, getSelectionStart(), offset);
                    }
                }
                // Down and move events are consumed so the rest of the gesture keeps arriving at
                // this handle.
                return true;
            }
            // Up and cancel are consumed as well; any other action is reported as not handled.
            return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        }
    }
}
