// Stand-in for the simulation host: a target location worked out when a move starts.
package com.belmeza.commands;

import com.belmeza.matrix.WHMatrix;

public interface Transform {
  WHMatrix getUpdatedMatrix(CommandsDriver driver);
}
