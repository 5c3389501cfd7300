// Stand-in for the simulation host: finds the model's files in its resource folder.
package com.belmeza.heron.v5;

import java.io.File;

public class ResourceManager {
  private File folder = new File(".");

  public void setFolder(File folder) {
    this.folder = folder;
  }

  /** The file of that name in the folder (callers check that it exists). */
  public File getFileResource(String name) {
    return new File(folder, name);
  }
}
