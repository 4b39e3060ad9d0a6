/*
 * Holds the outcome of placing a date into configured sections: the section index and a text
 * description. SectionCfgModel.get returns it.
 */
package kd.tmc.mrm.common.model.section;

/**
 * 区间匹配结果：非负为区间索引；-1 在区间左侧，-2 在区间右侧，-3 空日期落在有右端点的区间。
 */
public class MatchResult {

    private final int index;

    private final String desc;

    public MatchResult(int index, String desc) {
        this.index = index;
        this.desc = desc;
    }

    public int getIndex() {
        return index;
    }

    public String getDesc() {
        return desc;
    }
}
