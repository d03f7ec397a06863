/*
 * Draws a bordered track box and places a thumb frame from GameCanvas.dialogE at the selected row.
 * Negative selections count as row 0.
 */
package unnamed;

public final class ScrollBar {
	public int rowHeight;
	private int thumbCenterX;
	private int thumbY;
	int offsetY;
	int width;
	int height;
	public int count;
	int selectedIndex = 0;

	public final void draw(Graphics g, int x, int y, int selected) {
		if (selected < 0) {
			selectedIndex = 0;
		} else {
			selectedIndex = selected;
		}
		// rowHeight is in 1/256 px, so 512 with row 3 gives y+7+6 = y+13. The last row, unless it
		// is row 0, pins the thumb at y+8+offsetY.
		thumbY = (selectedIndex >= count - 1 && selectedIndex != 0) ? (y + 8 + offsetY) : (y + 8 - 1 + (selectedIndex * rowHeight >> 8));
		thumbCenterX = (width + 1) / 2 + x;
		Assets.clipScreen(g);
		g.setColor(4593672);
		g.drawRect(x, y, width + 1, height + 1);
		g.setColor(12559993);
		g.fillRect(x + 1, y + 1, width, height);
		int thumbLeft = thumbCenterX - 3;
		int thumbTop = thumbY - 5;
		GameCanvas.dialogE.setAction(3, false);
		GameCanvas.dialogE.drawFrame(g, thumbLeft, thumbTop, false, false, GameCanvas.dialogE.frameValueAt(6), 0);
	}
}
