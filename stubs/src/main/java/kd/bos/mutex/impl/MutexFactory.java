package kd.bos.mutex.impl;

import kd.bos.mutex.DataMutex;

/**
 * Stand-in for the host's mutex factory.
 */
public class MutexFactory {
    public static DataMutex createDataMutex() {
        return DataMutex.create();
    }
}
