package io.galritix.example.gen;

public class GalritixKeys
{
    /**
     * Read by GalritixService.registerGalritix and passed unchanged to GalritixAPI.register.
     */
    public final static String APP_KEY = "YOUR_APP_KEY";
    public final static String DEV_KEY = "YOUR_DEV_KEY";
}
