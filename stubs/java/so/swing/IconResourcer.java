/* Stand-in for the host's icon loader: icons from the class path; a missing one is a blank placeholder. */
package so.swing;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconResourcer {
  /** The icon at that class path, or null. */
  public static Icon find(String path) {
    URL u = IconResourcer.class.getResource("/" + path);
    return u == null ? null : new ImageIcon(u);
  }

  public static Icon getIcon(String path) {
    Icon i = find(path);
    return i != null ? i : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }
}
