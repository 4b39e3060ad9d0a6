/*
 * Declares string key constants, grouped by the inline comments into structural keys, basic
 * fields, composed keys, and entries for capital flows, interest flows with an interest sub-entry,
 * and rate adjustments. PredictDataProp extends this class, so these constants are also reachable
 * through that name, except PREDICT and BASIS, which it redeclares. Values are compile-time
 * literals copied into each caller.
 */
package kd.tmc.mrm.common.property;

/**
 * 流水标识
 */
public class RateDraftDataProp {

	
	/**
	 * 结构化
	 */
	public static final String ID="id";
	public static final String BILLNO = "billno";
	public static final String BIZBILLNO = "bizbillno";
	public static final String BILLSTATUS = "billstatus";
	/**
	 * HEAD_BIZBILLSTATUS is the only HEAD_-prefixed constant here, and its value "bizbillstatus"
	 * carries no prefix.
	 */
	public static final String HEAD_BIZBILLSTATUS = "bizbillstatus";
	public static final String ORG = "org";
	public static final String BIZDATASOURCE = "bizdatasource";
	public static final String BILLTYPE = "billtype";
	/**
	 * BIZSTAUS is spelled exactly as its value "bizstaus", and code that matches the key as text
	 * must use that spelling.
	 */
	public static final String BIZSTAUS = "bizstaus";
	
	// 标准字段
	// 基础信息
	public static final String COUNTERPARTYTYPE = "counterpartytype";
	public static final String COUNTERPARTY = "counterparty";
	public static final String COUNTERPARTYTEXT = "counterpartytext";
	public static final String COUNTERPARTYID = "counterpartyid";
	public static final String CURRENCY = "currency";
	public static final String AMOUNT = "amount";
	public static final String STARTDATE = "startdate";
	public static final String INTERESTDATE = "interestdate";
	public static final String TERM = "term";
	public static final String ENDDATE = "enddate";
	public static final String RATETYPE = "ratetype";
	public static final String FIXRATE= "fixrate";
	public static final String REFERENCERATE = "referencerate";
	public static final String RATESIGN = "ratesign";
	public static final String BASEPOINT = "basepoint";
	public static final String BASIS = "basis";
	public static final String BANKACCOUNT = "bankaccount";
	public static final String RATEDRAFT = "ratedraft";
	/**
	 * RATEDRAFTID and RATEDRAFT are separate keys that differ only by the "id" suffix.
	 */
	public static final String RATEDRAFTID = "ratedraftid";
	public static final String SOURCEBILLID = "sourcebillid";
	// 拼接字段
	public static final String BUILDOBJ = "buildobj";
	public static final String ADDOBJ = "addobj";
	public static final String BARDETAIL = "bardetail";
	public static final String TBLREFRESH = "tblrefresh";
	
	// 资金流水
	public static final String ENTRY_CAPCASHFLOW = "capcashflowentry";
	/**
	 * Capital-flow entry fields start with "cap", as in "capdate". The entry key itself,
	 * "capcashflowentry", puts "entry" last.
	 */
	public static final String CAPENTRY_DATE = "capdate";
	public static final String CAPENTRY_AMOUNT = "capamount";
	public static final String CAPENTRY_MODIFYDATE = "capmodifydate";

	// 利息搬迁流水
	public static final String ENTRY_INCASHFLOW = "incashflowtentry";
	/**
	 * Interest-flow fields start with "in" in the same way, so INENTRY_DATE is "indate". The entry
	 * key ENTRY_INCASHFLOW is "incashflowtentry", and code must match that spelling exactly.
	 */
	public static final String INENTRY_DATE = "indate";
	public static final String INENTRY_AMOUNT = "inamount";
	public static final String INENTRY_MODIFYDATE = "inmodifydate";
	/**
	 * INENTRY_OP_CHECKINTEREST holds "checkinterest", without the "in" prefix that the other
	 * INENTRY_ values carry.
	 */
	public static final String INENTRY_OP_CHECKINTEREST = "checkinterest";

	// 利息计息流水
	public static final String ENTRY_INCASHFLOW_SUB = "incashflowtsubentry";
	/**
	 * The SUBENTRY_ values have no prefix, so they are plain words such as "intereststartdate" or
	 * "interestrate", unlike the cap and in fields.
	 */
	public static final String SUBENTRY_INTERESTSTARTDATE = "intereststartdate";
	public static final String SUBENTRY_INTERESTENDDATE = "interestenddate";
	public static final String SUBENTRY_INTERESTDATES = "interestdates";
	public static final String SUBENTRY_INTERESTBALANCE = "interestbalance";
	public static final String SUBENTRY_INTERESTRATE = "interestrate";
	public static final String SUBENTRY_INTERESTDAYS = "interestdays";
	public static final String SUBENTRY_INTERESTAMOUNT = "interestamount";
	public static final String SUBENTRY_INTERESTWAY = "interestway";
	public static final String SUBENTRY_FLOATINT = "floatint";
	public static final String SUBENTRY_FLOATRATE = "floatrate";
	public static final String SUBENTRY_LASTTOTALINT = "lasttotalint";
	public static final String SUBENTRY_CURTOTALINT = "curtotalint";
	// 付息规则项扩展
	public static final String SUBENTRY_CONFIRMRATEDATE = "confirmratedate";
	public static final String SUBENTRY_LOOKDAYS = "lookdays";
	// 计息规则项扩展
	public static final String SUBENTRY_TOTALINT = "totalint";

	// 利率变更流水
	public static final String ENTRY_RATEADJUST = "rateadjustentry";
	/**
	 * Rate-adjustment fields start with "ra", so RATEADJUSTENTRY_RATE is "rarate" and
	 * RATEADJUSTENTRY_CONFIRMDATE is "raconfirmdate".
	 */
	public static final String RATEADJUSTENTRY_CONFIRMDATE = "raconfirmdate";
	public static final String RATEADJUSTENTRY_RATE = "rarate";
	public static final String RATEADJUSTENTRY_MODIFYDATE = "ramodifydate";

	/** 选择预测 */
	public static final String PREDICT = "predict";

}
