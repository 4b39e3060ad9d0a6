/*
 * Converts amounts into one target currency through a forex quote. convert searches the quote's
 * currency-pair entries for one that links the source and target in either direction and has a
 * quote type. It then takes the newest md_exrate rate effective on or before the given date and
 * multiplies or divides by it. A currency without a usable entry does not fail at once: convert
 * returns null and records the pair in tipPairs, so a caller can convert many amounts and then
 * report all missing pairs through checkTipPairs.
 */
package kd.tmc.mrm.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按外汇报价把金额折算为目标币种：外汇报价的货币对给出报价方式（直接/间接），汇率取该报价下生效日期不晚于折算日期的最新一条。
 */
public class ForexConvertService {

    /**
     * Must carry its entryentity rows with fcurrency, tcurrency and quotetype.
     */
    private final DynamicObject forexQuote;

    private final DynamicObject targetCurrency;

    // 未设置报价方式的货币对，如 “USD/CNY”
    private final Set<String> tipPairs = new LinkedHashSet<>();

    public ForexConvertService(DynamicObject forexQuote, DynamicObject targetCurrency) {
        this.forexQuote = forexQuote;
        this.targetCurrency = targetCurrency;
    }

    public Set<String> getTipPairs() {
        // Returns the live set, which holds each pair once, in the order first met.
        return tipPairs;
    }

    /**
     * 有未设置报价方式的货币对时拒绝继续。
     */
    public void checkTipPairs() {
        if (!tipPairs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。",
                    "GapAnalysisModel_5", "tmc-mrm-business"), String.join("、", tipPairs), forexQuote.getString("number")));
        }
    }

    /**
     * 折算后的金额；货币对未设置报价方式时记入 tipPairs 并返回 null。
     */
    public BigDecimal convert(BigDecimal amount, DynamicObject currency, Date date) {
        // A null amount or currency passes through unchanged, and an amount already in the target
        // currency needs no rate.
        if (amount == null || currency == null || currency.getPkValue().equals(targetCurrency.getPkValue())) {
            return amount;
        }
        for (DynamicObject pair : forexQuote.getDynamicObjectCollection("entryentity")) {
            Object from = pair.getDynamicObject("fcurrency").getPkValue();
            Object to = pair.getDynamicObject("tcurrency").getPkValue();
            String quoteType = pair.getString("quotetype");
            boolean forward = from.equals(currency.getPkValue()) && to.equals(targetCurrency.getPkValue());
            boolean backward = to.equals(currency.getPkValue()) && from.equals(targetCurrency.getPkValue());
            // An entry with an empty quote type is skipped; if no other entry matches, the pair
            // ends up in tipPairs.
            if ((forward || backward) && !quoteType.isEmpty()) {
                BigDecimal rate = getRate(from, to, date, currency, pair);
                // 直接报价：1 原币 = rate 目标币；间接报价：1 目标币 = rate 原币
                boolean multiply = forward == "direct".equals(quoteType);
                // Division keeps 10 decimals with HALF_UP; multiplication keeps full precision.
                return multiply ? amount.multiply(rate) : amount.divide(rate, 10, RoundingMode.HALF_UP);
            }
        }
        // Recorded as source/target, whatever order the quote stores the pair in.
        tipPairs.add(currency.getString("number") + "/" + targetCurrency.getString("number"));
        return null;
    }

    private BigDecimal getRate(Object from, Object to, Date date, DynamicObject currency, DynamicObject pair) {
        QFilter filter = new QFilter("forexquote", "=", forexQuote.getPkValue())
                .and("fcurrency", "=", from).and("tcurrency", "=", to).and("effectdate", "<=", date);
        // The rate is looked up in the pair's stored from/to order. Sorting by effectdate
        // descending and keeping one row picks the latest rate not after the date.
        DynamicObjectCollection rates = QueryServiceHelper.query("md_exrate", "excval", filter.toArray(), "effectdate desc", 1);
        // A missing rate throws at once, unlike a missing quote type.
        if (rates.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("外汇报价“%1$s”中没有货币对“%2$s”在%3$tF前生效的汇率。",
                    "ForexConvertService_0", "tmc-mrm-business"), forexQuote.getString("number"),
                    pair.getDynamicObject("fcurrency").getString("number") + "/" + pair.getDynamicObject("tcurrency").getString("number"), date));
        }
        return rates.get(0).getBigDecimal("excval");
    }
}
