/*
 * Tests SectionCfgModel, which splits the time after a start date into sections taken from
 * configuration rows and places dates into them. cfg builds an unsaved mrm_section_cfg whose
 * sectionentry rows carry a left bound, one unit shared by all rows, and an iscontains flag. Each
 * test builds a model from such a configuration and the start date, then checks the titles, the
 * index of matched dates, the description text and the refusals.
 */
package kd.tmc.mrm.common.model.section;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class SectionCfgModelTest {

    /**
     * Start date for every model; every bound in these tests is counted from it.
     */
    private static final Date START = date("2026-01-15");

    private static Date date(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    /** A section configuration of the shipped metadata: rows of {left, iscontains}. */
    private static DynamicObject cfg(String unit, Object[]... rows) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("mrm_section_cfg");
        for (Object[] r : rows) {
            DynamicObject row = cfg.getDynamicObjectCollection("sectionentry").addNew();
            row.set("left", r[0]);
            row.set("unit", unit);
            row.set("iscontains", r[1]);
        }
        return cfg;
    }

    @Test
    void monthSectionsPutEachDateInItsSection() {
        // Rows at 0, 3 and 6 months give three sections: up to 3 months, 3 to 6 months, and an
        // open last section from 6 months on.
        SectionCfgModel model = new SectionCfgModel(cfg("m", new Object[]{0, true}, new Object[]{3, false}, new Object[]{6, false}), START);
        assertArrayEquals(new String[]{"3个月内", "3到6个月", "6个月以上"}, model.getSectionTitles());
        assertEquals(0, model.get(START).getIndex());
        // A date about three and a half months after the start is past the 3-month bound and
        // before the 6-month bound, so it gets index 1.
        assertEquals(1, model.get(date("2026-05-01")).getIndex());
        assertEquals(2, model.get(date("2030-01-01")).getIndex());
        // The description lists the section's start bound, its end bound, then the matched date,
        // each followed by "; ".
        assertEquals("区间起点:2026-04-15; 区间终点:2026-07-15; 缺口时间点:2026-05-01; ", model.get(date("2026-05-01")).getDesc());
        // a null date falls into the open last section
        assertEquals(2, model.get(null).getIndex());
    }

    @Test
    void aBoundDateGoesLeftOrRightByTheRowsContainsFlag() {
        // bound lies exactly 3 months after START and lastBound exactly 6 months after, the two
        // inner bounds.
        Date bound = date("2026-04-15");
        Date lastBound = date("2026-07-15");
        SectionCfgModel rightClosed = new SectionCfgModel(cfg("m", new Object[]{0, true}, new Object[]{3, true}, new Object[]{6, false}), START);
        SectionCfgModel rightOpen = new SectionCfgModel(cfg("m", new Object[]{0, false}, new Object[]{3, false}, new Object[]{6, false}), START);
        // The date on the 3-month bound follows the flag of the row before that bound, the first
        // row: true keeps it in section 0, false moves it to section 1.
        assertEquals(0, rightClosed.get(bound).getIndex());
        assertEquals(1, rightOpen.get(bound).getIndex());
        // the last section's left bound follows the row before it the same way
        assertEquals(1, rightClosed.get(lastBound).getIndex());
        assertEquals(2, rightOpen.get(lastBound).getIndex());
    }

    @Test
    void daysAndYearsMakeTheirOwnTitlesAndBounds() {
        // With the day unit, 45 days after the start lies between the 30-day and 90-day bounds, so
        // it gets index 1.
        SectionCfgModel days = new SectionCfgModel(cfg("d", new Object[]{0, false}, new Object[]{30, false}, new Object[]{90, false}), START);
        assertArrayEquals(new String[]{"30天内", "30到90天", "90天以上"}, days.getSectionTitles());
        assertEquals(1, days.get(DateUtils.getNextDay(START, 45)).getIndex());
        // With the year unit, a date about one year and four and a half months after the start
        // lies between 1 and 3 years.
        SectionCfgModel years = new SectionCfgModel(cfg("y", new Object[]{0, false}, new Object[]{1, false}, new Object[]{3, false}), START);
        assertArrayEquals(new String[]{"1年内", "1到3年", "3年以上"}, years.getSectionTitles());
        assertEquals(1, years.get(date("2027-06-01")).getIndex());
    }

    @Test
    void aDateBeforeTheFirstSectionOrAMissingStartIsRefused() {
        // Only two rows, at 0 and 3 months. A date two weeks before START is refused with a
        // KDBizException whose message starts with a code-logic prefix.
        SectionCfgModel model = new SectionCfgModel(cfg("m", new Object[]{0, false}, new Object[]{3, false}), START);
        KDBizException e = assertThrows(KDBizException.class, () -> model.get(date("2026-01-01")));
        assertTrue(e.getMessage().startsWith("Code Logic Exception 2"));
        // A null start date is rejected already by the constructor.
        assertThrows(KDBizException.class, () -> new SectionCfgModel(cfg("m", new Object[]{0, false}), null));
    }
}
