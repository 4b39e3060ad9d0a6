/*
 * Holds one public static final int constant, set to five.
 */
package kd.tmc.mrm.formplugin.common;

public class Constant {
    // 最大场景数
    public static final int MAX_SCENARIO_SIMULATION_COUNT = 5;
}
