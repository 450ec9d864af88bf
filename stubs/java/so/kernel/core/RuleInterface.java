/* Stand-in for the host framework: what a rule bound to an event offers. */
package so.kernel.core;

public interface RuleInterface {
  void applyRule(KernelEvent e);
}
