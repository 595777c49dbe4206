/*
 * Lazily creates one shared instance with no fields on the first getInstance call and returns it
 * afterwards.
 */
package com.obvilio.engine;

public final class Singleton
{
    private static Singleton instance;
    
    private Singleton() {
    }
    
    public static final Singleton getInstance() {
        if (Singleton.instance == null) {
            Singleton.instance = new Singleton();
        }
        return Singleton.instance;
    }
}
