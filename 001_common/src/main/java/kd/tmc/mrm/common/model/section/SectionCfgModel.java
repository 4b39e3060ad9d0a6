/*
 * Turns the rows of a section configuration into consecutive date intervals measured from a start
 * date, and finds the interval that holds a given date. init builds one Section per row, links
 * each right bound to the next row's left bound, and derives the column titles. get
 * binary-searches those Sections through match, which asks Section.match and stores each
 * successful hit per date in a shared cache. Later lookups of the same date then return at the
 * first probe.
 */
package kd.tmc.mrm.common.model.section;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 区间配置对象。
 * 包含了简单的节点匹配算法：当日期落在某一个节点区间内，则返回该节点的片区信息
 */
public class SectionCfgModel {

    private static final Date NULL_DATE_KEY = DateUtils.stringToDate("9999-09-09", "yyyy-MM-dd");
    // 缓存机制：待匹配日期，匹配结果
    private ConcurrentHashMap<Date, MatchResult> cache = new ConcurrentHashMap<>();
    // 片区配置信息
    private List<Section> sections;
    // 分组标题
    private String[] sectionTitles;

    public SectionCfgModel(DynamicObject sectionCfg, Date startDate, boolean isGenDesc) {
        init(sectionCfg, startDate);
    }

    public SectionCfgModel(DynamicObject sectionCfg, Date startDate) {
        init(sectionCfg, startDate);
    }

    private void init(DynamicObject sectionCfg, Date startDate) {
        if (EmptyUtil.isAnyoneEmpty(sectionCfg, startDate)) {
            throw new KDBizException("SectionCfgModel build Exception");
        } else {
            // Needs at least two rows: the last-interval step below reads index size-2, and
            // generateTitles reads row 1.
            DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
            sections = new ArrayList<>(sectionEntry.size());
            for(int i = 0; i < sectionEntry.size(); i++) {
                sections.add(new Section());
            }
            // 所有区间的单位都是一致的
            String unit = sectionEntry.get(0).getString("unit");
            sections.get(0).leftClosed = true;
            for(int i = 0; i < sectionEntry.size(); i++) {
                // 索引
                sections.get(i).index = i;

                // 左日期
                DynamicObject row = sectionEntry.get(i);
                // left is an offset from startDate: months for "m", days for "d", years for any
                // other unit. get's binary search only works when left grows from row to row.
                int left = row.getInt("left");
                Date leftDate ;
                if ("m".equals(unit)) {
                    leftDate = DateUtils.getNextMonth(startDate, left);
                } else if ("d".equals(unit)) {
                    leftDate = DateUtils.getNextDay(startDate, left);
                } else {
                    leftDate = DateUtils.getNextYear(startDate, left);
                }
                sections.get(i).leftDate = leftDate;

                // 右闭合
                sections.get(i).rightClosed = (sectionEntry.get(i).getBoolean("iscontains"));

                // 右日期
                if (i != 0) {
                    // Each row's left date closes the previous interval, so the last interval
                    // keeps a null rightDate and stays open-ended.
                    sections.get(i - 1).rightDate = leftDate;
                }

                // 左闭合，通过上一个节点的右闭合信息取反
                if (i > 0) {
                    // A shared boundary goes to exactly one neighbor: if the previous row includes
                    // it on the right, this one excludes it on the left. Example, unit m, lefts 0,
                    // 3, 12, iscontains true, false, true, start S: [S, S+3m], (S+3m, S+12m),
                    // [S+12m, open).
                    sections.get(i).leftClosed = !(sectionEntry.get(i - 1).getBoolean("iscontains"));
                }
            }
            // 最后一个的左闭合规则与倒数第二个值相反
            sections.get(sectionEntry.size() - 1).leftClosed = !sections.get(sectionEntry.size()-2).rightClosed;
            // sectionTitle
            sectionTitles = generateTitles(sectionEntry);
        }
    }

