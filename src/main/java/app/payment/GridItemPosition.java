package app.payment;

import lt.lanlelin.luminor.griditems.GridItemView;

/**
 * One slot of the home grid: the tile in it, its page and its top-left corner. A slot counts as
 * taken (visible) until it is emptied.
 */
public class GridItemPosition {

    private GridItemView gridItem;
    private int index;
    private float x;
    private float y;
    private boolean visible = true;

    public GridItemView getGridItem() { return gridItem; }
    public void setGridItem(GridItemView gridItem) { this.gridItem = gridItem; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    /** The slot's centre; tiles are square, so the tile's width serves both axes. */
    public float getCenterX() { return x + gridItem.getLayoutParams().width / 2.0F; }
    public float getCenterY() { return y + gridItem.getLayoutParams().width / 2.0F; }
}
