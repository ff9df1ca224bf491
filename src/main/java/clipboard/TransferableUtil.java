/*
 * Reads data from an AWT Transferable in a requested DataFlavor. getTransferData returns null when
 * the transferable is null or lacks the flavor, and wraps IOException or
 * UnsupportedFlavorException in hutool's UtilException; getText applies it to the string flavor
 * and casts the result to String.
 */
package clipboard;

import cn.hutool.core.exceptions.UtilException;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public abstract class TransferableUtil {
   public static String getText(final Transferable transferable) {
      return (String) getTransferData(transferable, DataFlavor.stringFlavor);
   }
   
   public static Object getTransferData(final Transferable transferable, final DataFlavor dataFlavor) {
      if (null != transferable && transferable.isDataFlavorSupported(dataFlavor)) {
         try {
            return transferable.getTransferData(dataFlavor);
         } catch (final IOException e) {
            throw new UtilException(e);
         } catch (final UnsupportedFlavorException e) {
            throw new UtilException(e);
         }
      }
      return null;
   }
}
