/*
 * Replays a user script line by line against the in-memory session. run skips blank lines and
 * lines whose first non-space character is #, echoes each command, splits it with tokens and hands
 * it to execute. execute acts on the top-most view of SessionManager's view list. Around each
 * command, run records how many messages and shown forms every open view has, then prints only
 * what the command added, plus the new top view when it changed. Exceptions from a command are
 * printed and the script carries on; print, row and text render model values, entry trees and base
 * data as one-line text.
 */
package kd.tmc.mrm.example;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 示例运行器：按脚本逐行执行用户操作（作用于最上层打开的界面），打印用户能看到的提示、打开的界面和取值。
 * 命令：load、open、child、list、set、op、query、click、select、link、confirm、print、qing（见 README）。
 */
public class Runner {

    /**
     * Either a double-quoted run, returned without its quotes and possibly holding spaces, or a
     * run of non-space characters; e.g. set name "A B" 2 gives [set, name, A B, 2].
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * Folder of the script; load resolves its file names against it rather than the working
     * directory.
     */
    private final Path baseDir;

    public Runner(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static void main(String[] args) throws IOException {
        Path script = Path.of(args.length > 0 ? args[0] : "example/sample.script");
        // Made absolute first because getParent of a bare file name such as sample.script is null.
        new Runner(script.toAbsolutePath().getParent()).run(Files.readAllLines(script, StandardCharsets.UTF_8));
    }

    public void run(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            // Snapshot of the top view and of each open view's message and shown-form counts, so
            // output produced by earlier commands is not printed again.
            FormView before = top();
            Map<FormView, int[]> seen = new LinkedHashMap<>();
            SessionManager.getCurrent().getViews().forEach(v -> seen.put(v, new int[]{v.getMessages().size(), v.getShownForms().size()}));
            try {
                execute(tokens(line));
            } catch (KDBizException e) {
                System.out.println("  error: " + e.getMessage());
            } catch (RuntimeException e) {
                System.out.println("  exception: " + e);
            }
            // Views opened by this command start from zero, so all their messages and shown forms
            // print; putIfAbsent keeps the counts of views that were already open.
            SessionManager.getCurrent().getViews().forEach(v -> seen.putIfAbsent(v, new int[]{0, 0}));
            seen.forEach((v, counts) -> {
                v.getMessages().subList(counts[0], v.getMessages().size()).forEach(m -> System.out.println("  " + m));
                v.getShownForms().subList(counts[1], v.getShownForms().size()).forEach(p -> System.out.println("  shown: " + p));
            });
            // Identity comparison: only a different view object on top is reported, with its row
            // count when it is a list.
            if (top() != before && top() != null) {
                System.out.println("  top view: " + top() + (top() instanceof ListView ? " rows " + ((ListView) top()).getRows().size() : ""));
            }
        }
    }

    private static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(line.trim());
        while (m.find()) {
            tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return tokens;
    }

