// Stand-in for the host platform's session: the open views by page id, and the opening of forms that have metadata.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.FormMeta;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

public class SessionManager {
    /**
     * One instance serves the whole JVM here, so every test and thread shares the same list of
     * views. On the platform, each user session has its own.
     */
    private static final SessionManager CURRENT = new SessionManager();
    private final List<FormView> views = new ArrayList<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** Opens the form as a view when its metadata ships; null otherwise. */
    public FormView open(FormShowParameter parameter, IFormView parent) {
        FormMeta meta = FormMeta.get(parameter.getMetaId());
        if (meta == null) {
            return null;
        }
        FormView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter, meta, parent);
        } else if ("report".equals(meta.getString("kind"))) {
            view = new ReportView(parameter, meta, parent);
        } else if (parameter instanceof BillShowParameter) {
            view = new BillView((BillShowParameter) parameter, meta, parent);
        } else {
            view = new FormView(parameter, meta, parent);
        }
        views.add(view);
        try {
            view.open();
        } catch (RuntimeException e) {
            views.remove(view);
            throw e;
        }
        return view;
    }

    public List<FormView> getViews() {
        return views;
    }

    public void remove(FormView view) {
        views.remove(view);
    }

    public void clear() {
        views.clear();
    }
}
