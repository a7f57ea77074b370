/*
 * Adds completed work to done against a fixed total.
 */
package progress;

public final class ProgressTracker
{
  public long total;
  public long done;
  
  public final void advance(long amount)
  {
    this.done += amount;
    // Guards the division when total is zero. For example, 30 done of 120 gives 25.
    if (this.total > 0L) {
      long percent = this.done * 100L / this.total;
    }
  }
}
