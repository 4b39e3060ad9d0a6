// Stand-in for the host platform's form metadata cache: list toolbars and list form configuration from metadata/<id>.json.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.FormMeta;

public class FormMetadataCache {
    /** {"items": [{"id": itemKey}, ...]} from the "listToolbar" keys of the metadata. */
    public static Map<String, Object> getListToolBar(String formId) {
        List<Map<String, Object>> items = new ArrayList<>();
        FormMeta meta = FormMeta.get(formId);
        for (String key : meta == null ? new ArrayList<String>() : meta.getList("listToolbar")) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", key);
            items.add(item);
        }
        Map<String, Object> toolbar = new HashMap<>();
        toolbar.put("items", items);
        return toolbar;
    }

    public static FormConfig getListFormConfig(String formId) {
        FormMeta meta = FormMeta.get(formId);
        String listFormId = meta == null ? null : meta.getString("listFormId");
        return new FormConfig(meta == null ? null : meta.getAppId(), listFormId == null ? "bos_list" : listFormId);
    }
}
