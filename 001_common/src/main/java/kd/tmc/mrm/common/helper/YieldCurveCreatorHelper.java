/*
 * Builds the y values for a yield-curve chart. For each x-axis date it gets a discount factor from
 * the curve points and turns it into a zero rate. It then shifts that rate by the basis points of
 * the first configured section whose date range holds the date. The returned list matches
 * xDateList one to one. sectionEntries, sectionDateArray and sectionBooleanArray are read by the
 * same index j, so they must share length and order.
 */
package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.YieldCurveHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收益率曲线基础方法公共类
 */
public class YieldCurveCreatorHelper extends YieldCurveHelper {

    /**
     *  计算图表展示时y轴坐标值
     */
    public static List chart_getOffsetY(List<Date> xDateList, String interpType, String bondDealType,
                                        Date referdate, PayFrequeEnum payFrequeEnum,
                                        BasisEnum basisEnum, DynamicObjectCollection workCalendars,
                                        AdjustMethodEnum adjustMethodEnum, DynamicObject[] wc,
                                        DynamicObject firstFin, List<Date> dateList,
                                        Map<Date, BigDecimal> result,
                                        DynamicObjectCollection sectionEntries,
                                        Date[][] sectionDateArray, boolean[][] sectionBooleanArray) {
        List<Number> yNumber = new ArrayList<>(xDateList.size());
        // When EmptyUtil reports any of these inputs empty, an empty list comes back instead of
        // one value per x date, so its length need not match xDateList.
        if (EmptyUtil.isAnyoneEmpty(interpType, referdate, payFrequeEnum, basisEnum, adjustMethodEnum, dateList, result)) {
            return yNumber;
        }
        // The first and last curve dates are taken once and passed as the range for every
        // discount-factor lookup below.
        Date startDate = dateList.get(0);
        Date endDate = dateList.get(dateList.size() - 1);
        for (Date date_i : xDateList) {
            BigDecimal df_i = zero_getDfByDate(startDate, endDate, referdate, date_i, interpType,
                    bondDealType, workCalendars, wc, firstFin, dateList, result, basisEnum);
            BigDecimal zeroRate = struct_calZeroRate(referdate, payFrequeEnum, basisEnum,
                    wc, date_i, df_i);

            // 根据时间点落到哪一个区间调整利率
            for (int j = 0; j < sectionDateArray.length; j++) {
                Date sectionStartDate = sectionDateArray[j][0];
                Date sectionEndDate = sectionDateArray[j][1];
                boolean isLeftContains = sectionBooleanArray[j][0];
                boolean isRightContains = sectionBooleanArray[j][1];
                // 利率不落在区间范围不调整
                if (date_i.after(sectionStartDate) || (isLeftContains && date_i.compareTo(sectionStartDate) == 0)) {
                    // A null end date makes the section open-ended, so any date past its start
                    // falls in it.
                    if (sectionEndDate == null || date_i.before(sectionEndDate) || (isRightContains && date_i.compareTo(sectionEndDate) == 0)) {
                        DynamicObject sectionEntry = sectionEntries.get(j);
                        String sign = sectionEntry.getString("e_upordown4");
                        BigDecimal bp = sectionEntry.getBigDecimal("e_bp4");
                        // divide with a RoundingMode keeps bp's scale, so bp 25.00 gives 0.25; it
                        // is added when the sign is "up" and subtracted for any other value.
                        zeroRate = "up".equals(sign) ? zeroRate.add(bp.divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP)) : zeroRate.subtract(bp.divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP));
                        // Only the first matching section adjusts the rate, even when later ranges
                        // overlap it.
                        break;
                    }
                }
            }

            yNumber.add(zeroRate);
        }
        return yNumber;
    }
}
