/* Stand-in for the host's mandatory-field rule of the customs kernel (see so.kernel.core.rules.KR_DataMandatory). */
package un.kernel.core.rules;

public class KR_DataMandatory extends so.kernel.core.rules.KR_DataMandatory {
}
