// Stand-in for the shared framework's base class of field key constants.
package kd.tmc.fbp.common.property;

public class TmcBillDataProp {
}
