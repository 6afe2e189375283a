/*
 * Holds a line number with that line's text; the no-argument constructor leaves 0 and null.
 */
package at.gibraltar.webadmin.base.config;

public class FileInfo {
  private int lineNumber;
  private String lineContent;

  public int getLineNumber() {
    return lineNumber;
  }

  public String getLineContent() {
    return lineContent;
  }

  public FileInfo() {
  }

  public FileInfo(int lineNumber, String lineContent) {
    this.lineNumber = lineNumber;
    this.lineContent = lineContent;
  }

}
