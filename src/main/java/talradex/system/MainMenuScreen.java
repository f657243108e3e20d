/*
 * Runs the game's title screen: it loads the menu art, slides the menu bar open from its centre,
 * then lets one entry at a time be cycled with up/down keys or the arrow and bar hit boxes and run
 * on confirm. state moves from 0 to 2 once drawMenuSlide reports the slide is finished, and only
 * then are keys and pointer taps acted on. subState (exit confirm, then exit promo) and promoState
 * (more-games page) lay full-screen overlays over the menu. The sound/speed settings panel is
 * pushed as a canvas layer and reports back through the WidgetListener callbacks. onKey runs once
 * per key event, advances the scroll and blink counters and repaints.
 */
package talradex.system;

import talradex.GameMIDlet;
import talradex.system.client.Animation;
import talradex.system.client.GameView;
import talradex.system.client.ScreenListener;
import talradex.system.client.Widget;
import talradex.system.client.WidgetListener;
import talradex.system.ui.MenuPanel;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主菜单屏
public final class MainMenuScreen implements ScreenListener, WidgetListener {
	GameView canvas;
	/** 菜单项的文字 */
	String[] menuItems;
	/** 0 : 选择开始游戏；1 : 载入游戏；2 : 更多游戏；3: 系统设定；4: 游戏说明；5 : 关于我们；6 : 退出游戏; */
	byte[] menuIds;
	int screenWidth;
	int screenHeight;
	/** 选项的框. */
	MenuPanel settingsPanel;
	/** 按键选择的项目. */
	static int selectedIndex;
	Graphics graphics;
	/** 标题图. */
	Image titleImage;
	Image menuBackground;
	/** 滑动效果 */
	protected int slideOffset;
	/** 滑动效果速度 */
	protected int slideSpeed = 4;
	/**
	 * Number of menu entries, taken from menuIds.length; it is the wrap bound for up/down
	 * selection.
	 */
	int count;
	/** 0 : 入场动画中；2 : 等待选择 */
	byte state;
	/** 菜单的动画 */
	Animation mascot;
	GameMIDlet midlet;
	/** 推荐界面的logo */
	Image dynamicLogo;
	/** 0 : 菜单；1 : 确认退出；2 : 退出前的推荐界面 */
	int subState;
	/** 推荐信息的提示. */
	String[] footerLabels = {"更多精彩游戏", "尽在游戏频道", "Wap.gamechannel.example"};
	/** 推荐其他游戏的状态 */
	int promoState;
	/** 文字滚动x坐标. */
	int scrollX;
	/** 文字滚动y坐标. */
	int scrollY;
	/**
	 * Counts 0..16 and wraps; the side arrows are drawn only while it is below 8, so they blink.
	 */
	int blinkFrame;
	/**
	 * Time of the last mascot frame step, so the animation advances at most every 200 ms whatever
	 * the repaint rate.
	 */
	long lastAnimTime;
	/**
	 * Set by onPause and cleared by onPlay, so each transition runs once.
	 */
	boolean paused;

