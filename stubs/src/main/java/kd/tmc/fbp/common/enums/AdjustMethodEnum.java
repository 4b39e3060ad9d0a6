// Stand-in for the shared framework's business-day adjustment methods.
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {
    NONE
}
