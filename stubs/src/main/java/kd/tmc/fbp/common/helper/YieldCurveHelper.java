// Stand-in for the shared framework's yield curve maths.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;

public class YieldCurveHelper {
    public static BigDecimal zero_getDfByDate(Date startDate, Date endDate, Date referDate, Date date, String interpType,
                                              String bondDealType, DynamicObjectCollection workCalendars, DynamicObject[] wc,
                                              DynamicObject firstFin, List<Date> dateList, Map<Date, BigDecimal> result, BasisEnum basis) {
        throw new UnsupportedOperationException("Interest-rate sensitivity analysis works end to end");
    }

    public static BigDecimal struct_calZeroRate(Date referDate, PayFrequeEnum payFreque, BasisEnum basis, DynamicObject[] wc,
                                                Date date, BigDecimal df) {
        throw new UnsupportedOperationException("Interest-rate sensitivity analysis works end to end");
    }
}
