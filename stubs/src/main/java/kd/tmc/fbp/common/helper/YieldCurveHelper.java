// Stand-in for the shared framework's yield curve maths: discount factors interpolated on the curve nodes, zero rates from discount factors.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;

public class YieldCurveHelper {
    /**
     * Discount factor at date from the nodes (dateList ascending, result = node discount factors): log-linear between
     * the two nodes around the date ("linear" interpType: linear), and a flat zero rate of the nearest end node outside
     * [startDate, endDate]. Times are year fractions from referDate by the basis.
     */
    public static BigDecimal zero_getDfByDate(Date startDate, Date endDate, Date referDate, Date date, String interpType,
                                              String bondDealType, DynamicObjectCollection workCalendars, DynamicObject[] wc,
                                              DynamicObject firstFin, List<Date> dateList, Map<Date, BigDecimal> result, BasisEnum basis) {
        double t = yearFraction(referDate, date, basis);
        if (!date.after(startDate) || !date.before(endDate)) {
            Date node = date.after(startDate) ? endDate : startDate;
            double tn = yearFraction(referDate, node, basis);
            double dfn = result.get(node).doubleValue();
            return BigDecimal.valueOf(tn == 0 ? dfn : Math.pow(dfn, t / tn));
        }
        int i = 1;
        while (dateList.get(i).before(date)) {
            i++;
        }
        double t0 = yearFraction(referDate, dateList.get(i - 1), basis);
        double w = (t - t0) / (yearFraction(referDate, dateList.get(i), basis) - t0);
        double df0 = result.get(dateList.get(i - 1)).doubleValue();
        double df1 = result.get(dateList.get(i)).doubleValue();
        return BigDecimal.valueOf("linear".equals(interpType) ? df0 + (df1 - df0) * w : df0 * Math.pow(df1 / df0, w));
    }

    /**
     * Zero rate in percent of a discount factor at date, compounded payFreque times a year over the year fraction from
     * referDate: freq * (df^(-1 / (freq * t)) - 1) * 100. Zero at the reference date itself.
     */
    public static BigDecimal struct_calZeroRate(Date referDate, PayFrequeEnum payFreque, BasisEnum basis, DynamicObject[] wc,
                                                Date date, BigDecimal df) {
        double t = yearFraction(referDate, date, basis);
        if (t == 0) {
            return BigDecimal.ZERO;
        }
        int freq = payFreque == PayFrequeEnum.MONTH ? 12 : payFreque == PayFrequeEnum.QUARTER ? 4 : payFreque == PayFrequeEnum.HALFYEAR ? 2 : 1;
        return BigDecimal.valueOf(freq * (Math.pow(df.doubleValue(), -1.0 / (freq * t)) - 1) * 100).setScale(10, RoundingMode.HALF_UP);
    }

    private static double yearFraction(Date from, Date to, BasisEnum basis) {
        return Math.round((to.getTime() - from.getTime()) / 86400000.0) / (basis == BasisEnum.A360 ? 360.0 : 365.0);
    }
}
