/*
 * Shows the main character's self-introduction card over the running game view. The constructor
 * fixes position and size, loads the avatar image and builds the text lines once through
 * GameController's shared StringBuilder; paint then draws the game frame, a rounded frame, a title
 * box, a name box, the avatar and three rows of paired text. Pointer and key input are not acted
 * on, and update drops every text and image reference.
 */
package talradex.system;

import talradex.system.client.Animation;
import talradex.system.client.GameView;
import talradex.system.client.Widget;
import talradex.system.ui.MenuPanel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProfilePanel extends Widget {
	GameController game;
	/** 个人头像的图片 */
	Image avatar = null;
	int frameLeft;
	int frameTop;
	String heading = "自我介绍";
	String ageText;
	String heightText;
	String weightText;
	String bloodTypeText;
	String signText;
	String hobbyText;

	public ProfilePanel(GameController game, GameView layerStack, int width, int height) {
		this.game = game;
		setPos(MenuPanel.baseOffsetX, MenuPanel.baseOffsetY);
		setSize(width, height);
		// The frame is centred with MenuPanel's base size, while the content below is laid out
		// from baseOffsetX/baseOffsetY.
		frameLeft = ((game.screenWidth - MenuPanel.baseWidth) >> 1);
		frameTop = ((game.screenHeight - MenuPanel.baseHeight) >> 1);
		Animation.load("touxiang", null, false, (byte) 0);
		this.avatar = Animation.find("touxiang_0", false).getImage();
		// The image reference is taken before clearAll, so only the avatar outlives the cleared
		// animation cache.
		Animation.clearAll();
		buildTexts();
	}

	/** 设定个人信息的字符 */
	private void buildTexts() {
		// The buffer is shared, so it is emptied before each line and its contents copied out with
		// toString before the next use; all fields read index 0, the main character.
		GameController.sharedBuffer.delete(0, GameController.sharedBuffer.length());
		GameController.sharedBuffer.append(Integer.toString(GameObject.characterAges[0])).append("岁");
		this.ageText = GameController.sharedBuffer.toString();

		GameController.sharedBuffer.delete(0, GameController.sharedBuffer.length());
		GameController.sharedBuffer.append(" 身高").append(Integer.toString(GameObject.characterHeights[0])).append("cm");
		this.heightText = GameController.sharedBuffer.toString();

		GameController.sharedBuffer.delete(0, GameController.sharedBuffer.length());
		GameController.sharedBuffer.append("体重").append(Integer.toString(GameObject.characterWeights[0])).append("kg");
		this.weightText = GameController.sharedBuffer.toString();

		GameController.sharedBuffer.delete(0, GameController.sharedBuffer.length());
		GameController.sharedBuffer.append(" 血型").append(GameObject.characterBloodTypes[0]);
		this.bloodTypeText = GameController.sharedBuffer.toString();

		this.signText = GameObject.characterSigns[0];

		GameController.sharedBuffer.delete(0, GameController.sharedBuffer.length());
		GameController.sharedBuffer.append("爱好").append(GameObject.characterHobbies[0]);
		this.hobbyText = GameController.sharedBuffer.toString();
	}

	/**
	 * Returning false leaves every tap unhandled by this panel.
	 */
	public final boolean handlePointer(int x, int y) {
		return false;
	}

	public final void update() {
		// Releases every string and the avatar.
		avatar = null;
		heading = null;
		ageText = null;
		heightText = null;
		weightText = null;
		bloodTypeText = null;
		signText = null;
		hobbyText = null;
	}

	public final void onKey(int key) {
		if (!isRepeatKey(key)) {
			return;
		}
	}

	/** 画面的显示 */
	public final void paint(Graphics graphics) {
		// 先画游戏画面
		this.game.render(graphics);

		// 重置裁剪区域
		graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

		// 外框
		Widget.drawRoundFrame(frameLeft - offsetX, frameTop - offsetX, width + offsetX + offsetX, height + offsetX + offsetX, graphics);

		// 取得顶部坐标
		int top = MenuPanel.baseOffsetY;
		// Left edge of the name box, 12 px inside the panel.
		int left = MenuPanel.baseOffsetX + 12;
		final int TEXT_COLOR = 0x790000;

		// 标题框
		drawPlainBorder(MenuPanel.baseOffsetX + ((width - GameView.textWidth("一二三四")) >> 1) - GameView.measureString("一"), top, GameView.measureString("一二三四五六"), GameView.fontHeight + 3, graphics);
		// 标题
		graphics.setColor(TEXT_COLOR);
		// The title is centred on its own measured width, while its box is sized by fixed sample
		// strings.
		graphics.drawString(this.heading, MenuPanel.baseOffsetX + ((width - GameView.textWidth(this.heading)) >> 1), top + 2, Graphics.TOP | Graphics.LEFT);

		// 姓名框
		top += GameView.fontHeight + 10;
		drawPlainBorder(left, top, GameView.measureString("一二三四五"), GameView.fontHeight + 3, graphics);
		graphics.setColor(TEXT_COLOR);
		graphics.drawString(GameObject.characterNames[0], left + GameView.measureString("一"), top + 2, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

		// 头像
		if (this.avatar != null) {
			// The avatar is right-anchored 3 px inside the panel width, level with the name box.
			graphics.drawImage(this.avatar, MenuPanel.baseOffsetX + width - 3, top + 2, Graphics.RIGHT | Graphics.TOP);
		}

		// 文字类的描画
		int x = MenuPanel.baseOffsetX + 5;
		// The detail rows start one font height plus 6 px below the name box top; each row adds
		// fontHeight + 2, and the second item in a row starts right after the first item's
		// measured width.
		int y = top + GameView.fontHeight + 6;
		graphics.setColor(TEXT_COLOR);
		graphics.drawString(this.ageText, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(TEXT_COLOR);
		graphics.drawString(this.heightText, x + GameView.textWidth(this.ageText), y, Graphics.TOP | Graphics.LEFT);
		y += GameView.fontHeight + 2;

		graphics.setColor(TEXT_COLOR);
		graphics.drawString(this.weightText, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(TEXT_COLOR);
		graphics.drawString(this.bloodTypeText, x + GameView.textWidth(this.weightText), y, Graphics.TOP | Graphics.LEFT);
		y += GameView.fontHeight + 2;

		graphics.setColor(TEXT_COLOR);
		graphics.drawString(this.signText, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(TEXT_COLOR);
		graphics.drawString(this.hobbyText, x + GameView.textWidth(this.signText), y, Graphics.TOP | Graphics.LEFT);
	}
}
