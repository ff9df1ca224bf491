/*
 * A unit of work with no arguments and no result.
 */
package audiocontext;

interface Task {
    void run();
}
