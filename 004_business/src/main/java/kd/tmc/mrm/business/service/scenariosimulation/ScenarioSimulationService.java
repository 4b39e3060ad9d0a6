/*
 * Supplies the rate changes and base rates of one scenario at a time. The constructor and
 * changeScenario load the scenario and pick the field-key set for its type. In section mode they
 * also build an in-memory section configuration from the scenario's section rows, starting at the
 * draft date. getRateChange and getBaseRate read from this state. Curves loaded by getBaseRate
 * stay cached across scenario changes.
 */
package kd.tmc.mrm.business.service.scenariosimulation;

import static kd.tmc.mrm.common.property.ScenarioSimulationProp.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.YieldCurveHelper;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * 情景模拟服务：读取情景（mrm_scenario_simulation），给出现金流在某日的利率变动（百分点）和收益率曲线上的基准利率（%）。
 * 利息变动类情景取 ratechangemode1 一组字段，收益率曲线类情景取 ratechangemode 一组字段。
 * 变动方式为平移时整体（或按基准利率逐行）上移/下移基点；按区间时，区间由情景的左端点、单位、包含右端点从底稿日起按期限区间配置的规则划分，取日期所在区间的基点。
 */
public class ScenarioSimulationService {

    // 按区间变动；其他值为平移
    private static final String MODE_SECTION = "section";

    // 变动方式、整体方向、整体基点、按基准利率、基准利率分录、基准利率、方向、基点、区间分录、左端点、单位、包含右端点、区间方向、区间基点
    private static final String[] RATE_KEYS = {RATECHANGEMODE1, RATEUPORDOWN, RATEBP, BYRATE, ENTRYENTITY1, E_REFRATE1, E_UPORDOWN1, E_BP1,
            ENTRYENTITY6, LEFT6, UNIT6, ISCONTAINS6, E_UPORDOWN6, E_BP6};
    /**
     * Both key arrays list the same roles in the same order, so fields are read by index. 0 is the
     * mode; 1–3 are the overall direction, basis points and by-rate flag; 4–7 are the by-rate
     * entry and its columns; 8–13 are the section entry and its columns.
     */
    private static final String[] CURVE_KEYS = {RATECHANGEMODE, YIELDCURVEUPORDOWN, YIELDCURVEBP, YIELDCURVEBYRATE, ENTRYENTITY2, E_REFRATE2, E_UPORDOWN2, E_BP2,
            ENTRYENTITY4, LEFT, UNIT, ISCONTAINS, E_UPORDOWN4, E_BP4};

    private final Date draftDate;
    // 已读取的收益率曲线，切换情景时保留
    private final Map<Object, DynamicObject> curves = new HashMap<>();
    private DynamicObject scenario;
    private String[] keys;
    private SectionCfgModel sectionCfgModel;

    public ScenarioSimulationService(Date draftDate, long scenarioId) {
        this.draftDate = draftDate;
        changeScenario(scenarioId);
    }

    public void changeScenario(long scenarioId) {
        scenario = BusinessDataServiceHelper.loadSingle(scenarioId, "mrm_scenario_simulation");
        keys = ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenario.getString(SCENARIOTYPE)) ? RATE_KEYS : CURVE_KEYS;
        // Cleared so that a non-section scenario does not keep the previous scenario's sections.
        sectionCfgModel = null;
        if (MODE_SECTION.equals(scenario.getString(keys[0]))) {
            DynamicObject sectionCfg = BusinessDataServiceHelper.newDynamicObject("mrm_section_cfg");
            // Sections are added in scenario row order, so a section index from the model is also
            // the index of the scenario row holding its direction and basis points.
            for (DynamicObject row : scenario.getDynamicObjectCollection(keys[8])) {
                DynamicObject section = sectionCfg.getDynamicObjectCollection("sectionentry").addNew();
                section.set(LEFT, row.get(keys[9]));
                section.set(UNIT, row.get(keys[10]));
                section.set(ISCONTAINS, row.get(keys[11]));
            }
            sectionCfgModel = new SectionCfgModel(sectionCfg, draftDate);
        }
    }

    /**
     * 利率变动（百分点，上移为正）：按区间时取日期所在区间的基点；按基准利率时取底稿数据基准利率所在行的基点（无此行不变动）；否则取整体基点。
     */
    public BigDecimal getRateChange(DynamicObject draftData, Date date) {
        if (sectionCfgModel != null) {
            // Section mode takes precedence over the by-rate and overall settings, and draftData
            // is not read in this case.
            DynamicObject row = scenario.getDynamicObjectCollection(keys[8]).get(sectionCfgModel.get(date).getIndex());
            return shift(row.getString(keys[12]), row.getBigDecimal(keys[13]));
        }
        if (!scenario.getBoolean(keys[3])) {
            // Without the by-rate flag, every cash flow gets the overall direction and basis
            // points.
            return shift(scenario.getString(keys[1]), scenario.getBigDecimal(keys[2]));
        }
        DynamicObject referenceRate = draftData.getDynamicObject("referencerate");
        for (DynamicObject row : scenario.getDynamicObjectCollection(keys[4])) {
            DynamicObject rowRate = row.getDynamicObject(keys[5]);
            // The first row whose base rate matches the draft data's rate by primary key wins. A
            // null rate on either side never matches, and no match gives a change of zero.
            if (referenceRate != null && rowRate != null && referenceRate.getPkValue().equals(rowRate.getPkValue())) {
                return shift(row.getString(keys[6]), row.getBigDecimal(keys[7]));
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * 基准利率（%）：情景收益率曲线在该日的零息利率，未设曲线时为 0。
     */
    public BigDecimal getBaseRate(Date date) {
        DynamicObject yieldCurve = scenario.getDynamicObject(YIELDCURVE);
        if (yieldCurve == null) {
            return BigDecimal.ZERO;
        }
        // Each curve is loaded only once per primary key for the life of this service.
        DynamicObject curve = curves.computeIfAbsent(yieldCurve.getPkValue(), pk -> BusinessDataServiceHelper.loadSingle(pk, "md_yieldcurve"));
        List<Date> dates = new ArrayList<>();
        Map<Date, BigDecimal> dfs = new HashMap<>();
        // Nodes are kept in entry order, and the first and last are passed as the curve's ends.
        // The entries are therefore expected in term-date order, and at least one must exist.
        for (DynamicObject node : curve.getDynamicObjectCollection("entryentity")) {
            dates.add(node.getDate("termdate"));
            dfs.put(node.getDate("termdate"), node.getBigDecimal("df"));
        }
        BasisEnum basis = BasisEnum.valueOf(curve.getString("basis"));
        Date referDate = curve.getDate("referdate");
        // The discount factor at the date is taken from the nodes using the curve's interpolation
        // type. It is then turned into a zero rate with the curve's reference date, pay frequency
        // and basis.
        BigDecimal df = YieldCurveHelper.zero_getDfByDate(dates.get(0), dates.get(dates.size() - 1), referDate, date, curve.getString("interptype"),
                null, null, null, null, dates, dfs, basis);
        return YieldCurveHelper.struct_calZeroRate(referDate, PayFrequeEnum.valueOf(curve.getString("payfreque")), basis, null, date, df);
    }

    private static BigDecimal shift(String upOrDown, BigDecimal bp) {
        // Example: 25 bp up gives 0.25 percentage points and 25 bp down gives -0.25. Any direction
        // other than up counts as down.
        return "up".equals(upOrDown) ? bp.movePointLeft(2) : bp.movePointLeft(2).negate();
    }
}
