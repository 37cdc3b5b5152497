/*
 * init does nothing, so calling it has no effect and needs no setup.
 */
package com.obsalin.watch2.Iflytek.OurUtility;

public class UtilityBootstrap
{
    public static void init()
    {
    }
}
