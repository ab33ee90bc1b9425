package com.velrinor.andvm.stubs;

import java.lang.reflect.InvocationTargetException;

/** Runs a program's own start class, which lives in a module that builds after this one. */
public final class Programs {
    private Programs() {}

    public static void main(String className, String[] args) throws Exception {
        try {
            Class.forName(className).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        }
    }
}
