/*
 * Supplies Qing analysis data for a sensitivity analysis and lets users drill into its detail
 * rows. getMeta declares nine columns. getData finds the parent page through a per-user AppCache
 * key and reads its filters. It then queries mrm_sens_analysis_detail, divides amounts by the
 * amount unit, and sums them per scenario, subject type, section and subject. It also builds a
 * "params" key that joins analysis id, scenario id, section and subject with "_,_,_".
 * getLinkageInfo names that key as the linked form's primary key, and fireLinkageInfo splits the
 * selected keys back apart to filter and open the detail list.
 */
package kd.tmc.mrm.report.sensitivityanalysis.qing;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.OrgHelper;

/**
 * <h3> 利息敏感性分析表 Serverplugin </h3>
 */
public class SensitivityQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(SensitivityQingAnalysisDataPlugin.class);

    /**
     * Column keys here must match the keys of the dataindex map in getData. "no" is an Int column
     * and the three amounts are Number columns.
     */
    @Override
    public QingMeta getMeta(String pageId) {

        QingMeta qingMeta = new QingMeta();

        // 关联实体
        EntryEntity entity = new EntryEntity();
        // The entity key is this form's entity name; createField uses the same name so every
        // column is attached to this entity.
        entity.setKey(getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);

        // 情景
        qingMeta.addColumn(createField("scenario", ResManager.loadKDString("情景", "SensitivityQingAnalysisDataPlugin_0", "tmc-mrm-report"), QingFieldType.String.toNumber(), false));
        // 科目类型
        qingMeta.addColumn(createField("subjecttype", ResManager.loadKDString("科目类型", "SensitivityQingAnalysisDataPlugin_1", "tmc-mrm-report"), QingFieldType.String.toNumber(), false));
        // 区间序号
        qingMeta.addColumn(createField("no", ResManager.loadKDString("区间序号", "SensitivityQingAnalysisDataPlugin_2", "tmc-mrm-report"), QingFieldType.Int.toNumber(), false));
        // 区间
        qingMeta.addColumn(createField("section", ResManager.loadKDString("区间", "SensitivityQingAnalysisDataPlugin_3", "tmc-mrm-report"), QingFieldType.String.toNumber(), false));
        // 风险分析科目
        qingMeta.addColumn(createField("subject", ResManager.loadKDString("风险分析科目", "SensitivityQingAnalysisDataPlugin_4", "tmc-mrm-report"), QingFieldType.String.toNumber(), false));
        // 变动前
        qingMeta.addColumn(createField("beforeamount", ResManager.loadKDString("变动前利息收支", "SensitivityQingAnalysisDataPlugin_5", "tmc-mrm-report"), QingFieldType.Number.toNumber(), false));
        // 变动后
        qingMeta.addColumn(createField("afteramount", ResManager.loadKDString("变动后利息收支", "SensitivityQingAnalysisDataPlugin_6", "tmc-mrm-report"), QingFieldType.Number.toNumber(), false));
        // 利息变动值
        qingMeta.addColumn(createField("changeamt", ResManager.loadKDString("利息变动值", "SensitivityQingAnalysisDataPlugin_8", "tmc-mrm-report"), QingFieldType.Number.toNumber(), false));
        // 联查参数
        qingMeta.addColumn(createField("params", ResManager.loadKDString("联查参数", "SensitivityQingAnalysisDataPlugin_7", "tmc-mrm-report"), QingFieldType.String.toNumber(), false));

        return qingMeta;
    }

    /**
     * <h2> 获取数据相关 </h2>
     * @param qingPageId 页面标识
     * @param start 开始行
     * @param limit 数据条数
     */
    @Override
    public QingData getData(String qingPageId, int start, int limit) {

        // 服务应用
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        // All rows are returned in one batch when start is 1, so any other start gets null and no
        // duplicate page.
        if(start != 1) {

            return null;
        }

        // The key is the current user id + "PageId" + "mrm_sensitivity". It resolves to the parent
        // page that holds the filters only if that page id has been put into the "mrm" cache under
        // this key.
        String pageId = AppCache.get("mrm").get(RequestContext.get().getCurrUserId() + "PageId" + "mrm_sensitivity", String.class);
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);

        // 金额单位
        BigDecimal amtUnit = EmptyUtil.isNoEmpty(parentView.getModel().getValue("amtunit")) ? new BigDecimal((String)parentView.getModel().getValue("amtunit")) : BigDecimal.ONE;

        DynamicObject orgView = (DynamicObject)parentView.getModel().getValue("orgview");
        DynamicObjectCollection orgCol = (DynamicObjectCollection)parentView.getModel().getValue("orgs");
        // orgIds may be null; in that case the query below gets no org condition.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, ((MulBasedataProp)((MulBasedataEdit)parentView.getControl("orgs")).getProperty()).getOrgFunc(), appId, "mrm_sensitivity");

        MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection)parentView.getModel().getValue("referencerate");
        Set<Long> referenceRateIdSet = referenceRateCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

        MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection)parentView.getModel().getValue("currency");
        Set<Long> currencyIdSet = currencyCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

        // A parent record without an id has no saved analysis to query, so no data is returned.
        if(EmptyUtil.isAnyoneEmpty(parentView.getModel().getValue("id"))) {

            return null;
        }

        QFilter qFilter = new QFilter("sensitivityanalysis", QCP.equals, parentView.getModel().getValue("id"));
        // This limits rows to section indexes below the parent's entry row count. With 4 entry
        // rows, only indexes 0 to 3 are kept.
        qFilter.and("sectionindex", QCP.less_than, parentView.getModel().getEntryEntity("entryentity").size());

        if(EmptyUtil.isNoEmpty(referenceRateIdSet)) {

            qFilter.and("entryentity.draftdata.referencerate", QCP.in, referenceRateIdSet);
        }
        if(EmptyUtil.isNoEmpty(currencyIdSet)) {

            qFilter.and("entryentity.entrycurrency", QCP.in, currencyIdSet);
        }
        if(orgIds != null) {

            qFilter.and("entryentity.draftdata.org", QCP.in, orgIds);
        }

        logger.info("referenceRateIdSet.size()={}", referenceRateIdSet.size());
        logger.info("currencyIdSet.size()={}", currencyIdSet.size());
        logger.info("orgIds.size()={}", orgIds != null ? orgIds.size() : null);
        logger.info("sectionIndex={}", parentView.getModel().getEntryEntity("entryentity").size());
        // Amounts come from entryentity, so one analysis row yields one dataset row per entry; the
        // groupBy below sums them back together.
        DataSet dataSet = QueryServiceHelper.queryDataSet("GapQingAnalysisDataPlugin", "mrm_sens_analysis_detail",
                String.join(",",
                        "sensitivityanalysis",
                        "subjecttype",
                        "sectionindex as no",
                        "section",
                        "subject",
                        "scenariosimulationf7.id as scenarioid",
                        "scenariosimulationf7.number as scenario",
                        "entryentity.beforeamount as beforeamount",
                        "entryentity.afteramount as afteramount",
                        "entryentity.changeamt as changeamt"
        ), qFilter.toArray(), null);

        // The emptiness check for the log is done on a copy, which is closed right away, so the
        // dataset that is read later is left as it was.
        DataSet emptyCheckDataSet = dataSet.copy();
        logger.info("dataSet.isEmpty()={}", emptyCheckDataSet.isEmpty());
        emptyCheckDataSet.close();

        // amtUnit is written into each expression as text, for example "changeamt/10000".
        dataSet = dataSet
                .updateField("beforeamount", "beforeamount/" + amtUnit)
                .updateField("afteramount", "afteramount/" + amtUnit)
                .updateField("changeamt", "changeamt/" + amtUnit);

        // 增加联动字段
        dataSet = dataSet.addField("Cast(sensitivityanalysis as String)", "idstr");
        dataSet = dataSet.addField("Cast(scenarioid as String)", "scenarioidstr");
        // Entry amounts are summed per group, and params is built from the group keys. For
        // example, analysis 101, scenario 7, section "A" and subject "S" give
        // "101_,_,_7_,_,_A_,_,_S", which fireLinkageInfo splits on the same separator.
        dataSet = dataSet.groupBy(new String[]{"idstr", "scenarioidstr", "scenario", "subjecttype", "no", "section", "subject"})
                .sum("beforeamount")
                .sum("afteramount")
                .sum("changeamt")
                .finish()
                .addField(String.format("concat(idstr, '%s' , scenarioidstr, '%s' , section, '%s' , subject)", "_,_,_", "_,_,_", "_,_,_"), "params");

        QingData qingData = new QingData();

        // This map gives each column's position in the row arrays. params is at 7 and changeamt at
        // 8, the reverse of their order in getMeta, and the Object[] built below follows this map.
        Map<String, Integer> dataIndex = new HashMap<>(5);
        dataIndex.put("scenario", 0);
        dataIndex.put("subjecttype", 1);
        dataIndex.put("no", 2);
        dataIndex.put("section", 3);
        dataIndex.put("subject", 4);
        dataIndex.put("beforeamount", 5);
        dataIndex.put("afteramount", 6);
        dataIndex.put("params", 7);
        dataIndex.put("changeamt", 8);
        qingData.setDataindex(dataIndex);

        List<Object[]> data = new LinkedList<>();
        while (dataSet.hasNext()) {

            Row row = dataSet.next();
            data.add(new Object[]{row.getString("scenario"),
                    row.getString("subjecttype"),
                    row.getInteger("no"),
                    row.getString("section"),
                    row.getString("subject"),
                    row.getBigDecimal("beforeamount"),
                    row.getBigDecimal("afteramount"),
                    row.getString("params"),
                    row.getBigDecimal("changeamt")});
        }
        dataSet.close();
        qingData.setRows(data);

        return qingData;
    }

    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {

        // One QingLinkageInfo is added per linked report; only the detail form is listed.
        List<QingLinkageInfo> result = new ArrayList<>(10);
        // 一个报表有多少个联动报表就有多少个qinglinkageinfo对象
        List<String> linkReport = Collections.singletonList("mrm_sens_analysis_detail");
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();
            Map<String, String> formKey = new LinkedHashMap<>(16);
            formKey.put("AppId", TmcAppEnum.TMC.getValue());
            formKey.put("FormId", reportId);
            formKey.put("CtrKey", ctrKey);
            formKey.put("PageId", pageId);
            info.setFormKey(JSONObject.toJSONString(formKey));
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            // 主键
            info.setFormPrimaryKey("params");
            result.add(info);
        }
        return result;
    }

    @Override
    public void fireLinkageInfo(List<String> queryParams, String pageId, String formId, String appId) {

        // The same org, rate and currency filters as in getData are read, here from the view
        // identified by the pageId argument.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);

        DynamicObject orgView = (DynamicObject)parentView.getModel().getValue("orgview");
        DynamicObjectCollection orgCol = (DynamicObjectCollection)parentView.getModel().getValue("orgs");
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, ((MulBasedataProp)((MulBasedataEdit)parentView.getControl("orgs")).getProperty()).getOrgFunc(), getView().getFormShowParameter().getServiceAppId(), "mrm_sensitivity");

        MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection)parentView.getModel().getValue("referencerate");
        Set<Long> referenceRateIdSet = referenceRateCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

        MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection)parentView.getModel().getValue("currency");
        Set<Long> currencyIdSet = currencyCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

        // The analysis and scenario ids are taken only from the first key, so every selected key
        // is filtered by that one pair.
        String sensitivityAnalysisId = queryParams.get(0).split("_,_,_")[0];
        String scenarioId = queryParams.get(0).split("_,_,_")[1];

        LinkedHashSet<String> sections = new LinkedHashSet<>();
        LinkedHashSet<String> subjects = new LinkedHashSet<>();
        // Sections and subjects are gathered from every key, without repeats and in order. For
        // example, keys ending "_A_,_,_S" and "_B_,_,_S" give sections {A, B} and subjects {S}.
        for (int i = 0; i < queryParams.size(); i++) {

            String[] paramParts = queryParams.get(i).split("_,_,_");
            sections.add(paramParts[2]);
            subjects.add(paramParts[3]);
        }

        QFilter qFilter = new QFilter("sensitivityanalysis", QCP.equals, Long.parseLong(sensitivityAnalysisId))
                .and("scenariosimulationf7", QCP.equals, Long.parseLong(scenarioId));
        qFilter.and("section", QCP.in, sections);

        // A subject condition is added only when exactly one distinct subject was selected. With
        // several, all subjects in the chosen sections are listed.
        if(subjects.size() == 1) {

            qFilter.and("subject", QCP.equals, subjects.iterator().next());
        }

        if(EmptyUtil.isNoEmpty(referenceRateIdSet)) {

            qFilter.and("entryentity.draftdata.referencerate", QCP.in, referenceRateIdSet);
        }
        if(EmptyUtil.isNoEmpty(currencyIdSet)) {

            qFilter.and("entryentity.entrycurrency", QCP.in, currencyIdSet);
        }
        if(orgIds != null) {

            qFilter.and("entryentity.draftdata.org", QCP.in, orgIds);
        }

        // getView is used here, not getViewNoPlugin, because this view shows the new list in a
        // main tab.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ListShowParameter param = ShowFormHelper.createShowListForm(formId, true, 0, false);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(qFilter);
        param.setListFilterParameter(filterParameter);

        view.showForm(param);
    }

    /**
     * 构建字段信息
     * @param key 编号
     * @param name 名称
     * @param fieldType 字段类型
     * @param hide 隐藏
     * @return 字段
     */
    private Field createField(String key, String name, int fieldType, boolean hide){

        // The field is tied to this model's entity name, the same key getMeta gives the
        // EntryEntity.
        Field field = new Field();
        field.setKey(key);
        field.setEntity(getModel().getDataEntityType().getName());
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        field.setHide(hide);
        return field;
    }
}
