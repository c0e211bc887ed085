package com.dorvovex.moon.free;

public final class Manifest {

    /**
     * Lowercase name follows Android's Manifest.permission convention for permission string
     * constants.
     */
    public final static class permission {

        /**
         * Allows an application to receive C2DM messages
         */
        public static final String C2D_MESSAGE = "com.dorvovex.moon.phases.permission.C2D_MESSAGE";
    }
}
