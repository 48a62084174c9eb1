package kd.bos.stub.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Part of the stand-in platform: the pages one person has open (the last one shown on top), the
 * confirm box waiting for an answer, and the lines telling what the views did, for the runner to
 * print.
 */
public class FormSession {
    private final List<String> lines = new ArrayList<>();
    private final List<FormView> openViews = new ArrayList<>();
    private PendingConfirm pendingConfirm;
    private int pageSeq;

    /** Opens a form (or a list, for a ListShowParameter): its plug-ins' open events run; null when a plug-in cancels the opening. */
    public FormView open(FormShowParameter parameter, FormView parent, Object pk) {
        FormView view = parameter instanceof ListShowParameter
                ? new ListView(this, (ListShowParameter) parameter, parent)
                : new FormView(this, parameter, parent);
        openViews.add(view);
        boolean opened = false;
        try {
            opened = view.open(pk);
        } finally {
            if (!opened) {
                openViews.remove(view);
            }
        }
        return opened ? view : null;
    }

    public String nextPageId() {
        return "page" + (++pageSeq);
    }

    /** The page on top: the one shown last and not closed yet. */
    public FormView current() {
        return openViews.isEmpty() ? null : openViews.get(openViews.size() - 1);
    }

    public FormView find(String pageId) {
        for (FormView view : openViews) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    public void closed(FormView view) {
        openViews.remove(view);
    }

    public void record(String line) {
        lines.add(line);
    }

    /** The lines recorded since the last call. */
    public List<String> takeLines() {
        List<String> taken = new ArrayList<>(lines);
        lines.clear();
        return taken;
    }

    public void setPendingConfirm(PendingConfirm pendingConfirm) {
        this.pendingConfirm = pendingConfirm;
    }

    /** The confirm box waiting for an answer, which is then no longer waiting. */
    public PendingConfirm takePendingConfirm() {
        PendingConfirm taken = pendingConfirm;
        pendingConfirm = null;
        return taken;
    }

    /** A confirm box shown and not answered yet. */
    public static class PendingConfirm {
        private final FormView view;
        private final ConfirmCallBackListener listener;
        private final String customValue;

        public PendingConfirm(FormView view, ConfirmCallBackListener listener, String customValue) {
            this.view = view;
            this.listener = listener;
            this.customValue = customValue;
        }

        public FormView getView() {
            return view;
        }

        public ConfirmCallBackListener getListener() {
            return listener;
        }

        public String getCustomValue() {
            return customValue;
        }
    }
}
