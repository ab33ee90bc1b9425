package com.velrinor.andvm.stubs;

import android.os.Bundle;

/**
 * The intent extras of {@code am start}: {@code --es/--ei/--el/--ef/--ez KEY VALUE} (string,
 * int, long, float, boolean), in the order given; a later value of a key replaces an earlier one.
 */
public final class Extras {
    private Extras() {}

    public static Bundle parse(String[] args) {
        Bundle extras = new Bundle();
        for (int i = 0; i < args.length; i += 3) {
            if (i + 2 >= args.length) {
                throw new IllegalArgumentException("extra without KEY VALUE: " + args[i]);
            }
            String key = args[i + 1];
            String value = args[i + 2];
            switch (args[i]) {
                case "--es": extras.putString(key, value); break;
                case "--ei": extras.putInt(key, Integer.parseInt(value)); break;
                case "--el": extras.putLong(key, Long.parseLong(value)); break;
                case "--ef": extras.putFloat(key, Float.parseFloat(value)); break;
                case "--ez":
                    if (!value.equals("true") && !value.equals("false")) {
                        throw new IllegalArgumentException("--ez " + key + " takes true or false");
                    }
                    extras.putBoolean(key, Boolean.parseBoolean(value));
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]
                            + "; extras are --es/--ei/--el/--ef/--ez KEY VALUE");
            }
        }
        return extras;
    }
}
