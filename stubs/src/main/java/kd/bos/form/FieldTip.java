// Stand-in for the host platform's tip shown beside a field.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel {
        Error, Warning, Info
    }

    private String fieldKey;
    private FieldTipsLevel level;
    private boolean success;
    private String tip;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
