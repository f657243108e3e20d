package talradex.system.client;

/**
 * Receives the three key codes that keyPressed routes away from onKey.
 */
public interface WidgetListener
{
    void onRightKey(final Widget p0);
    
    void onSelect(final Widget p0);
    
    void onLeftKey(final Widget p0);
}
