/*
 * Checks that exception ids keep only the low byte: 0x1234 gives 0x34, while 0x1FF and -1 both
 * give 255.
 */
package com.dralero.mid.exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DraleroApiExceptionTest {
    @Test
    public void idsKeepTheLowByte() {
        assertEquals(0x34, new DraleroApiException.PrinterException(0x1234).getEventId());
        DraleroApiException.IndicationException e = new DraleroApiException.IndicationException(0x1FF, -1);
        assertEquals(255, e.getDevId());
        assertEquals(255, e.getEventId());
    }
}
