/*
 * Builds a three-row exposure table for one currency: row 0 holds inflows, row 1 outflows and row
 * 2 their net, each with per-section profit-loss and balance columns and totals. On creation it
 * takes the source bill id, currency id, amount unit and a profit-loss field name from the show
 * parameters. It then runs an ExRateSensitivityAnalysisModel over the organisations the user may
 * see, writes the values and stores the section titles in the page cache. On binding it reads
 * those titles back to label the used group columns and hide the rest, so the cache must be filled
 * first. Exporting selects every row beforehand.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.exrateopen.ExRateSensitivityAnalysisModel;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.formplugin.exrateopen.AbstractExRateGapAnalysisEdit;

/**
 * 汇率敏感性-敞口测算
 * */
public class ExRateSensSectionDetailFormPlugin extends AbstractExRateGapAnalysisEdit {
    /**
     * The layout has 50 group, pl and balance columns.
     */
    protected static final int MAX_AMT_COLUMN_COUNT = 50;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Titles come from the page cache as the comma-joined string written by
        // afterCreateNewData. With 3 titles and a maximum of 50, group1 to group3 get the title
        // headers and group4 to group50 (47 keys) are hidden.
        String titleStr = this.getPageCache().get("titles");
        String[] titles = titleStr.split(",");
        int index = titles.length;
        String[] hiddenGroupKeys = new String[MAX_AMT_COLUMN_COUNT - index];

        for(int i = index + 1; i <= MAX_AMT_COLUMN_COUNT; ++i) {
            hiddenGroupKeys[i - (index + 1)] = "group" + i;
        }

        for(int i = 0; i < titles.length; ++i) {
            ((EntryGrid)this.getView().getControl("entryentity")).setColumnProperty("group" + (i + 1), "header", new LocaleString(titles[i]));
        }

        this.getView().setVisible(false, hiddenGroupKeys);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Custom parameters passed by the opener. amtunit falls back to 1 when missing or empty,
        // so values are then written unscaled.
        Object srcBillId = this.getView().getFormShowParameter().getCustomParams().get("srcBillId");
        Object currencyId = this.getView().getFormShowParameter().getCustomParams().get("currencyId");
        String amtUnit = (String)this.getView().getFormShowParameter().getCustomParams().get("amtunit");
        BigDecimal unit = EmptyUtil.isNoEmpty(amtUnit) ? new BigDecimal(amtUnit) : BigDecimal.ONE;
        String fieldName = (String)this.getView().getFormShowParameter().getCustomParams().get("fieldName");
        // Three fixed rows, each in the parent's base currency: index 0 is marked in, 1 out and 2
        // netValue. The loop and the totals below write by these indexes.
        this.getModel().batchCreateNewEntryRow("entryentity", 3);
        this.getModel().setValue("direct", "in", 0);
        this.getModel().setValue("direct", "out", 1);
        this.getModel().setValue("direct", "netValue", 2);
        Object baseCurrency = this.getView().getParentView().getModel().getValue("basecurrency");
        this.getModel().setValue("currency", baseCurrency, 0);
        this.getModel().setValue("currency", baseCurrency, 1);
        this.getModel().setValue("currency", baseCurrency, 2);
        ExRateSensitivityAnalysisModel model = new ExRateSensitivityAnalysisModel(srcBillId, currencyId);
        DynamicObject orgView = null;
        DynamicObjectCollection orgCol = null;
        String orgFunc = null;
        // The organisation view, the selected orgs and the orgs field's org function are read only
        // when the parent is a bill view; otherwise nulls go to getPermOrgIds.
        if (this.getView().getParentView() instanceof BillView) {
            orgView = (DynamicObject)this.getView().getParentView().getModel().getValue("orgview");
            orgCol = (DynamicObjectCollection)this.getView().getParentView().getModel().getValue("orgs");
            orgFunc = ((MulBasedataProp)((MulBasedataEdit)this.getView().getParentView().getControl("orgs")).getProperty()).getOrgFunc();
        }

        // The org ids permitted for mrm_exrate_sensitivity under this app restrict the analysis
        // data set.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, orgFunc, this.getView().getFormShowParameter().getAppId(), "mrm_exrate_sensitivity");
        DataSet dataSet = model.analysis(currencyId, orgIds);
        String[] titles = model.getTitles();
        // Saved for afterBindData, which runs in a later event and cannot reach the local titles.
        this.getPageCache().put("titles", String.join(",", titles));
        // Sums are kept in raw amounts and divided by the unit only when written, so each cell is
        // rounded once. The per-section arrays start at zero, one slot per title.
        BigDecimal sumPlIn = BigDecimal.ZERO;
        BigDecimal sumPlOut = BigDecimal.ZERO;
        BigDecimal[] sumPl = new BigDecimal[titles.length];
        for(int i = 0; i < titles.length; ++i) {
            sumPl[i] = BigDecimal.ZERO;
        }

