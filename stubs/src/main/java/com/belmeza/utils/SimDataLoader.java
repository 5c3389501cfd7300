// Stand-in for the simulation host: loads a scene object tree from a plain XML file (read with the
// JDK's DOM parser), lengths in millimetres:
//   <object id="crate" x="0" y="0" z="0">                         position in its parent
//     <box length="400" width="300" height="200" color="#ff0000"/>  centred in x and y, z from 0
//     <frame id="ROOT" x="0" y="0" z="0"/>
//     <property name="weight" type="DOUBLE" value="2.5"/>          type: a PropertyType, STRING if left out
//     <object id="lid" z="200"> ... </object>                       a child, hung by a fixed joint
//   </object>
package com.belmeza.utils;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.geometry.visual.WAppearance;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.units.MMKS;

import java.awt.Color;
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimDataLoader {
  private SimDataLoader() {
  }

  public static AWRS loadXML(File file, MMKS units, Object options) {
    try {
      return object(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot load " + file, e);
    }
  }

  private static AWRS object(Element e) {
    AWRS rs = new AWRS(e.getAttribute("id"));
    rs.setTransform(place(e));
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) {
        continue;
      }
      Element c = (Element) n;
      switch (c.getTagName()) {
        case "box":
          Color color = c.hasAttribute("color") ? Color.decode(c.getAttribute("color")) : Color.gray;
          rs.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(num(c, "length") * 0.5,
              num(c, "width") * 0.5, num(c, "height")), new WAppearance(color))));
          break;
        case "frame":
          WFrame f = new WFrame();
          f.setId(c.getAttribute("id"));
          f.setTransform(place(c));
          rs.addFrame(f);
          break;
        case "property":
          PropertyType t = c.hasAttribute("type") ? PropertyType.valueOf(c.getAttribute("type")) : PropertyType.STRING;
          rs.setProperty(c.getAttribute("name"), PropertyTypeAdapter.adapt(t, false, c.getAttribute("value"), null));
          break;
        case "object":
          rs.addChild(object(c));
          break;
      }
    }
    return rs;
  }

  private static WHMatrix place(Element e) {
    WHMatrix m = new WHMatrix();
    m.setTranslation(num(e, "x"), num(e, "y"), num(e, "z"));
    return m;
  }

  private static double num(Element e, String name) {
    return e.hasAttribute(name) ? Double.parseDouble(e.getAttribute(name)) : 0;
  }
}