	public final void onEvent(GameView gameView) {
		canvas = gameView;
		graphics = canvas.getCanvasGraphics();
		screenWidth = GameView.getScreenWidth();
		screenHeight = GameView.getScreenHeight();
		midlet = (GameMIDlet) gameView.getMidlet();
		// These are static MenuPanel sizes, so on tall screens every panel built afterwards,
		// including the load and settings panels here, uses 200x240.
		if (screenHeight >= 360) {
			MenuPanel.baseWidth = 200;
			MenuPanel.baseHeight = 240;
		}
		gameView.clearKeyIcons();
		try {
			Animation.load("fmccc", null, false, (byte) 0);
			menuBackground = Animation.find("fmccc_0", false).getImage();
			// The slide starts fully closed: drawMenuSlide shrinks this from the image width to 0.
			slideOffset = menuBackground.getWidth();
			Animation.load("piao", null, false, (byte) 0);
			mascot = Animation.find("piao_0", false);
			// 菜单项的文字设定.
			menuItems = new String[] {"开始游戏", "载入游戏", "更多游戏", "系统设定", "游戏说明", "关于我们", "退出游戏"};
			//  0 : 选择开始游戏 / 1 : 载入游戏 / 2 : 更多游戏 / 3: 系统设定 / 4: 游戏说明 / 5 : 关于我们 / 6 : 退出游戏
			menuIds = new byte[] {0, 1, 2, 3, 4, 5, 6};
			dynamicLogo = GameView.loadImage("/dynamicLogo/last");
			count = menuIds.length;
			// selectedIndex is static and keeps its last value across screens; it is moved to the
			// load entry only when a save slot header is nonzero.
			if (GameController.saveHeader[1] != 0 || GameController.saveHeader[2] != 0 || GameController.saveHeader[3] != 0) {
				selectedIndex = 1;
			}
			titleImage = GameView.loadImage("/title");
			// 屏幕初始化结束时，游戏的初始状态
			state = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameController.playMusic((byte) 0, (byte) -1);
		GameView.textWidth("一二三四");
	}

	public final void onShow() {
		canvas.setKeyIcons((byte) 0, (byte) 1);
	}

	public final void onHide() {
		// Only titleImage and mascot are dropped; menuBackground and dynamicLogo stay referenced
		// until this object is gone.
		titleImage = null;
		mascot = null;
		Animation.clearAll();
		GameController.stopMusic((byte) 100);
		System.gc();
		try {
			Thread.sleep(20L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onKey(int key) {
		// Keys are ignored while the slide-in runs (state 0), but the counters below still advance
		// and the frame is still drawn.
		if (state != 0) {
			//等待选择
			if (state == 2) {
				if (key == 4) {// 上一项
					// Selection moves only on the plain menu: with the exit dialog or promo page
					// showing, up/down leave selectedIndex alone, e.g. from 0 up it wraps to count
					// - 1 = 6.
					if (subState == 0 && promoState == 0 && --selectedIndex < 0) {
						selectedIndex = count - 1;
					}
				} else if (key == 8) {// 下一项
					if (subState == 0 && promoState == 0 && ++selectedIndex >= count) {
						selectedIndex = 0;
					}
				} else if (key == 16 || key == 25) {// 确认
					// Confirm is not gated by the overlays; because selection is frozen there,
					// confirming again re-runs the same entry, which is how entries 2 and 6 step
					// through their pages.
					runMenuItem(menuIds[selectedIndex]);
				} else if (key == 64) {// 返回
					// Back closes the promo page first. In subState 2 it sets GameMIDlet.exitRequested
					// instead.
					if (promoState == 1) {
						promoState = 0;
						canvas.setKeyIcons((byte) 0, (byte) 1);
					}
					if (subState == 1) {// 取消退出
						subState = 0;
						canvas.setKeyIcons((byte) 0, (byte) 1);
					} else if (subState == 2) {
						GameMIDlet.exitRequested = true;
					}
				}
				canvas.resetKeys();
			}
		}
		// Both scroll positions run down by one per call and jump back to +screenWidth once they
		// reach -screenWidth.
		scrollX--;
		if (scrollX <= -screenWidth) {
			scrollX = screenWidth;
		}
		scrollY--;
		if (scrollY <= -screenWidth) {
			scrollY = screenWidth;
		}
		if (++blinkFrame > 16) {
			blinkFrame = 0;
		}
		render(graphics);
	}

	/** 画面的渲染.
	 * @param graphics
	 */
	public final void render(Graphics graphics) {
		final int lightBlue = 0x8EC2FF;
		graphics.setColor(lightBlue);
		// Background and title are redrawn on every frame before any overlay.
		graphics.fillRect(0, 0, screenWidth, screenHeight); 
		graphics.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		// The first frame after the slide ends switches to state 2 once, clearing stale keys so no
		// press made during the slide is acted on.
		if (!drawMenuSlide(graphics) && state != 2) {
			state = 2;
			canvas.resetKeys();
			canvas.setKeyIcons((byte) 0, (byte) 1);
		}

		if (promoState == 1) {
			graphics.setColor(0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(dynamicLogo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			graphics.setColor(0xFFFFFF);
			// The shift applies to the whole difference, so the three lines are centred as a
			// block, e.g. height 320 and fontHeight 16 give (320 - 48) >> 1 = 136.
			int y = screenHeight - (footerLabels.length * GameView.fontHeight) >> 1;
			for (int i = 0; i < 3; i++) {
				graphics.drawString(footerLabels[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
				y += GameView.fontHeight;
			}
			graphics.drawString("确认", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("退出", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		} else if (subState == 1) {
			graphics.setColor(0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("是否退出游戏?", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("是", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("否", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		} else if (subState == 2) {
			graphics.setColor(0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(dynamicLogo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			graphics.setColor(0xFFFFFF);
			int y = screenHeight - (footerLabels.length * GameView.fontHeight) >> 1;
			for (int i = 0; i < 3; i++) {
				graphics.drawString(footerLabels[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
				y += GameView.fontHeight;
			}
			graphics.drawString("确认", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("退出", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		} else if (state == 2) {
			// The bar top, screenHeight - fontHeight - 45, is shared with drawMenuSlide and the
			// pointer hit boxes. Change them together.
			graphics.drawImage(menuBackground, screenWidth >> 1, screenHeight - GameView.fontHeight - 45, Graphics.HCENTER | Graphics.TOP);
			// The label is vertically centred in the bar image and shifted 5 px right; entry 2 is
			// drawn red, all others white.
			MenuPanel.drawOutlinedText(menuItems[selectedIndex], (screenWidth >> 1) + 5, screenHeight - GameView.fontHeight - 45 + ((menuBackground.getHeight() - GameView.fontHeight) >> 1), selectedIndex == 2 ? 0xFF0000 : 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP, graphics);
			if (mascot != null) {
				mascot.drawAt(screenWidth >> 1, 150, graphics);
				if (System.currentTimeMillis() - this.lastAnimTime > 200L) {
					this.lastAnimTime = System.currentTimeMillis();
					mascot.advance();
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The arrows sit 16 px outside each end of the bar, left one anchored by its left
			// edge, right one by its right edge.
			if (blinkFrame < 8) {
				graphics.drawImage(GameView.buttonImages[4], ((screenWidth - menuBackground.getWidth()) >> 1) - 16, screenHeight - GameView.fontHeight - 45, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(GameView.buttonImages[5], ((screenWidth + menuBackground.getWidth()) >> 1) + 16, screenHeight - GameView.fontHeight - 45, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/** 菜单框的展开动画
	 * @param graphics
	 * @return 显示动画  true : 进行中 false : 结束
	 */
	private boolean drawMenuSlide(Graphics graphics) {
		// Each call narrows the remaining offset by slideSpeed, e.g. a 160 px wide bar with speed
		// 4 opens in 40 frames; once it reaches 0 the clip is restored to the full screen and
		// false is returned.
		if (this.slideOffset != 0) {
			this.slideOffset -= this.slideSpeed;
		}
		if (this.slideOffset <= 0) {
			this.slideOffset = 0;
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			return false;
		}
		// The clip width is the image width minus the offset and its left edge is moved so the
		// visible strip stays centred, e.g. width 160, offset 80: an 80 px strip from centre - 40.
		graphics.setClip((this.screenWidth >> 1) - ((this.menuBackground.getWidth() >> 1) - (this.slideOffset >> 1)), this.screenHeight - GameView.fontHeight - 45, this.menuBackground.getWidth() - this.slideOffset, this.menuBackground.getHeight());
		graphics.drawImage(this.menuBackground, screenWidth >> 1, screenHeight - GameView.fontHeight - 45, Graphics.HCENTER | Graphics.TOP);
		return true;
	}

	/** 画面选择的项目点击时的动作
	 * @param widget
	 */
	public final void onSelect(Widget widget) {
		// Only the settings panel held in this.settingsPanel is handled. Value 0 toggles sound and
		// value 1 toggles speed (4 slow, 8 fast).
		if (widget == this.settingsPanel) {
			int value = this.settingsPanel.getSelectedValue();
			if (value == 0) {//声音
				if (GameController.isSoundOn()) {//声音是开的
					GameController.setSoundOption((byte) 0, false);//关声音
					this.settingsPanel.setItem("声音-已关", this.settingsPanel.getSelected());
				} else {
					GameController.setSoundOption((byte) 1, false);
					this.settingsPanel.setItem("声音-已开", this.settingsPanel.getSelected());
				}
			} else if (this.settingsPanel.getSelectedValue() == 1) {
				if (GameController.isFastSpeed()) {
					GameController.setSpeedOption((byte) 4);
					this.settingsPanel.setItem("移动速度-慢", this.settingsPanel.getSelected());
				} else {
					GameController.setSpeedOption((byte) 8);
					this.settingsPanel.setItem("移动速度-快", this.settingsPanel.getSelected());
				}
			}
			// The field is cleared before the layer is popped, so any later callback from this
			// panel no longer matches and is ignored.
			this.settingsPanel = null;
			this.canvas.popLayer();
			this.canvas.resetKeys();
			this.canvas.setKeyIcons((byte) 0, (byte) 1);
		}
	}

	public final boolean onPointer(int x, int y) {
		if (state != 2) {
			return false;
		}
		// Taps are translated into the same key codes onKey handles. The arrow boxes are 20 px
		// wide strips just outside the bar, spanning 10 px above to 30 px below its top, and are
		// tested before the centre box, which they do not overlap horizontally.
		if (x > ((screenWidth - menuBackground.getWidth()) >> 1) - 20 
				&& x < (screenWidth - menuBackground.getWidth()) >> 1) {
			if (y > screenHeight - GameView.fontHeight - 55 && y < screenHeight - GameView.fontHeight - 15) {
				canvas.keyState = 4;
				//菜单项目选择,左箭头
				return true;
			}
		}
		if (x > (screenWidth + menuBackground.getWidth()) >> 1 && x < ((screenWidth + menuBackground.getWidth()) >> 1) + 20) {
			if (y > screenHeight - GameView.fontHeight - 55 && y < screenHeight - GameView.fontHeight - 15) {
				canvas.keyState = 8;
				//菜单项目选择,右箭头
				return true;
			}
		}
		// The bar box spans the image width and reaches 15 px above and 35 px below the bar top,
		// so it is a little taller than the arrow boxes.
		if (x > (screenWidth >> 1) - (menuBackground.getWidth() >> 1) && x < (screenWidth >> 1) + (menuBackground.getWidth() >> 1)) {
			if (y > screenHeight - GameView.fontHeight - 60 && y < screenHeight - GameView.fontHeight - 10) {
				canvas.keyState = 16;
				//菜单项目选择,确认
				return true;
			}
		}
		// A 30x30 corner at the bottom left also confirms, matching where the overlays draw their
		// left soft-key label.
		if (x > 0 && x < 30 && y > screenHeight - 30) {
			canvas.keyState = 16;
			//左下角，确认
			return true;
		}
		return false;
	}

	public final void onRightKey(Widget widget) {
		if (widget == this.settingsPanel) {
			// Closes the settings panel without changing any option.
			this.settingsPanel = null;
			this.canvas.popLayer();
			this.canvas.resetKeys();
			this.canvas.setKeyIcons((byte) 0, (byte) 1);
		}
	}

	public final void onLeftKey(Widget widget) {
		// Left soft key behaves as a selection, applying the toggle.
		onSelect(widget);
	}

	/** 0 : 选择开始游戏；1 : 载入游戏；2 : 更多游戏；3: 系统设定；4: 游戏说明；5 : 关于我们；6 : 退出游戏
	 * @param itemId 
	 */
	private void runMenuItem(int itemId) {
		switch (itemId) {
			case 0 : {//开始游戏
				// -1 is not a slot index; loading sets currentSlot to the chosen slot 0..2.
				GameController.currentSlot = -1;
				canvas.requestScreen((byte) 4);
				return;
			}
			case 1 : {//选择载入的游戏
				// Copies the three slot status bytes; the panel below is only offered when at
				// least one is nonzero, otherwise a new story starts.
				byte[] slotStates = new byte[]{GameController.saveHeader[1], GameController.saveHeader[2], GameController.saveHeader[3]};
				String[] items = null;
				for (int i = 0; i < slotStates.length; i++) {
					if (slotStates[i] != 0) {
						//有游戏存档的话
						items = new String[] {GameController.slotNames[0], GameController.slotNames[1], GameController.slotNames[2]};
						break;
					}
				}
				if (items == null) {
					//如果没有游戏存档的话，进入故事的开始
					GameController.currentSlot = -1;
					canvas.requestScreen((byte) 4);
					return;
				}
				//   选择哪件的画面
				MenuPanel loadChoice = new MenuPanel(screenWidth, items.length + 1, "故事进度", items, null, null, canvas, this);
				loadChoice.setPos(MenuPanel.baseOffsetX, (screenHeight >> 1) - (loadChoice.getHeight() >> 1));
				loadChoice.setSize(MenuPanel.baseWidth, loadChoice.getHeight());
				loadChoice.setKeyCodes((byte) 0, (byte) 1);
				//打开选择项目的窗口
				final int slot = MenuPanel.runMenu(false, loadChoice, canvas);
				// runMenu's result is used at once as the slot index, -1 meaning none; a slot
				// loads only when its status is exactly 1, and any other status just returns to
				// the menu.
				if (slot != -1) {
					byte status = GameController.saveHeader[1 + slot];
					if (status == 1) {
						GameController.currentSlot = (byte) slot;
						canvas.requestScreen((byte) 4);
					}
				}
				return;
			}
			case 2 : {//更多游戏
				// The first confirm only opens the promo page; a second confirm while it shows
				// opens the platform request.
				if (promoState == 0) {
					promoState = 1;
					canvas.clearKeyIcons();
				} else {
					if (promoState == 1) {
						try {
							midlet.platformRequest("http://portal.example/games/more");
							// If platformRequest throws, this line is skipped and the game keeps
							// running.
							GameMIDlet.exitRequested = true;
						} catch (ConnectionNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				return;
			}
			case 3 : {
				// 声明存在的选项
				byte[] optionKeys = new byte[]{0, 1};
				String[] optionLabels = {GameController.isSoundOn() ? "声音-已开" : "声音-已关", GameController.isFastSpeed() ? "移动速度-快" : "移动速度-慢"};
				// Kept in the settingsPanel field so onSelect and onRightKey can recognise this panel.
				settingsPanel = new MenuPanel(screenWidth, optionKeys.length + 1, "系统选项", optionLabels, null, optionKeys, canvas, this);
				settingsPanel.setPos(MenuPanel.baseOffsetX, (screenHeight >> 1) - (settingsPanel.getHeight() >> 1));
				settingsPanel.setSize(MenuPanel.baseWidth, settingsPanel.getHeight());
				settingsPanel.setListener(this);
				settingsPanel.setKeyCodes((byte) 0, (byte) 1);
				canvas.pushLayer(settingsPanel);
				return;
			}
			case 4: {//游戏说明
				canvas.resetKeys();
				canvas.clearKeyIcons();
				String infoText = "游戏简介：\n“少女”这一词里，充满着青春和梦幻。生活中，自己身边是否常常会出现像梦幻一般的少女呢？和自己擦肩而过的心仪对象又有多少呢？那些曾经错过的，还有将要失去的恋爱机会，都是叫人杯具。爱情就是要该出手时就出手！\n" +
								"现在星河游戏隆重推出《我们要恋爱之校园篇》游戏第一号主角是个没有恋爱经验的大学生，但是身边出现了三个像天使一样美丽的少女，男主角不得不为此心动，他要如何去赢得她们的芳心呢？这要靠大家来帮助他，同时也给自己一次模拟的恋爱大作战！吸收恋爱的经验值！\n" +
								"“神马都是浮云，哥就要赢得少女心！”\n" +
								"游戏操作：\n" +
								"上、下键或数字2键、8键分别控制上、下选择项单。\n" +
								"左、右键或数字4键、6键分别控制左、右选择项单。\n" +
								"确定键或数字5键为确定按键。\n" +
								"左功能键为选择确认键。\n" +
								"右功能键呼出主菜单。\n" +
								"自定义触摸作用：\n" +
								"自定义触摸是用于在游戏时，回答问题时启动自定义触摸功能就可以对某女生进行触摸行为，而使女生对你的心跳值大大提高。\n" +
								"通关条件 : \n" +
								"游戏时间为三十天，当时间到达三十天时，对某女生的心跳值大于75，而且在第三十天把指定的物品送给指定女生，方可通关。\n" +
								" \n";

				//显示游戏说明
				canvas.scrollText(infoText, 60L);
				canvas.setKeyIcons((byte) 0, (byte) 1);
				return;
			}
			case 5: {
				canvas.resetKeys();
				canvas.clearKeyIcons();
				canvas.scrollText("云端互动独家发行\n" +
						"publisher.example\n" +
						"客服电话：010-00000000\n" +
						"客服信箱：support@publisher.example", 60L);
				canvas.setKeyIcons((byte) 0, (byte) 1);
				return;
			}
			case 6: {//退出游戏
				// Exit runs in three steps: first confirm opens the yes/no page (1), the next
				// moves to the promo page (2), and confirming there opens the platform request
				// without setting the exit flag.
				if (subState == 0) {
					canvas.clearKeyIcons();
					subState = 1;
					return;
				}
				if (subState != 1) {
					if (subState == 2) { 
						try {
							this.midlet.platformRequest("http://portal.example/games/more");
						} catch (ConnectionNotFoundException e) {
							e.printStackTrace();
						}
					}
					return;
				} 
				subState = 2;
				return;
			}
		}
	}

	public final void onPlay() {
		// Acts only after onPause has set paused, so repeated calls do nothing. It takes a fresh
		// Graphics from the canvas.
		if (!paused) {
			return;
		}
		// The Graphics is fetched again on resume instead of reusing the one taken in onEvent.
		this.graphics = this.canvas.getCanvasGraphics();
		GameView.waitingForKey = true;
		this.paused = false;
	}

	public final void onPause() {
		if (this.paused) {
			return;
		} 
		// Music is stopped once on pause; the paused guard keeps repeated pauses from calling it
		// again.
		MidiPlayer.stopSafely();
		this.paused = true;
	}

	public final void onRelease() {
		GameView.waitingForKey = false;
		// Music restarts only when bit 0 of saveHeader[0] is set.
		if ((GameController.saveHeader[0] & 1) != 0) {
			//重新启动midi音乐
			MidiPlayer.restart();
		}
	}
}
