package com.belmeza.modules.standard;

import com.belmeza.commands.CommandsDriver;
import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.Model;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Pallet box to handle box loading on pallets.
 *
 *
 */
public class PalletBox extends ConveyorBox {

    private int columns;
    private int rows;
    private int layers;
    /**
     * This is the product of the three sizes and stays 0 until setSizes is called, so before that
     * the pallet already counts as full.
     */
    private int maxSize;
    private List<ConveyorBox> boxes = new ArrayList<>();
    private CommandsDriver driver;

    /**
     * Create a new PalletBox with the pallet main body entity and the central
     * reference system. The extremes of the conveyor will be probed from the
     * bounding box of the entity.
     *
     * @param entity the base pallet entity reference system
     * @param model the model
     * @param center the central reference system (it can be one of the leaves
     * of the entity reference system tree or a created reference system
     * mounted on a leaf of entity)
     * @param driver the commands driver to ammount the boxes.
     */
    public PalletBox(AWRS entity, Model model, WFrame center, CommandsDriver driver) {
        super(entity, model, center);
        this.driver = driver;
    }

    /**
     * Set the pallet sizes.
     *
     * @param columnCount count of columns
     * @param rowCount count of rows
     * @param layerCount count of layers
     */
    public void setSizes(int columnCount, int rowCount, int layerCount) {
        this.columns = columnCount;
        this.rows = rowCount;
        this.layers = layerCount;
        this.maxSize = columnCount * rowCount * layerCount;
    }

    /**
     * Check if the pallet is full.
     *
     * @return true if the pallet is full
     */
    public boolean isFull() {
        return boxes.size() >= maxSize;
    }

    /**
     * Update the weight of the pallet including the loaded boxes.
     *
     * @return the total loaded weight
     */
    public double updateWeight() {
        // The pallet's weight property is replaced by the sum of the loaded boxes only, so any
        // weight the pallet entity had before is overwritten.
        double boxesW = boxes.stream().mapToDouble(this::extractWeight).sum();
        this.entity.setProperty("weight", boxesW);
        return boxesW;
    }

    private double extractWeight(ConveyorBox box) {
        Number weight = (Number) box.entity.getProperty("weight");
        return weight != null ? weight.doubleValue() : 0.0;
    }

    /**
     * Check if the pallet is empty.
     *
     * @return true if the pallet is empty
     */
    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Add a box to the pallet and attach it to the pallet entity.
     *
     * @param box the box to add.
     */
    public void addBox(ConveyorBox box) {
        boxes.add(box);
        // The box is attached so it moves with the pallet; the weight is recomputed after every
        // add.
        driver.attach(box.entity, this.entity);
        updateWeight();
    }

    /**
     * Extract from pallet the next box.
     *
     * @return the box or null if the pallet is empty.
     */
    public ConveyorBox extractNext() {
        if (boxes.size() > 0) {
            // Boxes come off last in, first out, so the top box of the highest layer goes first.
            ConveyorBox box = boxes.remove(boxes.size() - 1);
            driver.detach(box.entity);
            updateWeight();
            return box;

        }
        return null;
    }

    /**
     * Boxes fill columns first, then rows, then layers. For example, with 3 columns and 2 rows,
     * index 7 is layer 1, flat position 1, row 0, column 1. A zero column or row count divides by
     * zero.
     */
    private int getRowIndex(int size) {
        int flatIndex = size % (columns * rows);
        int row = flatIndex / columns;
        return row;
    }

    private int getColumnIndex(int size) {
        int flatIndex = size % (columns * rows);
        int column = flatIndex % columns;
        return column;
    }

    private int getLayerIndex(int size) {
        int layer = size / (columns * rows);
        return layer;
    }

    /**
     * Get the current row in the pallet.
     *
     * @return current row
     */
    public int getCurrentRow() {
        return getRowIndex(boxes.size());
    }

    /**
     * Get the current column in the row.
     *
     * @return current column
     */
    public int getCurrentColumn() {
        return getColumnIndex(boxes.size());
    }

    /**
     * Get the current layer.
     *
     * @return current layer
     */
    public int getCurrentLayer() {
        return getLayerIndex(boxes.size());
    }

    /**
     * Check the next pallet position in which insert the passed box
     *
     * @param box the box to be compared to the pallet box
     * @return the next pallet position
     */
    public WHMatrix getNextInsertPosition(ConveyorBox box) {
        return getNextInsertPosition(box, 0.0, 0.0, 0.0);
    }

    /**
     * Compute the next position in which a box can be inserted
     * without collisions.
     *
     * @param box the box to compare to
     * @param marginX margin along X axis
     * @param marginY margin along Y axis
     * @param marginZ margin along Z axis
     * @return the next pallet position or null if the pallet is full
     */
    public WHMatrix getNextInsertPosition(ConveyorBox box, double marginX, double marginY, double marginZ) {
        if (this.isFull()) {
            return null;
        }
        // This is the full footprint of the grid, including gaps. With 3 columns of width 0.4 and
        // a margin of 0.05, it is 1.2 + 0.1 = 1.3.
        double pdx = (columns * BoxUtils.xSize(box)) + (columns - 1) * marginX;
        double pdy = (rows * BoxUtils.ySize(box)) + (rows - 1) * marginY;
        int column = getColumnIndex(boxes.size());
        int row = getRowIndex(boxes.size());
        int layer = getLayerIndex(boxes.size());
        // This is the offset of the cell centre from the pallet centre. Column 0 in the example
        // above gives 0.2 − 0.65 = −0.45.
        double dx = (BoxUtils.xSize(box) * (column + 0.5)) + column * marginX - pdx * 0.5;
        double dy = (BoxUtils.ySize(box) * (row + 0.5)) + row * marginY - pdy * 0.5;
        // Layers stack from the top of the pallet: layer height times the layer index, plus the
        // pallet's own height and the margins.
        double dz = BoxUtils.zSize(box) * layer + BoxUtils.zSize(this) + layer * marginZ;
        WHMatrix current = cF.getCurrentAbsoluteTransform();
        WHMatrix translation = new WHMatrix();
        translation.setTranslation(dx, dy, dz);
        // The offset is applied in the frame of the pallet centre, so the result follows the
        // pallet's current pose.
        translation.preMultiply(current);
        return translation;
    }

}
