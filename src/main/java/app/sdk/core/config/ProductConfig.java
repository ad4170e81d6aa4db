/*
 * Process-wide static holders for the current purchase's product and order id.
 */
package app.sdk.core.config;

public class ProductConfig {
    public static String productId;
    public static String orderId;
}
