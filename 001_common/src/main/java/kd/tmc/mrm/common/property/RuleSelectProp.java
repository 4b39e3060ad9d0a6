/*
 * Holds a single string key constant, RULE, whose value is "rule".
 */
package kd.tmc.mrm.common.property;

public class RuleSelectProp {

	public static final String RULE = "rule";
}
