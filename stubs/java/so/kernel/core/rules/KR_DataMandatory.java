/* Stand-in for the host's mandatory-field rule: its message naming the missing field. */
package so.kernel.core.rules;

import java.text.MessageFormat;

import so.i18n.IntlObj;

public class KR_DataMandatory {

  /** A message in the kernel's language. */
  public static class Translation {
    private final String text;

    Translation(String text) { this.text = text; }

    public String getTranslation() { return text; }

    public String toString() { return text; }
  }

  /** The message that the field of that name must be filled. */
  public static Translation lng(Object fieldName) {
    return new Translation(MessageFormat.format(IntlObj.createMessage("so.kernel", "The field {0} is mandatory"), fieldName));
  }
}
