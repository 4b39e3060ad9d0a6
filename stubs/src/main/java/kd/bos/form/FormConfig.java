// Stand-in for the host platform's form configuration.
package kd.bos.form;

public class FormConfig {
    private final String appId;
    private final String listFormId;

    public FormConfig(String appId, String listFormId) {
        this.appId = appId;
        this.listFormId = listFormId;
    }

    public String getAppId() {
        return appId;
    }

    public String getListFormId() {
        return listFormId;
    }
}
