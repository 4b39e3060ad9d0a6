/*
 * Checks that RateTypeEnum.getName maps a known code to its label and returns null for an unknown
 * code or for null.
 */
package kd.tmc.mrm.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RateTypeEnumTest {

    @Test
    void nameOfAValueOrNullWhenNoneMatches() {
        assertEquals("浮动利率", RateTypeEnum.getName("float"));
        assertNull(RateTypeEnum.getName("variable"));
        assertNull(RateTypeEnum.getName(null));
    }
}
