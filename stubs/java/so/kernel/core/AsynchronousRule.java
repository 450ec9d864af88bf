/* Stand-in for the host framework: a rule whose work runs off the Swing thread when allowed. */
package so.kernel.core;

public abstract class AsynchronousRule extends Rule {

  private boolean multiThread;
  private transient Thread running;

  public void supportMultiThread(boolean b) { multiThread = b; }

  /** That event of the data waits until the work started by this rule has ended. */
  public void addWaitEvent(Data data, int id) { data.addRule(e -> waitForEnd(), id); }

  public void addWaitEvent(Data data, KernelEvent kind) { addWaitEvent(data, kind.getID()); }

  public void waitForEnd() {
    Thread t = running;
    if (t != null && t != Thread.currentThread()) {
      try {
        t.join();
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }
  }

  protected abstract void perform(KernelEvent e);

  protected void apply(KernelEvent e) {
    if (multiThread) {
      running = new Thread(() -> perform(e), getClass().getSimpleName());
      running.setDaemon(true);
      running.start();
    } else {
      perform(e);
    }
  }
}
