/*
 * Holds a text with a kind tag: the one-argument constructor sets kind 1 and toString wraps the
 * text in angle brackets, while the no-argument constructor sets kind 0 and uses Object's
 * toString.
 */
package app.sync;

public final class TaggedText {

  public final int kind;
  public String text;

  public TaggedText(String text) {
    this.kind = 1;
    this.text = text;
  }

  public TaggedText() {
    this.kind = 0;
    this.text = null;
  }

  @Override
  public String toString() {
    switch (this.kind) {
      default: {
        return super.toString();
      }

      case 1: {
        // A null text renders as "<null>" through string concatenation.
        return "<" + this.text + ">";
      }
    }
  }
}
