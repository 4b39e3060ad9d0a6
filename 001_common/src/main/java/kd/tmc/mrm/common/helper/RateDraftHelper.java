package kd.tmc.mrm.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 底稿取数相关公共方法
 */
public class RateDraftHelper {

    private static final String TODO = "Drafts, draft configuration and prediction data work end to end";

    public static Map<String, String> getSourceBillNumber(DynamicObject dataSource) {
        throw new UnsupportedOperationException(TODO);
    }

    public static Map<String, Object> genRateDraftDataExample(DynamicObject draftCfg) {
        throw new UnsupportedOperationException(TODO);
    }

    public static Map<String, Object> genExRateDraftDataExample(DynamicObject draftCfg) {
        throw new UnsupportedOperationException(TODO);
    }
}
