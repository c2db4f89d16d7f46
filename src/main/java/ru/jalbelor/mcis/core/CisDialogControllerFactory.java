/*
 * Lazily created process-wide singleton that hands out one CisDialogController per Context. It
 * creates the controller on first request and returns the same one afterwards, so every caller on
 * one screen shares the same single-dialog slot.
 */
package ru.jalbelor.mcis.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class CisDialogControllerFactory {
    private volatile Map<Context, CisDialogController> contextMap;

    private static volatile CisDialogControllerFactory self = null;

    private CisDialogControllerFactory()
    {
        contextMap = new HashMap<>();
    }

    public static CisDialogControllerFactory getInstance()
    {
        // Double-checked locking: the volatile field lets the unsynchronised first check see a
        // fully built instance, and the lock stops two threads from creating two factories.
        if (self == null) {
            synchronized (CisDialogControllerFactory.class) {
                if (self == null) {
                    self = new CisDialogControllerFactory();
                }
            }
        }
        return self;
    }

    public CisDialogController getController(Context context) {
        if (contextMap.containsKey(context)) {
            return contextMap.get(context);
        }

        CisDialogController obj = new CisDialogController();
        contextMap.put(context, obj);
        return obj;
    }

    /**
     * Forgets the controller of a context that is destroyed, so that the context and its dialog can be freed.
     */
    public void removeController(Context context) {
        contextMap.remove(context);
    }
}
