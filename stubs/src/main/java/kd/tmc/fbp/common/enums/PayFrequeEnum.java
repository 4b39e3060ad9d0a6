// Stand-in for the shared framework's payment frequencies.
package kd.tmc.fbp.common.enums;

public enum PayFrequeEnum {
    YEAR, HALFYEAR, QUARTER, MONTH
}
