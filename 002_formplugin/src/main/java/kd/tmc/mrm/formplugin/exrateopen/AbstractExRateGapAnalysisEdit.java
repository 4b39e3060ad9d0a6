/*
 * Fills the gapanalysisentity tree grid with an exchange-rate gap report. Each subject of a
 * subject system gets one row, its sub-subjects are inserted as child rows, and a net-exposure row
 * closes the grid. Every amount is read from the model's result data by row name, divided by the
 * amount unit and rounded, and each row also gets the sum of its non-null amounts. After the rows
 * are written, the top-level and net rows are expanded and shaded, and the amount columns are
 * captioned from the titles with the surplus ones hidden.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;

public class AbstractExRateGapAnalysisEdit extends AbstractTmcBillEdit {
    /**
     * Prefix of the amount column keys; amount1 holds index 0 of a result array, amount2 holds
     * index 1, and so on.
     */
    protected static final String AMOUNT = "amount";
    protected static final int MAX_AMT_COLUMN_COUNT = 50; // 最多展示50个区间

    protected void generateReport(ExRateGapAnalysisModel gapAnalysisModel, DynamicObject subjectSystem, BigDecimal amtUnit, String[] titles) {
        // Indexes of the top-level subject rows and of the net row; these rows are expanded and
        // shaded at the end.
        List<Integer> totalRowIndexList = new ArrayList<>(8);


        // 生成明细内容
        this.getModel().deleteEntryData("gapanalysisentity");
        // Maps each subject or sub-subject name already written to its row index; it both removes
        // duplicate names and gives the parent index for child rows.
        Map<String, Integer> subjectToIndexMap = new HashMap<>();
        for(DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            // 增加科目行
            String subjectName = row.getDynamicObject("subject").getString("name");
            // A subject name already written, as a top-level or a child row, gets no new row, but
            // its sub-subjects below are still inserted under that earlier row.
            if (!subjectToIndexMap.containsKey(subjectName)) {
                int index = this.getModel().createNewEntryRow("gapanalysisentity");
                totalRowIndexList.add(index);
                this.getModel().setValue("subjectname", subjectName, index);
                // resultData must hold an array for every subject name shown, or amounts.length
                // throws a NullPointerException.
                BigDecimal[] amounts = gapAnalysisModel.getResultData().get(subjectName);
                for (int i = 0; i < amounts.length; i++) {
                    this.getModel().setValue(AMOUNT + (i + 1), divide(amounts[i], amtUnit), index);
                }

                // Sums only non-null amounts; when every entry is null or the array is empty, the
                // total stays null and the cell is left empty.
                Optional<BigDecimal> optional = Arrays.stream(amounts)
                        .filter(Objects::nonNull)
                        .reduce(BigDecimal::add);
                BigDecimal totalAmt = optional.orElse(null);

                this.getModel().setValue("totalamt", divide(totalAmt, amtUnit), index);
                subjectToIndexMap.put(subjectName, index);
            }

            // 下面插入明细行
            List<String> subSubjectNames = gapAnalysisModel.getSubSubjectsMap().get(row.getLong("id"));
            if (subSubjectNames != null) {
                Integer parentIndex = subjectToIndexMap.get(subjectName);
                for (String subSubject : subSubjectNames) {
                    // A sub-subject already present anywhere in the grid is skipped, so it appears
                    // once, under the first parent that lists it.
                    if (subjectToIndexMap.containsKey(subSubject)) {
                        continue; // 这层做了去重
                    }

                    int childIndex = this.getModel().insertEntryRow("gapanalysisentity", parentIndex);
                    this.getModel().setValue("subjectname", subSubject, childIndex);
                    BigDecimal[] amounts = gapAnalysisModel.getResultData().get(subSubject);
                    for (int i = 0; i < amounts.length; i++) {
                        this.getModel().setValue(AMOUNT + (i + 1), divide(amounts[i], amtUnit), childIndex);
                    }

                    Optional<BigDecimal> optional = Arrays.stream(amounts)
                            .filter(Objects::nonNull)
                            .reduce(BigDecimal::add);
                    BigDecimal totalAmt = optional.orElse(null);

                    this.getModel().setValue("totalamt", divide(totalAmt, amtUnit), childIndex);
                    subjectToIndexMap.put(subSubject, childIndex);
                }
            }
        }
        // 增加合计行
        setValue_totalRow(ResManager.loadKDString("净敞口", "ExRateGapAnalysisEdit_2", "tmc-mrm-formplugin", new Object[0]),
                gapAnalysisModel.getResultData(), amtUnit, totalRowIndexList);

        // 展开所有行，设置合计行背景颜色
        TreeEntryGrid treeGrid = this.getView().getControl("gapanalysisentity");
        int[] totalRowIndexArray = totalRowIndexList.stream().mapToInt(Integer::valueOf).toArray();
        treeGrid.expand(totalRowIndexArray);
        treeGrid.setRowBackcolor("rgba(153,217,43,0.07)", totalRowIndexArray);

        // 处理表格列头
        dealColumns(titles);
    }

    private void setValue_totalRow(String totalRowSubjectName,
                                   Map<String, BigDecimal[]> resultData,
                                   BigDecimal amtUnit,
                                   List<Integer> totalRowIndexList) {
        int index = this.getModel().createNewEntryRow("gapanalysisentity");
        totalRowIndexList.add(index);
        this.getModel().setValue("subjectname", totalRowSubjectName, index);
        BigDecimal[] amounts = resultData.get(totalRowSubjectName);
        for (int i = 0; i < amounts.length; i++) {
            this.getModel().setValue(AMOUNT + (i + 1), divide(amounts[i], amtUnit), index);
        }
        Optional<BigDecimal> optional = Arrays.stream(amounts)
                .filter(Objects::nonNull)
                .reduce(BigDecimal::add);
        BigDecimal totalAmt = optional.orElse(null);

        this.getModel().setValue("totalamt", divide(totalAmt, amtUnit), index);
    }

    /**
     * Returns null for a null amount; otherwise scales to two decimals with HALF_UP, e.g.
     * 12345.678 with unit 1000 gives 12.35. A zero unit throws ArithmeticException.
     */
    private BigDecimal divide(BigDecimal amount, BigDecimal amtUnit) {
        if (amount == null) {
            return null;
        }
        return amount.divide(amtUnit, 2, RoundingMode.HALF_UP);
    }

    /**
     * Shows amount1..amountN for N titles with captions titles[0]..titles[N-1], then hides the
     * rest up to MAX_AMT_COLUMN_COUNT.
     */
    private void dealColumns(String[] titles) {
        String[] showColumnKeys = new String[titles.length];
        for (int i = 1; i <= titles.length; i++) {
            ((AmountEdit)this.getView().getControl(AMOUNT + i))
                    .setCaption(new LocaleString(titles[i - 1]));

            showColumnKeys[i - 1] = AMOUNT + i;
        }
        this.getView().setVisible(true, showColumnKeys);

        if (MAX_AMT_COLUMN_COUNT > titles.length) {
            String[] hiddenColumnKeys = new String[MAX_AMT_COLUMN_COUNT - titles.length];
            for (int i = titles.length + 1; i <= MAX_AMT_COLUMN_COUNT; i++) {
                // Example: three titles hide amount4..amount50, written to slots 0..46 because i -
                // 3 - 1 starts at 0.
                hiddenColumnKeys[i - titles.length - 1] = AMOUNT + i;
            }
            this.getView().setVisible(false, hiddenColumnKeys);
        }
    }
}
