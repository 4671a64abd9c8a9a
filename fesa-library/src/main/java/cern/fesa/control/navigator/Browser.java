package cern.fesa.control.navigator;

/**
 * Shows web pages to the user.
 */
public interface Browser {

  /**
   * @param url the page
   * @param title the title of the view showing it
   */
  void open(String url, String title);
}
