package org.jalrenor.access.server.home;

/**
 * The server's system settings, as the system endpoints read them.
 */
public class SystemConfig {

    private final Helper helper;

    public SystemConfig(boolean exposeApplicationHeaders) {
        this.helper = new Helper(exposeApplicationHeaders);
    }

    public Helper helper() {
        return helper;
    }

    /**
     * Answers questions on the settings.
     */
    public static class Helper {

        private final boolean exposeApplicationHeaders;

        private Helper(boolean exposeApplicationHeaders) {
            this.exposeApplicationHeaders = exposeApplicationHeaders;
        }

        /**
         * Whether anonymous callers of /v1/system/ping get the node and service id headers too.
         */
        public boolean exposeApplicationHeaders() {
            return exposeApplicationHeaders;
        }
    }
}
