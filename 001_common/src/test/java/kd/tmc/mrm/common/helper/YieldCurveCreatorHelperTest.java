/*
 * Tests chart_getOffsetY, which gives one zero rate per chart date from a discount-factor curve,
 * shifted by the scenario section that date falls in. The curve's nodes are read from the example
 * data file into a list of node dates and a map from date to discount factor. The scenario's
 * shifts come from its entryentity4 rows, and the section bounds and flags are passed as arrays.
 */
package kd.tmc.mrm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.util.DateUtils;

class YieldCurveCreatorHelperTest {

    private static Date d(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    /**
     * Curve CNY-ZERO of example/data/sensitivity.json (annual zero rates 2.0% at 3 months, 2.2% at 6 months, 2.5% at
     * 1 year, 2.8% at 2 years as discount factors), shifted by scenario YC-SECTION: +50 bp until 2027-03-01, -25 bp from then on.
     */
    @Test
    void chartOffsetsAreTheCurveZeroRatesShiftedByTheSectionOfEachDate() throws IOException {
        DataStore.get().clear();
        // The relative path resolves against the working directory, so the test has to run from
        // the module folder.
        DataStore.get().loadFile(Path.of("../example/data/sensitivity.json"));
        DynamicObject curve = DataStore.get().find("md_yieldcurve", 1L);
        List<Date> dates = new ArrayList<>();
        Map<Date, BigDecimal> dfs = new HashMap<>();
        // dates keeps the curve's node order, and dfs maps each node date to its discount factor.
        curve.getDynamicObjectCollection("entryentity").forEach(n -> {
            dates.add(n.getDate("termdate"));
            dfs.put(n.getDate("termdate"), n.getBigDecimal("df"));
        });
        DynamicObject scenario = DataStore.get().find("mrm_scenario_simulation", 2L);
        // Two sections: the first runs from the valuation date to the switch date, the second from
        // the switch date onward with a null open end. Both use the same flag pair.
        Date[][] sectionDates = {{d("2026-12-01"), d("2027-03-01")}, {d("2027-03-01"), null}};
        boolean[][] sectionFlags = {{true, false}, {true, false}};
        List<?> y = YieldCurveCreatorHelper.chart_getOffsetY(List.of(d("2027-02-01"), d("2027-03-01"), d("2027-06-01"), d("2027-12-01")),
                "loglinear", null, d("2026-12-01"), PayFrequeEnum.YEAR, BasisEnum.A365, null, AdjustMethodEnum.NONE, null, null,
                dates, dfs, scenario.getDynamicObjectCollection("entryentity4"), sectionDates, sectionFlags);
        // Values are rounded to six places, HALF_UP, before comparing. The switch date is the
        // 3-month node: 2.0 - 0.25 = 1.75, so the bound date falls in the second section. The
        // 6-month and 1-year nodes give 2.2 - 0.25 and 2.5 - 0.25. The first date, before the
        // 3-month node, gets 2.0 + 0.5.
        assertEquals(List.of("2.500000", "1.750000", "1.950000", "2.250000"),
                y.stream().map(v -> ((BigDecimal) v).setScale(6, RoundingMode.HALF_UP).toPlainString()).toList());
        // between two nodes the rate lies between theirs; without a curve there is nothing to draw
        BigDecimal between = (BigDecimal) YieldCurveCreatorHelper.chart_getOffsetY(List.of(d("2027-09-01")), "loglinear", null, d("2026-12-01"),
                PayFrequeEnum.YEAR, BasisEnum.A365, null, AdjustMethodEnum.NONE, null, null, dates, dfs, null, new Date[0][], new boolean[0][]).get(0);
        // No scenario rows and empty section arrays mean no shift, so the rate must lie strictly
        // between 2.2 and 2.5.
        assertTrue(between.compareTo(new BigDecimal("2.2")) > 0 && between.compareTo(new BigDecimal("2.5")) < 0);
        // An empty node list gives an empty result even though section arrays are passed.
        assertTrue(YieldCurveCreatorHelper.chart_getOffsetY(List.of(d("2027-09-01")), "loglinear", null, d("2026-12-01"), PayFrequeEnum.YEAR,
                BasisEnum.A365, null, AdjustMethodEnum.NONE, null, null, new ArrayList<>(), dfs, null, sectionDates, sectionFlags).isEmpty());
    }
}
