/*
 * Drives a currency-level gap report inside a child form of a parent analysis page. Picking a
 * currency reads the quote, analysis object, subject system, section config and base currency from
 * the parent view and runs an ExRateGapAnalysisModel for that currency. If every result is zero or
 * null, the amount columns are hidden. Otherwise the subject and total columns are shown and the
 * result goes to the inherited generateReport together with the parent's amount unit. The currency
 * picker leaves out the parent's base currency, and exporting first selects every entry row.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.formplugin.exrateopen.AbstractExRateGapAnalysisEdit;

/**
 * 汇率敏感性分析缺口页面
 * */
public class ExRateSensGapFormPlugin extends AbstractExRateGapAnalysisEdit implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit currency =this.getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setVisible();
    }


    /**
     * Clears the gapanalysisentity rows, then hides every amountN column plus subjectname and
     * totalamt. The array holds MAX_AMT_COLUMN_COUNT amount keys followed by the two fixed keys,
     * so with a count of 3 it is amount1, amount2, amount3, subjectname, totalamt.
     */
    private void setVisible() {
        this.getModel().deleteEntryData("gapanalysisentity");
        String[] hiddenColumnKeys = new String[MAX_AMT_COLUMN_COUNT + 2];
        for(int i = 1; i <= MAX_AMT_COLUMN_COUNT; ++i) {
            hiddenColumnKeys[i - 1] = "amount" + i;
        }

        hiddenColumnKeys[MAX_AMT_COLUMN_COUNT] = "subjectname";
        hiddenColumnKeys[MAX_AMT_COLUMN_COUNT + 1] = "totalamt";
        this.getView().setVisible(false, hiddenColumnKeys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "currency":
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                if (currency != null) {
                    IFormView parentView = this.getView().getParentView();
                    // Reloads the full subject-system record from cache by the primary key of the
                    // parent's subjectsystem value, so the parent must have that field filled.
                    DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject)parentView.getModel().getValue("subjectsystem")).getPkValue(), "mrm_subject_system");
                    ExRateGapAnalysisModel gapAnalysisModel = new ExRateGapAnalysisModel((DynamicObject)parentView.getModel().getValue("forexquote"),
                            (DynamicObject)parentView.getModel().getValue("currentanalysisobj"),
                            subjectSystem,
                            (DynamicObject)parentView.getModel().getValue("sectioncfg"),
                            (DynamicObject)parentView.getModel().getValue("basecurrency"));
                    // The analysis is keyed by this form's app id and the chosen currency's
                    // primary key; titles and result data are read from the model after this call.
                    gapAnalysisModel.analysis(this.getView().getFormShowParameter().getAppId(), currency.getPkValue());
                    String[] titles = gapAnalysisModel.getTitles();
                    // An all-zero result shows nothing: the entry is cleared and the amount,
                    // subject and total columns are hidden again.
                    if (this.isEmpty(gapAnalysisModel.getResultData())) {
                        this.setVisible();
                    } else {
                        this.getView().setVisible(true, new String[]{"subjectname", "totalamt"});
                        // The parent's amtunit is held as a string and must parse as a number
                        // before it is passed to generateReport.
                        BigDecimal amtUnit = new BigDecimal((String)parentView.getModel().getValue("amtunit"));
                        this.generateReport(gapAnalysisModel, subjectSystem, amtUnit, titles);
                    }
                }else {
                    // Clearing the currency empties the report and hides its columns.
                    this.getModel().deleteEntryData("gapanalysisentity");
                    this.setVisible();
                }
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Before an entry export, every row index of the tree grid is selected, so with 4 rows the
        // indexes are 0, 1, 2, 3.
        if ("exportEntry".equalsIgnoreCase(key)) {
            int entryRowCount = this.getModel().getEntryRowCount("gapanalysisentity");
            int[] rowIndexes = new int[entryRowCount];

            for(int i = 0; i < entryRowCount; ++i) {
                rowIndexes[i] = i;
            }

            TreeEntryGrid treeGrid = this.getView().getControl("gapanalysisentity");
            treeGrid.selectRows(rowIndexes, 0);
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String property = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if ("currency".equals(property)) {
            // Excludes the parent's base currency from the currency list by id; when the parent
            // has no base currency, the list is left unfiltered.
            DynamicObject baseCurrency = (DynamicObject)this.getView().getParentView().getModel().getValue("basecurrency");
            if (baseCurrency != null) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", baseCurrency.getPkValue()));
            }
        }
    }

    /**
     * Returns false at the first amount that is non-null and numerically non-zero; compareTo is
     * used so 0.00 counts as zero. For example {A: [0, null]} is empty, {A: [0.00, 2]} is not, and
     * an empty map counts as empty.
     */
    private boolean isEmpty(Map<String, BigDecimal[]> resultData) {
        for (Map.Entry<String, BigDecimal[]> e : resultData.entrySet()) {
            BigDecimal[] values = e.getValue();
            for (BigDecimal amt : values) {
                if (amt != null && amt.compareTo(BigDecimal.ZERO) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
