/*
 * Holds, in final fields, a kind, an element name, a frame name used as the label, and a text
 * style, all taken from the constructor.
 */
package app.diagram.edge;

import app.editor.ui.EditableText;

public final class NodeSpec {
  public final EditableText textStyle;
  public final String name;
  public final int kind;
  public final String label;

  public NodeSpec(int targetKind, String elementName, String frameName, EditableText styleSpan) {
    textStyle = styleSpan;
    name = elementName;
    kind = targetKind;
    label = frameName;
  }
}