    /**
     * 用二分法快速查找到对应的区间索引
     */
    public MatchResult get(Date date) {
        // 二分法
        int left = 0;
        // -2 moves the search right, -1 moves it left, and -3 (null date) jumps to the last
        // interval. With the intervals above, S+3m first probes mid 1, gets -1 because that left
        // end is open, then matches interval 0, whose right end is closed.
        int right = sections.size() - 1;
        while(left <= right) {
            int mid = (left + right) / 2;
            MatchResult matchResult = match(sections.get(mid), date);
            if (matchResult.getIndex() >= 0) {
                return matchResult;
            }
            if (matchResult.getIndex() == -2) {
                left = mid + 1;
            } else if (matchResult.getIndex() == -1){
                right = mid - 1;
            } else if (matchResult.getIndex() == -3) {
                left = sections.size() - 1;
                right = sections.size() - 1;
            } else {
                throw new KDBizException("Code Logic Exception 1 of SectionCfgModel#get "
                        + DateUtils.formatString(date, "yyyy-MM-dd"));
            }
        }
        // Reached when no interval holds the date, such as a date earlier than the start date.
        throw new KDBizException("Code Logic Exception 2 of SectionCfgModel#get "
                + DateUtils.formatString(date, "yyyy-MM-dd"));
    }

    /**
     * Indexes equal list positions, so this gives the Section at that position, or null when index
     * is out of range.
     */
    public Section getSection(int index) {
        for(Section section : sections) {
            if (index == section.getIndex()) {
                return section;
            }
        }
        return null;
    }

    private MatchResult match(Section section, Date date) {
        // A cached hit is returned whichever section is probed, since it already names the
        // matching interval; misses are not cached because -1 and -2 depend on the probed section.
        if (cache.containsKey(date == null ? NULL_DATE_KEY : date)) {
            return cache.get(date == null ? NULL_DATE_KEY : date);
        } else {
            MatchResult matchResult = section.match(date);
            if (section.getIndex() == matchResult.getIndex()) {
                Date dateKey = date == null ? NULL_DATE_KEY : date;
                cache.put(dateKey, matchResult);
            }
            return matchResult;
        }
    }

    public String[] getSectionTitles() {
        return sectionTitles;
    }

    /**
     * The first title uses row 1's left as its limit, middle titles span a row's left to the next
     * row's left, and the last is open-ended. With lefts 0, 3, 12 in months the titles read within
     * 3 months, 3 to 12 months, and over 12 months.
     */
    private String[] generateTitles(DynamicObjectCollection sectionEntry) {
        String[] columnTitles = new String[sectionEntry.size()];
        String unit = sectionEntry.get(0).getString("unit");
        for(int j = 0; j < sectionEntry.size(); j++) {
            int left = sectionEntry.get(j).getInt("left");
            if (j == 0) {
                left = sectionEntry.get(1).getInt("left");
                if ("m".equals(unit)) {
                    columnTitles[j] = ResManager.loadKDString("%s个月内", "SectionCfgModel_1", "tmc-mrm-common", new Object[]{left});
                } else if ("d".equals(unit)) {
                    columnTitles[j] = ResManager.loadKDString("%s天内", "SectionCfgModel_2", "tmc-mrm-common", new Object[]{left});
                } else {
                    columnTitles[j] = ResManager.loadKDString("%s年内", "SectionCfgModel_3", "tmc-mrm-common", new Object[]{left});
                }
            } else {
                if (j != sectionEntry.size() - 1) {
                    int nextLeft = sectionEntry.get(j + 1).getInt("left");
                    if ("m".equals(unit)) {
                        columnTitles[j] = String.format(ResManager.loadKDString("%1$s到%2$s个月", "SectionCfgModel_4", "tmc-mrm-common"), left, nextLeft);
                    } else if ("d".equals(unit)) {
                        columnTitles[j] = String.format(ResManager.loadKDString("%1$s到%2$s天", "SectionCfgModel_5", "tmc-mrm-common"), left, nextLeft);
                    } else {
                        columnTitles[j] = String.format(ResManager.loadKDString("%1$s到%2$s年", "SectionCfgModel_6", "tmc-mrm-common"), left, nextLeft);
                    }
                } else {
                    if ("m".equals(unit)) {
                        columnTitles[j] = ResManager.loadKDString("%s个月以上", "SectionCfgModel_7", "tmc-mrm-common", new Object[]{left});
                    } else if ("d".equals(unit)) {
                        columnTitles[j] = ResManager.loadKDString("%s天以上", "SectionCfgModel_8", "tmc-mrm-common", new Object[]{left});
                    } else {
                        columnTitles[j] = ResManager.loadKDString("%s年以上", "SectionCfgModel_9", "tmc-mrm-common", new Object[]{left});
                    }
                }
            }
        }
        return columnTitles;
    }
}
