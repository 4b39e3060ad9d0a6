/*
 * JUnit tests run against an in-memory DataStore that is cleared and reloaded from the example
 * fixture before every test. The first test switches one ScenarioSimulationService through
 * scenarios 1 to 4 with changeScenario and checks rate shifts for two stored rate rows and a blank
 * one. The second calls SensitivityAnalysisService.analysis on the gap details of analysis 50,
 * varying the period end, the contains flag and the report currency, and reads the produced detail
 * entries as strings. d and text turn dates and decimals into compact forms so expectations are
 * plain literals.
 */
package kd.tmc.mrm.business.service.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;

class SensitivityServicesTest {

    /**
     * Base date of every service in these tests; the 3-month bound in the first test and the day
     * counts in the second are measured from it.
     */
    private static final Date DRAFT_DATE = d("2026-12-01");

    private static Date d(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    private static String text(BigDecimal value) {
        // Strips trailing zeros so results of any scale compare as short strings, e.g. 1.000000
        // becomes "1" and -191.780 becomes "-191.78".
        return value.stripTrailingZeros().toPlainString();
    }

    @BeforeEach
    void setUp() throws IOException {
        // Clearing first keeps each test independent of rows saved by an earlier one.
        DataStore.get().clear();
        DataStore.get().loadFile(Path.of("../example/data/sensitivity.json"));
    }

    @Test
    void scenariosShiftWholeUpOrDownByReferenceRateOrByTheSectionOfTheDate() {
        DynamicObject lpr = BusinessDataServiceHelper.loadSingle(101L, "mrm_rate_draft_data");
        DynamicObject shibor = BusinessDataServiceHelper.loadSingle(102L, "mrm_rate_draft_data");
        DynamicObject noRate = BusinessDataServiceHelper.newDynamicObject("mrm_rate_draft_data");
        // The same instance is switched in place by changeScenario below, so every later check
        // keeps this draft date.
        ScenarioSimulationService service = new ScenarioSimulationService(DRAFT_DATE, 1L);
        assertEquals("1", text(service.getRateChange(lpr, d("2027-02-01"))));
        // Rounded to six places before stripping zeros, so only the first six decimals of the base
        // rate are compared.
        assertEquals("2.2", text(service.getBaseRate(d("2027-06-01")).setScale(6, RoundingMode.HALF_UP)));
        service.changeScenario(2L);
        // the 3-month bound belongs to the second section
        assertEquals(List.of("0.5", "-0.25", "-0.25"), Stream.of("2027-02-28", "2027-03-01", "2027-09-01")
                .map(date -> text(service.getRateChange(lpr, d(date)))).toList());
        service.changeScenario(3L);
        // Scenario 3 shifts by reference rate: lpr moves 0.5, shibor -0.3, and noRate, a new row
        // without a rate, moves 0.
        assertEquals(List.of("0.5", "-0.3", "0"), Stream.of(lpr, shibor, noRate).map(data -> text(service.getRateChange(data, DRAFT_DATE))).toList());
        service.changeScenario(4L);
        // Under scenario 4 even noRate moves, by -0.25, so this scenario does not depend on a
        // reference rate.
        assertEquals("-0.25", text(service.getRateChange(noRate, DRAFT_DATE)));
    }

    /** Gap details of analysis 50: DEP-001 reprices 2027-02-01, LOAN-001 2027-03-01, DEP-002 2027-04-01, LOAN-002 2027-09-01. */
    private static boolean analyse(Set<String> tipPairs, Date end, boolean isContains, DynamicObject[] details, Object reportCurrency, DynamicObject quote) {
        // Loads every gap detail whose srcbillid is 50, the four rows named in the comment above.
        DynamicObject[] gapDetails = BusinessDataServiceHelper.load("mrm_gap_analysis_detail", "id", new QFilter("srcbillid", "=", 50L).toArray());
        // Each call refills the caller's array with new objects, so entries written by an earlier
        // call never leak into the next check.
        for (int i = 0; i < details.length; i++) {
            details[i] = BusinessDataServiceHelper.newDynamicObject("mrm_sens_analysis_detail");
        }
        // Scenario 4 is passed both to the simulation service and as an id; the assertion after
        // the first call expects that id in scenariosimulationf7.id.
        return SensitivityAnalysisService.analysis(tipPairs, DRAFT_DATE, end, isContains, gapDetails, details, new ScenarioSimulationService(DRAFT_DATE, 4L),
                4L, "1", BusinessDataServiceHelper.loadSingle(reportCurrency, "bd_currency"), quote);
    }

    private static List<String> entries(DynamicObject[] details) {
        // Flattens the entries of all details, in array order, into "billno before after change"
        // strings with zeros stripped.
        return Stream.of(details).flatMap(detail -> detail.getDynamicObjectCollection("entryentity").stream())
                .map(e -> e.getDynamicObject("draftdata").getString("bizbillno") + " " + text(e.getBigDecimal("beforeamount"))
                        + " " + text(e.getBigDecimal("afteramount")) + " " + text(e.getBigDecimal("changeamt"))).toList();
    }

    @Test
    void onlyCashFlowsRepricingInsideThePeriodCountAndItsEndOnlyWhenContained() {
        DynamicObject quote = BusinessDataServiceHelper.loadSingle(1L, "md_forexquote");
        DynamicObject[] details = new DynamicObject[4];
        // With the end 2027-03-01 excluded, only DEP-001, repricing 2027-02-01, falls in the
        // period; the call returns false here.
        assertFalse(analyse(new HashSet<>(), d("2027-03-01"), false, details, 1L, quote));
        // interest-change type: nothing before, the change after: 1,000,000 x -0.25% x 28 / 365
        assertEquals(List.of("DEP-001 0 -191.78 -191.78"), entries(details));
        assertEquals(4L, details[0].getLong("scenariosimulationf7.id"));
        // With the end contained, LOAN-001, repricing exactly on 2027-03-01, is added with all
        // three amounts 0, as no days of the period remain after it.
        analyse(new HashSet<>(), d("2027-03-01"), true, details, 1L, quote);
        assertEquals(List.of("DEP-001 0 -191.78 -191.78", "LOAN-001 0 0 0"), entries(details));
        // 2027-01-01 comes before every repricing date listed, and the call then returns true.
        assertTrue(analyse(new HashSet<>(), d("2027-01-01"), true, details, 1L, quote));
        // into a report currency the quote has no method for, nothing is computed and the pair is reported
        Set<String> tipPairs = new HashSet<>();
        assertTrue(analyse(tipPairs, d("2027-03-01"), false, details, 2L, BusinessDataServiceHelper.newDynamicObject("md_forexquote")));
        assertEquals(Set.of("CNY/USD"), tipPairs);
    }
}