        BigDecimal sumBalanceIn = BigDecimal.ZERO;
        BigDecimal sumBalanceOut = BigDecimal.ZERO;
        BigDecimal[] sumBalance = new BigDecimal[titles.length];

        for(int i = 0; i < titles.length; ++i) {
            sumBalance[i] = BigDecimal.ZERO;
        }

        while(dataSet.hasNext()) {
            Row row = dataSet.next();
            // sectionIndex is zero-based and must be below titles.length; section 0 writes to pl1
            // and balance1.
            int sectionIndex = row.getInteger("sectionIndex");
            Object inOrOut = row.get("inOrOut");
            BigDecimal pl = row.getBigDecimal(fieldName);
            // Takes the third character of fieldName for the balance column, so a fieldName of pl2
            // reads balance2; fieldName needs at least three characters.
            String balanceProp = "balance" + fieldName.substring(2, 3);
            BigDecimal balance = row.getBigDecimal(balanceProp);
            // Rows marked in go to entry row 0 and rows marked out to row 1. Both add to the
            // per-section sums used for the net row, and rows with any other marker are skipped.
            if ("in".equals(inOrOut)) {
                // Division at scale 10, half-up: a pl of 1500 with unit 1000 is written as
                // 1.5000000000.
                this.getModel().setValue("pl" + (sectionIndex + 1), pl.divide(unit, 10, RoundingMode.HALF_UP), 0);
                this.getModel().setValue("balance" + (sectionIndex + 1), balance.divide(unit, 10, RoundingMode.HALF_UP), 0);
                BigDecimal oldPl = sumPl[sectionIndex];
                sumPl[sectionIndex] = oldPl.add(pl);
                sumPlIn = sumPlIn.add(pl);
                BigDecimal oldBalance = sumBalance[sectionIndex];
                sumBalance[sectionIndex] = oldBalance.add(balance);
                sumBalanceIn = sumBalanceIn.add(balance);
            } else if ("out".equals(inOrOut)) {
                this.getModel().setValue("pl" + (sectionIndex + 1), pl.divide(unit, 10, RoundingMode.HALF_UP), 1);
                this.getModel().setValue("balance" + (sectionIndex + 1), balance.divide(unit, 10, RoundingMode.HALF_UP), 1);
                BigDecimal oldPl = sumPl[sectionIndex];
                sumPl[sectionIndex] = oldPl.add(pl);
                sumPlOut = sumPlOut.add(pl);
                BigDecimal oldBalance = sumBalance[sectionIndex];
                sumBalance[sectionIndex] = oldBalance.add(balance);
                sumBalanceOut = sumBalanceOut.add(balance);
            }
        }
        // Releases the data set once every row has been read.
        dataSet.close();

        this.getModel().setValue("totalpl", sumPlIn.divide(unit, 10, RoundingMode.HALF_UP), 0);
        this.getModel().setValue("totalpl", sumPlOut.divide(unit, 10, RoundingMode.HALF_UP), 1);
        // The net row total is the in sum plus the out sum, so in 300 and out -100 give 200 before
        // dividing by the unit.
        this.getModel().setValue("totalpl", sumPlIn.add(sumPlOut).divide(unit, 10, RoundingMode.HALF_UP), 2);
        this.getModel().setValue("totalbalance", sumBalanceIn.divide(unit, 10, RoundingMode.HALF_UP), 0);
        this.getModel().setValue("totalbalance", sumBalanceOut.divide(unit, 10, RoundingMode.HALF_UP), 1);
        this.getModel().setValue("totalbalance", sumBalanceIn.add(sumBalanceOut).divide(unit, 10, RoundingMode.HALF_UP), 2);

        // Row 2's per-section cells get each section's combined in-and-out sums.
        for(int i = 0; i < sumPl.length; ++i) {
            this.getModel().setValue("pl" + (i + 1), sumPl[i].divide(unit, 10, RoundingMode.HALF_UP), 2);
        }

        for(int i = 0; i < sumBalance.length; ++i) {
            this.getModel().setValue("balance" + (i + 1), sumBalance[i].divide(unit, 10, RoundingMode.HALF_UP), 2);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        // Before an entry export, every row index is selected, so with 3 rows that is 0, 1, 2.
        if ("exportEntry".equalsIgnoreCase(op.getOperateKey())) {
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            int[] rowIndexes = new int[entryRowCount];

            for(int i = 0; i < entryRowCount; ++i) {
                rowIndexes[i] = i;
            }

            EntryGrid grid = this.getView().getControl("entryentity");
            grid.selectRows(rowIndexes, 0);
        }

    }
}