    private FormView top() {
        List<FormView> views = SessionManager.getCurrent().getViews();
        // The last view in the session list is the one the user sees; null when nothing is open,
        // so commands that act on the view then fail with an exception printed by run.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private void execute(List<String> t) {
        String command = t.get(0);
        FormView view = top();
        switch (command) {
            case "load":
                try {
                    // Adds the file's records to the shared DataStore; an IOException is rethrown
                    // unchecked so run prints it like any other failure.
                    DataStore.get().loadFile(baseDir.resolve(t.get(1)));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                break;
            case "open":
                // With only a form id a new bill is opened; a third token is taken as the primary
                // key and the bill opens in edit status.
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(t.get(1));
                if (t.size() > 2) {
                    bill.setPkId(Long.valueOf(t.get(2)));
                    bill.setStatus(OperationStatus.EDIT);
                }
                SessionManager.getCurrent().open(bill, null);
                break;
            case "child":
                FormShowParameter child = new FormShowParameter();
                child.setFormId(t.get(1));
                // Each extra token must be name=value. The value stays a String and anything after
                // a second = is dropped. A token without = throws, which run prints.
                t.subList(2, t.size()).forEach(p -> child.setCustomParam(p.split("=")[0], p.split("=")[1]));
                // Opened with the current top view as parent, unlike open and list, which pass
                // null.
                SessionManager.getCurrent().open(child, view);
                break;
            case "list":
                SessionManager.getCurrent().open(ShowFormHelper.createShowListForm(t.get(1), false, 0, true), null);
                // Prints the rows of the newly opened list, which is now the top view.
                printRows(top());
                break;
            case "set":
                // The value is typed by value(); the optional fourth token is the entry row index,
                // -1 when omitted.
                view.input(t.get(1), value(t.get(2)), t.size() > 3 ? Integer.parseInt(t.get(3)) : -1);
                break;
            case "op":
                OperationResult result = view.invokeOperation(t.get(1));
                System.out.println("  " + (result.isSuccess() ? "done" : "not done") + (result.getMessage() == null ? "" : ": " + result.getMessage()));
                break;
            case "click":
                click(view, t.get(1), t.size() > 2 ? Integer.parseInt(t.get(2)) : 0);
                break;
            case "select":
                ((ListView) view).select(t.subList(1, t.size()).stream().map(Long::valueOf).toArray());
                break;
            case "link":
                // On a list the tokens are field, primary key and an optional entry id, and on a
                // report field and primary key. On any other form only the field is used, and its
                // F7 detail is opened.
                if (view instanceof ListView) {
                    ((ListView) view).clickHyperlink(t.get(1), Long.valueOf(t.get(2)), t.size() > 3 ? Long.valueOf(t.get(3)) : null);
                } else if (view instanceof ReportView) {
                    reportLink((ReportView) view, t.get(1), Long.valueOf(t.get(2)));
                } else {
                    view.viewF7Detail(t.get(1));
                }
                break;
            case "query":
                // The top view must be a report; null from query is printed as refused.
                ReportQueryParam query = ((ReportView) view).query();
                System.out.println("  " + (query == null ? "refused" : "query " + query.getCustomParam()));
                break;
            case "confirm":
                view.answerConfirm("yes".equals(t.get(1)));
                break;
            case "print":
                print(view, t.get(1));
                break;
            case "qing":
                qing(view, t.get(1), t.subList(2, t.size()));
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    private static Object value(String text) {
        // Checks run in this order: the word null gives null, "1,2" an Object[] of Long 1 and 2,
        // "-7" a Long, "3.50" a BigDecimal, and "1e5" or "abc" stays text. At most 18 digits are
        // parsed as Long because they always fit; a longer run of digits stays text.
        if ("null".equals(text)) {
            return null;
        }
        if (text.matches("-?\\d+(,-?\\d+)+")) {
            return Arrays.stream(text.split(",")).map(Long::valueOf).toArray();
        }
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        return text;
    }

    private void click(FormView view, String key, int row) {
        // In a list view a dotted key names a filter field, not a control, so no control is looked
        // up for it.
        Control control = view instanceof ListView && key.contains(".") ? null : view.getControl(key);
        if (control instanceof BasedataEdit) {
            // Base data fields open their F7 picker for the given row. When a picker view came on
            // top, its rows are printed and it is closed so the script stays on the original view.
            FormShowParameter picker = view.openF7(key, row);
            System.out.println("  picker " + (picker == null ? "cancelled" : picker));
            if (picker != null && top() != view) {
                printRows(top());
                top().close();
            }
        } else if (view instanceof ListView && control == null) {
            // A list-view key with no control is treated as a filter field and its filter choices
            // are printed.
            System.out.println("  filter options: " + ((ListView) view).openFilterF7(key));
        } else {
            // Also reached when a non-list view has no control for the key; the null control then
            // throws and run prints the exception.
            control.click();
        }
    }

    /** A report row whose hyperlink column holds the base data with that id. */
    private static void reportLink(ReportView view, String field, Long pk) {
        // The row is built by hand: a base-data object holding only the id, stored under the
        // clicked field name and clicked as row 0.
        DynamicObject value = new DynamicObject(new DynamicObjectType(field, true));
        value.set("id", pk);
        DynamicObject row = new DynamicObject(new DynamicObjectType("row", true));
        row.set(field, value);
        // The grid is the first control whose metadata type is ReportList; a report without one
        // throws NoSuchElementException.
        String grid = view.getMeta().getMap("controls").entrySet().stream()
                .filter(e -> "ReportList".equals(e.getValue())).findFirst().orElseThrow().getKey();
        view.clickHyperlink(grid, field, 0, row);
    }

    private void print(FormView view, String key) {
        if ("rows".equals(key) && view instanceof ListView) {
            printRows(view);
            return;
        }
        IDataModel model = view.getModel();
        Control control = view.getControl(key);
        String visible = view.isVisible(key) ? "" : " (hidden)";
        if (control instanceof IFrame) {
            System.out.println("  " + key + visible + ": " + ((IFrame) control).getSrc());
        } else if (control instanceof Label) {
            System.out.println("  " + key + visible + ": " + ((Label) control).getText());
        } else {
            Object value = model.getValue(key);
            // Multi-select base data is excluded so it prints on one line as a list through text,
            // while entry collections print one row per line.
            if (value instanceof DynamicObjectCollection && !(value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)) {
                System.out.println("  " + key + visible + ":");
                // Rows come in tree order from parent id 0 and are indented by their depth.
                for (DynamicObject row : treeOrder((DynamicObjectCollection) value, 0L)) {
                    System.out.println("    " + indent(row, (DynamicObjectCollection) value) + row(row));
                }
                if (control instanceof EntryGrid && !((EntryGrid) control).getColumnProperties().isEmpty()) {
                    System.out.println("  columns: " + ((EntryGrid) control).getColumnProperties());
                }
            } else {
                System.out.println("  " + key + visible + " = " + text(value));
            }
        }
    }

    /** The rows under parent id pid, each followed by its own children, as a tree grid shows them. */
    private static List<DynamicObject> treeOrder(DynamicObjectCollection rows, long pid) {
        // Example: rows id1/pid0, id2/pid1, id3/pid0 come out as 1, 2, 3. A row lacking a pid
        // property ends the walk, and the collection is returned in its own order. Rows whose pid
        // is neither 0 nor the id of a reachable row are never reached and are left out.
        List<DynamicObject> ordered = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (!row.containsProperty("pid")) {
                return rows;
            }
            if (row.getLong("pid") == pid) {
                ordered.add(row);
                ordered.addAll(treeOrder(rows, row.getLong("id")));
            }
        }
        return ordered;
    }

    private static String indent(DynamicObject row, DynamicObjectCollection rows) {
        StringBuilder sb = new StringBuilder();
        // Adds two spaces per ancestor, following pid upward until 0 or an id not in the
        // collection; a row two levels below the root gets four spaces.
        long pid = row.containsProperty("pid") ? row.getLong("pid") : 0;
        while (pid != 0) {
            sb.append("  ");
            long parent = pid;
            pid = rows.stream().filter(r -> r.getLong("id") == parent).findFirst().map(r -> r.getLong("pid")).orElse(0L);
        }
        return sb.toString();
    }

    private void printRows(FormView view) {
        if (!(view instanceof ListView)) {
            return;
        }
        for (DynamicObject row : ((ListView) view).getRows()) {
            System.out.println("    " + row(row));
        }
    }

    private static String row(DynamicObject row) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = row.get(e.getKey());
            String text = text(v);
            // Values printing as empty, 0, false or [] are left out, as are pid and seq, so each
            // row shows only fields that carry something.
            boolean empty = text.isEmpty() || "0".equals(text) || "false".equals(text) || "[]".equals(text);
            if (!empty && !"pid".equals(e.getKey()) && !"seq".equals(e.getKey()) && !(v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty())) {
                parts.add(e.getKey() + "=" + text);
            }
        }
        return String.join(", ", parts);
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            // Base data is shown by its first non-empty name, number or billno, in that order, and
            // by its primary key when none is set.
            for (String key : new String[]{"name", "number", "billno"}) {
                if (d.containsProperty(key) && d.get(key) != null && !"".equals(d.getString(key))) {
                    return d.getString(key);
                }
            }
            return String.valueOf(d.getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                // Multi-select base data rows show the referenced object through fbasedataid;
                // other rows are printed field by field.
                items.add(r.containsProperty("fbasedataid") ? text(r.get("fbasedataid")) : row(r));
            }
            return items.toString();
        }
        if (v instanceof BigDecimal) {
            // e.g. 12.500 prints as 12.5 and 1E+2 as 100.
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            String s = DateUtils.formatString((Date) v, "yyyy-MM-dd HH:mm:ss");
            // A date at midnight prints as yyyy-MM-dd only; any other time keeps hours, minutes
            // and seconds.
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return v.toString();
    }

