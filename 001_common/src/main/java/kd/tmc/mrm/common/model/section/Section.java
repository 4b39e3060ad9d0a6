/*
 * Holds one date interval of a section configuration: its position, its bounds and whether each
 * end is inclusive; SectionCfgModel fills the package-private fields and calls match during its
 * binary search.
 */
package kd.tmc.mrm.common.model.section;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 节点信息，包含了节点内的时间范围，切分方式等信息。
 */
public class Section {

    // 节点编号，在全体节点的索引序号
    int index;
    boolean leftClosed;
    boolean rightClosed;

    // 左点日期
    Date leftDate;
    // 右点日期
    Date rightDate;

    public int getIndex() {
        return index;
    }

    public boolean isLeftClosed() {
        return leftClosed;
    }

    public boolean isRightClosed() {
        return rightClosed;
    }

    public Date getLeftDate() {
        return leftDate;
    }

    public Date getRightDate() {
        return rightDate;
    }

    /**
     * 匹配日期判断是否属于本区间
     */
    public MatchResult match(Date date) {
        // A null date matches only a section whose rightDate is null, the open-ended last one; any
        // other section returns -3 so the caller jumps to the end.
        if (date == null) {
            if (this.rightDate == null) {
                String desc = genDesc(date);
                return new MatchResult(this.index, desc);
            } else {
                return new MatchResult(-3, null);
            }
        } else {
            // -1 means the date lies before this interval: earlier than leftDate, or equal to it
            // while the left end is open.
            if (!date.after(this.leftDate) && !(this.leftClosed && date.compareTo(this.leftDate) == 0)) {
                return new MatchResult(-1, null);
            } else if (this.rightDate != null && !date.before(this.rightDate) && !(this.rightClosed && date.compareTo(this.rightDate) == 0)) {
                return new MatchResult(-2, null);
            } else {
                String desc = genDesc(date);
                return new MatchResult(this.index, desc);
            }
        }
    }

    /**
     * Builds a localized text with the interval start, followed by the end and the matched date
     * when each is present.
     */
    String genDesc(Date date) {
        String desc = ResManager.loadKDString("区间起点:%s", "Section_1", "tmc-mrm-common",
                new Object[]{DateUtils.formatString(leftDate, "yyyy-MM-dd") + "; "});
        if (this.rightDate != null) {
            desc += ResManager.loadKDString("区间终点:%s", "Section_2", "tmc-mrm-common",
                    new Object[]{DateUtils.formatString(rightDate, "yyyy-MM-dd") + "; "});
        }
        if (date != null) {
            desc += ResManager.loadKDString("缺口时间点:%s", "Section_3", "tmc-mrm-common",
                    new Object[]{DateUtils.formatString(date, "yyyy-MM-dd") + "; "});
        }
        return desc;
    }
}
