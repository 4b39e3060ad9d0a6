/*
 * Creates draft records for interest-rate and exchange-rate analysis and fills them with draft
 * data converted from business bills. A sample run takes a draft configuration, creates an unsaved
 * draft through newDraft, and calls fetch once per configuration row. fetch loads the source bills
 * through the row's conversion rule, appends one data record per bill to a shared list, and adds
 * an entry row to the draft naming the data source and its bill count. The draft and then its data
 * are saved only after every row has fetched without error, so a failing row persists nothing.
 */
package kd.tmc.mrm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mrm.common.enums.DraftStatusEnum;

/**
 * 底稿取数相关公共方法
 */
public class RateDraftHelper {

    /**
     * 数据源的源单单据类型编码(number)与业务模型单据编码(baseDataNumber)
     */
    public static Map<String, String> getSourceBillNumber(DynamicObject dataSource) {
        // Capacity 2 fits the two keys. Both values are read through the data source's sourcebill
        // and botpbill references.
        Map<String, String> map = new HashMap<>(2);
        map.put("number", dataSource.getString("sourcebill.number"));
        map.put("baseDataNumber", dataSource.getString("botpbill.number"));
        return map;
    }

    /**
     * 按利率底稿配置(可未保存)生成样例底稿及底稿数据，返回底稿id(rateDraftId)或错误信息(error)
     */
    public static Map<String, Object> genRateDraftDataExample(DynamicObject draftCfg) {
        return genDraftDataExample(draftCfg, "mrm_rate_draft", "ratedraft");
    }

    /**
     * 按汇率底稿配置(可未保存)生成样例底稿及底稿数据，返回底稿id(rateDraftId)或错误信息(error)
     */
    public static Map<String, Object> genExRateDraftDataExample(DynamicObject draftCfg) {
        return genDraftDataExample(draftCfg, "mrm_exrate_draft", "exratedraft");
    }

    /**
     * Shared by both public sample builders: draftEntity picks the draft entity, and draftField
     * names the field on each data row that points back to the draft. The returned map holds
     * either error or rateDraftId, never both.
     */
    private static Map<String, Object> genDraftDataExample(DynamicObject draftCfg, String draftEntity, String draftField) {
        Map<String, Object> result = new HashMap<>(1);
        DynamicObjectCollection rows = draftCfg.getDynamicObjectCollection("entryentity");
        // An empty configuration is rejected before any draft is created.
        if (rows.isEmpty()) {
            result.put("error", ResManager.loadKDString("请先设置维度配置信息。", "RateDraftHelper_0", "tmc-mrm-common"));
            return result;
        }
        // 样例底稿不设取数日期，不影响当天的正式取数
        DynamicObject draft = newDraft(draftEntity, null);
        // Set before fetching, because the sample is filled in this one call and saved whole.
        draft.set("draftstatus", DraftStatusEnum.FINISH.getValue());
        List<DynamicObject> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            // The first failing row stops the loop. Data already appended for earlier rows is
            // dropped along with the unsaved draft.
            String error = fetch(draft, row.getDynamicObject("sourcebill"), row.getString("ruleid"), draftField, data);
            if (error != null) {
                result.put("error", error);
                return result;
            }
        }
        // The draft is saved first, then every data row that references it through draftField.
        SaveServiceHelper.save(new DynamicObject[]{draft});
        SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
        // The id was assigned in newDraft, so it is read from the draft rather than from the save
        // result.
        result.put("rateDraftId", draft.getLong("id"));
        return result;
    }

    /**
     * 新建底稿(未保存)：编号、取数日期与取数时间
     */
    public static DynamicObject newDraft(String draftEntity, Date draftCreateDate) {
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject(draftEntity);
        Date now = new Date();
        // The id is set before any save, so data rows can hold the draft from the start and the id
        // can be returned.
        draft.set("id", DBServiceHelper.genGlobalLongId());
        // The bill number is "DG" followed by a 17-digit timestamp, down to the millisecond.
        draft.set("billno", "DG" + DateUtils.formatString(now, "yyyyMMddHHmmssSSS"));
        // Null for sample drafts. draftcreatetime still records the actual moment the draft was
        // made.
        draft.set("draftcreatedate", draftCreateDate);
        draft.set("draftcreatetime", now);
        return draft;
    }

    /**
     * 按转换规则把数据源的业务单据转换为底稿数据(追加到 data，未保存)，并在底稿分录记下数据源及取数条数。
     * 规则的字段映射为 {目标字段: 源单字段路径}，目标字段"分录.字段"写入分录首行。
     *
     * @return 错误信息，成功时为 null
     */
    public static String fetch(DynamicObject draft, DynamicObject dataSource, String ruleId, String draftField, List<DynamicObject> data) {
        // A blank ruleId skips the lookup and is reported with the same message as a missing or
        // disabled rule.
        ConvertRuleElement rule = StringUtils.isBlank(ruleId) ? null : ConvertMetaServiceHelper.loadRule(ruleId);
        if (rule == null || !rule.isEnabled()) {
            return ResManager.loadKDString("数据源“%s”的匹配规则不存在或已禁用。", "RateDraftHelper_1", "tmc-mrm-common", dataSource.getString("name"));
        }
        // Only the source field paths the rule maps are selected, joined by commas. The third
        // argument passes no filter.
        DynamicObject[] bills = BusinessDataServiceHelper.load(rule.getSourceEntityNumber(), String.join(",", rule.getFieldMap().values()), null);
        // A valid rule with no source bills still counts as an error and ends the whole sample
        // run.
        if (bills.length == 0) {
            return ResManager.loadKDString("数据源“%s”没有可取数的业务单据。", "RateDraftHelper_2", "tmc-mrm-common", dataSource.getString("name"));
        }
        for (int i = 0; i < bills.length; i++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(rule.getTargetEntityNumber());
            for (Map.Entry<String, String> field : rule.getFieldMap().entrySet()) {
                // A target key such as "a.b.c" splits on dots: the first part names an entry
                // collection and the last part names the field, so collection a and field c. Any
                // middle part is not used.
                String[] target = field.getKey().split("\\.");
                DynamicObject owner = row;
                if (target.length > 1) {
                    DynamicObjectCollection entry = row.getDynamicObjectCollection(target[0]);
                    // All entry-level mappings share one entry row: the first one creates it and
                    // later ones reuse row 0.
                    owner = entry.isEmpty() ? entry.addNew() : entry.get(0);
                }
                owner.set(target[target.length - 1], bills[i].get(field.getValue()));
            }
            // Chains the draft number, the data source number and a 1-based sequence. The third
            // bill of source SRC becomes the draft number followed by "-SRC-3".
            row.set("billno", draft.getString("billno") + "-" + dataSource.getString("number") + "-" + (i + 1));
            row.set(draftField, draft);
            // Records where the row came from: the source bill type, the source bill's primary
            // key, and "convert" as the data source marker.
            row.set("billtype", dataSource.get("sourcebill"));
            row.set("sourcebillid", bills[i].getPkValue());
            row.set("bizdatasource", "convert");
            data.add(row);
        }
        // Added only after every bill has converted. count equals the number of rows this call
        // appended to data.
        DynamicObject entry = draft.getDynamicObjectCollection("entryentity").addNew();
        entry.set("datasource", dataSource);
        entry.set("count", bills.length);
        return null;
    }
}
