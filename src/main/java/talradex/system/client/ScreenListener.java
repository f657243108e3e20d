package talradex.system.client;

import javax.microedition.lcdui.Graphics;

/**
 * 场景监听
 */
public interface ScreenListener {

    //显示
    public abstract void onShow();

    //隐藏
    public abstract void onHide();

    //释放
    public abstract void onRelease();

    //事件处理
    public abstract void onEvent(GameView view);

    //渲染
    public abstract void render(Graphics g);

    //播放
    public abstract void onPlay();

    //暂停
    public abstract void onPause();

    //按键
    public abstract void onKey(int keyCode);

    //点击
    public abstract boolean onPointer(int x, int y);
}
