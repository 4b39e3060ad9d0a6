/*
 * Holds string constants so other code can share one spelling for each key, grouped by blank lines
 * into related sets. The class has no state and no methods. Every member is a compile-time
 * constant, so javac copies its value into each class that uses it, and changing a value means
 * recompiling those callers too. Each value is its constant's name in lower case, except
 * OP_REFRESHCHART.
 */
package kd.tmc.mrm.common.property;

public class ScenarioSimulationProp {
    public static final String NUMBER = "number";
    public static final String ENABLE = "enable";
    public static final String COMMENT = "comment";

    public static final String SCENARIOTYPE = "scenariotype";
    public static final String YIELDCURVE = "yieldcurve";

    /**
     * RATECHANGEMODE1 and RATECHANGEMODE are distinct keys, not aliases, so swapping one for the
     * other reads or writes a different value.
     */
    public static final String RATECHANGEMODE1 = "ratechangemode1";
    public static final String RATECHANGEMODE = "ratechangemode";
    public static final String RATEUPORDOWN = "rateupordown";
    public static final String RATEBP = "ratebp";
    public static final String BYRATE = "byrate";

    public static final String YIELDCURVEUPORDOWN = "yieldcurveupordown";
    public static final String YIELDCURVEBP = "yieldcurvebp";
    public static final String YIELDCURVEBYRATE = "yieldcurvebyrate";

    /**
     * SEQ carries no suffix and is "seq" here and in both other classes in this package, while the
     * keys around it end in 1 like ENTRYENTITY1.
     */
    public static final String ENTRYENTITY1 = "entryentity1";
    public static final String SEQ = "seq";
    public static final String E_UPORDOWN1 = "e_upordown1";
    public static final String E_BP1 = "e_bp1";
    public static final String E_REFRATE1 = "e_refrate1";

    public static final String ENTRYENTITY2 = "entryentity2";
    public static final String E_YIELDCURVE2 = "e_yieldcurve2";
    public static final String E_UPORDOWN2 = "e_upordown2";
    public static final String E_BP2 = "e_bp2";
    public static final String E_REFRATE2 = "e_refrate2";
    /**
     * BYRATE2 sits with the suffix-2 keys, and its value "byrate2" differs from BYRATE's "byrate",
     * so the two never collide.
     */
    public static final String BYRATE2 = "byrate2";

    public static final String GAPUNIT = "gapunit";
    public static final String GAPUNIT1 = "gapunit1";

    public static final String RATESLOWLYUPORDOWN = "rateslowlyupordown";
    public static final String RATESLOWLYUPORDOWN1 = "rateslowlyupordown1";
    public static final String RATESLOWLYBP = "rateslowlybp";
    public static final String RATESLOWLYBP1 = "rateslowlybp1";

    /**
     * From here on, keys come in pairs that differ only by suffix, such as
     * ENTRYENTITY3/ENTRYENTITY5, E_REFRATE3/E_REFRATE5 and SECTIONDESC/SECTIONDESC6. Code working
     * on one set must take the matching suffix for every key, or it will mix the two sets.
     */
    public static final String ENTRYENTITY3 = "entryentity3";
    public static final String ENTRYENTITY5 = "entryentity5";
    public static final String E_YIELDCURVE3 = "e_yieldcurve3";

    public static final String ENTRYENTITY4 = "entryentity4";
    public static final String ENTRYENTITY6 = "entryentity6";
    /**
     * SECTIONDESC, LEFT, UNIT, ISCONTAINS, SECTIONCOUNT, GAP and GAPUNIT hold the same strings as
     * the constants of the same name in SectionCfgProp, so a key written through either class is
     * the same key.
     */
    public static final String SECTIONDESC = "sectiondesc";
    public static final String SECTIONDESC6 = "sectiondesc6";
    public static final String LEFT = "left";
    public static final String LEFT6 = "left6";
    public static final String UNIT = "unit";
    public static final String UNIT6 = "unit6";
    public static final String ISCONTAINS = "iscontains";
    public static final String ISCONTAINS6 = "iscontains6";
    public static final String E_UPORDOWN4 = "e_upordown4";
    public static final String E_UPORDOWN6 = "e_upordown6";
    public static final String E_BP4 = "e_bp4";
    public static final String E_BP6 = "e_bp6";
    public static final String E_REFRATE3 = "e_refrate3";
    public static final String E_REFRATE5 = "e_refrate5";
    public static final String E_ISSTANDARD3 = "e_isstandard3";
    public static final String E_ISSTANDARD5 = "e_isstandard5";
    public static final String SECTIONCOUNT = "sectioncount";
    public static final String SECTIONCOUNT1 = "sectioncount1";
    public static final String GAP = "gap";
    public static final String GAP1 = "gap1";

    public static final String ADDCARDPANEL = "addcardpanel";
    public static final String ADDCARDLABELAP1 = "addcardlabelap1";
    public static final String ADDCARDLABELAP2 = "addcardlabelap2";
    public static final String ADDCARDPANEL5 = "addcardpanel5";
    /**
     * The underscore before the last digit is part of the value: it is "addcardlabelap5_1", not
     * "addcardlabelap51".
     */
    public static final String ADDCARDLABELAP5_1 = "addcardlabelap5_1";
    public static final String ADDCARDLABELAP5_2 = "addcardlabelap5_2";

    /**
     * SECTION_FILL and SECTION_INSERT equal SectionCfgProp.BAR_SECTION_FILL and
     * BAR_SECTION_INSERT, so a comparison against either constant matches the same string.
     */
    public static final String SECTION_FILL = "section_fill";
    public static final String SECTION_FILL1 = "section_fill1";
    public static final String SECTION_INSERT = "section_insert";
    public static final String SECTION_INSERT1 = "section_insert1";
    public static final String CHARTAP = "chartap";
    /**
     * The value drops the OP_ prefix and is just "refreshchart".
     */
    public static final String OP_REFRESHCHART = "refreshchart";
    public static final String NAME = "name";
    public static final String RATECHANGEMODE_HIDE = "ratechangemode_hide";
}
