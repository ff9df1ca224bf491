/*
 * Checks how clipboard transfer data is read: text comes back as it was, a null transferable or an
 * unsupported flavor gives null, and an IOException from the source surfaces as hutool's unchecked
 * UtilException.
 */
package clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import cn.hutool.core.exceptions.UtilException;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;

import org.junit.Test;

public class TransferableUtilTest {
    @Test
    public void readsTheText() {
        assertEquals("hi", TransferableUtil.getText(new StringSelection("hi")));
    }

    @Test
    public void nullOrUnsupportedGivesNullAndIoErrorsAreUnchecked() {
        assertNull(TransferableUtil.getText(null));
        // A string selection has no image flavor, and the answer is null rather than an exception.
        assertNull(TransferableUtil.getTransferData(new StringSelection("hi"), DataFlavor.imageFlavor));
        // Keeps the text flavor but fails on every read, so only the wrapping of the I/O error is
        // tested.
        Transferable broken = new StringSelection("hi") {
            @Override
            public Object getTransferData(DataFlavor flavor) throws IOException {
                throw new IOException("gone");
            }
        };
        assertThrows(UtilException.class, () -> TransferableUtil.getText(broken));
    }
}
