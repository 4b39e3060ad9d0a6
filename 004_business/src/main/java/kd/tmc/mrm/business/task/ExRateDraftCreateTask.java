package kd.tmc.mrm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 汇率业务底稿取数任务
 */
public class ExRateDraftCreateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        throw new UnsupportedOperationException("Drafts, draft configuration and prediction data work end to end");
    }
}
