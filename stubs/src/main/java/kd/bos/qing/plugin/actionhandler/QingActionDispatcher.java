// Stand-in for the host platform's chart action dispatcher: a drill-through event {"provider", "params", "formId", "appId"} goes to the provider's fireLinkageInfo.
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class QingActionDispatcher {
    public static void dispatch(CustomEventArgs args, IFormView view) {
        JSONObject event = JSON.parseObject(args.getEventArgs());
        try {
            IQingDataProvider provider = (IQingDataProvider) Class.forName(event.getString("provider")).getDeclaredConstructor().newInstance();
            ((AbstractFormPlugin) provider).setView(view);
            provider.fireLinkageInfo(event.getJSONArray("params").toJavaList(String.class), view.getPageId(),
                    event.getString("formId"), event.getString("appId"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
