/*
 * Abstract sequence base that inherits everything from SequenceSupport and adds nothing.
 */
package app.iter;

import app.support.SequenceSupport;

public abstract class BaseSequence extends SequenceSupport {
}
