/*
 * Gathers string constants for one set of keys, with four bracket symbols at the end, and has no
 * state or behaviour. Many values repeat those in ScenarioSimulationProp, for example
 * "sectiondesc", "left" and "section_fill", so both classes name the same keys.
 */
package kd.tmc.mrm.common.property;

public class SectionCfgProp {
    public static final String NUMBER = "number";
    public static final String COMMENT = "comment";
    public static final String SECTIONENTRY = "sectionentry";
    
    public static final String SEQ = "seq";
    public static final String SECTIONDESC = "sectiondesc";
    public static final String LEFT = "left";
    public static final String UNIT = "unit";
    public static final String ISCONTAINS = "iscontains";
    public static final String SECTIONCOUNT = "sectioncount";
    public static final String GAPUNIT = "gapunit";
    public static final String GAP = "gap";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    
    public static final String BAR_SECTION_FILL = "section_fill";
    public static final String BAR_SECTION_INSERT = "section_insert";
    public static final String BAR_SECTION_DELETE = "section_delete";

    /**
     * The OPEN pair uses ASCII parentheses, while the CLOSE pair uses the full-width brackets
     * U+3010 and U+3011, so text built from both mixes ASCII and non-ASCII characters.
     */
    public static final String SYMBOL_LEFT_OPEN = "(";
    public static final String SYMBOL_RIGHT_OPEN = ")";
    public static final String SYMBOL_LEFT_CLOSE = "【";
    public static final String SYMBOL_RIGHT_CLOSE = "】";
}
