// Stand-in for the R8 shrinker's outlined helpers: each does what the code it was taken from did.
package com.android.tools.r8;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class GeneratedOutlineSupport {
    public static Bundle outline7(String key1, int value1, String key2, int value2) {
        Bundle bundle = new Bundle();
        bundle.putInt(key1, value1);
        bundle.putInt(key2, value2);
        return bundle;
    }

    public static Bundle outline8(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    public static Bundle outline9(String key1, String value1, String key2, String value2) {
        Bundle bundle = new Bundle();
        bundle.putString(key1, value1);
        bundle.putString(key2, value2);
        return bundle;
    }

    public static String outline19(String prefix, int value) {
        return prefix + value;
    }

    public static void outline40(RemoteClient.Callback<Void> callback, Client client, String path, Bundle params) {
        client.performRemoteCall(path, params, new BaseRemoteManager.VoidCallback(callback));
    }

    public static <T extends Model> void outline41(RemoteClient.Callback<T> callback, Class<T> modelClass, Client client, String path, Bundle params) {
        client.performRemoteCall(path, params, new BaseRemoteManager.ModelCallback<>(callback, modelClass));
    }

    public static <T extends Model> void outline42(RemoteClient.Callback<ImmutableList<T>> callback, Class<T> modelClass, Client client, String path, Bundle params) {
        client.performRemoteCall(path, params, new BaseRemoteManager.ModelListCallback<>(callback, modelClass));
    }
}
