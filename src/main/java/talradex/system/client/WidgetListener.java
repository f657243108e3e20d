/*
 * Callbacks a Widget makes for its select, left and right key codes.
 */
package talradex.system.client;

public interface WidgetListener
{
    void onRightKey(final Widget widget);
    
    void onSelect(final Widget widget);
    
    void onLeftKey(final Widget widget);
}
