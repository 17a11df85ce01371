/*
 * States of a lifecycle component; LifeCycleSupport.stop depends on this declaration order when it
 * compares states.
 */
package jeus.util.server.lifecycle;

public enum LifeCycleStates {
    FAILED, STOPPED, STARTING, STARTED, STOPPING
}
