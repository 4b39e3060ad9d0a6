/*
 * Adds string key constants to those of RateDraftDataProp, whose constants stay reachable through
 * this subclass name. Each value here is its name in lower case.
 */
package kd.tmc.mrm.common.property;

public class PredictDataProp extends RateDraftDataProp{

    /**
     * PREDICT redeclares a constant that RateDraftDataProp also declares with the same value,
     * "predict". This field hides the inherited one, so PredictDataProp.PREDICT resolves here and
     * RateDraftDataProp.PREDICT resolves in the superclass.
     */
    public static final String PREDICT = "predict";
    public static final String PUBLISHPRICE = "publishprice";
    public static final String TICKETAMT = "ticketamt";
    public static final String RATEADJUSTDATE = "rateadjustdate";
    public static final String RATEADJUSTCYCLETYPE = "rateadjustcycletype";
    public static final String RATEADJUSTCYCLE = "rateadjustcycle";
    /**
     * BASIS likewise hides RateDraftDataProp.BASIS, both "basis". If only one of them is changed,
     * the two class names would give different keys.
     */
    public static final String BASIS = "basis";
    public static final String REPAYMENTWAY = "repaymentway";
    public static final String SETTLEINTMODE = "settleintmode";
    public static final String STAGEPLAN = "stageplan";
    public static final String INTERESTSETTLEDPLAN = "interestsettledplan";
    public static final String ISCALLCOMPINT ="iscallcompint" ;
    public static final String ISSOFRRATE ="issofrrate" ;

    public static final String CALCINTWAY ="calcintway" ;
    public static final String LOOKBACKTYPE = "lookbacktype";
    public static final String POSTPOSITIONTYPE = "postpositiontype";
    public static final String INTCALMETHOD = "intcalmethod";
    public static final String RATERESETDAYS = "rateresetdays";
    public static final String PLANREVENUE = "planrevenue";

    //其他设置
    public static final String WORKCALENDAR = "workcalendar";
    public static final String LOANEXPIREADJUSTRULE = "loanexpireadjustrule";
    public static final String PAYINTADJUSTRULE = "payintadjustrule";
    public static final String RATERESETADJUSTRULE = "rateresetadjustrule";

    public static final String OP_SAVE = "save";
    public static final String OP_CALCASHFLOW = "calcashflow";

    /**
     * The TAB_ constants put "tab" at the end of their values, so TAB_CAPCASHFLOW is
     * "capcashflowtab".
     */
    public static final String TAB_CAPCASHFLOW = "capcashflowtab";
    public static final String TAB_INCASHFLOW = "incashflowtab";
    public static final String TAB_RATEADJUST = "rateadjusttab";

    public static final String ADVCONTOOLBARAP = "advcontoolbarap";
}
