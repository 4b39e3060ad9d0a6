/*
 * Holds string key constants, each equal to its own name in lower case, read by class name.
 * Because they are compile-time constants, callers embed the literal text, and a new value only
 * reaches classes compiled against it.
 */
package kd.tmc.mrm.common.property;

public class ExRateSensitivityAnalysisProp {
    public static final String BILLNO = "billno";
    public static final String BILLSTATUS = "billstatus";
    public static final String ORG = "org";
    public static final String NAME = "name";
    public static final String BASECURRENCY = "basecurrency";
    public static final String AMTUNIT = "amtunit";
    public static final String COMMENT = "comment";
    /**
     * USEEXSITGAP is spelled exactly as its value "useexsitgap", and any code matching the key as
     * text must use that same spelling.
     */
    public static final String USEEXSITGAP = "useexsitgap";
    public static final String EXRATEGAP = "exrategap";
    public static final String SUBJECTSYSTEM = "subjectsystem";
    public static final String SECTIONCFG = "sectioncfg";
    public static final String CURRENTANALYSISOBJ = "currentanalysisobj";
    public static final String FOREXQUOTE = "forexquote";
    public static final String DRAFT = "draft";
    public static final String SCENARIOSIMULATION = "scenariosimulation";
    public static final String ORGVIEW = "orgview";
    public static final String ORGS = "orgs";
    public static final String REPORT = "report";
    public static final String SEQ = "seq";
    public static final String BALANCE = "balance";
    /**
     * BALANCE1 to BALANCE5 and PL1 to PL5 share their numbers, so pair n is "balance" plus n and
     * "pl" plus n, for example "balance3" and "pl3". BALANCE with no number is a separate key,
     * "balance".
     */
    public static final String BALANCE1 = "balance1";
    public static final String PL1 = "pl1";
    public static final String REPORTCURRENCY = "reportcurrency";
    public static final String CURRENTEXRATE = "currentexrate";
    public static final String BALANCE2 = "balance2";
    public static final String PL2 = "pl2";
    public static final String BALANCE3 = "balance3";
    public static final String PL3 = "pl3";
    public static final String BALANCE4 = "balance4";
    public static final String PL4 = "pl4";
    public static final String BALANCE5 = "balance5";
    public static final String PL5 = "pl5";
    public static final String GAPDIRECT = "gapdirect";
    public static final String CHARTCURRENCYFILTER = "chartcurrencyfilter";
    /**
     * GAPDIRECTFILTER is a key distinct from GAPDIRECT; the two share only a prefix.
     */
    public static final String GAPDIRECTFILTER = "gapdirectfilter";
    public static final String RPTCURRENCYFILTER = "rptcurrencyfilter";
    public static final String TIPPANEL = "tippanel";
    public static final String REPORTTOOLBAR = "reporttoolbar";
    public static final String CHARTPANEL = "chartpanel";
    /**
     * CURRENTANALYSISOBJTIME, FOREXQUOTETIME and SCENARIOSIMULATIONTIME add "time" to the keys of
     * the constants above. GAPTIME is "gaptime", not EXRATEGAP's key plus "time".
     */
    public static final String GAPTIME = "gaptime";
    public static final String CURRENTANALYSISOBJTIME = "currentanalysisobjtime";
    public static final String FOREXQUOTETIME = "forexquotetime";
    public static final String SCENARIOSIMULATIONTIME = "scenariosimulationtime";
}
