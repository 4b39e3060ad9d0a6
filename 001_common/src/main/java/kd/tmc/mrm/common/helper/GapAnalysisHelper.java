/*
 * Detects which referenced settings of a gap analysis record were modified after the record saved
 * its own copy of their modification times, and returns the display names of those properties for
 * the user. Each check compares the referenced object's modifytime with the time saved on the
 * record, both cut to whole seconds, and runs only when both values are present. The general
 * variant also checks the draft and each future analysis object. The exchange-rate variant reads
 * the draft time straight from the database instead. An empty list means nothing was found
 * changed; names appear in the order the checks run.
 */
package kd.tmc.mrm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GapAnalysisHelper {
    /**
     * Runs five checks in order: forex quote, subject system, section config, current analysis
     * object (or its draft) and future analysis objects; each adds at most one name.
     */
    public static List<String> getChangedProps(DynamicObject gapAnalysis){
        List<String> list = new ArrayList<>();
        //外汇报价
        if(!(EmptyUtil.isAnyoneEmpty(gapAnalysis.get("forexquote"), gapAnalysis.get("forexquotetime")))){
            DynamicObject dbData = gapAnalysis.getDynamicObject("forexquote");
            Date dbQuotetime = dbData.getDate("modifytime");
            Date newQuotetime = gapAnalysis.getDate("forexquotetime");
            // Dividing milliseconds by 1000 ignores sub-second parts, so 10:00:00.200 and
            // 10:00:00.900 count as equal while 10:00:00.900 and 10:00:01.100 do not.
            if(dbQuotetime.getTime() / 1000 != newQuotetime.getTime() / 1000){
                String name = gapAnalysis.getDataEntityType().getProperties().get("forexquote").getDisplayName().getLocaleValue();
                list.add(name);
            }
        }
        //科目体系
        if(!(EmptyUtil.isAnyoneEmpty(gapAnalysis.get("subjectsystem"), gapAnalysis.get("subjectsystemtime")))){
            DynamicObject dbSS = gapAnalysis.getDynamicObject("subjectsystem");
            Date dbSubjecttime = dbSS.getDate("modifytime");
            Date newSubjecttime = gapAnalysis.getDate("subjectsystemtime");
            if(dbSubjecttime.getTime() / 1000 != newSubjecttime.getTime() / 1000){
                String name = gapAnalysis.getDataEntityType().getProperties().get("subjectsystem").getDisplayName().getLocaleValue();
                list.add(name);
            }
        }
        //分段配置
        if(!(EmptyUtil.isAnyoneEmpty(gapAnalysis.get("sectioncfg"), gapAnalysis.get("sectioncfgtime")))){
            DynamicObject dbSC = gapAnalysis.getDynamicObject("sectioncfg");
            Date dbSectioncfgtime = dbSC.getDate("modifytime");
            Date newSectioncfgtime = gapAnalysis.getDate("sectioncfgtime");
            if(dbSectioncfgtime.getTime() / 1000 != newSectioncfgtime.getTime() / 1000){
                String name = gapAnalysis.getDataEntityType().getProperties().get("sectioncfg").getDisplayName().getLocaleValue();
                list.add(name);
            }
        }
        //分析对象(数据中心-分析对象)
        if(!(EmptyUtil.isAnyoneEmpty(gapAnalysis.get("currentanalysisobj"), gapAnalysis.get("currentanalysisobjtime")))
                && gapAnalysis.getDynamicObject("currentanalysisobj").getDate("modifytime").getTime() / 1000
                != gapAnalysis.getDate("currentanalysisobjtime").getTime() / 1000){
            // Reached only when the current analysis object and its saved time are both set and
            // their seconds differ.
            String name = gapAnalysis.getDataEntityType().getProperties().get("currentanalysisobj").getDisplayName().getLocaleValue();
            list.add(name);
        }else{
            // The draft is checked only when the current object did not already report a change,
            // whether it was unchanged or one of its two values was empty, so the shared label is
            // never added twice.
            if(!(EmptyUtil.isAnyoneEmpty(gapAnalysis.get("draft"), gapAnalysis.get("drafttime")))){
                DynamicObject dbDraft = gapAnalysis.getDynamicObject("draft");
                Date dbDraftModifytime = dbDraft.getDate("modifytime");
                Date newDraftModifytime = gapAnalysis.getDate("drafttime");
                if(dbDraftModifytime.getTime() / 1000 != newDraftModifytime.getTime() / 1000){
                    // A changed draft is reported under the current analysis object's label, not a
                    // draft label of its own.
                    String name = gapAnalysis.getDataEntityType().getProperties().get("currentanalysisobj").getDisplayName().getLocaleValue();
                    list.add(name);
                }
            }
        }
        //分析对象(数据录入-预计到期金额)
        if(!(EmptyUtil.isAnyoneEmpty(gapAnalysis.get("futureanalysisobj"), gapAnalysis.get("entryentity")))){
            DynamicObjectCollection futureanalysisobjfuturecollection = gapAnalysis.getDynamicObjectCollection("futureanalysisobj");
            // Each object is compared with the entryentity row saved for it; an object without a
            // saved row counts as changed.
            for (int index = 0; index < futureanalysisobjfuturecollection.size(); index++) {
                DynamicObject futureanalysisobjfuture = futureanalysisobjfuturecollection.get(index);
                Date futureanalysisobjfuturetime = futureanalysisobjfuture.getDynamicObject("fbasedataid").getDate("modifytime");
                // The saved rows are looked up again for each future object; a loop that edits
                // entryentity would be seen by later iterations.
                DynamicObjectCollection entryentitycollection = gapAnalysis.getDynamicObjectCollection("entryentity");
                // Rows are matched by id, taking the first row whose e_futureanalysisobj id equals
                // this object's id.
                DynamicObject entryentity = entryentitycollection.stream().filter(e -> futureanalysisobjfuture.get("fbasedataid.id").equals(e.get("e_futureanalysisobj.id"))).findFirst().orElse(null);
                Date entryfuturetime = entryentity == null ? null : entryentity.getDate("e_futureanalysisobjtime");
                if(entryfuturetime == null || futureanalysisobjfuturetime.getTime() / 1000 != entryfuturetime.getTime() / 1000){
                    String name = gapAnalysis.getDataEntityType().getProperties().get("futureanalysisobj").getDisplayName().getLocaleValue();
                    list.add(name);
                    // One changed object is enough, so the loop stops and the label is added only
                    // once however many objects changed.
                    break;
                }
            }
        }
        // Each name is added only when its check finds a difference, so the list is empty for a
        // record with no changes or with every time unset.
        return list;
    }

    /**
     * Repeats the first four checks of getChangedProps on an exchange-rate gap record but has no
     * future-object check, and takes the draft time from the database instead of from the record.
     */
    public static List<String> getExRateGapChangedProps(DynamicObject exRateGapAnalysis){
        List<String> list = new ArrayList<>();
        //外汇报价
        if(!(EmptyUtil.isAnyoneEmpty(exRateGapAnalysis.get("forexquote"), exRateGapAnalysis.get("forexquotetime")))){
            DynamicObject dbData = exRateGapAnalysis.getDynamicObject("forexquote");
            Date dbQuotetime = dbData.getDate("modifytime");
            Date newQuotetime = exRateGapAnalysis.getDate("forexquotetime");
            if(dbQuotetime.getTime() / 1000 != newQuotetime.getTime() / 1000){
                String name = exRateGapAnalysis.getDataEntityType().getProperties().get("forexquote").getDisplayName().getLocaleValue();
                list.add(name);
            }
        }
        //科目体系
        if(!(EmptyUtil.isAnyoneEmpty(exRateGapAnalysis.get("subjectsystem"), exRateGapAnalysis.get("subjectsystemtime")))){
            DynamicObject dbSS = exRateGapAnalysis.getDynamicObject("subjectsystem");
            Date dbSubjecttime = dbSS.getDate("modifytime");
            Date newSubjecttime = exRateGapAnalysis.getDate("subjectsystemtime");
            if(dbSubjecttime.getTime() / 1000 != newSubjecttime.getTime() / 1000){
                String name = exRateGapAnalysis.getDataEntityType().getProperties().get("subjectsystem").getDisplayName().getLocaleValue();
                list.add(name);
            }
        }
        //分段配置
        if(!(EmptyUtil.isAnyoneEmpty(exRateGapAnalysis.get("sectioncfg"), exRateGapAnalysis.get("sectioncfgtime")))){
            DynamicObject dbSC = exRateGapAnalysis.getDynamicObject("sectioncfg");
            Date dbSectioncfgtime = dbSC.getDate("modifytime");
            Date newSectioncfgtime = exRateGapAnalysis.getDate("sectioncfgtime");
            if(dbSectioncfgtime.getTime() / 1000 != newSectioncfgtime.getTime() / 1000){
                String name = exRateGapAnalysis.getDataEntityType().getProperties().get("sectioncfg").getDisplayName().getLocaleValue();
                list.add(name);
            }
        }
        //分析对象(数据中心-分析对象)
        if(!(EmptyUtil.isAnyoneEmpty(exRateGapAnalysis.get("currentanalysisobj"), exRateGapAnalysis.get("currentanalysisobjtime")))
                && exRateGapAnalysis.getDynamicObject("currentanalysisobj").getDate("modifytime").getTime() / 1000
                != exRateGapAnalysis.getDate("currentanalysisobjtime").getTime() / 1000){
            String name = exRateGapAnalysis.getDataEntityType().getProperties().get("currentanalysisobj").getDisplayName().getLocaleValue();
            list.add(name);
        }else{
            // Entered when the current object is unset, lacks a saved time, or matches it; then
            // the draft behind the current object is checked instead.
            DynamicObject currentAnalysisObj = exRateGapAnalysis.getDynamicObject("currentanalysisobj");
            if (currentAnalysisObj != null) {
                DynamicObject draft = currentAnalysisObj.getDynamicObject("draft");
                // Reads modifytime for the draft from mrm_exrate_draft by its primary key, so a
                // newer save in the database is seen even when the loaded object holds an older
                // value.
                DynamicObject draftDB = QueryServiceHelper.queryOne("mrm_exrate_draft", "modifytime", new QFilter("id", "=", draft.getPkValue()).toArray());
                Date modifytimeDB = draftDB.getDate("modifytime");
                Object modifytimenew = exRateGapAnalysis.get("draftmodifytime");
                // With no draftmodifytime saved on the record the draft comparison is skipped and
                // nothing is reported for it.
                if (EmptyUtil.isNoEmpty(modifytimenew)){
                    Date modifytime = exRateGapAnalysis.getDate("draftmodifytime");
                    if(modifytimeDB.getTime() / 1000 != modifytime.getTime() / 1000){
                        // As in getChangedProps, a changed draft appears under the current
                        // analysis object's label.
                        String name = exRateGapAnalysis.getDataEntityType().getProperties().get("currentanalysisobj").getDisplayName().getLocaleValue();
                        list.add(name);
                    }
                }
            }
        }
        // Returns names for only the four checks above; an empty list means none of them found a
        // difference.
        return list;
    }
}
