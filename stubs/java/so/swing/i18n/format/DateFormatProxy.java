/* Stand-in for the host's date format: the settings' "Client.date.format" (default dd/MM/yyyy). */
package so.swing.i18n.format;

import java.text.SimpleDateFormat;

import un.globalConfig.util.GlobalConfigUtilities;

public class DateFormatProxy extends SimpleDateFormat {
  public DateFormatProxy() {
    super(GlobalConfigUtilities.getProperty("Client.date.format", "dd/MM/yyyy"));
    setLenient(false);
  }
}
