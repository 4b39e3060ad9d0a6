/*
 * Declares string key constants, all but one equal to their own names in lower case, which callers
 * read by class name. Several share text with keys in ExRateGapAnalysisProp, such as
 * "subjectsystem" and "forexquote". The two classes are unrelated, though, so a change in one
 * never reaches the other. All values are compile-time literals embedded in the classes that use
 * them.
 */
package kd.tmc.mrm.common.property;

public class GapAnalysisProp {
    public static final String BILLNO = "billno";
    public static final String REPORTCURRENCY = "reportcurrency";
    public static final String ENTRYCURRENCY = "entrycurrency";
    public static final String AMTUNIT = "amtunit";
    public static final String COMMENT = "comment";
    public static final String FOREXQUOTE = "forexquote";
    public static final String FOREXQUOTETIME = "forexquotetime";
    public static final String SUBJECTSYSTEM = "subjectsystem";
    /**
     * SUBJECTSYSTEMJSON_TAG exists here without a SUBJECTSYSTEMJSON constant beside it, unlike in
     * ExRateGapAnalysisProp.
     */
    public static final String SUBJECTSYSTEMJSON_TAG = "subjectsystemjson_tag";
    public static final String SUBJECTSYSTEMTIME = "subjectsystemtime";
    public static final String SECTIONCFG = "sectioncfg";
    public static final String SECTIONCFGTIME = "sectioncfgtime";
    public static final String CURRENTANALYSISOBJ = "currentanalysisobj";
    public static final String CURRENTANALYSISOBJTIME = "currentanalysisobjtime";
    /**
     * DRAFTTIME is "drafttime", while ExRateGapAnalysisProp uses DRAFTMODIFYTIME with
     * "draftmodifytime", so the two classes use different draft time keys.
     */
    public static final String DRAFTTIME = "drafttime";
    public static final String ORGVIEW = "orgview";
    public static final String ORGS = "orgs";
    public static final String GAPANALYSISENTITY = "gapanalysisentity";
    public static final String SEQ = "seq";
    public static final String SUBJECTNAME = "subjectname";
    public static final String TOTALAMT = "totalamt";
    public static final String AMTCOLUMNTITLES = "amtcolumntitles";
    public static final String POSITIVEROWDATA = "positiverowdata";
    public static final String NEGATIVEROWDATA = "negativerowdata";
    public static final String DATETEXT = "datetext";
    public static final String CURRENCYTEXT = "currencytext";
    public static final String UNITTEXT = "unittext";
    public static final String FUTUREANALYSISOBJ = "futureanalysisobj";
    public static final String FUTUREANALYSISOBJTIME = "futureanalysisobjtime";
    public static final String CURRENCY = "currency";
    public static final String REFERENCERATE = "referencerate";
    public static final String CHARTCURRENCYTEXT = "chartcurrencytext";
    public static final String CHARTUNITTEXT = "chartunittext";
    public static final String CHARTDATETEXT = "chartdatetext";
    public static final String BAR_REPRICEGAP = "bar_repricegap";
    public static final String IFRAMEAP = "iframeap";
    public static final String ENTRYENTITY = "entryentity";
    /**
     * E_FUTUREANALYSISOBJTIME and E_FUTUREANALYSISOBJ put "e_" in front of the keys of
     * FUTUREANALYSISOBJTIME and FUTUREANALYSISOBJ, which keeps the two pairs distinct strings.
     */
    public static final String E_FUTUREANALYSISOBJTIME = "e_futureanalysisobjtime";
    public static final String E_FUTUREANALYSISOBJ = "e_futureanalysisobj";
    public static final String SUBJECTS = "subjects";
    public static final String COUNTERPARTYTYPE = "counterpartytype";
    public static final String COUNTERPARTYOTHER = "counterpartyother";
    public static final String COUNTERPARTYFINORGS = "counterpartyfinorgs";
    public static final String COUNTERPARTYBIZPARTNERS = "counterpartybizpartners";
    public static final String COUNTERPARTYORGS = "counterpartyorgs";
    /**
     * This value is the one exception to the lower-case-name pattern: it carries an "_ext" suffix
     * that the constant name lacks, so searching for "iscalcbalance" as a whole key will not match
     * it.
     */
    public static final String ISCALCBALANCE = "iscalcbalance_ext";
    public static final String NOREPORTDATAPANEL = "noreportdatapanel";
    public static final String NOCHARTDATAPANEL = "nochartdatapanel";
    public static final String BUTTONPANEL = "buttonpanel";
    public static final String DRAFT = "draft";
    /**
     * DRAFTDATEPROP holds "draftdateprop", a key separate from both DRAFT and DRAFTTIME.
     */
    public static final String DRAFTDATEPROP = "draftdateprop";
}
