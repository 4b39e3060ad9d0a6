// Stand-in for the shared framework's day-count bases.
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    A360, A365
}
