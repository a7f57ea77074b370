/*
 * Immutable holder of two boolean values, set once by the constructor and read through public
 * fields.
 */
package app.webview;

public final class BooleanPair {
   public final boolean flagFirst;
   public final boolean flagSecond;

   public BooleanPair(boolean flagFirst, boolean flagSecond) {
      this.flagFirst = flagFirst;
      this.flagSecond = flagSecond;
   }
}
