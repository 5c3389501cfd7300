// Stand-in for the simulation host: a fixed location.
package com.belmeza.commands;

import com.belmeza.matrix.WHMatrix;

public class MatrixTransform implements Transform {
  private final WHMatrix matrix;

  public MatrixTransform(WHMatrix matrix) {
    this.matrix = new WHMatrix(matrix);
  }

  @Override
  public WHMatrix getUpdatedMatrix(CommandsDriver driver) {
    return new WHMatrix(matrix);
  }
}
