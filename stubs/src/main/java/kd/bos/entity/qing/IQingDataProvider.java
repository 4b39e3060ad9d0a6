// Stand-in for the host platform's chart data provider interface.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public interface IQingDataProvider {
    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int start, int limit);

    default List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        return new ArrayList<>();
    }

    default void fireLinkageInfo(List<String> params, String pageId, String formId, String appId) {
    }
}
