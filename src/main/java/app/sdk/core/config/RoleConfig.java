package app.sdk.core.config;

/**
 * Set by the game after login.
 */
public class RoleConfig {
    public static String passport;
    public static String serverCode;
    public static String roleId;
}
