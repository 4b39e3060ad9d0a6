// Stand-in for the shared framework's application ids.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMC("tmc");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
