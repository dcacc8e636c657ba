/*
 * Defines small message objects, each wrapping one BusEvents value and, in the two row messages,
 * the bean the action applies to. Every field is public and is set by the constructor as given,
 * with no null checks, so a receiver has to check the type field and the bean itself.
 */
package com.valtenix.app;

import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TemplateTextBean;

public class EventMessages {
    /**
     * Pairs a CopyBean with a RowAction; TemplateRowMessage has the same shape for a
     * TemplateTextBean.
     */
    public static class CopyRowMessage {

        public BusEvents.RowAction rowAction;
        public CopyBean copyBean;

        /**
         * The bean comes first and the action second; both are stored as given, nulls included.
         */
        public CopyRowMessage(CopyBean copyBean,
                              BusEvents.RowAction rowAction) {
            this.copyBean = copyBean;
            this.rowAction = rowAction;
        }
    }

    public static class TemplateRowMessage {

        public BusEvents.RowAction rowAction;
        public TemplateTextBean templateBean;

        public TemplateRowMessage(TemplateTextBean templateBean,
                                  BusEvents.RowAction rowAction) {
            this.templateBean = templateBean;
            this.rowAction = rowAction;
        }
    }

    /**
     * ReloadMessage and ListRefreshMessage take different enum types even where constant names
     * overlap, so each value belongs to only one of them.
     */
    public static class ReloadMessage {

        public BusEvents.ReloadEvent reloadType;

        public ReloadMessage(BusEvents.ReloadEvent reloadType) {
            this.reloadType = reloadType;
        }
    }

    public static class ListRefreshMessage {

        public BusEvents.ListRefreshEvent refreshType;

        public ListRefreshMessage(BusEvents.ListRefreshEvent refreshType) {
            this.refreshType = refreshType;
        }
    }

    public static class ActionWindowMessage {

        public BusEvents.ActionWindowEvent actionWindowType;

        public ActionWindowMessage(BusEvents.ActionWindowEvent actionWindowType) {
            this.actionWindowType = actionWindowType;
        }
    }

    public static class BubbleMessage {

        public BusEvents.BubbleEvent bubbleEvent;

        public BubbleMessage(BusEvents.BubbleEvent bubbleEvent) {
            this.bubbleEvent = bubbleEvent;
        }
    }

    public static class BubbleCommandMessage {
        public BusEvents.BubbleCommand bubbleCommand;

        public BubbleCommandMessage(BusEvents.BubbleCommand bubbleCommand) {
            this.bubbleCommand = bubbleCommand;
        }
    }

    public static class ClipboardNotificationMessage {
        public BusEvents.ClipboardNotificationEvent notification;

        public ClipboardNotificationMessage(BusEvents.ClipboardNotificationEvent notification) {
            this.notification = notification;
        }
    }
}
