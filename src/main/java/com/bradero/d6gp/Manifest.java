package com.bradero.d6gp;

public final class Manifest {
    /**
     * Permission name built from the application id, which keeps push messages limited to this
     * package.
     */
    public static final class permission {
        /**
         * Permission which will ensure that only this application can receive
         * the messages for this app.
         */
        public static final String C2D_MESSAGE = "com.bradero.d6gp.permission.C2D_MESSAGE";
    }
}
