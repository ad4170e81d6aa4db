package app.sdk.core.pay.view;

/**
 * The view that PayOrderManager reports to.
 */
public interface PayView {
}
