// Stand-in for the simulation host: finds the model's files in its resource folder.
package com.belmeza.heron.v5;

import java.io.File;

public class ResourceManager {
  private File folder = new File(".");

  public void setFolder(File folder) {
    this.folder = folder;
  }

  /** The file, or null when the folder has none of that name. */
  public File getFileResource(String name) {
    File f = new File(folder, name);
    return f.isFile() ? f : null;
  }
}
