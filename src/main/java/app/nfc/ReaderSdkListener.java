/*
 * Passes the reader service's bind callback to a waiting thread by offering the outcome to the
 * queue that bindReader polls.
 */
package app.nfc;

import com.reader.service.IReaderSdkListener;

import java.util.concurrent.BlockingQueue;

public final class ReaderSdkListener implements IReaderSdkListener {
    public final BlockingQueue resultQueue;
    public final TelpoNfcReader reader;

    public ReaderSdkListener(TelpoNfcReader reader, BlockingQueue resultQueue) {
        this.reader = reader;
        this.resultQueue = resultQueue;
    }

    @Override
    public void onBindResult(boolean success) {
        // offer does not block, so a repeated callback is dropped once the queue is full.
        resultQueue.offer(Boolean.valueOf(success));
    }

}
