/*
 * Stand-in for the native engine's library entry: it keeps the registered security filters and
 * the XFA app provider, which the XFA stand-in has no engine to call.
 */
package com.zaltero.sdk.common;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.addon.xfa.AppProviderCallback;

import java.util.HashSet;
import java.util.Set;

public class Library {
    private static final Set<String> securityFilters = new HashSet<>();
    private static AppProviderCallback appProvider;

    public static void registerSecurityCallback(String filter, Object callback) throws PDFException {
        if (filter == null || filter.isEmpty()) {
            throw new PDFException(8);
        }
        securityFilters.add(filter);
    }

    public static boolean isSecurityCallbackRegistered(String filter) {
        return securityFilters.contains(filter);
    }

    public static void registerXFAAppProviderCallback(AppProviderCallback callback) {
        appProvider = callback;
    }

    public static AppProviderCallback getXFAAppProviderCallback() {
        return appProvider;
    }
}
