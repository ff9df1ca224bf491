/*
 * Abstract Thread subtype with no members; subclasses supply their own run.
 */
package threads;

public abstract class WorkerThread extends Thread {

}
