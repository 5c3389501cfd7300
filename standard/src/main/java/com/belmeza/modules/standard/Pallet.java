package com.belmeza.modules.standard;

/**
 * Pallet
 *
 */
public class Pallet extends Product {

    /**
     * Stores pallet dimensions, counted in boxes along X, Y and Z. Nothing here checks their
     * range.
     */
    private int colsX;
    private int rowsY;
    private int layersZ;
    /**
     * This box is the template for the boxes loaded onto the pallet.
     */
    private Product box;

    /**
     * Instantiate a new palletized entity.
     */
    public Pallet() {

    }

    /**
     * Get the column count.
     *
     * @return the column count
     */
    public int getColumnCount() {
        return colsX;
    }

    /**
     * Set the column count.
     *
     * @param columnCount the column count
     */
    public void setColumnCount(int columnCount) {
        this.colsX = columnCount;
    }

    /**
     * Get the row count.
     *
     * @return the row count
     */
    public int getRowCount() {
        return rowsY;
    }

    /**
     * Set the row count.
     *
     * @param rowCount the row count
     */
    public void setRowCount(int rowCount) {
        this.rowsY = rowCount;
    }

    /**
     * Get the layer count.
     *
     * @return the layer count
     */
    public int getLayerCount() {
        return layersZ;
    }

    /**
     * Set the layer count.
     *
     * @param layerCount the layer count
     */
    public void setLayerCount(int layerCount) {
        this.layersZ = layerCount;
    }

    /**
     * Get the box template.
     *
     * @return the box
     */
    public Product getBox() {
        return box;
    }

    /**
     * Set the box template.
     *
     * @param box the box
     */
    public void setBox(Product box) {
        this.box = box;
    }

}
