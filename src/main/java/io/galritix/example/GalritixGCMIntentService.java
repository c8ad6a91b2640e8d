package io.galritix.example;

// For processing GalritixGCM messages once received by the OS
public class GalritixGCMIntentService extends io.galritix.apiimpl.android.GalritixGCMIntentService
{
}
