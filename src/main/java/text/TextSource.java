/*
 * Abstract BaseSource subtype that adds no members of its own.
 */
package text;

import base.BaseSource;

public abstract class TextSource extends BaseSource {}
