/*
 * Stand-in for the push service's registrar (Google Cloud Messaging). No push server can be had here: register() makes
 * a registration id on the device, keeps it, and hands it to the app's <package>.GCMIntentService as the service would.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GcmRegistrar {
    private static final String PREFS = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GcmRegistrar() {
    }

    /**
     * Checks nothing in this stub, unlike the real registrar, which throws
     * UnsupportedOperationException on a device without the push service.
     */
    public static void checkDevice(Context context) {
    }

    /** throws when the app declares no push service where the registrar hands its results */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(serviceName(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No service " + serviceName(context).getClassName() + " in the manifest");
        }
    }

    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.length() == 0) {
            regId = UUID.randomUUID().toString();
            prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
        }
        Intent intent = new Intent(GcmBaseIntentService.ACTION_REGISTRATION);
        intent.setComponent(serviceName(context));
        intent.putExtra("registration_id", regId);
        context.startService(intent);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static ComponentName serviceName(Context context) {
        return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }
}
