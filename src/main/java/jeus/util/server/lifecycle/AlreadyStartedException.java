/*
 * Checked exception that LifeCycleSupport.start throws when the component is already in the
 * STARTED state.
 */
package jeus.util.server.lifecycle;

public class AlreadyStartedException extends Exception {
}
