/*
 * Groups string key constants, under its own section comments, into header keys, section-entry
 * keys with dotted paths, sub-simulation and simulation entry keys, and operation keys. It extends
 * TmcBillDataProp, so static members declared there can also be reached through this class name,
 * and a same-named constant here would hide the inherited one. Every value is a compile-time
 * constant, the concatenated paths included, so callers embed the literal text.
 */
package kd.tmc.mrm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * 情景模拟BOS端字段标识
 */
public class ExScenarioSimulationProp extends TmcBillDataProp {

	/**
	 * 主表字段
	 */
	public static final String HEAD_NUMBER = "number";
	public static final String HEAD_STATUS = "status";
	public static final String HEAD_ENABLE = "enable";
	public static final String HEAD_SCENARIOMETHOD = "scenariomethod";
	public static final String HEAD_RANKCOUNT = "rankcount";
	public static final String HEAD_COMMENT = "comment";
	public static final String HEAD_SECTIONTYPE = "sectiontype";
	public static final String HEAD_SECTIONVALUE = "sectionvalue";
	public static final String HEAD_SIMULATEFORM = "simulateform";
	public static final String HEAD_SIMULATENUM = "simulatenum";

	/**
	 * 行情景模拟设置分录
	 */
	public static final String SECTIONENTRY = "sectionentry";
	public static final String SECTIONDESC = "sectiondesc";
	/**
	 * Joining two constants with "." still gives a compile-time constant, here
	 * "sectionentry.sectiondesc". The same pattern yields "sectionentry.left", "sectionentry.unit"
	 * and "sectionentry.iscontains", so changing SECTIONENTRY changes all four paths.
	 */
	public static final String SECTIONENTRY_SECTIONDESC = SECTIONENTRY + "." + SECTIONDESC;
	public static final String LEFT = "left";
	public static final String SECTIONENTRY_LEFT = SECTIONENTRY + "." + LEFT;
	public static final String UNIT = "unit";
	public static final String SECTIONENTRY_UNIT = SECTIONENTRY + "." + UNIT;
	public static final String ISCONTAINS = "iscontains";
	public static final String SECTIONENTRY_ISCONTAINS = SECTIONENTRY + "." + ISCONTAINS;

	/**
	 * 子汇率情景模拟
	 */
	public static final String SUBENTRY_SIMULATE = "simulatesubentry";
	/**
	 * The simulation keys get no dotted entry-qualified forms. SUBENTRY_SIMULATECURRENCY is
	 * "subsimulatecurrency", the "sub"-prefixed counterpart of ENTRY_SIMULATECURRENCY's
	 * "simulatecurrency".
	 */
	public static final String SUBENTRY_SIMULATECURRENCY = "subsimulatecurrency";
	public static final String SUBSIMULATEEXRATE = "subsimulateexrate";
	public static final String SUBENTRY_SUBKEYFIELD = "subkeyfield";

	/**
	 * 汇率情景模拟
	 */
	public static final String ENTRY_SIMULATE = "simulateentry";
	public static final String ENTRY_SIMULATECURRENCY = "simulatecurrency";
	public static final String SIMULATEEXRATE = "simulateexrate";

	/**
	 * 操作标识
	 */
	public static final String OP_SAVE = "save";
	public static final String OP_SUBMIT = "submit";
	public static final String OP_UNSUBMIT = "unsubmit";
	public static final String OP_AUDIT = "audit";
	public static final String OP_UNAUDIT = "unaudit";
	public static final String OP_DELETE = "delete";
	public static final String OP_NAMEHISTORYVIEW = "namehistoryview";
	public static final String OP_NAMEHISTORY = "namehistory";
	public static final String OP_SIMULATETEST = "simulatetest";
	
	/**
	 * The add and delete operation keys come in sub and plain pairs, such as
	 * "addsubsimulateexrate" beside "addsimulateexrate". Each is its own literal.
	 */
	public static final String OP_SECTION_FILL = "section_fill";
	public static final String OP_BUILDSUBSIMULATE = "buildsubsimulate";
	public static final String OP_ADDSUBSIMULATEEXRATE = "addsubsimulateexrate";
	public static final String OP_ADDSUBSIMULATECURRENCY = "addsubsimulatecurrency";
	public static final String OP_DELSUBSIMULATEEXRATE = "delsubsimulateexrate";
	public static final String OP_DELSUBSIMULATECURRENCY = "delsubsimulatecurrency";
	public static final String OP_BUILDSIMULATE = "buildsimulate";
	public static final String OP_ADDSIMULATEEXRATE = "addsimulateexrate";
	public static final String OP_ADDSIMULATECURRENCY = "addsimulatecurrency";
	public static final String OP_DELSIMULATEEXRATE = "delsimulateexrate";
	public static final String OP_DELSIMULATECURRENCY = "delsimulatecurrency";
}
