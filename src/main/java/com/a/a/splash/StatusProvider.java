/*
 * Supplies the status code that SplashScreen polls while waiting in phase 2.
 */
package com.a.a.splash;

public interface StatusProvider
{
    public int getStatus();
}