    private void qing(FormView view, String className, List<String> params) {
        IQingDataProvider provider;
        try {
            // The class is loaded by name through its no-argument constructor and must also extend
            // AbstractFormPlugin, since the view is set through that cast.
            provider = (IQingDataProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ((AbstractFormPlugin) provider).setView(view);
        String pageId = view.getPageId();
        // With parameters, the first two tokens and the rest go to fireLinkageInfo and nothing
        // else is printed; fewer than two parameters make subList throw.
        if (!params.isEmpty()) {
            provider.fireLinkageInfo(params.subList(2, params.size()), pageId, params.get(0), params.get(1));
            return;
        }
        QingMeta meta = provider.getMeta(pageId);
        List<String> columns = new ArrayList<>();
        meta.getColumns().forEach(c -> columns.add(c.getKey()));
        System.out.println("  columns: " + columns);
        QingData data = provider.getData(pageId, 1, 10000);
        if (data == null) {
            System.out.println("  no data");
        } else {
            for (Object[] row : data.getRows()) {
                String[] cells = new String[row.length];
                // Each cell is placed at the position its column has in getDataindex, so the
                // printed order follows the row array, not the map's order.
                data.getDataindex().forEach((k, i) -> cells[i] = k + "=" + text(row[i]));
                System.out.println("    " + String.join(", ", cells));
            }
        }
        // Linkage targets for the key "qing" are printed after the data.
        provider.getLinkageInfo(pageId, "qing").forEach(l -> System.out.println("  linkage: " + l.getFormKey() + " by " + l.getFormPrimaryKey()));
    }
}
