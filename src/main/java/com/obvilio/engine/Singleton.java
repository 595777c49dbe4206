package com.obvilio.engine;

/**
 * The first call creates the instance, and every later call returns that same one.
 */
public final class Singleton
{
    private static Singleton instance;
    
    private Singleton() {
    }
    
    public static final Singleton getInstance() {
        Singleton instance;
        if (Singleton.instance == null) {
            instance = new Singleton();
            Singleton.instance = instance;
        }
        else {
            instance = Singleton.instance;
        }
        return instance;
    }
}
